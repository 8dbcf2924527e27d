/*
 * Tweens the actor's rotation from its angle at begin to a set target.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

/** Rotates the actor to a given rotation over time. */
public class RotateToAction extends TemporalAction {
	private float startRotation, rotation;

	/**
	 * The start angle is read at begin, not at construction; with start 10 and target 90,
	 * update(0.5) sets 10 + 80 * 0.5 = 50.
	 */
	protected void begin () {
		if (actor != null)
			startRotation = (float) actor.getRotation();
	}

	protected void update (float percent) {
            if(this.actor != null)
                this.actor.setRotation(this.startRotation + (this.rotation - this.startRotation) * percent);
	}

	public double getRotation () {
		return rotation;
	}

	public void setRotation (float rotation) {
		this.rotation = rotation;
	}

	public RotateToAction Copy() {
		RotateToAction action = actionManager.rotateTo(this.rotation, this.duration);
		action.setInterpolation(interpolation);
		return action;
	}
}
