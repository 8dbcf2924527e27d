package org.dornenor.simphy.controls;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.accessibility.Accessible;
import javax.swing.AbstractAction;
import javax.swing.ComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.KeyStroke;
import javax.swing.ListModel;
import javax.swing.plaf.basic.ComboPopup;

/**
 * A combo box whose items are checked and unchecked in its popup. The closed box shows the
 * checked labels.
 */
class ItemComboBox<E extends CheckableItem> extends JComboBox<E> {

	/**
	 * Set when a click has toggled an item, so the popup stays open for that one click.
	 */
	protected boolean keepOpen;

	protected ItemComboBox(ComboBoxModel<E> model) {
		super(model);
	}

	@Override
	public void setPopupVisible(boolean visible) {
		if (keepOpen) {
			keepOpen = false;
		} else {
			super.setPopupVisible(visible);
		}
	}

	/**
	 * Flips the checked state of the item at index while the popup is open.
	 */
	protected void toggleItem(int index) {
		if (isPopupVisible() && index >= 0) {
			E item = getItemAt(index);
			item.setChecked(!item.isChecked());
			// Selecting again repaints the closed box with the new text.
			setSelectedIndex(-1);
			setSelectedItem(item);
		}
	}

	/**
	 * The labels of the checked items, in model order, separated by ", ".
	 */
	protected String getDisplayText(ListModel<? extends E> model) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < model.getSize(); i++) {
			E item = model.getElementAt(i);
			if (item.isChecked()) {
				if (text.length() > 0) {
					text.append(", ");
				}
				text.append(item);
			}
		}
		return text.toString();
	}

	/**
	 * Lets the space key toggle the item highlighted in the popup.
	 */
	protected void installActions() {
		getActionMap().put("checkbox-select", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Accessible popup = getAccessibleContext().getAccessibleChild(0);
				if (popup instanceof ComboPopup) {
					toggleItem(((ComboPopup) popup).getList().getSelectedIndex());
				}
			}
		});
		getInputMap(WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0),
				"checkbox-select");
	}
}
