/*
 * Multiplies the actor's scale by a factor over time: begin fixes both the start scale and the end
 * scale, and update blends linearly between them on each axis.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

/** Scales the actor's size by an amount over time. */
public class ScaleByAction extends TemporalAction {
	private float startScaleX, startScaleY;
	private float scaleX, scaleY;
	private float endScaleX, endScaleY;

	protected void begin () {
		// Without an actor the start falls back to 1, so the end scale equals the factor itself.
		startScaleX = 1;
		startScaleY = 1;
		if(this.actor != null) {
			startScaleX = (float) this.actor.getScaleV().x;
			startScaleY = (float) this.actor.getScaleV().y;
		}
		// The end is a product, not a sum: a start of 2 with factor 1.5 ends at 3.
		endScaleX = startScaleX * scaleX;
		endScaleY = startScaleY * scaleY;
	}

	protected void update (float percent) {
	    if(this.actor != null)
	        this.actor.scaleTo(startScaleX + (endScaleX - startScaleX) * percent, startScaleY + (endScaleY - startScaleY) * percent);
	}

	public void setScale (float scaleX, float scaleY) {
		this.scaleX = scaleX;
		this.scaleY = scaleY;
	}

	public void setScale (float scale) {
		this.scaleX = scale;
		this.scaleY = scale;
	}

	public float getX () {
		return scaleX;
	}

	public void setX (float scale) {
		this.scaleX = scale;
	}

	public float getY () {
		return scaleY;
	}

	public void setY (float scale) {
		this.scaleY = scale;
	}

	public ScaleByAction Copy() {
		ScaleByAction action = actionManager.scaleBy(scaleX, scaleY, duration);
		action.setInterpolation(interpolation);
		return action;
	}
}
