/*
 * A modeless Swing dialog that lets the user pick a local save folder, ask a server for simulation
 * listings (own uploads or official), show each listing as a card with its own download button,
 * and page through the results. The Search button and the numbered page buttons each start an
 * UpdateInfoTask with this dialog as its listener, and onSuccess rebuilds the result cards. Each
 * card's DownloadButton starts a FileDownloadTask into the shared static downloadDir and records
 * it in the static activeDownloads list. clearDownloads aborts and empties that list each time the
 * dialog is shown or new results arrive. The dialog is normally reached through the static show
 * method, which keeps one instance.
 */
package org.dornenor.simphy.download;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.filedialog.DirectoryChooser;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.SystemUtilities;
import com.eclipsesource.json.JsonValue;
import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

public class DownloadDialog extends JDialog implements ActionListener,
		ProgressListener {

	

	/**
	 * Shared by all instances and by every DownloadButton; an empty value means the folder has not
	 * been resolved yet, so the constructor resolves it only once per run.
	 */
	private static String downloadDir = "";
	/**
	 * Starts true and is set false when a search or page request starts; onError reads it to
	 * choose between a failure notice and a cancelled notice.
	 */
	private boolean cancelled = true;
	/**
	 * Holds only the most recent search or page task, so cancelSearch can stop only that one.
	 */
	UpdateInfoTask searchWorker;

	private static TaggedLogger log = TaggedLogger
			.forTag(DownloadDialog.class.getName());

	/**
	 * One constraints object is reused for every card, and addResultCard overwrites its fields, so
	 * each call must set every field it relies on.
	 */
	GridBagConstraints constraints;

	/**
	 * Read from the spinner only when Search is pressed; page clicks reuse the last value for both
	 * the offset and the count.
	 */
	private int perPage = 5;
	/**
	 * Entry count of the response that built the page bar.
	 */
	private int itemCount = 0;

	/**
	 * The single dialog that show creates and then reuses.
	 */
	public static DownloadDialog instance;

	private JButton browseButton;
	private JButton searchButton;
	private JLabel saveLabel;

	private JLabel perPageLabel;
	private JPanel resultsPanel;
	private JPanel pagesPanel;

	private JRadioButton communityButton;
	private JRadioButton myUploadsButton;
	private JRadioButton officialButton;

	private ButtonGroup authorGroup;

	private JSpinner perPageSpinner;
	private StatusBar statusPanel;

	private JTextField dirField;

	/**
	 * Static, so it spans all cards and dialog instances; FileDownloadTask entries are added by
	 * DownloadButton and removed only by clearDownloads.
	 */
	private static ArrayList<FileDownloadTask> activeDownloads = new ArrayList<FileDownloadTask>();

	
	/**
	 * Creates new form <code>DownloadDialog</code>
	 * 
	 * @param owner
	 *            parent
	 */
	public DownloadDialog(Window owner) {

		super(owner, Messages.lookup("dialog.download.title"),
				Dialog.ModalityType.MODELESS);

		// The folder is resolved only on first use: simulations/Downloads is appended under the
		// working directory, and the folder is created if it is missing. If mkdirs fails,
		// downloadDir stays the bare working directory. For example, "/home/u/app" becomes
		// "/home/u/app/simulations/Downloads".
		if (downloadDir.isEmpty()) {

			downloadDir = System.getProperty("user.dir");
			// check if files directory exists
			File dnDir = new File(downloadDir + File.separatorChar
					+ "simulations" + File.separatorChar + "Downloads");
			if (!dnDir.isDirectory()) {
				if (dnDir.mkdirs()) {

					downloadDir = downloadDir + File.separatorChar
							+ "simulations" + File.separatorChar + "Downloads";

					log.info("directory exists " + dnDir.getPath());
				} else {
					log.error("Unable tocreate directory " + dnDir.getPath());
				}
			} else {

				downloadDir = downloadDir + File.separatorChar + "simulations"
						+ File.separatorChar + "Downloads";

				log.info("directory exists " + dnDir.getPath());
			}

		}

		// initComponents creates every field used below, so it must run before any of them is
		// touched.
		initComponents();

		dirField.setText(downloadDir);
		// These commands replace the "browse" and "next" commands set in initComponents, and
		// actionPerformed matches only "dir" and "search".
		browseButton.setActionCommand("dir");
		searchButton.setActionCommand("search");
		// The page bar starts hidden because onSuccess builds page buttons only while it is
		// hidden.
		pagesPanel.setVisible(false);
		browseButton.addActionListener(this);
		searchButton.addActionListener(this);

		// Cards are laid out in a grid bag; horizontal fill and 4 px padding are the defaults that
		// addResultCard starts from.
		resultsPanel.setLayout(new GridBagLayout()); 
		constraints = new GridBagConstraints();
		constraints.fill = GridBagConstraints.HORIZONTAL;

		constraints.ipady = 4;
		constraints.ipadx = 4;
		resultsPanel.setBackground(Color.white);
		pagesPanel.setBorder(null);
		statusPanel.setBorder(null);
		// The Community choice is hidden and disabled, so the author is always "me" or "official".
		communityButton.setVisible(false);
		communityButton.setEnabled(false);
		// The path can be changed only through the Browse chooser.
		dirField.setEditable(false);
		// Closing the window cancels a running search. File downloads already started keep running
		// until clearDownloads is called.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {

				cancelSearch();
			}
		});

	}

	/**
	 * cancel(true) also interrupts the worker thread; no dialog state is reset here.
	 */
	private void cancelSearch() {
		if (searchWorker != null)
			searchWorker.cancel(true);
	}

	/**
	 * Handles the dialog's own commands: "cancel", "dir", "search" and "page-N". Card buttons
	 * handle their commands in their own listener.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {

		if ("cancel".equals(e.getActionCommand())) {
			// Setting cancelled first makes the task's resulting onError show the cancelled notice
			// instead of the failure notice.
			cancelled = true;
			statusPanel.showMessage("");
			cancelSearch();

		} else if ("dir".equals(e.getActionCommand())) {

			DirectoryChooser chooser = new DirectoryChooser();

			chooser.setDialogTitle(Messages.lookup("dialog.save.title"));

			// If the stored folder has vanished, FileUtilities.getSaveDir supplies a replacement,
			// which is stored before the chooser opens.
			File dir = new File(downloadDir);
			if (dir.exists())
				chooser.setCurrentDirectory(dir);
			else {
				downloadDir = FileUtilities.getSaveDir(downloadDir);
				chooser.setCurrentDirectory(new File(downloadDir));
			}

			int returnVal = chooser.showSaveDialog(this);

			// Only an approved choice changes downloadDir. Later download and Open clicks use the
			// new folder, because they read downloadDir at click time.
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				downloadDir = chooser.getSelectedFile().getPath();
				dirField.setText(downloadDir);

			}

		} else if ("search".equals(e.getActionCommand())) {

			cancelled = false;

			NotificationManager
					.getInstance()
					.info(SimphyFrame.instance,
							Messages.lookup("dialog.download.connecting"), null)
					.setVisible(true);

			// Hiding the page bar makes the next onSuccess rebuild it for the new result set.
			pagesPanel.setVisible(false);

			// The request is refused when the folder is missing, but the connecting notice has
			// already been shown.
			if (!new File(downloadDir).exists()) {
				JOptionPane
						.showMessageDialog(
								this,
								Messages.lookup("dialog.download.invald_dir_msg"),
								Messages.lookup("dialog.open.selection.error.title"),
								JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The spinner model allows only 1 to 25, so perPage is at least 1 and the page-count
			// division in onSuccess never divides by zero.
			this.perPage = ((Number) perPageSpinner.getValue()).intValue();

			String simAuthor = myUploadsButton.isSelected() ? "me" : "official";

			// The first request sends no offset or count. onSuccess counts every returned entry to
			// size the page bar but builds cards only for the first perPage entries.
			String slmRequest = "/?secret_key=YOUR_SECRET_KEY&slm_action=slm_get_simulations&license_key="
					+ Version.userName
					+ "&registered_domain="
					+ SystemUtilities.machineSerialNumber()
					+ "&simulation_author=" + simAuthor;

			searchWorker = new UpdateInfoTask(slmRequest);
			searchWorker.setListener(this);
			searchWorker.execute();

		} else if (e.getActionCommand().startsWith("page-")) {

			// The text after the five-character "page-" prefix is a zero-based index. For example,
			// with perPage 5, "page-2" gives offset 10 and count 5, which is the third page.
			int pageIndex = Integer.parseInt(e.getActionCommand().substring(5));
			cancelled = false;
			NotificationManager
					.getInstance()
					.info(SimphyFrame.instance,
							Messages.lookup("dialog.download.connecting"), null)
					.setVisible(true);
			
			int offset=perPage*pageIndex;
			String simAuthor = myUploadsButton.isSelected() ? "me" : "official";

			String slmRequest = "/?secret_key=YOUR_SECRET_KEY&slm_action=slm_get_simulations&license_key="
					+ Version.userName
					+ "&registered_domain="
					+ SystemUtilities.machineSerialNumber()
					+ "&simulation_author=" + simAuthor+"&simulation_offset="+
					+offset+"&simulation_count="+perPage;

			searchWorker = new UpdateInfoTask(slmRequest);
			searchWorker.setListener(this);
			searchWorker.execute();

			// Re-enables every component in the page bar, then disables the clicked button to mark
			// it as the current page.
			for (Component c : pagesPanel.getComponents()) {
				c.setEnabled(true);
			}
			((Component) e.getSource()).setEnabled(false);

		}

	}

	/**
	 * The dialog is created and centered only on the first call; later calls ignore root. Because
	 * the dialog is modeless, setVisible returns at once, and clearDownloads then aborts
	 * unfinished downloads from the previous session.
	 */
	public static final void show(Window root) {

		if (instance == null) {
			instance = new DownloadDialog(root);
			instance.setLocationRelativeTo(root);
		}
		instance.setVisible(true);
		instance.clearDownloads();
	}

	
	/**
	 * Search progress is ignored; only the final result or error is shown.
	 */
	@Override
	public void onProgress(int percent, String msg, Object data) {
	}

	@Override
	public void onError(String msg) {

		// Shows a failure notice for a real failure. For a cancelled search it shows the cancelled
		// notice and resets the flag for the next request. The Search button is re-enabled in both
		// cases.
		if (!cancelled) {
			NotificationManager
					.getInstance()
					.error(SimphyFrame.instance, null,
							Messages.lookup("dialog.download.download_failed_msg"))
					.setVisible(true);

		} else {
			NotificationManager
					.getInstance()
					.info(SimphyFrame.instance, null,
							Messages.lookup("dialog.download.download_cancelled_msg"))
					.setVisible(true);
			cancelled = false;
		}
		searchButton.setEnabled(true);

	}

	@Override
	public void onSuccess(String msg, Object data) {
		searchButton.setEnabled(true);
		// The task's data must be a JsonObject holding a "simulations" array. Old cards are
		// removed, and clearDownloads then aborts any downloads those cards started.
		JsonObject resp = (JsonObject) (data);
		resultsPanel.removeAll();
		JsonArray simList = resp.get("simulations").asArray();

		clearDownloads();

		// The first perPage entries become cards in rows 0 to perPage-1, and the rest are only
		// counted. For example, 12 entries with perPage 5 give 5 cards and counter 12. An entry
		// that is not an object ends the loop early and keeps the cards built so far.
		Iterator<JsonValue> itr = simList.iterator();
		int counter = 0;
		while (itr.hasNext() && (counter < simList.size())) {
			try {

				if (counter < perPage) {
					counter++;
					JsonValue entry = itr.next();
					JsonObject result = entry.asObject();
					addResultCard(resultsPanel, constraints, counter - 1,
							result);

				} else {
					// entries beyond the first page are only counted
					counter++;
				}
			} catch (Exception ex) {
				break;
			}
		}

		// The page bar is built only after a fresh search, while it is still hidden. Page-click
		// responses leave it visible, so they keep the existing buttons.
		if (!pagesPanel.isVisible()) {
			itemCount = counter;
			if (itemCount > perPage) {

				pagesPanel.setVisible(true);
				pagesPanel.removeAll();

				// Gives the last zero-based page index. For example, 12 items with perPage 5 give
				// 11/5 = 2, so pages 1 to 3; 10 items give 9/5 = 1, so two pages. This code runs
				// only when itemCount exceeds perPage, so at least two buttons are made.
				int maxPage = ((itemCount - 1) / (perPage)) ;

				JLabel pageLabel = new JLabel("pages:");
				pagesPanel.add(pageLabel);

				for (int i = 0; i <= maxPage; i++) {
					JButton button = new JButton();
					button.setText("<html><a href=\"#\">" + (i + 1)
							+ "</a></html>");
					button.setPreferredSize(new Dimension(24,24));
					button.setActionCommand("page-" + i);
					button.addActionListener(this);
					button.setHorizontalAlignment(SwingConstants.CENTER);
					button.setBorderPainted(false);
					button.setOpaque(false);
					// The first page button starts disabled because its results are already on
					// screen.
					if (i == 0)
						button.setEnabled(false);

					pagesPanel.add(button);

				}
			}
		}
		// New cards were added after layout, so the panel is invalidated and the dialog
		// revalidated for them to appear; the task's message is shown as a success notice.
		resultsPanel.invalidate();
		NotificationManager.getInstance()
				.success(SimphyFrame.instance, null, msg).setVisible(true);
		revalidate();
	}

	/**
	 * Unfinished tasks are aborted and finished ones are simply dropped; the whole static list is
	 * then emptied.
	 */
	private void clearDownloads() {

		for (FileDownloadTask task : activeDownloads) {
			if (!task.isDone())
				task.abortWithError();
		}
		activeDownloads.clear();
	}

	/**
	 * Adds one row at the given index: an HTML label stretched across column 0 and a button panel
	 * at its natural width in column 1. Missing JSON fields fall back to "Untitled", "#", "Not
	 * found" and "??". The shared constraints object is changed in place.
	 */
	public void addResultCard(JPanel panel, GridBagConstraints gridBagConstraints, int index,
			JsonObject result) {

		String labelMsg = "<html><h3>" + result.getString("title", "Untitled")
				+ "</h3>";
		labelMsg += "<table><tr><td>";
		labelMsg += "<image src=\"" + result.getString("screenshot", "#")
				+ "\">";
		labelMsg += "</td>";
		labelMsg += "<td>"
				+ result.getString("descr", "Not found");
		labelMsg += "<br><span color=\"green\"><small> size: "
				+ result.getString("size", "??") + ",  created on: "
				+ result.getString("date", "??") + "<br></small></span>";
		labelMsg += "</td>";

		labelMsg += "</tr></table></html>";

		JLabel label = new JLabel(labelMsg);
		// Every card has the same fixed preferred size.
		label.setPreferredSize(new Dimension(400, 140));

		JButton deleteButton = new JButton("Delete");
		deleteButton.setActionCommand("delete");

		// The button's initial state depends on the url and on whether the file already exists in
		// downloadDir.
		DownloadButton downloadButton = new DownloadButton(result.getString(
				"url", ""));

		JPanel btnPanel = new JPanel();

		btnPanel.setLayout(new BoxLayout(btnPanel, BoxLayout.Y_AXIS));
		btnPanel.add(downloadButton);
		btnPanel.setBackground(Color.white);
		
		// Column 0 takes all extra width (weightx 1), and column 1 keeps its natural width with no
		// fill.
		gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
		gridBagConstraints.weightx = 1.0;
		gridBagConstraints.weighty = 0;
		gridBagConstraints.gridx = 0;
		gridBagConstraints.gridy = index; 
		gridBagConstraints.ipady = 2;
		panel.add(label, gridBagConstraints);
		gridBagConstraints.weighty = 0;
		gridBagConstraints.fill = GridBagConstraints.NONE;
		gridBagConstraints.weightx = 0.0;
		gridBagConstraints.gridx = 1;
		gridBagConstraints.gridy = index; 
		gridBagConstraints.ipady = 10;
		panel.add(btnPanel, gridBagConstraints);

	}

	// /////// Download Button /////////////////

	class DownloadButton extends JButton implements ActionListener,
			ProgressListener {

		/**
		 * The url with every "/wp-content/uploads/simulations/" removed; FileDownloadTask receives
		 * this value.
		 */
		String remotePath;
		FileDownloadTask downloadTask;
		String fileName;

		/**
		 * The button moves between action commands. "download" starts a task and switches to
		 * "cancel"; "cancel" aborts the task and returns to "download"; success switches to
		 * "open", which opens the saved file in the main frame.
		 */
		DownloadButton() {

			super();
			setText("Download");
			setActionCommand("download");
			addActionListener(this);

		}

		DownloadButton(String url) {
			this();
			setUrl(url);
		}
		
		public void setUrl(String url) {
			// For example, "/wp-content/uploads/simulations/demo/ball.sim" gives remotePath
			// "demo/ball.sim" and fileName "ball.sim", the part after the last slash.
			this.remotePath = url.replace("/wp-content/uploads/simulations/",
					"");
			this.fileName = remotePath.substring(remotePath.lastIndexOf('/') + 1);
			File f = new File(downloadDir, this.fileName);
			// If a file with that name is already in the download folder, the button starts as
			// Open and no download is offered.
			if (f.exists()) {
				setText("Open");
				setActionCommand("open");

			}
		}

		public String getRemotePath() {
			return remotePath;
		}

		@Override
		public void onProgress(int percent, String msg, Object data) {
			// Only the label changes; the command stays "cancel", so clicking still aborts the
			// download.
			setText("Downloading (" + percent + "%) ");

		}

		@Override
		public void onError(String msg) {
			// Resets to Download, but if a file with that name exists in the folder at that
			// moment, switches to Open instead.
			setActionCommand("download");
			setText("Download");
			NotificationManager.getInstance()
					.error(SimphyFrame.instance, null, msg).setVisible(true);
			File f = new File(downloadDir, this.fileName);
			if (f.exists()) {
				setText("Open");
				setActionCommand("open");

			}
		}

		@Override
		public void onSuccess(String msg, Object data) {
			// Afterwards a click opens the local file rather than downloading again.
			setActionCommand("open");
			setText("Open");

			NotificationManager
					.getInstance()
					.success(SimphyFrame.instance, null,
							this.fileName + " Downloaded successfully !")
					.setVisible(true);
		}

		@Override
		public void actionPerformed(ActionEvent e) {

			if (e.getActionCommand().equals("open")) {
				// The path is built from downloadDir at click time, so changing the folder after a
				// download makes Open look in the new folder. Any exception from opening is shown
				// as an error notice.
				File f = new File(downloadDir, this.fileName);
				if (SimphyFrame.debugMode)
					System.out.println("Open:" + f.getPath());
				try {
					SimphyFrame.instance.openSimulationFile(f, false);
				} catch (Exception ex) {
					NotificationManager.getInstance()
							.error(SimphyFrame.instance, "Can't Open : ", ex.getMessage())
							.setVisible(true);
				}

			} else if (e.getActionCommand().equals("download")) {

				// The command switches to "cancel" before the task starts, so a second click
				// aborts the download instead of starting another.
				setActionCommand("cancel");

				downloadTask = new FileDownloadTask(remotePath, downloadDir);
				downloadTask.setListener(this);
				downloadTask.execute();
				// Registering the task lets clearDownloads abort it when the results change or the
				// dialog is shown again.
				activeDownloads.add(downloadTask);
				statusPanel.showMessage("Downloading "
						+ FileUtilities.fileNameWithExtension(remotePath)
						+ "..");
			} else if (e.getActionCommand().equals("cancel")) {

				// Only a task that is still running is aborted; the button and the status bar are
				// reset either way.
				if (downloadTask != null && !downloadTask.isDone())
					downloadTask.abortWithError();
				setText("Download");
				setActionCommand("download");
				statusPanel.showMessage(" ");
			}

		}

	}

	/**
	 * Builds three areas. The top panel holds the folder row and the author and per-page row in a
	 * GroupLayout. The bottom panel holds the status bar, page bar and Search button. The results
	 * panel sits in a scroll pane in the center.
	 */
	private void initComponents() {

		perPageSpinner = new JSpinner();
		perPageLabel = new JLabel();
		saveLabel = new JLabel();
		dirField = new JTextField();
		browseButton = new JButton();
		myUploadsButton = new JRadioButton();
		officialButton = new JRadioButton();
		communityButton = new JRadioButton();

		// Defaults to 5, with a range of 1 to 25 in steps of 1.
		perPageSpinner.setModel(new SpinnerNumberModel(5, 1, 25, 1));// NOI18N

		perPageLabel.setText("Simulations per page"); // NOI18N

		saveLabel.setText("save to"); // NOI18N

		browseButton.setText("Browse.."); // NOI18N
		browseButton.setActionCommand("browse");
		myUploadsButton.setSelected(true);
		myUploadsButton.setText("My uploads"); // NOI18N

		officialButton.setText("Offical"); // NOI18N

		communityButton.setText("Community"); // NOI18N

		// The group makes the three author choices mutually exclusive, and My uploads starts
		// selected.
		authorGroup = new ButtonGroup();
		authorGroup.add(myUploadsButton);
		authorGroup.add(officialButton);
		authorGroup.add(communityButton);

		JPanel topPanel = new JPanel();
		
		GroupLayout topPanelLayout = new GroupLayout(topPanel);
		topPanel.setLayout(topPanelLayout);
		topPanelLayout.setAutoCreateContainerGaps(true);
		topPanelLayout.setAutoCreateGaps(true);
		topPanelLayout
				.setHorizontalGroup(topPanelLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								topPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												topPanelLayout
														.createParallelGroup(
																Alignment.LEADING)
														.addGroup(
																Alignment.TRAILING,
																topPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				saveLabel)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				dirField)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				browseButton,
																				GroupLayout.PREFERRED_SIZE,
																				97,
																				GroupLayout.PREFERRED_SIZE))
														.addGroup(
																topPanelLayout
																		.createSequentialGroup()
																		.addComponent(
																				myUploadsButton)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				officialButton)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				communityButton)
																		.addPreferredGap(
																				ComponentPlacement.RELATED,
																				GroupLayout.DEFAULT_SIZE,
																				Short.MAX_VALUE)
																		.addComponent(
																				perPageLabel)
																		.addPreferredGap(
																				ComponentPlacement.RELATED)
																		.addComponent(
																				perPageSpinner,
																				GroupLayout.PREFERRED_SIZE,
																				53,
																				GroupLayout.PREFERRED_SIZE)))
										.addContainerGap()));
		topPanelLayout
				.setVerticalGroup(topPanelLayout
						.createParallelGroup(Alignment.LEADING)
						.addGroup(
								topPanelLayout
										.createSequentialGroup()
										.addContainerGap()
										.addGroup(
												topPanelLayout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(dirField,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE)
														.addComponent(
																browseButton)
														.addComponent(saveLabel))
										.addPreferredGap(
												ComponentPlacement.RELATED)
										.addGroup(
												topPanelLayout
														.createParallelGroup(
																Alignment.BASELINE)
														.addComponent(
																myUploadsButton)
														.addComponent(
																officialButton)
														.addComponent(
																communityButton)
														.addComponent(
																perPageLabel)
														.addComponent(
																perPageSpinner,
																GroupLayout.PREFERRED_SIZE,
																GroupLayout.DEFAULT_SIZE,
																GroupLayout.PREFERRED_SIZE))
										.addContainerGap(
												GroupLayout.DEFAULT_SIZE,
												Short.MAX_VALUE)));

		searchButton = new JButton();
		statusPanel = new org.dornenor.simphy.controls.StatusBar();
		pagesPanel = new JPanel();

		searchButton.setText("Search"); // NOI18N
		searchButton.setActionCommand("next");
		statusPanel.showMessage(" ");
		// The constructor removes these borders again from the status bar and the page bar.
		statusPanel.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));
		pagesPanel
				.setBorder(BorderFactory.createLineBorder(new Color(0, 0, 0)));

		// Page buttons run left to right.
		BoxLayout pagePanelBoxlayout = new BoxLayout(pagesPanel,
				BoxLayout.X_AXIS);
		pagesPanel.setLayout(pagePanelBoxlayout);

		
		JPanel bottomPanel = new JPanel();
		GroupLayout bottomPanelLayout = new GroupLayout(bottomPanel);
		bottomPanel.setLayout(bottomPanelLayout);

		bottomPanelLayout.setAutoCreateContainerGaps(true);
		bottomPanelLayout.setAutoCreateGaps(true);

		bottomPanelLayout.setHorizontalGroup(bottomPanelLayout
				.createParallelGroup(Alignment.LEADING).addGroup(
						bottomPanelLayout.createSequentialGroup()
								.addComponent(statusPanel, GroupLayout.DEFAULT_SIZE, 313, GroupLayout.DEFAULT_SIZE)
								
								.addPreferredGap(ComponentPlacement.RELATED).addComponent(
										pagesPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
										GroupLayout.PREFERRED_SIZE)
								.addPreferredGap(ComponentPlacement.RELATED)
								.addComponent(searchButton,GroupLayout.PREFERRED_SIZE,97,GroupLayout.PREFERRED_SIZE)
								));
		bottomPanelLayout.setVerticalGroup(bottomPanelLayout
				.createParallelGroup(Alignment.LEADING).addGroup(
						bottomPanelLayout
								.createSequentialGroup()
								.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(bottomPanelLayout.createParallelGroup(Alignment.TRAILING)
										.addGroup(bottomPanelLayout.createParallelGroup(Alignment.BASELINE)
												.addComponent(searchButton)
												.addComponent(statusPanel))
										.addComponent(pagesPanel, GroupLayout.PREFERRED_SIZE,
												GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
									))
								
								);

		resultsPanel = new JPanel();
		
		JScrollPane resultsScroll = new JScrollPane(resultsPanel);
		resultsScroll.setPreferredSize(new Dimension(440, 150));
		
		getContentPane().add(resultsScroll,BorderLayout.CENTER);
		getContentPane().add(topPanel,BorderLayout.NORTH);
		getContentPane().add(bottomPanel,BorderLayout.SOUTH);
		
		// Sets the preferred size first so that pack sizes the dialog to 620x360 rather than to
		// its contents.
		setPreferredSize(new Dimension(620, 360));
		pack();

	}

	public static void main(String[] args) {
		// Builds a standalone dialog with no owner on the event thread, bypassing show, so
		// instance stays unset.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				new DownloadDialog(null).setVisible(true);
			}
		});
	}
}
