/*
 * Models a curved mirror through three points. A circle arc built from those points is the
 * reflecting surface, and a centre point and a dashed axis line are its child shapes. update
 * rebuilds all three from the parent points and has to run before intersection or shot, which read
 * the arc's centre and defined state. When the arc is undefined, both hit testing and reflection
 * fall back to the straight line through the first two points.
 */
package org.dornenor.simphy.geom.optics;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.CircleArc3Points2D;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalArc2D extends OpticalDevice2D {

	CircleArc3Points2D arc;
	Point2D center = new Point2D();
	Line2D axis = new Line2D();

	public OpticalArc2D(Point2D p1, Point2D p2, Point2D p3) {
		this(p1, p2, p3, "true", "true", "false");
	}

	public OpticalArc2D(Point2D p1, Point2D p2, Point2D p3, String drawCenterExpr, String drawAxisExpr,
			String showImagesExpr) {
		arc = new CircleArc3Points2D(p1, p2, p3);
		parents = arc.getParents();
		// The order in params matches edit indices 0 to 2, so update can re-read params[0] by
		// position to restore the centre's visibility.
		params = new String[] { drawCenterExpr, drawAxisExpr, showImagesExpr };

		boolean drawCenter = Boolean.parseBoolean(drawCenterExpr);
		center.setVisible(drawCenter);
		boolean drawAxis = Boolean.parseBoolean(drawAxisExpr);
		axis.setVisible(drawAxis);
		axis.setDrawPattern(Shape2D.DrawMode.DASHED);

		this.showImagesExpr = showImagesExpr;
		this.showImages = MathUtils.evaluateBoolean(this.showImagesExpr);

		this.drawColor = OpticalSettings.defaultStrokeColor.copy();

		minIntersectionsNeeded = 1;
		update();
	}

	public EditInfo getEditInfo(int paramIndex) {
		if (paramIndex == 0)
			return editInfo.set("Show Center", center.isVisible());
		else if (paramIndex == 1)
			return editInfo.set("Show Axis", axis.isVisible());
		else if (paramIndex == 2)
			return editInfo.set("Show Images", showImagesExpr, null);
		return null;
	}

	public void setEditValue(int paramIndex, Object value) {
		if (paramIndex == 0) {
			params[0] = "" + value;
			boolean drawCenter = Boolean.parseBoolean(params[0]);
			center.setVisible(drawCenter);
		} else if (paramIndex == 1) {
			params[1] = "" + value;
			boolean drawAxis = Boolean.parseBoolean(params[1]);
			axis.setVisible(drawAxis);
		} else if (paramIndex == 2) {
			params[2] = "" + value;
			showImagesExpr = params[2];
			showImages = MathUtils.evaluateBoolean(showImagesExpr);
		}
		update();
	}

	@Override
	public void update() {
		this.isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined() || !parents[2].isDefined())
			return;

		arc.update();
		Vector2 p1 = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		Vector2 p3 = ((Point2D) parents[2]).pt;

		if (!arc.isDefined()) {

			// With no arc, the axis runs along p1→p2 and becomes the surface that intersection and
			// shot use, and the centre is hidden because there is none.
			axis.set(p1.x, p1.y, p2.x - p1.x, p2.y - p1.y);
			center.setVisible(false);

		} else {
			center.set(arc.cx, arc.cy);
			// The direction (p1.y−p3.y, p3.x−p1.x) is the chord p1→p3 turned by 90°, so the axis
			// passes through the centre perpendicular to that chord.
			axis.set(arc.cx, arc.cy, (p1.y - p3.y), p3.x - p1.x);

			// Visibility is restored from params[0] only when the centre is hidden, which undoes
			// the hiding done in the undefined case without overriding a centre that is already
			// shown.
			if (!center.isVisible())
				center.setVisible(Boolean.parseBoolean(params[0]));
		}

		arc.setDrawColor(drawColor);
		this.isDefined = true;
	}

	@Override
	public double intersection(Ray2D ray) {
		if (arc.isDefined()) {
			double[] pts = OpticsUtils.intersection(arc, ray);
			// Takes the first intersection parameter, or −1 when the ray misses the arc.
			return pts == null ? -1 : pts[0];
		} else {
			return OpticsUtils.intersection(axis, ray);
		}
	}

	@Override
	public int getShotType(Ray2D ray) {
		return 0;
	}

	@Override
	public int shot(OpticalRay2D ray) {
		TMP_RAY.set(ray);
		double d = intersection(TMP_RAY);

		// Parameters below ACCURACY cover both misses (−1) and hits at the ray's own start, so
		// such rays produce no reflection.
		if (d < Shape2D.ACCURACY)
			return 0;
		if (!arc.isDefined()) {
			// degenerate arc: reflect off the straight line through the first two points
			Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
			Vector2 pt = TMP_RAY.point(d);

			double ox = TMP_RAY.p1.x - pt.x, oy = TMP_RAY.p1.y - pt.y, x = p2.x - p1.x, y = p2.y - p1.y;
			// Reflects the back-vector o across the line direction v=(x,y), scaled by |v|². For
			// v=(1,0) and o=(−1,1), TMP_VEC becomes pt+(1,1), which is the outgoing direction for
			// an incoming (1,−1).
			TMP_VEC.set(pt.x + ox * (y * y - x * x) - 2 * oy * x * y, pt.y + oy * (x * x - y * y) - 2 * ox * x * y);

			OpticsUtils.addReflectedRay(ray, pt, TMP_VEC, ray.brightness, new Vector2(-y, x));
			return 1;
		}

		Vector2 pt = TMP_RAY.point(d);
		double x, y, ox = TMP_RAY.p1.x - pt.x, oy = TMP_RAY.p1.y - pt.y, dcx = arc.cx - pt.x, dcy = arc.cy
				- pt.y;
		double k1 = dcx * dcx + dcy * dcy;
		double k2 = ox * dcx + oy * dcy;
		// 2(o·dc)dc − |dc|²o reflects o about the normal dc, which points toward the centre,
		// scaled by |dc|². For dc=(0,1) and o=(−1,1), k1=1 and k2=1, giving an offset of (1,1).
		x = -k1 * ox + 2 * k2 * dcx;
		y = -k1 * oy + 2 * k2 * dcy;
		x += pt.x;
		y += pt.y;
		OpticsUtils.addReflectedRay(ray, pt, TMP_VEC.set(x, y), ray.brightness, new Vector2(dcx, dcy));
		return 1;
	}

	@Override
	public int getChildrenCount() {
		return 3;
	}

	@Override
	public Shape2D getChild(int idx) {
		if (idx == 0)
			return arc;
		if (idx == 1)
			return center;
		if (idx == 2)
			return axis;
		return null;
	}

	@Override
	public String getShapeInfo() {
		return "Mirror Arc " + name;
	}

	@Override
	public String getChildInfo(int idx) {
		if (idx == 0)
			return getShapeInfo();
		if (idx == 1)
			return "Center of " + name;
		if (idx == 2)
			return "Axis of " + name;
		return null;
	}

}
