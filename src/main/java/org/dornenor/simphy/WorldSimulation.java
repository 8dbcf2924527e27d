/*
 * Holds one simulation scene: a dyn4j particle world plus side tables that attach tracers,
 * controllers, particle systems and force fields to bodies, along with centre-of-mass groups of
 * bodies. Each constructor registers a WorldStepListener built with this object on the world. step
 * is given an absolute time and runs controllers, circuits, shapes, scripts, tracers and widgets
 * in that order, while advance adds to the time and refreshes only tracers and widgets. Force
 * fields are kept in lists keyed by symbol, and the field helpers sample those lists together with
 * body charges. computeIntensityRange scans the visible screen area with the same helpers to find
 * the magnitude ranges used for scaling.
 */
package org.dornenor.simphy;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dyn4j.Epsilon;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleEmitterDef;
import org.dyn4j.particle.ParticleSystemDef;
import org.dyn4j.particle.ParticleWorld;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.dynamics.WorldStepListener;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.lab.Variable;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;

public class WorldSimulation {
	public static final String DEFAULT_NAME = Messages
			.lookup("simulation.name.default");
	public static final Object LOCK = new Object();
	protected WorldCamera camera;
	protected List<SimphyRay> rays;
	protected ParticleWorld world;
	protected WorldStepListener stepListener;
	/**
	 * Field lists keyed by Field.getSymbol(); the getters below read the keys "E", "B" and "G",
	 * and a key exists only once a field with that symbol has been added.
	 */
	private ConcurrentHashMap<String, CopyOnWriteArrayList<Field>> fieldsBySymbol;
	/**
	 * Per-body controller lists; step calls update on every controller in every list.
	 */
	private ConcurrentHashMap<SimphyBody, CopyOnWriteArrayList<AbstractBodyController>> controllersByBody;
	/**
	 * Per-body tracer lists; the map is concurrent but each list is a plain ArrayList.
	 */
	private ConcurrentHashMap<SimphyBody, ArrayList<Tracer>> tracersByBody;
	private ConcurrentHashMap<SimphyBody, BodyController> particleSystemsByBody;
	protected ArrayList<COMBody> comBodies = new ArrayList<COMBody>();
	private Color overlayColor = new Color(0, 0, 0, .8f);
	private Color fillColor = new Color(1, 1, 1, 1.0f);
	private Brush brush = null;

	/**
	 * Only values below 1 are stored; for 1 or more a message is printed and gridSize keeps its
	 * previous value (0.2 at start).
	 */
	public void setGridSize(double x) {
		if (x < 1)
			gridSize = x;
		else
			System.out.println("GridSize set to 1");
	}

	public double getGridSize() {
		return gridSize;
	}

	/**
	 * Builds a fresh scene with a 200 by 150 rectangular world boundary and resets the shared
	 * AppSettings, including the default settings applied at the end.
	 */
	public WorldSimulation() {
		camera = new WorldCamera(RenderUtilities.METER_TO_PIXEL, new Vector2());
		rays = new ArrayList<SimphyRay>();
		fieldsBySymbol = new ConcurrentHashMap<String, CopyOnWriteArrayList<Field>>();

		world = new ParticleWorld();
		world.setBounds(new ConvexBounds(new Rectangle(200, 150)));
		world.setUserData(DEFAULT_NAME);
		controllersByBody = new ConcurrentHashMap<SimphyBody, CopyOnWriteArrayList<AbstractBodyController>>();

		tracersByBody = new ConcurrentHashMap<SimphyBody, ArrayList<Tracer>>();
		particleSystemsByBody = new ConcurrentHashMap<SimphyBody, BodyController>();
		stepListener = new WorldStepListener(this);
		comBodies = new ArrayList<COMBody>();
		world.addListener(stepListener);
		statusText = DEFAULT_NAME;
		userName = System.getProperty("user.name");
		DateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		Date date = new Date();

		// Records the program version and the creation time in "yyyy/MM/dd HH:mm:ss" form,
		// separated by an HTML line break.
		infoText = "create by SimPHY [" + Version.getVersion() + "] on <br>"
				+ dateFormat.format(date);

		AppSettings.clearSelectedBody();
		AppSettings.showPoints = true;
		AppSettings.setShowAngles(true);

		applyDefaults();
	}

