package org.dornenor.simphy.gfx.math;

/**
 * Spherical coordinates: radius, polar angle phi measured from +y, and azimuth theta around y
 * measured from +z toward +x.
 */
public class Spherical {
	/** The closest phi may come to either pole in makeSafe. */
	private static final float EPS = 1e-6f;

	public float radius = 1;
	public float phi;
	public float theta;

	public Spherical() {
	}

	public Spherical set(float radius, float phi, float theta) {
		this.radius = radius;
		this.phi = phi;
		this.theta = theta;
		return this;
	}

	/**
	 * Keeps phi just off the poles, where theta would be undefined.
	 */
	public Spherical makeSafe() {
		this.phi = Math.max(EPS, Math.min((float) Math.PI - EPS, this.phi));
		return this;
	}

	public Spherical setFromVector3(Vector3 v) {
		this.radius = v.getMagnitude();
		if (this.radius == 0) {
			this.theta = 0;
			this.phi = 0;
		} else {
			this.theta = (float) Math.atan2(v.x, v.z);
			this.phi = (float) Math.acos(Math.max(-1, Math.min(1, v.y / this.radius)));
		}
		return this;
	}
}
