/*
 * Tests the regression classes of the custom package, each of which fits its data in its
 * constructor. It checks their equation strings, which use different decimal counts: two for the
 * linear, constant and plain exponential fits, three for the shifted exponential. It also checks
 * that non-finite points are skipped and that the offset exponential recovers its amplitude, rate
 * and offset.
 */
package org.dornenor.simphy.lab.regression.custom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CustomRegressionTest {

	static double[] xs() {
		// This gives eleven x values from 0 to 5 in steps of 0.5.
		double[] x = new double[11];
		for (int i = 0; i < x.length; i++) x[i] = 0.5 * i;
		return x;
	}

	static double[] ys(double[] x, java.util.function.DoubleUnaryOperator f) {
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++) y[i] = f.applyAsDouble(x[i]);
		return y;
	}

	@Test
	void lineFitsSkipNonFinitePointsAndGiveTheirEquation() {
		double[] x = {0, 1, Double.NaN, 2, 3};
		double[] y = {1, 3, 4, 5, Double.POSITIVE_INFINITY};
		LinearRegression reg = new LinearRegression(x, y);
		// Index 2 has x NaN and index 4 has y infinite, so only (0,1), (1,3) and (2,5) remain.
		// They lie on y = 2x + 1, which makes R squared exactly 1.
		assertEquals("2.00 x + 1.00", reg.getEquation());
		assertEquals(1.0, reg.getRSquared(), 1e-12);
		// The given x values are unsorted (2, 0, 1), yet the endpoints come out at the smallest
		// and largest x, 0 and 2. The first row holds the x values and the second the line's y
		// values there, 1 and 5.
		assertArrayEquals(new double[][] {{0, 2}, {1, 5}}, new LinearFit(new double[] {0, 1, 2}, new double[] {1, 3, 5}).getEndpoints(new double[] {2, 0, 1}));
	}

	@Test
	void constantIsTheMeanOfPointsWithFiniteX() {
		// The third point is left out because its x is NaN, even though its y is finite. That
		// makes the mean (1 + 3) / 2 = 2, and the spread of 1 and 3 about that mean is 1.
		ConstantRegression reg = new ConstantRegression(new double[] {0, 1, Double.NaN}, new double[] {1, 3, 50});
		assertEquals("y=2.00", reg.getEquation());
		assertEquals(1.0, reg.getStdDev(), 1e-12);
	}

	@Test
	void exponentialFitsGiveTheirEquation() {
		double[] x = xs();
		// The plain exponential prints two decimals, while the shifted form below prints three.
		assertEquals("2.00e^0.50x", new ExponentialRegression(x, ys(x, t -> 2 * Math.exp(0.5 * t))).getEquation());
		assertEquals("2.000e^0.500x+3.000",
				new ExponentialShiftRegression(x, ys(x, t -> 2 * Math.exp(0.5 * t) + 3)).getEquation());
	}

	@Test
	void offsetExponentialRecoversAmplitudeAndOffset() {
		// the data minimum is one above the offset, where the log-linear first pass is exact
		double[] x = xs();
		// The data's smallest value, at t = 0, is 3 + 1 = 4, which is the case described in the
		// comment above.
		OffsetExponentialRegression reg = new OffsetExponentialRegression(x, ys(x, t -> 3 + Math.exp(0.5 * t)));
		assertEquals(1.0, reg.getAmplitude(), 1e-9);
		assertEquals(0.5, reg.getRate(), 1e-9);
		assertEquals(3.0, reg.getOffset(), 1e-9);
		// The equation puts the offset first and keeps two spaces before the plus sign.
		assertEquals("3.00  + 1.00e^0.50x", reg.getEquation());
	}

	@Test
	void exponentialShiftFitsADecayTowardItsOffset() {
		double[] x = xs();
		double[] y = ys(x, t -> 2 * Math.exp(-0.5 * t) + 3);
		assertEquals("2.000e^-0.500x+3.000", new ExponentialShiftRegression(x, y).getEquation());
		// an empty y cell is left out
		y[4] = Double.NaN;
		assertEquals("2.000e^-0.500x+3.000", new ExponentialShiftRegression(x, y).getEquation());
	}
}
