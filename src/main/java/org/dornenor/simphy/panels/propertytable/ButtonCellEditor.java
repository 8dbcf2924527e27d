package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JTable;

/**
 * A cell editor that is a button with fixed text. Pressing it ends editing and runs the action;
 * the cell keeps the button text.
 */
public class ButtonCellEditor extends DefaultCellEditor implements ActionListener {
	private static final long serialVersionUID = 1L;

	private final JButton button;
	private final String text;
	private final Action action;

	/**
	 * @param checkBox the component DefaultCellEditor needs; it is not shown
	 * @param text the button text
	 * @param action run when the button is pressed
	 */
	public ButtonCellEditor(JCheckBox checkBox, String text, Action action) {
		super(checkBox);
		this.text = text;
		this.action = action;
		button = new JButton(text);
		button.setFocusPainted(false);
		button.addActionListener(this);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return text;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Editing ends before the action, which may open a modal dialog.
		stopCellEditing();
		if (action != null) {
			action.actionPerformed(new ActionEvent(button, ActionEvent.ACTION_PERFORMED, text));
		}
	}
}
