/*
 * Adapts the library's JavaScript language support to the Rhino engine, with a Rhino source
 * completion provider, JavaScript 1.8 token rules and ECMAScript 5 type declarations. It keeps the
 * completion provider so callers can reach it. Installing on a text area first uninstalls whatever
 * support is already there.
 */
package org.dornenor.simphy.scripting;

import org.fife.rsta.ac.LanguageSupport;
import org.fife.rsta.ac.js.JavaScriptCompletionProvider;
import org.fife.rsta.ac.js.JavaScriptLanguageSupport;
import org.fife.rsta.ac.js.SourceCompletionProvider;
import org.fife.rsta.ac.js.ast.type.ecma.v5.TypeDeclarationsECMAv5;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.modes.JavaScriptTokenMaker;

public class RhinoJavaScriptLanguageSupport extends JavaScriptLanguageSupport {
	
	private static final String engineName = "RHINO";

	/** Set when the language support creates it; no initializer, so a value set during super() stays. */
	private JavaScriptCompletionProvider completionProvider;
	
	public RhinoJavaScriptLanguageSupport() {
		super();
		JavaScriptTokenMaker.setJavaScriptVersion("1.8");
		setECMAVersion(TypeDeclarationsECMAv5.class.getName(), getJarManager());
	}
	
    @Override
	protected JavaScriptCompletionProvider createJavaScriptCompletionProvider() {
        // This factory stores the provider that getJavaScriptCompletionProvider returns, which
        // stays null until the parent class calls it.
        completionProvider = new JavaScriptCompletionProvider(new RhinoCompletionProvider(), getJarManager(), this);
        return completionProvider;
    }

	public JavaScriptCompletionProvider getJavaScriptCompletionProvider() {
		return completionProvider;
	}

	@Override
	public void install(RSyntaxTextArea textArea) {
		// The support already attached under the library's client property key is removed first,
		// so a second install does not leave two supports on one editor.
		LanguageSupport installed = (LanguageSupport) textArea.getClientProperty("org.fife.rsta.ac.LanguageSupport");
		if (installed!=null) {
			installed.uninstall(textArea);
		}
		super.install(textArea);
	}
	
    private class RhinoCompletionProvider extends SourceCompletionProvider {

        public RhinoCompletionProvider() {
            super(engineName, false);
        }
    }

}
