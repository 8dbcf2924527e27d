/*
 * Modal Swing dialog that gathers a simulation's title, author and description and, under the
 * DEVELOPER license, its price, access mode and categories. It writes them onto the
 * WorldSimulation and saves it through SimphyFrame.saveToFile as a ".ssim" file in the static
 * saveDirectory. After a successful developer save the upload button starts background
 * FileUploadTasks for the file and, when possible, a PNG of the screenshot. The dialog receives
 * upload callbacks as a ProgressListener and keeps the outcome in statusMessage, which the preview
 * panel paints over the screenshot. The static saveSimulation serves menu saves without this
 * dialog and shares saveDirectory with it.
 */
package org.dornenor.simphy.dialogs;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.NumberFormat;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.Version.LicenseType;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.controls.CheckBoxDropdown;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.download.FileUploadTask;
import org.dornenor.simphy.download.ProgressListener;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.filedialog.SimulationChooser;
import org.dornenor.simphy.logging.LoggingSetup;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;
import org.dornenor.simphy.utilities.SystemUtilities;
import com.eclipsesource.json.JsonObject;

/**
 * Dialog for saving a Simulation to a file.
 * Includes preview/screenshot, author and title information.
 * Also includes a description editor.
 */
@SuppressWarnings("serial")
public class SaveSimulationDialog extends JDialog implements ActionListener, ProgressListener {

	/** 
	 * Screenshot to save, can be null 
	 */
	private BufferedImage screenshot = null;
	/**
	 * Simulation whose fields prefill the form and receive the edited values on save.
	 */
	private WorldSimulation simulation;

	private JButton cancelButton;
	private JButton dirButton;
	private JButton saveButton;
	private JButton uploadButton;
	private JLabel authorLabel;
	private JLabel priceLabel;
	private JLabel accessModeLabel;
	private JLabel categoriesLabel;
	private JLabel descriptionLabel;
	private JLabel dirLabel;
	private JLabel titleLabel;
	private JPanel previewPanel;

	private JTextField authorField;
	private JTextField nameField;
	private JTextField dirField;
	/**
	 * Description editor, seeded from initialTags; its text is written to simulation.infoText on
	 * save.
	 */
	private RichTextEditor tagEditor;

	/**
	 * Items are the LicenseType constants; the selected index is stored in simulation.speedFactor.
	 */
	private JComboBox accessModeBox;
	private CheckBoxDropdown categoryList;
	/**
	 * Locale-formatted number field whose value is read back as a Number into simulation.timeStep.
	 */
	private JFormattedTextField priceField;
	private SimphyFrame app;
	private static TaggedLogger LOG = TaggedLogger.forTag(SaveSimulationDialog.class.getName());


	/**
	 * Directory simulations are saved to. Updated from the
	 * directory chooser
	 */
	public static String saveDirectory = FileUtilities.getSaveDir(null);


	/**
	 * Upload of the saved simulation file; this dialog is its listener. It is null until the first
	 * upload and is cancelled by the cancel command or when the window closes.
	 */
	FileUploadTask uploadTask;
	/**
	 * Upload of the screenshot PNG; it has no listener here and is only ever cancelled.
	 */
	FileUploadTask screenshotUploadTask;
	/**
	 * Text painted centered over the preview and copied to the frame's status bar; an empty string
	 * paints nothing.
	 */
	String statusMessage = "";
	/**
	 * Set by the cancel command and read in onError to choose the status text.
	 */
	private boolean uploadCancelled = true;

	/**
	 * Options for the category dropdown; the dropdown's text is stored back into
	 * simulation.pendingName on save.
	 */
	private static final String[] CATEGORY_NAMES = new String[] {
			"3d",
			"circuits",
			"electronics",
			"circular motion",
			"collision and com",
			"gravitation",
			"newton's laws",
			"work and energy",
			"rotation",
			"electrostatics",
			"magnetics",
			"experiments",
			"instruments",
			"fluid and matter",
			"kinematics",
			"constraint",
			"maths",
			"gravitation",
			"modern physics",
			"oscillation and waves",
			"ray optics",
			"light and sound",
			"thermal physics",
			"tutorial",
			"kinetic theory and thermodyanmics",
			"fun and games",
			"free"
	};

	/**
	 * Description captured before initComponents, because the tag editor is built from it.
	 */
	private String initialTags = "";


