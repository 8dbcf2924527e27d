package org.dornenor.simphy.scripting;

import org.fife.ui.rsyntaxtextarea.parser.ParseResult;
import org.mozilla.javascript.ast.AstRoot;
import org.mozilla.javascript.ast.ErrorCollector;

/**
 * Told after each parse of the script editor's text, with the syntax tree and the parse result
 * that its notices can be added to.
 */
public interface ParseResultListener {

	void docParsed(AstRoot ast, ParseResult parseResult, ErrorCollector errorCollector);
}
