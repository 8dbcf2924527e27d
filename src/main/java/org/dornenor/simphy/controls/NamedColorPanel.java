package org.dornenor.simphy.controls;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JPanel;

/**
 * A single panel that uses a {@link GroupLayout} to
 * show a {@link ColorSwatch} next to a {@link JCheckBox}.
 * Actions from either component are forwarded, with this panel
 * as their source, to the listener set by {@link #setActionListener(ActionListener)}.
 *
 * @see JCheckBox#addActionListener(ActionListener)
 */
public class NamedColorPanel extends JPanel implements ActionListener {
	/**
	 * The swatch used to paint the color
	 */
	private ColorSwatch swatch;
	/**
	 * The check box of this panel.
	 */
	private JCheckBox checkBox;
	/**
	 * An action listener for monitoring an interaction from any component
	 * of this panel.
	 */
	private ActionListener actionListener;

	/**
	 * Create a new option component.
	 *
	 * @param text        the check box text
	 * @param c           the swatch color
	 * @param checkBoxVal whether the check box is selected
	 */
	public NamedColorPanel(String text, Color c, Boolean checkBoxVal) {
		// Create a new swatch to hold the color
		this.swatch = new ColorSwatch(c);
		// Create a new check box to hold the enabled property of the
		// associated color
		this.checkBox = new JCheckBox();
		// The Boolean is unboxed here, so a null value throws NullPointerException.
		this.checkBox.setSelected(checkBoxVal);
		this.checkBox.setText(text);
		// Both children report to this panel, which forwards their actions.
		this.checkBox.addActionListener(this);
		this.swatch.setActionListener(this);

		// Finally, connect them
		this.setBorder(null);
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateGaps(true);
		GroupLayout.SequentialGroup hGroup = layout.createSequentialGroup();
		// Using PREFERRED_SIZE as both minimum and maximum keeps each child at its preferred size,
		// side by side.
		hGroup.addComponent(this.swatch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
		hGroup.addComponent(this.checkBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setHorizontalGroup(hGroup);
		// Centers the swatch and check box vertically against each other.
		GroupLayout.ParallelGroup vGroup = layout.createParallelGroup(GroupLayout.Alignment.CENTER);
		vGroup.addComponent(this.swatch, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
		vGroup.addComponent(this.checkBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE);
		layout.setVerticalGroup(vGroup);
	}

	/**
	 * Sets the swatch color and whether the check box is selected.
	 *
	 * @param color   the color to set
	 * @param enabled whether the check box is selected
	 */
	public void setValue(Color color, boolean enabled) {
		// setSelected does not fire an ActionEvent, so the listener is not notified here.
		this.checkBox.setSelected(enabled);
		this.swatch.setColor(color);
	}

	/**
	 * Returns the color of this panel.
	 */
	public Color getColor() {
		return this.swatch.getColor();
	}

	/**
	 * Returns whether the check box contained in this panel is checked.
	 */
	public boolean isChecked() {
		return this.checkBox.isSelected();
	}

	/**
	 * Sets whether the check box is selected, without notifying the listener.
	 */
	public void setChecked(boolean checked) {
		this.checkBox.setSelected(checked);
	}

	/**
	 * Sets the swatch color.
	 */
	public void setColor(Color color) {
		this.swatch.setColor(color);
	}

	/**
	 * Returns the check box text.
	 */
	public String getLabelText() {
		return this.checkBox.getText();
	}

	/**
	 * Sets the action listener notified whenever either the
	 * {@link #checkBox} or the {@link #swatch} triggers an action.
	 */
	public void setActionListener(ActionListener actionListener) {
		this.actionListener = actionListener;
	}

	/**
	 * Sets the swatch background, whether the check box is enabled
	 * and the check box text.
	 */
	public void update(String text, Color c, Boolean checkBoxVal) {
		// Unlike setValue, this sets the swatch background and the check box's enabled state, not
		// its color or selection. The Boolean must not be null.
		this.swatch.setBackground(c);
		this.checkBox.setEnabled(checkBoxVal);
		this.checkBox.setText(text);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The source is rewritten to this panel, so a listener cannot use the source to tell the
		// swatch from the check box.
		e.setSource(this);
		// Without a listener, actions are dropped.
		if (actionListener != null) {
			actionListener.actionPerformed(e);
		}
	}
}
