package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

import unnamed.EventListener;

public class RemoveListenerAction extends Action {
	private EventListener listener;
	private boolean capture;
	public RemoveListenerAction() {
		throw new Error("Unresolved compilation problems: \n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}

	@Override
	public boolean act(float delta) {
		throw new Error("Unresolved compilation problems: \n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}

	public EventListener getListener () {
		throw new Error("Unresolved compilation problems: \n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}
	public void setListener (EventListener listener) {
		throw new Error("Unresolved compilation problems: \n\tEventListener cannot be resolved to a type\n\tEventListener cannot be resolved to a type\n");
	}
	public boolean getCapture () {
		throw new Error("Unresolved compilation problem: \n");
	}

	public void setCapture (boolean capture) {
		throw new Error("Unresolved compilation problem: \n");
	}

	@Override
	public void reset () {
		throw new Error("Unresolved compilation problem: \n\tEventListener cannot be resolved to a type\n");
	}

	@Override
	public Action Copy() {
		throw new Error("Unresolved compilation problem: \n");
	}
}
