/*
 * Checks a release feed for a newer SimPhy build, shows that release in a dialog, and then
 * downloads and installs the update files. checkForUpdates first runs validateLicense and then
 * starts a FileDownloadTask for the feed. That task's anonymous listener parses the feed and
 * compares versions, and for a newer release it builds an UpdateDialog and calls showUpdateDialog.
 * The dialog's buttons reach actionPerformed, which checks write access and starts a
 * MultiFileDownloadTask that reports back to this object's onProgress, onError and onSuccess. The
 * static state, instance, updateCheck and downloader fields are shared by every call, so a later
 * check re-shows a pending dialog instead of starting over.
 */
package org.dornenor.simphy.update;

import java.awt.BorderLayout;
import java.awt.Desktop;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.text.html.HTMLDocument;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.Version.LicenseType;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.controls.UserInput;
import org.dornenor.simphy.dialogs.LicenseFailedDialog;
import org.dornenor.simphy.download.FileDownloadTask;
import org.dornenor.simphy.download.MultiFileDownloadTask;
import org.dornenor.simphy.download.ProgressListener;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.dornenor.simphy.utilities.TextUtils;
import com.eclipsesource.json.JsonObject;

public class UpdateDialog implements ActionListener, ProgressListener {

	/**
	 * Tracks the one shared update flow; only NONE and ERROR let checkForUpdates start a new feed
	 * download, because the other values return early.
	 */
	private enum UpdateState {
		NONE, DOWNLOADING_INFO, READY_TO_DOWNLOAD_UPDATE, DOWNLOADING_UPDATE, ERROR
	}

	private JDialog dialog;

	private JEditorPane descriptionPane;
	private JEditorPane releaseNotesPane;
	/**
	 * Kept static so a later check can abort an unfinished feed download; set to null once a feed
	 * has been processed without an exception.
	 */
	private static FileDownloadTask updateCheck;
	/**
	 * Started by the install button; kept static so checkForUpdates can abort it and onProgress
	 * can read its cancel flag.
	 */
	private static MultiFileDownloadTask downloader;
	private JButton installButton;
	private JButton cancelButton;

	private static final String RELEASE_XML_NAME = "release.xml";
	/**
	 * Names taken from the release info in showUpdateDialog; the same list drives the download,
	 * the copy in onSuccess and the cleanup in deleteTempFiles.
	 */
	private String[] files;
	private static final String SIMPHY_JAR_NAME = "simphy.jar";

	private static final String TEMP_DIR = System.getProperty("java.io.tmpdir");
	/**
	 * Target folder for installed files; checkWritePermission resets it to libs/ or to the empty
	 * string (the working directory), depending on where simphy.jar is found.
	 */
	private static String LIBS_DIR = "libs" + File.separator;

