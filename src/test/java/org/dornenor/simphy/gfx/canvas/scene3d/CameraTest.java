/*
 * Checks the 3D Camera's projection, its axes and its orthographic mode, using a camera with a 90
 * degree field of view and a 400 x 200 screen, placed 10 units from its target at the origin.
 * Projected y counts up from the bottom of the screen, so 200 is the top edge.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.dornenor.simphy.gfx.math.Vector3;
import org.junit.jupiter.api.Test;

class CameraTest {
	private static void assertVector(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, 1e-3);
		assertEquals(y, v.y, 1e-3);
		assertEquals(z, v.z, 1e-3);
	}

	private static Camera camera() {
		// The 90 is the field of view in degrees, and 1 is the near distance.
		Camera camera = new Camera(90, 1, 100);
		camera.setSize(400, 200);
		camera.setPosition(0, 0, 10);
		return camera;
	}

	@Test
	void perspectiveCameraProjectsAroundItsTarget() {
		Camera camera = camera();
		// The target lands in the middle of the screen, at 9 units in front of the near plane.
		Vector3 center = camera.project(new Vector3());
		assertEquals(200, center.x, 1e-3);
		assertEquals(100, center.y, 1e-3);
		// With a 90 degree field of view the top edge at distance 10 is 10 units up.
		assertEquals(200, camera.project(new Vector3(0, 10, 0)).y, 1e-2);
		assertVector(3, -2, 0, camera.unproject(camera.project(new Vector3(3, -2, 0))));
		// The aspect is 400 / 200.
		assertEquals(2, camera.getAspect(), 1e-6);
		// The top of the near plane is 1 * tan(45 degrees).
		assertEquals(1, camera.getTop(), 1e-3);
	}

	@Test
	void axesAndOrientationFollowTheLookDirection() {
		Camera camera = camera();
		camera.setPosition(10, 0, 0);
		Vector3[] uvn = camera.getCameraUVNAxes();
		assertVector(0, 0, -1, uvn[0]);
		assertVector(0, 1, 0, uvn[1]);
		// The n axis points from the target back to the camera, and the look direction is its
		// opposite.
		assertVector(1, 0, 0, uvn[2]);
		assertVector(-1, 0, 0, camera.getWorldDirection());
		// A quarter turn about y.
		assertEquals(Math.sqrt(0.5), Math.abs(camera.quaternion.w), 1e-4);
		// A quarter turn has cos 45 and sin 45 degrees, both sqrt(0.5), as its w and y parts. Only
		// magnitudes are compared, so the sign is left open.
		assertEquals(Math.sqrt(0.5), Math.abs(camera.quaternion.y), 1e-4);
	}

	@Test
	void orthographicCameraKeepsTheHeightSeenAtTheTarget() {
		Camera camera = camera();
		camera.setOrthographic(true);
		// The orthographic half height equals the perspective half height at the target distance
		// of 10.
		assertEquals(10, camera.getTop(), 1e-3);
		// Depth does not change the orthographic projection, so z = -50 still reaches the top.
		assertEquals(200, camera.project(new Vector3(0, 10, -50)).y, 1e-2);
		camera.zoom = 2;
		camera.updateMatrices();
		// Zoom 2 halves the half height to 5, so y = 2.5 is half of that: 100 + 100 * 0.5 = 150.
		assertEquals(150, camera.project(new Vector3(0, 2.5f, 0)).y, 1e-2);
	}
}
