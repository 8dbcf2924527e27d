package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Event;

/**
 * Event action typed by event class, carrying a count and a limit set at construction. It
 * finishes once limit events of the type have arrived.
 */
public class CountdownEventAction<T extends Event> extends EventAction<T> {
	int count;
	int limit;

	public CountdownEventAction(Class<? extends T> eventType, int limit) {
		super(eventType);
		this.limit = limit;
	}

	@Override
	public boolean handle(T event) {
		count++;
		return count >= limit;
	}

	public void restart() {
		super.restart();
		count = 0;
	}

	@Override
	public CountdownEventAction<T> Copy() {
		CountdownEventAction<T> a = new CountdownEventAction<T>(eventType, limit);
		a.capture = capture;
		return a;
	}
}
