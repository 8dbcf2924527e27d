/*
 * Builds an XML text of a whole simulation, or of a chosen set of bodies and joints, by appending
 * to one StringBuilder owned by a short-lived instance. Each static serialize method creates an
 * instance, opens the Simulation root and calls the private writers, which nest through the
 * low-level helpers attr, element, cdata, vector, rgba and color. For a whole simulation the root
 * holds preferences, engine settings, gravity, camera, colors and resources, then bodies, joints,
 * groups, rays, fields, world bounds, controllers, tracers, particles and the window managers'
 * state. Null values are mostly left out, and several writers skip items that have no body to
 * attach to.
 */
package org.dornenor.simphy.xml;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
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
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Link;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Parabola;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Ring;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Slice;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Triangle;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleEmitterDef;
import org.dyn4j.particle.ParticleSystemDef;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.PropertyController;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.ParentShapeArray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.lab.LabTable;
import org.dornenor.simphy.lab.Variable;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.audio.impl.SoundManager;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.TextUtils;

/**
 * Writes a simulation in the format {@link SimulationParser} reads, so a written document opens
 * again to the same world. The parser keeps some values from element to element (the last
 * Translation, LocalCenter, Width and Height, bounds and joint properties), so every element
 * written here carries all the values its parser branch uses, in the order that branch needs.
 * Angles of settings, joint limits and body rotations are written in degrees.
 */
public class SimulationSerializer {

	/** Set while a simulation is being saved to a file. */
	public static boolean serializing = false;

	/**
	 * Written before the root element by both serialize methods; the result is a Java string, so
	 * the declared UTF-8 applies once the caller encodes it that way.
	 */
	private static final String HEADER = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
	/** Declares the prefix of the xsi:type attributes. */
	private static final String XSI = " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"";

	/**
	 * Each instance writes exactly one document into this builder; instances come only from the
	 * static serialize methods and are never reused.
	 */
	private final StringBuilder sb = new StringBuilder();

	private SimulationSerializer() {
	}

	/**
	 * @return the whole simulation as one XML document
	 */
	public static String serialize(WorldSimulation simulation) {
		// A fresh instance per call starts with an empty builder, so repeated calls never mix
		// their output.
		SimulationSerializer s = new SimulationSerializer();
		s.writeSimulation(simulation);
		return s.sb.toString();
	}

	/**
	 * @return a document holding only the given bodies and joints (used for copy and paste)
	 */
	public static String serialize(List<? extends Body> bodies, List<Joint> joints) {
		SimulationSerializer s = new SimulationSerializer();
		// Unlike writeSimulation, this root carries only the version; no preferences, settings,
		// camera, resources or other simulation-wide elements follow.
		s.sb.append(HEADER).append("<Simulation").append(XSI).append(" version=\"").append(escape(Version.getVersion())).append("\">");
		// Composites are collected here so their Group elements can go after the joints, once
		// every body they list is already in the document.
		List<COMBody> groups = new ArrayList<COMBody>();
		for (Body b : bodies) {
			// A null entry in bodies is passed over; any other non-composite entry is cast to
			// SimphyBody, so the list must hold only such bodies.
			if (b instanceof COMBody) {
				// a composite is written as its bodies and a group of them
				groups.add((COMBody) b);
				for (SimphyBody member : ((COMBody) b).getBodies())
					s.writeBody(member);
			} else if (b != null) {
				s.writeBody((SimphyBody) b);
			}
		}
		// joints may be null, in which case only bodies and groups are written.
		if (joints != null) {
			for (Joint j : joints) {
				s.writeJoint(j);
			}
		}
		for (COMBody c : groups) {
			s.element("Group", bodyIds(c));
		}
		s.sb.append("</Simulation>");
		return s.sb.toString();
	}

	/**
	 * Appends the whole simulation in a fixed order; the class comment explains why that order
	 * matters. Title and author pass through TextUtils.escapeEntities and then through attr's own
	 * escape.
	 */
	private void writeSimulation(WorldSimulation sim) {
		World world = sim.getWorld();
		sb.append(HEADER).append("<Simulation").append(XSI);
		attr("version", Version.getVersion());
		attr("title", TextUtils.escapeEntities(sim.statusText));
		attr("author", TextUtils.escapeEntities(sim.userName));
		// Each attribute name is paired with the field shown, whatever the name may suggest; attr
		// leaves out any attribute whose value is null.
		attr("access", sim.speedFactor);
		attr("price", sim.timeStep);
		attr("speed", sim.zoom);
		attr("categories", sim.pendingName);
		attr("descr", sim.infoText);
		sb.append(">");

		writePreferences(world);
		writeSettings(world.getSettings());
		vector("Gravity", world.getGravity());
		writeCamera(sim.getCamera());
		color("BackColor", sim.getFillColor());
		color("ForeColor", sim.getOverlayColor());
		// the resources are named before the bodies and the world that use them
		if (SimphyFrame.instance != null) writeResources();
		// WorldBrush follows the resources, so the brush name it gives can refer to an Animation
		// just written; it is left out when the world has no named brush.
		writeBrush("WorldBrush", sim.getBrush());

		// Every world body is cast to SimphyBody, so the world must hold only such bodies.
		for (Body b : world.getBodies()) {
			writeBody((SimphyBody) b);
		}
		// Joints follow all bodies, so the BodyId1 and BodyId2 each joint names refer to bodies
		// already in the document.
		for (Joint j : world.getJoints()) {
			writeJoint(j);
		}
		for (COMBody c : sim.getComBodies()) {
			element("Group", bodyIds(c));
		}
		for (SimphyRay r : sim.getRays()) {
			writeRay(r);
		}
		// Fields without bounds go first: the parser gives each field the last bounds read, which
		// is still none before the first bounded field and the world bounds.
		List<Field> fields = sim.getAllFields();
		// A field counts as unbounded when its bounds are null or of a kind getShapeOf cannot turn
		// into a shape; the two loops test exactly opposite conditions, so each field is written
		// once.
		for (Field f : fields) {
			if (f.getBounds() == null || getShapeOf(f.getBounds()) == null) writeField(f);
		}
		for (Field f : fields) {
			if (f.getBounds() != null && getShapeOf(f.getBounds()) != null) writeField(f);
		}
		// Written after every field, so by the rule above no field picks up the world bounds.
		writeBounds(world.getBounds());

		WorldCamera camera = sim.getCamera();
		// Bodies are referenced by id; the camera body is written only when set, and the selected
		// axis body only when it belongs to this world.
		if (camera.getCameraBody() != null) element("CameraBodyID", camera.getCameraBody().getId().toString());
		SimphyBody axisBody = AppSettings.getSelectedBody();
		if (axisBody != null && world.containsBody(axisBody)) element("AxisBodyID", axisBody.getId().toString());

		// Controllers live in several lists; all of them are flattened into one run of
		// BodyController elements, and writeController drops any that has no body.
		for (CopyOnWriteArrayList<AbstractBodyController> list : sim.getControllerLists()) {
			for (AbstractBodyController c : list) {
				writeController(c);
			}
		}
		// Each BodyController here is written as a KeyController element.
		for (BodyController k : sim.getParticleSystems()) {
			writeKeyController(k);
		}
		for (ArrayList<Tracer> list : sim.getTracerLists()) {
			for (Tracer t : list) {
				writeTracer(t);
			}
		}
		// writeParticles iterates sim.emitterDefs directly, so it must not be null even when
		// particleSystemDef is.
		writeParticles(sim.particleSystemDef, sim.emitterDefs);
		// Geometry, script, widgets, circuit and lab table are kept by the main window's managers.
		if (SimphyFrame.instance != null) writeWindowState(sim);
		sb.append("</Simulation>");
	}

