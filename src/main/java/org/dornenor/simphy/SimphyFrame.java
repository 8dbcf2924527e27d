package org.dornenor.simphy;

import com.formdev.flatlaf.FlatLightLaf;
import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatSpinner;
import com.formdev.flatlaf.extras.components.FlatToolBar;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;
import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.GridLayout;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Point;
import java.awt.Shape;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.Area;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;
import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.LookAndFeel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.UIDefaults;
import javax.swing.UIManager;
import javax.swing.UnsupportedLookAndFeelException;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.plaf.ColorUIResource;
import javax.xml.parsers.ParserConfigurationException;
import org.dyn4j.Epsilon;
import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.narrowphase.Raycast;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.DetectResult;
import org.dyn4j.dynamics.RaycastResult;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.JointUtil;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.GeometryUtil;
import org.dyn4j.geometry.Link;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Parabola;
import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Slice;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Triangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dyn4j.particle.ParticleEmitter;
import org.dyn4j.particle.ParticleEmitterDef;
import org.dyn4j.particle.ParticleSystem;
import org.dyn4j.particle.ParticleWorld;
import org.dornenor.simphy.Version.LicenseType;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundDialog;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.codegen.JavaExporter;
import org.dornenor.simphy.contour.ImageBodyDialog;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.CursorPositionLabel;
import org.dornenor.simphy.controls.ElapsedTimeLabel;
import org.dornenor.simphy.controls.IconToolBarButton;
import org.dornenor.simphy.controls.IconToolBarToggleButton;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.ToastWindow;
import org.dornenor.simphy.controls.UiEventListener;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.dialogs.AboutDialog;
import org.dornenor.simphy.dialogs.BodyEditDialog;
import org.dornenor.simphy.dialogs.ConfigDialog;
import org.dornenor.simphy.dialogs.FixtureEditDialog;
import org.dornenor.simphy.dialogs.SaveSimulationDialog;
import org.dornenor.simphy.dialogs.SettingsDialog;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.dynamics.WorldStepListener;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.AccelerationController;
import org.dornenor.simphy.dynamics.controllers.AngVelocityController;
import org.dornenor.simphy.dynamics.controllers.AngleController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.PositionController;
import org.dornenor.simphy.dynamics.controllers.PropertyController;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.fields.MagneticField;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.events.BodyEvent;
import org.dornenor.simphy.events.JointEvent;
import org.dornenor.simphy.export.SceneExporter;
import org.dornenor.simphy.filedialog.SimulationChooser;
import org.dornenor.simphy.gear.GearBodyFactory;
import org.dornenor.simphy.geom.AddShapeAction;
import org.dornenor.simphy.geom.PolyLine2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.geom.StrokedGeom;
import org.dornenor.simphy.geom.optics.OpticalSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.ImageFont;
import org.dornenor.simphy.gui.NavToolBar;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.icons.LineStyleIcon;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.input.ButtonState2;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.input.PointerRecord;
import com.eclipsesource.json.JsonObject;
import org.dornenor.simphy.lab.LabTable;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.mouseactions.BodyDragAction;
import org.dornenor.simphy.mouseactions.CameraPanAction;
import org.dornenor.simphy.mouseactions.DragAction;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.PointAction;
import org.dornenor.simphy.mouseactions.ResizeAction;
import org.dornenor.simphy.mouseactions.RotateAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.mouseactions.ThresholdDragAction;
import org.dornenor.simphy.panels.CircuitSettingsPanel;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.GeometryOptionsPanel;
import org.dornenor.simphy.panels.OpticsSettingsPanel;
import org.dornenor.simphy.panels.propertytable.CheckBoxPopupButton;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.panels.propertytable.PropertyTable;
import org.dornenor.simphy.particles.ParticlesRenderer;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptDialog;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.WorldManager;
import org.dornenor.simphy.scripting.console.SimphyConsole;
import org.dornenor.simphy.shapes.AreaBodyConverter;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.tests.TestSimulation;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.FileDropTarget;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.ImageUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.dornenor.simphy.utilities.TextUtils;
import org.dornenor.simphy.xml.SimulationParser;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.xml.sax.SAXException;
import static java.awt.event.KeyEvent.*;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.tan;

/**
 * One object receives the GL lifecycle callbacks and the window, component, focus, action and
 * property-change events. With an FPSAnimator driving the canvas, display calls arrive on the
 * animator's thread while the AWT events arrive on the event dispatch thread. Any state the two
 * touch is therefore shared across threads.
 *
 * Main application window. Holds the {@link GLCanvas} (drawing canvas), the
 * {@link WorldSimulation} (physics world), the menus and the toolbars.
 *
 * Main application frame. It listens to OpenGL events as well as Swing and window events
 * and builds the option toolbars shown for the active tool.
 *
 * Frame whose contentPanel shows one toolbar at a time, chosen by showToolbar. Each mode's toolbar
 * is built the first time that mode is shown, then cached in its field and added again on later
 * calls.
 *
 * Main application window. It renders the world through JOGL and routes menu, toolbar and event
 * commands by string id through handleAction.
 *
 * The application frame, which also acts as the GL listener and draws the simulation each frame.
 *
 * Main window; it listens for GL rendering, actions, resizes, focus, window and property changes,
 * and draws the highlighted and selected bodies and handles touch gestures.
 *
 * Editor window that hosts the GL canvas, menus, side panel and property table. processInput turns
 * the polled keyboard state (keyboardHandler) and pointer state (gestureListener) into camera
 * moves, selections and edits of the simulation world.
 *
 * Main application frame: hosts the GL canvas and the simulation, handles the pause state,
 * picking of bodies, joints and fixtures, coordinate conversions and scene file flows.
 *
 * Main program frame and controller. Maintains the GUI and acts as the
 * controller for user actions.
 *
 * Main window that hosts the GL canvas and handles its events; createBody turns a drag from a
 * press point to the current point into a preview body for the active tool.
 *
 * Joint creation at a point, the info text lines for shapes, bodies and joints,
 * grid snapping, and drawing the forces on a body.
 *
 * Main window that owns the simulation view and its context menus. Every menu item built here with
 * a non-empty command reports to this frame as its ActionListener.
 */
@SuppressWarnings( { "serial", "unchecked", "unused" })
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

    private static final long SERIAL_ID = -7050279589455803564L;
    /**
     * The singleton instance
     */
    public static SimphyFrame instance;
    static final boolean DEBUG = false;

    static final boolean debugMode2 = false;
    static final boolean debugMode3 = false;

    private static final double LARGE_VALUE = 1E9;
    /**
     * These labels are looked up once, when the class is initialised. A later change of locale or
     * message bundle does not update these three strings.
     */
    private static final String ORIGIN_LABEL = Messages.lookup("canvas.originLabel");
    private static final String SCALE_WHOLE_LABEL = Messages.lookup("canvas.scale.conversion.whole");
    private static final String SCALE_FRACTION_LABEL = Messages.lookup("canvas.scale.conversion.fraction");
    private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());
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

    /**
     * FPSAnimator schedules repeated display calls at a target rate from its own timer thread.
     * Animator drives the update and render cycle at the rate given by the
     * frameRate variable
     */
    FPSAnimator animator;

    AWTGLReadBufferUtil readBufferUtil;

    /** The frame rate at which the simulation will run */
    private int frameRate = 60;
    /** The time stamp variable */
    long frameTimestamp;
    /**
     * Whether the simulation is paused; isPaused() reports it
     */
    private boolean simulationPaused = true;
    /**
     * Steps queued while paused: set to 1 when a step request pauses, and incremented by each
     * further request.
     */
    private int stepCount;
    /** Keyboard Input Handler */
    public final KeyboardHandler keyboardHandler;
    /** Mouse Input Handler */
    public final GestureListener gestureListener;
    protected String labelText;
    /** The FPS counter */
    private FrameRateCounter fpsCounter;
    /** Current file */
    private File currentFile;
    /**
     * The current title
     */
    protected String title;

    private Map<String, String> properties = new HashMap<String, String>();

    private JPanel contentPanel;
    /**
     * This also starts at -1, outside the range of every code defined in this class.
     * -1 means no option toolbar mode is recorded.
     * -1 means no toolbar has been placed in contentPanel yet. It is also the value a
     * showToolbar(-1) call leaves behind.
     * -1 means no toolbar mode is shown.
     */
    private int activeToolBarMode = -1;
    private JWindow overlayWindow;
    private JToolBar currentToolBar;
    private JToolBar secondaryToolBar;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu recentMenu;
    private JMenuItem newItem;
    private JMenuItem openMenuItem;
    private JMenuItem devMenuItem;
    private JMenuItem reloadItem;
    private JMenuItem clearMenuItem;
    private JMenuItem duplicateMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenu exportMenu;
    /** Recently opened files */
    private ArrayList<JMenuItem> recentFileItems = new ArrayList<JMenuItem>();
    private JMenu snapshotMenu;
    private JMenu toolsMenu;
    private JMenu helpMenu;
    private JMenu optionsMenu;
    private JMenuItem scriptEditorItem;
    /** Look and feel (theme) menu */
    private JMenu lafMenu;
    private JMenuItem[] toolbarItems;
    private JMenuItem helpContentsItem;
    private JMenuItem aboutItem;
    private JMenuItem registerItem;
    private JMenuItem checkUpdatesItem;
    private JMenuItem[] exampleMenuItems;
    /** Side panel */
    public ControlPanel sidePanel;
    public ColorSwatch[] primarySwatches;
    public ColorSwatch[] secondarySwatches;
    /**
     * Split Pane containing the side panel
     */
    private JSplitPane treeSplitPane;
    private JToolBar textToolBar;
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
    private JLabel curveWidthLabel;
    private JComboBox<String> fontCombo;
    private JTextField textField;
    private JToggleButton boldToggle;
    private JToggleButton italicToggle;
    private JToggleButton bindLettersToggle;
    private JToolBar cagToolBar;
    private int cagOperation;
    private JToggleButton[] cagButtons;
    private JToolBar gearToolBar;
    private JSpinner toothWidthSpinner;
    private JSpinner toothHeightSpinner;
    private JCheckBox circularGearCheck;
    private JToolBar forceToolBar;
    public ControlSlider[] toolButtons;
    private JToolBar massToolBar;
    public ControlSlider[] actionButtons;
    private JToolBar circuitsToolbar;
    public ControlSlider[] circuitButtons;
    private JToolBar dampingToolBar;
    public ControlSlider[] dampingSliders;
    /**
     * The index matches the mode whose toolbar holds the gear button: 1 circuits, 2 optics, 3
     * geometry. Mode 0 adds none, so slot 0 is never filled here.
     */
        ControlButton[] controlButtons;
    private JToolBar paintToolBar;
    private int paintMode;
    private ControlSlider paintToolPanel;
    private JToggleButton[] jointToggles;
    private ColorSwatch colorButton;
    private JToolBar chainToolBar;
    private JSpinner chainWidthSpinner;
    /**
     * Thickness of a chain link, and half the scaled drag length needed to add one.
     */
    private float chainLinkWidth = 0.1f;
    private ColorSwatch chainColorButton;
    private JComboBox<String> chainJointCombo;
    private JComboBox<String> chainShapeCombo;
    private JToggleButton chainBindLettersToggle;
    private JToolBar tracerToolBar;
    /**
     * Non-null from the start, which the null checks in applyColorTheme rely on. It is replaced by
     * a new swatch when the tracer toolbar is first built.
     */
    private ColorSwatch backgroundColorButton = new ColorSwatch(AppSettings.randomShadedColor().toAWTColor());
    private JToolBar rotationToolBar;
    private JCheckBox allowRotationCheck;
    private JCheckBox attachToComCheck;
    private JToolBar axisToolBar;
    private JSpinner angleSpinner;
    private JCheckBox drawOriginCheck;
    private JCheckBox drawAxisCheck;
    private JCheckBox exchangeXYCheck;
    private JButton resetAxisButton;
    private JToolBar gravityToolBar;
    private JCheckBox showGravityCheck = new JCheckBox();
    private JCheckBox gravityEnabledCheck = new JCheckBox();
    private JButton fitButton;
    private JSpinner offsetXSpinner;
    private JSpinner offsetYSpinner;
    private JSpinner rotationSpinner;
    private JComboBox<String> tracerStyleCombo = new JComboBox<String>();
    /**
     * This tracer is static, so it is created once at class load with a null argument and shared
     * by every frame instance.
     * This tracer is static, so its settings are shared by every frame and by every build of the
     * tracer toolbar.
     * Template tracer with no body. Tracers are created as copies of it per body.
     */
    private static Tracer tracer = new Tracer(null);
    private JToolBar fbdToolBar;
    private JToolBar forceAtPointToolBar;
    private JComboBox<String> forceModeCombo;
    private SliderWithField fbdSlider;
    private SliderWithField frictionSlider;
    private SliderWithField velocityScaleSlider;
    private SliderWithField forceScaleSlider;
    private JButton addBodyButton;
    private JButton openButton;
    private JButton addJointButton;
    private JButton undoButton;
    private JButton redoButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton clearButton;
    private CheckBoxPopupButton toolbarsButton;
    /**
     * Button i is selected exactly when mode i is shown. A mode with no button, including -1,
     * leaves every button deselected.
     */
    public JToggleButton[] modeButtons;
    public JToggleButton infoToggle;
    public JToggleButton editBodyToggle;
    private JButton loadButton;
    private JButton saveButton;
    private JButton exportButton;
    private JToggleButton penToggle;
    private JToggleButton customAxisToggle;
    private JToggleButton customGravityToggle;
    private JToggleButton gridToggle;
    private JToggleButton scaleToggle;
    private JToggleButton lockToggle;
    private JToggleButton hideToggle;
    private JToggleButton pinToggle;
    private JToggleButton moveToggle;
    private JToggleButton highlightToggle;
    private JButton scriptEditorButton;
    private JToggleButton originToggle;
    private JToggleButton dragToggle;
    private JToggleButton deleteToggle;
    public JToggleButton calculatorToggle;
    public JToggleButton tableToggle;
    private ElapsedTimeLabel timerLabel;

    private CursorPositionLabel cursorLabel;

    private MultiSelectAction selectionGroup = new MultiSelectAction();
    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<>();
    private SelectionAction<Joint> jointSelection = new SelectionAction<>();
    private PointAction moveDrag = new PointAction();
    private PinJoint mouseJoint;
    private ThresholdDragAction rightDrag = new ThresholdDragAction();
    private ResizeAction pinchAction = new ResizeAction();
    private SelectionAction<SimphyBody> editedBodySelection = new SelectionAction<>();
    private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<>();
    private PointAction fixtureDrag = new PointAction();
    private ThresholdDragAction fixtureRotateDrag = new ThresholdDragAction();
    public Color color;
    private CameraPanAction panTool = new CameraPanAction();
    private RotateAction resizeDrag = new RotateAction();
    private DragAction drawDrag = new DragAction();
    private BodyDragAction bodyDrag = new BodyDragAction();

    private SimphyBody draftBody = null;

    /** The colour given to bodies as they are drawn */
    public Color newBodyColor;

    /**
     * Grid spacing in world units, which also sizes markers and the ruler and axis ticks.
     * Base length for snapping radii and arrow-key moves.
     * Also the tolerance under which an oval or capsule drag becomes a disc.
     */
    private double gridSpacing = 0.25;

    /**
     * Drag endpoints (two entries) or polyline vertices; null when nothing is being drawn.
     */
    private Vector2[] curvePoints;

    /**
     * Index in curvePoints of the vertex that follows the cursor.
     */
    private int handleIndex = 0;

    private boolean polyClosed = false;

    private ArrayList<Vector2> pathPoints;

    private Joint draftJoint;

    /** Invisible fixed anchor body added to the world */
    public SimphyBody anchorBody;

    private SimphyForce forceArrow;

    private SimphyForce endForce;

    /** The camera body */
    public SimphyBody cameraBody = null;

    public Vector2 mousePosition = new Vector2();

    /** The currently selected body for line graph */
    private SimphyBody graphBody = null;

    /** The current property table */
    public PropertyPanel propertyTable;

    private JSpinner gridSizeSpinner;

    private JToggleButton snapGridToggle;

    private MouseInput mouseSettings;

    /**
     * These mode, tool and menu codes are instance fields, not static ones, so each frame carries
     * its own copies and they can only be read through an instance. Each value must stay distinct
     * from the others, because one integer field records which code is active.
     *
     * These are final int fields with literal initializers, so they count as compile-time
     * constants even though they are not static. That is what lets showToolBar use MODE_DRAW_PLANE
     * and MODE_AXIS_ANGLE as case labels. Dropping final or the literal initializer would stop
     * those cases from compiling.
     */
    public final int MODE_IDLE = 0;

    public final int MODE_DRAW_PLANE = 1;

    public final int MODE_FORCE_DISPLAY = 2;

    public final int MODE_THREE = 3;

    public final int TOOL_ROTATE = 4;

    public final int TOOL_SCALE = 5;

    public final int TOOL_DRAW = 6;

    public final int TOOL_ERASE = 7;

    public final int TOOL_JOINT = 8;

    public final int TOOL_FIXTURE = 9;

    public final int MODE_ROTATE = 10;

    public final int MODE_CAG = 11;
    public final int TOOL_SELECT = 16;

    public final int MODE_CURVE_WIDTH = 12;

    public final int MENU_CODE_13 = 13;

    public final int MENU_CODE_14 = 14;

    public final int MENU_CODE_15 = 15;

    public final int MENU_CODE_16 = 16;

    public final int MENU_CODE_17 = 17;
    public final int MODE_EDIT = 17;

    public final int MENU_CODE_18 = 18;

    public final int MENU_CODE_19 = 19;
    public final int MENU_CODE_21 = 21;
    public final int MENU_CODE_23 = 23;

    public final int TOOL_ROPE = 20;

    public final int MODE_AXIS_ANGLE = 21;

    public final int TOOL_TEXT = 22;

    public final int MODE_FORCE = 23;

    public final int TOOL_CIRCUIT = 24;

    public final int MODE_FIELD = 25;

    public final int ACTION_ATTACH = 26;

    public final int MODE_VELOCITY = 27;

    public final int TOOL_PROBE = 28;

    public final int ACTION_DETACH = 29;

    public final int MODE_FRICTION_IMPULSE = 30;

    public final int MODE_SPRING = 31;

    public final int MODE_ARROW_SCALE = 32;

    /**
     * The numbering skips from 32 to 35, so no name here takes 33 or 34.
     */
    public final int MODE_FORCE_SCALE = 35;

    public final int TOOL_GROUP = 36;

    public final int TOOL_ALIGN = 37;

    public final int MODE_TEXT_TOOL = 38;

    public final int MODE_GRAPH = 39;

    public final int TOOL_LAYER = 40;

    public final int MODE_AXIS = 41;

    public final int TOOL_NOTE = 42;

    public final int TOOL_EXPORT = 43;

    private double baseZoom = -1;
    private Vector2 lastMousePosition = null;
    private boolean bodyPicked = false;
    /**
     * This starts at -1, which matches none of the codes above, all of which lie between 0 and 43.
     * -1 means no tool is active.
     */
    public int activeTool = -1;
    /**
     * Length drawn so far for the current chain; 0 until the first link.
     */
    double accumulatedTime = 0;
    /**
     * Links of the chain being drawn; emptied once the chain is finished.
     */
    ArrayList<SimphyBody> allBodies = new ArrayList();
    private Icon icon = null;
    private Texture backgroundTexture = null;
    /**
     * A Vector synchronises each single call, but a check followed by an add or remove is not
     * atomic as a whole.
     */
    Vector<String> recentPaths = new Vector<>();
    Vector<String> recentNames = new Vector<>();
    private final int maxHistorySize = 10;
    String clipboardXml = "";
    /**
     * Starts at 3, the first snapshot index used when cycling through snapshots.
     */
    private int decimalPlaces = 3;
    public JPopupMenu bodyPopup;
    public JPopupMenu bodyPopup2;
    public JPopupMenu jointPopup;
    public JPopupMenu canvasPopup;
    JPopupMenu fixturePopup;
    public JPopupMenu bodyContextMenu;
    /** The user interface elements */
    JMenuItem[] bodyMenuItems;
    JMenuItem[] jointMenuItems;
    JMenuItem pasteItem;
    JMenuItem undoItem;
    JMenuItem redoItem;
    JMenu editSubMenu;
    JMenu addFixtureMenu;
    JMenu actionsMenu;
    JMenu orderSubMenu;
    JMenuItem deleteItem;
    JMenuItem propertiesItem;
    JMenuItem groupItem;
    JMenuItem ungroupItem;
    /** user selected body */
    public SimphyBody selectedBody;
    private Joint contextJoint;
    Vector2 copyAnchor = new Vector2();
    Vector2 copyCentroid = new Vector2();
    public String statusText = "";
    private boolean texturesPending = true;
    private boolean fontsPending = true;
    private boolean guiRecompilePending = false;
    private Object activeWidget = null;
    private Object draggingObject = null;
    private boolean handleEditing = false;
    private boolean toolSelected = false;
    private boolean jointPropertyBusy 															= false;
    private HashMap<KeyStroke, String> keyBindings = new HashMap<KeyStroke, String>();
    private boolean actionBusy = false;
    /**
     * When true, drawFieldVectors draws even with no electric fields present.
     */
    public static boolean forceAllVectors = false;
    public static boolean showProfiler = false;
    /**
     * This flag is fixed at class load from the platform check and cannot change while the program
     * runs.
     * True exactly when SystemUtilities reports macOS.
     * True only on macOS.
     */
    public static final boolean IS_MAC = SystemUtilities.isMac();
    /**
     * ConcurrentHashMap rejects null keys and null values, so every stored rectangle and brush
     * must be non-null. Lookups depend on how Rectangle defines equality and hashing.
     * Rectangles being painted with a brush. A non-animating brush is drawn once and then removed.
     */
    private ConcurrentHashMap<Rectangle, Brush> brushByBounds = new ConcurrentHashMap<>();
    private boolean repaintPending = false;
    /**
     * Copy-on-write lists give each iterator a snapshot, so a pass over bodies or joints does not
     * throw if another thread adds or removes entries mid-pass. Every add or remove copies the
     * whole backing array, so frequent edits of large lists are costly.
     * Bodies queued for removal. The list is applied and emptied by applyPendingChanges.
     */
    private List<SimphyBody> bodyList = new CopyOnWriteArrayList<>();
    /**
     * Bodies queued for addition, despite the name.
     */
    private List<SimphyBody> removedBodies = new CopyOnWriteArrayList<>();
    /**
     * Joints queued for removal.
     */
    private List<Joint> jointList = new CopyOnWriteArrayList<>();
    /**
     * Joints queued for addition, despite the name.
     */
    private List<Joint> removedJoints = new CopyOnWriteArrayList<>();
    public BufferedImage screenshot = null;
    private boolean screenshotReady = true;
    private SimphyBody bodyUnderMouse = null;
    private Joint jointUnderMouse = null;
    private Shape2D shapeUnderMouse = null;
    private CircuitElm elmUnderMouse = null;
    /**
     * Cleared by every showToolbar call, even one that keeps the same mode.
     */
    private boolean infoMode = false;
    /** Action to shapes to world */
    private AddShapeAction addShapeAction = new AddShapeAction();
    private CircuitElm hoveredElement = null;
    private AddCircuitAction addCircuitAction = new AddCircuitAction();
    /**
     * Set whenever any pending list gains entries. It is cleared by applyPendingChanges.
     */
    public boolean initialized = false;
    public static boolean debugMode = false; 
    public static boolean globalFlag = false;
    public static ArrayList<String> loadedNames = new ArrayList<>();
    private boolean canvasReady = false;
    public Vector2 scratchVector = new Vector2();
    /**
     * Base size of the scale handles; handles are drawn at 0.55 of it.
     * World-unit tolerance for squaring up drags, the minimum drag length and snapping to a body
     * centre.
     * Handle hit tolerance, in the body's local units.
     */
    private float handleScale = 0.1f;
    private final int sidebarWidth = 250;

    public SimulationOpener simulationOpener;
    private Timer repaintTimer;
    private UiEventListener controlListener;
    int frameIndex = 0;

    /**
     * Remaining camera glide, reduced each poll by cameraLerp.
     */
    Vector2 cameraTarget = new Vector2();
    float cameraLerp = 0.95f;
    /**
     * Number of consecutive polls with the step button held.
     */
    byte currentMode = 0;
    public boolean renderRequested = false;

	/**
	 * Builds the menus, toolbars, GL canvas and panels, and starts the animator.
	 */
	protected SimphyFrame(Properties properties) {
		// Published first, so that objects built later in this constructor can reach the frame
		// through the static field.
		instance = this;
		// Closing the window does nothing by default. Shutdown is left to this frame's own
		// WindowListener methods, which are registered on the next line.
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		addWindowListener(this);

		// title
		setTitle(buildWindowTitle());

		// heavyweight popups so that menus and tooltips show above the GL canvas
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		// Heavyweight popups are needed because the GLCanvas is a heavyweight AWT component.
		// Lightweight menus and tooltips would be drawn underneath it. The default applies only to
		// popups created after this call, so it has to come before any menu is built.
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);

		// create the simulation
		simulation = new WorldSimulation();
		// The camera belongs to the simulation. This field refers to that same camera and is not a
		// separate one.
		camera = simulation.getCamera();
		keyboardHandler = new KeyboardHandler();
		gestureListener = new GestureListener();
		// set frame counter
		this.fpsCounter = new FrameRateCounter();
		// menu
		menuBar = new JMenuBar();
		/*
		 * file menu
		 */
		fileMenu = new JMenu(Messages.lookup("menu.file"));
		newItem = new JMenuItem(Messages.lookup("menu.file.new"));
		SplashFrame.drawSplashStatus("Loading resources", 0);
		newItem.setIcon(Icons.fileIcon);
		newItem.setActionCommand("new");
		newItem.addActionListener(this);
		// The menu shortcut mask is Ctrl on Windows and Linux and Command on macOS.
		newItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_N, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		SplashFrame.drawSplashStatus("Setting up Gui", 0);

		// save menu item
		clearMenuItem = new JMenuItem(Messages.lookup("menu.file.save"));
		clearMenuItem.setIcon(Icons.saveIcon);
		clearMenuItem.setActionCommand("save");
		clearMenuItem.addActionListener(this);
		clearMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_S, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		// save as menu item
		duplicateMenuItem = new JMenuItem(Messages.lookup("menu.file.saveas"));
		duplicateMenuItem.setActionCommand("saveas");
		duplicateMenuItem.addActionListener(this);
		// download menu item
		deleteMenuItem = new JMenuItem(Messages.lookup("menu.file.download"));
		deleteMenuItem.setIcon(Icons.downloadIcon);
		deleteMenuItem.setActionCommand("download");
		deleteMenuItem.addActionListener(this);

		openMenuItem = new JMenuItem(Messages.lookup("menu.file.open"));
		openMenuItem.setIcon(Icons.folderOpenIcon);
		openMenuItem.setActionCommand("open");
		openMenuItem.addActionListener(this);
		openMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		reloadItem = new JMenuItem(Messages.lookup("menu.file.reload"));
		reloadItem.setIcon(Icons.updateIcon);
		reloadItem.setActionCommand("reload-simulation");
		reloadItem.addActionListener(this);
		reloadItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_R, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		devMenuItem = new JMenuItem(Messages.lookup("menu.file.import"));
		devMenuItem.setIcon(Icons.importIcon);
		devMenuItem.setActionCommand("import");
		devMenuItem.addActionListener(this);
		devMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_I, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));

		exportMenu = new JMenu(Messages.lookup("menu.file.export"));

		exportMenu.setIcon(Icons.exportIcon);
		JMenuItem exportJavaItem = new JMenuItem(Messages.lookup("menu.file.export.java"));
		exportJavaItem.setIcon(Icons.exportIcon);
		exportJavaItem.setActionCommand("export-java");
		exportJavaItem.addActionListener(this);

		exportMenu.add(exportJavaItem);

		JMenuItem exitMenuItem = new JMenuItem(Messages.lookup("menu.file.exit"));
		exitMenuItem.setIcon(Icons.exitIcon);
		exitMenuItem.setActionCommand("exit");
		exitMenuItem.addActionListener(this);
		// Alt+F4 is bound directly rather than through the platform shortcut mask.
		exitMenuItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, InputEvent.ALT_MASK));

		recentMenu = new JMenu(Messages.lookup("menu.file.recent"));

		// File Menu
		fileMenu.add(newItem);
		fileMenu.add(openMenuItem);
		fileMenu.add(reloadItem);
		fileMenu.add(recentMenu);
		fileMenu.add(clearMenuItem);
		fileMenu.add(duplicateMenuItem);
		fileMenu.addSeparator();
		fileMenu.add(devMenuItem);
		fileMenu.add(deleteMenuItem);
		fileMenu.add(exportMenu);
		fileMenu.addSeparator();
		fileMenu.add(exitMenuItem);

		// Snapshot Menu
		snapshotMenu = new JMenu(Messages.lookup("menu.snapshot"));
		JMenuItem takeSnapshotItem = new JMenuItem(Messages.lookup("menu.snapshot.take"));
		takeSnapshotItem.setActionCommand("snapshotTake");
		takeSnapshotItem.addActionListener(this);
		takeSnapshotItem.setIcon(Icons.takeSnapshotIcon);

		JMenuItem clearSnapshotsItem = new JMenuItem(Messages.lookup("menu.snapshot.clear"));
		clearSnapshotsItem.setActionCommand("snapshotClearAll");
		clearSnapshotsItem.addActionListener(this);
		clearSnapshotsItem.setIcon(Icons.clearAllIcon);

		snapshotMenu.add(takeSnapshotItem);
		snapshotMenu.add(clearSnapshotsItem);
		snapshotMenu.addSeparator();

		// Simulations Menu
		toolsMenu = new JMenu(Messages.lookup("menu.simulations"));
		// The Simulations menu is filled from the directory that FileUtilities.getSaveDir(null)
		// returns.
		File orig = new File(FileUtilities.getSaveDir(null));
		addFileItems(toolsMenu, orig);

		// Window Menu
		optionsMenu = new JMenu(Messages.lookup("menu.window"));

		JMenuItem preferencesItem = new JMenuItem(Messages.lookup("menu.window.preferences"));
		preferencesItem.setIcon(Icons.settingsGearIcon);
		preferencesItem.setActionCommand("preferences");
		preferencesItem.addActionListener(this);
		preferencesItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_P, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		optionsMenu.add(preferencesItem);

		JMenuItem editWorldItem = new JMenuItem(Messages.lookup("menu.window.editworld"));
		editWorldItem.setIcon(Icons.editWorldIcon);
		editWorldItem.setActionCommand("editworld_pop");
		editWorldItem.addActionListener(this);
		editWorldItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_W, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		optionsMenu.add(editWorldItem);
		optionsMenu.addSeparator();
		// toolbar.names must give at least five comma-separated names, or the loop below throws
		// ArrayIndexOutOfBoundsException.
		String[] toolbarNames = Messages.lookup("toolbar.names").split(",");
		JMenu toolbarMenu = new JMenu(Messages.lookup("menu.window.toolbar"));
		toolbarItems = new JMenuItem[5];
		for (int i = 0; i < 5; i++) {
			toolbarItems[i] = new JMenuItem(toolbarNames[i]);
			toolbarItems[i].setActionCommand("toolbar-" + i);
			toolbarItems[i].addActionListener(this);
			// Each item starts selected and carries a check icon to mark it as shown.
			toolbarItems[i].setSelected(true);
			toolbarItems[i].setIcon(Icons.checkIcon);
			// A separator goes in front of the fifth entry only, which splits it from the four
			// toolbar entries.
			if (i == 4) {
				toolbarMenu.addSeparator();
			}
			toolbarMenu.add(toolbarItems[i]);
		}
		optionsMenu.add(toolbarMenu);

		scriptEditorItem = new JMenuItem(Messages.lookup("menu.window.scripteditor"));
		scriptEditorItem.setIcon(Icons.scriptEditorIcon);
		scriptEditorItem.setActionCommand("scripteditor");
		scriptEditorItem.addActionListener(this);
		optionsMenu.add(scriptEditorItem);

		JMenuItem consoleItem = new JMenuItem(Messages.lookup("menu.window.console"));
		consoleItem.setIcon(Icons.consoleIcon);
		consoleItem.setActionCommand("console");
		consoleItem.addActionListener(this);
		optionsMenu.add(consoleItem);

		JMenuItem objectTableItem = new JMenuItem(Messages.lookup("menu.window.objecttable"));
		objectTableItem.setIcon(Icons.treeAltIcon);
		objectTableItem.setActionCommand("treeview");
		objectTableItem.addActionListener(this);
		objectTableItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_T, Toolkit.getDefaultToolkit().getMenuShortcutKeyMask()));
		optionsMenu.add(objectTableItem);

		optionsMenu.addSeparator();

		JMenuItem resetItem = new JMenuItem(Messages.lookup("menu.window.reset"));
		resetItem.setIcon(Icons.updateIcon);
		resetItem.setActionCommand("reset-simphy");
		resetItem.addActionListener(this);
		optionsMenu.add(resetItem);
		lafMenu = new JMenu(Messages.lookup("menu.window.laf"));
		addLookAndFeelItems(lafMenu);
		lafMenu.setIcon(Icons.themeIcon);
		optionsMenu.add(lafMenu);

		// Help Menu
		helpMenu = new JMenu(Messages.lookup("menu.help"));
		// help contents
		helpContentsItem = new JMenuItem(Messages.lookup("menu.help.content"));
		helpContentsItem.setIcon(Icons.helpIcon);
		helpContentsItem.setActionCommand("helpContents");
		helpContentsItem.addActionListener(this);
		// check update
		checkUpdatesItem = new JMenuItem(Messages.lookup("menu.help.checkUpdates"));
		checkUpdatesItem.setIcon(Icons.updateIcon);
		checkUpdatesItem.setActionCommand("checkupdate");
		checkUpdatesItem.addActionListener(this);
		// about
		aboutItem = new JMenuItem(Messages.lookup("menu.help.about"));
		aboutItem.setIcon(Icons.aboutAltIcon);
		aboutItem.setActionCommand("about");
		aboutItem.addActionListener(this);
		// register
		registerItem = new JMenuItem(Messages.lookup("menu.help.register"));
		registerItem.setActionCommand("register");
		registerItem.addActionListener(this);

		JMenu languageMenu = new JMenu(Messages.lookup("menu.help.language"));
		exampleMenuItems = new JMenuItem[2];
		exampleMenuItems[0] = new JMenuItem("English");
		exampleMenuItems[0].setActionCommand("lang_en");
		exampleMenuItems[1] = new JMenuItem("Hindi");
		exampleMenuItems[1].setActionCommand("lang_hi");
		for (int i = 0; i < exampleMenuItems.length; i++) {
			exampleMenuItems[i].addActionListener(this);
			languageMenu.add(exampleMenuItems[i]);
			// The item of the language in use gets the check icon (the system's at a first start).
			if (exampleMenuItems[i].getActionCommand().equals("lang_" + Messages.getLanguage())) {
				exampleMenuItems[i].setIcon(Icons.checkIcon);
			}
		}

		helpMenu.add(helpContentsItem);
		helpMenu.add(checkUpdatesItem);
		helpMenu.add(aboutItem);
		helpMenu.add(languageMenu);
		helpMenu.addSeparator();
		helpMenu.add(registerItem);
		/* add all the menu to the menubar */
		menuBar.add(fileMenu);
		menuBar.add(snapshotMenu);
		menuBar.add(toolsMenu);
		menuBar.add(optionsMenu);
		menuBar.add(helpMenu);
		setJMenuBar(menuBar);

		/*
		 * secondary tool bar
		 */
		secondaryToolBar = new JToolBar("toolbar", JToolBar.HORIZONTAL);
		// Toolbar icons are derived at 24 by 24 pixels.
		addBodyButton = new IconToolBarButton(Icons.fileIcon.derive(24, 24));

		addBodyButton.addActionListener(this);
		addBodyButton.setActionCommand("new");
		addBodyButton.setToolTipText(Messages.lookup("toolbar.simulation.new"));

		openButton = new IconToolBarButton(Icons.folderOpenIcon.derive(24, 24));
		openButton.addActionListener(this);
		openButton.setActionCommand("open");
		openButton.setToolTipText(Messages.lookup("toolbar.simulation.open"));

		addJointButton = new IconToolBarButton(Icons.saveIcon.derive(24, 24));
		addJointButton.addActionListener(this);
		addJointButton.setActionCommand("save");
		addJointButton.setToolTipText(Messages.lookup("toolbar.simulation.save"));

		undoButton = new IconToolBarButton(Icons.undoIcon.derive(24, 24));
		undoButton.addActionListener(this);
		undoButton.setActionCommand("undo");
		undoButton.setToolTipText(Messages.lookup("toolbar.simulation.undo"));
		undoButton.setEnabled(false);
		redoButton = new IconToolBarButton(Icons.redoIcon.derive(24, 24));
		redoButton.addActionListener(this);
		redoButton.setActionCommand("redo");
		redoButton.setToolTipText(Messages.lookup("toolbar.simulation.redo"));
		redoButton.setEnabled(false);

		clearButton = new IconToolBarButton(Icons.settingsGearIcon.derive(24, 24));
		clearButton.addActionListener(this);
		clearButton.setActionCommand("preferences");
		clearButton.setToolTipText(Messages.lookup("toolbar.simulation.preferences"));
		clearButton.setEnabled(true);

		penToggle = new IconToolBarToggleButton(Icons.penIcon.derive(24, 24));
		penToggle.addActionListener(this);
		penToggle.setActionCommand("tool-40");
		penToggle.setToolTipText(Messages.lookup("toolbar.simulation.pen"));
		penToggle.setEnabled(true);

		toolbarsButton = new CheckBoxPopupButton(this, null,
				new String[] { "Visualize Toolbar", "Body Toolbar", "Joints Toolbar", "Miscellaneous Tools" },
				new boolean[] { true, true, true, true });
		toolbarsButton.setButtonType(FlatButton.ButtonType.toolBarButton);
		toolbarsButton.setSelectionListener(new CheckBoxPopupButton.SelectionListener() {

			@Override
			public void itemToggled(int index, boolean state) {
				// The index, 0 to 3, is used for both the GuiManager toolbar and toolbarItems. The
				// popup labels therefore have to stay in the same order as the first four toolbar
				// menu entries.
				GuiManager.setToolBarShown(index, state);

				toolbarItems[index].setSelected(state);
			}

			@Override
			public void popupShown() {
				// Reread from GuiManager each time the popup opens, so that changes made through
				// the Window menu show up in the checkboxes.
				boolean[] state = new boolean[4];
				for (int i = 0; i < 4; i++) {
					state[i] = GuiManager.isToolBarShown(i);
				}
				toolbarsButton.setCheckedStates(state);
			}

			@Override
			public void popupHidden() {
			}
		});
		toolbarsButton.setIcon(Icons.bodyToolbarIcon);
		toolbarsButton.setToolTipText(Messages.lookup("toolbar.simulation.toolbars"));

		// Four buttons, one per toolbar. Their tooltip keys run from toolbar.simulation.toolbars0
		// to toolbar.simulation.toolbars3.
		modeButtons = new JToggleButton[4];
		modeButtons[0] = new JToggleButton(Icons.visualizeToolbarIcon);
		modeButtons[1] = new JToggleButton(Icons.bodyToolbarIcon);
		modeButtons[2] = new JToggleButton(Icons.jointsToolbarIcon);
		modeButtons[3] = new JToggleButton(Icons.miscToolbarIcon);
		for (int i = 0; i < modeButtons.length; i++) {
			modeButtons[i].setToolTipText(Messages.lookup("toolbar.simulation.toolbars" + i));
			modeButtons[i].setActionCommand("toolbar-" + i);
			modeButtons[i].addActionListener(this);
		}

		calculatorToggle = new JToggleButton(Icons.calculatorIcon);
		calculatorToggle.setToolTipText(Messages.lookup("toolbar.simulation.calculator"));
		calculatorToggle.setActionCommand("calculator");
		calculatorToggle.addActionListener(this);

		tableToggle = new JToggleButton(Icons.tableIcon);
		tableToggle.setToolTipText(Messages.lookup("toolbar.simulation.table"));
		tableToggle.setActionCommand("table");
		tableToggle.addActionListener(this);

		infoToggle = new JToggleButton(Icons.infoIcon);
		infoToggle.setToolTipText(Messages.lookup("toolbar.simulation.infomode"));
		infoToggle.setActionCommand("tool-info");
		infoToggle.addActionListener(this);

		editBodyToggle = new JToggleButton(Icons.editBodyIcon.derive(24, 24));
		editBodyToggle.setToolTipText(Messages.lookup("toolbar.info.tglEditBody35"));
		editBodyToggle.setActionCommand("tool-35");
		editBodyToggle.addActionListener(this);

		scriptEditorButton = new IconToolBarButton(Icons.scriptEditorIcon.derive(24, 24));
		scriptEditorButton.setToolTipText(Messages.lookup("toolbar.simulation.scripteditor"));
		scriptEditorButton.setActionCommand("scripteditor");
		scriptEditorButton.addActionListener(this);

		lockToggle = new IconToolBarToggleButton(Icons.unlockedIcon);
		lockToggle.setSelectedIcon(Icons.lockedIcon);
		lockToggle.setToolTipText(Messages.lookup("toolbar.preferences.lock"));
		lockToggle.setActionCommand("lock");
		lockToggle.addActionListener(this);
		// Starts selected when AppSettings.isHeadless() returns true. The selected icon shows the
		// locked state.
		lockToggle.setSelected(AppSettings.isHeadless());

		pinToggle = new IconToolBarToggleButton(Icons.treeAltIcon);

		pinToggle.setToolTipText(Messages.lookup("toolbar.preferences.table"));
		pinToggle.setActionCommand("treeview");
		pinToggle.addActionListener(this);

		moveUpButton = new IconToolBarButton(Icons.zoomInIcon);

		moveUpButton.addActionListener(this);
		moveUpButton.setActionCommand("zoom-in");
		moveUpButton.setToolTipText(Messages.lookup("toolbar.simulation.zoomIn"));

		moveDownButton = new IconToolBarButton(Icons.zoomOutIcon);
		moveDownButton.addActionListener(this);
		moveDownButton.setActionCommand("zoom-out");
		moveDownButton.setToolTipText(Messages.lookup("toolbar.simulation.zoomOut"));

		originToggle = new IconToolBarToggleButton(Icons.originIcon.derive(24, 24));
		originToggle.setToolTipText(Messages.lookup("toolbar.simulation.toOrigin"));
		originToggle.setActionCommand("to-origin");
		originToggle.addActionListener(this);

		deleteToggle = new IconToolBarToggleButton(Icons.deleteIcon);
		deleteToggle.setToolTipText(Messages.lookup("toolbar.simulation.delete"));
		deleteToggle.setActionCommand("tool-0");
		deleteToggle.addActionListener(this);

		/* cursor position label */
		cursorLabel = new CursorPositionLabel();
		cursorLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		// The trailing spaces pad the initial text so the label starts wide enough for longer
		// coordinates.
		cursorLabel.setText("  " + Messages.lookup("statusbar.cursor") + " : (0.00, 0.00)           ");
		cursorLabel.setHorizontalAlignment(SwingConstants.LEFT);
		cursorLabel.setMinimumSize(cursorLabel.getSize());
		cursorLabel.setToolTipText(Messages.lookup("toolbar.simulation.mouseLocation"));

		/* timer label */
		timerLabel = new ElapsedTimeLabel();
		timerLabel.setHorizontalAlignment(SwingConstants.RIGHT);
		timerLabel.setForeground(java.awt.Color.GRAY);
		timerLabel.setText("0.00 sec");

		timerLabel.setToolTipText(Messages.lookup("toolbar.simulation.timer"));

		customAxisToggle = new IconToolBarToggleButton(Icons.customAxisIcon);
		customAxisToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglEditBody36"));
		customAxisToggle.setActionCommand("custom-axis");
		customAxisToggle.addActionListener(this);
		customAxisToggle.setSelected(AppSettings.hasSelection());

		customGravityToggle = new IconToolBarToggleButton(Icons.customGravityIcon);

		customGravityToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglEditBody37"));
		customGravityToggle.setActionCommand("custom-gravity");
		customGravityToggle.addActionListener(this);
		customGravityToggle.setSelected(true);

		scaleToggle = new IconToolBarToggleButton(Icons.scaleIcon);

		scaleToggle.setToolTipText(Messages.lookup("toolbar.preferences.scale"));
		scaleToggle.setActionCommand("scale");
		scaleToggle.addActionListener(this);
		scaleToggle.setSelected(AppSettings.isShowLegend());

		highlightToggle = new JToggleButton(Icons.mouseToolIcon);
		highlightToggle.setActionCommand("tool-31");
		highlightToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglMouseAI"));
		highlightToggle.addActionListener(this);
		highlightToggle.setSelected(false);

		moveToggle = new JToggleButton(Icons.moveIcon);

		moveToggle.setActionCommand("tool-move");
		moveToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglMoveBody"));
		moveToggle.addActionListener(this);
		moveToggle.setSelected(true);
		// -1 means no numbered tool is active. Together with the selected move toggle, this is the
		// starting tool state.
		activeTool = -1;

		gridToggle = new IconToolBarToggleButton(Icons.gridIcon);

		gridToggle.setToolTipText(Messages.lookup("toolbar.preferences.grid"));
		gridToggle.setActionCommand("grids");
		gridToggle.addActionListener(this);
		gridToggle.setSelected(AppSettings.isShowHud());

		snapGridToggle = new JToggleButton(Icons.snapGridIcon);
		snapGridToggle.setActionCommand("snap-grids");
		snapGridToggle.setToolTipText(Messages.lookup("toolbar.preferences.tglSnapGrid"));
		snapGridToggle.addActionListener(this);
		snapGridToggle.setSelected(AppSettings.isShowGraph());

		gridSizeSpinner = new FlatSpinner();
		gridSizeSpinner.setToolTipText(Messages.lookup("toolbar.preferences.gridSize"));
		// Spinner range: starts at 0.2, minimum 0.01, maximum 5, step 0.01.
		gridSizeSpinner.setModel(new SpinnerNumberModel(0.2, 0.01, 5, 0.01));
		// The size spinner and the snap toggle are visible only while the grid is shown.
		gridSizeSpinner.setVisible(AppSettings.isShowGraph());
		snapGridToggle.setVisible(AppSettings.isShowGraph());

		gridSizeSpinner.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				// SpinnerNumberModel values are Numbers. AppSettings is only written once a
				// simulation exists.
				Number newSpacing = (Number) ((JSpinner) e.getSource()).getValue();
				if (simulation != null) {
					AppSettings.setSleepThreshold(newSpacing.floatValue());
				}
				gridSpacing = AppSettings.getSleepThreshold();
			}
		});
		// secondary tool bar
		secondaryToolBar.add(addBodyButton);
		secondaryToolBar.add(openButton);
		secondaryToolBar.add(addJointButton);
		secondaryToolBar.add(undoButton);
		secondaryToolBar.add(redoButton);
		secondaryToolBar.addSeparator();
		for (int i = 0; i < modeButtons.length; i++) {
			secondaryToolBar.add(modeButtons[i]);
		}
		secondaryToolBar.add(toolbarsButton);
		secondaryToolBar.addSeparator();
		secondaryToolBar.add(scriptEditorButton);
		secondaryToolBar.add(calculatorToggle);
		secondaryToolBar.add(tableToggle);
		secondaryToolBar.add(clearButton);

		secondaryToolBar.addSeparator();

		secondaryToolBar.add(moveUpButton);
		secondaryToolBar.add(moveDownButton);
		secondaryToolBar.add(originToggle);
		secondaryToolBar.add(lockToggle);
		secondaryToolBar.add(pinToggle);
		secondaryToolBar.add(scaleToggle);

		secondaryToolBar.add(customAxisToggle);
		secondaryToolBar.add(gridToggle);
		secondaryToolBar.add(gridSizeSpinner);
		secondaryToolBar.add(snapGridToggle);

		secondaryToolBar.addSeparator();
		secondaryToolBar.add(moveToggle);
		secondaryToolBar.add(highlightToggle);
		secondaryToolBar.add(editBodyToggle);
		secondaryToolBar.add(deleteToggle);
		secondaryToolBar.add(infoToggle);
		secondaryToolBar.add(penToggle);
		// Trailing glue takes up the remaining width, keeping the buttons packed to the left.
		secondaryToolBar.add(Box.createHorizontalGlue());
		secondaryToolBar.add(cursorLabel);
		secondaryToolBar.add(timerLabel);

		/*
		 * tool bar
		 */
		currentToolBar = new FlatToolBar();
		currentToolBar.setBackground(java.awt.Color.LIGHT_GRAY);
		currentToolBar.setFloatable(false);
		currentToolBar.setBorder(BorderFactory.createEtchedBorder());

		List<Image> homeImages = new ArrayList<Image>();
		homeImages.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-48x48.png").getImage());
		homeImages.add(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/icons/simphy-logo-32x32.png").getImage());
		this.setIconImages(homeImages);

		SplashFrame.drawSplashStatus("Loading Graphics Modules", 0);
		/*
		 * set up the GL canvas; exit if the required OpenGL profile is not
		 * available
		 */
		try {
			// GLProfile.get throws if the GL2 profile is unavailable. The catch below then shows
			// an error dialog and ends the process, so no later line runs without a canvas.
			GLCapabilities glCapabilities = new GLCapabilities(GLProfile.get(GLProfile.GL2));
			glCapabilities.setDoubleBuffered(true);
			// Requests a one bit stencil buffer alongside double buffering. Rendering code that
			// masks with the stencil depends on this bit being present.
			glCapabilities.setStencilBits(1);
			// The scaled canvas is used only on Windows. Every other platform gets a plain
			// GLCanvas and its own surface size.
			glCanvas = SystemUtilities.isWindows() ? new ScaledGLCanvas(glCapabilities) : new GLCanvas(glCapabilities);
		} catch (Exception exception) {
			ConfigDialog.showError(null, "Unable to launch SimPHY", "SimPHY can not be started, since your system doesn't support required OpenGL Enviroment.",
					exception);
			System.exit(0);
		}

		SplashFrame.drawSplashStatus("Loading Sound Module", 0);
		SoundManager.initialize();

		SplashFrame.drawSplashStatus("Loading Physics Engine", 0);

		// The preferred size is 650 by 500. The canvas never shrinks below 400 by 300 when the
		// split pane is resized.
		canvasSize = new Dimension(650, 500);
		glCanvas.setPreferredSize(canvasSize);
		glCanvas.setMinimumSize(new Dimension(400, 300));
		// The animator drives every redraw, so AWT paint requests on the canvas are ignored.
		glCanvas.setIgnoreRepaint(true);

		// Registers this frame for the canvas's init, display, reshape and dispose callbacks.
		glCanvas.addGLEventListener(this);

		Dimension panelSize = new Dimension(220, 200);
		sidePanel = new ControlPanel();
		// Has infinite mass and is hidden, so it never moves and is never drawn. It is added to
		// the world before the AppSettings instance is created on that world.
		anchorBody = new SimphyBody();
		anchorBody.setMassType(MassType.INFINITE);
		anchorBody.setName("FixedAnchorBody");
		anchorBody.setVisible(false);
		// add the body to the world
		simulation.world.addBody(anchorBody);
		mouseSettings = new MouseInput(simulation.world);
		sidePanel.setPreferredSize(panelSize);
		sidePanel.setFrame(this);
		statusBar = new StatusBar();

		SplashFrame.drawSplashStatus("loading Configurations", 0);
		createFixturePopup();
		createBodyPopup();
		createMainPopup();
		buildJointMenu();
		buildBodyMenu();
		// Called after the undo and redo buttons exist. Both start disabled.
		refreshHistoryButtons();

		// A single KeyboardHandler receives keys. The GestureListener receives button, motion and
		// wheel events. Both are final fields created near the top of the constructor, so they are
		// non-null here.
		glCanvas.addKeyListener(keyboardHandler);
		glCanvas.addMouseListener(gestureListener);
		glCanvas.addMouseMotionListener(gestureListener);
		glCanvas.addMouseWheelListener(gestureListener);
		SplashFrame.drawSplashStatus("initializing inputs", 0);
		setUpFileDrop();
		JPanel contentPane = new JPanel();
		contentPane.setLayout(new BorderLayout());

		// add center panel
		contentPanel = new JPanel();
		// Zero rows and one column: any number of components stack vertically in a single column
		// above the canvas.
		contentPanel.setLayout(new GridLayout(0, (1)));
		contentPane.add(contentPanel, BorderLayout.NORTH);

		contentPane.add(glCanvas, BorderLayout.CENTER);
		contentPane.add(statusBar, BorderLayout.SOUTH);

		Border simBorder = BorderFactory.createEtchedBorder();
		propertyTable = new org.dornenor.simphy.panels.propertytable.PropertyPanel();
		treeSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT, sidePanel, propertyTable);
		treeSplitPane.setOneTouchExpandable(true);
		// Gives 40 percent of any extra height to the control panel and the rest to the property
		// panel.
		treeSplitPane.setResizeWeight(0.4);
		contentPane.setBorder(simBorder);
		setDockVisible(false);

		SplashFrame.drawSplashStatus("Opening Window", 0);

		JSplitPane canvasSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, treeSplitPane, contentPane);
		// Divider moves are reported to this frame's propertyChange method.
		canvasSplitPane.addPropertyChangeListener(JSplitPane.DIVIDER_LOCATION_PROPERTY, this);
		canvasSplitPane.setOneTouchExpandable(true);
		Container pane = this.getContentPane();
		pane.add(canvasSplitPane, BorderLayout.CENTER);

		pane.add(secondaryToolBar, BorderLayout.NORTH);
		ToolTipManager.sharedInstance().setLightWeightPopupEnabled(false);
		JPopupMenu.setDefaultLightWeightPopupEnabled(false);
		newBodyColor = AppSettings.randomPaletteColor();
		// Owned by this frame and always on top, so it can sit over the heavyweight canvas.
		overlayWindow = new JWindow(SimphyFrame.this);
		overlayWindow.setAlwaysOnTop(true);
		// Applied only after every component above has been created.
		applyProperties(properties);
		sidePanel.setSimulation(simulation);
		ScriptManager.setSimulation(simulation);
		// Copies the visibility of the side split pane into the pin toggle after the dock has been
		// hidden and the properties applied.
		pinToggle.setSelected(treeSplitPane.isVisible());
		ShapesManager.setSimulation(simulation);
		CircuitManager.setSimulation(simulation);
		this.setLocationRelativeTo(null);

		// start the animation
		frameTimestamp = System.nanoTime();
		// Runs the canvas at frameRate, 60 by default. The last argument makes it a fixed-rate
		// schedule, so frames that run late are followed by catch-up frames instead of pushing the
		// timing back.
		animator = new FPSAnimator(glCanvas, frameRate, true);
		simulationOpener = new SimulationOpener(animator);
		// Turning off focus traversal keys lets Tab and Shift+Tab reach the KeyboardHandler on the
		// canvas instead of moving focus to another component.
		glCanvas.setFocusTraversalKeysEnabled(false);
		// The frame is shown later on the event dispatch thread. canvasReady turns true only once
		// setVisible has run there.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SimphyFrame.this.setVisible(true);
				canvasReady = true;
			}
		});

		setFocusable(true);
		this.requestFocus();
		this.addFocusListener(this);

		glCanvas.setIgnoreRepaint(true);
		this.addComponentListener(this);

		try {
			// initFrame runs only on a Java version newer than 8 and when IS_MAC is true,
			// which happens only on macOS. A failure here is printed and startup goes on.
			if (SystemUtilities.javaMajorVersion() > 8 && IS_MAC) {
				initFrame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Started last, so every component, listener and manager wired above exists before the
		// first GL callback.
		animator.start();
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
            showToolBar(activeTool);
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
            gravityToolBar = null;
            axisToolBar = null;
            gravityToolBar = null;
            tracerToolBar = null;
            paintToolBar = null;
            cagToolBar = null;
            rotationToolBar = null;
            chainToolBar = null;
            curveInputPanel = null;

            fbdToolBar = null;
            forceAtPointToolBar = null;
            tracerToolBar = null;
            curveInputPanel = null;
            gearToolBar = null;
            curveToolBar = null;
            textToolBar = null;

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
                    } else if (src == attachToComCheck) {
                        AppSettings.showMinimap = attachToComCheck.isSelected();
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
                    } else if (src == forceScaleSlider) {
                        AppSettings.setMinimumSpeed(forceScaleSlider.getValue());
                    } else if (src == velocityScaleSlider) {
                        AppSettings.setMaximumSpeed(velocityScaleSlider.getValue());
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
                    attachToComCheck = new JCheckBox("Force attach to COM");
                    attachToComCheck.setToolTipText("Forcefully Attach Camera to Center of mass of body irrespective of point on body");
                    attachToComCheck.setSelected(AppSettings.showMinimap);
                    allowRotationCheck.addActionListener(controlListener);
                    attachToComCheck.addActionListener(controlListener);
                    rotationToolBar.add(allowRotationCheck);
                    rotationToolBar.add(attachToComCheck);
                    rotationToolBar.add(Box.createHorizontalGlue());
                } else {
                    allowRotationCheck.setSelected(AppSettings.showRulers);
                    attachToComCheck.setSelected(AppSettings.showMinimap);
                }
                currentToolBar = rotationToolBar;
                break;
            }
            case 3: //free body diagram
            {
                // This bar is rebuilt on every display, unlike the cached ones. fbdSlider is
                // replaced each time so the shared listener matches the new instance.
                fbdToolBar = new JToolBar();
                fbdToolBar.setBorderPainted(true);
                fbdToolBar.setFloatable(false);
                final String[] items = new String[]{Messages.lookup("fbd.display.fixed"), Messages.lookup("fbd.display.value"), Messages.lookup("fbd.display.vector"),
                        Messages.lookup("fbd.display.components"), Messages.lookup("fbd.display.angle")};
                // The flag order must match items and the indices in itemToggled, 0 to 4.
                // Reordering one without the others wires a check to the wrong setting.
                CheckBoxPopupButton checkPopupCombo = new CheckBoxPopupButton(this, null, items, new boolean[]{AppSettings.showToolbar, AppSettings.showStatusBar, AppSettings.logEvents,
                                AppSettings.showTimeline, AppSettings.showInspector});
                checkPopupCombo.setSelectionListener(new CheckBoxPopupButton.SelectionListener() {
                            @Override
                            public void itemToggled(int index, boolean value) {
                                switch (index) {
                                    case 0:
                                        AppSettings.showToolbar = value;
                                        break;
                                    case 1:
                                        AppSettings.showStatusBar = value;
                                        break;
                                    case 2:
                                        AppSettings.logEvents = value;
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
                fbdToolBar.add(infoLabel);
                fbdToolBar.add(checkPopupCombo);
                fbdToolBar.add(label);
                fbdToolBar.add(fbdSlider);
                fbdToolBar.add(Box.createHorizontalGlue());
                currentToolBar = fbdToolBar;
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
                    toothWidthSpinner = new JSpinner();
                    // The model covers 0.01 to 0.5 in steps of 0.01, starting at 0.1.
                    // GearBodyFactory.toothPitch is updated only on a change, so the initial 0.1
                    // is not pushed by itself.
                    toothWidthSpinner.setModel(new SpinnerNumberModel(0.1, 0.01, 0.5, 0.01));
                    // Capping the maximum size at the minimum size keeps the toolbar layout from
                    // stretching the spinner across the free width.
                    toothWidthSpinner.setMaximumSize(toothWidthSpinner.getMinimumSize());
                    toothWidthSpinner.setToolTipText(Messages.lookup("rbd.gear.tooltip.toothwidth"));
                    toothWidthSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            GearBodyFactory.toothPitch = ((Number) toothWidthSpinner.getValue()).doubleValue();
                        }
                    });

                    toothHeightSpinner = new JSpinner();
                    toothHeightSpinner.setModel(new SpinnerNumberModel(0.1, 0.01, 0.5, 0.01));
                    toothHeightSpinner.setToolTipText(Messages.lookup("rbd.gear.tooltip.toothheight"));
                    toothHeightSpinner.setMaximumSize(toothHeightSpinner.getMinimumSize());
                    toothHeightSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            GearBodyFactory.toothHeight = ((Number) toothHeightSpinner.getValue()).doubleValue();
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
                    gearToolBar.add(toothWidthSpinner);
                    gearToolBar.add(maxLabel);
                    gearToolBar.add(toothHeightSpinner);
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

                    chainWidthSpinner = new JSpinner();
                    // chainLinkWidth is widened from float to double here, so the default .1f
                    // shows as about 0.10000000149. It must stay within 0.02 to 0.2.
                    chainWidthSpinner.setModel(new SpinnerNumberModel(chainLinkWidth, 0.02, 0.2, 0.01));
                    chainWidthSpinner.setToolTipText(Messages.lookup("rbd.chain.linkwidth"));
                    chainWidthSpinner.setMaximumSize(chainWidthSpinner.getMinimumSize());
                    chainWidthSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            chainLinkWidth = ((Number) chainWidthSpinner.getValue()).floatValue();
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
                    chainToolBar.add(chainWidthSpinner);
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
                // This bar is rebuilt on every display. forceScaleSlider is replaced so the shared
                // listener compares against the new instance.
                this.forceAtPointToolBar = new JToolBar();
                forceAtPointToolBar.setBorderPainted(true);
                forceAtPointToolBar.setFloatable(false);
                final JLabel forceMode = new JLabel(Messages.lookup("panel.preferences.modeFBD"));
                forceMode.setToolTipText(Messages.lookup("panel.forceAtPoint.force.mode.tooltip"));
                forceModeCombo = new JComboBox<String>(new String[]{Messages.lookup("panel.forceAtPoint.force.mode0"),
                        Messages.lookup("panel.forceAtPoint.force.mode1"),
                        Messages.lookup("panel.forceAtPoint.force.mode2")});
                forceModeCombo.setMaximumSize(forceModeCombo.getMinimumSize());
                forceModeCombo.setSelectedIndex(0);
                JLabel label = new JLabel(" " + Messages.lookup("panel.preferences.sliderFBD"));
                label.setToolTipText(Messages.lookup("panel.preferences.sliderFBD.tooltip"));
                forceAtPointToolBar.add(forceMode);
                forceAtPointToolBar.add(forceModeCombo);
                forceAtPointToolBar.add(label);
                // Both this slider and the free body diagram slider write AppSettings minimum
                // speed through the shared listener, so they edit one value.
                forceScaleSlider = new SliderWithField(.001, 1000, AppSettings.getMinimumSpeed(), 100);
                forceScaleSlider.setSuffix("m/N");
                forceScaleSlider.setLogScale(true);
                forceScaleSlider.setFieldVisible(false);
                forceScaleSlider.setNumberFormat(new DecimalFormat("0.00###"));
                forceScaleSlider.setUnbounded(false, true);
                forceScaleSlider.addChangeListener(controlListener);
                forceAtPointToolBar.add(forceScaleSlider);
                forceAtPointToolBar.add(Box.createHorizontalGlue());
                forceAtPointToolBar.add(Box.createHorizontalGlue());
                currentToolBar = forceAtPointToolBar;
                break;
            }
            //tracer
            case 20: {
                if (tracerToolBar == null) {
                    tracerToolBar = new JToolBar();
                    tracerToolBar.setBorderPainted(false);
                    tracerToolBar.setFloatable(false);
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
                    final JLabel velocityScaleLabel = new JLabel(Messages.lookup("panel.preferences.sliderVelocity"), Icons.aboutIcon, SwingConstants.LEFT);
                    velocityScaleLabel.setToolTipText(Messages.lookup("panel.preferences.sliderVelocity.tooltip"));
                    velocityScaleSlider = new SliderWithField(.001, 100, AppSettings.getMaximumSpeed(), 100);
                    velocityScaleSlider.setSuffix("m/(m/s)");
                    velocityScaleSlider.setLogScale(true);
                    velocityScaleSlider.setFieldVisible(false);
                    velocityScaleSlider.setNumberFormat(new DecimalFormat("0.00###"));
                    velocityScaleSlider.setUnbounded(false, true);
                    velocityScaleSlider.addChangeListener(controlListener);

                    tracerToolBar.add(colorLabel);
                    tracerToolBar.add(backgroundColorButton);
                    tracerToolBar.add(sizeLabel);
                    tracerToolBar.add(offsetXSpinner);
                    tracerToolBar.add(countLabel);
                    tracerToolBar.add(rotationSpinner);
                    tracerToolBar.add(intervalLabel);
                    tracerToolBar.add(offsetYSpinner);
                    tracerToolBar.add(lblRotate);
                    tracerToolBar.add(tracerStyleCombo);
                    tracerToolBar.add(lblArrow);
                    tracerToolBar.add(checkCombo);
                    tracerToolBar.add(velocityScaleLabel);
                    tracerToolBar.add(velocityScaleSlider);
                    tracerToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = tracerToolBar;
                break;
            }
            case MODE_AXIS_ANGLE: //text to body
                // Built once and cached. Every display still clears the text and picks a new
                // random palette color.
                if (textToolBar == null) {
                    textToolBar = new JToolBar();
                    textToolBar.setBorderPainted(false);
                    textToolBar.setFloatable(false);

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

                    textToolBar.add(textLabel);
                    textToolBar.add(textField);
                    textToolBar.add(fontSizeSpinner);
                    textToolBar.add(italicToggle);
                    textToolBar.add(boldToggle);
                    textToolBar.add(bindLettersToggle);
                    textToolBar.add(fontCombo);
                    textToolBar.add(Box.createHorizontalGlue());
                }
                currentToolBar = textToolBar;
                textField.setText("");
                newBodyColor = AppSettings.randomPaletteColor();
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
                // All four buttons are cleared and then the one for cagOperation is selected.
                // cagOperation must be 0 to 3, or the array access throws
                // ArrayIndexOutOfBoundsException.
                for (int i = 0; i < 4; i++)
                    cagButtons[i].setSelected(false);
                cagButtons[cagOperation].setSelected(true);
                currentToolBar = cagToolBar;
                break;

            case 26: //curve
                if (curveToolBar == null) {
                    curveToolBar = new JToolBar();
                    curveToolBar.setBorderPainted(false);
                    curveToolBar.setFloatable(false);
                    curveWidthLabel = new JLabel(Messages.lookup("rbd.curvefrompoints.width"));
                    curveWidthSpinner = new JSpinner();
                    // AppSettings.cursorStep must lie in 0.02 to 0.5 when the bar is first built,
                    // or the model constructor throws IllegalArgumentException.
                    curveWidthSpinner.setModel(new SpinnerNumberModel(AppSettings.cursorStep, 0.02, 0.5, 0.01));
                    curveWidthSpinner.setMaximumSize(curveWidthSpinner.getMinimumSize());
                    curveWidthSpinner.setToolTipText(Messages.lookup("rbd.curvefrompoints.shapewidth"));
                    curveWidthSpinner.addChangeListener(new ChangeListener() {
                        @Override
                        public void stateChanged(ChangeEvent evt) {
                            // While the curve box is checked, this spinner holds a division count
                            // rather than a width. Skipping the write keeps AppSettings.cursorStep
                            // intact so it can be restored when the box is cleared.
                            if (!curveCheckBox.isSelected()) {
                                AppSettings.cursorStep = ((Number) curveWidthSpinner.getValue()).doubleValue();
                            }
                        }
                    });
                    final JLabel curveLabel = new JLabel(Messages.lookup("rbd.curvefrompoints.curve"));
                    curveToolBar.add(curveLabel);
                    curveToolBar.add(curveCheckBox);
                    curveToolBar.add(curveWidthLabel);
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
                                curveWidthLabel.setText(Messages.lookup("rbd.curvefrompoints.division"));
                                // In division mode the spinner counts from 2 to 50 and starts at
                                // 10. Unchecking rebuilds the width model from the preserved
                                // AppSettings.cursorStep.
                                curveWidthSpinner.setModel(new SpinnerNumberModel(10, 2, 50, 1));
                                statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26.5"));
                            } else {
                                curveToolBar.remove(curveInputPanel);
                                curveWidthLabel.setText(" Width:");
                                curveWidthSpinner.setModel(new SpinnerNumberModel(AppSettings.cursorStep, 0.02, 0.5, 0.01));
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
                // AppSettings.cursorStep. The break inside the if skips the division-mode message
                // below.
                if (!curveCheckBox.isSelected()) {
                    AppSettings.cursorStep = ((Number) curveWidthSpinner.getValue()).doubleValue();
                    statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26"));
                    break;
                }
                statusBar.showMessage(Messages.lookup("toolbar.info.tglEditBody26.5"));
                break;

            case 37: { //gravity
                // Rebuilt on every display. showGravityCheck and gravityEnabledCheck are replaced,
                // so their declaration-time instances are only placeholders.
                gravityToolBar = new JToolBar();
                gravityToolBar.setBorderPainted(false);
                gravityToolBar.setFloatable(false);
                showGravityCheck = new JCheckBox(Messages.lookup("rbd.gravity.display.checkbox"));
                gravityEnabledCheck = new JCheckBox(Messages.lookup("rbd.gravity.gravityenabled.checkbox"));
                fitButton = new JButton(Messages.lookup("rbd.gravity.resetgravity.button"));
                gravityToolBar.add(showGravityCheck);
                gravityToolBar.add(gravityEnabledCheck);
                gravityToolBar.add(fitButton);
                fitButton.setToolTipText(Messages.lookup("rbd.gravity.resetgravity.tooltip") + MathUtils.toVectorNotation(World.EARTH_GRAVITY, "m/s\u00b2"));
                showGravityCheck.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent ev) {
                        AppSettings.setShowDebugInfo(showGravityCheck.isSelected());
                    }
                });
                gravityEnabledCheck.addActionListener(new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent evt) {
                        // Checking the box restores Earth gravity, not any custom value set before
                        // it was cleared.
                        if (!gravityEnabledCheck.isSelected()) {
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
                        gravityEnabledCheck.setSelected(true);
                        simulation.world.setGravity(World.EARTH_GRAVITY);
                        statusBar.showMessage(Messages.lookup("rbd.gravity.setgravityto.status") + MathUtils.toVectorNotation(AppSettings.gravity, "m/s\u00b2"));
                    }
                });
                gravityToolBar.add(Box.createHorizontalGlue());
                // setSelected does not fire ActionEvents, so syncing the box with the world's
                // gravity here does not trigger the listener above.
                gravityEnabledCheck.setSelected(!simulation.world.getGravity().isZero());
                currentToolBar = gravityToolBar;
                break;
            }
            case 36: { //axis settings
                if (axisToolBar == null) {
                    axisToolBar = new JToolBar();
                    axisToolBar.setBorderPainted(false);
                    axisToolBar.setFloatable(false);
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
                    axisToolBar.add(drawOriginCheck);
                    axisToolBar.add(drawAxisCheck);
                    axisToolBar.addSeparator();
                    axisToolBar.add(angleLabel);
                    axisToolBar.add(angleSpinner);
                    axisToolBar.add(chkAllowRotationInRotatedFrame);
                    axisToolBar.addSeparator();
                    axisToolBar.add(xyLabel);
                    axisToolBar.add(exchangeXYCheck);
                    axisToolBar.add(resetAxisButton);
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
                            angleSpinner.setValue(0.0);
                        }
                    });
                    axisToolBar.add(Box.createHorizontalGlue());
                }
                // These are re-synced on every display, because the settings can change while the
                // cached bar is hidden.
                drawOriginCheck.setSelected(AppSettings.isShowAngles());
                drawAxisCheck.setSelected(AppSettings.showPoints);
                currentToolBar = axisToolBar;
                // Showing the axis settings clears the active tool.
                activeTool = -1;
                break;
            }
            case 40: { //paint
                // Rebuilt on every display, so colorButton always starts with the current overlay
                // color.
                paintToolBar = new JToolBar();
                jointToggles = new JToggleButton[3];
                paintToolBar.setBorderPainted(true);
                paintToolBar.setFloatable(false);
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
                    paintToolBar.add(jointToggles[i]);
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
                paintToolBar.add(clearAllButton);
                paintToolBar.add(separator);
                paintToolBar.addSeparator();
                paintToolBar.add(colorButton);
                paintToolBar.add(separator);
                Icon[] widthIcons = new Icon[]{new LineStyleIcon(new BasicStroke(0.5f)),
                        new LineStyleIcon(new BasicStroke(2f)), new LineStyleIcon(new BasicStroke(3f)),
                        new LineStyleIcon(new BasicStroke(4f))};
                final String[] widthCommands = new String[]{"1.5", "2.5", "3.5", "4.5"};
                paintToolPanel = new ControlSlider(this, widthIcons, null, widthCommands, new ActionListener() {
                    @Override
                    public void actionPerformed(ActionEvent actionEvent) {
                        String str = actionEvent.getActionCommand();
                        // Each command string must parse as a float, or Float.parseFloat throws
                        // NumberFormatException. For example, "2.5" sets a stroke width of 2.5.
                        ShapesManager.paintStrokeWidth = Float.parseFloat(str);
                    }
                });
                paintToolBar.add(paintToolPanel);
                JCheckBox writeOverWired = new JCheckBox(Messages.lookup("writingtool.writeoverwidget"));
                writeOverWired.setSelected(AppSettings.vsync);
                writeOverWired.setToolTipText(Messages.lookup("writingtool.tooltip.checkbox"));
                writeOverWired.setActionCommand("chkWriteOverWidget");
                writeOverWired.addActionListener(this);
                paintToolBar.add(writeOverWired);
                paintToolBar.add(Box.createHorizontalGlue());
                for (int i = 0; i < jointToggles.length; i++) {
                    jointToggles[i].setSelected(false);
                }
                // paintMode must be 0 to 2 to index the three toggles.
                jointToggles[paintMode].setSelected(true);
                // The stroke width slider is shown for modes 0 and 1, the pencil and the brush,
                // and hidden for mode 2, the eraser.
                paintToolPanel.setVisible(paintMode < 2);
                currentToolBar = paintToolBar;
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

	/**
	 * Shows the toolbar for mode 0 (mechanics), 1 (circuits), 2 (optics) or 3 (geometry). Any
	 * other value, such as -1, removes the current toolbar and shows nothing. modeButtons,
	 * infoToggle and contentPanel must already be set.
	 */
	public void showToolbar(int mode) {
		// Only a repeated -1 returns early. Asking again for the mode already shown still runs the
		// whole method, resetting activeTool, infoMode and infoToggle.
		if ((activeToolBarMode == mode) && (mode == -1)) {
			return;
		}

        // Allocated once, so gear buttons stored by earlier calls survive later ones.
        if (controlButtons == null) 
            controlButtons = new ControlButton[4];

		// Update the toolbar
		JToolBar toolBar = null;
		// A mode with no case leaves toolBar null. The replace step below then only clears
		// contentPanel.
		switch (mode) {
			case 3:

				if (forceToolBar == null) {
					activeTool = 41;

					forceToolBar = new JToolBar();
					// Nine slots, one per geometry group in images. Adding a tenth group would
					// overflow this array.
					toolButtons = new ControlSlider[9];		

					forceToolBar.setBorderPainted(true);
					forceToolBar.setFloatable(false);	

					final ImageIcon points[] = {	
                        Icons.geometryFreePointIcon,
						Icons.geometryReflectionPointIcon,
						null,
						Icons.geometryProjectionPointIcon,
						Icons.geometryDividePointsIcon,
						null,
						Icons.geometryPointsFromCoordinatesIcon
				
					};

					final ImageIcon line[] = {
						Icons.geometryLine2PointsIcon,
						Icons.geometrySegment2PointsIcon,
						Icons.geometryRay2PointsIcon,
						null,
						Icons.geometryParallelLinesIcon,
						Icons.geometryPerpendicularLinesIcon,
						Icons.geometryAngleBisectorIcon,
						null,
						Icons.geometryLineAtAngleToXAxisIcon,
						Icons.geometryLineAtAngleToLineIcon,
						null,
						Icons.geometryNormalOnCurveIcon,
						Icons.geometryTangentOnCurveIcon,
						null,
						Icons.geometryLineFromEquationIcon,
					};

					final ImageIcon vector[] = {
						Icons.geometryVector2PointsIcon,
						Icons.geometryParallelVectorIcon,
						Icons.geometryPerpendicularVectorIcon,
						null,
						Icons.geometryUnitVectorIcon,
						Icons.geometryResultantVectorIcon,
						Icons.geometryDifferenceVectorIcon,
						null,
						Icons.geometryPointRelativeToPointIcon
					};

					final ImageIcon circle[] = {
						Icons.geometryCircle2PointsIcon,
						Icons.geometryCircle3PointsIcon,
						Icons.geometryCircleDiameterIcon,
						null,
						Icons.geometryCircleCenterRadiusIcon,
						Icons.geometryOsculatingCircleIcon,
						null,
						Icons.geometryArc3PointsIcon,
						Icons.geometryArcCenter2PointsIcon,
					};

					final ImageIcon parabolaAndConics[] = {
						Icons.geometryParabola2PointsIcon,
						Icons.geometryParabolaLinePointsIcon,
						null,
						Icons.geometryEllipseFromFociIcon,
						Icons.geometryEllipseFromCenterIcon,
						null,
						Icons.geometryHyperbolaFromFociIcon,
						Icons.geometryHyperbolaFromCenterIcon,
						null,
						Icons.geometryConicThrough5PointsIcon,
						Icons.geometryConicDirectrixIcon,
						Icons.geometryConicCartesianIcon
					};

					final ImageIcon conicProperties[] = {
						Icons.geometryCenterOfConic,
						Icons.geometryFociOfConic,
						Icons.geometryIntersections2ConicIcon,
						null,
						Icons.geometryPole,
						Icons.geometryPolar,
						Icons.geometryMidPointChordIcon,
						null,				
						Icons.geometryTangentsParallelIcon,	
						Icons.geometryTangentsFromPointIcon,
						Icons.geometryCommonTangentsIcon,
						null,
						Icons.geometryNormalsParallelIcon,
						Icons.geometryNormalsFromPointIcon
					};

					final ImageIcon measureAndSettings[] = {
						Icons.geometryMeasureAngleIcon,
						Icons.geometryMeasureLengthIcon,
						Icons.geometryPointsFromCoordinatesIcon,
						Icons.geometryMeasurePointIcon,
						null,
						Icons.geometryRuler2PointsIcon,
						Icons.geometryProtractor3PointsIcon,
					};

					final ImageIcon shapes[] = {
						Icons.geometryExplicitFunctionIcon,
						Icons.geometryPointLocusIcon,
						Icons.geometryParametricCurveIcon,						
						Icons.geometryCurve2PointsIcon,
						null,
						Icons.geometryQuadraticBezierIcon,
						Icons.geometryCubicBezierIcon,
						Icons.geometryArbitraryShapeIcon,
                        Icons.geometryPointLocusIcon,
					};

					final ImageIcon shapes2[] = {
						Icons.geometryLatexPointIcon,
						null,
						Icons.geometryInsertShapeInfoIcon,
						Icons.geometryInsertImage2PointsIcon,
						Icons.geometryInsertText2PointsIcon,
					};

					// Row i of images, texts and imagesText together build toolButtons[i]. Within
					// a row the three arrays line up index by index, nulls included. For example,
					// the line row has 15 entries in each array, with nulls at 3, 7, 10 and 13.
					final ImageIcon images[][] = {
						points, line, vector, circle, parabolaAndConics, conicProperties, measureAndSettings, shapes, shapes2
					};

					final String points2[] = {
						Messages.lookup("geometry.tooltip.freepoint"), 
						Messages.lookup("geometry.tooltip.reflectionofpoint"),
						null,
						Messages.lookup("geometry.tooltip.projectionpoint"),
						Messages.lookup("geometry.tooltip.dividepoints"),
						null,
						Messages.lookup("geometry.tooltip.pointfromcoord")
					};

					final String line2[] = {
						Messages.lookup("geometry.tooltip.line2points"), 
						Messages.lookup("geometry.tooltip.segment2points"),
						Messages.lookup("geometry.tooltip.ray2points"),
						null,
						Messages.lookup("geometry.tooltip.parallelline"),
						Messages.lookup("geometry.tooltip.perpendicularline"),
						Messages.lookup("geometry.tooltip.anglebisector"),
						null,
						Messages.lookup("geometry.tooltip.lineatangleX"),
						Messages.lookup("geometry.tooltip.lineatangle"),
						null,
						Messages.lookup("geometry.tooltip.normaloncurve"),
						Messages.lookup("geometry.tooltip.tangentoncurve"),
						null,
						Messages.lookup("geometry.tooltip.linefromequation"),
					};

					final String vector2[] = {
						Messages.lookup("geometry.tooltip.vector2points"), 
						Messages.lookup("geometry.tooltip.parallelvector"),
						Messages.lookup("geometry.tooltip.perpendicularvector"),
						null,
						Messages.lookup("geometry.tooltip.unitvector"),
						Messages.lookup("geometry.tooltip.resultant2vector"),
						Messages.lookup("geometry.tooltip.difference2vector"),
						null,
						Messages.lookup("geometry.tooltip.vectorfromexpression"),
					};

					final String circle2[] = {
						Messages.lookup("geometry.tooltip.circle2points"), 
						Messages.lookup("geometry.tooltip.circle3points"),
						Messages.lookup("geometry.tooltip.circlediameter"),
						null,
						Messages.lookup("geometry.tooltip.circlecenterradius"),
						Messages.lookup("geometry.tooltip.osculatingcircle"),
						null,
						Messages.lookup("geometry.tooltip.arc3points"),
						Messages.lookup("geometry.tooltip.arccenter3points")
					};

					final String ellipseAndParabola2[] = {
						Messages.lookup("geometry.tooltip.parabola2points"), 
						Messages.lookup("geometry.tooltip.parabolalineandpoint"),

						null,
						Messages.lookup("geometry.tooltip.ellipse2focipoint"), 
						Messages.lookup("geometry.tooltip.ellipsecenterextremas"),
						null,
						Messages.lookup("geometry.tooltip.hyperbolafocipoints"), 
						Messages.lookup("geometry.tooltip.hypercenterextrema"),

						null,
						Messages.lookup("geometry.tooltip.conic5points"),
						Messages.lookup("geometry.tooltip.conicdirectrixfocus"),
						Messages.lookup("geometry.tooltip.coniccartesian")
					};

					final String conicProperties2[] = {
						Messages.lookup("geometry.tooltip.centerofconic"),

						Messages.lookup("geometry.tooltip.fociofconic"),

						Messages.lookup("geometry.tooltip.intersection2conic"),

						null,

						Messages.lookup("geometry.tooltip.pole"),

						Messages.lookup("geometry.tooltip.polar"),

						Messages.lookup("geometry.tooltip.midpointchord"),

						null,

						Messages.lookup("geometry.tooltip.tangentparallelline"),

						Messages.lookup("geometry.tooltip.tangentexternalpoint"),

						Messages.lookup("geometry.tooltip.commontangent2points"),

						null,

						Messages.lookup("geometry.tooltip.normalparallelline"),

						Messages.lookup("geometry.tooltip.normalextpoint")
					};

					final String measureAndSettings2[] = {
						Messages.lookup("geometry.tooltip.measureangle"),
						Messages.lookup("geometry.tooltip.measurelength"),
						Messages.lookup("geometry.tooltip.measurepoint"),
						Messages.lookup("geometry.tooltip.evaluateexpression"),
						null,
						Messages.lookup("geometry.tooltip.ruler2points"),

						Messages.lookup("geometry.tooltip.protector3points")
					};

					final String shapes2b[] = {
						Messages.lookup("geometry.tooltip.insertexplicitfn"),
						Messages.lookup("geometry.tooltip.createpointlocus"),
						Messages.lookup("geometry.tooltip.createparametriccurve"),
						Messages.lookup("geometry.tooltip.createpolarcurve"),
						null,
						Messages.lookup("geometry.tooltip.createquadbez"),
						Messages.lookup("geometry.tooltip.createcubbez"),
						Messages.lookup("geometry.tooltip.createarbshape"),

						Messages.lookup("geometry.tooltip.listofshape")
					};

					final String shapes2c[] = {
						Messages.lookup("geometry.tooltip.latexpoint"),
						null,
						Messages.lookup("geometry.tooltip.insertshape"),
						Messages.lookup("geometry.tooltip.image2points"),
						Messages.lookup("geometry.tooltip.text2points")
					};

					// Command strings, one per tool, at the same index as its icon and tooltip.
					final String imagesText[][] = { 
						{ "geom-point-free", "geom-point-reflection", null, "geom-point-proj", "geom-point-ratio", null, "geom-point-coord" }, 
						{ "geom-line-2pts", "geom-line-segments", "geom-line-ray", null, "geom-line-parallel", "geom-line-perpendicular", "geom-line-bisector", null, "geom-line-angle-x-axis", "geom-line-angle-line", null, "geom-line-normal", "geom-line-tangent", null, "geom-line-eqn" }, 
						{ "geom-vector-2pts", "geom-vector-parallel", "geom-vector-perpendicular", null, "geom-vector-unit", "geom-vector-resultant", "geom-vector-difference", null, "geom-vector-eqn" }, 
						{ "geom-circle-2pts", "geom-circle-3pts", "geom-circle-diameter", null, "geom-circle-center-radius", "geom-osculating-circle", null, "geom-arc-3pts", "geom-arc-center-2pts" }, 
						{ "geom-parabola-2pts", "geom-parabola-line-pt", null, "geom-ellipse-foci-point", "geom-ellipse-center-point", null, "geom-hyperbola-foci-point", "geom-hyperbola-center-point", null, "geom-conic-5points", "geom-conic-line-point", "geom-conic-eqn" }, 
						{ "geom-conic-center", "geom-conic-foci", "geom-conic-intersections", null, "geom-conic-pole", "geom-conic-polar", "geom-conic-midpointchord", null, "geom-conic-parallel-tangents", "geom-conic-ext-tangents", "geom-conic-common-tangents", null, "geom-conic-parallel-normals", "geom-conic-ext-normals" }, 
						{ "geom-measure-angle", "geom-measure-length", "geom-measure-point", "geom-measure-expr", null, "geom-measure-ruler", "geom-measure-protractor" }, 
						{ "geom-function-explicit", "geom-point-locus", "geom-parametric-curve", "geom-polar-curve", null, "geom-quad-curve",  "geom-cubic-curve", "geom-PathNpoints", "geom-ShapeList"},	
						{ "geom-latex-pt", null, "geom-measure-info", "geom-image-2pts", "geom-text-2pts" } 	
					};

					final String texts[][] = {
						points2, 
						line2, 
						vector2, 
						circle2, 
						ellipseAndParabola2, 
						conicProperties2, 
						measureAndSettings2, 
						shapes2b ,
						shapes2c
					};

					// Loops over images.length, not toolButtons.length, so every group gets a
					// slider only while there are at most nine groups.
					for (int i=0; i<images.length; i++) {
						toolButtons[i] = new ControlSlider(this, images[i], texts[i], imagesText[i], this);
						forceToolBar.add(toolButtons[i]);
					}

					toolButtons[0].setActive(true);

                    // Placed after the sliders so the gear sits to the right of them.
                    controlButtons[3] = new ControlButton(this, GeometryOptionsPanel.class, null, Icons.settingsGearSmallIcon);
                    forceToolBar.add(controlButtons[3]);

					// Takes up the remaining width at the right end of the toolbar.
					forceToolBar.add(Box.createHorizontalGlue());
					// Every geometry slider starts inactive when the toolbar is built.
					for (ControlSlider button : toolButtons) {						
						button.setActive(false);
					}
				}

                // Assigned on every call, outside the build block. When the mode changes, the
                // reset further down overrides it, so 41 only survives when the same mode is shown
                // again.
                activeTool = 41;
				toolBar = forceToolBar;

			break;
			case 2:

				if (massToolBar == null) {
					activeTool = 41;
					massToolBar = new JToolBar();

					massToolBar.setBorderPainted(true);
					massToolBar.setFloatable(false);

                    // Fourteen single-tool sliders, added below in four groups separated by
                    // separators: 0-3, 4-7, 8-11, 12-13.
                    actionButtons = new ControlSlider[14];

					actionButtons[0] = new ControlSlider(this, Icons.opticsRayDiagramIcon, Messages.lookup("optics.tooltip.ray"), "optics-ray", this);
					actionButtons[1] = new ControlSlider(this, Icons.opticsWhiteRayIcon, Messages.lookup("optics.tooltip.whiteray"), "optics-white-ray", this);
					actionButtons[2] = new ControlSlider(this, Icons.opticsBeamIcon, Messages.lookup("optics.tooltip.beam"), "optics-beam", this);
					actionButtons[3] = new ControlSlider(this, Icons.opticsPointSourceIcon, Messages.lookup("optics.tooltip.pointsource"), "optics-src", this);	

					actionButtons[4] = new ControlSlider(this, Icons.opticsPlaneMirrorIcon, Messages.lookup("optics.tooltip.planemirror"), "optics-mirror", this);
					actionButtons[5] = new ControlSlider(this, Icons.opticsMirrorIcon, Messages.lookup("optics.tooltip.sphericalmirror"), "optics-idealmirror", this);
					actionButtons[6] = new ControlSlider(this, Icons.opticsArcMirrorIcon, Messages.lookup("optics.tooltip.arcmirror"), "optics-arcmirror", this);
					actionButtons[7] = new ControlSlider(this, Icons.opticsCurvedMirrorIcon, Messages.lookup("optics.tooltip.curvedmirror"), "optics-curvedmirror", this);

					actionButtons[8] = new ControlSlider(this, Icons.opticsSurfaceIcon, Messages.lookup("optics.tooltip.planesurface"), "optics-plane", this);
					actionButtons[9] = new ControlSlider(this, Icons.opticsLensIcon, Messages.lookup("optics.tooltip.lens"), "optics-lens", this);
					actionButtons[10] = new ControlSlider(this, Icons.opticsPrismIcon, Messages.lookup("optics.tooltip.arbsurface"), "optics-path", this);
					actionButtons[11] = new ControlSlider(this, Icons.opticsCurvedSurfaceIcon, Messages.lookup("optics.tooltip.curvedsurface"), "optics-curvesurface", this);

					actionButtons[12] = new ControlSlider(this, Icons.opticsBlockerIcon, Messages.lookup("optics.tooltip.raysblocker"), "optics-blocker", this);
					actionButtons[13] = new ControlSlider(this, Icons.opticsObserverIcon, Messages.lookup("optics.tooltip.observer"), "optics-observer", this);

					massToolBar.add(actionButtons[0]);
					massToolBar.add(actionButtons[1]);
					massToolBar.add(actionButtons[2]);
					massToolBar.add(actionButtons[3]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[4]);
					massToolBar.add(actionButtons[5]);
					massToolBar.add(actionButtons[6]);
					massToolBar.add(actionButtons[7]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[8]);
					massToolBar.add(actionButtons[9]);
					massToolBar.add(actionButtons[10]);
					massToolBar.add(actionButtons[11]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[12]);
					massToolBar.add(actionButtons[13]);

                    controlButtons[2] = new ControlButton(this, OpticsSettingsPanel.class, null, Icons.settingsGearSmallIcon);
                    massToolBar.add(controlButtons[2]);

					massToolBar.add(Box.createHorizontalGlue());
					for (ControlSlider button : actionButtons) {						
						button.setActive(false);
					}

				}

                activeTool = 41;
				toolBar = massToolBar;

			break;

			case 1:

				if (circuitsToolbar == null) {
					activeTool = 43;
					circuitsToolbar = new JToolBar();
					// Slots 3, 5, 8, 9 and 10 stay null here. The loop below fills them with the
					// grouped sliders.
					circuitButtons = new ControlSlider[12];

					circuitsToolbar.setBorderPainted(true);
					circuitsToolbar.setFloatable(false);

					circuitButtons[0] = new ControlSlider(this, Icons.circuitResistorIcon, Messages.lookup("circuits.tooltip.resistor"), "circuit-ResistorElm", this);
					circuitButtons[1] = new ControlSlider(this, Icons.circuitCapacitorIcon, Messages.lookup("circuits.tooltip.capacitor"), "circuit-CapacitorElm", this);
					circuitButtons[2] = new ControlSlider(this, Icons.circuitInductorIcon, Messages.lookup("circuits.tooltip.inductor"), "circuit-InductorElm", this);
					circuitButtons[4] = new ControlSlider(this, Icons.circuitDcSourceIcon, Messages.lookup("circuits.tooltip.dcbattery"), "circuit-DCVoltageElm", this);
					circuitButtons[6] = new ControlSlider(this, Icons.circuitAmmeterIcon, Messages.lookup("circuits.tooltip.ammeter"), "circuit-AmmeterElm", this);
					circuitButtons[7] = new ControlSlider(this, Icons.circuitVoltmeterIcon, Messages.lookup("circuits.tooltip.voltmeter"), "circuit-VoltmeterElm", this);
					circuitButtons[11] = new ControlSlider(this, Icons.toolsGraphSvgIcon, Messages.lookup("circuits.tooltip.graph"), "mechanics-2", this);

					final ImageIcon wireIcons[] = {
						Icons.circuitWireIcon, 
						null,
						Icons.circuitSwitchSingleIcon,
						Icons.circuitSwitchDoubleIcon,
						null,
						Icons.circuitBulbIcon,
					};

					final ImageIcon sourceIcons[] = {
						Icons.circuitAcSourceIcon,
						Icons.circuitCurrentSourceIcon,
						null,
						Icons.circuitVoltageInIcon,
						Icons.circuitAcSourceIcon,
						null,
						Icons.circuitGroundIcon,
					};

					final ImageIcon deviceIcons[] = {
						Icons.circuitPotentiometerIcon,
						Icons.circuitVoltageOutIcon,
						Icons.circuitGalvanometerIcon,
						null,
						Icons.circuitTransformerIcon,
						Icons.circuitTransformerTappedIcon
					};

					final ImageIcon semiconductorIcons[] = {
						Icons.circuitDiodeIcon,
						Icons.circuitZenerDiodeIcon,
						Icons.circuitLedIcon,
						null,
						Icons.circuitTransistorNpnIcon,
						Icons.circuitTransistorPnpIcon
					};

					final ImageIcon gateIcons[] = {
						Icons.circuitGateNotIcon,
						Icons.circuitGateAndIcon,
						Icons.circuitGateOrIcon,
						null,
						Icons.circuitGateNorIcon,
						Icons.circuitGateNandIcon,
						Icons.circuitGateXorIcon,
						null,
						Icons.circuitVoltageInIcon,
						Icons.circuitVoltageOutIcon,
					};

					final ImageIcon images[][] = {
						wireIcons, sourceIcons, deviceIcons, semiconductorIcons, gateIcons, 
					};

					final String wireTips[] = {
						Messages.lookup("circuits.tooltip.wire"), null, Messages.lookup("circuits.tooltip.spstswitch"), Messages.lookup("circuits.tooltip.spmtswitch"), null, Messages.lookup("circuits.tooltip.bulb"),
					};

					final String sourceTips[] = {
						Messages.lookup("circuits.tooltip.acsource"), Messages.lookup("circuits.tooltip.currentsource"), null, Messages.lookup("circuits.tooltip.dcvoltagein"), Messages.lookup("circuits.tooltip.acvoltagein"), null, Messages.lookup("circuits.tooltip.ground"),
					};

					final String deviceTips[] = {
						Messages.lookup("circuits.tooltip.potentiometer"), Messages.lookup("circuits.tooltip.voltageout"), Messages.lookup("circuits.tooltip.galvanometer"), null, Messages.lookup("circuits.tooltip.transformer"), Messages.lookup("circuits.tooltip.taptransformer"),
					};

					final String semiconductorTips[] = {
						Messages.lookup("circuits.tooltip.diode"), Messages.lookup("circuits.tooltip.zenerdiode"), Messages.lookup("circuits.tooltip.led"), null, Messages.lookup("circuits.tooltip.npntransistor"), Messages.lookup("circuits.tooltip.pnptransistor")
					};

					final String gateTips[] = {
						Messages.lookup("circuits.tooltip.notgate"), Messages.lookup("circuits.tooltip.andgate"), Messages.lookup("circuits.tooltip.orgate"), null, Messages.lookup("circuits.tooltip.norgate"), Messages.lookup("circuits.tooltip.nandgate"), Messages.lookup("circuits.tooltip.xorgate"), null, Messages.lookup("circuits.tooltip.logicin"),
						Messages.lookup("circuits.tooltip.logicout"),
					};

					final String texts[][] = {
						wireTips, sourceTips, deviceTips, semiconductorTips, gateTips, 
					};

					final String wireCommands[] = { 
						"circuit-WireElm", null, "circuit-SwitchElm", "circuit-Switch2Elm", null, "circuit-BulbElm", 
					};

					final String sourceCommands[] = {
						"circuit-ACVoltageElm", "circuit-CurrentElm", null, "circuit-RailElm", "circuit-ACRailElm", null, "circuit-GroundElm", 
					};

					final String deviceCommands[] = { 
						"circuit-PotElm", "circuit-OutputElm", "circuit-GalvanometerElm", null, "circuit-TransformerElm", "circuit-TappedTransformerElm", 
					};

					final String semiconductorCommands[] = { 
						"circuit-DiodeElm", "circuit-ZenerElm", "circuit-LEDElm", null, "circuit-NTransistorElm", "circuit-PTransistorElm"
					};

					final String gateCommands[] = { 
						"circuit-InverterElm", "circuit-AndGateElm", "circuit-OrGateElm", null, "circuit-NorGateElm", "circuit-NandGateElm", "circuit-XorGateElm", null, "circuit-LogicInputElm",
						"circuit-LogicOutputElm",
					};

					final String imagesText[][] ={ 
						wireCommands, sourceCommands, deviceCommands, semiconductorCommands, gateCommands, 
					};

                    // Five null slots meet five groups, in order: slot 3 gets wires and switches,
                    // 5 sources, 8 potentiometer to transformers, 9 diodes and transistors, 10
                    // gates. A sixth null slot would read images[5] and throw
                    // ArrayIndexOutOfBoundsException. With fewer null slots, the remaining groups
                    // are never used.
                    int imgindex = 0;
					for (int i=0; i<circuitButtons.length; i++) { // empty slots get a grouped button built from the next group
                        if (circuitButtons[i] == null) {
                            circuitButtons[i] = new ControlSlider(this, images[imgindex], texts[imgindex], imagesText[imgindex], this);
                            circuitsToolbar.add(circuitButtons[i]);
                            // Only grouped sliders are followed by a separator.
                            circuitsToolbar.addSeparator();
                            imgindex++;
                        }
                        else {
	                        circuitsToolbar.add(circuitButtons[i]);
                        }
					}

                    controlButtons[1] = new ControlButton(this, CircuitSettingsPanel.class, null, Icons.settingsGearSmallIcon);
                    circuitsToolbar.add(controlButtons[1]);

					circuitsToolbar.add(Box.createHorizontalGlue());
					// Relies on the loop above having filled every slot. A null left here would
					// throw NullPointerException.
					for (ControlSlider button : circuitButtons) {						
						button.setActive(false);
					}



				}
                
                // As in the other modes, this value survives only if the mode is unchanged.
                activeTool = 43;
				toolBar = circuitsToolbar;

			break;

			case 0:

				if (dampingToolBar == null) {
					dampingToolBar = new JToolBar();

					dampingToolBar.setBorderPainted(true);
					dampingToolBar.setFloatable(false);	

					// Slots 4 and 8 are left null for the two grouped sliders (body shapes, then
					// joints). Slots 14-16 are added separately after the loop.
					dampingSliders = new ControlSlider[17];

					dampingSliders[0] = new ControlSlider(this, Icons.bodyCircleSvgIcon, Messages.lookup("mechanics.tooltip.disc"), "mechanics-4", this);
					dampingSliders[1] = new ControlSlider(this, Icons.bodyBoxSvgIcon, Messages.lookup("mechanics.tooltip.rectangle"), "mechanics-6", this);
					dampingSliders[2] = new ControlSlider(this, Icons.bodyWallSvgIcon, Messages.lookup("mechanics.tooltip.plane"), "mechanics-9", this);
					dampingSliders[3] = new ControlSlider(this, Icons.bodyPolygonSvgIcon, Messages.lookup("mechanics.tooltip.polygon"), "mechanics-10", this);

					dampingSliders[5] = new ControlSlider(this, Icons.jointSpringSvgIcon, Messages.lookup("mechanics.tooltip.springj"), "mechanics-13", this);
					dampingSliders[6] = new ControlSlider(this, Icons.jointDistanceSvgIcon, Messages.lookup("mechanics.tooltip.distancej"), "mechanics-11", this);
					dampingSliders[7] = new ControlSlider(this, Icons.jointRevoluteSvgIcon, Messages.lookup("mechanics.tooltip.revolutej"), "mechanics-12", this);

					dampingSliders[9] = new ControlSlider(this, Icons.toolsFbdSvgIcon, Messages.lookup("mechanics.tooltip.fbd"), "mechanics-3", this);
					dampingSliders[10] = new ControlSlider(this, Icons.toolsGraphSvgIcon, Messages.lookup("mechanics.tooltip.graph"), "mechanics-2", this);
					dampingSliders[11] = new ControlSlider(this, Icons.toolsCameraSvgIcon, Messages.lookup("mechanics.tooltip.camera"), "mechanics-1", this);
					dampingSliders[12] = new ControlSlider(this, Icons.toolsTracerSvgIcon, Messages.lookup("mechanics.tooltip.tracer"), "mechanics-20", this);
					dampingSliders[13] = new ControlSlider(this, Icons.toolsTimerSvgIcon, Messages.lookup("mechanics.tooltip.timer"), "add_widget-timer", this);
					dampingSliders[14] = new ControlSlider(this, Icons.toolsGravitySvgIcon, Messages.lookup("mechanics.tooltip.gravity"), "mechanics-37", this);
					dampingSliders[15] = new ControlSlider(this, Icons.toolsForceSvgIcon, Messages.lookup("mechanics.tooltip.force"), "mechanics-18", this);
					dampingSliders[16] = new ControlSlider(this, Icons.toolsImpulseSvgIcon, Messages.lookup("mechanics.tooltip.impulse"), "mechanics-19", this);

					final ImageIcon bodyShapes[] = {
						Icons.bodyRingSvgIcon,
						Icons.bodyEllipseSvgIcon,
						Icons.bodySliceSvgIcon,
						Icons.bodyCapsuleSvgIcon,
						Icons.bodyGearSvgIcon,
						null,
						Icons.bodyCurveSvgIcon,
						Icons.bodyChainSvgIcon,
						null,				
						Icons.bodyTextSvgIcon,
						Icons.bodyUnionSvgIcon,
						Icons.geometryInsertImage2PointsIcon
					};

					final ImageIcon joints[] = {
						Icons.jointPulleySvgIcon,
						Icons.jointRopeSvgIcon,
						null,
						Icons.jointPrismaticSvgIcon,
						Icons.jointWheelSvgIcon,
						null,
						Icons.jointWeldSvgIcon,
					};

					final ImageIcon actions[][] = {
						bodyShapes,
						joints
					};

					final String bodyShapes_json[] = {
						Messages.lookup("mechanics.tooltip.ring"), Messages.lookup("mechanics.tooltip.oval"), Messages.lookup("mechanics.tooltip.slice"), Messages.lookup("mechanics.tooltip.capsule"), Messages.lookup("mechanics.tooltip.gear"), null, Messages.lookup("mechanics.tooltip.curvepoints"), Messages.lookup("shape.name.chain"), null, Messages.lookup("mechanics.tooltip.bodytext"), Messages.lookup("mechanics.tooltip.cag"), Messages.lookup("mechanics.tooltip.bodyimage")
					};

					final String bodies_json_act[] = {
						"mechanics-5", "mechanics-24", "mechanics-23", "mechanics-30", "mechanics-8", null, "mechanics-26", "mechanics-16", null, "mechanics-21", "mechanics-22", "addimagebody" 
					};

					final String bodies3_json[] = {
						Messages.lookup("mechanics.tooltip.pulleyj"), Messages.lookup("mechanics.tooltip.ropej"), null, Messages.lookup("mechanics.tooltip.prismaticj"), Messages.lookup("mechanics.tooltip.wheelj"), null, Messages.lookup("mechanics.tooltip.weldj")
					};

					final String bodies3_json_act[] = {
						"mechanics-17", "mechanics-14", null, "mechanics-15", "mechanics-27", null, "mechanics-25"
					};

					final String texts[][] = {
						bodyShapes_json, bodies3_json,
					};

					final String commands[][] = {
						bodies_json_act, bodies3_json_act,
					};

					int imgindex = 0;
					// The bound is 17 - 3 = 14, so indices 0-13 are visited. Null slots 4 and 8
					// take actions[0] and actions[1]. Slots 14, 15 and 16 are left to the adds
					// after the loop.
					for (int i = 0; i < dampingSliders.length - 3; i++) { // empty slots get a grouped button built from the next group
						if (dampingSliders[i] == null) {
							dampingSliders[i] = new ControlSlider(this, actions[imgindex], texts[imgindex], commands[imgindex], this);
							dampingToolBar.add(dampingSliders[i]);
							dampingToolBar.addSeparator();
							imgindex++;
						}
						else {
							dampingToolBar.add(dampingSliders[i]);
						}
						
					}

					// An extra separator sets gravity, force and impulse apart from the tools
					// before them.
					dampingToolBar.addSeparator();
					dampingToolBar.add(dampingSliders[14]);

					dampingToolBar.add(dampingSliders[15]);

					dampingToolBar.add(dampingSliders[16]);

					dampingToolBar.add(Box.createHorizontalGlue());
					// All 17 slots are filled by this point, so no null reaches setActive.
					for (ControlSlider button : dampingSliders) {						
						button.setActive(false);
					}
				}

                // Mechanics has no default tool; activeTool is -1 for this mode.
                activeTool = -1;
				toolBar = dampingToolBar;
			break;
		}

		// Replace toolbar
		if (activeToolBarMode != mode) {
			// Runs only on a real mode change. Button state for the mode already shown is left
			// alone.
			for (int i=0; i<modeButtons.length; i++) {
				modeButtons[i].setSelected(mode == i);
			}
            // Applied after the case body ran, so on a mode change activeTool is -1 before
            // resetTool is called, whatever the case assigned.
            activeTool = -1;
			// Called while activeToolBarMode still holds the old mode and contentPanel still holds
			// the old toolbar.
			resetTool();

			// When no mode was shown before (-1), contentPanel is not cleared, so whatever it
			// already holds stays, and the new toolbar is added beside it.
			if (activeToolBarMode >= 0) {
				contentPanel.removeAll();
			}
			// Updated before the add, so a mode with no toolbar still records the change and a
			// repeated call returns early or skips this block.
			activeToolBarMode = mode;
			// Null for modes without a case. The panel is then left empty.
			if (toolBar != null) {
				contentPanel.add(toolBar);
			}
		}

		// Info mode and its toggle are cancelled on every call, whether or not the
		// mode changed.
		if (infoMode ||  infoToggle.isSelected()) {
			infoMode = false;
			infoToggle.setSelected(false);
		}

		// Swing needs revalidate after children are added or removed so the layout is recomputed.
		// repaint then redraws the area the removed toolbar occupied.
		contentPanel.revalidate();
		contentPanel.repaint();
	}

	protected void setUpFileDrop() {
		keyboardHandler.releaseAll();
		gestureListener.reset();
		gestureListener.configure(instance);
		new FileDropTarget(glCanvas, new FileDropTarget.Listener() {
			@Override
			public void filesDropped(File[] files) {
				openDroppedFiles(files);
			}
		});
		setFocusable(true);
	}	

	public void windowActivated(WindowEvent e) {
		animator.resume();
		// Restarting the timestamp here means the next frame measures elapsed time from
		// activation, not from before the window lost focus.
		frameTimestamp = System.nanoTime();
	}

	public void windowDeactivated(WindowEvent arg0) {
		Window oppositeWindow = arg0.getOppositeWindow();
		// A null opposite window means focus left the application entirely, so the overlay is
		// hidden.
		if (oppositeWindow == null && overlayWindow != null) {
			if (overlayWindow.isVisible()) {
				overlayWindow.setVisible(false);
			}
		}
		if (controlButtons != null) {
			for (ControlButton button : controlButtons) {
				if (button != null) {
					button.hide();
				}
			}
		}

		if (oppositeWindow instanceof JDialog) {
			// Always-on-top and modeless dialogs leave the GUI, notifications and animation
			// untouched.
			if (oppositeWindow != null && oppositeWindow.isAlwaysOnTop()) {
				return;
			}

			JDialog dialog = (JDialog) oppositeWindow;
			if (dialog.getModalityType() == Dialog.ModalityType.MODELESS) { return; }
			// Only the save dialog or a dialog titled like the open dialog closes the GUI and
			// dismisses notifications; the animator pauses only while the paused setting is on.
			if (dialog instanceof SaveSimulationDialog ||
					dialog.getTitle().equals(Messages.lookup("dialog.open.title"))) {
				 
				GuiManager.getGui().closeup();
				NotificationManager.getInstance().dismissAll();
				if (AppSettings.paused && animator.isAnimating()) {
					animator.pause();
				}
			}
		}
	}

	public void windowClosed(WindowEvent e) {
		
		System.runFinalization();
		System.exit(0);
	}

	public void windowClosing(WindowEvent e) {
		if (UserInput.showConfirmDialog(Messages.lookup("dialog.exit.text"),
				Messages.lookup("dialog.exit.title"), 1, 3) == 0) {
			
			animator.stop();
			saveConfig();
			SoundManager.dispose();
			new Thread(new Runnable() {
				public void run() {
					instance.dispose();
					System.exit(0);
				}
			}).start();
			System.exit(0);
		}
		
	}

	public void windowDeiconified(WindowEvent e) {
		animator.resume();
		frameTimestamp = System.nanoTime();
		// Key and gesture state is cleared so no input stays pressed from before the window was
		// minimized.
		keyboardHandler.releaseAll();		
		gestureListener.reset();
		refreshView();
	}

	public void windowIconified(WindowEvent e) {
		if (AppSettings.paused) {
			animator.pause();
		}
		if (controlButtons != null) {
			for (ControlButton button : controlButtons) {
				if (button != null) {
					button.hide();
				}
			}
		}
		NotificationManager.getInstance().dismissAll();
	}

	public void windowOpened(WindowEvent e) {
		animator.start();
		requestFocusInWindow();	
	}

	/**
	 * The first simulation file among the dropped files is opened; every dropped file is then also
	 * tried as an image, sound or text resource.
	 */
	private void openDroppedFiles(File[] list) {
		if (list.length == 0) { return; }

		File f = null;
		for (File file : list) {
			if (FileUtilities.isSimulationFile(file.getPath())) {
				if (f == null) {
					f = file;
					// The name list is reset only once a simulation file is found, so a drop
					// without one keeps the previous list.
					loadedNames.clear();
				}
				loadedNames.add(file.getPath());
			}
		}

		if (f != null) {
			try {
				instance.openSimulationFile(f , false);
				instance.statusBar.showMessage("", false);
			} catch (Exception e2) {
				e2.printStackTrace();
				instance.statusBar.showMessage(Messages.lookup("dialog.open.error.title") + " : " + e2.getMessage(), true);
				LoggingSetup.logError(e2);
			}
		}

		// A single simulation file leaves the list empty; it is kept only when several were
		// dropped.
		if (loadedNames.size() == 1) {
			loadedNames.clear();
		}

		boolean atLeastOneAdded = false;
		for (File file : list) {
			if (!file.exists()) { continue; }
			if (file.isFile()) {
				if (FileUtilities.isImageFile(file.getPath())) {
					// An image already loaded as a texture is not added again.
					if (TextureManager.getTexture(file.getPath()) != null) { continue; }

					BufferedImage image = null;
					try {
						image = ImageIO.read(file);
						// ImageIO returns null when it has no reader, so tga and svg files are
						// loaded by extension; anything still unreadable is skipped.
						if (image == null) {
							if (file.getName().endsWith("tga")) {
								image = ImageUtilities.loadTga(file);
							}
							if (file.getName().endsWith("svg")) {
								image = ImageUtilities.renderSvg(file);
							}
							if (image == null) {
								continue;
							}
						}
						
						TextureResource resource = new TextureResource(file, image.getWidth(), image.getHeight());						
						Brush brush = new Brush(new TextureRegion(resource));
						brush.setName(FileUtilities.fileNameWithExtension(file.getName()));
						// The name taken from the file is made unique against the existing brushes
						// before registering.
						brush.setName(BrushRegistry.uniqueName(brush.getName(), brush));
						BrushRegistry.addBrush(brush);						
						image.flush();
						atLeastOneAdded = true;
					} catch (IOException e1) {
						LoggingSetup.logError(e1);
					}					
				} else if (FileUtilities.isAudioFile(file.getPath())) {
					Audio sound = SoundManager.createNewSound(file);
					// Sounds without a positive duration are not added.
					if (sound != null && !(sound.getDuration() <= 0)) {
						sound.setName(SoundManager.getNewSoundName(FileUtilities.fileNameWithoutExtension(file.getName()), sound));
						SoundManager.addSound(sound);
						atLeastOneAdded = true;
					}
				} else if (FileUtilities.isTextFile(file.getPath()) && file.isFile() && file.exists()) {
					FileResource f1 = new FileResource(file);
					f1.setName(FilesManager.getNewFileName(FileUtilities.fileNameWithExtension(file.getName()), f1));
					FilesManager.addFile(f1);
					atLeastOneAdded = true;
				}
			}
		}

		// The side panel is reloaded once, and only if something was added.
		if (atLeastOneAdded) {
			texturesPending = true;
			sidePanel.setSimulation(simulation);
		}
	}

	/**
	 * Runs the command later on the Swing event thread, so it is never handled before this method
	 * returns.
	 */
	public void fireCommand(final String command, final boolean shouldRefresh) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				 
				ActionEvent event = new ActionEvent(this, 0, command);
				
				// Commands ending in "Elm" go to the circuit action instead of this frame.
				if (command.endsWith("Elm")) {
					 
					activeTool = 43;
					addCircuitAction.actionPerformed(event);					 
				} else {
					instance.actionPerformed(event);
				}
				if (debugMode) {
					System.out.println("Command Fired " + command);
				}
				if (shouldRefresh) {
					refreshView();
				}
				// Tool commands set toolSelected and reset input state.
				if (command.startsWith("tool")) {					 
					toolSelected = true;
					keyboardHandler.releaseAll();
					gestureListener.reset();
				}
				keyboardHandler.releaseAll();
			}
		});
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
        if (id.startsWith("mechanics-")) {
            // toolSelected is cleared around resetTool and set again afterwards, so the tool
            // branch later sees it as true and shows its tool notification.
            toolSelected = false;
            resetTool();
            toolSelected = true;
            // The "mechanics-" prefix becomes "tool-" and is not returned from, so the id falls
            // through to the tool branch further down. For example, "mechanics-12" becomes
            // "tool-12" and activates tool 12.
            id = id.replace("mechanics", "tool");
            //safe cast
            if (event.getSource() != null && event.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event.getSource();
                source.setSelected(true);
                setIcon(source.getIcon(), null);
            }

        } else if (id.startsWith("optics-")) {
            toolSelected = false;
            resetTool();
            activeTool = 41;
            //safe cast
            if (event.getSource() != null && event.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event.getSource();
                source.setSelected(true);
                setIcon(source.getIcon(), null);
            }
            // The optics, circuit and geom branches return here and never reach the command chain
            // or GuiManager.updateState at the end, so each must clear actionBusy itself.
            addShapeAction.actionPerformed(event);
            toolSelected = true;
            actionBusy = false;
            return;


        } else if (id.startsWith("circuit-")) {
            toolSelected = false;
            resetTool();
            activeTool = 43;
            ActionEvent event2 = new ActionEvent(event.getSource(), 1, id.substring(8));
            //safe cast
            if (event2.getSource() != null && event2.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event2.getSource();
                source.setSelected(true);
                setIcon(source.getIcon(), null);
            }
            addCircuitAction.actionPerformed(event2);
            toolSelected = true;
            actionBusy = false;
            return;
        } else if (id.startsWith("geom-")) {
            toolSelected = false;
            resetTool();
            activeTool = 41;
            // The five-character "geom-" prefix is stripped, so the shape action sees only the
            // shape key. "circuit-" is eight characters and is stripped the same way for the
            // circuit action. The "optics-" event is passed on unchanged.
            ActionEvent event2 = new ActionEvent(event.getSource(), 3, id.substring(5));
            //safe cast
            if (event2.getSource() != null && event2.getSource() instanceof JToggleButton) {
                JToggleButton source = (JToggleButton) event2.getSource();
                source.setSelected(true);
                setIcon(source.getIcon(), null);
            }
            addShapeAction.actionPerformed(event2);
            toolSelected = true;
            actionBusy = false;
            return;
        }
        if (id.startsWith("tool")) {
            toolSelected = true;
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
                    resetTool();
                    jointSelection.select(joint);
                }
            } else if (source instanceof SimphyBody) {
                SimphyBody body = (SimphyBody) source;
                if (simulation.getWorld().containsBody(body)) {
                    propertyTable.setSelectedBody(body);
                    resetTool();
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
            simulation.getWorld().addBody(anchorBody);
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
            resetTool();
            refreshView();
        } else if ("edit-world".equals(id)) {
            texturesPending = true;

        } else if ("clear-all_pop".equals(id)) {
            sidePanel.confirmClearAll();
            texturesPending = true;
        } else if ("editworld_pop".equals(id)) {
            sidePanel.editWorld();

        } else if ("editsettings".equals(id)) {
            sidePanel.editSettings();

        } else if ("remove-widget".equals(id)) {
            if (propertyTable.getSelectedObject() != null) {
                propertyTable.setSelectedBody(null);
            }
        } else if ("remove-body".equals(id)) {
            // This id must arrive as a BodyEvent, and remove-joint as a JointEvent, or the cast
            // throws.
            markBodyRemoved(((BodyEvent) event).getBody());
        } else if ("remove-joint".equals(id)) {
            Joint joint = ((JointEvent) event).getJoint();
            // A joint that was not added dynamically and is removed through WorldManager is
            // removed from the world here, and the handler returns early. Any other joint only
            // clears the selection when it is the selected one.
            if (!joint.isDynamicallyAdded() && (event.getSource() instanceof WorldManager)) {
                markJointRemoved(joint);
                actionBusy = false;
                return;
            }
            if (joint == jointSelection.getSelected())
                resetTool();
        } else if (id.contains("animation")) {
            texturesPending = true;
        }

        // commands
        // File menu handle
        if ("new".equals(id)) { // New
            // Ask user choice
            if (UserInput.confirm(Messages.lookup("dialog.new.text"), Messages.lookup("dialog.new.title"), 1, 3) == 0) {
                simulationOpener.setProgress(0.0, null);
                loadedNames.clear();
                title = null;
                simulation = new WorldSimulation();
                ScriptManager.importVariables = false;
                // The speed factor depends only on the license ordinal: 2 above ordinal 3,
                // otherwise 0.
                simulation.speedFactor = (Version.license.ordinal() > 3) ? 2 : 0;
                applySimulation(simulation, true);
                applyColorTheme(AppSettings.darkTheme);
                propertyTable.setSelectedBody(null);
                // indicate to the gc that it can do a full collection
                System.gc();
                screenshot = null;
            }
        } else if ("save".equals(id)) { // Save
            screenshotReady = false;
            // License ordinals below 2 cannot save, save-as or open the script editor. They get
            // the upgrade notice instead, and the busy flag is cleared before returning.
            if (Version.license.ordinal() < 2) {
                showTrialDialog();
                actionBusy = false;
                return;
            }
            boolean paused = this.simulationPaused;
            if (!paused)
                this.simulationPaused = true;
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
                this.simulationPaused = false;
        } else if ("saveas".equals(id)) { // Save As
            if (Version.license.ordinal() < 2) {
                showTrialDialog();
                actionBusy = false;
                return;
            }
            boolean paused = this.simulationPaused;
            try {
                saveSimulationAs();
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
            boolean paused = this.simulationPaused;
            try {
                openScenes();
                resetTool();
            } catch (Exception ex) {
                ConfigDialog.showError(this, Messages.lookup("dialog.open.error.title"),
                        Messages.lookup("dialog.open.error.text"), ex);
            } finally {
                texturesPending = true;
                // The gravity toggle is resynced from whatever world is loaded, even after a
                // failed open.
                customGravityToggle.setSelected(!simulation.world.getGravity().isZero());
                if (!paused)
                    requestPause(false);
            }
        } else if ("import".equals(id)) { // Import
            boolean paused = this.simulationPaused;
            // Import pauses a running simulation first, and the finally block resumes it whether
            // or not the import succeeded.
            if(!paused)requestPause(true);
            try {
            	importScene();
                texturesPending = true;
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
            if (UserInput.confirm(Messages.lookup("dialog.exit.text"), Messages.lookup("dialog.exit.title"), 1, 3) == 0) {
                // Settings are saved before the frame is disposed and the process exits.
                this.saveConfig();
                this.dispose();
                System.exit(0);
            }
        }

        // Simulation controls
        else if ("start".equals(id)) {
            if (isPaused()) {
                resetTool();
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
                this.resetTool();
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
                    exportMenu.setEnabled(true);
                }
                addBodyButton.setEnabled(true);
                openButton.setEnabled(true);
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
                this.sidePanel.setSimulation(simulation);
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
                            openSimulationFile(sim, true);
                        } catch (Exception e1) {
                            simulationOpener.setLoadingVisible(false);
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
            Class chosenController = ForceController.class;
            if (id.equals("applyforce")) {
                chosenController = ForceController.class;
            } else if (id.equals("applytorque")) {
                chosenController = TorqueController.class;
            } else if (id.equals("applyvelocity")) {
                chosenController = VelocityController.class;
            } else if (id.equals("applyacceleration")) {
                chosenController = AccelerationController.class;
            } else if (id.equals("applyposition")) {
                chosenController = PositionController.class;
            } else if (id.equals("applyangvel")) {
                chosenController = AngVelocityController.class;
            } else if (id.equals("applyangle")) {
                chosenController = AngleController.class;
            } else if (id.equals("applyproperty")) {
                chosenController = PropertyController.class;
            } else if (id.equals("applytoggles")) {
                chosenController = TogglePropertiesController.class;
            } else if (id.equals("applypath")) {
                chosenController = PathController.class;
            }

            final Class controllerClass = chosenController;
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

            pasteSelection();
        } else if ("flip-horizontally".equals(id)) {
        	mirrorSelection(false, true);
        } else if ("flip-vertically".equals(id)) {
        	mirrorSelection(true, false);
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
            propertyTable.setSelectedObject(null);
            activeWidget = null;

        } else if ("widget-added".equals(id) || "add-widget".equals(id)) {
            
        } else if ("add-slider".equals(id)) {
            boolean paused = this.simulationPaused;
            if (!paused)
                this.applyPauseState(true, false);
            this.resetTool();
            if (!paused)
                this.applyPauseState(false, false);
        } else if ("add-text".equals(id)) {


        } else if (id.startsWith("add_widget-")) {
            String type = id.substring("add_widget-".length());
            Object widget = GuiManager.addNewWidget(null, type, false);
            if (widget != null) {
                GuiManager.reValidateGui();
                Vector2 start = worldToScreen(copyAnchor);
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
                refreshView();
            }
        } else if ("addimagebody".equals(id)) {
            boolean paused = this.simulationPaused;
            // A running simulation is paused while the modal image dialog is open, and resumed
            // afterwards.
            if (!paused)
                this.applyPauseState(true, false);
            this.resetTool();
            SimphyBody body = ImageBodyDialog.showDialog(this, simulation);
            if (!paused)
                this.applyPauseState(false, false);
            if (body != null) {
                refreshView();
                // The new image body is placed at the world point under the canvas centre.
                body.setPosition(screenToWorld(new Vector2(this.canvasSize.getWidth() / 2, this.canvasSize.getHeight() / 2)));
                body.setName("ImageBody");
                body.setMassData(MassType.NORMAL);
                markBodyAdded(body);
            }
            texturesPending = true;
        } else if ("addanimation".equals(id)) {
            sidePanel.editAnimation(null);
            texturesPending = true;

        } else if ("update-textures".equals(id)) {
            texturesPending = true;

        } else if ("update-gui".equals(id)) {
            fontsPending = true;

        } else if ("addsound".equals(id)) {
            if (!this.simulationPaused)
                this.applyPauseState(true, false);
            this.resetTool();
            // The dialog registers the sound it returns; the side panel is reloaded as after a drop.
            if (SoundDialog.showSoundDialog(this, null) != null) {
                texturesPending = true;
                sidePanel.setSimulation(simulation);
            }

        } else if ("delete".equals(id)) {
            deleteSelection();
        } else if ("editfixture".equals(id)) {
            openFixtureDialog();
        } else if ("editbody".equals(id)) {
            openBodyProperties();
        } else if ("quickedit".equals(id)) {
            if (bodyPicker.getSelected() != null) {
                GuiManager.addQuickEditWidget(bodyPicker.getSelected());
            } else if (jointSelection.getSelected() != null) {
                GuiManager.addQuickEditWidget(jointSelection.getSelected());
            }
        } else if ("editjoint".equals(id)) {
            openJointProperties();
        } else if ("removejoint".equals(id)) {
            if (jointSelection.getSelected() != null) {
                markJointRemoved(jointSelection.getSelected());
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
                refreshView();
            }else if (jointSelection.getSelected() != null) {
                GuiManager.addGraphWidget(jointSelection.getSelected());
            }
        } else if (id.startsWith("liquify")) {
            addParticles(id, null);
        } else if ("calculator".equals(id)) {
            GuiManager.addRemoveFuncPlotterWidget(calculatorToggle.isSelected());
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
            fontsPending = true;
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
                item.setSelected(mode == 4 ? !item.isSelected() : !GuiManager.isToolBarShown(mode));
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
        		showTrialDialog();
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
            // IS_MAC is true on macOS, where the frame is also repacked and the canvas
            // revalidated after toggling the tree.
            if (IS_MAC) {
                this.pack();
                this.glCanvas.revalidate();
            }
            this.revalidate();

        } else if ("reset-simphy".equals(id)) {
            if (UserInput.confirm(Messages.lookup("dialog.reset.text"),
                    Messages.lookup("dialog.reset.title"), 1, 3) == 0)
                resetSimulation();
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
                        setIcon(Icons.pencilIcon, "Drag and draw to write with pencil");
                        break;
                    }
                    case 1: {
                        setIcon(Icons.brushIcon, "Drag and draw to write with brush");
                        break;
                    }
                    case 2: {
                        setIcon(Icons.eraserIcon, "Drag or Click over the drawings to erase");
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

            drawDrag.end(glCanvas);
            bodyDrag.end(glCanvas);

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
            // read before resetTool, and then written back after it, so clearing the
            // selection does not lose whether the user switched the tool on or off.
            if (continuetoolbar) {
                activeTool = -1;
                toolSelected = false;
                if (macro == 40) {
                    boolean use = penToggle.isSelected();
                    resetTool();
                    macro = (use) ? 40 : -1;
                    showToolBar(macro);
                    penToggle.setSelected(use);
                } else if (macro == 0) {
                    boolean use = deleteToggle.isSelected();
                    resetTool();
                    macro = (use) ? 0 : -1;
                    deleteToggle.setSelected(use);
                } else if (id == "tool-info") {
                    boolean use = infoToggle.isSelected();
                    resetTool();
                    infoMode = use;
                    infoToggle.setSelected(use);
                } else if (macro == 35) {
                    boolean use = editBodyToggle.isSelected();
                    resetTool();
                    macro = (use) ? 35 : -1;
                    editBodyToggle.setSelected(use);
                }
                toolSelected = true;
            } else {
                resetTool();
                activeTool = macro;
                showToolBar(macro);

                // The hint notification appears only for a real tool, and only when the command
                // came through a path that set toolSelected. The message key is built from the
                // tool number, for example "toolbar.info.tglEditBody36".
                if (macro != -1 && toolSelected) {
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
            draftBody = null;
            draftJoint = null;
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
                setIcon(((AbstractButton) event.getSource()).getIcon(), null);
            fixtureSelection.deselect();
        } else if (id.startsWith("CAG")) {
            // Ids have the form "CAGn", with n from 0 to 3, matching the four cagButtons. Exactly
            // one stays selected.
            cagOperation = Integer.parseInt(id.substring(3));
            for (int a = 0; a < 4; a++) {
                cagButtons[a].setSelected(false);
            }
            cagButtons[cagOperation].setSelected(true);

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
            fitSceneToBodies();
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
                        drawDrag.end(this);
                        this.curvePoints = (Vector2[]) points.toArray(new Vector2[]{});
                        this.handleEditing = true;
                        draftBody = createStrokeBody(curvePoints);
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
                    instance.saveConfig();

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
                        // license as it was, and the user is told the server's answer.
                        JsonObject responseText = ServerClient.fetchJson(urlString);
                        if (responseText.getInt("responsecode", -1) == 200
                                && "success".equalsIgnoreCase(responseText.getString("result", null))) {
                            Version.license = Version.LicenseType.FREE;
                            Version.userName = null;
                            JOptionPane.showMessageDialog(this, "<html>License key is successfully deactivated on this machine ! </html>");
                            instance.saveConfig();
                        } else {
                            JOptionPane.showMessageDialog(this, responseText.getString("message", Messages.lookup("license.server.cant")), Messages.lookup("dialog.deactivate.title"), JOptionPane.ERROR_MESSAGE);
                        }
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(this, Messages.lookup("license.server.cant"), Messages.lookup("dialog.deactivate.title"), JOptionPane.ERROR_MESSAGE);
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
        	addSnapshotEntry(false);

        } else if ("snapshotClearAll".equals(id)) {
            if (UserInput.confirm(Messages.lookup("dialog.snapshot.clear.text"),
                    Messages.lookup("dialog.snapshot.clear.title"), 1, 3) == 0)
                clearRecentMenu();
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
                    resetTool();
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
                    refreshView();
                    fontsPending = true;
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
                    openSimulationFile(new File(id.substring("open+".length())), false);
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
                        // The resource is copied to a temporary file because openSimulationFile takes
                        // a File. The copy is removed when the JVM exits.
                        File tempFile = File.createTempFile("pre_test+", "suf");
                        FileOutputStream fout = new FileOutputStream(tempFile);
                        FileUtilities.copyFile(inputStream, fout);
                        inputStream.close();
                        fout.close();
                        tempFile.deleteOnExit();
                        openSimulationFile(tempFile, true);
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


            // language, saved with the settings and used from the next start
        } else if (id.startsWith("lang")) {
            AppSettings.language = id.replace("lang_", "");

        }
        // Every command that was not returned from early reaches here, including unknown ids, so
        // the GUI can update its state.
        GuiManager.updateState(id);
        actionBusy = false;
    }

    @Override
    public void actionPerformed(ActionEvent ae) {
        // The repaint timer is one-shot. It is stopped and dropped before the animator resumes,
        // and the event is not passed on as an action command.
        if (ae.getSource() == repaintTimer) {
            repaintTimer.stop();
            repaintTimer  = null;
            animator.resume();
            return;
        }
        String actionCommand = ae.getActionCommand();
        try {
            handleAction(ae, actionCommand);
        } catch (Exception exception) {
            exception.printStackTrace();
            actionBusy = false;
        }
    }

    private void clearState() {

    }

    /**
     * The order of steps matters. PIXEL_SCALE_FACTOR has to be set before any font size is
     * computed from it. The text renderers have to exist before updateFonts compares against them.
     * The GUI viewport has to be set before GuiManager.initGL.
     */
    @Override
    public void init(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        
        // Hi-dpi screens introduce an unexpected scaling that must be
        // compensated for.
        RenderUtilities.PIXEL_SCALE_FACTOR = (float) ((Graphics2D) getGraphics()).getTransform().getScaleX();
        if (RenderUtilities.PIXEL_SCALE_FACTOR == 1)
            RenderUtilities.PIXEL_SCALE_FACTOR = drawable.getSurfaceWidth() / glCanvas.getWidth();

        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity();
        // coordinate system origin at the center
        gl.glOrtho(-400, 400, -300, 300, 0, 1);
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        
        gl.glClearColor(1f, 1f, 1f, 1f);
        
        // Check if stencil buffering is supported. Disable grid if not.
        int[] temp = new int[1];
        // The grid needs a stencil buffer, so a context with zero stencil bits switches the grid
        // setting off.
        gl.glGetIntegerv(GL2.GL_STENCIL_BITS, temp, 0);
        if (temp[0] <= 0)
            AppSettings.setShowGrid(false);
        gl.glClearStencil(0);
   
        gl.glDepthMask(false);
        gl.glDisable(GL.GL_DEPTH_TEST); 
        gl.glDisable(GL2.GL_LIGHTING); 
        gl.glDisable(GL.GL_CULL_FACE);
        gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);        
        
        gl.glDisable(GL.GL_MULTISAMPLE);
        gl.glEnable(GL2.GL_LINE_SMOOTH);

        gl.glTexEnvf(GL2.GL_TEXTURE_ENV, GL2.GL_TEXTURE_ENV_MODE, GL2.GL_MODULATE);
        gl.setSwapInterval(1);
        
        IconFont.updateFontSize();

        boolean useDistanceField = AppSettings.isShowContacts();
        // With fontSize 12 and a scale factor of 2, this gives normal 24, small 19 (24 × 0.8
        // truncated), large 38 (24 × 3 / 2 + 2), bold 24 and italic 24.
        int fontSize = (int) (RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize);
        // Create text renderers
        AppSettings.fontName="Dialog";
        RenderUtilities.normalTextRenderer = new FontResource("default-normal", 
                new Font(AppSettings.fontName, Font.PLAIN, fontSize), useDistanceField);
        RenderUtilities.smallTextRenderer = new FontResource("default-small", 
                new Font(AppSettings.fontName, Font.PLAIN, (int) (fontSize * 0.8)), useDistanceField);
        RenderUtilities.largeTextRenderer = new FontResource("default-large", 
                new Font(AppSettings.fontName, Font.BOLD, fontSize * 3 / 2 + 2), useDistanceField);
        RenderUtilities.boldTextRenderer = new FontResource("default-bold", 
                new Font(AppSettings.fontName, Font.BOLD, fontSize), useDistanceField);
        RenderUtilities.italicTextRenderer = new FontResource("default-italic", 
                new Font(AppSettings.fontName, Font.ITALIC, fontSize), useDistanceField);
        IconFont.updateFontSize();

        RenderUtilities.initialize(gl);
        RenderUtilities.iconFontRenderer = new FontResource("icon-font", IconFont.font, true);
                        
        // Set initial state.
        fontsPending = true;
        texturesPending = true;
        
        BrushRegistry.loadAtlas(gl);
         
        GuiManager.setViewPort(drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        updateFonts(gl);
        loadTextures(gl);
        
        GuiManager.initGL(gl);
        
        GuiManager.setSimulation(simulation);

        // Fonts and textures are loaded a second time once the simulation has been handed to the
        // GUI, because both reload calls take the simulation as an argument.
        updateFonts(gl);
        loadTextures(gl);
        initGuiState();
                
        worldCanvas.createContext(gl, drawable.getSurfaceWidth(), drawable.getSurfaceHeight());
        readBufferUtil = new AWTGLReadBufferUtil(gl.getGLProfile(), true);
    }

    @Override
    public void display(GLAutoDrawable drawable) {
        GL2 gl = drawable.getGL().getGL2();
        // Line width follows the pixel scale, so one logical pixel stays one logical pixel on
        // scaled displays.
        RenderUtilities.setLineWidth(gl, RenderUtilities.PIXEL_SCALE_FACTOR);
        if (AppSettings.isShowJoints())
            gl.setSwapInterval (1);
        else
            gl.setSwapInterval (0);
        // glClear only clears stencil bits that the stencil write mask allows, so the mask is
        // opened before the clear.
        gl.glStencilMask(0xFF); // Allow clearing of stencil buffer
        gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);        
        
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        // Hide the loading indicator once loading is complete.
        if (simulationOpener.isLoadingVisible() && simulationOpener.getProgress() > 99.0) {
            simulationOpener.setLoadingVisible(false);
            GuiManager.reValidateGui();
            if (title != null)
                refreshView();
        }
        
        if (texturesPending) {
            loadTextures(gl);
        }
        if (fontsPending) {
            updateFonts(gl);
        }
        
        // guiRecompilePending acts as a one-shot trigger for a GUI render plus a script recompile,
        // and it is cleared as soon as both have run.
        if (guiRecompilePending) {
            GuiManager.render(gl);
            ScriptManager.recompileScript();
            guiRecompilePending = false;
        }
        // While the loading overlay is visible, only the scene is drawn. Input, physics and sound
        // are all skipped.
        if (simulationOpener.isLoadingVisible()) {

            renderScene(gl);
            return;
        }
        try {
            processInput();
        } catch (Exception e) {
            e.printStackTrace();
            LoggingSetup.logException(e);
            actionBusy = false;
        }
        
        updateSimulation();
        renderScene(gl);     
       
        SoundManager.update();
    }

    @Override
    public void dispose(GLAutoDrawable drawable) {
        worldCanvas.getContext().destroy(drawable.getGL().getGL2());
        GuiManager.getGui().dispose(drawable.getGL().getGL2());
        SoundManager.dispose();
    }

    @Override
    public void reshape(GLAutoDrawable drawable,
                        int x,
                        int y,
                        int canvasWidth,
                        int canvasHeight) {
        
        // An unchanged size returns at once, so canvasSize must already be non-null when the first
        // reshape arrives.
        if (canvasWidth == canvasSize.width && canvasHeight == canvasSize.height) return;
        
        RenderUtilities.PIXEL_SCALE_FACTOR = (float) drawable.getSurfaceWidth() / glCanvas.getWidth();
        RenderUtilities.METER_TO_PIXEL = 100f;
        canvasSize = new Dimension(canvasWidth, canvasHeight);
        RenderUtilities.canvasHeight = canvasHeight;
        RenderUtilities.canvasWidth = canvasWidth;
        GL2 gl = drawable.getGL().getGL2();
        gl.glMatrixMode(GL2.GL_PROJECTION);
        gl.glLoadIdentity(); 
        // The origin sits at the canvas centre with one unit per pixel, so a 1024 by 768 canvas
        // spans -512..512 by -384..384.
        gl.glOrtho(-canvasWidth / 2.0, canvasWidth / 2.0, -canvasHeight / 2.0, canvasHeight / 2.0, 0, 1);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glLoadIdentity();
        RenderUtilities.resize(gl, canvasWidth, canvasHeight);
     
        GuiManager.setViewPort(canvasWidth, canvasHeight);
        // The world canvas is resized only once canvasReady is set.
        if (canvasReady && worldCanvas != null) {
            worldCanvas.handleResize(canvasWidth, canvasHeight);
        }

        GuiManager.getGui().handleWorldCamera();
       
    }

    /**
     * This method is synchronized, so the read-and-reset of stepCount cannot interleave with
     * another synchronized caller on this frame.
     */
    synchronized void updateSimulation() {           
        long nanoTime = System.nanoTime();
        long frameTime = nanoTime - frameTimestamp;
        frameTimestamp = nanoTime;
        // Pending manual steps are read and zeroed in one place, so each request is consumed by
        // exactly one frame.
        int steps = stepCount;
        stepCount = 0;
        double bodyUpdateTime = 0;
        
        applyPendingChanges();
        // Update physics engine.
        if (!isPaused()) {
            double tempTime = this.simulation.getTime();
            // Nanoseconds to seconds.
            double frameTimeSeconds = frameTime / 1000000000.0;
            boolean updateSuccessful = false;
            double stepFrequency = this.simulation.getWorld().getSettings().getStepFrequency();
            double stepTime = frameTimeSeconds * this.simulation.zoom;
            int max = (int) Math.ceil(this.simulation.zoom);
            // Step frequency is used here as seconds per step. The elapsed frame time is scaled by
            // zoom. For example, at 1/60 s per step, a 0.05 s frame, zoom 1 and nothing
            // accumulated, floor(0.05 / 0.01667) gives 3 steps, which the ceil(zoom) cap then cuts
            // to 1.
            if (stepTime >= stepFrequency){
                // Run the required number of steps. 
                int stepsToRun = (int)Math.floor((stepTime + this.simulation.getWorld().getAccumulatedTime()) / stepFrequency);
                if (stepsToRun > max) {
                    stepsToRun = max;
                    stepTime = stepsToRun * stepFrequency;
                }
                simulation.getWorld().step(stepsToRun);
            }
            else {
                // Simulation step is larger than the frame time.
                // Scale original frequency by time factor.
                double tempFreq = simulation.getWorld().getSettings().getStepFrequency();
                double tempStep = tempFreq * this.simulation.zoom;
                simulation.getWorld().getSettings().setStepFrequency(tempStep);
                simulation.getWorld().step(1);
                stepTime = 0.0;
                
                // Reset the original time step.
                simulation.getWorld().getSettings().setStepFrequency(tempFreq);
            }
            
            // bodyUpdateTime is the simulated time actually advanced. Scripts, circuits and body
            // actions all receive this value rather than the wall-clock frame time.
            bodyUpdateTime = this.simulation.getTime() - tempTime;
            timerLabel.addElapsed(bodyUpdateTime);
        
            if (ScriptManager.isActive()) {
                ScriptManager.worldUpdatePerformed(simulation.getTime(), bodyUpdateTime);
                if (worldCanvas.isCanvasActive)
                    worldCanvas.update((float)bodyUpdateTime, false);
            }
            if (CircuitManager.isActive()) {
                CircuitManager.update(bodyUpdateTime);                           
            }

            if (simulation instanceof TestSimulation) {
                TestSimulation tp = (TestSimulation)simulation;
                tp.onStep(stepTime, updateSuccessful);           
            }
       
        }
        else if (steps > 0) {
            // Paused with pending steps.
            double tempTime = this.simulation.getTime();
            double stepFrequency = this.simulation.getWorld().getSettings().getStepFrequency();
            double stepTime = stepFrequency*this.simulation.zoom;
            // Each sub-step is a fifth of the scaled step frequency.
            double subStep = stepTime / 5d;
            boolean updateSuccessful = false;
            double successfulUpdateTime = 0.0d;
            // Clearing the accumulator and setting the step frequency to subStep makes each update
            // consume exactly its own subStep, with no time left over from earlier frames.
            simulation.getWorld().setAccumulatedTime(0);
            simulation.getWorld().getSettings().setStepFrequency(subStep);
            for (int i = 0; i < steps; i++) {
                updateSuccessful = simulation.getWorld().update(subStep);
                if (updateSuccessful)
                    successfulUpdateTime += subStep;
            }
            
            // Run an extra step if the last step's delta time ratio is low.
            boolean extraStep = simulation.getWorld().getStep().getDeltaTimeRatio() < 0.9;
            if (extraStep) {            
                simulation.getWorld().update(subStep);
                if (updateSuccessful)
                    successfulUpdateTime += subStep;
            }
            
            // The normal step frequency and an empty accumulator must be restored before anything
            // else reads the world settings, including the onStep call below.
            simulation.getWorld().getSettings().setStepFrequency(stepFrequency);
            simulation.getWorld().setAccumulatedTime(0.0);
            bodyUpdateTime = this.simulation.getTime() - tempTime;
            // the paused toolbar clock takes the steps too, so that it keeps to the world's time
            timerLabel.setPaused(false);
            timerLabel.addElapsed(bodyUpdateTime);
            timerLabel.setPaused(true);
            
            if (CircuitManager.isActive()) {
                CircuitManager.update(bodyUpdateTime);                    
            }
            if (ScriptManager.isActive()) {
                ScriptManager.worldUpdatePerformed(simulation.getTime(), bodyUpdateTime);            
                if (worldCanvas.isCanvasActive)
                    worldCanvas.update((float)bodyUpdateTime, false);
            }
            
            if (simulation instanceof TestSimulation) {
                TestSimulation tp = (TestSimulation)simulation;
                tp.onStep(steps*simulation.getWorld().getSettings().getStepFrequency(), true);            
            }              
        }
        // While a test simulation records, the picked body may have been removed from the world.
        // If it is no longer found, the picker, the property table and the mouse joint are all
        // cleared.
        if (simulation instanceof TestSimulation) {
            TestSimulation tp = (TestSimulation)simulation;
            if (tp.isRecording()) {
                sidePanel.setSimulation(tp);
                
                // Verify if the selected body is still present in the world.
                if (bodyPicker.isActive()) {
                    Body temp = bodyPicker.getSelected();
                    boolean present = false;
                    int count = tp.getWorld().getBodyCount();
                    for (int i = 0; i < count; i++) {
                        Body b = tp.getWorld().getBody(i);
                        if (b != null && temp == b) {
                            present = true;
                            break;
                        }
                    }
                    if (!present) {
                        bodyPicker.deselect();
                        bodyPicked = false;
                        propertyTable.setSelectedBody(null);
                        mouseJoint = null;
                    }
                }               
            }
        }
        
        recordFrame(frameTime);
        
        // Update COM bodies and drop the invalid ones.
        for (COMBody body : simulation.getComBodies())
            body.update();
        
        // The list is walked backwards so that remove(i) does not shift entries that are still to
        // be visited.
        for (int i = simulation.getComBodies().size()-1; i >= 0 ; i--) {
            simulation.getComBodies().get(i).update();
            if (!simulation.getComBodies().get(i).isValid())
                simulation.getComBodies().remove(i);
        }
        
        // Run the update actions
        if (!isPaused() || steps > 0) {
            int tempSize = simulation.getWorld().getBodyCount();
            for (int i = 0; i < tempSize; i++) {
                SimphyBody body = (SimphyBody)simulation.getWorld().getBody(i);
                if (body != null)
                    body.act(bodyUpdateTime);
            }
            for (SimphyBody body : simulation.getComBodies()) {
                body.act(bodyUpdateTime);
            }
        }
        else if (steps == 0){
            // Update controllers on bodies.
            for (CopyOnWriteArrayList<AbstractBodyController> tempList : simulation.getControllerLists()) {
                for (AbstractBodyController controller : tempList) {
                    controller.update();
                }
            }            
        }
        
        if (ShapesManager.isActive()) {
            try {
                ShapesManager.update();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // The GUI receives the frame time in milliseconds, and only on frames with no pending
        // manual step.
        if (steps == 0 && GuiManager.isActive()) {
            GuiManager.updateGUI(frameTime / 1000000.0f);
        }
        TextureManager.updateTime(simulation.getTime());
        // Update coordinate of selected point if needed.
        if (AppSettings.getSelectedBody() != null && AppSettings.hasSelection()) {
            // The selection point maps mousePosition from the selected body's local frame into
            // world space. This is skipped while tool 36 is active with a drag in progress.
            if (activeTool != 36 || !drawDrag.isActive()) {
                AppSettings.selectionCenter = AppSettings.getSelectedBody().getWorldPoint(mousePosition);
                if (AppSettings.showNormals)
                    AppSettings.selectionAngle = AppSettings.selectionOffset 
                        + AppSettings.getSelectedBody().getTransform().getRotationAngle();
            }
        }
        // Update general camera movement        
        camera.update(frameTime / 1000000000.0);
        
    }

    /**
     * Clearing texturesPending means textures reload again only when something sets the flag.
     */
    private void loadTextures(GL2 gl) {
        texturesPending = false;
        // The progress label changes only when progress is already above 89.
        if (simulationOpener.isLoadingVisible() && simulationOpener.getProgress() > 89.0) {
            simulationOpener.setProgress(90.0, "Loading textures");
        }      
        TextureManager.updateTextures(gl, simulation);
    }

    /**
     * fontsPending is the request flag for font reloading, and this call clears it.
     */
    private void updateFonts(GL2 gl) {
        fontsPending = false; // Cleared once the text renderers are updated. 
        
        boolean useDistanceField = AppSettings.isShowContacts();
        int defaultFontSize = (int) (RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize);
        boolean fontsRecreated = false;
        // Fonts are rebuilt only when the scaled size or the family name (compared ignoring case)
        // has changed. With fontSize 12 and factor 2, normal is 24, small is round(18) = 18, large
        // is 38 and bold is 25.
        if (defaultFontSize != RenderUtilities.normalTextRenderer.getFont().getSize() ||
                !AppSettings.fontName.equalsIgnoreCase(RenderUtilities.normalTextRenderer.getFont().getFamily())) {
            RenderUtilities.normalTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.PLAIN, defaultFontSize), useDistanceField);
            RenderUtilities.smallTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.PLAIN, (int) Math.round(defaultFontSize * 0.75)), useDistanceField);
 
            RenderUtilities.largeTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.BOLD, defaultFontSize * 3 / 2 + 2), useDistanceField);
            RenderUtilities.boldTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.BOLD, defaultFontSize + 1), useDistanceField);
            RenderUtilities.italicTextRenderer.set(new Font(AppSettings.fontName, 
                    Font.ITALIC, defaultFontSize), useDistanceField);
            fontsRecreated = true;
        }
        // The icon font follows 1.5 × scale × fontSize, truncated. At scale 2 and fontSize 12 that
        // is 36, and any other ICON_HEIGHT triggers a rebuild.
        if ((int)(1.5d*RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize) != IconFont.ICON_HEIGHT) {
            // gui size is different.
            IconFont.updateFontSize();
            RenderUtilities.iconFontRenderer.set(IconFont.font, useDistanceField);
            ImageFont.loadGlyphs();
        }
        
        // Every renderer reloads on each call, even when no font object changed.
        RenderUtilities.normalTextRenderer.reload(gl, simulation);
        RenderUtilities.smallTextRenderer.reload(gl, simulation);
        RenderUtilities.largeTextRenderer.reload(gl, simulation);
        RenderUtilities.boldTextRenderer.reload(gl, simulation);
        RenderUtilities.italicTextRenderer.reload(gl, simulation);
        RenderUtilities.iconFontRenderer.reload(gl, simulation);
        FontRegistry.refreshFonts(gl, simulation);
        
        // Rebuild the GUI with the new fonts.
        if (fontsRecreated) {
            GuiManager.setDefaultFont(org.dornenor.simphy.gfx.Font.DEFAULT_FONT);
            GuiManager.updateState("reload");
            System.out.println("Fonts updated in updateTextRenderer ");
        }       
    }

    /**
     * Renders the body and other associated graphics such as velocity
     * vectors, controllers and tracers.
     *
     * @param gl
     * @param body
     */
    private void renderBody(GL2 gl, SimphyBody body) {
        // Shape, normals, rotation disc, centre and charge are drawn in body-local coordinates.
        // Velocity, controllers and tracers come after the pop and use world coordinates.
        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());
        body.render(gl);

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            // The centre marker is drawn 6 units wide, and the previous width is restored
            // afterwards.
            float lineWidth = RenderUtilities.setLineWidth(gl, 6f);
            body.renderCenter(gl);
            RenderUtilities.setLineWidth(gl, lineWidth);
        }

        if (body.getCharge() != 0) {
            body.renderCharge(gl);
        }
        RenderUtilities.popTransform(gl);

        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

        // Show controller graphics if present.
        if (simulation.getControllers(body) != null) {
            // The caller's line width is saved and then restored once all controllers are drawn.
            float lineWidth = RenderUtilities.getLineWidth(gl);
            RenderUtilities.setLineWidth(gl, 1.5f);
            RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));

            for (AbstractBodyController controller : simulation.getControllers(body)) {
                if (!controller.isEnabled())
                    continue;
                if (!controller.isVisible()) 
                    continue;
                Vector2 center = body.getWorldCenter();
                if (controller instanceof TorqueController) {
                    double angle = ((TorqueController) controller).getTorque() ;
                    // Render only for large amounts of torque.
                    angle *=2d*AppSettings.getMinimumSpeed();
                    if (Math.abs(angle) > 5.0 / RenderUtilities.scaleFactor) {
                        RenderUtilities.drawArc(gl, center.x, center.y, 0.15, 0, angle, true);
                    }
                } else if (controller instanceof ForceController) {
                    ForceController controller2 = (ForceController) controller;
                    Vector2 relPosition = controller2.getPoint();
                    // In mode 2 a circle is drawn around the world centre, with the radius equal
                    // to the application point's distance from the body origin.
                    if (controller2.getMode() == 2) {
                        RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));
                        RenderUtilities.drawCircleFromCenter(gl, relPosition.getMagnitude(), center.x, center.y, false, false);
                    }
                    Vector2 point = body.getWorldPoint(relPosition);
                    drawForceArrow(gl, body, simulation.world, point, controller2.getForce(), 7, 
                            controller.getName(), 0);
                } else if (controller instanceof PathController) {
                    PathController pathController = (PathController) controller;
                    Vector2 vectorCenter = body.getWorldCenter();
                    // The path force arrow appears only when the body's FBD is drawn and label 2
                    // is visible.
                    if (body.isFbdDrawn() && AppSettings.isLabelVisible(2)) {
                        drawForceArrow(gl, body, simulation.world, 
                                vectorCenter, pathController.getForce(), 7,
                                controller.getName(), 0);
                    }                    
                    if (pathController.isVisible()) {
                        pathController.getCurve().render(gl);
                    }
                }
            }
            RenderUtilities.setLineWidth(gl, lineWidth);
        }

        // Draw tracer trail.
        if (simulation.getTracers(body) != null) {
            for (Tracer trail : simulation.getTracers(body)) {
                if (!trail.isVisible())
                    continue;
                trail.renderPoints(gl, cameraBody, mousePosition);
            }
        }
    }

    private void renderParticles(GL2 gl, ParticleSystem system) {
        // Particle systems form a chain through m_next, and each system in it is drawn. A null
        // start draws nothing.
        while (system != null) {
            ParticlesRenderer.render(gl, system, camera);            
            system = system.m_next;       
        }
    }

	/**
	 * Renders one frame. World-space passes run inside the first glPushMatrix; overlays run in
	 * screen space after its glPopMatrix. Synchronized so no other synchronized method on this
	 * frame runs during a draw.
	 */
	private synchronized void renderScene(GL2 gl) {
		ParticleWorld world = simulation.getWorld();
		List rays = simulation.getRays();
		Dimension size = canvasSize;
		// This is a copy, so the follow-body adjustments below change only this frame's offset.
		// The setOffset call in the clamp branch below is its only write-back to the camera.
		Vector2 offset = simulation.getCamera().getOffset().copy();
		// This combines camera zoom and display pixel scale. Camera scale 50 with factor 2 gives
		// 100 pixels per world unit.
		double scaleFactor = simulation.getCamera().getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;

		// Helpers called below divide by RenderUtilities.scaleFactor, as do several sizes
		// worked out further down. It must therefore be set before any of them run.
		RenderUtilities.setScaleFactor(scaleFactor);
		gl.glPushMatrix();
		// Scale comes before translate, so the offset is in world units and screen = (world +
		// offset) * scaleFactor. The force label positions further down use the same formula.
		gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
		gl.glTranslated(offset.x, offset.y, 0.0);
		if (cameraBody != null) {
			if (cameraBody instanceof COMBody) {
				((COMBody) cameraBody).update();
			}
			// With headless off, the view follows the body freely. Otherwise it is kept inside the
			// world bounds.
			if (!AppSettings.isHeadless()) {
				// mousePosition is used as a point in the body's local frame. Its world position
				// becomes the view center.
				Vector2 localPoint = cameraBody.getWorldPoint(mousePosition);
				offset.add(localPoint.getNegative());
				// The view turns with the body only when showRulers is set. A zero angle skips the
				// rotate call.
				double theta = (AppSettings.showRulers) ? cameraBody.getTransform().getRotationAngle() : 0.0;
				if (theta != 0.0) {
					gl.glRotated(Math.toDegrees(-theta), 0.0, 0.0, 1.0);
				}
				gl.glTranslated(-localPoint.x, -localPoint.y, 0.0);
			} else {
				// The world bounds must be a ConvexBounds here, or the cast throws. Its AABB is
				// what the followed view is clamped to.
				AABB bounds = ((ConvexBounds) world.getBounds()).getBounds().createAABB();
				double xMin = bounds.getMinX();
				double xMax = bounds.getMaxX();
				double yMin = bounds.getMinY();
				double yMax = bounds.getMaxY();
				// This is half the visible extent in world units. An 800 px canvas at scaleFactor
				// 100 gives gridX = 4.
				double gridX = size.width / RenderUtilities.scaleFactor / 2.0d;
				double gridY = size.height / RenderUtilities.scaleFactor / 2.0d;
				Vector2 localPoint = cameraBody.getWorldPoint(mousePosition);
				Vector2 clamped = localPoint.copy();
				// The view is clamped only when it is narrower than the bounds; otherwise it is
				// pinned to offset.x. Example: bounds width 20 and view width 8 keep the center
				// within [xMin+4, xMax-4], shifted by offset.x.
				if (2.0d * gridX < bounds.getWidth()) {
					clamped.x = MathUtils.clamp(clamped.x, offset.x + xMin + gridX, offset.x + xMax - gridX);
				} else {
					clamped.x = offset.x;
				}
				if (2.0d * gridY < bounds.getHeight()) {
					clamped.y = MathUtils.clamp(clamped.y, offset.y + yMin + gridY, offset.y + yMax - gridY);
				} else {
					clamped.y = offset.y;
				}
				// When the clamp moved the view, the offset is shifted by the clamp difference and
				// written back to the camera. Later frames and screenToWorld then agree with what
				// was drawn; in the unclamped branch the camera is left untouched.
				if (!clamped.equals(localPoint)) {
					offset = offset.difference(clamped.difference(localPoint));
					simulation.getCamera().setOffset(offset.copy());
				} else {
					offset = offset.sum(localPoint.getNegative());
				}
				double theta = (AppSettings.showRulers) ? cameraBody.getTransform().getRotationAngle() : 0.0;
				if (theta != 0.0) {
					gl.glRotated(Math.toDegrees(-theta), 0.0, 0.0, 1.0);
				}
				gl.glTranslated(-clamped.x, -clamped.y, 0.0);
			}
		}
		// With a brush, the fill color is cleared first and the texture tiled over it. The texture
		// matrix is pushed and popped and the mode returned to modelview so later drawing is
		// untouched.
		if (simulation.getBrush() != null) {
			gl.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			Brush brush = simulation.getBrush();
			Texture texture = brush.getTexture();
			Color fillColor = simulation.getFillColor();
			gl.glClearColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
			gl.glClear(16384);
			if (texture != null) {
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glEnable(GL2.GL_TEXTURE_2D);
				texture.bind(gl);
				texture.enable(gl);
				double gridX = size.width / scaleFactor / 2.0d;
				double gridY = size.height / scaleFactor / 2.0d;
				TextureRegion region = brush.getCurrentRegion();
				// Brush sizes use 100 pixels per world unit. A 256-px texture at brush scale 1
				// repeats every 2.56 units.
				double textureScaleX = 100.0f / texture.getWidth() / brush.getScaleX();
				double textureScaleY = 100.0f / texture.getHeight() / brush.getScaleY();
				gl.glTranslated((region.getU() + region.getU2()) / 2.0f, 1.0f - (region.getV() + region.getV2()) / 2.0f, 0.0d);
				gl.glScaled(textureScaleX, textureScaleY, 0.0d);
				Vector2 backgroundOffset = offset.product(-1.0d);
				double tileWidth = brush.getWidth() / 100.0d;
				double tileHeight = brush.getHeight() / 100.0d;
				// The origin is snapped by offset modulo the tile size. The quad spans the view
				// plus one tile on each side, so panning never exposes an edge.
				RenderUtilities.fillRectWithTextureRepeat(gl, backgroundOffset.sum(offset.x % tileWidth, offset.y % tileHeight)
						.sum(-brush.getTranslationX() / 100.0d, -brush.getTranslationY() / 100.0d), (2.0d * gridX) + (2.0d * tileWidth), (2.0d * gridY) + (2.0d * tileHeight),
						simulation.getBrush());
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_TEXTURE_2D);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
		} else {
			Color fillColor = simulation.getFillColor();
			gl.glClearColor(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
			gl.glClear(16384);
		}
		RenderUtilities.setColor(gl, AppSettings.getPanelColor());
		// All four corners are converted because camera rotation can make any of them the extreme.
		// The min/max below bound the grid, field and axis drawing.
		Vector2 pBottomLeft = screenToWorld(new Vector2(0.0d, 0.0d));
		Vector2 pBottomRight = screenToWorld(new Vector2(glCanvas.getWidth(), 0.0d));
		Vector2 pTopLeft = screenToWorld(new Vector2(0.0d, glCanvas.getHeight()));
		Vector2 pTopRight = screenToWorld(new Vector2(glCanvas.getWidth(), glCanvas.getHeight()));
		double xMin = Math.min(Math.min(pBottomLeft.x, pBottomRight.x), Math.min(pTopLeft.x, pTopRight.x));
		double yMin = Math.min(Math.min(pBottomLeft.y, pBottomRight.y), Math.min(pTopLeft.y, pTopRight.y));
		double xMax = Math.max(Math.max(pBottomLeft.x, pBottomRight.x), Math.max(pTopLeft.x, pTopRight.x));
		double yMax = Math.max(Math.max(pBottomLeft.y, pBottomRight.y), Math.max(pTopLeft.y, pTopRight.y));
		RenderUtilities.drawBounds(gl, world.getBounds(), null);
		gl.glDisable(32925);
		if (AppSettings.isShowHud()) {
			drawGrid(gl, xMin, yMin, xMax, yMax);
		}
		if (AppSettings.isShowContacts()) {
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, 2.0f);
		} else {
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, 1.0f);
		}
		gl.glEnable(GL2.GL_BLEND);
		if (AppSettings.isAutoScale()) {
			drawFieldVectors(gl, xMin, yMin, xMax, yMax);
		}
		if (AppSettings.isAutoRedraw()) {
			drawFieldSamples(gl, xMin, yMin, xMax, yMax);
		}
		// Bodies are drawn in world order. Fields and particles are drawn once, just before the
		// first body with a positive zOrder, so bodies with zOrder <= 0 sit beneath them. If no
		// body has a positive zOrder, the block after this loop draws them above all bodies.
		int i = 0;
		boolean isRendering = false;
		int bodyCount = world.getBodyCount();
		// setLineWidth returns the previous width, which is restored after the body loop.
		float lineWidth = RenderUtilities.setLineWidth(gl, 2.0f);
		while (i < bodyCount) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			// The body being fixture-edited is skipped here and drawn last, so it stays on top.
			if (body != null && body != editedBodySelection.getSelected()) {
				if (body.getzOrder() > 0 && !isRendering) {
					isRendering = true; // fields and particles go below the first body with positive z-order
					for (Field field : simulation.getAllFields()) {
						if (field.isEnabled()) {
							drawFieldBounds(gl, field);
						}
					}
					if (world.hasParticles() && (body.getzOrder() >= 0 || i == bodyCount - 1)) {
						renderParticles(gl, world.getParticleSystemList());
					}
				}
				if (body.isSelected()) {
					renderHighlightedBody(gl, body);
				} else {
					renderBody(gl, body);
				}
				// A joint is drawn only from its second body, or when that body is anchorBody,
				// so each joint is drawn once. The mouse joint is drawn separately after the loop.
				for (Joint joint : body.getJoints()) {
					if (joint != null && joint.isVisible() && joint != mouseJoint && (joint.getBody2() == body || joint.getBody2() == this.anchorBody)) {
						RenderUtilities.drawJoint(gl, joint, world.getStep().getInverseDeltaTime(), joint == jointSelection.getSelected());
					}
				}
			}
			i++;
		}
		// Reached only when no body has a positive zOrder, so fields and particles still appear,
		// above all bodies.
		if (!isRendering) {
			i = 1;
			for (Field field : simulation.getAllFields()) {
				if (field.isEnabled()) {
					drawFieldBounds(gl, field);
				}
			}
			if (world.hasParticles()) {
				renderParticles(gl, world.getParticleSystemList());
			}
		}
		lineWidth = RenderUtilities.setLineWidth(gl, lineWidth);
		if (AppSettings.isShowBorders()) {
			i = 0;
			while (i < bodyCount) {
				SimphyBody body = (SimphyBody) world.getBody(i);
				// Picked, fixture-edited and grouped bodies are drawn apart, not with a plain AABB.
				if (body != null && body != bodyPicker.getSelected() && body != editedBodySelection.getSelected() && !selectionGroup.containsBody(body)) {
					RenderUtilities.renderAABB(gl, body);
				}
				i++;
			}
		}
		if (bodyPicker.isActive()) {
			SimphyBody body = bodyPicker.getSelected();
			if (bodyPicked && !selectionGroup.isActive()) {
				RenderUtilities.pushTransform(gl);
				RenderUtilities.applyTransform(gl, body.getTransform());
				RenderUtilities.renderScaleAABB(gl, body, null, handleScale * 0.55, true, resizeDrag.handleIndex);
				RenderUtilities.popTransform(gl);
			}
		}
		RenderUtilities.setLineWidth(gl, 1.5f);
		if (selectionGroup.isActive() && selectionGroup.getBodyCount() > 0 && bodyPicked) {
			SimphyBody body = selectionGroup.getCombinedBody();
			RenderUtilities.pushTransform(gl);
			RenderUtilities.applyTransform(gl, body.getTransform());
			RenderUtilities.renderScaleAABB(gl, body, selectionGroup.getBounds(), handleScale * 0.55, false, resizeDrag.handleIndex);
			RenderUtilities.popTransform(gl);
		}
		if (editedBodySelection.isActive()) {
			renderSelectedBody(gl, editedBodySelection.getSelected());
		}
		if (mouseJoint != null) {
			RenderUtilities.drawPinJoint(gl, mouseJoint, simulation.getWorld().getStep().getInverseDeltaTime(), false);
		}
		if (draftBody != null && activeTool != 16) {
			if (activeTool == 22) {
				renderHighlightedBody(gl, draftBody);
			} else {
				renderBody(gl, draftBody);
			}
		}
		if (draftJoint != null) {
			RenderUtilities.drawJoint(gl, draftJoint, 0.0d, false);
		}
		if (activeTool == MODE_SPRING) {
			mouseSettings.drawAll(gl);
		}
		// Tracers are drawn only for COMBody keys.
		for (SimphyBody body : simulation.getTracersByBody().keySet()) {
			if (body instanceof COMBody) {
				for (Tracer tracer : simulation.getTracers(body)) {
					if (tracer.isVisible()) {
						tracer.renderPoints(gl, cameraBody, mousePosition);
					}
				}
			}
		}
		// Curve markers show only for tools up to MODE_FORCE_SCALE. For ACTION_ATTACH they show
		// only when curveCheckBox is checked.
		if (curvePoints != null && activeTool <= MODE_FORCE_SCALE && (activeTool != ACTION_ATTACH || curveCheckBox.isSelected())) {
			lineWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			// MODE_ARROW_SCALE with two or more points draws one segment from the first two
			// instead of markers.
			if (activeTool != MODE_ARROW_SCALE || curvePoints.length < 2) {
				// Marker size is converted to world units so it stays a fixed size on screen. With
				// gridSpacing >= 0.1 the side is 0.05 * 100 * PIXEL_SCALE_FACTOR / scaleFactor
				// units, which is always 5 * PIXEL_SCALE_FACTOR pixels at any zoom.
				double physicalScale = 100.0f * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
				Vector2[] points = curvePoints;
				int length = points.length;
				i = 0;
				while (i < length) {
					Vector2 point = points[i];
					if (point != null) {
						RenderUtilities.drawRectangleFromCenter(gl, point.x, point.y, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale,
								false);
					}
					i++;
				}
				if (PointAction.lastPoint != null) {
					RenderUtilities.setColor(gl, AppSettings.getSelectionColor());
					RenderUtilities.drawRectangleFromCenter(gl, PointAction.lastPoint.x, PointAction.lastPoint.y, Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale,
							Math.min(gridSpacing / 2.0d, 0.05d) * physicalScale, false);
				}
			} else if (curvePoints[1] != null) {
				RenderUtilities.drawLineSegment(gl, curvePoints[0], curvePoints[1], true);
			}
			RenderUtilities.setLineWidth(gl, lineWidth);
		}
		// Each rectangle is moved to the origin, drawn at its center, then moved back before any
		// removal, so the stored shape ends unchanged. Non-animating brushes are drawn once and
		// dropped; the ConcurrentHashMap lets them be removed while iterating its keys.
		for (Rectangle rectangle : brushByBounds.keySet()) {
			Brush brush = (Brush) brushByBounds.get(rectangle);
			gl.glColor3f(1.0f, 1.0f, 1.0f);
			Vector2 center = rectangle.getCenter().copy();
			rectangle.translate(center.getNegative());
			RenderUtilities.pushTransform(gl);
			gl.glTranslated(center.x, center.y, 0.0d);
			Texture texture = brush.getCurrentRegion().getPage().getTexture();
			if (texture == null) {
				RenderUtilities.fillShape(gl, rectangle);
			} else {
				texture.bind(gl);
				TextureRegion region = brush.getCurrentRegion();
				double textureScaleX = 100.0f / texture.getWidth() / brush.getScaleX();
				double textureScaleY = 100.0f / texture.getHeight() / brush.getScaleY();
				gl.glEnable(GL2.GL_TEXTURE_2D);
				texture.enable(gl);
				gl.glMatrixMode(GL2.GL_TEXTURE);
				gl.glPushMatrix();
				gl.glLoadIdentity();
				gl.glTranslated((region.getU() + region.getU2()) / 2.0f, 1.0f - (region.getV() + region.getV2()) / 2.0f, 0.0d);
				gl.glScaled(textureScaleX, textureScaleY, 0.0d);
				RenderUtilities.fillRectWithTextureRepeat(gl, new Vector2(-brush.getTranslationX() / 100.0d, -brush.getTranslationY() / 100.0d), rectangle.getWidth(), rectangle.getHeight(),
						brush);
				gl.glPopMatrix();
				gl.glDisable(GL2.GL_TEXTURE_2D);
				gl.glMatrixMode(GL2.GL_MODELVIEW);
			}
			RenderUtilities.popTransform(gl);
			rectangle.translate(center);
			if (!brush.isAnimating()) {
				brushByBounds.remove(rectangle);
			}
			brush.update();
		}
		// Force diagrams are drawn after all bodies so their arrows are never covered. COM bodies
		// are drawn from a separate list.
		int bodyCount2 = world.getBodyCount();
		i = 0;
		while (i < bodyCount2) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body != null && body.isVisible() && body.isFbdDrawn()) {
				drawBodyForces(gl, world, body);
			}
			i++;
		}
		for (COMBody body : simulation.getComBodies()) {
			if (body.isFbdDrawn() && body.isVisible()) {
				drawBodyForces(gl, world, body);
			}
		}
		// The tangent direction is the normal crossed with 1, which is perpendicular to it. Both
		// impulses are scaled by getMinimumSpeed for display.
		if (AppSettings.isShowBorders() || AppSettings.isShowAccents() || AppSettings.isShowFills() || AppSettings.isShowGlow()) {
			List contacts = simulation.getStepListener().getContacts();
			for (i = 0; i < contacts.size(); i++) {
				ContactPoint contactPoint = (ContactPoint) contacts.get(i);
				Vector2 contactPoint1 = contactPoint.getPoint();
				if (AppSettings.isShowBorders()) {
					RenderUtilities.setColor(gl, AppSettings.getBorderColor());
					RenderUtilities.drawLineSegment(gl, contactPoint.getBody1().getTransform().getTransformed(contactPoint.getFixture1().getShape().getCenter()),
							contactPoint.getBody2().getTransform().getTransformed(contactPoint.getFixture2().getShape().getCenter()), false);
				}
				if (AppSettings.isShowFills()) {
					RenderUtilities.setColor(gl, AppSettings.getAccentColor());
					RenderUtilities.fillRectangleFromCenter(gl, contactPoint1.x, contactPoint1.y, 0.05d, 0.05d);
				}
				if (contactPoint instanceof SolvedContactPoint) {
					SolvedContactPoint solvedContactPoint = (SolvedContactPoint) contactPoint;
					Vector2 normal = solvedContactPoint.getNormal();
					Vector2 tangentDirection = normal.cross(1.0d);
					double pen = solvedContactPoint.getNormalImpulse();
					double tangent = solvedContactPoint.getTangentialImpulse();
					if (AppSettings.isShowAccents()) {
						RenderUtilities.setColor(gl, AppSettings.getBodyColor(2));
						RenderUtilities.drawVector(gl, contactPoint1, normal, pen * AppSettings.getMinimumSpeed());
					}
					if (AppSettings.isShowGlow()) {
						RenderUtilities.setColor(gl, AppSettings.getBodyColor(1));
						RenderUtilities.drawVector(gl, contactPoint1, tangentDirection, tangent * AppSettings.getMinimumSpeed());
					}
				}
			}
		}
		TextRenderer renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		if (endForce != null) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			Vector2 forceEndPoint = endForce.point.sum(endForce.force.product(AppSettings.getMaximumSpeed()));
			// The label position is computed in pixels because text is drawn with an identity
			// modelview.
			int x = (int) Math.floor((forceEndPoint.x + offset.x) * scaleFactor);
			int y = (int) Math.floor((forceEndPoint.y + offset.y) * scaleFactor);
			Vector2 force = endForce.force.copy();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			// The sign of each component maps to an alignment of 0, 1 or 2. force.x > 0 gives
			// xShift 0 and force.x < 0 gives 2, so the label sits outside the arrow tip.
			int xShift = (int) (-Math.signum(force.x) + 1.0);
			int yShift = (int) (Math.signum(force.y) + 1.0);
			RenderUtilities.drawString(gl, new StringBuilder(String.valueOf(MathUtils.roundOffToPreferredSigFigures(force.getMagnitude()))).append(" Ns ").toString(), x, y, xShift, yShift, null,
					renderer);
			// This is the angle with the x-axis, always in [0, 90]. A zero x gives 90. A zero
			// force gives NaN, but its arc length of 0 already fails the pixel test below.
			double angle = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(Math.abs(force.y / force.x))));
			double arcLength = force.getMagnitude() * AppSettings.getMaximumSpeed() / 2.0d;
			TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
			// The angle is omitted at 0 or 90 degrees and when the arc would be 10 pixels or less.
			boolean drawAngle = angle != 0.0d && angle != 90.0d && arcLength * RenderUtilities.scaleFactor > 10.0d;
			if (drawAngle) {
				// The arc radius is capped at 0.8 grid spacing so long forces keep a small arc.
				arcLength = Math.min(gridSpacing * 0.8d, arcLength);
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().brighter().toAWTColor());
				if (AppSettings.autoSave) {
					RenderUtilities.drawString(gl, new StringBuilder("[").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(force), "")).append("]").toString(), x,
							(int) (y + (yShift - 1) * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR), xShift, yShift, null, smallRenderer);
				}
				// The degree label sits along the force direction at 1.2 times the arc radius.
				Vector2 directionVector = new Vector2(force.x / 2.0d, force.y / 2.0d).getNormalized();
				directionVector.multiply(arcLength * 1.2d);
				int xOffset = (int) (-Math.signum(directionVector.x) + 1.0);
				int valign = 1;
				Vector2 pixelPoint = worldToScreen(endForce.point.sum(directionVector));
				RenderUtilities.drawAlignedString(gl, new StringBuilder(String.valueOf(angle)).append(SymbolUtils.DEGREE_STRING).toString(), pixelPoint.x, pixelPoint.y, xOffset, valign, null,
						smallRenderer);
				smallRenderer.endRendering();
			}
			RenderUtilities.normalTextRenderer.getTextRenderer().endRendering();
			gl.glPopMatrix();
			if (drawAngle) {
				// The reference direction is +x or -x, matching the sign of force.x, so the arc is
				// at most 90 degrees.
				RenderUtilities.drawAngle(gl, endForce.point, new Vector2(force.x >= 0.0d ? 1 : -1, 0.0d), force, arcLength, true, simulation.getOverlayColor());
			}
			RenderUtilities.drawVector(gl, endForce.point, forceEndPoint);
		}
		if (forceArrow != null) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// This arrow scales by getMinimumSpeed, while endForce above uses getMaximumSpeed.
			Vector2 forceEndPoint = forceArrow.point.sum(forceArrow.force.product(AppSettings.getMinimumSpeed()));
			int x = (int) Math.floor((forceEndPoint.x + offset.x) * scaleFactor);
			int y = (int) Math.floor((forceEndPoint.y + offset.y) * scaleFactor);
			Vector2 force = forceArrow.force;
			renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			int xShift = (int) (-Math.signum(force.x) + 1.0);
			int yShift = (int) (Math.signum(force.y) + 1.0);
			// Tool 37 labels the arrow in m/s² and every other tool in N.
			RenderUtilities.drawString(gl, new StringBuilder(String.valueOf(MathUtils.roundOffToPreferredSigFigures(force.getMagnitude()))).append(activeTool == 37 ? " m/s\u00B2" : " N ").toString(), x,
					y, xShift, yShift, null, renderer);
			double angle = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(Math.abs(force.y / force.x))));
			double arcLength = force.getMagnitude() * AppSettings.getMinimumSpeed() / 2.0d;
			boolean drawAngle = angle != 0.0d && angle != 90.0d && arcLength * RenderUtilities.scaleFactor > 10.0d;
			if (drawAngle) { // draw angle-related text information
				TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
				arcLength = Math.min(gridSpacing * 0.8d, arcLength);
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().brighter().toAWTColor());
				RenderUtilities.drawString(gl, new StringBuilder("[").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(force), "")).append("]").toString(), x,
						(int) (y + (yShift - 1) * AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR), xShift, yShift, null, smallRenderer);
				Vector2 directionVector = new Vector2(force.x / 2.0d, force.y / 2.0d).getNormalized();
				directionVector.multiply(arcLength * 1.2d);
				int xOffset = (int) (-Math.signum(directionVector.x) + 1.0);
				int valign = 1;
				Vector2 localPoint = worldToScreen(forceArrow.point.sum(directionVector));
				int pixelAngleX = (int) localPoint.x;
				int pixelAngleY = (int) localPoint.y;
				RenderUtilities.drawAlignedString(gl, new StringBuilder(String.valueOf(angle)).append(SymbolUtils.DEGREE_STRING).toString(), pixelAngleX, pixelAngleY, xOffset, valign, null,
						smallRenderer);
				smallRenderer.endRendering();
			}
			RenderUtilities.normalTextRenderer.getTextRenderer().endRendering();
			gl.glPopMatrix();
			if (drawAngle) {
				RenderUtilities.drawAngle(gl, forceArrow.point, new Vector2(force.x >= 0.0d ? 1 : -1, 0.0d), force, arcLength, true, simulation.getOverlayColor());
			}
			RenderUtilities.drawFilledArrow(gl, forceArrow.point, forceEndPoint, null);
		}
		for (i = 0; i < rays.size(); i++) {
			SimphyRay ray = (SimphyRay) rays.get(i);
			Vector2 rayEndPoint = ray.getStart();
			ray.getDirectionVector();
			// The ray length is the distance from the ray start to the top-right corner of the
			// view, in world units. It is set before drawRay each frame.
			double rayLength = size.getWidth() / scaleFactor * 0.5d - (rayEndPoint.x + offset.x);
			double horizontalRayWidth = size.getHeight() / scaleFactor * 0.5d - (rayEndPoint.y + offset.y);
			ray.setLength(Math.sqrt((rayLength * rayLength) + (horizontalRayWidth * horizontalRayWidth)));
			drawRay(gl, ray);
		}
		if (AppSettings.showPoints && AppSettings.hasSelection() && !ShapesManager.isActive()) {
			RenderUtilities.setColor(gl, simulation.getOverlayColor());
			double arrowLength = gridSpacing * 3.0d;
			double arrowDirectionVectorX;
			double arrowDirectionVectorY;
			double arrowBisectorVectorX;
			double arrowBisectorVectorY;
			double vectorAngle = AppSettings.selectionAngle;
			if (AppSettings.selectionFlipped) {
				arrowDirectionVectorX = -Math.sin(vectorAngle);
				arrowDirectionVectorY = Math.cos(vectorAngle);
			} else {
				arrowDirectionVectorX = Math.cos(vectorAngle);
				arrowDirectionVectorY = Math.sin(vectorAngle);
			}
			// The head length stays between 3 and 10 pixels. At scaleFactor 100 with gridSpacing
			// 0.25 it is min(0.0625, 0.1) = 0.0625 units.
			double arrowHeadLength = Math.max(3.0d / RenderUtilities.scaleFactor, Math.min(0.25d * gridSpacing, 10.0d / RenderUtilities.scaleFactor));
			RenderUtilities.drawVector(gl, AppSettings.selectionCenter.x, AppSettings.selectionCenter.y, arrowDirectionVectorX, arrowDirectionVectorY, arrowLength);
			double arrowBisectorLength = (3.0d * gridSpacing) + (2.0d * arrowHeadLength);
			double arrowBisectorEndX = AppSettings.selectionCenter.x + (arrowDirectionVectorX * arrowBisectorLength);
			double arrowBisectorEndY = AppSettings.selectionCenter.y + (arrowDirectionVectorY * arrowBisectorLength);
			gl.glBegin(1);
			// The arrow heads are at plus and minus 45 degrees (pi/4) from the shaft.
			double arrowHeadAngle = vectorAngle + 0.7853981633974483d;
			gl.glVertex2d(arrowBisectorEndX - (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY - (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glVertex2d(arrowBisectorEndX + (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY + (arrowHeadLength * Math.sin(arrowHeadAngle)));
			arrowHeadAngle = vectorAngle - 0.7853981633974483d;
			gl.glVertex2d(arrowBisectorEndX - (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY - (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glVertex2d(arrowBisectorEndX + (Math.cos(arrowHeadAngle) * arrowHeadLength), arrowBisectorEndY + (arrowHeadLength * Math.sin(arrowHeadAngle)));
			gl.glEnd();
			// A flipped selection swaps which axis gets the direction vector and which gets its
			// perpendicular.
			if (AppSettings.selectionFlipped) {
				arrowBisectorVectorX = Math.cos(vectorAngle);
				arrowBisectorVectorY = Math.sin(vectorAngle);
			} else {
				arrowBisectorVectorX = -Math.sin(vectorAngle);
				arrowBisectorVectorY = Math.cos(vectorAngle);
			}
			RenderUtilities.drawVector(gl, AppSettings.selectionCenter.x, AppSettings.selectionCenter.y, arrowBisectorVectorX, arrowBisectorVectorY, arrowBisectorLength);
			arrowBisectorLength = (3.0d * gridSpacing) + (4.0d * arrowHeadLength);
			arrowBisectorEndX = AppSettings.selectionCenter.x + (arrowBisectorVectorX * arrowBisectorLength);
			arrowBisectorEndY = AppSettings.selectionCenter.y + (arrowBisectorVectorY * arrowBisectorLength);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle + 0.7853981633974483d);
			double arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle + 0.7853981633974483d);
			gl.glBegin(1);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle + 0.7853981633974483d);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle + 0.7853981633974483d);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX + arrowHeadAngle, arrowBisectorEndY + arrowHeadEndX);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle - 0.7853981633974483d);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle - 0.7853981633974483d);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX + arrowHeadAngle, arrowBisectorEndY + arrowHeadEndX);
			arrowHeadAngle = -arrowHeadLength * Math.sin(vectorAngle);
			arrowHeadEndX = arrowHeadLength * Math.cos(vectorAngle);
			gl.glVertex2d(arrowBisectorEndX, arrowBisectorEndY);
			gl.glVertex2d(arrowBisectorEndX - arrowHeadAngle, arrowBisectorEndY - arrowHeadEndX);
			gl.glEnd();
		}
		if (simulation instanceof TestSimulation) {
			((TestSimulation) simulation).render(gl);
		}
		renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		if (AppSettings.isShowDebugInfo() && !world.getGravity().isZero()) {
			renderer.setColor(AppSettings.getBodyColor(0).r, AppSettings.getBodyColor(0).g, AppSettings.getBodyColor(0).b, AppSettings.getBodyColor(0).a);
			Vector2 g = world.getGravity();
			Vector2 origin = pixelToWorld(new Point(40, (int) (canvasSize.height - 47.0f * RenderUtilities.PIXEL_SCALE_FACTOR)), null);
			Vector2 normalG = g.getNormalized().product(10.0d / RenderUtilities.scaleFactor);
			RenderUtilities.setColor(gl, AppSettings.getBodyColor(0));
			RenderUtilities.drawVector(gl, origin.difference(normalG), origin.sum(normalG));
		}
		if (AppSettings.isShowLabels()) {
			gl.glColor4f(0.0f, 0.0f, 0.0f, 0.8f);
			Vector2 origin = AppSettings.hasSelection() ? AppSettings.selectionCenter : new Vector2();
			RenderUtilities.fillRectangleFromCenter(gl, origin.x, origin.y, 3.0d / scaleFactor, 3.0d / scaleFactor);
		}
		// The world transform ends here. What follows is in pixels with the origin at the canvas
		// center, which is why worldToScreen results get half the size added for text.
		gl.glPopMatrix();
		renderer.beginRendering(size.width, size.height);
		if (AppSettings.isShowLabels()) {
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			Vector2 origin = worldToScreen(AppSettings.hasSelection() ? AppSettings.selectionCenter : new Vector2());
			int x = (int) (origin.x + size.width / 2 - 20.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int y = (int) (origin.y + size.height / 2 - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer.draw(ORIGIN_LABEL, x, y);
		}
		if (AppSettings.isShowDebugInfo()) {
			renderer.setColor(AppSettings.getBodyColor(0).r, AppSettings.getBodyColor(0).g, AppSettings.getBodyColor(0).b, AppSettings.getBodyColor(0).a);
			int x = (int) (75.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int y = (int) (60.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			String gText;
			if (world.getGravity().isZero()) {
				gText = "GRAVITY FREE WORLD";
				x = 30;
			} else {
				gText = new StringBuilder("g =").append(MathUtils.toVectorNotation(AppSettings.projectFromAxes(world.getGravity()), "m/s\u00B2")).toString();
			}
			if (!AppSettings.wrapText) {
				y = (int) (y - 30.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
			renderer.draw(gText, x, y);
		}
		boolean showNames = AppSettings.isShowAxes();
		boolean showVelocities = AppSettings.isShowVelocities();
		boolean showPositions = AppSettings.isAutoFit();
		if ((showNames || showVelocities || showPositions) && !editedBodySelection.isActive()) {
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			bodyCount2 = world.getBodyCount();
			for (Body b : simulation.world.getBodies()) {
				SimphyBody simphyBody = (SimphyBody) b;
				if (simphyBody != null && simphyBody.isVisible() && !simphyBody.isStatic()) {
					Vector2 bodyCenter = simphyBody.getWorldCenter();
					int xShift;
					int yShift;
					if (showNames || showPositions) {
						Vector2 bodyScreenCenter = worldToScreen(bodyCenter);
						xShift = (int) bodyScreenCenter.x + size.width / 2;
						yShift = (int) bodyScreenCenter.y + size.height / 2;
						if (showNames) {
							renderer.draw(simphyBody.getName(), xShift, yShift);
							yShift = (int) (yShift - RenderUtilities.PIXEL_SCALE_FACTOR * AppSettings.fontSize * 1.25f);
						}
						if (showPositions) { // Display positions
							renderer.draw(RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyCenter)), xShift, yShift);
						}
					}
					if (showVelocities) { // Display fixture information
						Transform transform = simphyBody.getTransform();
						int fixtureCount = simphyBody.getFixtureCount();
						for (i = 0; i < fixtureCount; i++) {
							BodyFixture fixture = simphyBody.getFixture(i);
							Vector2 fixtureCenter = transform.getTransformed(fixture.getShape().getCenter());
							Vector2 pixelPos = worldToScreen(fixtureCenter);
							xShift = (int) pixelPos.x + size.width / 2;
							yShift = (int) pixelPos.y + size.height / 2;
							renderer.draw((String) fixture.getUserData(), xShift, yShift);
							renderer.draw(RenderUtilities.formatVector2(AppSettings.worldToLocal(fixtureCenter)), xShift, yShift - 16);
						}
					}
				}
			}
		}
		if (AppSettings.isShowLegend()) {
			String timeText = new StringBuilder("Time (T): ").append(MathUtils.roundOffToPreferredSigFigures(simulation.getTime())).append("sec").toString();
			renderer.draw(timeText, (int) (size.width - AppSettings.fontSize * 10 * RenderUtilities.PIXEL_SCALE_FACTOR), (int) renderer.getBounds(timeText).getHeight());
		}
		renderer.endRendering();
		if (AppSettings.isShowMeasurements()) { // rulers along the top and left edges
			gl.glPushMatrix();
			gl.glLoadIdentity();
			RenderUtilities.setLineWidth(gl, 0.6f);
			lineWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			Vector2 localPoint = worldToScreen(AppSettings.selectionCenter);
			double originX = 0.0;
			double originY = 0.0;
			double tempOffsetX = localPoint.x;
			double tempOffsetY = localPoint.y;
			double s = scaleFactor * gridSpacing;
			int spacing = Math.round(AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR * 2.0f / 10.0f) * 10;
			// The tick spacing in pixels is doubled or halved until it lies in [spacing,
			// 2*spacing]. With fontSize 12 and factor 1, spacing = round(2.4)*10 = 20. gridSpacing
			// 0.25 at scale 100 gives s = 25 and is kept; at scale 10, s = 2.5 grows to 5, 10,
			// then 20.
			while (s < spacing) {
				s += s;
			}
			while (s > spacing * 2) {
				s /= 2.0d;
			}
			// When the selection center is off screen, the ruler origin jumps to the nearest
			// visible extreme.
			if (tempOffsetX > size.width / 2) {
				tempOffsetX = size.width / 2;
				originX = xMax;
			}
			if (tempOffsetX < -size.width / 2) {
				originX = xMin;
			}
			if (tempOffsetY > size.height / 2) {
				tempOffsetY = size.height / 2;
				originY = yMax;
			}
			if (tempOffsetY < -size.height / 2) {
				originY = yMin;
			}
			// The origin snaps to a multiple of 2*s so long ticks stay aligned.
			double gridX = s * 2.0d * Math.round(originX / s / 2.0d);
			double gridY = s * 2.0d * Math.round(originY / s / 2.0d);
			localPoint = worldToScreen(localPoint.set(gridX, gridY));
			tempOffsetX = localPoint.x;
			tempOffsetY = localPoint.y;
			int extentLong = (int) (8.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int extentShort = (int) (4.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			gl.glColor4fv(ColorUtilities.toComponents(addBodyButton.getBackground()), 0);
			RenderUtilities.fillRectangleFromStartToEnd(gl, -size.getWidth() * 0.5d, size.height * 0.5d, size.getWidth() * 0.5d, size.getHeight() / 2.0d - extentLong - 1.0d);
			RenderUtilities.fillRectangleFromStartToEnd(gl, -size.getWidth() * 0.5d, size.height * 0.5d, -size.getWidth() * 0.5d + extentLong + 1.0d,
					-size.getHeight() / 2.0d);
			gl.glColor4fv(ColorUtilities.toComponents(addBodyButton.getForeground()), 0);
			double x = tempOffsetX;
			while (x > -size.width / 2) {
				x -= 2.0d * s;
				RenderUtilities.drawLineSegment(gl, x, size.getHeight() * 0.5d, x, size.getHeight() * 0.5d - extentLong, false);
				RenderUtilities.drawLineSegment(gl, x + s, size.getHeight() * 0.5d, x + s, size.getHeight() * 0.5d - extentShort, false);
			}
			for (double x2 = tempOffsetX; x2 < size.width / 2; x2 += 2.0d * s) {
				RenderUtilities.drawLineSegment(gl, x2, size.getHeight() * 0.5d, x2, size.getHeight() * 0.5d - extentLong, false);
				RenderUtilities.drawLineSegment(gl, x2 + s, size.getHeight() * 0.5d, x2 + s, size.getHeight() * 0.5d - extentShort, false);
			}
			double y = tempOffsetY;
			while (y > -size.height / 2) {
				y -= 2.0d * s;
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y, -size.getWidth() * 0.5d + extentLong, y, false);
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y + s, -size.getWidth() * 0.5d + extentShort, y + s, false);
			}
			for (double y2 = tempOffsetY; y2 <= size.height / 2; y2 += 2.0d * s) {
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y2, -size.getWidth() * 0.5d + extentLong, y2, false);
				RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d, y2 + s, -size.getWidth() * 0.5d + extentShort, y2 + s, false);
			}
			renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			// Labels are at least 2*s apart. With s = 20, floor(1.25)*2*20 = 40.
			double labelSpacing = (int) Math.floor(25.0d / s) * 2 * s;
			if (labelSpacing < 2.0d * s) {
				labelSpacing = 2.0d * s;
			}
			screenToWorld(localPoint.set(tempOffsetX + size.width / 2, tempOffsetY + size.height / 2));
			double labelY = tempOffsetY - 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR / 2.0f + size.height / 2;
			double labelX = extentLong + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR;
			int labelIndex = (int) gridY;
			while (labelY > -size.height / 2) {
				labelIndex--;
				labelY -= labelSpacing;
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex * labelSpacing / scaleFactor)).toString(), (int) labelX, (int) labelY);
			}
			double labelY2 = tempOffsetY - 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR / 2.0f + size.height / 2;
			int labelIndex2 = (int) gridY;
			while (labelY2 <= size.height) {
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex2 * labelSpacing / scaleFactor)).toString(), (int) labelX, (int) labelY2);
				labelY2 += labelSpacing;
				labelIndex2++;
			}
			double horizontalSpacing = labelSpacing * 2.0d;
			double labelX2 = tempOffsetX + size.width / 2;
			double rulerLabelY = size.getHeight() - 14.0f * RenderUtilities.PIXEL_SCALE_FACTOR - extentLong;
			int labelIndex3 = (int) gridX;
			while (labelX2 > -size.width / 2) {
				labelX2 -= horizontalSpacing;
				labelIndex3--;
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex3 * horizontalSpacing / scaleFactor)).toString(), (int) labelX2, (int) rulerLabelY);
			}
			double labelX3 = tempOffsetX + size.width / 2;
			int labelIndex4 = (int) gridX;
			while (labelX3 < size.width) {
				renderer.draw(new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndex4 * horizontalSpacing / scaleFactor)).toString(), (int) labelX3, (int) rulerLabelY);
				labelX3 += horizontalSpacing;
				labelIndex4++;
			}
			renderer.endRendering();
			gl.glPopMatrix();
		}
		if (AppSettings.isShowDebugInfo() && !world.getGravity().isZero()) {
			Vector2 arrowG = world.getGravity().getNormalized();
			double arrowSize = 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR;
			double arrowX = (int) (58.0f * RenderUtilities.PIXEL_SCALE_FACTOR) - size.width / 2 - arrowG.x * arrowSize;
			double arrowY = (int) (65.0f * RenderUtilities.PIXEL_SCALE_FACTOR) - size.height / 2 - arrowG.y * arrowSize;
			if (!AppSettings.wrapText) {
				arrowY -= (double) (30.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			}
			RenderUtilities.drawVector(gl, arrowX, arrowY, arrowG.x, arrowG.y, 2.0d * arrowSize, true);
		}
		// The scale text shows scaleFactor / PIXEL_SCALE_FACTOR, which is the camera zoom without
		// display scaling. The bar is 100 device-independent pixels long.
		if (AppSettings.wrapText) {
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getOverlayColor().toAWTColor());
			int textX = (int) (50.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int textY = (int) (25.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int halfLine = (int) ((lineWidth - 1.0f) / 2.0f);
			if (scaleFactor < 1.0d) {
				renderer.draw(MessageFormat.format(SCALE_FRACTION_LABEL, Double.valueOf(scaleFactor / RenderUtilities.PIXEL_SCALE_FACTOR)), textX + 2 * halfLine + 8,
						(int) (textY + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			} else {
				renderer.draw(MessageFormat.format(SCALE_WHOLE_LABEL, Double.valueOf(scaleFactor / RenderUtilities.PIXEL_SCALE_FACTOR)), textX + 2 * halfLine + 8,
						(int) (textY + 4.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			}
			renderer.draw(new StringBuilder("FPS: ").append(fpsCounter.getFormattedFps()).toString(), textX + 2 * halfLine + 22,
					(int) (textY - 2 * halfLine - 20.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			renderer.endRendering();
			int barX = (int) (50.0f * RenderUtilities.PIXEL_SCALE_FACTOR - size.getWidth() * 0.5d);
			int barY = (int) (22.0f * RenderUtilities.PIXEL_SCALE_FACTOR - size.getHeight() * 0.5d);
			int barLength = (int) (100.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tIntLong = (int) (15.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tIntShort = (int) (8.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			float previousWidth = RenderUtilities.setLineWidth(gl, 2.0f);
			gl.glBegin(1);
			gl.glVertex2i(barX + halfLine, barY - tIntLong - halfLine + tIntShort);
			gl.glVertex2i(barX + halfLine, barY);
			gl.glVertex2i(barX + halfLine, barY - halfLine);
			gl.glVertex2i(barX + barLength - halfLine, barY - halfLine);
			gl.glVertex2i(barX + barLength - halfLine, barY);
			gl.glVertex2i(barX + barLength - halfLine, barY - tIntLong - halfLine + tIntShort);
			gl.glEnd();
			RenderUtilities.setLineWidth(gl, previousWidth);
		}
		if (AppSettings.showPoints && (ShapesManager.isActive() || activeTool == MODE_AXIS)) {
			gl.glPushMatrix();
			gl.glLoadIdentity();
			float previousWidth = RenderUtilities.setLineWidth(gl, 1.0f);
			Vector2 localPoint = worldToScreen(AppSettings.selectionCenter);
			double tempOffsetX2 = localPoint.x;
			double tempOffsetY2 = localPoint.y;
			double d = scaleFactor * gridSpacing;
			int exactSpacing = Math.round(AppSettings.fontSize * RenderUtilities.PIXEL_SCALE_FACTOR * 2.0f / 10.0f) * 10;
			while (d < exactSpacing) {
				d += d;
			}
			while (d > exactSpacing * 2) {
				d /= 2.0d;
			}
			Vector2 conversionFactor = worldToScreen(AppSettings.selectionCenter);
			double gridOriginX = 0.0d;
			double gridOriginY = 0.0d;
			double originX = conversionFactor.x;
			double originY = conversionFactor.y;
			if (originX > size.width / 2) {
				originX = size.width / 2;
				gridOriginX = xMax;
			}
			if (originX < -size.width / 2) {
				gridOriginX = xMin;
			}
			if (originY > size.height / 2) {
				originY = size.height / 2;
				gridOriginY = yMax;
			}
			if (originY < -size.height / 2) {
				gridOriginY = yMin;
			}
			Vector2 gridOrigin = worldToScreen(conversionFactor.set(d * 2.0d * Math.round(gridOriginX / d / 2.0d), d * 2.0d * Math.round(gridOriginY / d / 2.0d)));
			double tX = gridOrigin.x;
			double mY = gridOrigin.y;
			int tickLong = (int) (3.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			int tickShort = (int) (2.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			// Each axis is drawn only when zero lies inside the visible range. A style of 1 draws
			// the line, above 1 adds labels, and 3 uses pi ticks.
			boolean drawXAxis = ShapesManager.xAxisStyle > 0 && yMin < 0.0d && yMax > 0.0d; // horizontal axis
			boolean drawYAxis = ShapesManager.yAxisStyle > 0 && xMin < 0.0d && xMax > 0.0d; // vertical axis
			double xStep = 0.0d;
			double yStep = 0.0d;
			int multiplesOfPi = 1;
			// This moves down to the row of the horizontal axis. The vertical axis translation
			// further down undoes it.
			gl.glTranslated(0.0d, mY - glCanvas.getSurfaceHeight() / 2, 0.0d);
			if (drawXAxis) {
				RenderUtilities.setColor(gl, simulation.getOverlayColor());
				RenderUtilities.drawVector(gl, -size.getWidth() * 0.5d, size.height * 0.5d, 1.0d, 0.0d, size.getWidth(), true);
				double tick = tX;
				xStep = 2.0d * d;
				if (ShapesManager.xAxisStyle == 3) {
					// ticks at multiples or fractions of pi
					double piPerLabel = 150.0d / scaleFactor / Math.PI;
					double divisions;
					if (piPerLabel > 1.0d) {
						divisions = Math.round(piPerLabel);
						xStep = scaleFactor * divisions * Math.PI;
					} else {
						divisions = Math.round(1.0d / piPerLabel);
						xStep = scaleFactor * Math.PI / divisions;
					}
					multiplesOfPi = (int) divisions;
				}
				while (tick > -size.width / 2) {
					tick -= xStep;
					RenderUtilities.drawLineSegment(gl, tick, size.getHeight() * 0.5d + tickLong, tick, size.getHeight() * 0.5d - tickLong, false);
					if (!AppSettings.showGridLabels) {
						RenderUtilities.drawLineSegment(gl, tick + d, size.getHeight() * 0.5d + tickShort, tick + d, size.getHeight() * 0.5d - tickShort, false);
					}
				}
				for (double tick2 = tX; tick2 < size.width / 2; tick2 += xStep) {
					RenderUtilities.drawLineSegment(gl, tick2, size.getHeight() * 0.5d + tickLong, tick2, size.getHeight() * 0.5d - tickLong, false);
					if (!AppSettings.showGridLabels) {
						RenderUtilities.drawLineSegment(gl, tick2 + d, size.getHeight() * 0.5d + tickShort, tick2 + d, size.getHeight() * 0.5d - tickShort, false);
					}
				}
			}
			if (drawYAxis) {
				gl.glTranslated(tX + glCanvas.getSurfaceWidth() / 2, -mY + glCanvas.getSurfaceHeight() / 2, 0.0d);
				RenderUtilities.drawVector(gl, -size.getWidth() * 0.5d, -size.height * 0.5d, 0.0d, 1.0d, size.getHeight(), true);
				double tick = mY;
				yStep = 2.0d * d;
				if (ShapesManager.yAxisStyle == 3) {
					// ticks at multiples or fractions of pi
					double piPerLabel = 150.0d / scaleFactor / Math.PI;
					double divisions;
					if (piPerLabel > 1.0d) {
						divisions = Math.round(piPerLabel);
						yStep = scaleFactor * divisions * Math.PI;
					} else {
						divisions = Math.round(1.0d / piPerLabel);
						yStep = scaleFactor * Math.PI / divisions;
					}
					multiplesOfPi = (int) divisions;
				}
				while (tick > -size.height / 2) {
					tick -= yStep;
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickLong, tick, -size.getWidth() * 0.5d + tickLong, tick, false);
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickShort, tick + d, -size.getWidth() * 0.5d + tickShort, tick + d, false);
				}
				for (double tick2 = mY; tick2 <= size.height / 2; tick2 += yStep) {
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickLong, tick2, -size.getWidth() * 0.5d + tickLong, tick2, false);
					RenderUtilities.drawLineSegment(gl, -size.getWidth() * 0.5d - tickShort, tick2 + d, -size.getWidth() * 0.5d + tickShort, tick2 + d, false);
				}
			}
			boolean drawXLabels = drawXAxis & ShapesManager.xAxisStyle > 1;
			boolean drawYLabels = drawYAxis & ShapesManager.yAxisStyle > 1;
			if (drawXLabels || drawYLabels) {
				TextRenderer smallRenderer = RenderUtilities.smallTextRenderer.getTextRenderer();
				smallRenderer.beginRendering(size.width, size.height);
				smallRenderer.setColor(simulation.getOverlayColor().toAWTColor());
				double conv = (int) Math.floor(25.0d / d) * 2 * d;
				if (conv < 2.0d * d) {
					conv = 2.0d * d;
				}
				int labelIndexDown = 0;
				int xShiftIntY = (int) (tX + glCanvas.getSurfaceWidth() / 2 + tickLong + 3.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
				int finalY = (int) (mY - glCanvas.getSurfaceHeight() / 2);
				if (drawYLabels) {
					String multipleOfPi = "\u03C0";
					double floodTY = mY - 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR + size.height / 2;
					while (floodTY > -size.height / 2) {
						labelIndexDown--;
						floodTY -= conv;
						if (labelIndexDown == 0) {
							continue;
						}
						String str;
						if (ShapesManager.yAxisStyle == 3) {
							if (yStep < scaleFactor * Math.PI) {
								// These are fractional pi labels for the negative side. With
								// multiplesOfPi 2 the sequence is -pi/2, -pi, -3pi/2, -2pi. Index
								// 0 is skipped above, and the modulo tests rely on labelIndexDown
								// never being 0.
								if (labelIndexDown == -1) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								} else if (labelIndexDown == -multiplesOfPi) {
									str = new StringBuilder("-").append(multipleOfPi).toString();
								} else if (labelIndexDown % multiplesOfPi == 0) {
									str = new StringBuilder(String.valueOf(labelIndexDown / multiplesOfPi)).append(multipleOfPi).toString();
								} else if (multiplesOfPi % labelIndexDown == 0) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(-multiplesOfPi / labelIndexDown).toString();
								} else {
									str = new StringBuilder(String.valueOf(labelIndexDown)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								}
							} else if (multiplesOfPi == 1) {
								str = new StringBuilder(String.valueOf(labelIndexDown)).append(multipleOfPi).toString();
								if (labelIndexDown == -1) {
									str = multipleOfPi;
								}
							} else {
								str = new StringBuilder(String.valueOf(labelIndexDown * multiplesOfPi)).append(multipleOfPi).toString();
							}
						} else {
							str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndexDown * conv / scaleFactor)).toString();
						}
						smallRenderer.draw(str, xShiftIntY, (int) floodTY);
					}
					double floodTY2 = mY - 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR + size.height / 2;
					int labelIndexUp = 0;
					while (floodTY2 <= size.height) {
						// Index 0 is the origin and gets no label.
						if (labelIndexUp != 0) {
							String str;
							if (ShapesManager.yAxisStyle == 3) {
								if (yStep < scaleFactor * Math.PI) {
									if (labelIndexUp == 1) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi).toString();
									} else if (labelIndexUp == multiplesOfPi) {
										str = multipleOfPi;
									} else if (labelIndexUp % multiplesOfPi == 0) {
										str = new StringBuilder(String.valueOf(labelIndexUp / multiplesOfPi)).append(multipleOfPi).toString();
									} else if (multiplesOfPi % labelIndexUp == 0) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi / labelIndexUp).toString();
									} else {
										str = new StringBuilder(String.valueOf(labelIndexUp)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
									}
								} else if (multiplesOfPi == 1) {
									str = new StringBuilder(String.valueOf(labelIndexUp)).append(multipleOfPi).toString();
									if (labelIndexUp == 1) {
										str = multipleOfPi;
									}
								} else {
									str = new StringBuilder(String.valueOf(labelIndexUp * multiplesOfPi)).append(multipleOfPi).toString();
								}
							} else {
								str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndexUp * conv / scaleFactor)).toString();
							}
							smallRenderer.draw(str, xShiftIntY, (int) floodTY2);
						}
						floodTY2 += conv;
						labelIndexUp++;
					}
				}
				if (drawXLabels) {
					double labelStep = conv * 2.0d;
					double xShift2 = tX;
					// Labels sit 12 pixels plus a long tick below the axis row.
					double floodTY = finalY + size.getHeight() - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR - tickLong;
					int labelIndexLeft = 0;
					String multipleOfPi = "\u03C0";
					while (xShift2 > -size.width / 2) {
						xShift2 -= xStep;
						if (--labelIndexLeft == 0) {
							continue;
						}
						String str;
						if (ShapesManager.xAxisStyle == 3) {
							if (xStep < scaleFactor * Math.PI) {
								if (labelIndexLeft == -1) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								} else if (labelIndexLeft == -multiplesOfPi) {
									str = new StringBuilder("-").append(multipleOfPi).toString();
								} else if (labelIndexLeft % multiplesOfPi == 0) {
									str = new StringBuilder(String.valueOf(labelIndexLeft / multiplesOfPi)).append(multipleOfPi).toString();
								} else if (multiplesOfPi % labelIndexLeft == 0) {
									str = new StringBuilder("-").append(multipleOfPi).append("/").append(-multiplesOfPi / labelIndexLeft).toString();
								} else {
									str = new StringBuilder(String.valueOf(labelIndexLeft)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
								}
							} else if (multiplesOfPi == 1) {
								str = new StringBuilder(String.valueOf(labelIndexLeft)).append(multipleOfPi).toString();
								if (labelIndexLeft == -1) {
									str = multipleOfPi;
								}
							} else {
								str = new StringBuilder(String.valueOf(labelIndexLeft * multiplesOfPi)).append(multipleOfPi).toString();
							}
						} else {
							str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndexLeft * labelStep / scaleFactor / 2.0d)).toString();
						}
						smallRenderer.draw(str, (int) (xShift2 + size.width / 2), (int) floodTY);
					}
					double xShift3 = tX;
					double floodTY2 = finalY + size.getHeight() - 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR - tickLong;
					int labelIndexRight = 0;
					while (xShift3 < size.width / 2) {
						if (labelIndexRight != 0) {
							String str;
							if (ShapesManager.xAxisStyle == 3) {
								if (xStep < scaleFactor * Math.PI) {
									if (labelIndexRight == 1) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi).toString();
									} else if (labelIndexRight == multiplesOfPi) {
										str = multipleOfPi;
									} else if (labelIndexRight % multiplesOfPi == 0) {
										str = new StringBuilder(String.valueOf(labelIndexRight / multiplesOfPi)).append(multipleOfPi).toString();
									} else if (multiplesOfPi % labelIndexRight == 0) {
										str = new StringBuilder(String.valueOf(multipleOfPi)).append("/").append(multiplesOfPi / labelIndexRight).toString();
									} else {
										str = new StringBuilder(String.valueOf(labelIndexRight)).append(multipleOfPi).append("/").append(multiplesOfPi).toString();
									}
								} else if (multiplesOfPi == 1) {
									str = new StringBuilder(String.valueOf(labelIndexRight)).append(multipleOfPi).toString();
									if (labelIndexRight == 1) {
										str = multipleOfPi;
									}
								} else {
									str = new StringBuilder(String.valueOf(labelIndexRight * multiplesOfPi)).append(multipleOfPi).toString();
								}
							} else {
								str = new StringBuilder().append(MathUtils.roundOffTo2DecPlaces(labelIndexRight * labelStep / scaleFactor / 2.0d)).toString();
							}
							smallRenderer.draw(str, (int) (xShift3 + size.width / 2), (int) floodTY2);
						}
						xShift3 += xStep;
						labelIndexRight++;
					}
				}
				smallRenderer.endRendering();
			}
			RenderUtilities.setLineWidth(gl, previousWidth);
			gl.glPopMatrix();
		}
		if (ScriptManager.isWorldCanvasActive() && worldCanvas.isActive()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			// This gives a pixel space with the origin at the top-left, inset by 1, and y pointing
			// down.
			gl.glTranslatef((-glCanvas.getSurfaceWidth() / 2.0f) + 1.0f, (glCanvas.getSurfaceHeight() / 2.0f) - 1.0f, 0.0f);
			gl.glScalef(1.0f, -1.0f, 1.0f);
			// Exceptions from script painting are swallowed so one bad script cannot abort the
			// frame. They are printed only in debugMode.
			try {
				worldCanvas.paint(gl);
			} catch (Exception e) {
				if (debugMode) {
					e.printStackTrace();
				}
			}
			gl.glPopMatrix();
		}
		if (CircuitManager.isActive()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			// This uses the camera field's stored offset, not the per-frame offset adjusted above.
			gl.glTranslated(camera.getOffset().x, camera.getOffset().y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			gl.glHint(3155, GL2.GL_NICEST);
			CircuitManager.render(gl);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, previousWidth);
		}
		
		// The paint shapes are drawn in exactly one of two passes. Here when vsync is off, or in
		// the second ShapesManager pass after the GUI when vsync is on.
		if (ShapesManager.isRenderable()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			gl.glTranslated(offset.x, offset.y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			gl.glHint(3155, GL2.GL_NICEST);
			ShapesManager.render(gl);
			float shapesWidth = RenderUtilities.setLineWidth(gl, previousWidth);
			if (!AppSettings.vsync) {
				ShapesManager.renderPaintShapes(gl);
			}
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, shapesWidth);
		}
		// The watermark is drawn for the first three license types. An evaluation license past 15
		// launches is switched to FREE and its userName cleared right here, during rendering, so
		// the change applies from this frame on.
		if (Version.license.ordinal() < 3) {
			TextRenderer renderer2 = RenderUtilities.largeTextRenderer.getTextRenderer();
			renderer2.beginRendering(size.width, size.height);
			renderer2.setColor(new java.awt.Color(110, 100, 100, 220));
			if (Version.launchCount > 15 && Version.license == Version.LicenseType.EVAULUATION) {
				Version.license = Version.LicenseType.FREE;
				Version.userName = null;
			}
			String license;
			String instructions;
			if (Version.license == Version.LicenseType.STUDENT) {
				license = "Student Version";
				instructions = "";
			} else if (Version.license == Version.LicenseType.FREE) {
				license = "Free Version";
				instructions = "Upgrade to unlock all features";
			} else {
				license = "Evaluation Version";
				// The remaining count is 15 - launchCount. For example, launchCount 10 shows 5.
				instructions = "Will expire in " + (15 - Version.launchCount) + " days";
			}
			license = "SimPHY:" + license;
			Rectangle2D licenseBounds = renderer2.getBounds(license);
			Rectangle2D instructionBounds = RenderUtilities.normalTextRenderer.getTextRenderer().getBounds(instructions);
			int x = (Version.license == Version.LicenseType.STUDENT)
					? (int) (size.width - Math.max(licenseBounds.getWidth(), instructionBounds.getWidth()) / 2.0d)
					: (int) (size.width / 2 - Math.max(licenseBounds.getWidth(), instructionBounds.getWidth()) / 2.0d);
			int y = (Version.license == Version.LicenseType.STUDENT) 
					? (int) (size.height + 35.0f * RenderUtilities.PIXEL_SCALE_FACTOR)
					: (int) (size.height / 2 + 35.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer2.draw(license, x, y);
			renderer2.endRendering();
			y = (int) (y - (licenseBounds.getHeight() + 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR));
			renderer2 = RenderUtilities.normalTextRenderer.getTextRenderer();
			renderer2.beginRendering(size.width, size.height);
			renderer2.setColor(new java.awt.Color(120, 120, 120, 210));
			renderer2.draw(instructions, x, y);
			renderer2.endRendering();
			int i16 = (int) (x - size.getWidth() / 2.0d);
			int i17 = (int) (y - (size.getHeight() / 2.0d - licenseBounds.getHeight() + 3.0d));
			float lineWidth2 = RenderUtilities.setLineWidth(gl, 1.5f);
			gl.glColor4f(0.46f, 0.46f, 0.46f, 0.85f);
			RenderUtilities.drawLine(gl, i16, i17, i16 + licenseBounds.getWidth(), i17);
			RenderUtilities.setLineWidth(gl, lineWidth2);
		}
		// The green frame marks that the view is following cameraBody.
		if (cameraBody != null) {
			lineWidth = RenderUtilities.setLineWidth(gl, 1.5f);
			gl.glColor4f(0.0f, 1.0f, 0.0f, 0.85f);
			RenderUtilities.drawRectangle(gl, -size.width / 2 + 1, -size.height / 2 + 1, size.width - 2, size.height - 2);
			RenderUtilities.setLineWidth(gl, lineWidth);
		}
		Point mouse = gestureListener.getPosition();
		renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		// The tooltip takes the first of: the shape, joint, body or circuit element under the
		// mouse.
		if (activeTool == -1 && infoMode) {
			String[] info = null;
			if (shapeUnderMouse != null) {
				info = shapeInfoLines(shapeUnderMouse);
			} else if (jointUnderMouse != null) {
				info = jointInfoLines(jointUnderMouse);
			} else if (bodyUnderMouse != null) {
				info = bodyInfoLines(bodyUnderMouse);
			} else if (elmUnderMouse != null) {
				info = CircuitManager.getTooltipInfo(pixelToWorld(mouse, camera.getOffset()));
			}
			if (info != null) {
				RenderUtilities.drawToolTip(gl, info, (int) (mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR), (int) (mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR), simulation.getFillColor(),
						simulation.getOverlayColor());
			}
		} else if (statusText != null && !statusText.isEmpty() && mouse != null) {
			Rectangle2D messageBounds = renderer.getBounds(statusText);
			RenderUtilities.setColor(gl, simulation.getOverlayColor());
			RenderUtilities.fillRectangleFromTopLeft(gl, -size.width / 2 + mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR + 8.0f * RenderUtilities.PIXEL_SCALE_FACTOR,
					size.height / 2 - mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR, messageBounds.getWidth() + 6.0f * RenderUtilities.PIXEL_SCALE_FACTOR,
					messageBounds.getHeight() + 5.0f * RenderUtilities.PIXEL_SCALE_FACTOR);
			renderer.beginRendering(size.width, size.height);
			renderer.setColor(simulation.getFillColor().toAWTColor());
			renderer.draw(statusText, (int) (mouse.x * RenderUtilities.PIXEL_SCALE_FACTOR + 12.0f * RenderUtilities.PIXEL_SCALE_FACTOR),
					(int) (size.height - mouse.y * RenderUtilities.PIXEL_SCALE_FACTOR - messageBounds.getHeight()));
			renderer.endRendering();
		} else if ((!AppSettings.showFps || activeTool < 0 || forceArrow != null || endForce != null || draggingObject != null || mouse == null) && backgroundTexture != null) {
			backgroundTexture = null;
		}
		if (GuiManager.isActive()) {
			GuiManager.render(gl);
		}
		// This capability is turned off at the end of every frame, whatever the GUI or earlier
		// passes left on.
		if (gl.glIsEnabled(3089)) {
			gl.glDisable(3089);
		}
		// This is the second half of the vsync split: with vsync on, paint shapes are drawn here,
		// after tooltips and the GUI, so they end up on top.
		if (ShapesManager.isRenderable()) {
			gl.glMatrixMode(GL2.GL_MODELVIEW);
			float previousWidth = RenderUtilities.setLineWidth(gl, (float) Shape2D.DEFAULT_STROKE_WIDTH);
			gl.glPushMatrix();
			gl.glLoadIdentity();
			gl.glScaled(scaleFactor, scaleFactor, scaleFactor);
			gl.glTranslated(offset.x, offset.y, 0.0d);
			gl.glEnable(GL2.GL_LINE_SMOOTH);
			gl.glHint(GL2.GL_LINE_SMOOTH_HINT, GL2.GL_NICEST);
			if (AppSettings.vsync) {
				ShapesManager.renderPaintShapes(gl);
			}
			float shapesWidth = RenderUtilities.setLineWidth(gl, previousWidth);
			gl.glPopMatrix();
			gl.glDisable(GL2.GL_LINE_SMOOTH);
			RenderUtilities.setLineWidth(gl, shapesWidth);
		}
		// fontsPending acts as a one-shot flag, so updateFonts runs once, after the first full
		// frame.
		if (fontsPending) {
			updateFonts(gl);
			fontsPending = false;
		}
		// Setting screenshotReady to false requests one capture, taken here after every pass so
		// it holds the finished frame. The flag is set back to true only after a successful read,
		// so a failed capture is tried again on the next frame.
		if (!screenshotReady) {
			try {
				gl.glBindFramebuffer(36008, 0);
				screenshot = readBufferUtil.readPixelsToBufferedImage(gl, true);
				screenshotReady = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

    private void renderHighlightedBody(GL2 gl, SimphyBody body) {
        if (AppSettings.isShowMeasurements()) {
            RenderUtilities.renderAABB(gl, body);
        }

        // Everything from here to popTransform is drawn in body-local coordinates; the velocity
        // and controller markers below are drawn in world coordinates.
        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());

        Color outline = body.getOutlineColor();
        Color fill = body.getFillColor();
        Color sel = AppSettings.getSelectionColor();
        // The colours are tinted only for this draw and put back right after body.render; a null
        // colour is left null.
        if (fill != null) body.setFillColor(Color.blendColors(fill, sel, 0.2f));
        if (outline != null) body.setOutlineColor(Color.blendColors(outline, sel, 0.8f));
        // The previous line width is kept so it can be restored after the outline is drawn.
        float lw = RenderUtilities.setLineWidth(gl, 2.5f);
        body.render(gl);
        body.setFillColor(fill);
        body.setOutlineColor(outline);
        RenderUtilities.setLineWidth(gl, lw);

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            body.renderCenter(gl);
        }
        body.renderCharge(gl);

        RenderUtilities.popTransform(gl);
        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

        // A null result means the body has no controllers.
        if (simulation.getControllers(body) != null) {
            lw = RenderUtilities.getLineWidth(gl);
            RenderUtilities.setLineWidth(gl, 1.5f);
            RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));

            for (AbstractBodyController abstractBodyController : simulation.getControllers(body)) {
                if (!abstractBodyController.isEnabled() || !abstractBodyController.isVisible())
                    continue;
                Vector2 center = body.getWorldCenter();
                if (abstractBodyController instanceof TorqueController) {
                    // The sign of the torque is kept, so the arc can sweep either way; Math.abs
                    // lets both directions pass the size check.
                    double arcLength = 2d * ((TorqueController) abstractBodyController).getTorque() * AppSettings.getMinimumSpeed();
                    // Arcs no longer than 5 / scaleFactor are skipped, e.g. with scaleFactor 50
                    // the limit is 0.1.
                    if (Math.abs(arcLength) > 5d / RenderUtilities.scaleFactor) {
                        RenderUtilities.drawArc(gl, center.x, center.y, 0.150d, 0d, arcLength, true);
                    }
                } else if (abstractBodyController instanceof ForceController) {
                    ForceController fc = (ForceController) abstractBodyController;
                    Vector2 fpt = fc.getPoint();
                    if (fc.getMode() == MODE_FORCE_DISPLAY) {
                        RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));
                        // The circle's radius comes from the local point's distance to the local
                        // origin, so it must be read before the point is converted to world
                        // coordinates.
                        RenderUtilities.drawCircleFromCenter(gl, fpt.getMagnitude(), center.x, center.y, false, false);
                    }
                    fpt = body.getWorldPoint(fpt);
                    drawForceArrow(gl, body, simulation.world, fpt, fc.getForce(), 7, abstractBodyController.getName(), 0);
                } else if (abstractBodyController instanceof PathController) {
                    PathController pc = (PathController) abstractBodyController;
                    center = body.getWorldCenter();
                    if (body.isFbdDrawn() && AppSettings.isLabelVisible(2)) {
                        drawForceArrow(gl, body, simulation.world, center, pc.getForce(), 7, abstractBodyController.getName(), 0);
                    }
                    if (pc.isVisible()) pc.getCurve().render(gl);

                }
            }
            RenderUtilities.setLineWidth(gl, lw);
        }

        if (simulation.getTracers(body) != null) {
            for (Tracer tracer : simulation.getTracers(body)) {
                if (tracer.isVisible()) tracer.renderPoints(gl, this.cameraBody, mousePosition);
            }

        }
    }

    private void renderSelectedBody(GL2 gl, SimphyBody body) {
        Dimension size = canvasSize;
        // A half-transparent black rectangle over the whole canvas dims everything drawn before
        // the selected body.
        gl.glColor4f(0f, 0f, 0f, 0.5f);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // With the identity matrix the rectangle starts at the top-left corner, e.g. (-400, 300)
        // for an 800×600 canvas, so the origin is taken to be the canvas centre.
        RenderUtilities.fillRectangleFromTopLeft(gl, -size.width * 0.5, size.height * 0.5, size.width, size.height);
        gl.glPopMatrix();

        if (AppSettings.isShowMeasurements()) {
            RenderUtilities.renderAABB(gl, body);
        }

        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());

        body.render(gl);
        body.isFilled();

        // getSelected is read only while the selection is active.
        if (fixtureSelection.isActive()) {
            Convex s = fixtureSelection.getSelected().getShape();
            RenderUtilities.outlineShape(gl, s, 4f, AppSettings.getSelectionColor(), body.getBrush());
            RenderUtilities.setColor(gl, body.getOutlineColor());
            RenderUtilities.drawShape(gl, s, false, body.getBrush() == null);
            RenderUtilities.drawShape(gl, s, false, body.getBrush() == null);
        }

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            body.renderCenter(gl);
        }
        RenderUtilities.popTransform(gl);
        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

    }

    private boolean processGesture() {
        // The lerp factor is reset on every gesture.
        cameraLerp = 0.95f;
        GestureEvent g = gestureListener.gestureEvent;
        // With tool 40 or no tool active and more than two pointers, erase the paint shapes under the pointers
        if ((this.activeTool == 40 || this.activeTool == -1) && gestureListener.getClickCount() > 2) {

            Point finger0 = new Point();
            for (PointerRecord pointerRecord : this.gestureListener.getGestures()) {
                // Only pointers with an id above 0 erase shapes.
                if (pointerRecord.id > 0) {
                    finger0.setLocation(pointerRecord.x, pointerRecord.y);
                    Vector2 where = pixelToWorld(finger0, null);
                    ShapesManager.removePaintShapeAtPoint(where);
                }
            }
            // The event is reset before returning so it is not handled again; this method always
            // returns true.
            g.reset();
            return true;
        }

        switch (g.type) {
            case FLING:
                log.info("Fliged  dx=" + g.dx + " dy=" + g.dy);
                // The fling velocity is scaled down into a camera drift, e.g. dx = 2500 gives 0.5.
                cameraTarget.set(g.dx / 5000d, g.dy / 5000d);
                if (activeTool == 40) ShapesManager.previewShape = null;
                g.clearFling();
                break;
            case PINCH:
                if (activeTool == 40) ShapesManager.previewShape = null;
                // Zeroing the target stops any fling drift while pinching.
                cameraTarget.set(0, 0);
                double pinchScale = g.scale;
                double pinchRotate = g.rotation;
                // A pinch with scale 1 and rotation 0 changes nothing and is ignored.
                if (pinchScale != 1 || pinchRotate != 0) {
                    Vector2 origin = screenToWorld(scratchVector.set(canvasSize.width / 2, canvasSize.height / 2));
                    // The first pinch event only begins the action at the current camera scale;
                    // panning and zooming start with the next event.
                    if (pinchAction.isActive()) {
                        Vector2 scrollPoint = screenToWorld(scratchVector.set(g.x, g.y));
                        Vector2 dxy = scrollPoint.difference(origin);
                        double pps = simulation.getCamera().getScale();
                        // Screen y grows downward, so the vertical pan is negated.
                        camera.translate(2.0 * g.dx / pps, -2.0 * g.dy / pps);
                        if (g.scale != 1.0) {
                            // Zooming keeps the point under the gesture fixed, using its offset
                            // from the canvas centre.
                            camera.zoomToAboutPoint(pps * g.scale, dxy);
                        }
                        cameraTarget.multiply(cameraLerp);
                        statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
                    } else {
                        pinchAction.begin(null, camera.getScale(), 0.0);
                    }
                }
                break;
            case PINCH_END:
                log.info("pinching stops");
                break;
            default:
                break;
        }
        g.reset();
        return true;
    }

	/**
	 * Runs once per poll and routes input by fixed priority: GUI, camera glide, scripts, body
	 * controllers, keys, gestures, then the active tool, selection and pan handling. Most branches
	 * end by clearing input and returning, so reordering them changes which handler wins.
	 */
	private void processInput() {
		if (!gestureListener.hasActivity() && !keyboardHandler.hasActivity()) {
			return;
		}
		boolean paintToolActive = AppSettings.vsync && activeTool == 40;
		gestureListener.cancelAll();
		// && binds tighter than ||. The GUI is polled when it is active and tool 40 is not running
		// with vsync, or whenever button 2 is held, regardless of the other two conditions.
		if (!paintToolActive && GuiManager.isActive() || gestureListener.isHeld(2)) {
			draggingObject = null;
			if (GuiManager.poll()) {
				draggingObject = GuiManager.getGui().mouseinside;
				activeWidget = GuiManager.getActiveWidget();
				// Pressing on the desktop itself leaves the input to the canvas.
				if (draggingObject == GuiManager.getGui().getDesktop()) {
					draggingObject = null;
				}
				// An open popup swallows all input.
				if (GuiManager.isPopUpVisible()) {
					gestureListener.reset();
					return;
				}
				// holding the step button pauses the simulation, then keeps stepping it
				if (activeWidget == NavToolBar.stepButton && gestureListener.anyHeld() && !gestureListener.anyReleased()) {
					// currentMode counts polls with the step button held. Stepping starts only
					// after 25 such polls: the first step pauses with stepCount at 1, and each
					// later poll adds a step. Any other GUI input resets the count to 0.
					if (currentMode == 25) {
						if (!isPaused()) {
							stepCount = 1;
							applyPauseState(true, false);
							((ButtonState2) gestureListener.getButtonStates().get(0)).setHeld(true);
							activeWidget = NavToolBar.stepButton;
							draggingObject = NavToolBar.stepButton;
						} else {
							stepCount++;
						}
						return;
					}
					currentMode++;
					return;
				}
				currentMode = 0;
				if ((!GuiManager.isPopUpVisible() && gestureListener.isHeld(1) || gestureListener.isHeld(3) || keyboardHandler.hasActivity())
						&& propertyTable.setSelectedObject(activeWidget) && !selectionGroup.isActive()) {
					resetTool();
				}
				keyboardHandler.releaseAll();
				// Once the GUI has a widget under the pointer or sees any button event, the canvas
				// does not handle this poll.
				if (draggingObject != null || gestureListener.anyReleased() || gestureListener.anyClicked() || gestureListener.anyHeld() && activeWidget != null) {
					gestureListener.reset();
					return;
				}
			}
		}

		// Camera glide: each poll translates by the remaining target, with y negated, then shrinks
		// the target by cameraLerp. With 0.95 the steps form a geometric series, so a target of 1
		// pans about 1 / (1 - 0.95) = 20 units in total. The glide stops once the magnitude falls
		// to 0.01 (0.0001 squared). It sits before the idle check so it keeps running when there
		// is no input.
		if (cameraTarget.getMagnitudeSquared() > 0.0001) {
			camera.translate(cameraTarget.x, -cameraTarget.y);
			cameraTarget.multiply(cameraLerp);
		}
		if (!gestureListener.anyHeld() && !gestureListener.hasActivity() && !keyboardHandler.hasActivity()) {
			return;
		}
		Dimension size = canvasSize;
		Vector2 cameraOffset = camera.getOffset();
		double zoom = camera.getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;
		Point mousePos = gestureListener.getPosition();
		if (mousePos == null) {
			mousePos = new Point();
		}
		Vector2 inputPoint = pixelToWorld(mousePos, cameraOffset);

		// ScriptManager
		if (ScriptManager.isActive() && activeTool != 40) {
			// Scripts see events before the editor. A consumed mouse event clears both input
			// states, and a consumed key releases all keys.
			if (ScriptManager.pollMouseEvents(gestureListener, inputPoint, new Vector2(mousePos.x, mousePos.y)) && activeTool != 40) {
				gestureListener.reset();
				gestureListener.hardReset();
			}
			if (ScriptManager.pollKeyEvents(keyboardHandler)) {
				keyboardHandler.releaseAll();
			}
		}
		// Checked again because the script step above may have cleared the input.
		if (!gestureListener.anyHeld() && !gestureListener.hasActivity() && !keyboardHandler.hasActivity()) {
			return;
		}
		WorldCamera camera = simulation.getCamera();
		ParticleWorld world = simulation.getWorld();
		boolean consumed = false;
		Iterator iterator = simulation.getParticleSystems().iterator();
		while (iterator.hasNext()) {
			// Because |= always evaluates its right side, every controller is stepped even after
			// one reports that it consumed the input. The step is 1 / fps seconds, about 0.0167 at
			// 60 fps.
			consumed |= ((BodyController) iterator.next()).update(1.0 / fpsCounter.getFps());
		}
		if (consumed) {
			instance.keyboardHandler.noop();
			return;
		}
		// handleScale is recomputed every poll from RenderUtilities.scaleFactor. It is the
		// world-space radius for snapping to body centres and for the force dead zone.
		handleScale = (float) (AppSettings.historyLength * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor);
		float keyMultiplier = 1.0F;

		if (keyboardHandler.isKeyDown(VK_CONTROL)) {
			keyMultiplier = 2;
		}
		// Shift is tested last, so Shift with Ctrl gives 0.2, not 2.
		if (keyboardHandler.isKeyDown(VK_SHIFT)) {
			keyMultiplier = 0.2F;
		}

		// Q
		if (keyboardHandler.isKeyDown(VK_Q)) {
			// Q steps one frame. The first press pauses and refreshes tracers with stepCount at 1;
			// later presses add steps.
			if (!isPaused()) {
				stepCount = 1;
				applyPauseState(true, false);
				for (SimphyBody body : simulation.getTracersByBody().keySet()) {
					for (Tracer tracer : simulation.getTracers(body)) {
						tracer.updateTracer(body, mousePosition);
					}
				}
			} else {
				stepCount++;
			}
			keyboardHandler.noop();
			return;
		}
		// PGDOWN
		if (keyboardHandler.isKeyDown(VK_PAGE_DOWN)) {
			camera.zoomOut();
			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
			keyboardHandler.noop();
			return;
		}
		// PGUP
		if (keyboardHandler.isKeyDown(VK_PAGE_UP)) {
			camera.zoomIn();
			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
			keyboardHandler.noop();
			return;
		}
		// ESC
		if (keyboardHandler.isKeyDown(VK_ESCAPE)) {
			keyboardHandler.releaseKey(VK_ESCAPE);
			toolSelected = false;
			jointPropertyBusy = false;
			resetTool();
			activeTool = -1;
			infoMode = false;
			draftBody = null;
			draftJoint = null;
			if (cameraBody != null) {
				simulation.resetAllTracers();
				camera.setOffset(cameraBody.getWorldCenter().getNegative());
				statusBar.showMessage("Simulation is running in ground frame");
			}
			cameraBody = null;
			camera.setCameraBody(cameraBody);
			propertyTable.setSelectedBody(null);
			gestureListener.reset();
			keyboardHandler.releaseAll();
			if (addCircuitAction.isActive()) {
				CircuitManager.tempElm = null;
				addCircuitAction.end();
			}

			if (addShapeAction.isActive()) {
				addShapeAction.end();
			}
			NotificationManager.getInstance().dismissAll();
			return;
		}
		// DELETE
		if (keyboardHandler.isKeyDown(VK_DELETE) || keyboardHandler.isKeyDown(VK_BACK_SPACE)) {
			keyboardHandler.releaseKey(VK_DELETE);
			keyboardHandler.releaseKey(VK_BACK_SPACE);
			keyboardHandler.noop();

			// Delete does not return, so the rest of this poll still runs.
			deleteSelection();
		}
		if (gestureListener.hasGesture() && !AppSettings.isHeadless()) {
			// Gestures are ignored while the listener's gestureEvent is active, but the poll ends
			// either way.
			if (!gestureListener.gestureEvent.isActive()) {
				processGesture();
			}
			gestureListener.reset();
			return;
		}
		// LEFT
		if (keyboardHandler.isKeyDown(VK_LEFT)) {
			if (bodyPicker.isActive() && isPaused()) {
				bodyPicker.getSelected().translate(-keyMultiplier * gridSpacing / 10.0, 0.0);
				statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
			} else if (selectionGroup.isActive() && isPaused()) {
				moveSelection(world, new Vector2(-keyMultiplier * gridSpacing / 10.0, 0.0));
			} else if (ShapesManager.getSelectedShape() != null && ShapesManager.getSelectedShape().isFreeToMove()) {
				ShapesManager.getSelectedShape().mouseDragged(new Vector2(-keyMultiplier * gridSpacing / 10.0, 0.0), null, false);
			} else if (CircuitManager.getSelectedElm() != null) {
				CircuitManager.moveSelection(-keyMultiplier * gridSpacing / 10.0, 0.0);
			} else {
				camera.translate(-keyMultiplier * gridSpacing, 0.0);
			}
		}
		// RIGHT
		if (keyboardHandler.isKeyDown(VK_RIGHT)) {
			if (bodyPicker.isActive() && isPaused()) {
				bodyPicker.getSelected().translate(keyMultiplier * gridSpacing / 10.0, 0.0);
				statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
			} else if (selectionGroup.isActive() && isPaused()) {
				moveSelection(world, new Vector2(keyMultiplier * gridSpacing / 10.0, 0.0));
			} else if (ShapesManager.getSelectedShape() != null && ShapesManager.getSelectedShape().isFreeToMove()) {
				ShapesManager.getSelectedShape().mouseDragged(new Vector2(keyMultiplier * gridSpacing / 10.0, 0.0), null, false);
			} else if (CircuitManager.getSelectedElm() != null) {
				CircuitManager.moveSelection(keyMultiplier * gridSpacing / 10.0, 0.0);
			} else {
				camera.translate(keyMultiplier * gridSpacing, 0.0);
			}
		}
		// UP
		if (keyboardHandler.isKeyDown(VK_UP)) {
			if (bodyPicker.isActive() && isPaused()) {
				bodyPicker.getSelected().translate(0.0, keyMultiplier * gridSpacing / 10.0);
				statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
			} else if (selectionGroup.isActive() && isPaused()) {
				moveSelection(world, new Vector2(0.0, keyMultiplier * gridSpacing / 10.0));
			} else if (ShapesManager.getSelectedShape() != null && ShapesManager.getSelectedShape().isFreeToMove()) {
				ShapesManager.getSelectedShape().mouseDragged(new Vector2(0.0, keyMultiplier * gridSpacing / 10.0), null, false);
			} else if (CircuitManager.getSelectedElm() != null) {
				CircuitManager.moveSelection(0.0, keyMultiplier * gridSpacing / 10.0);
			} else {
				camera.translate(0.0, keyMultiplier * gridSpacing);
			}
		}
		// DOWN
		if (keyboardHandler.isKeyDown(VK_DOWN)) {
			if (bodyPicker.isActive() && isPaused()) {
				bodyPicker.getSelected().translate(0.0, -keyMultiplier * gridSpacing / 10.0);
				statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
			} else if (selectionGroup.isActive() && isPaused()) {
				moveSelection(world, new Vector2(0.0, -keyMultiplier * gridSpacing / 10.0));
			} else if (ShapesManager.getSelectedShape() != null && ShapesManager.getSelectedShape().isFreeToMove()) {
				ShapesManager.getSelectedShape().mouseDragged(new Vector2(0.0, -keyMultiplier * gridSpacing / 10.0), null, false);
			} else if (CircuitManager.getSelectedElm() != null) {
				CircuitManager.moveSelection(0.0, -keyMultiplier * gridSpacing / 10.0);
			} else {
				camera.translate(0.0, -keyMultiplier * gridSpacing);
			}
		}
		// SPACE
		if (keyboardHandler.isKeyDown(VK_SPACE)) {
			// Space resumes when paused. When running, it re-enables the editing menus and
			// buttons, then pauses. A TestSimulation keeps its side panel and edit menus
			// unchanged.
			resetTool();
			if (isPaused()) {
				requestPause(false);
			} else {
				mouseJoint = null;
				if (!(simulation instanceof TestSimulation)) {
					sidePanel.setEnabled(true);
					snapshotMenu.setEnabled(true);
					clearMenuItem.setEnabled(true);
					duplicateMenuItem.setEnabled(true);
					exportMenu.setEnabled(true);
				}
				addBodyButton.setEnabled(true);
				openButton.setEnabled(true);
				addJointButton.setEnabled(true);
				newItem.setEnabled(true);
				openMenuItem.setEnabled(true);
				devMenuItem.setEnabled(false);
				toolsMenu.setEnabled(true);
				requestPause(true);
				propertyTable.setUpdatesEnabled(true);
			}
		}

		if (keyboardHandler.isKeyDown(VK_CONTROL) || keyboardHandler.isKeyDown(VK_META)) {

			// CTRL + Z
			if (keyboardHandler.isKeyDown(VK_Z)) {
				undo();
				return;
			}
			// CTRL + Y
			if (keyboardHandler.isKeyDown(VK_Y)) {
				redo();
				return;
			}
			// CTRL + C
			if (keyboardHandler.isKeyDown(VK_C)) {
				copySelection();
				// Releasing C and Ctrl makes one key press copy only once.
				keyboardHandler.releaseKey(VK_C);
				keyboardHandler.releaseKey(VK_CONTROL);
				gestureListener.reset();
				keyboardHandler.noop();
				return;
			}
			// CTRL + V
			if (keyboardHandler.isKeyDown(VK_V)) {
				// The popup actions below set copyAnchor to the cursor the same way.
				copyAnchor = inputPoint;
				pasteSelection();
				keyboardHandler.releaseKey(VK_V);
				keyboardHandler.releaseKey(VK_CONTROL);
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}

			// CTRL + M
			if (keyboardHandler.isKeyDown(VK_M)) {
				if (activeTool != 31) {
					actionPerformed(new ActionEvent(this, 0, "tool-31", 0));
					log.info("tool-31");
				} else {
					resetTool();
					log.info("endAction");
				}
				keyboardHandler.releaseKey(VK_M);
				keyboardHandler.releaseKey(VK_CONTROL);
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}

			// CTRL + S
			if (keyboardHandler.isKeyDown(VK_S)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + P
			if (keyboardHandler.isKeyDown(VK_P)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + W
			if (keyboardHandler.isKeyDown(VK_W)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + N
			if (keyboardHandler.isKeyDown(VK_N)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + O
			if (keyboardHandler.isKeyDown(VK_O)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + I
			if (keyboardHandler.isKeyDown(VK_I)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + R
			if (keyboardHandler.isKeyDown(VK_R)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + G
			if (keyboardHandler.isKeyDown(VK_G)) {
				fireCommand("grids", true);
				keyboardHandler.noop();
				return;
			}

			// CTRL + N
			if (keyboardHandler.isKeyDown(VK_N)) {

				keyboardHandler.noop();
				return;
			}

			// CTRL + P
			if (keyboardHandler.isKeyDown(VK_P)) {

				keyboardHandler.noop();
				return;
			}
		}
		// SHIFT + '...'
		if (keyboardHandler.isKeyDown(VK_SHIFT) && !AppSettings.isHeadless()){

			// SHIFT + D
			if (keyboardHandler.isKeyDown(VK_D)) {
				fireCommand("tool-4", false);
			}
			// SHIFT + B
			else if (keyboardHandler.isKeyDown(VK_B)) {
				fireCommand("tool-6", false);
			}
			// SHIFT + P
			else if (keyboardHandler.isKeyDown(VK_P)) {
				fireCommand("tool-10", false);
			}
			// SHIFT + T
			else if (keyboardHandler.isKeyDown(VK_T)) {
				fireCommand("tool-20", false);
			}

			// SHIFT + E
			else if (keyboardHandler.isKeyDown(VK_E)) {
				fireCommand("tool-24", false);
			}

			// SHIFT + G
			else if (keyboardHandler.isKeyDown(VK_G)) {
				fireCommand("tool-9", false);
			}

			// SHIFT + H
			else if (keyboardHandler.isKeyDown(VK_H)) {
				fireCommand("tool-12", false);
			}

			// SHIFT + S
			else if (keyboardHandler.isKeyDown(VK_S)) {
				fireCommand("tool-13", false);
			}
			// SHIFT + W
			else if (keyboardHandler.isKeyDown(VK_W)) {
				fireCommand("tool-25", false);
			}
			// SHIFT + L
			else if (keyboardHandler.isKeyDown(VK_L)) {
				fireCommand("tool-11", false);
			}
			// SHIFT + X
			else if (keyboardHandler.isKeyDown(VK_X)) {
				fireCommand("tool-0", false);
			}
			// SHIFT + R
			else if (keyboardHandler.isKeyDown(VK_R)) {
				fireCommand("tool-5", false);
			}
			// SHIFT + F
			else if (keyboardHandler.isKeyDown(VK_F)) {
				fireCommand("tool-18", false);
			}
			// SHIFT + J
			else if (keyboardHandler.isKeyDown(VK_J)) {
				fireCommand("tool-19", false);
			}

			// SHIFT + M
			else if (keyboardHandler.isKeyDown(VK_M)) {
				fireCommand("tool-35", false);
			}
			// SHIFT + V
			else if (keyboardHandler.isKeyDown(VK_V)) {
				fireCommand("tool-2", false);
			}
			// SHIFT + C
			else if (keyboardHandler.isKeyDown(VK_C)) {
				fireCommand("tool-1", false);
			}
			// SHIFT + S
			else if (keyboardHandler.isKeyDown(VK_S)) {
				fireCommand("tool-32", false);
			}
		}



		// Pressing any button while the camera is still gliding only stops the glide; the press is
		// consumed.
		if (gestureListener.anyHeld() && !cameraTarget.isZero()) {
			cameraTarget.set(0.0, 0.0);
			gestureListener.reset();
			return;
		}
		if (gestureListener.isMoving()) {
			cursorLabel.setCursorPosition(inputPoint);
			statusBar.setCursorPosition(inputPoint);
		}

		// Tool 31 takes all input except right-button hold and release.
		if (!AppSettings.isHeadless() && activeTool == 31 && !gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
			mouseSettings.updateAll(world);
			mouseSettings.handleInput(world);
			gestureListener.reset();
			keyboardHandler.noop();
			return;
		}
		if(gestureListener.hasWheelMovement()){
			int wheelRotation = gestureListener.getWheelDelta();
			Vector2 screenCenter = screenToWorld( new Vector2(glCanvas.getWidth()/2, glCanvas.getHeight()/2));
			// The zoom is anchored at the cursor's offset from the screen centre.
			if (wheelRotation < 0) {

				camera.zoomOutAboutPoint(inputPoint.difference(screenCenter));
			} else {

				camera.zoomInAboutPoint(inputPoint.difference(screenCenter));
			}

			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
		}

		if (cameraBody != null && !keyboardHandler.isKeyDown(VK_CONTROL)) {
		}
		// Tool 41 spends one poll beginning the add-shape action. Input is handled from the next
		// poll on.
		if (activeTool == 41 && !addShapeAction.isActive()) {
			addShapeAction.begin();
			return;
		}

		if (addShapeAction.isActive()) {
			// A double-click ends shape adding. Moves are forwarded only when there is no click
			// and no left release; clicks and left releases go to mouseClicked.
			if (gestureListener.isDoubleClicked(1)) {
				toolSelected = false;
				jointPropertyBusy = false;
				resetTool();
				activeTool = -1;
			} else if (!gestureListener.anyClicked() && !gestureListener.isReleased(1)) {
				if (gestureListener.isMoving()) {
					addShapeAction.mouseMoved(inputPoint, gestureListener.anyHeld(), keyboardHandler.isKeyDown(VK_SHIFT));
				}
			} else {
				addShapeAction.mouseClicked(inputPoint, gestureListener.isReleased(1), keyboardHandler.isKeyDown(VK_SHIFT));
			}
			gestureListener.reset();
			return;
		}

		// Shapes get the pointer only with no tool (or tool 41 idle) and no pan in progress. When
		// they consume it, any running pan ends.
		if (ShapesManager.isActive() && (activeTool == -1 || activeTool == 41 && !addShapeAction.isActive())
				&& !moveDrag.isActive() && !panTool.isActive()
				&& ShapesManager.poll(gestureListener, keyboardHandler, pixelToWorld(gestureListener.getPosition(), camera.getOffset()))) {
			if (gestureListener.isClicked(1) || gestureListener.anyHeld() && ShapesManager.getSelectedShape() != null) {
				propertyTable.setSelectedShape(ShapesManager.getSelectedShape());
			}
			panTool.end(glCanvas);
			keyboardHandler.noop();
			gestureListener.reset();
			return;
		}

		if (activeTool == 43) {
			if (gestureListener.isDoubleClicked(1)) {
				toolSelected = false;
				jointPropertyBusy = false;
				resetTool();
				activeTool = -1;
			}
			// A circuit element begins on press or click, follows the cursor while being drawn
			// (Shift is forwarded), and ends on left release or click.
			if (!addCircuitAction.isActive()) {
				if (gestureListener.isHeld(1) || gestureListener.isClicked(1)) {
					addCircuitAction.begin(inputPoint);
				}
			} else if (!gestureListener.isReleased(1) && !gestureListener.isClicked(1)) {
				addCircuitAction.update(inputPoint, keyboardHandler.isKeyDown(VK_SHIFT));
			} else {
				addCircuitAction.end();
			}
			gestureListener.reset();
			return;
		}
		if (activeTool != 40 && activeTool != 2 && activeTool != 0 && CircuitManager.isActive() && CircuitManager.poll(gestureListener, keyboardHandler, pixelToWorld(gestureListener.getPosition(), camera.getOffset()))) {
			if ((gestureListener.isClicked(1) || gestureListener.anyHeld()) && CircuitManager.getSelectedElm() != null) {
				propertyTable.setSelectedCircuitElm(CircuitManager.getSelectedElm());
			}
			gestureListener.reset();
			keyboardHandler.releaseAll();
			return;
		}

		// In headless mode the pointer only pans the camera.
		if (AppSettings.isHeadless()) {
			if (gestureListener.anyHeld() && gestureListener.isMoving()) {
				Vector2 panSource = pixelToWorld(mousePos, panTool.getStartPoint());
				if (!panTool.isActive()) {
					panTool.begin(camera, cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), panSource);

				} else {
					Vector2 panDelta = panSource.difference(panTool.getPreviousPoint());

					if (cameraBody != null) {
						Vector2 screenPoint = panTool.getCurrentPoint();
						// While the camera follows a body, the delta comes from screen pixels
						// divided by zoom (camera scale × PIXEL_SCALE_FACTOR). y is flipped
						// because pixel rows grow downward. For example, 30 px at a zoom of 60 is
						// 0.5 units.
						panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
					}

					camera.translate(panDelta);
					panTool.update(new Vector2(mousePos.x, mousePos.y), panSource);

				}
			} else if (gestureListener.anyReleased()) {
				panTool.end(glCanvas);
			}
			gestureListener.reset();

			return;
		}

		// The body, joint, shape and circuit element under the cursor are found once here and
		// reused by every branch below.
		bodyUnderMouse = findTouchableBodyAt(world, inputPoint);
		jointUnderMouse = findJointAt(world, inputPoint);
		shapeUnderMouse = ShapesManager.isActive() ? ShapesManager.getShapeAtPoint(inputPoint, true, true) : null;
		elmUnderMouse = CircuitManager.isActive() ? CircuitManager.getElmAtPoint(inputPoint) : null;


		if (gestureListener.isDoubleClicked(1) && activeTool != 40) {
			if (selectionGroup.isActive()) {
				selectionGroup.end();
			}
			toolSelected = false;
			if (isPaused()) {
				// A double-click on a body while paused enters fixture editing for that body.
				// Plane bodies and empty space reset the tool instead.
				if (bodyUnderMouse != null && !(bodyUnderMouse instanceof PlaneBody)) {
					bodyPicker.deselect();
					bodyPicked = false;
					propertyTable.setSelectedBody(null);
					editedBodySelection.select(bodyUnderMouse);
					NotificationManager.getInstance().info(this, "Edit Body Fixtures",
							"Add shapes to this body by creating objects<br>Drag shapes to arrange & press Delete to remove").setVisible(true);
					bodyUnderMouse.setAsleep(false);
					bodyUnderMouse.setActive(true);
				} else {
					resetTool();
				}
			} else {
				resetTool();
			}
			gestureListener.reset();
			keyboardHandler.noop();
			return;
		}

		// Ctrl with a left release and no tool toggles the item under the cursor in the
		// multi-selection. A joint takes precedence over a body.
		if (activeTool == -1 && draftBody == null && gestureListener.isCtrlDown() && gestureListener.isReleased(1)) {
			if (jointUnderMouse != null) {
				if (selectionGroup.isActive()) {
					if (selectionGroup.containsJoint(jointUnderMouse)) {
						selectionGroup.removeJoint(jointUnderMouse);
					} else {
						selectionGroup.addJoint(jointUnderMouse);
					}
				} else {
					selectionGroup.begin();
					selectionGroup.addJoint(jointUnderMouse);
				}
			} else if (bodyUnderMouse != null) {
				if (selectionGroup.isActive()) {
					if (selectionGroup.containsBody(bodyUnderMouse)) {
						selectionGroup.removeBody(bodyUnderMouse);
					} else {
						selectionGroup.addBody(bodyUnderMouse);
					}
				} else {
					selectionGroup.begin();
					selectionGroup.addBody(bodyUnderMouse);
				}
			}
		}

		// Click tools. With tool 0, shapes and circuit elements at the point are always removed.
		// After that, exactly one of these is deleted, in this order: a fixture during fixture
		// editing, a joint, or the body via handleAction.
		if (activeTool <= 3 && activeTool >= 0 || activeTool == 20 || activeTool == 21 || activeTool == 25 || activeTool == 22) {
			if (gestureListener.isClicked(1)) {
				if (activeTool == 0) {
					if (ShapesManager.isActive()) {
						ShapesManager.deleteShapeAt(inputPoint);
					}
					if (CircuitManager.isActive()) {
						CircuitManager.deleteElmAt(inputPoint);
					}
					if (editedBodySelection.isActive()) {
						BodyFixture fixture = findFixtureAt(editedBodySelection.getSelected(), inputPoint);

						if (fixture != null) {
							recordHistory();
							sidePanel.removeFixture(editedBodySelection.getSelected(), fixture);

							// Removing a body's last fixture leaves fixture editing.
							if (editedBodySelection.getSelected().getFixtureCount() == 0) {
								resetTool();
							}
						}
						activeTool = -1;
						gestureListener.reset();
						curvePoints = null;
						draftBody = null;
						keyboardHandler.noop();
						return;
					}
					if (jointUnderMouse != null) {
						recordHistory();
						markJointRemoved(jointUnderMouse);

						gestureListener.reset();

						if (jointUnderMouse == propertyTable.getSelectedJoint()) {
							propertyTable.setSelectedJoint(null);
						}
						resetTool();
						gestureListener.reset();
						curvePoints = null;
						draftBody = null;
						keyboardHandler.noop();

						return;
					}

					if (bodyUnderMouse != null) {
						recordHistory();
					}

					handleAction(bodyUnderMouse, activeTool, inputPoint);
					resetTool();
					gestureListener.reset();
					curvePoints = null;
					draftBody = null;
					keyboardHandler.noop();
					return;
				}
				if (activeTool == 21) {
					if (draftBody != null) {
						recordHistory();
						if (bindLettersToggle.isSelected()) {
							String value = textField.getText().trim();
							draftBody = null;
							resetTool();
							double offsetOnX = 0.0;
							// Creates one body per character, laid out along x. Before each
							// character after the first, the offset grows by half the width plus
							// half the height of the last letter, plus 0.1; a 0.4 × 0.6 letter
							// gives 0.6. A space creates no body but still adds that gap.
							for (int charIndex = 0; charIndex < value.length(); charIndex++) {
								if (draftBody != null) {
									double gap = (draftBody.createAABB().getWidth() / 2.0) + (draftBody.createAABB().getHeight() / 2.0) + 0.1f;
									offsetOnX += gap;
								}
								String letter = value.substring(charIndex, charIndex + 1);
								if (!letter.equals(" ") && !letter.isEmpty()) {
									draftBody = createTextBody(inputPoint.sum(new Vector2(offsetOnX, 0.0)), letter);
									if (draftBody != null && draftBody.getFixtureCount() != 0) {
										draftBody.setName("Letter:" + letter);
										draftBody.setMassData(MassType.NORMAL);
										draftBody.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
										draftBody.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : (AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker()));
										draftBody.setOpacity(100);
										markBodyAdded(draftBody);
									}
								}
							}
						} else {
							draftBody.setName("Text:" + textField.getText());
							draftBody.setMassData(MassType.NORMAL);
							draftBody.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
							draftBody.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : (AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker()));
							draftBody.setOpacity(100);
							markBodyAdded(draftBody);
						}
					}
					resetTool();
				} else {
					if (activeTool != 22) {
						if (bodyUnderMouse != null) {
							recordHistory();
							handleAction(bodyUnderMouse, activeTool, inputPoint);
						} else if (activeTool == 2) {
							if (jointUnderMouse != null) {
								GuiManager.addGraphWidget(jointUnderMouse);
							} else if (CircuitManager.isActive()) {
								CircuitElm elm = CircuitManager.getElmAtPoint(inputPoint);
								if (elm != null) {
									GuiManager.addGraphWidget(elm);
								}
							}
						} else if (activeTool == 1) {
							handleAction(bodyUnderMouse, activeTool, inputPoint);
						}
						resetTool();
						gestureListener.reset();
						curvePoints = null;
						draftBody = null;
						keyboardHandler.noop();
						return;
					}
					// Tool 22 combines bodies on click; on move it only previews (last argument
					// false).
					if (draftBody != null) {
						combineBodiesAt(world, inputPoint, true);
					}
					resetTool();
				}
			}
			if (activeTool == 21 && gestureListener.isMoving() && textField != null) {
				if (newBodyColor == null) {
					newBodyColor = AppSettings.randomPaletteColor();
				}
				// Tool 21 previews the text body under the moving cursor.
				draftBody = createTextBody(inputPoint, textField.getText());
				keyboardHandler.noop();
				return;
			}
			if (activeTool == 22 && gestureListener.isMoving()) {
				if (newBodyColor == null) {
					newBodyColor = AppSettings.randomPaletteColor();
				}

				combineBodiesAt(world, inputPoint, false);
				gestureListener.reset();
				keyboardHandler.noop();
				return;
			}
			// These tools consume all remaining input except right-button hold and release. Tool 0
			// outside fixture editing falls through to the drag-delete below.
			if ((activeTool != 0 || editedBodySelection.isActive()) && !gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
		}

		if (activeTool == 0 || activeTool >= 4 && activeTool <= 9 || activeTool == 28 || activeTool == 24
				|| activeTool == 23 || activeTool == 30 || activeTool == 29 || activeTool == 32
				|| activeTool >= 35 && activeTool < 40 || gestureListener.isCtrlDown() && activeTool <= 0) {
			if (gestureListener.isReleased(1)) {
				if (drawDrag.isActive()) {
					Vector2 endPoint = pixelToWorld(mousePos, drawDrag.getLocalPoint());
					draftBody = createBody(drawDrag.getStartPoint(), endPoint, activeTool);
					if (draftBody != null && activeTool < 35 && activeTool != 32 && activeTool != -1) {
						// Alpha is forced to 1 before the colour is copied to the new body.
						newBodyColor.a = 1.0f;

						draftBody.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
						draftBody.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : (AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker()));

						if (editedBodySelection.isActive()) {
							recordHistory();
							// Converts the new fixture from world space into the selected body's
							// local frame. The shape is shifted by its own body's translation,
							// shifted back by the selected body's translation, then rotated by the
							// negative angle. The rotation must come last because it turns about
							// the local origin.
							draftBody.getFixture(0).getShape().translate(draftBody.getTransform().getTranslation());
							draftBody.getFixture(0).getShape().translate(
									editedBodySelection.getSelected().getTransform().getTranslation().multiply(-1.0));
							draftBody.getFixture(0).getShape().rotate(
									-editedBodySelection.getSelected().getTransform().getRotationAngle());

							// The new fixture takes the sensor flag of the selected body's first
							// fixture.
							draftBody.getFixture(0).setSensor(editedBodySelection.getSelected().getFixture(0).isSensor());
							sidePanel.addFixture(editedBodySelection.getSelected(), draftBody.getFixture(0));

							log.debug(Double.valueOf(Math.toDegrees(editedBodySelection.getSelected().getTransform().getRotationAngle())));

						} else if (activeTool == 0) {
							AABB deleteBox = draftBody.createAABB();

							if (ShapesManager.isActive()) {
								recordHistory();
								ShapesManager.deleteShapesInside(deleteBox);
							}
							if (CircuitManager.isActive()) {
								CircuitManager.deleteShapesInside(deleteBox);
							}

							// Particle systems form a list linked through m_next. Particles inside
							// the box shape are destroyed in each one.
							if (world.getParticleSystemList() != null) {
								ParticleSystem particleSystem = world.getParticleSystemList();
								while (particleSystem != null) {
									particleSystem.destroyParticlesInShape(draftBody.getFixture(0).getShape(), draftBody.getTransform(), false);
									particleSystem = particleSystem.m_next;
								}
							}
							List<DetectResult> bodiesInside = new ArrayList<>();
							world.detect(deleteBox, false, bodiesInside);

							boolean recorded = false;
							if (bodiesInside.size() > 0) {
								for (DetectResult result : bodiesInside) {
									SimphyBody target = (SimphyBody) result.getBody();
									// Only visible bodies whose overlap ratio with the box exceeds
									// 0.7 are deleted. History is recorded once, before the first
									// deletion.
									if (target != null && target.isVisible() && overlapRatio(deleteBox, target) > 0.7) {
										if (!recorded) {
											recorded = true;
											recordHistory();
										}
										markBodyRemoved(target);
									}
								}
							}

						} else {
							draftBody.setOpacity(100);
							recordHistory();
							markBodyAdded(draftBody);
							propertyTable.setSelectedBody(draftBody);
						}

						draftBody = null;
						curvePoints = null;
					}

					curvePoints = null;

					drawDrag.end(glCanvas);
					// After a drag the tool is reset unless fixture editing or a multi-selection
					// is active; the delete tool always resets. Otherwise only activeTool drops to
					// -1 and the selection stays.
					if (!editedBodySelection.isActive() && !selectionGroup.isActive() || activeTool == 0) {
						resetTool();
					} else {
						if (activeTool == -1) {
							draftBody = null;
						}
						activeTool = -1;
					}
					if (selectionGroup.isActive()) {
						glCanvas.setCursor(null);
					}
				}
			} else if (gestureListener.isHeld(1)) {
				if (drawDrag.isActive() && curvePoints != null) {

					Vector2 endPoint = pixelToWorld(mousePos, drawDrag.getLocalPoint());
					// While the camera follows a body, both ends are rebuilt each poll from screen
					// positions (the grab point and the cursor) rather than from the stored world
					// start.
					if (cameraBody != null) {
						endPoint = pixelToWorld(mousePos, null);
						Vector2 startPoint = screenToWorld(drawDrag.getGrabPoint());
						curvePoints[0] = startPoint;
						draftBody = createBody(startPoint, endPoint, activeTool);
					} else {
						draftBody = createBody(drawDrag.getStartPoint(), endPoint, activeTool);
					}

					// Endpoints snap to the grid, except for tool 32 and for tools 35 and above.
					curvePoints[1] = activeTool < 35 && activeTool != 32 ? snapToGrid(endPoint) : endPoint;
					drawDrag.setCurrentPoint(endPoint);
					// Rubber-band selection: visible bodies whose overlap ratio with the box
					// exceeds 0.7 are added, and other visible ones are removed and unmarked.
					// Joints are added when both anchors lie inside the box.
					if (activeTool == -1 && draftBody != null && selectionGroup.isActive()) {
						selectionGroup.begin();
						AABB aabb = draftBody.createAABB();
						List<DetectResult> bodiesUnderMouse = new ArrayList<>();
						world.detect(aabb, false, bodiesUnderMouse);

						if (bodiesUnderMouse.size() > 0) {
							for (DetectResult result : bodiesUnderMouse) {
								SimphyBody target = (SimphyBody) result.getBody();
								if (target != null && target.isVisible()) {
									if (overlapRatio(aabb, target) > 0.7) {
										selectionGroup.addBody(target);
										continue;
									}
									selectionGroup.removeBody(target);
									target.setSelected(false);
								}
							}
						}

						for (int i = world.getJointCount() - 1; i >= 0; i--) {
							Joint joint = world.getJoint(i);
							if (joint == null || aabb.contains(joint.getAnchor1()) && aabb.contains(joint.getAnchor2())) {
								selectionGroup.addJoint(joint);
							}
						}
					}
				} else {
					draftBody = null;
					newBodyColor = editedBodySelection.isActive() ? editedBodySelection.getSelected().getFillColor() : AppSettings.randomPaletteColor();
					curvePoints = new Vector2[2];
					curvePoints[0] = activeTool < 35 && activeTool != 32 ? snapToGrid(inputPoint) : inputPoint;
					// A start point within handleScale of the body's centre snaps onto the centre.
					if (bodyUnderMouse != null && curvePoints[0].distance(bodyUnderMouse.getWorldCenter()) < handleScale) {
						curvePoints[0].set(bodyUnderMouse.getWorldCenter());
					}
					drawDrag.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
					if (activeTool == -1) {
						if (resizeDrag.isActive()) {
							resizeDrag.end();
						}

						if (bodyPicker.isActive()) {
							bodyPicker.deselect();
						}
						if (panTool.isActive()) {

							panTool.end(glCanvas);
						}
						selectionGroup.begin();
						log.info("multiselectAction begins");
					}
				}
			}
			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				gestureListener.reset();
				keyboardHandler.noop();
				return;
			}
		}
		if (activeTool == 10 || (activeTool == 26 && curveCheckBox.isSelected())) {
			if (gestureListener.isClicked(1)) {
				if (drawDrag.isActive()) {
					if (drawDrag.isMoved()) {
						boolean isClosed = false;
						for (int i = 0; i < handleIndex; i++) {
							// The outline closes when the vertex just placed matches any earlier
							// vertex. The last vertex is never compared with itself.
							if (MathUtils.approxEqual(curvePoints[handleIndex], curvePoints[i])) {
								isClosed = true;
								break;
							}
						}
						if (isClosed) {
							handleEditing = false;
							configureNewBody(draftBody, activeTool == 10 ? "Wedge" : "Curve");
							resetTool();
						} else {
							handleIndex++;
						}
					}
				} else if (handleEditing) {
					handleEditing = false;
					if (draftBody != null) {
						// In fixture editing, the drawn fixtures are moved into the selected body
						// instead of being added as a new body.
						if (editedBodySelection.isActive()) {
							recordHistory();
							for (int i = 0; i < draftBody.getFixtureCount(); i++) {
								BodyFixture fixture = draftBody.getFixture(i);

								fixture.getShape().translate(
										editedBodySelection.getSelected().getTransform().getTranslation().multiply(-1.0));
								fixture.getShape().translate(draftBody.getTransform().getTranslation());
								fixture.getShape().rotate(editedBodySelection.getSelected().getTransform().getRotation());
								sidePanel.addFixture(editedBodySelection.getSelected(), fixture);
							}
						} else {
							draftBody.setName(activeTool == 10 ? "Wedge" : "Curve");
							draftBody.setMassData(MassType.NORMAL);
							draftBody.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
							draftBody.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : (AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker()));
							draftBody.setOpacity(100);

							recordHistory();
							markBodyAdded(draftBody);
						}
					}

					draftBody = null;
					pathPoints = null;
					handleIndex = 0;
					curvePoints = null;
					drawDrag.end(glCanvas);
					if (!editedBodySelection.isActive()) {
						resetTool();
					} else {
						activeTool = -1;
					}
				} else {
					draftBody = null;
					newBodyColor = editedBodySelection.isActive() ? editedBodySelection.getSelected().getFillColor() : AppSettings.randomPaletteColor();
					handleIndex = 1;
					pathPoints = new ArrayList<>();
					pathPoints.add(snapToGrid(inputPoint));

					curvePoints = new Vector2[2];
					curvePoints[0] = snapToGrid(inputPoint);
					// Both entries refer to the same Vector2, so the set() below moves the start
					// vertex and the trailing end together until the end is reassigned.
					curvePoints[1] = curvePoints[0];
					if (bodyUnderMouse != null && curvePoints[0].distance(bodyUnderMouse.getWorldCenter()) < handleScale) {
						curvePoints[0].set(bodyUnderMouse.getWorldCenter());
					}
					drawDrag.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
				}
			} else if (gestureListener.isClicked(3)) {
				if (drawDrag.isActive()) {
					drawDrag.end(glCanvas);
					if (draftBody != null && curvePoints != null) {
						// A right click ends vertex placement and switches to handle editing.
						// polyClosed records whether the first and last vertices coincide.
						polyClosed = MathUtils.approxEqual(curvePoints[0], curvePoints[curvePoints.length - 1]);
						handleEditing = true;
					}
				} else if (handleEditing) {
					resetTool();
				}
			} else if (gestureListener.isHeld(1) && handleEditing) {
				// On a held poll without motion, the first vertex within one grid step of the
				// cursor becomes the one being edited.
				if (PointAction.lastPoint == null || !gestureListener.isMoving()) {
					for (Vector2 handle : curvePoints) {
						if (inputPoint.distance(handle) < gridSpacing) {
							moveDrag.begin(inputPoint);
							// lastPoint is the same Vector2 object that curvePoints holds, not a
							// copy, so the add() below moves that vertex in place. It is static
							// and is cleared on left release.
							PointAction.lastPoint = handle;
							break;
						}
					}
				} else {
					// Only the cursor motion since the previous poll is added, and moveDrag then
					// moves to the cursor, so each movement is applied once. The preview body is
					// rebuilt from the edited vertices on every move.
					PointAction.lastPoint.add(inputPoint.difference(moveDrag.getPoint()));
					moveDrag.setPoint(inputPoint);
					SimphyBody body = activeTool == 10 ? createShapeBody(curvePoints) : createStrokeBody(curvePoints);
					if (body != null) {
						draftBody = body;
						draftBody.setOpacity(60);
					}
				}
			} else if (gestureListener.isReleased(1) && handleEditing) {
				moveDrag.end();
				PointAction.lastPoint = null;
			} else if (drawDrag.isActive() && gestureListener.isMoving() && !handleEditing) {
				Vector2 vertex = snapToGrid(pixelToWorld(mousePos, drawDrag.getLocalPoint()));
				// A cursor within half a grid step of an earlier vertex jumps onto it, so the
				// closing test can match. With 0.25 spacing the radius is 0.125.
				for (int i = 0; i < handleIndex; i++) {
					if (vertex.distance(curvePoints[i]) < gridSpacing / 2.0) {
						vertex.set(curvePoints[i]);
						break;
					}
				}
				// A new vertex is placed only more than half a grid step from the previous one.
				// Shift keeps only the larger axis, which gives horizontal or vertical edges.
				if (vertex.distance(curvePoints[handleIndex - 1]) > gridSpacing / 2.0) {
					if (keyboardHandler.isKeyDown(VK_SHIFT)) {
						Vector2 edge = vertex.difference(curvePoints[handleIndex - 1]);
						if (Math.abs(edge.x) > Math.abs(edge.y)) {
							edge.set(edge.x, 0.0);
						} else {
							edge.set(0.0, edge.y);
						}
						vertex.set(curvePoints[handleIndex - 1].sum(edge));
					}
					// Grows the array by one slot, keeping the handleIndex vertices already fixed.
					if (curvePoints.length < handleIndex + 1) {
						Vector2[] temp = curvePoints;
						curvePoints = new Vector2[handleIndex + 1];
						System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
					}
					curvePoints[handleIndex] = snapToHandle(vertex);
					// The moved flag is cleared first and set again only when a preview body could
					// be built. A click therefore fixes a vertex only after a valid preview.
					drawDrag.setMoved(false);

					SimphyBody previewBody = (activeTool == 10) ? createShapeBody(curvePoints) : createStrokeBody(curvePoints);
					if (previewBody != null) {
						draftBody = previewBody;
						draftBody.setOpacity(60);
						drawDrag.setMoved(true);
					}
				}
			}
			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
		}
		if (activeTool >= 11 && activeTool <= 15 || activeTool == 17 || activeTool == 27 || activeTool == 42) {
			if (gestureListener.isReleased(1)) {
				// Tool 12 acts on release alone and attaches at the cursor. It never goes through
				// the press-and-drag branch.
				if (activeTool == 12) {
					createJointAt(world, inputPoint, 0);
					draftBody = null;
					curvePoints = null;
					draftJoint = null;
					bodyDrag.end(glCanvas);
					resetTool();
				}
				if (bodyDrag.isActive() && activeTool != 12) {
					Vector2 pointerPoint = pixelToWorld(mousePos, bodyDrag.getAnchor());
					// With no body under the cursor, the joint's second body is anchorBody.
					SimphyBody collisionBody = bodyUnderMouse != null ? bodyUnderMouse : anchorBody;

					curvePoints[1] = snapToGrid(pointerPoint);

					// The end anchor snaps to the target body's centre when near it, and to the
					// grid otherwise.
					if (isNear(pointerPoint, collisionBody.getWorldCenter())) {
						curvePoints[1] = collisionBody.getWorldCenter();
					} else {
						curvePoints[1] = snapToGrid(pointerPoint);
					}

					bodyDrag.setPointerWorld(curvePoints[1]);

					// A path joint needs at least four path points. With fewer, release neither
					// creates the joint nor ends the action, so the path keeps growing.
					boolean jointAllowed = activeTool == 42 ? bodyDrag.getPath().size() >= 4 : true;
					if (activeTool == 42) {
						draftJoint = createPulleyJoint(bodyDrag);
					} else {
						draftJoint = createJoint(bodyDrag.getBody(), collisionBody,
								bodyDrag.getGrabPoint(), curvePoints[1], activeTool);
					}

					if (jointAllowed && draftJoint != null) {
						recordHistory();
						markJointAdded(draftJoint);
						propertyTable.setSelectedJoint(draftJoint);
						statusBar.showMessage("");
					}
					if (jointAllowed) {
						draftBody = null;
						draftJoint = null;
						curvePoints = null;
						bodyDrag.end(this);
						resetTool();
					}
				}
			} else if (gestureListener.isHeld(1) && activeTool != 12) {
				if (bodyDrag.isActive()) {
					Vector2 pointerPoint = pixelToWorld(mousePos, bodyDrag.getAnchor());
					// While dragging, the joint is built between two fresh bodies only to preview
					// its shape. It is not added to the world here.
					SimphyBody fallbackBody = new SimphyBody();
					SimphyBody collisionBody = new SimphyBody();
					curvePoints[1] = snapToGrid(pointerPoint);
					bodyDrag.setPointerWorld(curvePoints[1]);

					if (activeTool == 42) {
						draftJoint = createPulleyJoint(bodyDrag);
					} else {
						draftJoint = createJoint(fallbackBody, collisionBody, bodyDrag.getGrabPoint(),
								curvePoints[1], activeTool);
					}
				} else {
					draftBody = null;
					curvePoints = null;
					draftJoint = null;
					curvePoints = new Vector2[2];
					newBodyColor = !AppSettings.isSimulating() ? AppSettings.getForceColor() : AppSettings.defaultColor;
					if (bodyUnderMouse != null) {
						// The start anchor is the body's centre when the press is near it or Ctrl
						// is held; otherwise it is the grid point under the cursor.
						if (!isNear(inputPoint, bodyUnderMouse.getWorldCenter()) && !gestureListener.isCtrlDown()) {
							curvePoints[0] = snapToGrid(inputPoint);
						} else {
							curvePoints[0] = bodyUnderMouse.getWorldCenter();
						}
						bodyDrag.begin(bodyUnderMouse, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					} else {
						curvePoints[0] = snapToGrid(inputPoint);
						bodyDrag.begin(anchorBody, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					}
				}
			} else if (gestureListener.isMoving() && bodyDrag.isActive() && activeTool == 42) {
				Vector2 pointerPoint = snapToGrid(pixelToWorld(mousePos, bodyDrag.getAnchor()));
				bodyDrag.setPointerWorld(pointerPoint);
				draftJoint = createPulleyJoint(bodyDrag);
				gestureListener.reset();
				return;
			}
			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				gestureListener.reset();
				keyboardHandler.noop();
				return;
			}
		}
		if (activeTool == 16) {
			if (gestureListener.isReleased(1)) {
				if (bodyDrag.isActive()) {
					bodyDrag.getBody().setVisible(false);
					SimphyBody collisionBody = bodyUnderMouse != null && bodyUnderMouse != bodyDrag.getBody() ? bodyUnderMouse : anchorBody;

					// On release, the last link is pinned to the body under the cursor (or
					// anchorBody) only for joint modes 2 and above, and only when the chain is
					// longer than gridSpacing. Mode 3 also adds a hidden rope from the start body,
					// capped at 1.1 × the chain length: 2.2 for a 2.0 chain.
					if (chainJointCombo.getSelectedIndex() >= 2 && accumulatedTime > gridSpacing) {

						Vector2 anchor = curvePoints[0];
						Vector2 total = new Vector2();
						if (isNear(anchor, collisionBody.getWorldCenter())) {
							anchor = collisionBody.getWorldCenter();
							total = anchor.difference(this.curvePoints[0]);
							bodyDrag.getBody().translate(total);
						}

						RevoluteJoint headLocker = new RevoluteJoint(this.bodyDrag.getBody(), collisionBody, anchor);
						headLocker.setName("Chain-Joint");
						headLocker.setColor(Color.fromAWTColor(chainColorButton.getBackground()).darker());
						markJointAdded(headLocker);
						bodyDrag.getBody().translate(total.getNegative());
						for (int i = 0; i < collisionBody.getFixtureCount(); i++) {
							// Putting the end body in the link category stops the links from
							// colliding with it.
							collisionBody.getFixture(i).setFilter(new CategoryFilter(2L, -3L));
						}

						if (chainJointCombo.getSelectedIndex() == 3 && draftBody != collisionBody) {
							RopeJoint keyjoint = new RopeJoint(draftBody, collisionBody, bodyDrag.getGrabPoint(), anchor);
							keyjoint.setLowerLimit(0.0);
							keyjoint.setUpperLimit(accumulatedTime * 1.1);
							keyjoint.setVisible(false);
							keyjoint.setName("");
							keyjoint.setCollisionAllowed(true);
							world.addJoint(keyjoint);
						}
					}

					curvePoints = null;
					draftBody = null;
					bodyDrag.getBody().setVisible(true);
					bodyDrag.end(glCanvas);
					resetTool();
					// The links become normal, damped bodies and are wrapped in one COMBody.
					// allBodies is then emptied for the next chain.
					for (SimphyBody copy2 : allBodies) {
						copy2.setMassType(MassType.NORMAL);
						copy2.setLinearDamping(0.1);
						copy2.setAngularDamping(0.1);
					}
					COMBody fusedBody = new COMBody();
					fusedBody.setBodies(simulation.world, allBodies);
					fusedBody.setLinearDamping(0.6);
					fusedBody.setAngularDamping(0.9);
					simulation.addComBody(fusedBody);
					allBodies.clear();
					log.info("Chain Created");
				}
				// Runs on every left release with this tool, so bodies are re-sorted by z order
				// even when no chain was made.
				world.sortBodiesList(WorldSimulation.zOrderComparator);
			} else if (gestureListener.isHeld(1)) {
				if (bodyDrag.isActive()) {
					Vector2 pointer = pixelToWorld(mousePos, bodyDrag.getAnchor());

					curvePoints[1] = pointer;
					Vector2 val = curvePoints[1].difference(curvePoints[0]);
					// A link's length is the drag distance times 1.42. A link is added only once
					// that length reaches 2 × chainLinkWidth: 0.2 for the default width of 0.1, or
					// about 0.14 of drag.
					double magnitude = val.getMagnitude() * 1.42;

					if (magnitude >= chainLinkWidth * 2.0F) {
						// Recorded once per chain, before its first link is added.
						if (accumulatedTime == 0.0) {
							recordHistory();
						}
						double linkHeight = chainLinkWidth;
						Convex linkShape;
						if (chainShapeCombo.getSelectedIndex() == 1) {
							linkShape = Geometry.createEllipse(magnitude, linkHeight);
						} else {
							linkShape = Geometry.createRectangle(magnitude, linkHeight);
						}
						BodyFixture fixture1 = new BodyFixture(linkShape);
						// CategoryFilter(2, -3) gives category bit 2 and a mask of every bit
						// except 2 (-3 is ...11111101). Links therefore never collide with one
						// another or with the bodies put into category 2 at either end, but still
						// hit all other bodies.
						fixture1.setFilter(new CategoryFilter(2L, -3L));
						fixture1.setFriction(0.2);
						fixture1.setRestitution(0.0);
						if (chainJointCombo.getSelectedIndex() != 3) {
							// Density drops by 1.5 % for each existing link. The first link gets
							// 2.0 and the eleventh gets 2 × 0.985^10 ≈ 1.72. With joint mode 3 the
							// fixture keeps its default density.
							fixture1.setDensity(2.0 * Math.pow(0.985, allBodies.size()));
						}
						SimphyBody chain = new SimphyBody();
						chain.addFixture(fixture1);
						chain.rotate(Math.atan2(val.y, val.x));
						chain.setName("ChainLink");
						chain.translate(curvePoints[1].sum(curvePoints[0]).multiply(0.5));
						chain.setMassData(MassType.NORMAL);
						chain.setInertia(chain.getMassData().getInertia() * 2.0);
						if (chainShapeCombo.getSelectedIndex() == 2) {
							// The two brushes alternate by the parity of the world's body count.
							if (world.getBodyCount() % 2 == 0) {
								chain.setBrushFit(BrushRegistry.findBrush("chain_link1").createCopy());
								chain.setBorderDrawn(false);
							} else {
								Brush brush = BrushRegistry.findBrush("chain_link2").createCopy();
								chain.setBorderDrawn(false);
								chain.setBrushFit(brush);
							}
							chain.setBorderDrawn(false);
						} else if (chainShapeCombo.getSelectedIndex() == 3) {
							chain.setBrushFit(BrushRegistry.findBrush("rope_round").createCopy());
							chain.setBorderDrawn(false);
						}

						// Links have infinite mass while the chain is being drawn, so they stay
						// where they are drawn. All of them become NORMAL on release.
						chain.setMassType(MassType.INFINITE);
						chain.dynamicallyAdded = true;
						chain.setFillColor(Color.fromAWTColor(chainColorButton.getBackground()));
						// Opacity is the swatch alpha as a percentage, using integer division: an
						// alpha of 128 gives 50.
						chain.setOpacity(100 * chainColorButton.getBackground().getAlpha() / 255);
						allBodies.add(chain);
						markBodyAdded(chain);
						RevoluteJoint jointBetweenLinks = new RevoluteJoint(bodyDrag.getBody(), chain, curvePoints[0]);
						jointBetweenLinks.setName("ChainJoint");
						// An accumulatedTime of 0 marks the first link. The start body joins the
						// link category, and this joint is the only visible one; it goes through
						// addJoint only for modes 1 and 3. Later joints are added to the world
						// hidden.
						if (accumulatedTime == 0.0) {
							for (int i = 0; i < bodyDrag.getBody().getFixtureCount(); i++) {
								bodyDrag.getBody().getFixture(i).setFilter(new CategoryFilter(2L, -3L));
							}
							jointBetweenLinks.setColor(Color.fromAWTColor(chainColorButton.getBackground()).darker());
							if (chainJointCombo.getSelectedIndex() == 1 || chainJointCombo.getSelectedIndex() == 3) {
								markJointAdded(jointBetweenLinks);
							}
						} else {
							jointBetweenLinks.setVisible(false);
							world.addJoint(jointBetweenLinks);
						}
						bodyDrag.setBody(chain);
						// The next link starts where this one ends.
						curvePoints[0].set(curvePoints[1]);
						// Sums each link's length divided by 1.4, which is close to the drag
						// distance. On release this decides whether the chain is pinned, and it
						// sets the rope limit.
						accumulatedTime += magnitude / 1.4;
					}
					bodyDrag.setPointerWorld(pointer);
				} else {
					draftBody = null;
					accumulatedTime = 0.0;
					curvePoints = new Vector2[2];
					if (bodyUnderMouse != null) {
						if (isNear(inputPoint, bodyUnderMouse.getWorldCenter())) {
							curvePoints[0] = bodyUnderMouse.getWorldCenter();
						} else {
							curvePoints[0] = snapToGrid(inputPoint);
						}
						bodyDrag.begin(bodyUnderMouse, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					} else {
						curvePoints[0] = snapToGrid(inputPoint);
						bodyDrag.begin(anchorBody, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					}
					// The start body is kept as draftBody; the mode 3 rope on release is
					// anchored to it.
					draftBody = bodyDrag.getBody();
				}
			}
			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
		}
		if (activeTool == 26 || activeTool == 40) {
			if (gestureListener.isClicked(1) && activeTool == 26) {
				if (drawDrag.isActive()) {
					if (drawDrag.isMoved()) {
						Vector2 cursorPoint = pixelToWorld(mousePos, drawDrag.getLocalPoint());
						handleIndex++;
						Vector2[] temp = curvePoints;
						curvePoints = new Vector2[handleIndex + 1];
						System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
						curvePoints[handleIndex] = snapToHandle(snapToGrid(cursorPoint));
					}
				} else {
					draftBody = null;
					newBodyColor = editedBodySelection.isActive() ? editedBodySelection.getSelected().getFillColor() : AppSettings.randomPaletteColor();
					handleIndex = 1;
					pathPoints = new ArrayList<>();
					pathPoints.add(snapToGrid(inputPoint));

					curvePoints = new Vector2[2];
					curvePoints[0] = snapToGrid(inputPoint);
					curvePoints[1] = curvePoints[0];
				}
			} else if (!gestureListener.isReleased(1) && !gestureListener.isClicked(3)) {
				if (gestureListener.isHeld(1)) {
					if (drawDrag.isActive()) {
						Vector2 newPoint = pixelToWorld(mousePos, drawDrag.getLocalPoint());
						// A freehand point is recorded only after the cursor has moved more than
						// AppSettings.cursorStep from the previous point.
						if (activeTool == 26
								&& newPoint.difference(curvePoints[handleIndex - 1]).getMagnitude() > AppSettings.cursorStep) {
							curvePoints[handleIndex] = snapToHandle(newPoint);
							draftBody = createStrokeBody(curvePoints);

							handleIndex++;
							Vector2[] temp = curvePoints;
							curvePoints = new Vector2[handleIndex + 1];
							System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
							curvePoints[handleIndex] = snapToHandle(snapToGrid(newPoint));
						} else if (activeTool == 40 && paintMode < 2 && gestureListener.isMoving()) {
							curvePoints[handleIndex] = snapToHandle(newPoint);
							drawDrag.setMoved(false);
							// Tool 40 keeps only a PolyLine2D preview while drawing. On release
							// the stroke is added to ShapesManager if isDefined() is true.
							ShapesManager.previewShape = new PolyLine2D(curvePoints, Color.fromAWTColor(colorButton.getColor()), true,
									paintMode == 1);

							handleIndex++;
							Vector2[] temp = curvePoints;
							curvePoints = new Vector2[handleIndex + 1];
							System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
							curvePoints[handleIndex] = snapToHandle(snapToGrid(newPoint));
						}
					} else if (activeTool == 40 && paintMode == 2) {
						ShapesManager.removePaintShapeAtPoint(inputPoint);
					} else {
						draftBody = null;
						newBodyColor = editedBodySelection.isActive() ? editedBodySelection.getSelected().getFillColor() : AppSettings.randomPaletteColor();
						handleIndex = 1;
						pathPoints = new ArrayList<>();
						pathPoints.add(snapToGrid(inputPoint));
						curvePoints = new Vector2[2];
						curvePoints[0] = snapToGrid(inputPoint);
						curvePoints[1] = curvePoints[0];
						SimphyBody startBody = bodyUnderMouse;
						drawDrag.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
					}
				}
			} else if (drawDrag.isActive()) {
				if (activeTool == 26) {
					draftBody = createStrokeBody(curvePoints);
				}

				if (draftBody != null && activeTool == 26) {
					draftBody.setName("FreeHand Body");
					draftBody.setMassData(MassType.NORMAL);
					draftBody.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
					draftBody.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : (AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker()));
					draftBody.setOpacity(100);
					recordHistory();
					markBodyAdded(draftBody);
				} else if (ShapesManager.previewShape != null && activeTool == 40 && paintMode < 2) {
					PolyLine2D stroke = new PolyLine2D(curvePoints, Color.fromAWTColor(colorButton.getColor()),
							true, paintMode == 1);
					if (stroke.isDefined()) {
						ShapesManager.addPaintShape(stroke);
					}
					ShapesManager.previewShape = null;
				}

				pathPoints = null;
				handleIndex = 0;
				curvePoints = null;
				drawDrag.end(glCanvas);
				if (!editedBodySelection.isActive()) {
					resetTool();
				} else {
					activeTool = -1;
				}
				if (selectionGroup.isActive()) {
					glCanvas.setCursor(null);
				}
			}
			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
		}
		if (activeTool >= 18 && activeTool <= 19) {
			if (gestureListener.isReleased(1)) {
				if (bodyDrag.isActive()) {
					if (activeTool == 19) {
						bodyDrag.getBody().applyImpulse(endForce.force, endForce.point);
						bodyDrag.getBody().setAsleep(false);
					} else {
						// The force point is stored in body-local coordinates so it moves with the
						// body.
						forceArrow.point = bodyDrag.getBody().getLocalPoint(forceArrow.point);
						forceArrow.body = bodyDrag.getBody();
						bodyDrag.getBody().setAsleep(false);
						bodyDrag.getBody().setActive(true);
						// A zero-length drag gives a unit force along +x.
						if (forceArrow.force.getMagnitude() == 0.0) {
							forceArrow.force.set(1.0, 0.0);
							double unitForce = 1.0;
						}

						ForceController temp = new ForceController(forceArrow.body, forceArrow.force, forceArrow.point);
						temp.setMode(forceModeCombo.getSelectedIndex());
						sidePanel.addController(temp);
					}
					bodyDrag.end(glCanvas);
					forceArrow = null;
					resetTool();
				}
				curvePoints = null;
				endForce = null;
			} else if (gestureListener.isHeld(1) && activeTool != 12) {
				if (bodyDrag.isActive()) {
					Vector2 endPoint = pixelToWorld(mousePos, bodyDrag.getAnchor());
					Vector2 displacement = endPoint.difference(bodyDrag.getGrabPoint());

					if (keyboardHandler.isKeyDown(VK_SHIFT)) {
						if (Math.abs(displacement.x) > Math.abs(displacement.y)) {
							displacement.set(displacement.x, 0.0);
						} else {
							displacement.set(0.0, displacement.y);
						}
					} else {
						// Components shorter than handleScale are zeroed, so a nearly straight
						// drag gives an axis-aligned force.
						if (Math.abs(displacement.y) < handleScale) {
							displacement.y = 0.0;
						}
						if (Math.abs(displacement.x) < handleScale) {
							displacement.x = 0.0;
						}
					}
					if (activeTool == 18) {
						// The force is the displacement divided by AppSettings.getMinimumSpeed(),
						// rounded by createRoundOffVector.
						forceArrow.force = MathUtils.createRoundOffVector(displacement
								.product(1.0 / AppSettings.getMinimumSpeed()));
					} else {
						// The impulse points against the drag and scales with the body's mass
						// divided by AppSettings.getMaximumSpeed(). Dragging to the right pushes
						// the body to the left.
						endForce.force = MathUtils.createRoundOffVector(displacement.product(-endForce.body
								.getMassData().getMass() / AppSettings.getMaximumSpeed()));
					}

					bodyDrag.setPointerWorld(endPoint);

				} else {
					Vector2 forcePoint = inputPoint;
					if (bodyUnderMouse != null && bodyUnderMouse.isDynamic()) {
						// Only dynamic bodies take a force. begin runs twice: the first call
						// captures the body, and the second restarts at the body's centre when the
						// press is near it, otherwise at the press point.
						bodyDrag.begin(bodyUnderMouse, inputPoint, cameraOffset.copy(), glCanvas, activeTool);
						Vector2 worldCenter;
						if (isNear(forcePoint, bodyDrag.getBody().getWorldCenter())) {
							worldCenter = bodyDrag.getBody().getWorldCenter();
						} else {
							worldCenter = inputPoint;
						}
						bodyDrag.begin(bodyDrag.getBody(), worldCenter, cameraOffset.copy(), glCanvas, activeTool);
						if (activeTool == 18) {
							forceArrow = new SimphyForce(bodyUnderMouse, new Vector2(), worldCenter);
						} else {
							endForce = new SimphyForce(bodyUnderMouse, new Vector2(), worldCenter);
						}
					}
				}
			}

			if (!gestureListener.isHeld(3) && !gestureListener.isReleased(3)) {
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
		}
		// Ctrl-click with no tool toggles the body in the multi-selection. A singly picked body is
		// moved into the group first.
		if (activeTool <= 0 && gestureListener.isCtrlDown()) {
			if (gestureListener.isClicked(1)) {
				if (bodyUnderMouse != null) {
					if (!selectionGroup.isActive()) {
						selectionGroup.begin();
					}
					if (bodyPicker.isActive()) {
						if (bodyUnderMouse != bodyPicker.getSelected()) {
							selectionGroup.addBody(bodyPicker.getSelected());
						}
						bodyPicker.deselect();
					}
					if (selectionGroup.containsBody(bodyUnderMouse)) {
						selectionGroup.removeBody(bodyUnderMouse);
					} else {
						selectionGroup.addBody(bodyUnderMouse);
					}
				} else {
					resetTool();
				}
				gestureListener.reset();
				setIcon(null, null);
				keyboardHandler.noop();
				return;
			}
		} else {
			if (gestureListener.isHeld(1) && selectionGroup.isActive() && !resizeDrag.isActive()) {
				if (moveDrag.isActive()) {
					// The selection moves in grid steps. The cursor is snapped and the drag point
					// is then subtracted, so the first move also puts the drag point on the grid.
					// With 0.25 spacing, a drag point at 0.1 and the cursor at 0.3 give a move of
					// 0.15, then 0.25 per step.
					Vector2 difference = snapToGrid(inputPoint.difference(moveDrag.getPoint()).add(moveDrag.getPoint()));
					difference.subtract(moveDrag.getPoint());

					moveSelection(world, difference);
					moveDrag.setPoint(moveDrag.getPoint().sum(difference));
				} else if (selectionGroup.containsBody(bodyUnderMouse)) {
					moveDrag.begin(inputPoint);
					// While the simulation runs, dragged bodies have infinite mass and are put to
					// sleep. They return to NORMAL and wake on left release.
					if (!isPaused()) {
						for (SimphyBody body : selectionGroup.getSelectedBodies()) {
							body.setMassType(MassType.INFINITE);
							body.setAsleep(true);
						}
					}
				} else {
					// A positive handle index under the cursor starts resizing the selection,
					// recording history first. Anything else ends the selection.
					int border = hitTestHandle(inputPoint);

					if (border > 0) {
						recordHistory();
						resizeDrag.begin(inputPoint, 0.0, border);
					} else {
						if (selectionGroup.isActive()) {
							if (moveDrag.isActive()) {
								moveDrag.end();
							}
							for (SimphyBody body : selectionGroup.getSelectedBodies()) {
								body.setMassType(MassType.NORMAL);
								body.setAsleep(false);
							}
						}
						selectionGroup.end();
					}
				}
				keyboardHandler.noop();
				gestureListener.reset();
				return;
			}
			if ((!gestureListener.isClicked(1) || !selectionGroup.isActive() || resizeDrag.isActive())
					&& gestureListener.isReleased(1) && selectionGroup.isActive() && moveDrag.isActive()) {
				moveDrag.end();
				for (SimphyBody body : selectionGroup.getSelectedBodies()) {
					body.setMassType(MassType.NORMAL);
					body.setAsleep(false);
				}
			}
		}

		if (gestureListener.isClicked(1)) {
			jointUnderMouse = findJointAt(world, inputPoint);
			// Clicks prefer joints over bodies.
			if (jointUnderMouse != null) {
				if ((!jointSelection.isActive() || jointSelection.getSelected() != jointUnderMouse) && !moveDrag.isActive()) {
					resetTool();
					jointSelection.select(jointUnderMouse);
					propertyTable.setSelectedJoint(jointUnderMouse);
				}
				gestureListener.reset();
				keyboardHandler.noop();
				return;
			}
			if (jointUnderMouse == null && jointSelection.isActive()) {
				resetTool();
			}
			if (bodyPicker.isActive()) {
				SimphyBody body = findTouchableBodyAt(world, inputPoint);
				if (body == null) {
					bodyPicker.deselect();
					propertyTable.setSelectedBody(null);
					editedBodySelection.deselect();
					bodyPicked = false;
				} else {
					bodyPicker.select(body);
				}
			} else if (editedBodySelection.isActive()) {
				BodyFixture fixture = findFixtureAt(editedBodySelection.getSelected(), inputPoint);
				if (fixture != null) {
					fixtureSelection.select(fixture);
					statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
							+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
				} else {
					editedBodySelection.deselect();
					fixtureSelection.deselect();
				}
			} else if (gestureListener.isClicked(1) || isPaused()) {
				if (bodyUnderMouse != null) {
					if (selectionGroup.isActive()) {
						selectionGroup.end();
					}
					bodyPicker.select(bodyUnderMouse);
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(bodyPicker.getSelected().getWorldCenter()));
					propertyTable.setSelectedBody(bodyUnderMouse);
					if (jointSelection.isActive()) {
						jointSelection.deselect();
					}
				} else {
					propertyTable.setSelectedBody(null);
				}
			}
		} else if (gestureListener.isReleased(1) && jointSelection.isActive() && moveDrag.isActive()) {
			moveDrag.end();
		}

		if (gestureListener.isHeld(1)) {
			if (bodyPicker.isActive() && moveDrag.isActive()) {
				SimphyBody picked = bodyPicker.getSelected();

				if (isPaused()) {
					// While paused, the body moves in grid steps, as selections do. The broadphase
					// is updated because the body was translated directly.
					Vector2 moveDelta = snapToGrid(inputPoint.difference(moveDrag.getPoint()).add(picked.getWorldCenter()));
					moveDelta.subtract(picked.getWorldCenter());
					if (!moveDelta.isZero()) {
						picked.translate(moveDelta);
						world.getBroadphaseDetector().update(picked);
						moveDrag.setPoint(moveDrag.getPoint().sum(moveDelta));

						for (Joint joint : picked.getJoints()) {
							if (joint.getBody1() == anchorBody)
								joint.translateLocalAnchor1(moveDelta);
							else if (joint.getBody2() == anchorBody)
								joint.translateLocalAnchor2(moveDelta);
						}
					}
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
				} else if (mouseJoint == null && bodyUnderMouse != null && bodyUnderMouse.isDynamic()) {
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + picked.getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(picked.getWorldCenter())));
					double pickedMass = picked.getMassData().getMass();
					// A body with no mass falls back to its inertia, so the pin joint's maximum
					// force is not zero.
					if (pickedMass <= Epsilon.E) {
						pickedMass = picked.getMassData().getInertia();
					}

					if (keyboardHandler.isKeyDown(VK_SHIFT)) {
						inputPoint = picked.getWorldCenter();
					}
					// While running, a PinJoint pulls the body toward the cursor with frequency 4,
					// damping ratio 0.7 and maximum force 1000 × mass, for example 2000 for a 2 kg
					// body. Shift grabs the body at its centre. The joint is removed on left
					// release.
					mouseJoint = new PinJoint(bodyUnderMouse, inputPoint, 4.0, 0.7, 1000.0 * pickedMass);
					world.addJoint(mouseJoint);

				} else if (mouseJoint != null) {
					mouseJoint.setTarget(inputPoint);
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + picked.getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(picked.getWorldCenter())));
				}
			} else if (resizeDrag.isActive()) {
				if (gestureListener.isMoving()) {
					applyHandleDrag(inputPoint, inputPoint.difference(resizeDrag.getPivot()));
				}
			} else if (jointSelection.isActive()) {
				if (jointUnderMouse != null) {
					if ((!jointSelection.isActive() || jointSelection.getSelected() != jointUnderMouse) && !moveDrag.isActive()) {
						resetTool();
						jointSelection.select(jointUnderMouse);
						propertyTable.setSelectedJoint(jointUnderMouse);
						gestureListener.reset();
						return;
					}
				} else if (jointUnderMouse == null && jointSelection.isActive()) {
					resetTool();
				}
			} else if (panTool.isActive() && !gestureListener.isCtrlDown()) {
				boolean particleEntered = false;
				if (world.getParticleSystemList() != null) {
					ParticleSystem particleSystem = world.getParticleSystemList();
					// The first particle system that consumes the pointer stops the camera pan for
					// this poll.
					while (particleSystem != null && !(particleEntered = particleSystem.poll(gestureListener, keyboardHandler))) {
						particleSystem = particleSystem.m_next;
					}
				}
				Vector2 panPoint = pixelToWorld(mousePos, panTool.getStartPoint());
				Vector2 panDelta = panPoint.difference(panTool.getPreviousPoint());
				double snapDistance = Shape2D.SNAP_DISTANCE;
				if (cameraBody != null) {
					Vector2 screenPoint = panTool.getCurrentPoint();
					panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
				}
				if (!particleEntered) {
					camera.translate(panDelta);
					panTool.update(new Vector2(mousePos.x, mousePos.y), panPoint);
				}
			} else if (editedBodySelection.isActive()) {
				SimphyBody target = editedBodySelection.getSelected();
				if (fixtureSelection.isActive() && fixtureDrag.isActive()) {
					BodyFixture fixture = fixtureSelection.getSelected();
					// The fixture moves in the body's local frame. The mass is then recomputed
					// with the same mass type and the broadphase updated.
					Vector2 localPoint = target.getTransform().getInverseTransformed(inputPoint);
					Vector2 localDelta = localPoint.difference(fixtureDrag.getPoint());
					fixture.getShape().translate(localDelta);
					target.setMassData(target.getMassData().getType());
					world.getBroadphaseDetector().update(target);

					fixtureDrag.setPoint(localPoint);
					statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
							+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
				} else {
					BodyFixture fixture = findFixtureAt(target, inputPoint);
					if (fixture != null) {
						fixtureSelection.select(fixture);
						statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
								+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
						fixtureDrag.begin(target.getTransform().getInverseTransformed(inputPoint));
					} else {
						editedBodySelection.deselect();
						fixtureSelection.deselect();
					}
				}

			} else {
				int border = hitTestHandle(inputPoint);

				if (border > 0) {
					recordHistory();
					resizeDrag.begin(inputPoint, 0.0, border);
				} else {
					SimphyBody picked = bodyUnderMouse;
					Joint joint = jointUnderMouse;
					if (picked == null && joint == null) {
						if (jointSelection.isActive()) {
							jointSelection.deselect();
						}
						if (bodyPicker.isActive()) {
							bodyPicker.deselect();
						}
						if (selectionGroup.isActive()) {
							selectionGroup.end();
						}
						statusBar.showMessage("");

						panTool.begin(camera, cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint);
						bodyPicked = false;
						gestureListener.reset();
						return;
					}
					if (selectionGroup.isActive()) {
						selectionGroup.end();
					}
					if (jointSelection.isActive()) {
						jointSelection.deselect();
					}
					if (editedBodySelection.isActive()) {
						editedBodySelection.deselect();
					}
					if (bodyPicker.isActive()) {
						bodyPicker.deselect();
					}
					if (joint != null) {
						jointSelection.select(joint);
						propertyTable.setSelectedJoint(joint);
					} else if (picked != null) {
						bodyPicker.select(picked);
						statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + picked.getName() + ": " + RenderUtilities.formatVector2(picked.getWorldCenter()));
						propertyTable.setSelectedBody(picked);
						if (picked != cameraBody) {
							moveDrag.begin(inputPoint);
						}
						if (!simulationPaused && picked.isDynamic()) {
							double dragMass = picked.getMassData().getMass();
							if (dragMass <= Epsilon.E) {
								dragMass = picked.getMassData().getInertia();
							}

							if (keyboardHandler.isKeyDown(VK_SHIFT)) {
								inputPoint = picked.getWorldCenter();
							}
							mouseJoint = new PinJoint(bodyUnderMouse, inputPoint, 4.0, 0.7, 1000.0 * dragMass);
							world.addJoint(mouseJoint);

						}
						picked.setAsleep(false);
						picked.setActive(true);
					}
				}
			}
		}

		// right button drag: pan, rotate bodies or rotate fixtures
		if (gestureListener.isHeld(3)) {
			if (panTool.isActive() && gestureListener.isMoving()) {
				Vector2 panPoint = pixelToWorld(mousePos, panTool.getStartPoint());
				Vector2 panDelta = panPoint.difference(panTool.getPreviousPoint());
				if (cameraBody != null) {
					Vector2 screenPoint = panTool.getCurrentPoint();
					panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
				}
				camera.translate(panDelta);
				panTool.update(new Vector2(mousePos.x, mousePos.y), panPoint);
			} else if (!selectionGroup.isActive() && rightDrag.isActive()) {
				if (rightDrag.isDragStarted()) {
					if (!AppSettings.debugMode && rightDrag.getBody() != null) {
						SimphyBody body = rightDrag.getBody();
						Vector2 worldCenter = body.getWorldCenter();
						Vector2 startDirection = worldCenter.to(rightDrag.getCurrentPoint());
						Vector2 currentDirection = worldCenter.to(inputPoint);
						double rotationAngle = body.getTransform().getRotationAngle();
						double angle = rotationAngle + startDirection.getAngleBetween(currentDirection);
						// A negative sum is shifted up by one full turn before it is converted to
						// degrees and rounded.
						if (angle < 0.0) {
							angle += 6.283185307179586;
						}
						double toRadians;
						if (AppSettings.isShowGraph()) {
							double toDegrees = Math.toDegrees(angle);
							// With angle snap on, the distance to the nearest 15° multiple is at
							// most 7.5°. The test therefore always passes and the angle always
							// rounds to a 15° step: 37° becomes 30°, 38° becomes 45°.
							if (Math.abs(toDegrees - 15L * Math.round(toDegrees / 15.0)) < 15.0) {
								toDegrees = 15L * Math.round(toDegrees / 15.0);
							}
							toRadians = Math.toRadians(toDegrees);
						} else {
							double toDegrees = Math.toDegrees(angle);
							// Without angle snap, only angles within 5° of a right angle snap: 87°
							// becomes 90°, while 80° stays 80°.
							if (Math.abs(toDegrees - 90L * Math.round(toDegrees / 90.0)) < 5.0) {
								toDegrees = 90L * Math.round(toDegrees / 90.0);
							}
							toRadians = Math.toRadians(toDegrees);
						}
						if (toRadians != rotationAngle) {
							body.setRotation(toRadians);
							world.getBroadphaseDetector().update(body);
							double rotation = body instanceof PlaneBody ? ((PlaneBody) body).getRotation()
									: body.getTransform().getRotationAngle();
							// The start point is turned by the rotation just applied. The next
							// poll then measures only new cursor motion instead of adding the
							// whole angle again.
							rightDrag.update(new Vector2(mousePos.x, mousePos.y),
									startDirection.rotate(rotation - rotationAngle).add(worldCenter));
							statusBar.showMessage(body.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
									+ RenderUtilities.formatVector2(AppSettings.worldToLocal(rightDrag.getBody().getWorldCenter()))
									+ " , " + Messages.lookup("statusbar.rotation") + " :"
									+ MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rotation)) + '\u00b0' + " ]");
						}
					} else {
						Vector2 panPoint = pixelToWorld(mousePos, rightDrag.getStartPoint());
						Vector2 panDelta = panPoint.difference(rightDrag.getCurrentPoint());
						if (cameraBody != null) {
							Vector2 screenPoint = rightDrag.getLastPoint();
							panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
						}
						camera.translate(panDelta);
						rightDrag.update(new Vector2(mousePos.x, mousePos.y), panPoint);
					}
				} else {
					Vector2 panPoint = pixelToWorld(mousePos, rightDrag.getStartPoint());
					rightDrag.update(new Vector2(mousePos.x, mousePos.y), panPoint);
				}
			} else if (editedBodySelection.isActive()) {
				SimphyBody body = editedBodySelection.getSelected();
				if (fixtureSelection.isActive() && fixtureRotateDrag.isActive()) {
					BodyFixture fixture = fixtureSelection.getSelected();
					Convex shape = fixture.getShape();
					Vector2 center = shape.getCenter();
					Vector2 inverseTransformed = body.getTransform().getInverseTransformed(inputPoint);
					double angleBetween = center.to(fixtureRotateDrag.getCurrentPoint()).getAngleBetween(center.to(inverseTransformed));
					// Rotates about the fixture's own centre, in local coordinates, by the angle
					// swept since the previous point.
					fixture.getShape().rotate(angleBetween, shape.getCenter());
					body.setMassData(body.getMassData().getType());
					world.getBroadphaseDetector().update(body);
					fixtureRotateDrag.update(new Vector2(mousePos.x, mousePos.y), inverseTransformed);
				} else {
					BodyFixture fixture = findFixtureAt(body, inputPoint);
					if (fixture != null) {
						fixtureSelection.select(fixture);
						statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
								+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
						fixtureRotateDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y),
								body.getTransform().getInverseTransformed(inputPoint), body);
					} else {
						editedBodySelection.deselect();
						fixtureSelection.deselect();
					}
				}
			} else {
				Joint joint = jointUnderMouse;
				if (isPaused() && joint != null && (!jointSelection.isActive() || jointSelection.getSelected() != joint)) {
					propertyTable.setSelectedJoint(joint);
					if (bodyPicker.isActive()) {
						bodyPicker.deselect();
					}
					jointSelection.select(joint);
				} else {
					SimphyBody body = bodyUnderMouse;
					if (body != null) {
						// Right-dragging a selected body rotates the whole selection as one
						// COMBody, unless the right button is set to pan.
						if (selectionGroup.isActive() && selectionGroup.getSelectedBodies().contains(body)) {
							if (!AppSettings.debugMode) {
								rightDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, new COMBody(selectionGroup.getSelectedBodies()));
							} else {
								rightDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
							}
						} else {
							selectionGroup.end();
							statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + body.getName() + ": " + RenderUtilities.formatVector2(body.getWorldCenter()));
							if (jointSelection.isActive()) {
								jointSelection.deselect();
							}
							if (!AppSettings.debugMode) {
								bodyPicker.select(body);
								propertyTable.setSelectedBody(body);
								rightDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, body);
								double rotation = body instanceof PlaneBody ? ((PlaneBody) body).getRotation()
										: body.getTransform().getRotationAngle();
								statusBar.showMessage(body.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
										+ RenderUtilities.formatVector2(body.getWorldCenter())
										+ " , " + Messages.lookup("statusbar.rotation") + " :"
										+ MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rotation)) + '\u00b0' + " ]");
							} else {
								rightDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
							}
							body.setAsleep(false);
							body.setActive(true);
						}
					} else if (joint != null && (!jointSelection.isActive() || jointSelection.getSelected() != joint)) {
						propertyTable.setSelectedJoint(joint);
						if (bodyPicker.isActive()) {
							bodyPicker.deselect();
						}
						jointSelection.select(joint);
						if (AppSettings.debugMode) {
							rightDrag.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
						}
					} else if (!panTool.isActive() && gestureListener.isMoving()) {
						panTool.begin(camera, cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint);
					}
				}
			}
		}

		if (gestureListener.isReleased(1)) {
			if (moveDrag.isActive()) {
				moveDrag.end();
				for (SimphyBody body : selectionGroup.getSelectedBodies()) {
					body.setMassType(MassType.NORMAL);
					body.setAsleep(false);
				}
				// The pin joint lasts for only one drag.
				if (mouseJoint != null) {
					world.removeJoint(mouseJoint);
					mouseJoint = null;
				}
			}
			if (fixtureDrag.isActive()) {
				SimphyBody body = editedBodySelection.getSelected();
				body.setMassData(body.getMassData().getType());
				fixtureDrag.end();
			}
			if (resizeDrag.isActive()) {
				resizeDrag.end();
			}
			if (panTool.isActive()) {
				panTool.end(glCanvas);
				if (world.getParticleSystemList() != null) {
					ParticleSystem particleSystem = world.getParticleSystemList();
					while (particleSystem != null && !particleSystem.poll(gestureListener, keyboardHandler)) {
						particleSystem = particleSystem.m_next;
					}
				}
			}
			if (drawDrag.isActive()) {
				draftBody = null;
				curvePoints = null;
				drawDrag.end(glCanvas);
			}
		}

		if (gestureListener.isReleased(3) && !panTool.isActive()) {
			SimphyBody clickedBody = bodyUnderMouse;
			// A right release counts as a click only if no right drag has started.
			boolean clickExists = !(rightDrag.isActive() && rightDrag.isDragStarted());
			if (clickedBody != null && selectionGroup.isActive()) {
				if (clickExists) {
					if (selectionGroup.getSelectedBodies().contains(clickedBody)) {
						copyAnchor = inputPoint;
						showBodyPopup(null, glCanvas, mousePos.x, mousePos.y);
						gestureListener.reset();
						return;
					}
				} else {
					selectionGroup.end();
					bodyPicker.deselect();
					bodyPicked = false;
				}
			} else if (clickExists) {
				copyAnchor = inputPoint;
				Joint clickedJoint = jointUnderMouse;
				if (clickedJoint != null) {
					copyAnchor = inputPoint;
					resetTool();
					jointSelection.select(clickedJoint);
					showJointPopup(clickedJoint, glCanvas, mousePos.x, mousePos.y);
				} else if (clickedBody != null) {
					copyAnchor = inputPoint;
					bodyPicker.select(clickedBody);
					propertyTable.setSelectedBody(clickedBody);
					showBodyPopup(clickedBody, glCanvas, mousePos.x, mousePos.y);
				}
			}
			if (!fixtureRotateDrag.isActive() && !rightDrag.isActive()) {
				Joint clickedJoint = jointUnderMouse;
				if (clickedJoint != null) {
					copyAnchor = inputPoint;
					showJointPopup(clickedJoint, glCanvas, mousePos.x, mousePos.y);
				} else if (clickedBody == null && !handleEditing) {
					copyAnchor = inputPoint;
					showMainPopup(mousePos.x, mousePos.y);
				}
				gestureListener.reset();
				if (selectedBody == null) {
					selectionGroup.end();
					bodyPicker.deselect();
				}
				bodyPicked = false;

			} else {
				// The fixture popup appears only for a right click without a drag, while paused.
				if (isPaused() && fixtureRotateDrag.isActive() && !fixtureRotateDrag.isDragStarted()) {
					showFixturePopup(mousePos.x, mousePos.y);
				}
				fixtureRotateDrag.end();
				rightDrag.end();
			}
		} else if (panTool.isActive() && gestureListener.isReleased(3)) {
			panTool.end(glCanvas);
		}

		// Tracks which resize handle is under the cursor.
		if (gestureListener.isMoving() && bodyPicked && !resizeDrag.isActive()) {
			resizeDrag.handleIndex = hitTestHandle(inputPoint);
		}
		// The input of both handlers is consumed at the end of every poll that reaches this point.
		keyboardHandler.noop();
		gestureListener.reset();
	}

	/**
	 * History is recorded before the body is registered, so the snapshot holds the scene without
	 * it. Drawing state is cleared afterwards so the next stroke starts fresh.
	 */
	private void configureNewBody(SimphyBody body, String name) {
		body.setName(name);
		body.setMassData(MassType.NORMAL);
		body.setFillColor(!org.dornenor.simphy.AppSettings.isSimulating() ? org.dornenor.simphy.AppSettings.getVelocityColor() : this.newBodyColor);
		body.setOutlineColor(!org.dornenor.simphy.AppSettings.isSimulating() ? org.dornenor.simphy.AppSettings.getForceColor() : (org.dornenor.simphy.AppSettings.darkTheme ? this.newBodyColor.brighter() : this.newBodyColor.darker()));
		body.setOpacity(100);
		
		recordHistory();
		
		markBodyAdded(body);
		
		pathPoints = null;
		handleIndex = 0;
		curvePoints = null;
		
		drawDrag.end(glCanvas);
	}

	public void onPauseChanged(boolean pause) {			
	}

	public boolean isSaving() {
		return false;
	}

	public boolean isPaused() {
		return simulationPaused;
	}

	public void setPaused(boolean pause) {
		this.simulationPaused = pause;
		GuiManager.updateState("paused:" + pause);
	}

	public void requestPause(boolean pause) {
		applyPauseState(pause, true);
	}

	/**
	 * isPaused() reports simulationPaused, so true means paused. A request that repeats the current
	 * state, or arrives while actionBusy, is treated as not from the user: no history, start or
	 * stop happens.
	 */
	public void applyPauseState(boolean pause, boolean fromUser) {
		if(actionBusy || simulationPaused==pause) {
			fromUser = false;
		}
		
		simulationPaused = pause;
		timerLabel.setPaused(pause);
		
		if(fromUser && !pause) {
			if(!(simulation instanceof TestSimulation)) {
				addSnapshotEntry(true);
			}
			
			recordHistory();
		}
		
		// simulationPaused still holds the requested value here, so this branch is the resume path.
		if(!simulationPaused) {
			// Resets the frame clock so the first step after resuming does not count the whole
			// paused interval as elapsed time.
			frameTimestamp = System.nanoTime();
						
			if(!simulationPaused && fromUser) {
				simulation.start();
			}
						
			// Tracers are updated once on resume so their paths continue from the current body
			// state.
			for (SimphyBody oldBody : simulation.getTracersByBody().keySet()) {
				for (Tracer oldTracer : simulation.getTracers(oldBody)) {
					oldTracer.updateTracer(oldBody, mousePosition);
				}
			}
		} else {
			if(fromUser) {
				simulation.stop();
				clearBrushes();
			}
			simulationPaused = true;
		}
		
		if(CircuitManager.isActive()) CircuitManager.setPaused(isPaused());
		
		if(!isPaused()) {
			glCanvas.requestFocus();
		} else {
			// Drops the mouse drag joint so it cannot stay attached while paused.
			mouseJoint = null;

			if(!(simulation instanceof TestSimulation)) {
				sidePanel.setEnabled(true);
				snapshotMenu.setEnabled(true);
				clearMenuItem.setEnabled(true);
				duplicateMenuItem.setEnabled(true);
				devMenuItem.setEnabled(true);
				deleteMenuItem.setEnabled(true);
				exportMenu.setEnabled(true);
			}
			addBodyButton.setEnabled(true);
			openButton.setEnabled(true);
			addJointButton.setEnabled(true);
			newItem.setEnabled(true);
			openMenuItem.setEnabled(true);
			toolsMenu.setEnabled(true);
			propertyTable.setUpdatesEnabled(true);
		}
		
		GuiManager.updateState("paused:" + simulationPaused);
		
		refreshView();
		
		// Restores the requested value in case anything above changed simulationPaused, so isPaused()
		// always equals the pause argument on return.
		simulationPaused = pause;
	}

	public String buildWindowTitle() {
		// An empty status text falls back to the default simulation name.
		String name = simulation==null?"":simulation.statusText;
		if(name.isEmpty()) {
			name = WorldSimulation.DEFAULT_NAME;
		}
		
		String status = Version.license.name();
		
		return MessageFormat.format(Messages.lookup("title"), "" + Version.getVersion() + "." + Version.getDefaultLevel()) + ("[" + status + " version]-" + name);
	}

	/**
	 * Snapping needs more than two curve points. A null entry marks the end of the used part of
	 * the array.
	 */
	private Vector2 snapToHandle(Vector2 point) {
		if(point==null || curvePoints==null || curvePoints.length<=2) return point;
		
		for(Vector2 p : curvePoints) {
			if(p==null) break;
			if(MathUtils.approxEqual(point, p)) {
				return p;
			}
		}
		
		return point;
	}

	/**
	 * Searches from the last body added, so the topmost hit wins. Only non-touchable, dynamically
	 * added bodies named with the paint prefix match.
	 */
	public SimphyBody findPaintBodyAt(World world, Vector2 worldPos) {
		for(int i=world.getBodyCount() - 1; i>=0; i--) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.isVisible() && body.isDynamicallyAdded() && !body.isTouchable() && body.getName().startsWith("DUMMY_PAINT") && bodyContainsPoint(body, worldPos)) {
				return body;
			}
		}
		return null;
	}

	/**
	 * A null world falls back to the simulation's world. Hidden and non-touchable bodies are
	 * skipped.
	 */
	public SimphyBody findTouchableBodyAt(World world, Vector2 worldPos) {
		if(world==null) world = simulation.getWorld();
		int bodyCount = world.getBodyCount();
		if(bodyPicker.isActive()) {
			SimphyBody bodyPickerActive = bodyPicker.getSelected();
			if(bodyContainsPoint(bodyPickerActive, worldPos)) {
				bodyPickerActive.isDynamic();
			}				
		}
		
		for(int i=bodyCount - 1; i>=0; i--) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			if (body.isVisible() && body.isTouchable() && bodyContainsPoint(body, worldPos)) {
				return body;
			}
		}
		return null;
	}

	/**
	 * Ignores current so a dragged body does not find itself. A null body ends the search.
	 */
	public Body findBodyContaining(Vector2 worldPos, Body current) {
		for(int i = simulation.world.getBodyCount() - 1; i>=0; i--) {
			Body target = simulation.world.getBody(i);
			if(target==null) return null;
			if(target.contains(worldPos) && target!=current) return target;
		}
		return null;
	}

	public Joint findJointAt(World world, Vector2 worldPos) {
		int jointCount = world.getJointCount();
		// The joint already selected wins, so repeated clicks on overlapping joints keep it
		// selected.
		if(jointSelection.isActive()) {
			if(jointContainsPoint(jointSelection.getSelected(), worldPos)) {
				return jointSelection.getSelected();
			}
		}
		
		for(int i = jointCount - 1; i>=0; i--) {
			Joint joint = world.getJoint(i);
			// The mouse drag joint is never pickable.
			if(joint!=mouseJoint && joint.isVisible() && jointContainsPoint(joint, worldPos)) {
				return joint;
			}
		}
		return null;
	}

	/**
	 * Returns 0 when the candidate box has zero area, which also avoids division by zero, or when
	 * the selection is under 80% of the candidate's area. For example, a candidate of 10 and a
	 * selection of 7 give 0. Otherwise it returns the covered fraction, from 0 to 1: a 4x2 box
	 * half covered gives 4/8 = 0.5.
	 */
	private double overlapRatio(AABB selectedTotal, Body candidate) {
		double selectedTotalArea = selectedTotal.getArea();
		AABB candidateTotal = candidate.createAABB();
	
		double candidateTotalArea = candidateTotal.getArea();
	
		if(candidateTotalArea==0 || selectedTotalArea<candidateTotalArea*0.8) return 0;
	
		AABB candidateIntersection = candidateTotal;
	
		// This changes candidateTotal in place. That box was freshly built by createAABB above.
		candidateIntersection.intersection(selectedTotal);
	
		double candidateIntersectionArea = candidateIntersection.getArea();
	
		return candidateIntersectionArea / candidateTotalArea;
	}

	public boolean bodyContainsPoint(Body body, Vector2 worldPos) {
		Transform T = body.getTransform();
		for(int j = body.getFixtureCount() - 1; j>=0; j--) {
			if(shapeContainsPoint(body.getFixture(j).getShape(), T, worldPos)) {																								
				return true;
			}
		}
		return false;
	}

	private BodyFixture findFixtureAt(Body body, Vector2 worldPos) {
		Transform T = body.getTransform();
		int fixtureCount = body.getFixtureCount();
		// The selected fixture is checked first, for the same reason as with joints.
		if(fixtureSelection.isActive()) {
			BodyFixture fixtureSelected = fixtureSelection.getSelected();
			if(shapeContainsPoint(fixtureSelected.getShape(), T, worldPos)) {
				return fixtureSelected;
			}
		}
		for(int j = fixtureCount - 1; j>=0; j--) {
			BodyFixture fixture = body.getFixture(j);
			if(shapeContainsPoint(fixture.getShape(), T, worldPos)) {										
				return fixture;
			}
		}
		return null;
	}

	/**
	 * Joint hit test in world coordinates. Pin-like joints are hit on a circle around anchor1, and
	 * the others along their drawn segments.
	 */
	public boolean jointContainsPoint(Joint joint, Vector2 worldPos) {		
		if(joint instanceof RevoluteJoint || joint instanceof WeldJoint || joint instanceof WheelJoint) {
			Convex circle;
			// Radius scales with joint size: size 2 gives a 0.3 radius.
			circle = Geometry.createCircle(0.15 * joint.getSize());
			circle.translate(joint.getAnchor1());
			return shapeContainsPoint(circle, Transform.IDENTITY, worldPos);				
		} else if(joint instanceof PulleyJoint) {
			// Tolerance is 5% of the size, never below 0.025. Size 4 gives 0.2.
			double pulleyRope_HitScale = 0.05 * Math.max(0.5, joint.getSize());
			PulleyJoint pj = (PulleyJoint)joint;
			// The rope is tested as three segments: anchor1, pulley anchor1, pulley anchor2,
			// anchor2.
			Vector2[] vertexLength = {pj.getAnchor1(),pj.getPulleyAnchor1(),pj.getPulleyAnchor2(),pj.getAnchor2()};
			for(int vertexAt=0; vertexAt<3; vertexAt++) {
				// Stops at a zero-length piece because dyn4j cannot build a segment from two equal
				// points.
				if(vertexLength[vertexAt].equals(vertexLength[vertexAt+1])) break;
				if(Geometry.createSegment(vertexLength[vertexAt], vertexLength[vertexAt+1]).contains(worldPos, Transform.IDENTITY, pulleyRope_HitScale)) {
					return true;
				}
			}
			
			return false;
		} else if(joint.getAnchor1().equals(joint.getAnchor2())){
			return false;
		} else {
			double defaultHitScale = 0.05 * Math.max(0.5, joint.getSize());
			
			if (joint instanceof DistanceJoint) {
				
			} else if(joint instanceof SpringJoint) {
				// Springs and prismatic joints get double tolerance, so size 4 gives 0.4.
				defaultHitScale *= 2;
			} else if(joint instanceof PrismaticJoint) {
				defaultHitScale *= 2;
			}
			
			return Geometry.createSegment(joint.getAnchor1(), joint.getAnchor2()).contains(worldPos, Transform.IDENTITY, defaultHitScale);
		}
	}

	/**
	 * Segments have no area, so they are hit within handleScale/2 (0.05 by default) of the line.
	 */
	private boolean shapeContainsPoint(Convex shape, Transform bodyTransform, Vector2 worldPos) {
		if(shape instanceof org.dyn4j.geometry.Segment) {
			org.dyn4j.geometry.Segment polygon = (org.dyn4j.geometry.Segment) shape;
			if(polygon.contains(worldPos, bodyTransform, handleScale/2)) {																			
				return true;
			}					
		} else {
			if(shape.contains(worldPos, bodyTransform)) {																			
				return true;
			}
		}
		return false;
	}	

	/**
	 * With a camera body, returns only the frame terms: the negated frame acceleration, the
	 * tangential term and the centripetal term -w*w*r. The rotational terms are zero unless
	 * showRulers is set. Without a camera body, acc comes back unchanged.
	 */
	public Vector2 cameraCorrectedAcceleration(Vector2 acc, Vector2 point) {
		if(cameraBody!=null) {
			Vector2 a = WorldStepListener.cameraAcc.getNegative();
			Vector2 relPos = point.difference(cameraBody.getWorldPoint(mousePosition));
			Vector2 tan = relPos.copy().cross(-WorldStepListener.cameraAlpha);
			double angVel = org.dornenor.simphy.AppSettings.showRulers ? cameraBody.getAngularVelocity() : 0;
			Vector2 rad = relPos.multiply(-angVel * angVel);
			return a.add(tan).add(rad);
		}
		return acc;
	}

	/**
	 * Subtracts the camera point's velocity, and w x r only when rotation is followed
	 * (showRulers).
	 */
	public Vector2 relativeVelocity(Vector2 velocity, Vector2 point) {
		if(cameraBody!=null) {
			velocity = velocity.difference(cameraBody.getLinearVelocity(cameraBody.getWorldPoint(mousePosition)));
			if(org.dornenor.simphy.AppSettings.showRulers) velocity.subtract(point.difference(cameraBody.getWorldPoint(mousePosition)).cross(cameraBody.getAngularVelocity()));
		}
		return velocity;
	}

	/**
	 * Removes translation only; no rotation is applied.
	 */
	public Vector2 toBodyLocal(Vector2 point) {
		if(cameraBody==null) return point;
		return point.copy().subtract(cameraBody.getWorldPoint(mousePosition));
	}

	/**
	 * Applies the camera-body step in reverse order to pixelToWorld: translate, then rotate by the
	 * negative angle. The result is (world + offset) * scale, not shifted by half the canvas or
	 * flipped in y.
	 */
	public Vector2 worldToScreen(Vector2 worldPoint) {
		Vector2 offset =  simulation.getCamera().getOffset();
		double scale = simulation.getCamera().getScale() * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		if(cameraBody!=null) {
			Vector2 mouseLocal = cameraBody.getWorldPoint(mousePosition);
			double angle = org.dornenor.simphy.AppSettings.showRulers ? cameraBody.getTransform().getRotationAngle() : 0.0;
			worldPoint = worldPoint.sum(-mouseLocal.x, -mouseLocal.y);
			worldPoint.rotate(-angle);
		}
		Vector2 toScreen = worldPoint.sum(offset.x, offset.y);
		toScreen.multiply(scale);
		
		return toScreen;
	}

	public Vector2 screenToWorld(Vector2 screenPoint) {
		// Coordinates are truncated to whole pixels before conversion.
		return pixelToWorld(new Point((int)screenPoint.x, (int)screenPoint.y), null);
	}

	public AABB getVisibleBounds() {
		Vector2 offset =  simulation.getCamera().getOffset();
		double scale = simulation.getCamera().getScale() * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		// Half the canvas in world units on each side of the centre, minus the camera offset.
		// Width 800 at scale 40 spans x from -10 to 10 when the offset is zero.
		Vector2 start = new Vector2(-0.5 * canvasSize.getWidth() / scale - offset.x, -0.5 * canvasSize.getHeight() / scale - offset.y);
		Vector2 end = new Vector2(0.5 * canvasSize.getWidth() / scale - offset.x, 0.5 * canvasSize.getHeight() / scale - offset.y);
		
		return new AABB(start, end);
	}	

	/**
	 * Screen y grows downward and world y upward, hence the sign flip. With canvas 800x600, scale
	 * 40, factor 1 and zero offset, pixel (600,300) maps to world (5,0). With a camera body, the
	 * point is then rotated by the body angle (only when showRulers) and moved into that body's
	 * frame.
	 */
	private Vector2 pixelToWorld(Point screenPoint, Vector2 offset) {
		Dimension canvasDimension =  canvasSize;
		offset = offset==null?simulation.getCamera().getOffset():offset;
		double scale = simulation.getCamera().getScale() * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		
		Vector2 worldPoint = new Vector2();
		double screenX = screenPoint.x * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		double screenY = screenPoint.y * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		double canvasWidth = canvasDimension.getWidth();
		double canvasHeight = canvasDimension.getHeight();
		worldPoint.x = (screenX - canvasWidth * 0.5) / scale - offset.x;
		worldPoint.y = -(screenY - canvasHeight * 0.5) / scale - offset.y;
		if(cameraBody!=null) {
			worldPoint.rotate(org.dornenor.simphy.AppSettings.showRulers ? cameraBody.getTransform().getRotationAngle() : 0.0);
			worldPoint.add(cameraBody.getWorldPoint(mousePosition));
		}
		return worldPoint;
	}

	/**
	 * Returns the pixel displacement from the canvas centre with y pointing up, not divided by
	 * scale.
	 */
	private Vector2 centerOffset(Point screenPoint, Dimension canvasDimension, Vector2 offset, double scale) {
		Vector2 centerOffset = new Vector2();
		double screenX = screenPoint.x * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		double screenY = screenPoint.y * org.dornenor.simphy.renderer.RenderUtilities.PIXEL_SCALE_FACTOR;
		double canvasWidth = (double)canvasDimension.getWidth();
		double canvasHeight = (double)canvasDimension.getHeight();
		centerOffset.x = screenX - 0.5 * canvasWidth;
		centerOffset.y = 0.5 * canvasHeight - screenY;
		return centerOffset;
	}

	private void clearRecentMenu() {
		// The first three snapshot menu items are fixed and always kept.
		properties.clear();
		while(snapshotMenu.getItemCount() > 3) snapshotMenu.remove(3);
	}

	private void pruneAutomaticEntries() {
		Iterator<Map.Entry<String, String>> i = properties.entrySet().iterator(); 
		while(i.hasNext()) {
			Map.Entry<String, String> current = i.next();
			if((!current.getKey().endsWith("(Automatic)]") && !current.getKey().endsWith("Last Run Simulation"))) continue;
			i.remove();
		}
		// Walks from the end so removals do not shift the indices still to visit. Indices 0 to 2
		// are never removed.
		for(int itemIndex = snapshotMenu.getItemCount()-1; itemIndex > 2; itemIndex--) {
			JMenuItem menuItem = snapshotMenu.getItem(itemIndex);
			if(menuItem.getText().endsWith("(Automatic)]") || menuItem.getText().endsWith("Last Run Simulation")) {				
				snapshotMenu.remove(itemIndex);
			}
		}
	}

	private void saveSimulationAs() throws IOException {
		screenshotReady = false;
		
		// A title with the "test+" prefix is not used as the scene name.
		if(title!=null && !title.startsWith("test+"))
			simulation.statusText = FileUtilities.fileNameWithoutExtension(title);
			
		// Saving is deferred to the event queue so it runs after the current event finishes.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				SaveSimulationDialog.saveSimulation(SimphyFrame.instance, simulation, true);				
			}
		});
		setTitle(buildWindowTitle());
	}

	/**
	 * file must not be null even on failure, since its parent and name are read below. currentFile
	 * stores a directory, not the file.
	 */
	public void onSaveComplete(File file, WorldSimulation simulation, Exception e) {
		if(simulation!=null && e==null) {
			addRecentFile(file.getPath());
			
			saveConfig();
			setTitle(buildWindowTitle());
			addSnapshotEntry(true);
			instance.statusBar.showMessage(Messages.lookup("dialog.save.save_done_msg"));
			ToastWindow toast = NotificationManager.getInstance().success(instance, null, Messages.lookup("dialog.save.save_done_msg"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);	
		} else {
			ToastWindow toast = NotificationManager.getInstance().error(instance, Messages.lookup("dialog.save.error.title"), (e!=null?e.getMessage():"Unable to save simulation!"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
		}
		simulationOpener.setLoadingVisible(false);
		glCanvas.requestFocus();
		
		currentFile = file.getParentFile();
		title = file.getName();
		if(animator.isPaused()) {
			animator.resume();
		}
	}

	public boolean saveToFile(File file, boolean promptOverwrite) throws HeadlessException, IOException {
		if(file==null) throw new IOException("File can't be null");		
		boolean doSave = true;
		// Confirmation is asked only when the file exists and promptOverwrite is false. Declining
		// returns false.
		if(file.exists() && !promptOverwrite) {
			String message = Messages.lookup("dialog.save.warning.text");
			message = MessageFormat.format(message, file.getName());
			if(UserInput.showOptions(message, Messages.lookup("dialog.save.warning.title"), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE)!=JOptionPane.YES_OPTION) {
				doSave = false;
			}
		}
		if(!doSave) return false;
		
		// Returns true even when the file could not be created and nothing was opened.
		if(file.exists() || file.createNewFile()) {
			title = null;

			simulationOpener.openSimulation(file, simulation);
		}
		
		return true;
	}

	private void importScene() throws ParserConfigurationException, IOException {
		SimulationChooser simChooser = new SimulationChooser();
		simChooser.setDialogTitle(Messages.lookup("dialog.import.title"));
		simChooser.setMultiSelectionEnabled(false);
		if (currentFile != null) {
			simChooser.setCurrentDirectory(currentFile);
		} else {
			simChooser.setCurrentDirectory(new File(SaveSimulationDialog.saveDirectory));
		}

		// 0 is JFileChooser.APPROVE_OPTION; a cancel or an error returns here.
		if (simChooser.showOpenDialog(this) != 0) {
			return;
		}

		File f = simChooser.getSelectedFile();
		if (f.exists() && f.isFile()) {
			
			currentFile = f.getParentFile();
			title = f.getName();
			SaveSimulationDialog.saveDirectory = currentFile.getAbsolutePath();
			simulationOpener.setProgress(0.0, null);
			
			if(!f.getName().endsWith("xml")) f = extractSimulationXml(f);
			simulationOpener.setMessage("Importing Scene ..");
			clipboardXml = FileUtilities.readFile(f.getPath());
			// Zero anchor and centroid make the imported scene paste at its own coordinates.
			copyCentroid = new Vector2();
			copyAnchor = new Vector2();
			pasteSelection();
			fitSceneToBodies();
			simulationOpener.setMessage("Adding Textures ..");
		}
	}

	private void openScenes() throws ParserConfigurationException, SAXException, IOException {
		SimulationChooser simChooser = new SimulationChooser();
		simChooser.setDialogTitle(Messages.lookup("dialog.open.title"));
		simChooser.setMultiSelectionEnabled(true);

		if (currentFile != null) {
			simChooser.setCurrentDirectory(currentFile);
		} else {
			simChooser.setCurrentDirectory(new File(SaveSimulationDialog.saveDirectory));
		}

		int status = simChooser.showOpenDialog(this);
		if (status != 0) {
			return;
		}
		
		File[] fList = simChooser.getSelectedFiles();
		
		if(fList.length==0) return;
		
		int option = UserInput.showOptions(Messages.lookup(
				"dialog.open.warning.text"), MessageFormat.format(Messages.lookup(
						"dialog.open.warning.title"), fList[0].getName()),
						JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

		// The path list is filled before the user answers. A single file leaves it empty, so a
		// non-empty list always means several files were chosen. Only the first file is opened.
		loadedNames.clear();
		for(File f : fList) {
			loadedNames.add(f.getPath());
		}
		if(loadedNames.size()==1) loadedNames.clear();
		
		if(option!=JOptionPane.YES_OPTION) return;
		openSimulationFile(fList[0], false);
	}

	public boolean openNext() {
		int indexOf = loadedNames.indexOf(simulation.sourceName);
		if (indexOf < 0) {
			return false;
		}
		indexOf += 1;
		if (indexOf < loadedNames.size()) {
			File file = new File(loadedNames.get(indexOf));
			if (!file.exists()) {
				loadedNames.remove(indexOf);
				return openNext();
			}
			try {
				openSimulationFile(file, true);
				indexOf += 1;
				if (indexOf < loadedNames.size()) {
					return true;
				}
				return false;
			} catch (Exception ex) {
				statusBar.showMessage(ex.getMessage(), true);
				return false;
			}
		}
		return false;
	}

	public boolean openPrevious() {
		int indexOf = loadedNames.indexOf(simulation.sourceName);
		if (indexOf < 0) {
			return false;
		}
		indexOf -= 1;
		if (indexOf >= 0) {
			File file = new File(loadedNames.get(indexOf));
			if (!file.exists()) {
				loadedNames.remove(indexOf);
				return openPrevious();
			}
			try {
				openSimulationFile(file, true);
				if (indexOf > 0) {
					return true;
				}
				return false;
			} catch (Exception ex) {
				statusBar.showMessage(ex.getMessage(), true);
				return false;
			}
		}
		return false;
	}

	public void applySimulation(WorldSimulation worldSimulation, boolean alsoClearResources) {
		simulation = worldSimulation;
		// The toolbar clock restarts with the world's time and shows 0.00 at once.
		timerLabel.reset();
		timerLabel.addElapsed(0);
		timerLabel.setPaused(isPaused());
		camera = simulation.getCamera();
		camera.endAction();
		cameraBody = simulation.getCamera().getCameraBody();
		camera.setCameraBody(cameraBody);
		camera.setCameraBody(cameraBody);
		propertyTable.setSelectedBody(null);
		gridSpacing = AppSettings.getSleepThreshold();

		gridSizeSpinner.setValue(gridSpacing);
		anchorBody = sidePanel.findAnchorBody(simulation);

		if (anchorBody == null) {
			anchorBody = new SimphyBody();
			anchorBody.setMassType(MassType.INFINITE);
			anchorBody.setName("FixedAnchorBody");
			anchorBody.setVisible(false);
			simulation.getWorld().addBody(anchorBody);
		}

		customAxisToggle.setSelected(AppSettings.isShowAngles());
		lockToggle.setSelected(AppSettings.isShowLegend());
		infoMode = false;
		activeWidget = null;
		// The hide toggle is not built on every toolbar, so it is updated only where it exists.
		if (hideToggle != null) {
			hideToggle.setSelected(AppSettings.isHeadless());
			hideToggle.setVisible(Version.license.ordinal() > 2);
		}

		if (alsoClearResources) {
			this.pruneAutomaticEntries();
			this.refreshView();
		}
		setTitle(buildWindowTitle());
		simulationOpener.setProgress(50.0, "Loading Settings ..");
		refreshToolbar();
		simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);
		this.refreshView();
		simulationOpener.setProgress(55.0, "Adding Resources..");

		if (alsoClearResources) {
			org.dornenor.simphy.renderer.FontRegistry.clearFonts();
			BrushRegistry.clearBrushes();
			SoundManager.clearAll();
			FilesManager.clearAll();
		}
		double progressStep;

		progressStep = 10.0 / Math.max(simulation.brushes.size(), 1);

		for (Brush brush : simulation.brushes) {
			BrushRegistry.addBrush(brush);
			simulationOpener.setProgress(simulationOpener.getProgress() + progressStep, "Adding Resources..");
		}

		simulationOpener.setProgress(65.0, "Adding Sounds..");
		progressStep = 15.0 / Math.max(simulation.properties.size() + simulation.variables.size(), 1);

		for (String key : simulation.properties.keySet()) {
			Audio soundForName = null;
			String s = simulation.properties.get(key);
			try {
				String absolutePath = org.dornenor.simphy.xml.SimulationParser.baseDirectory + File.separator + s;
				File up = new File(absolutePath);
				if (!up.exists()) {
					continue;
				}
				soundForName = SoundManager.createNewSound(up);
				soundForName.setName(key);
				if (soundForName != null) {
					SoundManager.addSound(soundForName);
				}
			} catch (Exception ref) {
				if (debugMode) {
					System.out.println("Coudn't load Sound " + key + " Error: " + ref.getMessage());
				}
			}
			simulationOpener.setProgress(simulationOpener.getProgress() + progressStep, "Adding Sounds..");
		}

		for (String k : simulation.variables.keySet()) {
			try {
				String s = simulation.variables.get(k);
				String absolutePath = org.dornenor.simphy.xml.SimulationParser.baseDirectory + File.separator + s;
				File file = new File(absolutePath);
				if (!file.isFile()) {
					continue;
				}
				if (!file.exists()) {
					continue;
				}
				FileResource r = new FileResource(file);
				r.setName(k);
				FilesManager.addFile(r);
			} catch (Exception e) {
				if (debugMode) {
					System.out.println("Coudn't load File " + k + " Error: " +e.getMessage());
				}
			}
			simulationOpener.setProgress(simulationOpener.getProgress() + progressStep, "Adding Files..");
		}

		simulationOpener.setProgress(80.0, "Adding Fonts");
		progressStep = 5.0 / Math.max(simulation.fonts.size(), 1);
		for (FontResource resource : simulation.fonts) {
			org.dornenor.simphy.renderer.FontRegistry.addFont(resource);
			simulationOpener.setProgress(simulationOpener.getProgress() + progressStep, "Adding Fonts..");
		}
		simulationOpener.setProgress(85.0, "Loading Scripts");
		ScriptManager.clearAll();
		GuiManager.setSimulation(simulation);
		GuiManager.setGui(simulation.objects);
		GuiManager.setSimulation(simulation);
		ShapesManager.setSimulation(simulation);
		CircuitManager.setSimulation(simulation);
		simulation.setRunning(!simulationPaused);
		ShapesManager.addAllShapes(simulation.shapes);
		CircuitManager.deSerialize(simulation.fileName);
		simulation.fileName = null;
		simulation.shapes.clear();

		Iterator<CopyOnWriteArrayList<AbstractBodyController>> it = simulation.getControllerLists().iterator();
		while (it.hasNext()) {
			for (AbstractBodyController controller : it.next()) {
				controller.setExpressions(controller.getxExpr(), controller.getyExpr());
				controller.setEnableExpression(controller.getEnableExpression());
			}
		}
		for (Field field : simulation.getAllFields()) {
			field.setExpressions(field.getxExpr(), field.getyExpr());
		}
		if (simulation.emitterDefs.size() > 0) {
			simulation.world.DestroyParticleSystem(simulation.world.getParticleSystemList());

			ParticleSystem psys = simulation.world.createParticleSystem(simulation.particleSystemDef);

			for (ParticleEmitterDef def : simulation.emitterDefs) {
				psys.createParticleEmitter(def);
			}
		}

		sidePanel.setSimulation(simulation);
		customGravityToggle.setSelected(!simulation.world.getGravity().isZero());
		propertyTable.setSelectedBody(null);
		simulationOpener.setProgress(90.0, "Preparing Simulation...");
		texturesPending = true;
		fontsPending = true;
		ScriptManager.setSimulation(simulation);

		if (simulation.labs != null && simulation.labs.size() > 0) {
			LabTable lt = LabTable.showWithData(null);
			lt.getModel().setColumns(simulation.labs);
			lt.importSettings(simulation.theme);

			simulation.labs.clear();
			simulation.labs = null;
			simulation.theme = null;
		} else
			LabTable.close();

		if (animator.isPaused()) {
			animator.resume();
			frameTimestamp = System.nanoTime();
			simulation.advance(0.0);
		}
		guiRecompilePending = true;
	}

	public void setIcon(Icon icon, String tooltip) {
		this.icon = icon;
		cursorLabel.setIcon((icon == null ? Icons.pointerSvgIcon : icon));
		statusBar.setCursorIcon((icon == null ? Icons.pointerSvgIcon : icon));
		boolean showFps = AppSettings.showFps;
	}

	public void onLoadComplete(File file, WorldSimulation loadedWorld, Image loadedImage, boolean i, Exception error) {
		if (loadedWorld != null) {
			currentFile = file.getParentFile();
			title = file.getName();
			SaveSimulationDialog.saveDirectory = currentFile.getAbsolutePath();
			title = file.getName();
			screenshot = (BufferedImage) loadedImage;
			screenshotReady = screenshot != null;
			if (file.getName().startsWith("pre_test+")) {
				
			} else {
				addRecentFile(file.getPath());
			}
			if (AppSettings.isHeadless()) {
				int width = AppSettings.windowWidth;
				int height = AppSettings.windowHeight;
				if (width > 100 && height > 100)
					SwingUtilities.invokeLater(new Runnable() {
						@Override
						public void run() {
							treeSplitPane.setVisible(false);
							instance.setSize(width, height);
							instance.setResizable(false);
						}
					});
			} else {
				double xscale = Math.min((float) this.getWidth() / (float) AppSettings.windowWidth, (float) this.glCanvas.getHeight() / (float) AppSettings.windowHeight);
				loadedWorld.camera.setScale(loadedWorld.camera.getScale() * xscale);
			}

			refreshView();
			texturesPending = true;

			if (!simulationPaused)
				this.requestPause(false);
			
			customGravityToggle.setSelected(!loadedWorld.world.getGravity().isZero());

			if (i) {
				ToastWindow toast = NotificationManager.getInstance().success(instance, null, Messages.lookup("statusbar.simulation_loaded"));
				toast.setCloseOnFocusLost(false);
				toast.setVisible(true);
			}

		} else {
			log.error("File does not exist." + file.getPath());
			NotificationManager.getInstance()
					.error(instance, Messages.lookup("dialog.open.error.title"),
							(error != null ? error.getMessage() : "Unable to access/load simulation file "))
					.setVisible(true);
		}
		simulationOpener.setLoadingVisible(false);
		glCanvas.requestFocus();
		
		if (animator.isPaused()) {
			animator.resume();
		}
	}

	public void openSimulationFile(File file, boolean shouldLoad) throws ParserConfigurationException, SAXException, IOException {
		File tempDir = currentFile;
		if (!file.exists() || !file.isFile()) {
			simulationOpener.setLoadingVisible(false);

			log.error("File does not exist." + file.getPath());
			SimphyFrame.instance.statusBar.showMessage(Messages.lookup("dialog.open.error.title"), true);
			throw new IOException("File does not exist.");
		}

		if (!shouldLoad) {
			simulationOpener.openFile(file, shouldLoad);
			return;
		}

		currentFile = file.getParentFile();
		title = file.getName();
		SaveSimulationDialog.saveDirectory = currentFile.getAbsolutePath();
		title = file.getName();
		File out = file;

		String shortName = "";

		if (!file.getName().endsWith("xml") && !file.getName().endsWith("xmp")) {
			out = extractSimulationXml(file);
			try {
				if (new File(out.getParentFile(), "screenshot.png").exists()) {
					screenshot = ImageIO.read(new File(out.getParentFile(), "screenshot.png"));
					screenshotReady = true;
				}
			} catch (Exception e) {
				screenshot = null;
				screenshotReady = false;
			}
		}

		shortName = out.getName().substring(0, out.getName().length() - 4);

		WorldSimulation loadedSimulation = org.dornenor.simphy.xml.SimulationParser.loadFile(out);
		loadedSimulation.sourceName = file.getPath();

		if ((loadedSimulation.speedFactor <= Version.license.ordinal()) == false) {
			ToastWindow toast = NotificationManager.getInstance().error(instance, Messages.lookup("dialog.open.error.title"),
					Messages.lookup("dialog.open.invalidaccess.title"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
			simulationOpener.setLoadingVisible(false);
			return;
		}

		
		if (loadedSimulation.statusText.isEmpty())
			loadedSimulation.statusText = out.getName().substring(0, out.getName().length() - 4);

		synchronized (WorldSimulation.LOCK) {
			this.applySimulation(loadedSimulation, true);
		}

		if (file.getName().startsWith("pre_test+")) {

		} else {
			addRecentFile(file.getPath());
		}

		if (AppSettings.isHeadless()) {
			int width = AppSettings.windowWidth;
			int height = AppSettings.windowHeight;
			if (width > 100 && height > 100)
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						treeSplitPane.setVisible(false);
						instance.setSize(width, height);
						instance.setResizable(false);
					}
				});
			for (int i = 0; i < modeButtons.length; i++) {
			}
		} else {
			double xscale = Math.min((float) this.getWidth() / (float) AppSettings.windowWidth, (float) this.glCanvas.getHeight() / (float) AppSettings.windowHeight);
			loadedSimulation.camera.setScale(loadedSimulation.camera.getScale() * xscale);
		}

		if (org.dornenor.simphy.Version.getVersion().compareTo(loadedSimulation.description) < 0) {
			instance.statusBar.showMessage(Messages.lookup("dialog.open.error.title"), true, false);
		}
		if (shouldLoad) {
			ToastWindow toast = NotificationManager.getInstance().success(instance, null, Messages.lookup("statusbar.simulation_loaded"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
		}

		this.refreshView();

		if (shouldLoad) {
			currentFile = tempDir;
		}
	}

	public static File extractSimulationXml(File source) throws ZipException, IOException {
		String tmpdir = System.getProperty("java.io.tmpdir");
		File dir = new File(tmpdir, FileUtilities.fileNameWithoutExtension(source.getPath()));
		dir.mkdir();
		dir.deleteOnExit();

		/******* UNZIP **********/
		File simulationFile = null;

		try (ZipFile zf = new ZipFile(source);) {
			Enumeration<? extends ZipEntry> entries = zf.entries();
			while (entries.hasMoreElements()) {
				ZipEntry ze = entries.nextElement();
				String name = ze.getName();
				long size = ze.getSize();
				long compressedSize = ze.getCompressedSize();
				if (debugMode) {
					System.out.printf("name: %-20s | size: %6d | compressed size: %6d\n", name, size, compressedSize);
				}

				File newFile = new File(tmpdir, name);
				if (!isWithinDirectory(new File(tmpdir), newFile)) {
					log.error("Skipping zip entry outside extraction folder: " + name);
					continue;
				}
				if (name.endsWith("xml")) {
					if (simulationFile == null || !simulationFile.getName().endsWith("simulation.xml")) {
						simulationFile = newFile;
					}
				}
				newFile.deleteOnExit();
				if (name.endsWith("/")) {
					newFile.mkdirs();
					continue;
				}

				File parent = newFile.getParentFile();
				if (parent != null) {
					parent.mkdirs();
				}

				try (InputStream is = zf.getInputStream(ze); FileOutputStream fos = new FileOutputStream(newFile);) {
					byte[] bytes = new byte[1024];
					int length;
					while ((length = is.read(bytes)) >= 0) {
						fos.write(bytes, 0, length);
					}
				} catch (Exception e) {
					log.error(e.getMessage());
				}
				newFile.deleteOnExit();
			}
		}

		/******* UNZIP END **********/
		return simulationFile;
	}

	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		if (!basePath.endsWith(File.separator)) {
			basePath += File.separator;
		}
		return targetPath.startsWith(basePath);
	}

	private void addSnapshotEntry(boolean preserveAcrossPro) {
		String snapshotXml = "";

		synchronized (WorldSimulation.LOCK) {
			simulation.getCamera().setCameraBody(cameraBody);

			snapshotXml = org.dornenor.simphy.xml.SimulationSerializer.serialize(simulation);
		}

		Date now = new Date();

		String key = TextUtils.abbreviate(simulation.statusText, 20) + " [";

		if (preserveAcrossPro) {
			key = "Last Run Simulation";
		} else {
			key = TextUtils.abbreviate(simulation.statusText, 20) + " [";
			key += MessageFormat.format(Messages.lookup("menu.snapshot.manual"),
					DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(now));
			key += "]";
		}

		properties.put(key, snapshotXml);

		for (int i = snapshotMenu.getItemCount() - 1; i > 2; i--) {
			if (snapshotMenu.getItem(i).getText().endsWith("Last Run Simulation")) {
				snapshotMenu.remove(i);
			}
		}

		JMenuItem restoreItem = new JMenuItem(key);
		restoreItem.setActionCommand("snapshotRestore");
		restoreItem.addActionListener(this);
		restoreItem.setIcon(Icons.snapshotIcon);

		snapshotMenu.add(restoreItem);
	}

	private void restoreSnapshot(String key) throws ParserConfigurationException, SAXException, IOException {
		String data = properties.get(key);
		restoreWorld(data);
		refreshView();
	}

	/**
	 * Exports the simulation as a script file chosen by the user
	 * 
	 * @throws IOException re-throws IO error
	 */
	private void exportScriptFile() throws IOException {

		JFileChooser fc = new JFileChooser() {
			private static final long serialVersionUID = 1L;

			@Override
			public void approveSelection() {
				if (getDialogType() == SAVE_DIALOG) {
					File selectedFile = getSelectedFile();
					if ((selectedFile != null)) {
						if (selectedFile.exists()) {
							int result = UserInput.showConfirmDialog(MessageFormat
									.format(Messages.lookup("dialog.save.warning.text"), selectedFile.getName()),
									Messages.lookup("dialog.save.warning.title"), JOptionPane.YES_NO_OPTION,
									JOptionPane.WARNING_MESSAGE);
							if (result != JFileChooser.APPROVE_OPTION) {
								return;
							}
						}
						String name = selectedFile.getName();
						// Only the text after the last dot is stripped, so "a.b.js" leaves "a.b".
						if (name.contains(".")) {
							name = name.substring(0, name.lastIndexOf('.'));
						}
						boolean validName = true;
						// The stripped name must form a Java identifier: the first code point must
						// pass isJavaIdentifierStart and every later one isJavaIdentifierPart. For
						// example "ball_2.js" gives "ball_2" and is accepted, "2ball.js" is
						// rejected, and "my.scene.js" gives "my.scene", which is rejected because
						// '.' is not an identifier part.
						if (!Character.isJavaIdentifierStart(name.codePointAt(0))) {
							validName = false;
						}
						for (int i = 1; i < name.length(); i++) {
							if (!Character.isJavaIdentifierPart(name.codePointAt(i))) {
								validName = false;
								break;
							}
						}
						if (!validName) {
							JOptionPane.showMessageDialog(this,
									MessageFormat.format(Messages.lookup("dialog.export.java.invalidName.text"),
											selectedFile.getName()),
									Messages.lookup("dialog.export.java.invalidName.title"),
									JOptionPane.ERROR_MESSAGE);
							return;
						}
					}
				}

				super.approveSelection();
			}
		};
		fc.setMultiSelectionEnabled(false);
		fc.setDialogTitle(Messages.lookup("dialog.export.js.title"));
		if (currentFile != null) {
			fc.setCurrentDirectory(currentFile);
		}
		toFront();
		fc.setSelectedFile(new File(Messages.lookup("dialog.export.js.defaultFileName")));
		if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {

			File selectedFile = fc.getSelectedFile();
			// The parent directory is kept in currentFile and becomes the starting directory of
			// the next chooser.
			currentFile = selectedFile.getParentFile();
			String name = selectedFile.getName();
			if (name.contains(".")) {
				name = name.substring(0, name.lastIndexOf('.'));
			}
			String script = "";
			// The scene is exported while WorldSimulation.LOCK is held, so the simulation cannot
			// change part way through the export.
			synchronized (WorldSimulation.LOCK) {
				script = SceneExporter.exportHtml(name, simulation);
			}
			if (selectedFile.exists()) {
				FileWriter fw = new FileWriter(selectedFile);
				fw.write(script);
				fw.close();
				JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.success.text"),
						Messages.lookup("dialog.save.success.title"), JOptionPane.INFORMATION_MESSAGE);
			} else {
				if (selectedFile.createNewFile()) {
					FileWriter fw = new FileWriter(selectedFile);
					fw.write(script);
					fw.close();
					JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.success.text"),
							Messages.lookup("dialog.save.success.title"), JOptionPane.INFORMATION_MESSAGE);
				}
			}
		}
	}

	/**
	 * Record this joint as pending addition to world and side panel
	 * 
	 * @param joint new joint
	 */
	public void markJointAdded(Joint joint) {
		if (joint == null) {
			return;
		}
		removedJoints.add(joint);
		initialized = true;
	}

	/**
	 * Record these joints as pending addition to world and side panel
	 * 
	 * @param list new joint list
	 */
	public void markJointsAdded(List<Joint> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		removedJoints.addAll(list);
		initialized = true;
	}

	/**
	 * record this joint as pending removal from world and the side panel
	 * 
	 * @param joint joint to remove
	 */
	public void markJointRemoved(Joint joint) {
		if (joint == null) {
			return;
		}
		jointList.add(joint);
		initialized = true;
	}

	/**
	 * record these joints as pending removal from world and the side panel
	 * 
	 * @param list list of joints to remove
	 */
	public void markJointsRemoved(List<Joint> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		jointList.addAll(list);
		initialized = true;
	}

	/**
	 * record this body as pending removal from world and the side panel
	 * Untracks/removes com body, if applicable
	 * 
	 * @param body body to remove
	 */
	public void markBodyRemoved(SimphyBody body) {
		if (body == null) {
			return;
		}
		// Removing a COM body also queues all of its member bodies. Removing a plain body that
		// belongs to a COM body removes that COM body from the simulation immediately, not through
		// the queue.
		if (body instanceof COMBody) {
			markBodiesRemoved(((COMBody) body).getBodies());

		} else if (simulation.findComBody(body) != null) {
			simulation.removeComBody(simulation.findComBody(body));
		}
		bodyList.add(body);
		initialized = true;
	}

	/**
	 * record these bodies as pending removal from world and the side panel
	 * 
	 * @param list of bodies to remove
	 */
	public void markBodiesRemoved(List<SimphyBody> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		bodyList.addAll(list);
		initialized = true;
	}

	/**
	 * record this body as pending addition to world and side panel
	 * 
	 * @param body new body
	 */
	public void markBodyAdded(SimphyBody body) {
		if (body == null) {
			return;
		}
		removedBodies.add(body);
		initialized = true;
	}

	/**
	 * record these bodies as pending addition to world and the side panel
	 * 
	 * @param list new bodies list
	 */
	public void markBodiesAdded(List<SimphyBody> list) {
		if (list == null || list.isEmpty()) {
			return;
		}
		removedBodies.addAll(list);
		initialized = true;
	}

	/**
	 * Applies the pending additions and removals to the world and the side panel
	 */
	public void applyPendingChanges() {
		// initialized works as a dirty flag. Every mark method sets it, and it is cleared before
		// the lists are applied, so a call with nothing queued returns at once.
		if (!initialized) {
			return;
		}
		initialized = false;
		// Removals are applied before additions. A body that is queued for both in one batch is
		// taken out of the world and then put back, because containsBody is false by the time the
		// addition loop runs.
		for (SimphyBody body : bodyList) {
			if (body == null) {
				continue;
			}
			body.setAction(null);
			simulation.world.removeBody(body);
			if (!body.isDynamicallyAdded()) {
				sidePanel.removeBody(body);
			}
			simulation.removeControllers(body);
			simulation.removeTracers(body);
			simulation.removeParticleSystem(body);
		}
		for (SimphyBody body : removedBodies) {
			if (body == null) {
				continue;
			}
			if (!simulation.world.containsBody(body)) {
				simulation.world.addBody(body);
				if (!body.isDynamicallyAdded()) {
					sidePanel.addBody(body);
				}
			}
		}

		for (Joint joint : jointList) {
			simulation.world.removeJoint(joint);
			if (!joint.isDynamicallyAdded()) {
				sidePanel.removeJoint(joint);
			}
		}
		for (Joint joint : removedJoints) {
			if (joint == null) {
				continue;
			}
			if (!simulation.world.containsJoint(joint)) {
				simulation.world.addJoint(joint);
				if (!joint.isDynamicallyAdded()) {
					sidePanel.addJoint(joint);
				}
			}
		}
		// A removed body must not remain the camera target, the tracked body or the body shown in
		// the property table. Each reference is cleared only if that body is in this batch of
		// removals.
		if (bodyList.contains(cameraBody)) {
			cameraBody = null;
			camera.setCameraBody(cameraBody);
		}
		if (bodyList.contains(AppSettings.getSelectedBody())) {
			AppSettings.setSelectedBody(null);
		}
		if (bodyList.contains(propertyTable.getSelectedBody())) {
			propertyTable.setSelectedBody(null);
		}
		if (simulation.world.getParticleSystemList() != null) {
			ParticleSystem particleSystemList = simulation.world.getParticleSystemList();
			boolean remove = false;
			for (SimphyBody body : bodyList) {
				remove |= particleSystemList.removeParticleEmitter(body);
				if (remove) {
					sidePanel.removeEmitter(body);
				}
			}
		}
		// The side panel receives the four lists before they are cleared. Clearing them first
		// would leave it nothing to refresh.
		sidePanel.refreshLists(bodyList, removedBodies, jointList, removedJoints);
		removedBodies.clear();
		removedJoints.clear();
		bodyList.clear();
		jointList.clear();
		updateChargeFlag();
		updateAttractionFlag();
		GuiManager.updateWidgets(0);
		BodyEvent event = new BodyEvent(this, ActionEvent.ACTION_PERFORMED, "bodylist-changed", null);
		instance.actionPerformed(event);

		// The body list is re-sorted by z order after bodies are added, so new bodies take their
		// place in that order.
		simulation.world.sortBodiesList(WorldSimulation.zOrderComparator);
	}

	/**
	 * Checks if any body in the simulation carries charge.
	 */
	private void updateChargeFlag() {
		forceAllVectors = false;
		// Every body in the world is cast to SimphyBody, so the world must hold only SimphyBody
		// instances. forceAllVectors is true if at least one body has nonzero charge.
		for (Body body : simulation.getWorld().getBodies()) {
			if (((SimphyBody) body).getCharge() != 0) {
				forceAllVectors = true;
				break;
			}
		}
	}

	/**
	 * Checks if any body in the simulation exerts n-body force.
	 */
	private void updateAttractionFlag() {
		showProfiler = false;
		// showProfiler is true if at least one body has a nonzero getAttractionG value. Like the
		// charge check, this casts every body to SimphyBody.
		for (Body body : simulation.getWorld().getBodies()) {
			if (((SimphyBody) body).getAttractionG() != 0) {
				showProfiler = true;
				break;
			}
		}
	}

	/*
	 * ============TOOL COMMON=============
	 */

	/**
	 * Every tool must ensure all interactors are deselected on abort (escape)
	 * Except those it touched or had setup as additional params
	 * Deselect all selection objects
	 * Deselect all objects added to GUI by subsequent tool flow
	 */
	public void resetTool() {
		statusText = "";
		selectionGroup.end();
		bodyPicker.deselect();
		fixtureSelection.deselect();
		jointSelection.deselect();
		moveDrag.end();
		rightDrag.end();
		fixtureDrag.end();
		fixtureRotateDrag.end();
		drawDrag.end(glCanvas);
		bodyDrag.end(glCanvas);
		addShapeAction.end();
		addCircuitAction.end();
		lastMousePosition = null;
		baseZoom = -1;
		if (cameraBody != null) {
			statusBar.showMessage(Messages.lookup("statusbar.simulation_frame") + cameraBody.getName());
		}
		// An in-progress body is given its final name, normal mass and colours, recorded in
		// history, and then queued for addition. It is not added to the world directly.
		if (handleEditing) {
			if (draftBody != null) {
				draftBody.setName((activeTool == MODE_ROTATE) ? "Wedge" : "Curve");
				draftBody.setMassData(MassType.NORMAL);
				draftBody.setFillColor((AppSettings.isSimulating() ? newBodyColor : AppSettings.getVelocityColor()));
				draftBody.setOutlineColor(
						(AppSettings.isSimulating() ? newBodyColor.darker() : AppSettings.getForceColor()));
				draftBody.setOpacity(100);
				recordHistory();
				markBodyAdded(draftBody);
			}
		}
		// The mouse joint is removed from the world directly, bypassing the pending joint lists.
		if (mouseJoint != null) {
			simulation.world.removeJoint(mouseJoint);
			mouseJoint = null;
		}
		// While a tool is selected and active, the current tool and its toolbar stay
		// selected. In every other case the frame falls back to the move tool, with no active tool
		// and all toolbar buttons cleared.
		if (toolSelected && activeTool != -1) {
		} else {
			highlightToggle.setSelected(false);
			moveToggle.setSelected(true);
			activeTool = -1;
			infoMode = false;
			showToolBar(activeTool);
			deleteToggle.setSelected(false);
			penToggle.setSelected(false);
			infoToggle.setSelected(false);
			editBodyToggle.setSelected(false);
			// activeToolBarMode selects which button array is deactivated: 0 damping sliders, 1
			// circuit buttons, 2 action buttons, 3 tool buttons. Any other value, including -1,
			// deactivates none of them.
			if (activeToolBarMode == 0) {
				if (dampingSliders != null) {
					for (ControlSlider dampingSlider : dampingSliders) {
						dampingSlider.setActive(false);
					}
				}
			} else if (activeToolBarMode == 2) {
				if (actionButtons != null) {
					for (ControlSlider actionButton : actionButtons) {
						actionButton.setActive(false);
					}
				}
			} else if (activeToolBarMode == 1) {
				if (circuitButtons != null) {
					for (ControlSlider circuitButton : circuitButtons) {
						circuitButton.setActive(false);
					}
				}
			} else if (activeToolBarMode == 3) {
				if (toolButtons != null) {
					for (ControlSlider toolButton : toolButtons) {
						toolButton.setActive(false);
					}
				}
			}
			contentPanel.revalidate();
			glCanvas.setCursor(null);
			setIcon(null, null);
		}

		draftBody = null;
		draftJoint = null;
		forceArrow = null;
		endForce = null;
		bodyPicked = false;
		curvePoints = null;

		PointAction.lastPoint = null;
		mouseJoint = null;
		handleEditing = false;

		syncSelection();

		gestureListener.reset();
		// Both input handlers are reset so that no key or gesture state carries over into the next
		// tool.
		keyboardHandler.releaseAll();
		// The GUI state is "tool-" followed by the tool number while a tool is selected, and
		// "tool-move" otherwise.
		GuiManager.updateState(toolSelected ? "tool-" + (activeTool) : "tool-move");
		if (controlButtons != null) {
			for (ControlButton controlButton : controlButtons) {
				if (controlButton != null) {
					controlButton.hide();
				}
			}
		}
	}

	private void noop(boolean erase) {
	}

	/**
	 * Adds the test menus and the saved simulation files to the given menu
	 * 
	 * @param testMenu menu to add the items to
	 */
	private void addTestMenus(javax.swing.JMenu testMenu) {
		JMenu declarativeTestMenu = new javax.swing.JMenu(Messages.lookup("menu.tests.declarative"));
		JMenu jsvmTestMenu = new javax.swing.JMenu(Messages.lookup("menu.tests.compiled"));
		testMenu.add(declarativeTestMenu);
		testMenu.add(jsvmTestMenu);
		ResourceBundle tests = ResourceBundle.getBundle("org.dornenor.simphy.tests.list");
		Enumeration<String> enKeys = tests.getKeys();
		for (String key : Collections.list(enKeys)) {
			String value = tests.getString(key);
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(key);
			item.setActionCommand("test+" + value);
			item.addActionListener(this);
			// Values containing ".xml" go to the declarative menu, and all other values go to the
			// compiled menu. The action command carries the value after "test+".
			if (value.contains(".xml")) {
				declarativeTestMenu.add(item);
			} else {
				jsvmTestMenu.add(item);
			}
		}
		ResourceBundle.getBundle("org.dornenor.simphy.tests.examples");
		File dir = new File(FileUtilities.getSaveDir(null));
		addFileItems(testMenu, dir);
	}

	/**
	 * Adds file to recent list. If the list grows beyond the configured limit, the
	 * last one is removed
	 * 
	 * @param absolutePath path of file to add to list
	 */
	private void addRecentFile(String absolutePath) {
		// A path that is already listed is removed first, so reopening a file moves its entry to
		// the top instead of duplicating it.
		for (int i = 0; i < recentFileItems.size(); i++) {
			if (recentFileItems.get(i).getActionCommand().equals("open+" + absolutePath)) {
				recentMenu.remove(recentFileItems.remove(i));
				break;
			}
		}
		String result = FileUtilities.getPathEllipsis(absolutePath, 40);
		JMenuItem item = new javax.swing.JMenuItem(result);
		item.setActionCommand("open+" + absolutePath);
		item.addActionListener(this);
		recentMenu.insert(item, AppSettings.majorGridSpacing + 1);
		recentFileItems.add(0, item);
		// The recent list keeps at most AppSettings.majorGridSpacing entries. When it grows past
		// that, the oldest entry is dropped.
		if (recentFileItems.size() > AppSettings.majorGridSpacing) {
			recentFileItems.remove(recentFileItems.size() - 1);
			recentMenu.remove(recentMenu.getMenuComponentCount() - 3);
		}
	}

	/**
	 * Recursively traverses a propertiesBundle and builds out a menu.
	 * 
	 * @param menu             - menu to add the item to
	 * @param definition       - comma separated keys followed by the category
	 *                         name, or a single test file path
	 * @param propertiesBundle - properties bundle containing key-value pairs
	 * 
	 * @return returns menu with added item
	 */
	private javax.swing.JMenu addTestItem(javax.swing.JMenu menu, String definition, ResourceBundle propertiesBundle) {

		if ((definition == null) || (definition.isEmpty()))
			return menu;

		// A definition with several comma-separated parts, such as "a,b,Category", becomes a
		// submenu named "Category". Its contents come from resolving keys "a" and "b" in the
		// bundle, recursively.
		String[] paths = definition.split(",");

		// No entries
		if (paths.length == 0)
			return menu;

		// Base case, expected item scenario
		if (paths.length == 1) {
			String pureFileName = FileUtilities.fileNameWithoutExtension(definition);
			// A leaf item is labelled with the file name, stripped of its extension and
			// directories. For example, "tests/x/foo.xml" gives "foo".
			String fileId = pureFileName.substring(pureFileName.lastIndexOf("/") + 1, pureFileName.length());
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(fileId);
			item.setActionCommand("test+" + definition);
			item.addActionListener(this);
			menu.add(item);
			return menu;
		}

		// Recursive case, organizational category(sub-menu)
		javax.swing.JMenu subMenu = new javax.swing.JMenu(paths[(paths.length - 1)]);

		for (int i = 0; i <= paths.length - 2; i++) {
			subMenu = addTestItem(subMenu, propertiesBundle.getString(paths[i]), propertiesBundle);
		}

		// May be null if this is top-most organizational level
		if (menu == null) {
			return subMenu;
		}

		// Attaches/builds out new branch
		menu.add(subMenu);
		return menu;
	}

	/**
	 * @param menu menu to add items to
	 * @param dir  holds the dir containing ssim files
	 * @return count of items added
	 */
	private int addFileItems(JMenu menu, File dir) {
		// listFiles gives null for a directory that does not exist, such as a missing save dir
		if (dir.listFiles() == null || dir.listFiles().length == 0) {
			return 0;
		}
		int count = 0;
		for (File file : dir.listFiles()) {
			if (file.isDirectory()) {
				JMenu folder = new javax.swing.JMenu(file.getName());
				int fileCount = addFileItems(folder, file);
				count += fileCount;
				// A folder is added only if at least one file ending in "ssim" exists somewhere
				// beneath it. The returned count includes files in nested folders.
				if (fileCount > 0) {
					menu.add(folder);
				}
			} else {
				String name = FileUtilities.fileNameWithoutExtension(file.getName());
				// The test is on the path suffix, so any name ending in "ssim" matches, with or
				// without a dot before it.
				if (file.getPath().endsWith("ssim")) {
					javax.swing.JMenuItem item = new javax.swing.JMenuItem(name);
					item.setActionCommand("open+" + file.getPath());
					item.addActionListener(this);
					menu.add(item);
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * @param nanos time value passed on to the frame rate counter
	 */
	private void recordFrame(long nanos) {
		fpsCounter.recordFrame(nanos);

	}

	/**
	 * @param lookAndFeelMenu
	 */
	private void addLookAndFeelItems(JMenu lookAndFeelMenu) {
		LookAndFeel laf = javax.swing.UIManager.getLookAndFeel();
		for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
			javax.swing.JMenuItem item = new javax.swing.JMenuItem(info.getName());
			// The installed look and feel currently in use is marked with the checkbox icon.
			// Selecting an item sends "laf+" followed by the class name.
			if (laf.getClass().getName().equals(info.getClassName())) {
				item.setIcon(Icons.widgetCheckboxIcon);
			}
			item.setActionCommand("laf+" + info.getClassName());
			item.addActionListener(this);
			lookAndFeelMenu.add(item);
		}
		JMenuItem item = new javax.swing.JMenuItem("Flat look and feel Darcula");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatDarculaLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		item.setActionCommand("laf+com.formdev.flatlaf.FlatDarculaLaf");
		item.addActionListener(this);
		lookAndFeelMenu.add(item);
		// The Mac themes are offered only when IS_MAC is set and the FlatLaf theme class can
		// be loaded. If loading fails, a stack trace is printed and the remaining items are still
		// added.
		if (IS_MAC) {
			try {
				Class.forName("com.formdev.flatlaf.themes.FlatMacLightLaf");
				item = new javax.swing.JMenuItem("Mac Light Theme");
				if (laf.getClass().getName().equals("com.formdev.flatlaf.themes.FlatMacLightLaf")) {
					item.setIcon(Icons.widgetCheckboxIcon);
				}
				item.setActionCommand("laf+com.formdev.flatlaf.themes.FlatMacLightLaf");
				item.addActionListener(this);
				lookAndFeelMenu.add(item);
				item = new javax.swing.JMenuItem("Mac Dark Theme");
				if (laf.getClass().getName().equals("com.formdev.flatlaf.themes.FlatMacDarkLaf")) {
					item.setIcon(Icons.widgetCheckboxIcon);
				}
				item.setActionCommand("laf+com.formdev.flatlaf.themes.FlatMacDarkLaf");
				item.addActionListener(this);
				lookAndFeelMenu.add(item);
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			}
		}
		item = new javax.swing.JMenuItem("Flat look and feel Light");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatIntelliJLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		item.setActionCommand("laf+com.formdev.flatlaf.FlatIntelliJLaf");
		item.addActionListener(this);
		lookAndFeelMenu.add(item);
		item = new javax.swing.JMenuItem("Flat look and feel Dark");
		if (laf.getClass().getName().equals("com.formdev.flatlaf.FlatDarkLaf")) {
			item.setIcon(Icons.widgetCheckboxIcon);
		}
		item.setActionCommand("laf+com.formdev.flatlaf.FlatDarkLaf");
		item.addActionListener(this);
		lookAndFeelMenu.add(item);

	}

    /**
     * Clear entire editor
     */
    private void resetSimulation() {
        clearRecentMenu();
        resetTool();
        // reset title
        title = null;
        synchronized (WorldSimulation.LOCK) {

            GuiManager.clearAll();
            SoundManager.clearAll();
            ScriptManager.clearAll();
            FontRegistry.clearFonts();
            BrushRegistry.clearBrushes();
            FilesManager.clearAll();

            // setup world
            simulation = new WorldSimulation();
            GuiManager.setSimulation(simulation);
            ScriptManager.setSimulation(simulation);
            camera = simulation.getCamera();
            cameraBody = null;
            camera.setCameraBody(cameraBody);
            activeWidget = null;

            //dummy body that doesn't do anything
            //and enables the possibility of
            //creating joints with non-movable body.

            this.anchorBody = new SimphyBody();
            anchorBody.setMassType(MassType.INFINITE);
            anchorBody.setName("FixedAnchorBody");
            anchorBody.setVisible(false);
            simulation.world.addBody(anchorBody);

            gridSpacing = AppSettings.getSleepThreshold();
            AppSettings.setSleepThreshold(gridSpacing);
            sidePanel.setSimulation(simulation);
            applySimulation(simulation, false);
            resetTool();
        }

        setTitle(buildWindowTitle());
        refreshView();
        // property table pane reset
        this.propertyTable.setSelectedBody(null);
        System.gc();
        simulationOpener.setLoadingVisible(false);
        this.treeSplitPane.setVisible(true);
        this.statusBar.setVisible(true);

        AppSettings.fontName = "Dialog";
        AppSettings.fontSize = 15;
        AppSettings.fontStyle = Font.PLAIN;
        // component font
        AppSettings.labelFontName = "Dialog";
        AppSettings.titleFontSize = (int) (AppSettings.fontSize * 1.5);
        AppSettings.labelFontSize = 15;
        AppSettings.labelFontStyle = Font.PLAIN;
        this.currentFile = new File("");
        // removing recently opened files
        if (this.recentFileItems.size() > 0) {
            for (int i = 0; i < this.recentFileItems.size(); i++) {
                this.recentMenu.remove(this.recentFileItems.get(i));
            }
            this.recentFileItems.clear();
        }
        this.glCanvas.setPreferredSize(canvasSize);
        this.pack();
        this.revalidate();
        this.setExtendedState(0);
        this.setLocationRelativeTo(null);

    }

	/**
	 * Setup properties
	 * 
	 * @param p
	 */
	private void applyProperties(Properties p) {
		// load license information
		String lic1 = p.getProperty("lic-info1", null);
		Version.userName = null;
		Version.license = LicenseType.FREE;
		Version.verbose = Boolean.parseBoolean(p.getProperty("remind-expiry", "false"));
		Date today = new Date();
		Date prevDate = today;
		int prevCounter = 1;
		// load previous launch information
		
		
		if (lic1 != null && !lic1.isEmpty())
			try {
				Version.userName = SystemUtilities.decrypt(lic1);
				String lic2 = p.getProperty("lic-info2", null);
				if (lic2 != null && !lic2.isEmpty()) {
					String txt = SystemUtilities.decrypt(lic2);
					final String[] dat = txt.split(";");
					if (dat.length >= 3 && dat[1].equals(SystemUtilities.machineSerialNumber())) {
						Version.license = LicenseType.valueOf(dat[0]);
						Version.startTime = TextUtils.parseDate(dat[2]);
						if (dat.length >= 4)
							Version.licenseKey = dat[3];
					} else if (debugMode) 
						System.out.println("License key sees to be tempered!");
				}
				String prev = p.getProperty("prev_d", null);
				if (prev != null) {
					String prevInfo = SystemUtilities.decrypt(prev);
					String[] dat = prevInfo.split(";");
					prevDate = TextUtils.parseDate(dat[0]);
					prevCounter = Integer.parseInt(dat[1]);
				}
			}catch (Exception e) {
				if (debugMode) 
					System.out.println("License key not found !");
			}
		if (Version.license != LicenseType.DEVELOPER) {
			this.devMenuItem.setVisible(false);
			this.deleteMenuItem.setVisible(false);
			this.exportMenu.setVisible(false);
		}

        if (Version.license==LicenseType.FREE) {
            this.registerItem.setText(Messages.lookup("menu.help.register"));
            this.registerItem.setActionCommand("register");
        } else {
            this.registerItem.setText(Messages.lookup("menu.help.unregister"));
            this.registerItem.setActionCommand("un-register");
            if (prevDate.after(today)) {
                prevCounter++;
                Version.launchDate = today;
            } else {
                long diff = today.getTime()-prevDate.getTime();
                long d = diff / (24L*3600*1000);
                if (d > 0) {
                    prevCounter += d;
                    Version.launchDate = today;
                }
            }
            Version.launchCount = prevCounter;
            debugMode = Version.license==LicenseType.DEVELOPER;
        }

		// get frame bounds.
		int width = Integer.parseInt(p.getProperty("width", "850"));
		int height = Integer.parseInt(p.getProperty("height", "500"));

		int state = Integer.parseInt(p.getProperty("state", "0"));


		String treeview = p.getProperty("treeview", Boolean.TRUE.toString());
		treeSplitPane.setVisible(Boolean.parseBoolean(treeview));
		String statusbar = p.getProperty("statusbar", Boolean.TRUE.toString());
		statusBar.setVisible(Boolean.parseBoolean(statusbar));

		boolean showGrid = Boolean.parseBoolean(p.getProperty("grid", "false"));
		AppSettings.setShowHud(showGrid);
		String snapGrid = p.getProperty("snap-grid", "" + showGrid + "");

		AppSettings.setShowGraph(Boolean.parseBoolean(snapGrid));
		snapGrid = p.getProperty("scale", "true");
		AppSettings.setShowLegend(Boolean.parseBoolean(snapGrid));
	
		// restore font from config
		AppSettings.fontName = p.getProperty("fontname", (IS_MAC ? "ArialUnicodeMS" : "Dialog"));
		int fntSize = Math.max(6,Integer.parseInt(p.getProperty("fontsize", "15")));
		fontsPending = AppSettings.fontSize !=  fntSize;
		AppSettings.fontSize = fntSize;
		AppSettings.titleFontSize = (int) (fntSize * 1.5);
		AppSettings.fontStyle = Integer.parseInt(p.getProperty("fontstyle", "0"));

		// component font
		AppSettings.labelFontName = p.getProperty("fontname_gui", "Dialog");
		AppSettings.labelFontSize = Math.max(6,Integer.parseInt(p.getProperty("fontsize_gui", "15")));
		AppSettings.labelFontStyle = Integer.parseInt(p.getProperty("fontstyle_gui", "0"));
		
		if (fontsPending) 
			IconFont.updateFontSize();
		
		
		AppSettings.showWelcome = Boolean.parseBoolean(p.getProperty("naturalMouseScroll", "true"));
		AppSettings.paused = Boolean.parseBoolean(p.getProperty("runInBackground", "true"));
		AppSettings.debugMode = Boolean.parseBoolean(p.getProperty("dragRightButton", "true"));
		AppSettings.smoothing = Boolean.parseBoolean(p.getProperty("cameraDamping", "true"));
		AppSettings.zoomFactor = Double.parseDouble(p.getProperty("cameraDampingFactor", "0.9"));
		AppSettings.decayRate = Double.parseDouble(p.getProperty("cameraZoomFactor", "0.96"));
		AppSettings.setShowJoints(Boolean.parseBoolean(p.getProperty("verticalSync", "false")));
		AppSettings.inverseDecayRate = 1.0/AppSettings.decayRate;
		// restore last opened directory
		String lastPath = p.getProperty("last_opened_directory", "");
		if (!lastPath.isEmpty())
			currentFile = new File(lastPath);

		// restore recently opened files

		String recent = p.getProperty("recentFile0", "");
		int i = 0;
		while (!recent.isEmpty()) {
			addRecentFile(recent);
			i++;
			recent = p.getProperty("recentFile" + i, "");
		}

		// restore title
		this.setTitle(buildWindowTitle());

		// restore theme
		String darkTheme = p.getProperty("darktheme", "true");
		if (Boolean.parseBoolean(darkTheme)) {
			applyColorTheme(true);
		} else
			try {
				UIManager.setLookAndFeel(new FlatLightLaf());

				for (Window window : Window.getWindows()) {
					SwingUtilities.updateComponentTreeUI(window);
				}
				this.pack();
				UIDefaults defaults = UIManager.getDefaults();
				defaults.put("activeCaption", new ColorUIResource(java.awt.Color.gray));
				defaults.put("activeCaptionText", new ColorUIResource(java.awt.Color.white));
				JFrame.setDefaultLookAndFeelDecorated(true);
				JDialog.setDefaultLookAndFeelDecorated(true);

				propertyTable.updateUI();
				// refresh table to add the lines
				propertyTable.getTable().updateUI();
				// create popups again
				propertyTable.getTable().setShowGrid(true);
				createBodyPopup();
				createMainPopup();
				buildJointMenu();
				buildBodyMenu();
				applyColorTheme(false);
			} catch (UnsupportedLookAndFeelException ex) {
				ex.printStackTrace();
			}
		// restore toolbar layout
		refreshToolbar();
		// restore window state
		setExtendedState(state);
		width = Math.max(width, 300);
		height = Math.max(height, 240);
		if (width > 0 && height > 0) {
			System.out.println("W="+width+" h="+height);
			setSize(width, height);
			revalidate();
		}
		int toolbar = Integer.parseInt(p.getProperty("toolbar", "0"));
		if (toolbar >= 0)
			this.showToolbar(toolbar);
		try {
			ToolTipManager.sharedInstance().setDismissDelay(8000);
			LoggingSetup.configureFileLogging();
		} catch (IOException e) {
			e.printStackTrace();
		}
	
	}

	/**
	 * Save current configuration on disk
	 */
	public void saveConfig() {
		// write back the properties

		if (Version.license==LicenseType.FREE) {
			this.registerItem.setText(Messages.lookup("menu.help.register"));
			this.registerItem.setActionCommand("register");
		} else {
			this.registerItem.setText(Messages.lookup("menu.help.unregister"));
			this.registerItem.setActionCommand("un-register");
		}
		File configFile = new File("config.properties");
		FileWriter fw = null;
		try {
			Properties p = new Properties();
			p.setProperty("language", AppSettings.language);
			p.setProperty("state", Integer.toString(this.getExtendedState()));
			p.setProperty("width", Integer.toString(this.getWidth()));
			p.setProperty("height", Integer.toString(this.getHeight()));
			if (Version.license!=LicenseType.FREE) {
				String username = Version.userName;
				if (username!=null) {
					try {
						p.setProperty("lic-info1", SystemUtilities.encrypt(username));
						p.setProperty("lic-info2", SystemUtilities.encrypt(""+Version.license.name()+";"+SystemUtilities.machineSerialNumber()+";"+TextUtils.formatDate(Version.startTime)+";"+Version.licenseKey));
						p.setProperty("prev_d", SystemUtilities.encrypt(TextUtils.formatDate(Version.launchDate)+";"+Version.launchCount));
					} catch (Exception e) {
						LoggingSetup.logError(e);
					}
				}
			}
			debugMode = Version.license==LicenseType.DEVELOPER;
			
			if (Version.verbose)
				p.setProperty("remind-expiry", "true");
			for (Component c : this.lafMenu.getPopupMenu().getComponents()) {
				JMenuItem item = (JMenuItem) c;
				if (item.getIcon() != null) {
					p.setProperty("laf", item.getActionCommand().replace("laf+", ""));
					break;
				}

			}
			p.setProperty("darktheme", AppSettings.darkTheme+""); // save
																	// dark
																	// theme
																	// state
			for (int i = 0; i < this.modeButtons.length; i++) {
				if (this.modeButtons[i].isSelected())
					p.setProperty("toolbar", i + "");
			}

			p.setProperty("treeview", treeSplitPane.isVisible() + "");
			p.setProperty("statusbar", statusBar.isVisible() + "");
			if (this.currentFile != null)
				p.setProperty("last_opened_directory", this.currentFile.getAbsolutePath());
			p.setProperty("grid", AppSettings.isShowHud() + "");
			p.setProperty("snap-grid", AppSettings.isShowGraph() + "");
			p.setProperty("scale", AppSettings.isShowLegend() + "");
			p.setProperty("fontname", AppSettings.fontName + "");
			p.setProperty("fontstyle", AppSettings.fontStyle + "");
			p.setProperty("fontsize", AppSettings.fontSize + "");
			p.setProperty("fontname_gui", AppSettings.labelFontName + "");
			p.setProperty("fontstyle_gui", AppSettings.labelFontStyle + "");
			p.setProperty("fontsize_gui", AppSettings.labelFontSize + "");
			for (int i = 0; i < this.recentFileItems.size(); i++) {
				String menuName = this.recentFileItems.get(i).getActionCommand();
				menuName = menuName.substring(5);
				p.setProperty("recentFile" + i, menuName);
			}
			p.setProperty("naturalMouseScroll", AppSettings.showWelcome + "");
			p.setProperty("runInBackground", AppSettings.paused + "");
			p.setProperty("dragRightButton", AppSettings.debugMode + "");
			p.setProperty("cameraDamping", AppSettings.smoothing + "");
			p.setProperty("cameraDampingFactor", AppSettings.zoomFactor + "");
			p.setProperty("cameraZoomFactor", AppSettings.decayRate + "");
			p.setProperty("verticalSync", AppSettings.isShowJoints() + "");

			fw = new FileWriter(configFile);
			p.store(fw, "SimPHY Configuration [autogenerated, editing it may crash the app !]");
			fw.close();
		} catch (FileNotFoundException exp) {
			log.error("Could not find config.properties, so skipping save");
		} catch (IOException exp) {
			LoggingSetup.logError(exp);
		}
		this.setTitle(buildWindowTitle());

	}

	/**
	 * Create the default set of properties for our config file
	 * 
	 * @return
	 */
	static Properties createDefaultProperties() {
		Properties p = new Properties();
		p.setProperty("language", "");
		p.setProperty("state", "0");
		p.setProperty("width", "1000");
		p.setProperty("height", "600");
		// set default look and feel - use system laf by default
		p.setProperty("laf", UIManager.getSystemLookAndFeelClassName());
		for (int i = 0; i < 5; i++) {
			p.setProperty("toolbar" + i, "true");
			p.setProperty("toolbarpos" + i, BorderLayout.NORTH);
		}
		p.setProperty("treeview", "true");
		p.setProperty("statusbar", "true");
		p.setProperty("grid", "false");
		p.setProperty("scale", "true");
		Font f = new JLabel().getFont();
		p.setProperty("fontname", f.getName());
		p.setProperty("fontstyle", "0");
		p.setProperty("fontsize", f.getSize() + "");
		return p;
	}

	/**
	 * Adds a particle system with specified liquid properties
	 *
	 */
	public void addParticles(String liquid, SimphyBody userBody) {
		SimphyBody body = this.selectedBody;
		if (userBody != null)
			body = userBody;
		if (body == null)
			return;
		int flags = 0;
		ParticleSystem psys = simulation.world.getParticleSystemList();
		if (psys == null) {
			psys = simulation.world.createParticleSystem(null);
		}
		ParticleEmitter emitter = null;
		int type = 0;
		if ("liquify_emitter".equals(liquid)) {
			emitter = psys.createParticleEmitter(body);
		} else if ("liquify_water".equals(liquid)) {
			flags = 256;
			type = 0;
		} else if ("liquify_powder".equals(liquid)) {
			flags = 2112;
			type = 0;
		} else if ("liquify_temperature".equals(liquid)) {
			flags = 256;
			type = 0;
		} else if ("liquify_elastic".equals(liquid)) {
			flags = 8208;
			type = 1;
		} else if ("liquify_solid".equals(liquid)) {
			flags = 8192;
			type = 3;
		} else if ("liquify_wall".equals(liquid)) {
			psys.setParticleRadius(0.05f);
			flags = 1028;
			type = 3;

		} else
			return; // unknown effect specified
		if (emitter == null) {
			emitter = psys.createParticleGroup(body, flags, type);
			body.setSensor(true);
			body.setVisible(false);
			body.setMassType(MassType.INFINITE);
			body.setTouchable(false);
			markJointsRemoved(body.getJoints());
			sidePanel.refreshBody(body);
			emitter.setEnabled(true);
			if (simulationPaused)
				emitter.step(0.0); // update the new particles right away
		} else
			body.setFilter(new CategoryFilter(2L, -3L));

		emitter.setEnabled(true);
		sidePanel.addEmitter(emitter);
	}

	/**
	 * Dispatches a numeric action code for a body at a world point. The body may be null, and
	 * codes not listed here do nothing.
	 */
	private void handleAction(SimphyBody body, int action, Vector2 point) {
		if (debugMode)
			System.out.println("action=" + action + "performed on Body " + body);
		switch (action) {
			case 0: //select a body
			{
				if (body == null)
					return;

				//select its COM if exists, else itself.
				SimphyBody comBody = simulation.findComBody(body);
				if (comBody != null)
					body = comBody;

				selectBody(body);

				break;
			}
			case 1: //attach the camera to a body, or to the ground when body is null
			{
				// Tracers are cleared before and after the frame change, so no trace mixes points
				// from the old and new reference frames.
				simulation.resetAllTracers();
				if (cameraBody != null)
				{
					camera.setOffset(point.getNegative());
				}
				//reattach with new body
				cameraBody = body;
				camera.setCameraBody(cameraBody); //new value for the camera body
				
				AppSettings.setSelectedBody(body);

				// mouse position is stored in the local frame of the new camera body
				if (body != null)
				{
					// With the minimap shown, this is the body's local center. Otherwise it is the
					// clicked point in the body's local frame.
					mousePosition = AppSettings.showMinimap ? cameraBody.getLocalCenter() : 
						(body != null) ? cameraBody.getLocalPoint(point) : point;

					AppSettings.showNormals = AppSettings.showRulers;
                    simulation.getCamera().toOrigin();
				}
				
				String target = (cameraBody == null) ? "ground" : 
					"COM of " + cameraBody.getName();
				statusBar.showMessage("Simulation is running in frame of " + target);
				NotificationManager.getInstance().info(SimphyFrame.instance, "Camera Target Changed", "Simulation is running in frame of " + target).setVisible(true);
				
				simulation.resetAllTracers();

				break;
			}
			case 2: //show a graph of the body
			{
				if (body != null && simulation.findComBody(body) != null)
					body = simulation.findComBody(body);
				// This is assigned even when body is null, which clears the previous graph body.
				graphBody = body;
				if (body != null)
        		{
        			GuiManager.addGraphWidget(graphBody);  //add a graph
    				propertyTable.setSelectedBody(body);
        		}
				break;
			}
			case 3: //toggle the free body diagram
			{
				if (body != null && simulation.findComBody(body) != null)
					body = simulation.findComBody(body);

				if(body != null)
				{
					// Toggling the diagram also wakes the body.
					body.setAsleep(false);
					body.setFbdDrawn(!body.isFbdDrawn());
					propertyTable.setSelectedBody(body);
				}
				break;
			}
			case 20: //attach a tracer to the body, at its center when the point is near it
			{
				if (body != null)
				{
					Vector2 worldPanPoint;
					// The snapped point is only used to test nearness to the center. Otherwise the
					// raw point is kept.
					Vector2 gridSnapAttempt = snapToGrid(point);
					if (isNear(gridSnapAttempt, body.getWorldCenter())) {
						worldPanPoint = body.getWorldCenter();
					}
					else {
						worldPanPoint = point;
					}

					// The color is set on the shared static template, so it carries over to later
					// copies. A null swatch keeps the last color.
					if(backgroundColorButton != null) {
						Color fillColor = Color.fromAWTColor(backgroundColorButton.getColor());
						tracer.setColor(fillColor);
					}
					// The point is stored in body-local coordinates so the tracer moves with the
					// body.
					Tracer t = tracer.createCopy(body, body.getLocalPoint(worldPanPoint));
					simulation.addTracer(body, t);
				}
				break;
			}
			case 25:
			{
				// This ignores the body and places the joint at the clicked point.
				createJointAt(simulation.getWorld(), point, 1);
				break;
			}
		}
	}

    /**
     * Builds a body from press point startPoint and current point endPoint for tool code mode, or
     * returns null when the drag is too short or no shape results. endPoint, and for modes 35 and
     * up startPoint too, may be changed in place.
     */
    private SimphyBody createBody(Vector2 startPoint, Vector2 endPoint, int mode) {
        // A drag within handleScale of level or plumb is squared up by writing into the caller's
        // endPoint, e.g. startPoint (0,0) and endPoint (2,0.05) give endPoint (2,0).
        if (abs(startPoint.y - endPoint.y) < handleScale) {
            endPoint.y = startPoint.y;
        }
        if (abs(startPoint.x - endPoint.x) < handleScale) {
            endPoint.x = startPoint.x;
        }

        Vector2 p, point;
        Convex c = null;
        // modes from 35 on work with the raw points, the others snap to the grid
        p = mode >= 35 ? startPoint : snapToGrid(startPoint);
        point = mode >= 35 ? endPoint : snapToGrid(endPoint);
        Vector2 centre;
        // A snapped drag shorter than handleScale makes no body, so a plain click never yields a
        // zero-sized shape.
        if (mode < 35 && p.distance(point) < handleScale) {
            return null;
        }

        if (gestureListener.isCtrlDown() && mode > 0) {
            switch (mode) {
                case 23:
                    p = Vectors.interpolate(p, point, -0.5);
                    break;
                default:
                    p = Vectors.interpolate(p, point, -0.5);
            }
        }
        centre = p.sum(point).multiply(0.5);
        double w = abs(point.x - p.x);
        double h = abs(point.y - p.y);
        SimphyBody body = new SimphyBody();
        statusText = "";
        double radius;

        switch (mode) {
            case -1:
            case 0: //draw ruler
            case 6: //draw block
                Vector2 diag = p.difference(point);
                // A zero width or height cannot form a rectangle, so no body is made.
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                c = Geometry.createRectangle(abs(diag.x), abs(diag.y));
                BodyFixture f = new BodyFixture(c);
                f.setFriction(0.4);
                f.setRestitution(0.4);
                f.setUserData("Rectangle");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName(mode == 6 ? "Block" : "Ruler");
                // The shape is built around the origin and the body is moved to the drag midpoint.
                body.translate(((p.sum(point)).multiply(0.5)));
                Rectangle r = (Rectangle) c;
                if (mode != 0) {
                    statusText =
                            ("W=" + MathUtils.roundOffTo2DecPlaces(r.getWidth()) + "m, H="
                                    + MathUtils.roundOffTo2DecPlaces(r.getHeight()) + "m");
                }
                break;
            case 4: //draw disc
                // The drag is a diameter here: (0,0) to (3,4) gives radius 2.5 centred at (1.5,2).
                radius = p.distance(point) / 2;
                c = Geometry.createCircle(radius);
                f = new BodyFixture(c);
                f.setRestitution(0.5);
                f.setFriction(0.5);
                f.setUserData("Disc");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName((mode == 4) ? "Disc" : "Protractor");
                body.translate(centre);
                statusText = Messages.lookup("statusbar.radius") +
                        MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m";
                break;
            case 5: //draw ring
                radius = p.distance(point) / 2;
                c = GeometryUtil.createRing(radius);
                f = new BodyFixture(c);
                f.setDensity(0.5);
                f.setRestitution(0.5);
                f.setFriction(0.5);
                f.setUserData("Ring");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Ring");
                body.translate(centre);
                statusText = Messages.lookup("statusbar.radius") +
                        (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                break;
            case 7: //draw rod
                diag = p.difference(point);
                // The segment is built in world coordinates and shifted so its midpoint is the
                // local origin, then the body is moved back; p (1,1) and point (3,1) give a body
                // at (2,1) with ends at (−1,0) and (1,0).
                c = Geometry.createSegment(p, point);
                Vector2 midpoint = p.sum(point).multiply(0.5);
                c.translate(midpoint.getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Segment");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Rod");
                statusText = "L=" + MathUtils.roundOffTo2DecPlaces(diag.getMagnitude()) + "m";
                body.translate(midpoint);
                break;
            case 8: //draw fixed disc
                // A drag whose length is under 10 after camera scaling makes a disc spinning at a
                // fixed 2 rad/s, anything larger a gear across the drag.
                radius = p.distance(point);
                Vector2 quarter = Vectors.midPoint(p, point);
                if ((radius * camera.getScale() < 10)) {
                    c = Geometry.createCircle(radius);
                    f = new BodyFixture(c);
                    f.setFriction(1.0);
                    f.setRestitution(0.50);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setAngularVelocity(2);
                    body.setAsleep(false);
                    body.setMassData(MassType.INFINITE);
                    body.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
                    body.setName("Disc");
                    body.translate(quarter.sum(point).multiply(0.5));
                    break;
                }
                body = GearBodyFactory.createGearBody(quarter, point);
                if (body == null) {
                    return null;
                }
                // The gear body keeps its own fixtures; c is set only so the final null check does
                // not discard it.
                c = Geometry.createCircle(radius);
                body.setActive(true);
                if (GearBodyFactory.circular) {
                    body.translate(quarter);
                } else {
                    body.translate(quarter.sum(point).multiply(0.5));
                }

                break;
            case 9: //draw Plane
                // The cast requires the world bounds to be ConvexBounds; a plane that clips to
                // nothing leaves c null and no body is made.
                AABB aabb = ((ConvexBounds) simulation.getWorld().getBounds())
                        .getBounds().createAABB();
                c = ShapeBodies.clipPolygon(new Rectangle(aabb.getWidth(), aabb.getHeight()), point,
                        p);
                if (c == null) {
                    break;
                }
                body = new PlaneBody(point, p, c);
                body.setName("Plane");
                Vector2 dp = (point.difference(p));
                double theta =
                        new Vector2(1.0, 0.0).getAngleBetween(dp);
                // A leftward plane has an angle of PI and is shown as 0° with slope 0.
                if (abs(theta) >= PI) {
                    theta = 0;
                }
                double slope = MathUtils.roundOffToPreferredSigFigures(tan(theta));
                // At 90° the tangent is huge but finite, so the slope is shown as infinity
                // instead.
                if ((MathUtils.roundOffTo2DecPlaces(Math.toDegrees(abs(theta))) == 90)) {
                    slope = Double.POSITIVE_INFINITY;
                }
                statusText = Messages.lookup("statusbar.angle") + " "
                        + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(abs(theta)))
                        + SymbolUtils.DEGREE_STRING + ", "
                        + Messages.lookup("statusbar.slope") + " " + slope;
                break;
            case 24: //draw oval
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                // When width and height differ by less than gridSpacing a disc is made; 0.707 ×
                // diagonal / 2 is half the side of a square drag, so 2 × 2 gives a radius of about
                // 1.0.
                if (abs(abs(diag.x) - abs(diag.y)) < gridSpacing) {
                    c = Geometry.createCircle((0.707 * p.distance(point)) / 2);
                    f = new BodyFixture(c);
                    f.setRestitution(0.5);
                    f.setFriction(0.5);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setMassData(MassType.NORMAL);
                    body.setName("Disc");
                    body.translate((p.sum(point)).multiply(0.5));
                    statusText = Messages.lookup("statusbar.radius") +
                            (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                    break;
                }
                c = Geometry.createEllipse(abs(diag.x), abs(diag.y));
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Ellipse");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Oval");
                body.translate((p.sum(point)).multiply(0.5));
                Ellipse ellipse = (Ellipse) c;
                statusText = "W=" + MathUtils.roundOffTo2DecPlaces(ellipse.getWidth()) + "m, H="
                        + MathUtils.roundOffTo2DecPlaces(ellipse.getHeight()) +
                        "m";
                break;
            case 29:
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                if (diag.y > 0) {
                    c = Geometry.createRightTriangle(abs(diag.x), abs(diag.y), (diag.x > 0));
                } else {
                    c = Geometry.createRightTriangle(abs(diag.x), abs(diag.y), diag.x < 0);
                }
                f = new BodyFixture(c);
                f.setFriction(0.2);
                f.setRestitution(0.0);
                f.setUserData("Triangle");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Triangle");
                if (diag.y > 0) {
                    // These weights place the body at the triangle's centroid, a third of each leg
                    // from the right-angle corner, which sits at (p.x, point.y) when the press is
                    // above the release and at (point.x, p.y) otherwise.
                    body.translate(p.x * 0.67 + point.x * 0.33,
                            p.y * 0.33 + point.y * 0.67);
                } else {
                    body.translate(p.x * 0.33 + point.x * 0.67,
                            p.y * 0.67 + point.y * 0.33);
                }
                aabb = c.createAABB();
                statusText = ("L=" + MathUtils.roundOffTo2DecPlaces(aabb.getWidth()) + "m, " +
                        "H=" + MathUtils.roundOffTo2DecPlaces(aabb.getHeight()) + "m");
                break;
            case 28:
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                double width = abs(diag.x);
                // The height is doubled from the drag; the parabola is recentred first so its
                // vertex is relative to the body origin before placing it against p.
                double height = 2 * abs(diag.y);
                c = GeometryUtil.createParabola(width, height);
                c.translate(c.getCenter().getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.2);
                f.setRestitution(0.0);
                f.setUserData("Parabola");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Parabola");
                if (diag.x > 0) {
                    body.rotate(PI);
                    body.translate(p.sum(((Parabola) c).getVertex()));
                } else {
                    body.translate(p.difference(((Parabola) c).getVertex()));
                }
                statusText = "W=" + MathUtils.roundOffTo2DecPlaces(((Parabola) c).getWidth()) + "m, " +
                        "H=" + MathUtils.roundOffTo2DecPlaces(((Parabola) c).getHeight()) + "m";
                break;
            case 23: //draw slice
                double angle = abs(point.difference(p).getAngleBetween(
                        new Vector2(1.0, 0.0)));
                // The sweep is kept between 0.1 and PI − 0.1 so the slice never shrinks to
                // nothing. Past PI/2 the complementary sweep is built and turned by PI; an angle
                // of 2.0 rad gives 2π − 4 ≈ 2.28 rad.
                if (angle < 0.1) {
                    angle = 0.1;
                }
                if (angle <= (PI / 2)) {
                    c = Geometry.createSlice(p.distance(point), 2 * angle);
                } else {
                    if (angle > (PI - 0.1)) {
                        angle = PI - 0.1; //to prevent size reduction to zero
                    }
                    c = Geometry.createSlice(p.distance(point), (2 * PI) - (2 * angle));
                }
                c.translate(c.getCenter().getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.5);
                f.setRestitution(0.5);
                f.setUserData("Pie");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Slice");
                if (angle > PI / 2) {
                    // Rotating about (0,0) while the body is still at the origin turns it about
                    // its own origin; doing this after the translate would swing it around the
                    // world origin.
                    body.rotate(PI, 0.0, 0.0);
                    body.translate(p.sum(((Slice) c).getCircleCenter()));
                } else {
                    body.translate(p.difference(((Slice) c).getCircleCenter()));
                }
                statusText = (Messages.lookup("statusbar.radius") +
                        MathUtils.roundOffTo2DecPlaces(c.getRadius())) + "m, "
                        + "Theta="
                        + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(angle)) + "\u00B0";
                break;
            case 30: //draw capsule
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                if (abs(abs(diag.x) - abs(diag.y)) < gridSpacing) {
                    c = Geometry.createCircle((0.707 * p.distance(point)) / 2);
                    f = new BodyFixture(c);
                    f.setRestitution(0.5);
                    f.setFriction(0.5);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setMassData(MassType.NORMAL);
                    body.setName("Disc");
                    body.translate((p.sum(point)).multiply(0.5));
                    statusText = Messages.lookup("statusbar.radius") +
                            (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                    break;
                }
                c = Geometry.createCapsule(abs(diag.x), abs(diag.y));
                // Taller than wide: the capsule is built horizontal, turned upright, and the body
                // turned back.
                if (abs(diag.x) < abs(diag.y)) {
                    c.rotate(PI / 2);
                }
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Capsule");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Capsule");
                if (abs(diag.x) < abs(diag.y)) {
                    body.rotate(-PI / 2);
                }
                body.translate((p.sum(point)).multiply(0.5));
                Capsule capsule = (Capsule) c;
                if (mode != 0) {
                    statusText = ("L=" + MathUtils.roundOffTo2DecPlaces(capsule.getLength()) + "m, " +
                            "R=" + MathUtils.roundOffTo2DecPlaces(capsule.getRadius()) + "m");
                }
                break;
            case 32:
                previewSegmentCut(p, point, gestureListener.isReleased(1));
                break;
            case 35: //measure angle
                if (MathUtils.approxEqual(startPoint, endPoint)) {
                    return null;
                }
                // For modes from 35 on, point is the same object as endPoint, so moving endPoint
                // onto the centre of the body under the mouse moves point as well.
                if (bodyUnderMouse != null && endPoint.distance(bodyUnderMouse.getWorldCenter()) < handleScale) {
                    endPoint.set(bodyUnderMouse.getWorldCenter());
                }
                Convex line = Geometry.createSegment(new Vector2(), point.difference(p));
                double arcAngle = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                double length = point.distance(p);
                Segment baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(0.6, 0.0));
                // arc marker between the drawn line and the horizontal, in whichever quadrant it lies
                if (arcAngle <= PI / 2 && arcAngle > 0.0) {
                    c = Geometry.createSlice(0.3, arcAngle);
                    c.rotate(arcAngle / 2);
                } else if (arcAngle >= PI / 2 && arcAngle < PI) {
                    c = Geometry.createSlice(0.3, PI - arcAngle);
                    c.rotate(PI / 2 + arcAngle / 2);
                    arcAngle = PI - arcAngle;
                    baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(-0.6, 0.0));
                } else if (arcAngle < 0.0 && arcAngle >= -PI / 2) {
                    c = Geometry.createSlice(0.3, -arcAngle);
                    c.rotate(arcAngle / 2);
                    arcAngle = -arcAngle;
                } else if (arcAngle > -PI && arcAngle <= -PI / 2) {
                    c = Geometry.createSlice(0.3, PI + arcAngle);
                    c.rotate(-PI / 2 + arcAngle / 2);
                    arcAngle += PI;
                    baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(-0.6, 0.0));
                }
                body.addFixture(new BodyFixture(line));
                // A line lying on the horizontal needs no base line.
                if (arcAngle != 0.0 && arcAngle != PI) {
                    body.addFixture(new BodyFixture(baseLine));
                }
                // The 0.3-radius arc is drawn only when the line is longer than the arc.
                if (c != null && length > 0.3f) {
                    body.addFixture(new BodyFixture(c));
                }
                // c becomes the line so the body survives the final null check even without an
                // arc.
                c = line;
                body.setOpacity(40);
                body.setName("Angle_Measure");
                body.translate(p);
                if (abs(arcAngle) > PI) {
                    arcAngle = 0;
                }
                statusText = MathUtils.roundOffTo2DecPlaces(point.distance(p)) + Messages.lookup("unit.length")
                        + ", " + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(arcAngle)) + "\u00B0";
                statusBar.showMessage(statusText);
                break;
            case 36: //select body and change angle only
                if (MathUtils.approxEqual(p, point)) {
                    return null;
                }
                double angle3 = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                // Selection centre and angle are set even when no body is found; with a body they
                // are set again from the possibly snapped centre.
                AppSettings.selectionCenter = p;
                AppSettings.selectionAngle = angle3;
                org.dornenor.simphy.dynamics.SimphyBody selectedBody = findTouchableBodyAt(simulation.world, p);
                if (AppSettings.getSelectedBody() != selectedBody) {
                    AppSettings.setSelectedBody(selectedBody);
                }
                if (selectedBody != null) {
                    if (isNear(p, selectedBody.getWorldCenter())) {
                        // p is the caller's startPoint here, so snapping it to the body centre
                        // changes the caller's vector.
                        p.set(selectedBody.getWorldCenter());
                    }
                    AppSettings.selectionCenter = p;
                    AppSettings.selectionAngle = angle3;
                    mousePosition = selectedBody.getLocalPoint(p);
                    // Keeps the drawn angle relative to the body's current rotation; a 30° line on
                    // a body turned 10° gives 20°.
                    AppSettings.selectionOffset =
                            AppSettings.selectionAngle -
                                    selectedBody.getTransform().getRotationAngle();
                }
                this.statusText = MathUtils.roundOffTo2DecPlaces(Math.toDegrees(angle3)) + "\u00B0";
                angleSpinner.setValue((double) Math.round(Math.toDegrees(angle3)));
                statusBar.showMessage("Origin at " + MathUtils.createRoundOffVector(p).toString() +
                        " & Inclination = " + this.statusText);
                break;
            case 37: //set gravity
                if (MathUtils.approxEqual(p, point)) {
                    return null;
                }
                Vector2 g = p.to(point);
                // Drag length is divided by the minimum speed setting; a 2 m drag with a setting
                // of 0.2 gives 10 m/s².
                g.multiply(1.0 / org.dornenor.simphy.AppSettings.getMinimumSpeed());
                forceArrow = new SimphyForce(null, g, p);
                // c stays null, so gravity changes but no body is returned; the zoom and pan modes
                // below likewise act on the camera and return null.
                simulation.world.setGravity(g);
                org.dornenor.simphy.AppSettings.gravity = g;
                double theta2 = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                statusText = "";
                statusBar.showMessage("Gravity set to "
                        + MathUtils.toVectorNotation(AppSettings.gravity, " m/s\u00B2"));
                break;
            case 38: //zoom by dragging
                if (MathUtils.approxEqual(p, point)) {
                    return null;
                }
                Vector2 mid = p.sum(point).multiply(0.5);
                // The -1 sentinel means no drag has started; the scale and mouse position from the
                // first event are kept, so zoom follows the whole drag instead of compounding on
                // each event.
                if (baseZoom == -1) {
                    baseZoom = camera.getScale();
                }
                diag = new Vector2(gestureListener.getPosition().x,
                        gestureListener.getPosition().y);
                if (lastMousePosition == null) {
                    lastMousePosition = diag;
                }
                diag = lastMousePosition.to(diag);
                // Zoom is 1.05 to the power of (dx − dy) / 10 pixels moved since the drag began;
                // moving 100 pixels right zooms by 1.05^10 ≈ 1.63.
                camera.zoomToAboutPoint(
                        baseZoom * Math.pow(1.05, ((double) (diag.x - diag.y)) /
                                (10)),
                        p.difference(screenToWorld(new Vector2(canvasSize.width / 2,
                                canvasSize.height / 2))));
                break;
            case 39: //pan by dragging
                if (MathUtils.approxEqual(p, point)) {
                    return null;
                }
                diag = p.to(point);
                if (lastMousePosition == null) {
                    // The offset at the start of the drag is kept; each event resets the camera
                    // and applies that offset plus the total drag, so panning does not accumulate.
                    lastMousePosition = camera.getOffset().copy();
                }
                camera.toOrigin();
                camera.translate(diag.sum(lastMousePosition));
                break;
            default:
                c = null;
        }
        if (c == null) {
            return null;
        }

        // Drawn bodies start with no damping whatever the defaults are.
        body.setLinearDamping(0);
        body.setAngularDamping(0);

        // One z-order above the last body so the new body draws on top; in an empty world the
        // default is kept.
        int n = simulation.getWorld().getBodyCount();
        if (n > 0) {
            body.setzOrder(((SimphyBody) simulation.getWorld().getBody(n - 1)).getzOrder() + 1);
        }
        if (mode == 0) {
            body.setOutlineColor(Color.RED);
            body.setFillColor(Color.fromInts(255, 0, 0, 100));
            body.setOpacity(30);
            statusText = "";
        } else if (mode == -1) {
            body.setOutlineColor(Color.BLUE.brighter());
            body.setFillColor(Color.fromInts(21, 183, 255, 255));
            body.setOpacity(20);
            statusText = "";
        } else if (mode <= 35) {
            // While simulating, the preview is filled with newBodyColor and outlined slightly
            // brighter or darker to suit the theme; opacity is capped at 75.
            body.setFillColor(!AppSettings.isSimulating() ? AppSettings.getVelocityColor() : newBodyColor);
            body.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getForceColor()
                    : AppSettings.darkTheme ? newBodyColor.brighter() : newBodyColor.darker());
            body.setOpacity(Math.min(75, AppSettings.maxTrailLength));
        }

        return body;

    }

	private SimphyBody createShapeBody(Vector2[] vertices) {
		int zorder=0;
		// New bodies go one zOrder above the last body in the world, so they draw on top; every
		// world body must be a SimphyBody.
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		switch (vertices.length) {
		case 0 :
		case 1 : return null;//not yet defined
		case 2 : {
			Vector2 delta=vertices[1].difference(vertices[0]);
			Convex cx=Geometry.createSegment(vertices[0], vertices[1]);
			// The segment is built around the origin and the body moved to the midpoint, e.g.
			// (0,0),(4,2) gives centre (2,1).
			Vector2 center=vertices[0].sum(vertices[1]).multiply(0.5);
			cx.translate(center.getNegative());
			BodyFixture bfx=new BodyFixture(cx);
			bfx.setFriction(0);
			bfx.setRestitution(0);
			bfx.setUserData("Segment");
			draftBody=new SimphyBody();
			draftBody.addFixture(bfx);
			// While simulating, the body is filled with newBodyColor and outlined
			// slightly brighter or darker to suit the theme.
			draftBody.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
			draftBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?newBodyColor.brighter():newBodyColor.darker()):AppSettings.getForceColor());
			draftBody.setMassData(MassType.NORMAL);
			draftBody.setName("Rod");
			draftBody.translate(center);
			draftBody.setzOrder(zorder);
			return draftBody;
		}
		case 3 : {
			try {
				// Cleansing can drop duplicate or collinear points; with fewer than 3 left the
				// call recurses and yields a rod or null.
				vertices=Geometry.cleanse(vertices);
				if(vertices.length<3){
					return createShapeBody(vertices);//now not count as triangle
				}
				// dyn4j polygons need counter-clockwise winding; swapping two points reverses a
				// clockwise triangle.
				if(Geometry.getWinding(vertices)<0){
					Vector2 tmp=vertices[0];
					vertices[0]=vertices[1];
					vertices[1]=tmp;
				}
				Convex cx=Geometry.createPolygon(vertices);
				Vector2 center=cx.getCenter().copy();
				cx.translate(center.getNegative());
				BodyFixture bfx=new BodyFixture(cx);
				bfx.setUserData("Polygon");
				draftBody=new SimphyBody();
				draftBody.addFixture(bfx);
				draftBody.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
				draftBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?newBodyColor.brighter():newBodyColor.darker()):AppSettings.getForceColor());
				draftBody.translate(center);
				draftBody.setzOrder(zorder);

				return draftBody;
			} catch (Exception e) {//catch any exception in creation of a fixture from vectors
				log.error("Error in creating Poly"+vertices.toString(), e);
			}
			return null;
		}
		default : { // Use Area Based operations
			draftBody=ShapeBodies.toBody(vertices,true);
			if(draftBody==null)
				return null;
			draftBody.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
			draftBody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?newBodyColor.brighter():newBodyColor.darker()):AppSettings.getForceColor());
			draftBody.setzOrder(zorder);

			return draftBody;
		}
		}
	}

	public SimphyBody createStrokeBody(Vector2[] vertices) {
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		SimphyBody sb=null;//the final resulting body
		if(curveCheckBox.isSelected()&&(activeTool==26)) {
			if(vertices.length==0||vertices.length==1){
				//single point ignore
				return null;
			}else if(vertices.length==2){
				//single line add a segment
				Vector2 delta=vertices[1].difference(vertices[0]);
				Convex cx=Geometry.createSegment(vertices[0], vertices[1]);
				Vector2 center=vertices[0].sum(vertices[1]).multiply(0.5);
				cx.translate(center.getNegative());
				BodyFixture bfx=new BodyFixture(cx);
				bfx.setFriction(0);
				bfx.setRestitution(0);
				bfx.setUserData("Segment");
				SimphyBody sbody=new SimphyBody();
				sbody.addFixture(bfx);
				sbody.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
				sbody.setOutlineColor(AppSettings.isSimulating()?(AppSettings.darkTheme?newBodyColor.brighter():newBodyColor.darker()):AppSettings.getForceColor());
				sbody.setMassData(MassType.NORMAL);
				sbody.setName("Rod");
				sbody.translate(center);
				return sbody;
			}
			//create a link for each two vectors
			sb=new SimphyBody();
			sb.setName("CurveBody");
			List linksVect;
			if(smoothCurveCheck!=null&&smoothCurveCheck.isSelected()){
				// Links are built from the curvePoints field, not from vertices.
				linksVect=(List<Link>) GeometryUtil.createSplineLinks(curvePoints);
			}else{
				linksVect=(List<Link>) Geometry.createLinks(curvePoints, false);
			}
			for(Object o:linksVect){
				Link lnk=(Link)o;
				BodyFixture bfx=new BodyFixture(lnk);
				sb.addFixture(bfx);
				bfx.setUserData("Edge");
			}
			sb.setMassData(MassType.NORMAL);
			Vector2 center=sb.getWorldCenter().getNegative();
			for(Object o:linksVect){
			}
		}else if(activeTool==26){//fill area mode
			//cleanse vectors
			Vector2[] cleans=Geometry.cleanse(vertices);
			// The freehand stroke is widened by half the cursor step on each side before being cut
			// into triangles.
			List<Vector2> outline=StrokedGeom.getStrokeGeometry(cleans, (float)(AppSettings.cursorStep/2.0));
			Vector2[] ostroke=outline.toArray(new Vector2[0]);
			if(ostroke==null||ostroke.length==0)
				return null;
			sb=new SimphyBody();
			sb.setName("FreeHandBody");
			// Outline points are taken three at a time; j<length-2 keeps j+2 in range, so with 7
			// points triangles start at 0 and 3 and the last point is left over.
			for(int j=0;j<ostroke.length-2;j+=3){
				Vector2[] tri=Geometry.cleanse(ostroke[j], ostroke[j+1], ostroke[j+2]);
				// Triangles that collapse when cleansed are skipped.
				if(tri.length!=3)
					continue;
				Triangle tr=new Triangle(tri[0], tri[1], tri[2]);
				BodyFixture bfx=new BodyFixture(tr);
				sb.addFixture(bfx);
			}
			sb.setMassData(MassType.NORMAL);
		}
		// sb stays null unless activeTool is 26.
		if(sb==null){
			return null;
		}
		sb.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
		sb.setOutlineColor(AppSettings.isSimulating()?newBodyColor.darker():AppSettings.getForceColor());
		sb.setzOrder(zorder);
		return sb;
	}

	private SimphyBody createTextBody(Vector2 position, String txt) {
		// Blank or null text creates no body.
		if(txt==null||txt.trim().isEmpty()){
			return null;
		}
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		String fName=(String) fontCombo.getModel().getSelectedItem();
		int fWeight=0;
		if(boldToggle.isSelected()){
			// Style flags are ORed, so bold plus italic gives Font.BOLD|Font.ITALIC.
			fWeight|=Font.BOLD;
		}
		if(italicToggle.isSelected()){
			fWeight|=Font.ITALIC;
		}
		int fSize=((Number)fontSizeSpinner.getValue()).intValue();
		// Scales 10 font units to 1 world unit and flips y, since Java2D y grows downward; size 20
		// text ends up about 2 units tall.
		AffineTransform atx=AffineTransform.getScaleInstance(0.1, -0.1);
		Font font=new Font(fName, fWeight, fSize);
		String ss = txt.trim();
		FontMetrics metrics = getFontMetrics(font);
		FontRenderContext frc = metrics.getFontRenderContext();
		GlyphVector v = font.createGlyphVector(frc, ss);
		Shape outline = v.getOutline();
		//as text shape could have its own internal coord,we need to move text to position later
		SimphyBody sb=AreaBodyConverter.createBody(atx.createTransformedShape(outline),true);
		if(sb==null||sb.getFixtureCount()<=0){
			return null;
		}
		sb.setName("Text:"+textField.getText());
		sb.translate(position);//Align the text to drawn vector
		sb.setFillColor(AppSettings.isSimulating()?newBodyColor:AppSettings.getVelocityColor());
		sb.setOutlineColor(AppSettings.isSimulating()?newBodyColor.darker():AppSettings.getForceColor());
		sb.setzOrder(zorder);
		return sb;
	}

	private boolean combineBodiesAt(World w, Vector2 location, boolean actual) {
		int zorder=0;
		int i=simulation.getWorld().getBodyCount();
		if(i>0){
			zorder=((SimphyBody)simulation.getWorld().getBody(i-1)).getzOrder()+1;
		}
		draftBody=null;//to cleanse previous
		int bCount=w.getBodyCount();
		// Combining needs at least two bodies in the world.
		if(bCount<=1){
			return false;
		}
		SimphyBody top=null;
		SimphyBody bottom=null;
		int count=0;
		// Scans from the last body backwards and keeps the first two visible bodies under the
		// point; top is the first one found.
		for(int j=bCount-1;j>=0;j--) {
			SimphyBody sb=(SimphyBody) w.getBody(j);
			if(sb==null||!sb.isVisible()){
				continue;
			}
			if(bodyContainsPoint(sb, location)){
				if(count==0){
					top=sb;
					count++;
				}else if(count==1){
					bottom=sb;
					count++;
					break;
				}
			}
		}
		if(count<=1){
			return false;
		}
		Area a1=AreaBodyConverter.bodyToArea(top);
		if(a1==null){
			return false;
		}
		Area a2=AreaBodyConverter.bodyToArea(bottom);
		if(a2==null){
			return false;
		}

		if(a1.isEmpty()||a2.isEmpty()){
			return false;
		}
		// Perform CAG operation
		if(cagOperation==2){
			//call special intersect
			draftBody=AreaBodyConverter.intersectBody(bottom,a1);
		}else{
			// Make top the body with the higher zOrder before combining; the result takes top's
			// zOrder and bottom's colours.
			if(top.getzOrder()<bottom.getzOrder()){
				SimphyBody tmp;
				tmp=top;
				top=bottom;
				bottom=tmp;
			}
			draftBody=AreaBodyConverter.combineBodies(top,bottom,a1,a2,cagOperation);
		}
		if(draftBody==null){
			return false;
		}
		draftBody.setFillColor(bottom.getFillColor());
		draftBody.setOutlineColor(bottom.getOutlineColor());
		// With actual false this is only a preview: draftBody holds the result but the world is
		// not changed.
		if(actual) {
			draftBody.setName("CAG["+cagOperation+"]");
			draftBody.setMassData(MassType.NORMAL);
			draftBody.setOpacity(100);
			draftBody.setzOrder(top.getzOrder());
			// History is recorded before the world changes so the state before combining can be
			// restored.
			recordHistory();
			markBodyAdded(draftBody);
			//Transfer all joints from bottom to given body
			AreaBodyConverter.transferJoints(w,bottom,draftBody);
			// Joints are moved to the new body before the originals are removed, since dyn4j drops
			// the joints of a removed body.
			markBodyRemoved(top);
			markBodyRemoved(bottom);
			sidePanel.setSimulation(simulation);
		}
		return true;
	}

	private synchronized Joint createJoint(SimphyBody ba,SimphyBody bb, Vector2 p1, Vector2 p2,int jointCode) {
		if(p2.equals(p1))
			return null;
		if((ba==null)||(bb==null)){
			statusBar.showMessage("Can't  create joint with undefined body !", true);
			return null;
		}
		if(ba==bb){
			statusBar.showMessage(org.dyn4j.resources.Messages.getString("dynamics.joint.sameBody"),true);
			return null;
		}
		// Keep ba as the body with the lower zOrder; the anchors swap too so each stays with its
		// body.
		if(ba.getzOrder()>bb.getzOrder()){
			SimphyBody tmp=ba;
			ba=bb;
			bb=tmp;
			Vector2 vtmp=p1;
			p1=p2;
			p2=vtmp;
		}
		//snap anchors: to bodyUnderMouse center with Ctrl, axis aligned with Shift, else to body centers
		if(gestureListener.isCtrlDown()){
			if(bodyUnderMouse!=null&&bodyUnderMouse.contains(p1)){
				p1=bodyUnderMouse.getWorldCenter();
				// Keeps the first curve point on the snapped centre; needs curvePoints to hold at
				// least one point.
				curvePoints[0].set(p1);
			}
			else if(bodyUnderMouse!=null&&bodyUnderMouse.contains(p2)){
				p2=bodyUnderMouse.getWorldCenter();
			}
		}else if(gestureListener.isShiftDown()){
			// Shift keeps only the larger axis of the drag, e.g. p1 (0,0), p2 (5,2) gives p2
			// (5,0).
			Vector2 delta=p2.difference(p1);
			if(Math.abs(delta.x)>Math.abs(delta.y)){
				delta.set(delta.x, 0);
			}else{
				delta.set(0, delta.y);
			}
			p2=p1.sum(delta);
			// The straightened p2 may leave bb, in which case anchorBody is used as the other
			// body.
			if(!bb.contains(p2)){
				bb=anchorBody;
			}
		}else{
			//Move anchors near center of bodies to center
			if(isNear(p1, ba.getWorldCenter())){
				p1=ba.getWorldCenter();
			}
			if(isNear(p2, bb.getWorldCenter())){
				p2=bb.getWorldCenter();
			}
		}
		Joint j=null;
		switch (jointCode) {
		case 11:
			DistanceJoint dj=new DistanceJoint(ba, bb, p1, p2);
			// A frequency of 0 makes the distance joint rigid rather than springy.
			dj.setFrequency(0);//hard joint
			dj.setDampingRatio(0.1);
			dj.setName("Distance_Joint");
			j=dj;
			break;
		case 17:
			//Don't create pulley joint between two infinite bodies
			if((ba==anchorBody)&&(bb==anchorBody)){
				statusBar.showMessage("Pulley joint can be created only between 2 infinite bodies !", true);
				return null;
			}
			//join spindles of same radius
			if(ba.getFixtureCount()>0&&ba.getFixture(p1)!=null&&ba.getFixture(p1).getShape() instanceof Circle){
				// Only the first SpindleJoint on the body is used to size the anchor.
				for (Joint joint : ((Iterable<Joint>)ba.getJoints())) {
					if(joint instanceof SpindleJoint){
						// find perpendicular distance join centerLine from p1
						Vector2 jdelta=(p1.difference(p2));
						Vector2 jnorm=jdelta.getRightHandOrthogonalVector().getNormalized();
						double jdist=-jnorm.dot(p1.difference(ba.getWorldCenter()));

						double radius=0;
						if(((SpindleJoint) joint).getBody1()==ba){
							radius=((SpindleJoint) joint).getRadius1();
						}else{
							radius = ((SpindleJoint) joint).getRadius2();
						}
						double ratio=1;
						double ratio2 = radius/jdist;

						double ddelta=10.0f*RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor;
						double jlen=Math.abs(radius/jdist);
						if(jlen>0.8&&jlen<1.25){
							if((jlen-1.0)*jdist < ddelta){
								jlen*=1.0;
							}
						}else if(jlen>0.3&&jlen<0.5){
							if((jlen-0.5)*jdist < ddelta){
								jlen*=0.5;
							}
						}else if(jlen>1.6&&jlen<2.5){
							if((jlen-2.0)*jdist < ddelta){
								jlen*=2.0;
							}
						}else{
							jlen=1.0;
						}
						// p1 is rescaled radially about ba's centre by jlen; outside the listed
						// bands jlen is 1 and p1 stays put.
						p1=(p1.difference(ba.getWorldCenter())).multiply(jlen).add(ba.getWorldCenter());
						break;
					}
				}
			}
			if(bb.getFixtureCount()>0&&bb.getFixture(p2)!=null&&bb.getFixture(p2).getShape() instanceof Circle){
				for (Joint joint : ((Iterable<Joint>)bb.getJoints())) {
					if(joint instanceof SpindleJoint){
						// find perpendicular distance join centerLine from p2
						Vector2 jdelta=(p2.difference(p1));
						Vector2 jnorm=jdelta.getRightHandOrthogonalVector().getNormalized();
						double jdist=-jnorm.dot(p2.difference(bb.getWorldCenter()));

						double radius=0;
						if(((SpindleJoint) joint).getBody1()==bb){
							radius=((SpindleJoint) joint).getRadius1();
						}else{
							radius = ((SpindleJoint) joint).getRadius2();
						}
						double ratio=1;
						double ratio2 = Math.abs(jdist);

						// Only if |jdist| is within 20% of the spindle radius is p2 moved
						// radially; e.g. radius 1, jdist 0.9 gives ratio about 1.11.
						if(Math.max(ratio2, radius)>0&&(Math.abs(ratio2-radius)/Math.max(ratio2, radius))<0.2){
							ratio=radius/ratio2;//assuming ratio2>0
						}
						p2=(p2.difference(bb.getWorldCenter())).multiply(ratio).add(bb.getWorldCenter());
						break;
					}
				}
			}
			SpindleJoint sj=new SpindleJoint(ba, bb, p1, p2);
			sj.setName("Pulley_Joint");
			j=sj;
			break;
		case 15:
			PrismaticJoint pj=JointUtil.createPrismaticJoint(ba, bb, p1, p2,p1.difference(p2));
			// Slide limits are 0.8 to 1.5 times the drawn length, e.g. 10 gives 8 to 15.
			pj.setLimits(p1.distance(p2)*0.8f,p1.distance(p2)*1.5f);
			pj.setLimitEnabled(true);
			pj.setName("Prismatic Joint");
			j=pj;
			break;
		case 14:
			RopeJoint rpj= new RopeJoint(ba, bb, p1, p2);
			// The drawn length is the maximum rope length; with no lower limit the rope can
			// slacken.
			rpj.setLimits(0, ((Vector2)p1).distance(p2));
			rpj.setUpperLimitEnabled(true);
			rpj.setLowerLimitEnabled(false);
			rpj.setName("Rope_Joint");
			rpj.setCollisionAllowed(true);
			j=rpj;
			break;
		case 13:
			SpringJoint spj = new SpringJoint(ba, bb, p1, p2, 30, 0);
			spj.setName("Spring_Joint");
			spj.setCollisionAllowed(true);
			j=spj;
			break;

		case 27:
			//Don't create wheel joint to infinite body
			if((ba==anchorBody)||(bb==anchorBody)){
				statusBar.showMessage("Wheel joint can be created only between 2 different bodies !", true);
				return null;
			}
			// Anchored at p2 with its axis pointing from p2 toward p1.
			WheelJoint wj = new WheelJoint(ba,bb,p2,(p1.difference(p2)));
			wj.setName("Wheel_Joint");
			wj.setFrequency(8);
			wj.setDampingRatio(0.4);
			j=wj;
			break;
		default:
			return null;
		}
		j.setColor(AppSettings.snapToGrid?(AppSettings.darkTheme?newBodyColor.brighter():newBodyColor.darker())
				:AppSettings.defaultColor);
		return j;
	}

	private Joint createPulleyJoint(BodyDragAction pathAction) {
		// An empty path means nothing was drawn yet.
		if (pathAction.getPath().size() == 0) {
			return null;
		}
		Vector2 sAnchor =(Vector2) pathAction.getCurrentAnchor();
		Vector2 eAnchor = (Vector2) pathAction.getPointerWorld();
		if(isNear(sAnchor,eAnchor)) {
			return null;
		}
		draftBody = new SimphyBody();
		Vector2 stp;
		Vector2 edp;
		// One path point uses the two anchors as pulley points, two use the second path point and
		// the pointer, and more use path points 1 and 2, ignoring the rest.
		if (pathAction.getPath().size() == 1) {
			stp = sAnchor;
			edp = eAnchor;
		} else if (pathAction.getPath().size() == 2) {
			stp = (Vector2) pathAction.getPath().get(1);
			edp = eAnchor;
		} else {
			stp = (Vector2) pathAction.getPath().get(1);
			edp = (Vector2) pathAction.getPath().get(2);
		}
		SimphyBody selectedBody = pathAction.getBody();
		if (selectedBody == null) {
			selectedBody = (SimphyBody) anchorBody;
		}
		SimphyBody spareBody = findTouchableBodyAt(simulation.world, (Vector2) eAnchor);
		if (spareBody == null) {
			spareBody = (SimphyBody) anchorBody;
		}
		if (selectedBody == spareBody) {
			statusBar.showMessage("Pulley joint can be created only between 2 different bodies !", true);
			return null;
		}
		// Bodies and anchors swap by zOrder, but the pulley points keep their order.
		if(selectedBody.getzOrder() > spareBody.getzOrder()){
			SimphyBody stmp= selectedBody;
			selectedBody=spareBody;
			spareBody=stmp;
			Vector2 vtmp=sAnchor;
			sAnchor=eAnchor;
			eAnchor=vtmp;
		}
		//Snap it
		if(isNear(sAnchor, selectedBody.getWorldCenter())){
			sAnchor=selectedBody.getWorldCenter();
		}
		if(isNear(eAnchor, spareBody.getWorldCenter())){
			eAnchor=spareBody.getWorldCenter();
		}
		PulleyJoint sj = new PulleyJoint(selectedBody,spareBody, stp, edp, sAnchor, eAnchor);
		// Slack disabled keeps the combined rope length fixed.
		sj.setSlackEnabled(false);//ideal pulley
		sj.setName("Ideal Pulley Joint");
		return sj;
	}

	private boolean createJointAt(World world, Vector2 point, int type) {
		SimphyBody body1 = null, body2 = null;
		
		if(world == null) {
			return false;
		}
		
		int cnt = 0;
		int cntBods = world.getBodyCount();
		if(cntBods == 0)
			return false;
		
		// Scans from the last body down and keeps the first two visible bodies under the point.
		// Further hits are ignored.
		for(int i = cntBods-1; i >= 0; i--) {
			SimphyBody body = (SimphyBody) world.getBody(i);
			
			if(body.isVisible() && bodyContainsPoint(body, point)) {
				if(cnt == 0) {
					cnt++;
					body1 = body;
				} else if(cnt == 1) {
					cnt++;
					body2 = body;
					break;
				}
			}
		}
		
		if(body1 == null || cnt == 0) {
			return false;
		}
		
		Joint joint = null;
	
		// The anchor snaps to a body's center when the point lies within handleScale of it, or
		// always when Ctrl is held. The first body takes precedence.
		if(isNear(point, body1.getWorldCenter()) || gestureListener.isCtrlDown()) {
			point =  body1.getWorldCenter();
		} else if(body2 != null && (isNear(point, body2.getWorldCenter()) || gestureListener.isCtrlDown())) {
			point =  body2.getWorldCenter();
		}
		
		// With only one body under the point, the joint connects it to anchorBody.
		if(body2 == null) {
			body2 = anchorBody;
		}
		
		SimphyBody  swapB; 
		// Orders the pair so body1 has the lower z-order.
		if(body1.getzOrder() > body2.getzOrder()){
			swapB = body1;
			body1 = body2;
			body2 = swapB;
		}
		
		// Only type 0 (hinge) and type 1 (weld) create a joint. Any other type returns false
		// without recording history.
		switch(type) {
		case 0:
			joint = new RevoluteJoint(body1, body2, point);
			joint.setName("Hinge_Joint");
			break;
		case 1:
			joint = new WeldJoint(body1, body2, point);
			joint.setName("Weld_Joint");
			break;
		}
		
		if(joint == null) {
			return false;
		} else {
			// History is recorded before the joint is renamed and selected.
			recordHistory();
			simulation.uniquifyJointName(joint);
			markJointAdded(joint);
			propertyTable.setSelectedJoint(joint);
			return true;
		}
	}

	private String[] shapeInfoLines(Shape2D shape2D) {
		String strs[] = new String[2];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = shape2D.getName() + ":" + shape2D.getShapeInfo();
		strs[1] = shape2D.getEquation();
		return strs;
	}

	private String[] bodyInfoLines(SimphyBody simphyBody) {
		String strs[] = new String[5];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = String.valueOf(simphyBody.getName()) ; 
		strs[1] = "m = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getMassData().getMass()) + " Kg";
		// A positive charge is shown in place of the moment of inertia.
		if(simphyBody.getCharge() > 0)
			strs[1] += ",      q = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getCharge()) + "\u03BCC       ";
		else
			strs[1] += ",      I = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getMassData().getInertia()) + " kgm" + '\u00B2';  
		
		strs[2] = "r   = " + MathUtils.toVectorNotation(simphyBody.getPosition(), " m");
		strs[3] = "v  = " + (simphyBody.getVelocity().isZero() ? "0" : MathUtils.toVectorNotation(simphyBody.getVelocity(), " m/s"));
		strs[4] = "\u03C9 = " + MathUtils.roundOffToPreferredSigFigures(simphyBody.getAngularVelocity()) + " rad/s";
		
		return strs;
	}

	private String[] jointInfoLines(Joint joint) {
		// Every line starts as "" so callers never see null, even for lines a joint type leaves
		// unset, such as lines 1–3 for weld joints.
		String strs[] = new String[5];
		for(int i = 0; i < strs.length; i++) strs[i] = "";
		
		strs[0] = String.valueOf(joint.getName());
		if(joint instanceof DistanceJoint) {
			DistanceJoint distanceJoint = (DistanceJoint) joint;
			strs[1] = "Length = " + MathUtils.roundOffToPreferredSigFigures(distanceJoint.getDistance());
			// Reaction forces use the inverse time of the last world step.
			strs[2] = "Tension = " + MathUtils.toVectorNotation(distanceJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[3] = distanceJoint.getFrequency() > 0 ? "Frequency = " + distanceJoint.getFrequency() + "Hz" : "";
			strs[4] = distanceJoint.getDampingRatio() > 0 ? "Damping = " + distanceJoint.getDampingRatio() : "";
		} else if(joint instanceof SpringJoint) {
			SpringJoint springJoint = (SpringJoint) joint;
			strs[1] = "Natual Length = " + MathUtils.roundOffToPreferredSigFigures(springJoint.getNaturalLength());
			strs[2] = "Force Constant = " + springJoint.getSpringConstant();
			strs[3] = "Force = " + MathUtils.toVectorNotation(springJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[4] = "";
		} else if(joint instanceof RevoluteJoint) {
			RevoluteJoint hingeJoint = (RevoluteJoint) joint;
			strs[1] = "Motor Speed = " + hingeJoint.getMotorSpeed();
			strs[2] = "Lower Limit = " + 	(!hingeJoint.isLimitEnabled() ? "none" : MathUtils.roundOffToPreferredSigFigures(hingeJoint.getLowerLimit()));
			strs[3] = "Upper Limit = " + 	(!hingeJoint.isLimitEnabled() ? "none" : MathUtils.roundOffToPreferredSigFigures(hingeJoint.getUpperLimit()));
			strs[4] = "Force=" + MathUtils.toVectorNotation(hingeJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof RopeJoint) {
			RopeJoint ropeJoint = (RopeJoint) joint;
			strs[1] = "Length = " + MathUtils.roundOffToPreferredSigFigures(ropeJoint.getAnchor1().distance(ropeJoint.getAnchor2()));
			strs[2] = "Tension = " + MathUtils.toVectorNotation(ropeJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
			strs[3] = "";
			strs[4] = "";
		} else if(joint instanceof PrismaticJoint) {
			PrismaticJoint sliderJoint = (PrismaticJoint) joint;
			strs[1] = "Motor Speed = " + sliderJoint.getMotorSpeed();
			strs[2] = "Lower Limit = " + 	(!sliderJoint.isLimitEnabled() ? "none" : sliderJoint.getLowerLimit());
			strs[3] = "Upper Limit = " + 	(!sliderJoint.isLimitEnabled() ? "none" : sliderJoint.getUpperLimit());
			strs[4] = "Force = " + MathUtils.toVectorNotation(sliderJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof WeldJoint) {
			WeldJoint weldJoint = (WeldJoint) joint;
			strs[4] = "Force = " + MathUtils.toVectorNotation(weldJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof WheelJoint) {
			WheelJoint wheelJoint = (WheelJoint) joint;
			strs[2] = wheelJoint.getFrequency() > 0 ? "Frequency = " + wheelJoint.getFrequency() + "Hz" : "";
			strs[3] = wheelJoint.getDampingRatio() > 0 ? "Damping = " + wheelJoint.getDampingRatio() : "";
			strs[4] =  "Force = " + MathUtils.toVectorNotation(wheelJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof PulleyJoint) {
			PulleyJoint pulleyJoint = (PulleyJoint) joint;
			strs[4] =  "Force = " + MathUtils.toVectorNotation(pulleyJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		} else if(joint instanceof SpindleJoint) {
			SpindleJoint spindleJoint = (SpindleJoint) joint;
			strs[4] =  "Force = " + MathUtils.toVectorNotation(spindleJoint.getReactionForce(simulation.world.getStep().getInverseDeltaTime()), "N");
		}
		
		return strs;
	}

	/**
	 * Rounds to the nearest multiple of gridSpacing only while both the HUD and graph are shown
	 * and tool 40 is not active. For example, (0.3, −0.38) becomes (0.25, −0.5). Otherwise the
	 * argument itself is returned, not a copy.
	 */
	public Vector2 snapToGrid(Vector2 point) {
		if(AppSettings.isShowHud() && AppSettings.isShowGraph() && activeTool != 40) {
			long x = Math.round(point.x/gridSpacing);
			long y = Math.round(point.y/gridSpacing);
			return new Vector2(x*gridSpacing, y*gridSpacing);
		} else {
			return point;
		}
	}

	/**
	 * Strictly closer than handleScale (0.1 world units).
	 */
	private boolean isNear(Vector2 p1, Vector2 p2) {
		if(p1.distance(p2) < handleScale)
			return true;
		
		return false;
	}

	private void drawBodyForces(GL2 gl, World world, SimphyBody body) {
		// Only dynamic bodies get force arrows.
		if(body == null || !body.isDynamic()) return;
		
		float lw;

		// The current line width is saved here and restored at the end, so other drawing keeps its
		// own width.
		lw = RenderUtilities.getLineWidth(gl);
		RenderUtilities.setLineWidth(gl, 1.5f);

		//draw the contact forces acting on the body
		WorldStepListener listener = simulation.getStepListener();

		List<ContactPoint> contacts = new ArrayList<ContactPoint>();
		// Works on a copy because merging contact pairs below removes entries, and the listener's
		// own list must stay intact.
		contacts.addAll(listener.getContacts());
		int size = contacts.size();
		
		for (int i = 0; i < size; i++) {
			ContactPoint point = contacts.get(i);
			Body body0 = body;

			if(body instanceof COMBody) {
				// For a compound body, only contacts where exactly one of the two bodies belongs
				// to it are drawn. Contacts between two of its own members are internal and
				// skipped. body0 becomes the member that is touched.
				if(((COMBody)body).containsBody(point.getBody1()) != ((COMBody)body).containsBody(point.getBody2())) {
					body0 = ((COMBody)body).containsBody(point.getBody1()) ? (SimphyBody) point.getBody1() : (SimphyBody) point.getBody2();  
				} else { 
					continue;
				}
			} else if(!(point.getBody1() ==  body || point.getBody2() ==  body) || isIgnoredPair((SimphyBody) point.getBody1(), (SimphyBody) point.getBody2())) {
				continue;
			}
			
			if (point instanceof SolvedContactPoint) {
				SolvedContactPoint solvedPoint = (SolvedContactPoint) point;
				
				Vector2 cp = solvedPoint.getPoint();
				Vector2 normal = solvedPoint.getNormal();
				BodyFixture f0, f1;
				if (body0.containsFixture(point.getFixture1())) {
					f0 = point.getFixture1();
					f1 = point.getFixture2();
				} else {
					f0 = point.getFixture2();
					f1 = point.getFixture1();
				}

				Vector2 n0 = body0.getWorldPoint(f0.getShape().getCenter());
				Vector2 diff = n0.difference(cp);
				double dot = diff.dot(normal);
				// Flips the normal so it points from the contact point toward the body's own
				// fixture center, which makes the arrow show the push on this body.
				if (dot < 0) {
					normal.multiply(-1);
				}
				Vector2 tangent = normal.cross(-1);
				
				double nI = solvedPoint.getNormalImpulse();
				double tI = solvedPoint.getTangentialImpulse();
				
				//look for pair points and average them
				if(AppSettings.recordHistory) {
					for (int j = i + 1; j < size; j++) {
						ContactPoint point2 = contacts.get(j);
						if (point2 instanceof SolvedContactPoint) {
							if ((point2.getFixture1() == f0 && point2.getFixture2() == f1) ||
									(point2.getFixture2() == f0 && point2.getFixture1() == f1)) {
								SolvedContactPoint solvePoint2 = (SolvedContactPoint) point2;
								double nI2 = solvePoint2.getNormalImpulse();
								double tI2 = solvePoint2.getTangentialImpulse();
								// average the points weighted by their normal impulses
								Vector2 cp2 = solvePoint2.getPoint();
								// Averages the two contact points of one fixture pair, weighted by
								// normal impulse. For example, cp.x = 0 with nI = 1 and cp2.x = 2
								// with nI2 = 3 gives x = 1.5. The impulses are summed so the
								// single arrow carries the force of both points.
								cp = new Vector2((cp.x*nI + cp2.x*nI2)/(nI + nI2), (cp.y*nI + cp2.y*nI2)/(nI + nI2));
								nI += nI2;
								tI += tI2;
								
								// Removing the merged partner from the local copy, and shrinking
								// size, stops the outer loop from drawing that pair a second time.
								contacts.remove(j);
								size--;
								break;
							}
						}
					}
				}

				// Impulse divided by the step time gives a force. For example, 0.5 N·s over dt =
				// 1/60 s is 30 N.
				drawForceArrow(gl, body, world, cp, tangent.product(tI / world.getStep().getDeltaTime()), 1, null, 0);
				drawForceArrow(gl, body, world, cp, normal.product(nI / world.getStep().getDeltaTime()), 2, null, 0);
			}
		}
		
		if(body.isDynamic() && body.getGravityScale() != 0.0) {
			//draw gravity
			drawForceArrow(gl, body, world, body.getWorldCenter(), world.getGravity().product(body.getGravityScale() * body.getMassData().getMass()), 0, null, 0);
		}
		drawForcesOn(gl, body, world);

		Body body0;
		//draw the joint reactions
		Iterator<Joint> iterator = body.getJoints().iterator();
		while(iterator.hasNext()) {
			Joint joint = iterator.next();
			if(isIgnoredPair((SimphyBody) joint.getBody1(), (SimphyBody) joint.getBody2())) {
				continue;
			}
						
			// The position solve also sets up what getReactionForce reads for a joint not yet
			// stepped; the bodies it moves are put back, so drawing leaves the world as it is.
			Transform transform1 = joint.getBody1().getTransform().copy();
			Transform transform2 = joint.getBody2().getTransform().copy();
			boolean solved = joint.solvePositionConstraints(world.getStep(), world.getSettings());
			joint.getBody1().setTransform(transform1);
			joint.getBody2().setTransform(transform2);
			if (solved) {
				// Pin joints never get a reaction arrow.
				if(joint instanceof PinJoint)
					continue;
				
				Vector2 reactionForce;
				Vector2 anchor;
				body0 = body;

				reactionForce = joint.getReactionForce(world.getStep().getInverseDeltaTime());
				anchor = joint.getAnchor1();
				
				if(body instanceof COMBody) {
					if(simulation.findComBody((SimphyBody) joint.getBody1()) == body) {
						body0 = joint.getBody1();
					} else {
						body0 = joint.getBody2();
					}
				}
				
				// The reaction force is reported for body1 at anchor1. When this body is body2,
				// the other anchor is used and the force is negated (equal and opposite).
				if(joint.getBody1() != body0) {
					anchor =  joint.getAnchor2();
					reactionForce.multiply(-1);
				}
				
				if((joint instanceof PulleyJoint) && (joint.getBody1() == body0)) {
					reactionForce = JointUtil.getReactionForce2((PulleyJoint) joint, world.getStep().getInverseDeltaTime());
				} 
				// Arrow style: 3 for spindle, pulley, rope and distance joints, 5 for springs, and
				// 4 for every other joint.
				int arrowType = (joint instanceof SpindleJoint) || (joint instanceof PulleyJoint) || (joint instanceof RopeJoint) || (joint instanceof DistanceJoint) ? 3 : (joint instanceof SpringJoint ? 5 : 4); 				
				drawForceArrow(gl, body, world, anchor, reactionForce, arrowType, null, 0);
			}
		} 
		
		//draw the fictitious forces in the frame of the camera body
		if(cameraBody != null && AppSettings.isLabelVisible(8)) {
			Vector2 cameraAlin = WorldStepListener.cameraAcc == null ? new Vector2() : WorldStepListener.cameraAcc;
			double m = body.getMassData().getMass();
			//Fcom = -macom 
			Vector2 cm = body.getWorldCenter();
			double wI = AppSettings.showRulers ? cameraBody.getAngularVelocity() : 0;
			Vector2 vI = relativeVelocity(body.getLinearVelocity(), cm);
			Vector2 r = cm.difference(cameraBody.getWorldPoint(mousePosition));
			//Fc =  -2m. omegaI x vI
			//Ft = -ma0cm | Fcfug = -mx(omegaIxr)   
			
			drawForceArrow(gl, body, world, cm, cameraAlin.product(-m), 8, null, 0);
			
			if(wI != 0) {
				// Centrifugal term m·ω²·r. For example, m = 2, ω = 3 and |r| = 0.5 give 9 N. All
				// three rotating-frame terms are drawn only when the frame's angular velocity is
				// nonzero, and it is forced to 0 unless rulers are shown.
				drawForceArrow(gl, body, world, cm, r.product(m*wI*wI), 8, null, 0);
				drawForceArrow(gl, body, world, cm, r.cross(m*WorldStepListener.cameraAlpha), 8, null, 0);		
				drawForceArrow(gl, body, world, cm, vI.cross(-2*m*wI), 8, null, 0);	
			}
		}
		RenderUtilities.setLineWidth(gl, lw);
	}

	private void drawForcesOn(GL2 gl, SimphyBody body, World world) {
		
		// Composite bodies draw no arrows of their own; each member gets its forces drawn instead.
		if (body instanceof COMBody) {
			for (SimphyBody b : ((COMBody) body).getBodies())
				drawForcesOn(gl, b, world);
			return;
		}
		
		//field forces
		for (int i = 0, nFields = simulation.getAllFields().size(); i < nFields; i++) 
			
			if (simulation.getAllFields().get(i) instanceof BuoyancyField) {
				SimphyForce[] buoyancyForces = ((BuoyancyField) simulation.getAllFields().get(i)).getForces(body, world.getStep().getDeltaTime());
				for (SimphyForce f : buoyancyForces) {
					// Buoyancy arrows end at their point (tool 2) unless history is recorded.
					this.drawForceArrow(gl, body, world, f.point, f.force, 6, null, AppSettings.recordHistory ? 0 : 2);
				}
			} else {
				SimphyForce f = ((Field) simulation.getAllFields().get(i)).getForce(body, world.getStep().getDeltaTime());
				if (f != null) this.drawForceArrow(gl, body, world, f.point, f.force, 6, null, 0);			
			}
		
		//gravitational forces
		int nBodies = world.getBodyCount();
		Vector2 gravitationalForces = new Vector2();
		for (int i = 0; i < nBodies; i++) {
			
			SimphyBody b = (SimphyBody) world.getBody(i);
			if ( b == null) continue;
			if (b.getAttractionG() == 0.0) continue;
			if ( b == body ) continue;
			if (isIgnoredPair(body, b)) continue;
			
			//compute force			
			double G = b.getAttractionG();
			Vector2 direction = b.getWorldCenter().to(body.getWorldCenter());
			double distance2 = direction.getMagnitudeSquared();
			// Skips coincident centres, whose zero distance would divide by zero below.
			if (distance2 <= Epsilon.E) continue;
			
			if (b instanceof PlaneBody) {
				Vector2 normal = ((PlaneBody) b).getNormal();
				// For a plane, only the offset along its normal counts. For example, an offset of
				// (3,4) with normal (0,1) gives distance2 = 16, and the force lies along the
				// normal.
				distance2 = direction.dot(normal) * direction.dot(normal); //squared distance along the plane normal
				direction = normal;
			}
			
			// The source's assigned mass times the target's actual mass. The minus sign is needed
			// because direction points from b toward body, so a positive G pulls body toward b.
			double magnitude = -G * GeometryUtil.getAssignedMass(b.getMassData()) * body.getMassData().getMass() / distance2;			
			Vector2 force = direction.getNormalized().multiply(magnitude);
			
			//add force to net gravitational
			gravitationalForces.add(force); 
			
			// With recordHistory on, single arrows are suppressed and only the summed force is
			// drawn once, after the loop.
			if (!AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), force, 6, null, 0);
			
			
		}
		
		if (AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), gravitationalForces, 6, null, 0);

		//electrostatic forces
		double charge = body.getCharge();
		if (charge == 0.0) return;
		Vector2 electricForces = new Vector2();
		for (int i = 0; i < nBodies; i++) {
			
			SimphyBody b = (SimphyBody) world.getBody(i);
			if ( b == null) continue;
			if ( b == body ) continue;
			if (isIgnoredPair(body, b)) continue;
			if (b.getCharge() == 0.0) continue;
						
			//compute electric force			
			Vector2 direction = b.getWorldCenter().to(body.getWorldCenter());
			double distance2 = direction.getMagnitudeSquared();
			if (distance2 <= Epsilon.E) continue;

			// A positive charge product (like charges) keeps the force along direction, away from
			// b. Opposite charges point it toward b.
			double magnitude = 0.009 * b.getCharge() * body.getCharge() / distance2;			
			Vector2 force = direction.getNormalized().multiply(magnitude);
			
			//add force to net forces vector
			electricForces.add(force);
			
			//draw arrow
			if (!AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), force, 6, null, 0);
						
		}
		
		if (AppSettings.recordHistory) this.drawForceArrow(gl, body, world, body.getWorldCenter(), electricForces, 6, null, 0);


		
	}

	private boolean isIgnoredPair(SimphyBody b1, SimphyBody b2) {

		if (selectionGroup.containsBody(b1) && selectionGroup.containsBody(b2)) return true;
		
		// Not symmetric: only b1's COMBody is checked for b2.
		if (simulation.findComBody(b1) != null && simulation.findComBody(b1).containsBody(b2)) return true;						
		
		return false;
		
	}

	//draws a force arrow on the body specified in argument using the listed parameters
	//tool 0 starts the arrow at the point, 1 centers it on the point, 2 ends it at the point
	private void drawForceArrow(GL2 gl, SimphyBody body, World world, Vector2 point, Vector2 f, int forceType, String type, int tool) {
		
		//check force type
		if (forceType < 0 || forceType > 10) forceType = 7;
		
		//special handling
		if (body.getInertia() == 0.0) point = body.getWorldCenter();
		
		//don't draw if forbidden to
		if (!AppSettings.isLabelVisible(forceType)) return;
		
		//calculate properties
		Color color = AppSettings.getBodyColor(forceType);
		// The rounded value drives both the threshold test and the label, so the text matches what
		// is tested.
		double magnitude = MathUtils.roundOffToPreferredSigFigures(f.getMagnitude());
		
		//don't draw if below threshold
		if (magnitude < AppSettings.getSpringStiffness()) return;
		// Also stops forces that round to zero when the threshold is zero or negative.
		if (magnitude == 0.0) return;
		
		//find component vectors
		Vector2[] components = AppSettings.splitAlongAxes(f);
		Vector2 direction = AppSettings.projectFromAxes(f);
		// Maps the sign to 0, 1 or 2 for drawAlignedString. For example, direction.x = 3 gives
		// signum(-3) + 1 = 0.
		int labelAxis = (int) (Math.signum(-direction.x) + 1.0);
		int labelOrientation = (int) (Math.signum(direction.y) + 1.0);
		
		//draw arrow for this force
		RenderUtilities.setColor(gl, color);
		Vector2 force = f.product(AppSettings.getMinimumSpeed());
		// tool 0 leaves the point as the tail, 1 centres the arrow on it, and 2 makes it the tip.
		switch (tool) {
		
			case 1:
				point = point.sum(force.product(-0.5)); break;
				
			case 2:
				point = point.sum(force.product(-1.0)); break;
				
		}
		
		
		//draw components if appropriate
		double xMagnitude = MathUtils.roundOffToPreferredSigFigures(components[0].getMagnitude());
		double yMagnitude = MathUtils.roundOffToPreferredSigFigures(components[1].getMagnitude());
		// Components are drawn only when both exceed the threshold. A near-axial force shows just
		// its arrow.
		boolean drawComponents = AppSettings.showTimeline && xMagnitude > AppSettings.getSpringStiffness() && yMagnitude > AppSettings.getSpringStiffness();
		if (drawComponents) {
			
			//draw x component
			Vector2 vx = components[0].product(AppSettings.getMinimumSpeed());
			if (xMagnitude > 0.0) RenderUtilities.drawVector(gl, point, point.sum(vx));
			
			//draw y component
			Vector2 vy = components[1].product(AppSettings.getMinimumSpeed());
			if (yMagnitude > 0.0) RenderUtilities.drawVector(gl, point, point.sum(vy));
			
		}

						
		//draw tip
		RenderUtilities.drawFilledArrow(gl, point, point.sum(force), color.toFloatArray());
		
		//string
		Vector2 unitDirection = AppSettings.projectFromAxes(f);
		String str = "";
		if (AppSettings.showToolbar) {
			str = AppSettings.getLabel(forceType);
			if (type != null) str = type;
		}
		
		// Component labels carry their own magnitudes, so the main label omits it when they are
		// drawn.
		if (!drawComponents && AppSettings.showStatusBar) { 
			if (!str.isEmpty()) str += " = ";
			if (AppSettings.logEvents) str += MathUtils.toVectorNotation(unitDirection," N");
			else str += magnitude + " N";
		}
		
		//angle from axes
		double angleRadius = 0.1; 
		boolean drawAngle = AppSettings.showInspector && yMagnitude > 0.0 && xMagnitude > 0.0;
		if (drawAngle) {
			// The arc radius is half the drawn arrow length, capped at gridSpacing (0.25).
			angleRadius = force.getMagnitude()/2.0;
			if (angleRadius > gridSpacing) angleRadius = gridSpacing;
			RenderUtilities.drawAngle(gl, point, components[0], unitDirection, angleRadius, true, color);
		}
				
		//draw the string if needed
		if (str.isEmpty()) return;
		
		//begin OpenGL 2D rendering
		gl.glPushMatrix();
		// Text goes to screen coordinates. The push/pop pair restores the world transform
		// afterwards.
		gl.glLoadIdentity();
		TextRenderer renderer = RenderUtilities.normalTextRenderer.getTextRenderer();
		renderer.beginRendering(canvasSize.width, canvasSize.height);
		renderer.setColor(color.r, color.g, color.b, 1.0f);
		
		Vector2 position = worldToScreen(point.sum(force));
		double x = position.x;
		double y = position.y;
		
		// Ratios over 4:1 count as axis-aligned, so the label is centred on that side.
		if (4.0 * Math.abs(unitDirection.y) < Math.abs(unitDirection.x)) labelOrientation = 1; //label horizontally
		if (4.0 * Math.abs(unitDirection.x) < Math.abs(unitDirection.y)) labelAxis = 1; //label vertically
		
		RenderUtilities.drawAlignedString(gl, str, x, y, labelAxis, labelOrientation, null, renderer);
		
		//draw component strings if needed
		if (drawComponents) {
			
			//draw x string
			String xStr = "";
			if (AppSettings.showToolbar) xStr = AppSettings.getLabel(forceType) + 'x';
			if (AppSettings.showStatusBar) {
				if (!xStr.isEmpty()) xStr += " = ";
				xStr += MathUtils.roundOffToPreferredSigFigures(xMagnitude) + " N";
			}
			
			Vector2 vx = components[0].product(AppSettings.getMinimumSpeed());
			Vector2 positionX = worldToScreen(point.sum(vx));
			
			x = positionX.x;
			y = positionX.y;
			
			labelAxis = (int) (Math.signum(-vx.x) + 1.0);
			labelOrientation = 1;
			
			RenderUtilities.drawAlignedString(gl, xStr, x, y, labelAxis, labelOrientation, null, renderer);
			
			//draw y string
			String yStr = "";
			if (AppSettings.showToolbar) yStr = AppSettings.getLabel(forceType) + 'y';
			if (AppSettings.showStatusBar) {
				if (!yStr.isEmpty()) yStr += " = ";
				yStr += MathUtils.roundOffToPreferredSigFigures(yMagnitude) + " N";
			}
			
			Vector2 vy = components[1].product(AppSettings.getMinimumSpeed());
			Vector2 positionY = worldToScreen(point.sum(vy));
			
			x = positionY.x;
			y = positionY.y;
			
			labelAxis = 1;	
			labelOrientation = (int) (Math.signum(vy.y) + 1.0);
			
			RenderUtilities.drawAlignedString(gl, yStr, x, y, labelAxis, labelOrientation, null, renderer);			

		}
		
		renderer.endRendering();
		
		//angle
		renderer = RenderUtilities.smallTextRenderer.getTextRenderer();
		renderer.beginRendering(canvasSize.width, canvasSize.height);
		renderer.setColor(color.r, color.g, color.b, 1.0f);

		if (drawAngle) {
			// The label sits 1.2 radii along the bisector of the force and its x component.
			Vector2 u = unitDirection.getNormalized().add(components[0].getNormalized());
			u.normalize();
			u.multiply(angleRadius * 1.2);
			
			
			//render angle number
			labelAxis = (int) (Math.signum(-u.x) + 1.0);
			labelOrientation = 1;
			
			Vector2 positionsA = worldToScreen(point.sum(u));
			x = positionsA.x;
			y = positionsA.y;
			
			//values
			double angleDegrees = MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(Math.atan(yMagnitude/xMagnitude)));
			
			//draw angle number
			RenderUtilities.drawAlignedString(gl, "" + angleDegrees + SymbolUtils.DEGREE_STRING, x, y, labelAxis, labelOrientation, null, renderer);

		}
		
		// endRendering runs whether or not drawAngle is set, which keeps it paired with
		// beginRendering above.
		renderer.endRendering();
		gl.glPopMatrix();
		
	}

	//for drawing the sampled strength of the magnetic fields
	private void drawFieldSamples(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		if (simulation.getMagneticFields() == null) return;
		if (simulation.getMagneticFields().isEmpty()) return;
		
		//sample interval (side length of a grid square on screen)
		double d = AppSettings.getSleepThreshold();
		while (d < 25.0f * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		Vector2 location = new Vector2();
		
		//set color
		double sampleField;
		Color color = AppSettings.getPressedColor();
		
		//set default intensity range
		if (simulation.intensityRange == null) simulation.intensityRange = new Vector2(0.0, 1000.0);
	
		//calculate intensity range
		double range = simulation.intensityRange.y - simulation.intensityRange.x;
		
		// Snapping the start to multiples of d keeps samples fixed in the world while the view
		// pans. The end goes one cell past the view.
		double startX = d * Math.floor(minX/d);
		double startY = d * Math.floor(minY/d);
		double endX = maxX + d;
		double endY = maxY + d;
		
		//draw points
		float lw = RenderUtilities.setLineWidth(gl, 1.0f);
		for (double i = startX; i < endX; i += d) {
			for (double j = startY; j < endY; j += d) {
			
				location.set(i, j);
				
				//sample and draw color marker if nonzero
				sampleField = simulation.sampleFieldX(location);
			
				if (sampleField != 0.0) {
					
					// Maps |sample| within the range to 0.3..1.0. For example, range 0..1000 and
					// sample 500 give 0.65 and alpha 0.755.
					float fieldSize = (simulation.intensityRange == null || range == 0.0) ? 1.0f :(float) (0.3f + 0.7f * (Math.abs(sampleField) - simulation.intensityRange.x)/ range);
					color.a = 0.3f + 0.7f * fieldSize;
					
					gl.glColor4d(color.r, color.g, color.b, color.a);
					
					// The sign picks the marker: dots for positive, crosses for negative. Zero
					// draws nothing.
					if (sampleField > 0.0) {
						RenderUtilities.drawDot(gl, location, RenderUtilities.PIXEL_SCALE_FACTOR * 6.0f * fieldSize);

					} else {
						
						RenderUtilities.drawCross(gl, location, RenderUtilities.PIXEL_SCALE_FACTOR * 8.0f * fieldSize);

					}
				}
			}
		}
		
		// Restores the line width that was in effect before.
		RenderUtilities.setLineWidth(gl, lw);
	
	}

	//for electric field vectors
	private void drawFieldVectors(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		// forceAllVectors draws vectors even when no electric field exists.
		if (!SimphyFrame.forceAllVectors && (simulation.getElectricFields() == null || simulation.getElectricFields().isEmpty())) return;
		
		//sample interval (side length of a grid square on screen)
		double d = AppSettings.getSleepThreshold();
		while (d < 25.0f * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		Vector2 location = new Vector2();
		Vector2 force = new Vector2();
		
		//set color
		double field;
		Color color = AppSettings.getHoverColor();
		
		//set default intensity range
		if (simulation.potentialRange == null) simulation.potentialRange = new Vector2(0.0, 1000.0);
	
		//calculate intensity range
		double range = simulation.potentialRange.y - simulation.potentialRange.x;
		
		//draw points
		float lw = RenderUtilities.setLineWidth(gl, 1.0f);
		double startX = d * Math.floor(minX/d);
		double startY = d *  Math.floor(minY/d);
		double endX = maxX + d;
		double endY = maxY + d;
		
		boolean touchingObjects = AppSettings.isRedrawOnChange();

		for (double i = startX; i < endX; i += d) {
			for (double j = startY; j < endY; j += d) {
			
				location.set(i, j);
				
				//sample and draw vector if nonzero
				force = simulation.getElectricForce(location, touchingObjects);
				if (force == null) continue;
				field = force.getMagnitude();
			
				if (field == 0.0) continue;
				
				// Maps strength to 0.1..1 and caps it at 1. For example, range 0..1000 and a field
				// of 500 give 0.55.
				float fieldSize = (simulation.potentialRange == null || range == 0.0) ? 0.85f :(float) (0.1f + 0.9f * (field - simulation.potentialRange.x)/ range);
				if (fieldSize > 1.0f) fieldSize = 1.0f;
				color.a = 0.4f + 0.6f * fieldSize;
				
				RenderUtilities.setColor(gl, color);
				force.normalize();
				// Direction is kept, but length is d times fieldSize, so no vector is longer than
				// one sample cell.
				RenderUtilities.drawVector(gl, location, location.sum(force.multiply(d * fieldSize)));
				
			}
		}
		
		RenderUtilities.setLineWidth(gl, lw);
		
	}

	//draw field bounds
	private void drawFieldBounds(GL2 gl, Field field) {
		
		//set color
		float[] fillColor =  ColorUtilities.toComponents(field.getColor());		
		// Caps fill alpha at 0.5 so the region stays translucent.
		fillColor[3] = Math.min(fillColor[3], 0.5f);
		
		float[] lineColor = ColorUtilities.toComponents(field.getColor().darker());
		
		//bounds
		Convex region = null;
		
		if (field.getBounds() instanceof ConvexBounds) {
			
			region = ((ConvexBounds) field.getBounds()).getBounds();
		
		}
			
					
		else if (field.getBounds() instanceof AxisAlignedBounds) {
			
			AxisAlignedBounds axisBounds = (AxisAlignedBounds) field.getBounds();
			double w = axisBounds.getWidth();
			double h = axisBounds.getHeight();
			Vector2 c = axisBounds.getTranslation();
			
			Rectangle rect = new Rectangle(w, h);
			rect.translate(c);
			
			region = rect;
			
			// Drawing has a side effect here: buoyancy bounds are updated from the current bodies,
			// but only for axis-aligned bounds.
			if (field instanceof BuoyancyField) ((BuoyancyField) field).updateBounds(simulation.world.getBodies());
			
		}
		
		//return if bounds was not compatible
		if (region == null) return;
		
		// Electric and magnetic regions get only an outline; every other field is filled too.
		if (!(field instanceof ElectricField) && !(field instanceof MagneticField)) {
			gl.glColor4fv(fillColor, 0);
			RenderUtilities.fillShape(gl, region);
		}
		
		//draw region outline
		gl.glColor4fv(lineColor, 0);
		if (region instanceof Circle) RenderUtilities.drawCircle(gl, (Circle) region, false, false);
		else RenderUtilities.drawShape(gl, region, false, false);
	}

	//draw a grid in the world coordinate frame in this viewing window - o stands for x or y [min, max are the world bounds]
	public void drawGrid(GL2 gl, double minX, double minY, double maxX, double maxY) {
		
		//get grid color
		Color color = AppSettings.getGridColor();
		gl.glColor4f(color.r, color.g, color.b, color.a * 0.8f);
		
		//getting grid/level for world bounds
		double d = AppSettings.getSleepThreshold();
		
		int minimumPixelGap = 20;
		while (d < minimumPixelGap * RenderUtilities.PIXEL_SCALE_FACTOR/RenderUtilities.scaleFactor) d += d;
		
		// restrict to region of world bounds
		if (simulation.getWorld().getBounds() instanceof ConvexBounds) {
			// Grid lines stay inside the AABB of convex world bounds.
			AABB bounds = (((ConvexBounds) simulation.getWorld().getBounds()).getBounds()).createAABB();
			if (minX < bounds.getMinX()) minX = bounds.getMinX();
			if (maxX > bounds.getMaxX()) maxX = bounds.getMaxX();
			
			if (minY < bounds.getMinY()) minY = bounds.getMinY();
			if (maxY > bounds.getMaxY()) maxY = bounds.getMaxY();
		}
		
		// Floor and ceil widen the range outward to whole cells, so lines cover the view edges.
		double startX = Math.floor(minX / d) * d;
		double startY = Math.floor(minY / d) * d;
		double endX = Math.ceil(maxX / d) * d;
		double endY = Math.ceil(maxY / d) * d;
		
		//draw normal grid first at each level
		gl.glColor4f(color.r, color.g, color.b, color.a * 0.4f);
		RenderUtilities.setLineWidth(gl, 1.0f);
		
			//grid lines

			gl.glBegin(GL2.GL_LINES);
			
				for (double o = startX; o < endX; o += d) {
		
						gl.glVertex2d(o, startY);
						gl.glVertex2d(o, endY);

				}
				
				for (double o = startY; o < endY; o += d) { 
					
					//horizontal
					gl.glVertex2d(startX, o);
					gl.glVertex2d(endX, o);
				
				}
			
		gl.glEnd();

		// Picks how many minor cells make one major cell. If d divides 1 evenly, the major step is
		// 1/d, otherwise 5, then it is clamped to 4..10. For example, d = 0.25 gives 4, d = 1
		// gives 1 → 2 → 4, and d = 2 gives 5. Floating point matters: 1.0 % 0.1 is not 0, so d =
		// 0.1 gives 5.
		int gapMultiplier = (int) (1.0 % d == 0 ? 1.0 / d  : 5);	

		if (gapMultiplier <= 1) gapMultiplier = 2;
		if (gapMultiplier <= 2) gapMultiplier = gapMultiplier * 2;
		if (gapMultiplier > 10) gapMultiplier = 10;
		
		//new grid levels
		double d2 = d * gapMultiplier;

		// Re-snaps the bounds to multiples of d2 so every major line falls on a minor line.
		startX = Math.floor(startX / d2) * d2;
		startY = Math.floor(startY / d2) * d2;
		endX = Math.ceil(endX / d2) * d2;
		endY = Math.ceil(endY / d2) * d2;
		
		float lineWidth = RenderUtilities.setLineWidth(gl, 1.6f);
		
		//new grid lines
		gl.glBegin(GL2.GL_LINES);
			
	
			for (double o = startX; o < endX; o += d2) {
			
				gl.glVertex2d(o, startY);
				gl.glVertex2d(o, endY);
				
			}
			
			for (double o = startY; o < endY; o += d2) { 
				
				//horizontal
				gl.glVertex2d(startX, o);
				gl.glVertex2d(endX, o);
			}
	
		gl.glEnd();
		
		RenderUtilities.setLineWidth(gl, lineWidth);

	}

    /**
     * Registers a copy of the brush, sized by its texture, at the given position.
     * 
     * @param brush the brush to copy
     * @return false if the brush is null or has no texture
     */
    public boolean addBrushAt(Brush brush, double y, double z) {
        if (brush == null) return false;

        Brush copy = brush.createCopy();
        copy.setAnimMode(4);

        if (brush.getTexture() != null) {
            // The texture size is converted from pixels to meters. With METER_TO_PIXEL at 50, a
            // 100 by 40 pixel brush gives a 2 by 0.8 rectangle, centered on the origin and then
            // moved to (y, z).
            final double w = copy.getWidth() / RenderUtilities.METER_TO_PIXEL;
            final double h = copy.getHeight() / RenderUtilities.METER_TO_PIXEL;
            final Rectangle rect = new Rectangle(w, h);
            rect.translate(y, z);

            // The rectangle is the key, so a brush is looked up by its bounds.
            brushByBounds.put(rect, copy);
            return true;
        } else return false;
    }

    private void clearBrushes() {
        brushByBounds.clear();
    }

    private void stopSounds() {
        SoundManager.stopAllSounds();
    }

    // Revert to one step before current (if possible)
    public void undo() {

        if (recentPaths.size() == 0) return;

        // reset selections
        resetTool();

        // The current world must be serialized before restoring, or it is lost and redo has
        // nothing to return to. recentPaths acts as the undo stack and recentNames as the redo
        // stack.
        recentNames.add(serializeWorld());
        restoreWorld(recentPaths.remove(recentPaths.size() - 1));

        refreshHistoryButtons();
    }

    // Re-apply the last undone state (if possible)
    public void redo() {
        if (recentNames.size() == 0) return;

        // reset selections
        resetTool();

        // This mirrors undo: the current state goes onto the undo stack before the last redo
        // snapshot replaces the world.
        recentPaths.add(serializeWorld());
        restoreWorld(recentNames.remove(recentNames.size() - 1));

        refreshHistoryButtons();
    }

    private void refreshHistoryButtons() {
        redoButton.setEnabled(recentNames.size() > 0);
        undoButton.setEnabled(recentPaths.size() > 0);

        redoItem.setEnabled(recentNames.size() > 0);
        undoItem.setEnabled(recentPaths.size() > 0);
    }

    public boolean canUndo() {
        return recentPaths.size() > 0 ? true : false;
    }

    public boolean canRedo() {
        return recentNames.size() > 0 ? true : false;
    }

    // Saves current world state to the undo stack and
    // clears the redo stack.
    public void recordHistory() {
        recentNames.removeAllElements();
        String serial = serializeWorld();

        // A snapshot identical to the top of the undo stack is not pushed again, so repeated calls
        // with no edits add one entry, not several. The redo stack is still emptied above.
        if (recentPaths.size() > 0 && serial.compareTo(recentPaths.lastElement()) == 0) return;

        recentPaths.add(serial);
        // Undo history is capped at ten snapshots by dropping the oldest; after an eleventh call
        // the stack holds the second through eleventh.
        if (recentPaths.size() > 10) recentPaths.remove(0);
        refreshHistoryButtons();
    }

    // Clears both stacks (discard all history)
    private void clearHistory() {
        recentNames.removeAllElements();
        recentPaths.removeAllElements();
        refreshHistoryButtons();
    }

    private String serializeWorld() {
        String serial = "";
        synchronized (WorldSimulation.LOCK) {
            // cameraBody is pushed to the camera before serializing so it becomes part of the
            // snapshot.
            simulation.getCamera().setCameraBody(cameraBody);
            return SimulationSerializer.serialize(simulation);
        }
    }

    private void restoreWorld(String serial) {
        try {

            simulation.getCamera();

            // Load world in memory
            WorldSimulation world = SimulationParser.loadString(serial);
            // The restored world keeps the current source name rather than whatever the snapshot
            // holds.
            world.sourceName = simulation.sourceName;

            // Restore status bar text
            String defaultText = WorldSimulation.DEFAULT_NAME;
            defaultText = simulation.getWorld().getUserData().toString();

            // When the snapshot has no status text, the current world's user data text is used
            // instead.
            if (world.statusText == null) world.statusText = defaultText;

            // Use loaded world
            synchronized (WorldSimulation.LOCK) {
                applySimulation(world, false);
            }

        } catch (Exception e) {
            // A failure while parsing is logged and leaves the current world in place.
            LoggingSetup.logException(e);
        }
    }

    void openFixtureDialog() {

        synchronized (WorldSimulation.LOCK) {
            // Fixture editing needs both a body and one of its fixtures selected.
            if (!editedBodySelection.isActive() || editedBodySelection.getSelected() == null) return;

            final org.dyn4j.dynamics.BodyFixture fix = fixtureSelection.getSelected();
            final SimphyBody body = editedBodySelection.getSelected();

            if (!fixtureSelection.isActive() || fix == null || body == null) return;
            // The dialog opens later on the event thread, outside the lock; the final locals fix
            // which body and fixture it edits.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    final Image img = Icons.bodyIcon(fix.getShape()).getImage();
                    FixtureEditDialog.editFixture(instance, img, body, fix);
                }
            });
        }
    }

    void openBodyProperties() {

        synchronized (WorldSimulation.LOCK) {
            SimphyBody body = null;
            // selectedBody takes precedence over the picker's selection.
            if (selectedBody != null) body = selectedBody;
            else body = bodyPicker.getSelected();

            if (body == null) return;
            final SimphyBody target = body;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    BodyEditDialog.editBody(SimphyFrame.instance, target);
                    propertyTable.setSelectedBody(target);
                }
            });
        }
    }

    void openJointProperties() {
        synchronized (WorldSimulation.LOCK) {
            Joint joint = null;
            if (contextJoint != null) joint = contextJoint;
            else joint = jointSelection.getSelected();
            if (joint == null) return;

            final Joint selectedJoint = joint;
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    SettingsDialog.editJoint(instance, selectedJoint);
                    propertyTable.setSelectedJoint(selectedJoint);
                }
            });
        }
    }

    void clearPendingDialogs() {
    }

    void applyPopAction(String cmd) {
        if (selectedBody == null) {
            if (selectionGroup.getBodyCount() < 0) return;
            // apply the action to each body of the group in turn
            for (SimphyBody b : selectionGroup.getSelectedBodies()) {
                // selectedBody is set to each group member in turn so the single-body branches
                // below handle it, and is cleared afterwards.
                selectedBody = b;
                applyPopAction(cmd);
            }

            selectedBody = null;
            return;
        }

        if (cmd.equals("reset-pop-position")) {

            // Reset position
            if (AppSettings.hasSelection()) {
                // With an active selection the body moves to its center; otherwise it is moved to
                // the origin.
                selectedBody.setPosition(AppSettings.selectionCenter);
            } else {

                selectedBody.translateToOrigin();
            }
        } else if (cmd.equals("reset-pop-velocities")) {

            // Reset velocities
            selectedBody.setLinearVelocity(new Vector2(0, 0));
            selectedBody.setAngularVelocity(0.0);

        } else if (cmd.equals("reset-pop-forces")) {

            // Clear external forces

            sidePanel.removeForces(selectedBody);
            selectedBody.clearForce();
            selectedBody.clearTorque();

        } else if (cmd.equals("reset-pop-tracers")) {

            simulation.removeTracers(selectedBody);

        } else if (cmd.equals("reset-pop-resettracers")) {

            for (Object tracerList : simulation.getTracerLists()) {
                for (Tracer tracer : (ArrayList<Tracer>) tracerList) {
                    // For a composite body, tracers of any of its members are reset. For a plain
                    // body, its own tracers and those of composite bodies containing it are reset.
                    if (selectedBody instanceof COMBody) {
                        if (((COMBody) selectedBody).containsBody(tracer.getBody())) tracer.reset();
                    } else {
                        if (tracer.getBody() == selectedBody) tracer.reset();
                        else if (tracer.getBody() instanceof COMBody) {
                            if (((COMBody) tracer.getBody()).getBodies().contains(selectedBody)) tracer.reset();
                        }
                    }
                }

            }

        } else if (cmd.equals("reset-pop-joints")) {

            markJointsRemoved(selectedBody.getJoints());

        }
    }

    void dispatchPopCommand(String cmd) {

        // Commands are forwarded only when a single body is targeted.
        if (selectedBody == null) return;
        sidePanel.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, cmd));
    }

    void cutSelection() {
        // Copy must run first because deleteSelection ends or deselects the selection it reads.
        copySelection();
        deleteSelection();
    }

    void deleteSelection() {

        int deletions = 0;

        // Only one kind of selection is deleted, checked in this order: group, joint, single body,
        // fixture, then any body flagged as selected.
        if (selectionGroup.isActive()) {

            deletions += selectionGroup.getBodyCount();

            // History is recorded before each change so undo brings the deleted items back.
            recordHistory();

            markBodiesRemoved(selectionGroup.getSelectedBodies());

            selectionGroup.end();

        } else if (jointSelection.isActive()) {
            deletions++;

            recordHistory();
            if (jointSelection.getSelected() != null) markJointRemoved(jointSelection.getSelected());
            jointSelection.deselect();

        } else if (bodyPicker.isActive()) {
            deletions++;

            recordHistory();
            if (bodyPicker.getSelected() != null) markBodyRemoved(bodyPicker.getSelected());

            bodyPicker.deselect();
        } else if (editedBodySelection.isActive() && editedBodySelection.getSelected() != null) {
            if (fixtureSelection.isActive() && fixtureSelection.getSelected() != null) {

                recordHistory();
                deletions++;

                sidePanel.removeFixture(editedBodySelection.getSelected(), fixtureSelection.getSelected());
                // A body left with no fixtures drops out of the selection.
                if (editedBodySelection.getSelected().getFixtureCount() == 0) resetTool();

                fixtureSelection.deselect();
                fixtureRotateDrag.end();
            }
        } else {

            boolean firstDelete = false;
            // Bodies are walked from the end because deleting shifts later indices. History is
            // recorded once, before the first deletion.
            for (int i = simulation.world.getBodyCount() - 1; i >= 0; i--) {
                final SimphyBody b = (SimphyBody) simulation.world.getBody(i);
                if (b != null && b.isSelected()) {
                    if (!firstDelete) recordHistory();
                    firstDelete = true;

                    markBodyRemoved(b);
                    deletions++;
                }
            }
        }

        if (deletions > 0) {
            statusBar.showMessage(deletions + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.delete"));
            ToastWindow window = NotificationManager.getInstance().info(instance,
                deletions + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.delete"), null);
            window.setCloseOnFocusLost(false);
            window.setDisplayTime(500);
            window.setVisible(true);
        }

        // Shape and circuit selections are deleted in addition to the physics selection, not
        // instead of it.
        if (ShapesManager.isActive()) {
            ShapesManager.deleteSelected();
        }
        if (CircuitManager.getSelectedElm() != null) {
            CircuitManager.deleteSelected();
        }
    }

    /**
     * Mirrors the selected body, group of bodies or fixture.
     * 
     * @param horizontal if true, mirror object horizontally
     * @param vertical if true, mirror object vertically
     */
    private void mirrorSelection(boolean horizontal, boolean vertical) {
        synchronized (WorldSimulation.LOCK) {

            recordHistory();

            if (bodyPicker.isActive()) {

                SimphyBody selected = bodyPicker.getSelected();

                flipBody(selected, horizontal, vertical, selected.getWorldCenter());

                for (Joint jo : selected.getJoints()) {
                    // Mirroring on exactly one axis reverses handedness. The reference angle,
                    // motor speed and limits are negated, and the limits are swapped to keep lower
                    // below upper, so limits of -0.5 and 1.2 become -1.2 and 0.5. Mirroring on
                    // both axes leaves them as they are.
                    if ((horizontal ^ vertical) && jo instanceof RevoluteJoint) {
                        ((RevoluteJoint) jo).setReferenceAngle(-((RevoluteJoint) jo).getReferenceAngle());
                        ((RevoluteJoint) jo).setMotorSpeed(-((RevoluteJoint) jo).getMotorSpeed());
                        ((RevoluteJoint) jo).setLimits(-((RevoluteJoint) jo).getUpperLimit(), -((RevoluteJoint) jo).getLowerLimit());
                    }
                }
            } else if (selectionGroup.isActive()) {

                ArrayList<SimphyBody> bodies = new ArrayList<SimphyBody>();
                bodies.addAll(selectionGroup.getSelectedBodies());
                flipBodies(bodies, horizontal, vertical);

                for (Joint jo : selectionGroup.getSelectedJoints()) {
                    if ((horizontal ^ vertical) && jo instanceof RevoluteJoint) {
                        ((RevoluteJoint) jo).setReferenceAngle(-((RevoluteJoint) jo).getReferenceAngle());
                        ((RevoluteJoint) jo).setMotorSpeed(-((RevoluteJoint) jo).getMotorSpeed());
                        ((RevoluteJoint) jo).setLimits(-((RevoluteJoint) jo).getUpperLimit(), -((RevoluteJoint) jo).getLowerLimit());
                    }

                    if (horizontal ^ vertical && jo instanceof SpindleJoint) {
                    }
                }

            } else if (editedBodySelection.isActive() && editedBodySelection.getSelected() != null) {
                if (fixtureSelection.isActive() && fixtureSelection.getSelected() != null) {
                    flipFixture(editedBodySelection.getSelected(), fixtureSelection.getSelected(), horizontal, vertical);
                }
            }
        }
        statusBar.showMessage("");

    }

    private void scaleSelection(double factor) {

        if (bodyPicker.isActive()) {

            SimphyBody selected = bodyPicker.getSelected();
            selected.scaleBy(factor, factor);

        } else if (selectionGroup.isActive() && isEditable()) {
            for (SimphyBody b : selectionGroup.getSelectedBodies())
                b.scaleBy(factor, factor);
            for (Joint jo : selectionGroup.getSelectedJoints()) {

                // Motor torque and prismatic motor force scale with the square of the factor;
                // distances, limits and the spring constant scale linearly. A factor of 2 turns a
                // distance of 1.5 into 3 and a torque of 10 into 40.
                if (jo instanceof RevoluteJoint) {
                    ((RevoluteJoint) jo).setMaximumMotorTorque(((RevoluteJoint) jo).getMaximumMotorTorque() * factor * factor);
                } else if (jo instanceof DistanceJoint) {
                    ((DistanceJoint) jo).setDistance(((DistanceJoint) jo).getDistance() * factor);
                } else if (jo instanceof SpringJoint) {
                    ((SpringJoint) jo).setSpringConstant(((SpringJoint) jo).getSpringConstant() * factor);
                } else if (jo instanceof RopeJoint) {
                    ((RopeJoint) jo).setUpperLimit(((RopeJoint) jo).getUpperLimit() * factor);
                } else if (jo instanceof PrismaticJoint) {
                    ((PrismaticJoint) jo).setLowerLimit(((PrismaticJoint) jo).getLowerLimit() * factor);
                    ((PrismaticJoint) jo).setUpperLimit(((PrismaticJoint) jo).getUpperLimit() * factor);
                    ((PrismaticJoint) jo).setMaximumMotorForce(((PrismaticJoint) jo).getMaximumMotorForce() * factor * factor);
                }
                jo.setSize((float) (jo.getSize() * factor));
            }
        } else if (editedBodySelection.isActive() && fixtureSelection.isActive()) {

            scaleFixture(editedBodySelection.getSelected(), fixtureSelection.getSelected(), factor);

        }
    }

    private void copySelection() {
        // serialize the selection to XML
        copyCentroid = new Vector2();
        clipboardXml = "";
        int elements = 0;
        synchronized (WorldSimulation.LOCK) {

            if (selectionGroup.isActive()) {
                if (selectionGroup.getSelectedBodies().size() > 0) {

                    ArrayList<Joint> copyJointList = new ArrayList<Joint>();

                    elements = selectionGroup.getSelectedBodies().size();
                    for (int i = 0; i < elements; i++) {

                        SimphyBody b = (SimphyBody) selectionGroup.getSelectedBodies().get(i);
                        copyCentroid.add(b.getWorldCenter());
                        for (Joint j : b.getJoints()) {
                            // A joint is copied only when both its ends are group members or
                            // anchorBody. The contains check stops the same joint being added
                            // twice, once from each of its bodies.
                            if ((selectionGroup.getSelectedBodies().contains(j.getBody1()) || j.getBody1() == anchorBody)
                                && (selectionGroup.getSelectedBodies().contains(j.getBody2()) || j.getBody2() == anchorBody)
                                && copyJointList.contains(j) == false) copyJointList.add(j);
                        }
                    }

                    // anchorBody is added only while serializing, so joints ending on it are
                    // written with both ends, and is then removed to leave the live group
                    // unchanged. pasteSelection rebinds joints of invisible bodies to
                    // anchorBody.
                    selectionGroup.addBody(anchorBody);
                    clipboardXml = SimulationSerializer.serialize(selectionGroup.getSelectedBodies(), copyJointList);
                    selectionGroup.removeBody(anchorBody);

                    // The centroid is the mean of the world centers: bodies at (0,0) and (4,2)
                    // give (2,1).
                    if (elements > 0) copyCentroid.multiply(1 / (double) elements);
                }

            } else if (bodyPicker.isActive() && bodyPicker.getSelected() != null) {

                List<Joint> jointList = null;
                ArrayList<SimphyBody> copyList = new ArrayList<SimphyBody>();

                if (bodyPicker.getSelected() instanceof COMBody) {
                    jointList = new ArrayList<Joint>();
                    jointList.addAll(((COMBody) bodyPicker.getSelected()).getInternalJoints());

                }

                copyList.add(bodyPicker.getSelected());
                copyCentroid.add(bodyPicker.getSelected().getWorldCenter());

                clipboardXml = SimulationSerializer.serialize(copyList, jointList);
                elements = copyList.size();

            }

            // This assigns the same Vector2 object, so copyAnchor and copyCentroid alias until
            // copyCentroid is replaced on the next copy. Until then the difference taken in
            // pasteSelection is zero.
            copyAnchor = copyCentroid;

            if (clipboardXml != "") {
                StringSelection stringSelection = new StringSelection(clipboardXml);
                Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
                clpbrd.setContents(stringSelection, null);
                refreshPasteMenu();
            }
        }

        ToastWindow window = NotificationManager.getInstance().info(instance, null,
            elements + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.copy"));
        window.setCloseOnFocusLost(false);
        window.setDisplayTime(500);
        window.setVisible(true);
    }

    private void refreshPasteMenu() {
        boolean enabled = false;
        if (clipboardXml.length() > 0) enabled = true;
        else if (clipboardXml == "") {
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                String xmlString = (String) clpbrd.getData(DataFlavor.stringFlavor);
                // Only clipboard text starting with this simulation XML header is cached and
                // enables Paste. Other text, or a clipboard with no text flavor, leaves it
                // disabled.
                if (xmlString.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation")) {
                    clipboardXml = xmlString;
                    enabled = true;
                }
            } catch (UnsupportedFlavorException e) {

            } catch (IOException e) {
            }
        }

        pasteItem.setEnabled(enabled);
    }

    private void pasteSelection() {
        WorldSimulation world;
        // With nothing cached, this call only loads simulation XML from the system clipboard and
        // returns; the paste itself happens on the next call.
        if (clipboardXml == "") {
            Clipboard clpbrd = Toolkit.getDefaultToolkit().getSystemClipboard();
            try {
                String xmlString = (String) clpbrd.getData(DataFlavor.stringFlavor);
                if (xmlString.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?><Simulation")) {
                    clipboardXml = xmlString;
                }
            } catch (UnsupportedFlavorException e) {
                if (debugMode) e.printStackTrace();
            } catch (IOException e) {
                if (debugMode) e.printStackTrace();
            }

            return;
        }

        synchronized (WorldSimulation.LOCK) {

            recordHistory();
            resetTool();

            Vector2 pasteCentroid = snapToGrid(copyAnchor.difference(copyCentroid));
            if (clipboardXml != "") {

                try {
                    // Preferences are switched off for this parse and switched back on once it
                    // succeeds.
                    SimulationParser.applyPreferences = false;
                    world = SimulationParser.loadString(clipboardXml);

                    SimulationParser.applyPreferences = true;
                } catch (Exception e) {
                    return;
                }

                selectionGroup.begin();

                List<Joint> jList = new ArrayList<Joint>();
                jList.addAll(world.getWorld().getJoints());
                List bList = new ArrayList<>();
                bList.addAll(world.getWorld().getBodies());

                int size = bList.size();

                // An empty parsed world returns after recordHistory and resetTool have
                // already run, leaving a snapshot with nothing pasted.
                if (size == 0) return;

                // invisible bodies are dropped; their joints are reattached to anchorBody
                for (int i = size - 1; i >= 0; i--) {

                    SimphyBody b = (SimphyBody) bList.get(i);
                    if (b.isVisible() == false) {

                        for (Joint j : b.getJoints()) {
                            if (j.getBody1() == b) {
                                j.setBody1(anchorBody);
                                j.translateLocalAnchor1(pasteCentroid);
                            }
                            if (j.getBody2() == b) {
                                j.setBody2(anchorBody);
                                j.translateLocalAnchor2(pasteCentroid);
                            }
                        }

                        // Bodies are read from bList, a separate list, so removing them from the
                        // parsed world does not shift the indices walked here.
                        world.getWorld().removeBody(b);
                    }
                }

                size = bList.size();
                int added = 0;
                for (int i = 0; i < size; i++) {
                    final SimphyBody b = (SimphyBody) bList.get(i);
                    // Plane bodies and invisible bodies are never pasted.
                    if (b.isVisible() && (b instanceof PlaneBody) == false) {

                        // Each body is removed from the parsed world before being added to the
                        // live one, so it belongs to only one world.
                        world.getWorld().removeBody(b);
                        b.translate(pasteCentroid);

                        markBodyAdded(b);

                        selectionGroup.addBody(b);

                        // The particle system attached in the parsed world is carried over to the
                        // live simulation.
                        simulation.setParticleSystem(b, world.getParticleSystem(b));

                        b.setActive(true);
                        b.setAsleep(false);

                        added++;
                    }
                }

                statusBar.showMessage(added + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.paste"));

                ToastWindow window = NotificationManager.getInstance().info(instance,
                    size + " " + org.dornenor.simphy.resources.Messages.lookup("statusbar.message.paste"), null);
                window.setCloseOnFocusLost(false);
                window.setDisplayTime(500);
                window.setVisible(true);

                size = jList.size();

                if (size == 0) return;

                // Joints are moved after the bodies, so both ends already exist in the live world
                // when addJoint runs.
                for (int i = 0; i < size; i++) {

                    final Joint joint = jList.get(i);
                    world.getWorld().removeJoint(joint);

                    markJointAdded(joint);

                    selectionGroup.addJoint(joint);

                }

                // Pasted bodies were appended at the end; sorting puts them back in z order.
                simulation.getWorld().sortBodiesList(WorldSimulation.zOrderComparator);

                // Composite bodies from the clipboard are registered with the live simulation.
                for (COMBody combody : world.getComBodies()) {
                    simulation.addComBody(combody);
                }

                // Anything left in the parsed world, such as plane bodies, is discarded.
                world.getWorld().removeAllBodies();
            }

        }
    }

	/**
	 * Moves and zooms the camera so that all active, non-plane bodies are in view.
	 */
	public void fitSceneToBodies() {
		
		// A world with zero or one body is never fitted. The camera is reset to the origin at
		// scale 100 instead.
		if (simulation.getWorld().getBodyCount() <= 1) {
			simulation.getCamera().toOrigin();
			simulation.getCamera().setScale(100);
			return;
		}

		// The bounds start inverted so the first counted body sets all four. If no body is
		// counted, they stay inverted and the check below falls back to the reset. The maxima use
		// -Double.MAX_VALUE because Double.MIN_VALUE is the smallest positive double, not the most
		// negative one.
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE;
		double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		// AABB(0) is a zero-size box at the origin. The union therefore always spans the origin as
		// well as the bodies, and it is used only for the visibility test below.
		AABB aabb = new AABB(0);

		for (Body b : simulation.getWorld().getBodies()) {
			// Null, inactive and fixture-less bodies add nothing to the extent.
			if (b == null || !b.isActive() || b.getFixtureCount() == 0) {
				continue;
			}
			// Plane bodies are left out of the fit, as the method contract states.
			if (b instanceof PlaneBody) {
				continue;
			}
			AABB bounds = b.createAABB();
			aabb.union(bounds);
			if (minX > bounds.getMinX()) {
				minX = bounds.getMinX();
			}
			if (minY > bounds.getMinY()) {
				minY = bounds.getMinY();
			}
			if (maxX < bounds.getMaxX()) {
				maxX = bounds.getMaxX();
			}
			if (maxY < bounds.getMaxY()) {
				maxY = bounds.getMaxY();
			}
		}

		// This catches the no-body case and any zero-width or zero-height extent, such as
		// everything lying on one line. Either would divide by zero in sx or sy below.
		if (maxX <= minX || maxY <= minY) {
			simulation.getCamera().toOrigin();
			simulation.getCamera().setScale(100);
			return;
		}

		// While a camera action is running, the view is left alone.
		if (camera.isActionActive()) {
			return;
		}
		// If everything counted is already on screen, the current view is kept.
		if (instance.getVisibleBounds().contains(aabb)) {
			return;
		}

		// Scale is screen space per world unit along each axis. The surface size is divided by the
		// pixel scale factor and floored at 50. For example, a 1000 px surface with factor 2 over
		// a 20-unit extent gives 500 / 20 = 25. A 60 px surface with the same factor still uses
		// 50, giving 2.5.
		double sx = (double) Math.max(50,
				(glCanvas.getSurfaceWidth()) / RenderUtilities.PIXEL_SCALE_FACTOR)
				/ (maxX - minX);
		double sy = (double) Math.max(50,
				(glCanvas.getSurfaceHeight()) / RenderUtilities.PIXEL_SCALE_FACTOR)
				/ (maxY - minY);

		// The smaller axis scale is taken so both width and height fit.
		double scale = Math.min(sx, sy);

		// Fitting never zooms in. If the fitted scale exceeds the current one, the current scale
		// is kept and only the centre moves. Otherwise the scale is cut to 80% to leave a margin,
		// for example 25 becomes 20.
		if (scale > simulation.getCamera().getScale()) {
			scale = simulation.getCamera().getScale();
		} else {
			scale *= 0.8;
		}

		// Passing the negated centre of the bounds as the camera offset puts that centre in the
		// middle of the view.
		camera.applyAction(new Vector2(-(minX + maxX) / 2,
				-(minY + maxY) / 2), scale, 0.5);

	}

	// Does nothing unless a fixture selection is active and holds a fixture.
	private void showFixturePopup(int x, int y) {
		if (!fixtureSelection.isActive() || fixtureSelection.getSelected() == null){
			return;
		}
		GuiManager.showFixturePopUp(fixtureSelection.getSelected(), x, y);
	}

	/**
	 * Show the body pop - up menu.
	 *
	 * @param body the body, or null to use the current selection
	 * @param c the component the menu is shown on
	 * @param x the x position of the menu
	 * @param y the y position of the menu
	 */
	public void showBodyPopup(final SimphyBody body, final Component c,
			final int x, final int y) {
		// Opening a body menu forgets any joint, just as showJointPopup clears selectedBody, so
		// these two methods never leave both set.
		contextJoint = null;
		// Null body with more than one selected means a group, so selectedBody is null. Null with
		// one or more selected picks the first. Null with nothing selected shows no menu.
		// Otherwise the given body is used.
		if (body == null && selectionGroup.getSelectedBodies().size() > 1) {
			selectedBody = null;
		} else if (body == null) {
			if (selectionGroup.getSelectedBodies().isEmpty()) {
				return;
			} else {
				selectedBody = (SimphyBody) selectionGroup.getSelectedBodies().get(0);
			}
		} else {
			selectedBody = body;
		}

		// The GL canvas shows its menu through GuiManager. Any other component gets the Swing
		// popup, configured later on the event thread.
		if (c == glCanvas) {
			GuiManager.showBodyPopUp(selectedBody, x, y);
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {

					// The selection is read again when the Runnable runs, applying the same rules
					// as above, because it can change before then.
					if (body == null && selectionGroup.getSelectedBodies().size() > 1) {
						bodyMenuItems[0].setEnabled(false);
						editSubMenu.setEnabled(true);
						addFixtureMenu.setEnabled(false);
						// For a group, only grouping and the edit and actions menus apply. Editing
						// a single body and adding fixtures are disabled.
						groupItem.setVisible(true);
						actionsMenu.setEnabled(true);
						selectedBody = null;
					} else {
						if (body == null) {
							if (selectionGroup.getSelectedBodies().isEmpty()) {
								return;
							} else {
								selectedBody = (SimphyBody) selectionGroup.getSelectedBodies().get(0);
							}
						} else {
							selectedBody = body;
						}

						// The label follows the body's static state. The item always fires
						// "set-mass-infinite" whichever text it shows.
						if (selectedBody.isStatic()) {
							deleteItem.setText(Messages.lookup("menu.context.body.actions.loosen"));
						} else {
							deleteItem.setText(Messages.lookup("menu.context.body.actions.glue"));
						}
						// These are the defaults for a single body. The branches below narrow them
						// for plane and COM bodies.
						bodyMenuItems[0].setEnabled(true);
						editSubMenu.setEnabled(true);
						actionsMenu.setEnabled(true);
						addFixtureMenu.setEnabled(true);
						groupItem.setVisible(false);
						ungroupItem.setVisible(false);
						propertiesItem.setVisible(false);

						// Plane bodies cannot be edited, acted on or given fixtures. COM bodies
						// cannot take fixtures but can be ungrouped, and show properties only when
						// not rigid.
						if (selectedBody instanceof PlaneBody) {
							addFixtureMenu.setEnabled(false);
							editSubMenu.setEnabled(false);
							actionsMenu.setEnabled(false);
						} else if (selectedBody instanceof COMBody) {
							addFixtureMenu.setEnabled(false);
							ungroupItem.setVisible(true);
							propertiesItem
							.setVisible(!((COMBody) selectedBody).isRigid());
						}
					}
					// The items are set before show so the menu opens already reflecting the
					// current selection.
					bodyPopup2.show(c, x, y);
				}
			});
		}
	}

	/**
	 * Create the fixture popup menu.
	 */
	private void createFixturePopup() {
		// The fixture menu is stored in bodyPopup. The body menu lives in bodyPopup2.
		bodyPopup = new JPopupMenu();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.fixture.edit"), "editfixture", Icons.menuEditIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipx"), "flip-horizontally", Icons.menuFlipXIcon));
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipy"), "flip-vertically", Icons.menuFlipYIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaleup"), "scale-up", Icons.zoomInIcon));
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaledown"), "scale-down", Icons.zoomOutIcon));
		bodyPopup.addSeparator();
		bodyPopup.add(createMenuItem(Messages.lookup("menu.context.body.delete"), "delete", Icons.toolDeleteIcon));
	}

	/**
	 * Create the body popup menu.
	 */
	private void createBodyPopup() {
		bodyPopup2 = new JPopupMenu();


		JMenu menuEditBody = createMenu(Messages.lookup("menu.context.body.edit"), "",Icons.menuEditIcon);
		// Slots: 0 edit body, 1 cut, 2 copy, 3 delete. Slot 0 is disabled for a multi-body
		// selection.
		bodyMenuItems = new JMenuItem[4];
		bodyMenuItems[0] = new JMenuItem(Messages.lookup("menu.context.body.edit.editbody"));
		bodyMenuItems[0].setActionCommand("editbody");
		bodyMenuItems[0].addActionListener(this);
		menuEditBody.add(bodyMenuItems[0]);
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipx"), "flip-horizontally", Icons.menuFlipXIcon));
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.flipy"), "flip-vertically", Icons.menuFlipYIcon));
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaleup"), "scale-up", Icons.zoomInIcon));
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.scaledown"), "scale-down", Icons.zoomOutIcon));
		menuEditBody.addSeparator();
		menuEditBody.add(createMenuItem(Messages.lookup("menu.context.body.edit.resize"), "resize-body", Icons.zoomOutIcon));
		bodyPopup2.add(menuEditBody);

		addFixtureMenu = new JMenu(Messages.lookup("menu.context.body.addfixture"));
		addFixtureMenu.setIcon(null);
		bodyPopup2.add(addFixtureMenu);
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addCircleFixture"),
				"addCircleFixture", Icons.sprite8x0));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addRectangleFixture"),
				"addRectangleFixture", Icons.sprite7x1));
		addFixtureMenu.addSeparator();
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addConvexPolygonFixture"),
				"addPolygonFixture", Icons.sprite3x1));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addConvexHullFixture"),
				"addHullFixture", Icons.sprite3x1B));
		addFixtureMenu.add(createMenuItem(Messages.lookup("menu.context.body.addNonConvexPolygonFixtures"),
				"addDecomposeFixture", Icons.sprite2x1));

		bodyPopup2.addSeparator();
		editSubMenu = new JMenu(Messages.lookup("menu.context.body.selection"));
		editSubMenu.setIcon(Icons.bodyBoxIcon);
		editSubMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.bringtofront"), "bodybringfront", null));
		editSubMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.sendtoback"), "bodysendback", null));
		editSubMenu.addSeparator();
		groupItem = createMenuItem(Messages.lookup("menu.context.body.selection.group"), "group", null);
		ungroupItem = createMenuItem(Messages.lookup("menu.context.body.selection.ungroup"), "ungroup", null);
		editSubMenu.add(groupItem);
		editSubMenu.add(ungroupItem);
		propertiesItem = new JMenuItem(Messages.lookup("menu.context.body.actions.glue"));
		propertiesItem.addActionListener(this);
		propertiesItem.setActionCommand("set-mass-infinite");
		deleteItem = new JMenuItem("infinite");
		deleteItem.addActionListener(this);
		deleteItem.setActionCommand("set-mass-infinite");
		editSubMenu.add(deleteItem);
		bodyPopup2.add(editSubMenu);
		bodyPopup2.addSeparator();


		actionsMenu = new JMenu(Messages.lookup("menu.context.body.actions"));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.plotcom"), "pop_plotcom", Icons.toolGraphIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.attachtracer"), "pop_tracer", Icons.toolTracerIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.viewincom"), "pop_camera", Icons.toolCameraIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.togglefbd"), "pop_fbd", Icons.toolFbdIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.scope"), "pop_scope", Icons.toolGraphIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applyforce"), "applyforceatpoint", Icons.toolForceAlt2Icon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applytorque"), "applytorque",Icons.toolTorqueAltIcon));
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applypath"), "applypath", Icons.geometryParametricCurveIcon));
		actionsMenu.addSeparator();
		actionsMenu.add(createMenuItem(Messages.lookup("menu.context.body.tools.applytoggles"), "applytoggles", null));
		bodyPopup2.add(actionsMenu);
		bodyPopup2.addSeparator();

		bodyMenuItems[1] = new JMenuItem(Messages.lookup("menu.context.body.cut"));
		bodyMenuItems[1].setActionCommand("cut");
		bodyMenuItems[1].setIcon(Icons.menuCutIcon);
		bodyMenuItems[1].addActionListener(this);
		bodyPopup2.add(bodyMenuItems[1]);
		bodyMenuItems[2] = new JMenuItem(Messages.lookup("menu.context.body.copy"));
		bodyMenuItems[2].setIcon(Icons.menuCopyIcon);
		bodyMenuItems[2].setActionCommand("copy");
		bodyMenuItems[2].addActionListener(this);

		bodyPopup2.add(bodyMenuItems[2]);
		bodyMenuItems[3] = new JMenuItem(Messages.lookup("menu.context.body.delete"));
		bodyMenuItems[3].setIcon(Icons.toolDeleteIcon);
		bodyMenuItems[3].setActionCommand("delete");
		bodyMenuItems[3].addActionListener(this);
		bodyPopup2.add(bodyMenuItems[3]);

		bodyPopup2.addSeparator();
		JMenu menuReset = createMenu(Messages.lookup("menu.context.body.reset"), "", Icons.toolTimerIcon);
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.movetoorigin"), "reset-pop-position", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resetvel"), "reset-pop-velocities", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resetforce"), "reset-pop-forces", null));
		menuReset.addSeparator();
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.resettracers"), "reset-pop-resettracers", null));
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.removetracers"), "reset-pop-tracers", null));
		menuReset.addSeparator();
		menuReset.add(createMenuItem(Messages.lookup("menu.context.body.reset.removejoints"), "reset-pop-joints", null));
		bodyPopup2.add(menuReset);
	}

	private void showMainPopup(int x, int y) {
		// The world canvas may take the click itself, and then the main menu is not shown.
		if (worldCanvas.handlePopUp(x, y)) {
			return;
		}
		// The paste state is refreshed before pasteItem.isEnabled() is read.
		refreshPasteMenu();
		GuiManager.showMainPopUp(x, y, pasteItem.isEnabled());
	}

	/**
	 * Create the main canvas popup menu.
	 */
	private void createMainPopup() {
		canvasPopup = new JPopupMenu();
		jointMenuItems = new JMenuItem[3];
		JMenu menuCreate = createMenu(Messages.lookup("menu.context.main.addobject"), "", Icons.toolShapesIcon);
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.disc"), "tool-4", Icons.bodyCircleAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.ring"), "tool-5", Icons.bodyRingIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.oval"), "tool-24", Icons.bodyEllipseIcon));
		menuCreate.addSeparator();
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.block"), "tool-6", Icons.bodyBoxAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.wall"), "tool-9", Icons.bodyWallIcon));
		menuCreate.addSeparator();
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.rod"), "tool-7", Icons.bodyRodAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.polygon"), "tool-10", Icons.bodyPolygonAltIcon));
		menuCreate.add(createMenuItem(Messages.lookup("shape.name.slice"), "tool-23", Icons.bodySliceAltIcon));
		canvasPopup.add(menuCreate);
		JMenu menuExtra = createMenu(Messages.lookup("menu.context.main.misc"), "", null);
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.gear"), "tool-8", Icons.bodyGearIcon));
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.chain"), "tool-16", Icons.bodyChainIcon));
		menuExtra.addSeparator();
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.text"), "tool-21", Icons.bodyTextIcon));
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.freehand"), "tool-26", Icons.bodyCurveIcon));
		menuExtra.addSeparator();
		menuExtra.add(createMenuItem(Messages.lookup("shape.name.cag"), "tool-22", Icons.toolCagUnionIcon));
		menuCreate.addSeparator();
		menuCreate.add(menuExtra);


		JMenu menuCreateJoint = createMenu(Messages.lookup("menu.context.main.addjoint"), "", Icons.jointSpringIcon);
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.rope"), "tool-14", Icons.jointRopeIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.spring"), "tool-13", Icons.jointSpringIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.distance"), "tool-11", Icons.jointDistanceIcon));
		menuCreateJoint.addSeparator();
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.prismatic"), "tool-15", Icons.jointPrismaticIcon));
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.pulley"), "tool-17", Icons.jointPulleyIcon));
		menuCreateJoint.addSeparator();
		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.revolute"), "tool-12", Icons.jointRevoluteIcon));

		menuCreateJoint.add(createMenuItem(Messages.lookup("joint.name.weld"), "tool-25", Icons.jointWeldIcon));
		canvasPopup.add(menuCreateJoint);
		JMenu menuCreateWidget = createMenu(Messages.lookup("menu.context.main.addwidget"), "", Icons.widgetSliderIcon);
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addButton"), "add_widget-button", Icons.widgetButtonIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addSlider"), "add_widget-slider", Icons.widgetSliderIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addCheckBox"), "add_widget-checkbox", Icons.widgetCheckboxAltIcon));
		menuCreateWidget.addSeparator();
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addLabel"), "add_widget-label", Icons.widgetLabelIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addTextArea"), "add_widget-textarea", Icons.widgetTextareaIcon));
		menuCreateWidget.add(createMenuItem(Messages.lookup("menu.context.widget.addDialog"), "add_widget-dialog", Icons.widgetDialogIcon));
		canvasPopup.add(menuCreateWidget);

		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.fitscene"), "to-origin", Icons.fitToScreenIcon));

		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.removeall"), "clear-all_pop", Icons.toolDeleteIcon));

		canvasPopup.addSeparator();
		pasteItem = createMenuItem(Messages.lookup("menu.context.main.paste"), "paste", Icons.menuPasteIcon);
		canvasPopup.add(pasteItem);
		undoItem = createMenuItem(Messages.lookup("menu.context.main.undo"), "undo",Icons.undoIcon);
		redoItem = createMenuItem(Messages.lookup("menu.context.main.redo"), "redo",Icons.redoIcon);

		canvasPopup.addSeparator();

		JMenu menuToggleRender = createMenu(Messages.lookup("menu.context.main.toggle_render_options"), "", Icons.menuPreferencesIcon);
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.originLabel"), "origin", Icons.axisIcon));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.ruler"), "scale",Icons.rulerSquareIcon));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.grid"), "grids",Icons.gridIcon));
		menuToggleRender.addSeparator();
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyLabels"), "bodyLabel", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.contactImpulses"), "contactImpulse", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyVelocities"), "velocity", null));
		menuToggleRender.addSeparator();
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.bodyColor"), "randomColor", null));
		menuToggleRender.add(createMenuItem(Messages.lookup("panel.preferences.aa"), "aa", null));

		canvasPopup.add(menuToggleRender);
		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.window.scripteditor"), "scripteditor", Icons.codeIcon));
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.world_settings"), "editworld_pop", Icons.toolEditWorldIcon));
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.preferences"), "preferences", Icons.settingsGearIcon));
		canvasPopup.addSeparator();
		canvasPopup.add(createMenuItem(Messages.lookup("menu.context.main.exit"), "exit", Icons.menuCloseIcon));
	}

	// An empty command leaves the item with no action command and no listener.
	private JMenuItem createMenuItem(String name, String command, ImageIcon icon) {
		JMenuItem item = new JMenuItem(name);
		item.setIcon(icon);
		if (command != "") {
			item.setActionCommand(command);
			item.addActionListener(this);
		}
		return item;
	}

	// Every submenu here is created with the literal "", so it gets no listener and only opens its
	// children.
	private JMenu createMenu(String name, String command, ImageIcon icon) {
		JMenu menu = new JMenu(name);
		menu.setIcon(icon);
		if (command != "") {
			menu.setActionCommand(command);
			menu.addActionListener(this);
		}
		return menu;
	}

	public void showJointPopup(final Joint joint, final Component c,final int x,
			final int y) {
		// Opening a joint menu clears the body selection and records the joint for later actions.
		selectedBody = null;
		contextJoint = joint;
		if (c == glCanvas) {
			GuiManager.showJointPopUp(joint, x, y);
		} else {
			// Components other than the GL canvas show the joint popup later on the event thread.
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					jointPopup.show(c, x, y);
				}
			});
		}

	}

    private void buildJointMenu() {
        jointPopup = new JPopupMenu();
        jointPopup.add(createMenuItem(Messages.lookup("menu.context.joint.plot"), "pop_scope", Icons.toolGraphIcon));
        jointPopup.add(createMenuItem(Messages.lookup("button.edit"), "editjoint", Icons.menuEditIcon));
        jointPopup.addSeparator();
        jointPopup.add(createMenuItem(Messages.lookup("button.delete"), "removejoint", Icons.toolDeleteIcon));
    }

    private void buildBodyMenu() {
        bodyContextMenu = new JPopupMenu();
        bodyContextMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.sendtoback"), "widgetsendback",
                null));
        bodyContextMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.bringtofront"),
                "widgetbringfront", null));
        bodyContextMenu.addSeparator();
        bodyContextMenu.add(createMenuItem(Messages.lookup("button.delete"), "removewidget", Icons.toolDeleteIcon));
    }

    private void scaleFixture(SimphyBody body, BodyFixture fixture, double scale) {
        fixture.setShape(GeometryUtil.scale(fixture.getShape(), scale, scale));
        // The mass is recomputed from the scaled shape, and the body's mass type is kept.
        body.setMassData(body.getMassData().getType());
    }

    private void flipBodies(List<SimphyBody> parts, boolean vertically, boolean horizontally) {
        // All parts share one pivot, so the layout of the group is mirrored and each part is not
        // just flipped in place.
        Vector2 centroid = new COMBody(parts).getWorldCenter();
        for (SimphyBody part : parts) {
            flipBody(part, vertically, horizontally, centroid);
        }
    }

    private void flipBody(SimphyBody body, boolean vertically, boolean horizontally, Vector2 pivot) {
        // A compound body is mirrored about the centroid of its own parts, so the pivot passed in
        // is not used for it.
        if (body instanceof COMBody) {
            List<SimphyBody> bodies = ((COMBody) body).getBodies();
            flipBodies(bodies, vertically, horizontally);
            for (Joint joint : ((COMBody) body).getInternalJoints()) {
                // Only an odd number of flips reverses handedness. Flipping both axes is a half
                // turn, so revolute angles keep their sign then.
                if (vertically ^ horizontally && (joint instanceof RevoluteJoint)) {
                    RevoluteJoint revolute = (RevoluteJoint) joint;
                    revolute.setReferenceAngle(-revolute.getReferenceAngle());
                    revolute.setMotorSpeed(-revolute.getMotorSpeed());
                    // Limits are negated and swapped so the lower limit stays below the upper,
                    // e.g. [-0.5, 1.2] becomes [-1.2, 0.5].
                    revolute.setLimits(-revolute.getUpperLimit(), -revolute.getLowerLimit());
                }
                if (vertically ^ horizontally && (joint instanceof SpindleJoint)) {
                    // spindle joints are left unchanged
                }
            }
            return;
        }

        // remember the local center of the body before its fixtures are flipped
        Vector2 oldCenter = body.getLocalCenter();
        // -1 along a flipped axis, 0 otherwise
        int xCoord = (horizontally) ? -1 : 0;
        int yCoord = (vertically) ? -1 : 0;

        // have the mass, inertia and center of mass
        double mass = GeometryUtil.getAssignedMass(body.getMassData());
        double inertia = GeometryUtil.getAssignedInertia(body.getMassData());
        Vector2 centre = body.getMassData().getCenter();

        // flip individual fixtures of body in place
        List<BodyFixture> fixtures = body.getFixtures();
        for (BodyFixture bf : fixtures) {
            bf.setShape(GeometryUtil.flip(bf.getShape(), vertically, horizontally));
        }

        // set new mass and inertia
        Mass nMass = new Mass(new Vector2(centre.x * (1 + 2 * xCoord), centre.y * (1 + 2 * yCoord)), mass, inertia);
        nMass.setType(body.getMassData().getType());
        body.setMassData(nMass);

        Vector2 newCenter = body.getLocalCenter();
        double rotation = body.getTransform().getRotationAngle();
        // A mirrored body at angle θ sits at -θ, so rotating by -2θ turns θ into -θ.
        body.rotateAboutCenter(-2 * rotation);

        // mirror the body's position about the pivot
        body.setPosition(body.getWorldCenter().sum(oldCenter.difference(newCenter)));
        // Reflection about the pivot is 2 * pivot - x, e.g. a pivot x of 1 and a centre x of 3
        // gives -1.
        body.setPosition((horizontally) ? 2.0 * pivot.x - body.getWorldCenter().x : body.getWorldCenter().x,
                (vertically) ? 2.0 * pivot.y - body.getWorldCenter().y : body.getWorldCenter().y);
        body.setLinearVelocity((1 + 2 * xCoord) * body.getLinearVelocity().x, (1 + 2 * yCoord) * body.getLinearVelocity().y);
        body.setAngularVelocity((1 + 2 * xCoord) * (1 + 2 * yCoord) * body.getAngularVelocity());
        // joints of the body
        List<Joint> joints = body.getJoints();
        for (Joint joint : joints) {
            body.getLocalCenter().add(oldCenter.difference(newCenter).product(0.5));
            if (joint.getBody1() == body) {
                Vector2 p = body.getLocalPoint(joint.getAnchor1());
                joint.translateLocalAnchor1(new Vector2(xCoord * (2.0 * p.x), yCoord * (2.0 * p.y)));
                if (joint.getBody2() == anchorBody) {
                    p = joint.getAnchor2();
                    joint.translateLocalAnchor2(new Vector2(xCoord * (2.0 * p.x - 2.0 * pivot.x),
                            yCoord * (2.0 * p.y - 2.0 * pivot.y)));
                }
            } else {
                Vector2 p = body.getLocalPoint(joint.getAnchor2());
                joint.translateLocalAnchor2(new Vector2(xCoord * (2.0 * p.x), yCoord * (2.0 * p.y)));
                if (joint.getBody1() == anchorBody) {
                    p = joint.getAnchor1();
                    joint.translateLocalAnchor1(new Vector2(xCoord * (2.0 * p.x - 2.0 * pivot.x),
                            yCoord * (2.0 * p.y - 2.0 * pivot.y)));
                }
            }
        }
        // The brush is mirrored along with the shape so its fill matches the flipped outline.
        if (body.getBrush() != null) {
            if (vertically) {
                body.getBrush().flipY();
            }
            if (horizontally) {
                body.getBrush().flipX();
            }
        }
    }

    private void flipFixture(SimphyBody body, BodyFixture fixture, boolean vertically, boolean horizontally) {
        fixture.setShape(GeometryUtil.flip(fixture.getShape(), vertically, horizontally));
        // An explicitly set mass is kept. Otherwise the mass is recomputed from the flipped shape.
        if (!body.isMassExplicit()) {
            body.setMassData(body.getMassData().getType());
        }
    }

    /**
     * Updates the curvePoints with the points where the segment crosses bodies.
     *
     * @param start     start of the segment
     * @param end       end of the segment
     * @param cutShapeQ if true the bodies crossed by the segment are cut
     */
    private void previewSegmentCut(Vector2 start, Vector2 end, boolean cutShapeQ) {
        // make a vector in the direction of the created segment
        Vector2 dir = (end.difference(start)).getNormalized();
        // length of the segment
        double len = end.distance(start);
        // two rays along the segment, one from each end, pointing towards each other
        Ray r1 = new Ray(start, dir);
        Ray r2 = new Ray(end, dir.getNegative());
        List<RaycastResult> listFront = new ArrayList<>();
        List<RaycastResult> listBack = new ArrayList<>();
        simulation.getWorld().raycast(r1, len, false, true, true, listFront);
        simulation.getWorld().raycast(r2, len, false, true, true, listBack);
        ArrayList<Vector2> splitPoints = new ArrayList<Vector2>();
        splitPoints.add(start);
        splitPoints.add(end);
        for (RaycastResult rr : listFront) {
            splitPoints.add(rr.getRaycast().getPoint());
        }
        for (RaycastResult rr : listBack) {
            splitPoints.add(rr.getRaycast().getPoint());
        }
        // Points are in the order start, end, front hits, back hits, and are not sorted along the
        // segment.
        curvePoints = splitPoints.toArray(new Vector2[0]);
        if (cutShapeQ && splitPoints.size() >= 2) {
            // The world lock keeps the simulation from stepping while joints are removed and
            // bodies are split.
            synchronized (WorldSimulation.LOCK) {

                Iterator<Joint> iterator = simulation.getWorld().getJointIterator();
                while (iterator.hasNext()) {
                    Joint joint = iterator.next();
                    // Only joints whose anchor-to-anchor line crosses the cut are removed. The
                    // rest keep their bodies.
                    if (Segment.getSegmentIntersection(start, end, joint.getAnchor1(), joint.getAnchor2()) == null)
                        continue;
                    // the joint crosses the cut
                    markJointRemoved(joint);
                }
                AreaBodyConverter.splitByRays(simulation.getWorld(), r1, listFront, listBack);
            }
        }
    }

    /**
     * Draws a Simphy Ray together with its reflections from the bodies it hits.
     */
    private void drawRay(GL2 gl, SimphyRay sr) {
        List<RaycastResult> results = new ArrayList<>();
        Vector2 start = sr.getStart();
        Vector2 n = sr.getDirectionVector();
        // With all set to false only the closest hit is returned, so results.get(0) is the first
        // surface the ray meets.
        if (simulation.getWorld().raycast(sr, 0.0, false, false, results)) {
            Raycast point = results.get(0).getRaycast();
            Vector2 hitPoint = point.getPoint();
            Vector2 normal = point.getNormal().getNormalized();
            RenderUtilities.fillRectangleFromCenter(gl, hitPoint.x, hitPoint.y, 0.02, 0.02);
            // n is unit vector and along the direction of the ray
            gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0F - sr.reflectionCount / (SimphyRay.max_Intersections + 1.0F));
            RenderUtilities.drawArrow(gl, start.x, start.y, n.x, n.y, hitPoint.distance(start));
            // reflect the direction about the surface normal
            n = (n.difference(normal.product(2.0 * n.dot(normal))));
            n.normalize();
            // Step a little along the new direction, less as the camera zooms in, so the next cast
            // does not hit the same surface again at once.
            hitPoint.add(n.product(1.0 / camera.getScale()));
            SimphyRay temp = new SimphyRay(sr.getName() + "k", hitPoint, n);
            temp.reflectionCount = sr.reflectionCount + 1;
            temp.setLength(20.0);
            sr.color[3] = 1.0f - sr.reflectionCount / (SimphyRay.max_Intersections + 1.0F);

            // Recursion depth is bounded by max_Intersections, since each reflected ray carries a
            // count one higher.
            if (sr.reflectionCount < SimphyRay.max_Intersections) {
                drawRay(gl, temp);
            }
        } else {
            gl.glColor4fv(sr.color, 0);
            gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(start.x + (sr.getLength() * n.x), start.y + (sr.getLength() * n.y));
            gl.glEnd();
        }

    }

    /**
     * Returns null when no body in the list is active and has fixtures. Callers must check for
     * that.
     */
    private AABB unionBounds(ArrayList<SimphyBody> bodiesInRect) {
        AABB aabb = null;
        for (Body body : bodiesInRect) {
            if (body.isActive() && body.getFixtureCount() != 0) {
                if (aabb == null) {
                    aabb = body.createAABB();
                } else {
                    aabb.union(body.createAABB());
                }
            }
        }
        return aabb;
    }

    private void moveSelection(World world, Vector2 offset) {
        if (offset.isZero() || !selectionGroup.isActive()) {
            return;
        }
        for (SimphyBody co : selectionGroup.getSelectedBodies()) {
            // Velocities are cleared so a dragged body does not keep moving when it is released.
            co.setLinearVelocity(new Vector2(0, 0));
            co.setAngularVelocity(0.0);
            co.translate(offset);
            for (Joint joint : co.getJoints()) {
                if (selectionGroup.getSelectedJoints().contains(joint)) {
                    // will be dealing with them later
                    continue;
                }
                if (joint.getBody1() == anchorBody) {
                    joint.translateLocalAnchor1(offset);

                } else if (joint.getBody2() == anchorBody) {
                    joint.translateLocalAnchor2(offset);
                }
            }
            // the AABB too needs to be updated
            world.getBroadphaseDetector().update(co);
        }
        // Joints
        for (Joint joint : selectionGroup.getSelectedJoints()) {
            boolean m1 = selectionGroup.containsBody((SimphyBody) joint.getBody1());
            boolean m2 = selectionGroup.containsBody((SimphyBody) joint.getBody2());
            // translate only the ends attached to bodies outside the selection
            if (m1 && m2) {
                continue;
            }
            if (!m1) {
                // The anchor on the unselected body is moved in that body's local frame, so the
                // world offset is rotated into it first.
                joint.translateLocalAnchor1(joint.getBody1().getTransform().getInverseTransformedR(offset));
            }
            if (!m2) {
                joint.translateLocalAnchor2(joint.getBody2().getTransform().getInverseTransformedR(offset));
            }

        }
        selectionGroup.update();
    }

    /**
     * Returns 1 to 8 for the box handles, 9 for the rotation handle, and -1 for no hit. Bounds are
     * in the body's local frame and the cursor is converted into it, so rotated bodies hit-test
     * correctly.
     */
    private int hitTestHandle(Vector2 cursor) {
        if (!bodyPicked) {
            return -1;
        }
        int pathIndex = 0;
        AABB bounds;
        Vector2 origin = null;
        if (bodyPicker.getSelected() != null) {
            bounds = bodyPicker.getSelected().createAABB(Transform.IDENTITY);
            origin = bodyPicker.getSelected().getLocalPoint(cursor);
        } else if (selectionGroup.isActive()) {
            selectionGroup.getCombinedBody().update();
            bounds = selectionGroup.getBounds();
            origin = selectionGroup.getCombinedBody().getLocalPoint(cursor);
            pathIndex = 1;
        } else {
            return -1;
        }
        if (bounds == null) {
            return -1;
        }
        // handles 1 to 8 run clockwise from the top left corner, 9 is the rotation handle
        double hitTolerance = handleScale;
        double minX = bounds.getMinX(), maxY = bounds.getMaxY();
        double maxX = bounds.getMaxX(), minY = bounds.getMinY();
        int resHandle = -1;
        Vector2 point = new Vector2();
        point.set(minX, maxY);
        // When handles overlap on a small box, the later match wins.
        if (origin.distance(point) < hitTolerance) {
            resHandle = 1;
        }
        point.set(.5 * (minX + maxX), maxY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 2;
        }
        point.set(maxX, maxY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 3;
        }
        point.set(maxX, .5 * (maxY + minY));
        if (origin.distance(point) < hitTolerance) {
            resHandle = 4;
        }
        point.set(maxX, minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 5;
        }
        point.set(.5 * (minX + maxX), minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 6;
        }
        point.set(minX, minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 7;
        }
        point.set(minX, .5 * (maxY + minY));
        if (origin.distance(point) < hitTolerance) {
            resHandle = 8;
        }

        // The rotation handle sits 5.5 tolerances above the top middle. It is checked last and
        // returns at once, so it wins over every other handle.
        point.set(.5 * (minX + maxX), maxY + 5.5 * hitTolerance);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 9;
            return resHandle;
        }
        // a multiple selection only offers the corner handles
        if (pathIndex != 0) {
            // Only odd (corner) handles are returned for a group. -1 is odd too, so a miss still
            // yields -1.
            if (!(resHandle % 2 == 0)) {
                return resHandle;
            }
            return -1;
        }

        return resHandle;
    }

    private void scaleSelection2(double scale) {
        if (bodyPicker.getSelected() != null) {
            bodyPicker.getSelected().scaleBy(scale, scale);
        } else if (selectionGroup.getBodyCount() > 0) {
            Vector2 centroid = COMBody.calculateCOM(selectionGroup.getSelectedBodies());
            for (SimphyBody body : selectionGroup.getSelectedBodies()) {
                body.scaleBy(scale, scale);
                // Each body is scaled about its own centre and then pushed away from the shared
                // centroid. For example, a centroid of (0, 0), a centre of (2, 0) and a scale of
                // 1.5 move the body by (1, 0) to (3, 0).
                body.translate(body.getWorldCenter().difference(centroid).multiply(scale - 1.0));
            }
            for (Joint joint : selectionGroup.getSelectedJoints()) {
                if (joint instanceof RevoluteJoint) {
                    RevoluteJoint joint2 = ((RevoluteJoint) joint);
                    // Torque and force limits grow with the square of the scale. Lengths and
                    // limits grow linearly.
                    joint2.setMaximumMotorTorque(joint2.getMaximumMotorTorque() * scale * scale);
                } else if (joint instanceof DistanceJoint) {
                    DistanceJoint joint2 = ((DistanceJoint) joint);
                    joint2.setDistance(joint2.getDistance() * scale);
                } else if (joint instanceof SpringJoint) {
                    SpringJoint joint2 = ((SpringJoint) joint);
                    joint2.setSpringConstant(joint2.getSpringConstant() * scale);
                } else if (joint instanceof RopeJoint) {
                    RopeJoint joint2 = ((RopeJoint) joint);
                    joint2.setUpperLimit(joint2.getUpperLimit() * scale);
                } else if (joint instanceof PrismaticJoint) {
                    PrismaticJoint joint2 = ((PrismaticJoint) joint);
                    joint2.setLowerLimit(joint2.getLowerLimit() * scale);
                    joint2.setUpperLimit(joint2.getUpperLimit() * scale);
                    joint2.setMaximumMotorForce(joint2.getMaximumMotorForce() * scale * scale);
                }
                joint.setSize((float) (joint.getSize() * scale));
            }
        }

    }

    /**
     * Does nothing unless a handle is grabbed and the cursor actually moved.
     */
    private void applyHandleDrag(Vector2 currentCursor, Vector2 cursorDelta) {
        if (!bodyPicked || resizeDrag.handleIndex < 0 || cursorDelta.isZero())
            return;
        // find the entity the transformation applies to
        AABB box = null;
        Vector2 dragVector = cursorDelta.copy();
        // we need to take into consideration the rotation of the body
        if (bodyPicker.getSelected() != null) {
            box = bodyPicker.getSelected().createAABB(Transform.IDENTITY);
            dragVector = cursorDelta.copy().rotate(-bodyPicker.getSelected().getRotation());
        } else if (selectionGroup.isActive()) {
            COMBody combinedBody = selectionGroup.getCombinedBody();
            box = selectionGroup.getBounds();
            dragVector = cursorDelta.copy().rotate(combinedBody.getRotation());
        } else {
            return;
        }
        if (box == null) {
            return;
        }
        int handle = resizeDrag.handleIndex;
        // With the graph shown, the drag is snapped to a grid whose step is the value of
        // getSleepThreshold. For example, a step of 0.5 turns a drag of (0.7, 0.2) into (0.5,
        // 0.0). A drag shorter than one step in both axes is ignored.
        if (AppSettings.isShowGraph() && handle != 9) {
            double postTarget = AppSettings.getSleepThreshold();
            if (Math.abs(cursorDelta.x) >= postTarget || Math.abs(cursorDelta.y) >= postTarget) {
                dragVector = new Vector2(postTarget * Math.round(cursorDelta.x / postTarget),
                        postTarget * Math.round(cursorDelta.y / postTarget));
            } else {
                return;
            }
        }
        double aspectRatio = box.getHeight() / box.getWidth();
        double sx = 1, sy = 1;
        double rotation = 0;
        switch (handle) {
            case 9: {
                SimphyBody rBody = bodyPicker.getSelected();
                if (selectionGroup.isActive()) {
                    rBody = selectionGroup.getCombinedBody();
                }
                if (rBody != null) {
                    Vector2 point = rBody.getLocalPoint(currentCursor);
                    double pr = rBody.getRotation();
                    // The handle sits straight above the centre, so a cursor straight up means no
                    // change. That is why a quarter turn is subtracted. The result is kept in [0,
                    // 2π).
                    double rot = pr + point.getDirection() - Math.PI * 0.5;
                    if (rot < 0) {
                        rot += 2 * Math.PI;
                    }

                    // snap the angle
                    if (AppSettings.isShowGraph()) {
                        double deg = Math.toDegrees(rot);
                        // The distance to the nearest multiple of 15° is at most 7.5°, so this
                        // angle always snaps.
                        if (Math.abs(deg - 15.0D * Math.round(deg / 15.0)) < 15.0D) {
                            deg = 15.0D * Math.round(deg / 15.0);
                        }
                        rot = Math.toRadians(deg);
                    } else {
                        double deg = Math.toDegrees(rot);
                        // Without the graph, only angles within 5° of a right angle snap, e.g. 87°
                        // becomes 90°.
                        if (Math.abs(deg - 90.0D * Math.round(deg / 90.0)) < 5.0D) {
                            deg = 90.0D * Math.round(deg / 90.0);
                        }
                        rot = Math.toRadians(deg);
                    }
                    if (rot != pr) {
                        rBody.rotate(rot - pr, rBody.getWorldCenter());
                        statusBar.showMessage(rBody.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
                                + RenderUtilities.formatVector2(rBody.getWorldCenter()) + " , "
                                + Messages.lookup("statusbar.rotation") + " :"
                                + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rBody.getRotation())) + (char) 176
                                + " ]");
                    }
                    return;
                }
                break;
            }
            case 1:
                // Corner handles keep the aspect ratio. The larger drag component drives and the
                // other is derived from it. For handle 3 on a 2 x 1 box, a drag of (0.4, 0.1)
                // becomes (0.4, 0.2), giving sx = sy = 1.2.
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = -dragVector.x * aspectRatio;
                } else {
                    dragVector.x = -dragVector.y / aspectRatio;
                }
                // On the left or bottom edge an outward drag is negative, hence 1 - d for those
                // sides.
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 2:
                sx = 1.0;
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 3:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = dragVector.x * aspectRatio;
                } else {
                    dragVector.x = dragVector.y / aspectRatio;
                }
                sx = 1.0 + dragVector.x / box.getWidth();
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 4:
                sx = 1.0 + dragVector.x / box.getWidth();
                break;
            case 5:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = -dragVector.x * aspectRatio;
                } else {
                    dragVector.x = -dragVector.y / aspectRatio;
                }
                sx = 1.0 + dragVector.x / box.getWidth();
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 6:
                sx = 1.0;
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 7:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = dragVector.x * aspectRatio;
                } else {
                    dragVector.x = dragVector.y / aspectRatio;
                }
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 8:
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0;
                break;
        }
        // A step that would shrink below 20% of the current size is rejected, which also keeps
        // both factors positive.
        if (sx < 0.2 || sy < 0.2)
            return;
        if (bodyPicker.getSelected() != null) {
            resizeBody(bodyPicker.getSelected(), dragVector, sx, sy, box, handle);
        } else if (handle % 2 != 0 && selectionGroup.isActive()) {
            resizeBody(selectionGroup.getCombinedBody(), dragVector, sx, sy, box, handle);
            selectionGroup.update();
        } else {
            return;
        }
        resizeDrag.update(resizeDrag.getPivot().add(cursorDelta), rotation);
    }

	private void resizeBody(SimphyBody body, Vector2 point, double scaleX, double scaleY, AABB aabb, int handle) {
		// Either scale factor below 0.2 rejects the whole step and leaves the body untouched, so a
		// fast drag cannot shrink a body to nothing.
		if (scaleX < 0.2 || scaleY < 0.2) { return; }
		
		double rotationAngle = body.getTransform().getRotationAngle();
		Vector2 translate = new Vector2();
		
		body.scaleBy(scaleX, scaleY);
		// shift by half the size change so the side opposite the dragged handle stays in place
		translate.set((scaleX - 1.0) * aabb.getWidth() / 2, (scaleY - 1.0) * aabb.getHeight() / 2);

		// Handles 1, 7 and 8 flip the x shift and handles 5, 6 and 7 flip the y shift, so handle 7
		// flips both.
		if (handle == 1 || handle == 7 || handle == 8) {
			translate.set(-translate.x, translate.y);
		}
		if (handle == 6 || handle == 7 || handle == 5) {
			translate.set(translate.x, -translate.y);
		}
		
		// The shift is worked out along the body's own axes, then turned by the body's angle into
		// world space.
		translate.rotate(rotationAngle);
		body.translate(translate);
	}

	public void syncSelection() {
		if (simulation.world == null) {return; }
		
		// The group is reset before each apply, so it ends up holding only the last selected body,
		// or the last selected joint if any joint is selected.
		for (Body body : simulation.world.getBodies()) {
			SimphyBody BODY = (SimphyBody) body;
			if (BODY.isSelected()) {
				selectionGroup.end(); selectionGroup.begin();
				selectionGroup.addBody(BODY);
			}
		}
		
		for(int i = 0; i < simulation.world.getJointCount(); i++) {
			Joint joint = simulation.world.getJoint(i);
			if (joint.selected) {
				selectionGroup.end(); selectionGroup.begin();
				selectionGroup.addJoint(joint);
			}
		}
	}

	public void refreshToolbar() {
		lockToggle.setSelected(AppSettings.isShowLegend());
		gridToggle.setSelected(AppSettings.isShowHud());
		snapGridToggle.setSelected(AppSettings.isShowGraph());
		customAxisToggle.setSelected(AppSettings.hasSelection());

		if (AppSettings.isShowHud()) {
			snapGridToggle.setVisible(true);
			((JSpinner.DefaultEditor) gridSizeSpinner.getEditor()).getTextField().setColumns(3);
			gridSizeSpinner.setMaximumSize(new Dimension((int)gridSizeSpinner.getMinimumSize().getWidth(), AppSettings.darkTheme ?26 : (int) gridSizeSpinner.getMinimumSize().getHeight()));
			gridSizeSpinner.setVisible(true);
		}

		glCanvas.setCursor(Cursor.getDefaultCursor());
	}

	/**
	 * Brings the window's controls in line with the simulation: title, undo and redo, side panel
	 * and property table. Calls from other threads are passed to the event thread.
	 */
	public void refreshView() {
		if (!SwingUtilities.isEventDispatchThread()) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					refreshView();
				}
			});
			return;
		}
		setTitle(buildWindowTitle());
		refreshHistoryButtons();
		sidePanel.refresh();
		propertyTable.refreshLater();
	}

	/**
	 * Lays out the canvas GUI for the current viewport and shows the active tool in its toolbars.
	 */
	private void initGuiState() {
		GuiManager.updateState("resize");
		GuiManager.updateState(toolSelected ? "tool-" + activeTool : "tool-move");
	}

	/**
	 * Shows or hides the dock holding the side panel and the property table.
	 */
	private void setDockVisible(boolean visible) {
		treeSplitPane.setVisible(visible);
		propertyTable.refreshLater();
	}

	/**
	 * Shows the widget under the pointer in the property table for editing.
	 */
	private void editWidget() {
		if (activeWidget == null) {
			return;
		}
		setDockVisible(true);
		propertyTable.setSelectedObject(activeWidget);
	}

	/**
	 * Selects the body as a click on it does, and shows it in the property table.
	 */
	public void selectBody(SimphyBody body) {
		resetTool();
		bodyPicker.select(body);
		propertyTable.setSelectedBody(body);
	}

	/**
	 * Opens the body for fixture editing, as a double click on it does, with the drawing tool of
	 * the given command active, so the shapes drawn become fixtures of the body.
	 */
	public void editBodyFixtures(SimphyBody body, String toolCommand) {
		resetTool();
		propertyTable.setSelectedBody(null);
		editedBodySelection.select(body);
		body.setAsleep(false);
		body.setActive(true);
		fireCommand(toolCommand, false);
	}

	/**
	 * Selections can be edited only while paused, and never in a test simulation.
	 */
	public boolean isEditable() {
		return isPaused() && !(simulation instanceof TestSimulation);
	}

	/**
	 * Whether a simulation follows the current one in the list of loaded simulations.
	 */
	public boolean hasNext() {
		int index = loadedNames.indexOf(simulation.sourceName);
		return index >= 0 && index < loadedNames.size() - 1;
	}

	/**
	 * Whether a simulation precedes the current one in the list of loaded simulations.
	 */
	public boolean hasPrevious() {
		return loadedNames.indexOf(simulation.sourceName) > 0;
	}

	public void showTrialDialog() {
		toFront();
		if (JOptionPane.showOptionDialog(this,
				Messages.lookup("dialog.trial.text"), Messages.lookup("dialog.trial.title"), JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, new Object[]{ "Cancel", "Register"}, Integer.valueOf(0)) == 1) {
			org.dornenor.simphy.update.LicenseActivationDialog.showDialog(instance);
		}
	}

	/**
	 * Clearing both input handlers drops keys and buttons still marked pressed from before focus
	 * moved, and a stopped animator is resumed.
	 */
	public void focusGained(FocusEvent paramFocusEvent) {
		if (keyboardHandler != null)
			keyboardHandler.releaseAll();
		if (gestureListener != null)
			gestureListener.reset();
		glCanvas.requestFocus();
		if (!animator.isAnimating()) {
			animator.resume();
		}
	}

	/**
	 * Losing focus clears input but leaves the animator running.
	 */
	public void focusLost(FocusEvent paramFocusEvent) {
		if (keyboardHandler != null)
			keyboardHandler.releaseAll();
		if (gestureListener != null) {
			gestureListener.reset();
			GuiManager.getGui().closeup();
		}
	}

	private void initFrame() {
		setIconImage(Icons.simphyLogoIcon.getImage());

		AppListener watcher = new AppListener(this);
		watcher.install();
	}

	public void componentResized(ComponentEvent paramComponentEvent) {
	}

	/**
	 * Keeps the overlay pinned to the canvas's on-screen position and hides any floating control
	 * buttons.
	 */
	public void componentMoved(ComponentEvent paramComponentEvent) {
		if (overlayWindow.isVisible()) 
			if (overlayWindow.getComponentCount() > 0) {
				overlayWindow.setLocation(glCanvas.getLocationOnScreen());
			}

		if (controlButtons != null) {
			for (ControlButton btn : controlButtons) {
				if (btn == null)
					continue;
				btn.hide();
			}
		}
	}

	public void componentShown(ComponentEvent paramComponentEvent) {
	}

	public void componentHidden(ComponentEvent paramComponentEvent) {
		if (overlayWindow.isVisible()) 
			if (overlayWindow.getComponentCount() > 0) {
				overlayWindow.setLocation(glCanvas.getLocationOnScreen());
			}

		if (controlButtons != null) {
			for (ControlButton btn : controlButtons) {
				if (btn == null)
					continue;
				btn.hide();
			}
		}
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (evt.getSource() instanceof JSplitPane) {
			// A divider location of 0 means the split pane is collapsed, so the property table is
			// disabled until it is reopened.
			if ((Integer)evt.getNewValue() == 0) 
				propertyTable.setEnabled(false);
			else 
				propertyTable.setEnabled(true);
		}
	}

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

	public class MouseInput {

		private org.dornenor.simphy.gesture.tool.MoveAction dragHandler;
		private org.dornenor.simphy.gesture.tool.ShapeGestureTool rotateHandler;
		private org.dornenor.simphy.gesture.tool.ScaleAction resizeHandler;

		public MouseInput(World world) {
			dragHandler = new org.dornenor.simphy.gesture.tool.MoveAction(SimphyFrame.this, world);
			rotateHandler = new org.dornenor.simphy.gesture.tool.ShapeGestureTool(SimphyFrame.this, world);
			resizeHandler = new org.dornenor.simphy.gesture.tool.ScaleAction(SimphyFrame.this, world);
		}

		public void updateAll(World world) {
			dragHandler.update(world);
			rotateHandler.update(world);
			resizeHandler.update(world);
		}

		private void handleInput(final World world) {

			if (keyboardHandler.isKeyDown(KeyEvent.VK_DELETE) || keyboardHandler.isKeyDown(KeyEvent.VK_BACK_SPACE)) {
				// Both keys are released so a single press deletes only once.
				keyboardHandler.releaseKey(KeyEvent.VK_DELETE);
				keyboardHandler.releaseKey(KeyEvent.VK_BACK_SPACE);
				
				// Walks backwards so removals do not shift indices still to be visited; joints go
				// before bodies.
				for (int i = world.getJointCount() - 1; i >= 0; i--) {
					Joint joint = world.getJoint(i);
					if (joint == null)
						continue;
					if (joint.selected) {
						SimphyFrame.this.markJointRemoved(joint);
					}
				}

				for (int i = world.getBodyCount() - 1; i >= 0; i--) {
					SimphyBody body = (SimphyBody) world.getBody(i);
					if (body == null)
						continue;
					if (body.isSelected()) {
						SimphyFrame.this.markBodyRemoved(body);
					}
				}
			}

			if (gestureListener.hasWheelMovement()) {
				// Positive wheel rotation zooms out and negative zooms in.
				if (gestureListener.getWheelDelta() > 0) {
					simulation.getCamera().zoomOut();
				} else {
					simulation.getCamera().zoomIn();
				}
				statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(simulation.getCamera().getScale()) + "%");
			}


			Point temp = gestureListener.getPosition();
			// Without a pointer location only the delete and zoom handling above take effect.
			if (temp == null)
				return;

			Vector2 screenPoint = new Vector2(temp.getX(), temp.getY());
			Vector2 worldPoint = SimphyFrame.this.screenToWorld(screenPoint);

			// A right-button drag always moves, whatever the selection.
			if (gestureListener.isHeld(MouseEvent.BUTTON3)) {
				if (!dragHandler.isActive()) {
					dispatchPointer(worldPoint);
					dragHandler.begin(world, worldPoint);
				} else {
					if (gestureListener.isMoving()) {
						dragHandler.moveTo(worldPoint);
					}
				}
			} else if (gestureListener.isReleased(MouseEvent.BUTTON3)) {
				if (dragHandler.isActive())
					dragHandler.end(worldPoint);
			}


			// While resize mode is on, left-button input goes only to the resize handler and the
			// rest of the method is skipped.
			if (resizeHandler.isEnabled()) {
				if (gestureListener.isHeld(MouseEvent.BUTTON1)) {
					if (!resizeHandler.isActive()) {
						resizeHandler.handle = resizeHandler.findHandle(worldPoint);
						// A handle above 0 means the pointer is on a resize handle; anything else
						// commits and leaves resize mode.
						if (resizeHandler.handle > 0) {
							resizeHandler.begin(world, worldPoint);
						} else {
							dispatchPointer(worldPoint);
						}
					} else {
						if (gestureListener.isMoving()) {
							resizeHandler.moveTo(worldPoint);
						}
					}
				} else if (gestureListener.isReleased(MouseEvent.BUTTON1) && !gestureListener.isDoubleClicked(MouseEvent.BUTTON1)) {
					resizeHandler.end(worldPoint);
				} else if (gestureListener.isMoving()) {
					resizeHandler.handle = resizeHandler.findHandle(worldPoint);
				}
				
				gestureListener.reset();
				return;
			}


			// A double click on a body selects it and turns on resize mode.
			if (gestureListener.isDoubleClicked(MouseEvent.BUTTON1)) {
				dispatchPointer(worldPoint);
				SimphyBody body = findTouchableBodyAt(world, worldPoint);
				if (body != null) {
					if (body.isSelected()) {
						resizeHandler.setEnabled(true);
					} else {
						body.setSelected(true);
						resizeHandler.setEnabled(true);
					}
				} else {
					syncSelection();
					requestPause(!simulationPaused);
				}
			} else if (gestureListener.isClicked(MouseEvent.BUTTON1)) {
				Joint joint = findJointAt(world, worldPoint);
				if (joint != null) {
					dispatchPointer(worldPoint);
					syncSelection();
					joint.selected = true;
				} else {
					SimphyBody body = findTouchableBodyAt(world, worldPoint);
					// Clicking empty space or an already selected body only commits and resyncs
					// the selection.
					if (body == null || body.isSelected()) {
						if (!resizeHandler.isActive()) {
							dispatchPointer(worldPoint);
							syncSelection();
						}
					} else {
						dispatchPointer(worldPoint);
						syncSelection();
						body.setSelected(true);
						gestureListener.reset();
					}
				}
			} else if (gestureListener.isReleased(MouseEvent.BUTTON1)) {
				dispatchPointer(worldPoint);
			} else if (gestureListener.isHeld(MouseEvent.BUTTON1)) {
				if (dragHandler.isActive()) {
					if (gestureListener.isMoving()) {
						dragHandler.moveTo(worldPoint);
					}
				} else if (rotateHandler.isActive()) {
					if (gestureListener.isMoving()) {
						rotateHandler.moveTo(screenPoint);
					}
				} else {

					// Pressing on a selected body starts a move; pressing anywhere else starts the
					// gesture tool, which works in screen coordinates.
					SimphyBody body = findTouchableBodyAt(world, worldPoint);
					if (body != null && body.isSelected()) {
						if (!dragHandler.isActive()) {
							dispatchPointer(worldPoint);
							dragHandler.begin(world, worldPoint);
						}
					} else {

						if (!rotateHandler.isActive()) {
							dispatchPointer(worldPoint);
							rotateHandler.begin(world, screenPoint);
						}
					}
				}
			}
			
			gestureListener.reset();
		}

		/**
		 * Modifier id is 0 for none, 1 for Shift, 2 for Control, and Shift wins when both are
		 * held. Only the first active handler commits, and resize mode is always switched off
		 * afterwards.
		 */
		public void dispatchPointer(Vector2 pointer) {
			int id = 0;
			if (keyboardHandler.isKeyDown(KeyEvent.VK_SHIFT)) {
				id = 1;
			} else if (keyboardHandler.isKeyDown(KeyEvent.VK_CONTROL)) {
				id = 2;
			}
			if (dragHandler.isActive()) {
				dragHandler.commit(pointer, id);
			} else if (rotateHandler.isActive()) {
				rotateHandler.commit(pointer, id);
			} else if (resizeHandler.isActive()) {
				resizeHandler.commit(pointer, id);
			}
			resizeHandler.setEnabled(false);
		}

		/**
		 * The resize handler draws last, so it appears on top of the other two.
		 */
		public void drawAll(GL2 gl) {
			rotateHandler.draw(gl);
			dragHandler.draw(gl); 
			resizeHandler.draw(gl); 
		}
	}
}
