/*
 * Checks GeometryUtil's parabola shape, scaling and flipping, bounding ellipse, mass helpers and
 * curve smoothing, mostly against hand-worked values. Parabola arguments are the width along the
 * axis, then the height across the end. createParabolaAtOrigin puts the centroid at the origin,
 * while createParabola puts the vertex there, as the assertions bear out.
 */
package org.dyn4j.geometry;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.junit.jupiter.api.Test;

class GeometryUtilTest {
	@Test
	void parabolaMassMatchesItsPolygonAndItsOutline() {
		Parabola p = GeometryUtil.createParabolaAtOrigin(2.0, 3.0);
		// A 400-vertex polygon outline approximates the parabola, so its mass, inertia and centre
		// at density 1 must match the exact values to 1e-3.
		Polygon poly = GeometryUtil.shapeToPolygon(p, 400);
		Mass exact = p.createMass(1.0);
		Mass approx = poly.createMass(1.0);
		assertEquals(approx.getMass(), exact.getMass(), 1e-3);
		assertEquals(approx.getInertia(), exact.getInertia(), 1e-3);
		assertEquals(0.0, exact.getCenter().distance(approx.getCenter()), 1e-3);
		// vertex at -3/5 of the width, end points at x = 2/5 width, y = +-1.5
		Transform t = new Transform();
		assertTrue(p.contains(new Vector2(0.7, 1.4), t));
		// With the vertex at x = -1.2 and the ends at (0.8, ±1.5), the edge obeys y² = 1.125·(x +
		// 1.2). At x = -1.1 that gives |y| ≈ 0.335, so y = 0.4 is outside and y = 0.3 is inside.
		assertFalse(p.contains(new Vector2(-1.1, 0.4), t));
		assertTrue(p.contains(new Vector2(-1.1, 0.3), t));
		// x = 0.81 lies just past the flat side at x = 0.8.
		assertFalse(p.contains(new Vector2(0.81, 0.0), t));
		AABB box = p.createAABB(t);
		assertEquals(-1.2, box.getMinX(), 1e-9);
		assertEquals(0.8, box.getMaxX(), 1e-9);
		assertEquals(3.0, box.getHeight(), 1e-9);
	}

	@Test
	void parabolaTurnsAndMovesWithItsBody() {
		Parabola p = GeometryUtil.createParabola(1.0, 2.0);
		// Rotating about (0, 0), where createParabola puts the vertex, turns the axis to +y. The
		// translation then carries the vertex to (1, 1) and the flat side to y = 2, which is the
		// farthest point upward.
		p.rotate(Math.PI / 2, 0, 0);
		p.translate(1, 1);
		assertEquals(Math.PI / 2, p.getRotation(), 1e-9);
		assertEquals(0.0, p.getVertex().distance(new Vector2(1, 1)), 1e-9);
		assertTrue(p.contains(new Vector2(1, 1.9)));
		assertEquals(new Vector2(1, 2).y, p.getFarthestPoint(new Vector2(0, 1), new Transform()).y, 1e-9);
	}

	@Test
	void parabolaBodyRestsOnItsFlatSide() {
		World world = new World();
		Body ground = new Body();
		ground.addFixture(Geometry.createRectangle(20, 1));
		ground.setMass(MassType.INFINITE);
		world.addBody(ground);
		Parabola p = GeometryUtil.createParabolaAtOrigin(1, 2);
		// rotate(-π/2) turns the shape about its centroid at the origin, so the vertex points up
		// and the flat side faces the ground.
		p.rotate(-Math.PI / 2);
		Body body = new Body();
		body.addFixture(p);
		body.setMass(MassType.NORMAL);
		body.translate(0, 3);
		world.addBody(body);
		for (int i = 0; i < 300; i++) world.step(1);
		// the centroid is 2/5 of the width above the flat side
		assertEquals(0.5 + 0.4, body.getWorldCenter().y, 0.01);
		assertEquals(0.0, body.getTransform().getRotationAngle(), 1e-3);
	}