	/**
	 * Textures, the brushes drawn from them, fonts, sound and other files. The archive holds the
	 * files under these names, next to the document.
	 */
	private void writeResources() {
		// Maps each written texture to the key it was stored under, so the brushes below can name
		// their texture by that key.
		Map<TextureResource, String> textureNames = new HashMap<TextureResource, String>();
		for (Map.Entry<String, TextureResource> e : TextureManager.getTexMap().entrySet()) {
			TextureResource t = e.getValue();
			File f = t.getResourceFile();
			// internal textures are not stored
			if (f == null || f.getPath().startsWith("/org/dornenor/")) continue;
			textureNames.put(t, e.getKey());
			sb.append("<Texture");
			attr("name", e.getKey());
			attr("width", t.getWidth());
			attr("height", t.getHeight());
			// Only the U wrap mode and the min filter are saved, as enum names; either one is left
			// out when null.
			if (t.getUWrap() != null) attr("wrap", t.getUWrap().name());
			if (t.getMinFilter() != null) attr("filter", t.getMinFilter().name());
			sb.append("/>");
		}
		for (Brush b : BrushRegistry.getBrushes()) {
			TextureRegion r = b.getCurrentRegion();
			// A brush is written only when its current region's texture was written above and the
			// brush has a name; with no current region, r is null and the brush is skipped.
			String texture = r == null ? null : textureNames.get(r.getTexture());
			if (texture == null || b.getName() == null) continue;
			sb.append("<Animation");
			attr("name", b.getName());
			attr("texture", texture);
			attr("params", join(b.getParams()));
			sb.append(">");
			// Each region's u, v, u2 and v2 fields are written under the attribute names u1, v1,
			// u2 and v2.
			if (b.getRegions() != null) {
				for (TextureRegion region : b.getRegions()) {
					sb.append("<TextureRegion u1=\"").append(region.u).append("\" v1=\"").append(region.v)
							.append("\" u2=\"").append(region.u2).append("\" v2=\"").append(region.v2).append("\"/>");
				}
			}
			sb.append("</Animation>");
		}
		for (FontResource f : FontRegistry.getFontList()) {
			// Each font supplies its own XML through toXML, which is appended as given with no
			// escaping here.
			sb.append(f.toXML());
		}
		for (Map.Entry<String, FileResource> e : FilesManager.getFileMap().entrySet()) {
			File f = e.getValue().getResourceFile();
			if (f == null) continue;
			sb.append("<File");
			attr("name", e.getKey());
			// Only the file's name is written, not its path, matching the archive layout described
			// above.
			attr("filePath", f.getName());
			sb.append("/>");
		}
		// Sounds are listed only once SoundManager is initialised, and sounds without a file are
		// skipped.
		if (SoundManager.isInitialised()) {
			for (Audio a : SoundManager.getAllSounds()) {
				if (a.getFile() == null) continue;
				sb.append("<Sound");
				attr("name", a.getName());
				attr("soundPath", a.getFile().getName());
				sb.append("/>");
			}
		}
	}

	/**
	 * Appends the geometry shapes, script, widget layout, circuit, geometry settings and lab
	 * table, each read from its static manager; only the lab fallback reads from sim.
	 */
	private void writeWindowState(WorldSimulation sim) {
		writeShapes(ShapesManager.getAllShapes());
		String script = ScriptManager.getScript();
		// The script, widget XML and circuit are written only when there is something to save;
		// GeometrySettings is always attempted, and cdata drops it only when it is null.
		if (script != null && !script.isEmpty()) cdata("Script", script);
		if (GuiManager.widgetCount() > 0) cdata("GuiXML", GuiManager.serialize(null));
		if (CircuitManager.isActive()) cdata("Circuit", CircuitManager.serialize());
		cdata("GeometrySettings", ShapesManager.getSettings());
		// the open lab table holds the data once a loaded simulation has been shown
		if (LabTable.isTableShowing()) {
			// exportSettings supplies the string written as the LabTable chartSettings attribute;
			// sim.theme fills the same role in the other branch.
			LabTable table = LabTable.getInstance();
			writeLab(table.getModel().getColumns(), table.exportSettings());
		} else if (sim.labs != null && !sim.labs.isEmpty()) {
			writeLab(sim.labs, sim.theme);
		}
	}

