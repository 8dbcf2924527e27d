package org.dornenor.simphy.gfx.canvas.scene2d.actions;

/**
 * Maps the elapsed fraction of a {@link TemporalAction} (0 to 1) to the fraction of the change
 * applied.
 */
public abstract class Interpolation {
	public abstract float apply(float a);

	public static final Interpolation linear = new Interpolation() {
		public float apply(float a) {
			return a;
		}
	};
}