	@Test
	void scalingAndFlippingWorkAboutTheLocalOrigin() {
		Polygon tri = new Polygon(new Vector2(1, 0), new Vector2(3, 0), new Vector2(2, 1));
		// Scaling multiplies each local coordinate: (3, 0) becomes (6, 0), and the apex (2, 1)
		// becomes (4, 3).
		Polygon scaled = (Polygon) GeometryUtil.scale(tri, 2, 3);
		assertEquals(new Vector2(6, 0).toString(), scaled.getVertices()[1].toString());
		assertEquals(3.0, scaled.getVertices()[2].y, 1e-9);

		Circle c = new Circle(1);
		c.translate(1, 1);
		// An uneven scale turns the circle into an Ellipse 2·2 wide and 2·1 high, with its centre
		// (1, 1) scaled to (2, 1).
		Ellipse e = (Ellipse) GeometryUtil.scale(c, 2, 1);
		assertEquals(4.0, e.getWidth(), 1e-9);
		assertEquals(2.0, e.getHeight(), 1e-9);
		assertEquals(0.0, e.getCenter().distance(new Vector2(2, 1)), 1e-9);
		// An even scale of a Ring keeps the Ring type.
		Convex copy = GeometryUtil.scale(new Ring(1), 1, 1);
		assertInstanceOf(Ring.class, copy);

		// a half ellipse (flat side down) flipped vertically has its flat side up
		HalfEllipse h = new HalfEllipse(2, 1);
		h.translate(0, 2);
		// The first flag negates y. The point checks put the flipped flat side at y = -2 with the
		// dome below it, so -2.1 is inside and -1.9 is not.
		HalfEllipse f = (HalfEllipse) GeometryUtil.flip(h, true, false);
		assertEquals(-h.getCenter().y, f.getCenter().y, 1e-9);
		assertTrue(f.contains(new Vector2(0, -2.1)));
		assertFalse(f.contains(new Vector2(0, -1.9)));
		// The second flag negates x, moving the triangle's centre from x = 2 to x = -2.
		Polygon ft = (Polygon) GeometryUtil.flip(tri, false, true);
		assertEquals(-2.0, ft.getCenter().x, 1e-9);
	}

	@Test
	void boundingShapesAndMassOfFixedTypes() {
		Vector2[] pts = new Vector2[36];
		for (int i = 0; i < pts.length; i++) {
			// Thirty-six points, 10° apart, on an ellipse with semi-axes 3 and 1, turned by 0.3
			// rad and centred at (5, 5).
			pts[i] = new Vector2(3 * Math.cos(i * Math.PI / 18), Math.sin(i * Math.PI / 18)).rotate(0.3).add(5, 5);
		}
		Ellipse e = GeometryUtil.boundingEllipse(pts);
		assertEquals(6.0, e.getWidth(), 1e-6);
		assertEquals(2.0, e.getHeight(), 1e-2);
		assertEquals(0.3, e.getRotationAngle(), 1e-6);
		assertEquals(0.0, e.getCenter().distance(new Vector2(5, 5)), 1e-6);

		Mass m = new Mass(new Vector2(), 2.0, 3.0);
		// The INFINITE type makes getMass report 0, while getAssignedMass and getAssignedInertia
		// still return the 2.0 and 3.0 given to the constructor.
		m.setType(MassType.INFINITE);
		assertEquals(0.0, m.getMass());
		assertEquals(2.0, GeometryUtil.getAssignedMass(m));
		assertEquals(3.0, GeometryUtil.getAssignedInertia(m));
	}

	@Test
	void resolverKeepsTheEndsAndSmoothsCorners() {
		ArrayList<Vector2> in = new ArrayList<Vector2>(Arrays.asList(new Vector2(0, 0), new Vector2(0.01, 0), new Vector2(1, 0), new Vector2(1, 1)));
		ArrayList<Vector2> out = new ArrayList<Vector2>();
		// simplifyTolerance is static, so this value stays in place for later resolve calls in the
		// same JVM.
		ResolverRadialChaikin.simplifyTolerance = 0.1f;
		// The second point lies 0.01 from the first, inside the 0.1 tolerance, so it is dropped.
		// The corner at (1, 0) is replaced by cut points, and both ends are kept.
		ResolverRadialChaikin.resolve(in, out);
		assertEquals(new Vector2(0, 0), out.get(0));
		assertEquals(new Vector2(1, 1), out.get(out.size() - 1));
		for (Vector2 v : out) {
			assertFalse(v.equals(new Vector2(1, 0)), "the corner is cut");
			assertFalse(v.equals(new Vector2(0.01, 0)), "the close point is dropped");
		}
		List<Link> links = GeometryUtil.createSplineLinks(new Vector2[] { new Vector2(0, 0), new Vector2(1, 1), new Vector2(2, 0) });
		// Three control points make two spans, and each span is split into SPLINE_STEPS links.
		assertEquals(2 * GeometryUtil.SPLINE_STEPS, links.size());
	}
}
