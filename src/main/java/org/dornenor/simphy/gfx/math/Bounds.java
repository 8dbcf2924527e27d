package org.dornenor.simphy.gfx.math;

/**
 * Axis-aligned box in 3D kept as min and max corners; it starts empty and grows with update().
 */
public class Bounds {

	public Vector3 min;
	public Vector3 max;
	public static final float LARGE = Float.MAX_VALUE;

	public Bounds() {
		// Inverted start lets the first update() set both corners to that point.
		this.min = new Vector3(LARGE, LARGE, LARGE);
		this.max = new Vector3(-LARGE, -LARGE, -LARGE);
	}

	/**
	 * Separate ifs, not else-if, so one point can move both min and max.
	 */
	public void update(float x, float y, float z) {
		if (x > this.max.x)
			this.max.x = x;
		if (x < this.min.x)
			this.min.x = x;

		if (y > this.max.y)
			this.max.y = y;
		if (y < this.min.y)
			this.min.y = y;

		if (z > this.max.z)
			this.max.z = z;
		if (z < this.min.z)
			this.min.z = z;
	}

	public void update(Vector3 p) {
		this.update(p.x, p.y, p.z);
	}

	/**
	 * Grows these bounds to cover pb as well. Merging empty bounds changes nothing.
	 */
	public void Merge(Bounds pb) {
		min.x = Math.min(min.x, pb.min.x);
		min.y = Math.min(min.y, pb.min.y);
		min.z = Math.min(min.z, pb.min.z);
		max.x = Math.max(max.x, pb.max.x);
		max.y = Math.max(max.y, pb.max.y);
		max.z = Math.max(max.z, pb.max.z);
	}

	@Override
	public String toString() {
		return "minimum: " + min + " maximum: " + max;
	}
}
