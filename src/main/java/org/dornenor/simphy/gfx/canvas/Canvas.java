/*
 * Scriptable drawing widget that hosts one Scene (3D by default), a lazily created Context and any
 * number of named OffscreenCanvas surfaces. Each paint creates the context on first use, paints
 * the offscreen canvases, runs a pending animation-frame callback, renders the scene inside its
 * own viewport and matrices, and then paints the context and the border. Mouse and key input is
 * scaled from pixels to logical units and offered first to script callbacks held in eventMap and
 * to functions named after the widget; the scene gets it only when no script consumed it. Sizes
 * are kept in pixels in width and height and shown to scripts in logical units through
 * PIXEL_SCALE_FACTOR.
 */
package org.dornenor.simphy.gfx.canvas;

import com.jogamp.opengl.GL2;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene2d.Scene2D;
import org.dornenor.simphy.gfx.canvas.scene2d.ScissorStack;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.gui.Gui.Widget;
import org.dornenor.simphy.gui.GLPainter;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.input.KeyBinding;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.SimphyScriptException;

public class Canvas extends Widget {
	/**
	 * These codes are eventMap keys alongside the numeric mouse and key codes; MOUSE_WHEEL and
	 * CONTEXTMENU are also written as the type of the shared MouseEvent handed to their callbacks.
	 */
	protected static final int MOUSE_WHEEL = 507;
	protected static final int RESIZE = 511;
	protected static final int CONTEXTMENU = 508;
	/**
	 * Made on first need by getContext or createContext, and set back to null by dispose.
	 */
	protected Context currentContext = null;
	/**
	 * Set to true by the first paint, after which paint does not call createContext again.
	 */
	protected boolean initialised = false;
	/**
	 * The setters below fix the codes: 500 click, 501 down, 502 up, 503 move, 400/401/402 key
	 * press/down/up. MOUSE_WHEEL holds the mousewheel callback, RESIZE and CONTEXTMENU their
	 * own.
	 */
	private HashMap<Integer, Function<Object, Object>> eventMap = new HashMap<Integer, Function<Object, Object>>();
	protected Scene scene = new Scene3D();
	/**
	 * Copy-on-write, so paint and dispose iterate over a snapshot while scripts add canvases
	 * through createOffscreenCanvas.
	 */
	CopyOnWriteArrayList<OffscreenCanvas> offscreenCanvases = new CopyOnWriteArrayList<OffscreenCanvas>();
	/**
	 * Holds one pending callback from requestAnimationFrame; the next paint runs it once and then
	 * clears it.
	 */
	Function<Object, Object> animFrameCallback = null;
	/**
	 * Reused by wheel, click and context-menu dispatch, whereas handleMouseEvent allocates a fresh
	 * event for its per-type callbacks.
	 */
	protected final MouseEvent mouseEvent = new MouseEvent();
	protected final KeyEvent keyEvent = new KeyEvent();
	protected final ResizeEvent resizeEvent = new ResizeEvent();

	public Canvas() {
	}

	/**
	 * Reuses any existing Context and builds its GL resources at a fixed 1024 by 1024, whatever
	 * the widget size; setBounds and setSize resize it later.
	 */
	public Context createContext(GL2 gl) {
		if (currentContext == null) {
			currentContext = new Context(this);
		}
		currentContext.create(gl, 1024, 1024);
		return currentContext;
	}

	@Override
	public void update(float delta, boolean parentValid) {
		super.update(delta, parentValid);
		// Time advances only while the frame is not paused; delta is divided by 1000, so a 16 ms
		// step reaches the scene as 0.016.
		if (scene != null && !SimphyFrame.instance.isPaused())
			scene.update(delta / 1000.0f);
	}

