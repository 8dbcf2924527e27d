/*
 * Modal dialog that asks for a new path controller or edits an existing one through a
 * ForceAtPointPanel. Both entry points show the dialog, then have the panel build a fresh
 * controller with readController. askPathController returns that controller. editPathController
 * copies its expressions, flags and name onto the existing instance.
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
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.ForceAtPointPanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Allows editing of a {@link PathController}.
 *
 */
public class PathControllerDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = -4163908262191446380L;
	/**
	 * Starts true, so closing the window without either button counts as a cancel.
	 */
	private boolean cancelled = true;

	private ForceAtPointPanel controlPanel;
	private JButton cancelButton;
	private JButton applyButton;

	private PathControllerDialog(Window owner, PathController pathControllerEdited) {
		super(owner,Messages.lookup("dialog.pathcontroller.title"),ModalityType.APPLICATION_MODAL);

		// Both branches replace the title passed to super: an edit names the controller's body,
		// and a new controller names the frame's currently selected body.
		if(pathControllerEdited != null)
			setTitle("Path Controller for "+pathControllerEdited.getBody());
		else
			setTitle(Messages.lookup("dialog.pathcontroller.title")+" for "+SimphyFrame.instance.selectedBody);

		setIconImage(Icons.toolForceAltIcon.getImage());

		// A null argument means the panel starts empty for a new controller.
		controlPanel = new ForceAtPointPanel(pathControllerEdited);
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
			cancelled = false;
			setVisible(false);
		}
	}

	/**
	 * Asks the user for a new {@link PathController}
	 * @param owner the owner window frame
	 * @return the new PathController, null if cancelled
	 */
	public final static PathController askPathController(Window owner) {
		PathControllerDialog dialog = new PathControllerDialog(owner,null);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		// The dialog is disposed before the result is read, and the panel is still reached through
		// the field the dialog keeps.
		dialog.dispose();
		if(!dialog.cancelled)
			return dialog.controlPanel.readController();
		else
			return null;
	}

	/**Modifies an existing {@link PathController}
	 *
	 * @param owner the owner window frame 
	 * @param pathController the controller to modify
	 */
	public static final void editPathController(Window owner, PathController pathController) {
		PathControllerDialog dialog = new PathControllerDialog(owner, pathController);
		dialog.setLocationRelativeTo(owner);
		dialog.setVisible(true);
		dialog.dispose();
		if(!dialog.cancelled) {
			// The freshly built controller only carries the values, which are copied onto the
			// existing instance so anything holding it sees the changes.
			PathController newController = dialog.controlPanel.readController();
			pathController.setExpressions(newController.getxExpr(), newController.getyExpr());
			pathController.setEnabled(newController.isEnabled());
			pathController.setVisible(newController.isVisible());
			pathController.setName(newController.getName());
			pathController.setIdeal(newController.isIdeal());
		}
	}
}
