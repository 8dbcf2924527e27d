package org.dornenor.simphy.panels.propertytable;

import com.formdev.flatlaf.extras.components.FlatButton;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

/**
 * A button that opens a popup of check boxes. Each toggle is reported to the selection listener
 * with the item's index; the popup stays open so several items can be toggled in a row.
 */
public class CheckBoxPopupButton extends FlatButton {

	/**
	 * Receives the toggles and the opening and closing of the popup.
	 */
	public interface SelectionListener {
		void itemToggled(int index, boolean state);

		/** Called just before the popup becomes visible, so the states can be refreshed. */
		void popupShown();

		void popupHidden();
	}

	private final Component owner;
	final JPopupMenu popup = new JPopupMenu();
	private final JCheckBoxMenuItem[] items;
	private SelectionListener selectionListener;

	/**
	 * @param owner component given the focus back when the popup closes, may be null
	 * @param text the button's text, may be null
	 * @param labels the check box labels
	 * @param states the initial states, one per label
	 */
	public CheckBoxPopupButton(Component owner, String text, String[] labels, boolean[] states) {
		super();
		this.owner = owner;
		setText(text);
		items = new JCheckBoxMenuItem[labels.length];
		for (int i = 0; i < labels.length; i++) {
			final int index = i;
			items[i] = new JCheckBoxMenuItem(labels[i], states[i]);
			items[i].putClientProperty("CheckBoxMenuItem.doNotCloseOnMouseClick", Boolean.TRUE);
			items[i].addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					if (selectionListener != null) {
						selectionListener.itemToggled(index, items[index].isSelected());
					}
				}
			});
			popup.add(items[i]);
		}
		popup.addPopupMenuListener(new PopupMenuListener() {
			@Override
			public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
				if (selectionListener != null) {
					selectionListener.popupShown();
				}
			}

			@Override
			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (selectionListener != null) {
					selectionListener.popupHidden();
				}
				if (CheckBoxPopupButton.this.owner != null) {
					CheckBoxPopupButton.this.owner.requestFocus();
				}
			}

			@Override
			public void popupMenuCanceled(PopupMenuEvent e) {
			}
		});
		addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				popup.show(CheckBoxPopupButton.this, 0, getHeight());
			}
		});
	}

	public void setSelectionListener(SelectionListener selectionListener) {
		this.selectionListener = selectionListener;
	}

	/**
	 * Sets the check boxes without reporting toggles; extra or missing states are ignored.
	 */
	public void setCheckedStates(boolean[] states) {
		for (int i = 0; i < items.length && i < states.length; i++) {
			items[i].setSelected(states[i]);
		}
	}
}
