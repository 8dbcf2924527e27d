/*
 * Draws the difference v1 minus v2 as an arrow starting at the origin point, recomputed from all
 * three parents on each update and undefined while any parent is undefined.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class VectorDifference2D extends Vector2D {

	public VectorDifference2D(Vector2D v1, Vector2D v2, Point2D origin) {
		super();
		parents = new Shape2D[] {
				v1, v2, origin
		};
		update();
	}
	@Override
	public void update() {
		if(!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined()) {
			isDefined = false;
		} else {
			Vector2D v1D = (Vector2D) parents[0], v2D = (Vector2D) parents[1];
			Vector2 origin = ((Point2D) parents[2]).pt;
			// subtract and sum change v1 in place, which leaves the parent untouched because to()
			// returned a new vector; v1 (3,1), v2 (1,1) and origin (2,2) give res (4,2).
			Vector2 
			v1 = v1D.p1.to(v1D.p2), v2 = v2D.p1.to(v2D.p2), res = v1.subtract(v2).sum(origin);
			// A zero difference has no direction to draw, so it is marked undefined and equation is
			// cleared.
			if(origin.equals(res)) {
				equation = null;
				isDefined = false;
			} else {
				super.set(origin, res);
			}
		}
	}
	@Override
	public String getShapeInfo() {
		return "Difference of Vectors " + parents[0].getName() + " & " + parents[1].getName();
	}

}
