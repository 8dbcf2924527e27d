/*
 * Holds a named script function, with its argument names, body text, enabled flag and error
 * details, and renders it as JavaScript source. setBody turns null into an empty body and clears
 * any earlier error. The three header methods build the same comma-separated argument list with
 * different prefixes and suffixes.
 */
package org.dornenor.simphy.scripting;

import org.dornenor.simphy.utilities.TextUtils;

public class ScriptFunction {
	private String name;
	private String[] argNames = new String[0];
	/**
	 * Three slots, of which the constructor presets only the first, to 1; the other two stay null.
	 */
	public Object[] defaultArgValue = new Object[3];
	private String body ;

	protected String errorMsg = "";
	protected int errorLocation = -1;
	protected int totalLines = 0;
	protected boolean enabled = true;
	
	public ScriptFunction(String name, String... args) {
		// With no arguments, argNames keeps its empty-array default.
		if(args.length > 0) 
			argNames = args;
		this.name = name;
		body = "";
		
		defaultArgValue[0] = 1;
	}
	
	public int getArgsCount() {
		return argNames.length;
	}
	
	public String[] getArgs() {
		return argNames;
	}
	
	public String getName() {
		return name;
	}

	public String getBody() {
		return body;
	}
	
	public void setBody(String body) {
		this.body = body;
		if(body == null || body.isEmpty()) {
			this.body = "";
		}
		errorMsg = "";
		errorLocation = -1;
		// The identity comparison works because null or empty input was replaced by the literal ""
		// just above.
		totalLines = this.body == ""? 0 : TextUtils.countLineBreaks(body);
	}
	
	//Returns the header of the function and the Body  -> 'function f(x,y,z) { body;}'
	public String getFunctionScript() {
		StringBuilder script = new StringBuilder();
		script.append("function " + getName() + "(");
		for(int i = 0; i < argNames.length ; i++) {
			// Adds a comma after every name except the last, so x, y, z becomes x,y,z.
			script.append( argNames[i] + (i < argNames.length-1?",":""));
		}
		script.append(") { ");
		script.append(body);
		// The newline keeps the closing brace out of a line comment that ends the body, which
		// would otherwise swallow it.
		script.append("\n }");
		return script.toString();
	}
	
	//Returns the header of the function -> 'function f(x,y,z)'
	public String getFunctionHeader() {
		StringBuilder script = new StringBuilder();
		script.append("function " + getName() + "(");
		for(int i = 0; i < argNames.length ; i++) {
			script.append( argNames[i] + (i < argNames.length-1?",":""));
		}
		script.append(")");
		return script.toString();
	}
	
	//Returns the header without the function keyword -> 'f(x,y,z)'
	public String getAnonymousFunctionHeader() {
		StringBuilder script = new StringBuilder();
		script.append(getName() + "(");
		for(int i = 0; i < argNames.length ; i++) {
			script.append( argNames[i] + (i < argNames.length-1?",":""));
		}
		script.append(")");
		return script.toString();
	}
	
	@Override
	public String toString() {
		return getName();
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public int getErrorLocation() {
		return errorLocation;
	}

	public String getErrorMsg() {
		return errorMsg;
	}
	
	
}
