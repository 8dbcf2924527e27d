/*
 * Loads the main scene shader pair from classpath resources and registers every uniform name the
 * scene pass can set: transforms, camera position, material fields, one sun light, an array of
 * MAX_LIGHTS lights, fog, shadow-map samplers and per-cascade shadow data. Struct fields and array
 * elements are registered one by one under their full dotted or indexed names.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.shader;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene3d.ShaderProgram3D;
import org.dornenor.simphy.utilities.FileUtilities;

public class SceneShader3D extends ShaderProgram3D {
	
	/**
	 * Sets how many lights[i] entries createUniforms registers, nine names per entry, so 15 lights
	 * give 135 names out of the 171 registered in total.
	 */
	public static final int MAX_LIGHTS 		= 15;
	
	public void load(GL2 gl) {
		// Any exception from reading either resource or from the base load is caught and printed
		// here, so load returns normally and the caller gets no sign of the failure.
		try {
			super.load(gl, FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/scene_vertex.vs") + "\n",
					FileUtilities.readFileFromResource("/org/dornenor/simphy/gfx/canvas/scene3d/shader/scene_fragment.fs") + "\n");
			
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
		createUniform("camera_pos");
		createUniform("specularPower");
		createUniform("ambientLight");
		createUniform("material.ambient");
		createUniform("material.diffuse");
		createUniform("material.specular");
		createUniform("material.hasTexture");
		createUniform("material.hasNormalMap");
		createUniform("material.reflectance");
		
		createUniform("sunLight.color");
		createUniform("sunLight.direction");
		createUniform("sunLight.intensity");
		
		for(int i = 0; i < MAX_LIGHTS; i++) {
			String name = "lights[" + i + "]";
			createUniform(name + ".type");
			createUniform(name + ".color");
			createUniform(name + ".position");
			createUniform(name + ".intensity");
			createUniform(name + ".direction");
			createUniform(name + ".cutoff");
			createUniform(name + ".attenuation[0]");
			createUniform(name + ".attenuation[1]");
			createUniform(name + ".attenuation[2]");
		}
		
		createUniform("fog.isactive");
		createUniform("fog.color");
		createUniform("fog.density");

		createUniform("lightSpaceMatrix");
		createUniform("shadowMap_0");
		createUniform("shadowMap_1");
		createUniform("shadowMap_2");
		createUniform("shadowTextureSize");
		createUniform("normalMap");
		createUniform("renderShadow");
		
		// one set of uniforms per shadow cascade
		for(int i = 0; i < 3; i++){
			createUniform("cascadeFarPlanes[" + i + "]");
			createUniform("orthoProjectionMatrix[" + i + "]");
			createUniform("lightViewMatrix[" + i + "]");
		}
	}
	
}
