/*
 * Defines the abstract scene a canvas drives: its owner calls update with a time step and render
 * with a GL2 context, and forwards gesture, wheel, mouse, key and resize input to the protected
 * handlers.
 */
package org.dornenor.simphy.gfx.canvas;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.input.GestureEvent;

public abstract class Scene {
	public enum ViewPortMode {
		FIT, FILL, FILLX, FILLY, STRETCH, STRETCHX, STRETCHY, NONE;

		private static final Vector2 tmp = new Vector2();
	}

	/**
	 * Defaults to FILL until a subclass changes it.
	 */
	protected ViewPortMode viewportMode = ViewPortMode.FILL;

	public boolean debug = false;

	public abstract void render (GL2 gl);

	public abstract boolean update (float delta);

	protected abstract boolean handleGesture (GestureEvent gesture);

	protected abstract boolean handleMouseWheel (int amount, int x, int y);

	protected abstract boolean handleMouseEvent (int eventId, int x, int y, int pid, int button, boolean wasJustDown,
		boolean isEventClick, boolean isDown);

	protected abstract boolean handleKeyEvent (int eventId, int keyCode, int keyChar);

	protected abstract void handleResize (int width, int height);


}
