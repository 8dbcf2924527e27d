/*
 * Lets the user pick a sound file, preview it through an OpenAL-backed source, name it and confirm
 * it, in either add mode (no sound passed in) or edit mode (an existing sound passed in).
 * showDialog is the entry point: it initialises SoundManager, builds the modal dialog, blocks in
 * setVisible until a button hides the window, then keeps or discards sounds based on the cancelled
 * flag, currentSound and the sound it was given. While open, the dialog tracks the shown sound in
 * currentSound and previews it through currentSource. A 100 ms Swing timer and the position slider
 * keep the playback position and the slider in step in both directions, and every button routes
 * through actionPerformed by its action command.
 */
package org.dornenor.simphy.sound;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.filedialog.SoundChooser;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.sound.SoundManager.Sound;
import org.dornenor.simphy.sound.SoundManager.Source;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * A wizard for users that have to add a sound to the World Simulation via its source
 * 
 */
public class SoundDialog extends javax.swing.JDialog implements ActionListener, ItemListener, Runnable, ChangeListener {

    /** World simulation Sound Object is associated with */
    private WorldSimulation context;

    /**
     * Starts true so closing the window from its title bar counts as a cancel; only a valid "add"
     * press sets it to false.
     */
    private boolean cancelled = true;

    /**
     * The sound handed to the constructor, null in add mode; showSound and showDialog compare
     * against it so the original is never removed when it is merely replaced in the dialog.
     */
    private Sound originalSound;
    /**
     * The sound currently shown; null until a file has been loaded in add mode, which keeps the
     * add button disabled.
     */
    private Sound currentSound;
    /**
     * Obtained from currentSound.getFreeSource() in showSound and reset to null there first; play,
     * pause, stop, the timer and the slider all act on it.
     */
    private Source currentSource;
    
    /**
     * Formats the length with at most two decimals, for example 3.456 seconds shows as 3.46 and
     * 2.0 as 2.
     */
    private DecimalFormat lengthFormat = new DecimalFormat("0.##");
    
    /** Timer that can do some polling when sound is playing */
    Timer playbackTimer;
    
    /** Edit or add mode */
    private boolean editMode = false;    
    
    /**
     * Initialises the dialog
     * 
     * @param parent
     */
    public SoundDialog(final Window parent, WorldSimulation context, Sound sound) {
        
        // Starts with the add title; edit mode replaces it just below with the edit title plus the
        // sound's name.
        super(parent, Messages.lookup("dialog.add-sound.title"), Dialog.ModalityType.APPLICATION_MODAL);
        this.context = context;
        // editMode has to be settled before bindListeners runs, because the add button's caption
        // is chosen from it there.
        if (sound == null) this.editMode = false;
        else {
            this.editMode = true;
            this.setTitle(Messages.lookup("dialog.edit-sound.title") + " : " + sound.getName());
        }
        // Both fields point at the same sound here, so the showSound call below does not remove
        // it: its removal only fires when currentSound differs from originalSound.
        this.originalSound = sound;
        this.currentSound = sound;
        initComponents();
        bindListeners();
        // The dialog is its own timer listener; actionPerformed tells ticks apart from button
        // presses by comparing the event source with this timer. The timer is only started by a
        // play press.
        this.playbackTimer = new Timer(100, this);
        this.playbackTimer.setInitialDelay(100);
        
        // Must follow initComponents because it writes into the labels, slider and buttons; a null
        // sound leaves the panel and add button disabled.
        showSound(sound);
        this.pack();
    }
    
