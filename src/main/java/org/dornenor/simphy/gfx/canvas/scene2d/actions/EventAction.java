package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.Event;
import org.dornenor.simphy.gfx.canvas.scene2d.EventListener;

/**
 * Base for actions tied to an event type. Subclasses implement handle for events of that type.
 * The action listens on its actor (a scene actor) and finishes once handle returns true for an
 * event that arrived while the action was running.
 */
public abstract class EventAction<T extends Event> extends Action {
	Class<? extends T> eventType;
	/**
	 * capture and active are package-private, so subclasses in this package share them. With
	 * capture the listener is added as a capture listener.
	 */
	boolean capture;
	boolean active;
	boolean result;
	private Actor target;
	private EventListener listener = new EventListener() {
		@SuppressWarnings("unchecked")
		public boolean handle(Event event) {
			if (!active || eventType == null || !eventType.isInstance(event))
				return false;
			result = EventAction.this.handle((T) event);
			return result;
		}
	};

	public EventAction(Class<? extends T> eventType) {
		super();
		this.eventType = eventType;
	}

	public void restart() {
		result = false;
		active = false;
	}

	public void setTarget(Actor newTarget) {
		if (target != null) {
			target.removeListener(listener);
			target.removeCaptureListener(listener);
		}
		target = newTarget;
		if (newTarget != null) {
			if (capture)
				newTarget.addCaptureListener(listener);
			else
				newTarget.addListener(listener);
		}
	}

	public abstract boolean handle(T event);

	/**
	 * Listens on the actor if it is a scene actor.
	 */
	public void setActor(Actionable actor) {
		super.setActor(actor);
		setTarget(actor instanceof Actor ? (Actor) actor : null);
	}

	public boolean act(float delta) {
		active = true;
		return result;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}
}
