package org.dornenor.simphy.gfx.canvas.scene2d;

/**
 * Receives the events fired at the actor it is added to.
 */
public interface EventListener {
	/**
	 * @return true if the event was handled; the event is then marked handled.
	 */
	public boolean handle(Event event);
}
