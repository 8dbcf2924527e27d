/*
 * Signals a model-loading failure, passing only its message on to the scripting exception base.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import org.dornenor.simphy.scripting.SimphyScriptException;

public class ModelLoadException extends SimphyScriptException {
	public ModelLoadException(String message) {
		super(message);
	}
}
