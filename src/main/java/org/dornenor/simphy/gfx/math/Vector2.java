package org.dornenor.simphy.gfx.math;

import java.io.Serializable;

/**
 * A 2D vector of floats. Methods named as verbs (subtract, multiply, normalize) change this vector;
 * to returns a new one.
 */
public class Vector2 implements Serializable {
	private static final long serialVersionUID = 3571403465349471628L;

	public float x;
	public float y;

	public Vector2() {
	}

	public Vector2(float x, float y) {
		this.x = x;
		this.y = y;
	}

	/**
	 * Copies this vector into out, or into a new vector if out is null, and returns it.
	 */
	public Vector2 clone(Vector2 out) {
		return (out == null ? new Vector2() : out).set(this);
	}

	public Vector2 set(Vector2 v) {
		this.x = v.x;
		this.y = v.y;
		return this;
	}

	public Vector2 set(float x, float y) {
		this.x = x;
		this.y = y;
		return this;
	}

	public Vector2 subtract(Vector2 v) {
		this.x -= v.x;
		this.y -= v.y;
		return this;
	}

	public Vector2 multiply(float scalar) {
		this.x *= scalar;
		this.y *= scalar;
		return this;
	}

	/**
	 * Returns the vector from this point to v, as a new vector.
	 */
	public Vector2 to(Vector2 v) {
		return new Vector2(v.x - this.x, v.y - this.y);
	}

	public float getMagnitude() {
		return (float) Math.sqrt(this.x * this.x + this.y * this.y);
	}

	/**
	 * Returns the angle from the positive x axis in radians, in the range -pi to pi.
	 */
	public float getDirection() {
		return (float) Math.atan2(this.y, this.x);
	}

	public float distance(Vector2 v) {
		float dx = this.x - v.x;
		float dy = this.y - v.y;
		return (float) Math.sqrt(dx * dx + dy * dy);
	}

	/**
	 * Makes this vector unit length and returns its former length. A zero vector stays zero.
	 */
	public float normalize() {
		float magnitude = getMagnitude();
		if (magnitude == 0) return 0;
		this.x /= magnitude;
		this.y /= magnitude;
		return magnitude;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == this) return true;
		if (!(obj instanceof Vector2)) return false;
		Vector2 v = (Vector2) obj;
		return this.x == v.x && this.y == v.y;
	}

	@Override
	public int hashCode() {
		// adding 0.0f turns -0.0f into 0.0f so that values equal under == hash alike
		return 31 * Float.floatToIntBits(this.x + 0.0f) + Float.floatToIntBits(this.y + 0.0f);
	}

	@Override
	public String toString() {
		return "(" + this.x + ", " + this.y + ")";
	}
}
