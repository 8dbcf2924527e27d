/*
 * Checks the small geometry helpers: rectangle area, perimeter and emptiness; axis-aligned bounds
 * that grow as points and other bounds are merged in; polygon winding from the signed area; and
 * ear-clipping triangulation with and without holes. The triangulations are checked by summing
 * their triangle areas with a local helper, so any valid set of triangles passes, not one fixed
 * index list.
 */
package org.dornenor.simphy.gfx.math;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

class GeometryTest {

	@Test
	void rectangleEmptinessAreaAndPerimeter() {
		Rectangle r = new Rectangle(1, 2, 3, 4);
		assertFalse(r.isEmpty());
		// The last two constructor arguments are the size: 3 by 4 gives area 12 and perimeter 2 *
		// (3 + 4) = 14.
		assertEquals(12, r.area());
		assertEquals(14, r.perimeter());
		// A zero width or a negative height each makes the rectangle empty; set returns the
		// rectangle itself, so the check chains onto it.
		assertTrue(r.set(1, 2, 0, 4).isEmpty());
		assertTrue(new Rectangle(0, 0, 5, -1).isEmpty());
	}

	@Test
	void boundsGrowToCoverPointsAndMergedBounds() {
		Bounds b = new Bounds();
		// After a single point, min and max both equal that point, so x reads 1 on both sides.
		b.update(1, -2, 3);
		assertEquals(1, b.min.x);
		assertEquals(1, b.max.x);
		b.update(new Vector3(-1, 5, 0));
		Bounds other = new Bounds();
		other.update(0, 0, 10);
		b.Merge(other);
		// Merging a bounds that was never updated leaves the result unchanged, as the expected
		// values below show.
		b.Merge(new Bounds());
		// The expected box joins the points (1,-2,3) and (-1,5,0) with the merged (0,0,10): x runs
		// from -1 to 1, y from -2 to 5 and z from 0 to 10.
		assertEquals(-1, b.min.x);
		assertEquals(-2, b.min.y);
		assertEquals(0, b.min.z);
		assertEquals(1, b.max.x);
		assertEquals(5, b.max.y);
		assertEquals(10, b.max.z);
	}

	@Test
	void windingFollowsTheSignedArea() {
		float[] ccw = { 0, 0, 1, 0, 1, 1, 0, 1 };
		float[] cw = { 0, 0, 0, 1, 1, 1, 1, 0 };
		assertFalse(Earcut.isClockWise(ccw));
		assertTrue(Earcut.isClockWise(cw));
	}

	@Test
	void earcutTriangulatesConcavePolygonsAndHoles() {
		// an L shape of area 3 with a repeated closing point, as AWTUtils passes it
		float[] l = { 0, 0, 2, 0, 2, 1, 1, 1, 1, 2, 0, 2, 0, 0 };
		List<Integer> tris = Earcut.earcut(l, null, 2);
		// Six distinct corners give 6 - 2 = 4 triangles, so 12 indices; the repeated closing point
		// adds no triangle.
		assertEquals(12, tris.size());
		assertEquals(3, area(l, tris), 1e-6);
		// a 4x4 square with a 2x2 hole starting at vertex 4
		float[] holed = { 0, 0, 4, 0, 4, 4, 0, 4, 1, 1, 1, 3, 3, 3, 3, 1 };
		List<Integer> withHole = Earcut.earcut(holed, new int[] { 4 }, 2);
		assertEquals(12, area(holed, withHole), 1e-6);
		Set<Integer> used = new HashSet<>(withHole);
		// The 4x4 square less its 2x2 hole leaves 16 - 4 = 12, and all eight vertices, four outer
		// and four of the hole, are used by some triangle.
		assertEquals(8, used.size());
	}

	/**
	 * Each triangle's area is half the absolute cross product of its edges from corner a; indices
	 * are doubled because coordinates are packed as x,y pairs, and the absolute value makes the
	 * sum independent of winding.
	 */
	private static double area(float[] d, List<Integer> tris) {
		double sum = 0;
		for (int i = 0; i < tris.size(); i += 3) {
			int a = 2 * tris.get(i), b = 2 * tris.get(i + 1), c = 2 * tris.get(i + 2);
			sum += Math.abs((d[b] - d[a]) * (d[c + 1] - d[a + 1]) - (d[c] - d[a]) * (d[b + 1] - d[a + 1])) / 2;
		}
		return sum;
	}
}
