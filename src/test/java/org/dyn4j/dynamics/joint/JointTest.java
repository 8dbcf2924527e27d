/*
 * Re-targets a DistanceJoint the way the program does: it is removed from the world, given a new
 * second body and local anchor, then added again. The test then checks that the joint ties the new
 * body at its first length and that the old body is left free.
 */
package org.dyn4j.dynamics.joint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class JointTest {
	private static Body body(double x, double y) {
		Body b = new Body();
		b.addFixture(Geometry.createSquare(1));
		b.setMass(MassType.NORMAL);
		b.translate(x, y);
		return b;
	}

	@Test
	void jarJointIsMovedToAnotherBodyAndAnchor() {
		World world = new World();
		world.setGravity(World.ZERO_GRAVITY);
		Body a = body(0, 0), b = body(3, 0), c = body(0, 5);
		world.addBody(a);
		world.addBody(b);
		world.addBody(c);
		DistanceJoint joint = new DistanceJoint(a, b, new Vector2(0, 0), new Vector2(3, 0));
		world.addJoint(joint);
		// re-target as the program does: remove, change body and anchor, add again
		world.removeJoint(joint);
		// The local anchor on body2 carries over: (3, 0) on b, whose centre is (3, 0), is (0, 0)
		// locally. On c at (0, 5), plus the (0, 0.5) shift, that gives the (0, 5.5) checked below.
		joint.setBody2(c);
		joint.translateLocalAnchor2(new Vector2(0, 0.5));
		world.addJoint(joint);
		assertSame(c, joint.getBody2());
		assertEquals(0.0, joint.getAnchor2().distance(new Vector2(0, 5.5)), 1e-9);
		assertEquals(1, c.getJoints().size());
		c.setLinearVelocity(0, 1);
		for (int i = 0; i < 60; i++) world.step(1);
		// the rod now ties a to c, at its old length
		assertEquals(3.0, joint.getAnchor1().distance(joint.getAnchor2()), 0.01);
		// b is no longer joined and started at rest in zero gravity, so it stays still.
		assertEquals(0.0, b.getLinearVelocity().getMagnitude(), 1e-9);

		AngleJoint angle = new AngleJoint(a, c);
		angle.translateLocalAnchor1(new Vector2(1, 1));
		// Moving an anchor leaves the joint's opacity at 100.
		assertEquals(100, angle.getOpacity());
	}
}
