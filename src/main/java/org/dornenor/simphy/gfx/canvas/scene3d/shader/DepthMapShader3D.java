package org.dornenor.simphy.gfx.canvas.scene3d.shader;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene3d.ShaderProgram3D;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * Loads the shader that renders depth from the light's view, filling shadow maps; it registers
 * the transform uniforms and the texture sampler.
 */
public class DepthMapShader3D extends ShaderProgram3D {
	
	public void load(GL2 gl) {
		try {
			super.load(gl, FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/depthmap_vertex.vs") + "\n",
					FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/depthmap_fragment.fs") + "\n");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createUniforms() {
		createUniform("lightViewMatrix");
		createUniform("orthoProjectionMatrix");
		createUniform("modelMatrix");
		createUniform("lightSpaceMatrix");
		createUniform("texture_sampler");
	}
	
}
