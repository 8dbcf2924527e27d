/*
 * Shows a modal notice with a message supplied by the caller and three mutually exclusive choices,
 * and records the choice in the static Version.verbose flag when OK is pressed. The constructor
 * builds the components through buildUi and adds a window listener that sets dismissed on closing
 * or closed events. The OK button calls confirm, which reads dismissed and the radio buttons, may
 * open a purchase page through SystemUtilities, then hides and disposes the dialog. showDialog
 * centres the dialog on its parent and blocks in setVisible, because the dialog is built modal.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.dornenor.simphy.Version;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.utilities.SystemUtilities;

public class LicenseFailedDialog extends JDialog {

	/**
	 * Set to true by the window listener on closing or closed events. confirm treats it the same
	 * as choosing remind later.
	 */
	private boolean dismissed = false;

	public LicenseFailedDialog(JFrame parent, boolean modal, String message) {

		super(parent, modal);

		this.buildUi(message);
		this.setTitle("Simphy License Activation Failed.. ");

		// Closing from the title bar does not call confirm, so Version.verbose keeps its earlier
		// value and only dismissed changes.
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				dismissed = true;
			}

			@Override
			public void windowClosed(WindowEvent e) {
				dismissed = true;
			}
		});
	} 

	public void confirm() {
		// Exactly one radio button is selected, since all three share licenseGroup and buyLicense
		// starts selected. Remind later sets verbose true; buy and stay downgraded both set it
		// false, and buy opens the purchase page first.
		if (this.dismissed || this.remindLater.isSelected()) {
			Version.verbose = true;
		} else {
			if (this.buyLicense.isSelected()) {
				SystemUtilities.openUrl("https://vendor.example/purchase_software");
				Version.verbose=false;
			} else {
				Version.verbose = false;
			}
		}
		// Hiding ends the modal block in showDialog. dispose then fires windowClosed, which sets
		// dismissed.
		this.setVisible(false);
		this.dispose();
	}
	/**
	 * Blocks until the dialog is hidden, because it is constructed modal.
	 */
	public static final void showDialog(JFrame parent, String message) {
		LicenseFailedDialog dialog = new LicenseFailedDialog(parent, true, message);
		dialog.setLocationRelativeTo(parent);
		dialog.setVisible(true);
		boolean post = dialog.dismissed;
	}
	private ButtonGroup licenseGroup;
	private JButton okButton;
	private JLabel messageLabel;
	private JPanel optionsPanel;
	private JRadioButton stayDowngraded;
	private JRadioButton remindLater;

	private JRadioButton buyLicense;

	private void buildUi(String message) {
		this.licenseGroup = new ButtonGroup();
		this.optionsPanel = new JPanel();
		this.messageLabel = new JLabel();
		this.buyLicense = new JRadioButton();
		this.stayDowngraded = new JRadioButton();
		this.remindLater = new JRadioButton();
		this.okButton = new JButton();

		// On a title-bar close, DISPOSE_ON_CLOSE releases the dialog, which also raises the
		// windowClosing and windowClosed events handled in the constructor.
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.setResizable(false);

		messageLabel.setText(message);

		licenseGroup.add(buyLicense);
		// buyLicense is the default, so pressing OK without changing the selection takes the
		// purchase branch in confirm.
		buyLicense.setSelected(true);
		buyLicense.setText("Buy License to upgrade to premium version");

		licenseGroup.add(stayDowngraded);
		stayDowngraded.setText("Stay downgraded--I dont need these features");

		licenseGroup.add(remindLater);
		remindLater.setText("Remind me on next run");

		GroupLayout optionsPanelLayout = new GroupLayout(optionsPanel);
		optionsPanel.setLayout(optionsPanelLayout);
		// The message label may shrink to 0 and grow to fill the width. The elastic gap to the
		// right of the radio buttons is at least 0 with a preferred 160 pixels, which widens the
		// packed dialog.
		optionsPanelLayout.setHorizontalGroup(
				optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(optionsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
								.addGroup(optionsPanelLayout.createSequentialGroup()
										.addGroup(optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(buyLicense)
												.addComponent(stayDowngraded)
												.addComponent(remindLater)
												)
												.addGap(0, 160, Short.MAX_VALUE)))
												.addContainerGap())
				);
		// The message row keeps a fixed 75-pixel height, and the remind later button takes up any
		// extra vertical space.
		optionsPanelLayout.setVerticalGroup(
				optionsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(optionsPanelLayout.createSequentialGroup()
						.addContainerGap()
						.addComponent(messageLabel, GroupLayout.PREFERRED_SIZE, 75, GroupLayout.PREFERRED_SIZE)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(buyLicense)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(stayDowngraded)
						.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
						.addComponent(remindLater, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
						.addContainerGap())
				);

		okButton.setText("OK");
		// OK is the only control that calls confirm.
		okButton.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				confirm();
			}
		});

		JPanel buttonPanel = new TintedPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(okButton);

		Container container = getContentPane();
		container.setLayout(new BorderLayout());
		container.add(optionsPanel, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.PAGE_END);

		this.pack();
	}

	/**
	 * Applies the Nimbus look and feel when it is installed, logs any failure and carries on, then
	 * builds and shows the dialog on the event dispatch thread.
	 */
	public static void main(String args[]) {
		/* Use the Nimbus look and feel if it is installed */
		try {
			for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
				if ("Nimbus".equals(info.getName())) {
					javax.swing.UIManager.setLookAndFeel(info.getClassName());
					break;
				}
			}
		} catch (ClassNotFoundException ex) {
			java.util.logging.Logger.getLogger(LicenseFailedDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (InstantiationException ex) {
			java.util.logging.Logger.getLogger(LicenseFailedDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (IllegalAccessException ex) {
			java.util.logging.Logger.getLogger(LicenseFailedDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		} catch (javax.swing.UnsupportedLookAndFeelException ex) {
			java.util.logging.Logger.getLogger(LicenseFailedDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
		}

		/* Create and display the dialog */
		java.awt.EventQueue.invokeLater(new Runnable() {
			public void run() {
				LicenseFailedDialog dialog = new LicenseFailedDialog(null, true, "We were unable to connect to the Licensing server to load your license \n"
						+ "Simphy will be downgraded to its basic version with a watermark, so that you can good work even without internet connection and watermark \n"
						+ "would only be displayed in the save image feature.\n"
						+ "but we will keep attempting to reconnect to activate your license in background\n"
						+ "You can purchase the premium version from https://vendor.example/purchase_software\n"
						+ "If you are facing issue, write to us at support@vendor.example and do Help->Trouble Shoot");				
				// Closing this standalone dialog from its title bar exits the JVM; pressing OK
				// only hides and disposes it.
				dialog.addWindowListener(new java.awt.event.WindowAdapter() {
					@Override
					public void windowClosing(java.awt.event.WindowEvent e) {
						System.exit(0);
					}
				});

				dialog.setVisible(true);
			}
		});
	}
}
