package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

/**
 * Table cell editor for an integer kept within [min, max]. Enter with text that is no such
 * integer beeps and keeps editing; any other stop with such text keeps the starting value.
 */
public class IntRangeCellEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	private final int minValue;
	private final int maxValue;
	private final JTextField textField;
	/**
	 * The cell's value when editing began.
	 */
	private Integer lastValue;
	private Integer value;

	public IntRangeCellEditor(int min, int max) {
		super(new JTextField());
		minValue = min;
		maxValue = max;
		textField = (JTextField) getComponent();
		textField.setHorizontalAlignment(JTextField.LEADING);
		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (parse(textField.getText()) == null)
					Toolkit.getDefaultToolkit().beep();
				else
					stopCellEditing();
			}
		});
	}

	/**
	 * The text as an integer within range, or null when it is none.
	 */
	Integer parse(String text) {
		try {
			int v = Integer.parseInt(text.trim());
			return v < minValue || v > maxValue ? null : v;
		} catch (NumberFormatException | NullPointerException e) {
			return null;
		}
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		lastValue = value instanceof Number ? ((Number) value).intValue() : parse("" + value);
		this.value = lastValue;
		textField.setText(lastValue == null ? "" : lastValue.toString());
		return textField;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		Integer parsed = parse(textField.getText());
		value = parsed == null ? lastValue : parsed;
		return super.stopCellEditing();
	}
}
