/*
 * Wraps one action and leaves its stepping to subclasses: act is final and only calls delegate,
 * while actor, restart and toString pass through to the wrapped action, and reset drops it.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;
import org.dornenor.simphy.gfx.canvas.scene2d.Actionable;

/**
 * Base for actions that wrap another action and decide how it is stepped.
 */
public abstract class DelegateAction extends Action {
	protected Action action;

	/** Sets the wrapped action. */
	public void setAction(Action action) {
		this.action = action;
		// A wrapped action set after this one got its actor receives that actor here.
		if (action != null && actor != null)
			action.setActor(actor);
	}

	public Action getAction() {
		return action;
	}

	protected abstract boolean delegate(float delta);

	public final boolean act(float delta) {
		return delegate(delta);
	}

	public void restart() {
		if (action != null)
			action.restart();
	}

	public void reset() {
		super.reset();
		action = null;
	}

	public void setActor(Actionable actor) {
		if (action != null)
			action.setActor(actor);
		super.setActor(actor);
	}

	public String toString() {
		// With no wrapped action, only this action's own text is printed.
		return super.toString() + (action == null ? "" : "(" + action + ")");
	}
}
