package org.dornenor.simphy.listeners;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.text.ParseException;

import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Selects a field's text when it gains focus and, for a formatted field, commits the typed
 * value when it loses focus. Text that does not parse is left in the field.
 */
public class FieldFocusCommitter implements FocusListener {

	private final JTextField field;

	public FieldFocusCommitter(JTextField field) {
		this.field = field;
	}

	@Override
	public void focusGained(FocusEvent e) {
		// Deferred, because the field places the caret itself after this event.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				field.selectAll();
			}
		});
	}

	@Override
	public void focusLost(FocusEvent e) {
		if (field instanceof JFormattedTextField) {
			try {
				((JFormattedTextField) field).commitEdit();
			} catch (ParseException ex) {
				// keep the text as typed; the value stays the last valid one
			}
		}
	}
}
