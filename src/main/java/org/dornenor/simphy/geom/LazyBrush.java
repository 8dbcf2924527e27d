package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Stroke smoothing: the brush point trails the pointer on a string of length radius, and moves
 * only when the pointer pulls the string tight.
 */
public class LazyBrush {

	/** a point that hands out copies of itself */
	public static class LazyPoint extends Vector2 {
		public LazyPoint(Vector2 v) {
			super(v.x, v.y);
		}

		public Vector2 toVector2() {
			return new Vector2(x, y);
		}
	}

	public double radius;
	public boolean enabled;
	public LazyPoint pointer, brushPoint;

	public LazyBrush(double radius, boolean enabled, Vector2 start) {
		this.radius = radius;
		this.enabled = enabled;
		pointer = new LazyPoint(start);
		brushPoint = new LazyPoint(start);
	}

	/**
	 * Moves the pointer to p; with both set (or when disabled) the brush jumps there too.
	 * 
	 * @return false if the pointer did not move
	 */
	public boolean update(Vector2 p, boolean both) {
		if (pointer.equals(p) && !both)
			return false;
		pointer.set(p);
		if (both || !enabled) {
			brushPoint.set(p);
			return true;
		}
		double distance = brushPoint.distance(pointer);
		if (distance > radius) {
			// pulled along the string towards the pointer
			brushPoint.add(brushPoint.to(pointer).multiply((distance - radius) / distance));
		}
		return true;
	}
}
