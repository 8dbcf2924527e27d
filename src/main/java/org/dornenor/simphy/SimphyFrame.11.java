package org.dornenor.simphy;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import com.jogamp.opengl.util.FPSAnimator;
import java.awt.Dimension;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.xml.parsers.ParserConfigurationException;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.SimulationOpener;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.controls.ToastWindow;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.dialogs.SaveSimulationDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.WorldStepListener;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.filedialog.SimulationChooser;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.tests.TestSimulation;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.MathUtils;
import org.xml.sax.SAXException;

// Main application frame: hosts the GL canvas and the simulation, handles the pause state,
// picking of bodies, joints and fixtures, coordinate conversions and scene file flows.
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

	public static SimphyFrame instance;
	public WorldSimulation simulation;
	
	public GLCanvas glCanvas;
	private Dimension canvasSize;

	FPSAnimator animator;
	long frameTimestamp;
	private boolean autoRefresh = true;
	private File currentFile;
	protected String title;
	private Map<String, String> properties = new HashMap<>();
	private JMenuItem newItem;
	private JMenuItem openMenuItem;
	private JMenuItem devMenuItem;
	private JMenuItem clearMenuItem;
	private JMenuItem duplicateMenuItem;
	private JMenuItem deleteMenuItem;
	private JMenu editMenu2;
	private JMenu snapshotMenu;
	private JMenu toolsMenu;
	public org.dornenor.simphy.panels.ControlPanel sidePanel;
	private JButton addBodyButton;
	private JButton fitButton2;
	private JButton addJointButton;
	private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<>();
	private SelectionAction<Joint> jointSelection = new SelectionAction<>();
	private PinJoint mouseJoint;
	private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<>();
	private org.dornenor.simphy.mouseactions.DragAction mouseActionHandler = new org.dornenor.simphy.mouseactions.DragAction();
	
	public Color backgroundColor;
	private Vector2[] curvePoints;
	private int handleIndex = 0;
	private ArrayList<Vector2> pathPoints;
	public SimphyBody selectedBody2;
	public SimphyBody cameraBody = null;
	public Vector2 mousePosition = new Vector2();

	public org.dornenor.simphy.panels.propertytable.PropertyPanel propertyTable;		
	
	public final int TOOL_ROTATE = 4;
	public final int TOOL_SCALE = 5;
	public final int TOOL_DRAW = 6;
	public final int TOOL_JOINT = 8;

	public final int MENU_CODE_13 = 13;
	public final int ACTION_ATTACH = 26;

	String clipboardXml = "";

	Vector2 copyAnchor = new Vector2();
	Vector2 copyCentroid = new Vector2();

	private boolean actionBusy = false;

	private boolean autoSave = true;

	public static ArrayList<String> loadedNames = new ArrayList<>();

	private float handleScale = 0.1f;

	public SimulationOpener animationController;

	// Canvas whose surface size follows the pixel scale factor when the toolkit reports unscaled sizes
	public class ScaledGLCanvas extends GLCanvas {
		public ScaledGLCanvas(GLCapabilities capabilities) {
			super(capabilities);
		}

		/**
		 * A surface larger than the component means the toolkit already applied the pixel scale.
		 * Otherwise the size is scaled here: width 800 with factor 1.5 gives 1200.
		 */
		@Override
		public int getSurfaceWidth() {
			int surfaceWidth = super.getSurfaceWidth();
			if(surfaceWidth > getWidth()) {
				return surfaceWidth;
			}
			return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}

		@Override
		public int getSurfaceHeight() {
			int surfaceHeight = super.getSurfaceHeight();
			if(surfaceHeight > getHeight()) {
				return surfaceHeight;
			}
			return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
		}
	}

	/**
	 * History is recorded before the body is registered, so the snapshot holds the scene without
	 * it. Drawing state is cleared afterwards so the next stroke starts fresh.
	 */
	private void configureNewBody(SimphyBody body, String name) {
		body.setName(name);
		body.setMassData(MassType.NORMAL);
		body.setFillColor(!org.dornenor.simphy.AppSettings.isSimulating() ? org.dornenor.simphy.AppSettings.getVelocityColor() : this.backgroundColor);
		body.setOutlineColor(!org.dornenor.simphy.AppSettings.isSimulating() ? org.dornenor.simphy.AppSettings.getForceColor() : (org.dornenor.simphy.AppSettings.darkTheme ? this.backgroundColor.brighter() : this.backgroundColor.darker()));
		body.setOpacity(100);
		
		recordHistory();
		
		registerBody(body);
		
		pathPoints = null;
		handleIndex = 0;
		curvePoints = null;
		
		mouseActionHandler.end(glCanvas);
	}

	public void onPauseChanged(boolean pause) {			
	}

	public boolean isSaving() {
		return false;
	}
	
	public boolean isPaused() {
		return autoRefresh;
	}

	public void setPaused(boolean pause) {
		this.autoRefresh = pause;
		GuiManager.updateState("paused:" + pause);
	}
	
	public void requestPause(boolean pause) {
		applyPauseState(pause, true);
	}
	
	/**
	 * isPaused() reports autoRefresh, so true means paused. A request that repeats the current
	 * state, or arrives while actionBusy, is treated as not from the user: no history, start or
	 * stop happens.
	 */
	public void applyPauseState(boolean pause, boolean fromUser) {
		if(actionBusy || autoRefresh==pause) {
			fromUser = false;
		}
		
		autoRefresh = pause;
		
		if(fromUser && !pause) {
			if(!(simulation instanceof TestSimulation)) {
				setSaved(true);
			}
			
			recordHistory();
		}
		
		// autoRefresh still holds the requested value here, so this branch is the resume path.
		if(!autoRefresh) {
			// Resets the frame clock so the first step after resuming does not count the whole
			// paused interval as elapsed time.
			frameTimestamp = System.nanoTime();
						
			if(!autoRefresh && fromUser) {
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
			autoRefresh = true;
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
				editMenu2.setEnabled(true);
			}
			addBodyButton.setEnabled(true);
			fitButton2.setEnabled(true);
			addJointButton.setEnabled(true);
			newItem.setEnabled(true);
			openMenuItem.setEnabled(true);
			toolsMenu.setEnabled(true);
			propertyTable.setUpdatesEnabled(true);
		}
		
		GuiManager.updateState("paused:" + autoRefresh);
		
		refreshUi();
		
		// Restores the requested value in case anything above changed autoRefresh, so isPaused()
		// always equals the pause argument on return.
		autoRefresh = pause;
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
			SimphyBody bodyPickerActive = bodyPicker.get();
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
			if(jointContainsPoint(jointSelection.get(), worldPos)) {
				return jointSelection.get();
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
			BodyFixture fixtureSelected = fixtureSelection.get();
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

	private void onSceneLoaded() throws IOException {
		autoSave = false;
		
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
			setSaved(true);
			instance.statusBar.setStatus(Messages.lookup("dialog.save.save_done_msg"));
			ToastWindow toast = NotificationManager.getInstance().success(instance, null, Messages.lookup("dialog.save.save_done_msg"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);	
		} else {
			ToastWindow toast = NotificationManager.getInstance().error(instance, Messages.lookup("dialog.save.error.title"), (e!=null?e.getMessage():"Unable to save simulation!"));
			toast.setCloseOnFocusLost(false);
			toast.setVisible(true);
		}
		animationController.setLoadingVisible(false);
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

			animationController.openSimulation(file, simulation);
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
			animationController.setProgress(0.0, null);
			
			if(!f.getName().endsWith("xml")) f = convertToXml(f);
			animationController.setMessage("Importing Scene ..");
			clipboardXml = FileUtilities.readFile(f.getPath());
			// Zero anchor and centroid make the imported scene paste at its own coordinates.
			copyCentroid = new Vector2();
			copyAnchor = new Vector2();
			pasteSelection();
			fitSceneToBodies();
			animationController.setMessage("Adding Textures ..");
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
		openFile(fList[0], false);
	}

}
