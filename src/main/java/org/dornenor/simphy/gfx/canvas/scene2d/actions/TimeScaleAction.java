package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

/** Delegate action that scales time. Time passed to the wrapped action is {@code time * scale}. */
public class TimeScaleAction extends DelegateAction {
	private float scale;

	/**
	 * Scale 2 turns a 0.016 delta into 0.032, and the default scale 0 passes no time. Without a
	 * wrapped action it finishes at once.
	 */
	protected boolean delegate (float delta) {
		if (action == null) return true;
		return action.act(delta * scale);
	}

	/** Gets the scale for time passed to the wrapped action. */
	public float getScale () {
		return scale;
	}

	/** Sets the scale for time passed to the wrapped action. */
	public void setScale (float scale) {
		this.scale = scale;
	}

	public Action Copy() {
		TimeScaleAction a = new TimeScaleAction();
		a.setScale(scale);
		a.setAction(action == null ? null : action.Copy());
		return a;
	}
}
