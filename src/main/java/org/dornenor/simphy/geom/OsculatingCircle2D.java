package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Osculating circle to curve at Point.
 */
@SuppressWarnings("serial")
public class OsculatingCircle2D extends Circle2D {

	/**
	 * Circle with center at distance of radius of curvature on normal.
	 * @param crv
	 * @param pt
	 */
	public OsculatingCircle2D(Curve2D crv, Point2D pt) {
		parents = new Shape2D [] { crv, pt };
		update();
	}
	
	@Override
	public String getInfo() {
		return "Osculating Circle on Curve " + parents[0].getName()
				+ " at foot of " + parents[1].getName();
	}
	
	/**
	 * Updates center and radius from the curvature at the point.
	 * ABS : if curvature very small or very large, radius not computed.
	 */
	@Override
	public void update() {
		isDefined = false;
		
		if (!parents[0].isDefined())	return;
		if (!parents[1].isDefined())	return;
		
		Curve2D crv = (Curve2D)parents[0];

		double t; // curve parameter at the point
		
		t = crv.t(((Point2D)parents[1]).pt);
		// Rejects both NaN and infinite parameters.
		if (!Double.isFinite(t)) return;
		
		Vector2 point = crv.point(t);
		if (point == null) return;

		double curvature = crv.curvature(t);
		// The radius must stay between ACCURACY and 1/ACCURACY in magnitude.
		if (Double.isNaN(curvature) || 
			Math.abs(curvature) < ACCURACY || 
			Math.abs(curvature) > 1.0/ACCURACY ) return;
		double r = 1/curvature;
		
		Vector2 normal = crv.tangent(t);
		if (normal == null) return;
		
		normal.normalize();
		// center lies at distance r along the normal from the point on the curve
		Vector2 center = point.sum(new Vector2(-r * normal.y, r * normal.x));
		
		// The radius is stored as a magnitude because r carries the curvature's sign.
		super.set(center.x, center.y, Math.abs(r));
	}
}
