/*
 * Named offscreen drawing surface that starts with a Scene2D and whose pixel size is set at
 * construction. The owning Canvas calls paint each frame. Paint creates the context at the surface
 * size on first use and then paints it, skipping scene rendering, the border and child canvases.
 */
package org.dornenor.simphy.gfx.canvas;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.canvas.scene2d.Scene2D;
import org.dornenor.simphy.gui.GLPainter;

public class OffscreenCanvas extends Canvas {
	protected String id = "canvas";

	public OffscreenCanvas(String id, int width, int height) {
		this.id = id;
		this.width = width;
		this.height = height;
		scene = new Scene2D();
	}

	@Override
	public void paint(GLPainter painter) {
		paintContext(painter.gl);
	}

	@Override
	public Context createContext(GL2 gl) {
		if (currentContext == null) {
			currentContext = new Context(this);
		}
		currentContext.create(gl, width, height);
		return currentContext;
	}

	public void paintContext(GL2 gl) {
		if (!initialised) {
			currentContext = this.createContext(gl);
			initialised = true;
		}
		if (currentContext == null)
			return;

		currentContext.paint(gl);
	}

	@Override
	public void reset() {
		super.reset();
	}

	/**
	 * Destroys only its own context, as it holds no child canvases to dispose.
	 */
	@Override
	public void dispose(GLPainter painter) {
		if (currentContext != null) {
			currentContext.destroy(painter.gl);
			currentContext = null;
		}
	}

	public void focus() {

	}

	/**
	 * Background colour requests have no effect on offscreen surfaces.
	 */
	@Override
	public void setBackGroundColor(double red, double green, double blue, double alpha) {
	}

}
