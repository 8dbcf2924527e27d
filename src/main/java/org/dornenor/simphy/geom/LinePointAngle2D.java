package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Line through given point making given angle with the X axis.
 */
@SuppressWarnings("serial")
public class LinePointAngle2D extends Line2D {
	
	// angle in radians, evaluated from the expression in params[0]
	double angle;
	
	/**
	 * Line through point at given angle.
	 * @param pt
	 * @param angleNum expression for the angle in radians
	 */
	public LinePointAngle2D(Point2D pt, String angleNum) {
		// Parents are set before update() so it can read the anchor point during construction.
		parents = new Shape2D[] { pt };
		params = new String [] { angleNum };
		update();
	}

	/**
	 * Line has only 1 param which is angle.
	 */
	@Override
	public EditInfo getEditInfo(int n) {		
		// Only index 0 is editable; any other index returns null.
		if (n == 0) 	return editInfo.set("Angle (rads)", params[0], null);
		return null;
	}
	
	@Override
	public void setEditValue(int n, Object value) {
		if (n == 0)	{
			// Any value is stored as its string form, and update() re-evaluates it as an angle
			// expression.
			params[0] = value +"";
			update();
		}
	}
	
	@Override
	public String getInfo() {
		return "Line at angle " + equation + " radians "
			   + " to X axis " + "through " + parents[0].getName(); 
	}
	
	/**
	 * if point defined and angle evaluates, sets line through point along the angle
	 */
	@Override
	public void update() {
		// The line stays undefined unless the point is defined and the expression evaluates.
		isDefined = false;
		if (!parents[0].isDefined()) return;
		
		try {
			// If evaluation throws, angle keeps its previous value but the line stays undefined.
			angle = MathUtils.evaluateExpression(params[0], null, null);
		} catch(Exception ex) { return; }
		
		Vector2 pt = ((Point2D)parents[0]).pt;
		// The second point is one unit from the anchor along the angle. For example, angle 0 puts
		// it one unit to the right.
		super.set(pt, pt.sum(new Vector2(angle)));
		isDefined = true;
	}
}
