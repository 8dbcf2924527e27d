/*
 * Holds a polygon given by its vertices and draws an optional fill and outline. Hit testing treats
 * the shape as a filled region, while distance measures to its edges, including the edge that
 * closes the loop.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Polygon2D extends Shape2D {

	protected Vector2[] vertices;
	
	public Polygon2D(Vector2... vertices) {
		super();
		this.vertices = vertices;
		// Two vertices already count as defined. The array is kept by reference rather than
		// copied.
		isDefined = vertices != null && vertices.length > 1;
	}
	
	@Override
	public String getEquation() {
		return "";
	}
	
	@Override
	public String getShapeInfo() {
		return "Polygon with " + vertices.length + " Vertices";
	}

	@Override
	public void render(GL2 gl) {
		if(!isDefined())
			return;
		if(this.vertices == null || this.vertices.length == 0)
			return;
		if(fillColor != null) {
			RenderUtilities.setColor(gl, fillColor);
			gl.glBegin(GL2.GL_POLYGON);
			for(Vector2 v : vertices) {
				gl.glVertex2d(v.x, v.y);
			}
			gl.glEnd();
		}
		if(drawColor != null) {
			RenderUtilities.setColor(gl, drawColor);
			gl.glBegin(GL2.GL_LINE_LOOP);
			for(Vector2 v : vertices) {
				gl.glVertex2d(v.x, v.y);
			}
			gl.glEnd();
		}
		
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		if(!isDefined())
			return false;
		boolean result = false;
		// Even-odd ray casting: each edge that straddles p.y and crosses the horizontal ray to the
		// right of p flips the result. An odd number of crossings means inside.
		for (int i = 0, j = vertices.length - 1; i < vertices.length; j = i++) {
			if ((vertices[i].y > p.y) != (vertices[j].y > p.y) &&
					p.x < (vertices[j].x - vertices[i].x) * (p.y - vertices[i].y) / (vertices[j].y - vertices[i].y) + vertices[i].x) {
				result = !result;
			}
		}
		return result;
	}

	@Override
	public double distance(Vector2 pos) {
		if(!isDefined())
			return Double.MAX_VALUE;
		Vector2 v = vertices[0];
		Double mindist = Double.MAX_VALUE;
		// Running i up to length with i % length includes the closing edge from the last vertex
		// back to the first.
		for(int i = 1; i <= vertices.length; i++) {
			Vector2 v1 = vertices[i % vertices.length];
			Vector2 p = Segment.getPointOnSegmentClosestToPoint(pos, v, v1);
			double dist = p.distance(pos);
			if(mindist > dist)
				mindist = dist;
			v = v1;
		}
		return mindist;
	}
	
}
