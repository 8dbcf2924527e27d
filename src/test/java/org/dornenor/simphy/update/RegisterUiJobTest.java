/*
 * Drives the Help menu's register and un-register commands on the shared running frame, against
 * the local servers, which are started once. Actions that bring up a modal option pane are started
 * through later. The pane is read with optionPane and answered with answer, and result then waits
 * on the returned future. Version.license and Version.userName are static state other tests rely
 * on, so tests that change them put them back in finally.
 */
package org.dornenor.simphy.update;

import static org.dornenor.simphy.dialogs.OpenDialogs.all;
import static org.dornenor.simphy.dialogs.OpenDialogs.answer;
import static org.dornenor.simphy.dialogs.OpenDialogs.click;
import static org.dornenor.simphy.dialogs.OpenDialogs.later;
import static org.dornenor.simphy.dialogs.OpenDialogs.onEdt;
import static org.dornenor.simphy.dialogs.OpenDialogs.optionPane;
import static org.dornenor.simphy.dialogs.OpenDialogs.result;
import static org.dornenor.simphy.dialogs.OpenDialogs.shown;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.util.concurrent.CompletableFuture;

import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.download.LocalServers;
import org.dornenor.simphy.resources.Messages;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Registering and un-registering from the Help menu of the main window, against the stand-in
 * licence server, which refuses every licence action: the program says so and stays FREE.
 */
class RegisterUiJobTest {

	static SimphyFrame frame;

	@BeforeAll
	static void startProgram() throws Exception {
		// The servers are started before the program.
		LocalServers.start();
		frame = RunningProgram.start();
	}

	/** The Help menu item with the given command. */
	static JMenuItem helpItem(String command) {
		// Every menu is searched, not only Help. getMenu gives null for an entry that is not a
		// JMenu, which counts as having no items.
		for (int i = 0; i < frame.getJMenuBar().getMenuCount(); i++) {
			JMenu menu = frame.getJMenuBar().getMenu(i);
			for (Component c : menu == null ? new Component[0] : menu.getMenuComponents()) {
				if (c instanceof JMenuItem && command.equals(((JMenuItem) c).getActionCommand()))
					return (JMenuItem) c;
			}
		}
		// A missing command fails the test at once.
		throw new AssertionError("no menu item " + command);
	}

	/** Opens the activation dialog from the Help menu, on the licence key tab with the key typed. */
	static LicenseActivationDialog activationDialog(String key) throws Exception {
		JMenuItem register = helpItem("register");
		onEdt(register::doClick);
		LicenseActivationDialog dialog = shown(LicenseActivationDialog.class, null);
		onEdt(() -> {
			// The key goes into the first text field on the tab at index 1.
			all(dialog, JTabbedPane.class).get(0).setSelectedIndex(1);
			JTextField keyField = all(all(dialog, JTabbedPane.class).get(0).getComponentAt(1), JTextField.class).get(0);
			keyField.setText(key);
		});
		return dialog;
	}

	@Test
	void activatingAKeyIsRefusedAndTheDialogSaysSo() throws Exception {
		LicenseActivationDialog dialog = activationDialog("ABC-123");
		// Buttons are found by their localised labels, so the test follows the message resources.
		click(dialog, Messages.lookup("license.activate.activate"));
		// One label must both start with the not-activated text and carry the server's message.
		boolean said = false;
		for (JLabel label : all(dialog, JLabel.class))
			said |= label.getText() != null && label.getText().startsWith(Messages.lookup("license.html.notactivated"))
					&& label.getText().contains("The licence server is not available");
		assertTrue(said, "the dialog shows the server's refusal");
		assertEquals(Version.LicenseType.FREE, Version.license);
		// The command is still "register", so the menu did not switch to un-register.
		assertEquals("register", helpItem("register").getActionCommand());
		click(dialog, Messages.lookup("license.activate.cancel"));
		assertTrue(!dialog.isShowing());
	}

	@Test
	void anEmptyKeyIsAskedForBeforeAskingTheServer() throws Exception {
		LicenseActivationDialog dialog = activationDialog("");
		// The click goes through later because the empty-key check shows a modal pane.
		CompletableFuture<Object> activate = later(() -> all(dialog, javax.swing.JButton.class).stream()
				.filter(b -> Messages.lookup("license.activate.activate").equals(b.getText())).findFirst().get().doClick());
		assertEquals(Messages.lookup("license.errmsg.notempty"), optionPane().getMessage());
		answer(0);
		// The click can finish only once the pane is answered.
		result(activate);
		assertEquals(Version.LicenseType.FREE, Version.license);
		click(dialog, Messages.lookup("license.activate.cancel"));
	}

	@Test
	void deactivatingARegisteredKeyIsRefusedTheProgramSaysSoAndKeepsTheLicence() throws Exception {
		// The licence is saved to be restored afterwards.
		Version.LicenseType free = Version.license;
		try {
			// as if this machine had been registered before
			Version.license = Version.LicenseType.STUDENT;
			Version.userName = "ABC-123";
			CompletableFuture<Object> unregister = later(() -> frame.actionPerformed(
					new java.awt.event.ActionEvent(frame, java.awt.event.ActionEvent.ACTION_PERFORMED, "un-register")));
			// The confirmation offers two choices, and index 1 is taken below.
			assertTrue(optionPane().getOptions().length == 2);
			onEdt(() -> {
				try {
					optionPane().setValue(optionPane().getOptions()[1]); // "De-activate"
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			// The test waits up to ten seconds for the confirmation to give way to a plain message
			// pane, which has no options.
			for (long end = System.currentTimeMillis() + 10000; optionPane().getOptions() != null && System.currentTimeMillis() < end;)
				Thread.sleep(30);
			assertEquals("The licence server is not available", optionPane().getMessage());
			answer(0);
			result(unregister);
			// The refusal leaves the licence type and user name as they were.
			assertEquals(Version.LicenseType.STUDENT, Version.license);
			assertEquals("ABC-123", Version.userName);
		} finally {
			Version.license = free;
			Version.userName = null;
		}
	}

	@Test
	void registeringAgainWhenRegisteredOnlySaysSo() throws Exception {
		try {
			// With STUDENT set, register only tells the user, and no activation dialog opens.
			Version.license = Version.LicenseType.STUDENT;
			CompletableFuture<Object> register = later(() -> frame.actionPerformed(
					new java.awt.event.ActionEvent(frame, java.awt.event.ActionEvent.ACTION_PERFORMED, "register")));
			assertEquals("You have already registered Simphy!!", optionPane().getMessage());
			answer(0);
			result(register);
			// Pending events are let through before the test checks that no activation dialog is
			// showing.
			RunningProgram.idle();
			for (java.awt.Window w : java.awt.Window.getWindows())
				assertTrue(!(w instanceof LicenseActivationDialog && w.isShowing()), "no activation dialog");
		} finally {
			Version.license = Version.LicenseType.FREE;
		}
	}
}