	/**
	 * Rebuilds a scene from existing parts; unlike the default constructor it does not call
	 * applyDefaults, and it selects the camera body when there is one.
	 */
	public WorldSimulation(WorldCamera camera, List<SimphyRay> rays,
			ArrayList<Field> fields, ParticleWorld world) {
		this.camera = camera;
		this.rays = rays;
		statusText = DEFAULT_NAME;
		userName = System.getProperty("user.name");
		// The world is assigned before addFields because addFields may call computeIntensityRange,
		// which reads the world bounds.
		this.world = world;
		fieldsBySymbol = new ConcurrentHashMap<String, CopyOnWriteArrayList<Field>>();
		addFields(fields);
		controllersByBody = new ConcurrentHashMap<SimphyBody, CopyOnWriteArrayList<AbstractBodyController>>();
		particleSystemsByBody = new ConcurrentHashMap<SimphyBody, BodyController>();
		tracersByBody = new ConcurrentHashMap<SimphyBody, ArrayList<Tracer>>();
		stepListener = new WorldStepListener(this);
		comBodies = new ArrayList<COMBody>();
		this.world.addListener(stepListener);

		if (camera.getCameraBody() != null)
			AppSettings.setSelectedBody(camera.getCameraBody());
		this.world.setCoefficientMixer(AppSettings.mixer);
	}

	/**
	 * Resets global AppSettings rather than fields of this object, and copies the world's current
	 * gravity into them.
	 */
	public void applyDefaults() {
		AppSettings.gravity = world.getGravity();

		AppSettings.showNormals = false;
		AppSettings.showRulers = false;
		AppSettings.showMinimap = true;
		AppSettings.setMinimumSpeed(0.1);
		AppSettings.setMaximumSpeed(0.2);
		AppSettings.setSpringStiffness(0.0001);
		AppSettings.setSpringDamping(0.0001);
		AppSettings.setShowMeasurements(false);
		AppSettings.themeIds = Gui.DEFAULT_THEME;
		// Eleven flags, all true, so every label category starts out visible.
		boolean[] s = {true,true,true,true,true,true,true,true,true,true,true};
		AppSettings.setLabelVisibility(s);
		AppSettings.setSimulating(true);
		AppSettings.setMixerModes(0, 1);

	}

	/**
	 * Scripts are started before running is set; stop reverses that order.
	 */
	public void start() {
		ScriptManager.begin();
		running = true;
	}

	public void stop() {
		running = false;
		ScriptManager.stop();
	}

	/**
	 * Adds s to the clock, unlike step, which overwrites it; tracers receive the current mouse
	 * position and widgets receive the increment s.
	 */
	public void advance(double s) {
		time += s;
		for (ArrayList<Tracer> list : getTracerLists())
			for (Tracer t : list)
				t.updateTracer(SimphyFrame.instance.cameraBody,
						SimphyFrame.instance.mousePosition);
		// Publishes the clock as the global widget variable "T".
		GuiManager.globalVariables.put("T", time);
		GuiManager.updateWidgets(s);
	}

	/**
	 * s is taken as the new absolute time, not as an increment.
	 */
	public void step(double s) {
		time = s;
		GuiManager.globalVariables.put("T", time);
		for (CopyOnWriteArrayList<AbstractBodyController> clist : getControllerLists()) {
			for (AbstractBodyController c : clist) {
				c.update();
			}
		}
		if (CircuitManager.isActive()) {
			CircuitManager.update(0.0);
		}
		ShapesManager.update();
		if (ScriptManager.isActive()) {
			ScriptManager.worldUpdatePerformed(time, 0.0);
		}

		for (ArrayList<Tracer> tlist : getTracerLists()) {
			for (Tracer t : tlist)
				t.updateTracer(SimphyFrame.instance.cameraBody, null);
		}
		// Widgets are updated with a zero increment because the time was set rather than advanced.
		GuiManager.updateWidgets(0);
	}

	public double getTime() {
		return time;
	}

	public WorldCamera getCamera() {
		return camera;
	}

	public List<SimphyRay> getRays() {
		return rays;
	}

	public ParticleWorld getWorld() {
		return world;
	}

	public WorldStepListener getStepListener() {
		return stepListener;
	}

	public ConcurrentHashMap<SimphyBody, ArrayList<Tracer>> getTracersByBody() {
		return tracersByBody;
	}

	public Collection<ArrayList<Tracer>> getTracerLists() {
		return tracersByBody.values();
	}

