package org.dornenor.simphy.controls;

import java.util.Arrays;
import java.util.List;

import javax.swing.DefaultComboBoxModel;

/**
 * A drop-down list of names to check, read and written as one comma separated text.
 */
public class CheckBoxDropdown extends CheckableComboBox<CheckableItem> {

	/**
	 * @param names the names offered
	 * @param checkedNames the names checked at first, comma separated; may be null
	 */
	public CheckBoxDropdown(String[] names, String checkedNames) {
		super(new DefaultComboBoxModel<CheckableItem>());
		List<String> checked = checkedNames == null ? List.of()
				: Arrays.asList(checkedNames.trim().split("\\s*,\\s*"));
		DefaultComboBoxModel<CheckableItem> model = (DefaultComboBoxModel<CheckableItem>) getModel();
		for (String name : names) {
			model.addElement(new CheckableItem(name, checked.contains(name)));
		}
	}

	/**
	 * The checked names, comma separated, as the constructor reads them.
	 */
	public String getText() {
		return getDisplayText(getModel());
	}
}
