/*
 * Represents a degenerate conic made of two lines, mapping each line's own unbounded parameter
 * onto one bounded parameter for the whole curve. The mapping 2·atan(s)/π squeezes s into (-1, 1),
 * and 2 is added for the second line. The method point inverts this with tan, while t converts
 * points back. Intersections and normals are computed per line and then converted with t.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Degenerate conic made of two straight lines (crossing or parallel). The parameter runs over
 * (-1, 1) on the first line and (1, 3) on the second, t = 0 and t = 2 being the lines' base
 * points.
 */
public class ConicTwoLines2D extends Conic2D {

	Line2D line1, line2;
	double[] coefficients;

	public ConicTwoLines2D(double[] coefficients, Line2D line1, Line2D line2) {
		// The array is cloned here and in conicCoefficients, so neither the caller nor a reader
		// can change the stored coefficients.
		this.coefficients = coefficients.clone();
		this.line1 = line1;
		this.line2 = line2;
		startParameter = -1;
		endParameter = 3;
		// Fixed at construction; update never recomputes it.
		isDefined = line1.isDefined && line2.isDefined;
	}

	public Line2D getLine(int n) {
		return n == 0 ? line1 : line2;
	}

	@Override
	public void update() {
		// keeps the drawn ends on the visible area
		if (visible && isDefined) {
			line1.clip();
			line2.clip();
		}
	}

	@Override
	public Type conicType() {
		return Type.TWO_LINES;
	}

	@Override
	public double[] conicCoefficients() {
		return coefficients.clone();
	}

	@Override
	public double eccentricity() {
		// NaN because the pair of lines has no single eccentricity.
		return Double.NaN;
	}

	@Override
	public Vector2 center() {
		Vector2[] p = CurveUtils.LineLineIntersection(line1, line2);
		// Null when the intersection helper finds no crossing point.
		return (p == null || p.length == 0) ? null : p[0];
	}

	@Override
	public Vector2 axis() {
		return line1.getDirection();
	}

	@Override
	public Vector2[] foci() {
		return new Vector2[0];
	}

	@Override
	public Vector2 transformPoint(Vector2 vertex) {
		return vertex.copy();
	}

	@Override
	public Vector2 inverseTransformPoint(Vector2 vertex) {
		return vertex.copy();
	}

	@Override
	public boolean isInside(Vector2 p) {
		return false;
	}

	@Override
	public double[] getFeetOfNormals(Vector2 p) {
		// Gives one foot per line, the projection of p, so the first value lies in (-1, 1) and the
		// second in (1, 3).
		return new double[] { t(line1.project(p)), t(line2.project(p)) };
	}

	@Override
	public double[] getFeetOfTangents(Vector2 p) {
		return new double[0];
	}

	@Override
	public double[] getFeetOfParallelTangents(Vector2 p) {
		return new double[0];
	}

	@Override
	public double[] getFeetOfParallelNormals(Vector2 p) {
		return new double[0];
	}

	@Override
	public double[] getIntersections(Conic2D conic) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (Line2D l : new Line2D[] { line1, line2 })
			for (double s : conic.intersections(l)) {
				Vector2 p = conic.point(s);
				if (p != null)
					list.add(t(p));
			}
		return toArray(list);
	}

	@Override
	public double[] intersections(Line2D l) {
		ArrayList<Double> list = new ArrayList<Double>();
		for (Line2D m : new Line2D[] { line1, line2 }) {
			Vector2[] p = CurveUtils.LineLineIntersection(m, l);
			// A pair with no crossing, or a missing point, is skipped, so the result holds zero to
			// two values.
			if (p != null && p.length > 0 && p[0] != null)
				list.add(t(p[0]));
		}
		return toArray(list);
	}

	private static double[] toArray(ArrayList<Double> list) {
		double[] ans = new double[list.size()];
		for (int i = 0; i < ans.length; i++)
			ans[i] = list.get(i);
		return ans;
	}

	/** parameter on the nearer line, squeezed into (-1, 1) or (1, 3) */
	@Override
	public double t(Vector2 point) {
		if (point == null)
			return Double.NaN;
		// A tie, such as the crossing point itself, goes to line1.
		boolean first = line1.distance(point) <= line2.distance(point);
		double s = (first ? line1 : line2).t(point);
		// For example, s = 1 on line2 gives 2·(π/4)/π + 2 = 2.5, and s = 0 gives 0 on line1 or 2
		// on line2.
		return 2 * Math.atan(s) / Math.PI + (first ? 0 : 2);
	}

	@Override
	public Vector2 point(double t) {
		if (!isDefined || Double.isNaN(t))
			return null;
		Line2D l = t < 1 ? line1 : line2;
		// Inverse of t: for example, t = 2.5 gives tan(π/4) = 1, so the result is line2.point(1).
		double s = Math.tan(Math.PI * (t < 1 ? t : t - 2) / 2);
		return Double.isFinite(s) ? l.point(s) : null;
	}

	@Override
	public Vector2 tangent(double t) {
		if (!isDefined)
			return null;
		// The tangent is the constant direction of whichever line t falls on.
		return (t < 1 ? line1 : line2).getDirection();
	}

	@Override
	public String getEquation() {
		return MathUtils.formatConic(this);
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined)
			return;
		if (drawColor != null)
			RenderUtilities.setColor(gl, drawColor);
		RenderUtilities.drawLineSegment(gl, line1.p1.x, line1.p1.y, line1.p2.x, line1.p2.y, false);
		RenderUtilities.drawLineSegment(gl, line2.p1.x, line2.p1.y, line2.p2.x, line2.p2.y, false);
		// The label is placed at line1's base point, one direction step along that line.
		if (showEqn || showName)
			renderInfo(gl, line1.getPoint(), line1.getPoint().sum(line1.getDirection()));
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return distance(p) < SNAP_DISTANCE;
	}

	@Override
	public double distance(Vector2 p) {
		// Returning MAX_VALUE keeps isSnapped false for undefined curves and null points.
		if (!isDefined || p == null)
			return Double.MAX_VALUE;
		return Math.min(line1.distance(p), line2.distance(p));
	}
}
