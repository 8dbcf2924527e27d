/*
 * Vector from the first point to the second, recomputed from both parent points on each update and
 * undefined while either point is undefined.
 */
package org.dornenor.simphy.geom;

public class Vector2Points2D extends Vector2D {
	public Vector2Points2D(Point2D p1, Point2D p2) {
		super();
		parents = new Shape2D[] {
				p1, p2
		};
		update();
	}
	@Override
	public void update() {
		// With no parents there is nothing to follow, so the current endpoints stay.
		if(parents == null)
			return;
		if(!parents[0].isDefined() || !parents[1].isDefined())
			isDefined = false;
		else
			super.set(((Point2D) parents[0]).pt, ((Point2D) parents[1]).pt);
	}
	@Override
	public String getShapeInfo() {
		return parents == null ? "Vector " + name : "Vector through " + parents[0].getName() + " & " + parents[1].getName();
	}
}