	/**
	 * Writes the display settings and the engine choices; the parser skips them while pasting
	 * and applies them again after the closing Preferences element.
	 */
	private void writePreferences(World world) {
		// Element names are paired with the AppSettings values shown, and a name need not describe
		// its value, so change a pairing only together with the code that reads it.
		sb.append("<Preferences>");
		if (world.getUserData() != null) element("Name", world.getUserData().toString());
		// Engine components are saved by simple class name only, with no package and none of their
		// own settings.
		element("BroadphaseDetector", world.getBroadphaseDetector().getClass().getSimpleName());
		element("NarrowphaseDetector", world.getNarrowphaseDetector().getClass().getSimpleName());
		element("ManifoldSolver", world.getManifoldSolver().getClass().getSimpleName());
		element("TimeOfImpactDetector", world.getTimeOfImpactDetector().getClass().getSimpleName());
		// rgba keeps the alpha channel, unlike color.
		rgba("randomFillColor", AppSettings.getVelocityColor());
		rgba("randomDrawColor", AppSettings.getForceColor());
		rgba("gridcolor", AppSettings.getGridColor());
		rgba("ElectricFieldLinesColor", AppSettings.getHoverColor());
		rgba("MagneticFieldLinesColor", AppSettings.getPressedColor());
		vector("axisOrigin", AppSettings.selectionCenter);
		element("drawElectricFieldLinesForCharge", AppSettings.isRedrawOnChange());
		element("drawElectricFieldLines", AppSettings.isAutoScale());
		element("drawMagneticFieldLines", AppSettings.isAutoRedraw());
		element("drawgrid", AppSettings.isShowHud());
		element("customAxis", AppSettings.hasSelection());
		element("axisAngle", AppSettings.selectionAngle);
		element("trigAxis", AppSettings.trigAxis);
		element("showAxis", AppSettings.showPoints);
		element("axisFlipped", AppSettings.selectionFlipped);
		element("allowAxisRotation", AppSettings.showNormals);
		element("allowCameraRotation", AppSettings.showRulers);
		element("allowCameraAtCOMonly", AppSettings.showMinimap);
		// Array preferences go out as comma lists; join puts no separator before the first value,
		// so modes 0, 2, 1 become "0,2,1".
		element("coeffMixer", join(AppSettings.getMixerModes()));
		element("fontName", AppSettings.fontName);
		element("fontSize", AppSettings.fontSize);
		element("fontStyle", AppSettings.fontStyle);
		element("fontName_gui", AppSettings.labelFontName);
		element("fontSize_gui", AppSettings.labelFontSize);
		element("fontStyle_gui", AppSettings.labelFontStyle);
		element("gridSize", AppSettings.getSleepThreshold());
		element("drawruler", AppSettings.isShowLegend());
		element("drawbounds", AppSettings.isDrawBounds());
		element("draworigin", AppSettings.isShowAngles());
		element("gravityRendered", AppSettings.isShowDebugInfo());
		element("drawbodycenter", AppSettings.isShowAxisLabels());
		element("ImpulseScale", AppSettings.getMinimumSpeed());
		element("VelocityScale", AppSettings.getMaximumSpeed());
		element("MinDisplayForce", AppSettings.getSpringStiffness());
		element("MinDisplayVelocity", AppSettings.getSpringDamping());
		element("FBDForceNames", String.join(",", AppSettings.getLabels()));
		// Colors are separated by ';' and their components by ','; two colors whose arrays are
		// [1,0,0] and [0,0,1] give "1.0,0.0,0.0;0.0,0.0,1.0".
		StringBuilder colors = new StringBuilder();
		for (Color c : AppSettings.getBodyColors()) {
			colors.append(colors.length() == 0 ? "" : ";").append(join(c.toFloatArray()));
		}
		element("FBDForceColors", colors.toString());
		element("ThemeColors", join(AppSettings.themeIds));
		element("FBDForceStates", join(AppSettings.getLabelVisibility()));
		// Six flags in this fixed order make up ForceDisplaySettings and four make up
		// VelocityDisplaySettings; a value's position in the list is all that ties it to its flag.
		element("ForceDisplaySettings", join(new boolean[] { AppSettings.showToolbar, AppSettings.showStatusBar,
				AppSettings.showInspector, AppSettings.showTimeline, AppSettings.logEvents, AppSettings.recordHistory }));
		element("VelocityDisplaySettings", join(new boolean[] { AppSettings.exportOnExit, AppSettings.confirmExit,
				AppSettings.autoSave, AppSettings.invertAxes }));
		element("simulationLocked", AppSettings.isHeadless());
		element("drawvelocities", AppSettings.isShowShadows());
		element("Precision", AppSettings.getPrecision());
		element("drawvalues", AppSettings.isAutoFit());
		element("randomcolor", AppSettings.isSimulating());
		element("windowHeight", AppSettings.windowHeight);
		element("windowWidth", AppSettings.windowWidth);
		sb.append("</Preferences>");
	}

	/**
	 * Angles in the engine settings are converted from radians to degrees; a maximum rotation of
	 * Math.PI/2 is written as 90.0.
	 */
	private void writeSettings(Settings s) {
		sb.append("<Settings>");
		// StepFrequency holds the reciprocal of getStepFrequency, so a value of 0.0125 is written
		// as 80.0.
		element("StepFrequency", 1.0 / s.getStepFrequency());
		element("MaximumTranslation", s.getMaximumTranslation());
		element("MaximumRotation", Math.toDegrees(s.getMaximumRotation()));
		element("ContinuousCollisionDetectionMode", s.getContinuousDetectionMode().toString());
		element("AutoSleep", s.isAutoSleepingEnabled());
		element("SleepTime", s.getSleepTime());
		element("SleepLinearVelocity", s.getSleepLinearVelocity());
		element("SleepAngularVelocity", Math.toDegrees(s.getSleepAngularVelocity()));
		element("VelocitySolverIterations", s.getVelocityConstraintSolverIterations());
		element("PositionSolverIterations", s.getPositionConstraintSolverIterations());
		element("WarmStartDistance", s.getWarmStartDistance());
		element("RestitutionVelocity", s.getRestitutionVelocity());
		element("LinearTolerance", s.getLinearTolerance());
		element("AngularTolerance", Math.toDegrees(s.getAngularTolerance()));
		element("MaximumLinearCorrection", s.getMaximumLinearCorrection());
		element("MaximumAngularCorrection", Math.toDegrees(s.getMaximumAngularCorrection()));
		element("Baumgarte", s.getBaumgarte());
		sb.append("</Settings>");
	}

	private void writeCamera(WorldCamera camera) {
		sb.append("<Camera>");
		element("Scale", camera.getScale());
		vector("Translation", camera.getOffset());
		sb.append("</Camera>");
	}

