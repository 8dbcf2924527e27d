/*
 * Fades an actor's opacity from its value at start to a target alpha over the action's duration.
 * begin reads the starting opacity, which is on a 0-100 scale, as a 0-1 fraction. update
 * interpolates between that and alpha and writes the result back as an integer percent.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

import org.dornenor.simphy.gfx.Color;

public class AlphaAction extends TemporalAction {
	private float startAlpha, alpha;
	private Color color;

	public AlphaAction() {
		this.startAlpha = 0.5f;
		this.alpha = 1.0f;
		this.color = Color.WHITE;
	}

	/**
	 * The 0.5 start set in the constructor is kept only when no actor is attached at begin.
	 */
	protected void begin() {
		if (actor != null) {
			if (actor != null)
				startAlpha = actor.getOpacity() / 100.0f;
	
			if (color == null)
				color = actor.getFillColor();
	
			if (color == null)
				color = Color.WHITE;
		}
	}

	protected void update(float percent) {
		if(actor != null) {
			color.a = 1.0f;
			// With start opacity 50 (0.5), alpha 1 and percent 0.5, this sets (int) 75; the cast
			// truncates fractions.
			actor.setOpacity((int) ((100.0f) * (startAlpha + ((alpha - startAlpha) * percent))));
		}
	}

	public void reset() {
		super.reset();
		color = null;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getAlpha() {
		return alpha;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	@Override
	public AlphaAction Copy() {
		// Only alpha, duration and interpolation carry over; the color field is not copied.
		AlphaAction a = actionManager.alpha(getAlpha(), duration);
		a.setInterpolation(interpolation);
		return a;
	}
}
