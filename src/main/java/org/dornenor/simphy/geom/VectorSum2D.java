/*
 * Resultant of two vectors drawn from an origin point: each parent vector is reduced to its
 * p1-to-p2 offset, both offsets are added to the origin, and the result is the end point.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class VectorSum2D extends Vector2D {
	public VectorSum2D(Vector2D v1, Vector2D v2, Point2D origin) {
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
			Vector2 v1 = v1D.p1.to(v1D.p2), v2 = v2D.p1.to(v2D.p2);
			// sum returns new vectors, so the parents stay unchanged; v1 (2,0) and v2 (0,3) from
			// origin (1,1) give R (3,4).
			Vector2 R = origin.sum(v2.sum(v1)); 
			// Opposite vectors of equal length give R equal to the origin, and that zero resultant
			// is marked undefined with its equation cleared.
			if(origin.equals(R)) {
				equation = null;
				isDefined = false;
			} else {
				super.set(origin, R);
			}
		}
	}
	@Override
	public String getShapeInfo() {
		return "Resultant of Vectors " + parents[0].getName() + " & " + parents[1].getName();
	}

}
