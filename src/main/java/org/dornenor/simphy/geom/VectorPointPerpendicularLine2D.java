/*
 * Vector from the foot of a point on line l to the point itself, with the foot found by
 * Line2D.project on each update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class VectorPointPerpendicularLine2D extends Vector2D {

	public VectorPointPerpendicularLine2D(Line2D l, Point2D p1) {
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
			
			Vector2 v = ((Point2D) parents[1]).pt, 
				project = ((Line2D) parents[0]).project(v);

			// When the line gives no projection, update returns and the previous endpoints stay.
			if(project == null)
				return;
			
			super.set(project, v);
			
		}
	}
	@Override
	public String getShapeInfo() {
		return "Vector Normal to " + parents[0].getName() + " from " + parents[1].getName();
	}
}
