/*
 * Checks how Camera2D maps world coordinates to a pixel area given as left, bottom, width and
 * height, and back again. It covers the default view and a zoomed, translated view, and shows that
 * update keeps the old matrices when the viewport width is zero.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dornenor.simphy.gfx.math.Vector3;
import org.junit.jupiter.api.Test;

class Camera2DTest {
	private static void assertVector(float x, float y, Vector3 v) {
		assertEquals(x, v.x, 1e-3);
		assertEquals(y, v.y, 1e-3);
	}

	@Test
	void projectsTheWorldOntoTheScreenAreaAndBack() {
		// A 200 x 100 world shown in a 400 x 200 pixel area that starts 10 px from the left.
		Camera2D camera = new Camera2D(200, 100);
		assertVector(10, 0, camera.project(new Vector3(0, 0, 0), 10, 0, 400, 200));
		// The scale is 400 / 200 = 2 and x is shifted by the 10 px offset, so world (100, 50)
		// lands at 10 + 200, 100; y is not flipped.
		assertVector(210, 100, camera.project(new Vector3(100, 50, 0), 10, 0, 400, 200));
		assertVector(410, 200, camera.project(new Vector3(200, 100, 0), 10, 0, 400, 200));
		// Unprojecting undoes both steps: (110 - 10) / 2 = 50 and 50 / 2 = 25.
		assertVector(50, 25, camera.unproject(new Vector3(110, 50, 0.5f), 10, 0, 400, 200));
	}

	@Test
	void zoomAndPositionChangeWhatIsShown() {
		Camera2D camera = new Camera2D(200, 100);
		camera.zoom = 2;
		camera.translate(50, 0);
		camera.update();
		// The center now shows 150, 50 and the area spans 400 x 200 world units.
		assertVector(200, 100, camera.project(new Vector3(150, 50, 0), 0, 0, 400, 200));
		// Half the 400 x 200 span is taken off the centre: 150 - 200 = -50 and 50 - 100 = -50.
		assertVector(-50, -50, camera.unproject(new Vector3(0, 0, 0.5f), 0, 0, 400, 200));
	}

	@Test
	void anEmptyViewportLeavesTheMatricesAlone() {
		Camera2D camera = new Camera2D(200, 100);
		camera.viewportWidth = 0;
		camera.update();
		// The result matches the default mapping from the first test.
		assertVector(210, 100, camera.project(new Vector3(100, 50, 0), 10, 0, 400, 200));
	}
}