	/**
	 * Writes one body in a fixed order: colors, fixtures, transform, mass, scalar properties, text
	 * and brush, then for planes their centre and normal. The Id attribute is what joints, groups,
	 * controllers, tracers and emitters refer to.
	 */
	private void writeBody(SimphyBody body) {
		boolean plane = body instanceof PlaneBody;
		String tag = plane ? "PlaneBody" : "Body";
		sb.append("<").append(tag);
		attr("Id", body.getId().toString());
		attr("Name", body.getName());
		// Plane bodies carry no strokeWidth or drawPattern attributes.
		if (!plane) {
			attr("strokeWidth", body.getStrokeWidth());
			if (body.getDrawPattern() != null) attr("drawPattern", body.getDrawPattern().name());
		}
		sb.append(">");
		color("OutlineColor", body.getOutlineColor());
		color("FillColor", body.getFillColor());
		for (BodyFixture f : body.getFixtures()) {
			writeFixture(f);
		}
		Transform t = body.getTransform();
		sb.append("<Transform>");
		vector("Translation", t.getTranslation());
		// Rotation is written in degrees, so an angle of Math.PI becomes 180.0.
		element("Rotation", Math.toDegrees(t.getRotationAngle()));
		sb.append("</Transform>");
		// after the fixtures, so the mass read is not replaced by one computed from them
		Mass m = body.getMassData();
		sb.append("<Mass>");
		vector("LocalCenter", m.getCenter());
		element("Type", m.getType().toString());
		element("Mass", m.getMass());
		element("Inertia", m.getInertia());
		element("Explicit", body.isMassExplicit());
		sb.append("</Mass>");
		vector("Velocity", body.getLinearVelocity());
		// AngularVelocity is converted to degrees like Rotation; the linear Velocity above is
		// written as is.
		element("AngularVelocity", Math.toDegrees(body.getAngularVelocity()));
		element("AutoSleep", body.isAutoSleepingEnabled());
		element("Asleep", body.isAsleep());
		element("Active", body.isActive());
		element("Bullet", body.isBullet());
		element("DynamicallAddedBody", body.isDynamicallyAdded());
		element("LinearDamping", body.getLinearDamping());
		element("AngularDamping", body.getAngularDamping());
		element("GravityScale", body.getGravityScale());
		element("Opacity", body.getOpacity());
		element("ZOrder", body.getzOrder());
		element("scaleX", body.scaleX);
		element("scaleY", body.scaleY);
		element("Charge", body.getCharge());
		element("AttractionG", body.getAttractionG());
		element("Immortal", body.isImmortal());
		element("Killer", body.isKiller());
		element("Refraction", body.getRefractiveIndex());
		element("Reflection", body.getReflectionCoeff());
		element("FbdDrawn", body.isFbdDrawn());
		element("Renderable", body.isVisible());
		element("BorderDrawn", body.isBorderDrawn());
		element("renderFilled", body.isFilled());
		element("Touchable", body.isTouchable());
		// Body text is written only when non-empty; it is entity-escaped and then wrapped in
		// CDATA.
		if (body.getText() != null && !body.getText().isEmpty())
			cdata("BodyText", TextUtils.escapeEntities(body.getText()));
		writeBrush("Brush", body.getBrush());
		if (plane) {
			// last, as the plane is set from the last LocalCenter read
			PlaneBody p = (PlaneBody) body;
			vector("LocalCenter", p.getWorldCenter());
			vector("PlaneBodyNormal", p.getNormal());
		}
		sb.append("</").append(tag).append(">");
	}

	private void writeFixture(BodyFixture f) {
		// A fixture whose shape writeShape cannot describe is dropped whole, filter and material
		// included, so the body is written with fewer Fixture elements than it has fixtures.
		if (!writable(f.getShape())) return;
		sb.append("<Fixture");
		// The fixture's user data, if any, becomes its Name through toString.
		if (f.getUserData() != null) attr("Name", f.getUserData().toString());
		sb.append(">");
		writeShape(f.getShape());
		Filter filter = f.getFilter();
		// Only a CategoryFilter is written; a fixture with any other filter gets no Filter
		// element.
		if (filter instanceof CategoryFilter) {
			CategoryFilter cf = (CategoryFilter) filter;
			sb.append("<Filter xsi:type=\"CategoryFilter\">");
			// The parser reads the groups as ints; a mask with all bits set becomes -1, which is
			// all bits again when widened.
			sb.append("<PartOfGroups><All Value=\"").append((int) cf.getCategory()).append("\"/></PartOfGroups>");
			sb.append("<CollideWithGroups><All Value=\"").append((int) cf.getMask()).append("\"/></CollideWithGroups>");
			sb.append("</Filter>");
		}
		// Material values come after the shape and the filter, in this fixed order.
		element("Sensor", f.isSensor());
		element("Sticky", f.isSticky());
		element("Density", f.getDensity());
		element("Friction", f.getFriction());
		element("Restitution", f.getRestitution());
		sb.append("</Fixture>");
	}

	/**
	 * Lists the shape kinds writeShape can describe; subtypes of these, such as Rectangle and
	 * Triangle under Polygon, pass as well.
	 */
	private static boolean writable(Convex shape) {
		return shape instanceof Circle || shape instanceof Polygon || shape instanceof Segment
				|| shape instanceof Ellipse || shape instanceof Capsule || shape instanceof Slice
				|| shape instanceof Parabola;
	}

