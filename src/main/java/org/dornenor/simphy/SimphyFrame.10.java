package org.dornenor.simphy;

import static java.awt.event.KeyEvent.*;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.awt.AWTGLReadBufferUtil;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.dyn4j.Epsilon;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.DetectResult;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleSystem;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.input.ButtonState2;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.circuit.AddCircuitAction;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.CursorPositionLabel;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.AddShapeAction;
import org.dornenor.simphy.geom.PolyLine2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.NavToolBar;
import org.dornenor.simphy.mouseactions.PointAction;
import org.dornenor.simphy.mouseactions.CameraPanAction;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.ThresholdDragAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.mouseactions.RotateAction;
import org.dornenor.simphy.mouseactions.DragAction;
import org.dornenor.simphy.mouseactions.BodyDragAction;
import org.dornenor.simphy.panels.ControlPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.tests.TestSimulation;
import org.dornenor.simphy.utilities.FrameRateCounter;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Editor window that hosts the GL canvas, menus, side panel and property table. processInput turns
 * the polled keyboard state (inputState) and pointer state (inputState2) into camera moves,
 * selections and edits of the simulation world.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener{

	public static SimphyFrame						instance;

	static final boolean							DEBUG							= false;

	private static TaggedLogger						log								= TaggedLogger.getLogger(SimphyFrame.class.getName());

	public WorldSimulation							simulation;

	public WorldCamera								camera;

	public GLCanvas									glCanvas;
	public StatusBar								statusBar;
	private Dimension 								canvasSize;
	public WorldCanvas								worldCanvas 					= new WorldCanvas();

	AWTGLReadBufferUtil 							readBufferUtil;
	private boolean autoRefresh = true;

	/**
	 * Steps queued while paused: set to 1 when a step request pauses, and incremented by each
	 * further request.
	 */
	private int 									stepCount;

	public final KeyboardHandler					inputState;
	public final GestureListener					inputState2;

	private FrameRateCounter						fpsCounter;

	protected String 								title;

	private JMenuItem 								newItem;

	private JMenuItem 								openMenuItem;
	private JMenuItem 								devMenuItem;
	private JMenuItem 								clearMenuItem;
	private JMenuItem 								duplicateMenuItem;

	private JMenu									editMenu2;
	private JMenu									snapshotMenu;

	private JMenu				 					toolsMenu;

	public ControlPanel								sidePanel;

	private JCheckBox 								curveCheckBox 					= new JCheckBox();

	private JTextField								textField;
	private JToggleButton							bindLettersToggle;
	public ControlSlider[] 							toolButtons	;
	private int										paintMode;
	private ColorSwatch								colorButton;


	/**
	 * Thickness of a chain link, and half the scaled drag length needed to add one.
	 */
	private float 									chainLinkWidth 					= 0.1F;
	private ColorSwatch								chainColorButton;
	private JComboBox<String> 						chainJointCombo;
	private JComboBox<String> 						chainShapeCombo;
	private JComboBox<String> 						forceModeCombo;
	private JButton 								addBodyButton;
	private JButton 								fitButton2;

	private JButton 								addJointButton;

	public JToggleButton 							toggleButton;
	private CursorPositionLabel 					controlGroup;


	private MultiSelectAction 						selectionGroup 					= new MultiSelectAction();

	private SelectionAction<SimphyBody> 			bodyPicker 						= new SelectionAction<>();

	private SelectionAction<Joint> 					jointSelection 					= new SelectionAction<>();

	private PointAction 							panDrag 						= new PointAction();

	private PinJoint 								mouseJoint;
	private ThresholdDragAction 					hoverAction 					= new ThresholdDragAction();

	private SelectionAction<SimphyBody> 			bodyDragSet 					= new SelectionAction<>();

	private SelectionAction<BodyFixture> 			fixtureSelection 				= new SelectionAction<>();

	private PointAction 							dragAction 						= new PointAction();
	private ThresholdDragAction 					fixtureEditor 					= new ThresholdDragAction();
	private CameraPanAction 						panTool 						= new CameraPanAction();

	private RotateAction 							boxSelect 						= new RotateAction();

	private DragAction 								mouseActionHandler 				= new DragAction();

	private BodyDragAction 							pointerActionB 					= new BodyDragAction();

	private SimphyBody 								hoveredBody 					= null;

	public Color									backgroundColor;

	/**
	 * Base length for snapping radii and arrow-key moves.
	 */
	private double 									gridSpacing 					= 0.25;
	/**
	 * Drag endpoints (two entries) or polyline vertices; null when nothing is being drawn.
	 */
	private Vector2[] 								curvePoints;

	/**
	 * Index in curvePoints of the vertex that follows the cursor.
	 */
	private int 									handleIndex 					= 0;


	private boolean 								polyClosed 						= false;
	private ArrayList<Vector2>						pathPoints;

	private Joint 									hoveredJoint;

	public SimphyBody 								selectedBody2;
	private SimphyForce 							forceArrow;
	private SimphyForce 							endForce;

	public SimphyBody 								cameraBody 						= null;

	public Vector2 									mousePosition 					= new Vector2();

	public PropertyPanel 							propertyTable;

	private MeasureTool 							mouseSettings;

	public final int 								MODE_FORCE_DISPLAY 				= 2;

	public final int 								MODE_THREE 						= 3;


	public final int 								TOOL_DRAW 						= 6;



	public final int 								MODE_CAG 						= 11;
	public final int 								MODE_CURVE_WIDTH 				= 12;

	public final int 								MENU_CODE_17 					= 17;
	public final int 								MENU_CODE_18 					= 18;


	public final int 								MODE_ARROW_SCALE 				= 32;

	public final int 								MODE_FORCE_SCALE 				= 35;
	private boolean 								bodyPicked 						= false;

	public int 										activeTool 						= -1;
	/**
	 * Length drawn so far for the current chain; 0 until the first link.
	 */
	double accumulatedTime 															= 0.0;
	/**
	 * Links of the chain being drawn; emptied once the chain is finished.
	 */
	ArrayList<SimphyBody> allBodies 												= new ArrayList<>();
	public SimphyBody 								selectedBody;
	Vector2 										copyAnchor 						= new Vector2();
	private Object									activeWidget 					= null;
	private Object									draggingObject 					= null;
	private boolean expressionActive 															= false;
	private boolean jointPending 								= false;
	private boolean jointPropertyBusy 															= false;
	private SimphyBody 					snapBody 									= null;
	private Joint										focusedJoint 					= null;
	private Shape2D									pendingShape 					= null;
	private CircuitElm elmUnderMouse							= null;
	private boolean addingShape = false;
	private AddShapeAction addShapeAction = new AddShapeAction();
	private AddCircuitAction addCircuitAction = new AddCircuitAction();

 	private float 									handleScale 					= 0.1F;

	/**
	 * Remaining camera glide, reduced each poll by cameraLerp.
	 */
	Vector2											cameraTarget					= new Vector2();
	float											cameraLerp						= 0.95F;
	/**
	 * Number of consecutive polls with the step button held.
	 */
	byte											currentMode						= 0;

	/**
	 * GLCanvas that reports its drawable size scaled by PIXEL_SCALE_FACTOR on regular displays.
	 */
	public class ScaledGLCanvas extends GLCanvas{

		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		/**
		 * When the real surface is wider than the component (HiDPI), it is returned unchanged.
		 * Otherwise the component width is scaled by PIXEL_SCALE_FACTOR, for example 800 × 1.5 =
		 * 1200.
		 */
		@Override
		public int getSurfaceWidth() {
			int realWidth = super.getSurfaceWidth();
			if(realWidth>getWidth()){
				return realWidth;	//Retina, HiDPI
			}else{
				return (int)(super.getWidth()*RenderUtilities.PIXEL_SCALE_FACTOR);	//Regular display
			}
		}

		@Override
		public int getSurfaceHeight() {
			int realHeight = super.getSurfaceHeight();
			if(realHeight>getWidth()){
				return realHeight;	//Retina, HiDPI
			}else{
				return (int)(super.getHeight()*RenderUtilities.PIXEL_SCALE_FACTOR);	//Regular display
			}
		}
	}

	/**
	 * Runs once per poll and routes input by fixed priority: GUI, camera glide, scripts, body
	 * controllers, keys, gestures, then the active tool, selection and pan handling. Most branches
	 * end by clearing input and returning, so reordering them changes which handler wins.
	 */
	private void processInput() {
		if (!inputState2.hasActivity() && !inputState.hasActivity()) {
			return;
		}
		boolean paintToolActive = AppSettings.vsync && activeTool == 40;
		inputState2.cancelAll();
		// && binds tighter than ||. The GUI is polled when it is active and tool 40 is not running
		// with vsync, or whenever button 2 is held, regardless of the other two conditions.
		if (!paintToolActive && GuiManager.isActive() || inputState2.isHeld(2)) {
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
					inputState2.reset();
					return;
				}
				// holding the step button pauses the simulation, then keeps stepping it
				if (activeWidget == NavToolBar.stepButton && inputState2.anyHeld() && !inputState2.anyReleased()) {
					// currentMode counts polls with the step button held. Stepping starts only
					// after 25 such polls: the first step pauses with stepCount at 1, and each
					// later poll adds a step. Any other GUI input resets the count to 0.
					if (currentMode == 25) {
						if (!isPaused()) {
							stepCount = 1;
							applyPauseState(true, false);
							((ButtonState2) inputState2.getButtonStates().get(0)).setHeld(true);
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
				if ((!GuiManager.isPopUpVisible() && inputState2.isHeld(1) || inputState2.isHeld(3) || inputState.hasActivity())
						&& propertyTable.setSelectedObject(activeWidget) && !selectionGroup.isActive()) {
					resetTool();
				}
				inputState.releaseAll();
				// Once the GUI has a widget under the pointer or sees any button event, the canvas
				// does not handle this poll.
				if (draggingObject != null || inputState2.anyReleased() || inputState2.anyClicked() || inputState2.anyHeld() && activeWidget != null) {
					inputState2.reset();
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
		if (!inputState2.anyHeld() && !inputState2.hasActivity() && !inputState.hasActivity()) {
			return;
		}
		Dimension size = canvasSize;
		Vector2 cameraOffset = camera.getOffset();
		double zoom = camera.getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;
		Point mousePos = inputState2.getPosition();
		if (mousePos == null) {
			mousePos = new Point();
		}
		Vector2 inputPoint = pixelToWorld(mousePos, cameraOffset);

		// ScriptManager
		if (ScriptManager.isActive() && activeTool != 40) {
			// Scripts see events before the editor. A consumed mouse event clears both input
			// states, and a consumed key releases all keys.
			if (ScriptManager.pollMouseEvents(inputState2, inputPoint, new Vector2(mousePos.x, mousePos.y)) && activeTool != 40) {
				inputState2.reset();
				inputState2.hardReset();
			}
			if (ScriptManager.pollKeyEvents(inputState)) {
				inputState.releaseAll();
			}
		}
		// Checked again because the script step above may have cleared the input.
		if (!inputState2.anyHeld() && !inputState2.hasActivity() && !inputState.hasActivity()) {
			return;
		}
		WorldCamera camera = simulation.getCamera();
		World world = simulation.getWorld();
		boolean consumed = false;
		Iterator iterator = simulation.getBodyControllers().iterator();
		while (iterator.hasNext()) {
			// Because |= always evaluates its right side, every controller is stepped even after
			// one reports that it consumed the input. The step is 1 / fps seconds, about 0.0167 at
			// 60 fps.
			consumed |= ((BodyController) iterator.next()).update(1.0 / fpsCounter.getFps());
		}
		if (consumed) {
			instance.inputState.noop();
			return;
		}
		// handleScale is recomputed every poll from RenderUtilities.scaleFactor. It is the
		// world-space radius for snapping to body centres and for the force dead zone.
		handleScale = (float) (AppSettings.historyLength * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor);
		float keyMultiplier = 1.0F;

		if (inputState.isKeyDown(VK_CONTROL)) {
			keyMultiplier = 2;
		}
		// Shift is tested last, so Shift with Ctrl gives 0.2, not 2.
		if (inputState.isKeyDown(VK_SHIFT)) {
			keyMultiplier = 0.2F;
		}

		// Q
		if (inputState.isKeyDown(VK_Q)) {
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
			inputState.noop();
			return;
		}
		// PGDOWN
		if (inputState.isKeyDown(VK_PAGE_DOWN)) {
			camera.zoomOut();
			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
			inputState.noop();
			return;
		}
		// PGUP
		if (inputState.isKeyDown(VK_PAGE_UP)) {
			camera.zoomIn();
			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
			inputState.noop();
			return;
		}
		// ESC
		if (inputState.isKeyDown(VK_ESCAPE)) {
			inputState.releaseKey(VK_ESCAPE);
			jointPending = false;
			jointPropertyBusy = false;
			resetTool();
			activeTool = -1;
			addingShape = false;
			hoveredBody = null;
			hoveredJoint = null;
			if (cameraBody != null) {
				simulation.resetAllTracers();
				camera.setOffset(cameraBody.getWorldCenter().getNegative());
				statusBar.showMessage("Simulation is running in ground frame");
			}
			cameraBody = null;
			camera.setCameraBody(cameraBody);
			propertyTable.setSelectedBody(null);
			inputState2.reset();
			inputState.releaseAll();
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
		if (inputState.isKeyDown(VK_DELETE) || inputState.isKeyDown(VK_BACK_SPACE)) {
			inputState.releaseKey(VK_DELETE);
			inputState.releaseKey(VK_BACK_SPACE);
			inputState.noop();

			// Delete does not return, so the rest of this poll still runs.
			deleteSelection();
		}
		if (inputState2.hasGesture() && !AppSettings.isHeadless()) {
			// Gestures are ignored while the motion tracker is active, but the poll ends either
			// way.
			if (!inputState2.motionTracker.isActive()) {
				processGesture();
			}
			inputState2.reset();
			return;
		}
		// LEFT
		if (inputState.isKeyDown(VK_LEFT)) {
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
		if (inputState.isKeyDown(VK_RIGHT)) {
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
		if (inputState.isKeyDown(VK_UP)) {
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
		if (inputState.isKeyDown(VK_DOWN)) {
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
		if (inputState.isKeyDown(VK_SPACE)) {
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
					editMenu2.setEnabled(true);
				}
				addBodyButton.setEnabled(true);
				fitButton2.setEnabled(true);
				addJointButton.setEnabled(true);
				newItem.setEnabled(true);
				openMenuItem.setEnabled(true);
				devMenuItem.setEnabled(false);
				toolsMenu.setEnabled(true);
				requestPause(true);
				propertyTable.setUpdatesEnabled(true);
			}
		}

		if (inputState.isKeyDown(VK_CONTROL) || inputState.isKeyDown(VK_META)) {

			// CTRL + Z
			if (inputState.isKeyDown(VK_Z)) {
				undo();
				return;
			}
			// CTRL + Y
			if (inputState.isKeyDown(VK_Y)) {
				redo();
				return;
			}
			// CTRL + C
			if (inputState.isKeyDown(VK_C)) {
				copySelection();
				// Releasing C and Ctrl makes one key press copy only once.
				inputState.releaseKey(VK_C);
				inputState.releaseKey(VK_CONTROL);
				inputState2.reset();
				inputState.noop();
				return;
			}
			// CTRL + V
			if (inputState.isKeyDown(VK_V)) {
				// The popup actions below set copyAnchor to the cursor the same way.
				copyAnchor = inputPoint;
				pasteSelection();
				inputState.releaseKey(VK_V);
				inputState.releaseKey(VK_CONTROL);
				inputState.noop();
				inputState2.reset();
				return;
			}

			// CTRL + M
			if (inputState.isKeyDown(VK_M)) {
				if (activeTool != 31) {
					actionPerformed(new ActionEvent(this, 0, "tool-31", 0));
					log.info("tool-31");
				} else {
					resetTool();
					log.info("endAction");
				}
				inputState.releaseKey(VK_V);
				inputState.releaseKey(VK_CONTROL);
				inputState.noop();
				inputState2.reset();
				return;
			}

			// CTRL + S
			if (inputState.isKeyDown(VK_S)) {

				inputState.noop();
				return;
			}

			// CTRL + P
			if (inputState.isKeyDown(VK_P)) {

				inputState.noop();
				return;
			}

			// CTRL + W
			if (inputState.isKeyDown(VK_W)) {

				inputState.noop();
				return;
			}

			// CTRL + N
			if (inputState.isKeyDown(VK_N)) {

				inputState.noop();
				return;
			}

			// CTRL + O
			if (inputState.isKeyDown(VK_O)) {

				inputState.noop();
				return;
			}

			// CTRL + I
			if (inputState.isKeyDown(VK_I)) {

				inputState.noop();
				return;
			}

			// CTRL + R
			if (inputState.isKeyDown(VK_R)) {

				inputState.noop();
				return;
			}

			// CTRL + G
			if (inputState.isKeyDown(VK_G)) {
				fireCommand("grid", true);
				inputState.noop();
				return;
			}

			// CTRL + N
			if (inputState.isKeyDown(VK_N)) {

				inputState.noop();
				return;
			}

			// CTRL + P
			if (inputState.isKeyDown(VK_P)) {

				inputState.noop();
				return;
			}
		}
		// SHIFT + '...'
		if (inputState.isKeyDown(VK_SHIFT) && !AppSettings.isHeadless()){

			// SHIFT + D
			if (inputState.isKeyDown(VK_D)) {
				fireCommand("tool-4", false);
			}
			// SHIFT + B
			else if (inputState.isKeyDown(VK_B)) {
				fireCommand("tool-6", false);
			}
			// SHIFT + P
			else if (inputState.isKeyDown(VK_P)) {
				fireCommand("tool-10", false);
			}
			// SHIFT + T
			else if (inputState.isKeyDown(VK_T)) {
				fireCommand("tool-20", false);
			}

			// SHIFT + E
			else if (inputState.isKeyDown(VK_E)) {
				fireCommand("tool-24", false);
			}

			// SHIFT + G
			else if (inputState.isKeyDown(VK_G)) {
				fireCommand("tool-9", false);
			}

			// SHIFT + H
			else if (inputState.isKeyDown(VK_H)) {
				fireCommand("tool-12", false);
			}

			// SHIFT + S
			else if (inputState.isKeyDown(VK_S)) {
				fireCommand("tool-13", false);
			}
			// SHIFT + W
			else if (inputState.isKeyDown(VK_W)) {
				fireCommand("tool-25", false);
			}
			// SHIFT + L
			else if (inputState.isKeyDown(VK_L)) {
				fireCommand("tool-11", false);
			}
			// SHIFT + X
			else if (inputState.isKeyDown(VK_X)) {
				fireCommand("tool-0", false);
			}
			// SHIFT + R
			else if (inputState.isKeyDown(VK_R)) {
				fireCommand("tool-5", false);
			}
			// SHIFT + F
			else if (inputState.isKeyDown(VK_F)) {
				fireCommand("tool-18", false);
			}
			// SHIFT + J
			else if (inputState.isKeyDown(VK_J)) {
				fireCommand("tool-19", false);
			}

			// SHIFT + M
			else if (inputState.isKeyDown(VK_M)) {
				fireCommand("tool-35", false);
			}
			// SHIFT + V
			else if (inputState.isKeyDown(VK_V)) {
				fireCommand("tool-2", false);
			}
			// SHIFT + C
			else if (inputState.isKeyDown(VK_C)) {
				fireCommand("tool-1", false);
			}
			// SHIFT + S
			else if (inputState.isKeyDown(VK_S)) {
				fireCommand("tool-32", false);
			}
		}



		// Pressing any button while the camera is still gliding only stops the glide; the press is
		// consumed.
		if (inputState2.anyHeld() && !cameraTarget.isZero()) {
			cameraTarget.set(0.0, 0.0);
			inputState2.reset();
			return;
		}
		if (inputState2.isMoving()) {
			controlGroup.setCursorPosition(inputPoint);
			statusBar.setCursorPosition(inputPoint);
		}

		// Tool 31 takes all input except right-button hold and release.
		if (!AppSettings.isHeadless() && activeTool == 31 && !inputState2.isHeld(3) && !inputState2.isReleased(3)) {
			mouseSettings.update(world);
			inputState2.reset();
			inputState.noop();
			return;
		}
		if(inputState2.hasWheelMovement()){
			int wheelRotation = inputState2.getWheelDelta();
			Vector2 screenCenter = screenToWorld( new Vector2(glCanvas.getWidth()/2, glCanvas.getHeight()/2));
			double num2 = 1.0D;
			// The zoom is anchored at the cursor's offset from the screen centre.
			if (wheelRotation < 0) {

				camera.zoomOutAboutPoint(inputPoint.difference(screenCenter));
			} else {

				camera.zoomInAboutPoint(inputPoint.difference(screenCenter));
			}

			statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
		}

		if (cameraBody != null && !inputState.isKeyDown(VK_CONTROL)) {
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
			if (inputState2.isDoubleClicked(1)) {
				jointPending = false;
				jointPropertyBusy = false;
				resetTool();
				activeTool = -1;
			} else if (!inputState2.anyClicked() && !inputState2.isReleased(1)) {
				if (inputState2.isMoving()) {
					addShapeAction.mouseMoved(inputPoint, inputState2.anyHeld(), inputState.isKeyDown(VK_SHIFT));
				}
			} else {
				addShapeAction.mouseClicked(inputPoint, inputState2.isReleased(1), inputState.isKeyDown(VK_SHIFT));
			}
			inputState2.reset();
			return;
		}

		// Shapes get the pointer only with no tool (or tool 41 idle) and no pan in progress. When
		// they consume it, any running pan ends.
		if (ShapesManager.isActive() && (activeTool == -1 || activeTool == 41 && !addShapeAction.isActive())
				&& !panDrag.isActive() && !panTool.isActive()
				&& ShapesManager.poll(inputState2, inputState, pixelToWorld(inputState2.getPosition(), camera.getOffset()))) {
			if (inputState2.isClicked(1) || inputState2.anyHeld() && ShapesManager.getSelectedShape() != null) {
				propertyTable.setSelectedShape(ShapesManager.getSelectedShape());
			}
			panTool.end(glCanvas);
			inputState.noop();
			inputState2.reset();
			return;
		}

		if (activeTool == 43) {
			if (inputState2.isDoubleClicked(1)) {
				jointPending = false;
				jointPropertyBusy = false;
				resetTool();
				activeTool = -1;
			}
			// A circuit element begins on press or click, follows the cursor while being drawn
			// (Shift is forwarded), and ends on left release or click.
			if (!addCircuitAction.isActive()) {
				if (inputState2.isHeld(1) || inputState2.isClicked(1)) {
					addCircuitAction.begin(inputPoint);
				}
			} else if (!inputState2.isReleased(1) && !inputState2.isClicked(1)) {
				addCircuitAction.update(inputPoint, inputState.isKeyDown(VK_SHIFT));
			} else {
				addCircuitAction.end();
			}
			inputState2.reset();
			return;
		}
		if (activeTool != 40 && CircuitManager.isActive() && CircuitManager.poll(inputState2, inputState, pixelToWorld(inputState2.getPosition(), camera.getOffset()))) {
			if ((inputState2.isClicked(1) || inputState2.anyHeld()) && CircuitManager.getSelectedElm() != null) {
				propertyTable.setSelectedCircuitElm(CircuitManager.getSelectedElm());
			}
			inputState2.reset();
			inputState.releaseAll();
			return;
		}

		// In headless mode the pointer only pans the camera.
		if (AppSettings.isHeadless()) {
			if (inputState2.anyHeld() && inputState2.isMoving()) {
				Vector2 panSource = pixelToWorld(mousePos, panTool.getStartPoint());
				if (!panTool.isActive()) {
					panTool.begin(camera, cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), panSource);

				} else {
					Vector2 num5 = panSource.difference(panTool.getPreviousPoint());

					if (cameraBody != null) {
						Vector2 num6 = panTool.getCurrentPoint();
						// While the camera follows a body, the delta comes from screen pixels
						// divided by zoom (camera scale × PIXEL_SCALE_FACTOR). y is flipped
						// because pixel rows grow downward. For example, 30 px at a zoom of 60 is
						// 0.5 units.
						num5.set((mousePos.x - num6.x) / zoom, (num6.y - mousePos.y) / zoom);
					}

					camera.translate(num5);
					panTool.update(new Vector2(mousePos.x, mousePos.y), panSource);

				}
			} else if (inputState2.anyReleased()) {
				panTool.end(glCanvas);
			}
			inputState2.reset();

			return;
		}

		// The body, joint, shape and circuit element under the cursor are found once here and
		// reused by every branch below.
		snapBody = findTouchableBodyAt(world, inputPoint);
		focusedJoint = findJointAt(world, inputPoint);
		pendingShape = ShapesManager.isActive() ? ShapesManager.getShapeAtPoint(inputPoint, true, true) : null;
		elmUnderMouse = CircuitManager.isActive() ? CircuitManager.getElmAtPoint(inputPoint) : null;


		if (inputState2.isDoubleClicked(1) && activeTool != 40) {
			if (selectionGroup.isActive()) {
				selectionGroup.end();
			}
			jointPending = false;
			if (isPaused()) {
				// A double-click on a body while paused enters fixture editing for that body.
				// Plane bodies and empty space reset the tool instead.
				if (snapBody != null && !(snapBody instanceof PlaneBody)) {
					bodyPicker.deselect();
					bodyPicked = false;
					propertyTable.setSelectedBody(null);
					bodyDragSet.select(snapBody);
					NotificationManager.getInstance().info(this, "Edit Body Fixtures",
							"Add shapes to this body by creating objects<br>Drag shapes to arrange & press Delete to remove").setVisible(true);
					snapBody.setAsleep(false);
					snapBody.setActive(true);
				} else {
					resetTool();
				}
			} else {
				resetTool();
			}
			inputState2.reset();
			inputState.noop();
			return;
		}

		// Ctrl with a left release and no tool toggles the item under the cursor in the
		// multi-selection. A joint takes precedence over a body.
		if (activeTool == -1 && hoveredBody == null && inputState2.isCtrlDown() && inputState2.isReleased(1)) {
			if (focusedJoint != null) {
				if (selectionGroup.isActive()) {
					if (selectionGroup.containsJoint(focusedJoint)) {
						selectionGroup.removeJoint(focusedJoint);
					} else {
						selectionGroup.addJoint(focusedJoint);
					}
				} else {
					selectionGroup.begin();
					selectionGroup.addJoint(focusedJoint);
				}
			} else if (snapBody != null) {
				if (selectionGroup.isActive()) {
					if (selectionGroup.containsBody(snapBody)) {
						selectionGroup.removeBody(snapBody);
					} else {
						selectionGroup.addBody(snapBody);
					}
				} else {
					selectionGroup.begin();
					selectionGroup.addBody(snapBody);
				}
			}
		}

		// Click tools. With tool 0, shapes and circuit elements at the point are always removed.
		// After that, exactly one of these is deleted, in this order: a fixture during fixture
		// editing, a joint, or the body via handleAction.
		if (activeTool <= 3 && activeTool >= 0 || activeTool == 20 || activeTool == 21 || activeTool == 25 || activeTool == 22) {
			if (inputState2.isClicked(1)) {
				if (activeTool == 0) {
					if (ShapesManager.isActive()) {
						ShapesManager.deleteShapeAt(inputPoint);
					}
					if (CircuitManager.isActive()) {
						CircuitManager.deleteElmAt(inputPoint);
					}
					if (bodyDragSet.isActive()) {
						BodyFixture fixture = findFixtureAt(bodyDragSet.getSelected(), inputPoint);

						if (fixture != null) {
							recordHistory();
							sidePanel.removeFixture(bodyDragSet.getSelected(), fixture);

							// Removing a body's last fixture leaves fixture editing.
							if (bodyDragSet.getSelected().getFixtureCount() == 0) {
								resetTool();
							}
						}
						activeTool = -1;
						inputState2.reset();
						curvePoints = null;
						hoveredBody = null;
						inputState.noop();
						return;
					}
					if (focusedJoint != null) {
						recordHistory();
						deleteJoint(focusedJoint);

						inputState2.reset();

						if (focusedJoint == propertyTable.getSelectedJoint()) {
							propertyTable.setSelectedJoint(null);
						}
						resetTool();
						inputState2.reset();
						curvePoints = null;
						hoveredBody = null;
						inputState.noop();

						return;
					}

					if (snapBody != null) {
						recordHistory();
					}

					handleAction(snapBody, activeTool, inputPoint);
					resetTool();
					inputState2.reset();
					curvePoints = null;
					hoveredBody = null;
					inputState.noop();
					return;
				}
				if (activeTool == 21) {
					if (hoveredBody != null) {
						recordHistory();
						if (bindLettersToggle.isSelected()) {
							String value = textField.getText().trim();
							hoveredBody = null;
							resetTool();
							double offsetOnX = 0.0;
							// Creates one body per character, laid out along x. Before each
							// character after the first, the offset grows by half the width plus
							// half the height of the last letter, plus 0.1; a 0.4 × 0.6 letter
							// gives 0.6. A space creates no body but still adds that gap.
							for (int charIndex = 0; charIndex < value.length(); charIndex++) {
								if (hoveredBody != null) {
									double gap = (hoveredBody.createAABB().getWidth() / 2.0) + (hoveredBody.createAABB().getHeight() / 2.0) + 0.1f;
									offsetOnX += gap;
								}
								String letter = value.substring(charIndex, charIndex + 1);
								if (!letter.equals(" ") && !letter.isEmpty()) {
									hoveredBody = createTextBody(inputPoint.sum(new Vector2(offsetOnX, 0.0)), letter);
									if (hoveredBody != null && hoveredBody.getFixtureCount() != 0) {
										hoveredBody.setName("Letter:" + letter);
										hoveredBody.setMassData(MassType.NORMAL);
										hoveredBody.setFillColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultFillColor() : backgroundColor);
										hoveredBody.setOutlineColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : (AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker()));
										hoveredBody.setOpacity(100);
										addBody(hoveredBody);
									}
								}
							}
						} else {
							hoveredBody.setName("Text:" + textField.getText());
							hoveredBody.setMassData(MassType.NORMAL);
							hoveredBody.setFillColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultFillColor() : backgroundColor);
							hoveredBody.setOutlineColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : (AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker()));
							hoveredBody.setOpacity(100);
							addBody(hoveredBody);
						}
					}
					resetTool();
				} else {
					if (activeTool != 22) {
						if (snapBody != null) {
							recordHistory();
							handleAction(snapBody, activeTool, inputPoint);
						} else if (activeTool == 2) {
							if (focusedJoint != null) {
								GuiManager.addGraphWidget(focusedJoint);
							} else if (CircuitManager.isActive()) {
								CircuitElm elm = CircuitManager.getElmAtPoint(inputPoint);
								if (elm != null) {
									GuiManager.addGraphWidget(elm);
								}
							}
						} else if (activeTool == 1) {
							handleAction(snapBody, activeTool, inputPoint);
						}
						resetTool();
						inputState2.reset();
						curvePoints = null;
						hoveredBody = null;
						inputState.noop();
						return;
					}
					// Tool 22 combines bodies on click; on move it only previews (last argument
					// false).
					if (hoveredBody != null) {
						combineBodiesAt(world, inputPoint, true);
					}
					resetTool();
				}
			}
			if (activeTool == 21 && inputState2.isMoving() && textField != null) {
				if (backgroundColor == null) {
					backgroundColor = AppSettings.getRandomColor();
				}
				// Tool 21 previews the text body under the moving cursor.
				hoveredBody = createTextBody(inputPoint, textField.getText());
				inputState.noop();
				return;
			}
			if (activeTool == 22 && inputState2.isMoving()) {
				if (backgroundColor == null) {
					backgroundColor = AppSettings.getRandomColor();
				}

				combineBodiesAt(world, inputPoint, false);
				inputState2.reset();
				inputState.noop();
				return;
			}
			// These tools consume all remaining input except right-button hold and release. Tool 0
			// outside fixture editing falls through to the drag-delete below.
			if ((activeTool != 0 || bodyDragSet.isActive()) && !inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState.noop();
				inputState2.reset();
				return;
			}
		}

		if (activeTool == 0 || activeTool >= 4 && activeTool <= 9 || activeTool == 28 || activeTool == 24
				|| activeTool == 23 || activeTool == 30 || activeTool == 29 || activeTool == 32
				|| activeTool >= 35 && activeTool < 40 || inputState2.isCtrlDown() && activeTool <= 0) {
			if (inputState2.isReleased(1)) {
				if (mouseActionHandler.isActive()) {
					Vector2 num10 = pixelToWorld(mousePos, mouseActionHandler.getLocalPoint());
					hoveredBody = createBody(mouseActionHandler.getStartPoint(), num10, activeTool);
					if (hoveredBody != null && activeTool < 35 && activeTool != 32 && activeTool != -1) {
						// Alpha is forced to 1 before the colour is copied to the new body.
						backgroundColor.a = 1.0f;

						hoveredBody.setFillColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultFillColor() : backgroundColor);
						hoveredBody.setOutlineColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : (AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker()));

						if (bodyDragSet.isActive()) {
							recordHistory();
							// Converts the new fixture from world space into the selected body's
							// local frame. The shape is shifted by its own body's translation,
							// shifted back by the selected body's translation, then rotated by the
							// negative angle. The rotation must come last because it turns about
							// the local origin.
							hoveredBody.getFixture(0).getShape().translate(hoveredBody.getTransform().getTranslation());
							hoveredBody.getFixture(0).getShape().translate(
									bodyDragSet.getSelected().getTransform().getTranslation().multiply(-1.0));
							hoveredBody.getFixture(0).getShape().rotate(
									-bodyDragSet.getSelected().getTransform().getRotationAngle());

							// The new fixture takes the sensor flag of the selected body's first
							// fixture.
							hoveredBody.getFixture(0).setSensor(bodyDragSet.getSelected().getFixture(0).isSensor());
							sidePanel.addFixture(bodyDragSet.getSelected(), hoveredBody.getFixture(0));

							log.debug(Double.valueOf(Math.toDegrees(bodyDragSet.getSelected().getTransform().getRotationAngle())));

						} else if (activeTool == 0) {
							AABB deleteBox = hoveredBody.createAABB();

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
									particleSystem.destroyParticlesInShape(hoveredBody.getFixture(0).getShape(), hoveredBody.getTransform(), false);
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
										deleteBody(target);
									}
								}
							}

						} else {
							hoveredBody.setOpacity(100);
							recordHistory();
							addBody(hoveredBody);
							propertyTable.setSelectedBody(hoveredBody);
						}

						hoveredBody = null;
						curvePoints = null;
					}

					curvePoints = null;

					mouseActionHandler.end(glCanvas);
					// After a drag the tool is reset unless fixture editing or a multi-selection
					// is active; the delete tool always resets. Otherwise only activeTool drops to
					// -1 and the selection stays.
					if (!bodyDragSet.isActive() && !selectionGroup.isActive() || activeTool == 0) {
						resetTool();
					} else {
						if (activeTool == -1) {
							hoveredBody = null;
						}
						activeTool = -1;
					}
					if (selectionGroup.isActive()) {
						glCanvas.setCursor(null);
					}
				}
			} else if (inputState2.isHeld(1)) {
				if (mouseActionHandler.isActive() && curvePoints != null) {

					Vector2 num10 = pixelToWorld(mousePos, mouseActionHandler.getLocalPoint());
					// While the camera follows a body, both ends are rebuilt each poll from screen
					// positions (the grab point and the cursor) rather than from the stored world
					// start.
					if (cameraBody != null) {
						num10 = pixelToWorld(mousePos, null);
						Vector2 num11 = screenToWorld(mouseActionHandler.getGrabPoint());
						curvePoints[0] = num11;
						hoveredBody = createBody(num11, num10, activeTool);
					} else {
						hoveredBody = createBody(mouseActionHandler.getStartPoint(), num10, activeTool);
					}

					// Endpoints snap to the grid, except for tool 32 and for tools 35 and above.
					curvePoints[1] = activeTool < 35 && activeTool != 32 ? snapToGrid(num10) : num10;
					mouseActionHandler.setCurrentPoint(num10);
					// Rubber-band selection: visible bodies whose overlap ratio with the box
					// exceeds 0.7 are added, and other visible ones are removed and unmarked.
					// Joints are added when both anchors lie inside the box.
					if (activeTool == -1 && hoveredBody != null && selectionGroup.isActive()) {
						selectionGroup.begin();
						AABB aabb = hoveredBody.createAABB();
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
					hoveredBody = null;
					backgroundColor = bodyDragSet.isActive() ? bodyDragSet.getSelected().getFillColor() : AppSettings.getRandomColor();
					curvePoints = new Vector2[2];
					curvePoints[0] = activeTool < 35 && activeTool != 32 ? snapToGrid(inputPoint) : inputPoint;
					// A start point within handleScale of the body's centre snaps onto the centre.
					if (snapBody != null && curvePoints[0].distance(snapBody.getWorldCenter()) < handleScale) {
						curvePoints[0].set(snapBody.getWorldCenter());
					}
					mouseActionHandler.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
					if (activeTool == -1) {
						if (boxSelect.isActive()) {
							boxSelect.end();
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
			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState2.reset();
				inputState.noop();
				return;
			}
		}
		if (activeTool == 10 || (activeTool == 26 && curveCheckBox.isSelected())) {
			if (inputState2.isClicked(1)) {
				if (mouseActionHandler.isActive()) {
					if (mouseActionHandler.isMoved()) {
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
							expressionActive = false;
							configureNewBody(hoveredBody, activeTool == 10 ? "Wedge" : "Curve");
							resetTool();
						} else {
							handleIndex++;
						}
					}
				} else if (expressionActive) {
					expressionActive = false;
					if (hoveredBody != null) {
						// In fixture editing, the drawn fixtures are moved into the selected body
						// instead of being added as a new body.
						if (bodyDragSet.isActive()) {
							recordHistory();
							for (int i = 0; i < hoveredBody.getFixtureCount(); i++) {
								BodyFixture fixture = hoveredBody.getFixture(i);

								fixture.getShape().translate(
										bodyDragSet.getSelected().getTransform().getTranslation().multiply(-1.0));
								fixture.getShape().translate(hoveredBody.getTransform().getTranslation());
								fixture.getShape().rotate(bodyDragSet.getSelected().getTransform().getRotation());
								sidePanel.addFixture(bodyDragSet.getSelected(), fixture);
							}
						} else {
							hoveredBody.setName(activeTool == 10 ? "Wedge" : "Curve");
							hoveredBody.setMassData(MassType.NORMAL);
							hoveredBody.setFillColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultFillColor() : backgroundColor);
							hoveredBody.setOutlineColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : (AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker()));
							hoveredBody.setOpacity(100);

							recordHistory();
							addBody(hoveredBody);
						}
					}

					hoveredBody = null;
					pathPoints = null;
					handleIndex = 0;
					curvePoints = null;
					mouseActionHandler.end(glCanvas);
					if (!bodyDragSet.isActive()) {
						resetTool();
					} else {
						activeTool = -1;
					}
				} else {
					hoveredBody = null;
					backgroundColor = bodyDragSet.isActive() ? bodyDragSet.getSelected().getFillColor() : AppSettings.getRandomColor();
					handleIndex = 1;
					pathPoints = new ArrayList<>();
					pathPoints.add(snapToGrid(inputPoint));

					curvePoints = new Vector2[2];
					curvePoints[0] = snapToGrid(inputPoint);
					// Both entries refer to the same Vector2, so the set() below moves the start
					// vertex and the trailing end together until the end is reassigned.
					curvePoints[1] = curvePoints[0];
					if (snapBody != null && curvePoints[0].distance(snapBody.getWorldCenter()) < handleScale) {
						curvePoints[0].set(snapBody.getWorldCenter());
					}
					mouseActionHandler.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
				}
			} else if (inputState2.isClicked(3)) {
				if (mouseActionHandler.isActive()) {
					mouseActionHandler.end(glCanvas);
					if (hoveredBody != null && curvePoints != null) {
						// A right click ends vertex placement and switches to handle editing.
						// polyClosed records whether the first and last vertices coincide.
						polyClosed = MathUtils.approxEqual(curvePoints[0], curvePoints[curvePoints.length - 1]);
						expressionActive = true;
					}
				} else if (expressionActive) {
					resetTool();
				}
			} else if (inputState2.isHeld(1) && expressionActive) {
				// On a held poll without motion, the first vertex within one grid step of the
				// cursor becomes the one being edited.
				if (PointAction.lastPoint == null || !inputState2.isMoving()) {
					for (Vector2 handle : curvePoints) {
						if (inputPoint.distance(handle) < gridSpacing) {
							panDrag.begin(inputPoint);
							// lastPoint is the same Vector2 object that curvePoints holds, not a
							// copy, so the add() below moves that vertex in place. It is static
							// and is cleared on left release.
							PointAction.lastPoint = handle;
							break;
						}
					}
				} else {
					// Only the cursor motion since the previous poll is added, and panDrag then
					// moves to the cursor, so each movement is applied once. The preview body is
					// rebuilt from the edited vertices on every move.
					PointAction.lastPoint.add(inputPoint.difference(panDrag.getPoint()));
					panDrag.setPoint(inputPoint);
					SimphyBody body = activeTool == 10 ? createShapeBody(curvePoints) : createStrokeBody(curvePoints);
					if (body != null) {
						hoveredBody = body;
						hoveredBody.setOpacity(60);
					}
				}
			} else if (inputState2.isReleased(1) && expressionActive) {
				panDrag.end();
				PointAction.lastPoint = null;
			} else if (mouseActionHandler.isActive() && inputState2.isMoving() && !expressionActive) {
				Vector2 num21 = snapToGrid(pixelToWorld(mousePos, mouseActionHandler.getLocalPoint()));
				// A cursor within half a grid step of an earlier vertex jumps onto it, so the
				// closing test can match. With 0.25 spacing the radius is 0.125.
				for (int i = 0; i < handleIndex; i++) {
					if (num21.distance(curvePoints[i]) < gridSpacing / 2.0) {
						num21.set(curvePoints[i]);
						break;
					}
				}
				// A new vertex is placed only more than half a grid step from the previous one.
				// Shift keeps only the larger axis, which gives horizontal or vertical edges.
				if (num21.distance(curvePoints[handleIndex - 1]) > gridSpacing / 2.0) {
					if (inputState.isKeyDown(VK_SHIFT)) {
						Vector2 num22 = num21.difference(curvePoints[handleIndex - 1]);
						if (Math.abs(num22.x) > Math.abs(num22.y)) {
							num22.set(num22.x, 0.0);
						} else {
							num22.set(0.0, num22.y);
						}
						num21.set(curvePoints[handleIndex - 1].sum(num22));
					}
					// Grows the array by one slot, keeping the handleIndex vertices already fixed.
					if (curvePoints.length < handleIndex + 1) {
						Vector2[] temp = curvePoints;
						curvePoints = new Vector2[handleIndex + 1];
						System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
					}
					curvePoints[handleIndex] = snapToHandle(num21);
					// The moved flag is cleared first and set again only when a preview body could
					// be built. A click therefore fixes a vertex only after a valid preview.
					mouseActionHandler.setMoved(false);

					SimphyBody temp2 = (activeTool == 10) ? createShapeBody(curvePoints) : createStrokeBody(curvePoints);
					if (temp2 != null) {
						hoveredBody = temp2;
						hoveredBody.setOpacity(60);
						mouseActionHandler.setMoved(true);
					}
				}
			}
			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState.noop();
				inputState2.reset();
				return;
			}
		}
		if (activeTool >= 11 && activeTool <= 15 || activeTool == 17 || activeTool == 27 || activeTool == 42) {
			if (inputState2.isReleased(1)) {
				// Tool 12 acts on release alone and attaches at the cursor. It never goes through
				// the press-and-drag branch.
				if (activeTool == 12) {
					attachAtPoint(world, inputPoint, 0);
					hoveredBody = null;
					curvePoints = null;
					hoveredJoint = null;
					pointerActionB.end(glCanvas);
					resetTool();
				}
				if (pointerActionB.isActive() && activeTool != 12) {
					Vector2 num10 = pixelToWorld(mousePos, pointerActionB.getPivot());
					// With no body under the cursor, the joint's second body is selectedBody2.
					SimphyBody collisionBody = snapBody != null ? snapBody : selectedBody2;

					curvePoints[1] = snapToGrid(num10);

					// The end anchor snaps to the target body's centre when near it, and to the
					// grid otherwise.
					if (isNear(num10, collisionBody.getWorldCenter())) {
						curvePoints[1] = collisionBody.getWorldCenter();
					} else {
						curvePoints[1] = snapToGrid(num10);
					}

					pointerActionB.setEndPoint(curvePoints[1]);

					// A path joint needs at least four path points. With fewer, release neither
					// creates the joint nor ends the action, so the path keeps growing.
					boolean jointAllowed = activeTool == 42 ? pointerActionB.getPath().size() >= 4 : true;
					if (activeTool == 42) {
						hoveredJoint = createPathJoint(pointerActionB);
					} else {
						hoveredJoint = createJoint(pointerActionB.getBody(), collisionBody,
								pointerActionB.getAnchor(), curvePoints[1], activeTool);
					}

					if (jointAllowed && hoveredJoint != null) {
						recordHistory();
						addJoint(hoveredJoint);
						propertyTable.setSelectedJoint(hoveredJoint);
						statusBar.showMessage("");
					}
					if (jointAllowed) {
						hoveredBody = null;
						hoveredJoint = null;
						curvePoints = null;
						pointerActionB.end(this);
						resetTool();
					}
				}
			} else if (inputState2.isHeld(1) && activeTool != 12) {
				if (pointerActionB.isActive()) {
					Vector2 num10 = pixelToWorld(mousePos, pointerActionB.getPivot());
					// While dragging, the joint is built between two fresh bodies only to preview
					// its shape. It is not added to the world here.
					SimphyBody fallbackBody = new SimphyBody();
					SimphyBody collisionBody = new SimphyBody();
					curvePoints[1] = snapToGrid(num10);
					pointerActionB.setPointerWorld(curvePoints[1]);

					if (activeTool == 42) {
						hoveredJoint = createPathJoint(pointerActionB);
					} else {
						hoveredJoint = createJoint(fallbackBody, collisionBody, pointerActionB.getAnchor(),
								curvePoints[1], activeTool);
					}
				} else {
					hoveredBody = null;
					curvePoints = null;
					hoveredJoint = null;
					curvePoints = new Vector2[2];
					backgroundColor = !AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : AppSettings.getJointColor();
					if (snapBody != null) {
						// The start anchor is the body's centre when the press is near it or Ctrl
						// is held; otherwise it is the grid point under the cursor.
						if (!isNear(inputPoint, snapBody.getWorldCenter()) && !inputState2.isCtrlDown()) {
							curvePoints[0] = snapToGrid(inputPoint);
						} else {
							curvePoints[0] = snapBody.getWorldCenter();
						}
						pointerActionB.begin(snapBody, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					} else {
						curvePoints[0] = snapToGrid(inputPoint);
						pointerActionB.begin(selectedBody2, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					}
				}
			} else if (inputState2.isMoving() && pointerActionB.isActive() && activeTool == 42) {
				Vector2 num10 = snapToGrid(pixelToWorld(mousePos, pointerActionB.getPivot()));
				pointerActionB.setPointerWorld(num10);
				hoveredJoint = createPathJoint(pointerActionB);
				inputState2.reset();
				return;
			}
			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState2.reset();
				inputState.noop();
				return;
			}
		}
		if (activeTool == 16) {
			if (inputState2.isReleased(1)) {
				if (pointerActionB.isActive()) {
					pointerActionB.getBody().setVisible(false);
					SimphyBody collisionBody = snapBody != null && snapBody != pointerActionB.getBody() ? snapBody : selectedBody2;

					// On release, the last link is pinned to the body under the cursor (or
					// selectedBody2) only for joint modes 2 and above, and only when the chain is
					// longer than gridSpacing. Mode 3 also adds a hidden rope from the start body,
					// capped at 1.1 × the chain length: 2.2 for a 2.0 chain.
					if (chainJointCombo.getSelectedIndex() >= 2 && accumulatedTime > gridSpacing) {

						Vector2 anchor = curvePoints[0];
						Vector2 total = new Vector2();
						if (isNear(anchor, collisionBody.getWorldCenter())) {
							anchor = collisionBody.getWorldCenter();
							total = anchor.difference(this.curvePoints[0]);
							pointerActionB.getBody().translate(total);
						}

						RevoluteJoint headLocker = new RevoluteJoint(this.pointerActionB.getBody(), collisionBody, anchor);
						headLocker.setName("Chain-Joint");
						headLocker.setColor(Color.fromAWTColor(chainColorButton.getBackground()).darker());
						addJoint(headLocker);
						pointerActionB.getBody().translate(total.getNegative());
						for (int i = 0; i < collisionBody.getFixtureCount(); i++) {
							// Putting the end body in the link category stops the links from
							// colliding with it.
							collisionBody.getFixture(i).setFilter(new CategoryFilter(2L, -3L));
						}

						if (chainJointCombo.getSelectedIndex() == 3 && hoveredBody != collisionBody) {
							RopeJoint keyjoint = new RopeJoint(hoveredBody, collisionBody, pointerActionB.getGrabPoint(), anchor);
							keyjoint.setLowerLimit(0.0);
							keyjoint.setUpperLimit(accumulatedTime * 1.1);
							keyjoint.setVisible(false);
							keyjoint.setName("");
							keyjoint.setCollisionAllowed(true);
							world.addJoint(keyjoint);
						}
					}

					curvePoints = null;
					hoveredBody = null;
					pointerActionB.getBody().setVisible(true);
					pointerActionB.end(glCanvas);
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
			} else if (inputState2.isHeld(1)) {
				if (pointerActionB.isActive()) {
					Vector2 pointer = pixelToWorld(mousePos, pointerActionB.getPivot());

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
						addBody(chain);
						RevoluteJoint jointBetweenLinks = new RevoluteJoint(pointerActionB.getBody(), chain, curvePoints[0]);
						jointBetweenLinks.setName("ChainJoint");
						// An accumulatedTime of 0 marks the first link. The start body joins the
						// link category, and this joint is the only visible one; it goes through
						// addJoint only for modes 1 and 3. Later joints are added to the world
						// hidden.
						if (accumulatedTime == 0.0) {
							for (int i = 0; i < pointerActionB.getBody().getFixtureCount(); i++) {
								pointerActionB.getBody().getFixture(i).setFilter(new CategoryFilter(2L, -3L));
							}
							jointBetweenLinks.setColor(Color.fromAWTColor(chainColorButton.getBackground()).darker());
							if (chainJointCombo.getSelectedIndex() == 1 || chainJointCombo.getSelectedIndex() == 3) {
								addJoint(jointBetweenLinks);
							}
						} else {
							jointBetweenLinks.setVisible(false);
							world.addJoint(jointBetweenLinks);
						}
						pointerActionB.setBody(chain);
						// The next link starts where this one ends.
						curvePoints[0].set(curvePoints[1]);
						// Sums each link's length divided by 1.4, which is close to the drag
						// distance. On release this decides whether the chain is pinned, and it
						// sets the rope limit.
						accumulatedTime += magnitude / 1.4;
					}
					pointerActionB.setPointerWorld(pointer);
				} else {
					hoveredBody = null;
					accumulatedTime = 0.0;
					curvePoints = new Vector2[2];
					if (snapBody != null) {
						if (isNear(inputPoint, snapBody.getWorldCenter())) {
							curvePoints[0] = snapBody.getWorldCenter();
						} else {
							curvePoints[0] = snapToGrid(inputPoint);
						}
						pointerActionB.begin(snapBody, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					} else {
						curvePoints[0] = snapToGrid(inputPoint);
						pointerActionB.begin(selectedBody2, curvePoints[0], cameraOffset.copy(), glCanvas, activeTool);
					}
					// The start body is kept as hoveredBody; the mode 3 rope on release is
					// anchored to it.
					hoveredBody = pointerActionB.getBody();
				}
			}
			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState.noop();
				inputState2.reset();
				return;
			}
		}
		if (activeTool == 26 || activeTool == 40) {
			if (inputState2.isClicked(1) && activeTool == 26) {
				if (mouseActionHandler.isActive()) {
					if (mouseActionHandler.isMoved()) {
						Vector2 num21 = pixelToWorld(mousePos, mouseActionHandler.getLocalPoint());
						handleIndex++;
						Vector2[] temp = curvePoints;
						curvePoints = new Vector2[handleIndex + 1];
						System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
						curvePoints[handleIndex] = snapToHandle(snapToGrid(num21));
					}
				} else {
					hoveredBody = null;
					backgroundColor = bodyDragSet.isActive() ? bodyDragSet.getSelected().getFillColor() : AppSettings.getRandomColor();
					handleIndex = 1;
					pathPoints = new ArrayList<>();
					pathPoints.add(snapToGrid(inputPoint));

					curvePoints = new Vector2[2];
					curvePoints[0] = snapToGrid(inputPoint);
					curvePoints[1] = curvePoints[0];
				}
			} else if (!inputState2.isReleased(1) && !inputState2.isClicked(3)) {
				if (inputState2.isHeld(1)) {
					if (mouseActionHandler.isActive()) {
						Vector2 num21 = pixelToWorld(mousePos, mouseActionHandler.getLocalPoint());
						Vector2 newPoint = num21;
						// A freehand point is recorded only after the cursor has moved more than
						// AppSettings.cursorStep from the previous point.
						if (activeTool == 26
								&& num21.difference(curvePoints[handleIndex - 1]).getMagnitude() > AppSettings.cursorStep) {
							curvePoints[handleIndex] = snapToHandle(newPoint);
							hoveredBody = createStrokeBody(curvePoints);

							handleIndex++;
							Vector2[] temp = curvePoints;
							curvePoints = new Vector2[handleIndex + 1];
							System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
							curvePoints[handleIndex] = snapToHandle(snapToGrid(num21));
						} else if (activeTool == 40 && paintMode < 2 && inputState2.isMoving()) {
							curvePoints[handleIndex] = snapToHandle(newPoint);
							mouseActionHandler.setMoved(false);
							// Tool 40 keeps only a PolyLine2D preview while drawing. On release
							// the stroke is added to ShapesManager if isDefined() is true.
							ShapesManager.previewShape = new PolyLine2D(curvePoints, Color.fromAWTColor(colorButton.getColor()), true,
									paintMode == 1);

							handleIndex++;
							Vector2[] temp = curvePoints;
							curvePoints = new Vector2[handleIndex + 1];
							System.arraycopy(temp, 0, curvePoints, 0, handleIndex);
							curvePoints[handleIndex] = snapToHandle(snapToGrid(num21));
						}
					} else if (activeTool == 40 && paintMode == 2) {
						ShapesManager.removePaintShapeAtPoint(inputPoint);
					} else {
						hoveredBody = null;
						backgroundColor = bodyDragSet.isActive() ? bodyDragSet.getSelected().getFillColor() : AppSettings.getRandomColor();
						handleIndex = 1;
						pathPoints = new ArrayList<>();
						pathPoints.add(snapToGrid(inputPoint));
						curvePoints = new Vector2[2];
						curvePoints[0] = snapToGrid(inputPoint);
						curvePoints[1] = curvePoints[0];
						SimphyBody startBody = snapBody;
						mouseActionHandler.begin(new Vector2(mousePos.x, mousePos.y), inputPoint, cameraOffset.copy(), activeTool);
					}
				}
			} else if (mouseActionHandler.isActive()) {
				if (activeTool == 26) {
					hoveredBody = createStrokeBody(curvePoints);
				}

				if (hoveredBody != null && activeTool == 26) {
					hoveredBody.setName("FreeHand Body");
					hoveredBody.setMassData(MassType.NORMAL);
					hoveredBody.setFillColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultFillColor() : backgroundColor);
					hoveredBody.setOutlineColor(!AppSettings.isColorfulBodies() ? AppSettings.getDefaultOutlineColor() : (AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker()));
					hoveredBody.setOpacity(100);
					recordHistory();
					addBody(hoveredBody);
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
				mouseActionHandler.end(glCanvas);
				if (!bodyDragSet.isActive()) {
					resetTool();
				} else {
					activeTool = -1;
				}
				if (selectionGroup.isActive()) {
					glCanvas.setCursor(null);
				}
			}
			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState.noop();
				inputState2.reset();
				return;
			}
		}
		if (activeTool >= 18 && activeTool <= 19) {
			if (inputState2.isReleased(1)) {
				if (pointerActionB.isActive()) {
					if (activeTool == 19) {
						pointerActionB.getBody().applyImpulse(endForce.force, endForce.point);
						pointerActionB.getBody().setAsleep(false);
					} else {
						// The force point is stored in body-local coordinates so it moves with the
						// body.
						forceArrow.point = pointerActionB.getBody().getLocalPoint(forceArrow.point);
						forceArrow.body = pointerActionB.getBody();
						pointerActionB.getBody().setAsleep(false);
						pointerActionB.getBody().setActive(true);
						// A zero-length drag gives a unit force along +x.
						if (forceArrow.force.getMagnitude() == 0.0) {
							forceArrow.force.set(1.0, 0.0);
							double unitForce = 1.0;
						}

						ForceController temp = new ForceController(forceArrow.body, forceArrow.force, forceArrow.point);
						temp.setMode(forceModeCombo.getSelectedIndex());
						sidePanel.addController(temp);
					}
					pointerActionB.end(glCanvas);
					forceArrow = null;
					resetTool();
				}
				curvePoints = null;
				endForce = null;
			} else if (inputState2.isHeld(1) && activeTool != 12) {
				if (pointerActionB.isActive()) {
					Vector2 endPoint = pixelToWorld(mousePos, pointerActionB.getPivot());
					Vector2 displacement = endPoint.difference(pointerActionB.getAnchor());

					if (inputState.isKeyDown(VK_SHIFT)) {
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

					pointerActionB.setPointerWorld(endPoint);

				} else {
					Vector2 forcePoint = inputPoint;
					if (snapBody != null && snapBody.isDynamic()) {
						// Only dynamic bodies take a force. begin runs twice: the first call
						// captures the body, and the second restarts at the body's centre when the
						// press is near it, otherwise at the press point.
						pointerActionB.begin(snapBody, inputPoint, cameraOffset.copy(), glCanvas, activeTool);
						Vector2 worldCenter;
						if (isNear(forcePoint, pointerActionB.getBody().getWorldCenter())) {
							worldCenter = pointerActionB.getBody().getWorldCenter();
						} else {
							worldCenter = inputPoint;
						}
						pointerActionB.begin(pointerActionB.getBody(), worldCenter, cameraOffset.copy(), glCanvas, activeTool);
						if (activeTool == 18) {
							forceArrow = new SimphyForce(snapBody, new Vector2(), worldCenter);
						} else {
							endForce = new SimphyForce(snapBody, new Vector2(), worldCenter);
						}
					}
				}
			}

			if (!inputState2.isHeld(3) && !inputState2.isReleased(3)) {
				inputState.noop();
				inputState2.reset();
				return;
			}
		}
		// Ctrl-click with no tool toggles the body in the multi-selection. A singly picked body is
		// moved into the group first.
		if (activeTool <= 0 && inputState2.isCtrlDown()) {
			if (inputState2.isClicked(1)) {
				if (snapBody != null) {
					if (!selectionGroup.isActive()) {
						selectionGroup.begin();
					}
					if (bodyPicker.isActive()) {
						if (snapBody != bodyPicker.getSelected()) {
							selectionGroup.addBody(bodyPicker.getSelected());
						}
						bodyPicker.deselect();
					}
					if (selectionGroup.containsBody(snapBody)) {
						selectionGroup.removeBody(snapBody);
					} else {
						selectionGroup.addBody(snapBody);
					}
				} else {
					resetTool();
				}
				inputState2.reset();
				setToolIcon(null, null);
				inputState.noop();
				return;
			}
		} else {
			if (inputState2.isHeld(1) && selectionGroup.isActive() && !boxSelect.isActive()) {
				if (panDrag.isActive()) {
					// The selection moves in grid steps. The cursor is snapped and the drag point
					// is then subtracted, so the first move also puts the drag point on the grid.
					// With 0.25 spacing, a drag point at 0.1 and the cursor at 0.3 give a move of
					// 0.15, then 0.25 per step.
					Vector2 difference = snapToGrid(inputPoint.difference(panDrag.getPoint()).add(panDrag.getPoint()));
					difference.subtract(panDrag.getPoint());

					moveSelection(world, difference);
					panDrag.setPoint(panDrag.getPoint().sum(difference));
				} else if (selectionGroup.containsBody(snapBody)) {
					panDrag.begin(inputPoint);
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
						boxSelect.begin(inputPoint, 0.0, border);
					} else {
						if (selectionGroup.isActive()) {
							if (panDrag.isActive()) {
								panDrag.end();
							}
							for (SimphyBody body : selectionGroup.getSelectedBodies()) {
								body.setMassType(MassType.NORMAL);
								body.setAsleep(false);
							}
						}
						selectionGroup.end();
					}
				}
				inputState.noop();
				inputState2.reset();
				return;
			}
			if ((!inputState2.isClicked(1) || !selectionGroup.isActive() || boxSelect.isActive())
					&& inputState2.isReleased(1) && selectionGroup.isActive() && panDrag.isActive()) {
				panDrag.end();
				for (SimphyBody body : selectionGroup.getSelectedBodies()) {
					body.setMassType(MassType.NORMAL);
					body.setAsleep(false);
				}
			}
		}

		if (inputState2.isClicked(1)) {
			focusedJoint = findJointAt(world, inputPoint);
			// Clicks prefer joints over bodies.
			if (focusedJoint != null) {
				if ((!jointSelection.isActive() || jointSelection.getSelected() != focusedJoint) && !panDrag.isActive()) {
					resetTool();
					jointSelection.select(focusedJoint);
					propertyTable.setSelectedJoint(focusedJoint);
				}
				inputState2.reset();
				inputState.noop();
				return;
			}
			if (focusedJoint == null && jointSelection.isActive()) {
				resetTool();
			}
			if (bodyPicker.isActive()) {
				SimphyBody body = findTouchableBodyAt(world, inputPoint);
				if (body == null) {
					bodyPicker.deselect();
					propertyTable.setSelectedBody(null);
					bodyDragSet.deselect();
					bodyPicked = false;
				} else {
					bodyPicker.select(body);
				}
			} else if (bodyDragSet.isActive()) {
				BodyFixture fixture = findFixtureAt(bodyDragSet.getSelected(), inputPoint);
				if (fixture != null) {
					fixtureSelection.select(fixture);
					statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
							+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
				} else {
					bodyDragSet.deselect();
					fixtureSelection.deselect();
				}
			} else if (inputState2.isClicked(1) || isPaused()) {
				if (snapBody != null) {
					if (selectionGroup.isActive()) {
						selectionGroup.end();
					}
					bodyPicker.select(snapBody);
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(bodyPicker.getSelected().getWorldCenter()));
					propertyTable.setSelectedBody(snapBody);
					if (jointSelection.isActive()) {
						jointSelection.deselect();
					}
				} else {
					propertyTable.setSelectedBody(null);
				}
			}
		} else if (inputState2.isReleased(1) && jointSelection.isActive() && panDrag.isActive()) {
			panDrag.end();
		}

		if (inputState2.isHeld(1)) {
			if (bodyPicker.isActive() && panDrag.isActive()) {
				SimphyBody picked = bodyPicker.getSelected();

				if (isPaused()) {
					// While paused, the body moves in grid steps, as selections do. The broadphase
					// is updated because the body was translated directly.
					Vector2 num31 = snapToGrid(inputPoint.difference(panDrag.getPoint()).add(picked.getWorldCenter()));
					num31.subtract(picked.getWorldCenter());
					if (!num31.isZero()) {
						picked.translate(num31);
						world.getBroadphaseDetector().update(picked);
						panDrag.setPoint(panDrag.getPoint().sum(num31));

						for (Joint joint : picked.getJoints()) {
							if (joint.getBody1() == selectedBody2)
								joint.translateLocalAnchor1(num31);
							else if (joint.getBody2() == selectedBody2)
								joint.translateLocalAnchor2(num31);
						}
					}
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + bodyPicker.getSelected().getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(bodyPicker.getSelected().getWorldCenter())));
				} else if (mouseJoint == null && snapBody != null && snapBody.isDynamic()) {
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + picked.getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(picked.getWorldCenter())));
					double pickedMass = picked.getMassData().getMass();
					// A body with no mass falls back to its inertia, so the pin joint's maximum
					// force is not zero.
					if (pickedMass <= Epsilon.E) {
						pickedMass = picked.getMassData().getInertia();
					}

					if (inputState.isKeyDown(VK_SHIFT)) {
						inputPoint = picked.getWorldCenter();
					}
					// While running, a PinJoint pulls the body toward the cursor with frequency 4,
					// damping ratio 0.7 and maximum force 1000 × mass, for example 2000 for a 2 kg
					// body. Shift grabs the body at its centre. The joint is removed on left
					// release.
					mouseJoint = new PinJoint(snapBody, inputPoint, 4.0, 0.7, 1000.0 * pickedMass);
					world.addJoint(mouseJoint);

				} else if (mouseJoint != null) {
					mouseJoint.setTarget(inputPoint);
					statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + picked.getName() + ": " + RenderUtilities.formatVector2(AppSettings.worldToLocal(picked.getWorldCenter())));
				}
			} else if (boxSelect.isActive()) {
				if (inputState2.isMoving()) {
					resizeSelection(inputPoint, inputPoint.difference(boxSelect.getPivot()));
				}
			} else if (jointSelection.isActive()) {
				if (focusedJoint != null) {
					if ((!jointSelection.isActive() || jointSelection.getSelected() != focusedJoint) && !panDrag.isActive()) {
						resetTool();
						jointSelection.select(focusedJoint);
						propertyTable.setSelectedJoint(focusedJoint);
						inputState2.reset();
						return;
					}
				} else if (focusedJoint == null && jointSelection.isActive()) {
					resetTool();
				}
			} else if (panTool.isActive() && !inputState2.isCtrlDown()) {
				boolean particleEntered = false;
				if (world.getParticleSystemList() != null) {
					ParticleSystem particleSystem = world.getParticleSystemList();
					// The first particle system that consumes the pointer stops the camera pan for
					// this poll.
					while (particleSystem != null && !(particleEntered = particleSystem.poll(inputState2, inputState))) {
						particleSystem = particleSystem.m_next;
					}
				}
				Vector2 num35 = pixelToWorld(mousePos, panTool.getStartPoint());
				Vector2 num36 = num35.difference(panTool.getPreviousPoint());
				double snapDistance = Shape2D.SNAP_DISTANCE;
				if (cameraBody != null) {
					Vector2 num38 = panTool.getCurrentPoint();
					num36.set((mousePos.x - num38.x) / zoom, (num38.y - mousePos.y) / zoom);
				}
				if (!particleEntered) {
					camera.translate(num36);
					panTool.update(new Vector2(mousePos.x, mousePos.y), num35);
				}
			} else if (bodyDragSet.isActive()) {
				SimphyBody target = bodyDragSet.getSelected();
				if (fixtureSelection.isActive() && dragAction.isActive()) {
					BodyFixture fixture = fixtureSelection.getSelected();
					// The fixture moves in the body's local frame. The mass is then recomputed
					// with the same mass type and the broadphase updated.
					Vector2 num41 = target.getTransform().getInverseTransformed(inputPoint);
					Vector2 num42 = num41.difference(dragAction.getPoint());
					fixture.getShape().translate(num42);
					target.setMassData(target.getMassData().getType());
					world.getBroadphaseDetector().update(target);

					dragAction.setPoint(num41);
					statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
							+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
				} else {
					BodyFixture fixture = findFixtureAt(target, inputPoint);
					if (fixture != null) {
						fixtureSelection.select(fixture);
						statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
								+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
						dragAction.begin(target.getTransform().getInverseTransformed(inputPoint));
					} else {
						bodyDragSet.deselect();
						fixtureSelection.deselect();
					}
				}

			} else {
				int border = hitTestHandle(inputPoint);

				if (border > 0) {
					recordHistory();
					boxSelect.begin(inputPoint, 0.0, border);
				} else {
					SimphyBody picked = snapBody;
					Joint joint = focusedJoint;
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
						inputState2.reset();
						return;
					}
					if (selectionGroup.isActive()) {
						selectionGroup.end();
					}
					if (jointSelection.isActive()) {
						jointSelection.deselect();
					}
					if (bodyDragSet.isActive()) {
						bodyDragSet.deselect();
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
							panDrag.begin(inputPoint);
						}
						if (!autoRefresh && picked.isDynamic()) {
							double num46 = picked.getMassData().getMass();
							if (num46 <= Epsilon.E) {
								num46 = picked.getMassData().getInertia();
							}

							if (inputState.isKeyDown(VK_SHIFT)) {
								inputPoint = picked.getWorldCenter();
							}
							mouseJoint = new PinJoint(snapBody, inputPoint, 4.0, 0.7, 1000.0 * num46);
							world.addJoint(mouseJoint);

						}
						picked.setAsleep(false);
						picked.setActive(true);
					}
				}
			}
		}

		// right button drag: pan, rotate bodies or rotate fixtures
		if (inputState2.isHeld(3)) {
			if (panTool.isActive() && inputState2.isMoving()) {
				Vector2 panPoint = pixelToWorld(mousePos, panTool.getStartPoint());
				Vector2 panDelta = panPoint.difference(panTool.getPreviousPoint());
				if (cameraBody != null) {
					Vector2 screenPoint = panTool.getCurrentPoint();
					panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
				}
				camera.translate(panDelta);
				panTool.update(new Vector2(mousePos.x, mousePos.y), panPoint);
			} else if (!selectionGroup.isActive() && hoverAction.isActive()) {
				if (hoverAction.isDragStarted()) {
					if (!AppSettings.panWithRightButton && hoverAction.getBody() != null) {
						SimphyBody body = hoverAction.getBody();
						Vector2 worldCenter = body.getWorldCenter();
						Vector2 startDirection = worldCenter.to(hoverAction.getPreviousPoint());
						Vector2 currentDirection = worldCenter.to(inputPoint);
						double rotationAngle = body.getTransform().getRotationAngle();
						double angle = rotationAngle + startDirection.getAngleBetween(currentDirection);
						// A negative sum is shifted up by one full turn before it is converted to
						// degrees and rounded.
						if (angle < 0.0) {
							angle += 6.283185307179586;
						}
						double toRadians;
						if (AppSettings.isAngleSnapEnabled()) {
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
							hoverAction.update(new Vector2(mousePos.x, mousePos.y),
									startDirection.rotate(rotation - rotationAngle).add(worldCenter));
							statusBar.showMessage(body.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
									+ RenderUtilities.formatVector2(AppSettings.worldToLocal(hoverAction.getBody().getWorldCenter()))
									+ " , " + Messages.lookup("statusbar.rotation") + " :"
									+ MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rotation)) + '\u00b0' + " ]");
						}
					} else {
						Vector2 panPoint = pixelToWorld(mousePos, hoverAction.getStartPoint());
						Vector2 panDelta = panPoint.difference(hoverAction.getPreviousPoint());
						if (cameraBody != null) {
							Vector2 screenPoint = hoverAction.getCurrentPoint();
							panDelta.set((mousePos.x - screenPoint.x) / zoom, (screenPoint.y - mousePos.y) / zoom);
						}
						camera.translate(panDelta);
						hoverAction.update(new Vector2(mousePos.x, mousePos.y), panPoint);
					}
				} else {
					Vector2 panPoint = pixelToWorld(mousePos, hoverAction.getStartPoint());
					hoverAction.update(new Vector2(mousePos.x, mousePos.y), panPoint);
				}
			} else if (bodyDragSet.isActive()) {
				SimphyBody body = bodyDragSet.getSelected();
				if (fixtureSelection.isActive() && fixtureEditor.isActive()) {
					BodyFixture fixture = fixtureSelection.getSelected();
					Convex shape = fixture.getShape();
					Vector2 center = shape.getCenter();
					Vector2 inverseTransformed = body.getTransform().getInverseTransformed(inputPoint);
					double angleBetween = center.to(fixtureEditor.getPreviousPoint()).getAngleBetween(center.to(inverseTransformed));
					// Rotates about the fixture's own centre, in local coordinates, by the angle
					// swept since the previous point.
					fixture.getShape().rotate(angleBetween, shape.getCenter());
					body.setMassData(body.getMassData().getType());
					world.getBroadphaseDetector().update(body);
					fixtureEditor.update(new Vector2(mousePos.x, mousePos.y), inverseTransformed);
				} else {
					BodyFixture fixture = findFixtureAt(body, inputPoint);
					if (fixture != null) {
						fixtureSelection.select(fixture);
						statusBar.showMessage("Fixture: " + fixtureSelection.getSelected().getUserData() + " [ localCentre: "
								+ RenderUtilities.formatVector2(fixtureSelection.getSelected().getShape().getCenter()) + " ]");
						fixtureEditor.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y),
								body.getTransform().getInverseTransformed(inputPoint), body);
					} else {
						bodyDragSet.deselect();
						fixtureSelection.deselect();
					}
				}
			} else {
				Joint joint = focusedJoint;
				if (isPaused() && joint != null && (!jointSelection.isActive() || jointSelection.getSelected() != joint)) {
					propertyTable.setSelectedJoint(joint);
					if (bodyPicker.isActive()) {
						bodyPicker.deselect();
					}
					jointSelection.select(joint);
				} else {
					SimphyBody body = snapBody;
					if (body != null) {
						// Right-dragging a selected body rotates the whole selection as one
						// COMBody, unless the right button is set to pan.
						if (selectionGroup.isActive() && selectionGroup.getSelectedBodies().contains(body)) {
							if (!AppSettings.panWithRightButton) {
								hoverAction.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, new COMBody(selectionGroup.getSelectedBodies()));
							} else {
								hoverAction.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
							}
						} else {
							selectionGroup.end();
							statusBar.showMessage(Messages.lookup("statusbar.centre") + " of " + body.getName() + ": " + RenderUtilities.formatVector2(body.getWorldCenter()));
							if (jointSelection.isActive()) {
								jointSelection.deselect();
							}
							if (!AppSettings.panWithRightButton) {
								bodyPicker.select(body);
								propertyTable.setSelectedBody(body);
								hoverAction.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, body);
								double rotation = body instanceof PlaneBody ? ((PlaneBody) body).getRotation()
										: body.getTransform().getRotationAngle();
								statusBar.showMessage(body.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
										+ RenderUtilities.formatVector2(body.getWorldCenter())
										+ " , " + Messages.lookup("statusbar.rotation") + " :"
										+ MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rotation)) + '\u00b0' + " ]");
							} else {
								hoverAction.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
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
						if (AppSettings.panWithRightButton) {
							hoverAction.begin(cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint, null);
						}
					} else if (!panTool.isActive() && inputState2.isMoving()) {
						panTool.begin(camera, cameraOffset.copy(), new Vector2(mousePos.x, mousePos.y), inputPoint);
					}
				}
			}
		}

		if (inputState2.isReleased(1)) {
			if (panDrag.isActive()) {
				panDrag.end();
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
			if (dragAction.isActive()) {
				SimphyBody body = bodyDragSet.getSelected();
				body.setMassData(body.getMassData().getType());
				dragAction.end();
			}
			if (boxSelect.isActive()) {
				boxSelect.end();
			}
			if (panTool.isActive()) {
				panTool.end(glCanvas);
				if (world.getParticleSystemList() != null) {
					ParticleSystem particleSystem = world.getParticleSystemList();
					while (particleSystem != null && !particleSystem.poll(inputState2, inputState)) {
						particleSystem = particleSystem.m_next;
					}
				}
			}
			if (mouseActionHandler.isActive()) {
				hoveredBody = null;
				curvePoints = null;
				mouseActionHandler.end(glCanvas);
			}
		}

		if (inputState2.isReleased(3) && !panTool.isActive()) {
			SimphyBody clickedBody = snapBody;
			// A right release counts as a click only if no right drag has started.
			boolean clickExists = !(hoverAction.isActive() && hoverAction.isDragStarted());
			if (clickedBody != null && selectionGroup.isActive()) {
				if (clickExists) {
					if (selectionGroup.getSelectedBodies().contains(clickedBody)) {
						copyAnchor = inputPoint;
						showBodyPopup(null, glCanvas, mousePos.x, mousePos.y);
						inputState2.reset();
						return;
					}
				} else {
					selectionGroup.end();
					bodyPicker.deselect();
					bodyPicked = false;
				}
			} else if (clickExists) {
				copyAnchor = inputPoint;
				Joint clickedJoint = focusedJoint;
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
			if (!fixtureEditor.isActive() && !hoverAction.isActive()) {
				Joint clickedJoint = focusedJoint;
				if (clickedJoint != null) {
					copyAnchor = inputPoint;
					showJointPopup(clickedJoint, glCanvas, mousePos.x, mousePos.y);
				} else if (clickedBody == null && !expressionActive) {
					copyAnchor = inputPoint;
					showMainPopup(mousePos.x, mousePos.y);
				}
				inputState2.reset();
				if (selectedBody == null) {
					selectionGroup.end();
					bodyPicker.deselect();
				}
				bodyPicked = false;

			} else {
				// The fixture popup appears only for a right click without a drag, while paused.
				if (isPaused() && fixtureEditor.isActive() && !fixtureEditor.isDragStarted()) {
					showFixturePopup(mousePos.x, mousePos.y);
				}
				fixtureEditor.end();
				hoverAction.end();
			}
		} else if (panTool.isActive() && inputState2.isReleased(3)) {
			panTool.end(glCanvas);
		}

		// Tracks which resize handle is under the cursor.
		if (inputState2.isMoving() && bodyPicked && !boxSelect.isActive()) {
			boxSelect.handleIndex = hitTestHandle(inputPoint);
		}
		// Both input states are consumed at the end of every poll that reaches this point.
		inputState.noop();
		inputState2.reset();
	}

}
