/*
 * Models a cubic Bezier curve on four parent Point2D control points. update converts their
 * positions into power-basis coefficients with getCoeff, and it resamples the inherited point list
 * and rebuilds the equation text only when the coefficients change or offset is -1. tangent,
 * derivative and curvature differentiate the stored coefficients analytically rather than using
 * the samples. tangent and derivative still require that update left the curve defined with at
 * least two samples.
 */
package org.dornenor.simphy.geom;

import java.util.Arrays;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.MathUtils;

public class Bezier4Points2D extends DynamicCurve2D {

	double coefficients[][];
	private static String[] termLabels = { "", "t", "t²", "t³" };
	private String equationText = null;

	public Bezier4Points2D() {
		coefficients = new double[2][4];
		// Replaces the zero-filled array with the coefficients of a curve whose control points all
		// sit at the origin, so every entry is zero.
		coefficients = getCoeff(0, 0, 0, 0, 0, 0, 0, 0);
	}

	public Bezier4Points2D(Point2D a, Point2D b, Point2D c, Point2D d) {
		parents = new Shape2D[] { a, b, c, d };
		coefficients = new double[2][4];
		update();
	}

	public Bezier4Points2D(Point2D a, Point2D b, Point2D c, Point2D d, String s) {
		this(a, b, c, d);
		// This is applied after update has already sampled the curve, so it only takes effect at
		// the next resampling.
		maxPoints = Integer.parseInt(s);
	}

	/**
	 * Expands (1-t)³P0 + 3t(1-t)²P1 + 3t²(1-t)P2 + t³P3 by powers of t; evenly spaced x values 0,
	 * 1, 2, 3 give 0, 3, 0, 0, that is x=3t.
	 */
	public double[][] getCoeff(double x0, double y0, double x1, double y1,
			double x2, double y2, double x3, double y3) {

		double[][] retVal = new double[2][4];

		retVal[0][0] = x0;
		retVal[0][1] = 3 * x1 - 3 * x0;
		retVal[0][2] = 3 * x0 - 6 * x1 + 3 * x2;
		retVal[0][3] = x3 - 3 * x2 + 3 * x1 - x0;

		retVal[1][0] = y0;
		retVal[1][1] = 3 * y1 - 3 * y0;
		retVal[1][2] = 3 * y0 - 6 * y1 + 3 * y2;
		retVal[1][3] = y3 - 3 * y2 + 3 * y1 - y0;

		return retVal;
	}

	@Override
	public void update() {
		// The flag is cleared first so the curve reports undefined whenever any control point is
		// undefined; the previous samples stay in place.
		isDefined = false;
		if (parents[0].isDefined() && parents[1].isDefined()
				&& parents[2].isDefined() && parents[3].isDefined()) {

			Vector2 P0 = ((Point2D) parents[0]).pt;
			Vector2 P1 = ((Point2D) parents[1]).pt;
			Vector2 P2 = ((Point2D) parents[2]).pt;
			Vector2 P3 = ((Point2D) parents[3]).pt;

			double[][] temp = getCoeff(P0.x, P0.y, P1.x, P1.y, P2.x, P2.y, P3.x,
					P3.y);

			if (!Arrays.deepEquals(this.coefficients, temp) || offset==-1) {

				this.coefficients = temp;
				this.points.clear();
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
		return "Cubic Bezier through " + parents[0].getName() + " , "
				+ parents[1].getName() + " , " + parents[2].getName() + " , "
				+ parents[3].getName();
	}

	@Override
	public Vector2 point(double t) {
		t = Math.min(Math.max(t, 0), 1); // clip between 0 and 1
		double x = coefficients[0][0]
				+ t
				* (coefficients[0][1] + t
						* (coefficients[0][2] + coefficients[0][3] * t));
		double y = coefficients[1][0]
				+ t
				* (coefficients[1][1] + t
						* (coefficients[1][2] + coefficients[1][3] * t));
		return new Vector2(x, y);
	}

	// Derivative according to t
	@Override
	public double derivative(double t) {
		// The slope dy/dx comes from the tangent's angle, because tan(atan2(y, x)) equals y/x; a
		// vertical tangent yields a very large value.
		if (isDefined() && points.size >= 2) {
			Vector2 tan = tangent(t);
			if (tan == null)
				return Double.NaN;
			else
				return Math.tan(tan.getDirection());
		} else
			return Double.NaN;
	}

	@Override
	public Vector2 tangent(double t) {
		if (isDefined && points.size >= 2) {
			// This is the first derivative of the cubic, normalised to unit length; unlike point,
			// it does not clamp t.
			double x = coefficients[0][1] + 2 * coefficients[0][2] * t + 3
					* coefficients[0][3] * t * t;
			double y = coefficients[1][1] + 2 * coefficients[1][2] * t + 3
					* coefficients[1][3] * t * t;
			return new Vector2(x, y).getNormalized();

		} else
			return null;
	}

	@Override
	public double curvature(double t) {
		// Calculated for parametric curve, not for graph
		double dx = coefficients[0][1] + 2 * coefficients[0][2] * t + 3
				* coefficients[0][3] * t * t;
		double dy = coefficients[1][1] + 2 * coefficients[1][2] * t + 3
				* coefficients[1][3] * t * t;
		double d2x = 2 * coefficients[0][2] + 6 * coefficients[0][3] * t;
		double d2y = 2 * coefficients[1][2] + 6 * coefficients[1][3] * t;

		// Signed curvature (x'y'' - y'x'')/|v|³, whose sign gives the turning direction; the x=3t
		// example has zero second derivatives and therefore curvature 0. It reads the coefficients
		// without checking isDefined.
		return (dx * d2y - dy * d2x) / Math.pow(Math.hypot(dx, dy), 3);
	}

	@Override
	public String getEquation() {
		return this.equationText;
	}

}
