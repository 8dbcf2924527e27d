package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Line tangent to curve at point.
 */
@SuppressWarnings("serial")
public class LineTangent2D extends Line2D {

	/**
	 * Line tangent to curve at point.
	 * @param crv
	 * @param pt
	 */
	public LineTangent2D(Curve2D crv, Point2D pt) {
		parents = new Shape2D [] { crv, pt };
		update();
	}
	
	/**
	 * Sets the line to the tangent of the curve at the parameter of the point.
	 */
	@Override
	public void update() {
		// The line remains undefined on every early return below.
		isDefined = false;
		
		if (!parents[0].isDefined() || !parents[1].isDefined())	return;
		
		Vector2 pt = ((Point2D)parents[1]).pt;
		Curve2D crv = (Curve2D)parents[0];

		double t; // curve parameter at the point
		
		t = crv.t(pt);
		// NaN means no curve parameter was found for the point.
		if (Double.isNaN(t)) return;
		
		Vector2 tangent = crv.tangent(t);
		Vector2 point = crv.point(t);
		
		if (tangent == null || point == null) return;

		// The line is anchored at the curve point for t rather than at the given point, so it
		// touches the curve even when the point lies off it.
		super.set(point.x, point.y, tangent.x, tangent.y);
	}

	@Override
	public String getShapeInfo() {
		return "Line tangent to " + parents[0].getName() + " at " + parents[1].getName();
	}
}
