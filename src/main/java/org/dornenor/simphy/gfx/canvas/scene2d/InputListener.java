package org.dornenor.simphy.gfx.canvas.scene2d;

import org.dornenor.simphy.gfx.math.Vector2;

/**
 * Splits {@link InputEvent}s into one method per type. Coordinates passed to the methods are local
 * to the actor the listener was added to.
 */
public class InputListener implements EventListener {
	private final Vector2 tmpCoords = new Vector2();

	public boolean handle(Event e) {
		if (!(e instanceof InputEvent))
			return false;
		InputEvent event = (InputEvent) e;

		switch (event.getType()) {
		case keyDown:
			return keyDown(event, event.getKeyCode());
		case keyUp:
			return keyUp(event, event.getKeyCode());
		case keyTyped:
			return keyTyped(event, event.getCharacter());
		default:
			break;
		}

		event.toCoordinates(event.getListenerActor(), tmpCoords);

		switch (event.getType()) {
		case touchDown:
			boolean handled = touchDown(event, tmpCoords.x, tmpCoords.y, event.getPointer(), event.getButton());
			// The scene gives touch focus to the listener that handled the touchDown.
			if (handled && event.getScene() != null)
				event.getScene().addTouchFocus(this, event.getListenerActor(), event.getTarget(), event.getPointer(),
						event.getButton());
			return handled;
		case touchUp:
			touchUp(event, tmpCoords.x, tmpCoords.y, event.getPointer(), event.getButton());
			return true;
		case touchDragged:
			touchDragged(event, tmpCoords.x, tmpCoords.y, event.getPointer());
			return true;
		case mouseMoved:
			return mouseMoved(event, tmpCoords.x, tmpCoords.y);
		case scrolled:
			return scrolled(event, tmpCoords.x, tmpCoords.y, event.getScrollAmount());
		case enter:
			enter(event, tmpCoords.x, tmpCoords.y, event.getPointer(), event.getRelatedActor());
			return false;
		case exit:
			exit(event, tmpCoords.x, tmpCoords.y, event.getPointer(), event.getRelatedActor());
			return false;
		default:
			return false;
		}
	}

	/**
	 * Return true to get the touchDragged and touchUp events of this pointer even outside the
	 * actor.
	 */
	public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
		return false;
	}

	public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
	}

	public void touchDragged(InputEvent event, float x, float y, int pointer) {
	}

	public boolean mouseMoved(InputEvent event, float x, float y) {
		return false;
	}

	/** Called when the pointer moves over the actor. */
	public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
	}

	/** Called when the pointer leaves the actor. */
	public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
	}

	public boolean scrolled(InputEvent event, float x, float y, int amount) {
		return false;
	}

	public boolean keyDown(InputEvent event, int keycode) {
		return false;
	}

	public boolean keyUp(InputEvent event, int keycode) {
		return false;
	}

	public boolean keyTyped(InputEvent event, char character) {
		return false;
	}
}
