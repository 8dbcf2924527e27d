package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.canvas.scene2d.Action;

/**
 * Base for actions that run over a duration. begin is called on the first act, update with the
 * (interpolated) fraction of the duration that has passed, and end once the duration is over.
 */
public abstract class TemporalAction extends Action {
	protected float duration, time;
	protected Interpolation interpolation;
	private boolean reverse, began, complete;

	public TemporalAction() {
	}

	public TemporalAction(float duration) {
		this.duration = duration;
	}

	public TemporalAction(float duration, Interpolation interpolation) {
		this.duration = duration;
		this.interpolation = interpolation;
	}

	/**
	 * A duration of 0 or less completes on the first call with a fraction of 1.
	 */
	public boolean act(float delta) {
		if (complete)
			return true;
		if (!began) {
			begin();
			began = true;
		}
		time += delta;
		complete = time >= duration;
		float percent = complete ? 1 : time / duration;
		if (interpolation != null)
			percent = interpolation.apply(percent);
		update(reverse ? 1 - percent : percent);
		if (complete)
			end();
		return complete;
	}

	/** Called the first time act is called. */
	protected void begin() {
	}

	/** Called the last time act is called. */
	protected void end() {
	}

	/**
	 * @param percent 0 to 1 (for a linear interpolation).
	 */
	protected abstract void update(float percent);

	/** Skips to the end; the next act completes the action. */
	public void finish() {
		time = duration;
	}

	public void restart() {
		time = 0;
		began = false;
		complete = false;
	}

	public void reset() {
		super.reset();
		reverse = false;
		interpolation = null;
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

	public Interpolation getInterpolation() {
		return interpolation;
	}

	public void setInterpolation(Interpolation interpolation) {
		this.interpolation = interpolation;
	}

	public boolean isReverse() {
		return reverse;
	}

	/** When true, the action runs from the end to the start. */
	public void setReverse(boolean reverse) {
		this.reverse = reverse;
	}
}