	/** Writes a Shape element; curved shapes are rebuilt around the origin, turned and moved. */
	private void writeShape(Convex shape) {
		String type;
		// Narrower types are tested before the wider ones they may extend, so a Rectangle is named
		// Rectangle, not Polygon. Called from writeFixture, which first checks writable, only a
		// Parabola can reach the last branch.
		if (shape instanceof Ring) type = "Ring";
		else if (shape instanceof Circle) type = "Circle";
		else if (shape instanceof Rectangle) type = "Rectangle";
		else if (shape instanceof Triangle) type = "Triangle";
		else if (shape instanceof Polygon) type = "Polygon";
		else if (shape instanceof Link) type = "Link";
		else if (shape instanceof Segment) type = "Segment";
		else if (shape instanceof Ellipse) type = "Ellipse";
		else if (shape instanceof Capsule) type = "Capsule";
		else if (shape instanceof Slice) type = "Slice";
		else type = "Parabola";
		sb.append("<Shape xsi:type=\"").append(type).append("\">");
		if (shape instanceof Circle) {
			element("Radius", ((Circle) shape).getRadius());
		} else if (shape instanceof Rectangle) {
			Rectangle r = (Rectangle) shape;
			element("Width", r.getWidth());
			element("Height", r.getHeight());
			element("LocalRotation", Math.toDegrees(r.getRotationAngle()));
		} else if (shape instanceof Polygon) {
			for (Vector2 v : ((Polygon) shape).getVertices())
				vector("Vertex", v);
		} else if (shape instanceof Segment) {
			for (Vector2 v : ((Segment) shape).getVertices())
				vector("Vertex", v);
		} else if (shape instanceof Ellipse) {
			Ellipse e = (Ellipse) shape;
			element("Width", e.getWidth());
			element("Height", e.getHeight());
			element("LocalRotation", Math.toDegrees(e.getRotationAngle()));
		} else if (shape instanceof Capsule) {
			Capsule c = (Capsule) shape;
			// A capsule is stored as its full length and twice its cap radius: length 3 and cap
			// radius 0.5 give Width 3.0 and Height 1.0.
			element("Width", c.getLength());
			element("Height", 2 * c.getCapRadius());
			element("LocalRotation", Math.toDegrees(c.getRotationAngle()));
		} else if (shape instanceof Slice) {
			Slice s = (Slice) shape;
			element("Radius", s.getSliceRadius());
			// Theta is written as returned, without the degree conversion applied to
			// LocalRotation.
			element("Theta", s.getTheta());
			element("LocalRotation", Math.toDegrees(s.getRotationAngle()));
		} else if (shape instanceof Parabola) {
			Parabola p = (Parabola) shape;
			element("Width", p.getWidth());
			element("Height", p.getHeight());
			element("LocalRotation", Math.toDegrees(p.getRotation()));
		}
		// LocalCenter closes every kind of shape, coming after the size and turn that the rebuild
		// described above uses before the move.
		vector("LocalCenter", shape.getCenter());
		sb.append("</Shape>");
	}

	/**
	 * The xsi:type is the joint's simple class name, so a subclass is written under its own name
	 * while its data comes from the first instanceof branch it matches.
	 */
	private void writeJoint(Joint j) {
		String type = j.getClass().getSimpleName();
		sb.append("<Joint");
		attr("xsi:type", type);
		attr("Name", j.getName());
		attr("Id", j.getId().toString());
		sb.append(">");
		// Bodies are referenced by id, which must match the Id attribute written by writeBody.
		element("BodyId1", j.getBody1().getId().toString());
		element("BodyId2", j.getBody2().getId().toString());
		element("CollisionAllowed", j.isCollisionAllowed());
		color("JointColor", j.getColor());
		element("JointRenderable", j.isVisible());
		element("JointSize", j.getSize());
		element("DynamicallyAddedJoint", j.isDynamicallyAdded());
		element("JointOpacity", j.getOpacity());
		// Rotational values (limits, reference angles, and the revolute and wheel motor speeds)
		// are converted to degrees; distances, forces and the prismatic motor speed are written as
		// is.
		if (j instanceof AngleJoint) {
			AngleJoint a = (AngleJoint) j;
			element("LowerLimit", Math.toDegrees(a.getLowerLimit()));
			element("UpperLimit", Math.toDegrees(a.getUpperLimit()));
			element("LimitEnabled", a.isLimitEnabled());
			element("Ratio", a.getRatio());
			element("ReferenceAngle", Math.toDegrees(a.getReferenceAngle()));
		} else if (j instanceof DistanceJoint) {
			DistanceJoint d = (DistanceJoint) j;
			vector("Anchor1", d.getAnchor1());
			vector("Anchor2", d.getAnchor2());
			element("Frequency", d.getFrequency());
			element("DampingRatio", d.getDampingRatio());
			element("Distance", d.getDistance());
		} else if (j instanceof FrictionJoint) {
			FrictionJoint f = (FrictionJoint) j;
			vector("Anchor", f.getAnchor1());
			element("MaximumForce", f.getMaximumForce());
			element("MaximumTorque", f.getMaximumTorque());
		} else if (j instanceof PinJoint) {
			PinJoint p = (PinJoint) j;
			vector("Anchor", p.getAnchor1());
			vector("Target", p.getTarget());
			element("Frequency", p.getFrequency());
			element("DampingRatio", p.getDampingRatio());
			element("MaximumForce", p.getMaximumForce());
		} else if (j instanceof PrismaticJoint) {
			PrismaticJoint p = (PrismaticJoint) j;
			vector("Anchor1", p.getAnchor1());
			vector("Anchor2", p.getAnchor2());
			vector("Axis", p.getAxis());
			element("LowerLimit", p.getLowerLimit());
			element("UpperLimit", p.getUpperLimit());
			element("LimitEnabled", p.isLimitEnabled());
			element("MaximumMotorForce", p.getMaximumMotorForce());
			element("MotorSpeed", p.getMotorSpeed());
			element("MotorEnabled", p.isMotorEnabled());
			element("ReferenceAngle", Math.toDegrees(p.getReferenceAngle()));
		} else if (j instanceof PulleyJoint) {
			PulleyJoint p = (PulleyJoint) j;
			vector("PulleyAnchor1", p.getPulleyAnchor1());
			vector("PulleyAnchor2", p.getPulleyAnchor2());
			vector("Anchor1", p.getAnchor1());
			vector("Anchor2", p.getAnchor2());
			element("Ratio", p.getRatio());
		} else if (j instanceof RevoluteJoint) {
			RevoluteJoint r = (RevoluteJoint) j;
			vector("Anchor", r.getAnchor1());
			element("LowerLimit", Math.toDegrees(r.getLowerLimit()));
			element("UpperLimit", Math.toDegrees(r.getUpperLimit()));
			element("LimitEnabled", r.isLimitEnabled());
			element("MaximumMotorTorque", r.getMaximumMotorTorque());
			element("MotorEnabled", r.isMotorEnabled());
			element("MotorSpeed", Math.toDegrees(r.getMotorSpeed()));
			element("ReferenceAngle", Math.toDegrees(r.getReferenceAngle()));
		} else if (j instanceof RopeJoint) {
			RopeJoint r = (RopeJoint) j;
			vector("Anchor1", r.getAnchor1());
			vector("Anchor2", r.getAnchor2());
			element("LowerLimit", r.getLowerLimit());
			element("UpperLimit", r.getUpperLimit());
			element("LowerLimitEnabled", r.isLowerLimitEnabled());
			element("UpperLimitEnabled", r.isUpperLimitEnabled());
		} else if (j instanceof SpindleJoint) {
			// SpindleJoint needs no cast, since only the anchors declared on Joint are written.
			vector("Anchor1", j.getAnchor1());
			vector("Anchor2", j.getAnchor2());
		} else if (j instanceof WeldJoint) {
			WeldJoint w = (WeldJoint) j;
			vector("Anchor", w.getAnchor1());
			element("ReferenceAngle", Math.toDegrees(w.getReferenceAngle()));
			element("Frequency", w.getFrequency());
			element("DampingRatio", w.getDampingRatio());
		} else if (j instanceof WheelJoint) {
			WheelJoint w = (WheelJoint) j;
			vector("Anchor", w.getAnchor1());
			vector("Axis", w.getAxis());
			element("Frequency", w.getFrequency());
			element("DampingRatio", w.getDampingRatio());
			element("MaximumMotorTorque", w.getMaximumMotorTorque());
			element("MotorSpeed", Math.toDegrees(w.getMotorSpeed()));
			element("MotorEnabled", w.isMotorEnabled());
		} else if (j instanceof SpringJoint) {
			SpringJoint s = (SpringJoint) j;
			vector("Anchor1", s.getAnchor1());
			vector("Anchor2", s.getAnchor2());
			element("SpringConstant", s.getSpringConstant());
			// The spring's damping coefficient and natural length reuse the DampingRatio and
			// Distance element names.
			element("DampingRatio", s.getDampingcoeff());
			element("Distance", s.getNaturalLength());
		}
		sb.append("</Joint>");
	}

