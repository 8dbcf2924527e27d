/*
 * Reads a simulation XML document with a SAX parser and turns it into a WorldSimulation. The
 * static load entry points set the shared flags fromFile and baseDirectory, then load creates one
 * handler, lets the parser drive startElement, characters and endElement, and afterwards copies
 * what the handler collected into a new ParticleWorld and WorldSimulation. While parsing, the
 * handler keeps scratch fields for each kind of object being read (body, fixture, shape, joint,
 * field, controller, tracer, widget). Child elements fill these fields and the closing tag of the
 * parent consumes them, so elements must appear in that nesting and order. Preference elements
 * write straight into static AppSettings fields as soon as their text arrives, so those changes
 * take effect even if the parse later fails.
 */
package org.dornenor.simphy.xml;

import java.awt.Rectangle;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.dyn4j.collision.Bounds;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dyn4j.collision.broadphase.BroadphaseDetector;
import org.dyn4j.collision.broadphase.DynamicAABBTree;
import org.dyn4j.collision.broadphase.Sap;
import org.dyn4j.collision.continuous.ConservativeAdvancement;
import org.dyn4j.collision.continuous.TimeOfImpactDetector;
import org.dyn4j.collision.manifold.ClippingManifoldSolver;
import org.dyn4j.collision.manifold.ManifoldSolver;
import org.dyn4j.collision.narrowphase.Gjk;
import org.dyn4j.collision.narrowphase.NarrowphaseDetector;
import org.dyn4j.collision.narrowphase.Sat;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.Capacity;
import org.dyn4j.dynamics.ContinuousDetectionMode;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.AngleJoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.FrictionJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Link;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleEmitterDef;
import org.dyn4j.particle.ParticleSystemDef;
import org.dyn4j.particle.ParticleWorld;
import org.dyn4j.geometry.GeometryUtil;
import org.dyn4j.dynamics.joint.JointUtil;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.AccelerationController;
import org.dornenor.simphy.dynamics.controllers.AngVelocityController;
import org.dornenor.simphy.dynamics.controllers.AngleController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.PositionController;
import org.dornenor.simphy.dynamics.controllers.PropertyController;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.fields.GravitationalField;
import org.dornenor.simphy.dynamics.fields.MagneticField;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.ParentShapeArray2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.PointOnBody2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.QuickEditDialog;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.gui.Timer;
import org.dornenor.simphy.lab.Variable;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.TextUtils;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

// SAX handler that reads a simulation description and builds the world,
// bodies, joints, widgets and settings from it.
public class SimulationParser extends DefaultHandler {

	/**
	 * Directory of the document being loaded. loadFile sets it, Texture elements resolve their
	 * file names against it, and isInBaseDirectory confines them to it. It is static, so
	 * loadString and loadStream do not change it and see whatever value the last loadFile left.
	 */
	public static String baseDirectory = null;

	/**
	 * True for loadFile and loadStream, false for loadString. It decides whether Brush looks first
	 * in the brushes defined by the document, whether Font, File and Sound elements are read at
	 * all, and whether load copies the loaded gravity into AppSettings.gravity.
	 */
	public static boolean fromFile = false;
	/**
	 * Gates every preference element that writes AppSettings or picks collision detectors, the
	 * simulation name or the camera scale. Nothing here sets it to false; closing a Preferences
	 * element sets it back to true.
	 */
	public static boolean applyPreferences = true;

	/**
	 * Taken from the Simulation element's access attribute, 0 when absent; load copies it into the
	 * simulation's speedFactor field.
	 */
	private int accessLevel = 0;

	/**
	 * Taken from the price attribute, 0 when absent; load stores it in the simulation's timeStep
	 * field.
	 */
	private double price = 0.0;

	/**
	 * Taken from the speed attribute, 1 when absent; load stores it in the simulation's zoom
	 * field.
	 */
	private double speed = 1;

	private String title = "";

	private String author = "";

	private String description = "";

	private String categories = "";

	/**
	 * Raw text of the GeometrySettings preference, handed to the simulation's category field
	 * without parsing.
	 */
	private String geometrySettings;

	/**
	 * Raw text of the CircuitSettings preference, handed to the simulation's subtitle field.
	 */
	private String circuitSettings;
	/**
	 * Width and height are shared by Bounds, the sized Shape types and Widget. They are never
	 * reset, so an element that omits them reuses the last value read.
	 */
	private double height;
	private double width;
	/**
	 * LocalRotation in degrees; converted to radians when a Rectangle, Slice, Ellipse, Parabola or
	 * Capsule shape closes.
	 */
	private double rotation; // local rotation
	/**
	 * Slice angle passed to createSliceAtOrigin as read, with no degree conversion; defaults to a
	 * quarter turn.
	 */
	private double theta = Math.PI / 2.0;
	/**
	 * Shared by Camera (offset), Transform (body position), Bounds and Widget (placement). Only
	 * the Camera close sets it back to null, so every other user sees the last Translation read.
	 */
	private Vector2 translation;
	/**
	 * Rotation text in degrees, converted to radians when Transform closes.
	 */
	private double transformRotation;

	private boolean inSystem;
	/**
	 * Separates the world-level AutoSleep inside Settings from a body's AutoSleep elsewhere;
	 * characters checks it for both.
	 */
	private boolean inSettings;
	private boolean inPartOfGroups;
	private boolean inCollideWithGroups;
	/**
	 * A body's Mass element wraps an inner Mass that holds the number. The outer start sets
	 * inMass, the inner start sets inNestedMass, and only text read while both are set becomes the
	 * mass value.
	 */
	private boolean inMass;

	private boolean inNestedMass;
	/**
	 * While set, Direction, Length, IgnoreSensors and TestAll text goes to currentRay instead of
	 * matching other handlers.
	 */
	private boolean inRay;

	/**
	 * Detector and solver choices stay null unless the preference text names a class this parser
	 * knows; load only replaces the world's defaults for non-null values.
	 */
	private BroadphaseDetector<Body, BodyFixture> broadphaseDetector;
	private NarrowphaseDetector narrowphaseDetector;
	private ManifoldSolver manifoldSolver;
	private TimeOfImpactDetector timeOfImpactDetector;
	/**
	 * Starts at the library's earth gravity and is replaced by a Gravity element; load always sets
	 * it on the world.
	 */
	private Vector2 gravity = World.EARTH_GRAVITY;
	/**
	 * Read from the gridSize preference; load passes it to AppSettings.setSleepThreshold only when
	 * it is greater than zero.
	 */
	private float gridSize = 0;
	/**
	 * Filled in place by the world settings elements and handed to the new world as a whole in
	 * load.
	 */
	private Settings worldSettings;

	/**
	 * Built when Bounds or ConvexBounds closes. Each Field also receives this value when it
	 * closes, so a field only gets bounds declared before it in the document.
	 */
	private Bounds worldBounds;
	/**
	 * Bodies and joints in document order; load adds them to the world in that same order.
	 */
	private List<SimphyBody> bodies;
	private List<Joint> joints;
	/**
	 * Filled at the Body start tag, so joints, tracers, controllers, emitters, widgets and
	 * PointOnBody2D shapes only resolve bodies whose start tag came earlier. A duplicate Id
	 * replaces the map entry, but both bodies stay in the list.
	 */
	private Map<String, SimphyBody> bodiesById;
	private Map<String, Joint> jointsById;
	/**
	 * Shape2D elements refer to earlier shapes by Id through their Parents attribute; a missing Id
	 * resolves to null.
	 */
	private Map<String, Shape2D> shapesById;
	/**
	 * Version attribute of the Simulation element, or a fixed default when absent; load stores it
	 * as the simulation description.
	 */
	private String version;
	/**
	 * Created only by a Camera element. Scale text calls setScale on it directly, so a Scale
	 * element must come after Camera has started.
	 */
	private WorldCamera camera;
	/**
	 * Set from any Name element's text while preferences apply, with the last one winning; load
	 * uses a localized default name when it is null.
	 */
	private String simulationName;
	// body factory variables
	private Vector2 localCenter;

	/**
	 * Read from PlaneBodyNormal and applied with localCenter when a PlaneBody closes.
	 */
	private Vector2 planeNormal;
	/**
	 * Set by Body or PlaneBody start tags and cleared at their close. Body property handlers
	 * dereference it, so those elements must sit inside a body.
	 */
	private SimphyBody currentBody;
	/**
	 * Created when a Shape closes and added to the body when its Fixture closes. Sensor, Density,
	 * Friction and similar elements therefore have to follow the Shape element inside the fixture.
	 */
	private BodyFixture currentFixture;
	private String fixtureName;
	/**
	 * Last convex shape built by a Shape close; ConvexBounds also reuses it as the world bounds.
	 */
	private Convex currentShape;
	private String shapeType;
	private double radius;
	/**
	 * Cleared at each Shape start and appended to by every Vertex element inside it.
	 */
	private List<Vector2> vertices;

	/**
	 * CategoryFilter bits are OR-ed together from each Value attribute, so in PartOfGroups the
	 * values 1 and 4 give category 5. The filter is only applied when the Filter element closes.
	 */
	private Filter currentFilter;
	private int category;

	private int mask;

	/**
	 * Mass type, value, inertia and the explicit flag are collected while inside a Mass element
	 * and reset after the outer Mass closes.
	 */
	private String massType;
	private double mass;

	private double inertia;

	private boolean explicitMass;

	/**
	 * Copies of registry or document brushes chosen by WorldBrush and Brush elements. bodyBrush is
	 * cleared at every Body or PlaneBody start so that a body without a Brush element gets none.
	 */
	private Brush worldBrush = null;
	private Brush bodyBrush = null;

	private int borderStyle;
	// joint factory variables
	private String jointName;

	private String jointId;

	private String jointType;

	/**
	 * Expressions shared by Field and BodyController. Each is set to null after its owner closes.
	 */
	private String expressionX = "";

	private String expressionY = "";

	/**
	 * Text of TracerBodyID: a single body Id or several Ids separated by semicolons, resolved when
	 * the Tracer closes.
	 */
	private String tracerBodyId;

	/**
	 * Body Ids for the camera to follow and for the selected axis body. They are stored as text
	 * and resolved against bodiesById later, so they may name bodies defined anywhere in the
	 * document.
	 */
	private String cameraBodyId;
	private String axisBodyId;
	private String bodyId1;
	private String bodyId2;

	private boolean collisionAllowed;

	private double upperLimit;
	private double lowerLimit;
	private boolean limitEnabled;
	private double referenceAngle;

	private Vector2 anchor1;

	private Vector2 anchor2;

	private double frequency;
	private double dampingRatio;
	private double springConstant;
	/**
	 * RGBA used for every joint built afterwards. JointColor forces alpha to 1, and the value is
	 * not reset between joints.
	 */
	private float[] jointColor = new float[] { 0.8f, 0.8f, 0.8f, 1.0f };
	private boolean jointRenderable = true;
	private double jointSize = 1.0; // size multiplier
	private boolean dynamicallyAddedJoint = false;
	/**
	 * Shared by a body's Opacity and a joint's JointOpacity. It is reset to 100 after each Body,
	 * PlaneBody, Joint and Widget close.
	 */
	private int opacity = 100;

	/**
	 * Single anchor for the Friction, Pin, Revolute, Weld and Wheel joints; the two-anchor joints
	 * use anchor1 and anchor2 instead.
	 */
	private Vector2 anchor;

	private double maximumForce;

	private double maximumTorque;

	private Vector2 target;

	/**
	 * Joint axis for Prismatic and Wheel joints. It also gates the AxisBodyID handling at element
	 * close, which only runs once an Axis vector has been read.
	 */
	private Vector2 axis;

	private double motorSpeed;

	private double maximumMotorForce;

	private boolean motorEnabled;

	private Vector2 pulleyAnchor1;

	private Vector2 pulleyAnchor2;

	private double ratio;

	private double maximumMotorTorque;

	private boolean lowerLimitEnabled;

	private boolean upperLimitEnabled;
	// rays for interactive rays
	private SimphyRay currentRay;

	/**
	 * Rays are added when each Ray element closes and copied into the simulation's list in load.
	 */
	private List<SimphyRay> rays;

	// fields and controllers
	private Field currentField;

	private ArrayList<Field> fields;

	private AbstractBodyController currentController;

	private ArrayList<AbstractBodyController> controllers;

	/**
	 * Only one particle system definition is kept; a later ParticleSystem element replaces an
	 * earlier one.
	 */
	private ParticleSystemDef particleSystem;

	private ParticleEmitterDef currentEmitter;

	/**
	 * Emitters whose body Id resolved, added when each ParticleEmitter closes.
	 */
	private ArrayList<ParticleEmitterDef> emitters;

	private Tracer currentTracer;
	private ArrayList<Tracer> tracers;
	/**
	 * Centre-of-mass groups built from Group text, registered on the simulation in load.
	 */
	private ArrayList<COMBody> comBodies;
	private String graphBodyId;
	/**
	 * Graph axis parameters and options read as text for the next BodyGraphPanel widget, then
	 * cleared when that widget closes.
	 */
	private int[] graphParamsY = null;
	private int[] graphParamsX = null;
	private boolean[] graphOptions = null;
	private String controllerBodyId;
	/**
	 * Placeholder created at KeyController start and replaced by a fully built controller at its
	 * close.
	 */
	private BodyController currentKeyController;
	private ArrayList<BodyController> keyControllers;
	/**
	 * Textures keyed by file name. Entries exist only for files that exist and lie under
	 * baseDirectory; Animation elements look them up here.
	 */
	private HashMap<String, org.dornenor.simphy.renderer.TextureResource> textures = new HashMap<>();
	/**
	 * Brushes defined by Animation elements, keyed by name. When reading from a file, Brush
	 * elements check this map before the global registry.
	 */
	private HashMap<String, org.dornenor.simphy.renderer.Brush> brushes = new HashMap<>();
	/**
	 * Fonts, file paths and sound paths are only collected when reading from a file; the path maps
	 * are handed to the simulation by reference.
	 */
	private HashMap<String, org.dornenor.simphy.renderer.FontResource> fonts = new HashMap<>();
	private HashMap<String, String> sounds = new HashMap<>();
	private HashMap<String, String> files = new HashMap<>();
	/**
	 * Geometry shapes in the order they were created; the same list object becomes the
	 * simulation's shapes.
	 */
	private ArrayList<Shape2D> shapes = new ArrayList<>();
	/**
	 * Widgets from Grapher, Timer, QuickEditDialog, Widget and GuiXML elements. A GuiManager start
	 * tag replaces the list, dropping items gathered before it.
	 */
	private ArrayList<Object> guiItems = new ArrayList<>();
	/**
	 * Lab table columns; load only hands them over when at least one column exists.
	 */
	private ArrayList<Variable> labColumns = new ArrayList<>();
	private String chartSettings = null;
	private String script = null;
	/**
	 * Private Gui instance used to create and style widgets and to parse GuiXML markup.
	 */
	private Gui gui = new Gui();
	/**
	 * Name of the element most recently started. Any end tag clears it, so text that follows a
	 * closed child element is not dispatched to that child.
	 */
	private String currentElement;
	private boolean elementOpen = false;
	/**
	 * Cleared at every start tag and left alone by end tags. It holds all text of the innermost
	 * open element, which lets GuiXML read its full text when it closes, as long as it has no
	 * child elements.
	 */
	private StringBuilder textBuffer = new StringBuilder();

