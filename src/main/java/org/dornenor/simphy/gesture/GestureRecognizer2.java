package org.dornenor.simphy.gesture;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import org.dyn4j.geometry.Vector2;

/**
 * Template matcher for single strokes (the "$1" method): strokes and templates are resampled to
 * sampleCount points, turned so that their first point lies at angle 0 from the centroid, scaled to
 * a squareSize box and centred, then compared by mean point distance at the best small rotation.
 */
public class GestureRecognizer2 {

	public static int sampleCount = 64;
	public static double squareSize = 250.0;
	static final double HALF_DIAGONAL = 0.5 * Math.sqrt(2 * squareSize * squareSize);
	static final double ANGLE_RANGE = Math.toRadians(45.0);
	static final double ANGLE_PRECISION = Math.toRadians(2.0);
	static final double PHI = 0.5 * (-1.0 + Math.sqrt(5.0));

	private final Vector<GestureTemplate> templates;
	/** indicative angle of each template before it was turned to zero */
	private final Map<GestureTemplate, Double> templateAngles = new HashMap<GestureTemplate, Double>();

	/**
	 * @param templates the templates to match against, null to start with none
	 */
	public GestureRecognizer2(Vector<GestureTemplate> templates) {
		this.templates = templates != null ? templates : new Vector<GestureTemplate>();
	}

	/**
	 * Adds the built-in strokes, drawn in screen coordinates (y down): circle and arrow (pointing
	 * to +x, head drawn either side first) both ways, x, zigzag and check.
	 */
	public void loadTemplates() {
		Vector<Vector2> circle = new Vector<Vector2>(), circle2 = new Vector<Vector2>();
		for (int i = 0; i <= 32; i++) {
			double a = -Math.PI / 2 + i * 2 * Math.PI / 32;
			circle.add(new Vector2(Math.cos(a), Math.sin(a)));
			circle2.add(new Vector2(Math.cos(-a), Math.sin(-a)));
		}
		addTemplate("circle", circle);
		addTemplate("circle", circle2);
		addTemplate("x", stroke(0, 0, 1, 1, 1, 0, 0, 1));
		addTemplate("zigzag", stroke(0, 1, 0.2, 0, 0.4, 1, 0.6, 0, 0.8, 1, 1, 0));
		addTemplate("check", stroke(0, 0.5, 0.3, 1, 1, 0));
		addTemplate("arrow", stroke(0, 0.5, 1, 0.5, 0.75, 0.25, 1, 0.5, 0.75, 0.75));
		addTemplate("arrow", stroke(0, 0.5, 1, 0.5, 0.75, 0.75, 1, 0.5, 0.75, 0.25));
	}

	private static Vector<Vector2> stroke(double... xy) {
		Vector<Vector2> v = new Vector<Vector2>();
		for (int i = 0; i + 1 < xy.length; i += 2)
			v.add(new Vector2(xy[i], xy[i + 1]));
		return v;
	}

	private void addTemplate(String name, Vector<Vector2> points) {
		GestureTemplate t = new GestureTemplate(name, points);
		templates.add(t);
		templateAngles.put(t, indicativeAngle(resample(points, sampleCount)));
	}

	/**
	 * @return the best enabled template for the stroke, null if there is none or the stroke has
	 *         fewer than two points
	 */
	public GestureContext recognize(Vector<Vector2> points) {
		if (points == null || points.size() < 2)
			return null;
		Vector<Vector2> pts = resample(points, sampleCount);
		double strokeAngle = indicativeAngle(pts);
		pts = translateToOrigin(scaleTo(rotateToZero(pts), squareSize));
		GestureTemplate best = null;
		double bestDistance = Double.MAX_VALUE, bestTurn = 0;
		for (GestureTemplate t : templates) {
			if (!t.enabled || t.points == null)
				continue;
			double[] dt = distanceAtBestAngle(pts, t.points);
			if (dt[0] < bestDistance) {
				bestDistance = dt[0];
				bestTurn = dt[1];
				best = t;
			}
		}
		if (best == null)
			return null;
		Double ta = templateAngles.get(best);
		double angle = strokeAngle - (ta == null ? 0 : ta) - bestTurn;
		angle = Math.atan2(Math.sin(angle), Math.cos(angle));
		return new GestureContext(best, 1.0 - bestDistance / HALF_DIAGONAL, angle);
	}

