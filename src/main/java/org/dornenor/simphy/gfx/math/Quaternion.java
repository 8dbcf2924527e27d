package org.dornenor.simphy.gfx.math;

/**
 * A rotation quaternion (x, y, z, w); the default is the identity rotation.
 */
public class Quaternion {
	public float x;
	public float y;
	public float z;
	public float w = 1;

	public Quaternion() {
	}

	public Quaternion set(Quaternion q) {
		this.x = q.x;
		this.y = q.y;
		this.z = q.z;
		this.w = q.w;
		return this;
	}

	/**
	 * Copies this quaternion into out, or into a new one if out is null, and returns it.
	 */
	public Quaternion clone(Quaternion out) {
		return (out == null ? new Quaternion() : out).set(this);
	}

	/**
	 * Sets this to the shortest rotation that turns the unit vector from onto the unit vector to.
	 */
	public Quaternion setFromUnitVectors(Vector3 from, Vector3 to) {
		float r = from.dot(to) + 1;
		if (r < 1e-6f) {
			// Opposite vectors: turn half a circle about any axis perpendicular to from.
			r = 0;
			if (Math.abs(from.x) > Math.abs(from.z)) {
				this.x = -from.y;
				this.y = from.x;
				this.z = 0;
			} else {
				this.x = 0;
				this.y = -from.z;
				this.z = from.y;
			}
		} else {
			this.x = from.y * to.z - from.z * to.y;
			this.y = from.z * to.x - from.x * to.z;
			this.z = from.x * to.y - from.y * to.x;
		}
		this.w = r;
		return normalize();
	}

	private Quaternion normalize() {
		float l = (float) Math.sqrt(x * x + y * y + z * z + w * w);
		this.x /= l;
		this.y /= l;
		this.z /= l;
		this.w /= l;
		return this;
	}

	/**
	 * Inverts this unit quaternion (its conjugate), giving the opposite rotation.
	 */
	public Quaternion invert() {
		this.x = -this.x;
		this.y = -this.y;
		this.z = -this.z;
		return this;
	}

	public float dot(Quaternion q) {
		return this.x * q.x + this.y * q.y + this.z * q.z + this.w * q.w;
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ", " + this.z + ", " + this.w + ")";
	}
}
