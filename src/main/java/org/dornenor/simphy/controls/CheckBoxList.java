package org.dornenor.simphy.controls;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;

/**
 * A vertical list of check boxes, one per label, that reports which ones are checked.
 */
public class CheckBoxList extends JComponent {

	private final JCheckBox[] boxes;

	/**
	 * checked[i] gives the starting state of labels[i]; a missing entry starts unchecked.
	 */
	public CheckBoxList(String[] labels, boolean[] checked) {
		setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
		boxes = new JCheckBox[labels.length];
		for (int i = 0; i < labels.length; i++) {
			boxes[i] = new JCheckBox(labels[i], checked != null && i < checked.length && checked[i]);
			add(boxes[i]);
		}
	}

	/**
	 * Indices of the checked boxes, in ascending order.
	 */
	public int[] getCheckedIndices() {
		int count = 0;
		int[] indices = new int[boxes.length];
		for (int i = 0; i < boxes.length; i++) {
			if (boxes[i].isSelected()) indices[count++] = i;
		}
		return java.util.Arrays.copyOf(indices, count);
	}
}
