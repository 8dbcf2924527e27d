package org.dornenor.simphy.scripting;

import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornException;

/**
 * An error raised by or for a script. It carries the script position (1-based line, column and
 * the length of the faulty text; -1 or 0 when unknown) so the editor can mark it.
 */
public class SimphyScriptException extends Exception {

	private static final long serialVersionUID = 1L;

	public int lineNumber = -1;
	public int columnNumber = -1;
	public int columnLength = 0;

	public SimphyScriptException(String message) {
		super(message);
	}

	/** Takes the position from a ScriptException or a Nashorn error in the cause chain. */
	public SimphyScriptException(Exception e) {
		super(e.getMessage(), e);
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof ScriptException && ((ScriptException) t).getLineNumber() >= 0) {
				lineNumber = ((ScriptException) t).getLineNumber();
				columnNumber = ((ScriptException) t).getColumnNumber();
				break;
			}
			if (t instanceof NashornException && ((NashornException) t).getLineNumber() >= 0) {
				lineNumber = ((NashornException) t).getLineNumber();
				columnNumber = ((NashornException) t).getColumnNumber();
				break;
			}
		}
	}

	public SimphyScriptException(Exception e, int lineNumber, int columnNumber) {
		super(e.getMessage(), e);
		this.lineNumber = lineNumber;
		this.columnNumber = columnNumber;
	}
}
