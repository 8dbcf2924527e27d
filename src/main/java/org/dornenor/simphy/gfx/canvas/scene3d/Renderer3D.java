/*
 * Draws a 3D scene with OpenGL, using shared static state. The first render call only creates and
 * loads the scene shader, the depth-map shader, the shadow map and the model matrix. Each later
 * call can first render a sun depth map into the shadow map's framebuffer and draw the skybox. It
 * then binds the scene shader, sets its camera, fog, sun and light uniforms, and has the shape
 * group draw itself.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene3d.shader.DepthMapShader3D;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector3;

public class Renderer3D {
	public static ShaderProgram3D activeShader = null;
	public static SceneShader3D shaderProgram;
	public static DepthMapShader3D depthMapShader;
	protected static Matrix4 lightSpaceMatrix;
	public static ShadowMap shadowMap;
	/**
	 * render overwrites this every frame with alpha 0.5 before uploading it.
	 */
	protected static Color	ambientLight	= new Color( 0.1f, 0.1f, 0.1f, 0.1f );	// used	to light the vertex
	protected static int lightIndex = 0;
	protected static SkyBox skybox;
	public static Matrix4 modelMatrix;
	
	public static void init(final GL2 gl) {
		shaderProgram = new SceneShader3D();
		shaderProgram.load(gl);
		shadowMap = new ShadowMap();
		depthMapShader = new DepthMapShader3D();
		depthMapShader.load(gl);
		lightSpaceMatrix = new Matrix4();
		shadowMap.init(gl);
		modelMatrix = new Matrix4();
	}
	
	public static void render(final GL2 gl, final Scene3D scene, final Camera camera) {
		
		if (shaderProgram == null) {
			// The first call only creates GL resources and draws nothing; drawing starts on the
			// next call.
			init(gl);
			return;
		}
		
		if (shaderProgram.programID == 0) {
			return;
		}
		
		modelMatrix.setToIdentity();
		
		// Without a usable shadow map the scene's own flag is cleared, so shadows stay off for
		// this scene in later frames too.
		if (!shadowMap.isDefined) {
			scene.setRenderShadows(false);
		}
		
		if (scene.isRenderShadows() && shadowMap.isDefined) {
			renderDepthMap(gl, camera, scene);
			// The depth pass left the viewport at the shadow map size, so it is restored to the
			// scene viewport before the skybox and scene draw.
			gl.glViewport((int) scene.viewport.x, (int) scene.viewport.y, (int) scene.viewport.width, (int) scene.viewport.height);
			gl.glActiveTexture(33986);
			gl.glBindTexture(3553, shadowMap.getDepthMapTextureID() );
		}
		
		if (scene.isSkyBoxEnabled()) {
			renderSkybox(gl, camera, scene);
		}
		
		shaderProgram.bind(gl);
		activeShader = shaderProgram;
		ambientLight.set(0.1f, 0.1f, 0.1f, 0.5f);
		shaderProgram.setUniform("ambientLight", ambientLight);
		shaderProgram.setUniform("specularPower", 10f);
		shaderProgram.setUniform("textureOffset", 0f, 0f, 1f, 1f);
		shaderProgram.setUniform("projectionMatrix", camera.getProjectionMatrix());
		
		shaderProgram.setUniform("viewMatrix", camera.getViewMatrix());
		shaderProgram.setUniform("camera_pos", new Vector3());
		shaderProgram.setUniform("fog", scene.getFog());
		shaderProgram.setUniform("sunLight.skyColor", scene.sunLight.getColor());
		shaderProgram.setUniform("sunLight.groundColor", scene.sunLight.getGroundColor());
		// The sun direction goes through the view matrix, so the shader gets it in camera space.
		shaderProgram.setUniform("sunLight.direction", camera.getViewMatrix().transformDir(scene.sunLight.getDirection()) );
		shaderProgram.setUniform("sunLight.intensity", scene.sunLight.getIntensity());
		// Sampler uniforms hold texture unit numbers: color on 0, normal map on 1, shadow depth
		// map on 2.
		shaderProgram.setUniform("texture_sampler", 0);
		shaderProgram.setUniform("normalMap", 1);
		shaderProgram.setUniform("shadowMap", 2);
		shaderProgram.setUniform("lightSpaceMatrix", scene.sunLight.getViewProjectionMatrix() );
		shaderProgram.setUniform("renderShadow", scene.isRenderShadows() ? 1 : 0 );
		
		// Uniform values persist in a program between frames, so every light slot's intensity is
		// zeroed first.
		for (int i = 0; i < SceneShader3D.MAX_LIGHTS; i++) {
			shaderProgram.setUniform("lights[" + i + "].intensity", 0.0f);//Assign each light a 0.0 intensity.
		}
		
		lightIndex = 0;
		
		scene.shapeGroup.renderAll(gl);
		for (int i = 0; i < scene.shapeList.size(); i++) {
			
		}
		
		shaderProgram.unbind(gl);
	}
	
	public static void renderDepthMap(final GL2 gl, final Camera camera, final Scene3D scene) {
	    gl.glDepthMask(true);
	    // Selects front-face culling for the depth pass; it only has an effect while GL_CULL_FACE
	    // is enabled, which this method does not enable itself.
	    gl.glCullFace( GL2.GL_FRONT );
		depthMapShader.bind(gl);
		activeShader = depthMapShader;
		gl.glEnable(GL2.GL_DEPTH_TEST);
		// The scissor test would also clip drawing into the shadow framebuffer, so it is off for
		// this pass and turned back on at the end.
		gl.glDisable(GL2.GL_SCISSOR_TEST);
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, shadowMap.getDepthMapFBO());
		gl.glClear(gl.GL_DEPTH_BUFFER_BIT|gl.GL_COLOR_BUFFER_BIT);
		gl.glViewport( 0, 0, ShadowMap.SHADOW_MAP_WIDTH, ShadowMap.SHADOW_MAP_HEIGHT);
		scene.sunLight.update(camera);//TODO dont update everytime in the begining of a render phase.
		
		depthMapShader.setUniform("lightSpaceMatrix", scene.sunLight.getViewProjectionMatrix() );
		depthMapShader.setUniform("texture_sampler", 0);
		
		scene.shapeGroup.renderAllShadow(gl);
		
		depthMapShader.unbind(gl);
		
		// Framebuffer 0 returns drawing to the default framebuffer; culling is left disabled with
		// its mode back on GL_BACK.
		gl.glBindFramebuffer(gl.GL_FRAMEBUFFER, 0);
		gl.glDisable(GL2.GL_CULL_FACE);
	    gl.glCullFace( GL2.GL_BACK );
		gl.glEnable(GL2.GL_SCISSOR_TEST);
		gl.glDisable(GL2.GL_POLYGON_OFFSET_FILL);
		
	}
	
	public static void renderSkybox(final GL2 gl, final Camera camera, final Scene3D scene) {
		// The skybox is created on first use and kept for all later frames.
		if (skybox == null) {
			skybox = new SkyBox();
			skybox.init(gl);
		}
		
		if (skybox.shader == null) {
			return;
		}
		skybox.shader.bind(gl);
		activeShader = skybox.shader;
		
		gl.glEnable( GL2.GL_TEXTURE_CUBE_MAP );
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		gl.glBindTexture( GL2.GL_TEXTURE_CUBE_MAP, skybox.textureID );
		
		// Near plane 0.1 and far plane 3 for the skybox projection; a near plane of 0 would collapse depth.
		skybox.shader.setUniform("projectionMatrix", new Matrix4().setToPerspective( camera.getFov(), camera.getAspect(), 0.1f, 3) );
		skybox.shader.setUniform("modelViewMatrix", camera.getViewMatrix().clone(null).scale(1, -1, -1) );
		skybox.shader.setUniform("samp", 0);
		// With depth writes and the depth test off the skybox leaves no depth behind, so anything
		// drawn afterwards covers it.
		gl.glDepthMask(false);
		gl.glEnable( GL2.GL_CULL_FACE );
		gl.glFrontFace( GL2.GL_CCW );
		gl.glDisable( GL2.GL_DEPTH_TEST );
		gl.glEnable( GL2.GL_TEXTURE_CUBE_MAP_SEAMLESS ); 
		gl.glEnableClientState( GL2.GL_VERTEX_ARRAY );
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, skybox.vbuff);
		// 36 vertices are six cube faces, each two triangles of three vertices.
		gl.glDrawArrays( GL2.GL_TRIANGLES, 0, 36 );
		gl.glDisableClientState( GL2.GL_VERTEX_ARRAY );
		gl.glDisable( GL2.GL_TEXTURE_CUBE_MAP );
		gl.glEnable( GL2.GL_DEPTH_TEST );
		gl.glDepthMask(true);
		gl.glDisable( GL2.GL_TEXTURE_CUBE_MAP_SEAMLESS );
		skybox.shader.unbind(gl);
	}
}
