/*
 * Absorbs rays on a straight segment between two points. intersection finds where a ray meets the
 * segment, and shot returns 0 without adding any continuing ray; update simply mirrors the
 * segment's defined state.
 */
package org.dornenor.simphy.geom.optics;

import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.geom.Shape2D;

public class OpticalBlocker2D extends OpticalDevice2D {

	Segment2Points2D segment;

	public OpticalBlocker2D(Point2D p1, Point2D p2) {
		segment = new Segment2Points2D(p1, p2);
		parents = segment.getParents();
		showImages = false;
		this.update();
		this.drawColor = OpticalSettings.defaultStrokeColor.copy();
		this.fillColor = OpticalSettings.defaultFillColor.copy();
	}

	public void update() {
		segment.update();
		isDefined = segment.isDefined();
	}

	@Override
	public double intersection(Ray2D ray) {
		return OpticsUtils.intersection(segment, ray);
	}

	@Override
	public int getShotType(Ray2D ray) {
		// d is the cross product of the ray and segment directions, so its sign shows which side
		// the ray comes from, and parallel rays (d=0) give 2.
		double d = (ray.p2.x - ray.p1.x) * (segment.p2.y - segment.p1.y)
				- (ray.p2.y - ray.p1.y) * (segment.p2.x - segment.p1.x);
		if (d > 0)
			return 1;
		if (d < 0)
			return -1;
		return 2;
	}

	@Override
	public int shot(OpticalRay2D ray) {
		return 0;
	}

	@Override
	public int getChildrenCount() {
		return 1;
	}

	@Override
	public Shape2D getChild(int idx) {
		if (idx == 0)
			return segment;
		return null;
	}

	@Override
	public String getShapeInfo() {
		return "Blocker";
	}

	@Override
	public String getChildInfo(int idx) {
		if (idx == 0)
			return getShapeInfo();
		return null;
	}

}
