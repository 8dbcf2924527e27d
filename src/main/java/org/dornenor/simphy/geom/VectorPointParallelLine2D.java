/*
 * Vector from the origin point along the direction of line l, ending where the through point
 * projects onto that direction, recomputed from the three parents on each update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class VectorPointParallelLine2D extends Vector2D {

	public VectorPointParallelLine2D(Line2D l, Point2D p1, Point2D p2) {
		super();
		parents = new Shape2D[] {
				l, p1, p2
		};
		update();
	}
	@Override
	public void update() {
		if(!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined())
			isDefined = false;
		else {
			Point2D origin = (Point2D) parents[1], through = (Point2D) parents[2];

			Line2D l = (Line2D) parents[0];

			Vector2 v = origin.pt, pRef = through.pt;

			x0 = v.x;
			y0 = v.y;
			dx = l.dx;
			dy = l.dy;

			Vector2 pt = v.to(pRef), n = new Vector2(dx, dy);

			// pt2 is the origin plus (offset to the through point · direction) times the
			// direction; origin (0,0), through (3,4) and direction (1,0) give (3,0).
			Vector2 pt2 = v.sum(n.product(pt.dot(n)));

			// An offset perpendicular to the line gives zero length, so update stops before the
			// segment endpoints are set.
			if(v.to(pt2).isZero())
				return;

			// The stored direction becomes the unit vector toward pt2, so it can point against the
			// line's own direction.
			n.set(v.to(pt2)).normalize();

			dx = n.x;
			dy = n.y;
			
			super.set(v, pt2);

		}
	}
	@Override
	public String getShapeInfo() {
		return "Vector parallel to " + parents[0].getName() + " & passing through " + parents[1].getName() + " and " + parents[2].getName();
	}
}
