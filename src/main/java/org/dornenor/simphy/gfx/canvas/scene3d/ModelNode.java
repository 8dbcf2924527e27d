package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene3d.model.Curve;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Material;
import org.dornenor.simphy.gfx.canvas.scene3d.model.Model;

/**
 * A scene node that draws a {@link Model} and/or a {@link Curve} with a material.
 */
public class ModelNode extends SceneNode3D {
	public Model model;
	public Curve curve;
	public Material material = new Material();

	public ModelNode() {
	}

	public ModelNode(Model model) {
		this.model = model;
	}

	/**
	 * Sends the material to the scene shader and draws the model, then the curve.
	 */
	@Override
	protected void render(GL2 gl) {
		if (material != null) {
			if (Renderer3D.activeShader != null && Renderer3D.activeShader == Renderer3D.shaderProgram)
				Renderer3D.shaderProgram.setUniform("material", material);
			material.apply(gl);
		}
		if (model != null)
			model.render(gl);
		if (curve != null)
			curve.render(gl);
	}

	@Override
	protected void renderShadow(GL2 gl) {
		if (model != null)
			model.render(gl);
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}
}
