/*
 * Checks rotations built between two unit vectors, including the opposite and equal cases, the
 * round trip through spherical coordinates with the clamp near the poles, and which vector
 * operations return a new vector and which change their receiver.
 */
package org.dornenor.simphy.gfx.math;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class QuaternionTest {
	private static final float EPS = 1e-5f;

	private static void assertVec(float x, float y, float z, Vector3 v) {
		assertEquals(x, v.x, EPS, "x of " + v);
		assertEquals(y, v.y, EPS, "y of " + v);
		assertEquals(z, v.z, EPS, "z of " + v);
	}

	@Test
	void unitVectorRotationTurnsFromOntoToAndInverseTurnsBack() {
		Vector3 from = new Vector3(1, 2, 2).getNormalized();
		Vector3 to = new Vector3(0, 1, 0);
		Quaternion q = new Quaternion().setFromUnitVectors(from, to);
		// A copy of from, rotated by q, must land on to.
		assertVec(0, 1, 0, from.clone(null).applyQuaternion(q));
		Vector3 other = new Vector3(3, -1, 2);
		Vector3 back = other.clone(null).applyQuaternion(q).applyQuaternion(q.clone(null).invert());
		assertVec(3, -1, 2, back);
		// A rotation keeps length, so (3,-1,2) keeps its magnitude of sqrt(14).
		assertEquals(other.getMagnitude(), other.clone(null).applyQuaternion(q).getMagnitude(), EPS);
	}

	@Test
	void oppositeAndEqualVectorsGiveHalfTurnAndIdentity() {
		Vector3 up = new Vector3(0, 1, 0);
		Quaternion half = new Quaternion().setFromUnitVectors(up, new Vector3(0, -1, 0));
		assertVec(0, -1, 0, up.clone(null).applyQuaternion(half));
		Quaternion same = new Quaternion().setFromUnitVectors(up, up);
		// For equal vectors the rotation must give a dot of 1 with a newly made quaternion.
		assertEquals(1, same.dot(new Quaternion()), EPS);
	}

	@Test
	void sphericalRoundTripAndPoleClamp() {
		Vector3 v = new Vector3(-2, 3, 6);
		Spherical s = new Spherical().setFromVector3(v);
		// (-2,3,6) has length sqrt(4 + 9 + 36) = 7.
		assertEquals(7, s.radius, EPS);
		assertVec(-2, 3, 6, new Vector3().setFromSpherical(s.radius, s.phi, s.theta));
		// phi is measured from +y, theta from +z toward +x
		assertVec(0, 0, 2, new Vector3().setFromSpherical(2, (float) Math.PI / 2, 0));
		Spherical zero = new Spherical().setFromVector3(new Vector3());
		// A zero vector gives angles of zero rather than NaN.
		assertEquals(0, zero.phi);
		assertEquals(0, zero.theta);
		// makeSafe clamps phi into [1e-6, pi - 1e-6], so 0 becomes 1e-6 and 4 becomes pi - 1e-6.
		assertEquals(1e-6f, new Spherical().set(1, 0, 0).makeSafe().phi, 1e-9f);
		assertEquals((float) Math.PI - 1e-6f, new Spherical().set(1, 4, 0).makeSafe().phi, 1e-6f);
	}

	@Test
	void vectorOperationsKeepOrChangeTheirReceiver() {
		Vector3 up = new Vector3(0, 1, 0);
		Vector3 right = new Vector3(1, 0, 0);
		// cross returns a new vector: up × right is (0,0,-1), and up itself keeps its value.
		assertVec(0, 0, -1, up.cross(right));
		assertVec(0, 1, 0, up);
		Vector3 a = new Vector3(1, 2, 3);
		// difference gives a - b and to gives b - a; neither changes a, as the check after shows.
		assertVec(-1, -1, -1, a.difference(new Vector3(2, 3, 4)));
		assertVec(1, 1, 1, a.to(new Vector3(2, 3, 4)));
		assertVec(1, 2, 3, a);
		// normalize returns the old length sqrt(1 + 4 + 9) = sqrt(14) and scales a itself to
		// length 1.
		assertEquals((float) Math.sqrt(14), a.normalize(), EPS);
		assertEquals(1, a.getMagnitude(), EPS);
		Vector3 zero = new Vector3();
		// A zero vector normalizes to 0 and stays the zero vector instead of becoming NaN.
		assertEquals(0, zero.normalize());
		assertVec(0, 0, 0, zero.getNormalized());
	}
}