	@Override
	public void paint(GLPainter painter) {
		// The GL handle is only available while painting, so the context is built here on the
		// first paint and not in the constructor.
		if (!initialised) {
			currentContext = createContext(painter.gl);
			initialised = true;
		}
		super.paint(painter);

		// Offscreen canvases are painted before this canvas's scene and context.
		if (offscreenCanvases != null) {
			for (OffscreenCanvas canvas : offscreenCanvases) {
				canvas.paint(painter);
			}
		}

		if (animFrameCallback != null) {
			// The slot is cleared before the callback runs, so a callback that calls
			// requestAnimationFrame again schedules the next frame instead of having it erased.
			Function<Object, Object> callback = animFrameCallback;
			animFrameCallback = null;
			ScriptManager.runFunction(callback, null);
		}

		if (scene != null) {
			// Passing zero elapsed time refreshes scene state for rendering without advancing the
			// simulation.
			scene.update(0.f);

			if (scene instanceof Scene2D) {
				((Scene2D) scene).getViewport().apply(painter.gl, painter.getOrigin().x, painter.getOrigin().y, width,
						height);

				// The scissor is set to the painter's clip so 2D drawing stays inside the visible
				// part of the widget; it is popped after rendering.
				ScissorStack.viewport.set(painter.clip.x, painter.clip.y, painter.clip.width, painter.clip.height);
				ScissorStack.pushScissors(painter.gl, ScissorStack.viewport);

			} else if (scene instanceof Scene3D) {
				((Scene3D) scene).viewport.set(painter.getOrigin().x,
						painter.getHeight() - height - painter.getOrigin().y, width, height);
				// OpenGL counts viewport y from the bottom, so the top-down origin is flipped: a
				// painter height of 800, canvas height of 200 and origin y of 100 give a viewport
				// y of 500.
				painter.gl.glViewport(painter.getOrigin().x, painter.getHeight() - height - painter.getOrigin().y,
						width, height);
			}

			// The projection maps x from 0 to width and y from 0 to height going downward, giving
			// scene coordinates a top-left origin; both matrices are pushed so the GUI's own
			// matrices come back afterwards.
			painter.gl.glMatrixMode(GL2.GL_PROJECTION);
			painter.gl.glPushMatrix();
			painter.gl.glLoadIdentity();
			painter.gl.glOrthof(0f, width, height, 0.0f, 0f, 1f);

			painter.gl.glMatrixMode(GL2.GL_MODELVIEW);
			painter.gl.glPushMatrix();
			painter.gl.glLoadIdentity();

			painter.gl.glEnable(GL2.GL_MULTISAMPLE);

			scene.render(painter.gl); // render the scene

			painter.gl.glMatrixMode(GL2.GL_PROJECTION);
			painter.gl.glPopMatrix();

			painter.gl.glMatrixMode(GL2.GL_MODELVIEW);
			painter.gl.glPopMatrix();

			// Restores the full-surface viewport that the rest of the GUI paints with.
			painter.gl.glViewport(0, 0, SimphyFrame.instance.glCanvas.getSurfaceWidth(),
					SimphyFrame.instance.glCanvas.getSurfaceHeight());

			// Pops the scissor pushed for Scene2D above, so the push and the pop must stay paired
			// under the same condition.
			if (scene instanceof Scene2D)
				ScissorStack.popScissors(painter.gl);

			painter.gl.glDisable(GL2.GL_MULTISAMPLE);
		}

		// After dispose the context is null; in that case only the scene is drawn and the border
		// is skipped.
		if (currentContext == null)
			return;

		currentContext.paint(painter.gl);

		// The border is drawn last so it sits above both the scene and the context output.
		if (gui.getBoolean(component, "border")) {
			// draw border around widget
			painter.setColor2(gui.getDefaultBorderColor());
			painter.drawRect(0.0, 0.0, width, height);
		}
	}

	/*
	 * Dispose the context and all resources associated with it, including the
	 * offscreen canvases.
	 */
	@Override
	public void dispose(GLPainter painter) {
		if (currentContext != null) {
			currentContext.destroy(painter.gl);
			currentContext = null;
		}
		if (offscreenCanvases != null) {
			for (OffscreenCanvas canvas : offscreenCanvases) {
				canvas.dispose(painter);
			}
			offscreenCanvases.clear();
		}
	}

	/**
	 * Creates the Context without GL resources; the first paint then passes it through
	 * createContext, which reuses it and builds those resources.
	 */
	public Context getContext() {
		if (currentContext == null) {
			currentContext = new Context(this);
		}
		return currentContext;
	}

	public Context getContext(String type) {
		if (currentContext == null) {
			currentContext = new Context(this);
		}
		return currentContext;
	}

	/**
	 * Drops every script callback, the pending animation frame and the scene; the offscreen
	 * canvases and the context object are kept, and the context is only reset.
	 */
	public void reset() {
		if (currentContext != null) {
			currentContext.reset();
		}

		eventMap.clear();
		scene = null;
		animFrameCallback = null;
	}

