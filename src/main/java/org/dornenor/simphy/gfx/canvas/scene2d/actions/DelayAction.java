/*
 * Waits for a set time and then forwards every later frame's delta to the wrapped action,
 * finishing when that action does. If there is no wrapped action, it finishes as soon as the wait
 * ends.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

public class DelayAction extends DelegateAction {
	private float duration;
	private float time;

	public DelayAction() {
	}

	public DelayAction(float duration) {
		this.duration = duration;
	}

	protected boolean delegate(float delta) {
		if (time < duration) {
			time += delta;
			if (time < duration)
				return false;
			// Only the time past the deadline goes on: duration 1, time 0.9 and delta 0.3 give
			// time 1.2 and pass 0.2.
			delta = time - duration;
		}
		if (action == null)
			return true;
		return action.act(delta);
	}

	public void finish() {
		// Ends the wait at once, so the next call goes straight to the wrapped action.
		time = duration;
	}

	public void restart() {
		super.restart();
		time = 0;
	}

	public float getTime() {
		return time;
	}

	public void setTime(float time) {
		this.time = time;
	}

	public float getDuration() {
		return duration;
	}

	public void setDuration(float duration) {
		this.duration = duration;
	}

	public DelayAction Copy() {
		DelayAction copy = actionManager.delay(duration);
		// The wrapped action is deep-copied so the two delays don't share its state.
		if (action != null)
			copy.action = action.Copy();
		return copy;
	}
}
