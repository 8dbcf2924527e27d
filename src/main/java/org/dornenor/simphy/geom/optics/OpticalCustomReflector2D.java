/*
 * Reflector shaped by a user expression f. update samples y=f(x) for x in [−1,1] along the segment
 * between two points, offsets each sample perpendicular to that segment, and keeps the results as
 * a polyline. intersection finds the nearest polyline segment a ray hits and stores its index in
 * hitIndex, and shot uses that index to reflect the ray, blending the reflections of neighbouring
 * segments. A failed parse clears parsed, which makes every method skip the curve.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalCustomReflector2D extends OpticalDevice2D {
	ArrayList<Vector2> points;
	Point2D pivot = new Point2D();
	Line2D axis = new Line2D();
	Expression expression;
	boolean parsed = false;
	private int hitIndex = -1;

	public OpticalCustomReflector2D(Point2D p1, Point2D p2) {
		this(p1, p2, "0.5*(1-x^2)");
	}

	public OpticalCustomReflector2D(Point2D p1, Point2D p2, String expr) {
		parents = new Shape2D[] { p1, p2 };
		params = new String[] { expr };
		this.drawColor = OpticalSettings.defaultStrokeColor;
		setEditValue(0, expr);
	}

	public EditInfo getEditInfo(int idx) {
		if (idx == 0)
			return editInfo.set("Expression", params[0]);
		return null;
	}

	public void setEditValue(int idx, Object val) {
		if (idx == 0) {
			params[0] = val + "";
			try {
				expression = MathUtils.createParser(params[0], true, "x");
				parsed = true;
				// points is allocated only after a successful parse, and update returns early
				// while parsed is false, so it never touches a null list.
				points = new ArrayList<Vector2>(20);
			} catch (Exception e) {
				e.printStackTrace();
				parsed = false;
			}
		}
		update();
	}

	@Override
	public void update() {
		this.isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined()) {
			return;
		}
		if (!parsed) {
			return;
		}

		Vector2 p1 = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		double d = p1.distance(p2);
		if (d == 0)
			return;
		points.clear();

		// unit2 is unit turned a quarter-turn counter-clockwise, so positive f values bulge to the
		// left of p1→p2.
		Vector2 unit = p1.to(p2).getNormalized();
		Vector2 unit2 = new Vector2(-unit.y, unit.x);
		double halfLength = d * 0.5;
		double delta = 0.05;

		// sample the curve y = f(x), x in [-1, 1] mapped onto the segment p1-p2
		for (double x = (-delta); x < (d + 0.09); x += delta) {
			// The step is 0.05 world units, so longer segments get more samples. Clamping a to [0,
			// d] puts the first sample at p1 and the last at p2.
			double a = x + 0.005;
			if (a < 0)
				a = 0;
			if (a > d)
				a = d;
			// Maps a∈[0,d] onto [−1,1]: for d=2, a=0, 1 and 2 give −1, 0 and 1. The default
			// 0.5*(1−x²) then peaks 0.5×(d/2)=0.5 units off the segment's middle.
			double y = 2 * (a - halfLength) / d;
			y = expression.setVariable("x", y).evaluate();
			if (!Double.isFinite(y))
				continue;
			y *= (d * 0.5);
			Vector2 pt = new Vector2(p1.x + unit.x * a + unit2.x * y, p1.y + unit.y * a + unit2.y * y);
			points.add(pt);
		}
		this.isDefined = true;
	}

	@Override
	public double intersection(Ray2D ray) {
		if (points == null || !parsed)
			return -1;
		double d = Double.POSITIVE_INFINITY;
		Vector2 p1 = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		boolean bool;
		// Segments are scanned from the end nearer the ray's start, so with the strict < test that
		// end wins when two hits are equally near.
		if (p2.distance(ray.p1) > p1.distance(ray.p1))
			bool = true;// p1 to p2
		else
			bool = false;
		hitIndex = -1;
		for (int i = 0; i < points.size() - 1; i++) {
			int idx;
			if (bool)
				idx = i;
			else
				idx = points.size() - 2 - i;
			TMP_SEGMENT.set(points.get(idx), points.get(idx + 1));
			double u1 = OpticsUtils.intersection(TMP_SEGMENT, ray);

			if (u1 > 0 && u1 < d) {
				d = u1;
				this.hitIndex = idx;
			}
		}
		if (d != Double.POSITIVE_INFINITY)
			return d;
		return -1;
	}

	@Override
	public int getShotType(Ray2D ray) {
		return -1;
	}

	@Override
	public int shot(OpticalRay2D ray) {

		// hitIndex comes from an earlier intersection call, and without a hit the method returns
		// −1. intersection then runs again on TMP_RAY, refreshing hitIndex before it is read.
		if (hitIndex < 0)
			return -1;
		Vector2 p1 = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		Vector2 pt;
		TMP_RAY.set(ray);
		double d = intersection(TMP_RAY);
		if (d < Shape2D.ACCURACY)
			return 0;
		pt = TMP_RAY.point(d);
		double ox = ray.p1.x - pt.x, oy = ray.p1.y - pt.y;

		int idx = hitIndex;
		Segment2D segment = TMP_SEGMENT;
		segment.set(points.get(idx), points.get(idx + 1));
		ox = ray.p1.x - pt.x;
		oy = ray.p1.y - pt.y;
		double x = segment.p2.x - segment.p1.x, y = segment.p2.y - segment.p1.y;
		Vector2 reflected = new Vector2();

		double alpha;

		// alpha is the hit's fraction along the segment, divided by the larger component to avoid
		// a near-zero divisor.
		if (Math.abs(x) > Math.abs(y)) {
			alpha = (pt.x - segment.p1.x) / x;
		} else {
			alpha = (pt.y - segment.p1.y) / y;
		}
		// On the outer halves of the first and last segments there is no neighbour to blend with,
		// so the plain reflection off that segment is used.
		if ((idx == 0 && alpha < 0.5) || (idx == points.size() - 2 && alpha >= 0.5)) {
			reflected.set(pt.x + ox * (y * y - x * x) - 2 * oy * x * y, pt.y + oy * (x * x - y * y) - 2 * ox * x * y);
		} else {
			// blend the reflections of the hit segment and its neighbour for a smooth surface
			double x1 = pt.x + (ox) * (y * y - x * x) - 2 * (oy) * x * y, y1 = pt.y + (oy) * (x * x - y * y)
					- 2 * (ox) * x * y;
			if (alpha < 0.5) {
				segment.set(points.get(idx - 1), points.get(idx));
			} else {
				segment.set(points.get(idx + 1), points.get(idx + 2));
			}
			ox = ray.p1.x - pt.x;
			oy = ray.p1.y - pt.y;
			x = segment.p2.x - segment.p1.x;
			y = segment.p2.y - segment.p1.y;
			double x2 = pt.x + (ox) * (y * y - x * x) - 2 * (oy) * x * y, y2 = pt.y + (oy) * (x * x - y * y)
					- 2 * (ox) * x * y;
			// These weights keep the result continuous across joints. At alpha=0 the hit segment
			// and the previous one get 0.5 each, at alpha=0.5 the hit segment is used alone, and
			// at alpha=1 it shares 0.5 each with the next segment.
			if (alpha < 0.5) {
				reflected.x = x1 * (0.5 + alpha) + x2 * (0.5 - alpha);
				reflected.y = y1 * (0.5 + alpha) + y2 * (0.5 - alpha);
			} else {
				reflected.x = x2 * (alpha - 0.5) + x1 * (1.5 - alpha);
				reflected.y = y2 * (alpha - 0.5) + y1 * (1.5 - alpha);
			}
			Vector2 nor = new Vector2(reflected.x - pt.x, reflected.y - pt.y).getNormalized();
			Vector2 unit = new Vector2(ray.dx - nor.x, ray.dy - nor.y).getNormalized();
			// The ray's (dx, dy) minus the outgoing direction lies along the blended normal.
			// Storing its perpendicular in (x, y) makes the shared call below pass (y, −x), which
			// equals unit.
			x = -unit.y;
			y = unit.x;
		}
		OpticsUtils.addReflectedRay(ray, pt, reflected, ray.brightness, new Vector2(y, -x));
		return 1;

	}

	@Override
	public int getChildrenCount() {
		return 1;
	}

	@Override
	public Shape2D getChild(int idx) {
		if (idx == 0)
			return null;
		return null;
	}

	@Override
	public String getShapeInfo() {
		return "Custom Arc " + params[0];
	}

	@Override
	public String getChildInfo(int idx) {
		if (idx == 0)
			return getShapeInfo();
		return null;
	}

	@Override
	public void render(GL2 gl) {
		if (points == null || !parsed)
			return;

		if (drawColor != null) {
			RenderUtilities.setColor(gl, drawColor);
			gl.glBegin(GL2.GL_LINE_STRIP);
			int size = points.size();
			for (int i = 0; i < size; i++) {
				Vector2 p1 = points.get(i);
				if (p1 == null) {
					gl.glEnd();
					gl.glBegin(GL2.GL_LINE_STRIP);
				} else {
					gl.glVertex2d(p1.x, p1.y);
				}
			}
			gl.glEnd();
		}
	}

	@Override
	public boolean isSnapped(Vector2 pt) {

		if (points == null || !parsed)
			return false;
		Vector2 p1 = points.get(0);
		Vector2 p2;
		// Snapping tests chords that join every fifth sample, a coarse approximation of the curve.
		for (int i = 0; i < points.size() - 5; i += 5) {
			p2 = points.get(i + 5);

			Vector2 pt2 = Segment.getPointOnSegmentClosestToPoint(pt, p1, p2);
			double d = pt.distance(pt2);
			if (d < Shape2D.SNAP_DISTANCE)
				return true;
			p1 = p2;
		}
		return false;
	}

	@Override
	public double distance(Vector2 pt) {
		if (points == null || !parsed)
			return Double.POSITIVE_INFINITY;

		// Uses the same five-sample chords, and with fewer than seven points the loop never runs
		// and Double.MAX_VALUE is returned.
		double ans = Double.MAX_VALUE;
		Vector2 p1 = points.get(0);
		Vector2 p2;
		for (int i = 1; i < points.size() - 5; i += 5) {
			p2 = points.get(i + 5);

			Vector2 pt2 = Segment.getPointOnSegmentClosestToPoint(pt, p1, p2);

			double d = pt.distance(pt2);

			if (d < ans)
				ans = d;

			p1 = p2;
		}
		return ans;
	}
}
