/*
 * Loads the skybox shader pair from two classpath resources, appending a newline to each source,
 * and registers the uniforms projectionMatrix, modelViewMatrix and samp; resource read failures
 * are printed.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.utilities.FileUtilities;

public class SkyboxShader3D extends ShaderProgram3D{

	public void load(GL2 gl){
		try {
			super.load(gl, FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/skybox_vertex.vs")+"\n",
					FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/skybox_fragment.fs")+"\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createUniforms(){
		createUniform("projectionMatrix");
		createUniform("modelViewMatrix");
		createUniform("samp");
	}

}
