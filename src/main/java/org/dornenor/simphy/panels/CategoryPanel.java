package org.dornenor.simphy.panels;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

import org.dyn4j.collision.CategoryFilter;
import org.dyn4j.collision.Filter;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.resources.Messages;

/**
 * One check box per collision group, 1 to 31, for a body's category or mask. Group n is bit n-1
 * of the value.
 */
public class CategoryPanel extends JPanel implements ActionListener {
	private static final long serialVersionUID = 1L;

	/**
	 * The bits a value can hold; a body without a category filter has all of them set.
	 */
	private static final int ALL = Integer.MAX_VALUE;

	private final JCheckBox[] groupBoxes = new JCheckBox[31];

	/**
	 * @param body the body whose first fixture gives the starting value; may have no fixture
	 * @param isMask true to show the mask, false to show the category
	 */
	public CategoryPanel(SimphyBody body, boolean isMask) {
		int value = ALL;
		if (body != null && body.getFixtureCount() > 0) {
			Filter filter = body.getFixture(0).getFilter();
			if (filter instanceof CategoryFilter) {
				CategoryFilter cf = (CategoryFilter) filter;
				value = (int) (isMask ? cf.getMask() : cf.getCategory());
			}
		}
		JPanel grid = new JPanel(new GridLayout(4, 8));
		for (int i = 0; i < groupBoxes.length; i++) {
			groupBoxes[i] = new JCheckBox(Integer.toString(i + 1), (value & (1 << i)) != 0);
			grid.add(groupBoxes[i]);
		}
		JButton allButton = new JButton(Messages.lookup("table.property.category.all"));
		allButton.setActionCommand("all");
		allButton.addActionListener(this);
		JButton noneButton = new JButton(Messages.lookup("table.property.category.none"));
		noneButton.setActionCommand("none");
		noneButton.addActionListener(this);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT));
		buttons.add(allButton);
		buttons.add(noneButton);

		setLayout(new BorderLayout());
		add(grid, BorderLayout.CENTER);
		add(buttons, BorderLayout.PAGE_END);
	}

	/**
	 * The checked groups as bits.
	 */
	public int getCategory() {
		int value = 0;
		for (int i = 0; i < groupBoxes.length; i++) {
			if (groupBoxes[i].isSelected()) {
				value |= 1 << i;
			}
		}
		return value;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		boolean all = "all".equals(e.getActionCommand());
		for (JCheckBox box : groupBoxes) {
			box.setSelected(all);
		}
	}
}
