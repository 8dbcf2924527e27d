package org.dornenor.simphy.gfx.math;

/**
 * A 4x4 float matrix stored in column-major order, the layout glUniformMatrix4fv and
 * glMultMatrixf expect. translate, scale, rotate and multiply post-multiply (this = this * M), so
 * the operation added last applies to vectors first. Points transform with w = 1.
 */
public class Matrix4 {
	/** Entry indices: Mrc is row r, column c. */
	public static final int M00 = 0, M10 = 1, M20 = 2, M30 = 3;
	public static final int M01 = 4, M11 = 5, M21 = 6, M31 = 7;
	public static final int M02 = 8, M12 = 9, M22 = 10, M32 = 11;
	public static final int M03 = 12, M13 = 13, M23 = 14, M33 = 15;

	/** Normalized device coordinates of the eight clip-cube corners used by frustumCorner. */
	private static final float[][] NDC_CORNERS = {
			{ -1, -1, -1 }, { 1, -1, -1 }, { 1, 1, -1 }, { -1, 1, -1 },
			{ 1, -1, 1 }, { -1, -1, 1 }, { -1, 1, 1 }, { 1, 1, 1 } };

	public final float[] val = new float[16];

	/** Returned by the float-argument transform, transformDir and project methods. */
	private final Vector3 tmpVector = new Vector3();
	private final float[] tmp = new float[16];

	public Matrix4() {
		setToIdentity();
	}

	public Matrix4 setToIdentity() {
		java.util.Arrays.fill(val, 0);
		val[M00] = val[M11] = val[M22] = val[M33] = 1;
		return this;
	}

	public Matrix4 set(Matrix4 m) {
		System.arraycopy(m.val, 0, val, 0, 16);
		return this;
	}

	/**
	 * Sets this to the 2D affine transform t, acting on x and y and leaving z unchanged.
	 */
	public Matrix4 set(Transform t) {
		setToIdentity();
		val[M00] = t.m11; val[M01] = t.m12; val[M03] = t.m13;
		val[M10] = t.m21; val[M11] = t.m22; val[M13] = t.m23;
		return this;
	}

	/**
	 * Copies this matrix into out, or into a new matrix if out is null, and returns it.
	 */
	public Matrix4 clone(Matrix4 out) {
		return (out == null ? new Matrix4() : out).set(this);
	}

	/**
	 * Sets this to this * m.
	 */
	public Matrix4 multiply(Matrix4 m) {
		return multiply(m.val);
	}

	/**
	 * Sets this to this * t, with t taken as a 2D affine transform.
	 */
	public Matrix4 multiply(Transform t) {
		return multiply(new Matrix4().set(t));
	}

	private Matrix4 multiply(float[] b) {
		float[] a = val;
		for (int c = 0; c < 4; c++) {
			for (int r = 0; r < 4; r++) {
				tmp[c * 4 + r] = a[r] * b[c * 4] + a[4 + r] * b[c * 4 + 1] + a[8 + r] * b[c * 4 + 2]
						+ a[12 + r] * b[c * 4 + 3];
			}
		}
		System.arraycopy(tmp, 0, val, 0, 16);
		return this;
	}

	public Matrix4 translate(float x, float y, float z) {
		for (int r = 0; r < 4; r++) {
			val[12 + r] += val[r] * x + val[4 + r] * y + val[8 + r] * z;
		}
		return this;
	}

	public Matrix4 scale(float x, float y, float z) {
		for (int r = 0; r < 4; r++) {
			val[r] *= x;
			val[4 + r] *= y;
			val[8 + r] *= z;
		}
		return this;
	}

