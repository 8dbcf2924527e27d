/*
 * Checks that FieldFocusCommitter, when the field loses focus, commits text that parses and
 * otherwise keeps the last committed value while leaving the typed text in place.
 */
package org.dornenor.simphy.listeners;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.text.DecimalFormat;

import javax.swing.JFormattedTextField;

import org.junit.jupiter.api.Test;

class FieldFocusCommitterTest {

	@Test
	void leavingAFormattedFieldCommitsOnlyTextThatParses() {
		JFormattedTextField field = new JFormattedTextField(new DecimalFormat("0.0##"));
		// With PERSIST, the field neither commits nor reverts on its own when focus is lost, so
		// any committed value seen here comes from the committer.
		field.setFocusLostBehavior(JFormattedTextField.PERSIST);
		field.setValue(1.5);
		FieldFocusCommitter committer = new FieldFocusCommitter(field);

		field.setText("2.25");
		// The listener is called directly with a null event, and no real focus change takes place.
		committer.focusLost(null);
		assertEquals(2.25, ((Number) field.getValue()).doubleValue());

		field.setText("abc");
		committer.focusLost(null);
		assertEquals(2.25, ((Number) field.getValue()).doubleValue());
		assertEquals("abc", field.getText());
	}
}
