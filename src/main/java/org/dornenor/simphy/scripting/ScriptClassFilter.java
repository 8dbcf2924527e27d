package org.dornenor.simphy.scripting;

import jdk.nashorn.api.scripting.ClassFilter;

@SuppressWarnings("restriction")
public class ScriptClassFilter implements ClassFilter {

	@Override
	public boolean exposeToScripts(String path) {
		return true;
	}

}
