package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Object representing a general 2d circle constructed from a Point and radius
 */

public class CircleCenterRadius2D extends Circle2D {

	// create a circle with center at point 'center' with radius given by the expression 'radius'
	public CircleCenterRadius2D(Point2D center, String radius) {
		parents = new Shape2D[] { center };
		// The radius is kept as an expression string and evaluated again on every update.
		params = new String[] { radius };
		this.update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0)
			return editInfo.set("Radius", params[0], null);
		return null;
	}
	
	@Override
	public void setEditValue(int n, Object value) {
		if (n == 0) {
			params[0] = "" + value;
			update();
		}
	}
	
	@Override
	public void update() {
		equationText = null;
		isDefined = false;
		if ( !parents[0].isDefined() ) return;
		
		double radius;
		try {
			// An expression that cannot be evaluated leaves the circle undefined.
			radius = MathUtils.evaluateExpression(params[0], null, null);
		} catch (Exception e) {
			return; 
		}
		// NaN, infinite, zero and negative radii all leave the circle undefined.
		if ( !Double.isFinite(radius) || (radius <= 0) ) return;

		Vector2 centerPoint = ((Point2D)parents[0]).pt;

		super.set( centerPoint.x, centerPoint.y, radius );
	}

	@Override
	public String getShapeInfo() {
		return "Circle with Center " + parents[0].getName() + " & radius " + params[0];
	}

}
