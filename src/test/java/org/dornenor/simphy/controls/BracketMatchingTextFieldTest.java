/*
 * Checks which brackets the field highlights for a given caret position, by reading back the start
 * offsets of every highlight. Each case is worked out on a known expression.
 */
package org.dornenor.simphy.controls;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import javax.swing.text.Highlighter.Highlight;

import org.junit.jupiter.api.Test;

class BracketMatchingTextFieldTest {

	/**
	 * Builds a fresh field for each case and returns the highlight start offsets sorted, so the
	 * order the highlighter stores them in does not matter.
	 */
	private static int[] highlightsAt(String text, int caret) {
		BracketMatchingTextField field = new BracketMatchingTextField(20);
		field.setText(text);
		field.setCaretPosition(caret);
		return Arrays.stream(field.getHighlighter().getHighlights()).mapToInt(Highlight::getStartOffset).sorted()
				.toArray();
	}

	@Test
	void bracketAtCaretIsHighlightedWithItsPartner() {
		// the bracket before the caret wins over the one after it
		assertArrayEquals(new int[] { 3, 11 }, highlightsAt("sin(2*(x+1))", 4));
		assertArrayEquals(new int[] { 3, 11 }, highlightsAt("sin(2*(x+1))", 12));
		assertArrayEquals(new int[] { 6, 10 }, highlightsAt("sin(2*(x+1))", 11));
		// At caret 10 the character before is '1', so the ')' after the caret, at 10, is used and
		// pairs with 6.
		assertArrayEquals(new int[] { 6, 10 }, highlightsAt("sin(2*(x+1))", 10));
	}

	@Test
	void otherKindsAreSkippedAndUnpairedBracketStandsAlone() {
		// At caret 1 the '[' at 0 skips the '(' at 2 and pairs with the first ']' at 3.
		assertArrayEquals(new int[] { 0, 3 }, highlightsAt("[a(]]", 1));
		// The '(' at 4 has no partner, so only its own offset is highlighted.
		assertArrayEquals(new int[] { 4 }, highlightsAt("f(x)(", 5));
		assertArrayEquals(new int[] {}, highlightsAt("x+1", 2));
	}

	@Test
	void aGrowingSelectionStaysHighlighted() {
		BracketMatchingTextField field = new BracketMatchingTextField(20);
		field.setText("f(x)+1");
		field.getCaret().setSelectionVisible(true);
		field.select(0, 2);
		// The selection highlight from 0 to 5 must stay alongside any bracket highlights while the
		// selection is extended.
		field.moveCaretPosition(5);
		assertTrue(Arrays.stream(field.getHighlighter().getHighlights())
				.anyMatch(h -> h.getStartOffset() == 0 && h.getEndOffset() == 5));
	}
}
