package org.dyn4j.geometry;

/**
 * A wheel-like ring. It collides and weighs like the circle of the same radius; only the program's
 * renderer draws it differently (a rim with spokes).
 */
public class Ring extends Circle {
	/**
	 * @param radius the outer radius
	 * @throws IllegalArgumentException if radius is not positive
	 */
	public Ring(double radius) {
		super(radius);
	}
	
	@Override
	public String toString() {
		return "Ring[" + super.toString() + "]";
	}
}
