/*
 * Steps dyn4j worlds that have an AxisLock listener, and checks that bodies with a one-axis mass
 * type move only along their free axis. Rotation stays free, and a collision still bounces the
 * other body away. Each world advances by repeated step(1) calls, and 60 of them make one second,
 * as the timings below assume.
 */
package org.dyn4j.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class AxisLockTest {
	/**
	 * Builds a 1 m square body of the given mass type, centred at (x, y).
	 */
	private static Body box(double x, double y, MassType type) {
		Body b = new Body();
		b.addFixture(Geometry.createSquare(1.0));
		b.setMass(type);
		b.translate(x, y);
		return b;
	}

	@Test
	void oneAxisBodiesKeepTheirLineWhileTheWorldSteps() {
		World world = new World();
		world.addListener(new AxisLock());
		// an X_MOTION_ONLY box under gravity and pushed sideways: it slides but does not fall
		Body slider = box(0, 5, MassType.X_MOTION_ONLY);
		slider.setLinearVelocity(2, 0);
		// a Y_MOTION_ONLY box thrown sideways: it falls straight down
		Body faller = box(10, 5, MassType.Y_MOTION_ONLY);
		faller.setLinearVelocity(3, 0);
		faller.setAngularVelocity(1);
		world.addBody(slider);
		world.addBody(faller);
		// Sixty steps make one second: slider covers about 2 m at 2 m/s, and faller drops about
		// 4.9 m from y = 5 to near 0.1, which the y < 1 check allows.
		for (int i = 0; i < 60; i++) world.step(1);

		assertEquals(5.0, slider.getWorldCenter().y, 1e-9);
		assertEquals(2.0, slider.getWorldCenter().x, 0.05);
		assertEquals(10.0, faller.getWorldCenter().x, 1e-9);
		assertTrue(faller.getWorldCenter().y < 1.0);
		assertTrue(faller.getTransform().getRotationAngle() > 0.5, "rotation stays free");
	}

	@Test
	void oneAxisBodyIsHeldOnItsLineWhenStruck() {
		World world = new World();
		world.addListener(new AxisLock());
		Body target = box(0, 0, MassType.Y_MOTION_ONLY);
		// The velocity vector is zeroed in place through the getter.
		target.getLinearVelocity().zero();
		world.setGravity(World.ZERO_GRAVITY);
		// a ball hits the target from the left, slightly below its centre
		Body ball = new Body();
		ball.addFixture(Geometry.createCircle(0.25));
		ball.setMass(MassType.NORMAL);
		ball.translate(-3, -0.2);
		ball.setLinearVelocity(10, 0);
		world.addBody(target);
		world.addBody(ball);
		// At 10 m/s the ball closes the 2.25 m gap (3 m less the 0.5 half width and the 0.25
		// radius) in about 0.23 s, well inside the second stepped.
		for (int i = 0; i < 60; i++) world.step(1);

		assertEquals(0.0, target.getWorldCenter().x, 1e-9);
		assertEquals(new Vector2(), new Vector2(target.getLinearVelocity().x, 0));
		assertTrue(ball.getWorldCenter().x < 0, "the ball bounced off");
	}
}
