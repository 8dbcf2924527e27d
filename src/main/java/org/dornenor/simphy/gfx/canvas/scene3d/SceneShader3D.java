/*
 * Scene shader program: loads its vertex and fragment sources from classpath resources and
 * registers the uniform names that Renderer3D sets by name.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.utilities.FileUtilities;

public class SceneShader3D extends ShaderProgram3D {
	// Maximum lights in the scene.
	public final static int MAX_LIGHTS = 15;
	
	public void load(final GL2 gl) {
		// Each source gets a trailing newline; any read or load exception is printed and
		// swallowed, so the caller sees no error.
		try {
			super.load(	gl, 
						FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/scene_vertex.vs" ) + "\n",
						FileUtilities.readFileFromResource( "/org/dornenor/simphy/gfx/canvas/scene3d/scene_fragment.fs" ) + "\n");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void createUniforms() {
		createUniform("projectionMatrix");
		createUniform("viewMatrix");
		createUniform("modelMatrix");
		createUniform("modelViewMatrix");
		createUniform("texture_sampler");
		createUniform("textureOffset");
		createUniform("specularPower");
		createUniform("ambientLight");
		
		createUniform("material.lightingMode");
		createUniform("material.ambient");
		createUniform("material.diffuse");
		createUniform("material.opacity");
		createUniform("material.specular");
		createUniform("material.hasTexture");
		createUniform("material.hasNormalMap");
		
		createUniform("material.reflectance");
		
		createUniform("sunLight.skyColor");
		createUniform("sunLight.groundColor");
		createUniform("sunLight.direction");
		createUniform("sunLight.intensity");
		
		// Every light slot registers nine names, so 15 slots give 135 uniforms; each attenuation
		// element is registered separately because GLSL array elements have their own locations.
		for (int i = 0; i < MAX_LIGHTS; i++) {
			String uniformName = "lights[" + i + "]";
			createUniform(uniformName + ".type");
			createUniform(uniformName + ".color");
			createUniform(uniformName + ".position");
			createUniform(uniformName + ".intensity");
			createUniform(uniformName + ".direction");
			createUniform(uniformName + ".cutoff");
			createUniform(uniformName + ".attenuation[0]");
			createUniform(uniformName + ".attenuation[1]");
			createUniform(uniformName + ".attenuation[2]");
		}
		
		createUniform("fog.isactive");
		createUniform("fog.color");
		createUniform("fog.density");
		
		createUniform("lightSpaceMatrix");
		// Sampler uniforms; Renderer3D points shadowMap at unit 2 and normalMap at unit 1.
		createUniform("shadowMap");
		createUniform("normalMap");
		createUniform("renderShadow");
	}
}
