package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

/**
 * Axis-aligned rectangle kept as min and max corners.
 */
public class Bounds2D {

	public Vector2 min;
	public Vector2 max;
	public static final double LARGE = Double.MAX_VALUE;

	// Create empty bounds
	// Can be updated later to fit shape / curve / point set etc.
	public Bounds2D() {
		// Inverted start lets the first update() set both corners to that point; getWidth() here
		// overflows to negative infinity.
		this.min = new Vector2(LARGE, LARGE);
		this.max = new Vector2(-LARGE, -LARGE);
	}

	public Bounds2D(double x1, double y1, double x2, double y2) {
		this.min = new Vector2(LARGE, LARGE);
		this.max = new Vector2(-LARGE, -LARGE);
		set(x1, y1, x2, y2);
	}

	public Bounds2D(Vector2 a, Vector2 b) {
		this.min = new Vector2(LARGE, LARGE);
		this.max = new Vector2(-LARGE, -LARGE);
		set(a.x, a.y, b.x, b.y);
	}

	public void reset() {
		this.min.set(LARGE, LARGE);
		this.max.set(-LARGE, -LARGE);

	}

	/**
	 * Separate ifs, not else-if, so one point can move both min and max.
	 */
	public void update(double x, double y) {
		if (x > this.max.x)
			this.max.x = x;
		if (x < this.min.x)
			this.min.x = x;

		if (y > this.max.y)
			this.max.y = y;
		if (y < this.min.y)
			this.min.y = y;
	}

	public void update(Vector2 p) {
		this.update(p.x, p.y);
	}

	/**
	 * Corners may come in any order.
	 */
	public void set(double x1, double y1, double x2, double y2) {
		// Setup bounds of the new rectangle
		// from a pair of arbitrary points
		min.x = Math.min(x1, x2);
		min.y = Math.min(y1, y2);
		max.x = Math.max(x1, x2);
		max.y = Math.max(y1, y2);
	}

	// Get radius of rectangle
	public double getRadius() {
		// Half the diagonal. Example: a 3 by 4 box gives 2.5.
		return 0.5 * Math.sqrt(Math.pow(max.x - min.x, 2)
				+ Math.pow(max.y - min.y, 2));
	}

	// Get center of rectangle
	public Vector2 getCenter() {
		return new Vector2((min.x + max.x) / 2, (min.y + max.y) / 2);
	}

	// Return width of bounds rectangle
	public double getWidth() {
		return max.x - min.x;
	}

	// return height of bounds rectangle
	public double getHeight() {
		return max.y - min.y;
	}

	// Check if bounds rectangle is valid
	public boolean isValid() {
		// Strict, so a single point or a zero-width box is not valid.
		if (min.x < max.x && min.y < max.y)
			return true;
		else
			return false;
	}

	// Check if these bounds completely contain the given bounds
	public boolean contains(Bounds2D pb) {
		if (min.x <= pb.min.x && max.x >= pb.max.x && min.y <= pb.min.y
				&& max.y >= pb.max.y)
			return true;
		else
			return false;
	}

	// Check if input bounds intersects with object bounds
	public boolean intersects(Bounds2D pb) {
		// Boxes sharing only an edge do not intersect, while contains() counts edges as inside.
		if (max.x <= pb.min.x || pb.max.x <= min.x || max.y <= pb.min.y
				|| pb.max.y <= min.y)
			return false;
		else
			return true;
	}

	// Check if a point lies in between bounds
	public boolean contains(Vector2 p) {
		return contains(p.x, p.y);
	}

	// Check if point lie between bounds
	public boolean contains(double x, double y) {
		if (min.x <= x && max.x >= x && min.y <= y && max.y >= y)
			return true;
		else
			return false;
	}

	// Return bounds in String format
	@Override
	public String toString() {
		return "minimum: (" + min.x + ", " + min.y + ") maximum: (" + max.x
				+ ", " + max.y + ")";
	}

	/**
	 * Merging empty bounds changes nothing.
	 */
	public void Merge(Bounds2D pb) {
		min.x = Math.min(min.x, pb.min.x);
		min.y = Math.min(min.y, pb.min.y);
		max.x = Math.max(max.x, pb.max.x);
		max.y = Math.max(max.y, pb.max.y);
	}

	// Move the bounds to given displacement
	public void move(double x, double y) {
		min.add(x, y);
		max.add(x, y);
	}
}
