package org.dornenor.simphy.dynamics.fields;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;

/**
 * A fluid filling the bounds of the field (symbol U). The part of each fixture under the fluid
 * gets the buoyant force (density times submerged area against gravity) at the centroid of that
 * part, and every submerged edge facing the flow gets a drag and a lift force at its midpoint.
 * The x expression holds the density and the y expression the drag coefficient.
 */
public class BuoyancyField extends Field {

	public static final String SYMBOL = "U";
	/** Number of support points used to approximate curved shapes by polygons. */
	private static final int CURVE_SAMPLES = 32;
	private static final SimphyForce[] NO_FORCES = new SimphyForce[0];

	/** Fluid parameters read by the field editor. */
	public static class FluidParameters {
		public double density = 2;
		public double dragMod = 0.25;
		public double liftMod = 0;
		public Vector2 fluidVelocity = new Vector2();
	}

	public final FluidParameters controller = new FluidParameters();
	/** The bounds as set, before the fluid level was raised by the bodies in it. */
	protected Bounds initialBounds;

	/**
	 * Fluid of the given density filling the given bounds.
	 * @param density density in kg/m<sup>3</sup> (per unit depth)
	 * @param bounds bounds filled by the fluid, null for everywhere
	 */
	public BuoyancyField(double density, Bounds bounds) {
		super(new Vector2(density, 0.25), bounds);
		initialBounds = bounds;
		controller.density = density;
		name = "Buoyancy Field";
		color = new Color(0f, 0.4f, 1f, 0.4f);
	}

	public BuoyancyField(double density) {
		this(density, null);
	}

	/**
	 * @param density fluid density
	 * @param drag drag coefficient
	 * @param lift lift coefficient
	 * @param velocity velocity of the fluid
	 */
	public void setParams(double density, double drag, double lift, Vector2 velocity) {
		controller.density = density;
		controller.dragMod = drag;
		controller.liftMod = lift;
		controller.fluidVelocity = velocity == null ? new Vector2() : velocity.copy();
		xExpr = String.valueOf(density);
		yExpr = String.valueOf(drag);
	}

	/** The x and y expressions are the density and the drag coefficient as plain numbers. */
	@Override
	public void setExpressions(String xExpr, String yExpr) {
		super.setExpressions(xExpr, yExpr);
		// Field's constructor sets no expressions, so the parameters exist whenever this runs.
		if (intensity != null) {
			controller.density = intensity.x;
			controller.dragMod = intensity.y;
		}
	}

	@Override
	public void setBounds(Bounds bounds) {
		super.setBounds(bounds);
		initialBounds = bounds;
	}

	public Bounds getInitialBounds() {
		return initialBounds;
	}

	@Override
	public Vector2 calculateForce(SimphyBody body) {
		// The forces act at several points; see getForces.
		return null;
	}

	/**
	 * @return the buoyant force and the drag and lift forces on the submerged part of the body,
	 *         each at its point; empty when the field is disabled or the body is static or dry
	 */
	public SimphyForce[] getForces(SimphyBody body, double dt) {
		if (!isEnabled() || body.isStatic() || controller.density <= 0) return NO_FORCES;
		World world = body.getWorld();
		Vector2 gravity = world == null ? World.EARTH_GRAVITY : world.getGravity();
		Vector2[] region = getRegion(bounds);
		List<SimphyForce> forces = new ArrayList<SimphyForce>();
		Transform t = body.getTransform();
		for (BodyFixture fixture : body.getFixtures()) {
			if (fixture.isSensor()) continue;
			Vector2[] part = toPolygon(fixture.getShape(), t);
			if (part == null) continue;
			if (region != null) part = clip(part, region);
			if (part.length < 3) continue;
			double area = area(part);
			if (area <= 0) continue;
			// buoyant force = -density * area * g at the centroid of the submerged part
			Vector2 buoyancy = gravity.product(-controller.density * area);
			forces.add(new SimphyForce(body, buoyancy, centroid(part, area)));
			addDragAndLift(body, part, dt, forces);
		}
		return forces.toArray(NO_FORCES);
	}

	private void addDragAndLift(SimphyBody body, Vector2[] part, double dt, List<SimphyForce> forces) {
		if (controller.dragMod == 0 && controller.liftMod == 0) return;
		double mass = body.getMassData().getMass();
		for (int i = 0; i < part.length; i++) {
			Vector2 v0 = part[i];
			Vector2 v1 = part[(i + 1) % part.length];
			Vector2 mid = v0.sum(v1).multiply(0.5);
			// velocity of the edge relative to the fluid
			Vector2 velDir = body.getLinearVelocity(mid).subtract(controller.fluidVelocity);
			double vel = velDir.normalize();
			Vector2 edge = v0.to(v1);
			double edgeLength = edge.normalize();
			if (vel == 0 || edgeLength == 0) continue;
			// outward normal of a counter-clockwise edge; only edges facing the flow are pushed
			Vector2 normal = new Vector2(edge.y, -edge.x);
			double dragDot = normal.dot(velDir);
			if (dragDot <= 0) continue;
			double dragMag = dragDot * controller.dragMod * edgeLength * controller.density * vel * vel;
			// drag cannot do more than stop the relative motion within one step
			if (dt > 0 && mass > 0) dragMag = Math.min(dragMag, mass * vel / dt);
			if (dragMag != 0) forces.add(new SimphyForce(body, velDir.product(-dragMag), mid));
			double liftMag = dragDot * edge.dot(velDir) * controller.liftMod * edgeLength * controller.density
					* vel * vel;
			if (liftMag != 0) forces.add(new SimphyForce(body, velDir.getRightHandOrthogonalVector().multiply(liftMag), mid));
		}
	}

