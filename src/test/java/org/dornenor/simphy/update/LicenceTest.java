/*
 * Checks that licence actions are refused, with the local servers started once. Raw requests go
 * through ServerClient.fetchJson, and the trial form goes through LicenseActivationDialog.
 * Afterwards the program must still be FREE with no user name. The dialog's private fields are set
 * and read by reflection through field.
 */
package org.dornenor.simphy.update;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.ActionEvent;
import java.lang.reflect.Field;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.Version;
import org.dornenor.simphy.download.LocalServers;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.eclipsesource.json.JsonObject;

/**
 * The licence server (stand-in) refuses every licence action, and the program stays FREE.
 */
class LicenceTest {

	@BeforeAll
	static void servers() {
		LocalServers.start();
	}

	/**
	 * The field is always looked up on LicenseActivationDialog, and setAccessible opens private
	 * ones.
	 */
	private static Object field(Object owner, String name) throws Exception {
		Field f = LicenseActivationDialog.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	void everyLicenceActionIsRefused() throws Exception {
		// Each request ends with this machine's serial number as registered_domain.
		String machine = "&registered_domain=" + SystemUtilities.machineSerialNumber();
		// The four requests ask to check, activate and deactivate a key, and to create a trial.
		for (String request : new String[] {"/?secret_key=YOUR_SECRET_KEY&slm_action=slm_check&license_key=someone" + machine,
				"/?secret_key=YOUR_ACTIVATION_SECRET_KEY&slm_action=slm_activate&license_key=ABC-123" + machine,
				"/?secret_key=YOUR_SECRET_KEY&slm_action=slm_deactivate&license_key=ABC-123" + machine,
				"/?secret_key=YOUR_TRIAL_SECRET_KEY&slm_action=slm_create_trial&first_name=Ann&email=ann@example.org" + machine}) {
			JsonObject response = ServerClient.fetchJson(request);
			// The server answers 200, so a refusal shows in the result field rather than in the
			// status. The -1 default flags a missing code.
			assertEquals(200, response.getInt("responsecode", -1));
			// A missing result counts as not success, and the request text tells which one failed.
			assertNotEquals("success", response.getString("result", null), request);
		}
	}

	@Test
	void refusedTrialKeepsTheProgramFree() throws Exception {
		LicenseActivationDialog[] dialog = new LicenseActivationDialog[1];
		SwingUtilities.invokeAndWait(() -> {
			dialog[0] = new LicenseActivationDialog(null, false);
			// The trial fields are filled and the terms box ticked, so the form is complete when
			// onActivate runs.
			try {
				((JTextField) field(dialog[0], "firstNameField")).setText("Ann");
				((JTextField) field(dialog[0], "emailField")).setText("ann@example.org");
				((JCheckBox) field(dialog[0], "termsCheckBox")).setSelected(true);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			// onActivate is called directly on the event thread with a fresh button as the source.
			dialog[0].onActivate(new ActionEvent(new JButton(), ActionEvent.ACTION_PERFORMED, "activate"));
		});
		try {
			assertEquals(Version.LicenseType.FREE, Version.license);
			assertNull(Version.userName);
			String shown = ((JLabel) field(dialog[0], "messageLabel")).getText();
			assertTrue(shown.contains("The licence server is not available"), shown);
		} finally {
			// The dialog is disposed even if an assertion fails.
			SwingUtilities.invokeAndWait(dialog[0]::dispose);
		}
	}
}
