/*
 * Converts the absolute percent given to update into the step since the previous update. For
 * example, 0.4 then 1.0 give steps of 0.4 and 0.6.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actions;

public abstract class RelativeTemporalAction extends TemporalAction {
	private float lastTime;

	protected void begin() {
		// Reset at each begin so the first step is measured from zero.
		lastTime = 0;
	}

	protected void update(float percent) {
		updateRelative(percent - lastTime);
		lastTime = percent;
	}

	protected abstract void updateRelative(float percentDelta);
}
