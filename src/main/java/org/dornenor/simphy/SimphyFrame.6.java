package org.dornenor.simphy;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.Component;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.plaf.ColorUIResource;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.codegen.JavaExporter;
import org.dornenor.simphy.controls.AnimationController;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.dialogs.AboutDialog;
import org.dornenor.simphy.dialogs.ConfigDialog;
import org.dornenor.simphy.dialogs.SaveSimulationDialog;
import org.dornenor.simphy.dialogs.SettingsDialog;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AccelerationController;
import org.dornenor.simphy.dynamics.controllers.AngVelocityController;
import org.dornenor.simphy.dynamics.controllers.AngleController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.PositionController;
import org.dornenor.simphy.dynamics.controllers.PropertyController;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.events.BodyEvent;
import org.dornenor.simphy.events.JointEvent;
import org.dornenor.simphy.geom.AddShapeAction;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.contour.ImageBodyDialog;
import org.dornenor.simphy.json.model.ServerResponse;
import org.dornenor.simphy.lab.LabTable;
import org.dornenor.simphy.mouseactions.BodyDragAction;
import org.dornenor.simphy.mouseactions.DragAction;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptDialog;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.WorldManager;
import org.dornenor.simphy.scripting.console.SimphyConsole;
import org.dornenor.simphy.tests.TestSimulation;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SystemUtilities;

