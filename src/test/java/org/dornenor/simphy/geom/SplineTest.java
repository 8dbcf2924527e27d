/*
 * Checks the cubic spline's values and slopes at and between knots, after setValues with refilled
 * arrays, and with just two knots.
 */
package org.dornenor.simphy.geom;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class SplineTest {

	@Test
	void naturalSplineThroughPeak() {
		// natural cubic through (0,0), (1,1), (2,0): on [0,1] it is x - (x^3 - x) / 2
		Spline s = new Spline(new double[] { 0, 1, 2 }, new double[] { 0, 1, 0 });
		assertEquals(1, s.getValue(1), 1e-12);
		// At 0.5 the value is 0.5 - (0.125 - 0.5)/2 = 0.6875. The data are symmetric about 1, so
		// 1.5 gives the same value, and the slope 1 - (3x² - 1)/2 is 1.5 at 0 and 0 at 1.
		assertEquals(0.6875, s.getValue(0.5), 1e-12);
		assertEquals(0.6875, s.getValue(1.5), 1e-12);
		assertEquals(1.5, s.getDx(0), 1e-12);
		assertEquals(0, s.getDx(1), 1e-12);
	}

	@Test
	void refilledArraysAreUsedAfterSetValues() {
		double[] x = { 0, 1, 2, 3 }, y = { 0, 2, 4, 6 };
		Spline s = new Spline(x, y);
		assertEquals(5, s.getValue(2.5), 1e-12);
		// straight data: the spline is the line itself, also outside the knots
		for (int i = 0; i < y.length; i++)
			y[i] = -y[i];
		s.setValues(x, y);
		assertEquals(-5, s.getValue(2.5), 1e-12);
		assertEquals(-2, s.getDx(3.5), 1e-12);
		assertEquals(2, s.getValue(-1), 1e-12);
	}

	@Test
	void twoKnotsGiveALine() {
		Spline s = new Spline(new double[] { 0, 2 }, new double[] { 1, 5 });
		// Two knots give the line through (0,1) and (2,5): slope 2, and value 3 at x = 1.
		assertEquals(3, s.getValue(1), 1e-12);
		assertEquals(2, s.getDx(1), 1e-12);
	}
}
