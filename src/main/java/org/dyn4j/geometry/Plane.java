package org.dyn4j.geometry;

/**
 * A straight boundary line given by two of its points. Its vertex is the point of the line nearest
 * the local origin, the foot of the perpendicular that fixes the line's offset along its normal.
 */
public class Plane extends Segment {
	public Plane(Vector2 point1, Vector2 point2) {
		super(point1, point2);
	}
	
	/** Returns the point of the line nearest the local origin. */
	public Vector2 getVertex() {
		return Segment.getPointOnLineClosestToPoint(new Vector2(), this.vertices[0], this.vertices[1]);
	}
}