	/** n points at equal steps along the stroke */
	public static Vector<Vector2> resample(Vector<Vector2> points, int n) {
		Vector<Vector2> out = GestureRecognizer.walk(points, pathLength(points) / (n - 1));
		// rounding may leave the last point out
		while (out.size() < n)
			out.add(points.get(points.size() - 1).copy());
		while (out.size() > n)
			out.remove(out.size() - 1);
		return out;
	}

	/** turned about the centroid so that the first point lies at angle 0 */
	public static Vector<Vector2> rotateToZero(Vector<Vector2> points) {
		return rotateBy(points, -indicativeAngle(points));
	}

	/** scaled (unevenly) to fit a size x size box */
	public static Vector<Vector2> scaleTo(Vector<Vector2> points, double size) {
		double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE;
		for (Vector2 p : points) {
			minX = Math.min(minX, p.x);
			minY = Math.min(minY, p.y);
			maxX = Math.max(maxX, p.x);
			maxY = Math.max(maxY, p.y);
		}
		// a flat side (a straight stroke) is left unscaled instead of dividing by zero
		double sx = maxX > minX ? size / (maxX - minX) : 1, sy = maxY > minY ? size / (maxY - minY) : 1;
		Vector<Vector2> out = new Vector<Vector2>();
		for (Vector2 p : points)
			out.add(new Vector2(p.x * sx, p.y * sy));
		return out;
	}

	/** moved so that the centroid is at the origin */
	public static Vector<Vector2> translateToOrigin(Vector<Vector2> points) {
		Vector2 c = centroid(points);
		Vector<Vector2> out = new Vector<Vector2>();
		for (Vector2 p : points)
			out.add(p.difference(c));
		return out;
	}

	static double indicativeAngle(Vector<Vector2> points) {
		Vector2 c = centroid(points);
		return Math.atan2(c.y - points.get(0).y, c.x - points.get(0).x);
	}

	static Vector<Vector2> rotateBy(Vector<Vector2> points, double angle) {
		Vector2 c = centroid(points);
		double cos = Math.cos(angle), sin = Math.sin(angle);
		Vector<Vector2> out = new Vector<Vector2>();
		for (Vector2 p : points) {
			double dx = p.x - c.x, dy = p.y - c.y;
			out.add(new Vector2(dx * cos - dy * sin + c.x, dx * sin + dy * cos + c.y));
		}
		return out;
	}

	static Vector2 centroid(Vector<Vector2> points) {
		double x = 0, y = 0;
		for (Vector2 p : points) {
			x += p.x;
			y += p.y;
		}
		return new Vector2(x / points.size(), y / points.size());
	}

	static double pathLength(Vector<Vector2> points) {
		double d = 0;
		for (int i = 1; i < points.size(); i++)
			d += points.get(i - 1).distance(points.get(i));
		return d;
	}

	static double pathDistance(Vector<Vector2> a, Vector<Vector2> b) {
		int n = Math.min(a.size(), b.size());
		double d = 0;
		for (int i = 0; i < n; i++)
			d += a.get(i).distance(b.get(i));
		return d / n;
	}

	/** golden section search of the turn within ±45° that brings the stroke closest */
	static double[] distanceAtBestAngle(Vector<Vector2> points, Vector<Vector2> template) {
		double a = -ANGLE_RANGE, b = ANGLE_RANGE;
		double x1 = PHI * a + (1 - PHI) * b, f1 = pathDistance(rotateBy(points, x1), template);
		double x2 = (1 - PHI) * a + PHI * b, f2 = pathDistance(rotateBy(points, x2), template);
		while (Math.abs(b - a) > ANGLE_PRECISION) {
			if (f1 < f2) {
				b = x2;
				x2 = x1;
				f2 = f1;
				x1 = PHI * a + (1 - PHI) * b;
				f1 = pathDistance(rotateBy(points, x1), template);
			} else {
				a = x1;
				x1 = x2;
				f1 = f2;
				x2 = (1 - PHI) * a + PHI * b;
				f2 = pathDistance(rotateBy(points, x2), template);
			}
		}
		return f1 < f2 ? new double[] { f1, x1 } : new double[] { f2, x2 };
	}
}
