/*
 * Builds a borderless floating dialog of nine icon buttons, and each button's index in commands
 * and tooltips selects the action that button_clicked runs. Most actions go to the SimphyFrame
 * singleton: the move tool, restart, undo, redo and pause toggling. Buttons 7 and 8 instead open a
 * popup slider that maps 0–100 on a log scale onto simulation speed or camera scale. After every
 * click, updateButtonState(0) re-reads the frame's pause, undo, redo and loaded-simulation state
 * to refresh the icons and which buttons are enabled or visible. Mode 2 of that method reloads the
 * icons at a smaller size and pulls the dialog back inside the viewport.
 */
package org.dornenor.simphy.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * this implements a toolbar that is used to move, restart, undo, redo, zoom and
 * change icon for pause etc.
 * 
 */
public class NavToolBar extends SimphyWidget {
    Object   dialog;
    Object[] buttons;
    /**
     * The index order here is shared by tooltips, by the nav-icons image index in the creation
     * loop and by the case numbers in button_clicked; inserting an entry shifts all three.
     */
    String   commands[] = { "move", "reset", "undo", "prev-sim", "play-pause", "next-sim", "redo",
            "step", "zoom"    };
    String   tooltips[] = { Messages.lookup("navtoolbar.move"),
            Messages.lookup("navtoolbar.restart"), Messages.lookup("navtoolbar.undo"),
            Messages.lookup("navtoolbar.previous"), Messages.lookup("navtoolbar.playpause"),
            Messages.lookup("navtoolbar.next"), Messages.lookup("navtoolbar.redo"),
            Messages.lookup("navtoolbar.runinsteps"), Messages.lookup("navtoolbar.zoom"),

    };
    /**
     * Images swapped onto button 4 according to whether the frame is paused; mode 2 recreates both
     * at the smaller size.
     */
    private Image            play;
    private Image            pause;
    /**
     * Static, so it holds the step button of the most recently built toolbar.
     */
    public static Object     stepButton;                   // step button, shared
                                                            // outside the toolbar

    protected NavToolBar() {
        super(GuiManager.getGui());
        name = "Nav Toolbar";
        initComponents();
        // simulation has not been assigned at this point, so this call mainly runs
        // updateButtonState(1) to set the initial icons and states.
        setSimulation(simulation);

    }

    /**
     * initializes components of the toolbar
     */
    protected void initComponents() {
        final int iconSize = 32;

        play = new Image("nav-icons[" + 4 + "]", iconSize, iconSize);
        pause = new Image("nav-icons[" + 9 + "]", iconSize, iconSize);
        dialog = Gui.create("dialog");
        // With a scale factor of 2, pad is 8 and all four insets become -8, pulling the buttons
        // outward over the dialog's edges; the cast truncates, so a factor of 1.5 gives 6.
        int pad = (int) (4 * RenderUtilities.PIXEL_SCALE_FACTOR);
        gui.setInteger(dialog, "top", -pad);
        gui.setInteger(dialog, "bottom", -pad);
        gui.setInteger(dialog, "left", -pad);
        gui.setInteger(dialog, "right", -pad);
        gui.setInteger(dialog, "gap", -1);
        gui.setBoolean(dialog, "border", false);
        gui.setBoolean(dialog, "iconifiable", false);
        gui.setBoolean(dialog, "closable", false);

        buttons = new Object[commands.length];
        for (int i = 0; i < commands.length; i++) {
            buttons[i] = Gui.create("button");
            gui.setIcon(buttons[i], "icon", new Image("nav-icons[" + i + "]", iconSize, iconSize));
            // Each button passes its own index to button_clicked, and the switch there uses it to
            // tell the buttons apart.
            gui.setMethod(buttons[i], "action", "button_clicked(this," + i + ")", dialog, this);
            gui.setString(buttons[i], "tooltip", tooltips[i]);
            gui.add(dialog, buttons[i]);
        }

        // Replaces the loop's icons for move, zoom and step with their dedicated images.
        gui.setIcon(buttons[0], "icon", new Image("gui-icons[" + 1 + "]", iconSize, iconSize));
        gui.setIcon(buttons[8], "icon", new Image("gui-icons[" + 14 + "]", iconSize, iconSize));
        gui.setIcon(buttons[7], "icon", new Image("nav-icons[" + 5 + "]", iconSize, iconSize));

        gui.setString(dialog, "name", "NavToolBar");
        gui.putProperty(dialog, "skip_traversing", "true");
        // The previous and next buttons stay hidden until updateButtonState sees more than one
        // loaded simulation.
        gui.setBoolean(buttons[3], "visible", false);
        gui.setBoolean(buttons[5], "visible", false);

        stepButton = buttons[7];

    }

