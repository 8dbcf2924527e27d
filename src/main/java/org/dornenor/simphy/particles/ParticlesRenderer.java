/*
 * Draws every particle of a dyn4j ParticleSystem as OpenGL immediate-mode points, one vertex per
 * particle, with blending, point sprites and an optional GLSL shader chosen by the render mode in
 * the system's definition. On the first render that has particles, static shared state is built
 * once: a 64x64 white RGBA sprite texture whose alpha fades radially through a smoothstep curve,
 * and the particle shader with default uniforms. Each render sets GL state for the mode, derives
 * the point size from particle radius, camera scale and a per-mode multiplier, emits the points,
 * then restores blending, sprites, smoothing, point size and program. dispose frees the texture
 * and shader and clears the flag, so the next render rebuilds them.
 */
package org.dornenor.simphy.particles;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleColor;
import org.dyn4j.particle.ParticleSystem;
import org.dyn4j.particle.ParticleSystemDef;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.gfx.ShaderProgram;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.FileUtilities;

public class ParticlesRenderer {
	/**
	 * Shader wrapper whose uniform location fields start at -1; load reads the vertex and fragment
	 * sources from classpath resources, appends a newline to each, and returns false after
	 * printing the stack trace on any exception.
	 */
	protected static class ParticleShader extends ShaderProgram {
		public int texture = -1, use_texture = -1, var_col = -1, vel = -1;
		public int falloff_exp1 = -1, falloff_exp2 = -1, falloff_mult = -1, color_mult = -1;
		@Override
		public boolean load(GL2 gl) {
			try {
				return super.load(gl, FileUtilities.readFileFromResource("/org/dornenor/simphy/particles/particle_render.vs")+"\n",
						FileUtilities.readFileFromResource("/org/dornenor/simphy/particles/particle_render.fs")+"\n");
			} catch(Exception e) {
				e.printStackTrace();
			}
			return false;
		}
	}
	/**
	 * Static state shared by every call: textureID -1 and a null shader mean nothing is allocated,
	 * and initialised guards the lazy build in render.
	 */
	private static int textureID=-1;
	private static boolean initialised = false;
	private static ParticleShader shader;
	//mode 0 = GL points
	//mode 1 = smoothed GL points
	//mode 2 = Particle Shader (GLSL)
	//mode 3 = texture mixing with the particle shader
	//mode 4 = texture mixing with textured point sprites
	public static int renderMode = 4;
	/**
	 * Overwritten on every render according to the chosen mode, so the value seen here is the one
	 * used for the last frame drawn.
	 */
	public static float particle_size_multiplier = 3.0f;
	private static void initialize(GL2 gl) {
		// Freeing any earlier texture and shader first keeps a repeated initialisation from
		// leaking GL objects.
		dispose(gl);
		
		int[] res = new int[1];
		gl.glGenTextures(1, res, 0);
		textureID = res[0];
		gl.glEnable(GL.GL_TEXTURE_2D);
		gl.glActiveTexture(GL.GL_TEXTURE0);
		gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MIN_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_MAG_FILTER, GL.GL_LINEAR);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameteri(GL.GL_TEXTURE_2D, GL.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_EDGE);
		gl.glTexParameterf(GL.GL_TEXTURE_2D, GL2.GL_GENERATE_MIPMAP, 1.0f);
		final int sz = 64;
		byte[] texels = new byte[sz*sz*4];
		
