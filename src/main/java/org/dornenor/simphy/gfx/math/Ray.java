/*
 * Models a 3D ray as an origin and a direction that are copied into two vectors the ray owns,
 * instead of keeping the caller's references. Only the two-vector constructor normalizes the
 * direction. The set methods and mul keep whatever length the direction has, and getEndPoint
 * measures distance in units of that length.
 */
package org.dornenor.simphy.gfx.math;

import java.io.Serializable;

/**
 * Represents a ray with an origin and a direction
 */
public class Ray implements Serializable{
	private static final long serialVersionUID = -620692054835390878L;
	public final Vector3 origin = new Vector3();
	public final Vector3 direction = new Vector3();

	public Ray () {
	}

	public Ray (Vector3 origin, Vector3 direction) {
		this.origin.set(origin);
		this.direction.set(direction).normalize();
	}

	public Ray cpy () {
		return new Ray(origin, direction);
	}

	public Vector3 getEndPoint (Vector3 out, float dist) {
		return out.set(direction).multiply(dist).add(origin);
	}

	/**
	 * Static, so every Ray's mul writes to this one vector, and concurrent calls on different rays
	 * interfere.
	 */
	static Vector3 scratch = new Vector3();
	/** Multiplies the ray with the given matrix. Use this to transform a ray into another coordinate system.
	 * 
	 * @param matrix The matrix
	 * @return This ray for chaining */
	public Ray mul (Matrix4 matrix) {
		// The tip origin+direction is transformed as a point together with the origin, and their
		// difference becomes the new direction, so translation cancels out while rotation and
		// scale still apply. The result is not renormalized.
		scratch.set(origin).add(direction);
		matrix.transform(scratch);
		matrix.transform(origin);
		direction.set(scratch.subtract(origin));
		return this;
	}

	public String toString () {
		return "ray [" + origin + ":" + direction + "]";
	}

	public Ray set (Vector3 origin, Vector3 direction) {
		this.origin.set(origin);
		this.direction.set(direction);
		return this;
	}

	public Ray set (float originX, float originY, float originZ, float directionX, float directionY, float directionZ) {
		this.origin.set(originX, originY, originZ);
		this.direction.set(directionX, directionY, directionZ);
		return this;
	}

	public Ray set (Ray ray) {
		this.origin.set(ray.origin);
		this.direction.set(ray.direction);
		return this;
	}

	@Override
	public boolean equals (Object obj) {
		if (obj == this) return true;
		if (obj == null || obj.getClass() != getClass()) return false;
		Ray r = (Ray)obj;
		if(!direction.equals(r.direction) || !origin.equals(r.origin))
			return false;
		return true;
	}

	@Override
	public int hashCode () {
		final int prime = 73;
		int result = 1;
		result = prime * result + direction.hashCode();
		result = prime * result + origin.hashCode();
		return result;
	}
}
