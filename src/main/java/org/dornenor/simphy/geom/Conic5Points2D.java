/*
 * Fits a conic through five parent points and keeps the reduced, concrete conic in the wrapped
 * field. An undefined point, a failed fit or a failed reduction leaves the shape undefined.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Object representing a conic, passing through 5 given points
 */

public class Conic5Points2D extends ConicWrapper2D {

	public Conic5Points2D(Point2D p1, Point2D p2, Point2D p3, Point2D p4, Point2D p5) {
		super(null);
		parents = new Shape2D[] { p1, p2, p3, p4, p5 };
		update();
	}

	@Override
	public void update() {
		isDefined = false;
		for (Shape2D parent : parents) if (!parent.isDefined) return;
		
		Vector2[] vertex = new Vector2[5];
		for (int i = 0; i < 5; i++) vertex[i] = ((Point2D)parents[i]).pt;
		
		double[] x = new double[5];
		double[] y = new double[5];
		for (int i = 0; i < 5; i++) {
			x[i] = vertex[i].x;
			y[i] = vertex[i].y;
		}
		
		// findConic works from the five points alone, and reduceConic turns the coefficients into
		// a concrete conic class.
		double[] coeff = Conics2D.findConic(vertex);
		if (coeff == null) return;
		conic = Conics2D.reduceConic(coeff);
		if (conic == null) return;
		
		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		if (conic == null) return "undefined conic";
		
		// The description begins with the registered name of whichever conic class the reduction
		// produced.
		String conicName = ShapesManager.getShapeName(conic.getClass());
		return conicName + " through " + parents[0].getName() + ", " + parents[1].getName() + ", " +
				parents[2].getName() + ", " + parents[3].getName() + ", " + parents[4].getName();
	}

}
