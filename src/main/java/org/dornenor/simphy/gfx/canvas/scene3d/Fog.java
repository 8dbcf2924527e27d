package org.dornenor.simphy.gfx.canvas.scene3d;

import org.dornenor.simphy.gfx.Color;

/**
 * Exponential fog sent to the scene shader as the "fog" uniform struct; off until activated.
 */
public class Fog {
	protected boolean active;
	protected Color color = Color.GRAY.copy();
	protected float density = 0.05f;

	public Fog() {
	}

	public Fog(boolean active, Color color, float density) {
		this.active = active;
		this.color = color;
		this.density = density;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getDensity() {
		return density;
	}

	public void setDensity(float density) {
		this.density = density;
	}
}