	/**
	 * Post-multiplies a rotation of angle radians about axis (normalized here; a zero axis leaves
	 * this unchanged).
	 */
	public Matrix4 rotate(float angle, Vector3 axis) {
		float len = axis.getMagnitude();
		if (len == 0) return this;
		float x = axis.x / len, y = axis.y / len, z = axis.z / len;
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle), t = 1 - c;
		Matrix4 r = new Matrix4();
		r.val[M00] = t * x * x + c;     r.val[M01] = t * x * y - s * z; r.val[M02] = t * x * z + s * y;
		r.val[M10] = t * x * y + s * z; r.val[M11] = t * y * y + c;     r.val[M12] = t * y * z - s * x;
		r.val[M20] = t * x * z - s * y; r.val[M21] = t * y * z + s * x; r.val[M22] = t * z * z + c;
		return multiply(r);
	}

	public Matrix4 rotateX(float angle) {
		return multiply(new Matrix4().setToRotationX(angle));
	}

	public Matrix4 rotateY(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Matrix4 r = new Matrix4();
		r.val[M00] = c; r.val[M02] = s;
		r.val[M20] = -s; r.val[M22] = c;
		return multiply(r);
	}

	public Matrix4 rotateZ(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		Matrix4 r = new Matrix4();
		r.val[M00] = c; r.val[M01] = -s;
		r.val[M10] = s; r.val[M11] = c;
		return multiply(r);
	}

	/**
	 * Sets this to a rotation of angle radians about the x axis.
	 */
	public Matrix4 setToRotationX(float angle) {
		float c = (float) Math.cos(angle), s = (float) Math.sin(angle);
		setToIdentity();
		val[M11] = c; val[M12] = -s;
		val[M21] = s; val[M22] = c;
		return this;
	}

	/**
	 * Sets this to an orthographic projection, like glOrtho.
	 */
	public Matrix4 setToOrtho(float left, float right, float bottom, float top, float near, float far) {
		setToIdentity();
		val[M00] = 2 / (right - left);
		val[M11] = 2 / (top - bottom);
		val[M22] = -2 / (far - near);
		val[M03] = -(right + left) / (right - left);
		val[M13] = -(top + bottom) / (top - bottom);
		val[M23] = -(far + near) / (far - near);
		return this;
	}

	/**
	 * Sets this to a perspective projection, like gluPerspective. fovy is the vertical field of
	 * view in degrees and aspect is width over height.
	 */
	public Matrix4 setToPerspective(float fovy, float aspect, float near, float far) {
		float f = (float) (1 / Math.tan(Math.toRadians(fovy) / 2));
		java.util.Arrays.fill(val, 0);
		val[M00] = f / aspect;
		val[M11] = f;
		val[M22] = (far + near) / (near - far);
		val[M32] = -1;
		val[M23] = 2 * far * near / (near - far);
		return this;
	}

	/**
	 * Sets this to a view matrix for an eye at eye looking at target, like gluLookAt.
	 */
	public Matrix4 setToLookAt(Vector3 eye, Vector3 target, Vector3 up) {
		Vector3 f = eye.to(target).getNormalized();
		Vector3 s = f.cross(up).getNormalized();
		Vector3 u = s.cross(f);
		setToIdentity();
		val[M00] = s.x; val[M01] = s.y; val[M02] = s.z;
		val[M10] = u.x; val[M11] = u.y; val[M12] = u.z;
		val[M20] = -f.x; val[M21] = -f.y; val[M22] = -f.z;
		val[M03] = -s.dot(eye);
		val[M13] = -u.dot(eye);
		val[M23] = f.dot(eye);
		return this;
	}

	/**
	 * Returns the inverse as a new matrix.
	 *
	 * @throws IllegalStateException if this matrix is singular
	 */
	public Matrix4 getInverse() {
		float[] m = val;
		float[] inv = new float[16];
		inv[0] = m[5] * m[10] * m[15] - m[5] * m[11] * m[14] - m[9] * m[6] * m[15] + m[9] * m[7] * m[14] + m[13] * m[6] * m[11] - m[13] * m[7] * m[10];
		inv[4] = -m[4] * m[10] * m[15] + m[4] * m[11] * m[14] + m[8] * m[6] * m[15] - m[8] * m[7] * m[14] - m[12] * m[6] * m[11] + m[12] * m[7] * m[10];
		inv[8] = m[4] * m[9] * m[15] - m[4] * m[11] * m[13] - m[8] * m[5] * m[15] + m[8] * m[7] * m[13] + m[12] * m[5] * m[11] - m[12] * m[7] * m[9];
		inv[12] = -m[4] * m[9] * m[14] + m[4] * m[10] * m[13] + m[8] * m[5] * m[14] - m[8] * m[6] * m[13] - m[12] * m[5] * m[10] + m[12] * m[6] * m[9];
		inv[1] = -m[1] * m[10] * m[15] + m[1] * m[11] * m[14] + m[9] * m[2] * m[15] - m[9] * m[3] * m[14] - m[13] * m[2] * m[11] + m[13] * m[3] * m[10];
		inv[5] = m[0] * m[10] * m[15] - m[0] * m[11] * m[14] - m[8] * m[2] * m[15] + m[8] * m[3] * m[14] + m[12] * m[2] * m[11] - m[12] * m[3] * m[10];
		inv[9] = -m[0] * m[9] * m[15] + m[0] * m[11] * m[13] + m[8] * m[1] * m[15] - m[8] * m[3] * m[13] - m[12] * m[1] * m[11] + m[12] * m[3] * m[9];
		inv[13] = m[0] * m[9] * m[14] - m[0] * m[10] * m[13] - m[8] * m[1] * m[14] + m[8] * m[2] * m[13] + m[12] * m[1] * m[10] - m[12] * m[2] * m[9];
		inv[2] = m[1] * m[6] * m[15] - m[1] * m[7] * m[14] - m[5] * m[2] * m[15] + m[5] * m[3] * m[14] + m[13] * m[2] * m[7] - m[13] * m[3] * m[6];
		inv[6] = -m[0] * m[6] * m[15] + m[0] * m[7] * m[14] + m[4] * m[2] * m[15] - m[4] * m[3] * m[14] - m[12] * m[2] * m[7] + m[12] * m[3] * m[6];
		inv[10] = m[0] * m[5] * m[15] - m[0] * m[7] * m[13] - m[4] * m[1] * m[15] + m[4] * m[3] * m[13] + m[12] * m[1] * m[7] - m[12] * m[3] * m[5];
		inv[14] = -m[0] * m[5] * m[14] + m[0] * m[6] * m[13] + m[4] * m[1] * m[14] - m[4] * m[2] * m[13] - m[12] * m[1] * m[6] + m[12] * m[2] * m[5];
		inv[3] = -m[1] * m[6] * m[11] + m[1] * m[7] * m[10] + m[5] * m[2] * m[11] - m[5] * m[3] * m[10] - m[9] * m[2] * m[7] + m[9] * m[3] * m[6];
		inv[7] = m[0] * m[6] * m[11] - m[0] * m[7] * m[10] - m[4] * m[2] * m[11] + m[4] * m[3] * m[10] + m[8] * m[2] * m[7] - m[8] * m[3] * m[6];
		inv[11] = -m[0] * m[5] * m[11] + m[0] * m[7] * m[9] + m[4] * m[1] * m[11] - m[4] * m[3] * m[9] - m[8] * m[1] * m[7] + m[8] * m[3] * m[5];
		inv[15] = m[0] * m[5] * m[10] - m[0] * m[6] * m[9] - m[4] * m[1] * m[10] + m[4] * m[2] * m[9] + m[8] * m[1] * m[6] - m[8] * m[2] * m[5];
		float det = m[0] * inv[0] + m[1] * inv[4] + m[2] * inv[8] + m[3] * inv[12];
		if (det == 0) throw new IllegalStateException("Matrix is not invertible");
		Matrix4 result = new Matrix4();
		for (int i = 0; i < 16; i++) {
			result.val[i] = inv[i] / det;
		}
		return result;
	}

	/**
	 * Transforms the point v in place (w = 1, no perspective divide).
	 */
	public Vector3 transform(Vector3 v) {
		return v.set(val[M00] * v.x + val[M01] * v.y + val[M02] * v.z + val[M03],
				val[M10] * v.x + val[M11] * v.y + val[M12] * v.z + val[M13],
				val[M20] * v.x + val[M21] * v.y + val[M22] * v.z + val[M23]);
	}

	/**
	 * Transforms the point (x, y, z) into a vector owned by this matrix, overwritten by the next
	 * call; clone it to keep it.
	 */
	public Vector3 transform(float x, float y, float z) {
		return transform(tmpVector.set(x, y, z));
	}

	/**
	 * Transforms the direction v in place, ignoring translation.
	 */
	public Vector3 transformDir(Vector3 v) {
		return v.set(val[M00] * v.x + val[M01] * v.y + val[M02] * v.z,
				val[M10] * v.x + val[M11] * v.y + val[M12] * v.z,
				val[M20] * v.x + val[M21] * v.y + val[M22] * v.z);
	}

	/**
	 * Transforms the direction (x, y, z), ignoring translation, into a vector owned by this
	 * matrix.
	 */
	public Vector3 transformDir(float x, float y, float z) {
		return transformDir(tmpVector.set(x, y, z));
	}

	/**
	 * Transforms the point (x, y, z) and divides by the resulting w, into a vector owned by this
	 * matrix.
	 */
	public Vector3 project(float x, float y, float z) {
		float w = val[M30] * x + val[M31] * y + val[M32] * z + val[M33];
		transform(tmpVector.set(x, y, z));
		return tmpVector.multiply(1 / w);
	}

	/**
	 * Writes the first three rows of column (0 to 3) into out.
	 */
	public Vector3 extractColumn(int column, Vector3 out) {
		return out.set(val[column * 4], val[column * 4 + 1], val[column * 4 + 2]);
	}

	/**
	 * Writes into out the world position of a corner of the frustum this (view-)projection
	 * matrix defines. Corners 0 to 3 lie on the near plane, 4 to 7 on the far plane.
	 */
	public Vector3 frustumCorner(int corner, Vector3 out) {
		float[] c = NDC_CORNERS[corner];
		return out.set(getInverse().project(c[0], c[1], c[2]));
	}

	/**
	 * Returns the backing column-major array, for glUniformMatrix4fv with transpose false.
	 */
	public float[] toGLArray() {
		return val;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		for (int r = 0; r < 4; r++) {
			sb.append(r == 0 ? "[" : " ").append(val[r]).append(", ").append(val[4 + r]).append(", ")
					.append(val[8 + r]).append(", ").append(val[12 + r]).append(r == 3 ? "]" : "\n");
		}
		return sb.toString();
	}
}
