/*
 * Edits a variable name in a table cell through a borderless text field and accepts only
 * identifier-like names. Enter validates the typed text and either commits it or beeps and keeps
 * editing. Losing focus commits without reading the text. When no valid name was confirmed with
 * Enter, stopping reverts to the starting value if that value was itself valid; otherwise the
 * editor value is null.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JFormattedTextField;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;

import org.dornenor.simphy.SimphyFrame;

/**
 * A cell editor for variable names.
 */
public class VariableNameEditor extends DefaultCellEditor {
	final public static Pattern VECTOR_PATTERN = Pattern.compile("^((\\+|-)?\\d+(\\.\\d+)?),\\s*((\\+|-)?\\d+(\\.\\d+)?)$");

	/**
	 * Field initializers run after the super constructor has stored the JFormattedTextField, so
	 * this cast sees that component.
	 */
	JTextField textField = (JFormattedTextField) getComponent();
	boolean pending;
	String fallbackName;
	String chosenName;

	public VariableNameEditor() {
		super(new JFormattedTextField());
		textField.setHorizontalAlignment(SwingConstants.LEADING);
		textField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
			}
			public void focusLost(FocusEvent event) {
				stopCellEditing();
			}
		});

		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				final String value = validateName(textField.getText());

				if(value != null) {
					chosenName = value;
				}
				else {
					chosenName = null;
				}

				if(chosenName == null) {
					Toolkit.getDefaultToolkit().beep();
				}
				else {
					stopCellEditing();
				}
			}
		});

		textField.setBorder(null);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		if(value == null) {
			System.err.println("Null set on variable name in class " + getClass().getName());
			value = "";
		}

		textField.setText(value.toString());
		// Kept as the value to return if editing stops without a confirmed Enter; it is null when
		// the starting text is not a valid name.
		fallbackName = validateName(value.toString());
		chosenName = null;

		return textField;
	}

	@Override
	public Object getCellEditorValue() {
		if(chosenName == null) {
			return null;
		}

		return chosenName;
	}

	private String validateName(String name) {
		// matches needs the whole string to fit: "_a1" and "x2" pass, while "2x", "a-b" and the
		// empty string fail.
		if(name == null || name.matches("[_a-zA-Z][a-zA-Z0-9_]*") == false) {
			return null;
		}

		return name;
	}

	@Override
	public boolean stopCellEditing() {
		if(chosenName == null) {
			chosenName = fallbackName;
		}

		if(SimphyFrame.debugMode) {
			System.err.println("Chosen value is " + chosenName);
		}

		return super.stopCellEditing();
	}
}
