package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Object representing a general 2d circle constructed from the two ends of a diameter
 */

public class CircleDiameter2D extends Circle2D {

	// create a circle with the diameter from 'end1' to 'end2'
	public CircleDiameter2D(Point2D end1, Point2D end2) {
		parents = new Shape2D[] { end1, end2 };
		this.update();
	}

	@Override
	public void update() {
		equationText = null;
		isDefined = false;
		if ( !(parents[0].isDefined() && parents[1].isDefined()) ) return;

		Vector2 v1 = ((Point2D)parents[0]).pt;
		Vector2 v2 = ((Point2D)parents[1]).pt;
		
		// Coincident ends would give a zero radius.
		if ( v1.equals(v2) ) return;
		
		// Example: ends (0,0) and (4,0) give center (2,0) and radius 2.
		Vector2 centerPoint = new Vector2( (v1.x+v2.x)/2d, (v1.y+v2.y)/2d );
		double radius = centerPoint.distance(v1);
		
		super.set( centerPoint.x, centerPoint.y, radius );
	}

	@Override
	public String getShapeInfo() {
		return "Circle with Diameter ends " + parents[0].getName() + " & " + parents[1].getName();
	}

}
