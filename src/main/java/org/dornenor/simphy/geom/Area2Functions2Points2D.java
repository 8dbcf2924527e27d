/*
 * Builds the region between two explicit function graphs over the x interval spanned by two
 * points, as a sampled polygon. update checks that all four parents exist and are defined and that
 * both functions are explicit. It then samples each function at 101 evenly spaced x values and
 * joins the samples into one outline. Any sample that is not finite leaves the shape undefined.
 * render hands drawing to that polygon, using this shape's colors.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * The region between two explicit functions over the x range spanned by two points, kept as a
 * polygon of sampled points.
 */
public class Area2Functions2Points2D extends Shape2D{

	/** samples taken along each function */
	static final int SAMPLES = 100;

	/**
	 * Only the x coordinates of the two points are used.
	 */
	Shape2D function1, function2, point1, point2;
	Polygon2D area;

	public Area2Functions2Points2D(Shape2D function1, Shape2D function2,
			Shape2D point1, Shape2D point2) {
		super();
		this.function1 = function1;
		this.function2 = function2;
		this.point1 = point1;
		this.point2 = point2;
		parents = new Shape2D[] { function1, function2, point1, point2 };
		update();
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return false;
	}

	@Override
	public String getEquation() {
		return null;
	}

	@Override
	public double distance(Vector2 p) {
		return 0;
	}

	@Override
	public void render(GL2 gl2) {
		if (!isDefined || area == null)
			return;
		if (drawColor != null)
			RenderUtilities.setColor(gl2, drawColor);
		// Colors are copied on every frame, so edits to this shape reach the polygon.
		area.fillColor = fillColor;
		area.drawColor = drawColor;
		area.render(gl2);
	}

	@Override
	public String getShapeInfo() {

		return "Auto Area";
	}

	@Override
	public String getInfo() {
		return super.getInfo();
	}

	public Shape2D getShape() {
		return area;
	}

	@Override
	public void update() {
		// An early return keeps the old polygon, but render skips it because isDefined is false.
		isDefined = false;
		for (Shape2D p : parents)
			if (p == null || !p.isDefined)
				return;
		if (!(function1 instanceof FunctionExplicit2D) || !(function2 instanceof FunctionExplicit2D))
			return;
		FunctionExplicit2D f1 = (FunctionExplicit2D) function1, f2 = (FunctionExplicit2D) function2;
		double x1 = ((Point2D) point1).pt.x, x2 = ((Point2D) point2).pt.x;
		// Ordering the ends lets the two points be given in either order.
		double xa = Math.min(x1, x2), xb = Math.max(x1, x2);
		// along the first function from left to right, then back along the second
		Vector2[] v = new Vector2[2 * (SAMPLES + 1)];
		for (int i = 0; i <= SAMPLES; i++) {
			// The second function is walked right to left, so the outline does not cross itself at
			// the join; e.g. with xa = 0 and xb = 2, i = 25 gives xf = 0.5 and xg = 1.5.
			double xf = xa + (xb - xa) * i / SAMPLES, xg = xb - (xb - xa) * i / SAMPLES;
			double yf = f1.getY(xf), yg = f2.getY(xg);
			// A pole or a point outside a function's domain abandons the whole region.
			if (!Double.isFinite(yf) || !Double.isFinite(yg))
				return;
			v[i] = new Vector2(xf, yf);
			v[SAMPLES + 1 + i] = new Vector2(xg, yg);
		}
		area = new Polygon2D(v);
		isDefined = area.isDefined();
	}

}
