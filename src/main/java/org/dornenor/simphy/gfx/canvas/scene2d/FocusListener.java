package org.dornenor.simphy.gfx.canvas.scene2d;

import org.dornenor.simphy.gfx.canvas.scene2d.actors.FocusEvent;

/**
 * Called when an actor gains or loses keyboard or scroll focus.
 */
public abstract class FocusListener implements EventListener {
	public boolean handle(Event event) {
		if (!(event instanceof FocusEvent))
			return false;
		FocusEvent focusEvent = (FocusEvent) event;
		switch (focusEvent.getType()) {
		case keyboard:
			keyboardFocusChanged(focusEvent, event.getTarget(), focusEvent.isFocused());
			break;
		case scroll:
			scrollFocusChanged(focusEvent, event.getTarget(), focusEvent.isFocused());
			break;
		}
		return false;
	}

	/** @param actor the actor whose focus changed. */
	public void keyboardFocusChanged(FocusEvent event, Actor actor, boolean focused) {
	}

	/** @param actor the actor whose focus changed. */
	public void scrollFocusChanged(FocusEvent event, Actor actor, boolean focused) {
	}
}