/**
 * Main application window. It renders the world through JOGL and routes menu, toolbar and event
 * commands by string id through handleAction.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
    
    /**
     * The singleton instance
     */
    public static SimphyFrame instance;
    /**
     * The dyn4j world simulation
     */
    public WorldSimulation simulation;
    /**
     * The world camera 
     */
    public WorldCamera camera;
    /**
     * The JOGL gl Canvas
     */
    public GLCanvas glCanvas;
    /**
     * The status Bar
     */
    public StatusBar statusBar;
    /**
     * The size of the canvas
     */
    private Dimension canvasSize;
    /**
     * The canvas renderer of the world to an image
     */
    public WorldCanvas worldCanvas = new WorldCanvas();
    AWTGLReadBufferUtil readBufferUtil;

    private boolean autoRefresh = true;
    
    private int stepCount;


    /**
     * The current title
     */
    protected String title;
    private Map<String, String> properties = new HashMap<String, String>();
    /**
     * -1 means no toolbar mode is shown.
     */
    private int activeToolBarMode = -1;

    
    private JWindow overlayWindow;
    private JToolBar secondaryToolBar;
    private JMenuItem newItem, openMenuItem, devMenuItem, clearMenuItem;
    private JMenuItem duplicateMenuItem;
    private JMenu editMenu2;
    private JMenu snapshotMenu;
    private JMenu toolsMenu;
    private JMenu lafMenu;

    public ControlPanel sidePanel;
    private JSplitPane treeSplitPane;


    private JSpinner curveWidthSpinner;
    /** The text fields for the expression parser point plotting */
    private JTextField xExpressionField, yExpressionField, intervalField;
    private int activeTool2;
    private JToggleButton[] cagButtons;
    public ControlSlider[] toolButtons;
    public ControlSlider[] actionButtons;
    
    private int paintMode;
    private ControlSlider paintToolPanel;
    private JToggleButton[] jointToggles;

    private ColorSwatch backgroundColorButton = new ColorSwatch(AppSettings.randomShadedColor().toAWTColor());
    private JCheckBox drawOriginCheck;

    /**
     * Template tracer with no body. Tracers are created as copies of it per body.
     */
    private static Tracer tracer = new Tracer(null);
    // Mode Buttons
    private JButton addBodyButton;
    private JButton fitButton2;
    private JButton addJointButton;
    public JToggleButton[] modeButtons;
    public JToggleButton toggleButton;
    public JToggleButton editBodyToggle;
    private JToggleButton penToggle;
    private JToggleButton customAxisToggle;
    private JToggleButton customGravityToggle;
    private JToggleButton gridToggle;
    private JToggleButton lockToggle;
    private JToggleButton moveToggle;
    private JToggleButton highlightToggle;
    public JToggleButton calculatorToggle; 
    public JToggleButton tableToggle;
    private JToggleButton deleteToggle;

    private MultiSelectAction selectionGroup = new MultiSelectAction();

    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<SimphyBody>();
    private SelectionAction<Joint> jointSelection = new SelectionAction<Joint>();
    private PinJoint mouseJoint;
    private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<BodyFixture>();
    private DragAction mouseActionHandler = new DragAction();
    private BodyDragAction pointerActionB = new BodyDragAction();
    private SimphyBody hoveredBody = null;
    /** The default background color */
    public Color backgroundColor;
    /** The user specified curve points */
    private Vector2[] curvePoints;
    private Joint hoveredJoint;
    public SimphyBody selectedBody2;
    /** The camera body */
    public SimphyBody cameraBody = null;
    public Vector2 mousePosition = new Vector2();
    /** The currently selected body for line graph */
    private SimphyBody graphBody = null;
    /** The current property table */
    public PropertyPanel propertyTable;

    
    // modes
    private JSpinner gridSizeSpinner;
    private JToggleButton snapGridToggle;
    public final int MODE_IDLE = 0;
    public final int MODE_DRAW_PLANE = 1;
    public final int TOOL_ROTATE = 4;
    public final int TOOL_SCALE = 5;
    public final int TOOL_DRAW = 6;
    public final int TOOL_JOINT = 8;
    public final int MODE_ROTATE = 10;
    public final int MODE_CURVE_WIDTH = 12;
    public final int MENU_CODE_13 = 13;
    public final int MENU_CODE_15 = 15;
    public final int MENU_CODE_16 = 16;
    public final int MENU_CODE_18 = 18;
    public final int MENU_CODE_19 = 19;
    public final int MODE_FORCE = 23;
    public final int MODE_FIELD = 25;
    public final int MODE_VELOCITY = 27;
    public final int ACTION_DETACH = 29;
    public final int MODE_FRICTION_IMPULSE = 30;

    public final int MODE_TEXT_TOOL = 38;
    
    private boolean bodyPicked = false;
    /** The current mode of the application */
    public int activeTool = -1;
    /**
     * Starts at 3, the first snapshot index used when cycling through snapshots.
     */
    private int decimalPlaces = 3;
    /** The user interface elements */
    JMenuItem[] bodyMenuItems;
    public SimphyBody selectedBody;
	
    Vector2 copyAnchor = new Vector2();

    private boolean autoRefresh2 = true;
    private boolean axesVisible = true;

    private Object activeWidget = null;
    private boolean expressionActive = false;
    private boolean jointPending = false;
    private boolean actionBusy = false;
    /**
     * True only on macOS.
     */
    public static final boolean DEBUG_MODE = SystemUtilities.isMac();
    public  BufferedImage screenshot = null;
    private  boolean autoSave = true;
    private boolean addingShape = false;

    /** Action to shapes to world */
    private AddShapeAction addShapeAction = new AddShapeAction();
    private AddCircuitAction addCircuitAction = new AddCircuitAction();

    public  static boolean debugMode = false;
    public  static ArrayList<String> loadedNames = new ArrayList<String>();
    public AnimationController animationController;
    int frameIndex = 0;

    /**
     * The canvas will be scaled by the {@link RenderUtilities#PIXEL_SCALE_FACTOR} for supporting HiDPI Displays
     */
    public class ScaledGLCanvas extends GLCanvas {

        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }
        
        /**
         * If the surface is already larger than the component, the toolkit has applied HiDPI
         * scaling and the value is used as is. Otherwise the component size is scaled, so 800
         * pixels with a factor of 2 gives 1600.
         */
        @Override
        public int getSurfaceWidth() {
            int scaledWidth = super.getSurfaceWidth();
            if (scaledWidth > getWidth()) { // hidpi enabled
                return scaledWidth;
            }
            return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
        
        @Override
        public int getSurfaceHeight() {
            int scaledHeight = super.getSurfaceHeight();
            if (scaledHeight > getHeight()) { // hidpi enabled
                return scaledHeight;
            }
            return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
     
        
    }
    

    /**
     * Handles actions in GUI controls based on a trigger id from action event.
     * <br>
     * This method handles user events like new file, button clicks etc.
     *
     * @param event The action event
     * @param id The id of the button
     */
    private void handleAction(ActionEvent event, String id) {
        // Re-entry guard. While one command is being handled, any further call returns at once, so
        // a command arriving from inside another is dropped instead of being nested. Every early
        // return below must clear this flag again, or every later command is ignored.
        if (actionBusy)
            return;
        // A null id returns before the flag is set, so it cannot leave the handler locked.
        if (id == null)
            return;
        actionBusy = true;
        if (id.equals("step")) {
            stepCount++;
        } else if (id.startsWith("mechanics-")) {
            // jointPending is cleared around clearSelection and set again afterwards, so the tool
            // branch later sees it as true and shows its tool notification.
            jointPending = false;
            clearSelection();
            jointPending = true;
            // The "mechanics-" prefix becomes "tool-" and is not returned from, so the id falls
            // through to the tool branch further down. For example, "mechanics-12" becomes
            // "tool-12" and activates tool 12.
            id = id.replace("mechanics", "tool");
            //safe cast
            if (event.getSource() != null && event.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event.getSource();
                source.setSelected(true);
                showToolHint(source.getIcon(), null);
            }

        } else if (id.startsWith("optics-")) {
            jointPending = false;
            clearSelection();
            activeTool = 41;
            //safe cast
            if (event.getSource() != null && event.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event.getSource();
                source.setSelected(true);
                showToolHint(source.getIcon(), null);
            }
            // The optics, circuit and geom branches return here and never reach the command chain
            // or GuiManager.updateState at the end, so each must clear actionBusy itself.
            addShapeAction.actionPerformed(event);
            jointPending = true;
            actionBusy = false;
            return;


        } else if (id.startsWith("circuit-")) {
            jointPending = false;
            clearSelection();
            activeTool = 43;
            ActionEvent event2 = new ActionEvent(event.getSource(), 1, id.substring(8));
            //safe cast
            if (event2.getSource() != null && event2.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event2.getSource();
                source.setSelected(true);
                showToolHint(source.getIcon(), null);
            }
            addCircuitAction.actionPerformed(event2);
            jointPending = true;
            actionBusy = false;
            return;
        } else if (id.startsWith("geom-")) {
            jointPending = false;
            clearSelection();
            activeTool = 41;
            // The five-character "geom-" prefix is stripped, so the shape action sees only the
            // shape key. "circuit-" is eight characters and is stripped the same way for the
            // circuit action. The "optics-" event is passed on unchanged.
            ActionEvent event2 = new ActionEvent(event.getSource(), 3, id.substring(5));
            //safe cast
            if (event2.getSource() != null && event2.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event2.getSource();
                source.setSelected(true);
                showToolHint(source.getIcon(), null);
            }
            addShapeAction.actionPerformed(event2);
            jointPending = true;
            actionBusy = false;
            return;
        }
        if (id.startsWith("tool")) {
            jointPending = true;
        }
        if ("selection-changed".equals(id)) {
            Object source = event.getSource();
            if (source == null) {
                actionBusy = false;
                return;
            }
            // Joints and bodies are selected only if they are still in the world, so stale
            // references from the tree or the property table are ignored.
            if (source instanceof Joint) {
                Joint joint = (Joint) source;
                if (simulation.getWorld().containsJoint(joint)) {
                    propertyTable.setSelectedJoint(joint);
                    clearSelection();
                    jointSelection.select(joint);
                }
            } else if (source instanceof SimphyBody) {
                SimphyBody body = (SimphyBody) source;
                if (simulation.getWorld().containsBody(body)) {
                    propertyTable.setSelectedBody(body);
                    clearSelection();
                    bodyPicker.select(body);
                }
            } else if (source instanceof SimphyWidget) {
                SimphyWidget widget = (SimphyWidget) source;
                propertyTable.setSelectedObject(widget.getGuiWidget());
            } else if (source instanceof Shape2D) {
                ShapesManager.setSelectedShape(((Shape2D) source));
                propertyTable.setSelectedShape(((Shape2D) source));
            } else if (!(source instanceof String) && GuiManager.getGui().containedIn(GuiManager.getGui().getDesktop(), source)) {
                propertyTable.setSelectedObject(source);
                GuiManager.getGui().requestFocus(source);
            }

        } else if ("clear-all".equals(id)) {
            simulation.getWorld().addBody(selectedBody2);
            cameraBody = null;
            camera.setCameraBody(cameraBody);
            activeWidget = null;
            AppSettings.clearSelectedBody();
            GuiManager.clearAll();
            SoundManager.clearAll();
            ScriptManager.clearAll();
            FontRegistry.clearFonts();
            BrushRegistry.clearBrushes();
            FilesManager.clearAll();
            ShapesManager.clearAll();
            clearSelection();
            onWorldCleared();
        } else if ("edit-world".equals(id)) {
            autoRefresh2 = true;

        } else if ("clear-all_pop".equals(id)) {
            sidePanel.confirmClearAll();
            autoRefresh2 = true;
        } else if ("editworld_pop".equals(id)) {
            sidePanel.editWorld();

        } else if ("editsettings".equals(id)) {
            sidePanel.editSettings();

        } else if ("remove-widget".equals(id)) {
            if (propertyTable.getSelectedWidget() != null) {
                propertyTable.setSelectedBody((SimphyBody) null);
            }
        } else if ("remove-body".equals(id)) {
            // This id must arrive as a BodyEvent, and remove-joint as a JointEvent, or the cast
            // throws.
            removeBody(((BodyEvent) event).getBody());
        } else if ("remove-joint".equals(id)) {
            Joint joint = ((JointEvent) event).getJoint();
            // A joint that was not added dynamically and is removed through WorldManager is
            // removed from the world here, and the handler returns early. Any other joint only
            // clears the selection when it is the selected one.
            if (!joint.isDynamicallyAdded() && (event.getSource() instanceof WorldManager)) {
                removeJoint(joint);
                actionBusy = false;
                return;
            }
            if (joint == jointSelection.getSelected())
                clearSelection();
        } else if (id.contains("animation")) {
            autoRefresh2 = true;
        }

        // commands
        // File menu handle
        if ("new".equals(id)) { // New
            // Ask user choice
            if (UserInput.confirm(Messages.lookup("dialog.new.title"), Messages.lookup("dialog.new.text"), 1, 3) == 0) {
                animationController.setProgress(0.0, null);
                loadedNames.clear();
                title = null;
                simulation = new WorldSimulation();
                ScriptManager.importVariables = false;
                // The speed factor depends only on the license ordinal: 2 above ordinal 3,
                // otherwise 0.
                simulation.speedFactor = (Version.license.ordinal() > 3) ? 2 : 0;
                setSimulation(simulation, true);
                applyColorTheme(AppSettings.darkTheme);
                propertyTable.setSelectedBody((SimphyBody) null);
                // indicate to the gc that it can do a full collection
                System.gc();
                screenshot = null;
            }
        } else if ("save".equals(id)) { // Save
            autoSave = false;
            // License ordinals below 2 cannot save, save-as or open the script editor. They get
            // the upgrade notice instead, and the busy flag is cleared before returning.
            if (Version.license.ordinal() < 2) {
                showUpgradeNotice();
                actionBusy = false;
                return;
            }
            boolean paused = this.autoRefresh;
            if (!paused)
                this.autoRefresh = true;
            // Titles starting with "test+" name bundled samples, not files, so they are not turned
            // into status text.
            if(title != null && !title.startsWith("test+")) {
            	simulation.statusText = FileUtilities.fileNameWithoutExtension(title);
            }
            // The save dialog is queued on the event thread. Its last argument is true only when
            // the simulation has no title yet.
            SwingUtilities.invokeLater(new Runnable() {
	            public void run() {
	            	SaveSimulationDialog.saveSimulation(instance, simulation, title == null);
	            }
            });
            if (!paused)
                this.autoRefresh = false;
        } else if ("saveas".equals(id)) { // Save As
            if (Version.license.ordinal() < 2) {
                showUpgradeNotice();
                actionBusy = false;
                return;
            }
            boolean paused = this.autoRefresh;
            try {
                saveAs();
            } catch (IOException ex) {
                ConfigDialog.showError(this, Messages.lookup("dialog.save.error.title"),
                        Messages.lookup("dialog.save.error.text"), ex);
            }

        } else if ("download".equals(id)) { // Open From Web
            Desktop desktop = Desktop.getDesktop();
            try {
                desktop.browse(new URI("http://physics-sim.example/simulations/"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if ("open".equals(id)) { // Open
            boolean paused = this.autoRefresh;
            try {
                openSimulation();
                clearSelection();
            } catch (Exception ex) {
                ConfigDialog.showError(this, Messages.lookup("dialog.open.error.title"),
                        Messages.lookup("dialog.open.error.text"), ex);
            } finally {
                autoRefresh2 = true;
                // The gravity toggle is resynced from whatever world is loaded, even after a
                // failed open.
                customGravityToggle.setSelected(!simulation.world.getGravity().isZero());
                if (!paused)
                    requestPause(false);
            }
        } else if ("import".equals(id)) { // Import
            boolean paused = this.autoRefresh;
            // Import pauses a running simulation first, and the finally block resumes it whether
            // or not the import succeeded.
            if(!paused)requestPause(true);
            try {
            	importSimulation();
                autoRefresh2 = true;
            } catch (Exception ex) {
                ConfigDialog.showError(this, Messages.lookup("dialog.open.error.title"),
                        Messages.lookup("dialog.open.error.text"), ex);
            } finally {
                if (!paused)
                    requestPause(false);
            }
        } else if("export-java".equals(id)){
        	try {
				// The generated Java source is written to standard output.
				System.out.println(JavaExporter.export("test", simulation));
			} catch (Exception ex) {
				ConfigDialog.showError(this, Messages.lookup("dialog.export.java.error.title"),
						Messages.lookup("dialog.export.java.error.text"), ex);
			}
        } else if ("exit".equals(id)) { // Exit application
            this.toFront();
            if (UserInput.confirm(Messages.lookup("dialog.exit.title"), Messages.lookup("dialog.exit.text"), 1, 3) == 0) {
                // Settings are saved before the frame is disposed and the process exits.
                this.saveSettings();
                this.dispose();
                System.exit(0);
            }
        }

        // Simulation controls
        else if ("start".equals(id)) {
            if (isPaused()) {
                clearSelection();
                this.requestPause(false);
            }
        } else if ("step".equals(id)) {
            stepCount++;
        } else if ("stop".equals(id)) {
            // frameIndex resets on every stop. The rest runs only when the simulation is actually
            // running.
            frameIndex = 0;
            if (!isPaused()) {
                this.requestPause(true);
                this.clearSelection();
                this.mouseJoint = null;
                this.simulation.resetAllTracers();
                // Leaving a camera-body frame offsets the view to that body's current centre, so
                // the picture stays put. This is skipped when headless.
                if (this.cameraBody != null && !AppSettings.isHeadless()) {
                    AppSettings.clearSelectedBody();
                    this.camera.setOffset(cameraBody.getWorldCenter().getNegative());
                    statusBar.showMessage("Simulation is running in ground frame");
                }
                // A TestSimulation keeps the side panel, snapshot menu and editing items disabled
                // after stopping.
                if (!(simulation instanceof TestSimulation)) {
                    sidePanel.setEnabled(true);
                    snapshotMenu.setEnabled(true);
                    clearMenuItem.setEnabled(true);
                    duplicateMenuItem.setEnabled(true);
                    editMenu2.setEnabled(true);
                }
                addBodyButton.setEnabled(true);
                fitButton2.setEnabled(true);
                addJointButton.setEnabled(true);

                newItem.setEnabled(true);
                openMenuItem.setEnabled(true);
                devMenuItem.setEnabled(true);
                toolsMenu.setEnabled(true);

                simulation.stop();
                this.propertyTable.setUpdatesEnabled(true);
            }
            // Restart simulation
        } else if ("restart-simulation".equals(id)) {
            if (this.properties.size() > 0) {
                // Restart restores the newest snapshot, which is the last item in the snapshot
                // menu, keyed by its text in properties. With no snapshots it falls back to a full
                // reload.
                JMenuItem item = this.snapshotMenu.getItem(this.snapshotMenu.getMenuComponentCount() - 1);
                String data = this.properties.get(item.getText());
                try {
                    restoreWorld(data);
                    NotificationManager.getInstance().info(instance, null, Messages.lookup("statusbar.simulation_restarted")).setVisible(true);
                } catch (Exception e1) {
                    e1.printStackTrace();
                    org.dornenor.simphy.logging.LoggingSetup.logException(e1);
                    NotificationManager.getInstance().error(instance, "Error reloading simulation", e1.getMessage()).setVisible(true);
                }
            } else {
                this.fireCommand("reload-simulation", true);
            }

            // Reload simulation
        } else if ("reload-simulation".equals(id)) {

            if (this.simulation instanceof TestSimulation) {
                TestSimulation ts = (TestSimulation) this.simulation;
                ts.reload();
                this.sidePanel.updateSimulation(simulation);
            } else if (title != null) {
                // Bundled sample simulations keep their "test+" id as title, so reloading refires
                // that id and copies the resource again instead of looking for a file.
                if (title.startsWith("test+")) {
                    SimphyFrame.this.fireCommand(title, true);
                } else {
                	// The file the simulation was loaded from is tried first. If it is gone, the
                	// save directory is tried with the status text as the name. For example, a
                	// status text of "pendulum" looks for "pendulum.ssim" there.
                	File sim = new File(simulation.sourceName);
                    if(!sim.exists()) {
                    	sim = new File(SaveSimulationDialog.saveDirectory + File.separator + simulation.statusText + "." + "ssim");
                    }
                    if(sim.exists()) {
                        try {
                            loadSimulation(sim, true);
                        } catch (Exception e1) {
                            animationController.setLoadingVisible(false);
                            NotificationManager.getInstance().error(instance, Messages.lookup("dialog.open.error.title"), e1.getMessage()).setVisible(true);
                        }
                    } else {
                        NotificationManager.getInstance().error(instance, Messages.lookup("dialog.open.error.title"), "File is not found!!").setVisible(true);
                    }
                }
            } else {
                NotificationManager.getInstance().error(instance, null, "There is no active simulation to reload!").setVisible(true);
            }
        } else if (id.startsWith("reset-pop")) {
            applyPopAction(id);

        } else if (id.endsWith("Fixture")) {
            dispatchPopCommand(id);

        } else if (id.startsWith("group")) {

            // A centre-of-mass body is made only from an active multi-selection with at least one
            // body.
            if (selectionGroup.isActive()) {
                if (selectionGroup.getSelectedBodies().size() > 0) {
                    COMBody body = new COMBody();
                    body.setBodies(simulation.world, selectionGroup.getSelectedBodies());
                    this.simulation.addComBody(body);
                }
            }
        } else if (id.startsWith("ungroup")) {

            if (selectedBody instanceof COMBody) {
                COMBody body = (COMBody) selectedBody;
                this.simulation.removeComBody(body);
            }

        } else if (id.startsWith("set-mass-infinite")) {
            // Toggles: a static body becomes normal again. Otherwise it becomes infinite-mass,
            // with both velocities zeroed so it stops where it is.
            if (selectedBody != null) {
                if (selectedBody.isStatic()) {
                    // just reset the state
                    selectedBody.setMassType(MassType.NORMAL);
                } else {
                    selectedBody.setMassType(MassType.INFINITE);
                    selectedBody.setLinearVelocity(new Vector2());
                    selectedBody.setAngularVelocity(0);
                }
            }
        } else if (id.startsWith("apply") && selectedBody != null) {
            // ForceController is the fallback, so any "apply..." id not listed below still adds a
            // force controller.
            Class classB = ForceController.class;
            if (id.equals("applyforce")) {
                classB = ForceController.class;
            } else if (id.equals("applytorque")) {
                classB = TorqueController.class;
            } else if (id.equals("applyvelocity")) {
                classB = VelocityController.class;
            } else if (id.equals("applyacceleration")) {
                classB = AccelerationController.class;
            } else if (id.equals("applyposition")) {
                classB = PositionController.class;
            } else if (id.equals("applyangvel")) {
                classB = AngVelocityController.class;
            } else if (id.equals("applyangle")) {
                classB = AngleController.class;
            } else if (id.equals("applyproperty")) {
                classB = PropertyController.class;
            } else if (id.equals("applytoggles")) {
                classB = TogglePropertiesController.class;
            } else if (id.equals("applypath")) {
                classB = PathController.class;
            }

            final Class controllerClass = classB;
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    // selectedBody is read when this runnable runs later on the event thread, not
                    // at the moment the command is issued. If the selection changes in between,
                    // the controller goes to the new selection.
                    sidePanel.addController(selectedBody, controllerClass);
                }
            });

        } else if ("undo".equals(id)) {
            undo();
        } else if ("redo".equals(id)) {
            redo();
        } else if ("copy".equals(id)) {
            copySelection();
        } else if ("cut".equals(id)) {
            cutSelection();
        } else if ("paste".equals(id)) {

            pasteClipboard();
        } else if ("flip-horizontally".equals(id)) {
        	flipSelection(false, true);
        } else if ("flip-vertically".equals(id)) {
        	flipSelection(true, false);
        } else if ("scale-up".equals(id)) {
            scaleSelection(1.06);
        } else if ("scale-down".equals(id)) {
            scaleSelection(0.96);
        } else if ("resize-body".equals(id)) {
            bodyPicked = true;

        } else if ("testing".equals(id)) {
            for (TextureResource tex : TextureManager.getAllTextures()) {
                if (debugMode)
                    System.out.println(tex);
            }

            GuiManager.reValidateGui();


        } else if ("widget-removed".equals(id)) {
            propertyTable.setSelectedObject((Object) null);
            activeWidget = null;

        } else if ("widget-added".equals(id) || "add-widget".equals(id)) {
            
        } else if ("add-slider".equals(id)) {
            boolean paused = this.autoRefresh;
            if (!paused)
                this.applyPauseState(true, false);
            this.clearSelection();
            if (!paused)
                this.applyPauseState(false, false);
        } else if ("add-text".equals(id)) {


        } else if (id.startsWith("add_widget-")) {
            String type = id.substring("add_widget-".length());
            Object widget = GuiManager.addNewWidget(null, type, false);
            if (widget != null) {
                GuiManager.reValidateGui();
                Vector2 start = toScreen(copyAnchor);
                // custom drop position
                start.set(start.x + glCanvas.getSurfaceWidth() / 2, -start.y + glCanvas.getSurfaceHeight() / 2);
                java.awt.Rectangle r = GuiManager.getGui().getRectangle(widget, "bounds");
                System.out.println("p" + start + "," + "bounds" + r);
                if (r != null) {
                    r.x = (int) start.x;
                    r.y = (int) start.y;
                }
                if (type.equalsIgnoreCase("slider") || type.equalsIgnoreCase("label")) {
                    GuiManager.getGui().setColor(widget, "foreground", simulation.getOverlayColor());
                    // Sliders and labels get a background blended half-and-half from the overlay
                    // and fill colours. Checkboxes get the plain fill colour.
                    GuiManager.getGui().setColor(widget, "background", Color.blendColors(simulation.getOverlayColor(), simulation.getFillColor(), 0.5f));
                } else if (type.equalsIgnoreCase("checkbox")) {
                    GuiManager.getGui().setColor(widget, "foreground", simulation.getOverlayColor());
                    GuiManager.getGui().setColor(widget, "background", simulation.getFillColor());
                }
                onContentAdded();
            }
        } else if ("addimagebody".equals(id)) {
            boolean paused = this.autoRefresh;
            // A running simulation is paused while the modal image dialog is open, and resumed
            // afterwards.
            if (!paused)
                this.applyPauseState(true, false);
            this.clearSelection();
            SimphyBody body = ImageBodyDialog.showDialog(this, simulation);
            if (!paused)
                this.applyPauseState(false, false);
            if (body != null) {
                onContentAdded();
                // The new image body is placed at the world point under the canvas centre.
                body.setPosition(toWorld(new Vector2(this.canvasSize.getWidth() / 2, this.canvasSize.getHeight() / 2)));
                body.setName("ImageBody");
                body.setMassData(MassType.NORMAL);
                addBody(body);
            }
            autoRefresh2 = true;
        } else if ("addanimation".equals(id)) {
            sidePanel.editAnimation((Brush) null);
            autoRefresh2 = true;

        } else if ("update-textures".equals(id)) {
            autoRefresh2 = true;

        } else if ("update-gui".equals(id)) {
            axesVisible = true;

        } else if ("addsound".equals(id)) {
            if (!this.autoRefresh)
                this.applyPauseState(true, false);
            this.clearSelection();

        } else if ("delete".equals(id)) {
            deleteSelection();
        } else if ("editfixture".equals(id)) {
            editFixture();
        } else if ("editbody".equals(id)) {
            editBody();
        } else if ("quickedit".equals(id)) {
            if (bodyPicker.getSelected() != null) {
                GuiManager.addQuickEditWidget(bodyPicker.getSelected());
            } else if (jointSelection.getSelected() != null) {
                GuiManager.addQuickEditWidget(jointSelection.getSelected());
            }
        } else if ("editjoint".equals(id)) {
            editJoint();
        } else if ("removejoint".equals(id)) {
            if (jointSelection.getSelected() != null) {
                removeJoint(jointSelection.getSelected());
            }
        } else if ("bodybringfront".equals(id)) {
            if (bodyPicker.getSelected() != null) {
                int maxOrder = Integer.MIN_VALUE;
                for (Body b : simulation.getWorld().getBodies())
                    maxOrder = Math.max(((SimphyBody) b).getzOrder(), maxOrder);
                // The selected body goes one above the current highest z-order, capped at 100. For
                // example, a highest order of 7 gives 8, and a highest of 100 leaves the body at
                // 100, tied with the top. The world's body list is then re-sorted so drawing order
                // follows.
                bodyPicker.getSelected().setzOrder(Math.min(100, maxOrder + 1));
                simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);
            }
        } else if ("bodysendback".equals(id)) {
            if (bodyPicker.getSelected() != null) {
                int minOrder = Integer.MAX_VALUE;
                for (Body b : simulation.getWorld().getBodies())
                    minOrder = Math.min(((SimphyBody) b).getzOrder(), minOrder);
                // Mirror of bring-to-front: one below the current lowest z-order, floored at -100.
                bodyPicker.getSelected().setzOrder(Math.max(-100, minOrder - 1));
                simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);
            }

        } else if ("editwidget".equals(id)) {
            editWidget();
        } else if ("removewidget".equals(id)) {
        } else if ("pop_camera".equals(id) || "pop_plotcom".equals(id)) {
            SimphyBody body = null;
            // A multi-selection creates and registers a new centre-of-mass body on each use.
            // Otherwise the single selected body is used, and with neither, nothing happens.
            if (selectionGroup.isActive()) {
                if (selectionGroup.getSelectedBodies().size() > 0) {
                    body = new COMBody(selectionGroup.getSelectedBodies());
                    this.simulation.addComBody((COMBody) body);
                }
            } else if (selectedBody != null) {
                body = selectedBody;
            }
            if (body != null) {

                if ("pop_camera".equals(id)) {
                    cameraBody = body;
                    camera.setCameraBody(this.cameraBody);
                    if (cameraBody != null) {
                        AppSettings.setSelectedBody(cameraBody);
                    }
                    statusBar.showMessage(Messages.lookup("statusbar.simulation_frame") + cameraBody.getName());
                    NotificationManager.getInstance().info(instance, null, Messages.lookup("statusbar.simulation_frame") + cameraBody.getName()).setVisible(true);
                    simulation.getCamera().toOrigin();
                } else {
                    // plot center of mass
                    graphBody = body;
                    GuiManager.addGraphWidget(graphBody);
                    propertyTable.setSelectedBody(graphBody);
                }
            }
        } else if ("pop_fbd".equals(id)) {
            if (selectedBody != null) {
                selectedBody.setFbdDrawn(!selectedBody.isFbdDrawn());
            }
        } else if ("pop_tracer".equals(id)) {

            if (selectionGroup.isActive()) {
                if (selectionGroup.getSelectedBodies().size() > 0) {

                    // add tracer
                    COMBody body = new COMBody(selectionGroup.getSelectedBodies());
                    this.simulation.addComBody(body);
                    body.setOutlineColor(AppSettings.randomShadedColor());
                    // A group tracer is added only when the centre-of-mass body is dynamic, and it
                    // takes its colour from the background swatch when present. A single body is
                    // traced at its local centre.
                    if (body.isDynamic()) {
                        if (backgroundColorButton != null)
                            tracer.setColor(Color.fromAWTColor(backgroundColorButton.getColor()));
                        // The static tracer is a template. Each body gets its own copy.
                        Tracer t3 = tracer.createCopy(body, new Vector2());
                        this.simulation.addTracer(body, t3);
                    }
                }
            } else if (selectedBody != null) {

                // add tracer
                Tracer t2 = tracer.createCopy(selectedBody, selectedBody.getLocalCenter());
                this.simulation.addTracer(selectedBody, t2);
            }
        } else if ("pop_scope".equals(id)) {
            if (selectedBody != null) {
                graphBody = selectedBody;
                GuiManager.addGraphWidget(graphBody);
                propertyTable.setSelectedBody(graphBody);
                onContentAdded();
            }else if (jointSelection.getSelected() != null) {
                GuiManager.addGraphWidget(jointSelection.getSelected());
            }
        } else if (id.startsWith("liquify")) {
            addParticles(id, null);
        } else if ("calculator".equals(id)) {
            GuiManager.addRmoveFuncPlotterWidget(calculatorToggle.isSelected());
            GuiManager.initGL(null);
        } else if ("table".equals(id)) {
            if (tableToggle.isSelected()) {
                LabTable.showWithData(null);
            } else {
                LabTable.getInstance().setVisible(false);
            }

        } else if ("randomColor".equals(id)) {
            AppSettings.setSimulating(!AppSettings.isSimulating());
        } else if ("stencil".equals(id)) {
            AppSettings.setShowGrid(!AppSettings.isShowGrid());
        } else if ("bodyLabel".equals(id)) {
            AppSettings.setShowAxes(!AppSettings.isShowAxes());
        } else if ("fixtureLabel".equals(id)) {
            AppSettings.setShowVelocities(!AppSettings.isShowVelocities());
        } else if ("aa".equals(id)) {
            AppSettings.setShowContacts(!AppSettings.isShowContacts());
            // All five text renderers follow the same flag that this command toggles.
            RenderUtilities.italicTextRenderer.setAntialiasingOn(AppSettings.isShowContacts());
            RenderUtilities.boldTextRenderer.setAntialiasingOn(AppSettings.isShowContacts());
            RenderUtilities.normalTextRenderer.setAntialiasingOn(AppSettings.isShowContacts());
            RenderUtilities.smallTextRenderer.setAntialiasingOn(AppSettings.isShowContacts());
            RenderUtilities.largeTextRenderer.setAntialiasingOn(AppSettings.isShowContacts());
            axesVisible = true;
        } else if ("vertical-sync".equals(id)) {
            AppSettings.setShowJoints(!AppSettings.isShowJoints());
        } else if ("origin".equals(id)) {
            AppSettings.setShowAngles(!AppSettings.isShowAngles());
            if (drawOriginCheck != null)
                drawOriginCheck.setSelected(AppSettings.isShowAngles());
        } else if ("timelabel".equals(id)) {
            AppSettings.setShowLabels(!AppSettings.isShowLabels());
        }
        // Toolbar
        else if ("custom-axis".equals(id)) {
            // Turning the custom axis on or off always leaves any camera-body frame first. Turning
            // it on then switches to tool 36, and turning it off switches to the move tool.
            AppSettings.setHasSelection(!AppSettings.hasSelection());
            if (this.cameraBody != null) {
                this.simulation.resetAllTracers();
                AppSettings.clearSelectedBody();
                this.camera.setOffset(cameraBody.getWorldCenter().getNegative());
                statusBar.showMessage("Simulation is running in ground frame");
                NotificationManager.getInstance().info(instance, null, Messages.lookup("statusbar.simulation_frame") + cameraBody.getName()).setVisible(true);
                this.cameraBody = null;
                this.camera.setCameraBody(this.cameraBody);
            }
            boolean sel = AppSettings.hasSelection();
            customAxisToggle.setSelected(sel);
            if (sel) {
                AppSettings.showPoints = true;
                fireCommand("tool-36", false);
            } else {
                fireCommand("tool-move", true);
            }
        } else if ("custom-gravity".equals(id)) {
            // toggle gravity feature
            if (simulation.world.getGravity().isZero()) {
                simulation.world.setGravity(AppSettings.gravity);
                fireCommand("tool-37", false);
                customGravityToggle.setSelected(true);
                statusBar.showMessage("Gravity set to " + MathUtils.toVectorNotation(AppSettings.gravity, "m/s\u00b2"));
            } else {
                simulation.world.setGravity(World.ZERO_GRAVITY);
                fireCommand("tool-move", true);
                NotificationManager.getInstance().info(instance, "Gravity disabled", null).setVisible(true);
            }
        } else if ("grids".equals(id)) {
            AppSettings.setShowHud(!AppSettings.isShowHud());
            // In the dark theme the spinner is capped at 26 pixels high. Otherwise it is capped at
            // its minimum height, with room for three digits.
            gridSizeSpinner.setMaximumSize(new Dimension((int) gridSizeSpinner.getMinimumSize().getWidth(),
                    AppSettings.darkTheme ? 26 : (int) gridSizeSpinner.getMinimumSize().getHeight()));
            ((JSpinner.DefaultEditor) gridSizeSpinner.getEditor()).getTextField().setColumns(3);
            gridSizeSpinner.setVisible(AppSettings.isShowHud());
            snapGridToggle.setVisible(AppSettings.isShowHud());
            gridToggle.setSelected(AppSettings.isShowHud());
            if (gridSizeSpinner.isVisible())
                gridSizeSpinner.getEditor().requestFocusInWindow();
        } else if ("snap-grids".equals(id)) {
            AppSettings.setShowGraph(snapGridToggle.isSelected());
        } else if ("lock".equals(id)) {
            AppSettings.setResizeLocked(!(AppSettings.isHeadless()));

        } else if ("scale".equals(id)) {
            AppSettings.setShowLegend(!AppSettings.isShowLegend());
            lockToggle.setSelected(AppSettings.isShowLegend());

        } else if ("contactPair".equals(id)) {
            AppSettings.setShowBorders(!AppSettings.isShowBorders());
        } else if ("contactPoint".equals(id)) {
            AppSettings.setShowFills(!AppSettings.isShowFills());
        } else if ("contactImpulse".equals(id)) {
            AppSettings.setShowAccents(!AppSettings.isShowAccents());
        } else if ("frictionImpulse".equals(id)) {
            AppSettings.setShowGlow(!AppSettings.isShowGlow());

        } else if ("positionInfo".equals(id)) {
            AppSettings.setAutoFit(!AppSettings.isAutoFit());
        } else if ("bodyCenter".equals(id)) {
            AppSettings.setShowAxisLabels(!AppSettings.isShowAxisLabels());
        } else if ("aabb".equals(id)) {
            AppSettings.setShowMeasurements(!AppSettings.isShowMeasurements());
        } else if ("fullscreen".equals(id)) {
        } else if ("normals".equals(id)) {
            AppSettings.setShowMarkers(!AppSettings.isShowMarkers());
        } else if ("rotationDisc".equals(id)) {
            AppSettings.setShowHighlights(!AppSettings.isShowHighlights());
        } else if ("velocity".equals(id)) {
            AppSettings.setShowShadows(!AppSettings.isShowShadows());
        } else if ("timer".equals(id)) {
        	
        } else if (id.startsWith("toolbar")) {
            // Ids have the form "toolbar-N", and substring(8) skips "toolbar" plus one separator.
            // For example, "toolbar-2" gives 2.
            int mode = Integer.parseInt(id.substring(8));
            if (event.getSource() instanceof JMenuItem) {
                JMenuItem item = (JMenuItem) event.getSource();
                item.setSelected(!item.isSelected());
                item.setIcon((item.isSelected()) ? Icons.widgetCheckboxIcon : null);
                // Mode 4 is the secondary toolbar. Every other mode indexes modeButtons.
                if (mode == 4) {
                    secondaryToolBar.setVisible(item.isSelected());
                } else {
                    modeButtons[mode].setSelected(item.isSelected());
                    GuiManager.setToolBarShown(mode, item.isSelected());
                }
            } else if (event.getSource() instanceof JToggleButton) {
                // Clicking the button of the mode already shown hides the toolbar (-1) once the
                // button is deselected. A different mode is shown outright.
                if (mode == activeToolBarMode) {
                    showToolbar(((JToggleButton) event.getSource()).isSelected() ? mode : -1);
                } else {
                    showToolbar(mode);
                }
            }
        } else if ("console".equals(id)) {
            SimphyConsole.getInstance().show();
        } else if (id.equals("scripteditor")) {
        	if(Version.license.ordinal() < 2) {
        		showUpgradeNotice();
        		actionBusy = false;
        		return;
        	}
        	SwingUtilities.invokeLater(new Runnable() {
				public void run() {
		            ScriptDialog.show(SimphyFrame.instance, null, simulation);
				}
			});
        } else if (id.equals("statusbar")) {
            this.statusBar.setVisible(!statusBar.isVisible());
        } else if ("treeview".equals(id)) {
            this.treeSplitPane.setVisible(!treeSplitPane.isVisible());
            this.propertyTable.refreshLater();
            // DEBUG_MODE is true on macOS, where the frame is also repacked and the canvas
            // revalidated after toggling the tree.
            if (DEBUG_MODE) {
                this.pack();
                this.glCanvas.revalidate();
            }
            this.revalidate();

        } else if ("reset-simphy".equals(id)) {
            if (UserInput.confirm(Messages.lookup("dialog.reset.text"),
                    Messages.lookup("dialog.reset.title"), 1, 3) == 0)
                resetApplication();
        } else if (id.startsWith("chkWriteOverWidget")) {
            AppSettings.vsync = !AppSettings.vsync;

        } else if (id.startsWith("paintmode-")) {
            if (id != "paintmode-clearAll") {
                // Ids have the form "paintmode-N", and substring(10) gives N. N indexes
                // jointToggles: 0 is pencil, 1 is brush, 2 is eraser.
                paintMode = Integer.parseInt(id.substring(10));
                for (int a = 0; a < jointToggles.length; a++) {
                    jointToggles[a].setSelected(false);
                }
                jointToggles[paintMode].setSelected(true);
                switch (paintMode) {
                    case 0: {
                        showToolHint(Icons.pencilIcon, "Drag and draw to write with pencil");
                        break;
                    }
                    case 1: {
                        showToolHint(Icons.brushIcon, "Drag and draw to write with brush");
                        break;
                    }
                    case 2: {
                        showToolHint(Icons.eraserIcon, "Drag or Click over the drawings to erase");
                        break;
                    }

                }
                // The paint settings panel appears only for pencil and brush. The overlay is
                // repacked so its size follows.
                paintToolPanel.setVisible(paintMode < 2);
                if (overlayWindow.isVisible()) {
                    overlayWindow.pack();
                }
            } else {
                //clear scribblings
                ShapesManager.removeAllPaintShapes();
            }
        } else if (id.startsWith("tool")) {

            mouseActionHandler.end(glCanvas);
            pointerActionB.end(glCanvas);

            if (this.cameraBody != null) {
                simulation.getCamera().toOrigin();
                statusBar.showMessage(Messages.lookup("statusbar.simulation_ground_frame"));
            }

            if (id != "tool-move") {
                moveToggle.setSelected(false);
            }
            // Tool ids have the form "tool-N", and substring(5) yields N. For example, "tool-36"
            // gives 36. "tool-move" and "tool-info" are not parsed and map to -1, meaning no tool.
            int macro = (id != "tool-move" && id != "tool-info") ? Integer.parseInt(id.substring(5)) : -1;
            boolean continuetoolbar = (macro == 40 || macro == 0 || macro == 40 ||
                    macro == 35 || id == "tool-info");

            // Tools 40, 0 and 35 and "tool-info" behave as on/off toggles. Their button state is
            // read before clearSelection, and then written back after it, so clearing the
            // selection does not lose whether the user switched the tool on or off.
            if (continuetoolbar) {
                activeTool = -1;
                jointPending = false;
                if (macro == 40) {
                    boolean use = penToggle.isSelected();
                    clearSelection();
                    macro = (use) ? 40 : -1;
                    activateTool(macro);
                    penToggle.setSelected(use);
                } else if (macro == 0) {
                    boolean use = deleteToggle.isSelected();
                    clearSelection();
                    macro = (use) ? 0 : -1;
                    deleteToggle.setSelected(use);
                } else if (id == "tool-info") {
                    boolean use = toggleButton.isSelected();
                    clearSelection();
                    addingShape = use;
                    toggleButton.setSelected(use);
                } else if (macro == 35) {
                    boolean use = editBodyToggle.isSelected();
                    clearSelection();
                    macro = (use) ? 35 : -1;
                    editBodyToggle.setSelected(use);
                }
                jointPending = true;
            } else {
                clearSelection();
                activeTool = macro;
                activateTool(macro);

                // The hint notification appears only for a real tool, and only when the command
                // came through a path that set jointPending. The message key is built from the
                // tool number, for example "toolbar.info.tglEditBody36".
                if (macro != -1 && jointPending) {
                    if (event.getSource() instanceof JToggleButton) {
                        JToggleButton btn = ((JToggleButton) event.getSource());
                        btn.setSelected(true);
                        NotificationManager.getInstance().create(instance,
                                btn.getToolTipText(), Messages.lookup("toolbar.info" + ".tglEditBody" + macro), btn.getIcon()).setVisible(true);
                    } else {
                        NotificationManager.getInstance().create(instance,
                                Messages.lookup("toolbar.preferences" + ".tglEditBody" + macro), Messages.lookup("toolbar.info" + ".tglEditBody" + macro), null).setVisible(true);
                    }
                }

            }
            // Choosing any tool numbered above 0 leaves the camera-body frame. Tracers are reset,
            // and the view is offset to where that body currently is, so the scene does not jump.
            if (cameraBody != null && activeTool > 0) {
                this.simulation.resetAllTracers();
                AppSettings.clearSelectedBody();
                this.camera.setOffset(cameraBody.getWorldCenter().getNegative());
                statusBar.showMessage("Simulation is running in ground frame");
                this.cameraBody = null;
                this.camera.setCameraBody(this.cameraBody);
            }
            this.curvePoints = null;
            hoveredBody = null;
            hoveredJoint = null;
            // activeTool is assigned again after the branches above, so the toggle tools end with
            // the number chosen above (or -1) as the active tool.
            activeTool = macro;
            highlightToggle.setSelected(false);
            // Tool 31 lights the highlight toggle. No tool (-1) lights the move toggle. Every
            // other tool leaves both off.
            if (activeTool == 31) {
                moveToggle.setSelected(false);
                highlightToggle.setSelected(true);
            } else if (activeTool == -1) {
                moveToggle.setSelected(true);

            }

            if (activeTool >= 0 && event.getSource() != null && event.getSource() instanceof JToggleButton)
                showToolHint(((AbstractButton) event.getSource()).getIcon(), null);
            fixtureSelection.deselect();
        } else if (id.startsWith("CAG")) {
            // Ids have the form "CAGn", with n from 0 to 3, matching the four cagButtons. Exactly
            // one stays selected.
            activeTool2 = Integer.parseInt(id.substring(3));
            for (int a = 0; a < 4; a++) {
                cagButtons[a].setSelected(false);
            }
            cagButtons[activeTool2].setSelected(true);

        }
        // Zoom In
        else if ("zoom-in".equals(id)) {
            simulation.getCamera().zoomIn();
            statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(simulation.getCamera().getScale()) + "%");
        }
        // Zoom Out
        else if ("zoom-out".equals(id)) {

            simulation.getCamera().zoomOut();
            statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(simulation.getCamera().getScale()) + "%");
        } else if ("to-origin".equals(id)) {
            resetCameraToOrigin();
            statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(simulation.getCamera().getScale()) + "%");
        }
        // Create Points
        else if ("create-curve".equals(id) && activeTool == 26) {
            // from the expressions
            String xExpr = xExpressionField.getText();
            String yExpr = yExpressionField.getText();
            String expr = intervalField.getText();
            if (xExpr.isEmpty() || yExpr.isEmpty()) {
                JOptionPane.showMessageDialog(this, "Expression can't be Empty !");
            } else {
                try {
                    String[] strings = expr.split("<");
                    double min = 0.0;
                    double max = 1.0;
                    if (strings.length == 3) {
                        try {
                            min = Double.parseDouble(strings[0]);
                            max = Double.parseDouble(strings[2]);
                        } catch (Exception ex) {
                            JOptionPane.showMessageDialog(this, "Invalid interval ! Make sure it is of form 'min<t<max'");
                        }
                    }
                    // The interval must read "min<t<max". Splitting on "<" must give exactly three
                    // parts, or the default range of 0 to 1 is used. For example, "0<t<6.28"
                    // samples t from 0 to 6.28. If parsing fails, a message is shown and the curve
                    // is still built, with whichever bounds parsed. The sample count comes from
                    // the curve-width spinner.
                    List<Vector2> points = MathUtils.generatePoints(xExpr, yExpr, min, max, ((Number) curveWidthSpinner.getValue()).intValue());
                    // An empty point list leaves the current curve and drag state untouched.
                    if (points.size() > 0) {
                        //clear drag action
                        mouseActionHandler.end(this);
                        this.curvePoints = (Vector2[]) points.toArray(new Vector2[]{});
                        this.expressionActive = true;
                        hoveredBody = createCurveBody(curvePoints);
                    }
                } catch (Exception ex) {
                    JOptionPane.showMessageDialog(this, ex.getMessage());
                }
            }

        } else if ("about".equals(id)) {
            GuiManager.getGui().closeup();

            // About
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    AboutDialog.showDialog(instance);
                }
            });

        } else if ("register".equals(id)) {
            GuiManager.getGui().closeup();
            // Only a FREE license opens the activation dialog. Every other license type just gets
            // the already-registered message.
            if (Version.license != Version.LicenseType.FREE) {
                this.toFront();
                JOptionPane.showMessageDialog(this, "You have already registered Simphy!!");
            } else {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        org.dornenor.simphy.update.LicenseActivationDialog.showDialog(instance);
                    }
                });
            }
        } else if ("un-register".equals(id)) {
            int option = 0;
            if (Version.license == Version.LicenseType.EVAULUATION) {
                // With the two custom options, choosing "De-activate" (index 1) returns NO_OPTION,
                // so NO_OPTION means the user confirmed deactivation.
                option = JOptionPane.showOptionDialog(this, Messages.lookup("dialog.deactivate.trial.text"), Messages.lookup("dialog.deactivate.title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{"Cancel", "De-activate"}, 0);
                if (option == JOptionPane.NO_OPTION) {
                    Version.license = Version.LicenseType.FREE;
                    Version.userName = null;
                    JOptionPane.showMessageDialog(this, "<html>License key is successfully deactivated on this machine ! </html>");
                    instance.saveSettings();

                }

            } else if (Version.license != Version.LicenseType.FREE) {
                option = JOptionPane.showOptionDialog(this, Messages.lookup("dialog.deactivate.registered.text"), Messages.lookup("dialog.deactivate.title"),
                        JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{"Cancel", "De-activate"}, 0);
                if (option == JOptionPane.NO_OPTION) {
                    String urlString = "/?secret_key=YOUR_SECRET_KEY" + "&" + "slm_action"
                            + "=" + "slm_deactivate" + "&" + "license_key" + "=" + Version.userName + "&" + "registered_domain"
                            + "=" + SystemUtilities.machineSerialNumber();

                    try {
                        // The local license is cleared only when the server answers with response
                        // code 200 and result "success". Any other answer or exception leaves the
                        // license as it was, without a message.
                        ServerResponse responseText = ServerClient.fetchJson(urlString);
                        if (responseText.getInt("responsecode", -1) == 200
                                && "success".equalsIgnoreCase(responseText.getString("result", null))) {
                            Version.license = Version.LicenseType.FREE;
                            Version.userName = null;
                            JOptionPane.showMessageDialog(this, "<html>License key is successfully deactivated on this machine ! </html>");
                            instance.saveSettings();
                        }
                    } catch (Exception ex) {

                    }
                }

            }
        } else if ("helpContents".equals(id)) {
            GuiManager.getGui().closeup();
            try {
                Desktop.getDesktop().browse(new URI("https://docs.physics-sim.example/wiki"));
            } catch (Exception e1) {
                e1.printStackTrace();
            }

        } else if ("checkupdate".equals(id)) {
        	org.dornenor.simphy.update.UpdateDialog.checkForUpdates(true);
        } else if ("snapshotTake".equals(id)) {
        	takeSnapshot(false);

        } else if ("snapshotClearAll".equals(id)) {
            if (UserInput.confirm(Messages.lookup("dialog.snapshot.clear.text"),
                    Messages.lookup("dialog.snapshot.clear.title"), 1, 3) == 0)
                clearSnapshots();
        } else if ("restoreNextSnapshot".equals(id)) {
            GuiManager.getGui().closeup();

            // decimalPlaces is used here as the index of the current snapshot menu item. Cycling
            // wraps between index 3 and the last item in both directions, so items before index 3
            // are never restored by next or previous.
            if (decimalPlaces == this.snapshotMenu.getItemCount() - 1) {
                decimalPlaces = 3;
            } else {
                decimalPlaces++;
            }
            String nextKey = this.snapshotMenu.getItem(decimalPlaces).getText();
            try {
                restoreSnapshot(nextKey);
            } catch (Exception e1) {
                org.dornenor.simphy.logging.LoggingSetup.logException(e1);
            }
        } else if ("restorePrevSnapshot".equals(id)) {

            if (decimalPlaces == 3) {
                decimalPlaces = this.snapshotMenu.getItemCount() - 1;
            } else {
                decimalPlaces--;
            }
            String prevKey = this.snapshotMenu.getItem(decimalPlaces).getText();
            try {
                restoreSnapshot(prevKey);
            } catch (Exception e1) {
                org.dornenor.simphy.logging.LoggingSetup.logException(e1);
            }
        } else if ("snapshotRestore".equals(id)) {
            String restoreKey = ((JMenuItem) event.getSource()).getText();
            // The menu item's text is the snapshot key.
            if (UserInput.confirm(MessageFormat.format(Messages.lookup("dialog.snapshot.load.text"), restoreKey),
                    Messages.lookup("dialog.snapshot.load.title"), 1, 3) == 0) {
                try {
                    restoreSnapshot(restoreKey);
                    clearSelection();
                } catch (Exception ex) {
                    ConfigDialog.showError(this, Messages.lookup("dialog.snapshot.load.error.title"),
                            MessageFormat.format(Messages.lookup("dialog.snapshot.load.error.text"), restoreKey), ex);
                }
            }
        } else if ("preferences".equals(id)) {
            GuiManager.getGui().closeup();
            // preferences
            SwingUtilities.invokeLater(new Runnable() {
                // Preferences are applied only after the settings dialog returns.
                public void run() {
                    SettingsDialog.showDialog(instance, simulation.getWorld().getSettings());
                    applyPreferences();
                    axesVisible = true;
                }
            });


        }
        // recent files
        else if (id.startsWith("open+")) {
            GuiManager.getGui().closeup();
            try {
                this.toFront();
                int choice = JOptionPane.showConfirmDialog(this, Messages.lookup("dialog.open.warning.text"), MessageFormat.format(Messages.lookup("dialog.open.warning.title"), FileUtilities.fileNameWithExtension(id)),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                // Only the first (yes) choice loads. The file path is the id after "open+".
                // Failures are printed only in debug mode.
                if (choice == JOptionPane.OK_OPTION) {
                    loadSimulation(new File(id.substring("open+".length())), false);
                }
            } catch (Exception ex) {
                if (debugMode)
                    ex.printStackTrace();
                // ignore
            }
            customGravityToggle.setSelected(!simulation.world.getGravity().isZero());

        } else if (id.startsWith("test+")) {
            GuiManager.getGui().closeup();
            if (id.endsWith("ssim")) {
                int nIndex = id.lastIndexOf("/");
                // The name shown is the text after the last "/", without the four-character "ssim"
                // ending.
                String fileName = id.substring(nIndex + 1, id.length() - 4);
                String url = id.replace("test+", "");
                int choice = 0;
                // The confirmation is skipped when the same bundled sample is already open, and
                // choice stays 0, which is OK_OPTION.
                if (!(title != null && title.equals("test+" + url))) {
                    choice = JOptionPane.showConfirmDialog(this, Messages.lookup("dialog.test.open.warning.text"),
                            MessageFormat.format(Messages.lookup("dialog.test.open.warning.title"), fileName), JOptionPane.YES_NO_CANCEL_OPTION);
                }
                if (choice == JOptionPane.OK_OPTION) {
                    try {
                        InputStream inputStream = SimphyFrame.class.getResourceAsStream(url);
                        // The resource is copied to a temporary file because loadSimulation takes
                        // a File. The copy is removed when the JVM exits.
                        File tempFile = File.createTempFile("pre_test+", "suf");
                        FileOutputStream fout = new FileOutputStream(tempFile);
                        FileUtilities.copyFile(inputStream, fout);
                        inputStream.close();
                        fout.close();
                        tempFile.deleteOnExit();
                        loadSimulation(tempFile, true);
                        // The title is set only after a successful load. If loading fails, the
                        // previous title and reload behaviour stay as they were.
                        this.title = "test+" + url;
                    } catch (Exception ex) {
                        org.dornenor.simphy.logging.LoggingSetup.logError(ex);
                    }
                }
            }
            customGravityToggle.setSelected(!simulation.world.getGravity().isZero());
        }
        //look and feel

        else if (id.startsWith("laf+")) {
            GuiManager.getGui().closeup();
            int choice = JOptionPane.showConfirmDialog(this, Messages.lookup("dialog.laf.warning.text"), Messages.lookup("dialog.laf.warning.title"), JOptionPane.YES_NO_CANCEL_OPTION);
            if (choice == JOptionPane.OK_OPTION) {
                String lafClass = id.replace("laf+", "");
                try {
                    // Metal uses decorated frames and is not set through UIManager here. Any other
                    // class name is installed, and a name containing "Dark" or "Darcula" selects
                    // the dark colour theme.
                    if (lafClass.equals("javax.swing.plaf.metal")) {
                        JDialog.setDefaultLookAndFeelDecorated(true);
                        JFrame.setDefaultLookAndFeelDecorated(true);
                    } else {
                        JDialog.setDefaultLookAndFeelDecorated(false);
                        JFrame.setDefaultLookAndFeelDecorated(false);
                        UIManager.setLookAndFeel(lafClass);
                    }
                    applyColorTheme(lafClass.contains("Dark") || lafClass.contains("Darcula"));
                    // Every open window is updated, not only this frame, so dialogs match the new
                    // look.
                    Window[] windows = Frame.getWindows();
                    for (Window w : windows) {
                        SwingUtilities.updateComponentTreeUI(w);
                    }
                    this.pack();
                    for (Component item : lafMenu.getPopupMenu().getComponents()) {
                        JMenuItem menuItem = (JMenuItem) item;
                        if (menuItem.getActionCommand().equalsIgnoreCase(id)) {
                            menuItem.setIcon(Icons.widgetCheckboxIcon);
                        } else {
                            menuItem.setIcon(null);
                        }
                    }
                    UIDefaults table = UIManager.getDefaults();
                    table.put("activeCaption", new ColorUIResource(java.awt.Color.gray));
                    table.put("activeCaptionText", new ColorUIResource(java.awt.Color.white));
                    JFrame.setDefaultLookAndFeelDecorated(true);
                    JDialog.setDefaultLookAndFeelDecorated(true);
                    boolean nimbus = lafClass.equals("javax.swing.plaf.nimbus.NimbusLookAndFeel");
                    // Nimbus rows need 23 pixels, and other looks 19.
                    this.propertyTable.getTable().setRowHeight(nimbus ? 23 : 19);
                    this.propertyTable.updateUI();
                    this.propertyTable.getTable().updateUI();
                    this.propertyTable.getTable().setShowGrid(true);
                    // The popups and menus are rebuilt afterwards so they are created under the
                    // new look and feel.
                    createBodyPopup();
                    createMainPopup();
                    buildJointMenu();
                    buildBodyMenu();

                } catch (Exception e1) {
                    ConfigDialog.showError(this, Messages.lookup("dialog.laf.error.title"), Messages.lookup("dialog.laf.error.text"), e1);
                }
            }


            // language
        } else if (id.startsWith("lang")) {
            id.replace("lang", "");

        }
        // Every command that was not returned from early reaches here, including unknown ids, so
        // the GUI can update its state.
        GuiManager.updateState(id);
        actionBusy = false;
    }


}
