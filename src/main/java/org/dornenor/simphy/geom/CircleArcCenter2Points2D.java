/*
 * Builds an arc whose first parent point is the center, whose second fixes the radius and start
 * angle, and whose third fixes only the end angle. An editable expression picks the turning
 * direction, and each recompute clears the shape and then rebuilds it through the inherited set
 * method.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Object representing an arc, on a general 2d circle, constructed through a given center
 * and two points
 */

public class CircleArcCenter2Points2D extends CircleArc2D {

	// create an arc with the given center, from startPt towards endPt
	public CircleArcCenter2Points2D(Point2D center, Point2D startPt, Point2D endPt) {
		// The default expression "1" is nonzero, so the arc is direct (anti-clockwise).
		this(center, startPt, endPt, "1");
	}

	public CircleArcCenter2Points2D(Point2D center, Point2D startPt, Point2D endPt, String direction) {
		parents = new Shape2D[] { center, startPt, endPt };
		params = new String[] { "" + direction };
		this.update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0)
			return editInfo.set("Direct", params[0], null);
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
		// Both are reset first so that every early return below leaves the arc undefined.
		equationText = null;
		isDefined = false;
		if ( !(parents[0].isDefined() && parents[1].isDefined() && parents[2].isDefined()) )
			return;
		
		Vector2 centerPt = ((Point2D)parents[0]).pt;
		Vector2 startPt = ((Point2D)parents[1]).pt;
		Vector2 endPt = ((Point2D)parents[2]).pt;

		// A center equal to either point would give a zero radius or an undefined polar angle.
		if (centerPt.equals(startPt) || centerPt.equals(endPt)) return;
		
		double radius =  startPt.distance(centerPt);
		double angle1 = AngleUtils.horizontalAngle(centerPt, startPt);
		double angle2 = AngleUtils.horizontalAngle(centerPt, endPt);
		
		startAngle = angle1;
		angleExtent = Math.abs(AngleUtils.formatAngle(angle2 + 2 * Math.PI - angle1));
		
		// set recomputes the extent from the two angles and the flag, so isDirect alone decides
		// the direction: start 0 and end 3π/2 give -π/2 here, which set turns into 3π/2 when
		// direct and -π/2 when not.
		angleExtent = angle2 - angle1;
		if ( angleExtent > Math.PI ) angleExtent -= 2*Math.PI;
		if ( angleExtent < -Math.PI) angleExtent += 2*Math.PI;
		
		boolean isDirect = true;
		// If the expression cannot be evaluated, the arc falls back to direct.
		try { isDirect = MathUtils.evaluateExpression(params[0], null, null) != 0; }
		catch (Exception e) { e.printStackTrace();	}
		
		set(centerPt.x, centerPt.y, radius, startAngle, startAngle + angleExtent, isDirect);
	}

	@Override
	public String getShapeInfo() {
		return "Arc with center " + parents[0].getName() + " & passing through Points "
					+ parents[1].getName() + " , " + parents[2].getName();
	}

}
