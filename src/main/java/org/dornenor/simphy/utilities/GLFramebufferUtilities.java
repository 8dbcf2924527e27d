package org.dornenor.simphy.utilities;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLContext;

/**
 * Checks used while framebuffer objects are set up.
 */
public final class GLFramebufferUtilities {

	private GLFramebufferUtilities() {
	}

	/**
	 * Returns whether the GL of the current context has recorded an error since the last check.
	 * All recorded error flags are cleared, so the next call only sees new errors.
	 */
	public static boolean hasGlError() {
		GL gl = GLContext.getCurrentGL();
		boolean error = false;
		while (gl.glGetError() != GL.GL_NO_ERROR) {
			error = true;
		}
		return error;
	}

	/**
	 * Binds the framebuffer and returns whether it is complete. The framebuffer stays bound.
	 */
	public static boolean isFramebufferComplete(GL2 gl, int framebufferId) {
		gl.glBindFramebuffer(GL.GL_FRAMEBUFFER, framebufferId);
		return gl.glCheckFramebufferStatus(GL.GL_FRAMEBUFFER) == GL.GL_FRAMEBUFFER_COMPLETE;
	}
}
