/*
 * Drawable segment between two stored endpoints, rendered with GL_LINES and matched by distance to
 * the segment.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Line3D extends Shape3D {
	Vector3 startPoint;
	Vector3 endPoint;

	public Line3D( Vector3 start, Vector3 end ) {
		startPoint = new Vector3();
		endPoint = new Vector3();
		// With a null end the line stays undefined and size keeps its inherited default of 1
		// instead of 2.
		if (start == null || end == null) {
			return;
		}
		isDefined = true;
		set(start, end);
		size = 2.0f;
	}

	public void set( Vector3 start, Vector3 end ) {
		isDefined = false;
		if (start == null || end == null) {
			return;
		}
		isDefined = true;
		startPoint.set(start);
		endPoint.set(end);
		// Equation text is the formatted start.to(end) vector, fixed whenever set is called.
		expr = MathUtils.formatVector(start.to(end));
	}

	@Override
	public String getEquation() {
		return expr;
	}

	@Override
	public String getShapeInfo() {
		return "Line:" + name;
	}

	@Override
	public double distance( Vector3 point ) {
		return MathUtils.distance( point, startPoint, endPoint );
	}

	@Override
	public void update() {
	}

	@Override
	public void render( GL2 gl ) {
		if (!isDefined) { return; }
		if (color != null) {
			gl.glColor4f(color.r, color.g, color.b, color.a);
		}
		// Width is twice size, so the default size 2 draws 4 wide; lw is passed back afterwards to
		// restore the previous width.
		final float lw = RenderUtilities.setLineWidth(gl, size * 2.0f);

		gl.glBegin(GL2.GL_LINES);
		gl.glVertex3f(startPoint.x, startPoint.y, startPoint.z);
		gl.glVertex3f(endPoint.x, endPoint.y, endPoint.z);
		gl.glEnd();

		RenderUtilities.setLineWidth(gl, lw);

	}

}