	private void writeRay(SimphyRay r) {
		sb.append("<Ray");
		attr("Name", r.getName());
		sb.append(">");
		vector("Start", r.getStart());
		element("Direction", r.getDirection());
		element("Length", r.getLength());
		element("IgnoreSensors", r.isIgnoreSensors());
		element("TestAll", r.isAll());
		sb.append("</Ray>");
	}

	private void writeField(Field f) {
		sb.append("<Field");
		attr("xsi:type", f.getClass().getSimpleName());
		attr("Name", f.getName());
		sb.append(">");
		// Field colors are written as fractions without alpha: red 255, green 128 and blue 0 give
		// r=1.0, g=0.5019608, b=0.0.
		java.awt.Color c = f.getColor();
		sb.append("<FieldColor r=\"").append(c.getRed() / 255f).append("\" g=\"").append(c.getGreen() / 255f)
				.append("\" b=\"").append(c.getBlue() / 255f).append("\"/>");
		// Expressions are entity-escaped before going into CDATA; the enable expression and xExpr
		// are always attempted, while yExpr is written only when non-empty.
		cdata("FieldEnabled", TextUtils.escapeEntities(f.getEnableExpression()));
		cdata("xExpr", TextUtils.escapeEntities(f.getxExpr()));
		if (f.getyExpr() != null && !f.getyExpr().isEmpty()) cdata("yExpr", TextUtils.escapeEntities(f.getyExpr()));
		if (f instanceof BuoyancyField) {
			BuoyancyField.FluidParameters p = ((BuoyancyField) f).controller;
			// Four comma-separated values in a fixed order; only the x part of the fluid velocity
			// is kept.
			element("FieldParams", p.density + "," + p.dragMod + "," + p.liftMod + "," + p.fluidVelocity.x);
		}
		// A buoyancy field saves its initial bounds, while other fields save getBounds; nothing is
		// written when the bounds have no readable shape.
		writeBounds(f instanceof BuoyancyField ? ((BuoyancyField) f).getInitialBounds() : f.getBounds());
		sb.append("</Field>");
	}

	/** @return the outline of bounds the parser can read back, or null */
	private static Convex getShapeOf(Bounds bounds) {
		if (bounds instanceof ConvexBounds) return ((ConvexBounds) bounds).getBounds();
		if (bounds instanceof AxisAlignedBounds) {
			// An axis-aligned box becomes a rectangle of the same size moved to the box centre: a
			// box from (-10,-5) to (30,15) gives a 40 by 20 rectangle at (10,5).
			AABB box = ((AxisAlignedBounds) bounds).getBounds();
			Rectangle r = new Rectangle(box.getWidth(), box.getHeight());
			r.translate((box.getMinX() + box.getMaxX()) / 2, (box.getMinY() + box.getMaxY()) / 2);
			return r;
		}
		// Any other kind of bounds, and null, give null, and callers then write no bounds.
		return null;
	}

	private void writeBounds(Bounds bounds) {
		Convex shape = getShapeOf(bounds);
		if (shape == null) return;
		// An unturned rectangle takes the short Bounds form, and anything else, including a turned
		// rectangle from ConvexBounds, is wrapped as a full Shape. Boxes from AxisAlignedBounds
		// always take the short form, because the rectangle built for them is never turned.
		if (shape instanceof Rectangle && ((Rectangle) shape).getRotationAngle() == 0) {
			Rectangle r = (Rectangle) shape;
			sb.append("<Bounds>");
			element("Width", r.getWidth());
			element("Height", r.getHeight());
			vector("Translation", r.getCenter());
			sb.append("</Bounds>");
		} else {
			sb.append("<ConvexBounds>");
			writeShape(shape);
			sb.append("</ConvexBounds>");
		}
	}