	private static String lastError = null;
	private static UpdateState state = UpdateState.NONE;
	/**
	 * Most recently created dialog; checkForUpdates reads it to re-show the dialog and
	 * deleteTempFiles reads its file list, and it is set to null whenever the flow ends.
	 */
	private static UpdateDialog instance;
	private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());

	/**
	 * Called only from the feed listener in checkForUpdates; it resets the shared state to NONE
	 * and makes this object the current instance.
	 */
	private UpdateDialog() {
		state = UpdateState.NONE;
		instance = this;
	}

	private void showUpdateDialog(final ReleaseInfo releaseInfo) {
		dialog = new JDialog(SimphyFrame.instance);

		dialog.setTitle("Update SimPhy");
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		final JScrollPane scrollPane;

		dialog.setIconImage(Icons.updateIcon.getImage());

		dialog.setSize(500, 500);

		dialog.setLayout(new BorderLayout());
		javax.swing.JLabel icon = new javax.swing.JLabel();
		icon.setIcon(new ImageIcon(getClass().getResource("/org/dornenor/simphy/icons/simphy-logo-64x64.png")));
		icon.setBorder(null);
		icon.setMaximumSize(new java.awt.Dimension(68, 68));
		icon.setAlignmentX(0.0f);

		descriptionPane = new JEditorPane();
		descriptionPane.setContentType("text/html");
		descriptionPane.setBorder(null);
		descriptionPane.setOpaque(false);
		descriptionPane.setEditable(false);

		releaseNotesPane = new JEditorPane();
		releaseNotesPane.setContentType("text/html");
		releaseNotesPane.setBorder(null);
		releaseNotesPane.setEditable(false);
		releaseNotesPane.setMargin(new Insets(6, 2, 2, 2));
		releaseNotesPane.setOpaque(true);

		scrollPane = new JScrollPane(releaseNotesPane);
		scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
		cancelButton = new JButton(Messages.lookup("button.cancel"));
		installButton = new JButton(Messages.lookup("button.install"));
		cancelButton.setActionCommand("cancel");
		installButton.setActionCommand("install");
		cancelButton.addActionListener(this);
		installButton.addActionListener(this);
		JLabel note = new JLabel();
		note.setOpaque(false);
		note.setText(
				"<html><span color='#004054'>After Clicking <b>install update</b> button below, SimPhy will download the latest update.<br> When this is complete, close SimPhy and update will be installed automatically.</span></html>");
		descriptionPane.setText(buildInfoHtml(releaseInfo));

		releaseNotesPane.setText(buildReleaseNotesHtml(releaseInfo));

		// apply the font to both panes.
		Font font = new Font("Segoe UI", Font.PLAIN, 12);
		// The same body rule is added to each pane's own stylesheet, differing only in margin, so
		// both panes render in the chosen font at 12pt.
		String bodyRule = "body {margin: 3px; font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt }";
		((HTMLDocument) descriptionPane.getDocument()).getStyleSheet().addRule(bodyRule);

		bodyRule = "body {margin: 6px; font-family: " + font.getFamily() + "; " + "font-size: " + font.getSize() + "pt }";
		((HTMLDocument) releaseNotesPane.getDocument()).getStyleSheet().addRule(bodyRule);

		note.setFont(font);
		files = releaseInfo.getFiles();
		JPanel buttonPanel = new TintedPanel();
		buttonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
		buttonPanel.add(installButton);
		buttonPanel.add(cancelButton);

		JPanel topPanel = new JPanel();

		topPanel.setLayout(new BorderLayout());
		topPanel.add(descriptionPane, BorderLayout.NORTH);
		topPanel.add(scrollPane, BorderLayout.CENTER);

		if (scrollPane.getVerticalScrollBar() != null) {

			// Deferred so it runs after the queued layout work, leaving the release notes scrolled
			// to the top.
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					scrollPane.getVerticalScrollBar().setValue(0); // bring the
																	// scrollBar
																	// up
				}
			});

		}
		descriptionPane.setCaretPosition(0);
		dialog.add(topPanel, BorderLayout.CENTER);
		dialog.add(buttonPanel, BorderLayout.SOUTH);

		// A "Mendatory" update type leaves no way to dismiss the dialog: cancel is hidden, closing
		// does nothing, and because the dialog is modal, setVisible below blocks the caller until
		// it is hidden.
		if (releaseInfo.getUpdateType().equals("Mendatory")) {
			cancelButton.setVisible(false);
			dialog.setModal(true);
			dialog.setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		}
		dialog.pack();
		// Fixing the packed size as the preferred size keeps the description at its packed height,
		// so the rest of the 500x400 window goes to the scrolled notes.
		descriptionPane.setPreferredSize(descriptionPane.getSize());
		dialog.setSize(500, 400);
		dialog.setLocationRelativeTo(SimphyFrame.instance);
		dialog.setVisible(true);

	}

	/**
	 * Run update check process in the background run in a separate Thread /
	 * SwingWorker.
	 *
	 * @param args
	 *            Not used
	 */

	public static void runUpdateCheck(String args[]) {
		// Logs only when the returned lastError is non-null; the check finishes later on its own,
		// so failures after this point are recorded by the feed listener.
		if (UpdateDialog.checkForUpdates(false) != null)
			log.error("update check failed due to " + UpdateDialog.lastError);
	}

	@Override
	public void onProgress(int percentage, String message, Object result) {

		// Posted to the event dispatch thread because it touches Swing components; once the
		// downloader is cancelled, the status bar is cleared instead of showing a percentage.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {

				dialog.setTitle(message);
				if (SimphyFrame.instance != null && !downloader.isCancelled()) {
					SimphyFrame.instance.statusBar.setMessage(Messages.lookup("statusbar.downloading_update") + "[" + percentage + "%]");
				} else if (SimphyFrame.instance != null) {
					SimphyFrame.instance.statusBar.setMessage("");
				}

			}
		});

	}

	@Override
	public void onError(String errorMessage) {

		// Null or empty messages are ignored, so a task that ends with no message produces no
		// prompt.
		if (errorMessage == null || errorMessage.isEmpty()) {
			return;
		}

		downloader.setListener(null);
		dialog.setTitle("Update SimPhy");
		int response = UserInput.showConfirmDialog(Messages.lookup("statusbar.update_failed_msg") + errorMessage + "<br><br>" + Messages.lookup("statusbar.update_exit"), Messages.lookup("statusbar.update_failed"),
				JOptionPane.YES_NO_OPTION);
		installButton.setText(Messages.lookup("button.install"));
		installButton.setActionCommand("install");

		// Any answer other than NO_OPTION ends the flow, and deleteTempFiles runs before instance
		// is cleared because it reads the file list through instance. NO keeps the dialog ready,
		// and the reset install button lets the user try again.
		if (response != JOptionPane.NO_OPTION) {
			state = UpdateState.NONE;
			dialog.setVisible(false);
			deleteTempFiles();
			dialog.dispose();
			instance = null;
		} else {
			state = UpdateState.READY_TO_DOWNLOAD_UPDATE;
		}

	}

	/**
	 *
	 * Lets the user choose what to do next.
	 *
	 */

	@Override
	public void onSuccess(final String message, final Object extra) {

		try {
			// Each file is copied from the temp folder into LIBS_DIR, with simphy_mac.jar
			// installed as simphy.jar; resolveInside re-checks both paths so that no name lands
			// outside its folder.
			for (int i = 0; i < files.length; i++) {
				String downloadedName = files[i];
				String installedName = downloadedName;
				if (downloadedName.equalsIgnoreCase("simphy_mac.jar")) {
					installedName = SIMPHY_JAR_NAME;
				}
				if (SimphyFrame.debugMode) {
					System.out.println("copying " + downloadedName + " from " + TEMP_DIR + File.separator + installedName);
				}
				copyFile(resolveInside(TEMP_DIR, downloadedName).getPath(), resolveInside(LIBS_DIR, installedName).getPath());
			}

			// The option labels come from one comma-separated message, and choosing the first
			// (index 0, equal to OK_OPTION) starts the installed jar and exits this process.
			String[] options = Messages.lookup("statusbar.update_prompt").split(",");
			int choice = JOptionPane.showOptionDialog(SimphyFrame.instance, Messages.lookup("statusbar.doupdate_msg"), Messages.lookup("statusbar.update_ready"), JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE,
					Icons.editWorldIcon, options, options[0]);
			if (choice == JOptionPane.OK_OPTION) {
				try {
					Runtime.getRuntime().exec("java -jar " + LIBS_DIR + SIMPHY_JAR_NAME);
					System.exit(0);
				} catch (IOException exc) {
					if (SimphyFrame.debugMode) {
						exc.printStackTrace();
					}
					// Rethrown so the outer handler turns it into an onError prompt.
					throw exc;
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
			// Any copy or launch failure goes to onError and returns before the cleanup below;
			// onError either tears the flow down itself or leaves it ready for a retry.
			onError(ex.getMessage());
			return;
		}

		installButton.setText(Messages.lookup("button.install"));
		installButton.setActionCommand("install");
		deleteTempFiles();

		this.dialog.setVisible(false);
		this.dialog.dispose();
		instance = null;
		this.state = UpdateState.NONE;
		if (SimphyFrame.instance != null) {
			SimphyFrame.instance.statusBar.setMessage("");
		}

	}

	/*
	 * @see
	 * java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 * .
	 */

	@Override
	public void actionPerformed(ActionEvent e) {

		// Install first checks write access, which also sets LIBS_DIR for onSuccess, and then
		// confirms that every file name resolves inside the temp folder before anything is
		// downloaded.
		if (e.getActionCommand().equals("install")) {
			if (!checkWritePermission(true)) {
				return; // no write permission.
			}
			if (files != null) {
				try {
					for (String name : files) {
						resolveInside(TEMP_DIR, name);
					}
				} catch (IOException ex) {
					lastError = ex.getMessage();
					JOptionPane.showMessageDialog(dialog, lastError, Messages.lookup("statusbar.update_failed"), JOptionPane.ERROR_MESSAGE);
					return;
				}
			}
			System.out.print(String.valueOf(files));
			// The task reports to this dialog; the button then becomes runbackground, which only
			// hides the dialog while the download goes on.
			downloader = new MultiFileDownloadTask(files, "release_post_3.0/files", TEMP_DIR);
			downloader.setListener(this);
			downloader.execute();
			state = UpdateState.DOWNLOADING_UPDATE;
			installButton.setText(Messages.lookup("button.runbackground"));
			installButton.setActionCommand("runbackground");
			log.info(" install begins");

		} else if (e.getActionCommand().equals("runbackground")) {
			dialog.setVisible(false);

		} else if (e.getActionCommand().equals("cancel")) {

			if (SimphyFrame.instance != null) {
				SimphyFrame.instance.statusBar.setMessage("");
			}
			dialog.setVisible(false);
			// Cancel clears the listener of any running download and aborts it, then resets state
			// and marks the temp files for deletion before dropping instance.
			if (downloader != null) {
				downloader.setListener(null);
				downloader.abort();
			}
			state = UpdateState.NONE;
			deleteTempFiles();
			installButton.setText(Messages.lookup("button.install"));
			installButton.setActionCommand("install");

			dialog.dispose();
			instance = null;
		}

	}

	/**
	 * Builds html code for rendering information about this release.
	 *
	 * @param releaseInfo
	 *            the release info read from the update feed
	 * @return string containing html code.
	 *
	 */

	private String buildInfoHtml(ReleaseInfo releaseInfo) {
		StringBuilder html = new StringBuilder();
		html.append("<html>");

		html.append("<body style='margin-left: 4px'>");
		html.append("<h3><span color='#2752a7'> A new version of SimPHY is available ! </span></h3>");

		if (releaseInfo.getUpdateType().equals("Mendatory")) {
			html.append("<h2>You must update to continue </h2>");
		}

		// Both the release and the running build are shown as version.level, e.g. 3.1.4 against
		// 3.1.2.
		html.append("<div>A " + releaseInfo.getUpdateType() + " update for SimPhy version " + releaseInfo.getVersion() + "." + releaseInfo.getLevel() + " is now available (you have " + Version.getVersion() + "."
				+ Version.getDefaultLevel() + "). Would you like to download it now?</div>");
		html.append("<div>");
		html.append("<br><span color='b08889'><b>Published on: </b>" + releaseInfo.getPublishedDate() + "</span><br>");

		html.append("<span color='b08889'><b>Update Size : </b>" + releaseInfo.getUpdateSize() + "</span>");
		html.append("</div>");

		html.append("<br><b><span color='black'> Release Notes:</span></b>");

		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * Builds html code for the release notes section.
	 *
	 * @param releaseInfo
	 *            the release info read from the update feed
	 * @return string containing html code.
	 *
	 */

	private String buildReleaseNotesHtml(ReleaseInfo releaseInfo) {
		StringBuilder html = new StringBuilder();
		html.append("<html>");
		html.append("<body  bgcolor='#ffffff' style='margin-left: 6px'>");
		html.append("<div color='#004054'>After Clicking <b>install update</b> button below, SimPhy will download the latest update.<br> When this is complete, close SimPhy and update will be installed automatically." + "<div>");
		html.append("<h3><span color='898889'> Release HighLights:</span></h3><hr>");
		html.append("</ul>");
		// The release notes from the feed are inserted as raw HTML between the fixed header and
		// the closing tags.
		html.append(releaseInfo.getReleaseNotes());

		html.append("</div>");
		html.append("</div>");

		html.append("</body></html>");
		return html.toString();
	}

	/**
	 * Validate to see if the trial period has expired and if so, downgrade to
	 * FREE version.
	 */
	private static void validateLicense() {
		// debugMode follows the license type before the server request, so its error output shows,
		// and is set again at the end because the license may have changed.
		SimphyFrame.debugMode = (Version.license == Version.LicenseType.DEVELOPER);
		// A FREE license or a missing user name gets only a verbose notice and no server request.
		if (Version.license == Version.LicenseType.FREE || Version.userName == null) {
			if (Version.verbose) {
				LicenseFailedDialog.showDialog(SimphyFrame.instance,
						"<html> <h2><style color=\"red\">Your Evaluation trial is expired !</style></h2> <p> The version has been downgraded to free version with some features disabled."
								+ "  Upgrade Now to restore all these features.</p> <br" + "> </html>");

			}
		} else {
			try {
				JsonObject lst = ServerClient.fetchJson(
						"/?secret_key=YOUR_SECRET_KEY&slm_action=slm_check&license_key=" + Version.userName + "&registered_domain=" + SystemUtilities.machineSerialNumber());
				// Only a 200 response with result success updates the license. product_ref indexes
				// LicenseType.values(), so "0" selects the first constant. Any status other than
				// active downgrades to FREE with launchCount set to 31, and date_expiry becomes
				// startTime.
				if (lst.getInt("responsecode", -1) == 200) {
					if ("success".equalsIgnoreCase(lst.getString("result", null))) {

						lst.getString("txn_id", "-1");
						String status = lst.getString("status", "expired");
						int pref = Integer.parseInt(lst.getString("product_ref", "0"));
						Version.license = LicenseType.values()[pref];

						if (!status.equals("active")) {
							Version.license = LicenseType.FREE;
							Version.launchCount = 31;
						}
						Version.licenseKey = lst.getString("first_name", Version.licenseKey);
						Version.startTime = TextUtils.parseDate(lst.getString("date_expiry", "2030-01-01"));

					} else {
						// A 200 response without success downgrades to FREE, clears the stored
						// user name and saves the config.
						LicenseFailedDialog.showDialog(SimphyFrame.instance,
								"<html> <h2><style color=\"red\">License seems to be Invalid for this machine !</style></h2> <p> Your Premium version has been downgraded to free version with some features disabled."
										+ " Activate again to restore all these features.</p> <br" + "> </html>");
						Version.license = LicenseType.FREE;
						Version.userName = "";
						SimphyFrame.instance.saveConfig();
					}
				}
			} catch (Exception e) {
				// Request or parse failures are printed only in debug mode, and the license stays
				// as it was for the expiry check below.
				if (SimphyFrame.debugMode) {
					e.printStackTrace();
				}

			}
			// This check runs even after a failed request: a startTime already past, or more than
			// 15 launches on an EVAULUATION license, downgrades to FREE and saves the config.
			if (Version.startTime.before(new Date()) || (Version.launchCount > 15 && Version.license == Version.LicenseType.EVAULUATION)) {
				if (Version.verbose) {
					LicenseFailedDialog.showDialog(SimphyFrame.instance,
							"<html> <h2><style color=\"red\">Your Premium trial is expired !</style></h2> <p> Your Premium version has been downgraded to free version with some features disabled."
									+ "  Upgrade Now to restore all these features.</p> <br" + "> </html>");
				}
				Version.license = LicenseType.FREE;
				SimphyFrame.instance.saveConfig();
			}

		}
		SimphyFrame.debugMode = Version.license == Version.LicenseType.DEVELOPER;

	}

	/**
	 * Checks for updates from update server by fetching a file named
	 * release.xml
	 *
	 * @param showFeedback
	 *            Whether to show feedback to user or not
	 * @return the last error message, or null
	 */

	public static String checkForUpdates(final boolean showFeedback) {
		// An unfinished feed download is aborted, and so is an unfinished update download unless
		// the state shows it is still in progress.
		if (updateCheck != null && !updateCheck.isDone()) {
			updateCheck.abortWithError();
		}
		if (downloader != null && !downloader.isDone() && state != UpdateState.DOWNLOADING_UPDATE) {
			downloader.abort();
		}

		validateLicense();

		if (state == UpdateState.DOWNLOADING_INFO) {
			if (showFeedback) {
				SimphyFrame.instance.statusBar.setMessage(Messages.lookup("statusbar.checking_update") + " ..");

			}
			// in process of update check already
			return null;
		}
		// A release already found, or a download already running, re-shows the existing dialog
		// instead of checking again.
		if (state == UpdateState.READY_TO_DOWNLOAD_UPDATE || state == UpdateState.DOWNLOADING_UPDATE) {

			if (instance.dialog != null) {
				instance.dialog.setVisible(true);
			}
			return null;
		}

		if (showFeedback) {
			SimphyFrame.instance.statusBar.setMessage(Messages.lookup("statusbar.checking_update") + " ..");
		}

		// Cleared before the task starts, so the value returned below holds only what has been
		// recorded since; the listener callbacks arrive later.
		lastError = null;
		updateCheck = new FileDownloadTask("release_post_3.0/" + RELEASE_XML_NAME, TEMP_DIR);
		updateCheck.setListener(new ProgressListener() {

			@Override
			public void onProgress(int percentage, String message, Object result) {

				if (SimphyFrame.instance != null) {
					if (showFeedback) {
						SimphyFrame.instance.statusBar.setMessage(Messages.lookup("statusbar.checking_update") + " [ " + percentage + "% ]");
					}
				}
			}

			@Override
			public void onError(String errorMessage) {

				lastError = errorMessage;

				if (lastError != null && !lastError.isEmpty()) {
					if (showFeedback) {
						JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("statusbar.check_failed") + lastError, Messages.lookup("statusbar.update_failed"),
								JOptionPane.ERROR_MESSAGE);
					}
				}
				if (SimphyFrame.instance != null && showFeedback) {
					SimphyFrame.instance.statusBar.setMessage("");
				}
				state = UpdateState.NONE;
			}

			@Override
			public void onSuccess(String message, Object result) {
				try {
					UpdateFeedReader feedReader = new UpdateFeedReader();
					// The feed is parsed from the downloaded temp file, and both versions are
					// compared as doubles.
					ReleaseInfo releaseInfo = feedReader.fetch(updateCheck.getTargetFilePath(), false);
					double currentVersion = Double.parseDouble(Version.getVersion());
					double latestVersion = Double.parseDouble(releaseInfo.getVersion());

					try {
						String minimumVersion = releaseInfo.getMinimumVersion();
						// A running version below the release's minimum cannot update in place:
						// the state is reset and, with feedback on, the user is offered the
						// download page.
						if (minimumVersion != null) {
							double necessaryVersion = Double.parseDouble(minimumVersion);
							double currentVersionRel = Double.parseDouble(Version.getVersion());
							if (currentVersionRel < necessaryVersion) {
								state = UpdateState.NONE;
								deleteTempFiles();

								if (showFeedback) {
									int response = JOptionPane.showConfirmDialog(SimphyFrame.instance, Messages.lookup("statusbar.download_prompt"),
											MessageFormat.format(Messages.lookup("statusbar.download_prompt.title"), latestVersion), JOptionPane.YES_NO_OPTION);
									if (response == JOptionPane.YES_OPTION) {
										Desktop.getDesktop().browse(new URI("https://downloads.example/"));
									}
								}
								if (SimphyFrame.instance != null && showFeedback) {
									SimphyFrame.instance.statusBar.setMessage("");
								}
								return;
							}
						}
					} catch (Exception e) {

					}

					// A parse error in the minimum-version check is swallowed, so this comparison
					// still runs. A release counts as new when its version is higher, or when the
					// versions are equal and its level is higher, e.g. 3.1 level 5 against a
					// running 3.1 level 4.
					boolean newRelease = false;
					if (latestVersion > currentVersion) {
						newRelease = true;
					}
					if (currentVersion == latestVersion) {
						if (Double.parseDouble(releaseInfo.getLevel()) > Version.getDefaultLevel()) {
							newRelease = true;
						}
					}

					if (newRelease) {
						UpdateDialog updateDialog = new UpdateDialog();
						updateDialog.showUpdateDialog(releaseInfo);
						// Set after construction because the constructor resets state to NONE; for
						// a modal dialog this line runs only once the dialog is hidden.
						state = UpdateState.READY_TO_DOWNLOAD_UPDATE;
						if (showFeedback) {
							SimphyFrame.instance.statusBar.setMessage("showing update info .. ");
						}
					} else {
						if (showFeedback) {
							JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("statusbar.already_latest"));
						}
						state = UpdateState.NONE;
						deleteTempFiles();

					}

					if (SimphyFrame.instance != null && showFeedback) {
						SimphyFrame.instance.statusBar.setMessage("");
					}
					updateCheck = null;
				} catch (Exception e) {
					// Any failure while reading or comparing the feed is reported with the
					// download-failed message and resets the state.
					e.printStackTrace();
					lastError = Messages.lookup("statusbar.download_failed_msg") + e.getMessage();
					if (showFeedback) {
						JOptionPane.showMessageDialog(SimphyFrame.instance, "<html>" + lastError, Messages.lookup("statusbar.download_failed"), JOptionPane.ERROR_MESSAGE);
					}
					state = UpdateState.NONE;
				}

			}
		});

		updateCheck.execute();
		// The state is marked after execute, and the returned lastError is whatever has been
		// recorded by then.
		state = UpdateState.DOWNLOADING_INFO;
		log.info("checking update..  " + updateCheck.getState());
		return UpdateDialog.lastError;
	}

	/**
	 * Copy a fle from one location to another location.
	 *
	 *
	 * @param sourcePath
	 *            Source File Path
	 * @param targetPath
	 *            Final File Path
	 * @throws FileNotFoundException
	 *             when a file can't be opened
	 * @throws IOException
	 *             when a file can't be closed.
	 */
	private static File resolveInside(String baseDir, String name) throws IOException {
		// Both paths are canonicalised, so ".." segments are resolved before the prefix test. For
		// example, base /tmp with name ../x.jar becomes /x.jar and is rejected, as is a name that
		// resolves to the base itself. A null or empty base means the working directory.
		File base = new File(baseDir == null || baseDir.isEmpty() ? "." : baseDir).getCanonicalFile();
		File target = new File(base, name).getCanonicalFile();
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid update file name: " + name);
		}
		return target;
	}

	private void copyFile(String sourcePath, String targetPath) throws FileNotFoundException, IOException {
		File sourceFile = new File(sourcePath);
		File targetFile = new File(targetPath);
		// Opened before the try, so a missing source throws FileNotFoundException without creating
		// or truncating the target.
		InputStream in = new FileInputStream(sourceFile);

		OutputStream out = null;
		try {
			// For Overwrite the file.
			out = new FileOutputStream(targetFile);
			byte[] buf = new byte[512];
			int len;
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
		} catch (Exception exc) {
			log.error("Unable to copy " + exc.getMessage());
			// Logged and rethrown so onSuccess can route the failure to onError; the finally block
			// closes both streams either way.
			throw exc;
		} finally {
			in.close();
			if (out != null) {
				out.close();
			}
		}

	}

	/**
	 * Deletes temporarily downloaded files.
	 */
	private static void deleteTempFiles() {
		// Files are only marked for deletion when the JVM exits, not removed now; the update file
		// names come from instance, so they are skipped once instance is null.
		new File(TEMP_DIR, RELEASE_XML_NAME).deleteOnExit();
		if (instance != null && instance.files != null) {
			for (String name : instance.files) {
				new File(TEMP_DIR, name).deleteOnExit();
			}
		}

	}

	/**
	 * Check to see if the current instance has permissions to write to the app
	 * files
	 *
	 * @param warn
	 *            Whether to warn the user if not write permitted.
	 * @return true if can write, false otherwise.
	 */
	private static boolean checkWritePermission(boolean warn) {
		// Also chooses LIBS_DIR: libs/ when libs/simphy.jar exists, otherwise simphy.jar in the
		// working directory with an empty LIBS_DIR.
		File f = new File("libs" + File.separator + SIMPHY_JAR_NAME);
		if (f.exists()) {
			LIBS_DIR = "libs" + File.separator;
		} else {
			f = new File(SIMPHY_JAR_NAME);
			LIBS_DIR = "";
		}
		// A failed write check counts only when warn is true; it then sets the ERROR state, shows
		// the message, drops instance and returns false.
		if (!f.canWrite() && warn) {
			state = UpdateState.ERROR;
			lastError = Messages.lookup("statusbar.no_write_permit");
			if (warn) {
				JOptionPane.showMessageDialog(SimphyFrame.instance, "<html>" + lastError, Messages.lookup("statusbar.update_failed"), JOptionPane.ERROR_MESSAGE);
			}
			instance = null;
			return false;
		}
		return true;
	}

}