	public ArrayList<Tracer> getTracers(SimphyBody body) {
		return tracersByBody.get(body);
	}

	/**
	 * Creates the body's list on first use, then calls advance(0) so the new tracer is updated
	 * right away without moving the clock.
	 */
	public void addTracer(SimphyBody body, Tracer tracer) {
		if (body == null || tracer == null)
			return;
		if (tracersByBody.get(body) == null)
			tracersByBody.put(body, new ArrayList<Tracer>());
		tracersByBody.get(body).add(tracer);
		advance(0);
	}

	public void resetAllTracers() {
		for (ArrayList<Tracer> tcs : tracersByBody.values()) {
			for (Tracer t : tcs)
				t.reset();
		}
	}

	/**
	 * For a COMBody, each child's tracers are reset first, then the tracers registered on the
	 * group itself.
	 */
	public void resetTracers(SimphyBody body) {
		if (body == null)
			return;// cannot retrieve when body is null;
		if (body instanceof COMBody) {
			for (Body childBody : ((COMBody) body).getBodies())
				resetTracers((SimphyBody) childBody);
		}
		ArrayList<Tracer> list = tracersByBody.get(body);
		if (list != null)
			for (Tracer t : list)
				t.reset();
	}

	/**
	 * For a COMBody, only its children are processed and the method returns early; removing a
	 * child also drops any group entry that contains it, as the loop below does.
	 */
	public void removeTracers(SimphyBody body) {
		if (body == null)
			return;// cannot remove when body is null;
		if (body instanceof COMBody) {
			for (Body childBody : ((COMBody) body).getBodies())
				removeTracers((SimphyBody) childBody);
			return;
		}

		tracersByBody.remove(body);
		// if a child of this combody is being recorded, remove
		// the combody altogether from recording

		Iterator<Map.Entry<SimphyBody, ArrayList<Tracer>>> iterator = tracersByBody
				.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<SimphyBody, ArrayList<Tracer>> entry = iterator.next();
			if (entry.getKey() instanceof COMBody) {
				if (((COMBody) entry.getKey()).getBodies().contains(body)) {
					iterator.remove();
				}
			}
		}

	}

	public void clearTracers() {
		tracersByBody.clear();
	}

	/**
	 * Drops only the groups whose dynamicallyAdded flag is set, removing them through the iterator
	 * so the list is not modified mid-iteration.
	 */
	public void removeDynamicComBodies() {
		Iterator<COMBody> iterator = comBodies.iterator();
		while (iterator.hasNext()) {
			COMBody c = iterator.next();
			if (c.dynamicallyAdded) {
				iterator.remove();
			}
		}
	}

	public void clearComBodies() {
		comBodies.clear();
	}

	/**
	 * Returns the first group in list order that contains b, or null when none does.
	 */
	public COMBody findComBody(SimphyBody b) {
		for (COMBody c : comBodies) {
			if (c.containsBody(b))
				return c;
		}
		return null;
	}

	public void removeComBody(COMBody comBody) {
		comBodies.remove(comBody);
	}

	public void addComBody(COMBody comBody) {
		if (comBody == null)
			return;
		comBodies.add(comBody);
	}

	/** @return the comBodies */
	public ArrayList<COMBody> getComBodies() {
		return comBodies;
	}

	/** @param comBodies
	 *            the comBodies to set */
	public void setComBodies(ArrayList<COMBody> comBodies) {
		this.comBodies = comBodies;
	}

	public Collection<CopyOnWriteArrayList<AbstractBodyController>> getControllerLists() {
		return controllersByBody.values();
	}

	/**
	 * Looks the body up through the frame's current simulation rather than this instance and
	 * returns the first ValuePropertiesController found, or null.
	 */
	public ValuePropertiesController getValueController(SimphyBody body) {
		CopyOnWriteArrayList<AbstractBodyController> controllers = SimphyFrame.instance.simulation
				.getControllers(body);
		ValuePropertiesController vc = null;
		if (controllers != null) {
			for (AbstractBodyController c : controllers) {
				if (c instanceof ValuePropertiesController) {
					vc = (ValuePropertiesController) c;
					break;
				}
			}
		}
		return vc;
	}

	/**
	 * Same lookup as getValueController but for the first TogglePropertiesController.
	 */
	public TogglePropertiesController getToggleController(SimphyBody body) {
		CopyOnWriteArrayList<AbstractBodyController> controllers = SimphyFrame.instance.simulation
				.getControllers(body);
		TogglePropertiesController toggleController = null;
		if (controllers != null) {
			for (AbstractBodyController c : controllers) {
				if (c instanceof TogglePropertiesController) {
					toggleController = (TogglePropertiesController) c;
					break;
				}
			}
		}
		return toggleController;
	}

	public CopyOnWriteArrayList<AbstractBodyController> getControllers(
			SimphyBody body) {
		return controllersByBody.get(body);
	}

	/**
	 * Ignores nulls and duplicates, and always wakes and activates the body so the controller has
	 * an effect on the next steps.
	 */
	public void addController(SimphyBody body, AbstractBodyController controller) {
		if (body == null || controller == null)
			return;
		if (controllersByBody.get(body) == null)
			controllersByBody.put(body,
					new CopyOnWriteArrayList<AbstractBodyController>());
		if (!(controllersByBody.get(body).contains(controller)))
			controllersByBody.get(body).add(controller);
		body.setAsleep(false);
		body.setActive(true);
	}

	public void removeControllers(SimphyBody body) {
		controllersByBody.remove(body);
	}

	/**
	 * The controller's own body selects the list; nothing happens when that body has no list.
	 */
	public void removeController(AbstractBodyController controller) {
		if (controller == null || getControllers(controller.getBody()) == null)
			return;// cannot remove if body or controller null
		getControllers(controller.getBody()).remove(controller);
	}

	public void clearControllers() {
		controllersByBody.clear();
	}

	/**
	 * Flattens every symbol's list into a new list; changing the result does not change the stored
	 * lists.
	 */
	public ArrayList<Field> getAllFields() {
		ArrayList<Field> f = new ArrayList<Field>();
		for (CopyOnWriteArrayList<Field> accumulator : fieldsBySymbol.values())
			f.addAll(accumulator);
		return f;
	}

	public CopyOnWriteArrayList<Field> getElectricFields() {
		return fieldsBySymbol.get("E");
	}

	public CopyOnWriteArrayList<Field> getMagneticFields() {
		return fieldsBySymbol.get("B");
	}

	public CopyOnWriteArrayList<Field> getGravityFields() {
		return fieldsBySymbol.get("G");
	}

	/**
	 * Groups the field under its symbol and recomputes the scaling ranges only when auto-scale or
	 * auto-redraw is on.
	 */
	public void addField(Field f) {
		if (f == null)
			return;
		if (fieldsBySymbol.get(f.getSymbol()) == null)
			fieldsBySymbol.put(f.getSymbol(), new CopyOnWriteArrayList<Field>());
		fieldsBySymbol.get(f.getSymbol()).add(f);
		if (AppSettings.isAutoScale() || AppSettings.isAutoRedraw())
			computeIntensityRange();

	}

	/**
	 * Bulk form of addField that skips null entries and recomputes the ranges at most once, after
	 * all fields are added.
	 */
	public void addFields(ArrayList<Field> fields) {
		for (Field f : fields) {
			if (f == null)
				continue;
			if (fieldsBySymbol.get(f.getSymbol()) == null)
				fieldsBySymbol.put(f.getSymbol(),
						new CopyOnWriteArrayList<Field>());
			fieldsBySymbol.get(f.getSymbol()).add(f);
		}
		if (AppSettings.isAutoScale() || AppSettings.isAutoRedraw())
			computeIntensityRange();

	}

	public void removeField(Field f) {
		if (f == null)
			return;
		// Removing the last field leaves an empty list under its symbol, so the null checks below
		// only match symbols that were never added or were cleared.
		if (fieldsBySymbol.get(f.getSymbol()) != null)
			fieldsBySymbol.get(f.getSymbol()).remove(f);
		if (getElectricFields() == null)
			potentialRange = null;
		if (getMagneticFields() == null)
			potentialRange = null;
		if (AppSettings.isAutoScale() || AppSettings.isAutoRedraw())
			SimphyFrame.instance.simulation.computeIntensityRange();
	}

	/**
	 * Also discards both scaling ranges, since there are no fields left to scale.
	 */
	public void clearFields() {
		fieldsBySymbol.clear();
		potentialRange = null;
		intensityRange = null;
	}

	/**
	 * Sums the x components of all magnetic field intensities at wPos; a field with ConvexBounds
	 * counts only inside those bounds, and a field with any other bounds counts everywhere.
	 */
	public double sampleFieldX(Vector2 wPos) {
		if (getMagneticFields() == null)
			return 0;
		else if (getMagneticFields().isEmpty())
			return 0;
		double net = 0;
		Vector2 force = null;
		for (Field field : getMagneticFields()) {
			if (field.getBounds() != null
					&& field.getBounds() instanceof ConvexBounds) {
				if (!((ConvexBounds) field.getBounds()).getBounds().contains(
						wPos))
					continue;
			}
			force = field.getIntensityAtPoint(wPos);
			if (force != null)
				net += force.x;
		}
		return net;
	}

	/**
	 * Sums 9000 * q / r over charged bodies, for example charge 1 at distance 3 gives 3000; bodies
	 * exactly at wPos are skipped, and field objects are not included.
	 */
	public double getChargePotential(Vector2 wPos) {
		boolean sample = true;
		if (wPos == null)
			return 0;
		// forceAllVectors makes the charges count even when no electric field exists.
		if (SimphyFrame.forceAllVectors)
			sample = true;
		else if (getElectricFields() == null)
			sample = false;
		else if (getElectricFields().isEmpty())
			sample = false;
		if (sample) {
			double net = 0;
			double r;
			int bodyCount = world.getBodyCount();
			for (int i = 0; i < bodyCount; i++) {
				SimphyBody sb = (SimphyBody) world.getBody(i);
				if (sb == null)
					continue;
				if (sb.getCharge() == 0)
					continue;// uncharged bodies do not contribute to force
				r = sb.getWorldCenter().to(wPos).getMagnitude();
				// Coulomb's constant
				if (r != 0)
					net += 9000 * sb.getCharge() / r;
			}

			return net;
		}
		return 0;
	}

	/**
	 * Returns null for a null position or when sampling is off, otherwise the sum of body Coulomb
	 * forces (only when sample is true) and electric field intensities projected by
	 * AppSettings.projectToAxes.
	 */
	public Vector2 getElectricForce(Vector2 wPos, boolean sample) {
		boolean compute = true;
		if (wPos == null)
			return null;
		else if (SimphyFrame.forceAllVectors)
			compute = true;
		else if (getElectricFields() == null)
			compute = false;
		else if (getElectricFields().isEmpty())
			compute = false;
		if (compute) {

			Vector2 net = new Vector2();
			double r, mag;
			// Simple, direct solution from Coulombs Law
			// F = kQ1Q2/r^2
			if (sample) { // Sample bodies
				Vector2 dir;
				int bodyCount = world.getBodyCount();
				for (int i = 0; i < bodyCount; i++) {
					SimphyBody sb = (SimphyBody) world.getBody(i);
					if (sb == null)
						continue;
					if (sb.getCharge() == 0)
						continue;// uncharged bodies do not contribute to force
					dir = sb.getWorldCenter().to(wPos);
					// r holds the squared distance, so the magnitude below follows the inverse
					// square law.
					r = dir.getMagnitudeSquared();
					if (r <= Epsilon.E)
						continue;
					// Clamps the squared distance up to gridSize; with 0.2 and a charge of 1 at
					// squared distance 0.05, the magnitude becomes 9000 / 0.2 = 45000 instead of
					// 180000.
					if (r < gridSize) {
						r = gridSize;
					}
					// Coulomb's constant
					mag = 9000 * sb.getCharge() / r;
					// The unit vector points from the charge toward wPos, so a positive charge
					// pushes away.
					dir = dir.getNormalized().multiply(mag);
					net.add(dir);
				}
			}
			if (getElectricFields() == null)
				return net;
			Vector2 force = null;
			for (Field field : getElectricFields()) {
				if (field.getBounds() != null
						&& field.getBounds() instanceof ConvexBounds) {
					if (!((ConvexBounds) field.getBounds()).getBounds()
							.contains(wPos))
						continue;// not in field, ignore
				}
				force = field.getIntensityAtPoint(wPos);
				if (force != null)
					net.add(AppSettings.projectToAxes(force));
			}
			return net;
		}
		return null;
	}

	public Vector2 potentialRange = null;
	public Vector2 intensityRange = null;
	public ArrayList<Brush> brushes = new ArrayList<Brush>();
	public ArrayList<FontResource> fonts = new ArrayList<FontResource>();
	public ParticleSystemDef particleSystemDef = null;
	public ArrayList<ParticleEmitterDef> emitterDefs = new ArrayList<ParticleEmitterDef>();
	public String statusText = "";
	public String label = null;
	public String userName;
	public HashMap<String, String> properties = new HashMap<String, String>();
	public HashMap<String, String> variables = new HashMap<String, String>();
	public ArrayList<Object> objects = new ArrayList<Object>();
	public ArrayList<Shape2D> shapes = new ArrayList<Shape2D>();
	public int speedFactor = 1;
	public String fileName = null;
	public String description;
	public String sourceName = null;
	public String infoText;
	public String category;
	public String subtitle;
	public String theme;
	public ArrayList<Variable> labs;

	/**
	 * Sets both ranges directly, without sampling.
	 */
	public void setIntensityRange(Vector2 pRange, Vector2 iRange) {
		potentialRange = pRange;
		intensityRange = iRange;
	}

	/**
	 * Each range stores the smallest nonzero magnitude in x and the largest in y; they start at
	 * (infinity, 0) and stay there if nothing nonzero is sampled or the world bounds are not
	 * ConvexBounds.
	 */
	public void computeIntensityRange() {
		potentialRange = new Vector2(Double.POSITIVE_INFINITY, 0);
		intensityRange = new Vector2(Double.POSITIVE_INFINITY, 0);
		double s = AppSettings.getSleepThreshold();
		// Doubles the sample spacing from the sleep threshold until it reaches 10 *
		// PIXEL_SCALE_FACTOR / scaleFactor; for example 0.01 with a limit of 0.1 goes 0.02, 0.04,
		// 0.08, 0.16.
		while (s < 10.0f * RenderUtilities.PIXEL_SCALE_FACTOR
				/ RenderUtilities.scaleFactor) {
			s += s;
		}
		// sample the visible area of the world
		if (!(world.getBounds() instanceof ConvexBounds))
			return;
		AABB aabb = ((ConvexBounds) world.getBounds()).getBounds()
				.createAABB();
		Vector2 min = new Vector2(aabb.getMinX(), aabb.getMinY());
		Vector2 max = new Vector2(aabb.getMaxX(), aabb.getMaxY());
		Vector2 v1 = SimphyFrame.instance.screenToWorld(new Vector2(0, 0));
		Vector2 v2 = SimphyFrame.instance
				.screenToWorld(new Vector2(
						SimphyFrame.instance.glCanvas.getWidth(), 0));
		Vector2 v3 = SimphyFrame.instance
				.screenToWorld(new Vector2(0,
						SimphyFrame.instance.glCanvas.getHeight()));
		Vector2 v4 = SimphyFrame.instance.screenToWorld(new Vector2(
				SimphyFrame.instance.glCanvas.getWidth(),
				SimphyFrame.instance.glCanvas.getHeight()));
		// All four screen corners are mapped to world space, and their bounding box replaces the
		// world bounds as the sampling area.
		min.x = Math.min(Math.min(v1.x, v2.x), Math.min(v3.x, v4.x));
		min.y = Math.min(Math.min(v1.y, v2.y), Math.min(v3.y, v4.y));
		max.x = Math.max(Math.max(v1.x, v2.x), Math.max(v3.x, v4.x));
		max.y = Math.max(Math.max(v1.y, v2.y), Math.max(v3.y, v4.y));
		Vector2 sample = new Vector2();
		Vector2 force = new Vector2();
		for (double sx = min.x; sx < max.x; sx += s) {
			for (double sy = min.y; sy < max.y; sy += s) {
				sample.set(sx, sy);
				// Magnetic values use the absolute x component, so opposite directions count as
				// the same intensity.
				double v = Math.abs(sampleFieldX(sample));
				if (v != 0) {
					if (intensityRange.x > v)
						intensityRange.x = v;
					if (intensityRange.y < v)
						intensityRange.y = v;
				}
				// Whether body charges are included depends on the redraw-on-change setting.
				force = getElectricForce(sample, AppSettings.isRedrawOnChange());
				if (force != null && !force.isZero()) {
					double pot = force.getMagnitude();
					if (potentialRange.x > pot)
						potentialRange.x = pot;
					if (potentialRange.y < pot)
						potentialRange.y = pot;
				}

			}
		}

	}

	public Collection<BodyController> getParticleSystems() {
		return particleSystemsByBody.values();
	}

	/**
	 * Returns null for a body no longer in the world, even if a controller is still mapped to it.
	 */
	public BodyController getParticleSystem(SimphyBody body) {
		if (body == null)
			return null;
		if (!world.containsBody(body))
			return null;
		return particleSystemsByBody.get(body);
	}

	/**
	 * Binds the controller to the body before storing it, and replaces any controller the body
	 * already had.
	 */
	public void setParticleSystem(SimphyBody body, BodyController controller) {
		if (body == null || controller == null)
			return;// Can't add particlesystem to a body if the body or
					// controller is null
		controller.setBody(body);
		particleSystemsByBody.put(body, controller);
	}

	public void removeParticleSystem(SimphyBody body) {
		particleSystemsByBody.remove(body);
	}

	public void clearParticleSystems() {
		particleSystemsByBody.clear();
	}

	public Color getFillColor(){
		return fillColor;
	}
	
	public void setFillColor(Color color){
		fillColor = color;
	}
	
	public Color getOverlayColor(){
		return overlayColor;
	}
	
	public void setOverlayColor(Color color){
		overlayColor = color;
	}
	
	public Brush getBrush(){
		return brush;
	}
	public void setBrush(Brush b){
		brush = b;
	}
	private boolean running = false;

	public boolean isRunning() {
		return running;
	}

	public void setRunning(boolean running) {
		this.running = running;
	}

	public double zoom = 1.0;
	private double time = 0.0;
	public double timeStep = 0.0;
	public String pendingName = null;
	/**
	 * Orders bodies by ascending zOrder, using the difference of the two values.
	 */
	public static Comparator<SimphyBody> zOrderComparator = new Comparator() {
		public int compareBodies(SimphyBody b1, SimphyBody b2) {
			return b1.getzOrder() - b2.getzOrder();
		}

		@Override
		public int compare(Object arg0, Object arg1) {

			return compareBodies((SimphyBody) arg0, (SimphyBody) arg1);
		}
	};

	/**
	 * Makes the body's name unique against every other world body, ignoring case, by adding a
	 * counter to the original name; blank names become "body" first.
	 */
	public void uniquifyBodyName(SimphyBody body) {
		if (world == null)
			return;
		if (body == null)
			return;
		if (body.getName() == null || body.getName().trim().equalsIgnoreCase(""))
			body.setName("body");// just so so there is no null body name..
		String bodyname = body.getName();
		boolean unique = false;
		int i = 0;
		int count = 0;
		int bodyCount = world.getBodyCount();
		// With an empty world the name is kept as is, apart from the blank-name default set above.
		if (bodyCount == 0)
			return;
		// After each clash the scan starts over; for example, "ball" against existing "ball" and
		// "ball1" becomes "ball1", clashes again, and ends as "ball2".
		while (!unique) {
			unique = true;
			for (i = 0; i < bodyCount; i++) {
				if (world.getBody(i) == body)
					continue;// don't compare with itself..
				if (bodyname.equalsIgnoreCase(((SimphyBody) world.getBody(i))
						.getName())) {
					unique = false;
					count++;
					bodyname = body.getName() + count;
					// following this change, the loop has to execute again...
					// to ensure that the name is actually unique
					break;// get out of for loop
				}
			}
		}
		body.setName(bodyname);
	}

	protected double gridSize = 0.2;

	/**
	 * Joint version of uniquifyBodyName: names are trimmed before comparison, joints without a
	 * name are skipped, and blank names become "joint".
	 */
	public void uniquifyJointName(Joint j) {
		if (world == null)
			return;
		if (j == null)
			return;
		if (j.getName() == null || j.getName().trim().equalsIgnoreCase(""))
			j.setName("joint");// just so so there is no null joint name..
		String jointname = j.getName().trim();
		boolean unique = false;
		int i = 0;
		int count = 0;
		int jointCount = world.getJointCount();
		if (jointCount == 0)
			unique = true;
		while (!unique) {
			unique = true;
			for (i = 0; i < jointCount; i++) {
				if (world.getJoint(i).getName() == null)
					continue;// just in case
				if (jointname.equalsIgnoreCase(world.getJoint(i).getName()
						.trim())) {
					unique = false;
					count++;
					jointname = j.getName().trim() + count;
					// following this change, the loop has to execute again...
					// to ensure that the name is actually unique
					break;// get out of for loop
				}
			}
		}
		j.setName(jointname.trim());
	}

}
