package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.dornenor.simphy.utilities.GLFramebufferUtilities;

/**
 * A depth-only framebuffer rendered into a 1024x1024 depth texture. isDefined is true only after
 * the framebuffer passes the completeness check.
 */
public class ShadowMap{
	/**
	 * Dimensions of the shadow map texture
	 */
	public static final int SHADOW_MAP_WIDTH = 1024;
	public static final int SHADOW_MAP_HEIGHT = 1024;

	private int depthMapFBO;

	private int depthMapTextureID;
	
	protected boolean isDefined = false;
	
	public void init(final GL2 gl) {
		// Without this extension nothing is allocated and isDefined stays false.
		if (!gl.isExtensionAvailable("GL_ARB_framebuffer_object")) {
			isDefined = false;
			return;
		}

		int[] textureIDs = new int[1];
		gl.glGenTextures(1, textureIDs,0);
		depthMapTextureID = textureIDs[0];
		gl.glBindTexture(GL2.GL_TEXTURE_2D, depthMapTextureID);
		// A null data pointer allocates the storage without filling it; the depth pass writes it
		// later.
		gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, 
			GL2.GL_DEPTH_COMPONENT, 
			SHADOW_MAP_WIDTH, SHADOW_MAP_HEIGHT, 0, GL2.GL_DEPTH_COMPONENT, GL2.GL_FLOAT, null);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_NEAREST);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP_TO_BORDER);
		gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP_TO_BORDER);
		
		// Samples outside the map read depth 1.0, the far-plane value.
		final float borderColor[] = {1.0f, 1.0f, 1.0f, 1.0f};
		ByteBuffer fbb = ByteBuffer.allocateDirect(borderColor.length * 4);
		fbb.order(ByteOrder.nativeOrder());
		FloatBuffer fb = fbb.asFloatBuffer();
		fb.put(borderColor);
		fb.position(0);
		gl.glTexParameterfv(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_BORDER_COLOR, fb);

		// create a frame buffer objects ids array
		// we need only one
		int[] framebuffersIDs = new int[1];
		gl.glGenFramebuffers(1, framebuffersIDs, 0);
		// set the default FBO to our depth map FBO
		depthMapFBO = framebuffersIDs[0];
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, depthMapFBO);

		// we attach to the frame buffer the depth buffer which is the texture
		gl.glFramebufferTexture2D(GL2.GL_FRAMEBUFFER, GL2.GL_DEPTH_ATTACHMENT, 
				GL2.GL_TEXTURE_2D, depthMapTextureID, 0);
		// With no color attachment, draw and read buffers are set to GL_NONE so the framebuffer
		// can be complete.
		gl.glDrawBuffer(GL2.GL_NONE);
		gl.glReadBuffer(GL2.GL_NONE);

		// now check the frame buffer for errors
		if(!GLFramebufferUtilities.isFramebufferComplete(gl, depthMapFBO)){
			// Both the texture and the framebuffer are deleted, and the default framebuffer is
			// bound again.
			cleanup(gl);
			gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
			isDefined = false;
			return;
		}
		isDefined = true;
		gl.glBindFramebuffer(GL2.GL_FRAMEBUFFER, 0);
	}

	/**
	 * Returns the depth map texture
	 */
	public int getDepthMapTextureID() {
		return depthMapTextureID;
	}

	/**
	 * Returns the depth map FBO
	 */
	public int getDepthMapFBO() {
		return depthMapFBO;
	}

	/**
	 * cleanup memory allocated by the frame buffer and texture
	 * 
	 * @param gl
	 */
	public void cleanup(final GL2 gl) {
		// if the depthMapFBO is valid
		if (depthMapFBO > 0) {
			int[] fboID = { depthMapFBO };
			gl.glDeleteFramebuffers(1, fboID, 0);
		}

		// if the depthMapTextureID is valid
		if (depthMapTextureID > 0) {
			int[] textureID = { depthMapTextureID };
			gl.glDeleteTextures(1, textureID, 0);
		}
		isDefined = false;
	}
}
