package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dornenor.simphy.gfx.math.Bounds;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * Curve kinds.
 */
public class Curves {

	/**
	 * A straight segment from v1 to v2, with optional markers at its ends.
	 */
	public static class LineCurve extends Curve {
		/** Marker types for addMarker. */
		public static final int POINT = 0, ARROW = 1;
		private static final int SIDES = 12;

		public final Vector3 v1;
		public final Vector3 v2;
		private final ArrayList<float[]> markers = new ArrayList<float[]>();

		/**
		 * The end points are copied.
		 */
		public LineCurve(Vector3 v1, Vector3 v2) {
			this.v1 = new Vector3(v1);
			this.v2 = new Vector3(v2);
		}

		/**
		 * Adds a marker at end 0 (v1) or 1 (v2): a point of the given radius, or an arrow head
		 * (a cone of that radius, twice as long, with its tip on the end point).
		 */
		public void addMarker(int end, float radius, int type) {
			markers.add(new float[] { end, radius, type });
		}

		@Override
		public Bounds getBounds() {
			Bounds b = new Bounds();
			b.update(v1);
			b.update(v2);
			return b;
		}

		@Override
		public void render(GL2 gl) {
			gl.glBegin(GL2.GL_LINES);
			gl.glVertex3f(v1.x, v1.y, v1.z);
			gl.glVertex3f(v2.x, v2.y, v2.z);
			gl.glEnd();
			for (float[] m : markers) {
				Vector3 tip = m[0] == 0 ? v1 : v2;
				Vector3 from = m[0] == 0 ? v2 : v1;
				if ((int) m[2] == ARROW)
					renderArrow(gl, from, tip, m[1]);
				else
					renderPoint(gl, tip, m[1]);
			}
		}

		private static void renderPoint(GL2 gl, Vector3 p, float radius) {
			gl.glPointSize(Math.max(1, 2 * radius));
			gl.glBegin(GL2.GL_POINTS);
			gl.glVertex3f(p.x, p.y, p.z);
			gl.glEnd();
		}

		private static void renderArrow(GL2 gl, Vector3 from, Vector3 tip, float radius) {
			Vector3 dir = from.to(tip);
			if (dir.normalize() == 0)
				return;
			// two unit vectors perpendicular to the line
			Vector3 a = Math.abs(dir.x) < 0.9f ? new Vector3(1, 0, 0) : new Vector3(0, 1, 0);
			Vector3 u = dir.cross(a).getNormalized();
			Vector3 w = dir.cross(u);
			Vector3 base = new Vector3(tip).addScaledVector(dir, -2 * radius);
			gl.glBegin(GL2.GL_TRIANGLE_FAN);
			gl.glNormal3f(dir.x, dir.y, dir.z);
			gl.glVertex3f(tip.x, tip.y, tip.z);
			for (int i = 0; i <= SIDES; i++) {
				double t = 2 * Math.PI * i / SIDES;
				float c = (float) Math.cos(t) * radius, s = (float) Math.sin(t) * radius;
				gl.glNormal3f(u.x * c + w.x * s, u.y * c + w.y * s, u.z * c + w.z * s);
				gl.glVertex3f(base.x + u.x * c + w.x * s, base.y + u.y * c + w.y * s, base.z + u.z * c + w.z * s);
			}
			gl.glEnd();
		}
	}
}
