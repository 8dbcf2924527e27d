package org.dornenor.simphy.gesture;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;

import org.dyn4j.geometry.Vector2;

/**
 * Corner finder for pen strokes (the ShortStraw method): the stroke is resampled at equal steps,
 * and points whose "straw" (the chord across a few neighbours) is clearly shorter than usual are
 * corners.
 */
public class GestureRecognizer {

	/** neighbours on each side spanned by a straw */
	static final int WINDOW = 3;
	/** straws under this share of the median are corner candidates */
	static final double MEDIAN_THRESHOLD = 0.95;
	/** a part counts as straight when its chord is at least this share of its path length */
	static final double LINE_THRESHOLD = 0.95;

	/**
	 * The stroke resampled at equal steps of 1/40 of its bounding box diagonal (first and last
	 * points kept).
	 */
	public static Vector<Vector2> resample(Vector<Vector2> points) {
		Vector<Vector2> out = new Vector<Vector2>();
		if (points == null || points.isEmpty())
			return out;
		double s = diagonal(points) / 40.0;
		if (s <= 0) {
			out.add(points.get(0).copy());
			return out;
		}
		out = walk(points, s);
		Vector2 last = points.get(points.size() - 1);
		if (!out.get(out.size() - 1).equals(last))
			out.add(last.copy());
		return out;
	}

	/** The stroke's first point, then a point at every step of length s along the stroke. */
	static Vector<Vector2> walk(Vector<Vector2> points, double s) {
		Vector<Vector2> out = new Vector<Vector2>();
		Vector2 prev = points.get(0).copy();
		out.add(prev.copy());
		double d = 0;
		for (int i = 1; i < points.size(); i++) {
			Vector2 p = points.get(i);
			double step = prev.distance(p);
			if (step > 0 && d + step >= s) {
				Vector2 q = prev.sum(prev.to(p).multiply((s - d) / step));
				out.add(q);
				// the new point starts the next step
				prev = q;
				d = 0;
				i--;
			} else {
				d += step;
				prev = p.copy();
			}
		}
		return out;
	}

	/**
	 * Corners of the stroke, starting with its first point and ending with its last. A stroke
	 * that ends close to its start ends on the very first corner object, which marks it closed.
	 */
	public static Vector<Vector2> findCorners(Vector<Vector2> stroke) {
		Vector<Vector2> pts = resample(stroke);
		Vector<Vector2> corners = new Vector<Vector2>();
		int n = pts.size();
		if (n == 0)
			return corners;
		if (n == 1) {
			corners.add(pts.get(0));
			return corners;
		}
		double[] straws = new double[n];
		Arrays.fill(straws, Double.MAX_VALUE);
		ArrayList<Double> values = new ArrayList<Double>();
		for (int i = WINDOW; i < n - WINDOW; i++) {
			straws[i] = pts.get(i - WINDOW).distance(pts.get(i + WINDOW));
			values.add(straws[i]);
		}
		ArrayList<Integer> idx = new ArrayList<Integer>();
		idx.add(0);
		if (!values.isEmpty()) {
			double[] sorted = new double[values.size()];
			for (int i = 0; i < sorted.length; i++)
				sorted[i] = values.get(i);
			Arrays.sort(sorted);
			double t = sorted[sorted.length / 2] * MEDIAN_THRESHOLD;
			for (int i = WINDOW; i < n - WINDOW; i++) {
				if (straws[i] < t) {
					// the lowest straw of a run of short ones
					double min = Double.MAX_VALUE;
					int minIndex = i;
					while (i < n - WINDOW && straws[i] < t) {
						if (straws[i] < min) {
							min = straws[i];
							minIndex = i;
						}
						i++;
					}
					idx.add(minIndex);
				}
			}
		}
		idx.add(n - 1);
		postProcess(pts, straws, idx);

		for (int i : idx)
			corners.add(pts.get(i));
		if (corners.size() > 2 && corners.get(0).distance(corners.get(corners.size() - 1)) < diagonal(pts) / 10)
			corners.set(corners.size() - 1, corners.get(0));
		return corners;
	}

	/** adds corners inside curved parts, then drops corners between collinear neighbours */
	private static void postProcess(Vector<Vector2> pts, double[] straws, ArrayList<Integer> idx) {
		boolean again = true;
		while (again) {
			again = false;
			for (int i = 1; i < idx.size(); i++) {
				int a = idx.get(i - 1), b = idx.get(i);
				if (!isLine(pts, a, b)) {
					int c = halfwayCorner(straws, a, b);
					if (c > a && c < b) {
						idx.add(i, c);
						again = true;
						break;
					}
				}
			}
		}
		for (int i = 1; i < idx.size() - 1; i++) {
			if (isLine(pts, idx.get(i - 1), idx.get(i + 1))) {
				idx.remove(i);
				i--;
			}
		}
	}

	private static boolean isLine(Vector<Vector2> pts, int a, int b) {
		double path = 0;
		for (int i = a; i < b; i++)
			path += pts.get(i).distance(pts.get(i + 1));
		return path == 0 || pts.get(a).distance(pts.get(b)) / path > LINE_THRESHOLD;
	}

	/** the lowest straw in the middle half of (a, b) */
	private static int halfwayCorner(double[] straws, int a, int b) {
		int quarter = (b - a) / 4;
		int minIndex = -1;
		double min = Double.MAX_VALUE;
		for (int i = a + quarter; i < b - quarter; i++) {
			if (straws[i] < min) {
				min = straws[i];
				minIndex = i;
			}
		}
		return minIndex;
	}

	static double diagonal(Vector<Vector2> points) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Vector2 p : points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		return Math.hypot(maxX - minX, maxY - minY);
	}
}
