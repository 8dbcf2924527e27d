package org.dyn4j.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Shape operations the program uses that the dyn4j jar's (final) Geometry class lacks. Scaling and
 * flipping work in the fixture's local frame about the local origin, as the callers scale and flip
 * the body's mass center the same way, and always return a new shape.
 */
public final class GeometryUtil {
	private GeometryUtil() {}
	
	/** Creates a ring of the given outer radius centred on the origin. */
	public static Ring createRing(double radius) {
		return new Ring(radius);
	}
	
	/** Creates a parabola with its vertex on the origin and its axis along +x. */
	public static Parabola createParabola(double width, double height) {
		return new Parabola(width, height);
	}
	
	/** Creates a parabola with its center (centroid) on the origin and its axis along +x. */
	public static Parabola createParabolaAtOrigin(double width, double height) {
		Parabola p = new Parabola(width, height);
		p.translate(p.getCenter().getNegative());
		return p;
	}
	
	/**
	 * Returns a copy of the shape scaled by sx along the local x axis and sy along the local y axis.
	 * A polygon or segment is scaled exactly. A circle becomes an ellipse unless sx equals sy. An
	 * ellipse, capsule or parabola keeps its kind and scales along its own axes by the length its
	 * axis direction takes under the scaling (exact when the axes are aligned with x and y). A ring,
	 * slice or half ellipse keeps its proportions and scales by the geometric mean of sx and sy, so
	 * its area scales by sx sy like the others.
	 * @throws UnsupportedOperationException for other shapes
	 */
	public static Convex scale(Convex shape, double sx, double sy) {
		Vector2 c = shape.getCenter();
		Vector2 target = new Vector2(c.x * sx, c.y * sy);
		Convex result;
		if (shape instanceof Polygon) {
			Vector2[] v = ((Polygon) shape).getVertices();
			Vector2[] sv = new Vector2[v.length];
			for (int i = 0; i < v.length; i++) {
				sv[i] = new Vector2(v[i].x * sx, v[i].y * sy);
			}
			return new Polygon(sv);
		} else if (shape instanceof Segment) {
			Segment s = (Segment) shape;
			return new Segment(new Vector2(s.getPoint1().x * sx, s.getPoint1().y * sy), new Vector2(s.getPoint2().x * sx, s.getPoint2().y * sy));
		} else if (shape instanceof Ring) {
			result = new Ring(((Ring) shape).getRadius() * Math.sqrt(sx * sy));
		} else if (shape instanceof Circle) {
			double d = 2.0 * ((Circle) shape).getRadius();
			result = sx == sy ? new Circle(d * 0.5 * sx) : new Ellipse(d * sx, d * sy);
		} else if (shape instanceof Ellipse) {
			Ellipse e = (Ellipse) shape;
			double a = e.getRotationAngle();
			result = new Ellipse(e.getWidth() * along(a, sx, sy), e.getHeight() * across(a, sx, sy));
			result.rotate(a);
		} else if (shape instanceof Capsule) {
			Capsule e = (Capsule) shape;
			double a = e.getRotationAngle();
			result = new Capsule(e.getLength() * along(a, sx, sy), 2.0 * e.getCapRadius() * across(a, sx, sy));
			result.rotate(a);
		} else if (shape instanceof Parabola) {
			Parabola p = (Parabola) shape;
			double a = p.getRotation();
			Parabola q = new Parabola(p.getWidth() * along(a, sx, sy), p.getHeight() * across(a, sx, sy));
			q.rotate(a, 0, 0);
			q.translate(p.getVertex().x * sx, p.getVertex().y * sy);
			return q;
		} else if (shape instanceof Slice) {
			result = Geometry.scale((Slice) shape, Math.sqrt(sx * sy));
		} else if (shape instanceof HalfEllipse) {
			result = Geometry.scale((HalfEllipse) shape, Math.sqrt(sx * sy));
		} else {
			throw new UnsupportedOperationException("Cannot scale " + shape.getClass().getSimpleName());
		}
		result.translate(target.difference(result.getCenter()));
		return result;
	}
	
