/*
 * Connects the application's GL canvas to an optional Scene, a lazily created Context and named
 * offscreen canvases, and routes input to script callbacks stored by event id. paint draws the
 * offscreen canvases first, then runs a pending animation-frame callback once, then renders the
 * scene between pushed projection and modelview matrices, and finally paints the context. For
 * mouse and key input a script callback runs first, and the scene sees the event only if the
 * callback did not consume it. Resizes update the stored size, then notify the context, the scene
 * and the script listeners in that order.
 */
package org.dornenor.simphy.gfx.canvas;

import com.jogamp.opengl.GL2;

import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.canvas.scene2d.Scene2D;
import org.dornenor.simphy.gfx.canvas.scene2d.ScissorStack;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.SimphyScriptException;

public class WorldCanvas {

	/**
	 * These ids lie outside the mouse and key id ranges, so they can key the wheel, resize and
	 * context-menu callbacks in eventMap.
	 */
	protected final static int MOUSE_WHEEL = 507;
	protected final static int RESIZE = 511, CONTEXTMENU = 508;
	/**
	 * Created at most once, by createContext; reset resets it but keeps the object.
	 */
	protected Context currentContext = null;
	/**
	 * Keys are event ids: 500-503 for mouse, 400-402 for key, MOUSE_WHEEL for the wheel
	 * handler, RESIZE and CONTEXTMENU. A later handler for the same id replaces the earlier one.
	 */
	private HashMap<Integer, Function<Object, Object>> eventMap = new HashMap<Integer, Function<Object, Object>>();
	/**
	 * Set by callers; while false, paint draws nothing and isActive reports false.
	 */
	public boolean isCanvasActive = false;
	/**
	 * Size in surface pixels, as last passed to createContext or handleResize.
	 */
	protected int width;
	protected int height;
	protected Scene scene = null;
	/**
	 * Copy-on-write, so paint can iterate while scripts add canvases; entries are matched by their
	 * id field.
	 */
	CopyOnWriteArrayList<OffscreenCanvas> offscreenCanvases = new CopyOnWriteArrayList<OffscreenCanvas>();
	/**
	 * One-shot callback: paint clears it before running it, so a callback must request again to
	 * keep animating.
	 */
	Function<Object, Object> animFrameCallback = null;

	/**
	 * Shared instances reused for wheel, context-menu and key events; handleMouseEvent builds a
	 * new MouseEvent instead.
	 */
	protected final MouseEvent mouseEvent = new MouseEvent();
	protected final KeyEvent keyEvent = new KeyEvent();
	protected final ResizeEvent resizeEvent = new ResizeEvent();

	/**
	 * Active needs the flag set and at least one of a scene or a context.
	 */
	public boolean isActive() {
		if (isCanvasActive == false || (scene == null && currentContext == null))
			return false;
		return true;
	}

	/**
	 * Clears every script listener, the scene and any pending frame callback; the offscreen
	 * canvases and the context object stay.
	 */
	public void reset() {
		if (currentContext != null) {
			currentContext.reset();
		}
		eventMap.clear();
		isCanvasActive = false;
		scene = null;
		animFrameCallback = null;
	}

	/**
	 * Only the first call creates the context; later calls ignore the size arguments. The backing
	 * context is at least 1024 in each dimension, so 800x600 creates a 1024x1024 context while
	 * width and height hold 800 and 600.
	 */
	public Context createContext(GL2 g, int width, int height) {
		if (currentContext == null) {
			currentContext = new Context(this);
			this.width = width;
			this.height = height;
			currentContext.create(g, Math.max(width, 1024), Math.max(height, 1024));
		}
		return currentContext;
	}

