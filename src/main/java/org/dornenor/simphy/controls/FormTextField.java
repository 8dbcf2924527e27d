package org.dornenor.simphy.controls;

import javax.swing.JTextField;

import org.dornenor.simphy.listeners.FieldFocusCommitter;

/**
 * A text field of a form. Its text is selected when it gains focus, so tabbing into a filled
 * field and typing replaces it.
 */
public class FormTextField extends JTextField {

	private static final long serialVersionUID = 1L;

	public FormTextField() {
		addFocusListener(new FieldFocusCommitter(this));
	}
}
