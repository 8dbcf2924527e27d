package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.EventListener;

/**
 * Holds a listener and a capture flag for an actor. Both the listener and the copy behaviour are
 * reachable through the accessors below.
 */
public class AddListenerAction extends Action {
	private EventListener listener;
	private boolean capture;

	/**
	 * Adds the listener to the actor once and finishes. Only scene actors take listeners; for other
	 * actors the action just finishes.
	 */
	public boolean act (float delta) {
		if (actor instanceof Actor && listener != null) {
			if (capture)
				((Actor) actor).addCaptureListener(listener);
			else
				((Actor) actor).addListener(listener);
		}
		return true;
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
		AddListenerAction a = new AddListenerAction();
		a.setListener(listener);
		a.setCapture(capture);
		return a;
	}
}
