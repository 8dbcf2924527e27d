/*
 * Lets scripts reach every Java class, answering true for any class name.
 */
package org.dornenor.simphy.scripting;

import org.openjdk.nashorn.api.scripting.ClassFilter;

@SuppressWarnings("restriction")
public class ScriptClassFilter implements ClassFilter {

	@Override
	public boolean exposeToScripts(String path) {
		return true;
	}

}
