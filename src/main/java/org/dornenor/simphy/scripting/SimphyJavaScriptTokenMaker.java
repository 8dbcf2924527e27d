/*
 * Extends the RSyntaxTextArea JavaScript tokenizer so that identifiers naming the script host
 * objects and class aliases are highlighted as PREPROCESSOR tokens. One static, case-sensitive
 * keyword map is built lazily and shared by every instance; addToken reclassifies plain
 * identifiers found in it.
 */
package org.dornenor.simphy.scripting;

import org.fife.ui.rsyntaxtextarea.Token;
import org.fife.ui.rsyntaxtextarea.TokenMap;
import org.fife.ui.rsyntaxtextarea.modes.JavaScriptTokenMaker;

public class SimphyJavaScriptTokenMaker extends JavaScriptTokenMaker {

    /**
     * Shared by all instances, so addKeyword or clear on one instance changes highlighting for
     * every editor.
     */
    static TokenMap keywords;

    public SimphyJavaScriptTokenMaker() {
        // Keeps the existing shared map if one exists, so keywords added earlier survive new
        // instances.
        keywords = getKeywords();
    }

    @Override
    public void addToken(char[] array, int start, int end, int tokenType, int startOffset, boolean hyperlink) {

        // See if it's a keyword.
        if (tokenType == Token.IDENTIFIER) {
            // TokenMap returns -1 for a word that is not listed, and the token then keeps its
            // type.
            int value = keywords.get(array, start, end);
            if (value > -1) {
                tokenType = value;
            }
        }

        // Add the token.
        super.addToken(array, start, end, tokenType, startOffset, hyperlink);
    }

    public void addKeyword(java.lang.String word, int type) {
        keywords.put(word, type);
    }

    public void clear() {
        // After this, getKeywords no longer rebuilds the defaults, because the map is not null.
        keywords = new TokenMap();
    }

    public static TokenMap getKeywords() {
        if (keywords == null) {
            // The false argument makes the map case-sensitive, so "world" is not highlighted but
            // "World" is.
            TokenMap tokens = new TokenMap(false);

            tokens.put("Widgets", Token.PREPROCESSOR);
            tokens.put("Resources", Token.PREPROCESSOR);
            tokens.put("World", Token.PREPROCESSOR);
            tokens.put("App", Token.PREPROCESSOR);
            tokens.put("Console", Token.PREPROCESSOR);
            tokens.put("Geometry", Token.PREPROCESSOR);
            tokens.put("Threed", Token.PREPROCESSOR);
            tokens.put("Image", Token.PREPROCESSOR);
            tokens.put("Color", Token.PREPROCESSOR);
            tokens.put("Path2D", Token.PREPROCESSOR);
            tokens.put("Vector2", Token.PREPROCESSOR);
            tokens.put("Math", Token.PREPROCESSOR);
            tokens.put("Actions", Token.PREPROCESSOR);
            tokens.put("Preferences", Token.PREPROCESSOR);
            tokens.put("Circuit", Token.PREPROCESSOR);
            keywords = tokens;
        }
        return keywords;
    }
}