	/** The factor a unit vector at angle a is stretched by under the scaling (sx, sy). */
	private static double along(double a, double sx, double sy) {
		return Math.hypot(sx * Math.cos(a), sy * Math.sin(a));
	}
	
	/** The factor the unit normal of angle a is stretched by under the scaling (sx, sy). */
	private static double across(double a, double sx, double sy) {
		return Math.hypot(sx * Math.sin(a), sy * Math.cos(a));
	}
	
	/**
	 * Returns a mirrored copy of the shape: vertically mirrors y (across the local x axis),
	 * horizontally mirrors x (across the local y axis), both turn it by 180 degrees about the
	 * local origin. Shapes other than polygons and segments are symmetric about an axis of their
	 * own, so their mirror image is the shape turned about its center and moved to the mirrored
	 * center.
	 */
	public static Convex flip(Convex shape, boolean vertically, boolean horizontally) {
		Convex copy = scale(shape, 1, 1);
		if (vertically && horizontally) {
			copy.rotate(Math.PI, 0, 0);
			return copy;
		}
		if (!vertically && !horizontally) {
			return copy;
		}
		if (copy instanceof Polygon) {
			Polygon p = (Polygon) copy;
			return vertically ? Geometry.flipAlongTheXAxis(p, new Vector2()) : Geometry.flipAlongTheYAxis(p, new Vector2());
		}
		Vector2 c = copy.getCenter();
		Vector2 target = vertically ? new Vector2(c.x, -c.y) : new Vector2(-c.x, c.y);
		if (copy instanceof Segment) {
			Segment s = (Segment) copy;
			Vector2 p1 = s.getPoint1(), p2 = s.getPoint2();
			return vertically ? new Segment(new Vector2(p1.x, -p1.y), new Vector2(p2.x, -p2.y)) : new Segment(new Vector2(-p1.x, p1.y), new Vector2(-p2.x, p2.y));
		}
		// the angle of a symmetry axis of the shape
		double a = 0.0;
		if (copy instanceof Ellipse) a = ((Ellipse) copy).getRotationAngle();
		else if (copy instanceof Capsule) a = ((Capsule) copy).getRotationAngle();
		else if (copy instanceof Slice) a = ((Slice) copy).getRotationAngle();
		else if (copy instanceof HalfEllipse) a = ((HalfEllipse) copy).getRotationAngle() + 0.5 * Math.PI;
		else if (copy instanceof Parabola) a = ((Parabola) copy).getRotation();
		// mirroring across x (or y) after mirroring across the own axis is a turn by -2a (or pi - 2a)
		copy.rotateAboutCenter(vertically ? -2.0 * a : Math.PI - 2.0 * a);
		copy.translate(target.difference(copy.getCenter()));
		return copy;
	}
	
	/**
	 * Approximates a shape by a polygon with the given number of points on its curved parts,
	 * placed and turned like the shape. Polygons are returned as they are.
	 * @return the polygon, or null for a shape that cannot be converted (a segment)
	 */
	public static Polygon shapeToPolygon(Shape shape, int count) {
		Polygon p;
		double a = 0.0;
		if (shape instanceof Polygon) {
			return (Polygon) shape;
		} else if (shape instanceof Circle) {
			p = Geometry.createPolygonalCircle(count, ((Circle) shape).getRadius());
		} else if (shape instanceof Ellipse) {
			Ellipse e = (Ellipse) shape;
			p = Geometry.createPolygonalEllipse(count, e.getWidth(), e.getHeight());
			a = e.getRotationAngle();
		} else if (shape instanceof Capsule) {
			Capsule e = (Capsule) shape;
			p = Geometry.createPolygonalCapsule(count, e.getLength(), 2.0 * e.getCapRadius());
			a = e.getRotationAngle();
		} else if (shape instanceof Slice) {
			Slice e = (Slice) shape;
			p = Geometry.createPolygonalSlice(count, e.getSliceRadius(), e.getTheta());
			a = e.getRotationAngle();
		} else if (shape instanceof HalfEllipse) {
			HalfEllipse e = (HalfEllipse) shape;
			p = Geometry.createPolygonalHalfEllipse(count, e.getWidth(), e.getHeight());
			a = e.getRotationAngle();
		} else if (shape instanceof Parabola) {
			Parabola e = (Parabola) shape;
			Vector2[] v = new Vector2[count + 1];
			double f = e.getFocalDistance(), h = e.getHalfHeight();
			for (int i = 0; i <= count; i++) {
				double y = h - 2.0 * h * i / count;
				v[i] = new Vector2(y * y / (4.0 * f), y);
			}
			p = new Polygon(v);
			p.translate(p.getCenter().getNegative());
			a = e.getRotation();
		} else {
			return null;
		}
		p.rotate(a);
		p.translate(shape.getCenter());
		return p;
	}
	
