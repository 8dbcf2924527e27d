package org.dornenor.simphy.geom;

/**
 * Object representing an arc, on a general 2d circle, constructed through 3 points
 */

public class CircleArc3Points2D extends CircleArc2D {

	// create a arc through the 3 given points
	public CircleArc3Points2D(Point2D startPt, Point2D midPt, Point2D endPt) {
		// The order is start, middle, end, and update reads them by index.
		parents = new Shape2D[] { startPt, midPt, endPt };
		this.update();
	}

	@Override
	public void update() {
		// Reset first so that an undefined parent leaves the arc undefined.
		equationText = null;
		isDefined = false;
		if (!(parents[0].isDefined() && parents[1].isDefined() && parents[2].isDefined()))
			return;
		super.set(((Point2D)parents[0]).pt, ((Point2D)parents[1]).pt, ((Point2D)parents[2]).pt);
	}

}
