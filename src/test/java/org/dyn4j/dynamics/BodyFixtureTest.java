/*
 * Checks that a new shape on a settled body's fixture takes effect in collision. A unit box on a
 * 20 by 1 ground rests with its centre at 1.0. Once its fixture becomes a 1 by 3 rectangle, it is
 * pushed up to 2.0, which is the ground top of 0.5 plus half the new height.
 */
package org.dyn4j.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Rectangle;
import org.junit.jupiter.api.Test;

class BodyFixtureTest {
	@Test
	void aReplacedShapeCollidesInTheWorld() {
		World world = new World();
		Body ground = new Body();
		ground.addFixture(Geometry.createRectangle(20, 1));
		ground.setMass(MassType.INFINITE);
		world.addBody(ground);
		Body box = new Body();
		// the jar creates this fixture, so it is the program's BodyFixture
		BodyFixture f = box.addFixture(Geometry.createSquare(1));
		box.setMass(MassType.NORMAL);
		box.translate(0, 2);
		world.addBody(box);
		for (int i = 0; i < 120; i++) world.step(1);
		assertEquals(1.0, box.getWorldCenter().y, 0.02);

		Rectangle tall = Geometry.createRectangle(1, 3);
		f.setShape(tall);
		// The mass is recomputed from the new shape. The body is then woken, since a body that
		// rested for two seconds may be asleep and would not be moved by steps.
		box.setMass(MassType.NORMAL);
		box.setAsleep(false);
		assertSame(tall, box.getFixture(0).getShape());
		for (int i = 0; i < 120; i++) world.step(1);
		assertEquals(2.0, box.getWorldCenter().y, 0.02);
		assertThrows(NullPointerException.class, () -> f.setShape(null));
	}
}
