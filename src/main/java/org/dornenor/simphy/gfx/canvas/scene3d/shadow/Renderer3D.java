/*
 * Keeps the 3D renderer's state in static fields shared by every caller: the scene and depth-map
 * shader programs plus a slot for whichever one is active, the shadow cascades and buffer, ambient
 * colour, sun light, skybox and a matrix stack. The static entry points take a GL2 context;
 * render, renderDepthMap and renderSkybox also take the Camera and Scene3D to draw from.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.shadow;

import com.jogamp.opengl.GL2;

import java.util.List;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene3d.Camera;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.gfx.canvas.scene3d.ShaderProgram3D;
import org.dornenor.simphy.gfx.canvas.scene3d.SkyBox;
import org.dornenor.simphy.gfx.canvas.scene3d.SunLight;
import org.dornenor.simphy.gfx.canvas.scene3d.shader.DepthMapShader3D;
import org.dornenor.simphy.gfx.canvas.scene3d.shader.SceneShader3D;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Matrix4Stack;

public class Renderer3D {
	
	/**
	 * Declared as the base type so it can hold either the SceneShader3D or the DepthMapShader3D
	 * below.
	 */
	public static ShaderProgram3D activeShader;
	public static SceneShader3D shaderProgram;
	public static DepthMapShader3D depthMapShader;
	
	/**
	 * Both shaders register a uniform named lightSpaceMatrix; being protected, this field is
	 * reachable from this package and subclasses only.
	 */
	protected static Matrix4 LightSpaceMatrix;
	
	/**
	 * Each ShadowCascade keeps its own light view and orthographic projection, the pair the scene
	 * shader registers per cascade as lightViewMatrix[i] and orthoProjectionMatrix[i] for i from 0
	 * to 2, next to cascadeFarPlanes[i].
	 */
	private static List<ShadowCascade> cascades;
	private static ShadowBuffer shadowBuffer;
	private static float[] cascadeFarPlanes;
	
	protected static Color ambientLight;
	protected static int lightIndex;
	protected static SunLight sunlight;
	protected static SkyBox skybox;
	
	public static Matrix4Stack matrixStack;
	
	public Renderer3D() {
		throw new Error("Unresolved compilation problems: \n\tShaderProgram3D cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tScene3D cannot be resolved to a type\n\tCamera cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tCamera cannot be resolved to a type\n\tScene3D cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tShadowMap cannot be resolved to a variable\n\tShadowMap cannot be resolved to a variable\n\tCamera cannot be resolved to a type\n\tScene3D cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n");
	}
	
	public static void init(GL2 gl){
		throw new Error("Unresolved compilation problems: \n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n");
	}
	
	public static void render(GL2 gl, Scene3D scene, Camera camera){
		throw new Error("Unresolved compilation problems: \n\tScene3D cannot be resolved to a type\n\tCamera cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n");
	}
	
	public static void renderDepthMap(GL2 gl, Camera camera, Scene3D scene, boolean recompute){
		throw new Error("Unresolved compilation problems: \n\tCamera cannot be resolved to a type\n\tScene3D cannot be resolved to a type\n\tSunLight cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tShadowMap cannot be resolved to a variable\n\tShadowMap cannot be resolved to a variable\n");
	}
	
	public static void renderSkybox(GL2 gl, Camera camera, Scene3D scene){
		throw new Error("Unresolved compilation problems: \n\tCamera cannot be resolved to a type\n\tScene3D cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tShaderProgram3D cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n\tSkyBox cannot be resolved to a type\n");
	}
}
