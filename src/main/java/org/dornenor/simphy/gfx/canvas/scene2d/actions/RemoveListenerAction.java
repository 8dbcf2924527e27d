/*
 * One-shot action that detaches its stored listener from the actor it runs on, from the capture
 * listeners when capture is set and from the normal listeners otherwise; act returns true on every
 * call, so it finishes at once.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.EventListener;

public class RemoveListenerAction extends Action {
	private EventListener listener;
	private boolean capture;
	public RemoveListenerAction() {
	}

	@Override
	public boolean act(float delta) {
		// With no listener, or an actor that is not an Actor, act does nothing but still reports
		// completion.
		if (actor instanceof Actor && listener != null) {
			if (capture)
				((Actor) actor).removeCaptureListener(listener);
			else
				((Actor) actor).removeListener(listener);
		}
		return true;
	}

	public EventListener getListener () {
		return listener;
	}
	public void setListener (EventListener listener) {
		this.listener = listener;
	}
	public boolean getCapture () {
		return capture;
	}

	public void setCapture (boolean capture) {
		this.capture = capture;
	}

	@Override
	public void reset () {
		super.reset();
		listener = null;
	}

	@Override
	public Action Copy() {
		RemoveListenerAction a = new RemoveListenerAction();
		a.setListener(listener);
		a.setCapture(capture);
		return a;
	}
}
