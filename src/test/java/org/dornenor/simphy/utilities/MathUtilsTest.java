/*
 * Tests MathUtils and SymbolUtils with worked values: clamping, angle normalisation,
 * point-to-segment distance, the power-of-two and random helpers, rounding, and the formatting of
 * numbers, equations and vectors. The formatting test sets the global precision in AppSettings to
 * 3 before checking output. The equality test reads the epsilon from AppSettings, so both depend
 * on that shared state.
 */
package org.dornenor.simphy.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

class MathUtilsTest {

	@Test
	void clampKeepsValuesInRange() {
		assertEquals(2, MathUtils.clamp(-5, 2, 100));
		assertEquals(100, MathUtils.clamp(500, 2, 100));
		assertEquals(0.5f, MathUtils.clamp(0.5f, 0f, 1f));
		// Clamping 0 into [Double.MIN_VALUE, infinity] gives the smallest positive double, so a
		// tiny lower bound is still applied when the upper bound is infinite.
		assertEquals(Double.MIN_VALUE, MathUtils.clamp(0.0, Double.MIN_VALUE, Double.POSITIVE_INFINITY));
	}

	@Test
	void anglesAreBroughtIntoTheTurnAroundTheCenter() {
		// Results lie within half a turn of the center. With center pi, -0.5pi gains one turn to
		// become 1.5pi, and 2pi wraps to 0. With center 0, 1.5pi becomes -0.5pi.
		assertEquals(1.5 * Math.PI, MathUtils.normalizeAngle((float) (-0.5 * Math.PI), Math.PI), 1e-6);
		assertEquals(0, MathUtils.normalizeAngle((float) (2 * Math.PI), Math.PI), 1e-6);
		assertEquals(-0.5 * Math.PI, MathUtils.normalizeAngle((float) (1.5 * Math.PI), 0), 1e-6);
	}

	@Test
	void pointToSegmentDistanceUsesTheNearestEndBeyondTheSegment() {
		Vector3 a = new Vector3(0, 0, 0), b = new Vector3(4, 0, 0);
		// The point (2,3,0) projects inside segment a-b, so the distance is its height, 3. The
		// point (7,0,4) projects beyond b=(4,0,0), so the distance is to b: sqrt(3²+4²) = 5. When
		// a equals b, the segment is a single point, and (3,4,0) lies 5 from it.
		assertEquals(3, MathUtils.distance(new Vector3(2, 3, 0), a, b), 1e-6);
		assertEquals(5, MathUtils.distance(new Vector3(7, 0, 4), a, b), 1e-6);
		assertEquals(5, MathUtils.distance(new Vector3(3, 4, 0), a, a), 1e-6);
	}

	@Test
	void integerHelpersStayInTheirRanges() {
		// An input of 0 gives 1, 5 rounds up to 8, and a power of two such as 1024 is returned as
		// is.
		assertEquals(1, MathUtils.nextPowerOfTwo(0));
		assertEquals(8, MathUtils.nextPowerOfTwo(5));
		assertEquals(1024, MathUtils.nextPowerOfTwo(1024));
		boolean sawEnd = false;
		// 500 draws from [0, 3] make it very likely that 3 shows up, provided the upper end is
		// inclusive.
		for (int i = 0; i < 500; i++) {
			int r = MathUtils.random(0, 3);
			assertTrue(r >= 0 && r <= 3);
			sawEnd |= r == 3;
		}
		assertTrue(sawEnd, "the end of the range is included");
	}

