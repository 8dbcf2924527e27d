/*
 * Moves the actor to an absolute position, interpolating from where it stood when the action
 * began.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

public class MoveToAction extends TemporalAction {
	private float startX, startY;
	private float x, y;

	protected void begin() {
		// Without an actor, startX and startY keep their previous values, which are zero on a
		// fresh action.
		if (actor == null)
			return;
		startX = (float) actor.getPosition().x;
		startY = (float) actor.getPosition().y;
	}

	protected void update(float percent) {
		if (actor != null)
			actor.setPosition(startX + (x - startX) * percent, startY + (y - startY) * percent);
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public double getX() {
		return x;
	}

	public void setX(float x) {
		this.x = x;
	}

	public double getY() {
		return y;
	}

	public void setY(float y) {
		this.y = y;
	}

	@Override
	public MoveToAction Copy() {
		MoveToAction m = actionManager.moveTo(x, y, duration);
		m.setInterpolation(interpolation);
		return m;
	}
}
