/*
 * Checks the camera alone, without a window: zoom about a point, the glide after a fling, and
 * timed moves to a target offset and scale. The helper maps a world point to the screen by adding
 * the offset and multiplying by the scale, the relation the zoom test holds fixed.
 */
package org.dornenor.simphy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class WorldCameraTest {

	/** Screen position, from the view's centre with y up, of a world point. */
	private static Vector2 onScreen(WorldCamera camera, Vector2 world) {
		return world.sum(camera.getOffset()).multiply(camera.getScale());
	}

	@Test
	void zoomingAboutAPointKeepsThatPointWhereItIsOnScreen() {
		WorldCamera camera = new WorldCamera(40, new Vector2(1, 2));
		Vector2 delta = new Vector2(3, -1);
		// With scale 40 and offset (1, 2), the point is (2, -3) and shows at (120, -40); after
		// each zoom it must still show there.
		Vector2 point = camera.getOffset().getNegative().sum(delta);
		Vector2 before = onScreen(camera, point);

		camera.zoomInAboutPoint(delta);
		assertEquals(40 * WorldCamera.ZOOM_FACTOR, camera.getScale(), 1e-9);
		assertEquals(before.x, onScreen(camera, point).x, 1e-9);
		assertEquals(before.y, onScreen(camera, point).y, 1e-9);

		// Point plus offset is the point's place relative to the view centre, the same form as the
		// delta the first zoom took.
		camera.zoomToAboutPoint(10, point.difference(camera.getOffset().getNegative()));
		assertEquals(before.x, onScreen(camera, point).x, 1e-9);
		assertEquals(before.y, onScreen(camera, point).y, 1e-9);
	}

	@Test
	void aFlingGlidesWithTheDragAndComesToRest() {
		WorldCamera camera = new WorldCamera(50, new Vector2());
		// dragged right and down on screen
		camera.setVelocity(300, 300);
		// 120 steps of 1/60 s give two seconds of glide.
		for (int i = 0; i < 120; i++) {
			camera.update(1 / 60.0);
		}
		Vector2 rest = camera.getOffset().copy();
		assertTrue(rest.x > 0.5, "the scene follows the drag to the right");
		assertTrue(rest.y < -0.5, "screen down is world down");
		// A further full second must leave the offset unchanged, so the glide has already come to
		// rest.
		camera.update(1.0);
		assertEquals(rest, camera.getOffset(), "the glide has stopped");

		camera.setVelocity(300, 0);
		camera.toOrigin();
		camera.update(1.0);
		assertTrue(camera.getOffset().isZero(), "going to the origin stops the glide");
	}

	@Test
	void aMoveEndsExactlyOnItsTargetUnlessEndedEarly() {
		WorldCamera camera = new WorldCamera(100, new Vector2());
		// Moves to offset (-5, 5) and scale 20 over 0.5 s; at 0.25 s x is -2.5, half of -5, and at
		// 0.55 s the move is past its time and sits exactly on the target.
		camera.applyAction(new Vector2(-5, 5), 20, 0.5);
		camera.update(0.25);
		assertTrue(camera.isActionActive());
		assertEquals(-2.5, camera.getOffset().x, 1e-9, "half way at half time");
		camera.update(0.3);
		assertFalse(camera.isActionActive());
		assertEquals(new Vector2(-5, 5), camera.getOffset());
		assertEquals(20, camera.getScale(), 0.0);

		camera.applyAction(new Vector2(), 100, 1.0);
		camera.update(0.1);
		// Ending the move early must hold the offset where the 0.1 s step left it.
		camera.endAction();
		Vector2 stopped = camera.getOffset().copy();
		camera.update(1.0);
		assertEquals(stopped, camera.getOffset());
	}
}
