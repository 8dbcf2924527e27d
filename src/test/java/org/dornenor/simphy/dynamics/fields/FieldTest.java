/*
 * Checks each field's force on a single body directly, without a world. getForce returns a
 * SimphyForce holding the force and the point it acts on, or null whenever the field does not act;
 * BuoyancyField instead returns an array from getForces and grows its region through updateBounds.
 * Bodies come from body(), which gives a shape its normal mass and places it, and assertVector
 * compares both components to within 1e-9.
 */
package org.dornenor.simphy.dynamics.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Collections;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.dynamics.Body;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.junit.jupiter.api.Test;

class FieldTest {

	private static SimphyBody body(Convex shape, double x, double y) {
		SimphyBody b = new SimphyBody();
		b.addFixture(shape);
		b.setMassData(MassType.NORMAL);
		b.translate(x, y);
		return b;
	}

	private static void assertVector(double x, double y, Vector2 v) {
		assertEquals(x, v.x, 1e-9);
		assertEquals(y, v.y, 1e-9);
	}

	@Test
	void gravitationalFieldPullsWithTheWeightEveryStep() {
		GravitationalField g = new GravitationalField(new Vector2(0, -9.8), null);
		SimphyBody b = body(Geometry.createCircle(0.5), 3, 4);
		// A mass of 2 in a field of 9.8 gives a weight of 19.6 pointing down.
		b.setMassData(new Mass(new Vector2(), 2, 1));
		assertVector(0, -19.6, g.getForce(b, 0.01).force);
		// the force must not be built by scaling the field itself
		assertVector(0, -19.6, g.getForce(b, 0.01).force);
		// The intensity is the field vector itself, whatever the point.
		assertVector(0, -9.8, g.getIntensityAtPoint(new Vector2()));
	}

	@Test
	void electricFieldActsOnChargeInsideItsBoundsWhileEnabled() {
		Rectangle region = new Rectangle(4, 3);
		// The region is 4 by 3 around the origin, covering x from -2 to 2 and y from -1.5 to 1.5;
		// the body at (1, 0.5) gives x = 1 and 2*y = 1.
		ElectricField e = new ElectricField("x", "2*y", new ConvexBounds(region));
		SimphyBody b = body(Geometry.createCircle(0.1), 1, 0.5);
		b.setCharge(5);
		// E = (1, 1) N/C at the centre, charge in micro-coulombs
		assertVector(5e-6, 5e-6, e.getForce(b, 0.01).force);
		// The force acts on the body's world centre.
		assertVector(b.getWorldCenter().x, b.getWorldCenter().y, e.getForce(b, 0.01).point);

		// Moving to x = 6 leaves the region, so no force; the next steps put it back and check
		// zero charge and a false enable expression in turn.
		b.translate(5, 0);
		assertNull(e.getForce(b, 0.01), "outside the bounds");
		b.translate(-5, 0);
		b.setCharge(0);
		assertNull(e.getForce(b, 0.01), "uncharged");
		b.setCharge(5);
		e.setEnableExpression("false");
		assertNull(e.getForce(b, 0.01), "disabled");
		assertEquals("false", e.getEnableExpression());

		// An expression that does not parse leaves the field undefined, and it then gives no
		// intensity at any point.
		e.setExpressions("sin(", "0");
		assertFalse(e.isDefined());
		assertNull(e.getIntensityAtPoint(new Vector2(1, 1)));
	}

	@Test
	void aConstantIntensityThatIsNotANumberGivesNoForce() {
		SimphyBody b = body(Geometry.createCircle(0.1), 0, 0);
		b.setCharge(5);
		// Both expressions give no finite number, and the field returns null instead of a force.
		ElectricField e = new ElectricField("1/0", "0", null);
		assertNull(e.getForce(b, 0.01), "division by zero");
		e.setExpressions("sqrt(-1)", "0");
		assertNull(e.getForce(b, 0.01), "root of a negative number");
	}

	@Test
	void magneticFieldTurnsAMovingCharge() {
		MagneticField m = new MagneticField(2, null);
		SimphyBody b = body(Geometry.createCircle(0.1), 0, 0);
		b.setCharge(1e6);
		b.setLinearVelocity(1, 0);
		// F = q v x B with B along z: (1,0) x 2k gives (0,-2)
		assertVector(0, -2, m.getForce(b, 0.01).force);
	}

	@Test
	void buoyancyLiftsTheSubmergedPartAndRaisesTheLevel() {
		// The water is 10 by 2 around (0, -1), so its surface is y = 0; the unit square at the
		// origin has its lower half, 0.5 m2, below it.
		AxisAlignedBounds water = new AxisAlignedBounds(10, 2);
		water.translate(0, -1);
		BuoyancyField u = new BuoyancyField(1000, water);
		SimphyBody box = body(Geometry.createSquare(1), 0, 0);

		SimphyForce[] forces = u.getForces(box, 0.01);
		// half the box is under the surface y = 0, at rest so no drag
		assertEquals(1, forces.length);
		// The lift is density times submerged area times 9.8, 1000 * 0.5 * 9.8 = 4900, at the
		// centre (0, -0.25) of the submerged half.
		assertVector(0, 1000 * 0.5 * 9.8, forces[0].force);
		assertVector(0, -0.25, forces[0].point);

		// Raised by 3 the box is clear of the water and gets no forces.
		box.translate(0, 3);
		assertEquals(0, u.getForces(box, 0.01).length);
		box.translate(0, -3);

		u.updateBounds(Collections.<Body>singletonList(box));
		// the displaced 0.5 m2 spread over the 10 m width
		assertEquals(0.05, ((AxisAlignedBounds) u.getBounds()).getBounds().getMaxY(), 1e-9);
		// The starting region is kept apart from the risen one.
		assertEquals(water, u.getInitialBounds());
	}

	@Test
	void buoyancyDragOpposesMotionThroughTheFluid() {
		AxisAlignedBounds water = new AxisAlignedBounds(10, 10);
		// A 10 by 10 region around the origin holds the whole unit square, so its lift at density
		// 1 is 1 * 1 * 9.8.
		BuoyancyField u = new BuoyancyField(1, water);
		u.setParams(1, 0.5, 0, new Vector2());
		SimphyBody box = body(Geometry.createSquare(1), 0, 0);
		box.setLinearVelocity(2, 0);
		Vector2 drag = new Vector2();
		// Buoyancy and drag come back as separate forces, so they are summed to compare with the
		// total.
		for (SimphyForce f : u.getForces(box, 0)) {
			drag.add(f.force);
		}
		// buoyancy (0, 9.8) plus drag on the leading edge: 0.5 * 1 * 1 * 2^2 = 2 against the motion
		assertVector(-2, 9.8, drag);
	}
}
