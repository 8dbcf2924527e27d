/*
 * Hangs a body from a fixed one on a SpringJoint whose last two constructor arguments act as
 * stiffness and damping. It checks the length at rest, the reaction force, and a spring with both
 * set to zero.
 */
package org.dyn4j.dynamics.joint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class SpringJointTest {
	private static Body body(double x, double y, MassType type) {
		Body b = new Body();
		b.addFixture(Geometry.createSquare(0.5));
		b.setMass(type);
		b.translate(x, y);
		return b;
	}

	@Test
	void hangingMassSettlesWhereTheSpringCarriesItsWeight() {
		World world = new World();
		Body ceiling = body(0, 0, MassType.INFINITE);
		Body weight = body(0, -1, MassType.NORMAL);
		world.addBody(ceiling);
		world.addBody(weight);
		SpringJoint spring = new SpringJoint(ceiling, weight, new Vector2(0, 0), new Vector2(0, -1), 10, 1);
		world.addJoint(spring);
		// Twenty seconds for the damped oscillation to die out.
		for (int i = 0; i < 1200; i++) world.step(1);
		double m = weight.getMass().getMass();
		double stretch = m * 9.8 / 10;
		// The expected length is the 1 m start length plus m·g/10; for example, m = 0.25 gives
		// 1.245.
		assertEquals(1.0 + stretch, spring.getAnchor1().distance(spring.getAnchor2()), 1e-3);
		// the reaction force on the weight carries it
		assertEquals(m * 9.8, spring.getReactionForce(world.getStep().getInverseDeltaTime()).getMagnitude(), 1e-2);
	}

	@Test
	void springWithoutStiffnessOrDampingExertsNoForce() {
		World world = new World();
		Body ceiling = body(0, 0, MassType.INFINITE);
		Body weight = body(0, -1, MassType.NORMAL);
		world.addBody(ceiling);
		world.addBody(weight);
		// With stiffness and damping both zero, the joint should leave the weight to gravity
		// alone.
		SpringJoint spring = new SpringJoint(ceiling, weight, new Vector2(0, 0), new Vector2(0, -1), 0, 0);
		world.addJoint(spring);
		for (int i = 0; i < 60; i++) world.step(1);
		// free fall for one second
		assertEquals(-1 - 4.9, weight.getWorldCenter().y, 0.1);
		// A negative spring constant is rejected, while the zero used above is accepted.
		assertThrows(IllegalArgumentException.class, () -> spring.setSpringConstant(-1));
	}
}
