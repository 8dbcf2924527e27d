/*
 * A billboard node that shows an image on a plane with the texture's aspect ratio and turns toward
 * the scene camera on every update. If the material has a texture, rendering goes through the base
 * renderer. Otherwise the node's name is drawn as 3D text, scaled by the camera's screen height
 * and the node's world scale.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene3d.Camera;
import org.dornenor.simphy.gfx.canvas.scene3d.ModelNode;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureManager;
import org.dornenor.simphy.renderer.TextureResource;

public class Sprite extends ModelNode {
	public Sprite(String img) {
		Mesh m;

		TextureResource t = TextureManager.getTexture(img);
		if (t != null) {
			// The longer side gets length 1, so a 200x100 texture gives a 1 by 0.5 plane; a
			// missing texture gives a 1 by 1 plane.
			if (t.getHeight() < t.getWidth()) {
				m = Meshes.instance.createPlane(1.0f, t.getHeight() / (float) t.getWidth(), 1, 1);
			} else {
				m = Meshes.instance.createPlane(t.getWidth() / (float) t.getHeight(), 1.0f, 1, 1);
			}
		} else {
			m = Meshes.instance.createPlane(1, 1, 1, 1);
		}

		name = m.getId();
		model = new Model(null);
		model.addMesh(m);

		setName(img);

		material = new Material(Color.WHITE);
		material.setMaterialFaces(true, false);
		material.setTexture(img);
	}

	/**
	 * Unlike Path, there is no scene check here, so the node must be in a scene before it updates.
	 */
	@Override
	protected boolean update(float dt) {
		// on update always rotate the billboard to face the camera
		
		// get the scene's camera
		Camera camera = scene.getCamera();

		// make the view's up vector point up
		up = camera.getCameraUVNAxes()[1].clone(null);

		// turn this node to look at the Camera
		lookat(camera.getPosition());

		return false;
	}

	@Override
	protected void render(GL2 gl) {
		if (material.texture != null) {
			super.render(gl);
		} else {
			Camera renderingCamera = Scene3D.renderingCamera;

			float dist = getWorldPosition().clone(null).distance(renderingCamera.getWorldPosition());

			float far = renderingCamera.getFar();
			float near = renderingCamera.getNear();
			if (renderingCamera.isOrthographic()) {
				dist = (dist - near) / (far - near);

			} else {
				dist = (dist - near) / (far - near);
			}

			float renderHeight = renderingCamera.getScreenHeight()/(renderingCamera.getTop()-renderingCamera.getBottom()); 

			float fontHeight = RenderUtilities.normalTextRenderer.getFontMetrics().getHeight();

			float worldScale = getWorldScale().getMagnitude();

			// Text shrinks as the world scale or the screen height grows: a world scale of 2 and a
			// height of 500 give 1/2/500 = 0.001.
			float renderScale = (1.0f / worldScale) / renderingCamera.getScreenHeight();

			RenderUtilities.normalTextRenderer.getTextRenderer().begin3DRendering();
			RenderUtilities.normalTextRenderer.getTextRenderer().draw3D(name, 0, 0, 0, renderScale);
			RenderUtilities.normalTextRenderer.getTextRenderer().end3DRendering();

		}
	}
}
