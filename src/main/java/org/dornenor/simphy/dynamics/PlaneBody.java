package org.dornenor.simphy.dynamics;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.shapes.ShapeBodies;

/**
 * This is a class which represents Plane body child class of <code> SimphyBody </code>. Plane can be rotated 
 * and can also be moved along its normal. Plane is assumed to be of infinite mass.
 * <p>
 * To add plane in world one have to first create object of PlaneBody
 * <code> PlaneBody p = new PlaneBody(new Vector2(0,0), new Vector2(10,10), new Segment(a, b)); </code>
 * <p>
 * Once plane is instantiated one can easily rotate and translate the plane using build in functions.
 */
public class PlaneBody extends SimphyBody {

	Vector2 v1, v2;
	Vector2 center = new Vector2(0, 0);
	Vector2 normal = new Vector2(0, 1);
	BodyFixture fixture;

	public PlaneBody() {
		setMassType(MassType.INFINITE);
		setImmortal(true);
		setName("Plane");
		zOrder = -1;
	}
	
	/**
	 * Constructor to create the Plane object in SimPhy simulator
	 * @param start
	 *            Starting point
	 * @param end
	 *            Ending point
	 * @param shape
	 *            Shape of the plane's fixture
	 */
	public PlaneBody(Vector2 start, Vector2 end, Convex shape) {
		this();
		// The normal is the unit perpendicular of the start-to-end direction.
		normal = start.to(end).left().getNormalized();
		// The center is the foot of the perpendicular from the origin, the normal times its signed
		// distance; for the line y = 3 with normal (0, 1) this gives (0, 3).
		center = normal.product(end.dot(normal));
		v1 = start;

		// The mass and inertia are zero, placed at the center; the mass type is already infinite
		// from this().
		setMassData(new Mass(center, 0, 0));

		fixture = new BodyFixture(shape);
		fixture.setUserData("Plane");
		fixture.setRestitution(1);
		super.addFixture(fixture);

	}

	@Override
	public Body addFixture(BodyFixture fixture) {
		// The plane keeps its single fixture; later fixtures only pass their friction and
		// restitution to it.
		if (fixtures.size() > 0) {
			this.fixture.setFriction(fixture.getFriction());
			this.fixture.setRestitution(fixture.getRestitution());
		} else {
			super.addFixture(fixture);
			this.fixture = fixture;
		}
		return this;
	}

	/**
	 * Set the center and normal for the plane
	 *
	 */
	public void setCenterandNormal(Vector2 newCenter, Vector2 newNormal) {

		if (newCenter != null) {
			center = newCenter;
		}

		if (newNormal != null) {
			normal = newNormal;
		}

		createPlane();

	}

	/**
	 * Helper function which creates the plane's shape, clipped to the world bounds, at the current center
	 *
	 */
	private void createPlane() {
		Polygon segment;

		// Without a world there are no bounds to clip against, so the shape stays unchanged until
		// reValidate().
		if (getWorld() == null)
			return;
		Rectangle r;
		if (getWorld().getBounds() instanceof AxisAlignedBounds) {
			AxisAlignedBounds bound = (AxisAlignedBounds) getWorld().getBounds();
			// The clip rectangle is a fifth of the bounds' width and height, centred on the
			// bounds' translation.
			r = new Rectangle((bound.getWidth() / 5), (bound.getHeight() / 5));
			r.translate(bound.getTranslation());
		}

		else if (getWorld().getBounds() instanceof ConvexBounds) {
			Convex convex = ((ConvexBounds) getWorld().getBounds()).getBounds();
			AABB aabb = convex.createAABB();
			// This is the midpoint of the AABB in each axis.
			double x = aabb.getMinX() / 2 + aabb.getMaxX() / 2;
			double y = aabb.getMinY() / 2 + aabb.getMaxY() / 2;
			r = new Rectangle(aabb.getWidth(), aabb.getHeight());
			r.translate(x, y);
		}

		else {
			r = new Rectangle(5, 5);
		}

		// The clip line passes through the center, perpendicular to the normal.
		segment = ShapeBodies.clipPolygon(r, center.sum(normal.copy().left()), center.sum(normal.copy().right()));

		// A null clip result keeps the previous shape.
		if (segment == null)
			return;

		// The existing fixture is reused, so friction and restitution set on it survive reshaping.
		if (fixture == null) {
			fixture = new BodyFixture(segment);
			fixture.setUserData("Plane");
			super.addFixture(fixture);
		} else {
			fixture.setShape(segment);
		}

	}

	@Override
	public void translate(Vector2 vector) {
		if (vector.isZero())
			return;

		// Only the component along the normal moves the plane; with normal (0, 1), the vector (3,
		// 4) moves it by (0, 4).
		Vector2 vectorToTranslate = normal.product(vector.dot(normal));
		// center is changed in place, and it may be the very vector passed to setCenterandNormal.
		center.add(vectorToTranslate);

		setMassData(new Mass(center, 0, 0));
		createPlane();
	}

	@Override
	public void translate(double x, double y) {
		translate(new Vector2(x, y));
	}

	@Override
	public void translateToOrigin() {
		// Only the center is reset here; the shape and mass are rebuilt at the next move or
		// reValidate().
		center.set(new Vector2(0, 0));
	}

	@Override
	public void shift(Vector2 vector) {
		translate(vector);
	}

	/**
	 * Rotate Plane about center by theta amount
	 */
	@Override
	public void rotate(double theta) {
		if (theta == 0)
			return;
		// Both the normal and the center turn about the world origin, so the line still passes
		// through the rotated center.
		normal.rotate(theta);
		center.rotate(theta);

		setMassData(new Mass(center, 0, 0));
		createPlane();
	}

	@Override
	public void rotateAboutCenter(double theta) {
		// This is the same as rotate(theta), which turns about the world origin.
		rotate(theta);
	}

	@Override
	public void rotate(double theta, double x, double y) {
		// The pivot is ignored.
		rotate(theta);
	}

	@Override
	public void rotate(double theta, Vector2 p) {
		// The pivot is ignored.
		rotate(theta);
	}

	public void reValidate() {
		createPlane();
		setMassData(new Mass(center, 0, 0));
	}

	/**
	 * Returns angle of plane with X axis. The angle lies between (-pi/2,pi/2)
	 * @return Angle of plane with X axis
	 */
	@Override
	public double getRotation() {
		// Normal (0, 1) gives 0, and normal (-1, 1)/√2 gives pi/4; a vertical plane (y = 0) gives
		// ±pi/2.
		return Math.atan(-normal.x / normal.y);
	}

	/**
	 * Get a copy of the center of the plane.
	 * @return Center of the plane
	 */
	@Override
	public Vector2 getWorldCenter() {
		// A copy is returned, so callers cannot move the plane through it.
		return center.copy();
	}

	/**
	 * Return the normal to the plane
	 * @return Vector perpendicular to the plane
	 */
	public Vector2 getNormal() {
		return normal.copy();
	}
}
