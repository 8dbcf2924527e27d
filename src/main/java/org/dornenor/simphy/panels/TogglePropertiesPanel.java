package org.dornenor.simphy.panels;

import java.awt.Window;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;

/**
 * One field per toggle of a TogglePropertiesController, holding true, false or an expression;
 * field i is always bound to controller mode i.
 */
public class TogglePropertiesPanel extends JPanel implements InputValidatable {
	private PickerField[] toggleFields;
	private TogglePropertiesController controller;
	private String errorMessage = null;

	/**
	 * Creates a new Panel with a new {@link TogglePropertiesController} for the given body
	 */
	public TogglePropertiesPanel(SimphyBody body) {
		this(new TogglePropertiesController(body));
	}

	public TogglePropertiesPanel(TogglePropertiesController controller) {
		if (controller == null) {
			controller = new TogglePropertiesController(null);
		}
		this.controller = controller;
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);

		int count = controller.getControllerCount();
		GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
		GroupLayout.SequentialGroup horizontal = layout.createSequentialGroup();
		GroupLayout.ParallelGroup hLabels = layout.createParallelGroup();
		GroupLayout.ParallelGroup hFields = layout.createParallelGroup();
		horizontal.addGroup(hLabels);
		horizontal.addGroup(hFields);

		toggleFields = new PickerField[count];
		for (int i = 0; i < count; i++) {
			JLabel label = new JLabel(controller.getControllerName(i), Icons.aboutIcon, JLabel.LEFT);
			toggleFields[i] = new PickerField("", null, true);
			toggleFields[i].setText(controller.getEnabledExpression(i));

			hLabels.addComponent(label);
			hFields.addComponent(toggleFields[i]);
			vertical.addGroup(layout.createParallelGroup().addComponent(label).addComponent(toggleFields[i],
					GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		layout.setHorizontalGroup(horizontal);
		layout.setVerticalGroup(vertical);
	}

	/**
	 * Writes every field into the controller: true and false set the toggle at once, anything
	 * else becomes its expression.
	 */
	public TogglePropertiesController applyToggles() {
		for (int i = 0; i < toggleFields.length; i++) {
			controller.setExpression(i, toggleFields[i].getText());
		}
		return controller;
	}

	@Override
	public boolean isValidInput() {
		errorMessage = null;
		for (int i = 0; i < toggleFields.length; i++) {
			// true and false are fixed values, not expressions.
			String text = toggleFields[i].getText().trim();
			if (!text.equalsIgnoreCase("true") && !text.equalsIgnoreCase("false") && !toggleFields[i].validateText()) {
				errorMessage = controller.getControllerName(i);
				return false;
			}
		}
		return true;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalidexpr.msg") + " ! \n" + errorMessage,
				Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
	}
}