	@Test
	void roundingRules() {
		// Halves round away from zero in both signs: 2.345 becomes 2.35 and -2.345 becomes -2.35.
		// NaN passes through unchanged.
		assertEquals(2.35, MathUtils.roundOffTo2DecPlaces(2.345));
		assertEquals(-2.35, MathUtils.roundOffTo2DecPlaces(-2.345));
		assertTrue(Double.isNaN(MathUtils.roundOffTo2DecPlaces(Double.NaN)));
		// 1234.5 rounded to 2 figures is 1200. 0.012345 rounded to 3 figures is 0.0123, since
		// leading zeros are not counted.
		assertEquals(1200, MathUtils.roundOffToSigFigures(1234.5, 2));
		assertEquals(0.0123, MathUtils.roundOffToSigFigures(0.012345, 3));
		// Trailing zeros of a whole number count, so 100 has 3 figures. 0.25 has 2, and 0 has 1.
		assertEquals(2, MathUtils.findNumSigFigures(37));
		assertEquals(3, MathUtils.findNumSigFigures(100));
		assertEquals(2, MathUtils.findNumSigFigures(0.25));
		assertEquals(1, MathUtils.findNumSigFigures(0));
		// Each component is rounded to 2 decimals: 1.234 becomes 1.23 and -4.567 becomes -4.57.
		assertEquals(new Vector2(1.23, -4.57), MathUtils.createRoundOffVector(new Vector2(1.234, -4.567)));
	}

	@Test
	void numbersAndEquationsAreWrittenPlainly() {
		// Precision 3 is global and governs format: pi gives 3.14, and 1234.5 gives 1230.
		AppSettings.setPrecision(3);
		assertEquals("3.14", MathUtils.format(Math.PI));
		assertEquals("1230", MathUtils.format(1234.5));
		// formatValue(2.0, true) drops the trailing fraction, while formatValue with false keeps
		// 1234.5 whole even though precision is 3.
		assertEquals("2", MathUtils.formatValue(2.0, true));
		assertEquals("1234.5", MathUtils.formatValue(1234.5, false));
		assertEquals("(1.5 m, -2 s)", MathUtils.toPointNotation(new Vector2(1.5, -2), "m", "s", true));

		// Coefficients pair with the names, and the empty name marks the constant. {2,-1,0} gives
		// 2x - y: a unit coefficient is not written and zero terms are left out. true appends = 0,
		// and an all-zero equation is written as 0.
		assertEquals("2x - y = 0", MathUtils.formatEqn(new double[] { 2, -1, 0 }, new String[] { "x", "y", "" }, true));
		assertEquals("-x + 3", MathUtils.formatEqn(new double[] { -1, 0, 3 }, new String[] { "x", "y", "" }, false));
		assertEquals("0", MathUtils.formatEqn(new double[] { 0, 0 }, new String[] { "x", "" }, false));
		// String coefficients are joined the same way. A leading minus becomes the operator, and a
		// compound constant such as b+1 is put in parentheses.
		assertEquals("2x - ay + (b+1)", MathUtils.formatEqn(new String[] { "2", "-a", "b+1" },
				new String[] { "x", "y", "" }, false));

		// A negative y becomes a minus between the two components. A non-empty unit wraps the
		// expression in parentheses and follows it.
		assertEquals("3\u00EE - 4\u0135", MathUtils.toVectorNotation(new Vector2(3, -4), ""));
		assertEquals("(3\u00EE - 4\u0135) m/s", MathUtils.toVectorNotation(new Vector2(3, -4), " m/s"));
	}

	@Test
	void pointsCloserThanEpsilonAreEqual() {
		// Points half an epsilon apart count as equal; points twice epsilon apart do not.
		assertTrue(MathUtils.approxEqual(new Vector2(1, 1), new Vector2(1, 1 + AppSettings.getEpsilon() / 2)));
		assertFalse(MathUtils.approxEqual(new Vector2(1, 1), new Vector2(1, 1 + AppSettings.getEpsilon() * 2)));
	}

	@Test
	void superscriptsPutTheMinusBeforeTheDigits() {
		// The superscript minus comes first, then one superscript character per digit, and 20
		// keeps its zero.
		assertEquals("\u207B\u00B9\u2075", SymbolUtils.toSuperscript(-15));
		assertEquals("\u00B2\u2070", SymbolUtils.toSuperscript(20));
	}
}
