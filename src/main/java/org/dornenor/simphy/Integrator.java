package org.dornenor.simphy;

import java.io.File;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ApplicationAdapter;

/**
 * Handles application level events (about, preferences, exit, dropped files,
 * focus, iconify and suspend changes) for the main frame.
 */
class Integrator extends org.dornenor.simphy.utilities.ApplicationAdapter {

	final SimphyFrame simphyFrame;

	Integrator(SimphyFrame simphyFrame) {
		this.simphyFrame = simphyFrame;
	}

	@Override
	public void onAbout() {
		simphyFrame.fireCommand("about", false);
	}

	/**
	 * Open the preferences window.
	 */
	@Override
	public void onPreferences() {
		simphyFrame.fireCommand("preferences", false);
	}

	/**
	 * Prompt the user with a confirmation message for whether she wants to
	 * exit.
	 * 
	 * @return true if confirmed to exit, false otherwise.
	 */
	@Override
	public boolean confirmExit() {
		// Brings the main window forward so the dialog is not hidden behind other windows.
		SimphyFrame.instance.toFront();
		// JOptionPane.OK_OPTION and YES_OPTION are both 0, so only Yes exits; No and Cancel return
		// false.
		if (UserInput.showConfirmDialog(Messages.lookup("dialog.exit.text"),
				Messages.lookup("dialog.exit.title"), JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.OK_OPTION) {
			// The config is saved before dispose and exit so settings persist.
			simphyFrame.saveConfig();
			simphyFrame.dispose();
			System.exit(0);
			return true;
		}
		
		return false;

	}

	/**
	 * Handle the file that has been dropped onto this application or one of its
	 * icons/windows. The work is scheduled on the AWT thread.
	 * 
	 * @param list
	 */
	@Override
	public void onFilesDropped(final List<File> list) {
		SwingUtilities.invokeLater(new Runnable() {
			// Evaluated when the Runnable is built, on the caller's thread: only the first file is
			// used, and an empty list throws here before anything is scheduled.
			File file = list.get(0);

			@Override
			public void run() {
				try {
					simphyFrame.openSimulationFile(file, false);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

	}

	@Override
	public void onFocusChanged(boolean focused) {
		if (focused) {
			// Resumes only when animation is stopped, and restarts frameTimestamp at the resume
			// time.
			if (!simphyFrame.animator.isAnimating()) {
				simphyFrame.animator.resume();
				simphyFrame.frameTimestamp = System.nanoTime();
			}
		} else {
			// The animation is paused only when AppSettings.paused is set; otherwise it keeps
			// running in the background.
			if ((AppSettings.paused && simphyFrame.animator.isAnimating())) {
				simphyFrame.animator.pause();
			}

			GuiManager.getGui().closeup();

			// Dismiss all notifications
			NotificationManager.getInstance().dismissAll();
		}
	}

	@Override
	public void onIconified(boolean iconified) {
		if (!iconified) {
			simphyFrame.animator.resume();
			simphyFrame.frameTimestamp = System.nanoTime();
		} else {
			if ((AppSettings.paused && simphyFrame.animator.isAnimating())) {
				simphyFrame.animator.pause();
			}

			GuiManager.getGui().closeup();

			// Both the array and its entries may be null, and either is skipped.
			if (simphyFrame.controlButtons != null) {
				for (ControlButton b : simphyFrame.controlButtons) {
					if (b != null) {
						b.hide();
					}
				}
			}

			// Dismiss all notifications
			NotificationManager.getInstance().dismissAll();
		}
	}

	@Override
	public void onSuspendChanged(boolean suspended) {
		if (!suspended) {
			if (!simphyFrame.animator.isAnimating()) {
				simphyFrame.animator.resume();
				simphyFrame.frameTimestamp = System.nanoTime();
			}
		} else {
			if ((AppSettings.paused && simphyFrame.animator.isAnimating())) {
				simphyFrame.animator.pause();
			}
			if (simphyFrame.controlButtons == null)
				return;
			for (ControlButton b : simphyFrame.controlButtons) {
				if (b != null) {
					b.hide();
				}
			}
		}
	}


}