	/**
	 * Constructor
	 * Calls initComponents 
	 * 
	 * @param simFrame
	 * @param simulation
	 */
	public SaveSimulationDialog(SimphyFrame simFrame, WorldSimulation simulation) {
		// APPLICATION_MODAL blocks input to the application's other windows while the dialog is
		// shown.
		super(simFrame, Messages.lookup("dialog.save.title"),Dialog.ModalityType.APPLICATION_MODAL);
		this.app		= simFrame;
		this.simulation	= simulation;

		// Taken from the frame's shared instance rather than simFrame. It may be null, in which
		// case the preview paints nothing and upload skips the PNG.
		this.screenshot = SimphyFrame.instance.screenshot;
		this.initialTags  = simulation.infoText;

		// Must run after screenshot and initialTags are set, since building the components reads
		// both.
		initComponents();

		setResizable(true);
		setLocationRelativeTo(null);

		// Closing the window cancels uploads still running, so a task started here does not
		// outlive the dialog.
		addWindowListener(new WindowAdapter() {			
			@Override
			public void windowClosed(WindowEvent event) {
				cancelUploads();
			}
		});

		previewPanel.revalidate();
	}


	/**
	 * Cancel any active uploads
	 */
	private void cancelUploads() {
		// The null check covers the case where no upload has started; isDone skips finished tasks.
		// cancel(true) allows interrupting a running task.
		if (uploadTask != null && !uploadTask.isDone()) {
			uploadTask.cancel(true);
		}
		if (screenshotUploadTask != null && !screenshotUploadTask.isDone()) {
			screenshotUploadTask.cancel(true);
		}
	}


	/**
	 * Returns the name that can be used to save the file with, which is unique
	 * for that directory and doesn't clash with any existing files. 
	 * 
	 * @param prefix, to append numeric suffix to
	 * @return string containing the unique name
	 */
	private static String uniqueFileName(String prefix) {
		// Tries prefix, then prefix_1, prefix_2 and so on, returning the first name with no
		// matching .ssim file in saveDirectory. For example, if new_Simulation.ssim and
		// new_Simulation_1.ssim exist, the result is new_Simulation_2. The check is made once, and
		// nothing reserves the name.
		for (int i = 0; ; i++) {
			String name = prefix + ((i > 0) ? "_" + i : "");
			File file = new File(saveDirectory + File.separator + name + "." + "ssim");
			if (!file.exists())
				return name;
		}
	}


