package org.dornenor.simphy.panels.propertytable;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

/**
 * Table cell editor for text of several lines. The cell shows the text on a button; pressing it
 * opens a text area in a dialog, whose OK commits the text and whose cancel leaves the cell as it
 * was.
 */
public class MultilineTextCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {
	private static final long serialVersionUID = 1L;

	private final JButton button = new JButton();
	private final JTextArea textArea = new JTextArea(8, 30);
	private String text;

	public MultilineTextCellEditor() {
		button.setHorizontalAlignment(SwingConstants.LEADING);
		button.setFocusPainted(false);
		button.addActionListener(this);
		textArea.setLineWrap(true);
		textArea.setWrapStyleWord(true);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		text = value == null ? "" : value.toString();
		button.setText(text);
		return button;
	}

	@Override
	public Object getCellEditorValue() {
		return text;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		textArea.setText(text);
		int option = JOptionPane.showConfirmDialog(SwingUtilities.getWindowAncestor(button), new JScrollPane(textArea),
				null, JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE);
		if (option == JOptionPane.OK_OPTION) {
			text = textArea.getText();
			stopCellEditing();
		} else {
			cancelCellEditing();
		}
	}
}