    @Override
    public void setSimulation(WorldSimulation sim) {
        super.setSimulation(sim);
        // Mode 1 also deselects the move and zoom buttons whenever a simulation is set.
        updateButtonState(1);
    }

    /**
     * updates the icons and the enabled state of the buttons.
     * 
     * @param mode
     *            2 reloads all icons at a smaller size; 1 also deselects the
     *            move and zoom buttons
     */
    public void updateButtonState(int mode) {
        if (mode == 2) {
            // Mode 2 uses 28-pixel icons instead of the 32 used at construction.
            final int iconSize = 28;

            for (int i = 0; i < commands.length; i++)
                gui.setIcon(buttons[i], "icon", new Image("nav-icons[" + i + "]", iconSize,
                        iconSize));

            gui.setIcon(buttons[4], "icon", SimphyFrame.instance.isPaused() ? play : pause);
            gui.setIcon(buttons[0], "icon", new Image("nav-icons[" + 8 + "]", iconSize, iconSize));
            gui.setIcon(buttons[7], "icon", new Image("nav-icons[" + 5 + "]", iconSize, iconSize));
            gui.setIcon(buttons[8], "icon", new Image("nav-icons[" + 0 + "]", iconSize, iconSize));

            play = new Image("nav-icons[" + 4 + "]", iconSize, iconSize);
            pause = new Image("nav-icons[" + 9 + "]", iconSize, iconSize);

            // keep the toolbar inside the viewport after resizing the icons
            Dimension prefsize = gui.getPreferredSize(dialog);
            Rectangle bounds = gui.getRectangle(dialog, "bounds");
            int width = gui.getViewPortWidth();
            int height = gui.getViewPortHeight();

            // Clamps position and size into the viewport; for example, with a viewport width of
            // 800, a preferred width of 300 and x at 600, x becomes min(600, 500) = 500 and the
            // width stays 300.
            if (bounds != null)
                gui.setRectangle(dialog, "bounds", Math.min(Math.max(bounds.x, 0), width
                        - prefsize.width), Math.min(Math.max(bounds.y, 0), height - prefsize.height),
                        Math.min(prefsize.width, width), Math.min(prefsize.height, height));

        } else {

            if (mode == 1) {

                // Only mode 1 deselects move and zoom; the refresh after each click passes 0 and
                // leaves their selection as it is.
                gui.setBoolean(buttons[0], "selected", false);
                gui.setBoolean(buttons[8], "selected", false);
            }
            gui.setIcon(buttons[4], "icon", SimphyFrame.instance.isPaused() ? play : pause);
            gui.setBoolean(buttons[2], "enabled", SimphyFrame.instance.canUndo());
            gui.setBoolean(buttons[6], "enabled", SimphyFrame.instance.canRedo());
            // The previous and next buttons are shown only while more than one simulation name is
            // loaded.
            boolean multiple = SimphyFrame.loadedNames.size() > 1;
            gui.setBoolean(buttons[3], "visible", multiple);
            gui.setBoolean(buttons[5], "visible", multiple);

        }
    }

    public void setForeColor(float[] color) {
    }

    public void setBackColor(float[] color) {
    }

