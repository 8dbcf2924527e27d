package org.dyn4j.geometry;

/**
 * Vector operations the program uses that the dyn4j jar's Vector2 lacks. Vector2 cannot be
 * extended usefully (the jar creates plain Vector2s), so these are static.
 */
public final class Vectors {
	/** Distance below which two points count as equal */
	public static final double EPSILON = 1.0e-9;
	
	private Vectors() {}
	
	/** Returns a + t(b - a); t = 0 gives a, t = 1 gives b. */
	public static Vector2 interpolate(Vector2 a, Vector2 b, double t) {
		return new Vector2(a.x + (b.x - a.x) * t, a.y + (b.y - a.y) * t);
	}
	
	/** Returns the point halfway between a and b. */
	public static Vector2 midPoint(Vector2 a, Vector2 b) {
		return interpolate(a, b, 0.5);
	}
	
	/** Returns true when a and b are no more than {@link #EPSILON} apart. */
	public static boolean approxEqual(Vector2 a, Vector2 b) {
		return a.distanceSquared(b) <= EPSILON * EPSILON;
	}
	
	/** Returns true when a, b and c lie on one line (the cross product of b - a and c - a is within {@link #EPSILON}). */
	public static boolean isCollinear(Vector2 a, Vector2 b, Vector2 c) {
		return Math.abs(a.to(b).cross(a.to(c))) <= EPSILON;
	}
}
