/*
 * Finds the points where two parent conics meet and exposes them as four child points whose parent
 * is this shape. update first marks every slot undefined. It then asks the first conic for the
 * curve parameters of the intersections and maps each one to a point on that conic. The slots are
 * filled in order.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * The (up to four) intersection points of two conics, as child points.
 */
public class Intersection2Conics2D extends ParentShapeArray2D {

	/**
	 * The four point objects are created once and reused, so children keep the same identity
	 * across updates.
	 */
	Point2D[] points = new Point2D[4];

	public Intersection2Conics2D(Conic2D conic1, Conic2D conic2) {
		parents = new Shape2D[] { conic1, conic2 };
		Shape2D[] p = new Shape2D[] { this };
		for (int i = 0; i < points.length; i++) {
			points[i] = new Point2D();
			points[i].parents = p;
		}
		update();
	}

	@Override
	public void update() {
		// all undefined first, so points not found in this pass stay undefined
		isDefined = false;
		for (Point2D pt : points)
			pt.isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined())
			return;
		Conic2D conic1 = (Conic2D) parents[0];
		double[] t = conic1.getIntersections((Conic2D) parents[1]);
		int n = 0;
		// n < points.length stops at four points even if more parameters come back, and NaN or
		// null results are skipped.
		for (int i = 0; i < t.length && n < points.length; i++) {
			if (Double.isNaN(t[i]))
				continue;
			Vector2 v = conic1.point(t[i]);
			if (v == null)
				continue;
			points[n++].set(v.x, v.y);
		}
		// The shape is defined when at least one point was found; the slots after the last one
		// filled stay undefined.
		isDefined = n > 0;
	}

	@Override
	public int getChildrenCount() {
		return points.length;
	}

	@Override
	public Shape2D getChild(int n) {
		return (n >= 0 && n < points.length) ? points[n] : null;
	}

	@Override
	public String getShapeInfo() {
		return "Intersection of Conics " + parents[0].getName() + " & " + parents[1].getName();
	}
}
