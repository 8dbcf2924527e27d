/*
 * Vector from a point along the direction stored in line l, ending at the point plus (l.dx, l.dy),
 * recomputed from both parents on each update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class VectorUnit2D extends Vector2D {
	public VectorUnit2D(Line2D l, Point2D p1) {
		super();
		parents = new Shape2D[] {
				l, p1
		};
		update();
	}
	@Override
	public void update() {
		if(!parents[0].isDefined() || !parents[1].isDefined())
			isDefined = false;
		else {
			
			Vector2 v = ((Point2D) parents[1]).pt;
			Line2D l = (Line2D) parents[0];
			
			// A missing or non-finite point makes update return early, leaving the endpoints and
			// isDefined as they were.
			if(v == null || !Double.isFinite(v.x) || !Double.isFinite(v.y))
				return;
			
			super.set(v, v.sum(l.dx, l.dy));
			
		}
	}
	@Override
	public String getShapeInfo() {
		return "Unit Vector parallel to " + parents[0].getName() + " & passing through " + parents[1].getName();
	}
}
