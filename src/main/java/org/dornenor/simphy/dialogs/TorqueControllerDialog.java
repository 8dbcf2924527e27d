/*
 * Modal dialog that asks for a new torque controller or edits an existing one through a
 * TorquePanel. Apply closes the dialog only when the panel's input is valid; otherwise the panel
 * shows its message and the dialog stays open. askTorqueController returns the controller the
 * panel builds, and editTorqueController copies part of that controller onto the existing one.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.TorquePanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Allows editing of a {@link TorqueController}.
 *
 */
public class TorqueControllerDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -4163908262191446380L;
	/**
	 * Starts true, so closing the window without a button counts as a cancel.
	 */
	private boolean cancelled = true;

	private TorquePanel controlPanel;
	private JButton cancelButton;
	private JButton applyButton;

	private TorqueControllerDialog(Window owner, TorqueController torqueControllerEdited) {
		// The empty title is replaced right below, by the edited controller's body or by the
		// frame's selected body.
		super(owner,"",ModalityType.APPLICATION_MODAL);

		if(torqueControllerEdited != null) {
			setTitle("Torque on "+torqueControllerEdited.getBody());
		} else {
			setTitle(Messages.lookup("dialog.torque.title")+
					" on "+SimphyFrame.instance.selectedBody);	
		}

		setIconImage(Icons.toolTorqueIcon.getImage());

		// A null controller gives the panel nothing to load, which is the case for a new torque.
		controlPanel = new TorquePanel(torqueControllerEdited);
		cancelButton = new JButton(Messages.lookup("button.cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		applyButton = new JButton(Messages.lookup("button.apply"));
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);
		JPanel bottomPanel = new TintedPanel();
		bottomPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		bottomPanel.add(cancelButton);
		bottomPanel.add(applyButton);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(controlPanel, BorderLayout.CENTER);
		contentPane.add(bottomPanel, BorderLayout.PAGE_END);
		
		pack();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd)) {
			cancelled = true;
			setVisible(false);
		} else if("apply".equals(cmd)) {
			// Invalid input leaves cancelled as it was and keeps the dialog open, so the user can
			// correct the input or cancel.
			if(controlPanel.isValidInput()) {
				cancelled = false;
				setVisible(false);
			} else {
				controlPanel.showInvalidInputMessage(this);
			}
		}
	}

	/**
	 * Asks the user for a new {@link TorqueController}
	 * @param owner the owner window frame
	 * @return the new TorqueController, null if cancelled
	 */
	public final static TorqueController askTorqueController(Window owner) {
		TorqueControllerDialog dialog = new TorqueControllerDialog(owner,null);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		// Disposed before buildController runs; the panel is still reached through the dialog's
		// field.
		dialog.dispose();
		if(!dialog.cancelled) {
			return dialog.controlPanel.buildController();
		}
		else {			
			return null;
		}
	}

	/**Modifies an existing {@link TorqueController}
	 *
	 * @param owner the owner window frame 
	 * @param torqueController the controller to modify
	 */
	public static final void editTorqueController(Window owner, TorqueController torqueController) {
		TorqueControllerDialog dialog = new TorqueControllerDialog(owner, torqueController);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
		if(!dialog.cancelled) {
			// Only the x expression of the built controller is copied; the second expression
			// argument is an empty string, and no other property is transferred.
			torqueController.setExpressions(dialog.controlPanel.buildController().getxExpr(), "");
		}
	}

}
