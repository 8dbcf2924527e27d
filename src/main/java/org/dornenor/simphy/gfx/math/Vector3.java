package org.dornenor.simphy.gfx.math;

import java.io.Serializable;

/**
 * A 3D vector of floats. Methods named as verbs (add, subtract, multiply, negate, normalize)
 * change this vector; sum, difference, to, product, cross and getNormalized return a new one.
 */
public class Vector3 implements Serializable {
	private static final long serialVersionUID = -4282237311764392347L;

	/** Lengths at or below this count as zero. */
	private static final float EPSILON = 1e-6f;

	public float x;
	public float y;
	public float z;

	public Vector3() {
	}

	public Vector3(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public Vector3(Vector3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
	}

	/**
	 * Copies this vector into out, or into a new vector if out is null, and returns it.
	 */
	public Vector3 clone(Vector3 out) {
		return (out == null ? new Vector3() : out).set(this);
	}

	public Vector3 set(Vector3 v) {
		this.x = v.x;
		this.y = v.y;
		this.z = v.z;
		return this;
	}

	public Vector3 set(float x, float y, float z) {
		this.x = x;
		this.y = y;
		this.z = z;
		return this;
	}

	public Vector3 add(Vector3 v) {
		this.x += v.x;
		this.y += v.y;
		this.z += v.z;
		return this;
	}

	/**
	 * Adds v times s to this vector.
	 */
	public Vector3 addScaledVector(Vector3 v, float s) {
		this.x += v.x * s;
		this.y += v.y * s;
		this.z += v.z * s;
		return this;
	}

	public Vector3 sum(Vector3 v) {
		return new Vector3(this.x + v.x, this.y + v.y, this.z + v.z);
	}

	public Vector3 sum(float x, float y, float z) {
		return new Vector3(this.x + x, this.y + y, this.z + z);
	}

	public Vector3 subtract(Vector3 v) {
		this.x -= v.x;
		this.y -= v.y;
		this.z -= v.z;
		return this;
	}

	/**
	 * Returns this minus v as a new vector.
	 */
	public Vector3 difference(Vector3 v) {
		return new Vector3(this.x - v.x, this.y - v.y, this.z - v.z);
	}

	/**
	 * Returns the vector from this point to v (v minus this) as a new vector.
	 */
	public Vector3 to(Vector3 v) {
		return new Vector3(v.x - this.x, v.y - this.y, v.z - this.z);
	}

	public Vector3 multiply(float scalar) {
		this.x *= scalar;
		this.y *= scalar;
		this.z *= scalar;
		return this;
	}

	public Vector3 product(float scalar) {
		return new Vector3(this.x * scalar, this.y * scalar, this.z * scalar);
	}

	public float dot(Vector3 v) {
		return this.x * v.x + this.y * v.y + this.z * v.z;
	}

	/**
	 * Returns this cross v as a new vector; this vector is unchanged.
	 */
	public Vector3 cross(Vector3 v) {
		return new Vector3(this.y * v.z - this.z * v.y,
				this.z * v.x - this.x * v.z,
				this.x * v.y - this.y * v.x);
	}

	public Vector3 negate() {
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
		return this;
	}

	public float getMagnitude() {
		return (float) Math.sqrt(this.x * this.x + this.y * this.y + this.z * this.z);
	}

	public float distance(Vector3 v) {
		return (float) Math.sqrt(distanceSquared(v));
	}

	public float distanceSquared(Vector3 v) {
		float dx = this.x - v.x;
		float dy = this.y - v.y;
		float dz = this.z - v.z;
		return dx * dx + dy * dy + dz * dz;
	}

	public boolean isZero() {
		return Math.abs(this.x) <= EPSILON && Math.abs(this.y) <= EPSILON && Math.abs(this.z) <= EPSILON;
	}

	/**
	 * Makes this vector unit length and returns its former length. A zero vector stays zero.
	 */
	public float normalize() {
		float magnitude = getMagnitude();
		if (magnitude <= EPSILON) return 0;
		this.x /= magnitude;
		this.y /= magnitude;
		this.z /= magnitude;
		return magnitude;
	}

	/**
	 * Returns a unit-length copy; a zero vector gives a zero copy.
	 */
	public Vector3 getNormalized() {
		Vector3 v = new Vector3(this);
		v.normalize();
		return v;
	}

	/**
	 * Rotates this vector by the unit quaternion q (q * v * q^-1).
	 */
	public Vector3 applyQuaternion(Quaternion q) {
		float ix = q.w * x + q.y * z - q.z * y;
		float iy = q.w * y + q.z * x - q.x * z;
		float iz = q.w * z + q.x * y - q.y * x;
		float iw = -q.x * x - q.y * y - q.z * z;
		this.x = ix * q.w - iw * q.x - iy * q.z + iz * q.y;
		this.y = iy * q.w - iw * q.y - iz * q.x + ix * q.z;
		this.z = iz * q.w - iw * q.z - ix * q.y + iy * q.x;
		return this;
	}

	/**
	 * Sets this vector from spherical coordinates: phi is the polar angle from +y and theta the
	 * azimuth around y, measured from +z toward +x.
	 */
	public Vector3 setFromSpherical(float radius, float phi, float theta) {
		float sinPhiRadius = (float) Math.sin(phi) * radius;
		this.x = sinPhiRadius * (float) Math.sin(theta);
		this.y = (float) Math.cos(phi) * radius;
		this.z = sinPhiRadius * (float) Math.cos(theta);
		return this;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Vector3)) return false;
		Vector3 v = (Vector3) obj;
		return this.x == v.x && this.y == v.y && this.z == v.z;
	}

	@Override
	public int hashCode() {
		int result = Float.floatToIntBits(this.x + 0.0f);
		result = 31 * result + Float.floatToIntBits(this.y + 0.0f);
		return 31 * result + Float.floatToIntBits(this.z + 0.0f);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.z + ")";
	}
}
