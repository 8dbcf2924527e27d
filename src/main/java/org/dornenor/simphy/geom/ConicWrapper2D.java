/*
 * Passes conic queries on to the conic held in the field conic, using one of two guards.
 * Descriptive queries (type, coefficients, eccentricity, center, axis, foci, point transforms,
 * t0/t1, equation) only check that conic is non-null. Geometric queries go through ready(). When a
 * query cannot be answered it returns an empty array, NaN, null, false, an empty string or
 * Double.MAX_VALUE. render copies this shape's display settings onto the wrapped conic and then
 * draws it.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

/**
 * A conic whose actual kind (circle, ellipse, parabola...) is only known once it is computed:
 * every conic query is passed on to the wrapped conic, which subclasses replace in update().
 */
public class ConicWrapper2D extends Conic2D {

	/**
	 * May be null; the no-argument constructor leaves it null, so every query returns its fallback
	 * until a conic is assigned.
	 */
	public Conic2D conic;

	public ConicWrapper2D() {
		this(null);
	}

	public ConicWrapper2D(Conic2D conic) {
		this.conic = conic;
	}

	/** true when there is a wrapped conic to answer */
	private boolean ready() {
		// The wrapper's own isDefined is checked as well, so an undefined wrapper answers no
		// geometric query even when it holds a defined conic.
		return isDefined && conic != null && conic.isDefined;
	}

	@Override
	public Type conicType() {
		// Only a null check, so the type, coefficients and similar values are still reported from
		// a wrapped conic that is undefined.
		return conic == null ? Type.NOT_A_CONIC : conic.conicType();
	}

	@Override
	public double[] conicCoefficients() {
		return conic == null ? null : conic.conicCoefficients();
	}

	@Override
	public double eccentricity() {
		return conic == null ? Double.NaN : conic.eccentricity();
	}

	@Override
	public Vector2 center() {
		return conic == null ? null : conic.center();
	}

	@Override
	public Vector2 axis() {
		return conic == null ? null : conic.axis();
	}

	@Override
	public Vector2[] foci() {
		// Returns an empty array rather than null, so callers can loop over the result without
		// checking.
		return conic == null ? new Vector2[0] : conic.foci();
	}

	@Override
	public Vector2 transformPoint(Vector2 vertex) {
		return conic == null ? null : conic.transformPoint(vertex);
	}

	@Override
	public Vector2 inverseTransformPoint(Vector2 vertex) {
		return conic == null ? null : conic.inverseTransformPoint(vertex);
	}

	@Override
	public boolean isInside(Vector2 p) {
		return ready() && conic.isInside(p);
	}

	@Override
	public double[] getFeetOfNormals(Vector2 p) {
		return ready() ? conic.getFeetOfNormals(p) : new double[0];
	}

	@Override
	public double[] getFeetOfTangents(Vector2 p) {
		return ready() ? conic.getFeetOfTangents(p) : new double[0];
	}

	@Override
	public double[] getFeetOfParallelTangents(Vector2 p) {
		return ready() ? conic.getFeetOfParallelTangents(p) : new double[0];
	}

	@Override
	public double[] getFeetOfParallelNormals(Vector2 p) {
		return ready() ? conic.getFeetOfParallelNormals(p) : new double[0];
	}

	@Override
	public double[] getIntersections(Conic2D c) {
		return ready() ? conic.getIntersections(c) : new double[0];
	}

	@Override
	public double[] intersections(Line2D l) {
		return ready() ? conic.intersections(l) : new double[0];
	}

	@Override
	public double t0() {
		// Without a wrapped conic, falls back to the parameter range of Conic2D itself.
		return conic == null ? super.t0() : conic.t0();
	}

	@Override
	public double t1() {
		return conic == null ? super.t1() : conic.t1();
	}

	@Override
	public double t(Vector2 point) {
		return ready() ? conic.t(point) : Double.NaN;
	}

	@Override
	public Vector2 point(double parameter) {
		return ready() ? conic.point(parameter) : null;
	}

	@Override
	public Vector2 tangent(double parameter) {
		return ready() ? conic.tangent(parameter) : null;
	}

	@Override
	public double derivative(double parameter) {
		return ready() ? conic.derivative(parameter) : Double.NaN;
	}

	@Override
	public String getEquation() {
		return conic == null ? "" : conic.getEquation();
	}

	@Override
	public void render(GL2 gl) {
		if (!ready())
			return;
		// the wrapped conic is drawn with this shape's looks
		conic.name = name;
		// These assignments run on every frame, so any display setting made directly on the
		// wrapped conic is overwritten before it is drawn.
		conic.showName = showName;
		conic.showEqn = showEqn;
		conic.drawColor = drawColor;
		conic.fillColor = fillColor;
		conic.drawPattern = drawPattern;
		conic.strokeWidth = strokeWidth;
		conic.selected = selected;
		conic.render(gl);
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return ready() && conic.isSnapped(p);
	}

	@Override
	public double distance(Vector2 p) {
		// Double.MAX_VALUE reports the farthest possible distance, so an unready wrapper is never
		// within a finite snap range.
		return ready() ? conic.distance(p) : Double.MAX_VALUE;
	}
}
