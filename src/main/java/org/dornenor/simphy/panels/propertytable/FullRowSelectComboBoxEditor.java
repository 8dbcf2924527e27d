package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

/**
 * Table cell editor backed by a combo box that fills the whole cell and opens its list as soon
 * as editing starts, so a single click chooses an option. Choosing ends editing.
 */
public class FullRowSelectComboBoxEditor extends DefaultCellEditor {
	private static final long serialVersionUID = 1L;

	private final JComboBox<Object> comboBox;

	public FullRowSelectComboBoxEditor(JComboBox<Object> comboBox) {
		super(comboBox);
		this.comboBox = comboBox;
		comboBox.setBorder(null);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		Component editor = super.getTableCellEditorComponent(table, value, isSelected, row, column);
		// Deferred until the table has placed the combo box, which must be showing to open.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (comboBox.isShowing()) {
					comboBox.showPopup();
				}
			}
		});
		return editor;
	}
}
