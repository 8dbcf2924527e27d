/*
 * Tweens a Color's four channels from their values at begin toward endColor. begin picks the color
 * to change, either one set explicitly, the actor's fill color or a white copy, and records its
 * starting channels. update then writes interpolated channels straight into that object rather
 * than setting anything on the actor.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.Color;

public class ColorAction extends TemporalAction {
	private float startR, startG, startB, startA;
	private Color color;
	private Color endColor;

	public ColorAction() {
		this.endColor = new Color(1.0f, 1.0f, 1.0f, 1.0f);
	}

	@Override
	protected void begin() {
		// Without an explicit color, the one returned by getFillColor is used.
		if (color == null && actor != null)
			color = actor.getFillColor();
		if(color == null)
			color = Color.WHITE.copy();
		// Start values are captured once, so changes made to the color elsewhere during the tween
		// are overwritten on the next update.
		startR = color.r;
		startG = color.g;
		startB = color.b;
		startA = color.a;
	}

	@Override
	protected void update(float percent) {
		// Start r 0, end r 1 and percent 0.25 give r = 0.25; the same linear step applies to each
		// channel.
		color.r = startR + (endColor.r - startR) * percent;
		color.g = startG + (endColor.g - startG) * percent;
		color.b = startB + (endColor.b - startB) * percent;
		color.a = startA + (endColor.a - startA) * percent;
	}

	public void reset() {
		super.reset();
		// Clearing color makes the next begin pick the actor's fill color again.
		color = null;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public Color getEndColor() {
		return endColor;
	}

	public void setEndColor(Color endColor) {
		this.endColor = endColor;
	}

	@Override
	public ColorAction Copy() {
		// The copy keeps the end color, duration and interpolation but not an explicitly set start
		// color.
		ColorAction a = actionManager.color(endColor, duration);
		a.setInterpolation(interpolation);
		return a;
	}
}
