package org.dornenor.simphy;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import com.jogamp.opengl.util.texture.Texture;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.JWindow;
import javax.swing.KeyStroke;
import javax.swing.Timer;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.CursorPositionLabel;
import org.dornenor.simphy.controls.ElapsedTimeLabel;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.controls.UiEventListener;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.AddShapeAction;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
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
import org.dornenor.simphy.panels.EditorPanel;
import org.dornenor.simphy.panels.propertytable.CheckBoxPopupButton;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.SystemUtilities;

/**
 * One object receives the GL lifecycle callbacks and the window, component, focus, action and
 * property-change events. With an FPSAnimator driving the canvas, display calls arrive on the
 * animator's thread while the AWT events arrive on the event dispatch thread. Any state the two
 * touch is therefore shared across threads.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

    private static final long SERIAL_ID = -7050279589455803564L;
    public static SimphyFrame instance;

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
    public WorldSimulation simulation;
    public WorldCamera camera;

    public GLCanvas glCanvas;
    public StatusBar statusBar;


    private Dimension canvasSize;
    public WorldCanvas worldCanvas = new WorldCanvas();

    /**
     * FPSAnimator schedules repeated display calls at a target rate from its own timer thread.
     */
    FPSAnimator animator;

    AWTGLReadBufferUtil readBufferUtil;

    private int frameRate = 60;
    long frameTimestamp;
    private boolean autoRefresh = true;
    private int stepCount;
    public final KeyboardHandler inputState;
    public final GestureListener inputState2;
    private FrameRateCounter fpsCounter;
    private File currentFile;
    protected String title;

    private Map<String, String> properties = new HashMap<String, String>();

    private JPanel contentPanel;
    /**
     * This also starts at -1, outside the range of every code defined in this class.
     */
    private int activeToolBarMode = -1;
    private JWindow overlayWindow;
    private JToolBar currentToolBar;
    private JToolBar secondaryToolBar;
    private JMenuBar menuBar;
    private JMenu fileMenu;
    private JMenu editMenu;
    private JMenuItem newItem;
    private JMenuItem openMenuItem;
    private JMenuItem devMenuItem;
    private JMenuItem reloadItem;
    private JMenuItem clearMenuItem;
    private JMenuItem duplicateMenuItem;
    private JMenuItem deleteMenuItem;
    private JMenu editMenu2;
    private ArrayList<JMenuItem> recentFileItems = new ArrayList<JMenuItem>();
    private JMenu snapshotMenu;
    private JMenu toolsMenu;
    private JMenu helpMenu;
    private JMenu optionsMenu;
    private JMenuItem aboutMenuItem;
    private JMenu lafMenu;
    private JMenuItem[] toolbarItems;
    private JMenuItem helpContentsItem;
    private JMenuItem aboutItem;
    private JMenuItem registerItem;
    private JMenuItem checkUpdatesItem;
    private JMenuItem[] exampleMenuItems;
    public EditorPanel editorPanel;
    private JSplitPane treeSplitPane;
    private JToolBar leftToolBar;
    private JSpinner fontSizeSpinner;
    private JSpinner cagFinenessSpinner;
    private JToolBar curveToolBar;
    private JSpinner curveWidthSpinner;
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
    public ControlSlider[] toolButtons;
    private JToolBar massToolBar;
    public ControlSlider[] actionButtons;
    private JToolBar circuitsToolbar;
    public ControlSlider[] circuitButtons;
    private JToolBar dampingToolBar;
    public ControlSlider[] dampingSliders;
        ControlButton[] controlButtons;
    private JToolBar jointToolBar;
    private int paintMode;
    private ControlSlider paintToolPanel;
    private JToggleButton[] jointToggles;
    private ColorSwatch colorButton;
    private JToolBar chainToolBar;
    private JSpinner alphaSpinner;
    private float chainLinkWidth = 0.1f;
    private ColorSwatch chainColorButton;
    private JComboBox<String> chainJointCombo;
    private JComboBox<String> chainShapeCombo;
    private JToggleButton chainBindLettersToggle;
    private JToolBar snapToolBar;
    /**
     * Field initialisers run before the constructor body, so AppDefaults must already be able to
     * supply a colour when the frame is created.
     */
    private ColorSwatch backgroundColorButton = new ColorSwatch(AppDefaults.defaultColor().toAWTColor());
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
     * This tracer is static, so it is created once at class load with a null argument and shared
     * by every frame instance.
     */
    private static Tracer tracer = new Tracer(null);
    private JToolBar bodyToolBar;
    private JToolBar fixtureToolBar;
    private JComboBox<String> forceModeCombo;
    private SliderWithField fbdSlider;
    private SliderWithField frictionSlider;
    private SliderWithField timeStepControl;
    private SliderWithField densitySlider;
    private JButton addBodyButton;
    private JButton fitButton2;
    private JButton addJointButton;
    private JButton undoButton;
    private JButton redoButton;
    private JButton moveUpButton;
    private JButton moveDownButton;
    private JButton clearButton;
    private CheckBoxPopupButton propertyTable2;
    public JToggleButton[] modeButtons;
    public JToggleButton toggleButton;
    public JToggleButton editBodyToggle;
    private JButton loadButton;
    private JButton saveButton;
    private JButton exportButton;
    private JToggleButton penToggle;
    private JToggleButton customAxisToggle;
    private JToggleButton customGravityToggle;
    private JToggleButton gridToggle;
    private JToggleButton lockToggle;
    private JToggleButton hideToggle;
    private JToggleButton pinToggle;
    private JToggleButton moveToggle;
    private JToggleButton highlightToggle;
    private JButton scriptEditorButton;
    private JToggleButton dragToggle;
    private JToggleButton deleteToggle;
    public JToggleButton calculatorToggle;
    public JToggleButton tableToggle;
    private ElapsedTimeLabel controlDialog;

    private CursorPositionLabel controlGroup;

    private MultiSelectAction selectionGroup = new MultiSelectAction();
    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<>();
    private SelectionAction<Joint> jointSelection = new SelectionAction<>();
    private PointAction panDrag = new PointAction();
    private PinJoint mouseJoint;
    private ThresholdDragAction hoverAction = new ThresholdDragAction();
    private ResizeAction deleteAction = new ResizeAction();
    private SelectionAction<SimphyBody> bodyDragSet = new SelectionAction<>();
    private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<>();
    private PointAction dragAction = new PointAction();
    private ThresholdDragAction fixtureEditor = new ThresholdDragAction();
    private CameraPanAction panTool = new CameraPanAction();
    private RotateAction boxSelect = new RotateAction();
    private DragAction mouseActionHandler = new DragAction();
    private BodyDragAction pointerActionB = new BodyDragAction();

    private SimphyBody hoveredBody = null;

    public Color backgroundColor;

    private double gridSpacing = 0.25;

    private Vector2[] curvePoints;

    private int handleIndex = 0;

    private boolean polyClosed = false;

    private ArrayList<Vector2> pathPoints;

    private Joint hoveredJoint;

    public SimphyBody selectedBody2;

    private SimphyForce forceArrow;

    private SimphyForce endForce;

    public SimphyBody cameraBody = null;

    public Vector2 mousePosition = new Vector2();

    private SimphyBody graphBody = null;

    public PropertyPanel propertyTable;

    private JSpinner gridSizeSpinner;

    private JToggleButton snapGridToggle;

    private AppSettings mouseSettings;

    /**
     * These mode, tool and menu codes are instance fields, not static ones, so each frame carries
     * its own copies and they can only be read through an instance. Each value must stay distinct
     * from the others, because one integer field records which code is active.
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

    public final int MODE_CURVE_WIDTH = 12;

    public final int MENU_CODE_13 = 13;

    public final int MENU_CODE_14 = 14;

    public final int MENU_CODE_15 = 15;

    public final int MENU_CODE_16 = 16;

    public final int MENU_CODE_17 = 17;

    public final int MENU_CODE_18 = 18;

    public final int MENU_CODE_19 = 19;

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
     */
    public int activeTool = -1;
    double accumulatedTime = 0;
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
    private int decimalPlaces = 3;
    public JPopupMenu bodyPopup;
    public JPopupMenu bodyPopup2;
    public JPopupMenu canvasPopup;
    JPopupMenu fixturePopup;
    public JPopupMenu bodyContextMenu;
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
    public SimphyBody selectedBody;
    private Joint contextJoint;
    Vector2 copyAnchor = new Vector2();
    Vector2 copyCentroid = new Vector2();
    public String statusText = "";
    private boolean autoRefresh2 = true;
    private boolean axesVisible = true;
    private boolean antialiasing = false;
    private Object activeWidget = null;
    private Object draggingObject = null;
    private boolean expressionActive = false;
    private boolean jointPending = false;
    private HashMap<KeyStroke, String> keyBindings = new HashMap<KeyStroke, String>();
    private boolean actionBusy = false;
    public static boolean forceAllVectors = false;
    public static boolean showProfiler = false;
    /**
     * This flag is fixed at class load from the platform check and cannot change while the program
     * runs.
     */
    public static final boolean DEBUG_MODE = SystemUtilities.isMac();
    /**
     * ConcurrentHashMap rejects null keys and null values, so every stored rectangle and brush
     * must be non-null. Lookups depend on how Rectangle defines equality and hashing.
     */
    private ConcurrentHashMap<Rectangle, Brush> brushByBounds = new ConcurrentHashMap<>();
    private boolean repaintPending = false;
    /**
     * Copy-on-write lists give each iterator a snapshot, so a pass over bodies or joints does not
     * throw if another thread adds or removes entries mid-pass. Every add or remove copies the
     * whole backing array, so frequent edits of large lists are costly.
     */
    private List<SimphyBody> bodyList = new CopyOnWriteArrayList<>();
    private List<SimphyBody> removedBodies = new CopyOnWriteArrayList<>();
    private List<Joint> jointList = new CopyOnWriteArrayList<>();
    private List<Joint> removedJoints = new CopyOnWriteArrayList<>();
    public BufferedImage screenshot = null;
    private boolean autoSave = true;
    private SimphyBody snapBody = null;
    private Joint focusedJoint = null;
    private Shape2D pendingShape = null;
    private CircuitElm elmUnderMouse = null;
    private boolean addingShape = false;
    private AddShapeAction addShapeAction = new AddShapeAction();
    private CircuitElm hoveredElement = null;
    private AddCircuitAction addCircuitAction = new AddCircuitAction();
    public static boolean globalFlag = false;
    public static ArrayList<String> loadedNames = new ArrayList<>();
    private boolean canvasReady = false;
    public Vector2 scratchVector = new Vector2();
    private float handleScale = 0.1f;
    private final int sidebarWidth = 250;

    public SimulationOpener animationController;
    private Timer repaintTimer;
    private UiEventListener controlListener;
    int frameIndex = 0;

    Vector2 cameraTarget = new Vector2();
    float cameraLerp = 0.95f;
    byte currentMode = 0;
    public boolean renderRequested = false;

    /**
     * GL canvas that reports a surface size scaled by the pixel scale factor
     * when the underlying surface is not already larger than the component.
     */
    public class ScaledGLCanvas extends GLCanvas {
        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }

        /**
         * Reports the drawable width in pixels, which can be larger than the component's width in
         * layout units.
         */
        @Override
        public int getSurfaceWidth() {
            int sw = super.getSurfaceWidth();
            // Returning the reported surface width unchanged when it is already wider than the
            // component keeps the pixel scale factor from being applied on top of scaling the
            // toolkit has already done. Equal sizes fall through and get scaled.
            if ( sw > getWidth() ) return sw;
            return (int)(super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int sh = super.getSurfaceHeight();
            if ( sh > getWidth() ) return sh;
            // The cast truncates toward zero. For example, a 101-pixel-high component with a
            // factor of 1.5 gives 151.5, which is reported as 151.
            return (int)(super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }
}
