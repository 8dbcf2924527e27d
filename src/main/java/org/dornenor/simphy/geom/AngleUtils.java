package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Static helpers for polar angles. All angles are in radians, and results are normalised to
 * [0, 2π).
 */
public class AngleUtils {

	public static final double M_2PI = 2 * Math.PI;

	/** Brings any finite angle into [0, 2π), e.g. -π/2 becomes 3π/2. */
	public static double formatAngle(double angle) {
		angle = angle % M_2PI;
		if (angle < 0)
			angle += M_2PI;
		// -1e-17 % 2π + 2π rounds to 2π itself.
		return angle >= M_2PI ? 0 : angle;
	}

	/** Angle of the vector with the positive x axis. */
	public static double horizontalAngle(Vector2 v) {
		return formatAngle(Math.atan2(v.y, v.x));
	}

	/** Angle of the line from p1 to p2 with the positive x axis. */
	public static double horizontalAngle(Vector2 p1, Vector2 p2) {
		return horizontalAngle(p1.x, p1.y, p2.x, p2.y);
	}

	public static double horizontalAngle(double x1, double y1, double x2, double y2) {
		return formatAngle(Math.atan2(y2 - y1, x2 - x1));
	}

	/** Angle of the direction of the line with the positive x axis. */
	public static double horizontalAngle(Line2D line) {
		return formatAngle(Math.atan2(line.dy, line.dx));
	}

	/** Counter-clockwise angle from v1 to v2. */
	public static double angle(Vector2 v1, Vector2 v2) {
		return formatAngle(horizontalAngle(v2) - horizontalAngle(v1));
	}

	/**
	 * True if angle lies on the counter-clockwise sweep from start to end (both ends included).
	 */
	public static boolean containsAngle(double start, double end, double angle) {
		// a sweep of a whole turn or more holds every angle
		if (Math.abs(end - start) >= M_2PI)
			return true;
		start = formatAngle(start);
		end = formatAngle(end);
		angle = formatAngle(angle);
		if (end >= start)
			return angle >= start && angle <= end;
		// the sweep crosses the positive x axis
		return angle >= start || angle <= end;
	}

	/**
	 * True if angle lies on the sweep from start to end, counter-clockwise when direct, else
	 * clockwise.
	 */
	public static boolean containsAngle(double start, double end, double angle, boolean direct) {
		if (direct)
			return containsAngle(start, end, angle);
		return containsAngle(end, start, angle);
	}
}
