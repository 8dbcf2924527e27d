/*
 * Modal dialog that creates or edits a body controller by hosting one of three input panels chosen
 * by controller type. show builds a new controller for a body and returns it, or null on cancel;
 * edit opens an existing one. setVisible(true) blocks until Cancel or a successful Apply hides the
 * dialog, and then the cancelled flag decides the outcome. Every content panel is cast to
 * InputValidatable, so a panel added here must implement it.
 */
package org.dornenor.simphy.dynamics.controllers;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.panels.InputValidatable;
import org.dornenor.simphy.panels.TogglePropertiesPanel;
import org.dornenor.simphy.panels.ValuePropertiesPanel;
import org.dornenor.simphy.resources.Messages;

public class BodyControllerDialog extends JDialog implements ActionListener{
		
	private static final long serialVersionUID = -4163908262191446380L;
	
	/**
	 * Starts true so closing the window without Apply counts as cancel.
	 */
	private boolean cancelled = true;	
	private JPanel content;	
	private JButton cancelButton, applyButton;
	
	private BodyControllerDialog(Window parent, SimphyBody body, Class<? extends AbstractBodyController> controllerType){
		super(parent, "", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.setTitle(controllerType.getSimpleName() + " for " + body);		
				
		// Toggle and value property controllers get their own panels; every other type uses the
		// generic expression panel.
		if (controllerType == TogglePropertiesController.class){
			content = new TogglePropertiesPanel(body);
		}
		else if (controllerType == ValuePropertiesController.class){
			content = new ValuePropertiesPanel(body);
		}
		else {
			content = new BodyControllerPanel(body, controllerType);
		}
		
		buildDialog();		
	}
	
	private BodyControllerDialog(Window parent, AbstractBodyController controller){
		super(parent, "", Dialog.ModalityType.APPLICATION_MODAL);
		
		this.setTitle(controller.getClass().getSimpleName() + " for " + controller.getBody());		
		
		// Setting the same body again lets subclasses refresh body-derived state; ForceController
		// re-reads initAngle and places its point again.
		controller.setBody(controller.body);
		
		if (controller instanceof TogglePropertiesController){
			content = new TogglePropertiesPanel ((TogglePropertiesController)controller);
		}		
		else if (controller instanceof ValuePropertiesController){
			content = new ValuePropertiesPanel ((ValuePropertiesController)controller);
		}
		else {
			content = new BodyControllerPanel(controller);
		}
		
		buildDialog();		
	}
	
	private void buildDialog(){
				
		cancelButton = new JButton(Messages.lookup("button.cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		
		applyButton = new JButton(Messages.lookup("button.apply"));
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);

		TintedPanel buttonPane = new TintedPanel();
		
		buttonPane.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPane.add(cancelButton);		
		buttonPane.add(applyButton);				
		
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(content, BorderLayout.CENTER);
		contentPane.add(buttonPane, BorderLayout.PAGE_END);
		
		this.pack();		
	}
	
	
	@Override
	public void actionPerformed(ActionEvent event) {
		String command = event.getActionCommand();
		
		if ("cancel".equals(command)){
			cancelled = true;
			setVisible(false);
			return;
		}
		
		if ("apply".equals(command)){			
			
			// For the generic panel this check also writes the field values into the controller.
			if (((InputValidatable)content).isValidInput()){
				cancelled = false;				
				setVisible(false);				
			}
			else {
				((InputValidatable)content).showInvalidInputMessage(this);
			}
		}
	}

	
	
	public static final AbstractBodyController show(Window parent, SimphyBody body, Class<? extends AbstractBodyController> controllerType){		
		
		BodyControllerDialog dialog = new BodyControllerDialog(parent, body, controllerType);
		dialog.setLocationRelativeTo(parent);
		// Blocks until the modal dialog is hidden or closed.
		dialog.setVisible(true);
		dialog.dispose();
		
		// Each branch gets the configured controller from its panel and evaluates it once so its
		// value is current when returned.
		if (!dialog.cancelled){
			if (dialog.content instanceof BodyControllerPanel){
				AbstractBodyController controller = ((BodyControllerPanel)dialog.content).getController();
				controller.update();
				return controller;
			}
			if (dialog.content instanceof TogglePropertiesPanel){
				AbstractBodyController controller = ((TogglePropertiesPanel)dialog.content).applyToggles();
				controller.update();
				return controller;
				
			}
			if (dialog.content instanceof ValuePropertiesPanel){				
				AbstractBodyController controller = ((ValuePropertiesPanel)dialog.content).applyExpressions();
				controller.update();
				return controller;
			}
		}
		return null;
	}
	
	/**
	 * Returns nothing: changes reach the controller only through its panel, which the generic
	 * panel writes while validating Apply.
	 */
	public static final void edit (Window parent, AbstractBodyController controller){
		
		BodyControllerDialog dialog = new BodyControllerDialog(parent, controller);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		dialog.dispose();
	}

}
