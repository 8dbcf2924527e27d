package org.dornenor.simphy.controls;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Highlighter;

/**
 * A text field that highlights a bracket next to the caret together with its partner, or
 * alone in red when it has none.
 */
public class BracketMatchingTextField extends JTextField implements CaretListener {

	private static final long serialVersionUID = 1L;

	private static final String OPEN = "([{";
	private static final String CLOSE = ")]}";

	private final Highlighter.HighlightPainter matchPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(160, 200, 255));
	private final Highlighter.HighlightPainter mismatchPainter = new DefaultHighlighter.DefaultHighlightPainter(
			new Color(255, 160, 160));
	private final List<Object> bracketTags = new ArrayList<Object>();

	public BracketMatchingTextField(int columns) {
		super(columns);
		addCaretListener(this);
	}

	@Override
	public void caretUpdate(CaretEvent e) {
		Highlighter highlighter = getHighlighter();
		for (Object tag : bracketTags) {
			highlighter.removeHighlight(tag);
		}
		bracketTags.clear();
		String text = getText();
		int caret = e.getDot();
		// The bracket just before the caret wins over the one just after it.
		int at = caret > 0 && isBracket(text.charAt(caret - 1)) ? caret - 1
				: caret < text.length() && isBracket(text.charAt(caret)) ? caret : -1;
		if (at < 0) {
			return;
		}
		int match = findMatch(text, at);
		try {
			if (match < 0) {
				bracketTags.add(highlighter.addHighlight(at, at + 1, mismatchPainter));
			} else {
				bracketTags.add(highlighter.addHighlight(at, at + 1, matchPainter));
				bracketTags.add(highlighter.addHighlight(match, match + 1, matchPainter));
			}
		} catch (BadLocationException ex) {
			// the text changed under the caret event; the next caret update redraws
		}
	}

	private static boolean isBracket(char c) {
		return OPEN.indexOf(c) >= 0 || CLOSE.indexOf(c) >= 0;
	}

	/**
	 * The index of the bracket pairing with the one at index at, or -1 when it has none.
	 */
	static int findMatch(String text, int at) {
		char c = text.charAt(at);
		int kind = OPEN.indexOf(c);
		boolean forward = kind >= 0;
		if (!forward) {
			kind = CLOSE.indexOf(c);
		}
		char same = OPEN.charAt(kind);
		char other = CLOSE.charAt(kind);
		int step = forward ? 1 : -1;
		int depth = 0;
		for (int i = at; i >= 0 && i < text.length(); i += step) {
			char d = text.charAt(i);
			if (d == same) {
				depth += step;
			} else if (d == other) {
				depth -= step;
			}
			if (depth == 0) {
				return i;
			}
		}
		return -1;
	}
}