	/**
	 * Numbers from FieldParams; a BuoyancyField reads the first four when it closes.
	 */
	private double[] fieldParams;
	/**
	 * Fixed slots for key controller speeds (3) and key codes (7); fewer entries leave zeros, more
	 * entries overflow the array and abort the parse.
	 */
	private double[] controllerAccs;
	private int[] controllerKeys;
	/**
	 * Body label text, moved onto the body at its close and then reset to empty.
	 */
	private String bodyText = "";
	private String circuit;

	/**
	 * Used as the length of DistanceJoint and the natural length of SpringJoint.
	 */
	private double distance;

	/**
	 * Widget text, reset to empty after each Widget closes.
	 */
	private String text;

	/**
	 * Last Value text. A CheckBox is selected when it equals 1, and a BodyGraphPanel uses it as a
	 * time span when it is at least 1. It is not reset between widgets.
	 */
	private double value;
	/**
	 * Timer alarm in seconds, converted to milliseconds when the Timer widget is built.
	 */
	private double alarmTime;
	private String widgetName;
	private String widgetType;

	/**
	 * World fill and overlay colours, white and black by default; the elements that set them force
	 * alpha to 1.
	 */
	private float[] backColor = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] foreColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

	private float[] widgetBackColor = new float[] { 1.0f, 1.0f, 1.0f, 1.0f };
	private float[] widgetForeColor = new float[] { 0.0f, 0.0f, 0.0f, 1.0f };

	/**
	 * Tracer display settings with their defaults. They are not reset, so each tracer inherits
	 * settings it does not state.
	 */
	private boolean tracerShowVel = true;
	private boolean tracerShowAcc = false;
	private int tracerMode = 0;
	private int tracerWidth = 2;
	private int tracerCount = 100;
	private double tracerInterval = 0.1;
	/**
	 * Shape2D created last; ExtraShapeData text is attached to it.
	 */
	private Shape2D currentShape2D = null;
	private String pendingShapeId = null;

	/**
	 * Brush being built by an open Animation element. TextureRegion children only count while it
	 * is set and has a texture region.
	 */
	private Brush currentBrush = null;

	/**
	 * Sub-regions gathered for currentBrush, attached when the Animation closes and then cleared.
	 */
	private ArrayList<TextureRegion> brushRegions = new ArrayList<>();

	/**
	 * Private so that only load creates handlers, one per parse, so per-document scratch state
	 * never carries over between loads; the static flags above still do.
	 */
	private SimulationParser() {

		this.bodies = new ArrayList<>();
		this.joints = new ArrayList<>();
		this.bodiesById = new HashMap<>();
		this.jointsById = new HashMap<>();
		this.shapesById = new HashMap<>();
		this.vertices = new ArrayList<>();
		this.rays = new ArrayList<>();
		this.fields = new ArrayList<>();
		this.tracers = new ArrayList<>();
		this.comBodies = new ArrayList<>();
		this.controllers = new ArrayList<>();
		this.keyControllers = new ArrayList<>();
		this.emitters = new ArrayList<>();
		this.worldSettings = new Settings();
	}

	/**
	 * Parses the file as UTF-8 first. If that throws anything, including a parse error, it parses
	 * again with a FileReader using the platform charset, and exceptions from that second attempt
	 * propagate. AppSettings changes made during the failed first attempt remain and are made
	 * again. The file needs a parent path, since getParentFile returns null for a bare name.
	 */
	public static WorldSimulation loadFile(File file) throws ParserConfigurationException, SAXException, IOException {
		fromFile = true;
		baseDirectory = file.getParentFile().getPath();
		try (InputStream is = new FileInputStream(file)) {
			try (Reader reader = new InputStreamReader(is, "UTF-8")) {
				InputSource in = new InputSource(reader);
				return load(in);
			}
		} catch (Exception e) {
			try (Reader reader = new FileReader(file)) {
				InputSource in = new InputSource(reader);
				return load(in);
			}
		}
	}

	/**
	 * Loads from a string. fromFile is false, so Font, File and Sound elements are skipped, Brush
	 * uses only the registry, and the loaded gravity is copied into AppSettings.
	 */
	public static WorldSimulation loadString(String toLoad) throws ParserConfigurationException, SAXException,
			IOException {
		fromFile = false;
		InputSource in = new InputSource(new StringReader(toLoad));
		return load(in);
	}

	/**
	 * Loads from a byte stream, letting the parser detect the encoding. It sets fromFile but
	 * leaves baseDirectory as it was.
	 */
	public static WorldSimulation loadStream(InputStream toLoad) throws ParserConfigurationException, SAXException,
			IOException {
		fromFile = true;
		InputSource in = new InputSource(toLoad);
		return load(in);
	}

	/**
	 * Runs the SAX parse to completion, then assembles the world and simulation from the handler's
	 * collections. A parse error or malformed number escapes before any world is built.
	 */
	private static WorldSimulation load(InputSource in) throws ParserConfigurationException, SAXException, IOException {
		SimulationParser handler = null;

		SAXParserFactory factory = SAXParserFactory.newInstance();
		// do not resolve external entities
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		SAXParser parser = factory.newSAXParser();

		// Progress messages are posted whenever there is a main window to show them.
		boolean loadBar = SimphyFrame.instance != null;

		handler = new SimulationParser();

		if (loadBar) {
			SimphyFrame.instance.simulationOpener.setProgress(10, "Adding Bodies ..");
		}

		// Calls back into this handler synchronously for every element and text chunk.
		parser.parse(in, handler);

		// Initial world capacities are sized from the parsed body and joint counts.
		Capacity cap = new Capacity(handler.bodies.size(), handler.joints.size(), 10);

		ParticleWorld world = new ParticleWorld(cap);
		List<SimphyRay> rays = new ArrayList<>();
		ArrayList<Field> fields = new ArrayList<>();
		List<Tracer> tracers = new CopyOnWriteArrayList<>();
		List<AbstractBodyController> controllers = new CopyOnWriteArrayList<>();
		WorldCamera camera = new WorldCamera();

		// world settings
		world.setSettings(handler.worldSettings);

		// Each optional collision component only replaces the world default when the document
		// named a known class for it.
		if (handler.broadphaseDetector != null)
			world.setBroadphaseDetector(handler.broadphaseDetector);

		if (handler.narrowphaseDetector != null)
			world.setNarrowphaseDetector(handler.narrowphaseDetector);

		if (handler.manifoldSolver != null)
			world.setManifoldSolver(handler.manifoldSolver);

		if (handler.timeOfImpactDetector != null)
			world.setTimeOfImpactDetector(handler.timeOfImpactDetector);

		if (handler.gravity != null)
			world.setGravity(handler.gravity);

		if (handler.gridSize > 0)
			AppSettings.setSleepThreshold(handler.gridSize);

		if (handler.worldBounds != null)
			world.setBounds(handler.worldBounds);

		if (handler.simulationName != null)
			world.setUserData(handler.simulationName);
		else
			world.setUserData(Messages.lookup("world.name.default"));

		// Progress step per body and per joint; Math.max keeps an empty list from dividing by
		// zero. With 4 bodies part is 5.0, so each body posts 10 + 10 + 5 = 25.
		double part = 20.0 / Math.max(handler.bodies.size(), 1);
		double partJoints = 5.0 / Math.max(handler.joints.size(), 1);

		// add bodies to world
		for (SimphyBody body : handler.bodies) {
			// Bodies are added before any joint, in document order.
			world.addBody(body);
			if (loadBar) {
				SimphyFrame.instance.simulationOpener.setProgress(10 + 10 + part, "Loading Bodies ..");
			}
		}

		if (loadBar) {
			SimphyFrame.instance.simulationOpener.setProgress(10 + 10 + 10, "Loading Joints..");
		}

		// add joints to world
		for (Joint joint : handler.joints) {
			world.addJoint(joint);
			if (loadBar) {
				SimphyFrame.instance.simulationOpener.setProgress(10 + 10 + 10 + partJoints, "Loading Joints..");
			}
		}

		// add rays to list
		rays.addAll(handler.rays);

		// add fields and tracers
		fields.addAll(handler.fields);
		tracers.addAll(handler.tracers);
		if (loadBar) {
			SimphyFrame.instance.simulationOpener.setProgress(10 + 10 + 10 + 5, "Loading Controllers..");
		}
		controllers.addAll(handler.controllers);

		// The camera body Id is resolved here against the complete body map, so the body may
		// appear anywhere in the document. Scale, offset and body are then copied into the fresh
		// camera given to the simulation.
		if (handler.camera != null) {

			handler.camera.setCameraBody(handler.bodiesById.get(handler.cameraBodyId));
			camera.setScale(handler.camera.getScale());
			camera.setOffset(handler.camera.getOffset());
			camera.setCameraBody(handler.camera.getCameraBody());
			if (handler.bodiesById.get(handler.axisBodyId) != null)
				AppSettings.setSelectedBody(handler.bodiesById.get(handler.axisBodyId));
		}
		if (loadBar) {
			SimphyFrame.instance.simulationOpener.setProgress(10 + 10 + 10 + 5, "Perparing Simulation..");
		}

		// The simulation is built around the new world; styling and metadata follow.
		WorldSimulation wrd = new WorldSimulation(camera, rays, fields, world);
		if (handler.worldBrush != null) {
			wrd.setBrush(handler.worldBrush);
		}
		wrd.setFillColor(Color.fromFloatArray(handler.backColor));
		wrd.setOverlayColor(Color.fromFloatArray(handler.foreColor));

		// Document metadata goes onto public fields by plain assignment. For example, the access
		// attribute ends up in speedFactor and price in timeStep.
		wrd.description = handler.version;
		wrd.statusText = handler.title;
		wrd.userName = handler.author;
		wrd.infoText = handler.description;
		wrd.pendingName = handler.categories;
		wrd.speedFactor = handler.accessLevel;
		wrd.timeStep = handler.price;
		wrd.zoom = handler.speed;
		wrd.category = handler.geometrySettings;
		wrd.subtitle = handler.circuitSettings;

		// Key controllers, tracers and controllers are registered against their bodies, and COM
		// groups are added as given.
		for (BodyController p : handler.keyControllers) {
			wrd.setParticleSystem(p.getBody(), p);
		}
		for (Tracer t : tracers) {
			wrd.addTracer(t.getBody(), t);
		}
		for (AbstractBodyController c : controllers) {
			wrd.addController(c.getBody(), c);
		}
		for (COMBody c : handler.comBodies) {
			wrd.addComBody(c);
		}
		// Only brushes from Animation elements and fonts collected from the document are appended;
		// the HashMap value order is unspecified.
		wrd.brushes.addAll(handler.brushes.values());
		wrd.fonts.addAll(handler.fonts.values());
		wrd.variables = handler.files;
		wrd.properties = handler.sounds;
		wrd.label = handler.script;
		wrd.objects = handler.guiItems;
		wrd.shapes = handler.shapes;
		wrd.fileName = handler.circuit;
		wrd.particleSystemDef = handler.particleSystem;
		wrd.emitterDefs.addAll(handler.emitters);

		// Only loadString copies the world's gravity into AppSettings.
		if (!fromFile) {
			AppSettings.gravity = world.getGravity();
		}

		// Lab data is handed over only when at least one column was read, trimmed to size,
		// together with its chart settings.
		if (handler.labColumns != null) {
			if (handler.labColumns.size() > 0) {
				handler.labColumns.trimToSize();
				wrd.labs = handler.labColumns;
				wrd.theme = handler.chartSettings;
			}
		}

		return wrd;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
		// Every start tag resets the current element name and the text buffer, so text is always
		// attributed to the element opened most recently.
		this.currentElement = qName;
		elementOpen = true;
		textBuffer.setLength(0);
		// Missing title, author, description and version attributes get defaults. access, price
		// and speed must be numeric when present, since a parse error aborts the load.
		if ("Simulation".equalsIgnoreCase(qName)) {
			this.version = attributes.getValue("version");
			if (this.version == null) {
				this.version = "3.0.2";
			}
			this.title = TextUtils.unescapeEntities(attributes.getValue("title"));
			if (this.title == null) {
				this.title = "";
			}
			this.author = TextUtils.unescapeEntities(attributes.getValue("author"));
			if (this.author == null) {
				this.author = "";
			}
			this.accessLevel = (attributes.getValue("access") == null) ? 0 : Integer.parseInt(attributes
					.getValue("access"));
			this.price = (attributes.getValue("price") == null) ? 0 : Double.parseDouble(attributes.getValue("price"));

			this.speed = (attributes.getValue("speed") == null) ? 1 : Double.parseDouble(attributes.getValue("speed"));

			if (this.author == null) {
				this.author = "";
			}
			// categories has no default and may stay null.
			this.categories = attributes.getValue("categories");
			this.description = attributes.getValue("descr");
			if (this.description == null) {
				this.description = "";
			}
		}
		// system
		else if ("System".equalsIgnoreCase(qName)) {
			inSystem = true;
		}
		// camera
		else if ("Camera".equalsIgnoreCase(qName)) {

			// A new camera replaces any earlier one. A Translation inside it becomes its offset
			// when Camera closes.
			camera = new WorldCamera(100, new Vector2());
		} else if ("Gravity".equalsIgnoreCase(qName)) {
			// Both attributes are required; Double.parseDouble throws on a missing (null) value.
			double gx = Double.parseDouble(attributes.getValue("x"));
			double gy = Double.parseDouble(attributes.getValue("y"));
			gravity = new Vector2(gx, gy);
		}
		// settings
		else if ("Settings".equalsIgnoreCase(qName)) {
			inSettings = true;
		} else if (applyPreferences && "randomFillColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")),
					Float.parseFloat(attributes.getValue("a")) };
			AppSettings.setVelocityColor(Color.fromFloatArray(rgba));
		} else if (applyPreferences && "randomDrawColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")),
					Float.parseFloat(attributes.getValue("a")) };
			AppSettings.setForceColor(Color.fromFloatArray(rgba));
		} else if (applyPreferences && "gridcolor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")),
					Float.parseFloat(attributes.getValue("a")) };
			AppSettings.setGridColor(Color.fromFloatArray(rgba));
		} else if (applyPreferences && "ElectricFieldLinesColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")),
					Float.parseFloat(attributes.getValue("a")) };
			AppSettings.setHoverColor(Color.fromFloatArray(rgba));
		} else if (applyPreferences && "MagneticFieldLinesColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")),
					Float.parseFloat(attributes.getValue("a")) };
			AppSettings.setPressedColor(Color.fromFloatArray(rgba));
		}
		// local center
		else if ("LocalCenter".equalsIgnoreCase(qName)) {
			double lx = Double.parseDouble(attributes.getValue("x"));
			double ly = Double.parseDouble(attributes.getValue("y"));
			localCenter = new Vector2(lx, ly);
		}

		else if ("PlaneBodyNormal".equalsIgnoreCase(qName)) {
			double lx = Double.parseDouble(attributes.getValue("x"));
			double ly = Double.parseDouble(attributes.getValue("y"));
			planeNormal = new Vector2(lx, ly);
		}
		// translation
		else if ("Translation".equalsIgnoreCase(qName)) {
			double tx = Double.parseDouble(attributes.getValue("x"));
			double ty = Double.parseDouble(attributes.getValue("y"));
			translation = new Vector2(tx, ty);
		} else if (applyPreferences && "axisOrigin".equalsIgnoreCase(qName)) {
			double tx = Double.parseDouble(attributes.getValue("x"));
			double ty = Double.parseDouble(attributes.getValue("y"));
			AppSettings.selectionCenter = new Vector2(tx, ty);
		}
		// body
		else if ("Body".equalsIgnoreCase(qName)) {
			this.currentBody = new SimphyBody();
			this.bodiesById.put(attributes.getValue("Id"), this.currentBody);
			this.currentBody.setName(attributes.getValue("Name"));
			if (attributes.getValue("strokeWidth") != null)
				this.currentBody.setStrokeWidth(Double.parseDouble(attributes.getValue("strokeWidth")));
			if (attributes.getValue("drawPattern") != null)
				this.currentBody.setDrawPattern(Shape2D.DrawMode.valueOf(attributes.getValue("drawPattern")));
			this.bodyBrush = null;
		}

		else if ("PlaneBody".equalsIgnoreCase(qName)) {
			this.currentBody = new PlaneBody();
			this.bodiesById.put(attributes.getValue("Id"), this.currentBody);
			this.currentBody.setName(attributes.getValue("Name"));
			this.bodyBrush = null;
		}

		else if ("Mass".equalsIgnoreCase(qName) && inMass == false) {
			inMass = true;

		} else if ("Mass".equalsIgnoreCase(qName) && inMass) {
			inNestedMass = true;

		} else if ("Texture".equalsIgnoreCase(qName)) {
			String texName = attributes.getValue("name");
			int texWidth = Integer.parseInt(attributes.getValue("width"));
			int texHeight = Integer.parseInt(attributes.getValue("height"));
			File f = new File(baseDirectory + File.separator + texName);
			if (f.exists() && isInBaseDirectory(f)) {
				org.dornenor.simphy.renderer.TextureResource t = new org.dornenor.simphy.renderer.TextureResource(f,
						texWidth, texHeight);
				String wrap = attributes.getValue("wrap");
				if (wrap != null) {
					org.dornenor.simphy.renderer.TextureResource.TextureWrap w = org.dornenor.simphy.renderer.TextureResource.TextureWrap
							.valueOf(wrap);
					t.setWrap(w, w);
				}
				String filter = attributes.getValue("filter");
				if (filter != null) {
					org.dornenor.simphy.renderer.TextureResource.TextureFilter fi = org.dornenor.simphy.renderer.TextureResource.TextureFilter
							.valueOf(filter);
					t.setFilter(fi, fi);
				}
				t.setName(texName);
				textures.put(texName, t);
			}
		} else if (currentBrush != null && "TextureRegion".equalsIgnoreCase(qName)
				&& currentBrush.getCurrentRegion() != null) {
			float u1 = Float.parseFloat(attributes.getValue("u1"));
			float v1 = Float.parseFloat(attributes.getValue("v1"));
			float u2 = Float.parseFloat(attributes.getValue("u2"));
			float v2 = Float.parseFloat(attributes.getValue("v2"));
			TextureRegion t = new TextureRegion(currentBrush.getCurrentRegion().getTexture(), u1, v1, u2,
					v2);
			brushRegions.add(t);
		} else if ("Animation".equalsIgnoreCase(qName)) {
			org.dornenor.simphy.renderer.Brush b = null;
			String brushName = attributes.getValue("name");
			org.dornenor.simphy.renderer.TextureResource t = textures.get(attributes.getValue("texture"));
			String[] pts = attributes.getValue("params").split(",");
			float[] arr = parseFloats(pts);
			if (t != null) {
				b = new org.dornenor.simphy.renderer.Brush(new org.dornenor.simphy.renderer.TextureRegion(t));
				b.setName(brushName);
				b.setParams(arr);
			} else {
				b = new org.dornenor.simphy.renderer.Brush(null);
				b.setParams(arr);
			}
			currentBrush = b;
		}
		// brush
		else if ("Brush".equalsIgnoreCase(qName) || "WorldBrush".equalsIgnoreCase(qName)) {
			org.dornenor.simphy.renderer.Brush b = null;
			String brushName = attributes.getValue("name");
			if (fromFile) {
				b = brushes.get(brushName);
			} else {
				b = BrushRegistry.findBrush(brushName);
			}
			if (b == null) {
				b = BrushRegistry.findBrush(brushName);
			}
			if (b != null) {
				org.dornenor.simphy.renderer.Brush copy = b.createCopy();
				String[] pts = attributes.getValue("params").split(",");
				float[] arr = parseFloats(pts);
				copy.setParams(arr);
				if ("Brush".equalsIgnoreCase(qName)) {
					bodyBrush = copy;
				} else {
					worldBrush = copy;
				}
			}
		} else if (fromFile && "Font".equalsIgnoreCase(qName)) {
			String fontname = attributes.getValue("name");
			if (fontname != null) {
				fonts.put(fontname, org.dornenor.simphy.renderer.FontResource.fromXML(attributes));
			}
		} else if (fromFile && "File".equalsIgnoreCase(qName)) {
			String fileName = attributes.getValue("name");

			String filePath = attributes.getValue("filePath");
			files.put(fileName, filePath);
		} else if (fromFile && "Sound".equalsIgnoreCase(qName)) {
			String toneName = attributes.getValue("name");

			String tonePath = attributes.getValue("soundPath");
			sounds.put(toneName, tonePath);
		}
		// shapes2d
		else if ("Shape2D".equalsIgnoreCase(qName)) {
			// The class is resolved from its simple name: names starting with Optic come from the
			// optics subpackage, all others from the geom package. An unknown class skips the
			// element.
			String name = attributes.getValue("Name");
			String className = attributes.getValue("Class");
			Class<?> clazz = null;
			try {
				if (className.startsWith("Optic")) {
					clazz = Class.forName("org.dornenor.simphy.geom.optics." + className);
				} else {
					clazz = Class.forName("org.dornenor.simphy.geom." + className);
				}
			} catch (ClassNotFoundException ex) {
				if (SimphyFrame.debugMode)
					ex.printStackTrace();
				return;
			}
			// Parents are comma-separated Ids. X-AXIS and Y-AXIS map to the shared axis shapes,
			// and an Id of the form id:n takes child n of an earlier ParentShapeArray2D. For
			// example "A,B:2" gives shape A and child 2 of B, and unknown Ids give null entries.
			Shape2D[] parents = new Shape2D[] {};
			String parentStr = attributes.getValue("Parents");
			if (parentStr != null) {
				String[] p = parentStr.split(",");
				parents = new Shape2D[p.length];
				int idx = 0;
				for (String sid : p) {
					if (sid.equals("X-AXIS")) {
						parents[idx] = ShapesManager.X_AXIS;
					} else if (sid.equals("Y-AXIS")) {
						parents[idx] = ShapesManager.Y_AXIS;
					} else if (sid.contains(":")) {
						String[] arr = sid.split(":");
						int layer = Integer.parseInt(arr[1]);
						parents[idx] = ((ParentShapeArray2D) shapesById.get(arr[0])).getChild(layer);
					} else {
						parents[idx] = shapesById.get(sid);
					}
					idx++;
				}
			}
			// Params are unescaped as a whole and then split on semicolons, so a parameter cannot
			// itself contain a semicolon.
			String[] params = new String[] {};
			String paramsStr = attributes.getValue("Params");
			if (paramsStr != null) {
				params = TextUtils.unescapeEntities(paramsStr).split(";");
			}
			// Builds the constructor signature: the runtime class of each parent, then String for
			// each param. A null parent is typed as Point2D so it can still match a constructor.
			Class<?>[] paramTypes = new Class[parents.length + params.length];
			Object[] paramValues = new Object[parents.length + params.length];
			int idx = 0;
			for (Shape2D s : parents) {
				if (s == null) {
					paramTypes[idx] = Point2D.class;
					paramValues[idx] = null;
				} else {
					paramTypes[idx] = s.getClass();
					paramValues[idx] = s;
				}

				idx++;
			}
			int idx1 = 0;
			for (String s : params) {
				paramTypes[parents.length + idx1] = s.getClass();
				paramValues[parents.length + idx1] = s;
				idx1++;
			}
			// For PointOnBody2D, the first argument becomes the body whose Id is the first param,
			// replacing whatever occupied that slot.
			if (clazz == PointOnBody2D.class) {
				paramTypes[0] = SimphyBody.class;
				paramValues[0] = bodiesById.get(params[0]);
			}
			Shape2D newShape = null;
			Constructor<?> c = findConstructor(clazz, paramTypes);
			// When no constructor matches, two fallbacks apply. If the first argument is a
			// ParentShapeArray2D, the second is read as a layer index and that existing child is
			// reused. Otherwise a (Shape2D[], String[]) constructor is tried; if none exists, c is
			// null and the exception lands in the catch. Each failure skips the element.
			if (c == null) {
				if (paramValues[0] instanceof ParentShapeArray2D) {

					try {
						int layer = Integer.parseInt(paramValues[1] + "");
						newShape = ((ParentShapeArray2D) paramValues[0]).getChild(layer);
						if (newShape == null)
							return;

					} catch (Exception ex) {
						if (SimphyFrame.debugMode) {
							System.err.println("couldn't find constructor for " + clazz.getName() + " with args "
									+ Arrays.deepToString(paramTypes));
						}
						return;
					}
				} else {
					Class<?> parentClass = Array.newInstance(Shape2D.class, 0).getClass();
					Class<?> paramClass = Array.newInstance(String.class, 0).getClass();
					Class<?>[] types = new Class[] { parentClass, paramClass };
					c = findConstructor(clazz, types);
					try {
						newShape = (Shape2D) c.newInstance(parents, params);
					} catch (Exception ex) {
						if (SimphyFrame.debugMode)
							System.err.println("couldn't find constructor for " + clazz.getName() + " with args "
									+ Arrays.deepToString(types) + " & error=" + ex.getMessage());
						return;
					}
				}
				if (newShape == null)
					return;

			}

			// The shape is registered by Id and added to shapes before the optional style
			// attributes are read. A failure after that point leaves it registered, but it does
			// not become currentShape2D.
			try {
				if (newShape == null) {
					newShape = (Shape2D) c.newInstance(paramValues);
				}
				newShape.setName(name);
				shapes.add(newShape);
				shapesById.put(attributes.getValue("Id"), newShape);
				// Colours are comma-separated floats turned into a colour as given, for example
				// "1,0,0,1" for opaque red.
				String drawColor = attributes.getValue("DrawColor");
				if (drawColor != null) {
					float[] rgba = parseFloats(drawColor.split(","));
					newShape.setDrawColor(Color.fromFloatArray(rgba));
				}
				String fillColor = attributes.getValue("FillColor");
				if (fillColor != null) {
					float[] rgba = parseFloats(fillColor.split(","));
					newShape.setFillColor(Color.fromFloatArray(rgba));
				}

				String drawPattern = attributes.getValue("DrawPattern");
				if (drawPattern != null) {
					newShape.setDrawPattern(Shape2D.DrawMode.valueOf(drawPattern));
				}

				String touchable = attributes.getValue("Touchable");
				if (touchable != null) {
					newShape.setTouchable(Boolean.parseBoolean(touchable));
				}
				String visible = attributes.getValue("Visible");
				if (visible != null) {
					newShape.setVisiblilityExpression(visible);
				}
				String showName = attributes.getValue("ShowName");
				if (showName != null) {
					newShape.setShowName(Boolean.parseBoolean(showName));
				}
				String showEqn = attributes.getValue("ShowEqn");
				if (showEqn != null) {
					newShape.setShowEqn(Boolean.parseBoolean(showEqn));
				}
				String strokeWidth = attributes.getValue("StrokeWidth");
				if (strokeWidth != null) {
					newShape.setLineWidth(Double.parseDouble(strokeWidth));
				}
				String data = attributes.getValue("ShapeData");
				if (data != null) {
					newShape.setExtraShapeData(data);
				}
				// Remembered so that a following ExtraShapeData element can attach text to this
				// shape.
				currentShape2D = newShape;
				pendingShapeId = null;
			} catch (Exception ex) {
				if (SimphyFrame.debugMode)
					System.err.println("Couldn't instanciate new class : " + clazz.getName() + "with params "
							+ Arrays.toString(paramValues));

				if (SimphyFrame.debugMode)
					ex.printStackTrace();
			}

		}
		// outline color
		else if ("OutlineColor".equalsIgnoreCase(qName)) {
			// Body colours take r, g and b with alpha fixed at 1, and need an enclosing body.
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };
			this.currentBody.setOutlineColor(Color.fromFloatArray(rgba));
		}
		// fill/body color
		else if ("FillColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };
			this.currentBody.setFillColor(Color.fromFloatArray(rgba));
		}

		else if ("JointColor".equalsIgnoreCase(qName)) {
			// Sets the colour used by every joint built afterwards, with alpha fixed at 1.
			jointColor = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };
		}

		// fixture
		else if ("Fixture".equalsIgnoreCase(qName)) {
			this.fixtureName = attributes.getValue("Name");
		}
		// shape
		else if ("Shape".equalsIgnoreCase(qName)) {
			// Starts a new shape description; the actual shape is built when the Shape closes.
			this.shapeType = attributes.getValue("xsi:type");
			this.vertices.clear();
		} else if ("Vertex".equalsIgnoreCase(qName)) {
			this.vertices.add(new Vector2(Double.parseDouble(attributes.getValue("x")), Double.parseDouble(attributes
					.getValue("y"))));
		}
		// CategoryFilter
		else if ("Filter".equalsIgnoreCase(qName)) {
			// A CategoryFilter starts with empty category and mask bits. A DefaultFilter clears
			// the filter so nothing is set on the fixture. Any other type leaves the previous
			// value in place.
			String type = attributes.getValue("xsi:type");
			if ("CategoryFilter".equalsIgnoreCase(type)) {
				this.category = 0;
				this.mask = 0;
				this.currentFilter = new CategoryFilter();
			} else if ("DefaultFilter".equalsIgnoreCase(type)) {
				this.currentFilter = null;
			}
		} else if ("chainCategory".equalsIgnoreCase(this.currentElement)) {
			int undefined = Integer.parseInt(attributes.getValue("Value"));
		} else if ("PartOfGroups".equalsIgnoreCase(qName)) {
			this.inPartOfGroups = true;
		} else if ("CollideWithGroups".equalsIgnoreCase(qName)) {
			this.inCollideWithGroups = true;
		} else if ("All".equalsIgnoreCase(qName) || qName.startsWith("Group")) {
			// the value corresponds with a bit on the above int field that's
			// turned on
			if (this.inPartOfGroups) {
				// Value bits outside PartOfGroups and CollideWithGroups are ignored. The Group
				// prefix match is case-sensitive, unlike the other element names.
				this.category |= Integer.parseInt(attributes.getValue("Value"));
			} else if (this.inCollideWithGroups) {
				this.mask |= Integer.parseInt(attributes.getValue("Value"));
			}
		} else if ("Velocity".equalsIgnoreCase(qName)) {
			double vx = Double.parseDouble(attributes.getValue("x"));
			double vy = Double.parseDouble(attributes.getValue("y"));
			// Writes into the body's existing velocity vector in place.
			this.currentBody.getLinearVelocity().set(vx, vy);
		} else if ("AccumulatedForce".equalsIgnoreCase(qName)) {
			double fx = Double.parseDouble(attributes.getValue("x"));
			double fy = Double.parseDouble(attributes.getValue("y"));
			this.currentBody.applyForce(new Vector2(fx, fy));
		}

		else if ("Joint".equalsIgnoreCase(qName)) {
			// Only name, type and Id are taken at the start; the joint is built from its child
			// elements when it closes.
			this.jointName = attributes.getValue("Name");
			this.jointType = attributes.getValue("xsi:type");
			this.jointId = attributes.getValue("Id");
		} else if ("Anchor1".equalsIgnoreCase(qName) || "BodyAnchor1".equalsIgnoreCase(qName)) {
			// Anchor1 and BodyAnchor1 are synonyms, as are Anchor2 and BodyAnchor2.
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.anchor1 = new Vector2(ax, ay);
		} else if ("Anchor2".equalsIgnoreCase(qName) || "BodyAnchor2".equalsIgnoreCase(qName)) {
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.anchor2 = new Vector2(ax, ay);
		} else if ("Anchor".equalsIgnoreCase(qName)) {
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.anchor = new Vector2(ax, ay);
		} else if ("Target".equalsIgnoreCase(qName)) {
			double tx = Double.parseDouble(attributes.getValue("x"));
			double ty = Double.parseDouble(attributes.getValue("y"));
			this.target = new Vector2(tx, ty);
		} else if ("Axis".equalsIgnoreCase(qName)) {
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.axis = new Vector2(ax, ay);
		} else if ("PulleyAnchor1".equalsIgnoreCase(qName)) {
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.pulleyAnchor1 = new Vector2(ax, ay);
		} else if ("PulleyAnchor2".equalsIgnoreCase(qName)) {
			double ax = Double.parseDouble(attributes.getValue("x"));
			double ay = Double.parseDouble(attributes.getValue("y"));
			this.pulleyAnchor2 = new Vector2(ax, ay);
		} else if ("Ray".equalsIgnoreCase(qName)) {
			// The ray is added to the list when Ray closes; Start, Direction, Length and similar
			// children fill it in.
			currentRay = new SimphyRay(attributes.getValue("Name"), 0);
			inRay = true;
		} else if ("Field".equalsIgnoreCase(qName)) {
			// A missing or unknown xsi:type gives a GravitationalField.
			String type = attributes.getValue("xsi:type");

			if ("ElectricField".equalsIgnoreCase(type)) {
				currentField = new ElectricField(new Vector2(), null);
			} else if ("MagneticField".equalsIgnoreCase(type)) {
				currentField = new MagneticField(0, null);
			} else if ("BuoyancyField".equalsIgnoreCase(type)) {
				currentField = new BuoyancyField(0, null);
			} else {
				currentField = new GravitationalField(new Vector2(), null);
			}
			String fieldName = attributes.getValue("Name");
			currentField.setName(fieldName);
		} else if ("FieldIntensity".equalsIgnoreCase(qName)) {
			double iX = Double.parseDouble(attributes.getValue("x"));
			double iY = Double.parseDouble(attributes.getValue("y"));
			currentField.setIntensity(new Vector2(iX, iY));
		} else if ("FieldColor".equalsIgnoreCase(qName)) {
			// Field colours keep a fixed alpha of 0.4 so the field region stays translucent.
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 0.4f };
			currentField.setColor(ColorUtilities.toColor(rgba));
		} else if ("BackColor".equalsIgnoreCase(qName)) {
			backColor = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };

		} else if ("ForeColor".equalsIgnoreCase(qName)) {
			foreColor = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };

		} else if ("WidgetBackColor".equalsIgnoreCase(qName)) {
			widgetBackColor = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };

		} else if ("WidgetForeColor".equalsIgnoreCase(qName)) {
			widgetForeColor = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1.0f };

		}

		else if ("BodyController".equalsIgnoreCase(qName)) {
			// The type attribute is required, since equals is called on it. The body is resolved
			// now, so it must be defined earlier. An unknown type leaves no controller, a
			// controller without a body is dropped at close, and a bad enable expression is
			// ignored.
			String type = attributes.getValue("type");
			String bodyId = attributes.getValue("bodyid");
			String name = attributes.getValue("name");
			String expr = TextUtils.unescapeEntities(attributes.getValue("enabled"));
			SimphyBody b = bodiesById.get(bodyId);
			currentController = null;
			if (type.equals("ForceController")) {
				currentController = new ForceController(b, new Vector2(), new Vector2());
			} else if (type.equals("TorqueController")) {
				currentController = new TorqueController(b, null);
			} else if (type.equals("VelocityController")) {
				currentController = new VelocityController(b);
			} else if (type.equals("PositionController")) {
				currentController = new PositionController(b);
			} else if (type.equals("AngVelocityController")) {
				currentController = new AngVelocityController(b);
			} else if (type.equals("AngleController")) {
				currentController = new AngleController(b);
			} else if (type.equals("AccelerationController")) {
				currentController = new AccelerationController(b);
			} else if (type.equals("PropertyController")) {
				currentController = new PropertyController(b);
			} else if (type.equals("TogglePropertiesController")) {
				currentController = new TogglePropertiesController(b);
			} else if (type.equals("ValuePropertiesController")) {
				currentController = new ValuePropertiesController(b);
			} else if (type.equals("PathController")) {
				currentController = new PathController(b, "", "");
			}
			if (currentController != null) {
				currentController.setName(name);
				try {
					currentController.setEnableExpression(expr);
				} catch (Exception e) {

				}
			}

		}

		else if ("ParticleSystem".equalsIgnoreCase(qName)) {
			// A new definition replaces any earlier one; each attribute is optional and otherwise
			// keeps the ParticleSystemDef default.
			particleSystem = new ParticleSystemDef();
			if (attributes.getValue("density") != null) {
				particleSystem.density = Float.parseFloat(attributes.getValue("density"));
			}
			if (attributes.getValue("radius") != null) {
				particleSystem.radius = Float.parseFloat(attributes.getValue("radius"));
			}
			if (attributes.getValue("gravityScale") != null) {
				particleSystem.gravityScale = Float.parseFloat(attributes.getValue("gravityScale"));
			}
			if (attributes.getValue("maxCount") != null) {
				particleSystem.maxCount = Integer.parseInt(attributes.getValue("maxCount"));
			}
			if (attributes.getValue("particeSystemIteration") != null) {
				particleSystem.particeSystemIteration = Integer.parseInt(attributes.getValue("particeSystemIteration"));
			}
			if (attributes.getValue("strictContactCheck") != null) {
				particleSystem.strictContactCheck = Boolean.parseBoolean(attributes.getValue("strictContactCheck"));
			}
			if (attributes.getValue("destroyByAge") != null) {
				particleSystem.destroyByAge = Boolean.parseBoolean(attributes.getValue("destroyByAge"));
			}
			if (attributes.getValue("renderMode") != null) {
				particleSystem.renderMode = Integer.parseInt(attributes.getValue("renderMode"));
			}
			if (attributes.getValue("particleRenderScale") != null) {
				particleSystem.particleRenderScale = Float.parseFloat(attributes.getValue("particleRenderScale"));
			}
		}

		else if ("ParticleEmitter".equalsIgnoreCase(qName)) {
			// The emitter's body is resolved now; an emitter whose body is not found is discarded
			// when it closes.
			String bodyId = attributes.getValue("bodyid");
			ParticleEmitterDef pe = new ParticleEmitterDef();
			pe.body = bodiesById.get(bodyId);
			if (attributes.getValue("type") != null) {
				pe.className = attributes.getValue("type");
			}
			if (attributes.getValue("enabled") != null) {
				pe.enabled = Boolean.parseBoolean(attributes.getValue("enabled"));
			}
			if (attributes.getValue("emitFromOrigin") != null) {
				pe.emitFromOrigin = Boolean.parseBoolean(attributes.getValue("emitFromOrigin"));
			}
			if (attributes.getValue("speed") != null) {
				pe.speed = Float.parseFloat(attributes.getValue("speed"));
			}
			if (attributes.getValue("angle") != null) {
				pe.angle = Float.parseFloat(attributes.getValue("angle"));
			}
			if (attributes.getValue("range") != null) {
				pe.range = Float.parseFloat(attributes.getValue("range"));
			}
			if (attributes.getValue("emitRate") != null) {
				pe.emitRate = Float.parseFloat(attributes.getValue("emitRate"));
			}
			if (attributes.getValue("lifeTime") != null) {
				pe.lifeTime = Float.parseFloat(attributes.getValue("lifeTime"));
			}
			if (attributes.getValue("maxParticleCount") != null) {
				pe.maxParticleCount = Integer.parseInt(attributes.getValue("maxParticleCount"));
			}
			if (attributes.getValue("strength") != null) {
				pe.strength = Float.parseFloat(attributes.getValue("strength"));
			}
			if (attributes.getValue("stride") != null) {
				pe.stride = Float.parseFloat(attributes.getValue("stride"));
			}
			if (attributes.getValue("flags") != null) {
				pe.flags = Integer.parseInt(attributes.getValue("flags"));
			}
			if (attributes.getValue("groupFlags") != null) {
				pe.groupFlags = Integer.parseInt(attributes.getValue("groupFlags"));
			}
			if (attributes.getValue("name") != null) {
				pe.name = attributes.getValue("name");
			}
			currentEmitter = pe;
		}

		else if ("ExtForcePoint".equalsIgnoreCase(qName)) {
			double fX = Double.parseDouble(attributes.getValue("x"));
			double fY = Double.parseDouble(attributes.getValue("y"));
			// Only a ForceController takes an application point; other controller types ignore it.
			if (currentController != null && currentController instanceof ForceController) {
				((ForceController) currentController).setPoint(new Vector2(fX, fY));
			}
		}

		else if ("Tracer".equalsIgnoreCase(qName)) {
			// Placeholder that only collects the point and colour; the real tracer is built when
			// Tracer closes.
			currentTracer = new Tracer(null, null);
		} else if ("TracerPoint".equalsIgnoreCase(qName)) {
			double tx = Double.parseDouble(attributes.getValue("x"));
			double ty = Double.parseDouble(attributes.getValue("y"));
			currentTracer.setBodyPt(new Vector2(tx, ty));
		} else if ("TracerColor".equalsIgnoreCase(qName)) {
			float[] rgba = new float[] { Float.parseFloat(attributes.getValue("r")),
					Float.parseFloat(attributes.getValue("g")), Float.parseFloat(attributes.getValue("b")), 1f };
			currentTracer.setColor(Color.fromFloatArray(rgba));
		} else if ("KeyController".equalsIgnoreCase(qName)) {
			// Placeholder replaced at close. It reads SimphyFrame.instance, so it needs the main
			// window to exist.
			currentKeyController = new BodyController(null, SimphyFrame.instance.keyboardHandler);

		} else if ("GuiManager".equalsIgnoreCase(qName)) {
			// Starts a fresh widget list, discarding items gathered before this element.
			guiItems = new ArrayList<>();
		}

		else if ("Widget".equalsIgnoreCase(qName)) {
			widgetName = attributes.getValue("Name");
			widgetType = attributes.getValue("xsi:type");
		}

		else if ("Grapher".equalsIgnoreCase(qName) || "Timer".equalsIgnoreCase(qName)
				|| "QuickEditDialog".equalsIgnoreCase(qName)) {
			SimphyWidget gItem = null;
			if ("Grapher".equalsIgnoreCase(qName)) {
				String name = attributes.getValue("bodyId");

				SimphyBody b = bodiesById.get(name);
				if (b != null) {

					gItem = new Grapher(gui, b, null);
				} else {
					Joint j = jointsById.get(name);
					if (j != null) {
						gItem = new Grapher(gui, j, null);
					}
				}
				if (gItem != null && attributes.getValue("text") != null) {
					gui.setString(gItem.getGuiWidget(), "text", attributes.getValue("text"));
				}
				if (gItem != null && attributes.getValue("name") != null) {
					gui.setString(gItem.getGuiWidget(), "name", attributes.getValue("name"));
				}

			} else if ("Timer".equalsIgnoreCase(qName)) {
				gItem = new Timer(gui, null);
				if (attributes.getValue("text") != null) {
					gui.setString(gItem.getGuiWidget(), "text", attributes.getValue("text"));
				}
			} else if ("QuickEditDialog".equalsIgnoreCase(qName)) {
				String name = attributes.getValue("bodyId");
				SimphyBody b = bodiesById.get(name);
				if (b != null) {
					gItem = new QuickEditDialog(gui, b, null);
				} else {
					Joint j = jointsById.get(name);
					if (j != null) {
						gItem = new QuickEditDialog(gui, j, null);
					}
				}

			}
			if (gItem != null) {
				// bounds is required and used only with exactly four integers, each scaled by
				// PIXEL_SCALE_FACTOR. For example "10,20,100,50" with factor 2 gives 20, 40, 200,
				// 100.
				String[] pts = attributes.getValue("bounds").split(",");
				if (pts.length == 4) {
					int[] coords = new int[pts.length];
					int idx1 = 0;
					for (String s : pts) {
						coords[idx1] = Integer.parseInt(s);
						idx1++;
					}
					float scale = RenderUtilities.PIXEL_SCALE_FACTOR;
					gItem.setBounds((int) (scale * coords[0]), (int) (scale * coords[1]),
							(int) (scale * coords[2]),
							(int) (scale * coords[3]));
				}
				String visible = attributes.getValue("visible");
				if (visible != null && visible.equalsIgnoreCase("false")) {
					gItem.setVisible(false);
				}
				String minimised = attributes.getValue("minimised");
				if (minimised != null && minimised.equalsIgnoreCase("true")) {
					gItem.setMinimised(true);
				}

				String[] params = attributes.getValue("params").split(",");

				// params is required. An empty string still splits into one empty entry, so the
				// isEmpty check is what stops parseDouble from throwing on it.
				if (!attributes.getValue("params").isEmpty() && params.length > 0) {
					double[] paramValues = new double[params.length];
					int idx1 = 0;
					for (String s : params) {
						paramValues[idx1] = Double.parseDouble(s);
						idx1++;
					}
					gItem.setAttributes(paramValues);
				}

				guiItems.add(gItem);
			}

		} else if ("LabTable".equalsIgnoreCase(qName)) {
			// A new table replaces the columns gathered so far.
			labColumns.clear();
			chartSettings = attributes.getValue("chartSettings");
		} else if ("LabColumn".equalsIgnoreCase(qName)) {
			String id = attributes.getValue("id");
			String name = attributes.getValue("text");
			String formula = attributes.getValue("formula");
			// The literal text "null" and blank values both mean that no formula or format is set.
			if (formula != null && (formula.equals("null") || formula.isBlank())) {
				formula = null;
			}
			String format = attributes.getValue("format");
			if (format != null && (format.equals("null") || format.isBlank())) {
				format = null;
			}
			// i advances for every entry, so values stay at their positions. "1,,3" sets index 0
			// to 1 and index 2 to 3 and leaves index 1 alone. split drops trailing empty entries,
			// so "1,2," gives a column of length 2.
			String[] vals = attributes.getValue("data").split(",");
			Variable col = new Variable(id, vals.length);
			col.reset(id, name, formula, format);
			int i = -1;
			for (String s : vals) {
				i++;
				if (s != null && !s.isEmpty()) {
					try {
						col.setValue(i, Double.parseDouble(s));
					} catch (Exception e) {

					}
				}
			}

			labColumns.add(col);

		} else if ("Start".equalsIgnoreCase(qName)) {
			double sx = Double.parseDouble(attributes.getValue("x"));
			double sy = Double.parseDouble(attributes.getValue("y"));
			// Needs an enclosing Ray element, since it writes to currentRay.
			currentRay.setStart(new Vector2(sx, sy));
		}

		else {
			elementOpen = false;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// SAX may split one text node over several calls. Each piece is trimmed and parsed on its
		// own, except that the text elements (Description, Script, Circuit, GuiXML, BodyText, Text,
		// ExtraShapeData and the expressions) use the whole text collected so far.
		textBuffer.append(ch, start, length);
		String value = new String(ch, start, length).trim();

		// Container elements receive whitespace-only text from indentation. Returning here keeps
		// that text out of the handlers below, which would otherwise try to parse it as a number.
		if (value.isEmpty()) {
			return;
		}
		boolean found = true;

		// Description text overrides the descr attribute read at the Simulation start.
		if ("Description".equalsIgnoreCase(currentElement)) {
			this.description = textBuffer.toString().trim();
		} else if ("Width".equalsIgnoreCase(currentElement)) {
			this.width = Double.parseDouble(value);
		} else if ("Height".equalsIgnoreCase(currentElement)) {
			this.height = Double.parseDouble(value);
		} else if (applyPreferences && "Name".equalsIgnoreCase(currentElement)) {
			this.simulationName = value;
		} else if (applyPreferences && "Scale".equalsIgnoreCase(currentElement)) {
			// A leading '#' is stripped, so "#50" sets the scale to 50.0.
			this.camera.setScale(Double.parseDouble(value.startsWith("#") ? value.substring(1) : value));
		} else if (applyPreferences && "BroadphaseDetector".equalsIgnoreCase(currentElement)) {
			// Choices are matched against the library class names ignoring case; any other text
			// leaves the world default.
			if (value.equalsIgnoreCase(Sap.class.getSimpleName())) {
				this.broadphaseDetector = new Sap<>();
			} else if (value.equalsIgnoreCase(DynamicAABBTree.class.getSimpleName())) {
				this.broadphaseDetector = new DynamicAABBTree<>();
			}
		} else if (applyPreferences && "NarrowphaseDetector".equalsIgnoreCase(currentElement)) {
			if (value.equalsIgnoreCase(Sat.class.getSimpleName())) {
				this.narrowphaseDetector = new Sat();
			} else if (value.equalsIgnoreCase(Gjk.class.getSimpleName())) {
				this.narrowphaseDetector = new Gjk();
			}
		} else if (applyPreferences && "ManifoldSolver".equalsIgnoreCase(currentElement)) {
			if (value.equalsIgnoreCase(ClippingManifoldSolver.class.getSimpleName())) {
				this.manifoldSolver = new ClippingManifoldSolver();
			}
		} else if (applyPreferences && "TimeOfImpactDetector".equalsIgnoreCase(currentElement)) {
			if (value.equalsIgnoreCase(ConservativeAdvancement.class.getSimpleName())) {
				this.timeOfImpactDetector = new ConservativeAdvancement();
			}
		} else if (applyPreferences && "drawElectricFieldLinesForCharge".equalsIgnoreCase(currentElement)) {
			// Preference text is written to AppSettings immediately, through the setter or field
			// named in each branch.
			AppSettings.setRedrawOnChange(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawElectricFieldLines".equalsIgnoreCase(currentElement)) {
			AppSettings.setAutoScale(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawMagneticFieldLines".equalsIgnoreCase(currentElement)) {
			AppSettings.setAutoRedraw(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawgrid".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowHud(Boolean.parseBoolean(value));
		} else if (applyPreferences && "customAxis".equalsIgnoreCase(currentElement)) {
			AppSettings.setHasSelection(Boolean.parseBoolean(value));
		} else if (applyPreferences && "axisOrigin".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowHud(Boolean.parseBoolean(value));
		} else if (applyPreferences && "axisAngle".equalsIgnoreCase(currentElement)) {
			AppSettings.selectionAngle = Double.parseDouble(value);
		} else if (applyPreferences && "trigAxis".equalsIgnoreCase(currentElement)) {
			AppSettings.trigAxis = Boolean.parseBoolean(value);
		} else if (applyPreferences && "showAxis".equalsIgnoreCase(currentElement)) {
			AppSettings.showPoints = Boolean.parseBoolean(value);
		} else if (applyPreferences && "axisFlipped".equalsIgnoreCase(currentElement)) {
			AppSettings.selectionFlipped = Boolean.parseBoolean(value);
		} else if (applyPreferences && "allowAxisRotation".equalsIgnoreCase(currentElement)) {
			AppSettings.showNormals = Boolean.parseBoolean(value);
		} else if (applyPreferences && "allowCameraRotation".equalsIgnoreCase(currentElement)) {
			AppSettings.showRulers = Boolean.parseBoolean(value);
		} else if (applyPreferences && "allowCameraAtCOMonly".equalsIgnoreCase(currentElement)) {
			AppSettings.showMinimap = Boolean.parseBoolean(value);
		} else if (applyPreferences && "coeffMixer".equalsIgnoreCase(currentElement)) {
			// Used only when exactly two integers are given; "3,1" calls setMixerModes(3, 1).
			String[] pts = value.split(",");
			if (pts.length == 2) {
				int[] vals = new int[pts.length];
				int idx = 0;
				for (String s : pts) {
					vals[idx] = Integer.parseInt(s);
					idx++;
				}
				AppSettings.setMixerModes(vals[0], vals[1]);
			}
		} else if (applyPreferences && "fontName".equalsIgnoreCase(currentElement)) {
			AppSettings.fontName = value;
		} else if (applyPreferences && "fontSize".equalsIgnoreCase(currentElement)) {
			try {
				// Fractions are truncated and the title size follows the font size. "14.7" gives
				// 14 and a title size of max(16, 21.0) = 21. Bad text sets 13 and leaves the title
				// size unchanged.
				AppSettings.fontSize = (int) Double.parseDouble(value);
				AppSettings.titleFontSize = (int) Math.max(16, AppSettings.fontSize * 1.5);
			} catch (Exception e) {
				AppSettings.fontSize = 13;
			}

		} else if (applyPreferences && "fontStyle".equalsIgnoreCase(currentElement)) {
			try {
				// Unparseable style text keeps the previous style.
				AppSettings.fontStyle = (int) Double.parseDouble(value);
			} catch (Exception e) {
			}

		} else if (applyPreferences && "fontName_gui".equalsIgnoreCase(currentElement)) {
			AppSettings.labelFontName = value;
		} else if (applyPreferences && "fontSize_gui".equalsIgnoreCase(currentElement)) {
			try {
				AppSettings.labelFontSize = (int) Double.parseDouble(value);
			} catch (Exception e) {
				AppSettings.labelFontSize = 12;
			}
		} else if (applyPreferences && "fontStyle_gui".equalsIgnoreCase(currentElement)) {
			try {
				AppSettings.labelFontStyle = (int) Double.parseDouble(value);
			} catch (Exception e) {
			}
		} else if (applyPreferences && "gridSize".equalsIgnoreCase(currentElement)) {
			// Only stored here; load applies it when it is positive.
			this.gridSize = Float.parseFloat(value);
		} else if (applyPreferences && "drawruler".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowLegend(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawbounds".equalsIgnoreCase(currentElement)) {
			AppSettings.setDrawBounds(Boolean.parseBoolean(value));
		} else if (applyPreferences && "draworigin".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowAngles(Boolean.parseBoolean(value));
		} else if (applyPreferences && "gravityRendered".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowDebugInfo(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawbodycenter".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowAxisLabels(Boolean.parseBoolean(value));
		} else if (applyPreferences && "ImpulseScale".equalsIgnoreCase(currentElement)) {
			AppSettings.setMinimumSpeed(Double.parseDouble(value));
		} else if (applyPreferences && "VelocityScale".equalsIgnoreCase(currentElement)) {
			AppSettings.setMaximumSpeed(Double.parseDouble(value));
		} else if (applyPreferences && "MinDisplayForce".equalsIgnoreCase(currentElement)) {
			AppSettings.setSpringStiffness(Double.parseDouble(value));
		} else if (applyPreferences && "MinDisplayVelocity".equalsIgnoreCase(currentElement)) {
			AppSettings.setSpringDamping(Double.parseDouble(value));
		}
		// fbdnames
		else if (applyPreferences && "FBDForceNames".equalsIgnoreCase(currentElement)) {
			// Overwrites the existing labels from the start in order, and positions past the given
			// names keep their labels. More names than the array holds overflow it and abort the
			// parse.
			String[] labels = AppSettings.getLabels();
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				labels[idx] = s;
				idx++;
			}
			AppSettings.setLabels(labels);
		}

		// fbd colors
		else if (applyPreferences && "FBDForceColors".equalsIgnoreCase(currentElement)) {
			// Colours are separated by semicolons and components by commas. Each component
			// overwrites the current colour's floats from index 0, so "1,0,0" keeps the existing
			// alpha.
			Color[] colors = AppSettings.getBodyColors();
			String[] pts = value.split(";");
			int idx = 0;
			for (String s : pts) {
				String[] entries = s.split(",");
				float[] rgba = AppSettings.getBodyColor(idx).toFloatArray();
				int i = 0;
				for (String component : entries) {
					rgba[i] = Float.parseFloat(component);
					i++;
				}
				colors[idx] = Color.fromFloatArray(rgba);
				idx++;
			}
			AppSettings.setBodyColors(colors);
		} else if (applyPreferences && "ThemeColors".equalsIgnoreCase(currentElement)) {
			// The integers are written into AppSettings.themeIds in place and then pushed to the
			// shared GUI.
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				AppSettings.themeIds[idx] = Integer.parseInt(s);
				idx++;
			}
			GuiManager.getGui().setColors(AppSettings.themeIds);
		}
		// fbdstates
		else if (applyPreferences && "FBDForceStates".equalsIgnoreCase(currentElement)) {
			boolean[] states = AppSettings.getLabelVisibility();
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				states[idx] = Boolean.parseBoolean(s);
				idx++;
			}
			AppSettings.setLabelVisibility(states);
		} else if (applyPreferences && "ForceDisplaySettings".equalsIgnoreCase(currentElement)) {
			// Starts from all false, so flags missing from the text turn off rather than keep
			// their earlier values; more than six entries overflow the array.
			boolean[] states = new boolean[6];
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				states[idx] = Boolean.parseBoolean(s);
				idx++;
			}
			AppSettings.showToolbar = states[0];
			AppSettings.showStatusBar = states[1];
			AppSettings.showInspector = states[2];
			AppSettings.showTimeline = states[3];
			AppSettings.logEvents = states[4];
			AppSettings.recordHistory = states[5];
		} else if (applyPreferences && "VelocityDisplaySettings".equalsIgnoreCase(currentElement)) {
			// Same scheme with four flags; missing ones become false.
			boolean[] states = new boolean[4];
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				states[idx] = Boolean.parseBoolean(s);
				idx++;
			}
			AppSettings.exportOnExit = states[0];
			AppSettings.confirmExit = states[1];
			AppSettings.autoSave = states[2];
			AppSettings.invertAxes = states[3];
		} else if (applyPreferences && "simulationLocked".equalsIgnoreCase(currentElement)) {
			AppSettings.setResizeLocked(Boolean.parseBoolean(value));
		} else if (applyPreferences && "drawvelocities".equalsIgnoreCase(currentElement)) {
			AppSettings.setShowShadows(Boolean.parseBoolean(value));
		} else if (applyPreferences && "Precision".equalsIgnoreCase(currentElement)) {
			AppSettings.setPrecision(Integer.parseInt(value));
		} else if (applyPreferences && "drawvalues".equalsIgnoreCase(currentElement)) {
			AppSettings.setAutoFit(Boolean.parseBoolean(value));
		} else if (applyPreferences && "randomcolor".equalsIgnoreCase(currentElement)) {
			AppSettings.setSimulating(Boolean.parseBoolean(value));
		} else if (applyPreferences && "windowHeight".equalsIgnoreCase(currentElement)) {
			AppSettings.windowHeight = Integer.parseInt(value);
		} else if (applyPreferences && "windowWidth".equalsIgnoreCase(currentElement)) {
			AppSettings.windowWidth = Integer.parseInt(value);
		} else if ("LocalRotation".equalsIgnoreCase(currentElement)) {
			// Degrees, applied to the next sized shape.
			this.rotation = Double.parseDouble(value);
		}

		else if ("Theta".equalsIgnoreCase(currentElement)) {
			this.theta = Double.parseDouble(value);
		}

		else if ("Rotation".equalsIgnoreCase(currentElement)) {
			this.transformRotation = Double.parseDouble(value);
		}

		else if ("Radius".equalsIgnoreCase(currentElement)) {
			this.radius = Double.parseDouble(value);
		}
		// fixture info
		else if ("Sensor".equalsIgnoreCase(currentElement)) {
			// Fixture properties need the fixture created by the preceding Shape close.
			this.currentFixture.setSensor(Boolean.parseBoolean(value));
		} else if ("Sticky".equalsIgnoreCase(currentElement)) {
			this.currentFixture.setSticky(Boolean.parseBoolean(value));
		} else if ("Density".equalsIgnoreCase(currentElement)) {
			this.currentFixture.setDensity(Double.parseDouble(value));
		} else if ("Friction".equalsIgnoreCase(currentElement)) {
			this.currentFixture.setFriction(Double.parseDouble(value));
		} else if ("Ruler".equalsIgnoreCase(currentElement)) {
			boolean ruled = Boolean.parseBoolean(value);
		} else if ("Restitution".equalsIgnoreCase(currentElement)) {
			this.currentFixture.setRestitution(Double.parseDouble(value));
		}

		// mass info
		else if ("Type".equalsIgnoreCase(currentElement) && this.inMass) {
			// Type only counts inside a Mass block.
			this.massType = value;
		} else if ("Mass".equalsIgnoreCase(currentElement) && this.inMass && inNestedMass) {
			this.mass = Double.parseDouble(value);
		} else if ("Inertia".equalsIgnoreCase(currentElement)) {
			this.inertia = Double.parseDouble(value);
		} else if ("Explicit".equalsIgnoreCase(currentElement)) {
			explicitMass = Boolean.parseBoolean(value);
		} else if ("borderstyle".equalsIgnoreCase(currentElement)) {
			borderStyle = Integer.parseInt(value);
		}

		else if ("AngularVelocity".equalsIgnoreCase(currentElement)) {
			// The document gives degrees per second; the body stores radians.
			this.currentBody.setAngularVelocity(Math.toRadians(Double.parseDouble(value)));
		}

		else if ("AccumulatedTorque".equalsIgnoreCase(currentElement)) {
			this.currentBody.applyTorque(Double.parseDouble(value));
		} else if ("AutoSleep".equalsIgnoreCase(currentElement) && inSettings == false) {
			this.currentBody.setAutoSleepingEnabled(Boolean.parseBoolean(value));
		} else if ("Asleep".equalsIgnoreCase(currentElement)) {
			this.currentBody.setAsleep(Boolean.parseBoolean(value));
		} else if ("FbdDrawn".equalsIgnoreCase(currentElement)) {
			this.currentBody.setFbdDrawn(Boolean.parseBoolean(value));
		} else if ("Renderable".equalsIgnoreCase(currentElement)) {
			this.currentBody.setVisible(Boolean.parseBoolean(value));
		} else if ("BorderDrawn".equalsIgnoreCase(currentElement)) {
			if (this.currentBody != null) {
				this.currentBody.setBorderDrawn(Boolean.parseBoolean(value));
			}
		} else if ("renderFilled".equalsIgnoreCase(currentElement)) {
			this.currentBody.setFilled(Boolean.parseBoolean(value));
		} else if ("Touchable".equalsIgnoreCase(currentElement)) {
			this.currentBody.setTouchable(Boolean.parseBoolean(value));
		} else if ("Active".equalsIgnoreCase(currentElement)) {
			this.currentBody.setActive(Boolean.parseBoolean(value));
		} else if ("Bullet".equalsIgnoreCase(currentElement)) {
			this.currentBody.setBullet(Boolean.parseBoolean(value));
		} else if ("DynamicallAddedBody".equalsIgnoreCase(currentElement)) {
			this.currentBody.setDynamicallyAdded(Boolean.parseBoolean(value));
		} else if ("LinearDamping".equalsIgnoreCase(currentElement)) {
			this.currentBody.setLinearDamping(Double.parseDouble(value));
		} else if ("AngularDamping".equalsIgnoreCase(currentElement)) {
			this.currentBody.setAngularDamping(Double.parseDouble(value));
		} else if ("GravityScale".equalsIgnoreCase(currentElement)) {
			this.currentBody.setGravityScale(Double.parseDouble(value));
		} else if ("Opacity".equalsIgnoreCase(currentElement)) {
			// Kept in the shared opacity field as well, and applied to the body only when one is
			// open.
			opacity = Integer.parseInt(value);
			if (this.currentBody != null) {
				this.currentBody.setOpacity(opacity);
			}
		} else if ("ZOrder".equalsIgnoreCase(currentElement)) {
			this.currentBody.setzOrder(Integer.parseInt(value));
		} else if ("scaleX".equalsIgnoreCase(currentElement)) {
			this.currentBody.scaleX = Float.parseFloat(value);

		} else if ("scaleY".equalsIgnoreCase(currentElement)) {
			this.currentBody.scaleY = Float.parseFloat(value);

		} else if ("Charge".equalsIgnoreCase(currentElement)) {
			this.currentBody.setCharge(Double.parseDouble(value));
		} else if ("AttractionG".equalsIgnoreCase(currentElement)) {
			this.currentBody.setAttractionG(Double.parseDouble(value));
		} else if ("AttractionG".equalsIgnoreCase(currentElement)) {
			this.currentBody.setAttractionG(Double.parseDouble(value));
		} else if ("Immortal".equalsIgnoreCase(currentElement)) {
			this.currentBody.setImmortal(Boolean.parseBoolean(value));
		} else if ("Killer".equalsIgnoreCase(currentElement)) {
			this.currentBody.setKiller(Boolean.parseBoolean(value));
		} else if ("Refraction".equalsIgnoreCase(currentElement)) {
			this.currentBody.setRefractiveIndex(Double.parseDouble(value));
		} else if ("Reflection".equalsIgnoreCase(currentElement)) {
			this.currentBody.setReflectionCoeff(Double.parseDouble(value));
		} else if ("FieldEnabled".equalsIgnoreCase(currentElement)) {
			// Uses the whole buffered text, so an expression split across chunks is still read in
			// full; it needs an open Field.
			this.currentField.setEnableExpression(TextUtils.unescapeEntities(textBuffer.toString().trim()));
		} else if ("xExpr".equalsIgnoreCase(currentElement) || "xExprForce".equalsIgnoreCase(currentElement)) {
			// The plain and Force element names fill the same expression slots.
			expressionX = TextUtils.unescapeEntities(textBuffer.toString().trim());
		} else if ("yExpr".equalsIgnoreCase(currentElement) || "yExprForce".equalsIgnoreCase(currentElement)) {
			expressionY = TextUtils.unescapeEntities(textBuffer.toString().trim());
		}

		else if ("ExtraShapeData".equalsIgnoreCase(currentElement)) {
			if (this.currentShape2D != null) {
				this.currentShape2D.setExtraShapeData(TextUtils.unescapeEntities(textBuffer.toString().trim()));
			}
		}

		// tracer info
		else if ("TracerBodyID".equalsIgnoreCase(currentElement)) {
			tracerBodyId = value;
		} else if ("GraphBodyID".equalsIgnoreCase(currentElement)) {
			graphBodyId = value;
		} else if ("ControllerBodyID".equalsIgnoreCase(currentElement)) {
			controllerBodyId = value;
		} else if ("BodyText".equalsIgnoreCase(currentElement)) {
			bodyText = TextUtils.unescapeEntities(textBuffer.toString().trim());
		} else if ("Script".equalsIgnoreCase(currentElement)) {
			script = textBuffer.toString().trim();

		} else if ("GuiXML".equalsIgnoreCase(currentElement)) {
			// The markup is read when the element closes, once all of its text has arrived.
		} else if ("Circuit".equalsIgnoreCase(currentElement)) {
			circuit = textBuffer.toString().trim();
		}

		else if (applyPreferences && "GeometrySettings".equalsIgnoreCase(currentElement)) {
			// Settings strings use only the current chunk, not the buffered text.
			geometrySettings = value;
		} else if (applyPreferences && "CircuitSettings".equalsIgnoreCase(currentElement)) {
			circuitSettings = value;
		} else if ("Text".equalsIgnoreCase(currentElement)) {
			text = TextUtils.unescapeEntities(textBuffer.toString().trim());
		} else if ("Enabled".equalsIgnoreCase(currentElement)) {
			boolean enabled = Boolean.parseBoolean(value);

		} else if ("Value".equalsIgnoreCase(currentElement)) {
			this.value = Double.parseDouble(value);
		}

		else if ("GraphParamsY".equalsIgnoreCase(currentElement)) {
			// Each graph array is sized to the number of comma-separated entries.
			String[] pts = value.split(",");
			int idx = 0;
			graphParamsY = new int[pts.length];
			for (String s : pts) {
				graphParamsY[idx] = Integer.parseInt(s);
				idx++;
			}
		}

		else if ("GraphParamsX".equalsIgnoreCase(currentElement)) {
			String[] pts = value.split(",");
			int idx = 0;
			graphParamsX = new int[pts.length];
			for (String s : pts) {
				graphParamsX[idx] = Integer.parseInt(s);
				idx++;
			}
		}

		else if ("GraphOptions".equalsIgnoreCase(currentElement)) {
			String[] pts = value.split(",");
			int idx = 0;
			graphOptions = new boolean[pts.length];
			for (String s : pts) {
				graphOptions[idx] = Boolean.parseBoolean(s);
				idx++;
			}
		}

		else if ("AlarmTime".equalsIgnoreCase(currentElement)) {
			alarmTime = Double.parseDouble(value);
		}

		else if ("CameraBodyID".equalsIgnoreCase(currentElement)) {
			// Stored as text; load resolves the camera and axis bodies once all bodies are known.
			cameraBodyId = value;
		} else if ("AxisBodyID".equalsIgnoreCase(currentElement)) {
			axisBodyId = value;
		} else if ("BodyId1".equalsIgnoreCase(currentElement)) {
			bodyId1 = value;
		} else if ("BodyId2".equalsIgnoreCase(currentElement)) {
			bodyId2 = value;
		} else if ("CollisionAllowed".equalsIgnoreCase(currentElement)) {
			collisionAllowed = Boolean.parseBoolean(value);
		} else if ("chainCategory".equalsIgnoreCase(currentElement)) {
			int undefined = Integer.parseInt(value);
		}

		else if ("LowerLimit".equalsIgnoreCase(currentElement)) {
			// Angle-type limits, reference angles and revolute or wheel motor speeds are read in
			// degrees and converted when the joint closes.
			lowerLimit = Double.parseDouble(value);
		} else if ("UpperLimit".equalsIgnoreCase(currentElement)) {
			upperLimit = Double.parseDouble(value);
		} else if ("LimitEnabled".equalsIgnoreCase(currentElement)) {
			limitEnabled = Boolean.parseBoolean(value);
		} else if ("ReferenceAngle".equalsIgnoreCase(currentElement)) {
			referenceAngle = Double.parseDouble(value);
		} else if ("Frequency".equalsIgnoreCase(currentElement)) {
			frequency = Double.parseDouble(value);
		} else if ("DampingRatio".equalsIgnoreCase(currentElement)) {
			dampingRatio = Double.parseDouble(value);
		} else if ("SpringConstant".equalsIgnoreCase(currentElement)) {
			springConstant = Double.parseDouble(value);
		}

		else if ("JointRenderable".equalsIgnoreCase(currentElement)) {
			this.jointRenderable = Boolean.parseBoolean(value);
		} else if ("JointSize".equalsIgnoreCase(currentElement)) {
			this.jointSize = Double.parseDouble(value);
		} else if ("DynamicallyAddedJoint".equalsIgnoreCase(currentElement)) {
			this.dynamicallyAddedJoint = Boolean.parseBoolean(value);
		} else if ("JointOpacity".equalsIgnoreCase(currentElement)) {
			this.opacity = Integer.parseInt(value);
		}

		else if ("Distance".equalsIgnoreCase(currentElement)) {
			this.distance = Double.parseDouble(value);
		} else if ("MaximumForce".equalsIgnoreCase(currentElement)) {
			this.maximumForce = Double.parseDouble(value);
		} else if ("MaximumTorque".equalsIgnoreCase(currentElement)) {
			this.maximumTorque = Double.parseDouble(value);
		} else if ("MotorSpeed".equalsIgnoreCase(currentElement)) {
			this.motorSpeed = Double.parseDouble(value);
		} else if ("MotorEnabled".equalsIgnoreCase(currentElement)) {
			this.motorEnabled = Boolean.parseBoolean(value);
		} else if ("Ratio".equalsIgnoreCase(currentElement)) {
			this.ratio = Double.parseDouble(value);
		} else if ("MaximumMotorTorque".equalsIgnoreCase(currentElement)) {
			this.maximumMotorTorque = Double.parseDouble(value);
		} else if ("MaximumMotorForce".equalsIgnoreCase(currentElement)) {
			this.maximumMotorForce = Double.parseDouble(value);
		} else if ("LowerLimitEnabled".equalsIgnoreCase(currentElement)) {
			this.lowerLimitEnabled = Boolean.parseBoolean(value);
		} else if ("UpperLimitEnabled".equalsIgnoreCase(currentElement)) {
			this.upperLimitEnabled = Boolean.parseBoolean(value);
		}

		// world settings
		else if ("StepFrequency".equalsIgnoreCase(currentElement)) {
			// The text is a rate and is inverted before storing, so 60 becomes 1/60, about 0.0167.
			this.worldSettings.setStepFrequency(1.0 / Double.parseDouble(value));
		} else if ("MaximumTranslation".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setMaximumTranslation(Double.parseDouble(value));
		} else if ("MaximumRotation".equalsIgnoreCase(currentElement)) {
			// Rotation, sleep angular velocity and angular tolerances are read in degrees and
			// stored in radians.
			this.worldSettings.setMaximumRotation(Math.toRadians(Double.parseDouble(value)));
		} else if ("ContinuousCollisionDetectionMode".equalsIgnoreCase(currentElement)) {
			// Modes match the enum names ignoring case; unknown text leaves the world setting
			// unchanged.
			if (ContinuousDetectionMode.ALL.toString().equalsIgnoreCase(value)) {
				this.worldSettings.setContinuousDetectionMode(ContinuousDetectionMode.ALL);
			} else if (ContinuousDetectionMode.BULLETS_ONLY.toString().equalsIgnoreCase(value)) {
				this.worldSettings.setContinuousDetectionMode(ContinuousDetectionMode.BULLETS_ONLY);
			} else if (ContinuousDetectionMode.NONE.toString().equalsIgnoreCase(value)) {
				this.worldSettings.setContinuousDetectionMode(ContinuousDetectionMode.NONE);
			}
		} else if ("AutoSleep".equalsIgnoreCase(currentElement) && inSettings) {
			this.worldSettings.setAutoSleepingEnabled(Boolean.parseBoolean(value));
		} else if ("SleepTime".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setSleepTime(Double.parseDouble(value));
		} else if ("SleepLinearVelocity".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setSleepLinearVelocity(Double.parseDouble(value));
		} else if ("SleepAngularVelocity".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setSleepAngularVelocity(Math.toRadians(Double.parseDouble(value)));
		} else if ("VelocitySolverIterations".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setVelocityConstraintSolverIterations(Integer.parseInt(value));
		} else if ("PositionSolverIterations".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setPositionConstraintSolverIterations(Integer.parseInt(value));
		} else if ("WarmStartDistance".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setWarmStartDistance(Double.parseDouble(value));
		} else if ("RestitutionVelocity".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setRestitutionVelocity(Double.parseDouble(value));
		} else if ("LinearTolerance".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setLinearTolerance(Double.parseDouble(value));
		} else if ("AngularTolerance".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setAngularTolerance(Math.toRadians(Double.parseDouble(value)));
		} else if ("MaximumLinearCorrection".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setMaximumLinearCorrection(Double.parseDouble(value));
		} else if ("MaximumAngularCorrection".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setMaximumAngularCorrection(Math.toRadians(Double.parseDouble(value)));
		} else if ("Baumgarte".equalsIgnoreCase(currentElement)) {
			this.worldSettings.setBaumgarte(Double.parseDouble(value));
		}

		// ray casting
		else if ("Direction".equalsIgnoreCase(currentElement) && inRay) {
			// Ray settings count only while inRay is set.
			currentRay.setDirection(Double.parseDouble(value));
		} else if ("Length".equalsIgnoreCase(currentElement) && inRay) {
			currentRay.setLength(Double.parseDouble(value));
		} else if ("IgnoreSensors".equalsIgnoreCase(currentElement) && inRay) {
			currentRay.setIgnoreSensors(Boolean.parseBoolean(value));
		} else if ("TestAll".equalsIgnoreCase(currentElement) && inRay) {
			currentRay.setAll(Boolean.parseBoolean(value));
		}

		else if ("TracerMode".equalsIgnoreCase(currentElement)) {
			tracerMode = Integer.parseInt(value);
		} else if ("TracerShowVel".equalsIgnoreCase(currentElement)) {
			tracerShowVel = Boolean.parseBoolean(value);
		} else if ("TracerShowAcc".equalsIgnoreCase(currentElement)) {
			tracerShowAcc = Boolean.parseBoolean(value);
		} else if ("TracerWidth".equalsIgnoreCase(currentElement)) {
			tracerWidth = Integer.parseInt(value);
		} else if ("TracerCount".equalsIgnoreCase(currentElement)) {
			tracerCount = Integer.parseInt(value);
		} else if ("TracerInterval".equalsIgnoreCase(currentElement)) {
			tracerInterval = Double.parseDouble(value);
		} else if ("ForceMode".equalsIgnoreCase(currentElement)) {
			// ForceMode means a mode number for Force and Property controllers and an ideal flag
			// (any nonzero value) for a PathController.
			if (currentController != null && currentController instanceof ForceController) {
				((ForceController) currentController).setMode(Integer.parseInt(value));
			}
			if (currentController != null && currentController instanceof PropertyController) {
				((PropertyController) currentController).setMode(Integer.parseInt(value));
			}
			if (currentController != null && currentController instanceof PathController) {
				((PathController) currentController).setIdeal(Integer.parseInt(value) != 0);
			}
		}
		// controller and field params
		else if ("ControllerAccs".equalsIgnoreCase(currentElement)) {

			controllerAccs = new double[3];
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				controllerAccs[idx] = Double.parseDouble(s);
				idx++;
			}
		} else if ("ControllerKeys".equalsIgnoreCase(currentElement)) {
			controllerKeys = new int[7];
			String[] pts = value.split(",");
			int idx = 0;
			for (String s : pts) {
				controllerKeys[idx] = Integer.parseInt(s);
				idx++;
			}
		} else if ("FieldParams".equalsIgnoreCase(currentElement)) {

			String[] arr = value.split(",");
			fieldParams = new double[value.length()];

			int idx = 0;
			for (String s : arr) {
				fieldParams[idx] = Double.parseDouble(s);

				idx++;
			}
		}

		else if ("Group".equalsIgnoreCase(currentElement)) {
			// Unknown Ids are skipped, so "b1,bx,b2" with bx undefined groups b1 and b2. A group
			// is created only when at least one body resolves.
			String[] ids = value.split(",");
			ArrayList<SimphyBody> groupBodies = new ArrayList<>();
			for (String id : ids) {
				if (bodiesById.get(id) != null) {
					groupBodies.add(bodiesById.get(id));
				}
			}
			if (groupBodies.size() > 0) {
				comBodies.add(new COMBody(groupBodies));
			}
		} else {
			found = false;
		}
		if (!found) {
			if (!elementOpen) {
			}

		}

	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		// Clearing this stops text after this end tag from being credited to the element that just
		// closed.
		currentElement = null;

		if ("System".equalsIgnoreCase(qName)) {
			inSystem = false;
		} else if ("Camera".equalsIgnoreCase(qName)) {
			// The camera's translation is cleared afterwards so it cannot leak into a later
			// element that reads translation.
			if (translation != null) {
				camera.setOffset(translation);
			}
			translation = null;
		} else if ("Preferences".equalsIgnoreCase(qName)) {
			applyPreferences = true;
		} else if ("GuiXML".equalsIgnoreCase(qName)) {
			// The GUI markup is parsed only once its full text has arrived. Each item's bounds are
			// scaled by PIXEL_SCALE_FACTOR, so 10, 20, 100, 50 at factor 1.5 become 15, 30, 150,
			// 75.
			String value = textBuffer.toString().trim();
			if (!value.isEmpty()) {
				try {
					Object[] items = Gui.getItems(gui.parsefromString(value, true, false, null));
					float scale = RenderUtilities.PIXEL_SCALE_FACTOR;
					for (Object z : items) {
						guiItems.add(z);
						Rectangle rect = gui.getRectangle(z, "bounds");
						if (rect != null) {
							gui.setRectangle(
									z,
									"bounds",
									(int) (scale * rect.x),
									(int) (scale * rect.y),
									(int) (rect.width * scale),
									(int) (rect.height * scale));
						}

					}

				} catch (IOException e) {
					if (SimphyFrame.debugMode)
						e.printStackTrace();
				}
			}
		}

		// bounds
		else if ("Bounds".equalsIgnoreCase(qName)) {
			// A width by height rectangle centred on the origin is moved by the last Translation,
			// so a Translation element must precede it.
			org.dyn4j.geometry.Rectangle r = new org.dyn4j.geometry.Rectangle(this.width, this.height);
			this.worldBounds = new ConvexBounds(r);
			this.worldBounds.translate(translation);
		} else if ("ConvexBounds".equalsIgnoreCase(qName)) {
			// Reuses the last shape built by a Shape element as the world bounds.
			if (this.currentShape != null) {
				this.worldBounds = new ConvexBounds(currentShape);
			}
		}

		// settings
		else if ("Settings".equalsIgnoreCase(qName)) {
			inSettings = false;
		}
		// apply the rotation and translation to the current body
		else if ("Transform".equalsIgnoreCase(qName)) {
			if (this.currentBody != null) {
				// The rotation is read in degrees; the translation comes from the latest
				// Translation element.
				Transform transform = new Transform();
				transform.setRotation(Math.toRadians(transformRotation));
				transform.setTranslation(translation);
				this.currentBody.setTransform(transform);
			}
		}
		// check if there is a closing </Body> tag
		// if there is then add the Body to the body list
		else if ("Body".equalsIgnoreCase(qName)) {
			// Text and brush are moved onto the body, the body is listed, and the per-body scratch
			// is reset.
			this.currentBody.setText(bodyText);
			this.currentBody.setBrush(bodyBrush);
			bodyText = "";
			this.bodies.add(this.currentBody);

			this.currentBody = null;
			bodyBrush = null;
			opacity = 100;
		} else if ("PlaneBody".equalsIgnoreCase(qName)) {
			// The plane's centre and normal come from the shared LocalCenter and PlaneBodyNormal
			// values.
			if (this.currentBody instanceof PlaneBody) {
				((PlaneBody) this.currentBody).setCenterandNormal(localCenter, planeNormal);
			}
			this.currentBody.setText(bodyText);
			this.currentBody.setBrush(bodyBrush);
			bodyText = "";
			this.bodies.add(this.currentBody);

			this.currentBody = null;
			opacity = 100;
		}
		// check if there is a closing </Fixture> tag
		// if there is then add the Fixture to the body
		else if ("Fixture".equalsIgnoreCase(qName)) {
			this.currentBody.addFixture(this.currentFixture);

			// When a body's previous fixture and this one are both Links, the previous one is
			// pointed at this one, so consecutive Link fixtures form a chain in document order.
			if (this.currentBody.getFixtureCount() > 1) {
				BodyFixture leftFixture = this.currentBody.getFixture(this.currentBody.getFixtureCount() - 2);
				if (leftFixture.getShape() instanceof Link && this.currentFixture.getShape() instanceof Link) {
					((Link) leftFixture.getShape()).setNext((Link) this.currentFixture.getShape());
				}
			}
		}
		// check if there is a closing </Shape> tag
		// if there is then set the Shape to the fixture
		else if ("Shape".equalsIgnoreCase(qName)) {
			// Round and sized shapes are rotated first and then moved by localCenter, so they turn
			// about their own origin before being placed. Vertex shapes use their vertices as
			// given: Triangle needs three and Link and Segment need two. An unknown type reuses
			// the previous shape.
			if ("Ring".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = GeometryUtil.createRing(this.radius);
				this.currentShape.translate(localCenter);
			} else if ("Circle".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = Geometry.createCircle(this.radius);
				this.currentShape.translate(localCenter);
			} else if ("Rectangle".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = Geometry.createRectangle(this.width, this.height);
				this.currentShape.rotate(Math.toRadians(rotation));
				this.currentShape.translate(localCenter);
			} else if ("Slice".equalsIgnoreCase(shapeType)) {
				this.currentShape = Geometry.createSliceAtOrigin(this.radius, theta);
				this.currentShape.rotate(Math.toRadians(rotation));
				this.currentShape.translate(localCenter);
			} else if ("Ellipse".equalsIgnoreCase(shapeType)) {
				this.currentShape = Geometry.createEllipse(this.width, this.height);
				this.currentShape.rotate(Math.toRadians(rotation));
				this.currentShape.translate(localCenter);
			} else if ("Parabola".equalsIgnoreCase(shapeType)) {
				this.currentShape = GeometryUtil.createParabolaAtOrigin(this.width, this.height);
				this.currentShape.rotate(Math.toRadians(rotation));
				this.currentShape.translate(localCenter);
			} else if ("Triangle".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = Geometry.createTriangle(
						this.vertices.get(0),
						this.vertices.get(1),
						this.vertices.get(2)
				);
			} else if ("Polygon".equalsIgnoreCase(this.shapeType)) {
				Vector2[] vertices = new Vector2[this.vertices.size()];
				this.vertices.toArray(vertices);
				this.currentShape = Geometry.createPolygon(vertices);
			} else if ("Link".equalsIgnoreCase(shapeType)) {
				this.currentShape = new Link(this.vertices.get(0), this.vertices.get(1));
			} else if ("Segment".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = Geometry.createSegment(this.vertices.get(0), this.vertices.get(1));
			} else if ("Capsule".equalsIgnoreCase(this.shapeType)) {
				this.currentShape = Geometry.createCapsule(this.width, this.height);

				this.currentShape.rotate(Math.toRadians(rotation));
				this.currentShape.translate(localCenter);
			}
			// The fixture is created here, which is why fixture property elements must follow the
			// Shape.
			this.currentFixture = new BodyFixture(this.currentShape);
			this.currentFixture.setUserData(this.fixtureName);
		}
		// check if there is a closing </Filter> tag
		// if there is then add the Filter to the fixture
		else if ("Filter".equalsIgnoreCase(qName)) {
			// Only a CategoryFilter is applied, using the bits gathered from the group elements.
			if (this.currentFilter != null) {
				if (this.currentFilter instanceof CategoryFilter) {
					this.currentFixture.setFilter(new CategoryFilter(this.category, this.mask));
				}
			}
		} else if ("PartOfGroups".equalsIgnoreCase(qName)) {
			this.inPartOfGroups = false;
		} else if ("CollideWithGroups".equalsIgnoreCase(qName)) {
			this.inCollideWithGroups = false;
		}

		// mass
		else if ("Mass".equalsIgnoreCase(qName) && inNestedMass == false) {
			this.inMass = false;
			// set mass data
			Mass mass = new Mass(this.localCenter, this.mass, this.inertia);
			if (MassType.NORMAL.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.NORMAL);
			} else if (MassType.INFINITE.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.INFINITE);
			} else if (MassType.FIXED_LINEAR_VELOCITY.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.FIXED_LINEAR_VELOCITY);
			} else if (MassType.FIXED_ANGULAR_VELOCITY.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.FIXED_ANGULAR_VELOCITY);
			} else if (MassType.X_MOTION_ONLY.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.X_MOTION_ONLY);
			} else if (MassType.Y_MOTION_ONLY.toString().equalsIgnoreCase(this.massType)) {
				mass.setType(MassType.Y_MOTION_ONLY);
			}
			this.currentBody.setMassData(mass);
			this.currentBody.setMassExplicit(this.explicitMass);
			// reset the temps
			this.explicitMass = false;
			this.inertia = 0;
			this.mass = 0;
			this.massType = null;
		} else if ("Mass".equalsIgnoreCase(qName) && inMass && inNestedMass) {
			inNestedMass = false;
		}
		// joint
		else if ("Joint".equalsIgnoreCase(qName)) {

			Joint joint = null;
			SimphyBody b1 = this.bodiesById.get(bodyId1);
			SimphyBody b2 = this.bodiesById.get(bodyId2);

			// Both bodies must resolve, even for PinJoint, which uses only the first. Returning
			// here skips the reset below, so name, type, Id and opacity carry into the next joint.
			if (b1 == null || b2 == null) {
				return;
			}
			if ("AngleJoint".equalsIgnoreCase(this.jointType)) {
				AngleJoint angleJoint = new AngleJoint(b1, b2);
				// Angle limits and reference angle are given in degrees.
				angleJoint.setLimits(Math.toRadians(lowerLimit), Math.toRadians(upperLimit));
				angleJoint.setLimitEnabled(limitEnabled);
				angleJoint.setRatio(ratio);
				angleJoint.setReferenceAngle(Math.toRadians(referenceAngle));
				joint = angleJoint;
			} else if ("DistanceJoint".equalsIgnoreCase(this.jointType)) {
				DistanceJoint distanceJoint = new DistanceJoint(b1, b2, anchor1, anchor2);
				distanceJoint.setFrequency(frequency);
				distanceJoint.setDampingRatio(dampingRatio);
				distanceJoint.setDistance(distance);
				joint = distanceJoint;
			} else if ("FrictionJoint".equalsIgnoreCase(this.jointType)) {
				FrictionJoint frictionJoint = new FrictionJoint(b1, b2, anchor);
				frictionJoint.setMaximumForce(maximumForce);
				frictionJoint.setMaximumTorque(maximumTorque);
				joint = frictionJoint;
			} else if ("PinJoint".equalsIgnoreCase(this.jointType)) {
				PinJoint pinJoint = new PinJoint(b1, anchor, frequency, dampingRatio, maximumForce);
				pinJoint.setTarget(target);
				joint = pinJoint;
			} else if ("PrismaticJoint".equalsIgnoreCase(this.jointType)) {
				PrismaticJoint prismaticJoint = JointUtil.createPrismaticJoint(b1, b2, anchor1, anchor2, axis);
				// Prismatic limits are distances and stay unconverted; only its reference angle is
				// converted.
				prismaticJoint.setLimits(lowerLimit, upperLimit);
				prismaticJoint.setLimitEnabled(limitEnabled);
				prismaticJoint.setMaximumMotorForce(maximumMotorForce);
				prismaticJoint.setMotorSpeed(motorSpeed);
				prismaticJoint.setMotorEnabled(motorEnabled);
				prismaticJoint.setReferenceAngle(Math.toRadians(referenceAngle));
				joint = prismaticJoint;
			} else if ("PulleyJoint".equals(this.jointType)) {
				PulleyJoint pulleyJoint = new PulleyJoint(b1, b2, pulleyAnchor1, pulleyAnchor2, anchor1, anchor2);
				pulleyJoint.setRatio(ratio);
				joint = pulleyJoint;
			} else if ("RevoluteJoint".equalsIgnoreCase(this.jointType)) {
				RevoluteJoint revoluteJoint = new RevoluteJoint(b1, b2, anchor);
				revoluteJoint.setLimits(Math.toRadians(lowerLimit), Math.toRadians(upperLimit));
				revoluteJoint.setLimitEnabled(limitEnabled);
				revoluteJoint.setMaximumMotorTorque(maximumMotorTorque);
				revoluteJoint.setMotorEnabled(motorEnabled);
				revoluteJoint.setMotorSpeed(Math.toRadians(motorSpeed));
				revoluteJoint.setReferenceAngle(Math.toRadians(referenceAngle));
				joint = revoluteJoint;

			} else if ("RopeJoint".equalsIgnoreCase(this.jointType)) {
				RopeJoint ropeJoint = new RopeJoint(b1, b2, anchor1, anchor2);
				ropeJoint.setLimits(lowerLimit, upperLimit);
				ropeJoint.setLowerLimitEnabled(lowerLimitEnabled);
				ropeJoint.setUpperLimitEnabled(upperLimitEnabled);
				joint = ropeJoint;
			} else if ("SpindleJoint".equalsIgnoreCase(this.jointType)) {
				joint = new SpindleJoint(b1, b2, anchor1, anchor2);
			} else if ("WeldJoint".equalsIgnoreCase(this.jointType)) {
				WeldJoint weldJoint = new WeldJoint(b1, b2, anchor);
				weldJoint.setReferenceAngle(Math.toRadians(referenceAngle));
				weldJoint.setFrequency(frequency);
				weldJoint.setDampingRatio(dampingRatio);
				joint = weldJoint;
			} else if ("WheelJoint".equalsIgnoreCase(this.jointType)) {
				WheelJoint wheelJoint = new WheelJoint(b1, b2, anchor, axis);
				wheelJoint.setFrequency(frequency);
				wheelJoint.setDampingRatio(dampingRatio);
				wheelJoint.setMaximumMotorTorque(maximumMotorTorque);
				wheelJoint.setMotorSpeed(Math.toRadians(motorSpeed));
				wheelJoint.setMotorEnabled(motorEnabled);
				joint = wheelJoint;
			} else if ("SpringJoint".equalsIgnoreCase(this.jointType)) {
				SpringJoint springJoint = new SpringJoint(b1, b2, anchor1, anchor2, springConstant, dampingRatio);
				springJoint.setNaturalLength(distance);

				joint = springJoint;
			}
			// Common display properties go onto every built joint. A joint without an Id is listed
			// but cannot be referenced by widgets.
			if (joint != null) {
				joint.setName(this.jointName);
				joint.setColor(Color.fromFloatArray(jointColor));
				joint.setVisible(jointRenderable);
				joint.setSize((float) jointSize);
				joint.setDynamicallyAdded(dynamicallyAddedJoint);
				joint.setOpacity(Math.round(opacity));
				joint.setCollisionAllowed(collisionAllowed);
				joints.add(joint);

				if (jointId != null)
					jointsById.put(jointId, joint);
			}
			opacity = 100;
			this.jointName = null;
			this.jointType = null;
			this.jointId = null;
			this.jointRenderable = true;
		} else if ("Animation".equalsIgnoreCase(qName)) {

			// Sub-regions are attached only when some were read. A later brush with the same name
			// replaces the earlier one in the map.
			if (currentBrush != null) {
				if (!brushRegions.isEmpty()) {
					currentBrush.setSubRegions(brushRegions.toArray(new TextureRegion[0]));
				}
				brushes.put(currentBrush.getName(), currentBrush);

			}

			currentBrush = null;
			brushRegions.clear();
		} else if ("Ray".equalsIgnoreCase(qName)) {
			rays.add(currentRay);
			currentRay = null;
			inRay = false;
		} else if ("Field".equalsIgnoreCase(qName)) {
			// The field gets the world bounds known at this point. Expressions are set only when
			// an x expression was given, and a BuoyancyField uses its fourth parameter as the x of
			// a vector with y 0.
			currentField.setBounds(worldBounds);
			fields.add(currentField);
			if (expressionX != null && !expressionX.isEmpty()) {
				currentField.setExpressions(expressionX, expressionY);
			}
			if (currentField instanceof BuoyancyField && fieldParams != null) {
				((BuoyancyField) currentField).setParams(
						fieldParams[0], fieldParams[1], fieldParams[2], new Vector2(fieldParams[3], 0));
			}

			currentField = null;
			fieldParams = null;
			expressionX = null;
			expressionY = null;

		} else if ("BodyController".equalsIgnoreCase(qName)) {
			// Only controllers bound to a resolved body are kept; the expressions are assigned
			// even when they are null.
			if (currentController != null && currentController.getBody() != null) {
				currentController.setExpressions(expressionX, expressionY);
				controllers.add(currentController);
			}
			currentController = null;
			expressionX = null;
			expressionY = null;
		}

		else if ("ParticleEmitter".equalsIgnoreCase(qName)) {
			if (currentEmitter != null && currentEmitter.body != null) {
				emitters.add(currentEmitter);
			}
			currentEmitter = null;
		}

		else if ("Tracer".equalsIgnoreCase(qName)) {
			COMBody c = null;
			SimphyBody b = null;

			// tracerBodyId must have been read. "a;b" builds a COMBody when at least two Ids
			// resolve; "a;" splits to one Id and tracks that body; a plain Id tracks one body. If
			// nothing resolves, the placeholder from the start tag stays as it is.
			if (tracerBodyId.contains(";")) {
				String[] pts = tracerBodyId.split(";");
				if (pts.length != 1) {
					ArrayList<SimphyBody> list = new ArrayList<>();

					for (String s : pts) {
						b = bodiesById.get(s);
						if (b != null)
							list.add(b);
					}
					if (list.size() > 1) {
						c = new COMBody(list);
						currentTracer = new Tracer(c, currentTracer.getBodyPt(), currentTracer.getColor(), tracerWidth,
								tracerCount, tracerMode);
					}
				} else {
					tracerBodyId = pts[0];
					b = bodiesById.get(tracerBodyId);
					if (b != null)
						currentTracer = new Tracer(b, currentTracer.getBodyPt(), currentTracer.getColor(), tracerWidth,
								tracerCount, tracerMode);
				}
			} else {
				b = bodiesById.get(tracerBodyId);
				if (b != null)
					currentTracer = new Tracer(b, currentTracer.getBodyPt(), currentTracer.getColor(), tracerWidth,
							tracerCount, tracerMode);
			}
			if (currentTracer != null) {
				currentTracer.setInterval(tracerInterval);
				currentTracer.setShowVelocity(tracerShowVel);
				currentTracer.setShowAcceleration(tracerShowAcc);
				tracers.add(currentTracer);
				currentTracer = null;
			}
		} else if ("KeyController".equalsIgnoreCase(qName)) {
			// Built only when the body resolves, using the key codes and speeds read inside the
			// element.
			if ((bodiesById.get(controllerBodyId) != null)) {
				currentKeyController = new BodyController(bodiesById.get(controllerBodyId),
						SimphyFrame.instance.keyboardHandler);
				currentKeyController.setKeyCodes(controllerKeys);
				currentKeyController.setSpeeds(controllerAccs);
				keyControllers.add(currentKeyController);
				currentKeyController = null;
			}

		} else if ("Widget".equalsIgnoreCase(qName)) {
			Object w = null;

			// Panel creates nothing. A CheckBox is selected when value is exactly 1, and a Timer
			// turns alarmTime seconds into milliseconds, so 2.5 becomes 2500.
			if ("Button".equalsIgnoreCase(widgetType)) {

				w = GuiManager.createButton();

			} else if ("CheckBox".equalsIgnoreCase(widgetType)) {

				w = GuiManager.createCheckBox();
				if (this.value == 1) {
					gui.setBoolean(w, "selected", true);
				}
			} else if ("ProgressBar".equalsIgnoreCase(widgetType)) {
				w = GuiManager.createProgressBar();
			} else if ("TextBox".equalsIgnoreCase(widgetType)) {
				w = GuiManager.createTextArea(false);
			} else if ("Panel".equalsIgnoreCase(widgetType)) {
				// no widget is created for panels
			} else if ("Timer".equalsIgnoreCase(widgetType)) {

				Timer timer = new Timer(gui, null);
				timer.setDelay((int) (alarmTime * 1000));
				w = timer.getGuiWidget();

			} else if ("ListBox".equalsIgnoreCase(widgetType)) {
				w = GuiManager.createList();
			} else if ("ComboBox".equalsIgnoreCase(widgetType)) {
				w = GuiManager.addNewWidget(null, "combobox", false);
			} else if ("Label".equalsIgnoreCase(widgetType)) {
				w = GuiManager.createLabel();
			} else if ("BodyGraphPanel".equalsIgnoreCase(widgetType)) {
				// The graph takes axis parameters only when both arrays were given, and a time
				// span only when value is at least 1.
				SimphyBody b = bodiesById.get(graphBodyId);
				if (b != null) {

					w = new Grapher(gui, b, null);
					if (graphParamsY != null && graphParamsX != null) {
						((Grapher) w).setParams(graphParamsY, graphParamsX);
					}
					if (value >= 1) {
						((Grapher) w).setTimeSpan(value);
					}

				}
				graphParamsX = null;
				graphParamsY = null;
				graphOptions = null;
			}

			if (w != null) {
				// Wrapper objects go into guiItems, but naming, colours and bounds are applied to
				// their underlying GUI widget.
				if (w instanceof SimphyWidget) {
					this.guiItems.add(w);
					w = ((SimphyWidget) w).getGuiWidget();
				} else {
					this.guiItems.add(w);
				}
				float tScale = RenderUtilities.PIXEL_SCALE_FACTOR;
				gui.setString(w, "name", widgetName);
				gui.setColor(w, "foreground", Color.fromFloatArray(widgetForeColor));
				gui.setColor(w, "background", Color.fromFloatArray(widgetBackColor));
				// Document coordinates are centred with y up, so they are shifted to a top-left
				// pixel origin. With an 800 by 600 canvas, translation (100, 50), width 200,
				// height 40 and scale 1, x = 400 + 100 - 100 = 400 and y = 300 - (50 + 20) = 230.
				gui.setRectangle(w, "bounds",
						(int) (tScale * (SimphyFrame.instance.glCanvas.getWidth() / 2
								+ (int) translation.x - (int) width / 2)),

						(int) (tScale * (SimphyFrame.instance.glCanvas.getHeight() / 2
								- (int) (translation.y + (height / 2)))),
						(int) (width * tScale), (int) (height * tScale));

				gui.setString(w, "name", widgetName);
				gui.setString(w, "text", text);

			}
			opacity = 100;
			widgetName = null;
			widgetType = null;
			text = "";
		} else if (applyPreferences && "CameraBodyID".equalsIgnoreCase(qName)) {
			// The camera body is resolved early when the body is already known; load resolves it
			// again at the end either way.
			if (camera != null) {

				if (bodiesById.get(cameraBodyId) != null)
					camera.setCameraBody(bodiesById.get(cameraBodyId));
			}
		}

		else if (applyPreferences && "AxisBodyID".equalsIgnoreCase(qName) && axis != null) {
			// Marks the named body as selected in AppSettings, but only once an Axis vector has
			// been read.
			if (bodiesById.get(axisBodyId) != null) {
				AppSettings.setSelectedBody(bodiesById.get(axisBodyId));
			}
		}

	}

	/**
	 * Converts each string to a float in order; any non-numeric entry throws and aborts the
	 * element's handling.
	 */
	private float[] parseFloats(String[] str) {
		float[] f = new float[str.length];
		int idx = 0;
		for (String s : str) {
			f[idx] = Float.parseFloat(s);

			idx++;
		}
		return f;
	}

	private int[] parseInts(String[] str) {
		int[] f = new int[str.length];
		int idx = 0;
		for (String s : str) {
			f[idx] = Integer.parseInt(s);

			idx++;
		}
		return f;
	}

	/**
	 * Canonical paths resolve ".." and links before comparison. Path.startsWith compares whole
	 * name elements, so a name like ../x.png that resolves outside the base gives false, and so
	 * does any IO error.
	 */
	private static boolean isInBaseDirectory(File f) {
		try {
			File base = new File(baseDirectory + File.separator).getCanonicalFile();
			return f.getCanonicalFile().toPath().startsWith(base.toPath());
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the first public constructor whose parameters accept the given types by
	 * assignability, so a subclass argument fits a supertype parameter. getConstructors has no
	 * fixed order, so when several constructors fit, which one is chosen is not defined.
	 */
	private static Constructor<?> findConstructor(Class<?> clazz, Class<?>[] paramTypes) {
		for (Constructor<?> c : clazz.getConstructors()) {
			Class<?>[] ctorParamTypes = c.getParameterTypes();
			if (ctorParamTypes.length == paramTypes.length) {
				boolean match = true;
				for (int i = 0; i < paramTypes.length; i++) {

					if (!ctorParamTypes[i].isAssignableFrom(paramTypes[i])) {
						match = false;

						break;
					}
				}
				if (match) {

					return c;
				}
			}
		}
		return null;
	}

}
