/*
 * Shows one labeled expression field per entry of a ValuePropertiesController and writes the field
 * texts back to it. Row i of valueFields matches controller index i, which applyExpressions and
 * the error text rely on. isValidInput applies the texts first, then checks each field and records
 * a message for the failing row. showInvalidInputMessage displays that message, so it must follow
 * a failed isValidInput.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.propertytable.PickerField;
import org.dornenor.simphy.resources.Messages;

public class ValuePropertiesPanel extends JPanel implements InputValidatable{
	private PickerField[] valueFields;
	private ValuePropertiesController controller;
	/**
	 * Null until isValidInput finds an invalid field; reset at the start of every check.
	 */
	private String errorMessage = null;
	
	/**
	 * Creates a new Panel with a new {@link ValuePropertiesController} for the given body
	 */
	public ValuePropertiesPanel(SimphyBody body){
		this(new ValuePropertiesController(body));
	}
	public ValuePropertiesPanel(ValuePropertiesController controller){
		
		if(controller ==null){
			controller = new ValuePropertiesController(null);
		}
		this.controller = controller;
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		//these lines automatically add nice gaps and spaces between components
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		// With a count of zero the panel has no rows, valueFields is empty and isValidInput
		// returns true.
		int count = controller.getControllerCount();
		GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
		GroupLayout.SequentialGroup horizontal = layout.createSequentialGroup();
		GroupLayout.ParallelGroup hLabels = layout.createParallelGroup();
		GroupLayout.ParallelGroup hFields = layout.createParallelGroup();
		
		// Two columns: every label goes in hLabels and every field in hFields, so the labels line
		// up on the left.
		horizontal.addGroup(hLabels);
		horizontal.addGroup(hFields);
		
		valueFields = new PickerField[count];
		//For the sake of being self-documenting, we assign the components to local variables first
		//Then we add those local variables to the groups
		for(int i=0 ; i < count ; i++){
			String name = controller.getControllerName(i);
			JLabel label = new JLabel(name, Icons.aboutIcon, JLabel.LEFT);
			
			valueFields[i] = new PickerField("",null, true);
			valueFields[i].setText(controller.getValueExpression(i));
			
			
			hLabels.addComponent(label);
			hFields.addComponent(valueFields[i]);
			
			// Each row pairs a label with its field, and the field's height is pinned to its
			// preferred size.
			vertical.addGroup(layout.createParallelGroup().addComponent(label).addComponent(valueFields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}

		layout.setHorizontalGroup(horizontal);
		
		layout.setVerticalGroup(vertical);

		
		

		
	}

	public ValuePropertiesController applyExpressions(){
		for(int i=0 ; i < valueFields.length ; i++){
			controller.setExpression(i, valueFields[i].getText());
		}
		return controller;
	}
	@Override
	public boolean isValidInput() {
		// Texts are written to the controller before checking, so even invalid expressions end up
		// stored in it.
		applyExpressions();
		errorMessage = null;
		//Checks from the last row; the message names the first invalid row found
		for(int i=valueFields.length-1 ; i>=0 ; i--){
			
			// Scanning from the end, the row reported is the invalid one with the highest index;
			// e.g. if rows 1 and 3 of four are invalid, the message names row 3.
			if (!valueFields[i].validateText()) {
				errorMessage = "Invalid expression for " + controller.getControllerName(i);
				return false;
			}
		}
		
		
		return true;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalidexpr.msg") + " ! \n" + errorMessage, Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);	
	}

}
