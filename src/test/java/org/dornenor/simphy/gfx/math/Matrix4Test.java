/*
 * Checks the 4x4 matrix: the order in which chained operations apply, multiplication, transforms
 * of directions only, building from a 2D transform, the inverse, orthographic and perspective
 * projection, frustum corners and look-at views. Vectors and GL arrays are compared per component
 * within 1e-4, since rotations by float angles are inexact.
 */
package org.dornenor.simphy.gfx.math;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

class Matrix4Test {
	private static final float EPS = 1e-4f;

	private static void assertVec(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, EPS, "x of " + v);
		assertEquals(y, v.y, EPS, "y of " + v);
		assertEquals(z, v.z, EPS, "z of " + v);
	}

	@Test
	void rayMulMovesOriginAndTurnsDirection() {
		// A quarter turn about z sends (1,0,0) to (0,1,0); the origin then moves by (1,2,3) to
		// (1,3,3), while the direction only turns.
		Matrix4 m = new Matrix4().translate(1, 2, 3).rotateZ((float) Math.PI / 2);
		Ray ray = new Ray(new Vector3(1, 0, 0), new Vector3(1, 0, 0)).mul(m);
		assertVec(1, 3, 3, ray.origin);
		assertVec(0, 1, 0, ray.direction);
	}

	@Test
	void lastAddedOperationAppliesFirst() {
		// translate then scale: the point is scaled before it is moved
		assertVec(3, 4, 0, new Matrix4().translate(1, 2, 0).scale(2, 2, 1).transform(1, 1, 0));
		// rotate about an arbitrary axis agrees with rotateX/rotateY
		Matrix4 a = new Matrix4().rotate(0.7f, new Vector3(0, 2, 0));
		Matrix4 b = new Matrix4().rotateY(0.7f);
		assertArrayEquals(b.toGLArray(), a.toGLArray(), EPS);
		// rotateX on an identity matrix must equal setToRotationX for the same angle.
		assertArrayEquals(new Matrix4().rotateX(-0.3f).toGLArray(), new Matrix4().setToRotationX(-0.3f).toGLArray(), EPS);
		// multiply is this * m; transformDir ignores translation
		Matrix4 t = new Matrix4().translate(5, 0, 0);
		Matrix4 r = new Matrix4().rotateZ((float) Math.PI / 2);
		// The clone leaves t as it was; t * r turns (1,0,0) into (0,1,0) and then moves it by 5 in
		// x, giving (5,1,0).
		assertVec(5, 1, 0, t.clone(null).multiply(r).transform(1, 0, 0));
		// This multiply changes t itself into t * r, which the two checks below rely on.
		assertVec(0, 1, 0, t.multiply(r).transformDir(1, 0, 0));
		Vector3 dir = new Vector3(0, 2, 0);
		// A quarter turn takes (0,2,0) to (-2,0,0); transformDir writes the result into the vector
		// it is given, so dir itself reads (-2,0,0) afterwards.
		assertVec(-2, 0, 0, t.transformDir(dir));
		assertVec(-2, 0, 0, dir);
	}

	@Test
	void setAndMultiplyByTransformMatchTheTwoDimensionalTransform() {
		// The same point sent through the 2D transform and through a matrix built from it must
		// agree in x and y, while z = 7 passes through unchanged.
		Transform tr = new Transform().setToTrnRotScl(3, -2, 0.5f, 2, 3);
		Vector2 expected = tr.transform(new Vector2(1.5f, -4));
		Vector3 viaSet = new Matrix4().set(tr).transform(1.5f, -4, 7);
		assertVec(expected.x, expected.y, 7, viaSet);
		// scale(...).multiply(tr) applies tr first and the scale last, so x and y are doubled and
		// z becomes 7 * 2 = 14.
		Matrix4 viaMultiply = new Matrix4().scale(2, 2, 2).multiply(tr);
		assertVec(expected.x * 2, expected.y * 2, 14, viaMultiply.transform(1.5f, -4, 7));
	}

	@Test
	void inverseUndoesTheMatrixAndSingularMatrixIsRejected() {
		Matrix4 m = new Matrix4().translate(1, -2, 3).rotate(1.1f, new Vector3(1, 1, 0)).scale(2, 3, 4);
		// The matrix times its inverse must give the identity; the clone keeps m intact for the
		// round trip below.
		float[] product = m.clone(null).multiply(m.getInverse()).toGLArray();
		assertArrayEquals(new Matrix4().toGLArray(), product, EPS);
		assertVec(0.5f, 0.25f, -1, m.getInverse().transform(m.transform(new Vector3(0.5f, 0.25f, -1))));
		// A zero scale on y makes the matrix singular, and getInverse throws
		// IllegalStateException.
		assertThrows(IllegalStateException.class, () -> new Matrix4().scale(1, 0, 1).getInverse());
	}

	@Test
	void orthoAndPerspectiveMapTheViewVolumeOntoTheClipCube() {
		// The box spans x from -2 to 6, y from -1 to 3 and distances 1 to 11 down -z, so the near
		// bottom-left corner (-2,-1,-1) maps to (-1,-1,-1) and the far top-right corner (6,3,-11)
		// maps to (1,1,1).
		Matrix4 ortho = new Matrix4().setToOrtho(-2, 6, -1, 3, 1, 11);
		assertVec(-1, -1, -1, ortho.project(-2, -1, -1));
		assertVec(1, 1, 1, ortho.project(6, 3, -11));
		Matrix4 persp = new Matrix4().setToPerspective(90, 2, 1, 10);
		// at distance 1 with a 90 degree vertical view, the top edge is y = 1 and the right x = 2
		assertVec(1, 1, -1, persp.project(2, 1, -1));
		// At distance 10 the half-height is 10 and, with aspect 2, the half-width is 20, so
		// (-20,-10,-10) is the far bottom-left corner.
		assertVec(-1, -1, 1, persp.project(-20, -10, -10));
	}

	@Test
	void frustumCornersAreTheWorldCornersOfTheViewVolume() {
		// The eye is at z = 5 looking at the origin, so the near plane lies at z = 4 and the far
		// plane at z = -5; with 90 degrees and aspect 1 the half-size is 1 at near and 10 at far,
		// so corner 0 is the near bottom-left and corner 7 the far top-right.
		Matrix4 viewProj = new Matrix4().setToPerspective(90, 1, 1, 10)
				.multiply(new Matrix4().setToLookAt(new Vector3(0, 0, 5), new Vector3(0, 0, 0), new Vector3(0, 1, 0)));
		assertVec(-1, -1, 4, viewProj.frustumCorner(0, new Vector3()));
		assertVec(10, 10, -5, viewProj.frustumCorner(7, new Vector3()));
	}

	@Test
	void lookAtPutsTheEyeAtTheOriginFacingNegativeZ() {
		Matrix4 view = new Matrix4().setToLookAt(new Vector3(3, 0, 0), new Vector3(0, 0, 0), new Vector3(0, 1, 0));
		// Eye at (3,0,0) looking at the origin: the eye maps to the origin, the target to 3 units
		// down -z, and +y stays up.
		assertVec(0, 0, 0, view.transform(3, 0, 0));
		assertVec(0, 0, -3, view.transform(0, 0, 0));
		assertVec(0, 1, -3, view.transform(0, 1, 0));
		// Column 0 of the inverse view is the camera's right axis in world space; looking along -x
		// with +y up, right is -z.
		Vector3 right = view.getInverse().extractColumn(0, new Vector3());
		assertVec(0, 0, -1, right);
	}
}
