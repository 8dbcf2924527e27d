/*
 * Draws a freehand-style polyline from a vertex array. setVertices optionally simplifies the
 * array, copies it into a direct double buffer and keeps that buffer for render. Glowing lines are
 * drawn as layered line strips. Plain lines are turned into stroke triangles and drawn as filled
 * triangles. isSnapped and distance measure against each segment of the stored points.
 */
package org.dornenor.simphy.geom;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.DoubleBuffer;
import java.util.ArrayList;

import org.dyn4j.geometry.ResolverRadialChaikin;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;

public class PolyLine2D extends Shape2D {
	
	Vector2[] points;
	
	/**
	 * Overwritten from ShapesManager.paintStrokeWidth on every setVertices call, so the value set
	 * here only lasts until the constructor runs it.
	 */
	private float strokeWidth = 1.5f;
	private boolean simplify = true;
	
	Color shadowColor;
	private boolean glowing = false;
	DoubleBuffer vertexBuffer;
	LazyBrush brush = new LazyBrush(0.3, true, new Vector2());
	
	
	public PolyLine2D(Vector2[] points) {
		super();
		this.drawPattern = DrawMode.SOLID;
		setVertices(points);
	}
	
	public PolyLine2D(Vector2[] points, Color color, boolean canSimplify, boolean plain) {
		super();
		this.drawColor = color;
		this.simplify = canSimplify;
		this.drawPattern = DrawMode.SOLID;
		
		// The shadow keeps half the alpha of the draw color for the glow layers. render later
		// overrides it to 0.2.
		this.shadowColor = color.shadow();
		this.shadowColor.a *= 0.5f;
		this.glowing = !plain;
		setVertices(points);
	}
	
	public void setVertices(Vector2[] points) {
		this.strokeWidth = ShapesManager.paintStrokeWidth;
		// Fewer than two vertices leave the shape undefined and keep the previous points and
		// buffer.
		isDefined = points != null && points.length > 1;
		if(isDefined) {
			// Simplification runs only when the shape allows it and AppSettings.snapshotEnabled is
			// set.
			if(simplify && AppSettings.snapshotEnabled) {
				if(glowing) {
					ArrayList<Vector2> temp1 = new ArrayList<Vector2>();
					for(Vector2 v : points) {
						temp1.add(v);
					}
					ArrayList<Vector2> temp2 = new ArrayList<Vector2>();
					// simplifyTolerance is a static field shared by every caller, so it is set
					// right before each resolve. It is scaled by PIXEL_SCALE_FACTOR over the
					// current scaleFactor, so the tolerance shrinks as scaleFactor grows.
					ResolverRadialChaikin.simplifyTolerance = (float) (3f * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor);
					ResolverRadialChaikin.resolve(temp1, temp2);
					this.points = temp2.toArray(new Vector2[0]);					
				} else {
					ArrayList<Vector2> temp1 = new ArrayList<Vector2>();
					for(Vector2 v : points) {
						temp1.add(v);
					}
					ArrayList<Vector2> temp2 = new ArrayList<Vector2>();
					
					ResolverRadialChaikin.simplifyTolerance = (float) (10f * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor);
					ResolverRadialChaikin.resolve(temp1, temp2);
					
					//update points:
					this.points = temp2.toArray(new Vector2[0]);
					
					//compute brush points
					double scaleFactor = RenderUtilities.scaleFactor;
					// The lazy brush trails the input points along the array passed to this
					// method. Consecutive equal brush positions are dropped, so a still brush adds
					// no duplicate vertices.
					brush = new LazyBrush(10.0 / scaleFactor, true, new Vector2());
					ArrayList<Vector2> pts = new ArrayList<>();
					for(Vector2 v : points) {
						brush.update(v, false);
						Vector2 e = brush.brushPoint.toVector2();
						if(pts.size() == 0 || !pts.get(pts.size() - 1).equals(e)) {
							pts.add(brush.brushPoint.toVector2());
						}
					}
					
					this.points = pts.toArray(new Vector2[0]);
					
					// The smoothed path is replaced by stroke geometry, which render draws as
					// GL_TRIANGLES. The second argument grows with the square of strokeWidth.
					ArrayList<Vector2> sModifiedPoints = StrokedGeom.getStrokeGeometry(this.points, (strokeWidth*strokeWidth)/300.0f);
					this.points = sModifiedPoints.toArray(new Vector2[0]);
				}	
			} else {
				// Without simplification or snapshots the caller's array is kept as given.
				this.points = points;
			}
			
			// The direct buffer is reused when its capacity already matches two doubles per point,
			// which avoids a new native allocation.
			if(vertexBuffer == null || vertexBuffer.capacity() != (this.points.length * 2)) {
				vertexBuffer = Buffers.newDirectDoubleBuffer(this.points.length * 2);
			} else {

				vertexBuffer.rewind();
			}
			for(int i = 0; i < this.points.length; i++) {
				vertexBuffer.put(this.points[i].x);
				vertexBuffer.put(this.points[i].y);
			}
			// Rewinding after the fill leaves the position at 0, which glVertexPointer needs in
			// order to read from the start.
			vertexBuffer.rewind();
		}
	}

