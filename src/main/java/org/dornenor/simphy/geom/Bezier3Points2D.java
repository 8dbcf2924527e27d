/*
 * Models a quadratic Bezier curve whose three control points are parent Point2D shapes. update
 * reads the parents' positions and turns them into power-basis coefficients with getCoeff. When
 * those coefficients change, it resamples the inherited point list through point and rebuilds the
 * text that getEquation returns. point evaluates the polynomial for each axis, so the coefficients
 * must be set before the curve is sampled or evaluated.
 */
package org.dornenor.simphy.geom;

import java.util.Arrays;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.MathUtils;

public class Bezier3Points2D extends DynamicCurve2D {
	double coefficients[][];
	private static String[] termLabels = { "", "t", "t²" };
	private String equationText = null;

	public Bezier3Points2D() {
		coefficients = new double[2][3];
		maxPoints = 150;
	}

	public Bezier3Points2D(Point2D a, Point2D b, Point2D c) {
		maxPoints = 150;
		parents = new Shape2D[] { a, b, c };
		coefficients = new double[2][3];
		update();
	}

	public Bezier3Points2D(Point2D a, Point2D b, Point2D c, String s) {
		this(a, b, c);
		// This runs after update in the delegated constructor, so the samples already built use
		// 150 points; the new count only applies when a later update resamples.
		maxPoints = Integer.parseInt(s);
	}

	/**
	 * Expands (1-t)²P0 + 2t(1-t)P1 + t²P2 into constant, t and t² terms, with row 0 for x and row
	 * 1 for y; for example x0=0, x1=1, x2=4 gives 0, 2, 2.
	 */
	public double[][] getCoeff(double x0, double y0, double x1, double y1,
			double x2, double y2) {
	    double[][] retVal = new double[2][3];
		retVal[0][0] = x0;
		retVal[0][1] = -2 * x0 + 2 * x1;
		retVal[0][2] = x0 - 2 * x1 + x2;
		retVal[1][0] = y0;
		retVal[1][1] = -2 * y0 + 2 * y1;
		retVal[1][2] = y0 - 2 * y1 + y2;
		return retVal;
	}

	@Override
	public void update() {
		isDefined = false;
		if (parents[0].isDefined() && parents[1].isDefined()
				&& parents[2].isDefined()) {

			Vector2 P0 = ((Point2D) parents[0]).pt;
			Vector2 P1 = ((Point2D) parents[1]).pt;
			Vector2 P2 = ((Point2D) parents[2]).pt;

			double[][] temp = getCoeff(P0.x, P0.y, P1.x, P1.y, P2.x, P2.y);
			
			// Resampling and rebuilding the text are skipped when the new coefficients equal the
			// stored ones, unless offset is -1.
			if (!Arrays.deepEquals(this.coefficients, temp) || offset==-1){
				this.coefficients = temp;
				this.points.clear();
				// Samples start at t=0 and advance by 1/(maxPoints-1), which is 1/149 for 150
				// points, so the last sample lands on t=1.
				double step = 1 / (double) (this.maxPoints - 1), counter = 0;

				for (int i = 0; i < this.maxPoints; i++) {
					this.updatePoint(point(counter));
					counter += step;
				}
				
				// update equation
				equationText = "x=";
				equationText += MathUtils.formatEqn(coefficients[0].clone(),
						termLabels, true);
				// Crop out last term i.e. zero
				equationText = equationText.substring(0,
						equationText.length() - 4);
				equationText += " ; y=";
				equationText += MathUtils.formatEqn(coefficients[1].clone(),
						termLabels, true);
				equationText = equationText.substring(0,
						equationText.length() - 4);

			}
			isDefined = true;
		}
	}

	@Override
	public String getShapeInfo() {
		return "Bezier through " + parents[0].getName() + " , "
				+ parents[1].getName() + " , " + parents[2].getName();
	}

	@Override
	public Vector2 point(double t) {
		// The clamp keeps accumulated rounding in the sampling step from pushing t past 1; with
		// coefficients 0, 2, 2, t=0.5 gives 0 + 0.5*(2 + 2*0.5) = 1.5.
		t = Math.min(Math.max(t, 0), 1);
		double x = coefficients[0][0] + t
				* (coefficients[0][1] + coefficients[0][2] * t);
		double y = coefficients[1][0] + t
				* (coefficients[1][1] + coefficients[1][2] * t);
		return new Vector2(x, y);
	}

	@Override
	public String getEquation() {
		return equationText;
	}

}
