package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;

/**
 * A text label placed at (x, y), optionally anchored to a point parents[0]. Measures and shape
 * infos extend it and keep their position in x, y and their shown text in text.
 */
public class Label2D extends Shape2D {

	/** position of the label */
	protected double x, y;
	/** the text shown */
	protected String text = "";
	/** angle of the text baseline, radians */
	protected double rotation = 0;
	/** optional part of the label that can be picked (arrow, arm); null picks near (x, y) */
	protected Segment segment = null;

	public Label2D(Point2D a, String text) {
		parents = new Shape2D[] { a };
		this.text = text;
		// update() is not called here: subclasses set their parents and params after this.
		if (a != null && a.pt != null) {
			x = a.pt.x;
			y = a.pt.y;
			isDefined = a.isDefined;
		}
	}

	public Label2D(double x, double y, String text) {
		this.x = x;
		this.y = y;
		this.text = text;
		isDefined = true;
	}

	public void setLabel(String text) {
		this.text = text;
	}

	public String getLabel() {
		return text;
	}

	@Override
	public void update() {
		// Follows the anchor point; a label without one keeps its position.
		if (parents != null && parents.length > 0 && parents[0] instanceof Point2D) {
			Point2D p = (Point2D) parents[0];
			isDefined = p.isDefined && p.pt != null;
			if (isDefined) {
				x = p.pt.x;
				y = p.pt.y;
			}
		}
	}

	@Override
	public String getEquation() {
		return text;
	}

	@Override
	public String getShapeInfo() {
		return "Label " + name;
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined || !visible || !(showEqn || showName))
			return;
		renderInfo(gl, text, TMP_VEC.set(x, y), new Vector2(x + Math.cos(rotation), y + Math.sin(rotation)), 0, 0,
				drawColor, fillColor);
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return distance(p) < SNAP_DISTANCE;
	}

	@Override
	public double distance(Vector2 p) {
		if (!isDefined || p == null)
			return Double.MAX_VALUE;
		if (segment != null)
			return p.distance(Segment.getPointOnSegmentClosestToPoint(p, segment.getPoint1(), segment.getPoint2()));
		return p.distance(x, y);
	}
}