	/**
	 * Raises the fluid level of axis-aligned bounds by the area the given bodies displace below
	 * the initial level, keeping the bottom and the width. Other bounds are left as they are.
	 */
	public void updateBounds(List<Body> bodies) {
		if (!(initialBounds instanceof AxisAlignedBounds)) return;
		AxisAlignedBounds initial = (AxisAlignedBounds) initialBounds;
		Vector2[] region = getRegion(initial);
		double displaced = 0;
		for (Body b : bodies) {
			Transform t = b.getTransform();
			for (BodyFixture fixture : b.getFixtures()) {
				if (fixture.isSensor()) continue;
				Vector2[] part = toPolygon(fixture.getShape(), t);
				if (part == null) continue;
				part = clip(part, region);
				if (part.length >= 3) displaced += area(part);
			}
		}
		double w = initial.getWidth();
		double h = initial.getHeight() + displaced / w;
		AxisAlignedBounds raised = new AxisAlignedBounds(w, h);
		Vector2 c = initial.getTranslation();
		raised.translate(c.x, c.y + (h - initial.getHeight()) / 2);
		bounds = raised;
	}

	/** @return the counter-clockwise outline of the bounds, or null for unbounded fields */
	static Vector2[] getRegion(Bounds bounds) {
		if (bounds instanceof ConvexBounds) {
			return toPolygon(((ConvexBounds) bounds).getBounds(), new Transform());
		} else if (bounds instanceof AxisAlignedBounds) {
			// the box is already translated
			AABB box = ((AxisAlignedBounds) bounds).getBounds();
			double x0 = box.getMinX(), x1 = box.getMaxX();
			double y0 = box.getMinY(), y1 = box.getMaxY();
			return new Vector2[] { new Vector2(x0, y0), new Vector2(x1, y0), new Vector2(x1, y1),
					new Vector2(x0, y1) };
		}
		return null;
	}

	/**
	 * @return the counter-clockwise outline of the shape in world coordinates; curved shapes are
	 *         approximated by their support points; null for shapes without area
	 */
	static Vector2[] toPolygon(Convex shape, Transform t) {
		if (shape instanceof Segment) return null;
		if (shape instanceof Polygon) {
			Vector2[] local = ((Polygon) shape).getVertices();
			Vector2[] world = new Vector2[local.length];
			for (int i = 0; i < local.length; i++)
				world[i] = t.getTransformed(local[i]);
			return world;
		}
		Vector2[] pts = new Vector2[CURVE_SAMPLES];
		for (int i = 0; i < CURVE_SAMPLES; i++) {
			double a = 2 * Math.PI * i / CURVE_SAMPLES;
			pts[i] = shape.getFarthestPoint(new Vector2(Math.cos(a), Math.sin(a)), t);
		}
		return pts;
	}

	/** Sutherland-Hodgman clipping of a polygon by a convex counter-clockwise polygon. */
	static Vector2[] clip(Vector2[] subject, Vector2[] clipper) {
		List<Vector2> output = new ArrayList<Vector2>(java.util.Arrays.asList(subject));
		for (int i = 0; i < clipper.length && !output.isEmpty(); i++) {
			Vector2 a = clipper[i];
			Vector2 b = clipper[(i + 1) % clipper.length];
			List<Vector2> input = output;
			output = new ArrayList<Vector2>();
			Vector2 s = input.get(input.size() - 1);
			for (Vector2 e : input) {
				boolean eIn = side(a, b, e) >= 0;
				boolean sIn = side(a, b, s) >= 0;
				if (eIn) {
					if (!sIn) output.add(intersect(a, b, s, e));
					output.add(e);
				} else if (sIn) {
					output.add(intersect(a, b, s, e));
				}
				s = e;
			}
		}
		return output.toArray(new Vector2[0]);
	}

	private static double side(Vector2 a, Vector2 b, Vector2 p) {
		return (b.x - a.x) * (p.y - a.y) - (b.y - a.y) * (p.x - a.x);
	}

	private static Vector2 intersect(Vector2 a, Vector2 b, Vector2 s, Vector2 e) {
		double ds = side(a, b, s), de = side(a, b, e);
		double k = ds / (ds - de);
		return new Vector2(s.x + (e.x - s.x) * k, s.y + (e.y - s.y) * k);
	}

	/** Signed area, positive for counter-clockwise polygons. */
	static double area(Vector2[] p) {
		double a = 0;
		for (int i = 0; i < p.length; i++) {
			Vector2 q = p[(i + 1) % p.length];
			a += p[i].x * q.y - q.x * p[i].y;
		}
		return a / 2;
	}

	static Vector2 centroid(Vector2[] p, double area) {
		double cx = 0, cy = 0;
		for (int i = 0; i < p.length; i++) {
			Vector2 q = p[(i + 1) % p.length];
			double cross = p[i].x * q.y - q.x * p[i].y;
			cx += (p[i].x + q.x) * cross;
			cy += (p[i].y + q.y) * cross;
		}
		return new Vector2(cx / (6 * area), cy / (6 * area));
	}

	@Override
	public String getSymbol() {
		return SYMBOL;
	}

	@Override
	public String getUnit() {
		return "Kg/m3";
	}

	@Override
	public String toString() {
		return getSymbol() + " [ " + xExpr + " " + getUnit() + " ]";
	}
}
