/*
 * Checks that format re-indents each line with one tab per open bracket. "2];" sits inside the
 * function, the if and the array, so it gets three tabs. Brackets in strings and comments do not
 * count. Runs of blank lines shrink to one, and trailing blanks are dropped.
 */
package org.dornenor.simphy.scripting.jsformatter;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class JavascriptFormatterTest {

	private final JavascriptFormatter formatter = new JavascriptFormatter();

	@Test
	void indentsByBracketDepth() {
		String in = "function f(a) {\n  if (a) {\nreturn [1,\n2];\n     }\n}";
		String out = "function f(a) {\n\tif (a) {\n\t\treturn [1,\n\t\t\t2];\n\t}\n}";
		assertEquals(out, formatter.format(in));
	}

	@Test
	void bracketsInStringsAndCommentsDoNotCount() {
		String in = "var s = \"{(\"; // {\nvar t = '}';\n/* {\n   kept */\nx = 1;";
		assertEquals("var s = \"{(\"; // {\nvar t = '}';\n/* {\n   kept */\nx = 1;", formatter.format(in));
	}

	@Test
	void blankRunsShrinkAndTrailingBlanksGo() {
		assertEquals("a();\n\nb();", formatter.format("a();   \n\n\n\nb();\n\n"));
	}
}
