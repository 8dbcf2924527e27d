/*
 * Moves the actor by a fixed total offset spread over the duration, applying only the share for
 * each frame's percent step. Because it translates instead of setting a position, it adds to other
 * movement.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

public class MoveByAction extends RelativeTemporalAction {
	private float amountX, amountY;

	protected void updateRelative(float percentDelta) {
		if (actor != null)
			actor.translate(amountX * percentDelta, amountY * percentDelta);
	}

	public void setAmount(float x, float y) {
		amountX = x;
		amountY = y;
	}

	public float getAmountX() {
		return amountX;
	}

	public void setAmountX(float x) {
		amountX = x;
	}

	public float getAmountY() {
		return amountY;
	}

	public void setAmountY(float y) {
		amountY = y;
	}

	@Override
	public MoveByAction Copy() {
		MoveByAction m = actionManager.moveBy(amountX, amountY, duration);
		m.setInterpolation(interpolation);
		return m;
	}
}
