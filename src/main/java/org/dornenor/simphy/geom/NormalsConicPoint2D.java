/*
 * Groups the rays along those normals of a conic that pass through a point. The constructor sizes
 * the ray array by conic type: one for a circle, three for a parabola, four otherwise. Each ray
 * gets this shape as its only parent and its index as its param. update first marks everything
 * undefined. When the point lies on the conic it sets only ray 0, at the point's foot; otherwise
 * it aims ray i from the point toward the foot at parameter i.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Normals to a conic through a point, one ray per normal.
 */
@SuppressWarnings("serial")
public class NormalsConicPoint2D extends ParentShapeArray2D {

	Shape2D[] rays;
	
	/**
	 * Normals to conic passing through point.
	 * @param c
	 * @param pt
	 */
	public NormalsConicPoint2D(Conic2D c, Point2D pt) {
		int count = 4;
		if (c instanceof Circle2D) count = 1;
		else if (c instanceof Parabola2D) count = 3;
		
		parents = new Shape2D[] { c, pt };

		Shape2D[] cs = new Shape2D[] { this };
		rays = new Shape2D[count];
		for (int i = 0; i < count; i++) {
			rays[i] = new Ray2D();
			rays[i].parents = cs;
			rays[i].params = new String[] { i + "" };
		}
		
		update();
	}
	
	@Override
	public int getChildrenCount() {
		return rays.length;
	}
	
	@Override
	public Shape2D getChild(int i) {
		if (i < 0 || i >= rays.length) return null;
		return rays[i];
	}

	/**
	 * Updates the rays along the normals through the point.
	 */
	@Override
	public void update() {
		isDefined = false;
		for (Shape2D ray : rays)
			ray.isDefined = false;
		
		if (!parents[0].isDefined || !parents[1].isDefined)	return;
		
		Conic2D c = (Conic2D)parents[0];
		Vector2 pt = ((Point2D)parents[1]).pt;


		if (c.contains(pt)) {
			double t = c.t(pt);
			if (!Double.isNaN(t)) {
				Vector2 foot = c.point(t);
				Vector2 normal = c.tangent(t).right();
				((Ray2D)rays[0]).set(foot.x, foot.y, normal.x, normal.y);
				rays[0].isDefined = true;
				isDefined = true;
			}
			return;
		}
		
		double[] params = c.getFeetOfNormals(pt);

		for (int i = 0 ; i < params.length; i++) {
			double t = params[i];
			if (Double.isNaN(t))	continue;

			Vector2 foot = c.point(t);
			if (foot == null) continue;
			// The ray runs from the point toward the foot. When the two coincide, the zero vector
			// is replaced by the conic's normal at t.
			Vector2 normal = pt.to(foot);
			if (normal.isZero()) 
				normal = c.tangent(t).right();
			
			((Ray2D)rays[i]).set(pt.x, pt.y, normal.x, normal.y);
			isDefined = true;
		}
	}
	
	@Override
	public String getShapeInfo() {
		return "Normal on " + parents[0].name + " from " + parents[1].name;
	}

}