	/** Returns the smallest axis-aligned box holding the points. */
	public static AABB boundingBox(Vector2[] points) {
		AABB box = new AABB(points[0], points[0]);
		for (Vector2 p : points) {
			box.union(new AABB(p, p));
		}
		return box;
	}
	
	/**
	 * Returns the ellipse fitted to the points: its axes are the principal axes of the points'
	 * spread and its half widths the points' half extents along them.
	 */
	public static Ellipse boundingEllipse(Vector2[] points) {
		Vector2 m = new Vector2();
		for (Vector2 p : points) m.add(p);
		m.multiply(1.0 / points.length);
		double sxx = 0, syy = 0, sxy = 0;
		for (Vector2 p : points) {
			double dx = p.x - m.x, dy = p.y - m.y;
			sxx += dx * dx;
			syy += dy * dy;
			sxy += dx * dy;
		}
		double a = 0.5 * Math.atan2(2.0 * sxy, sxx - syy);
		Vector2[] local = new Vector2[points.length];
		for (int i = 0; i < points.length; i++) {
			local[i] = m.to(points[i]).inverseRotate(a);
		}
		AABB box = boundingBox(local);
		Ellipse e = new Ellipse(box.getWidth(), box.getHeight());
		e.rotate(a);
		e.translate(m.sum(new Vector2(0.5 * (box.getMinX() + box.getMaxX()), 0.5 * (box.getMinY() + box.getMaxY())).rotate(a)));
		return e;
	}
	
	/**
	 * Creates a chain of links along a Catmull-Rom spline through the points, with
	 * {@link #SPLINE_STEPS} links per span.
	 */
	public static List<Link> createSplineLinks(Vector2[] points) {
		List<Vector2> s = new ArrayList<Vector2>();
		int n = points.length;
		for (int i = 0; i < n - 1; i++) {
			Vector2 p0 = points[Math.max(i - 1, 0)], p1 = points[i], p2 = points[i + 1], p3 = points[Math.min(i + 2, n - 1)];
			for (int k = 0; k < SPLINE_STEPS; k++) {
				double t = (double) k / SPLINE_STEPS, t2 = t * t, t3 = t2 * t;
				s.add(new Vector2(
					0.5 * (2 * p1.x + (p2.x - p0.x) * t + (2 * p0.x - 5 * p1.x + 4 * p2.x - p3.x) * t2 + (3 * p1.x - p0.x - 3 * p2.x + p3.x) * t3),
					0.5 * (2 * p1.y + (p2.y - p0.y) * t + (2 * p0.y - 5 * p1.y + 4 * p2.y - p3.y) * t2 + (3 * p1.y - p0.y - 3 * p2.y + p3.y) * t3)));
			}
		}
		s.add(points[n - 1].copy());
		return Geometry.createLinks(s, false);
	}
	
	/** Links per span between two given points in {@link #createSplineLinks(Vector2[])} */
	public static final int SPLINE_STEPS = 4;
	
	/** Returns the mass value of the Mass whatever its type (dyn4j's getMass is 0 for fixed types). */
	public static double getAssignedMass(Mass mass) {
		return normal(mass).getMass();
	}
	
	/** Returns the inertia of the Mass whatever its type (dyn4j's getInertia is 0 for fixed types). */
	public static double getAssignedInertia(Mass mass) {
		return normal(mass).getInertia();
	}
	
	private static Mass normal(Mass mass) {
		Mass m = new Mass(mass);
		m.setType(MassType.NORMAL);
		return m;
	}
}
