/*
 * Builds a line through a point, parallel to another line. update reads its parents as line then
 * point, and returns early while either is undefined.
 */
package org.dornenor.simphy.geom;

public class LinePointParallelLine2D extends Line2D {

	/**
	 * Line parallel to line & going through point.
	 * @param line
	 * @param pt
	 */
	public LinePointParallelLine2D(Line2D line, Point2D pt) {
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
		Line2D line = (Line2D)parents[0];
		
		// The parent line's dx, dy are reused unchanged, so both lines share one direction and the
		// point fixes only the offset.
		super.set(pt.pt.x, pt.pt.y, line.dx, line.dy);
	}
	
	@Override
	public String getShapeInfo() {
		return "Line parallel to " + parents[0].getName() + " & "
			   + "passing through " + parents[1].getName(); 
	}
}
