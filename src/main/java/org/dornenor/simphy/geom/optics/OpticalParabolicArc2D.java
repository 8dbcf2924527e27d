/*
 * Models a parabolic mirror arc between two endpoint parents, with a third parent point that is
 * moved onto the perpendicular bisector of the chord and becomes the vertex. update derives the
 * axis line, the focus and a ParabolaArc2D from these three points. The constructor and
 * setEditValue both end by calling update, so the children stay in step with the parents and
 * flags. shot intersects a ray with the arc, takes the tangent at the hit and adds a mirrored ray
 * through OpticsUtils. The arc, focus and axis are exposed as the three children.
 */
package org.dornenor.simphy.geom.optics;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.FreePoint2D;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.ParabolaArc2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalParabolicArc2D extends OpticalDevice2D {
	/**
	 * Rebuilt in place by update; this object's isDefined follows the arc's.
	 */
	ParabolaArc2D parabola;
	Point2D focus = new Point2D();
	Line2D axis = new Line2D();

	public OpticalParabolicArc2D(Point2D p1, Point2D p2, Point2D dirn) {
		this(p1, p2, dirn, "true", "true", "false");
	}

	public OpticalParabolicArc2D(Point2D p1, Point2D p2, Point2D dirn, String showFocus, String showAxis,
			String showImages) {
		// update writes the vertex position back into the third parent, so a point that is not a
		// FreePoint2D is removed from the manager and replaced by a new FreePoint2D.
		if (!(dirn instanceof FreePoint2D)) {
			ShapesManager.removeShape(dirn);
			dirn = new FreePoint2D();
		}
		parabola = new ParabolaArc2D();
		this.parents = new Shape2D[] { p1, p2, dirn };
		// Flag strings are kept in constructor order, so edit indexes 0 to 2 in setEditValue
		// overwrite them one for one.
		this.params = new String[] { showFocus, showAxis, showImages };
		boolean show = Boolean.parseBoolean(showFocus);
		focus.setVisible(show);
		show = Boolean.parseBoolean(showAxis);
		axis.setVisible(show);
		axis.setDrawPattern(DrawMode.DASHED);
		showImagesExpr = showImages;
		this.showImages = MathUtils.evaluateBoolean(showImagesExpr);
		minIntersectionsNeeded = 1;

		drawColor = OpticalSettings.defaultStrokeColor.copy();
		update();
	}

	@Override
	public EditInfo getEditInfo(int index) {
		if (index == 0)
			return editInfo.set("Show Focus", focus.isVisible());
		if (index == 1)
			return editInfo.set("Show Axis", axis.isVisible());
		if (index == 2)
			return editInfo.set("Show Images", showImagesExpr, null);
		return null;
	}

	@Override
	public void setEditValue(int index, Object value) {
		if (index == 0) {
			params[0] = value + "";
			boolean visible = Boolean.parseBoolean(params[0]);
			focus.setVisible(visible);
		} else if (index == 1) {
			params[1] = value + "";
			boolean visible = Boolean.parseBoolean(params[1]);
			axis.setVisible(visible);
		} else if (index == 2) {
			params[2] = value + "";
			showImagesExpr = params[2];
			showImages = MathUtils.evaluateBoolean(showImagesExpr);
		}
		update();
	}

	@Override
	public void update() {
		isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined() || !parents[1].isDefined())
			return;
		Vector2 p1 = ((Point2D) parents[0]).pt;
		Vector2 p2 = ((Point2D) parents[1]).pt;
		Vector2 d3 = ((Point2D) parents[2]).pt;
		// chord becomes the unit vector from p1 to p2, and len is its original length;
		// axisDirection is that vector turned a quarter turn, so the axis runs through the chord
		// midpoint perpendicular to it.
		double len = chord.set(p2.x - p1.x, p2.y - p1.y).normalize();
		axisDirection.set(chord.y, -chord.x);
		double angle = axisDirection.getDirection();
		axis.set((p1.x + p2.x) / 2, (p1.y + p2.y) / 2, axisDirection.x, axisDirection.y);
		// project the direction point onto the axis, so it becomes the vertex
		double dot = (d3.x - p1.x) * axisDirection.x + (d3.y - p1.y) * axisDirection.y;
		// The third parent itself is overwritten here, at signed distance dot from the chord
		// midpoint along the axis.
		d3.set((p1.x + p2.x) * .5 + axisDirection.x * dot, (p1.y + p2.y) * .5 + axisDirection.y * dot);
		// Half chord h = len/2 and vertex offset dot give the focal length h²/(4·dot), negated so
		// the focus lies from the vertex toward the chord; example: len = 4 and dot = 2 give f =
		// -(2·2)/2/4 = -0.5.
		double f = -(len / 2 * len / 2) / dot / 4;
		focus.set(d3.x + axisDirection.x * f, d3.y + axisDirection.y * f);
		// Parameter bound is the half chord over 2f, computed while f still carries its sign; in
		// the example the half chord is 2, so t = 2/2/(-0.5) = -2.
		double t = axis.distance(p1) / 2 / f;
		// A negative f turns the opening angle by π, after which f is stored as its magnitude; the
		// example ends with f = 0.5 and the angle increased by π.
		if (f < 0)
			angle += Math.PI;
		f = Math.abs(f);
		parabola.set(d3.x, d3.y, f, angle, -t, t);
		isDefined = parabola.isDefined();
	}

	@Override
	public int getShotType(Ray2D ray) {
		return 0;
	}

	@Override
	public double intersection(Ray2D ray) {
		if (this.isDefined()) {
			double[] res = OpticsUtils.intersection(parabola, ray);
			if (res == null)
				return -1;
			return res[0];
		} else {
			return OpticsUtils.intersection(axis, ray);
		}
	}

	@Override
	public int shot(OpticalRay2D ray) {
		TMP_RAY.set(ray);
		double l = intersection(TMP_RAY);
		// A miss (-1) or a hit at the ray's own origin produces no ray.
		if (l < Shape2D.ACCURACY)
			return 0;
		// Without a valid arc, for instance with the third point on the chord so dot is 0, the
		// chord direction p1 to p2 serves as the mirror line.
		if (!parabola.isDefined()) {
			Vector2 p1 = ((Point2D) parents[0]).pt;
			Vector2 p2 = ((Point2D) parents[1]).pt;
			Vector2 p3 = TMP_RAY.point(l);
			double x = TMP_RAY.p1.x - p3.x;
			double y = TMP_RAY.p1.y - p3.y;
			double a = (p2.x - p1.x);
			double b = (p2.y - p1.y);
			TMP_VEC.set(p3.x + x * (b * b - a * a) - 2 * y * a * b, p3.y + y * (a * a - b * b) - 2 * x * a * b);
			OpticsUtils.addReflectedRay(ray, p3, TMP_VEC, ray.brightness, new Vector2(-(p2.y - p1.y), (p2.x - p1.x)));
			return 1;
		}
		Vector2 p3 = TMP_RAY.point(l);
		double x = TMP_RAY.p1.x - p3.x;
		double y = TMP_RAY.p1.y - p3.y;
		double t = parabola.t(p3);
		Vector2 diff = parabola.tangent(t);
		double a = diff.x;
		double b = diff.y;
		// x, y point from the hit back to the ray origin; mirroring that vector across the tangent
		// (a, b) and negating it places TMP_VEC along the outgoing direction, and the tangent
		// turned a quarter turn is passed as the surface normal.
		TMP_VEC.set(p3.x + x * (b * b - a * a) - 2 * y * a * b, p3.y + y * (a * a - b * b) - 2 * x * a * b);
		OpticsUtils.addReflectedRay(ray, p3, TMP_VEC, ray.brightness, new Vector2(-diff.y, diff.x));
		return 1;
	}

	/**
	 * Scratch vectors overwritten by every update call.
	 */
	private Vector2 chord = new Vector2(), axisDirection = new Vector2();

	@Override
	public int getChildrenCount() {
		return 3;
	}

	@Override
	public Shape2D getChild(int index) {
		if (index == 0)
			return parabola;
		if (index == 1)
			return focus;
		if (index == 2)
			return axis;
		return null;
	}

	@Override
	public String getShapeInfo() {
		return "Parabolic Arc " + name;
	}

	@Override
	public String getChildInfo(int index) {
		if (index == 0)
			return getShapeInfo();
		if (index == 1)
			return "Focus of " + name;
		if (index == 2)
			return "Axis of " + name;
		return null;
	}
}
