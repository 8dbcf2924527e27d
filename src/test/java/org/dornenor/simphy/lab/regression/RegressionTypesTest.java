/*
 * Tests RegressionTypes, the fit engine behind the types offered in SeriesPlot.degrees. For each
 * listed type it makes exact data from known coefficients, fits it, and checks three things: the
 * coefficients, the curve evaluated at the same x, and an equation label in which no parameter
 * letter is left. Further cases check the number format and sign folding of the label, the
 * dropping of non-finite points and of surplus x, the rejection of unknown type numbers and the
 * endpoints of the curve.
 */
package org.dornenor.simphy.lab.regression;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.DoubleUnaryOperator;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import ij.util.IJMath;

class RegressionTypesTest {

	/** The fit types offered by SeriesPlot.degrees, with data made from known coefficients. */
	static Stream<Arguments> models() {
		// Each entry holds a type number, the coefficients in the order getCoefficients returns
		// them, and the function that generates the data from those coefficients.
		return Stream.of(
				Arguments.of(0, new double[] {2, 0.5}, (DoubleUnaryOperator) x -> 2 + 0.5 * x),
				Arguments.of(1, new double[] {2, 0.5, 0.3}, (DoubleUnaryOperator) x -> 2 + 0.5 * x + 0.3 * x * x),
				Arguments.of(5, new double[] {2, 0.5}, (DoubleUnaryOperator) x -> 2 * Math.pow(x, 0.5)),
				Arguments.of(6, new double[] {2, 0.5}, (DoubleUnaryOperator) x -> 2 * Math.log(0.5 * x)),
				Arguments.of(9, new double[] {2, 0.5, 0.3}, (DoubleUnaryOperator) x -> 2 + 0.5 * Math.log(x - 0.3)),
				Arguments.of(4, new double[] {2, 0.5}, (DoubleUnaryOperator) x -> 2 * Math.exp(0.5 * x)),
				Arguments.of(22, new double[] {2, 0.5}, (DoubleUnaryOperator) x -> 2 * (1 - Math.exp(-0.5 * x))),
				Arguments.of(11, new double[] {2, 0.5, 0.3}, (DoubleUnaryOperator) x -> 2 * Math.exp(-0.5 * x) + 0.3),
				Arguments.of(13, new double[] {2, 0.5, 0.3}, (DoubleUnaryOperator) x -> 2 * (1 - Math.exp(-0.5 * x)) + 0.3),
				Arguments.of(24, new double[] {2, 0.5, 4, 1.5}, (DoubleUnaryOperator) x -> 2 + 0.5 * IJMath.erf((x - 4) / 1.5)));
	}

	static double[] xs() {
		double[] x = new double[16];
		// This gives sixteen x values from 1 to 8.5 in steps of 0.5. Starting at 1 keeps log(0.5x)
		// and log(x - 0.3) defined and keeps x^0.5 real at every point.
		for (int i = 0; i < x.length; i++) x[i] = 1 + 0.5 * i;
		return x;
	}

	@ParameterizedTest
	@MethodSource("models")
	void eachTypeFitsKnownDataAndGivesItsEquation(int type, double[] expected, DoubleUnaryOperator f) {
		double[] x = xs();
		double[] y = new double[x.length];
		for (int i = 0; i < x.length; i++) y[i] = f.applyAsDouble(x[i]);

		RegressionTypes fit = new RegressionTypes(x, y);
		fit.fit(type);

		assertEquals(type, fit.getModel());
		// Coefficients must match to within 1e-3, and evaluating the fitted coefficients must
		// reproduce the exact data to within 1e-4.
		assertArrayEquals(expected, fit.getCoefficients(), 1e-3);
		assertArrayEquals(y, RegressionTypes.evaluate(type, fit.getCoefficients(), x), 1e-4);
		// every parameter letter is replaced by its value
		String label = fit.getLabel();
		// The pattern finds a lone letter a to d that is not followed by another lowercase letter
		// other than x. For example "y = a+bx" matches at "a+" and at "bx", while "exp" or "erf"
		// do not, because their e is not one of the parameter letters.
		assertFalse(label.matches(".*(^|[^a-z])[a-d]([^a-wyz]|$).*"), label);
		assertEquals(label, fit.getEquation());
	}

	@Test
	void straightLineEquationShowsTheFittedNumbers() {
		// The points (0,1), (1,3) and (2,5) lie exactly on y = 1 + 2x, so the label shows 1.000
		// and 2.000 with three decimals.
		RegressionTypes fit = new RegressionTypes(new double[] {0, 1, 2}, new double[] {1, 3, 5});
		fit.fit(0);
		assertEquals("y = 1.000+2.000x", fit.getLabel());
		assertEquals("Straight Line", RegressionTypes.getName(0));
		assertEquals("y = a+bx", RegressionTypes.getDescription(0));
	}

	@Test
	void negativeCoefficientsFoldIntoTheSigns() {
		RegressionTypes fit = new RegressionTypes(new double[] {0, 1, 2}, new double[] {1, -1, -3});
		fit.fit(0);
		// A slope of -2 replaces the plus with a minus instead of giving "+-2.000x".
		assertEquals("y = 1.000-2.000x", fit.getEquation());
	}

	@Test
	void emptyAndNonFiniteCellsAreLeftOut() {
		// an empty table cell is NaN, a formula can give infinity; y is one row short
		double[] x = {0, 1, Double.NaN, 2, 3, 4};
		double[] y = {1, 3, 100, Double.POSITIVE_INFINITY, 7};
		// Only indices 0, 1 and 4 have a finite x with a matching finite y: index 2 has x NaN,
		// index 3 has y infinite, and index 5 has no y at all. The kept points (0,1), (1,3) and
		// (4,7) lie on y = 1 + 2x, so predict(5) gives 11. If the 100 were kept, the line would be
		// pulled away from these values.
		RegressionTypes fit = new RegressionTypes(x, y);
		fit.fit(0);
		assertArrayEquals(new double[] {1, 2}, fit.getCoefficients(), 1e-9);
		assertEquals(11, fit.predict(5), 1e-9);
	}

	@Test
	void unknownTypeIsRejected() {
		RegressionTypes fit = new RegressionTypes(new double[] {0, 1, 2}, new double[] {1, 3, 5});
		// Both -1 and 99 fall outside the range of type numbers and must throw before any fit is
		// made.
		assertThrows(IllegalArgumentException.class, () -> fit.fit(-1));
		assertThrows(IllegalArgumentException.class, () -> fit.fit(99));
	}

	@Test
	void defaultEndpointsFollowTheCurveAtEachX() {
		RegressionTypes fit = new RegressionTypes(new double[] {0, 1, 2}, new double[] {1, 3, 5});
		fit.fit(0);
		double[][] points = fit.getEndpoints(new double[] {-1, 0.5, 10});
		// getEndpoints returns the given x row unchanged, in its given order.
		assertArrayEquals(new double[] {-1, 0.5, 10}, points[0]);
		// The y row follows the line y = 1 + 2x: -1 maps to -1, 0.5 maps to 2 and 10 maps to 21.
		assertArrayEquals(new double[] {-1, 2, 21}, points[1], 1e-9);
	}
}
