/*
 * Checks the lazy brush: while the pointer stays within the radius the brush stays put, and once
 * pulled past it the brush follows to one radius behind. A jump moves the brush onto the pointer,
 * and a disabled brush sits on the pointer.
 */
package org.dornenor.simphy.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class LazyBrushTest {

	@Test
	void brushTrailsPointerByRadius() {
		LazyBrush brush = new LazyBrush(1.0, true, new Vector2());
		// within the string length the brush stays put
		assertTrue(brush.update(new Vector2(0.5, 0), false));
		assertEquals(0, brush.brushPoint.x, 1e-12);
		// pulled tight: the brush follows to one radius behind the pointer, (3,4) * 4/5
		brush.update(new Vector2(3, 4), false);
		assertEquals(2.4, brush.brushPoint.x, 1e-12);
		assertEquals(3.2, brush.brushPoint.y, 1e-12);
	}

	@Test
	void unchangedPointerJumpsAndDisabledBrush() {
		LazyBrush brush = new LazyBrush(1.0, true, new Vector2(2, 2));
		// An unchanged pointer makes update return false; with the jump flag, the brush lands on
		// the pointer at (5,2).
		assertFalse(brush.update(new Vector2(2, 2), false));
		assertTrue(brush.update(new Vector2(5, 2), true));
		assertEquals(5, brush.brushPoint.x, 1e-12);
		LazyBrush off = new LazyBrush(1.0, false, new Vector2());
		off.update(new Vector2(0.5, 0), false);
		assertEquals(0.5, off.brushPoint.x, 1e-12);
	}
}