	/**
	 * Controllers without a body are skipped, since bodyid would have nothing to name.
	 */
	private void writeController(AbstractBodyController c) {
		if (c.getBody() == null) return;
		String type = c.getClass().getSimpleName();
		sb.append("<BodyController");
		attr("type", type);
		attr("bodyid", c.getBody().getId().toString());
		attr("name", c.getName());
		attr("enabled", TextUtils.escapeEntities(c.getEnableExpression()));
		sb.append(">");
		// ForceMode holds a different value for each controller kind: the force mode, the property
		// mode, or 1 for an ideal path and 0 otherwise; other kinds write none.
		if (c instanceof ForceController) {
			vector("ExtForcePoint", ((ForceController) c).getPoint());
			element("ForceMode", ((ForceController) c).getMode());
		} else if (c instanceof PropertyController) {
			element("ForceMode", ((PropertyController) c).getMode());
		} else if (c instanceof PathController) {
			element("ForceMode", ((PathController) c).isIdeal() ? 1 : 0);
		}
		// Expressions are written only when non-null, so an empty string still produces an
		// element.
		if (c.getxExpr() != null) cdata("xExpr", TextUtils.escapeEntities(c.getxExpr()));
		if (c.getyExpr() != null) cdata("yExpr", TextUtils.escapeEntities(c.getyExpr()));
		sb.append("</BodyController>");
	}

