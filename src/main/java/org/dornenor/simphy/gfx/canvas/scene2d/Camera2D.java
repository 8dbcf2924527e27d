package org.dornenor.simphy.gfx.canvas.scene2d;

import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * Orthographic camera of a 2D scene. It shows viewportWidth by viewportHeight world units (times
 * zoom) centered on position, with y up. Call update after changing any field.
 */
public class Camera2D {
	public final Vector3 position = new Vector3();
	public float zoom = 1;
	public float viewportWidth;
	public float viewportHeight;
	public float near = -1;
	public float far = 1;
	public final Matrix4 projection = new Matrix4();
	public final Matrix4 view = new Matrix4();
	/** projection times view: world to normalized device coordinates. */
	public final Matrix4 combined = new Matrix4();
	public final Matrix4 invCombined = new Matrix4();

	public Camera2D() {
	}

	/**
	 * Centers the camera on the rectangle from 0, 0 to viewportWidth, viewportHeight.
	 */
	public Camera2D(float viewportWidth, float viewportHeight) {
		this.viewportWidth = viewportWidth;
		this.viewportHeight = viewportHeight;
		position.set(viewportWidth / 2, viewportHeight / 2, 0);
		update();
	}

	/**
	 * Recomputes the matrices. An empty viewport leaves them unchanged.
	 */
	public void update() {
		if (viewportWidth == 0 || viewportHeight == 0 || zoom == 0)
			return;
		projection.setToOrtho(zoom * -viewportWidth / 2, zoom * viewportWidth / 2, zoom * -viewportHeight / 2,
				zoom * viewportHeight / 2, near, far);
		view.setToIdentity().translate(-position.x, -position.y, -position.z);
		combined.set(projection).multiply(view);
		invCombined.set(combined.getInverse());
	}

	public void translate(float x, float y) {
		position.set(position.x + x, position.y + y, position.z);
	}

	/**
	 * Converts screen coordinates (origin at the bottom left of the screen area, y up; z 0 at the
	 * near plane, 1 at the far plane) to world coordinates, in place.
	 */
	public Vector3 unproject(Vector3 screenCoords, int viewportX, int viewportY, int viewportWidth,
			int viewportHeight) {
		float x = screenCoords.x - viewportX, y = screenCoords.y - viewportY;
		return screenCoords.set(invCombined.project(2 * x / viewportWidth - 1, 2 * y / viewportHeight - 1,
				2 * screenCoords.z - 1));
	}

	/**
	 * Converts world coordinates to screen coordinates as unproject takes them, in place.
	 */
	public Vector3 project(Vector3 worldCoords, int viewportX, int viewportY, int viewportWidth,
			int viewportHeight) {
		Vector3 v = combined.project(worldCoords.x, worldCoords.y, worldCoords.z);
		return worldCoords.set(viewportWidth * (v.x + 1) / 2 + viewportX, viewportHeight * (v.y + 1) / 2 + viewportY,
				(v.z + 1) / 2);
	}
}
