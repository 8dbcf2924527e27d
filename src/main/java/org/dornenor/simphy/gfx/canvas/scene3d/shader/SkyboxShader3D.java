/*
 * Loads the skybox shader pair from classpath resources and registers its three uniforms, a
 * projection matrix, a model-view matrix and the sampler named samp; any load exception is only
 * printed.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.shader;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene3d.ShaderProgram3D;
import org.dornenor.simphy.utilities.FileUtilities;

public class SkyboxShader3D extends ShaderProgram3D {
	
	public void load(GL2 gl) {
		try {
			super.load(gl, FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/skybox_vertex.vs") + "\n",
					FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/skybox_fragment.fs") + "\n");
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createUniforms() {
		createUniform("projectionMatrix");
		createUniform("modelViewMatrix");
		createUniform("samp");
	}
	
}
