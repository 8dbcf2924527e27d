package org.dornenor.simphy.scripting;

import org.fife.rsta.ac.js.JavaScriptParser;
import org.fife.ui.rsyntaxtextarea.RSyntaxDocument;
import org.fife.ui.rsyntaxtextarea.parser.AbstractParser;
import org.fife.ui.rsyntaxtextarea.parser.DefaultParseResult;
import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.mozilla.javascript.ast.AstRoot;

/**
 * An editor parser, added after the language support's JavaScriptParser, that hands the tree the
 * JavaScriptParser just built to a ParseResultListener. The notices the listener adds to the
 * result are shown in the editor. No error collector is passed.
 */
public class ParseResultNotifier extends AbstractParser {

	private final JavaScriptParser parser;
	private final ParseResultListener listener;

	public ParseResultNotifier(JavaScriptParser parser, ParseResultListener listener) {
		this.parser = parser;
		this.listener = listener;
	}

	@Override
	public ParseResult parse(RSyntaxDocument doc, String style) {
		DefaultParseResult result = new DefaultParseResult(this);
		AstRoot ast = parser.getAstRoot();
		if (ast != null)
			listener.docParsed(ast, result, null);
		return result;
	}
}
