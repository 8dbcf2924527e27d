package org.dornenor.simphy.gfx.canvas.scene2d;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.canvas.Scene;
import org.dornenor.simphy.gfx.canvas.scene2d.actors.FocusEvent;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * A 2D scene of actors seen through a {@link Camera2D}. Actors are drawn in the order they were
 * added, so later actors cover earlier ones and are hit first. Until a world size is set, the
 * first resize makes one world unit one pixel, with 0, 0 at the bottom left.
 */
public class Scene2D extends Scene {
	/** AWT event ids as the canvases pass them on. */
	private static final int KEY_TYPED = 400, KEY_PRESSED = 401, KEY_RELEASED = 402;
	private static final int MOUSE_PRESSED = 501, MOUSE_RELEASED = 502, MOUSE_MOVED = 503, MOUSE_DRAGGED = 506;

	private final Camera2D camera = new Camera2D();
	private final Viewport viewport = new Viewport(camera);
	private final CopyOnWriteArrayList<Actor> actors = new CopyOnWriteArrayList<Actor>();
	private final ArrayList<TouchFocus> touchFocuses = new ArrayList<TouchFocus>();
	private Actor keyboardFocus, scrollFocus, overActor;
	private boolean pointerDown;
	private final Vector2 pointerScene = new Vector2();

	public Scene2D() {
	}

	public Viewport getViewport() {
		return viewport;
	}

	public Camera2D getCamera() {
		return camera;
	}

	/**
	 * Adds the actor on top of the others, taking it out of any scene it was in.
	 */
	public void addActor(Actor actor) {
		if (actor.getScene() != null)
			actor.remove();
		actors.add(actor);
		actor.setScene(this);
	}

	/**
	 * Removes the actor and takes away any focus it had. Returns false if it was not in this scene.
	 */
	public boolean removeActor(Actor actor) {
		if (!actors.remove(actor))
			return false;
		cancelTouchFocus(actor);
		if (keyboardFocus == actor)
			setKeyboardFocus(null);
		if (scrollFocus == actor)
			scrollFocus = null;
		if (overActor == actor)
			overActor = null;
		actor.setScene(null);
		return true;
	}

	public List<Actor> getActors() {
		return actors;
	}

	public void clear() {
		for (Actor actor : actors)
			removeActor(actor);
	}

	/**
	 * Returns the top-most actor under the scene point, or null.
	 */
	public Actor hit(float sceneX, float sceneY, boolean touchable) {
		Vector2 local = new Vector2();
		for (int i = actors.size() - 1; i >= 0; i--) {
			Actor actor = actors.get(i);
			actor.sceneToLocalCoordinates(local.set(sceneX, sceneY));
			Actor hit = actor.hit(local.x, local.y, touchable);
			if (hit != null)
				return hit;
		}
		return null;
	}

	/**
	 * Converts canvas coordinates (logical pixels, y down) to scene coordinates, in place.
	 */
	public Vector2 screenToSceneCoordinates(Vector2 screen) {
		float s = RenderUtilities.PIXEL_SCALE_FACTOR;
		screen.set(screen.x * s, viewport.getCanvasHeight() - screen.y * s);
		return viewport.unproject(screen);
	}

	/**
	 * Draws the visible actors through the camera. The 2D shaders take pixels of the screen area
	 * (y down), so the camera's clip-space matrix is mapped to those pixels, and the GL projection
	 * maps the same pixels for drawing that uses the fixed pipeline.
	 */
	@Override
	public void render(GL2 gl) {
		float w = viewport.getScreenWidth(), h = viewport.getScreenHeight();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		gl.glLoadIdentity();
		Context2DRenderer.begin(gl, null, null, 1f, 1f, (int) w, (int) h);
		Context2DRenderer.setMatrix4(new Matrix4().translate(w / 2, h / 2, 0).scale(w / 2, -h / 2, 1).multiply(camera.combined));
		for (Actor actor : actors) {
			if (!actor.isVisible())
				continue;
			Context2DRenderer.pushTransform();
			actor.applyTransform();
			actor.draw(gl, 1f);
			Context2DRenderer.popTransform();
		}
		Context2DRenderer.end();
		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glPopMatrix();
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPopMatrix();
	}

	/**
	 * Steps every actor's action by delta seconds.
	 */
	@Override
	public boolean update(float delta) {
		for (Actor actor : actors)
			actor.act(delta);
		return true;
	}

	@Override
	protected boolean handleGesture(GestureEvent gesture) {
		return false;
	}

	@Override
	protected boolean handleMouseWheel(int amount, int x, int y) {
		screenToSceneCoordinates(pointerScene.set(x, y));
		Actor target = scrollFocus != null ? scrollFocus : hit(pointerScene.x, pointerScene.y, true);
		if (target == null)
			return false;
		InputEvent event = inputEvent(InputEvent.Type.scrolled, 0, -1);
		event.setScrollAmount(amount);
		target.fire(event);
		return event.isHandled();
	}

