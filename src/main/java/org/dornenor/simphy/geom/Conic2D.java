/*
 * Abstract base for second-degree curves whose coefficients are those of x², xy, y², x, y and the
 * constant, in that order. The polar line of a point and the pole of a line are derived here from
 * those coefficients. Subclasses supply the coefficients, the geometry, and the feet and
 * intersections, which are expressed as curve parameters.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.EquationUtils;

/*
 * Representing a 2 degree (quadratic) conic
 */

public abstract class Conic2D extends Curve2D {

	public enum Type { NOT_A_CONIC , ELLIPSE , HYPERBOLA , PARABOLA , CIRCLE , STRAIGHT_LINE , TWO_LINES , POINT };
	public abstract Type conicType();
	public abstract double[] conicCoefficients();
	public abstract double eccentricity();
	public abstract Vector2 center();
	public abstract Vector2 axis();
	public abstract Vector2[] foci();
	public abstract Vector2 transformPoint(Vector2 vertex);
	public abstract Vector2 inverseTransformPoint(Vector2 vertex);

	public abstract boolean isInside(Vector2 p);

	// pole of a line with respect to the conic
	public Vector2 getPole(Line2D l) {
		double[] coeff = conicCoefficients();
		double[] lineCoeff = l.coeff();
		// The pole is the point whose polar has coefficients proportional to the line's. The two
		// rows are the cross-multiplied ratios A:B = l0:l1 and B:C = l1:l2, and a singular system
		// gives null.
		double[][] matrix = new double[][] {
			{coeff[0]*lineCoeff[1] - coeff[1]*lineCoeff[0]/2, coeff[1]*lineCoeff[1]/2 - coeff[2]*lineCoeff[0]},
			{coeff[1]*lineCoeff[2]/2 - coeff[3]*lineCoeff[1]/2 ,coeff[2]*lineCoeff[2] - coeff[4]*lineCoeff[1]/2}};
		double[] rhs = new double[] {
			-coeff[3]*lineCoeff[1]/2 + coeff[4]*lineCoeff[0]/2,
			-coeff[4]*lineCoeff[2]/2 + coeff[5]*lineCoeff[1] };
		double[] x = EquationUtils.solveLinear(matrix, rhs);
		if (x == null) return null;
		else return new Vector2(x[0], x[1]);
	}
	
	// polar of a point with respect to the conic
	public Line2D getPolar(Vector2 vertex) {
		double[] coeff = conicCoefficients();
		double a = vertex.x;
		double b = vertex.y;
		// For the unit circle, with coefficients 1, 0, 1, 0, 0, -1, the point (2, 0) gives A = 2,
		// B = 0 and C = -1, which is the line x = 1/2.
		double A = coeff[0]*a + coeff[1] *b/2 + coeff[3]/2;
		double B = coeff[2]*b + coeff[1] *a/2 + coeff[4]/2;
		double C = coeff[3]*a/2 + coeff[4] *b/2 + coeff[5];
		return new Line2D(A, B, C);
	}

	public abstract double[] getFeetOfNormals(Vector2 p);
	public abstract double[] getFeetOfTangents(Vector2 p);
	public abstract double[] getFeetOfParallelTangents(Vector2 p);
	public abstract double[] getFeetOfParallelNormals(Vector2 p);
	public abstract double[] getIntersections(Conic2D conic);
	public abstract double[] intersections(Line2D l);

	@Override
	public String getShapeInfo() {
		// A conic owned by a shape array reports its parent's description instead.
		if (parents != null && parents[0] instanceof ParentShapeArray2D)
				return parents[0].getShapeInfo();
		
		return ("Conic" + " " + name);
	}
}
