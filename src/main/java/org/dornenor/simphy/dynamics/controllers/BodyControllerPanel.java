/*
 * Form for a controller's name, x/y expressions and enable condition, with a mode chooser shown
 * only for PropertyController. One constructor wraps an existing controller; the other creates one
 * of the given class by reflection through its (SimphyBody) constructor. getController copies the
 * fields back into the controller, and isValidInput calls it, so validating also commits the
 * input. Changing the mode combo switches the property controller's mode and reloads the x field.
 */
package org.dornenor.simphy.dynamics.controllers;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.InputValidatable;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.reflect.Instantiator;
import org.dornenor.simphy.utilities.reflect.InstantiationException;

public class BodyControllerPanel extends JPanel implements ActionListener, InputValidatable{
	
	private static final long serialVersionUID = 2036550577745400369L;
	
	private JTextField nameField;
	private PickerField xField;
	private PickerField yField, enableField;
	private AbstractBodyController controller;
	JComboBox<String> modeCombo;	
	JLabel typeLabel;
	
	private String text = "";
	
	public BodyControllerPanel(AbstractBodyController controller){
		this.controller = controller;
		
		buildUi();
	}

	public BodyControllerPanel(SimphyBody body, Class<? extends AbstractBodyController> controllerType) {
		
		JLabel labelPoint = new JLabel(Messages.lookup("panel.forceAtPoint.point"), Icons.aboutIcon, SwingConstants.LEFT);
		labelPoint.setToolTipText(Messages.lookup("panel.forceAtPoint.point.tooltip"));
				
		try {
			// The class needs a constructor taking one SimphyBody, which the acceleration, angle,
			// angular velocity and force controllers all have.
			this.controller = (AbstractBodyController) Instantiator.forConstructor(controllerType, new Class<?>[]{SimphyBody.class})
					.newInstance(new Object[]{body});		
			
		} catch (InstantiationException e) {			
			e.printStackTrace();
		}
		
		// New non-property controllers start from "0" so the fields open with a valid expression;
		// scalar subclasses drop the y.
		if (!(this.controller instanceof PropertyController)){
			this.controller.setExpressions("0", "0");
		}
		
		buildUi();
	}
	
	private void buildUi(){
		
		JLabel labelName = new JLabel(Messages.lookup("panel.forceAtPoint.name"), Icons.aboutIcon, SwingConstants.LEFT);
		labelName.setToolTipText(Messages.lookup("panel.forceAtPoint.name.tooltip"));
		nameField = new JTextField(controller.getName());	
		
		// Shows the class name without "Controller", e.g. AccelerationController becomes
		// "Acceleration"; the tooltip template is filled with the unit.
		typeLabel = new JLabel(controller.getClass().getSimpleName().replace("Controller", ""), Icons.aboutIcon, SwingConstants.LEFT);
		typeLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.bodycontroller.tooltip"), controller.getUnit()));
				
		JLabel labelDeltaX = new JLabel(Messages.lookup("x"));
		JLabel labelDeltaY = new JLabel(Messages.lookup("y"));
		
		xField = new PickerField("", new String[]{"x", "y", "r", "th", "T", "v_x","v_y", "w"});		
		yField = new PickerField("", new String[]{"x", "y", "r", "th", "T", "v_x","v_y", "w"});		
		
		xField.setText(controller.getxExpr());
		yField.setText(controller.getyExpr());
		
		JLabel labelForceEnable = new JLabel(Messages.lookup("panel.forceAtPoint.force.enabled"), Icons.aboutIcon, SwingConstants.LEFT);
		labelForceEnable.setToolTipText(Messages.lookup("panel.bodycontroller.enabled.tooltip"));
		
		// Scalar controllers hide the y row and both axis labels, leaving one x field.
		yField.setVisible(controller.isVector());
		labelDeltaY.setVisible(controller.isVector());
		labelDeltaX.setVisible(controller.isVector());
		
		enableField = new PickerField("", null, false);
		// Shows "true", "false" or the condition text, which getController parses back.
		enableField.setText(controller.getEnableExpression());
				
		
		JLabel labelChooser = new JLabel(Messages.lookup("panel.propertyController.name"), Icons.aboutIcon, SwingConstants.LEFT);;
		labelChooser.setToolTipText(Messages.lookup("panel.propertyController.name.tooltip"));
		
		// The combo's indices must line up with PropertyController modes, since the selected index
		// goes to setMode and getMode picks the selected item.
		modeCombo = new JComboBox<>(PropertyController.propertyControllers);		
		modeCombo.addActionListener(this);
		
		if (!(controller instanceof PropertyController)){
			labelChooser.setVisible(false);
			modeCombo.setVisible(false);
		}
		else {
			PropertyController propertyController = (PropertyController)controller;
			modeCombo.setSelectedIndex(propertyController.getMode());
			typeLabel.setText(modeCombo.getSelectedItem() + "");
		}
		
		// Empty labels fill grid cells so the x, y and enable rows line up across the two columns.
		JLabel labelDummy1 = new JLabel(); 
		JLabel labelDummy2 = new JLabel();
		
		GroupLayout layout = new GroupLayout(this);		
		setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		// Labels form the left column and inputs the right; each parallel group in the vertical
		// layout pairs one label with its inputs as a row.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(labelChooser)
						.addComponent(labelName)
						.addComponent(typeLabel)
						.addComponent(labelDummy1)
						.addComponent(labelForceEnable))				
				.addGroup(layout.createParallelGroup()
						.addComponent(modeCombo)
						.addComponent(nameField)
						.addGroup(layout.createSequentialGroup()
								.addComponent(xField)
								.addComponent(labelDeltaX))
						.addGroup(layout.createSequentialGroup()
								.addComponent(yField)
								.addComponent(labelDeltaY))								
						.addGroup(layout.createSequentialGroup()
								.addComponent(enableField)
								.addComponent(labelDummy2))
						)						
				);

		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(labelChooser)
						.addComponent(modeCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(labelName)
						.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(typeLabel)
						.addComponent(xField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelDeltaX))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(labelDummy1)
						.addComponent(yField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelDeltaY))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)					
						.addComponent(labelForceEnable)
						.addComponent(enableField,GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(labelDummy2))				
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER))
				);
		
	}

	public AbstractBodyController getController() {
		
		// Enable condition and name are set first; setExpressions then reparses and evaluates,
		// keeping any parse error for showInvalidInputMessage.
		controller.setEnableExpression(enableField.getText());
		controller.setName(nameField.getText());		
		// Scalar controllers get null for y whatever the hidden field holds.
		controller.setExpressions(xField.getText(), controller.isVector() ? yField.getText(): null);
		return controller;
	}
	
	@Override
	public boolean isValidInput() {
		// Commits the fields before checking, so the controller holds the typed input even when it
		// is rejected.
		return getController().isValidExpr();
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		// Appends the message from the last createParser failure, which is null when the text
		// parsed but failed validation.
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalidexpr.msg") + " ! \n" + controller.getParseErrorMessage(), Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		return;
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Only the mode combo is handled here; it retitles the type label, sets the mode and
		// reloads the x field from the controller's current x expression.
		if (event.getSource() == modeCombo){
			typeLabel.setText(modeCombo.getSelectedItem() + "");
			((PropertyController)controller).setMode(modeCombo.getSelectedIndex());
			this.xField.setText(controller.getxExpr());
	    }		
	}

}
