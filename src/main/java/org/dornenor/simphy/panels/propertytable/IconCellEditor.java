package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.icons.IconFont;

/**
 * Cell editor for IconFont values. It shows a label with the icon glyph, a text field with the
 * icon name and an arrow button that opens the picker. The picker reports the user's choice back
 * through update.
 */
public class IconCellEditor extends DefaultCellEditor implements ActionListener, Observer {
	ColorPicker iconPicker;
	JLabel iconLabel;
	JPanel panel;
	JTextField textField;
	JButton arrowButton;
	boolean active;
	IconFont originalIcon;
	IconFont selectedIcon;
	/**
	 * icon font used by the label showing the selected icon
	 */
	private Font labelFont = IconFont.font.deriveFont(Font.PLAIN, 13f);

	/**
	 * Initialize the editor
	 */
	public IconCellEditor() {
		// The table is given the panel built below, not this text field, because
		// getTableCellEditorComponent returns panel.
		super(new JTextField());
		iconPicker = new ColorPicker(SimphyFrame.instance, this);
		iconLabel = new JLabel();
		iconLabel.setOpaque(true);
		textField = new JTextField();
		/*
		 * Use the icon font so the icon glyph is shown on the label
		 */
		iconLabel.setFont(labelFont);
		iconLabel.setHorizontalAlignment(SwingConstants.LEFT);
		arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));

		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());

		panel.add(iconLabel, BorderLayout.WEST);
		panel.add(textField, BorderLayout.CENTER);
		panel.add(arrowButton, BorderLayout.EAST);
		arrowButton.addActionListener(this);
		textField.setHorizontalAlignment(SwingConstants.LEFT);
		textField.setBorder(new EmptyBorder(0, 2, 0, 0));
		// Skip input verification when focus moves away from the text field.
		textField.setVerifyInputWhenFocusTarget(false);
		
		/**
		 * lose focus - cancel editing unless the picker is showing
		 */
		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// While the picker is showing, focus has moved to it, so editing must stay open
				// for update to deliver the choice.
				if(!iconPicker.isShowing())
					cancelCellEditing();
			}

			@Override
			public void focusGained(FocusEvent e) {

			}
		});

		/*
		 * When the Enter key is pressed while the textField is being edited, the
		 * entered text is looked up as an icon name. An empty text clears the icon,
		 * an unknown name restores the original icon. Editing is then stopped.
		 */
		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				String s = textField.getText();
				if (s == null || s.isEmpty()) {
					selectedIcon = null;
				} else {
					try {
						// Any text that valueOf rejects falls back to the icon the cell held when
						// editing began. An untouched blank field holds " ", which is not empty,
						// so Enter keeps the original icon.
						selectedIcon = IconFont.valueOf(s);
					} catch (Exception ex) {
						selectedIcon = originalIcon;
					}
				}
				stopCellEditing();
			}
		});
	}

	/**
	 * Return a panel with a label showing the icon set in the TableModel, a text
	 * field with the icon name and a button with a down arrow.
	 * 
	 * @param isSelected
	 *                       unused
	 * @param row
	 *                       unused
	 * @param column
	 *                       unused
	 * @return An editor component with the three elements, described above.
	 */
	@Override
	public Component
			getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// The value must be an IconFont, null (its string form is "null", so it reaches the cast
		// as null) or something whose string form is empty. Any other type fails the cast.
		IconFont ico = (("" + value).isEmpty()) ? null : (IconFont) value;
		// A single space, rather than empty text, keeps the label and field from collapsing when
		// no icon is set.
		iconLabel.setText(ico != null ? ico.getUnicode() + "" : " ");

		// update the textfield
		textField.setText((ico != null) ? ico.name() : " ");

		// update the selected icon in the picker
		iconPicker.setSelectedIcon(ico);

		// Kept as the fallback for names that cannot be resolved on Enter.
		originalIcon = ico;
		selectedIcon = ico;

		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Deferred because the panel is not yet part of the table when it is returned.
				// Initial focus goes to the arrow button, not the text field.
				arrowButton.requestFocus();
			}
		});

		return panel;
	}

	/**
	 * Set the value to be placed into the PropertyTableModel when editing is
	 * stopped. This value is set when (i) Enter-key is pressed when editing the
	 * JTextField (ii) New value is selected in the ColorPicker (iii) Nothing in the
	 * textfield - set the getCellEditorValue to null
	 * <p>
	 * (From the docs: This method is also called when editing is completed, so it
	 * should return the new value to be stored in the cell.)
	 */
	@Override
	public Object getCellEditorValue() {
		// A null result clears the icon in the cell.
		return selectedIcon;
	}

	/**
	 * Logs the chosen icon in debug mode and stops editing.
	 */
	@Override
	public boolean stopCellEditing() {
		if (SimphyFrame.debugMode)
			System.err.println("Chosen icon is " + selectedIcon);
		return super.stopCellEditing();
	}

	/**
	 * Called by the icon picker when an icon is chosen by the user
	 */
	@Override
	public void update(Observable o, Object arg) {
		// cancel edit if null value returned
		if (arg == null) {
			// Cancelling leaves the cell with the value it had before editing.
			cancelCellEditing();
			return;
		}
		selectedIcon = (IconFont) arg;
		selectedIcon = (selectedIcon == null) ? originalIcon : selectedIcon;

		// update the textfield
		textField.setText((selectedIcon != null) ? selectedIcon.name() : " ");
		// update the icon shown to the left of the textField
		iconLabel.setText((selectedIcon != null) ? selectedIcon.getUnicode() + "" : " ");
		stopCellEditing();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The picker opens next to the arrow button. Its choice returns through update.
		iconPicker.showNear(arrowButton);
	}
}
