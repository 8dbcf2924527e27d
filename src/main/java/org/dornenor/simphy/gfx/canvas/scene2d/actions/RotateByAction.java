/*
 * Rotates the actor by a fixed total amount over a duration, applying each step's share of amount
 * through the relative update; Copy keeps amount, duration and interpolation.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

public class RotateByAction extends RelativeTemporalAction {

	private float amount;

	@Override
	protected void updateRelative (float percentDelta) {
            if(this.actor != null)
                this.actor.rotate(this.amount * percentDelta);
	}

	public float getAmount () {
		return amount;
	}

	public void setAmount (float amount) {
		this.amount = amount;
	}

	public RotateByAction Copy() {
		RotateByAction action = actionManager.rotateBy(this.amount,this. duration);
		action.setInterpolation(interpolation);
		return action;
	}
}
