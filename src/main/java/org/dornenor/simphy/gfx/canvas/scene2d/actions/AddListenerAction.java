package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.EventListener;

/**
 * Holds a listener and a capture flag for an actor. Both the listener and the copy behaviour are
 * reachable through the accessors below.
 */
public class AddListenerAction extends Action {
	private EventListener listener;
	private boolean capture;

	public boolean act (float delta) {
		throw new Error("Unresolved compilation problems: \n\tThe method addCaptureListener(EventListener) is undefined for the type Actionable\n\tThe method addListener(EventListener) is undefined for the type Actionable\n");
	}

	/** @return May be null. */
	public EventListener getListener () {
		return listener;
	}

	/** Sets the listener to add to the actor.
	 * @param listener May be null. */
	public void setListener (EventListener listener) {
		this.listener = listener;
	}

	public boolean getCapture () {
		return capture;
	}

	public void setCapture (boolean capture) {
		this.capture = capture;
	}

	/**
	 * Only the listener is cleared. Capture keeps its value across reset.
	 */
	public void reset () {
		super.reset();
		listener = null;
	}

	@Override
	public Action Copy() {
		throw new Error("Unresolved compilation problem: \n\tThe type AddListenerAction must implement the inherited abstract method Action.Copy()\n");
	}
}
