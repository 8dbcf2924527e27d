/*
 * A scene node that fills a 2D path with a fixed aqua color. When camera facing is on and the node
 * belongs to a scene, each update takes the camera's up axis and turns the node toward the camera;
 * otherwise it runs the base update.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.canvas.scene3d.Camera;
import org.dornenor.simphy.gfx.canvas.scene3d.ModelNode;

public class Path extends ModelNode {

	Path2D path;
	private boolean alwaysFacingCamera = false;

	public Path(Path2D path) {
		this(path, false);
	}

	public Path(Path2D path, boolean alwaysFacingCamera) {
		this.path = path;
		this.alwaysFacingCamera = alwaysFacingCamera;
	}

	@Override
	public boolean update(float dt) {
		// With no scene there is no camera to face, so camera facing falls back to the base
		// update.
		if (alwaysFacingCamera && scene != null) {
			// get the scene's camera
			Camera camera = scene.getCamera();
			// make the view's up vector point up
			up = camera.getCameraUVNAxes()[1].clone(null);
			// turn this node to look at the Camera
			lookat(camera.getPosition());
		} else {
			super.update(dt);
		}
		return false;
	}

	public boolean isAlwaysFacingCamera() {
		return alwaysFacingCamera;
	}

	public void setAlwaysFacingCamera(boolean alwaysFacingCamera) {
		this.alwaysFacingCamera = alwaysFacingCamera;
	}

	@Override
	protected void render(GL2 gl) {
		Color c = Color.AQUA;

		gl.glColor4f(c.r, c.g, c.b, c.a);
		path.fill(gl);
	}
}
