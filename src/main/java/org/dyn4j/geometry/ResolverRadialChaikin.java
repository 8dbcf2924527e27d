package org.dyn4j.geometry;

import java.util.ArrayList;

/**
 * Smooths a freehand stroke: radial-distance simplification drops points closer than
 * {@link #simplifyTolerance} to the last kept point, then Chaikin corner cutting replaces each
 * inner corner by two points at 1/4 and 3/4 of its edges. The end points are kept.
 */
public final class ResolverRadialChaikin {
	/** The minimum distance between kept points, in world units */
	public static float simplifyTolerance = 0.1f;
	
	/** The number of corner-cutting passes */
	public static int iterations = 2;
	
	private ResolverRadialChaikin() {}
	
	/**
	 * Writes the smoothed version of the input points into the output list (which is cleared
	 * first).
	 */
	public static void resolve(ArrayList<Vector2> input, ArrayList<Vector2> output) {
		output.clear();
		if (input.size() < 3) {
			output.addAll(input);
			return;
		}
		ArrayList<Vector2> points = simplify(input, simplifyTolerance);
		for (int k = 0; k < iterations; k++) {
			points = smooth(points);
		}
		output.addAll(points);
	}
	
	/** Radial-distance simplification; always keeps the first and the last point. */
	static ArrayList<Vector2> simplify(ArrayList<Vector2> points, double tolerance) {
		ArrayList<Vector2> out = new ArrayList<Vector2>();
		Vector2 last = points.get(0);
		out.add(last);
		double t2 = tolerance * tolerance;
		for (int i = 1; i < points.size() - 1; i++) {
			Vector2 p = points.get(i);
			if (p.distanceSquared(last) > t2) {
				out.add(p);
				last = p;
			}
		}
		out.add(points.get(points.size() - 1));
		return out;
	}
	
	/** One Chaikin pass, keeping the end points. */
	static ArrayList<Vector2> smooth(ArrayList<Vector2> points) {
		if (points.size() < 3) return points;
		ArrayList<Vector2> out = new ArrayList<Vector2>();
		out.add(points.get(0));
		for (int i = 0; i < points.size() - 1; i++) {
			Vector2 a = points.get(i);
			Vector2 b = points.get(i + 1);
			if (i > 0) out.add(Vectors.interpolate(a, b, 0.25));
			if (i < points.size() - 2) out.add(Vectors.interpolate(a, b, 0.75));
		}
		out.add(points.get(points.size() - 1));
		return out;
	}
}