    public void button_clicked(Object button, int i) {

        // With no simulation, no command runs, and the state refresh and focus change at the end
        // are skipped as well.
        if (simulation == null)
            return;

        switch (i) {
            case 0:
                SimphyFrame.instance.fireCommand("tool-move", true);
                // Clears the canvas cursor after switching to the move tool.
                SimphyFrame.instance.glCanvas.setCursor(null);
                break;
            case 1:
                SimphyFrame.instance.fireCommand("restart-simulation", true);
                break;
            case 2:
                SimphyFrame.instance.undo();
                break;
            case 3:
                // This only updates enabled states: previous follows hasPrevious, and when a
                // previous simulation exists, next is enabled too.
                boolean hasPrevious = SimphyFrame.instance.hasPrevious();
                gui.setBoolean(buttons[3], "enabled", hasPrevious);
                if (hasPrevious)
                    gui.setBoolean(buttons[5], "enabled", true);
                break;
            case 4:
                // Toggles pausing; the play-pause icon is swapped by the updateButtonState(0) call
                // after the switch.
                if (SimphyFrame.instance.isPaused())// if paused, run
                    SimphyFrame.instance.requestPause(false);
                else
                    SimphyFrame.instance.requestPause(true);
                break;
            case 5:
                boolean hasNext = SimphyFrame.instance.hasNext();
                gui.setBoolean(buttons[5], "enabled", hasNext);
                if (hasNext)
                    gui.setBoolean(buttons[3], "enabled", true);
                break;
            case 6:
                SimphyFrame.instance.redo();
                break;
            case 7:
                Dimension prefSize = gui.getPreferredSize(dialog);

                // The slider opens only when no popup is already showing and the app is not
                // headless.
                if (GuiManager.popupwidget == null && !AppSettings.isHeadless()) {

                    // Maps speed to the 0–100 slider on a log scale: 0.1 → 0, 1 → 50, 10 → 100.
                    // onActionValue below inverts it.
                    double speedSliderValue = 50 + 50 * Math.log10(simulation.zoom);

                    // The slider is centred horizontally and sits the toolbar's preferred height
                    // plus 5 pixels above the bottom of the canvas surface.
                    GuiManager.setPopupSlider(
                            SimphyFrame.instance.glCanvas.getSurfaceWidth() / 2,
                            SimphyFrame.instance.glCanvas.getSurfaceHeight() - prefSize.height - 5, 0, 100,
                            speedSliderValue, "simulation speed =" + MathUtils.roundOffToPreferredSigFigures(simulation.zoom)
                                    + "x", new WidgetListener() {

                                @Override
                                public void onAction(Object slider) {
                                }

                                @Override
                                public void onActionValue(Object slider, Object value) {
                                    // Inverse of the mapping above: 75 gives 10^0.5 ≈ 3.16 and 0
                                    // gives 0.1, and each value event writes the result straight
                                    // into simulation.zoom.
                                    double speed = Math.pow(10, ((Double) value - 50) / 50);

                                    simulation.zoom = speed;
                                    // The appended zeros give the string at least four characters
                                    // before it is cut to four, so a rounded value that prints as
                                    // 2.0 becomes "2.00".
                                    String text = "simulation speed =" + (MathUtils.roundOffToPreferredSigFigures(speed) + "000000000").substring(0, 4);

                                    gui.setString(slider, "text", text);

                                }

                                @Override
                                public void onChange(Object slider, Object value) {

                                }
                            }, 1);
                }
                break;
            case 8:

                Dimension pref = gui.getPreferredSize(dialog);
                // only when no popup is already open
                if (GuiManager.popupwidget == null && !AppSettings.isHeadless()) {
                    // Camera scale 100 maps to slider 50. Scale 1000 maps to 100 and scale 10 maps
                    // to 0. onActionValue below multiplies by 100 to invert this.
                    double zoomSliderValue = 50 + 50 * Math.log10(simulation.getCamera().getScale() / 100.0);

                    GuiManager.setPopupSlider(
                            SimphyFrame.instance.glCanvas.getSurfaceWidth() / 2,
                            SimphyFrame.instance.glCanvas.getSurfaceHeight() - pref.height - 5, 0, 100,
                            zoomSliderValue, "zoom =" + MathUtils.roundOffToPreferredSigFigures(simulation.getCamera().getScale()) + "x",
                            new WidgetListener() {

                                @Override
                                public void onAction(Object slider) {
                                }

                                @Override
                                public void onActionValue(Object slider, Object value) {
                                    // Slider 75 gives a factor of about 3.16 and a camera scale of
                                    // about 316; the label shows the factor, not the scale.
                                    double zoomFactor = Math.pow(10, ((Double) value - 50) / 50);
                                    simulation.getCamera().setScale(zoomFactor * 100);
                                    String text = "zoom =" + (MathUtils.roundOffToPreferredSigFigures(zoomFactor) + "000000000").substring(0, 4) + "%";
                                    gui.setString(slider, "text", text);

                                }

                                @Override
                                public void onChange(Object slider, Object value) {
                                }
                            }, 1);
                }
                break;
            default:
                break;
        }

        // Mode 0 refreshes icons and states but keeps the move and zoom selection.
        updateButtonState(0);

        // Focus is left alone after buttons 7 and 8, which may have just opened a slider popup.
        if (i != 7 && i != 8)
            gui.setFocus(null);

    }

    @Override
    public Object getGuiWidget() {
        return dialog;
    }

    @Override
    public void setAttributes(double[] prop) {
    }

    @Override
    public double[] getAttributes() {
        return null;
    }

    @Override
    public void update(double realTime, boolean reset) {
    }

    @Override
    public Gui.Widget getBeanWidget() {
        return null;
    }

}
