package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.joint.Joint;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.panels.PreferencesPanel;
import org.dornenor.simphy.panels.propertytable.PropertyPanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Modal dialogs for the preferences together with the world's simulation settings, and for the
 * properties of a joint.
 */
public class SettingsDialog {

	private SettingsDialog() {
	}

	/**
	 * Shows the preferences and the given simulation settings. OK writes them back once the input
	 * is valid; Cancel leaves everything as it was.
	 */
	public static void showDialog(SimphyFrame frame, Settings settings) {
		PreferencesPanel panel = new PreferencesPanel(settings);
		while (JOptionPane.showConfirmDialog(frame, panel, Messages.lookup("menu.window.preferences"),
				JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION) {
			if (panel.isValidInput()) {
				panel.applyToSettings();
				return;
			}
			panel.showInvalidInputMessage(frame);
		}
	}

	/**
	 * Shows the joint's properties in a table; edits apply to the joint as they are made.
	 */
	public static void editJoint(SimphyFrame frame, Joint joint) {
		final JDialog dialog = new JDialog(frame, joint.getName(), true);
		PropertyPanel table = new PropertyPanel();
		table.setSelectedJoint(joint);
		table.setPreferredSize(new Dimension(360, 420));

		JButton close = new JButton(Messages.lookup("button.apply"));
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(close);

		dialog.getContentPane().add(table, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.pack();
		dialog.setLocationRelativeTo(frame);
		dialog.setVisible(true);
	}
}
