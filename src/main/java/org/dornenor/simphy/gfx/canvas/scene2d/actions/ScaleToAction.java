/*
 * Tweens the actor's scale from its value at begin to a fixed target on each axis; the
 * one-argument setScale gives both axes the same target.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

/** Sets the actor's scale over time. */
public class ScaleToAction extends TemporalAction {
	private float startScaleX, startScaleY;
	private float targetScaleX, targetScaleY;

	protected void begin () {
		// The start defaults to 1 on both axes when no actor is attached.
		startScaleX = 1;
		startScaleY = 1;
		if(this.actor != null) {
			startScaleX = (float) this.actor.getScaleV().x;
			startScaleY = (float) this.actor.getScaleV().y;
		}
	}

	protected void update (float percent) {
            // Linear blend per axis: start 1, target 3 and percent 0.25 give 1 + 2 * 0.25 = 1.5.
            if(this.actor != null)
                this.actor.scaleTo(startScaleX + (targetScaleX - startScaleX) * percent, startScaleY + (targetScaleY - startScaleY) * percent);
	}

	public void setScale (float scaleX, float scaleY) {
		targetScaleX = scaleX;
		targetScaleY = scaleY;
	}

	public void setScale (float scale) {
		targetScaleX = scale;
		targetScaleY = scale;
	}

	public float getX () {
		return targetScaleX;
	}

	public void setX (float scale) {
		targetScaleX = scale;
	}

	public float getY () {
		return targetScaleY;
	}

	public void setY (float scale) {
		targetScaleY = scale;
	}

	public ScaleToAction Copy() {
		ScaleToAction action = actionManager.scaleTo(targetScaleX, targetScaleY, this.duration);
		action.setInterpolation(interpolation);
		return action;
	}
}