	/**
	 * Builds every widget and prefills it from the simulation. It hides the developer-only
	 * controls for other licenses, lays everything out with GroupLayout and packs the dialog.
	 */
	private void initComponents() {

		previewPanel = new JPanel() {
			@Override
			public void paintComponent(Graphics g) {
				super.paintComponent(g);
				if (screenshot != null) {

					// The image is scaled to fit the panel, but the scale is clamped to 1 so it is
					// never enlarged. If fitScale gives 0.5 for a 480x260 shot, the preview is
					// 240x130; a result of 2 becomes 1, and the image keeps its size.
					double scale = ImageUtilities.fitScale(
							new Dimension(screenshot.getWidth(),
									screenshot.getHeight()), 
									getSize());
					scale = Math.min(1, scale);

					int width = (int) Math.round(screenshot.getWidth() * scale);
					int height = (int) Math.round(screenshot.getHeight() * scale);

					// The scaled copy is rebuilt on every paint.
					Image preview = screenshot.getScaledInstance(
							width, height,
							Image.SCALE_SMOOTH);

					// Centers the preview. In a 240-wide panel with a 200-wide image, x = (239 -
					// 200) / 2 = 19.
					int maxX = getWidth()-1;
					int maxY = getHeight()-1;
					g.drawImage(preview, 
							(maxX - preview.getWidth(this)) / 2, 
							(maxY - preview.getHeight(this)) / 2, 
							null);				
					g.setColor(Color.gray);
					// Caption near the top edge, shifted 40 pixels left of center.
					g.drawString(Messages.lookup("dialog.save.screenshot"), getWidth() / 2 - 40, 12);
					g.setColor(Color.white);

					// Status text is painted only inside the screenshot branch, so without a
					// screenshot it never appears here. It is drawn in red when the upload task
					// reports an error message, otherwise in white, and then in black one pixel
					// down and right on top, giving the text an edge.
					if(!statusMessage.isEmpty()) {
						if(uploadTask != null && !uploadTask.getErrorMessage().isEmpty()) {
							g.setColor(Color.red.darker());
						}
						else {
							g.setColor(Color.WHITE);
						}
						ImageUtilities.drawCenteredString(g, statusMessage, new Rectangle(0, 0, getWidth(), getHeight()));
						g.setColor(Color.black);
						ImageUtilities.drawCenteredString(g, statusMessage, new Rectangle(1, 1, getWidth(), getHeight()));
					}
				}
			}
		};

		titleLabel 			= new JLabel();
		authorLabel 		= new JLabel();
		descriptionLabel 	= new JLabel();
		categoriesLabel 	= new JLabel();
		dirLabel 		   	= new JLabel();

		nameField 			= new JTextField();
		authorField 		= new JTextField();
		tagEditor			= new RichTextEditor(initialTags);
		// The dropdown starts from the categories already stored in simulation.pendingName.
		categoryList 		= new CheckBoxDropdown(CATEGORY_NAMES, simulation.pendingName);
		dirField			= new JTextField();
		dirButton 			= new JButton();
		saveButton 			= new JButton();
		uploadButton		= new JButton();
		cancelButton 		= new JButton();
		previewPanel.setPreferredSize(new Dimension(240, 130));
		previewPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY));

		// The preview panel has no children; the gaps only give it a minimum width of 111 and let
		// it stretch in both directions.
		GroupLayout previewPanelLayout = new GroupLayout(previewPanel);
		previewPanel.setLayout(previewPanelLayout);
		previewPanelLayout.setHorizontalGroup(
				previewPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 111, Short.MAX_VALUE)
				);
		previewPanelLayout.setVerticalGroup(
				previewPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGap(0, 0, Short.MAX_VALUE)
				);

		titleLabel.setText(Messages.lookup("dialog.save.sim_title"));
		authorLabel.setText(Messages.lookup("dialog.save.sim_author"));
		categoriesLabel.setText(Messages.lookup("dialog.save.sim_categories"));
		descriptionLabel.setText(Messages.lookup("dialog.save.sim_descr"));

		nameField.setColumns(15);
		// Keeps the simulation's current name unless it is empty or the default name; in those
		// cases it proposes a name not yet used in saveDirectory.
		if(!simulation.statusText.isEmpty() && !simulation.statusText.equals(WorldSimulation.DEFAULT_NAME)) {
			nameField.setText(simulation.statusText);
		} else {
			nameField.setText(uniqueFileName("new_Simulation"));
		}


		authorField.setColumns(15);
		authorField.setText(simulation.userName);
		// The author field is locked when the stored access-mode index exceeds the running
		// license's ordinal. For example, speedFactor 3 under license ordinal 2 disables it.
		if(simulation.speedFactor>org.dornenor.simphy.Version.license.ordinal()) {
			authorField.setEnabled(false);
		}
		
		dirLabel.setText(Messages.lookup("dialog.save.dir"));
		dirLabel.setToolTipText(saveDirectory);

		// The directory is not typed; it changes only through the directory button's chooser.
		dirField.setEnabled(false);
		dirField.setColumns(15);
		dirField.setToolTipText("");
		dirField.setText(saveDirectory);

		dirButton.setText(Messages.lookup("dialog.save.button.dir"));
		dirButton.setActionCommand("dir");
		dirButton.addActionListener(this);

		
		saveButton.setText(Messages.lookup("button.save"));
		saveButton.setActionCommand("save");
		saveButton.addActionListener(this);		

		uploadButton.setToolTipText("Save Simulation");
		uploadButton.setText(Messages.lookup("dialog.save.button.upload"));
		uploadButton.setActionCommand("upload");
		uploadButton.addActionListener(this);
		uploadButton.setToolTipText(Messages.lookup("dialog.save.button.upload.tooltip"));
		// Upload stays disabled until a successful developer save enables it.
		uploadButton.setEnabled(false);

		cancelButton.setText(Messages.lookup("button.cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);

		priceLabel = new JLabel("Price in $");
		accessModeLabel = new JLabel("Access Mode");

		priceField = new JFormattedTextField(NumberFormat.getNumberInstance());
		priceField.setValue(simulation.timeStep);
		accessModeBox = new JComboBox(Version.LicenseType.values());
		// The stored index must lie within the LicenseType constants (or be -1); JComboBox throws
		// IllegalArgumentException otherwise.
		accessModeBox.setSelectedIndex(simulation.speedFactor);
		
		// For licenses other than DEVELOPER, price, access mode, categories and upload are hidden,
		// and the description editor is made smaller. GroupLayout by default leaves no space for
		// invisible components.
		if (org.dornenor.simphy.Version.license != LicenseType.DEVELOPER) {
			priceField.setVisible(false);
			priceLabel.setVisible(false);
			accessModeBox.setVisible(false);
			accessModeLabel.setVisible(false);
			uploadButton.setVisible(false);
			categoriesLabel.setVisible(false);
			categoryList.setVisible(false);
			tagEditor.setPreferredSize(new Dimension(180, 90));
		} else {
			tagEditor.setPreferredSize(new Dimension(420, 180));
		}


		// Horizontally there are three columns (preview, labels, fields) with the save and upload
		// buttons in a row beneath them.
		GroupLayout layout = new GroupLayout(getContentPane());
		this.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
								.addGroup(layout.createSequentialGroup()
										.addComponent(previewPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)

										.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
												.addComponent(titleLabel)
												.addComponent(authorLabel)
												.addComponent(priceLabel)
												.addComponent(accessModeLabel)
												.addComponent(categoriesLabel)
												.addComponent(descriptionLabel)
												.addComponent(dirLabel))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
														.addComponent(nameField)
														.addComponent(authorField)
														.addComponent(priceField)
														.addComponent(accessModeBox)
														.addComponent(categoryList)
														.addComponent(tagEditor)
														.addGroup(layout.createSequentialGroup()
										                        .addComponent(dirField)
										                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
										                        .addComponent(dirButton))
												) 
												)
														.addGroup(layout.createSequentialGroup()
																.addComponent(saveButton)
																.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																.addComponent(uploadButton)
																)
																)
																.addContainerGap())
				);
		// Vertically the preview spans the stack of label/field rows, each aligned on its
		// baseline, and the button row follows.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.Alignment.LEADING)
				.addGroup(layout.createSequentialGroup()
						.addContainerGap()
						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING, false)
								.addComponent(previewPanel, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
								.addGroup(layout.createSequentialGroup()
										.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(titleLabel)
												.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
												.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
												.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
														.addComponent(authorLabel)
														.addComponent(authorField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
														.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																.addComponent(priceLabel)
																.addComponent(priceField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																		.addComponent(accessModeLabel)
																		.addComponent(accessModeBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																		.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																				.addComponent(categoriesLabel)
																				.addComponent(categoryList, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
																				.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
																				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
																						.addComponent(descriptionLabel)
																						.addComponent(tagEditor, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
																						.addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
																						.addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
																							.addComponent(dirLabel)
																					        .addComponent(dirField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
																					        .addComponent(dirButton)
												))
																					        )
																					        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
												.addComponent(saveButton)
												.addComponent(uploadButton)
												)
												.addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
				);

		// Sizes the dialog to its preferred layout before the constructor centers it on screen.
		pack();
	}


	/**
	 * Dispatches on the action commands set on the buttons. While an upload runs, the upload
	 * button carries "cancel", so the same button stops it. The "cancel" branch only stops uploads
	 * and does not close the dialog.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {


		if ("cancel".equals(e.getActionCommand())) {
			uploadCancelled = true;
			cancelUploads();
		}
		else if ("dir".equals(e.getActionCommand())) {
			// If the remembered directory no longer exists, a fresh one from getSaveDir is used
			// and stored.
			File chooseDir = new File(saveDirectory);
			SimulationChooser chooser = new SimulationChooser();
			chooser.setDialogTitle(Messages.lookup("dialog.open.title"));
			chooser.setMultiSelectionEnabled(false);

			if (chooseDir.exists()) {
				chooser.setCurrentDirectory(chooseDir);
			} else {
				saveDirectory = FileUtilities.getSaveDir(saveDirectory);
				chooser.setCurrentDirectory(new File(saveDirectory));
			}

			// Choosing a file sets both the directory and the name. Picking sims/orbit.ssim makes
			// saveDirectory "sims" and puts "orbit" in the name field.
			if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				File selectedFile 			= chooser.getSelectedFile();
				saveDirectory 				=  selectedFile.getParentFile().getPath();
				nameField.setText(FileUtilities.fileNameWithoutExtension(selectedFile.getPath()));
				dirField.setText(saveDirectory);
			}

		}

		// Save button
		else if ("save".equals(e.getActionCommand())) {

			// An empty name is rejected before any field is written to the simulation.
			if (nameField.getText().isEmpty()) {
				JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.valid_filename_msg"), 
						Messages.lookup("dialog.open.selection.error.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			try {

				// With saveDirectory "sims" and name "orbit", this yields sims/orbit.ssim on
				// systems whose separator is "/".
				String saveFileName = saveDirectory + File.separator + nameField.getText() + "."
						+ "ssim";

				// The form values are copied onto the simulation before saveToFile runs, and they
				// stay there even if the save throws.
				simulation.statusText 	= nameField.getText();
				simulation.userName		= authorField.getText();
				simulation.infoText 	= tagEditor.getText();

				// Access mode is changed only under the DEVELOPER license; other licenses keep the
				// stored value.
				if(org.dornenor.simphy.Version.license == LicenseType.DEVELOPER) {
					simulation.speedFactor  = (accessModeBox.isVisible()) ? 
							accessModeBox.getSelectedIndex() : org.dornenor.simphy.Version.license.ordinal();
				}

				// A non-Number value would throw ClassCastException, which the catch below reports
				// like any save failure.
				simulation.timeStep		= ((Number) priceField.getValue()).doubleValue();
				simulation.pendingName  = categoryList.getText();


				File saveFile = new File(saveFileName);

				boolean saveStatus = app.saveToFile(saveFile, false);

				// Only a developer save gets the confirmation, a recorded sourceName and an
				// enabled upload button; other licenses get no message.
				if (saveStatus && org.dornenor.simphy.Version.license == LicenseType.DEVELOPER) { 

					JOptionPane.showMessageDialog(this,
							Messages.lookup("dialog.save.success.text"),
							Messages.lookup("dialog.save.success.title"), 
							JOptionPane.INFORMATION_MESSAGE);

					simulation.sourceName 	= saveFile.getPath();
					saveButton.setText("Re-Save");
					uploadButton.setEnabled(true);
				}

				// The window title is rebuilt whether saveToFile returned true or false.
				SimphyFrame.instance.setTitle(SimphyFrame.instance.buildWindowTitle());

			} catch (Exception ex) { 

				// Any exception from the save block ends here. It is logged and shown with its
				// message, and the buttons are reset.
				ex.printStackTrace();

				LOG.error("Save Failed: " + ex.getMessage());
				JOptionPane.showMessageDialog(this, 
						"<html>" + Messages.lookup("dialog.save.error.text") + "<br>" + ex.getMessage(),
						Messages.lookup("dialog.save.success.title"), 
						JOptionPane.INFORMATION_MESSAGE);
				saveButton.setText("Save");
				uploadButton.setEnabled(true);

			}

		} 

		// Upload task
		else if ("upload".equals(e.getActionCommand())){

			// Uploading is restricted to the DEVELOPER license even though the button is also
			// hidden for others.
			if(org.dornenor.simphy.Version.license != LicenseType.DEVELOPER)  {

				JOptionPane.showMessageDialog(this, 
						Messages.lookup("ddialog.download.dev_only_feature"),
						Messages.lookup("dialog.trial.title"), 
						JOptionPane.ERROR_MESSAGE);
				return;
			}


			// Both a name and an author are required before anything is sent.
			if (nameField.getText().isEmpty() || authorField.getText().isEmpty()) {
				JOptionPane.showMessageDialog(this, Messages.lookup("dialog.save.valid_author_msg"), 
						Messages.lookup("dialog.open.selection.error.title"), JOptionPane.ERROR_MESSAGE);
				return;
			}

			// The status appears on the next repaint; the first progress callback triggers one.
			statusMessage = Messages.lookup("dialog.download.connecting");

			// The path is rebuilt from the name field as it is now, so it names the file saved
			// under that name. The file may not exist if the name was edited after saving.
			String publishFileName =  saveDirectory + File.separator + nameField.getText() + "." + "ssim";		

			File selectedFile = new File(publishFileName);
			File screenshotFile;

			// The screenshot is sent only when a screenshot exists and the simulation file is on
			// disk. Its remote name joins the simulation name, the author and the file size with
			// "%$": a 2048-byte file orbit gives orbit%$, then the author, then %$2048.png.
			if (screenshot != null && selectedFile.exists()) {
				try {
					String 	saveName  = FileUtilities.fileNameWithoutExtension(selectedFile.getName());
					// An IOException while writing the temporary PNG skips only the screenshot
					// upload; the simulation upload below still starts.
					screenshotFile 	 = File.createTempFile(saveName, ".png");
					// remote name carries simulation name, author and file size
					String screenshotFileName = saveName + "%$" + authorField.getText() + "%$" + selectedFile.length() + ".png";
					ImageIO.write(screenshot, "png", screenshotFile);

					screenshotUploadTask = new FileUploadTask(screenshotFile, screenshotFileName);
					screenshotUploadTask.setRemoteFolder("/user_uploaded/screenshots");
					screenshotUploadTask.execute();

				} catch (IOException ex) {
				}
			}

			// The remote folder is the file's base name, so orbit.ssim goes into folder orbit.
			uploadTask = new FileUploadTask(selectedFile, selectedFile.getName());
			uploadTask.setRemoteFolder(FileUtilities.fileNameWithoutExtension(selectedFile.getName()));

			// Progress, error and success callbacks for this task arrive in onProgress, onError
			// and onSuccess.
			uploadTask.setListener(this);
			uploadTask.execute();

			// The button now cancels; onError and onSuccess restore its label and the "upload"
			// command.
			uploadButton.setText(Messages.lookup("dialog.save.cancel_upload"));
			uploadButton.setActionCommand("cancel");

		}

	}


	/**
	 * Called from Menu to save an open simulation to a file
	 * @param app
	 * @param currentSimulation
	 * @param promptFilename
	 */
	public final static void saveSimulation(SimphyFrame app, WorldSimulation currentSimulation, boolean promptFilename) {

		// Licenses whose ordinal is below 2 (the first two LicenseType constants) get the trial
		// dialog instead of a save.
		if(org.dornenor.simphy.Version.license.ordinal()<2) {
			SimphyFrame.instance.showTrialDialog();
			return;
		}	

		// The target path is built from the simulation's current name in saveDirectory.
		String saveFileName = saveDirectory + File.separator + currentSimulation.statusText + "." + "ssim";
		File saveFile = new File(saveFileName);

		// Without a prompt, the simulation is written only if that file already exists. Otherwise
		// the method returns without saving.
		if (!promptFilename) {
			if (saveFile.exists())
				try {
					app.saveToFile(saveFile, true);
					currentSimulation.sourceName = saveFile.getPath();
				} catch (HeadlessException | IOException ex) {
					LOG.error("Save Failed: " + ex.getMessage());
					JOptionPane.showMessageDialog(SimphyFrame.instance, 
							"<html><b>" + Messages.lookup("dialog.save.error.text") + "</b><br>" + ex.getMessage(),
							Messages.lookup("dialog.save.success.title"),
							JOptionPane.INFORMATION_MESSAGE);

					NotificationManager.getInstance().error(SimphyFrame.instance, "Failed to Save ", ex.getMessage()).setVisible(true);
				}
			return;
		}

		// JFileChooser uses the parent directory when given a file, so an existing save opens in
		// its own folder.
		SimulationChooser chooser = new SimulationChooser();
		chooser.setDialogTitle(Messages.lookup("dialog.save.title"));
		if (saveFile.exists()) {
			chooser.setCurrentDirectory(saveFile);
		} else {
			saveDirectory = FileUtilities.getSaveDir(saveDirectory);
			chooser.setCurrentDirectory(new File(saveDirectory));
		}

		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		String saveName;
		// The proposed name follows the same rule as the dialog's name field.
		if(!currentSimulation.statusText.isEmpty() && !currentSimulation.statusText.equals(WorldSimulation.DEFAULT_NAME)) {
			saveName = currentSimulation.statusText;
		} else {
			saveName = uniqueFileName("new_Simulation");
		}

		chooser.setSelectedFile(new File(saveName + "." + "ssim"));

		if (chooser.showSaveDialog(app) == JFileChooser.APPROVE_OPTION) {
			String filename = chooser.getSelectedFile().getPath();
			// The directory is the chosen path up to its last separator: sims/orbit.ssim gives
			// "sims".
			saveDirectory 	= filename;
			saveDirectory = saveDirectory.substring(0, saveDirectory.lastIndexOf(File.separatorChar));

			if (!FileUtilities.isSimulationFile(filename))
				filename = saveDirectory + File.separatorChar + FileUtilities.fileNameWithoutExtension(filename)
				+ "." + "ssim";
			File f = new File(filename);

			// Only NO_OPTION (value 1) aborts. Closing the prompt returns CLOSED_OPTION (-1), and
			// the file is overwritten.
			if (f.exists()) {
				if (JOptionPane.showConfirmDialog(app, 
						"File " + filename + " already exists. Overwrite?", 
						"Warning", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == 1)
					return;
			}

			// Failures in this path are only printed, and sourceName is not updated here.
			try {
				app.saveToFile(f, true);
			} catch (HeadlessException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
	}

	/**********************************************************************************
	 * 
	 * Listener implementation
	 */

	@Override
	public void onProgress(int progress, String download, Object data) {
		// A positive progress shows the uploading text with a percentage, such as 42 giving "...
		// 42%". Zero or less shows the text the task passed in.
		if(progress>0) statusMessage = Messages.lookup("dialog.save.uploading_msg") + " " + progress+"%";
		else statusMessage = download;
		previewPanel.revalidate();
		previewPanel.repaint();
		SimphyFrame.instance.statusBar.setMessage(statusMessage);
	}

	@Override
	public void onError(String error) {

		// Restores the upload button's label and command so a new attempt can start. The message
		// depends on uploadCancelled.
		previewPanel.revalidate();
		previewPanel.repaint();
		if(!(uploadCancelled))
			statusMessage = "Failed to Upload!";
		else
			statusMessage = error;

		uploadButton.setText(Messages.lookup("dialog.save.button.upload"));
		uploadButton.setActionCommand("upload");

		SimphyFrame.instance.statusBar.setMessage(statusMessage);
	}

	@Override
	public void onSuccess(String downloadPath, Object data) {

		// Runs after the file upload finishes. It registers the simulation with the server through
		// a query carrying Version.userName as license_key, the machine serial number as
		// registered_domain, and a path built from Version.licenseKey and the simulation name.
		statusMessage = Messages.lookup("dialog.save.upload_done_msg");		

		try {

			String addSim = "/?secret_key=YOUR_SECRET_KEY&slm_action=slm_add_simulation";
			addSim += "&license_key="+Version.userName;
			addSim += "&registered_domain="+SystemUtilities.machineSerialNumber();

			JsonObject response = ServerClient.fetchJson(	addSim+
					"&simulation_url=%2fhome%2fexampleuser%2fpublic_html%2fsimulations.example%2fwp-content%2fuploads%2fsimulations%2f"+
					Version.licenseKey+"%2f"+nameField.getText()+"%2f"+nameField.getText()+"."+"ssim");

			// Success requires responsecode 200 (a missing code reads as -1) and a result equal to
			// "success" in any case. Other results append the server's message on the status bar.
			if(response.getInt("responsecode", -1) == 200) {
				if("success".equalsIgnoreCase(response.getString("result", null))) {
					statusMessage = "Uploaded successsfully !";
					SimphyFrame.instance.statusBar.setMessage(statusMessage);
				} else {
					statusMessage = "Upload failed! ";
					SimphyFrame.instance.statusBar.setMessage(statusMessage+":"+response.getString("message", ""));
				}
			} else {
				statusMessage = "can't communicate with the server ...";
			}
		} catch (Exception e) {
			LoggingSetup.logException(e);
			if(SimphyFrame.debugMode)
				e.printStackTrace();
			statusMessage = "can't communicate with the server ...";
			SimphyFrame.instance.statusBar.setMessage(statusMessage);
		}

		// Upload is disabled again, so a further upload needs another successful save to re-enable
		// it.
		previewPanel.revalidate();
		previewPanel.repaint();
		uploadButton.setText(Messages.lookup("dialog.save.button.upload"));
		uploadButton.setActionCommand("upload");
		uploadButton.setEnabled(false);
		saveButton.setEnabled(true);

	}
}
