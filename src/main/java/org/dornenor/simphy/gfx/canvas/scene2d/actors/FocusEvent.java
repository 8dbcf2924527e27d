package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.Event;

/**
 * Fired at an actor when it gains or loses focus. Cancelling it keeps the old focus.
 */
public class FocusEvent extends Event {
	private boolean focused;
	private Type type;
	private Actor relatedActor;

	public void reset() {
		super.reset();
		relatedActor = null;
	}

	public boolean isFocused() {
		return focused;
	}

	public void setFocused(boolean focused) {
		this.focused = focused;
	}

	public Type getType() {
		return type;
	}

	public void setType(Type focusType) {
		this.type = focusType;
	}

	/** The actor losing focus when this one gains it, or the reverse; may be null. */
	public Actor getRelatedActor() {
		return relatedActor;
	}

	public void setRelatedActor(Actor relatedActor) {
		this.relatedActor = relatedActor;
	}

	public static enum Type {
		keyboard, scroll
	}
}