	private void writeKeyController(BodyController k) {
		if (k.getBody() == null) return;
		sb.append("<KeyController>");
		element("ControllerBodyID", k.getBody().getId().toString());
		// Key codes and speeds are each written as comma lists; speeds 2.0 and 0.5 give "2.0,0.5".
		element("ControllerKeys", join(k.getKeyCodes()));
		double[] speeds = k.getSpeeds();
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < speeds.length; i++)
			s.append(i == 0 ? "" : ",").append(speeds[i]);
		element("ControllerAccs", s.toString());
		sb.append("</KeyController>");
	}

	private void writeTracer(Tracer t) {
		if (t.getBody() == null) return;
		sb.append("<Tracer>");
		// A tracer on a composite names every member id, with ';' in place of ',' (members a and b
		// give "a;b"); any other tracer names its single body id.
		element("TracerBodyID", t.getBody() instanceof COMBody ? bodyIds((COMBody) t.getBody()).replace(',', ';')
				: t.getBody().getId().toString());
		vector("TracerPoint", t.getBodyPt());
		color("TracerColor", t.getColor());
		element("TracerMode", t.getMode());
		element("TracerShowVel", t.isShowVelocity());
		element("TracerShowAcc", t.isShowAcceleration());
		element("TracerWidth", t.getPtSize());
		element("TracerCount", t.getPtsCount());
		element("TracerInterval", t.getInterval());
		sb.append("</Tracer>");
	}

	private void writeParticles(ParticleSystemDef def, List<ParticleEmitterDef> emitters) {
		// System settings are written only when a definition exists; emitters are written either
		// way.
		if (def != null) {
			sb.append("<ParticleSystem");
			attr("density", def.density);
			attr("radius", def.radius);
			attr("gravityScale", def.gravityScale);
			attr("maxCount", def.maxCount);
			attr("particeSystemIteration", def.particeSystemIteration);
			attr("strictContactCheck", def.strictContactCheck);
			attr("destroyByAge", def.destroyByAge);
			attr("renderMode", def.renderMode);
			attr("particleRenderScale", def.particleRenderScale);
			sb.append("/>");
		}
		for (ParticleEmitterDef pe : emitters) {
			// Emitters without a body are skipped, since bodyid would have nothing to name.
			if (pe.body == null) continue;
			sb.append("<ParticleEmitter");
			attr("bodyid", pe.body.getId().toString());
			attr("type", pe.className);
			attr("enabled", pe.enabled);
			attr("emitFromOrigin", pe.emitFromOrigin);
			attr("speed", pe.speed);
			attr("angle", pe.angle);
			attr("range", pe.range);
			attr("emitRate", pe.emitRate);
			attr("lifeTime", pe.lifeTime);
			attr("maxParticleCount", pe.maxParticleCount);
			attr("strength", pe.strength);
			attr("stride", pe.stride);
			attr("flags", pe.flags);
			attr("groupFlags", pe.groupFlags);
			attr("name", pe.name);
			sb.append("/>");
		}
	}

	/**
	 * Shapes are written parents first. A child of a multi-part shape is referred to as
	 * "parentId:index".
	 */
	private void writeShapes(Collection<Shape2D> shapes) {
		// refs holds the name other shapes use for a shape not written under its own id: the two
		// axes get fixed names, and each child of a multi-part shape gets parentId:index, so the
		// third child of shape 7 is "7:2".
		Map<Shape2D, String> refs = new HashMap<Shape2D, String>();
		refs.put(ShapesManager.X_AXIS, "X-AXIS");
		refs.put(ShapesManager.Y_AXIS, "Y-AXIS");
		for (Shape2D s : shapes) {
			if (s instanceof ParentShapeArray2D) {
				ParentShapeArray2D a = (ParentShapeArray2D) s;
				for (int i = 0; i < a.getChildrenCount(); i++)
					refs.put(a.getChild(i), s.getId() + ":" + i);
			}
		}
		// Shared across the recursion so each shape is written once, even when it is the parent of
		// several others.
		List<Shape2D> written = new ArrayList<Shape2D>();
		for (Shape2D s : shapes) {
			writeShape2D(s, shapes, refs, written);
		}
	}

	private void writeShape2D(Shape2D s, Collection<Shape2D> all, Map<Shape2D, String> refs, List<Shape2D> written) {
		// Skips a shape already written, and skips a referenced shape (an axis or a child) that is
		// not itself in the collection, since refs names it instead. The shape is marked written
		// before its parents are visited, so a cycle of parents ends rather than recursing
		// forever.
		if (written.contains(s) || refs.containsKey(s) && !all.contains(s)) return;
		written.add(s);
		Shape2D[] parents = s.getParents() == null ? new Shape2D[0] : s.getParents();
		// Parents in the collection are written first; parents outside it are only named in the
		// Parents attribute.
		for (Shape2D p : parents) {
			if (p != null && all.contains(p)) writeShape2D(p, all, refs, written);
		}
		sb.append("<Shape2D");
		attr("Id", s.getId());
		attr("Name", s.getName());
		attr("Class", s.getClass().getSimpleName());
		String childRef = refs.get(s);
		// X-AXIS and Y-AXIS contain no ':' and take the other branch; a child ref of "7:2" splits
		// into Parents="7" and Params="2".
		if (childRef != null && childRef.contains(":")) {
			// an existing child of a multi-part shape: the parent and the child's index
			String[] r = childRef.split(":");
			attr("Parents", r[0]);
			attr("Params", r[1]);
		} else {
			if (parents.length > 0) {
				StringBuilder p = new StringBuilder();
				for (int i = 0; i < parents.length; i++) {
					Shape2D ps = parents[i];
					// A null parent leaves an empty entry, a referenced one its ref, and any other
					// its id: parents X-axis, null and shape 5 give "X-AXIS,,5".
					p.append(i == 0 ? "" : ",").append(ps == null ? "" : refs.containsKey(ps) ? refs.get(ps) : ps.getId());
				}
				attr("Parents", p.toString());
			}
			String[] params = s.getParams();
			// Params are joined with ';' and entity-escaped, then escaped again by attr like every
			// attribute.
			if (params != null && params.length > 0) attr("Params", TextUtils.escapeEntities(String.join(";", params)));
		}
		if (s.getDrawColor() != null) attr("DrawColor", join(s.getDrawColor().toFloatArray()));
		if (s.getFillColor() != null) attr("FillColor", join(s.getFillColor().toFloatArray()));
		if (s.getDrawPattern() != null) attr("DrawPattern", s.getDrawPattern().name());
		attr("Touchable", s.isTouchable());
		// Visible holds the visibility expression and is left out when there is none.
		if (s.getVisiblilityExpression() != null) attr("Visible", s.getVisiblilityExpression());
		attr("ShowName", s.isShowName());
		attr("ShowEqn", s.isShowEqn());
		attr("StrokeWidth", s.getLineWidth());
		sb.append(">");
		if (s.getExtraShapeData() != null) cdata("ExtraShapeData", TextUtils.escapeEntities(s.getExtraShapeData()));
		sb.append("</Shape2D>");
	}

	private void writeLab(List<Variable> columns, String chartSettings) {
		sb.append("<LabTable");
		if (chartSettings != null) attr("chartSettings", chartSettings);
		sb.append(">");
		for (Variable v : columns) {
			sb.append("<LabColumn");
			attr("id", v.getName());
			attr("text", v.getHeader());
			attr("formula", v.getFormula());
			attr("format", v.getFormat());
			StringBuilder data = new StringBuilder();
			double[] values = v.getValues();
			// Values are comma-separated with NaN left empty, so 1.5, NaN, 3.0 give "1.5,,3.0" and
			// each value keeps its position.
			for (int i = 0; i < values.length; i++) {
				if (i > 0) data.append(',');
				// empty cells are written as empty entries
				if (!Double.isNaN(values[i])) data.append(values[i]);
			}
			attr("data", data.toString());
			sb.append("/>");
		}
		sb.append("</LabTable>");
	}

	private void writeBrush(String tag, Brush brush) {
		// A null or unnamed brush writes nothing, since the element identifies the brush only by
		// its name.
		if (brush == null || brush.getName() == null) return;
		sb.append("<").append(tag);
		attr("name", brush.getName());
		attr("params", join(brush.getParams()));
		sb.append("/>");
	}

	/**
	 * Member ids in the composite's order, comma-separated, such as "a,b,c"; an empty composite
	 * gives an empty string.
	 */
	private static String bodyIds(COMBody c) {
		StringBuilder s = new StringBuilder();
		for (SimphyBody b : c.getBodies()) {
			s.append(s.length() == 0 ? "" : ",").append(b.getId().toString());
		}
		return s.toString();
	}

	private static String join(int[] values) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			s.append(i == 0 ? "" : ",").append(values[i]);
		return s.toString();
	}

	private static String join(boolean[] values) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < values.length; i++)
			s.append(i == 0 ? "" : ",").append(values[i]);
		return s.toString();
	}

	private static String join(float[] values) {
		StringBuilder s = new StringBuilder();
		// Unlike the int and boolean versions, this one accepts null and returns an empty string.
		if (values == null) return "";
		for (int i = 0; i < values.length; i++)
			s.append(i == 0 ? "" : ",").append(values[i]);
		return s.toString();
	}

	private static String escape(String s) {
		return s == null ? "" : TextUtils.escapeXml(s);
	}

	private void attr(String name, Object value) {
		// A null value leaves the attribute out entirely; the other writers rely on this for
		// optional values such as a missing name.
		if (value == null) return;
		sb.append(' ').append(name).append("=\"").append(escape(value.toString())).append('"');
	}

	private void element(String name, Object value) {
		// String.valueOf turns a null value into the text null, so unlike attr this always writes
		// the element; numbers and booleans appear in their toString form, such as 90.0 or true.
		sb.append('<').append(name).append('>').append(escape(String.valueOf(value))).append("</").append(name).append('>');
	}

	/**
	 * Text in a CDATA section reaches the parser in one piece; "]]>" inside it is split over two
	 * sections.
	 */
	private void cdata(String name, String value) {
		if (value == null) return;
		// For example, a]]>b becomes a]]]]><![CDATA[>b, which reads back as a]]>b from two
		// adjacent sections.
		sb.append('<').append(name).append("><![CDATA[").append(value.replace("]]>", "]]]]><![CDATA[>"))
				.append("]]></").append(name).append('>');
	}

	private void vector(String name, Vector2 v) {
		// A null vector leaves the element out; coordinates appear in Java's default number form,
		// such as 0.5 or -2.0.
		if (v == null) return;
		sb.append('<').append(name).append(" x=\"").append(v.x).append("\" y=\"").append(v.y).append("\"/>");
	}

	/** A color with its alpha, as the preference colors are read. */
	private void rgba(String name, Color c) {
		if (c == null) return;
		sb.append('<').append(name).append(" r=\"").append(c.r).append("\" g=\"").append(c.g).append("\" b=\"")
				.append(c.b).append("\" a=\"").append(c.a).append("\"/>");
	}

	private void color(String name, Color c) {
		// Works like rgba but without alpha, so this element saves no transparency.
		if (c == null) return;
		sb.append('<').append(name).append(" r=\"").append(c.r).append("\" g=\"").append(c.g).append("\" b=\"")
				.append(c.b).append("\"/>");
	}
}
