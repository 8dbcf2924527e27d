/*
 * A combo box whose popup rows render as check boxes showing each item's checked flag, and whose
 * closed face shows getDisplayText. Each updateUI rebuilds renderer and listener; a left-button
 * action sets keepOpen and toggles the selected index.
 */
package org.dornenor.simphy.controls;

import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.JCheckBox;
import javax.swing.JLabel;

class CheckableComboBox<E extends CheckableItem> extends ItemComboBox<E> {

	private transient ActionListener modifierListener;

	protected CheckableComboBox(ComboBoxModel<E> model) {
		super(model);
	}

	@Override
	public void updateUI() {
		setRenderer(null);
		// Removes the previous listener first, so repeated updateUI calls never stack duplicate
		// listeners.
		removeActionListener(modifierListener);

		super.updateUI();

		modifierListener = e -> {
			if ((e.getModifiers() & InputEvent.BUTTON1_MASK) != 0) {
				keepOpen = true;
				toggleItem(getSelectedIndex());
			}
		};
		addActionListener(modifierListener);

		JLabel label = new JLabel(" ");
		JCheckBox check = new JCheckBox(" ");
		setRenderer((list, value, index, isSelected, cellHasFocus) -> {
			// A negative index is the closed box face; empty text becomes a space so the label is
			// never blank.
			if (index < 0) {
				String text = getDisplayText(list.getModel());
				label.setText(text.isEmpty() ? " " : text);
				return label;
			} else {
				check.setText(Objects.toString(value, ""));
				check.setSelected(value.isChecked());
				if (isSelected) {
					check.setBackground(list.getSelectionBackground());
					check.setForeground(list.getSelectionForeground());
				} else {
					check.setBackground(list.getBackground());
					check.setForeground(list.getForeground());
				}
				return check;
			}
		});

		installActions();
	}
}