		int t=0;//texture precompute
		for(int i=0; i<sz; i++) {
			for(int j=0; j<sz; j++) {
				// Texel centres are mapped into [-1,1]; for example j=63 gives
				// x=(63.5/64)*2-1≈0.984.
				float x = (j+0.5f)/sz*2-1;
				float y = (i+0.5f)/sz*2-1;
				// Scaling by 0.9 lets the disc reach beyond the unit circle; e.g. texel (i=31,
				// j=63) has dist≈0.886, so 1-dist≈0.114, smoothstep gives ≈0.036 and alpha ≈9.
				float dist = (float) Math.sqrt(x*x + y*y)*0.9f;
				if(dist<=1) {
					float falloff = smoothstep(1-dist);
					falloff *= 255;
					texels[t+2] = (byte) 255;
					texels[t+1] = (byte) 255;
					texels[t+0] = (byte) 255;
					texels[t+3] = (byte) falloff;
				} else {
					// Outside the disc the texel stays white with alpha 0, so alpha blending
					// leaves it invisible.
					texels[t]    = (byte) 255;
					texels[t+1]  = (byte) 255;
					texels[t+2]  = (byte) 255;
					texels[t+3]  = 0;
				}
				t+=4;
			}
		}
		
		gl.glTexImage2D(GL.GL_TEXTURE_2D, 0, GL.GL_RGBA, sz, sz, 0, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, Buffers.newDirectByteBuffer(texels));
		// The flag is set before the shader loads, so a failed load is not retried every frame;
		// render instead drops modes 2 and 3 to mode 4 when programId is not positive.
		initialised = true;
		shader = new ParticleShader();
		shader.load(gl);
		// Default uniforms are written once while the program is bound, then the fixed pipeline is
		// restored with program 0.
		if(shader.programId>0) {
			gl.glUseProgram(shader.programId);
			gl.glUniform1i(shader.texture, 0);
			gl.glUniform1f(shader.falloff_exp1, 1.0f);
			gl.glUniform1f(shader.falloff_exp2,  1.0f);
			gl.glUniform1f(shader.falloff_mult,  1.0f);
			gl.glUniform1f(shader.color_mult,    1.0f);
			gl.glUniform1f(shader.use_texture, 0);
			gl.glUseProgram(0);
		}
	}
	private static float smoothstep(float val) {
		// Cubic smoothstep on [0,1]: 0.5 maps to 0.5 and 0.25 maps to 0.25*0.25*2.5≈0.156, easing
		// the alpha near both ends.
		return val*val*(3.0f-2.0f*val);//(cubic)
	}
	public static void render(GL2 gl, ParticleSystem particleSystem, WorldCamera camera) {
		int num = particleSystem.getParticleCount();
		// An empty system returns before touching GL, so the texture and shader are not created
		// until particles exist.
		if(num==0) return;
		if(!initialised) initialize(gl);
		
		ParticleSystemDef def = particleSystem.getParticleSystemDef();
		
		
		
		// The definition's mode replaces the static field on every call; the shader modes 2 and 3
		// need a linked program and otherwise fall back to textured sprites.
		renderMode = def.renderMode;
		if(shader.programId<=0 && (renderMode == 2 || renderMode == 3)) {
			renderMode = 4;
		}
		
		particle_size_multiplier = 1.0f;
		// A mode outside 0 to 4 matches no case and draws with whatever GL state is current and a
		// multiplier of 1.
		switch(renderMode) {
		case 0://points
			gl.glUseProgram(0);
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA); 
			particle_size_multiplier = 1.0f;
			break;
		case 1://points
			gl.glUseProgram(0);
			gl.glEnable(GL2.GL_POINT_SMOOTH);
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA); 
			break;
		case 2://shader
			gl.glUseProgram(shader.programId);
			gl.glEnable(GL2.GL_POINT_SPRITE);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
			gl.glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL.GL_TRUE);
			gl.glEnable(GL.GL_BLEND);
			// Additive blending with GL_ONE makes overlapping particles brighten instead of
			// covering each other.
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
			gl.glUseProgram(shader.programId);
			gl.glUniform1f(shader.use_texture, 1);
			gl.glUniform1i(shader.texture, 0);
			particle_size_multiplier = 3.6f;
			break;
		case 3://texture mixing
			gl.glUseProgram(shader.programId);
			gl.glEnable(GL2.GL_POINT_SPRITE);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
			gl.glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL.GL_TRUE);
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE);
			gl.glUseProgram(shader.programId);
			gl.glUniform1f(shader.use_texture, 1);
			gl.glUniform1i(shader.texture, 0);
			particle_size_multiplier = 3.6f;
			break;
		case 4://texture mixing
			gl.glUseProgram(0);//reset GLSL
			gl.glEnable(GL2.GL_POINT_SMOOTH);
			gl.glEnable(GL2.GL_POINT_SPRITE);
			gl.glEnable(GL.GL_TEXTURE_2D);
			gl.glTexEnvi(GL2.GL_POINT_SPRITE, GL2.GL_COORD_REPLACE, GL.GL_TRUE);
			gl.glBindTexture(GL.GL_TEXTURE_2D, textureID);
			gl.glEnable(GL.GL_BLEND);
			gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA);
			// Sprite modes use larger multipliers because the texture's alpha fades well inside
			// the point's square, so the visible disc is smaller than the point.
			particle_size_multiplier = 4.0f;
			break;
		}
		
		
		// For example a radius of 0.1, camera scale 50, render scale 1 and mode 4 give 0.1*50*1*4
		// = 20 times PIXEL_SCALE_FACTOR pixels.
		float pointSize = (float)(def.radius*camera.getScale()*RenderUtilities.PIXEL_SCALE_FACTOR*def.particleRenderScale)*particle_size_multiplier;
		
		Vector2[] position = particleSystem.getParticlePositionBuffer();
		ParticleColor[] color = particleSystem.getParticleColorBuffer();
		float[] weights = particleSystem.getWeightBuffer();
		
		gl.glPointSize(pointSize);
		
		// With no colour buffer no glColor call is made, so every vertex takes the current GL
		// colour.
		boolean hasColors = color!=null;
		
		gl.glBegin(GL.GL_POINTS);
			for(int i=0; i<num; i++) {
				Vector2 pos = position[i];
				if(hasColors) {
					ParticleColor c = color[i];
					// Modes 2 and 4 send the particle colour bytes unchanged; modes 0, 1 and 3 mix
					// the colour with a tint from the particle's weight.
					if(renderMode == 2 || renderMode == 4) {
						gl.glColor4b(c.r, c.g, c.b, c.a);
					} else {
						//mix drawing 
						float mult = 127f;
						// glColor4b treats 127 as full intensity; weight 0 gives t=127, so red 0
						// becomes 63, weight 1 gives t=63.5, and a negative weight pushing t above
						// 127 is clamped.
						float t =(1.0f-weights[i]/2)*mult;
						if(t>mult) t=mult;
						gl.glColor4b((byte)((t+c.r)/2),  (byte)((t+c.g)/2),  (byte)((128+c.b)/2),  (byte)127);
					}
				}
				
				gl.glVertex2d(pos.x, pos.y);
			}
		gl.glEnd();
		// Blend function, texturing, sprites, smoothing, point size and program are reset so later
		// drawing starts from the fixed-pipeline defaults.
		gl.glBlendFunc(GL.GL_SRC_ALPHA, GL.GL_ONE_MINUS_SRC_ALPHA); 
		gl.glDisable(GL.GL_TEXTURE_2D);
		gl.glDisable(GL2.GL_POINT_SPRITE);
		gl.glDisable(GL2.GL_POINT_SMOOTH);
		gl.glPointSize(1);
		
		gl.glUseProgram(0);
	}
	
	
	/**
	 * Disposes the resources related to this object.
	 * 
	 * Deletes the particle texture and calls <code>delete()</code> on the shader program.
	 */
	public static boolean dispose(GL2 gl) {
		// A negative id means no texture is held; clearing the id and the flag afterwards makes
		// the next render build everything again.
		if(textureID >= 0)
			gl.glDeleteTextures(1, new int[] { textureID }, 0);
		textureID = -1;
		if(shader != null) {
			if(shader.programId >= 0) {
				shader.delete(gl);
			}
		}
		shader = null;
		initialised = false;
		return true;
	}
}
