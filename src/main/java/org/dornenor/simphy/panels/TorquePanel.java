/*
 * Edits a torque controller through a form with three rows (name, torque expression and enable
 * expression), each a label beside its field. The constructor copies the controller's current
 * values into the fields. buildController then makes a new TorqueController from the field texts,
 * keeps the old one's body, and stores it in the controller field. isValidInput runs that rebuild,
 * so the parse error shown by showInvalidInputMessage belongs to the controller built from the
 * latest text; call it before showing the message.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;

public class TorquePanel extends JPanel implements InputValidatable{
	
	private static final long serialVersionUID = -8783145037910466714L;
	
	private JTextField nameField;
	private PickerField torqueExpressionField;
	private TorqueController controller;
	private PickerField enableExpressionField;

	public TorquePanel(TorqueController controller){
		// A null controller is replaced by one with no body and torque expression "0", so the
		// getters below and the later getBody call have an object to read.
		if(controller ==null){
			controller = new TorqueController(null, "0");
		}
		JLabel nameLabel = new JLabel(Messages.lookup("panel.forceAtPoint.name"), Icons.aboutIcon, JLabel.LEFT);
		nameLabel.setToolTipText(Messages.lookup("panel.forceAtPoint.name.tooltip"));
		nameField = new JTextField(controller.getName());
		
		JLabel torqueLabel = new JLabel(Messages.lookup("panel.torque"), Icons.aboutIcon, JLabel.LEFT);
		// MessageFormat fills the tooltip pattern's placeholder with the localized torque unit.
		torqueLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.torque.tooltip"), Messages.lookup("unit.torque")));
		
		// Assigned after the null check so the field holds the replacement controller when null
		// was passed.
		this.controller = controller;
		
		JLabel enableLabel = new JLabel(Messages.lookup("panel.forceAtPoint.force.enabled"), Icons.aboutIcon, JLabel.LEFT);
		enableLabel.setToolTipText(Messages.lookup("panel.bodycontroller.enabled.tooltip"));
		enableExpressionField = new PickerField("", null, false);
		enableExpressionField.setText(controller.getEnableExpression());
		
		torqueExpressionField = new PickerField("0", new String[]{"x", "y", "r", "th", "T", "v", "v_x", "v_y", "w"});
		torqueExpressionField.setText(controller.getxExpr());

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		//these lines automatically add nice gaps and spaces between components
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		layout.setHorizontalGroup(
				layout.createSequentialGroup()
					.addGroup(layout.createParallelGroup().addComponent(nameLabel).addComponent(torqueLabel).addComponent(enableLabel))
					.addGroup(layout.createParallelGroup().addComponent(nameField).addComponent(torqueExpressionField).addComponent(enableExpressionField))
				);
		
		layout.setVerticalGroup(
					layout.createSequentialGroup()
						.addGroup(layout.createParallelGroup().addComponent(nameLabel).addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(layout.createParallelGroup().addComponent(torqueLabel).addComponent(torqueExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
						.addGroup(layout.createParallelGroup().addComponent(enableLabel).addComponent(enableExpressionField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				);
	
	}
	public TorqueController buildController(){
		// Replaces the controller field, so the panel's later reads, including the parse error
		// message, use this new instance rather than the one passed to the constructor.
		controller = new TorqueController(controller.getBody(), torqueExpressionField.getText());
		controller.setName(nameField.getText());
		controller.setEnableExpression(enableExpressionField.getText());
		return controller;
	}
	
	@Override
	public boolean isValidInput(){
		
		controller.setName(nameField.getText());
		
		controller.setEnableExpression(enableExpressionField.getText());
		
		return buildController().isValidExpr();
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalidexpr.msg") + " ! \n" + controller.getParseErrorMessage(), Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);	
	}
	
	
}
