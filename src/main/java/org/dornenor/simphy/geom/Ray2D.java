/*
 * Represents a ray: a line that starts at (x0, y0) and extends only in the (dx, dy) direction.
 * Parameters, distance and containment are computed against that half-line.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

public class Ray2D extends Line2D {
	
	public Ray2D() {
		super();
	}

	public Ray2D(Vector2 a, Vector2 b) {
		super();
		set(a, b);
	}

	@Override
	public void set(Vector2 start, Vector2 end) {
		super.set(start, end);
	}
	
	public void set(Line2D line) {
		set(line.p1, line.p2);
	}
	
	@Override
	public void update() {
		//no special handling to be done, just for override
	}
	
	@Override
	public void clip() {
		if(!isDefined)
			return;
		super.clip();
		// After the parent clips the line, p1 is pinned back to the ray's start so the ray does
		// not extend behind its origin.
		p1.set(x0, y0);
	}
	
	@Override
	public void render(GL2 gl) {
		if(!isDefined)
			return;
		if(drawColor != null)
			gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
		renderAsRay(gl);
		if(showEqn || showName) {
			renderInfo(gl, new Vector2(x0, y0), new Vector2(x0 + 2*dx, y0 + 2*dy));
		}
	}
	
	@Override
	public String getShapeInfo() {
		if(parents == null || !(parents[0] instanceof ParentShapeArray2D))
			return "Ray " + name;
		return parents[0].getShapeInfo();
	}
	
	@Override
	public double t(Vector2 pos) { 
		// The parameter is the projection of pos minus the start onto the direction vector.
		// Negative values lie behind the start.
		return pos.difference(x0, y0).dot(dx, dy);
	}
	
	@Override
	public boolean isSnapped(Vector2 pos) {
		if(!isDefined())
			return false;
		if(distance(pos) < Shape2D.SNAP_DISTANCE)
			return true;
		return false;
	}
	
	@Override
	public Vector2 point(double x0) {
		return super.point(x0);
	}

	@Override
	public boolean contains(Vector2 pos) {
		if(!isDefined)
			return false;
		if(distance(pos) < Shape2D.ACCURACY)
			return true;
		return false;
	}
	
	@Override
	public double distance(Vector2 pt) {
		if(!isDefined() || pt == null)
			return Double.MAX_VALUE;
		double t = t(pt);
		// Clamping t at 0 makes points behind the ray measure their distance to the start point
		// instead of to the extended line.
		if(t < 0)
			t = 0;
		
		return pt.distance(point(t));
	}
	
}