	public Scene getScene() {
		return scene;
	}

	/**
	 * The new scene immediately gets the current pixel size; passing null stops scene updates,
	 * rendering and input forwarding.
	 */
	public void setScene(Scene scene) {
		this.scene = scene;
		if (this.scene != null)
			this.scene.handleResize(width, height);
	}

	/**
	 * Returns the existing canvas with this id after resizing it, or else makes a new one; width
	 * and height are logical units, so with a factor of 2 a 300 by 200 request gives a 600 by 400
	 * pixel surface. If ids repeat, the last match wins.
	 */
	public OffscreenCanvas createOffscreenCanvas(String id, int width, int height) {
		if (offscreenCanvases == null)
			offscreenCanvases = new CopyOnWriteArrayList<OffscreenCanvas>();

		OffscreenCanvas tmp = null;
		for (OffscreenCanvas canvas : offscreenCanvases) {
			if (canvas.id.equals(id)) {
				tmp = canvas;
			}
		}
		if (tmp != null) {
			try {
				// setSize applies the scale factor itself; a failure is printed and the canvas is
				// returned at its old size.
				tmp.setSize(width, height);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			int pixelWidth = (int) (width * RenderUtilities.PIXEL_SCALE_FACTOR);
			int pixelHeight = (int) (height * RenderUtilities.PIXEL_SCALE_FACTOR);

			tmp = new OffscreenCanvas(id, pixelWidth, pixelHeight);
			offscreenCanvases.add(tmp);
		}
		return tmp;
	}

	/**
	 * Linear search by id; returns null when no canvas has that id.
	 */
	public OffscreenCanvas getOffscreenCanvas(String id) {
		if (offscreenCanvases == null)
			return null;

		for (OffscreenCanvas canvas : offscreenCanvases) {
			if (canvas.id.equals(id))
				return canvas;
		}

		return null;
	}

	public void setBackGroundColor(double red, double green, double blue, double alpha) {
		if (component == null)
			return;
		Color color = new Color((float) red, (float) green, (float) blue, (float) alpha);
		gui.setColor(component, "background", color);
	}

	/**
	 * A Color is used as it is; any other value is turned into text and parsed as a CSS color, and
	 * an IllegalArgumentException is thrown when parsing gives null. Does nothing when the widget
	 * has no component.
	 */
	public void setBackGroundColor(Object color) {
		if (component == null)
			return;

		Color textColor = null;
		if (color instanceof Color)
			textColor = (Color) color;
		else {
			String colorText = "" + color;
			textColor = Color.parseCSSColor(colorText);
			if (textColor == null) {
				throw new IllegalArgumentException("Invalid color !");
			}
		}

		gui.setColor(component, "background", textColor);
	}

	@Override
	public String getBeanClassName() {
		return getClass().getName();
	}

	/**
	 * Both the shared GL surface and this widget's GUI component take focus.
	 */
	public void requestFocus() {
		SimphyFrame.instance.glCanvas.requestFocus();
		gui.requestFocus(component);
	}

	@Override
	public boolean handleGesture(GestureEvent gesture) {
		// Returns true whenever a scene exists, whether or not the scene used the gesture.
		if (scene == null)
			return false;
		scene.handleGesture(gesture);
		return true;
	}

	@Override
	public boolean handleMouseWheel(int x, int y, int wheel) {
		// The scene always gets the wheel first, in raw pixel coordinates, so no script can stop
		// it.
		if (scene != null)
			scene.handleMouseWheel(wheel, x, y);

		String name = gui.getString(component, "name");
		if (ScriptManager.isActive() && name != null) {
			// Compound division by the float factor truncates the result back to int.
			x /= RenderUtilities.PIXEL_SCALE_FACTOR;
			y /= RenderUtilities.PIXEL_SCALE_FACTOR;

			boolean consumed = false;

			// The event counts as consumed when the callback returns non-null or sets
			// mouseEvent.consumed; the non-short-circuit | evaluates both.
			if (eventMap.get(MOUSE_WHEEL) != null) {
				mouseEvent.set(x, y, 0, 0, MOUSE_WHEEL, false, false, wheel);
				consumed |= ScriptManager.runFunction(eventMap.get(MOUSE_WHEEL), mouseEvent) != null
						| mouseEvent.consumed;
			}

			// The function named after the widget runs even when the callback already consumed the
			// event.
			consumed |= ScriptManager.runEventFunction(name + "_onMouseWheel", new Object[] { x, y, wheel }) != null;

			// Without an active script manager or a widget name, the wheel is never reported as
			// consumed.
			return consumed;
		}

		return false;
	}

	@Override
	public boolean handleMouseEvent(int x, int y, int clickCount, int evtType, int button, boolean shift,
			boolean control, boolean alt) {
		String name = gui.getString(component, "name");

		// Scaled before any dispatch, so the scripts and the scene both get logical coordinates.
		x /= RenderUtilities.PIXEL_SCALE_FACTOR;
		y /= RenderUtilities.PIXEL_SCALE_FACTOR;

		boolean consumed = false;
		// drag events are reported as mouse moves
		if (evtType == 506)
			evtType = 503;

		if (ScriptManager.isActive() && name != null) {

			// The callback is looked up by the event code itself (501 down, 502 up, 503 move or
			// drag).
			if (eventMap.get(evtType) != null) {
				MouseEvent mouseEvent = new MouseEvent(x, y, button, 0, evtType, shift, control, 0);
				consumed |= ScriptManager.runFunction(eventMap.get(evtType), mouseEvent) != null | mouseEvent.consumed;
			}

			// The short-circuit || skips the named function when the callback already consumed the
			// event.
			consumed = (consumed || ScriptManager.runEventFunction(name + "_onMouseEvent",
					new Object[] { x, y, clickCount, evtType, button }) != null);

			// An event with a click count is sent a second time as a click (500), first to the
			// named function and then to the onclick callback through the shared mouseEvent.
			if (clickCount > 0) {
				int click_event = 500;
				consumed |= ScriptManager.runEventFunction(name + "_onMouseEvent",
						new Object[] { x, y, clickCount, click_event, button }) != null;

				if (eventMap.get(click_event) != null) {
					mouseEvent.set(x, y, button, clickCount, click_event, shift, control, 0);
					consumed |= ScriptManager.runFunction(eventMap.get(click_event), mouseEvent) != null
							| mouseEvent.consumed;
				}
				// Zeroed so the scene does not see the click count once scripts have handled it;
				// when scripts are inactive, the scene gets the original count.
				clickCount = 0;
			}

		}
		// The scene is the fallback: any script that consumed the event hides it from the scene.
		if (!consumed && scene != null)
			scene.handleMouseEvent(evtType, x, y, button, clickCount, control, false, shift);

		return consumed;
	}

	@Override
	public boolean handleKeyEvent(int key, int keyCode, int evtType, boolean shift, boolean control, int mod) {
		String name = gui.getString(component, "name");

		boolean consumed = false;
		if (ScriptManager.isActive() && name != null) {

			// The callback stored for this evtType (400 press, 401 down, 402 up) gets the shared
			// keyEvent.
			if (eventMap.get(evtType) != null) {
				keyEvent.set((char) key, keyCode, evtType, shift, control);
				consumed = ScriptManager.runFunction(eventMap.get(evtType), keyEvent) != null | keyEvent.consumed;
			}

			// The named function gets the character, the key code, its display text from
			// KeyBinding and the event code, and it runs even when the callback consumed the
			// event.
			consumed |= ScriptManager.runEventFunction(name + "_onKeyEvent",
					new Object[] { (char) key, keyCode, KeyBinding.getKeyText(keyCode), evtType }) != null;

		}

		if (!consumed && scene != null)
			consumed = scene.handleKeyEvent(evtType, keyCode, key);

		return consumed;
	}

	@Override
	public boolean handlePopUp(int x, int y) {

		// Only the contextmenu callback is consulted: a non-null return claims the event, and
		// mouseEvent.consumed is not checked.
		if (eventMap.get(CONTEXTMENU) != null) {
			x /= RenderUtilities.PIXEL_SCALE_FACTOR;
			y /= RenderUtilities.PIXEL_SCALE_FACTOR;
			mouseEvent.set(x, y, 0, 0, CONTEXTMENU, false, false, 0);
			if (ScriptManager.runFunction(eventMap.get(CONTEXTMENU), mouseEvent) != null)
				return true;
			else
				return false;
		}
		return false;
	}

	@Override
	public void setBounds(Rectangle b) {
		// Before the first real layout the bounds are only stored, and the scene, context and
		// scripts are not told.
		if (width <= 0 || height <= 0) {
			super.setBounds(b);
			return;
		}

		// A real size change tells the scene and context in pixels and then the scripts; the
		// resize callback gets this canvas, and the named onResize function gets the new size in
		// logical units.
		if (width != b.getWidth() || height != b.getHeight()) {

			super.setBounds(b);

			if (scene != null)
				scene.handleResize(width, height);

			if (currentContext != null)
				currentContext.resize(width, height);

			String name = gui.getString(component, "name");
			// Scripts are told only when the script manager is active and the widget has a name.
			if (!ScriptManager.isActive() || name == null)
				return;

			if (eventMap.get(RESIZE) != null) {
				ScriptManager.runFunction(eventMap.get(RESIZE), this);
			}

			ScriptManager.runEventFunction(name + "_onResize",
					new Object[] { b.getWidth() / RenderUtilities.PIXEL_SCALE_FACTOR,
							b.getHeight() / RenderUtilities.PIXEL_SCALE_FACTOR });
		} else {
			// Same-size bounds still sync the scene and context again, but the scripts are not
			// told.
			if (scene != null)
				scene.handleResize(width, height);

			if (currentContext != null)
				currentContext.resize(width, height);
		}
	}

	/**
	 * height is in logical units; when the widget has no width yet, the component's stored width
	 * divided by the scale factor is used instead, so 600 with a factor of 2 gives 300.
	 */
	public void setHeight(int height) throws Exception {
		if (height <= 0)
			throw new SimphyScriptException("invalid height for canvas !");

		getHeight();
		int width = getWidth();

		if (width == 0)
			width = (int) Math.abs(gui.getInteger(component, "width") / RenderUtilities.PIXEL_SCALE_FACTOR);
		this.setSize(width, height);
	}

	/**
	 * Works like setHeight, and falls back to the component's stored height when the current
	 * height is 0.
	 */
	public void setWidth(int width) throws Exception {
		if (width <= 0)
			throw new SimphyScriptException("invalid width [" + width + "]for canvas !");

		getWidth();
		int height = getHeight();

		if (height == 0)
			height = (int) Math.abs(gui.getInteger(component, "height") / RenderUtilities.PIXEL_SCALE_FACTOR);
		this.setSize(width, height);
	}

	@Override
	public Dimension getPreferredSize() {
		return new Dimension(width, height);
	}

	/**
	 * Takes logical units and stores pixels: with a factor of 1.5, 200 by 100 becomes 300 by 150,
	 * while the scene gets the logical size. currentContext must already exist, as getContext or
	 * the first paint ensures. A pixel width of 0 or less throws.
	 */
	public void setSize(int width2, int height2) throws Exception {
		int pixelWidth = (int) (width2 * RenderUtilities.PIXEL_SCALE_FACTOR);
		int pixelHeight = (int) (height2 * RenderUtilities.PIXEL_SCALE_FACTOR);

		if (pixelWidth > 0) {
			this.width = pixelWidth;
			this.height = pixelHeight;
			gui.setInteger(component, "width", pixelWidth);
			gui.setInteger(component, "height", pixelHeight);

			this.currentContext.resize(this.width, this.height);

			if (scene != null)
				scene.handleResize(width2, height2);
		} else
			throw new Exception("Invalid canvas size ! W=" + pixelWidth + ",H=" + pixelHeight);
	}

	/**
	 * Turns the stored pixel width back into logical units, truncating.
	 */
	@Override
	public int getWidth() {
		return (int) (width / RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	@Override
	public int getHeight() {
		return (int) (height / RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	public Function<Object, Object> getOnmousedown() {
		return eventMap.get(501);
	}

	public void setOnmousedown(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(501);
		eventMap.put(501, callback);

	}

	public Function<Object, Object> getOnmouseup() {
		return eventMap.get(502);
	}

	public void setOnmouseup(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(502);
		eventMap.put(502, callback);
	}

	public Function<Object, Object> getOnmousemove() {
		return eventMap.get(503);
	}

	public void setOnmousemove(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(503);
		eventMap.put(503, callback);
	}

	public Function<Object, Object> getOnclick() {
		return eventMap.get(500);
	}

	public void setOnclick(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(500);
		eventMap.put(500, callback);
	}

	public Function<Object, Object> getOnmousewheel() {
		return eventMap.get(MOUSE_WHEEL);
	}

	public void setOnmousewheel(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(MOUSE_WHEEL);
		eventMap.put(MOUSE_WHEEL, callback);
	}

	public Function<Object, Object> getOnkeypress() {
		return eventMap.get(400);
	}

	public void setOnkeypress(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(400);
		eventMap.put(400, callback);
	}

	public void setOnresize(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(RESIZE);
		eventMap.put(RESIZE, callback);
	}

	public void setOncontextmenu(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(CONTEXTMENU);
		eventMap.put(CONTEXTMENU, callback);
	}

	public Function<Object, Object> getOnkeydown() {
		return eventMap.get(401);
	}

	public void setOnkeydown(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(401);
		eventMap.put(401, callback);
	}

	public Function<Object, Object> getOnkeyup() {
		return eventMap.get(402);
	}

	public void setOnkeyup(Function<Object, Object> callback) throws SimphyScriptException {
		if (callback == null)
			eventMap.remove(402);
		eventMap.put(402, callback);
	}

	/**
	 * Names ignore case and may carry an "on" prefix, so "onClick" and "click" both set the 500
	 * callback; unknown names are ignored silently.
	 */
	public void addEventListener(String event, Function<Object, Object> callback) throws SimphyScriptException {
		if (event == null)
			return;
		String eventName = event.toLowerCase();
		if (eventName.startsWith("on"))
			eventName = eventName.substring(2);

		if (eventName.equalsIgnoreCase("mouseup")) {
			this.setOnmouseup(callback);
		} else if (eventName.equalsIgnoreCase("mousedown")) {
			this.setOnmousedown(callback);
		} else if (eventName.equalsIgnoreCase("mousemove")) {
			this.setOnmousemove(callback);
		} else if (eventName.equalsIgnoreCase("click")) {
			this.setOnclick(callback);
		} else if (eventName.equalsIgnoreCase("keyup")) {
			this.setOnkeyup(callback);
		} else if (eventName.equalsIgnoreCase("keydown")) {
			this.setOnkeydown(callback);
		} else if (eventName.equalsIgnoreCase("keypress")) {
			this.setOnkeypress(callback);
		} else if (eventName.equalsIgnoreCase("mousewheel")) {
			this.setOnmousewheel(callback);
		} else if (eventName.equalsIgnoreCase("resize")) {
			this.setOnresize(callback);
		} else if (eventName.equalsIgnoreCase("contextmenu")) {
			this.setOncontextmenu(callback);
		}
	}

	/**
	 * The capture flag has no effect; registration is the same as without it.
	 */
	public void addEventListener(String event, Function<Object, Object> callback, boolean capture)
			throws SimphyScriptException {
		this.addEventListener(event, callback);
	}

	/**
	 * Accepts the same names as addEventListener; unknown names leave eventMap unchanged.
	 */
	public void removeEventListener(String event) {
		if (event == null)
			return;
		String eventName = event.toLowerCase();
		if (eventName.startsWith("on"))
			eventName = eventName.substring(2);

		if (eventName.equalsIgnoreCase("mouseup")) {
			eventMap.remove(502);
		} else if (eventName.equalsIgnoreCase("mousedown")) {
			eventMap.remove(501);
		} else if (eventName.equalsIgnoreCase("mousemove")) {
			eventMap.remove(503);
		} else if (eventName.equalsIgnoreCase("click")) {
			eventMap.remove(500);
		} else if (eventName.equalsIgnoreCase("keyup")) {
			eventMap.remove(402);
		} else if (eventName.equalsIgnoreCase("keydown")) {
			eventMap.remove(401);
		} else if (eventName.equalsIgnoreCase("keypress")) {
			eventMap.remove(400);
		} else if (eventName.equalsIgnoreCase("mousewheel")) {
			eventMap.remove(MOUSE_WHEEL);
		} else if (eventName.equalsIgnoreCase("resize")) {
			eventMap.remove(RESIZE);
		} else if (eventName.equalsIgnoreCase("contextmenu")) {
			eventMap.remove(CONTEXTMENU);
		}
	}

	/**
	 * Only one frame request is held at a time; a new request replaces the pending one, and the
	 * returned id is always 1.
	 */
	public int requestAnimationFrame(Function<Object, Object> callback) {
		animFrameCallback = callback;
		return 1;
	}

	/**
	 * Clears the pending request whatever id is given.
	 */
	public void cancelAnimationFrame(int id) {
		animFrameCallback = null;
	}

}
