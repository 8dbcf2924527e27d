package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import unnamed.Event;

/**
 * Event action typed by event class, carrying a count and a limit set at construction.
 */
public class CountdownEventAction<T extends Event> extends EventAction<T> {
	int count;
	int limit;

	public CountdownEventAction(Class<? extends T> eventType, int limit) {
		super(null);
		if (true) throw new Error("Unresolved compilation problems: \n\tThe import com.badlogic cannot be resolved\n\tThe type CountdownEventAction<T> must implement the inherited abstract method Action.Copy()\n\tEvent cannot be resolved to a type\n\tBound mismatch: The type T is not a valid substitute for the bounded parameter <T extends Event> of the type EventAction<T>\n");
	}

	@Override
	public boolean handle(T event) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
