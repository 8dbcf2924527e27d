package org.dyn4j.geometry;

/**
 * The convex region inside a parabola, cut off by the line through its two end points.
 * <p>
 * In the shape's own frame the vertex is at the origin and the axis points along +x; the curve is
 * x = y<sup>2</sup> / (4f) for |y| &lt;= halfHeight, closed by the segment at x = width, so
 * width = halfHeight<sup>2</sup> / (4f). The center is the centroid, 3/5 of the width from the
 * vertex along the axis.
 */
public class Parabola extends AbstractShape implements Convex {
	/** Number of points sampled on the curve for {@link #getRadius(Vector2)} */
	private static final int SAMPLES = 32;
	
	/** The width along the axis, from the vertex to the closing segment */
	final double width;
	
	/** Half the height across the axis */
	final double halfHeight;
	
	/** The focal distance */
	final double focalDistance;
	
	/** The vertex in local coordinates */
	final Vector2 vertex;
	
	/** The unit axis direction, from the vertex into the region */
	final Vector2 axis;
	
	/**
	 * Creates a parabola with its vertex at the origin and its axis along +x.
	 * @param width the width along the axis
	 * @param height the full height across the axis
	 * @throws IllegalArgumentException if width or height is not positive
	 */
	public Parabola(double width, double height) {
		super(new Vector2(0.6 * width, 0.0), Math.hypot(width, 0.5 * height));
		if (width <= 0.0 || height <= 0.0) {
			throw new IllegalArgumentException("The width and height of a parabola must be positive.");
		}
		this.width = width;
		this.halfHeight = 0.5 * height;
		this.focalDistance = this.halfHeight * this.halfHeight / (4.0 * width);
		this.vertex = new Vector2();
		this.axis = new Vector2(1.0, 0.0);
		this.radius = this.getRadius(this.center);
	}
	
	/** Converts a point in the parabola frame (along the axis, across it) to local coordinates. */
	private Vector2 toLocal(double u, double v) {
		return new Vector2(this.vertex.x + this.axis.x * u - this.axis.y * v, this.vertex.y + this.axis.y * u + this.axis.x * v);
	}
	
	/** Returns the point farthest along the given local direction. */
	private Vector2 getFarthestPoint(Vector2 direction) {
		double du = direction.dot(this.axis);
		double dv = direction.cross(this.axis) * -1.0;
		double v;
		if (du > 0.0) {
			// a corner of the closing segment
			v = dv >= 0.0 ? this.halfHeight : -this.halfHeight;
		} else if (du == 0.0) {
			v = dv >= 0.0 ? this.halfHeight : -this.halfHeight;
		} else {
			// the curve point where the tangent is normal to the direction
			v = Interval.clamp(-2.0 * this.focalDistance * dv / du, -this.halfHeight, this.halfHeight);
		}
		return this.toLocal(v * v / (4.0 * this.focalDistance), v);
	}
	
	@Override
	public Vector2 getFarthestPoint(Vector2 direction, Transform transform) {
		Vector2 local = transform.getInverseTransformedR(direction);
		return transform.getTransformed(this.getFarthestPoint(local));
	}
	
	/**
	 * Returns the closing segment when the direction points across it, else the farthest point.
	 */
	@Override
	public Feature getFarthestFeature(Vector2 direction, Transform transform) {
		Vector2 local = transform.getInverseTransformedR(direction);
		double du = local.dot(this.axis);
		if (du > 0.0 && Math.abs(local.cross(this.axis)) < du) {
			return Segment.getFarthestFeature(this.toLocal(this.width, -this.halfHeight), this.toLocal(this.width, this.halfHeight), direction, transform);
		}
		return new PointFeature(transform.getTransformed(this.getFarthestPoint(local)));
	}
	
	/** Not supported: the parabola is curved, so only GJK-based detection applies. */
	@Override
	public Vector2[] getAxes(Vector2[] foci, Transform transform) {
		throw new UnsupportedOperationException("SAT does not support parabolas.");
	}
	
	/** Not supported, see {@link #getAxes(Vector2[], Transform)}. */
	@Override
	public Vector2[] getFoci(Transform transform) {
		throw new UnsupportedOperationException("SAT does not support parabolas.");
	}
	
	@Override
	public Interval project(Vector2 vector, Transform transform) {
		double max = this.getFarthestPoint(vector, transform).dot(vector);
		double min = this.getFarthestPoint(vector.getNegative(), transform).dot(vector);
		return new Interval(min, max);
	}
	
	@Override
	public AABB createAABB(Transform transform) {
		Interval x = this.project(new Vector2(1.0, 0.0), transform);
		Interval y = this.project(new Vector2(0.0, 1.0), transform);
		return new AABB(x.getMin(), y.getMin(), x.getMax(), y.getMax());
	}
	
	/**
	 * Area 4/3 halfHeight width; the inertia about the centroid is
	 * m (12/175 width<sup>2</sup> + 1/5 halfHeight<sup>2</sup>).
	 */
	@Override
	public Mass createMass(double density) {
		double m = density * 4.0 / 3.0 * this.halfHeight * this.width;
		double inertia = m * (12.0 / 175.0 * this.width * this.width + 0.2 * this.halfHeight * this.halfHeight);
		return new Mass(this.center.copy(), m, inertia);
	}
	
	@Override
	public double getRadius(Vector2 center) {
		double r2 = 0.0;
		for (int i = 0; i <= SAMPLES; i++) {
			double v = this.halfHeight * (2.0 * i / SAMPLES - 1.0);
			r2 = Math.max(r2, center.distanceSquared(this.toLocal(v * v / (4.0 * this.focalDistance), v)));
		}
		return Math.sqrt(r2);
	}
	
	@Override
	public boolean contains(Vector2 point, Transform transform) {
		Vector2 p = this.vertex.to(transform.getInverseTransformed(point));
		double u = p.dot(this.axis);
		double v = -p.cross(this.axis);
		return u <= this.width && v * v <= 4.0 * this.focalDistance * u;
	}
	
	@Override
	public void rotate(Rotation rotation, double x, double y) {
		super.rotate(rotation, x, y);
		this.vertex.rotate(rotation, x, y);
		this.axis.rotate(rotation);
	}
	
	@Override
	public void translate(double x, double y) {
		super.translate(x, y);
		this.vertex.add(x, y);
	}
	
	/** Returns the vertex in local coordinates. */
	public Vector2 getVertex() {
		return this.vertex;
	}
	
	/** Returns the angle of the axis in radians. */
	public double getRotation() {
		return this.axis.getDirection();
	}
	
	public double getWidth() {
		return this.width;
	}
	
	public double getHeight() {
		return 2.0 * this.halfHeight;
	}
	
	public double getHalfHeight() {
		return this.halfHeight;
	}
	
	public double getFocalDistance() {
		return this.focalDistance;
	}
	
	@Override
	public String toString() {
		return "Parabola[" + super.toString() + "|Width=" + this.width + "|Height=" + this.getHeight() + "]";
	}
}
