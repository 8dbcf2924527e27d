/*
 * Builds a line through a point at right angles to another line. update reads its parents as line
 * then point, and returns early while either is undefined.
 */
package org.dornenor.simphy.geom;

public class LinePointPerpendicularLine2D extends Line2D {

	/**
	 * Line perpendicular to line & going through point.
	 * @param line
	 * @param pt
	 */
	public LinePointPerpendicularLine2D(Line2D line, Point2D pt) {
		parents = new Shape2D[] { line, pt };
		update();
	}
	
	@Override
	public void update() {
		if (!parents[0].isDefined() || !parents[1].isDefined()) {
			isDefined = false;
			return;
		}
		
		Point2D pt = (Point2D)parents[1];
		// The direction (-dy, dx) is the parent's (dx, dy) turned a quarter turn; for example, (1,
		// 0) becomes (0, 1).
		Line2D line = (Line2D)parents[0];
		
		set(pt.pt.x, pt.pt.y, -line.dy, line.dx);
	}
	
	@Override
	public String getShapeInfo() {
		return "Line perpendicular to " + parents[0].getName() + " & "
			   + "passing through " + parents[1].getName(); 
	}
}
