/*
 * Fits one spline for x and one for y through the parent points, against a shared parameter that
 * runs from 0 at the first point to 1 at the last. update rebuilds both splines, and it must
 * succeed once before getPoint, point or getDx are called.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

/**
 * Curve through the parent points, parametrised by the normalised arc length
 * of the polyline joining them.
 */
public class Spline2D extends Curve2D {

	private double[] values;
	private Spline xSpline;
	private Spline ySpline;
	private double arcLength;

	public Spline2D(Point2D... parents) {
		this.parents = parents;
		update();
	}

	@Override
	public void update() {
		isDefined = false;
		if (parents.length < 2)
			return;
		for (Shape2D sh : parents) {
			if (!sh.isDefined)
				return;
		}
		// Once the splines exist, the arrays read back from them are overwritten in place and
		// passed to setValues, so the parent count must stay the count the splines were first
		// built with.
		double[] xv = xSpline != null ? xSpline.yy
				: new double[parents.length];
		double[] yv = ySpline != null ? ySpline.yy
				: new double[parents.length];
		double[] arcLen = xSpline != null ? ySpline.xx
				: new double[parents.length];

		for (int i = 0; i < parents.length; i++) {
			xv[i] = ((Point2D) parents[i]).getX();
			yv[i] = ((Point2D) parents[i]).getY();
		}
		arcLen[0] = 0;
		arcLength = 0;
		// Builds cumulative chord lengths, which are later divided by the total: points (0,0),
		// (3,4) and (3,10) give 0, 5/11 and 1.
		for (int i = 1; i < arcLen.length; i++) {
			double dx = xv[i] - xv[i - 1];
			double dy = yv[i] - yv[i - 1];
			if (0 == dx) {
				arcLen[i] = Math.abs(dy);
			} else if (0 == dy) {
				arcLen[i] = Math.abs(dx);
			} else
				arcLen[i] = Math.sqrt(dx * dx + dy * dy);
			arcLength += arcLen[i];
			arcLen[i] += arcLen[i - 1];
		}
		for (int i = 1; i < arcLen.length - 1; i++) {
			arcLen[i] /= arcLength;
		}
		// The last value is set to exactly 1 rather than divided, so rounding cannot leave it
		// short of 1.
		arcLen[arcLen.length - 1] = 1;
		if (xSpline == null) {
			xSpline = new Spline(arcLen, xv);
			ySpline = new Spline(arcLen, yv);
		} else {
			xSpline.setValues(arcLen, xv);
			ySpline.setValues(arcLen, yv);
		}
	}

	public Vector2 getPoint(double p) {
		double x = xSpline.getValue(p);
		double y = ySpline.getValue(p);
		return new Vector2(x, y);
	}
	
	public double getDx(double x) {
		return xSpline.getDx(x);
	}

	@Override
	public double t(Vector2 p) {
		return 0;
	}

	@Override
	public Vector2 point(double p) {
		double x = xSpline.getValue(p);
		double y = ySpline.getValue(p);
		return new Vector2(x, y);
	}

	@Override
	public String getEquation() {
		return null;
	}

	@Override
	public String getShapeInfo() {
		return null;
	}

	@Override
	public void render(GL2 gl) {

	}

	@Override
	public boolean isSnapped(Vector2 pt) {
		return false;
	}

	@Override
	public double distance(Vector2 p) {
		return 0;
	}

}
