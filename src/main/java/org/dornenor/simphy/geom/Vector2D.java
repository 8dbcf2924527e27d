/*
 * Draws a segment as an arrow from p1 to p2 and supplies its info text; the derived vector shapes
 * in this package extend it and set p1 and p2 from their parents in update. When a fill colour is
 * set, render builds a seven-point outline made of a triangular head and a rectangular shaft. It
 * fills the head and the shaft as two separate polygons, then strokes the whole outline. Without a
 * fill colour it hands drawing to RenderUtilities.drawVector. The name or equation label is drawn
 * after the arrow.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Vector2D extends Segment2D {

	/**
	 * Leaves the endpoints unset; subclasses that use this constructor supply them later through
	 * super.set in their update.
	 */
	protected Vector2D() {
		super();
	}
	public Vector2D(Vector2 p1, Vector2 p2) {
		super(p1, p2);
	}

	@Override
	public void render(GL2 gl) {
		if(!isDefined())
			return;

		Vector2 v = p1.to(p2);
		// normalize turns v into the unit direction and returns the original length, and both are
		// used to place the head and the shaft along the arrow.
		double length = v.normalize();

		if(drawColor != null)
			RenderUtilities.setColor(gl, drawColor);

		// Head length is a pixel size divided by the current view scale factor; with strokeWidth 1
		// it is 14 pixel units, and the head base is as wide as the head is long, half on each
		// side of the axis.
		double vx = v.x, vy = v.y, x1 = p1.x, y1 = p1.y, arrowHeight = (12 + 2 * strokeWidth) * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;

		if(fillColor != null) {
			Color color = selected ? selectedColor : fillColor;
			// first three points form the arrow head, the remaining four the shaft
			Vector2[] pts = new Vector2[] {
					new Vector2(x1 + vx*(length - arrowHeight) - arrowHeight/2*(-vy), y1 + vy*(length - arrowHeight) - arrowHeight/2*(vx)),
					new Vector2(x1 + vx*(length), y1 + vy*(length)),
					new Vector2(x1 + vx*(length - arrowHeight) + arrowHeight/2*(-vy), y1 + vy*(length - arrowHeight) + arrowHeight/2*(vx)),	
					new Vector2(x1 + vx*(length - arrowHeight) + (-vy) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor, y1 + vy*(length - arrowHeight) +  ( vx) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor),
					new Vector2(x1 + (-vy) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor, y1 + ( vx) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor),
					new Vector2(x1 - (-vy) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor, y1 - ( vx) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor),
					new Vector2(x1 + vx*(length - arrowHeight) - (-vy) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor, y1 + vy*(length - arrowHeight) - ( vx) * strokeWidth  * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor),
				};	
				// Head and shaft are filled as separate polygons because the seven-point outline
				// is not convex.
				gl.glColor4f(color.r, color.g, color.b, color.a);
				gl.glBegin(GL2.GL_POLYGON);
				for(int i=0; i < 3; i++) {
					gl.glVertex2d(pts[i].x, pts[i].y);
				}
				gl.glEnd();
				gl.glBegin(GL2.GL_POLYGON);
				for(int i=3; i < 7; i++) {
					gl.glVertex2d(pts[i].x, pts[i].y);
				}
				gl.glEnd();
				// The stroke colour is set again so the outline can differ from the fill; without
				// a drawColor the outline keeps the fill colour.
				if(drawColor != null)
					gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
				gl.glBegin(GL2.GL_LINE_LOOP);
				for(int i=0; i < 7; i++) {
					gl.glVertex2d(pts[i].x, pts[i].y);
				}
				gl.glEnd();
		} else {
			if(drawColor != null)
				RenderUtilities.setColor(gl, drawColor);
			RenderUtilities.drawVector(gl, p1.x, p1.y, v.x, v.y, length);
		}

		if(showEqn || showName)
			renderInfo(gl, p1, p2);
	}
	@Override
	public String getShapeInfo() {
		// A vector held by a ParentShapeArray2D reports its parent's info instead of its own.
		if(parents != null && parents[0] instanceof ParentShapeArray2D)
			return parents[0].getShapeInfo();
		return "Vector " + name;
	}
}
