package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;

import java.awt.BasicStroke;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Vector;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.shapes.AreaBodyConverter;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.controls.UiEventListener;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.gear.GearBodyFactory;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.geom.optics.OpticalSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.icons.LineStyleIcon;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.CheckBoxPopupButton;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Main application frame. It listens to OpenGL events as well as Swing and window events
 * and builds the option toolbars shown for the active tool.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener,
        FocusListener, WindowListener, PropertyChangeListener {

    /**
     * These are final int fields with literal initializers, so they count as compile-time
     * constants even though they are not static. That is what lets showToolBar use MODE_DRAW_PLANE
     * and MODE_AXIS_ANGLE as case labels. Dropping final or the literal initializer would stop
     * those cases from compiling.
     */
    public final int MODE_DRAW_PLANE = 1, MODE_FORCE_DISPLAY = 2, MODE_CAG = 11,
            MODE_CURVE_WIDTH = 12, MODE_AXIS_ANGLE = 21, MODE_FORCE = 23, MODE_ARROW_SCALE = 32, MODE_FORCE_SCALE = 35;
    /**
     * -1 means no option toolbar mode is recorded.
     */
    private int activeToolBarMode = -1;
    public final int MODE_IDLE = 0;
    public final int TOOL_DRAW = 6, TOOL_SCALE = 5, TOOL_ROTATE = 4;
    public final int MODE_EDIT = 17, MODE_FIELD = 25;

    public final int ACTION_DETACH = 29, ACTION_ATTACH = 26;
    public static SimphyFrame instance;
    public WorldSimulation simulation;
    public org.dornenor.simphy.controls.StatusBar statusBar;
    AWTGLReadBufferUtil readBufferUtil;
    private int frameRate = 60;
    long frameTimestamp;
    private boolean autoRefresh = true;
    private int stepCount;

    private org.dornenor.simphy.utilities.FrameRateCounter fpsCounter;
    private File currentFile;
    protected String title;
    private JPanel contentPanel;

    private JToolBar currentToolBar;
    private JWindow overlayWindow;
    private JMenuBar menuBar;
    public ControlPanel sidePanel;

    public int activeTool = -1;

    Vector<String> recentPaths = new Vector<>();
    private JToolBar leftToolBar;
    private JSpinner fontSizeSpinner;
    private JSpinner cagFinenessSpinner;
    private JToolBar curveToolBar;
    private JSpinner curveWidthSpinner;
    /**
     * Created at declaration and reused across builds of the curve toolbar, so its listener is
     * attached only once, when that bar is first built.
     */
    private JCheckBox curveCheckBox = new JCheckBox();
    private JCheckBox smoothCurveCheck;
    private JTextField xExpressionField;
    private JTextField yExpressionField;
    private JTextField intervalField;
    private JButton applyButton;
    private JPanel curveInputPanel;
    private JLabel statusLabel;
    private JComboBox<String> fontCombo;
    private JTextField textField;
    private JToggleButton boldToggle;
    private JToggleButton italicToggle;
    private JToggleButton bindLettersToggle;
    private JToolBar cagToolBar;
    private int activeTool2;
    private JToggleButton[] cagButtons;
    private JToolBar gearToolBar;
    private JSpinner minSpinner;
    private JSpinner maxSpinner;
    private JCheckBox circularGearCheck;
    private JToolBar forceToolBar;
    private JToolBar massToolBar;
    private JToolBar circuitsToolbar;
    private JToolBar dampingToolBar;
    private JToolBar jointToolBar;
    private int paintMode;
    private ControlSlider paintToolPanel;
    private JToggleButton[] jointToggles;
    private ColorSwatch colorButton;
    private JToolBar chainToolBar;
    private JSpinner alphaSpinner;
    private float chainLinkWidth = .1f;
    private ColorSwatch chainColorButton;
    private JComboBox<String> chainJointCombo;
    private JComboBox<String> chainShapeCombo;
    private JToggleButton chainBindLettersToggle;
    private JToolBar snapToolBar;
    /**
     * Non-null from the start, which the null checks in applyColorTheme rely on. It is replaced by
     * a new swatch when the tracer toolbar is first built.
     */
    private ColorSwatch backgroundColorButton = new ColorSwatch(AppSettings.randomShadedColor().toAWTColor());
    private JToolBar rotationToolBar;
    private JCheckBox allowRotationCheck;
    private JCheckBox antialiasCheckBox;
    private JToolBar animationToolBar;
    private JSpinner angleSpinner;
    private JCheckBox drawOriginCheck;
    private JCheckBox drawAxisCheck;
    private JCheckBox exchangeXYCheck;
    private JButton resetAxisButton;
    private JToolBar cameraToolBar;
    private JCheckBox followCheckBox = new JCheckBox();
    private JCheckBox centerCheckBox = new JCheckBox();
    private JButton fitButton;
    private JSpinner offsetXSpinner;
    private JSpinner offsetYSpinner;
    private JSpinner rotationSpinner;
    private JComboBox<String> tracerStyleCombo = new JComboBox<String>();
    /**
     * This tracer is static, so its settings are shared by every frame and by every build of the
     * tracer toolbar.
     */
    private static Tracer tracer = new Tracer(null);
    private JToolBar bodyToolBar;
    private JToolBar fixtureToolBar;
    private JComboBox<String> forceModeCombo;
    private SliderWithField fbdSlider;
    private SliderWithField timeStepControl;
    private SliderWithField densitySlider;
    public Color backgroundColor;
    public SimphyBody selectedBody2;
    public Vector2 mousePosition = new Vector2();
    public PropertyPanel propertyTable;
    private UiEventListener controlListener;

    /**
     * A canvas that reports its drawable surface in device pixels by scaling the component size
     * with PIXEL_SCALE_FACTOR.
     */
    public class ScaledGLCanvas extends GLCanvas {

        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }

        @Override
        public int getSurfaceWidth() {
            int surface = super.getSurfaceWidth();
            // When the native surface is already wider than the component, it is already scaled
            // and is returned as is. Otherwise the width is scaled and truncated. For example, 801
            // at factor 1.5 gives 1201.
            return (surface > getWidth()) ? surface : (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int surface = super.getSurfaceHeight();
            // Falls back to the component height scaled by PIXEL_SCALE_FACTOR, truncated toward
            // zero.
            return (surface > getWidth()) ? surface :
                    (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }

    private void applyColorTheme(boolean selected) {

        // True only when the requested theme differs from AppSettings.darkTheme. It is read here,
        // before any of the theme calls below run.
        boolean needToRegenerate = (selected ^ AppSettings.darkTheme);

        CircuitManager.setDarkTheme(selected);

        if (selected) {
            // The arrays are cloned so that later edits to AppSettings.themeIds cannot alter the
            // Gui theme constants.
            AppSettings.themeIds = Gui.EMERALD_THEME.clone();
            GuiManager.getGui().setColors(Gui.EMERALD_THEME);
        } else {
            AppSettings.themeIds = Gui.GRAY_THEME.clone();
            GuiManager.getGui().setColors(Gui.GRAY_THEME);
        }
        if (selected) {
            org.dornenor.simphy.gfx.Color fillColor = new org.dornenor.simphy.gfx.Color(0, 49, 43), strokeColor = org.dornenor.simphy.gfx.Color.WHITE;
            simulation.setFillColor(fillColor);
            simulation.setOverlayColor(strokeColor);
            AppSettings.applyTheme(true);
            if (backgroundColorButton != null)
                backgroundColorButton.setColor(strokeColor.toAWTColor());
            if (colorButton != null) {
                colorButton.setColor(strokeColor.toAWTColor());
            }
            // Only the dark branch touches auto-sleeping. The light branch leaves the world
            // setting as it is.
            simulation.world.getSettings().setAutoSleepingEnabled(false);
        } else {
            org.dornenor.simphy.gfx.Color fillColor = org.dornenor.simphy.gfx.Color.WHITE, strokeColor = org.dornenor.simphy.gfx.Color.BLACK;
            simulation.setFillColor(fillColor);
            simulation.setOverlayColor(strokeColor);
            AppSettings.applyTheme(false);
            if (backgroundColorButton != null)
                backgroundColorButton.setColor(strokeColor.toAWTColor());
            if (colorButton != null) {
                colorButton.setColor(strokeColor.toAWTColor());
            }
        }
        // activeTool is -1 when no tool is active. Only a positive tool is refreshed.
        if (activeTool > 0) {
            refreshActiveTool();
        }
        // These defaults read the overlay color after it was set above, so they must stay after
        // the theme branches. They reach the simulation through the static instance, which must
        // already be set.
        OpticalSettings.defaultStrokeColor = SimphyFrame.instance.simulation.getOverlayColor();
        OpticalSettings.defaultFillColor = new org.dornenor.simphy.gfx.Color(0.0f, 0.75f, 1.0f, 0.45f);
        ShapesManager.defaultStrokeColor = SimphyFrame.instance.simulation.getOverlayColor();
        ShapesManager.defaultFillColor = new org.dornenor.simphy.gfx.Color(0.0f, 0.75f, 1.0f, 1.0f);
        // Copied so that edits to the selection color do not change the shared ORANGE constant.
        Shape2D.selectedColor = org.dornenor.simphy.gfx.Color.ORANGE.copy();
        // Most toolbars in showToolBar are built only when their field is null. Clearing the
        // fields makes the next display rebuild them under the new theme colors.
        if (needToRegenerate) {
            cameraToolBar = null;
            animationToolBar = null;
            cameraToolBar = null;
            snapToolBar = null;
            jointToolBar = null;
            cagToolBar = null;
            rotationToolBar = null;
            chainToolBar = null;
            curveInputPanel = null;

            bodyToolBar = null;
            fixtureToolBar = null;
            snapToolBar = null;
            curveInputPanel = null;
            gearToolBar = null;
            curveToolBar = null;
            leftToolBar = null;

            circuitsToolbar = null;
            massToolBar = null;
            dampingToolBar = null;
            forceToolBar = null;

            // copied first: hiding the toolbar may reset the stored mode
            int toolBarMode = activeToolBarMode;
            // A mode of zero or less means no option toolbar was showing, so there is nothing to
            // rebuild.
            if (toolBarMode > 0) {
                showToolbar(-1);
                showToolbar(toolBarMode);
            }
        }
    }

    /**
     * Chooses or builds the option toolbar for a code and swaps it into contentPanel. Most bars
     * are cached in their fields, while a few are rebuilt on every call.
     */
    private void showToolBar(int toolbarCode) {
        // One listener is shared by every toolbar that uses it. It dispatches by comparing the
        // event source with the current control fields. A toolbar that is rebuilt must therefore
        // store its new controls in those same fields, or their events go unmatched.
        if (controlListener == null)
            controlListener = new UiEventListener() {
                @Override
                public void actionPerformed(ActionEvent evt) {
                    Object src = evt.getSource();
                    if (src == allowRotationCheck) {
                        AppSettings.showRulers = allowRotationCheck.isSelected();
                    } else if (src == antialiasCheckBox) {
                        AppSettings.showMinimap = antialiasCheckBox.isSelected();
                    }
                }

                @Override
                public void stateChanged(ChangeEvent evt) {
                    Object src = evt.getSource();
                    if (src == offsetXSpinner) {
                        tracer.setPtSize(((Number) offsetXSpinner.getValue()).intValue());
                    } else if (src == offsetYSpinner) {
                        tracer.setInterval(((Number) offsetYSpinner.getValue()).floatValue());
                    } else if (src == rotationSpinner) {
                        tracer.setPtsCount(((Number) rotationSpinner.getValue()).intValue());
                    } else if (src == rotationSpinner) {
                        tracer.setPtSize(((Number) offsetXSpinner.getValue()).intValue());
                    } else if (src == fbdSlider) {
                        AppSettings.setMinimumSpeed(fbdSlider.getValue());
                    } else if (src == densitySlider) {
                        AppSettings.setMinimumSpeed(densitySlider.getValue());
                    } else if (src == timeStepControl) {
                        AppSettings.setMaximumSpeed(timeStepControl.getValue());
                    }
                }

                @Override
                public void itemStateChanged(ItemEvent evt) {
                    if (evt.getSource() == tracerStyleCombo) {
                        tracer.setMode(tracerStyleCombo.getSelectedIndex());
                    }
                }
            };
        // Captured before the switch reassigns currentToolBar, so the bar that was showing can
        // still be removed after the new one is chosen.
        final JToolBar prevToolbar = currentToolBar;
        switch (toolbarCode) {
            // This handles -1 and any code without a case. It detaches the current bar and returns
            // before the add and revalidate steps at the end. currentToolBar keeps pointing at the
            // detached bar.
            default:
                contentPanel.remove(currentToolBar);
                return;
            case MODE_DRAW_PLANE: //rotation
            {
                // Built once and cached. On later displays the check boxes are re-read from
                // AppSettings, because the settings may have changed while the bar was hidden.
                if (rotationToolBar == null) {
                    rotationToolBar = new JToolBar();
                    rotationToolBar.setBorderPainted(false);
                    rotationToolBar.setFloatable(false);
                    allowRotationCheck = new JCheckBox("Allow rotation");
                    allowRotationCheck.setToolTipText("Rotate scene with rotation of body(View scene in rotational frame)");
                    allowRotationCheck.setSelected(AppSettings.showRulers);
                    antialiasCheckBox = new JCheckBox("Force attach to COM");
                    antialiasCheckBox.setToolTipText("Forcefully Attach Camera to Center of mass of body irrespective of point on body");
                    antialiasCheckBox.setSelected(AppSettings.showMinimap);
                    allowRotationCheck.addActionListener(controlListener);
                    antialiasCheckBox.addActionListener(controlListener);
                    rotationToolBar.add(allowRotationCheck);
                    rotationToolBar.add(antialiasCheckBox);
                    rotationToolBar.add(Box.createHorizontalGlue());
                } else {
                    allowRotationCheck.setSelected(AppSettings.showRulers);
                    antialiasCheckBox.setSelected(AppSettings.showMinimap);
                }
                currentToolBar = rotationToolBar;
                break;
            }
            case 3: //free body diagram
            {
                // This bar is rebuilt on every display, unlike the cached ones. fbdSlider is
                // replaced each time so the shared listener matches the new instance.
                bodyToolBar = new JToolBar();
                bodyToolBar.setBorderPainted(true);
                bodyToolBar.setFloatable(false);
                final String[] items = new String[]{Messages.lookup("fbd.display.fixed"), Messages.lookup("fbd.display.value"), Messages.lookup("fbd.display.vector"),
                        Messages.lookup("fbd.display.components"), Messages.lookup("fbd.display.angle")};
                // The flag order must match items and the indices in itemToggled, 0 to 4.
                // Reordering one without the others wires a check to the wrong setting.
                CheckBoxPopupButton checkPopupCombo = new CheckBoxPopupButton(this, null, items, new boolean[]{AppSettings.showToolbar, AppSettings.logEvents, AppSettings.showAngles,
                                AppSettings.showTimeline, AppSettings.showInspector});
                checkPopupCombo.setSelectionListener(new CheckBoxPopupButton.SelectionListener() {
                            @Override
                            public void itemToggled(int index, boolean value) {
                                switch (index) {
                                    case 0:
                                        AppSettings.showToolbar = value;
                                        break;
                                    case 1:
                                        AppSettings.logEvents = value;
                                        break;
                                    case 2:
                                        AppSettings.showAngles = value;
                                        break;
                                    case 3:
                                        AppSettings.showTimeline = value;
                                        break;
                                    case 4:
                                        AppSettings.showInspector = value;
                                        break;
                                }
                            }

                            @Override
                            public void popupShown() {

                            }

                            @Override
                            public void popupHidden() {

                            }
                        });
                checkPopupCombo.setIcon(Icons.settingsCheckIcon);
                final JLabel label = new JLabel(Messages.lookup("panel.preferences.sliderFBD"));
                label.setToolTipText(Messages.lookup("panel.preferences.sliderFBD.tooltip"));
                fbdSlider = new SliderWithField(.001, 100, AppSettings.getMinimumSpeed(), 100);
                fbdSlider.setSuffix("m/N");
                fbdSlider.setLogScale(true);
                fbdSlider.setFieldVisible(false);
                fbdSlider.setNumberFormat(new DecimalFormat("0.00###"));
                fbdSlider.setUnbounded(false, true);
                fbdSlider.addChangeListener(controlListener);
                JLabel infoLabel = new JLabel("  Display:");
                checkPopupCombo.setToolTipText(Messages.lookup("fbd.display.tooltip"));
                bodyToolBar.add(infoLabel);
                bodyToolBar.add(checkPopupCombo);
                bodyToolBar.add(label);
                bodyToolBar.add(fbdSlider);
                bodyToolBar.add(Box.createHorizontalGlue());
                currentToolBar = bodyToolBar;
                break;
            }

            case 8: //gear
            {
                if (gearToolBar == null) {
                    this.gearToolBar = new JToolBar();
                    gearToolBar.setBorderPainted(false);
                    gearToolBar.setFloatable(false);

                    final JLabel minLabel = new JLabel(Messages.lookup("rbd.gear.toothwidth"));
                    final JLabel maxLabel = new JLabel(Messages.lookup("rbd.gear.toothheight"));
                    minSpinner = new JSpinner();
                    // The model covers 0.01 to 0.5 in steps of 0.01, starting at 0.1.
                    // GearBodyFactory.toothPitch is updated only on a change, so the initial 0.1
                    // is not pushed by itself.
                    minSpinner.setModel(new SpinnerNumberModel(0.1, 0.01, 0.5, 0.01));
                    // Capping the maximum size at the minimum size keeps the toolbar layout from
                    // stretching the spinner across the free width.
                    minSpinner.setMaximumSize(minSpinner.getMinimumSize());
                    minSpinner.setToolTipText(Messages.lookup("rbd.gear.tooltip.toothwidth"));
                    minSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            GearBodyFactory.toothPitch = ((Number) minSpinner.getValue()).doubleValue();
                        }
                    });

                    maxSpinner = new JSpinner();
                    maxSpinner.setModel(new SpinnerNumberModel(0.1, 0.01, 0.5, 0.01));
                    maxSpinner.setToolTipText(Messages.lookup("rbd.gear.tooltip.toothheight"));
                    maxSpinner.setMaximumSize(maxSpinner.getMinimumSize());
                    maxSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            GearBodyFactory.toothHeight = ((Number) maxSpinner.getValue()).doubleValue();
                        }
                    });

                    circularGearCheck = new JCheckBox(Messages.lookup("rbd.gear.circular"));
                    // The box starts checked, but GearBodyFactory.circular is written only when
                    // the user clicks it.
                    circularGearCheck.setSelected(true);
                    circularGearCheck.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            GearBodyFactory.circular = ((JCheckBox) evt.getSource()).isSelected();
                        }
                    });
                    gearToolBar.add(minLabel);
                    gearToolBar.add(minSpinner);
                    gearToolBar.add(maxLabel);
                    gearToolBar.add(maxSpinner);
                    gearToolBar.add(circularGearCheck);
                    gearToolBar.add(Box.createHorizontalGlue());
                }

                currentToolBar = gearToolBar;
                break;
            }
            case 16: //chain
                if (chainToolBar == null) {
                    this.chainToolBar = new JToolBar();
                    chainToolBar.setBorderPainted(false);
                    chainToolBar.setFloatable(false);
                    final JLabel widthLabel = new JLabel(Messages.lookup("rbd.chain.width"));
                    final JLabel hingeLabel = new JLabel(Messages.lookup("rbd.chain.hinge"));
                    final JLabel shapeLabel = new JLabel(Messages.lookup("rbd.chain.shape"));
                    final JLabel colorButtonLabel = new JLabel(Messages.lookup("rbd.chain.color"));
                    chainColorButton = new ColorSwatch(AppSettings.randomPaletteColor().toAWTColor());

                    alphaSpinner = new JSpinner();
                    // chainLinkWidth is widened from float to double here, so the default .1f
                    // shows as about 0.10000000149. It must stay within 0.02 to 0.2.
                    alphaSpinner.setModel(new SpinnerNumberModel(chainLinkWidth, 0.02, 0.2, 0.01));
                    alphaSpinner.setToolTipText(Messages.lookup("rbd.chain.linkwidth"));
                    alphaSpinner.setMaximumSize(alphaSpinner.getMinimumSize());
                    alphaSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            chainLinkWidth = ((Number) alphaSpinner.getValue()).floatValue();
                        }
                    });

                    this.chainJointCombo = new JComboBox<String>();
                    chainJointCombo.setModel(new DefaultComboBoxModel<String>(new String[]{Messages.lookup("rbd.chain.jointcombo.none"),
                            Messages.lookup("rbd.chain.jointcombo.first"), Messages.lookup("rbd.chain.jointcombo.last"),
                            Messages.lookup("rbd.chain.jointcombo.both")}));
                    chainJointCombo.setMaximumSize(chainJointCombo.getMinimumSize());
                    // Index 1 is the second entry, so the joint choice defaults to it.
                    chainJointCombo.setSelectedIndex(1);
                    this.chainShapeCombo = new JComboBox<String>();
                    chainShapeCombo.setModel(new DefaultComboBoxModel<String>(new String[]{Messages.lookup("rbd.chain.shapecombo.rect"),
                            Messages.lookup("rbd.chain.shapecombo.oval"), Messages.lookup("rbd.chain.shapecombo.chain"),
                            Messages.lookup("rbd.chain.shapecombo.rope")}));
                    chainShapeCombo.setMaximumSize(chainShapeCombo.getMinimumSize());
                    chainShapeCombo.setSelectedIndex(0);
                    chainBindLettersToggle = new JToggleButton(Icons.sprite2x13);
                    chainBindLettersToggle.setSelected(false);
                    chainBindLettersToggle.setPreferredSize(new Dimension(16, 16));
                    chainBindLettersToggle.setToolTipText(Messages.lookup("rbd.chain.bindletters"));

                    chainToolBar.add(colorButtonLabel);
                    chainToolBar.add(chainColorButton);
                    chainToolBar.add(widthLabel);
                    chainToolBar.add(alphaSpinner);
                    chainToolBar.add(hingeLabel);
                    chainToolBar.add(chainJointCombo);
                    chainToolBar.add(shapeLabel);
                    chainToolBar.add(chainShapeCombo);
                    chainToolBar.add(chainBindLettersToggle);
                    chainToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = chainToolBar;
                break;

            case 18: //force at point
            {
                // This bar is rebuilt on every display. densitySlider is replaced so the shared
                // listener compares against the new instance.
                this.fixtureToolBar = new JToolBar();
                fixtureToolBar.setBorderPainted(true);
                fixtureToolBar.setFloatable(false);
                final JLabel forceMode = new JLabel(Messages.lookup("panel.preferences.modeFBD"));
                forceMode.setToolTipText(Messages.lookup("panel.forceAtPoint.force.mode.tooltip"));
                forceModeCombo = new JComboBox<String>(new String[]{Messages.lookup("panel.forceAtPoint.force.mode0"),
                        Messages.lookup("panel.forceAtPoint.force.mode1"),
                        Messages.lookup("panel.forceAtPoint.force.mode2")});
                forceModeCombo.setMaximumSize(forceModeCombo.getMinimumSize());
                forceModeCombo.setSelectedIndex(0);
                JLabel label = new JLabel(" " + Messages.lookup("panel.preferences.sliderFBD"));
                label.setToolTipText(Messages.lookup("panel.preferences.sliderFBD.tooltip"));
                fixtureToolBar.add(forceMode);
                fixtureToolBar.add(forceModeCombo);
                fixtureToolBar.add(label);
                // Both this slider and the free body diagram slider write AppSettings minimum
                // speed through the shared listener, so they edit one value.
                densitySlider = new SliderWithField(.001, 1000, AppSettings.getMinimumSpeed(), 100);
                densitySlider.setSuffix("m/N");
                densitySlider.setLogScale(true);
                densitySlider.setFieldVisible(false);
                densitySlider.setNumberFormat(new DecimalFormat("0.00###"));
                densitySlider.setUnbounded(false, true);
                densitySlider.addChangeListener(controlListener);
                fixtureToolBar.add(densitySlider);
                fixtureToolBar.add(Box.createHorizontalGlue());
                fixtureToolBar.add(Box.createHorizontalGlue());
                currentToolBar = fixtureToolBar;
                break;
            }
            //tracer
            case 20: {
                if (snapToolBar == null) {
                    snapToolBar = new JToolBar();
                    snapToolBar.setBorderPainted(false);
                    snapToolBar.setFloatable(false);
                    final JLabel sizeLabel = new JLabel(Messages.lookup("tracer.settings.size"));
                    final JLabel countLabel = new JLabel(Messages.lookup("tracer.settings.num"));
                    final JLabel intervalLabel = new JLabel(Messages.lookup("tracer.settings.interval"));
                    final JLabel colorLabel = new JLabel(Messages.lookup("tracer.settings.color"));
                    final JLabel lblRotate = new JLabel(Messages.lookup("tracer.settings.pattern"));
                    final JLabel lblArrow = new JLabel(Messages.lookup("tracer.settings.display"));

                    backgroundColorButton = new ColorSwatch(AppSettings.randomShadedColor().toAWTColor());
                    offsetXSpinner = new JSpinner();
                    // The tracer's point size must lie in 1 to 200, or the model constructor
                    // throws IllegalArgumentException.
                    offsetXSpinner.setModel(new SpinnerNumberModel(tracer.getPtSize(), 1, 200, 1));
                    offsetXSpinner.setToolTipText(Messages.lookup("tracer.settings.tooltip.width"));
                    offsetXSpinner.setMaximumSize(offsetXSpinner.getMinimumSize());
                    offsetXSpinner.addChangeListener(controlListener);


                    rotationSpinner = new JSpinner();
                    // The tracer's point count must lie in 1 to 2000, or the model constructor
                    // throws IllegalArgumentException.
                    rotationSpinner.setModel(new SpinnerNumberModel(tracer.getPtsCount(), 1, 2000, 1));
                    rotationSpinner.setToolTipText(Messages.lookup("tracer.settings.tooltip.num"));
                    rotationSpinner.setMaximumSize(rotationSpinner.getMinimumSize());
                    rotationSpinner.addChangeListener(controlListener);

                    offsetYSpinner = new JSpinner();
                    // The interval always starts at 0.02 rather than reading the tracer, and it is
                    // not pushed to the tracer until the value changes.
                    offsetYSpinner.setModel(new SpinnerNumberModel(0.02, 0.001, 10, 0.001));
                    offsetYSpinner.setToolTipText(Messages.lookup("tracer.settings.tooltip.interval"));
                    offsetYSpinner.setMaximumSize(offsetYSpinner.getMinimumSize());
                    offsetYSpinner.addChangeListener(controlListener);

                    this.tracerStyleCombo = new JComboBox<String>();
                    tracerStyleCombo.setModel(new DefaultComboBoxModel<String>(new String[]{Messages.lookup("tracer.settings.style.solid"),
                            Messages.lookup("tracer.settings.style.dotted"), Messages.lookup("tracer.settings.style.ghosting"), Messages.lookup("tracer.settings.style.poly")}));
                    tracerStyleCombo.setMaximumSize(tracerStyleCombo.getMinimumSize());
                    // The stored mode is selected before the item listener is attached, so this
                    // first selection does not echo back into tracer.setMode.
                    tracerStyleCombo.setSelectedIndex(tracer.getMode());
                    tracerStyleCombo.addItemListener(controlListener);
                    tracerStyleCombo.setToolTipText(Messages.lookup("tracer.settings.tooltip.style"));
                    final String[] items = new String[]{Messages.lookup("tracer.display.vel"), Messages.lookup("tracer.display.acc"), Messages.lookup("tracer.display.angvel"),
                            Messages.lookup("tracer.display.value"), Messages.lookup("tracer.display.vector"),
                            Messages.lookup("tracer.display.components"), Messages.lookup("tracer.display.angle")};
                    // The flag order must match items and the itemToggled indices. Indices 0 to 2
                    // read tracer state and 3 to 6 read AppSettings fields.
                    CheckBoxPopupButton checkCombo = new CheckBoxPopupButton(this, null, items,
                            new boolean[] {tracer.isShowVelocity(), tracer.isShowAcceleration(), tracer.isShowAngularVelocity(),
                                    AppSettings.confirmExit, AppSettings.autoSave, AppSettings.invertAxes, AppSettings.exportOnExit});
                    checkCombo.setSelectionListener(new CheckBoxPopupButton.SelectionListener() {
                                @Override
                                public void itemToggled(int index, boolean value) {
                                    switch (index) {
                                        case 0:
                                            tracer.setShowVelocity(value);
                                            break;
                                        case 1:
                                            tracer.setShowAcceleration(value);
                                            break;
                                        case 2:
                                            tracer.setShowAngularVelocity(value);
                                            break;
                                        case 3:
                                            AppSettings.confirmExit = value;
                                            break;
                                        case 4:
                                            AppSettings.autoSave = value;
                                            break;
                                        case 5:
                                            AppSettings.invertAxes = value;
                                            break;
                                        case 6:
                                            AppSettings.exportOnExit = value;
                                            break;

                                    }
                                }

                                @Override
                                public void popupShown() {
                                }

                                @Override
                                public void popupHidden() {
                                }
                            });
                    checkCombo.setIcon(Icons.settingsCheckIcon);
                    checkCombo.setToolTipText(Messages.lookup("tracer.velocity.tooltip"));
                    final JLabel timeStepLabel = new JLabel(Messages.lookup("panel.preferences.sliderVelocity"), Icons.aboutIcon, SwingConstants.LEFT);
                    timeStepLabel.setToolTipText(Messages.lookup("panel.preferences.sliderVelocity.tooltip"));
                    timeStepControl = new SliderWithField(.001, 100, AppSettings.getMaximumSpeed(), 100);
                    timeStepControl.setSuffix("m/(m/s)");
                    timeStepControl.setLogScale(true);
                    timeStepControl.setFieldVisible(false);
                    timeStepControl.setNumberFormat(new DecimalFormat("0.00###"));
                    timeStepControl.setUnbounded(false, true);
                    timeStepControl.addChangeListener(controlListener);

                    snapToolBar.add(colorLabel);
                    snapToolBar.add(backgroundColorButton);
                    snapToolBar.add(sizeLabel);
                    snapToolBar.add(offsetXSpinner);
                    snapToolBar.add(countLabel);
                    snapToolBar.add(rotationSpinner);
                    snapToolBar.add(intervalLabel);
                    snapToolBar.add(offsetYSpinner);
                    snapToolBar.add(lblRotate);
                    snapToolBar.add(tracerStyleCombo);
                    snapToolBar.add(lblArrow);
                    snapToolBar.add(checkCombo);
                    snapToolBar.add(timeStepLabel);
                    snapToolBar.add(timeStepControl);
                    snapToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = snapToolBar;
                break;
            }
            case MODE_AXIS_ANGLE: //text to body
                // Built once and cached. Every display still clears the text and picks a new
                // random palette color.
                if (leftToolBar == null) {
                    leftToolBar = new JToolBar();
                    leftToolBar.setBorderPainted(false);
                    leftToolBar.setFloatable(false);

                    textField = new JTextField();
                    textField.setText(Messages.lookup("rbd.texttobody.defaulttext"));
                    textField.setColumns(15);
                    textField.setFont(textField.getFont().deriveFont(6));
                    final JLabel textLabel = new JLabel(Messages.lookup("rbd.texttobody.text"));
                    final JLabel fontLabel = new JLabel(Messages.lookup("rbd.texttobody.font"));
                    final JLabel sizeLabel = new JLabel(Messages.lookup("rbd.texttobody.size"));
                    fontSizeSpinner = new JSpinner();
                    fontSizeSpinner.setModel(new SpinnerNumberModel(12, 4, 24, 1));
                    fontSizeSpinner.setFont(fontSizeSpinner.getFont().deriveFont(6));
                    fontSizeSpinner.setToolTipText(Messages.lookup("rbd.texttobody.tooltip.size"));
                    fontSizeSpinner.setMaximumSize(fontSizeSpinner.getMinimumSize());
                    // The text field is bounded between 4 and 8 times the spinner's minimum width,
                    // at the spinner's height. For a 50 px spinner that is 200 to 400 px.
                    textField.setMaximumSize(new Dimension((int) fontSizeSpinner.getMinimumSize().getWidth() * 8, (int) fontSizeSpinner.getMinimumSize().getHeight()));
                    textField.setMinimumSize(new Dimension((int) fontSizeSpinner.getMinimumSize().getWidth() * 4, (int) fontSizeSpinner.getMinimumSize().getHeight()));
                    String fontList[] = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
                    // Sorted so the font list reads alphabetically.
                    Arrays.sort(fontList);
                    fontCombo = new JComboBox<String>();
                    fontCombo.setModel(new DefaultComboBoxModel<String>(fontList));
                    fontCombo.setFont(fontSizeSpinner.getFont().deriveFont(6));
                    fontCombo.setMaximumSize(fontCombo.getMinimumSize());
                    fontCombo.addItemListener(new ItemListener() {
                        @Override
                        public void itemStateChanged(ItemEvent ev) {
                            String fontName = (String) fontCombo.getSelectedItem();
                            Font selectedFont = new Font(fontName, Font.PLAIN, 13);
                            if (selectedFont != null) {
                                textField.setFont(selectedFont);
                            }
                        }
                    });
                    textField.setToolTipText(Messages.lookup("rbd.texttobody.entertext"));
                    fontCombo.setToolTipText(Messages.lookup("rbd.texttobody.currentfont"));
                    italicToggle = new JToggleButton(Icons.sprite6x14);
                    italicToggle.setPreferredSize(new Dimension(13, 13));
                    italicToggle.setToolTipText(Messages.lookup("rbd.texttobody.currentfont.tooltip.italic"));
                    boldToggle = new JToggleButton(Icons.sprite5x14);
                    boldToggle.setPreferredSize(new Dimension(13, 13));
                    boldToggle.setToolTipText(Messages.lookup("rbd.texttobody.currentfont.tooltip.bold"));
                    bindLettersToggle = new JToggleButton(Icons.sprite2x13);
                    bindLettersToggle.setSelected(false);
                    bindLettersToggle.setPreferredSize(new Dimension(13, 13));
                    bindLettersToggle.setToolTipText(Messages.lookup("rbd.texttobody.bindletters"));

                    leftToolBar.add(textLabel);
                    leftToolBar.add(textField);
                    leftToolBar.add(fontSizeSpinner);
                    leftToolBar.add(italicToggle);
                    leftToolBar.add(boldToggle);
                    leftToolBar.add(bindLettersToggle);
                    leftToolBar.add(fontCombo);
                    leftToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = leftToolBar;
                textField.setText("");
                backgroundColor = AppSettings.randomPaletteColor();
                break;

            case 22: //cag
                if (cagToolBar == null) {
                    cagToolBar = new JToolBar();
                    cagButtons = new JToggleButton[4];
                    cagToolBar.setBorderPainted(true);
                    cagToolBar.setFloatable(false);
                    final JLabel label = new JLabel(Messages.lookup("rbd.cag.mode"));
                    cagToolBar.add(label);
                    String[] tooltips = {
                            Messages.lookup("rbd.cag.union"),
                            Messages.lookup("rbd.cag.intersection"),
                            Messages.lookup("rbd.cag.difference"),
                            Messages.lookup("rbd.cag.exor")
                    };
                    for (int i = 0; i < 4; i++) {
                        cagButtons[i] = new JToggleButton();
                        cagButtons[i].setBorderPainted(false);
                        cagButtons[i].setActionCommand("CAG" + i);
                        cagButtons[i].setFocusPainted(false);
                        cagButtons[i].addActionListener(this);
                        cagToolBar.add(cagButtons[i]);
                        if (i == 0) {
                            cagButtons[i].setIcon(Icons.toolCagUnionAltIcon);
                        }
                        if (i == 1) {
                            cagButtons[i].setIcon(Icons.toolCagIntersectionIcon);
                        }
                        if (i == 2) {
                            cagButtons[i].setIcon(Icons.toolCagDifferenceIcon);
                        }
                        if (i == 3) {
                            cagButtons[i].setIcon(Icons.toolCagExclusiveOrIcon);
                        }
                        cagButtons[i].setToolTipText(tooltips[i]);
                    }
                    cagFinenessSpinner = new JSpinner();
                    cagFinenessSpinner.setModel(new SpinnerNumberModel(30, 4, 90, 1));
                    cagFinenessSpinner.setToolTipText(Messages.lookup("rbd.cag.fineness"));
                    cagFinenessSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            // A fineness n from 4 to 90 gives a time step of 1/n and a tolerance
                            // of n. For example, 30 gives 0.0333 and 30. Both settings are written
                            // only on change, so the initial 30 is not pushed until the user edits
                            // the spinner.
                            AppSettings.timeStep = 1 / ((Number) cagFinenessSpinner.getValue()).doubleValue();
                            AreaBodyConverter.tolerance = ((Number) cagFinenessSpinner.getValue()).intValue() ;
                        }
                    });
                    cagToolBar.add(cagFinenessSpinner);
                    cagToolBar.add(Box.createHorizontalGlue());
                }
                // All four buttons are cleared and then the one for activeTool2 is selected.
                // activeTool2 must be 0 to 3, or the array access throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 4; i++)
                    cagButtons[i].setSelected(false);
                cagButtons[activeTool2].setSelected(true);
                currentToolBar = cagToolBar;
                break;

            case 26: //curve
                if (curveToolBar == null) {
                    curveToolBar = new JToolBar();
                    curveToolBar.setBorderPainted(false);
                    curveToolBar.setFloatable(false);
                    statusLabel = new JLabel(Messages.lookup("rbd.curvefrompoints.width"));
                    curveWidthSpinner = new JSpinner();
                    // AppSettings.curveWidth must lie in 0.02 to 0.5 when the bar is first built,
                    // or the model constructor throws IllegalArgumentException.
                    curveWidthSpinner.setModel(new SpinnerNumberModel(AppSettings.curveWidth, 0.02, 0.5, 0.01));
                    curveWidthSpinner.setMaximumSize(curveWidthSpinner.getMinimumSize());
                    curveWidthSpinner.setToolTipText(Messages.lookup("rbd.curvefrompoints.shapewidth"));
                    curveWidthSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            // While the curve box is checked, this spinner holds a division count
                            // rather than a width. Skipping the write keeps AppSettings.curveWidth
                            // intact so it can be restored when the box is cleared.
                            if (!curveCheckBox.isSelected()) {
                                AppSettings.curveWidth = ((Number) curveWidthSpinner.getValue()).doubleValue();
                            }
                        }
                    });
                    final JLabel curveLabel = new JLabel(Messages.lookup("rbd.curvefrompoints.curve"));
                    curveToolBar.add(curveLabel);
                    curveToolBar.add(curveCheckBox);
                    curveToolBar.add(statusLabel);
                    curveToolBar.add(curveWidthSpinner);
                    curveInputPanel = new JPanel();
                    xExpressionField = new JTextField("2*sin(2*pi*t)");
                    xExpressionField.setColumns(12);
                    yExpressionField = new JTextField("2*cos(2*pi*t)");
                    yExpressionField.setColumns(12);
                    applyButton = new JButton(Messages.lookup("rbd.curvefrompoints.createbutton"));
                    final JLabel xLabel = new JLabel("X(t)=");
                    xLabel.setToolTipText(Messages.lookup("rbd.curvefrompoints.x.tooltip"));
                    curveInputPanel.add(xLabel);
                    curveInputPanel.add(xExpressionField);
                    final JLabel yLabel = new JLabel("Y(t)=");
                    yLabel.setToolTipText(Messages.lookup("rbd.curvefrompoints.y.tooltip"));
                    curveInputPanel.add(yLabel);
                    curveInputPanel.add(yExpressionField);
                    final JLabel intervalLabel = new JLabel(Messages.lookup("rbd.curvefrompoints.interval"));
                    intervalLabel.setToolTipText(Messages.lookup("rbd.curvefrompoints.interval.tooltip"));
                    intervalField = new JTextField("-1<t<1");
                    intervalField.setColumns(8);
                    curveInputPanel.add(intervalLabel);
                    curveInputPanel.add(intervalField);
                    smoothCurveCheck = new JCheckBox();
                    smoothCurveCheck.setText(Messages.lookup("rbd.curvefrompoints.smooth.checkbox"));
                    smoothCurveCheck.setSelected(false);
                    curveInputPanel.add(smoothCurveCheck);
                    curveInputPanel.add(applyButton);
                    applyButton.setActionCommand("create-curve");
                    applyButton.addActionListener(this);
                    applyButton.setToolTipText(Messages.lookup("rbd.curvefrompoints.createbutton.tooltip"));
                    curveCheckBox.setSelected(false);
                    curveCheckBox.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            if (curveCheckBox.isSelected()) {
                                curveToolBar.add(curveInputPanel);
                                statusLabel.setText(Messages.lookup("rbd.curvefrompoints.division"));
                                // In division mode the spinner counts from 2 to 50 and starts at
                                // 10. Unchecking rebuilds the width model from the preserved
                                // AppSettings.curveWidth.
                                curveWidthSpinner.setModel(new SpinnerNumberModel(10, 2, 50, 1));
                                statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26.5"));
                            } else {
                                curveToolBar.remove(curveInputPanel);
                                statusLabel.setText(" Width:");
                                curveWidthSpinner.setModel(new SpinnerNumberModel(AppSettings.curveWidth, 0.02, 0.5, 0.01));
                                statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26"));
                            }
                            // Adding or removing the input panel changes the bar's preferred size,
                            // so the overlay window is re-packed to fit it.
                            overlayWindow.pack();
                        }
                    });
                    curveToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = curveToolBar;
                // In width mode every display pushes the spinner value into
                // AppSettings.curveWidth. The break inside the if skips the division-mode message
                // below.
                if (!curveCheckBox.isSelected()) {
                    AppSettings.curveWidth = ((Number) curveWidthSpinner.getValue()).doubleValue();
                    statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26"));
                    break;
                }
                statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26.5"));
                break;

            case 37: { //gravity
                // Rebuilt on every display. followCheckBox and centerCheckBox are replaced, so
                // their declaration-time instances are only placeholders.
                cameraToolBar = new JToolBar();
                cameraToolBar.setBorderPainted(false);
                cameraToolBar.setFloatable(false);
                followCheckBox = new JCheckBox(Messages.lookup("rbd.gravity.display.checkbox"));
                centerCheckBox = new JCheckBox(Messages.lookup("rbd.gravity.gravityenabled.checkbox"));
                fitButton = new JButton(Messages.lookup("rbd.gravity.resetgravity.button"));
                cameraToolBar.add(followCheckBox);
                cameraToolBar.add(centerCheckBox);
                cameraToolBar.add(fitButton);
                fitButton.setToolTipText(Messages.lookup("rbd.gravity.resetgravity.tooltip") + MathUtils.toVectorNotation(World.EARTH_GRAVITY, "m/s\u00b2"));
                followCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        AppSettings.setShowDebugInfo(followCheckBox.isSelected());
                    }
                });
                centerCheckBox.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // Checking the box restores Earth gravity, not any custom value set before
                        // it was cleared.
                        if (!centerCheckBox.isSelected()) {
                            simulation.world.setGravity(new Vector2());
                        } else {
                            simulation.world.setGravity(World.EARTH_GRAVITY);
                        }
                    }
                });
                fitButton.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        AppSettings.gravity = World.EARTH_GRAVITY;
                        // This setSelected fires no ActionEvent, so the gravity is set explicitly
                        // on the next line instead of through the check box listener.
                        centerCheckBox.setSelected(true);
                        simulation.world.setGravity(World.EARTH_GRAVITY);
                        statusBar.showMessage(Messages.lookup("rbd.gravity.setgravityto.status") + MathUtils.toVectorNotation(AppSettings.gravity, "m/s\u00b2"));
                    }
                });
                cameraToolBar.add(Box.createHorizontalGlue());
                // setSelected does not fire ActionEvents, so syncing the box with the world's
                // gravity here does not trigger the listener above.
                centerCheckBox.setSelected(!simulation.world.getGravity().isZero());
                currentToolBar = cameraToolBar;
                break;
            }
            case 36: { //axis settings
                if (animationToolBar == null) {
                    animationToolBar = new JToolBar();
                    animationToolBar.setBorderPainted(false);
                    animationToolBar.setFloatable(false);
                    final JLabel angleLabel = new JLabel(Messages.lookup("axissettings.angle"));
                    angleSpinner = new JSpinner();
                    // SpinnerNumberModel throws IllegalArgumentException when the value lies
                    // outside min and max. AppSettings.selectionAngle must therefore convert to
                    // between -179 and 180 degrees. The spinner edits degrees, and the setting is
                    // stored in radians.
                    angleSpinner.setModel(new SpinnerNumberModel(Math.toDegrees(AppSettings.selectionAngle), -179.0, 180.0, 1.0));
                    angleSpinner.setMaximumSize(angleSpinner.getMinimumSize());
                    angleSpinner.setToolTipText(Messages.lookup("axissettings.angle.tooltip"));
                    angleSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            AppSettings.selectionAngle = Math.toRadians(((Number) angleSpinner.getValue()).doubleValue());
                        }
                    });
                    drawOriginCheck = new JCheckBox();
                    drawOriginCheck.setSelected(AppSettings.isShowAngles());
                    drawOriginCheck.setText(Messages.lookup("axissettings.draworigin.checkbox"));
                    drawAxisCheck = new JCheckBox();
                    drawAxisCheck.setSelected(AppSettings.showPoints);
                    drawAxisCheck.setText(Messages.lookup("axissettings.drawaxis.checkbox"));
                    final JLabel xyLabel = new JLabel("  X\u21cbY:");
                    exchangeXYCheck = new JCheckBox();
                    exchangeXYCheck.setSelected(false);
                    resetAxisButton = new JButton(Messages.lookup("axissettings.resetaxis.button"));
                    JCheckBox chkAllowRotationInRotatedFrame = new JCheckBox();
                    chkAllowRotationInRotatedFrame.setText(Messages.lookup("axissettings.allowrotation.checkbox"));
                    chkAllowRotationInRotatedFrame.setToolTipText(Messages.lookup("axissettings.allowrotation.tooltip"));
                    chkAllowRotationInRotatedFrame.setSelected(AppSettings.showNormals);
                    chkAllowRotationInRotatedFrame.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            AppSettings.showNormals = chkAllowRotationInRotatedFrame.isSelected();
                        }
                    });
                    animationToolBar.add(drawOriginCheck);
                    animationToolBar.add(drawAxisCheck);
                    animationToolBar.addSeparator();
                    animationToolBar.add(angleLabel);
                    animationToolBar.add(angleSpinner);
                    animationToolBar.add(chkAllowRotationInRotatedFrame);
                    animationToolBar.addSeparator();
                    animationToolBar.add(xyLabel);
                    animationToolBar.add(exchangeXYCheck);
                    animationToolBar.add(resetAxisButton);
                    exchangeXYCheck.setToolTipText(Messages.lookup("axissettings.exchangexy.button"));
                    drawOriginCheck.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            AppSettings.setShowAngles(drawOriginCheck.isSelected());
                        }
                    });
                    drawAxisCheck.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            AppSettings.showPoints = drawAxisCheck.isSelected();
                        }
                    });
                    exchangeXYCheck.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            AppSettings.selectionFlipped = exchangeXYCheck.isSelected();
                        }
                    });
                    resetAxisButton.addActionListener(new ActionListener() {
                        @Override
                        public void actionPerformed(ActionEvent evt) {
                            AppSettings.clearSelectedBody();
                            drawOriginCheck.setSelected(true);
                            drawAxisCheck.setSelected(true);
                            exchangeXYCheck.setSelected(false);
                            angleSpinner.setValue(0);
                        }
                    });
                    animationToolBar.add(Box.createHorizontalGlue());
                }
                // These are re-synced on every display, because the settings can change while the
                // cached bar is hidden.
                drawOriginCheck.setSelected(AppSettings.isShowAngles());
                drawAxisCheck.setSelected(AppSettings.showPoints);
                currentToolBar = animationToolBar;
                // Showing the axis settings clears the active tool.
                activeTool = -1;
                break;
            }
            case 40: { //paint
                // Rebuilt on every display, so colorButton always starts with the current overlay
                // color.
                jointToolBar = new JToolBar();
                jointToggles = new JToggleButton[3];
                jointToolBar.setBorderPainted(true);
                jointToolBar.setFloatable(false);
                colorButton = new ColorSwatch(
                        simulation.getOverlayColor().toAWTColor(), 16, 16);
                colorButton.setToolTipText(Messages.lookup("writingtool.tooltip.setcolor"));
                JLabel separator = new JLabel(" ");
                for (int i = 0; i < 3; i++) {
                    jointToggles[i] = new JToggleButton();
                    jointToggles[i].setBorderPainted(false);
                    jointToggles[i].setToolTipText(Messages.lookup("toolbar.paint.button" + i));
                    jointToggles[i].setActionCommand("paintmode-" + i);
                    jointToggles[i].setFocusPainted(false);
                    jointToggles[i].addActionListener(this);
                    jointToolBar.add(jointToggles[i]);
                    if (i == 0) jointToggles[i].setIcon(Icons.pencilIcon);
                    if (i == 1) jointToggles[i].setIcon(Icons.brushIcon);
                    if (i == 2) jointToggles[i].setIcon(Icons.eraserIcon);
                }
                JButton clearAllButton = new JButton();
                clearAllButton.setIcon(Icons.clearAllIcon);
                clearAllButton.setToolTipText(Messages.lookup("toolbar.paint.button3"));
                clearAllButton.setActionCommand("paintmode-clearAll");
                clearAllButton.addActionListener(this);
                clearAllButton.setBorderPainted(false);
                jointToolBar.add(clearAllButton);
                jointToolBar.add(separator);
                jointToolBar.addSeparator();
                jointToolBar.add(colorButton);
                jointToolBar.add(separator);
                Icon[] iconArray = new Icon[]{new LineStyleIcon(new BasicStroke(0.5f)),
                        new LineStyleIcon(new BasicStroke(2f)), new LineStyleIcon(new BasicStroke(3f)),
                        new LineStyleIcon(new BasicStroke(4f))};
                final String[] strArray = new String[]{"1.5", "2.5", "3.5", "4.5"};
                paintToolPanel = new ControlSlider(this, iconArray, null, strArray, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        String str = actionEvent.getActionCommand();
                        // Each command string must parse as a float, or Float.parseFloat throws
                        // NumberFormatException. For example, "2.5" sets a stroke width of 2.5.
                        ShapesManager.paintStrokeWidth = Float.parseFloat(str);
                    }
                });
                jointToolBar.add(paintToolPanel);
                JCheckBox writeOverWired = new JCheckBox(Messages.lookup("writingtool.writeoverwidget"));
                writeOverWired.setSelected(AppSettings.vsync);
                writeOverWired.setToolTipText(Messages.lookup("writingtool.tooltip.checkbox"));
                writeOverWired.setActionCommand("chkWriteOverWidget");
                writeOverWired.addActionListener(this);
                jointToolBar.add(writeOverWired);
                jointToolBar.add(Box.createHorizontalGlue());
                for (int i = 0; i < jointToggles.length; i++) {
                    jointToggles[i].setSelected(false);
                }
                // paintMode must be 0 to 2 to index the three toggles.
                jointToggles[paintMode].setSelected(true);
                // The stroke width slider is shown for modes 0 and 1, the pencil and the brush,
                // and hidden for mode 2, the eraser.
                paintToolPanel.setVisible(paintMode < 2);
                currentToolBar = jointToolBar;
                break;
            }


        }
        // Only positive codes get here, because the default case returns early. The previous bar
        // is removed before the new one is added. When the cached bar is the same object as the
        // previous one, it is simply removed and added back.
        if (toolbarCode > 0) {
            contentPanel.remove(prevToolbar);
            currentToolBar.setRollover(false);
            // An x alignment of 0 is Component.LEFT_ALIGNMENT.
            currentToolBar.setAlignmentX(0);
            contentPanel.add(currentToolBar);
            currentToolBar.revalidate();
            currentToolBar.repaint();
        }
        // Revalidates after every path that reaches this point, so the panel lays out the swapped
        // toolbar.
        contentPanel.revalidate();
    }
}
