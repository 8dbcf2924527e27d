/*
 * Fixed point drawn as a small sphere plus a GL point, with distance measured straight to its
 * stored position.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import org.dornenor.simphy.gfx.canvas.scene3d.model.Meshes;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Point3D extends Shape3D {
	Vector3 position = new Vector3();

	public Point3D(Vector3 value) {
		set(value);
		isDefined = true;
	}

	public Point3D(float x, float y, float z) {
		set(x, y, z);
		isDefined = true;
	}

	public void set(final Vector3 value) {
		position.set(value);
	}

	public void set(float x, float y, float z) {
		position.set(x, y, z);
	}

	@Override
	public String getEquation() {
		return position.toString();
	}

	@Override
	public String getShapeInfo() {
		return "Point " + name;
	}

	@Override
	public double distance(Vector3 point) {
		return position.distance(point);
	}

	@Override
	public void update() {
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined) {
			return;
		}

		final float ps = RenderUtilities.setPointSize(gl, size * 5.0f);
		gl.glTranslated(position.x, position.y, position.z);
		// Sphere scale is size/4, so size 1 gives a quarter-size mesh; setSize keeps size above
		// zero, which keeps the later 4/size inverse finite.
		gl.glScaled(size / 4.0f, size / 4.0f, size / 4.0f);
		gl.glPolygonMode(GL2.GL_FRONT_AND_BACK, GL2.GL_FILL);
		if (color != null) {
			gl.glColor4f(color.r, color.g, color.b, color.a);
		}
		Meshes.getCachedSphereMesh().render(gl);

		TextRenderer txt = RenderUtilities.normalTextRenderer.getTextRenderer();

		if (color != null) {
			txt.setColor(color.r, color.g, color.b, color.a);
		} else {
			txt.setColor(1, 1, 1, 1);
		}
		// Undoes the sphere scale, leaving only the translation to be reversed below.
		gl.glScaled(4.0f / size, 4.0f / size, 4.0f / size);
		gl.glActiveTexture(GL2.GL_TEXTURE0);
		txt.begin3DRendering();
		txt.setColor(1, 1, 1, 1);
		txt.end3DRendering();

		// Single vertex at the translated origin, drawn at point size size*5, for example 5 for
		// size 1.
		gl.glBegin(GL2.GL_POINTS);
		gl.glVertex3d(0, 0, 0);
		gl.glEnd();

		RenderUtilities.setPointSize(gl, ps);
		// Reverses the earlier translation instead of popping a matrix, then turns culling and
		// depth testing on for later shapes.
		gl.glTranslated(-position.x, -position.y, -position.z);
		gl.glEnable(GL2.GL_CULL_FACE);
		gl.glEnable(GL2.GL_DEPTH_TEST);
	}

}