    /**
     * Binds listeners for the buttons of this dialog
     */
    private void bindListeners() {
        // The path label only displays the chosen file, so it is greyed out.
        pathLabel.setEnabled(false);
        
        browseButton.setText("Browse");
        // Each action command set here is matched by a branch in actionPerformed; renaming one
        // without the other silently disables the button.
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);
        
        
        // Clearing the text set in initComponents leaves the button showing only its icon.
        playButton.setText("");
        playButton.setIcon(org.dornenor.simphy.icons.Icons.soundPlayIcon);
        playButton.setActionCommand("play");
        playButton.addActionListener(this);
        
        
        pauseButton.setText("");
        pauseButton.setIcon(org.dornenor.simphy.icons.Icons.soundPauseIcon);
        pauseButton.setActionCommand("pause");
        pauseButton.addActionListener(this);
        
        
        stopButton.setText("");
        stopButton.setIcon(org.dornenor.simphy.icons.Icons.soundStopIcon);
        stopButton.setActionCommand("stop");
        stopButton.addActionListener(this);
        
        
        // Slider moves go to stateChanged, which seeks only while the user is dragging.
        positionSlider.addChangeListener(this);
        
        
        // Overrides the "Add" caption set in initComponents.
        addButton.setText(editMode ? "Update" : "Add");
        addButton.setActionCommand("add");
        addButton.addActionListener(this);
        
        
        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
    }

    /**
     * Creates the components of this dialog and lays them out.
     */
    private void initComponents() {
        this.soundPanel = new JPanel();
        this.nameLabel = new JLabel();
        this.nameField = new JTextField();
        this.positionSlider = new JSlider();
        this.toolBar = new JToolBar();
        this.playButton = new JToggleButton();
        this.pauseButton = new JToggleButton();
        this.stopButton = new JButton();
        this.infoLabel = new JLabel();
        this.browseButton = new JButton();
        this.pathLabel = new JLabel();
        this.addButton = new JButton();
        this.cancelButton = new JButton();

        this.soundPanel.setBorder(BorderFactory.createEtchedBorder());

        this.nameLabel.setText("Name:");

        // Placeholder range shown before any sound is loaded; showSound switches the maximum to 20
        // and the value to 0.
        this.positionSlider.setMaximum(10);
        this.positionSlider.setPaintLabels(true);
        this.positionSlider.setValue(4);

        this.toolBar.setFloatable(false);
        this.toolBar.setRollover(true);

        this.playButton.setText("  >  ");
        this.playButton.setFocusable(false);
        this.playButton.setHorizontalTextPosition(0);
        this.playButton.setVerticalTextPosition(3);
        this.toolBar.add(this.playButton);

        this.pauseButton.setText("  ||  ");
        this.pauseButton.setFocusable(false);
        this.pauseButton.setHorizontalTextPosition(0);
        this.pauseButton.setVerticalTextPosition(3);
        this.toolBar.add(this.pauseButton);

        this.stopButton.setText(" O ");
        this.stopButton.setFocusable(false);
        this.stopButton.setHorizontalTextPosition(0);
        this.stopButton.setVerticalTextPosition(3);
        this.toolBar.add(this.stopButton);

        this.infoLabel.setText("");

        // The sound panel holds the name row, then the slider beside the playback toolbar, then
        // the info label, with the last two rows indented by 50 pixels.
        GroupLayout soundPanelLayout = new GroupLayout(this.soundPanel);
        this.soundPanel.setLayout(soundPanelLayout);
        soundPanelLayout.setHorizontalGroup(
            soundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(GroupLayout.Alignment.TRAILING, soundPanelLayout.createSequentialGroup()
                .addGroup(soundPanelLayout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.LEADING, soundPanelLayout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(this.nameLabel)
                        .addGap(10, 10, 10)
                        .addComponent(this.nameField))
                    .addGroup(GroupLayout.Alignment.LEADING, soundPanelLayout.createSequentialGroup()
                        .addGap(50, 50, 50)
                        .addGroup(soundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addGroup(soundPanelLayout.createSequentialGroup()
                                .addComponent(this.positionSlider, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(this.toolBar, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                            .addComponent(this.infoLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
                .addContainerGap())
        );
        soundPanelLayout.setVerticalGroup(
            soundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(soundPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(soundPanelLayout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.nameLabel)
                    .addComponent(this.nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(soundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(this.toolBar, GroupLayout.PREFERRED_SIZE, 25, GroupLayout.PREFERRED_SIZE)
                    .addComponent(this.positionSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.infoLabel)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        this.browseButton.setText("Browse");

        this.pathLabel.setText("..");

        this.addButton.setText("Add");

        this.cancelButton.setText("Cancel");

        // Content pane stacks the browse row, the sound panel and the add and cancel buttons
        // aligned to the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.soundPanel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(this.browseButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.pathLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(this.addButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(this.cancelButton)
                        .addGap(12, 12, 12)))
                )
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.browseButton)
                    .addComponent(this.pathLabel))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(this.soundPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(this.addButton)
                    .addComponent(this.cancelButton))
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
    }

    @Override
    public void actionPerformed(ActionEvent evt) {
        // Timer tick: mirrors the source position on the slider and clears the toggles once
        // playback ends.
        if (evt.getSource() == this.playbackTimer) {
            if (this.currentSound == null) {
                this.playbackTimer.stop();
                return;
            }
            float pos = this.currentSource.getPositionSec();
            // Skipped while the user drags the slider, so the tick does not snap the knob back
            // under the mouse.
            if (!this.positionSlider.getValueIsAdjusting()) {
                // Maps seconds onto slider steps, truncated toward zero; for example 2.5 s into a
                // 10 s sound with a maximum of 20 gives 2.5 / 10 * 20 = 5.
                int v = (int)(pos / this.currentSound.getLengthSeconds() * this.positionSlider.getMaximum());
                this.positionSlider.setValue(v);
                this.currentSource.setPositionSec(pos);
            }
            // Playback ending on its own is detected here, since no other code resets the toggle
            // buttons and timer in that case.
            if (this.currentSource.isStopped()) {
                this.pauseButton.setSelected(false);
                this.playButton.setSelected(false);
                this.playbackTimer.stop();
            }
        }
        else if ("cancel".equals(evt.getActionCommand())) {
            // Hiding the modal dialog lets the setVisible call in showDialog return.
            setVisible(false);
            cancelled = true;
        }
        
        
        else if ("add".equals(evt.getActionCommand())) {
            String name = this.nameField.getText();
            // An empty name is rejected before any conflict check.
            if (name.isEmpty()) {
                JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.emptyName"), Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                nameField.requestFocus();
                return;
            }
            if (originalSound != null) {
                // In edit mode keeping the original name is always accepted; any other name counts
                // as taken when getNewSoundName returns a different string for it.
                if (!name.equals(originalSound.getName()) && !SoundManager.getNewSoundName(name, this.currentSound).equals(name)) {
                    JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.conflictName"), Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                    nameField.requestFocus();
                    return;
                }
            }
            else if (!SoundManager.getNewSoundName(name, this.currentSound).equals(name)) {
                JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.conflictName"), Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                nameField.requestFocus();
                return;
            }
            cancelled = false;
            setVisible(false);
        }
        else if ("browse".equals(evt.getActionCommand())) {
            this.browseForSound();
            // Re-packs because the info and path labels may have changed width after a new file
            // was chosen.
            pack();
        }
        
        
        else if ("play".equals(evt.getActionCommand())) {
            // A toggle button flips its own selection on click, so without a sound the selection
            // is put back to off.
            if (this.currentSound != null) {
                this.currentSource.play();
                this.playButton.setSelected(true);
                this.pauseButton.setSelected(false);
                this.playbackTimer.start();
            }
            else {
                this.playButton.setSelected(false);
            }
        }
        else if ("pause".equals(evt.getActionCommand())) {
            // Pause only applies while the source is playing; otherwise the self-toggled selection
            // is undone. Stopping the timer freezes the slider at the paused point.
            if (this.currentSound != null && this.currentSource.isPlaying()) {
                this.currentSource.pause();
                this.pauseButton.setSelected(true);
                this.playButton.setSelected(false);
                this.playbackTimer.stop();
            }
            else {
                this.pauseButton.setSelected(false);
            }
        }
        else if ("stop".equals(evt.getActionCommand())) {
            if (this.currentSound != null) {
                this.currentSource.stop();
                this.pauseButton.setSelected(false);
                this.playButton.setSelected(false);
                // This programmatic setValue does not seek, because stateChanged acts only while
                // the slider value is adjusting.
                this.positionSlider.setValue(0);
                this.playbackTimer.stop();
            }
        }
    }

    /**
     * Opens a sound file chooser and, when a regular existing file is approved, loads it and shows
     * it; any load exception is reported with its message and leaves the dialog as it was.
     */
    private void browseForSound() {
        SoundChooser fileChooser = new SoundChooser();
        fileChooser.setDialogTitle(Messages.lookup("dialog.opensound.title"));
        fileChooser.setMultiSelectionEnabled(false);
        int returnVal = fileChooser.showOpenDialog(this);
        if (returnVal == SoundChooser.APPROVE_OPTION) {
            File f = fileChooser.getSelectedFile();
            if (f.exists() && f.isFile()) {
                try {
                    Sound s = SoundManager.loadSoundData(f.getPath());
                    // The path is recorded only after loadSoundData returned without throwing; a
                    // null result is recorded but not shown.
                    SoundManager.currentPath = f.getPath();
                    if (s != null) {
                        showSound(s);
                    }
                } catch (Exception exception) {
                    JOptionPane.showMessageDialog(this, MessageFormat.format(Messages.lookup("dialog.sound.invald_file_msg"), exception.getMessage()),
                            "Error Loading Sound", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }
    
    /**
     * @param sound New sound to show in dialog
     */
    private void showSound(Sound sound) {
        // Replacing a sound that was browsed earlier in this dialog removes it from SoundManager
        // by name, so repeated browsing does not pile up unused sounds. The original is left for
        // showDialog to decide on.
        if (this.currentSound != this.originalSound && this.currentSound != null) {
            // remove only previous such sound
            SoundManager.removeSound(this.currentSound.getName());
        }
        this.currentSound = sound;
        
        // Cleared first so a null sound leaves no stale source for the playback buttons to use.
        this.currentSource = null;
        this.soundPanel.setEnabled(sound != null);
        this.addButton.setEnabled(sound != null);
        this.pauseButton.setSelected(false);
        this.playButton.setSelected(false);
        if (sound != null) {
            this.currentSource = sound.getFreeSource();
            String str = "<html>";
            str += "<b>Freq: </b>" + sound.getFrequencyHZ() + "Hz" + "&emsp";
            // Bytes divided by 1000, for example 44100 bytes shows as 44.1kB.
            str += "<b>Size: </b>" + ((float)sound.getSizeBytes() / 1000f) + "kB" + "&emsp";
            str += "<b>Length: </b>" + lengthFormat.format(sound.getLengthSeconds()) + "sec";
            str += "</html>";
            this.infoLabel.setText(str);
            // Twenty steps span the whole length, so each step of an 8 s sound covers 0.4 s.
            this.positionSlider.setMaximum(20);
            this.positionSlider.setValue(0);
            this.nameField.setText(sound.getName());
            // Long paths are shortened to 55 characters so the dialog does not grow too wide.
            this.pathLabel.setText(FileUtilities.getPathEllipsis(sound.getFilePath(), 55));
        }
    }
    
    /** 
     * Displays the dialog and returns the sound with data filled in otherwise null if cancelled
     * 
     * @param parent Component to show this at the center of
     * @return Sound with data filled in
     */
    public static final Sound showDialog(final Window parent, WorldSimulation context, Sound s) {
        // Initialisation comes first; if the manager still reports it is not initialised, an error
        // is shown and no dialog opens.
        SoundManager.initialize();
        if (!SoundManager.isInitialised()) {
            // Sound manager failed to initialise; exit
            JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.sound.invald_Context"), "Error Loading Soundmanager", JOptionPane.ERROR_MESSAGE);
            return null;
        }
        SoundDialog wizard = new SoundDialog(parent, context, s);
        wizard.setLocationRelativeTo(parent);
        wizard.setIconImage(org.dornenor.simphy.icons.Icons.widgetImageAlt3Icon.getImage());
        // Blocks here because the dialog is application modal, until cancel, a valid add or
        // closing the window hides it.
        wizard.setVisible(true);
        // Stopped before dispose so no tick reaches the disposed dialog.
        wizard.playbackTimer.stop();
        wizard.dispose();
        
        // On cancel, or with nothing loaded, the shown sound is removed unless it is the sound
        // passed in, so cancelling an edit keeps the original.
        if (wizard.cancelled || wizard.currentSound == null) {
            // If cancelled, discard the current sound unless it is the original one
            if (s == null || wizard.currentSound != s) SoundManager.removeSound(wizard.currentSound);
            return null;
        }
        else {
            // Now we use the sound
            if (s != wizard.currentSound) {
                SoundManager.removeSound(s);
            }
            // The name typed in the field is applied only here, after acceptance, and only to the
            // returned sound.
            wizard.currentSound.setName(wizard.nameField.getText());
            return wizard.currentSound;
        }
    }

    @Override
    public void stateChanged(ChangeEvent evt) {
        if (evt.getSource() == this.positionSlider) {
            if (this.currentSound != null && this.positionSlider.getValueIsAdjusting()) {
                // Converts the slider step back to seconds; for example an 8 s sound at step 5 of
                // 20 seeks to 8 * 5 / 20 = 2.0 s.
                float pos = this.currentSound.getLengthSeconds() * this.positionSlider.getValue() / this.positionSlider.getMaximum();
                this.currentSource.setPositionSec(pos);
            }
        }
    }
    
    @Override
    public void itemStateChanged(ItemEvent e) {
    if (e.getSource() == null) return;
    }
    
    /**
     * Opens the dialog in add mode with no parent or world and prints the result when debug mode
     * is on.
     */
    public static void main(String[] args) {
        Sound s = SoundDialog.showDialog(null, null, null);
        if (s != null && SimphyFrame.debugMode)
            System.out.println(s);
    }
    
    @Override
    public void run() {
    }
    
    /**
     * Components are created in initComponents, which has to run before bindListeners and
     * showSound touch them.
     */
    private javax.swing.JButton addButton;
    private javax.swing.JButton browseButton;
    private javax.swing.JButton cancelButton;
    private javax.swing.JToggleButton pauseButton;
    private javax.swing.JToggleButton playButton;
    private javax.swing.JButton stopButton;
    private javax.swing.JToolBar toolBar;
    private javax.swing.JLabel pathLabel;
    private javax.swing.JLabel infoLabel;
    private javax.swing.JLabel nameLabel;
    private javax.swing.JPanel soundPanel;
    private javax.swing.JSlider positionSlider;
    private javax.swing.JTextField nameField;

}