	/**
	 * The canvases pass the mouse button as pid.
	 */
	@Override
	protected boolean handleMouseEvent(int eventId, int x, int y, int pid, int button, boolean wasJustDown,
			boolean isEventClick, boolean isDown) {
		screenToSceneCoordinates(pointerScene.set(x, y));
		switch (eventId) {
		case MOUSE_PRESSED: {
			pointerDown = true;
			Actor target = hit(pointerScene.x, pointerScene.y, true);
			updateOver(target, 0);
			if (target == null)
				return false;
			setKeyboardFocus(target);
			InputEvent event = inputEvent(InputEvent.Type.touchDown, 0, pid);
			target.fire(event);
			return event.isHandled();
		}
		case MOUSE_RELEASED: {
			pointerDown = false;
			boolean handled = false;
			for (TouchFocus focus : new ArrayList<TouchFocus>(touchFocuses)) {
				touchFocuses.remove(focus);
				handled |= fireTo(focus, inputEvent(InputEvent.Type.touchUp, focus.pointer, focus.button));
			}
			updateOver(hit(pointerScene.x, pointerScene.y, true), -1);
			return handled;
		}
		case MOUSE_MOVED:
		case MOUSE_DRAGGED: {
			Actor over = hit(pointerScene.x, pointerScene.y, true);
			if (pointerDown) {
				updateOver(over, 0);
				boolean handled = false;
				for (TouchFocus focus : new ArrayList<TouchFocus>(touchFocuses))
					handled |= fireTo(focus, inputEvent(InputEvent.Type.touchDragged, focus.pointer, focus.button));
				return handled;
			}
			updateOver(over, -1);
			if (over == null)
				return false;
			InputEvent event = inputEvent(InputEvent.Type.mouseMoved, -1, -1);
			over.fire(event);
			return event.isHandled();
		}
		default:
			return false;
		}
	}

	@Override
	protected boolean handleKeyEvent(int eventId, int keyCode, int keyChar) {
		if (keyboardFocus == null)
			return false;
		InputEvent.Type type;
		switch (eventId) {
		case KEY_PRESSED:
			type = InputEvent.Type.keyDown;
			break;
		case KEY_RELEASED:
			type = InputEvent.Type.keyUp;
			break;
		case KEY_TYPED:
			type = InputEvent.Type.keyTyped;
			break;
		default:
			return false;
		}
		InputEvent event = inputEvent(type, 0, -1);
		event.setKeyCode(keyCode);
		event.setCharacter((char) keyChar);
		keyboardFocus.fire(event);
		return event.isHandled();
	}

	/**
	 * Until a world size is set, the world follows the canvas size.
	 */
	@Override
	protected void handleResize(int width, int height) {
		if (width <= 0 || height <= 0)
			return;
		if (viewport.getWorldWidth() == 0 || viewport.getWorldHeight() == 0) {
			viewport.setWorldSize(width, height);
			camera.viewportWidth = width;
			camera.viewportHeight = height;
			camera.position.set(width / 2f, height / 2f, 0);
			camera.update();
		}
	}

	/**
	 * Gives the actor keyboard focus; null clears it. The actors are told through FocusEvents, and
	 * a cancelled event keeps the old focus. Returns whether the focus changed.
	 */
	public boolean setKeyboardFocus(Actor actor) {
		if (keyboardFocus == actor)
			return true;
		Actor old = keyboardFocus;
		if (old != null && old.fire(focusEvent(false, actor)))
			return false;
		keyboardFocus = actor;
		if (actor != null && actor.fire(focusEvent(true, old))) {
			keyboardFocus = old;
			return false;
		}
		return true;
	}

	public Actor getKeyboardFocus() {
		return keyboardFocus;
	}

	public void setScrollFocus(Actor actor) {
		scrollFocus = actor;
	}

	public Actor getScrollFocus() {
		return scrollFocus;
	}

	/**
	 * Called by {@link InputListener} when it handles a touchDown: that listener then gets the
	 * touchDragged and touchUp events of the pointer, even outside its actor.
	 */
	public void addTouchFocus(EventListener listener, Actor listenerActor, Actor target, int pointer, int button) {
		TouchFocus focus = new TouchFocus();
		focus.listener = listener;
		focus.listenerActor = listenerActor;
		focus.target = target;
		focus.pointer = pointer;
		focus.button = button;
		touchFocuses.add(focus);
	}

	/**
	 * Takes the touch focus from the listeners of the actor; they get a touchUp for which
	 * {@link InputEvent#isTouchFocusCancel()} is true.
	 */
	public void cancelTouchFocus(Actor actor) {
		for (TouchFocus focus : new ArrayList<TouchFocus>(touchFocuses)) {
			if (focus.listenerActor != actor && focus.target != actor)
				continue;
			touchFocuses.remove(focus);
			InputEvent event = inputEvent(InputEvent.Type.touchUp, focus.pointer, focus.button);
			event.setTouchFocus(false);
			fireTo(focus, event);
		}
	}

	private void updateOver(Actor over, int pointer) {
		if (over == overActor)
			return;
		Actor old = overActor;
		overActor = over;
		if (old != null) {
			InputEvent exit = inputEvent(InputEvent.Type.exit, pointer, -1);
			exit.setRelatedActor(over);
			old.fire(exit);
		}
		if (over != null) {
			InputEvent enter = inputEvent(InputEvent.Type.enter, pointer, -1);
			enter.setRelatedActor(old);
			over.fire(enter);
		}
	}

	private InputEvent inputEvent(InputEvent.Type type, int pointer, int button) {
		InputEvent event = new InputEvent();
		event.setScene(this);
		event.setType(type);
		event.setSceneX(pointerScene.x);
		event.setSceneY(pointerScene.y);
		event.setPointer(pointer);
		event.setButton(button);
		return event;
	}

	private FocusEvent focusEvent(boolean focused, Actor related) {
		FocusEvent event = new FocusEvent();
		event.setScene(this);
		event.setType(FocusEvent.Type.keyboard);
		event.setFocused(focused);
		event.setRelatedActor(related);
		return event;
	}

	private boolean fireTo(TouchFocus focus, InputEvent event) {
		event.setTarget(focus.target);
		event.setListenerActor(focus.listenerActor);
		if (focus.listener.handle(event))
			event.handle();
		return event.isHandled();
	}

	private static class TouchFocus {
		EventListener listener;
		Actor listenerActor, target;
		int pointer, button;
	}
}
