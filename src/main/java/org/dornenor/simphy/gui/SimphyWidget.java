package org.dornenor.simphy.gui;

import java.awt.Rectangle;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * Base for toolbars and dialogs. It holds the gui, the attached simulation and the minimised flag.
 */
public abstract class SimphyWidget {

    String           name = "";
    Gui              gui;
    WorldSimulation  simulation;

    boolean          minimised = false;

    public SimphyWidget(Gui gui) {

        this.gui = gui;
    }

    public String getName() {
        // Reads the name attribute of the GUI widget, not the name field.
        return gui.getString(getGuiWidget(), "name");
    }

    /**
     * returns the widget associated with this simulation.
     * 
     * @return
     */
    public abstract Object getGuiWidget();

    /**
     * returns the bean type representation of the widget.
     * 
     * @return
     */
    public abstract Gui.Widget getBeanWidget();

    public abstract void update(double realTime, boolean reset);

    public abstract void setAttributes(double[] prop);

    public abstract double[] getAttributes();

    public boolean isVisible() {
        return gui.getBoolean(getGuiWidget(), "visible");
    }

    public void setVisible(boolean status) {
        gui.setBoolean(getGuiWidget(), "visible", status);

    }

    public boolean isMinimised() {
        return gui.getBoolean(getGuiWidget(), "minimized");
    }

    /**
     * set the minimized status for this object.
     * <p>
     * Use getBounds and setBounds to save and restore bounds and to fill in
     * optional height attribute.
     * 
     * @param status
     */
    public void setMinimised(boolean status) {
        this.minimised = status;
        Object simwidget = getGuiWidget();
        if (minimised) {
            Gui.set(simwidget, "minimized", true);
        } else {
            Gui.set(simwidget, "minimized", false);
        }

        // Without a GUI font, only the flag and the attribute are set. The dialog layout is not
        // changed.
        if (gui.getFont() == null)
            return;

        gui.setDialogMinimized(simwidget, minimised);
    }

    /**
     * returns bounds in pixels.
     * <p>
     * the bounds are scaled to pixels.
     * 
     * @return "x,y,width,height", or an empty string if no bounds are set
     */
    public String getBounds() {
        // Converts to unscaled units. Example: a scale factor of 2 and bounds x 100 gives 50.
        float scale = 1 / RenderUtilities.PIXEL_SCALE_FACTOR;

        Object simwidget = getGuiWidget();
        Rectangle bounds = gui.getRectangle(simwidget, "bounds");
        if (bounds == null)
            return "";
        int height = (int) bounds.getHeight();
        // a stored height takes precedence over the bounds height
        Object storedHeight = Gui.get(simwidget, "height");
        if (storedHeight != null)
            height = (Integer) storedHeight;
        return ((int) (scale * bounds.x)) + "," + (int) (scale * bounds.y) + ","
                + (int) (scale * bounds.width) + "," + (int) (scale * height);
    }

    public void setBounds(int x, int y, int width, int height) {
        gui.setRectangle(getGuiWidget(), "bounds", x, y, width, height);
        // Height is also stored separately, so getBounds reports it even if the bounds height
        // later changes.
        Gui.set(getGuiWidget(), "height", height);
    }

    /**
     * associates a world simulation with this Simphy Dialog GUI. <br>
     * when a simulation is given, the active gui is used.
     * 
     * @param sim
     */
    public void setSimulation(WorldSimulation sim) {
        this.simulation = sim;
        if (simulation != null) {
            // A non-null simulation switches this widget to the active GUI. Null keeps the current
            // one.
            setGui(GuiManager.getGui());
        }

        Object simWidget = getGuiWidget();
        if (minimised) {
            Gui.get(simWidget, "height");
            gui.getRectangle(simWidget, "bounds");
        }

    }

    public void setGui(Gui gui) {
        this.gui = gui;
    }

}