	@Override
	public String getEquation() {
		return "";
	}
	
	@Override
	public String getShapeInfo() {
		return "Polyline containing " + points.length + " Points";
	}

	@Override
	public void render(GL2 gl) {
		if(!isDefined())
			return;
		
		if(vertexBuffer == null || points.length == 0)
			return;
		
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, vertexBuffer);
		final float pw = RenderUtilities.getLineWidth(gl);
		// Glowing lines draw the same strip three times: at 4x and 2x width in the translucent
		// shadow color, then at normal width in the draw color.
		if(glowing) {
			if(drawPattern != DrawMode.SOLID) {
				gl.glEnable(GL2.GL_LINE_STIPPLE);
				gl.glLineStipple(1, drawPattern.pattern);
			}
			RenderUtilities.setLineWidth(gl, strokeWidth*4);
			shadowColor.a = 0.2f;
			RenderUtilities.setColor(gl, shadowColor);
			gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, points.length);
			RenderUtilities.setLineWidth(gl, strokeWidth*2);
			shadowColor.a = 0.2f;
			RenderUtilities.setColor(gl, shadowColor);
			gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, points.length);
			RenderUtilities.setLineWidth(gl, strokeWidth);
			if(drawColor != null)
				RenderUtilities.setColor(gl, drawColor);
			gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, points.length);
			if(drawPattern != DrawMode.SOLID) {
				gl.glDisable(GL2.GL_LINE_STIPPLE);
			}
		} else {
			if(drawColor != null) {
				Color col = (selected) ? selectedColor : drawColor;
				RenderUtilities.setColor(gl, col);
				// For a fully opaque color, the triangles are also drawn as wireframe before the
				// fill, which outlines the stroke edges.
				if(drawColor.a == 1.f) {
					gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_LINE);
					gl.glDrawArrays(GL2.GL_TRIANGLES, 0, points.length);
				}
			}
			gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
			gl.glDrawArrays(GL2.GL_TRIANGLES, 0, points.length);
			gl.glBlendFunc(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA);
		}
		gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		// The line width read on entry is restored, so other shapes are not affected.
		RenderUtilities.setLineWidth(gl, pw);
	}

	@Override
	public boolean isSnapped(Vector2 pos) {
		if(!isDefined())
			return false;
		Vector2 v = points[0];
		for(int i = 1; i < points.length; i++) {
			Vector2 v1 = points[i];
			Vector2 p = Segment.getPointOnSegmentClosestToPoint(pos, v, v1);
			double dist = p.distance(pos);
			if(dist < Shape2D.SNAP_DISTANCE)
				return true; 
			v = v1;
		}
		return false;
	}

	@Override
	public double distance(Vector2 pos) {
		if(!isDefined())
			return Double.MAX_VALUE;
		Vector2 v = points[0];
		Double mindist = Double.MAX_VALUE;
		for(int i = 1; i < points.length; i++) {
			Vector2 v1 = points[i];
			Vector2 p = Segment.getPointOnSegmentClosestToPoint(pos, v, v1);
			double dist = p.distance(pos);
			if(mindist > dist)
				mindist = dist;
			v = v1;
		}
		return mindist;
	}
}
