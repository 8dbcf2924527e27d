package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

import unnamed.Actor;
import unnamed.Event;
import unnamed.EventListener;

/**
 * Base for actions tied to an event type. Subclasses implement handle for events of that type.
 */
public abstract class EventAction<T extends Event> extends Action {
	Class<? extends T> eventType;
	/**
	 * capture and active are package-private, so subclasses in this package share them.
	 */
	boolean capture;
	boolean active;
	private EventListener listener;

	public EventAction(Class<? extends T> eventType) {
		super();
		if (true) throw new Error("Unresolved compilation problems: \n\tEvent cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEvent cannot be resolved to a type\n\tClassReflection cannot be resolved\n\tActor cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}

	public void restart() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setTarget(Actor newTarget) {
		throw new Error("Unresolved compilation problems: \n\tActor cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}

	public abstract boolean handle(T event);

	public boolean act(float delta) {
		throw new Error("Unresolved compilation problem: \n");
	}

	public boolean isActive() {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setActive(boolean active) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
