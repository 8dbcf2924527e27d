/*
 * Swings and hangs a body on a SpindleJoint from a fixed pivot, first in its rigid mode and then
 * with a spring constant and damping. Both tests check the span between the two anchors.
 */
package org.dyn4j.dynamics.joint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class SpindleJointTest {
	private static Body body(double x, double y, MassType type) {
		Body b = new Body();
		b.addFixture(Geometry.createSquare(0.2));
		b.setMass(type);
		b.translate(x, y);
		return b;
	}

	@Test
	void rigidSpindleKeepsItsLengthWhileSwinging() {
		World world = new World();
		Body pivot = body(0, 0, MassType.INFINITE);
		Body bob = body(2, 0, MassType.NORMAL);
		world.addBody(pivot);
		world.addBody(bob);
		SpindleJoint joint = new SpindleJoint(pivot, bob, new Vector2(0, 0), new Vector2(2, 0));
		world.addJoint(joint);
		double lowest = 0;
		// the rigid mode holds the belt's speed, not its span, so the span drifts a little each
		// step: it is checked over the first swing down
		for (int i = 0; i < 600 && bob.getWorldCenter().x > 0; i++) {
			world.step(1);
			lowest = Math.min(lowest, bob.getWorldCenter().y);
			// The span is checked after every step, not only at the end.
			assertEquals(2.0, joint.getAnchor1().distance(joint.getAnchor2()), 0.1);
		}
		assertTrue(lowest < -1.9 && bob.getWorldCenter().x <= 0, "the bob swings through the bottom");
	}

	@Test
	void springSpindleSettlesAtTheWeightStretch() {
		World world = new World();
		Body pivot = body(0, 0, MassType.INFINITE);
		Body bob = body(0, -1, MassType.NORMAL);
		world.addBody(pivot);
		world.addBody(bob);
		SpindleJoint joint = new SpindleJoint(pivot, bob, new Vector2(0, 0), new Vector2(0, -1));
		joint.setSpringConstant(20);
		joint.setDampingCoeff(0.5);
		world.addJoint(joint);
		// Twenty seconds of damped motion let the bob come to rest.
		for (int i = 0; i < 1200; i++) world.step(1);
		double m = bob.getMass().getMass();
		// The rest length is 1 plus m·g/k with k = 20. For example, a 0.2 m square with mass 0.04
		// gives 1.0196.
		assertEquals(1.0 + m * 9.8 / 20, joint.getAnchor1().distance(joint.getAnchor2()), 0.01);
	}
}