	/**
	 * Returns the canvas whose id matches after resizing it, or creates one scaled by
	 * PIXEL_SCALE_FACTOR. With a factor of 2, a new 300x200 request is built at 600x400, while an
	 * existing canvas is passed the raw 300x200.
	 */
	public OffscreenCanvas createOffscreenCanvas(String id, int width, int height) {
		if (offscreenCanvases == null) {
			offscreenCanvases = new CopyOnWriteArrayList<OffscreenCanvas>();
		}
		OffscreenCanvas canvas = null;
		// The loop has no early exit, so if ids repeat, the last match is used.
		for (OffscreenCanvas c : offscreenCanvases) {
			if (c.id.equals(id)) {
				canvas = c;
			}
		}
		if (canvas == null) {
			canvas = new OffscreenCanvas(id, (int) ((float) width * RenderUtilities.PIXEL_SCALE_FACTOR),
				(int) ((float) height * RenderUtilities.PIXEL_SCALE_FACTOR));
			offscreenCanvases.add(canvas);
		} else {
			// A resize failure is printed, and the existing canvas is still returned.
			try {
				canvas.setSize(width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return canvas;
	}

	/**
	 * Returns the first canvas whose id equals the argument, or null.
	 */
	public OffscreenCanvas getOffscreenCanvas(String id) {
		if (offscreenCanvases == null)
			return null;
		for (OffscreenCanvas c : offscreenCanvases) {
			if (c.id.equals(id)) {
				return c;
			}
		}
		return null;
	}

	/**
	 * beforePaint is not consulted, and the scene's update result is dropped.
	 */
	public void update(float delta, boolean beforePaint) {
		if (scene != null) {
			scene.update(delta);
		}
	}

	public void paint(GL2 gl2) {
		if (isCanvasActive == false)
			return;
		// On the first active paint, the context is created at the GL surface size.
		if (currentContext == null) {
			createContext(gl2, SimphyFrame.instance.glCanvas.getSurfaceWidth(),
				SimphyFrame.instance.glCanvas.getSurfaceHeight());
		}
		// Offscreen canvases are painted before the scene and the context.
		if (offscreenCanvases != null) {
			// render all off-screen canvases
			for (OffscreenCanvas c : offscreenCanvases) {
				c.paintContext(gl2);
			}
		}
		if (animFrameCallback != null) {
			// The field is cleared before the call, so a callback that calls requestAnimationFrame
			// again schedules the next frame rather than having it wiped.
			Function<Object, Object> animFrameCallback2 = animFrameCallback;
			animFrameCallback = null;
			ScriptManager.runFunction(animFrameCallback2, null);
		}
		if (scene != null) {
			// A 2D scene applies its own viewport and pushes a full-canvas scissor region; a 3D
			// scene records the size and sets the GL viewport directly.
			if (scene instanceof Scene2D) {
				((Scene2D) scene).getViewport().apply(gl2, 0, 0, width, height);
				ScissorStack.viewport.set(0, 0, width, height);
				ScissorStack.pushScissors(gl2, ScissorStack.viewport);
			} else if (scene instanceof Scene3D) {
				((Scene3D) scene).viewport.set(0, 0, width, height);
				gl2.glViewport(0, 0, width, height);
			}
			gl2.glMatrixMode(GL2.GL_PROJECTION);
			gl2.glPushMatrix();
			gl2.glLoadIdentity();
			// Orthographic projection with y pointing down: (0,0) is the top-left corner and
			// (width,height) the bottom-right, with depth from 0 to 1.
			gl2.glOrthof(0, width, height, 0, 0, 1);
			gl2.glMatrixMode(GL2.GL_MODELVIEW);
			gl2.glPushMatrix();
			gl2.glLoadIdentity();
			gl2.glEnable(GL2.GL_MULTISAMPLE);
			// render the scene
			if (scene != null) {
				scene.render(gl2);
			}
			// Pops in the same matrix modes that were pushed, so the caller's matrices are
			// restored; the viewport then returns to the full GL surface.
			gl2.glMatrixMode(GL2.GL_PROJECTION);
			gl2.glPopMatrix();
			gl2.glMatrixMode(GL2.GL_MODELVIEW);
			gl2.glPopMatrix();
			gl2.glViewport(0, 0, SimphyFrame.instance.glCanvas.getSurfaceWidth(),
				SimphyFrame.instance.glCanvas.getSurfaceHeight());
			// Matches the earlier push; only 2D scenes push a scissor region.
			if (scene instanceof Scene2D) {
				ScissorStack.popScissors(gl2);
			}
			gl2.glDisable(GL2.GL_MULTISAMPLE);
		}
		// The context is painted last, on top of the scene.
		if (currentContext == null) {
			return;
		}
		currentContext.paint(gl2);
	}

	public Context getContext() {
		return currentContext;
	}

	/**
	 * The id is not consulted; the single current context is returned.
	 */
	public Context getContext(String id) {
		return currentContext;
	}

	public Scene getScene () {
		return scene;
	}

	/**
	 * The scene must be non-null, because handleResize is called on it at once with the stored
	 * width and height.
	 */
	public void setScene (Scene scene) {
		this.scene = scene;

		// call resize method to inform new scene about current canvas size
		this.scene.handleResize(width, height);
	}

	public void requestFocus() {
		SimphyFrame.instance.glCanvas.requestFocus();
	}

	/**
	 * Returns true whenever a scene exists, whatever the scene's handler returns.
	 */
	public boolean handleGesture(GestureEvent ev) {
		if (scene == null) {
			return false;
		}

		scene.handleGesture(ev);

		return true;
	}

	public boolean handleMouseWheel(int x, int y, int wheel) {
		// The scene always receives the wheel first. The result reflects only the script callback,
		// which counts as consuming when it returns non-null or sets the event's consumed flag.
		if (scene != null) {
			scene.handleMouseWheel(wheel, x, y);
		}
		boolean consumed = false;
		if (eventMap.get(MOUSE_WHEEL) != null) {
			// Reuses the shared mouseEvent, with the wheel amount as its last argument.
			mouseEvent.set(x, y, 0, 0, MOUSE_WHEEL, false, false, wheel);
			Object o = ScriptManager.runFunction(eventMap.get(MOUSE_WHEEL), mouseEvent);
			consumed = consumed | (o != null | mouseEvent.consumed);
		}
		return consumed;
	}

	/**
	 * The script manager passes position, click count, event id, button and the control, meta and
	 * shift state.
	 */
	public boolean handleMouseEvent(int x, int y, int clickCount, int eventId, int button, boolean control,
		boolean meta, boolean shift) {
		// drag events are reported as mouse moves
		if (eventId == 506) {
			eventId = 503;
		}
		boolean consumed = false;
		// Script callbacks run only while the script manager is active, and each mouse event gets
		// a fresh MouseEvent.
		if (ScriptManager.isActive()) {
			if (eventMap.get(eventId) != null) {
				MouseEvent ev = new MouseEvent(x, y, button, clickCount, eventId, shift, control, 0);
				// A non-null return or a set consumed flag keeps the event from the scene.
				consumed = consumed | (ScriptManager.runFunction(eventMap.get(eventId), ev) != null | ev.consumed);
			}
		}
		// The scene's return value does not change the result.
		if (consumed == false && scene != null) {
			scene.handleMouseEvent(eventId, x, y, button, clickCount, control, meta, shift);
		}
		return consumed;
	}

	/**
	 * The script manager passes key code, key char, event id (400-402), control and shift state,
	 * and the modifier mask.
	 */
	public boolean handleKeyEvent(int keyCode, int keyChar, int eventId, boolean control, boolean shift,
		int modifiers) {
		boolean consumed = false;
		if (ScriptManager.isActive()) {
			if (eventMap.get(eventId) != null) {
				// keyChar is narrowed to char, so values above 0xFFFF lose their high bits.
				keyEvent.set((char) keyChar, keyCode, eventId, shift, control);
				Object o = ScriptManager.runFunction(eventMap.get(eventId), keyEvent);
				consumed = consumed | (o != null | keyEvent.consumed);
			}
		}
		// Unlike mouse input, the scene's result becomes the return value when the scripts did not
		// consume the key.
		if (consumed == false && scene != null) {
			consumed = scene.handleKeyEvent(eventId, keyCode, keyChar);
		}
		return consumed;
	}

	public boolean handlePopUp (int x, int y) {
		// Only a non-null callback return counts as handled; the consumed flag is not checked
		// here.
		if (eventMap.get(CONTEXTMENU) != null) {
			mouseEvent.set(x, y, 0, 0, CONTEXTMENU, false, false, 0);
			if (ScriptManager.runFunction(eventMap.get(CONTEXTMENU), mouseEvent) != null) {
				return true;
			}
		}
		return false;
	}

	public boolean handleResize(int width, int height) {
		// An unchanged size returns false with no notifications, so setSize with the current size
		// does nothing.
		if (width == this.width && height == this.height) return false;
		this.width = width;
		this.height = height;

		// Scripts get logical sizes: with a PIXEL_SCALE_FACTOR of 2, a 1600x1200 surface reports
		// 800x600.
		final int logicalWidth = (int) ((float) width / RenderUtilities.PIXEL_SCALE_FACTOR);
		final int logicalHeight = (int) ((float) height / RenderUtilities.PIXEL_SCALE_FACTOR);

		if (currentContext != null) {
			currentContext.resize(this.width, this.height);
		}

		if (scene != null) {
			scene.handleResize(width, height);
		}

		// Without an active script manager, the context and scene are still resized, but no script
		// runs and false is returned.
		if (ScriptManager.isActive() == false) return false;

		if (eventMap.get(RESIZE) != null) {
			// The resize callback receives this canvas rather than an event object.
			ScriptManager.runFunction(eventMap.get(RESIZE), this);
		}
		// Only the world_onResize result decides the return value.
		if (ScriptManager.runEventFunction("world_onResize", new Object[] {logicalWidth, logicalHeight}) != null)
			return true;
		return false;
	}

	// ------------ attributes
	public int getHeight() {
		// Read from the live GL surface, not the stored height; a 1200-pixel surface with a factor
		// of 2 gives 600.
		return (int) ((float) SimphyFrame.instance.glCanvas.getSurfaceHeight() / RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	public int getWidth() {
		return (int) ((float) SimphyFrame.instance.glCanvas.getSurfaceWidth() / RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	public void setHeight(int value) throws Exception {
		// Non-positive values throw; otherwise the current logical width is kept.
		if (value <= 0)
			throw new SimphyScriptException("invalid height for canvas !");
		setSize(getWidth(), value);
	}

	public void setWidth(int value) throws Exception {
		if (value <= 0)
			throw new SimphyScriptException("invalid width for canvas !");
		setSize(value, getHeight());
	}
	// -------------- methods
	public void setSize(int width, int height) throws Exception {
		// Both dimensions must be positive; zero or a negative value throws before any state
		// changes.
		if (width > 0 == false || height > 0 == false) {
			throw new Exception("Invalid canvas size !");
		}
		handleResize(width, height);
	}

	public Function<Object, Object> getOnmousedown() {
		return eventMap.get(501);
	}

	/**
	 * Stored under id 501, replacing any earlier mousedown listener; the other setters follow the
	 * same pattern for their own ids.
	 */
	public void setOnmousedown(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(501);
		eventMap.put(501, value);
	}

	public Function<Object, Object> getOnmouseup() {
		return eventMap.get(502);
	}

	public void setOnmouseup(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(502);
		eventMap.put(502, value);
	}

	public Function<Object, Object> getOnmousemove() {
		return eventMap.get(503);
	}

	public void setOnmousemove(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(503);
		eventMap.put(503, value);
	}

	public Function<Object, Object> getOnclick() {
		return eventMap.get(500);
	}

	public void setOnclick(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(500);
		eventMap.put(500, value);
	}

	public Function<Object, Object> getOnmousewheel() {
		return eventMap.get(MOUSE_WHEEL);
	}

	public void setOnmousewheel(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null) {
			eventMap.remove(MOUSE_WHEEL);
		}
		eventMap.put(MOUSE_WHEEL, value);
	}

	public Function<Object, Object> getOnkeypress() {
		return eventMap.get(400);
	}

	public void setOnkeypress(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(400);
		eventMap.put(400, value);
	}

	public void setOnresize(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(RESIZE);
		eventMap.put(RESIZE, value);
	}

	public void setOncontextmenu(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(CONTEXTMENU);
		eventMap.put(CONTEXTMENU, value);
	}

	public Function<Object, Object> getOnkeydown() {
		return eventMap.get(401);
	}

	public void setOnkeydown(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(401);
		eventMap.put(401, value);
	}

	public Function<Object, Object> getOnkeyup() {
		return eventMap.get(402);
	}

	public void setOnkeyup(Function<Object, Object> value) throws SimphyScriptException {
		if (value == null)
			eventMap.remove(402);
		eventMap.put(402, value);
	}

	// --------------DOM method

	public void addEventListener(String name, Function<Object, Object> callback) throws SimphyScriptException {
		if (name == null)
			return;
		// Names are lower-cased and a leading on is dropped, so onClick, ONCLICK and click all map
		// to id 500; unknown names are ignored.
		String callbackName = name.toLowerCase();
		if (callbackName.startsWith("on")) {
			callbackName = callbackName.substring(2);
		}

		if (callbackName.equalsIgnoreCase("mouseup")) {
			setOnmouseup(callback);
		} else if (callbackName.equalsIgnoreCase("mousedown")) {
			setOnmousedown(callback);
		} else if (callbackName.equalsIgnoreCase("mousemove")) {
			setOnmousemove(callback);
		} else if (callbackName.equalsIgnoreCase("click")) {
			setOnclick(callback);
		} else if (callbackName.equalsIgnoreCase("keyup")) {
			setOnkeyup(callback);
		} else if (callbackName.equalsIgnoreCase("keydown")) {
			setOnkeydown(callback);
		} else if (callbackName.equalsIgnoreCase("keypress")) {
			setOnkeypress(callback);
		} else if (callbackName.equalsIgnoreCase("mousewheel")) {
			setOnmousewheel(callback);
		} else if (callbackName.equalsIgnoreCase("resize")) {
			setOnresize(callback);
		} else if (callbackName.equalsIgnoreCase("contextmenu")) {
			setOncontextmenu(callback);
		}
	}

	/**
	 * useCapture is not consulted.
	 */
	public void addEventListener(String name, Function<Object, Object> callback, boolean useCapture) throws SimphyScriptException {
		addEventListener(name, callback);
	}

	public void removeEventListener(String callbackName) {
		if (callbackName == null)
			return;
		// Uses the same name normalisation as addEventListener and removes by id, whatever
		// callback is registered there.
		String name = callbackName.toLowerCase();
		if (name.startsWith("on")) {
			name = name.substring(2);
		}

		if (name.equalsIgnoreCase("mouseup")) {
			eventMap.remove(502);
		} else if (name.equalsIgnoreCase("mousedown")) {
			eventMap.remove(501);
		} else if (name.equalsIgnoreCase("mousemove")) {
			eventMap.remove(503);
		} else if (name.equalsIgnoreCase("click")) {
			eventMap.remove(500);
		} else if (name.equalsIgnoreCase("keyup")) {
			eventMap.remove(402);
		} else if (name.equalsIgnoreCase("keydown")) {
			eventMap.remove(401);
		} else if (name.equalsIgnoreCase("keypress")) {
			eventMap.remove(400);
		} else if (name.equalsIgnoreCase("mousewheel")) {
			eventMap.remove(MOUSE_WHEEL);
		} else if (name.equalsIgnoreCase("resize")) {
			eventMap.remove(RESIZE);
		} else if (name.equalsIgnoreCase("contextmenu")) {
			eventMap.remove(CONTEXTMENU);
		}
	}

	public int requestAnimationFrame(Function<Object, Object> callback) {
		// Only one callback can be pending: a second request replaces the first, and the returned
		// id is always 1.
		animFrameCallback = callback;
		return 1;
	}

	public void cancelAnimationFrame(int requestId) {
		// requestId is not consulted; any pending callback is cleared.
		animFrameCallback = null;
	}
}
