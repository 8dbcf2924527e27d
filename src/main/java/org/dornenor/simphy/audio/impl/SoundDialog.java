/*
 * A modal Swing dialog for choosing, previewing and naming one sound, either new or an existing
 * one being edited. The static showSoundDialog prepares the sound manager, builds the dialog and
 * blocks on setVisible(true) until the Add or Cancel handler hides it. It then stops playback and
 * decides from the cancelled flag which sound to keep, rename and return. While open, the dialog
 * is the listener for its own buttons, its slider and a Swing timer. Each timer tick moves the
 * slider to the playback position and draws a spectrum bar chart on an AWT canvas.
 */
package org.dornenor.simphy.audio.impl;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferStrategy;
import java.io.File;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.LayoutStyle;
import javax.swing.SwingConstants;
import javax.swing.Timer;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.audio.Audio;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * The dialog is its own ActionListener for both the buttons and the playback timer, so
 * actionPerformed must check the event source before the action command.
 */
public class SoundDialog extends JDialog implements ActionListener, ItemListener, Runnable, ChangeListener
{

    /**
     * Starts true, so closing the window any way other than Add leaves the result counted as
     * cancelled; only a fully validated Add sets it false.
     */
    private boolean cancelled;

    /**
     * The sound passed in by the caller, or null when adding. It is never reassigned, so setSound
     * and showSoundDialog compare it with currentSound to tell whether a new file replaced it.
     */
    private Audio originalSound;

    /**
     * The sound shown and played now: the original at first, then whatever browseForSound loaded
     * most recently.
     */
    private Audio currentSound;

    private DecimalFormat decimalFormat;

    /**
     * Ticks every 20 ms while playback runs; each tick goes to actionPerformed, which updates the
     * slider and the visualizer.
     */
    Timer playbackTimer;

    /**
     * True only when an existing sound was passed in; initListeners reads it to label the confirm
     * button "Update" instead of "Add".
     */
    private boolean editing;

    private JButton addButton;

    private JButton browseButton;

    private JButton cancelButton;

    private JToggleButton pauseButton;

    private JToggleButton playButton;

    private JButton stopButton;

    private JToolBar toolBar;

    private JLabel pathLabel;

    private JLabel infoLabel;

    private JLabel nameLabel;

    private JPanel soundPanel;

    private JSlider positionSlider;

    private JTextField nameField;

    private Canvas visualizerCanvas;

    /**
     * Creates the dialog; a null sound opens it for adding a new sound.
     * @param sound the sound to edit, or null
     */
    public SoundDialog(Window parent, Audio sound)
    {
        // APPLICATION_MODAL makes setVisible(true) in showSoundDialog block until a handler hides
        // the dialog.
        super(parent, Messages.lookup("dialog.add-sound.title"), Dialog.ModalityType.APPLICATION_MODAL);
        cancelled = true;
        decimalFormat = new DecimalFormat("0.#");
        editing = false;

        // The default title is the add title; editing swaps it for the edit title followed by the
        // sound's name.
        if (sound == null)
            editing = false;
        else
        {
            editing = true;
            this.setTitle(Messages.lookup("dialog.edit-sound.title") + " : " + sound.getName());
        }
        // Both references start equal, so the call to setSound below stops the original without
        // passing it to SoundManager.removeSound.
        originalSound = sound;
        currentSound = sound;
        // Components must exist before initListeners wires them up and before setSound writes into
        // them.
        initComponents();
        initListeners();
        // The timer is created but not started; the play and pause handlers start it.
        playbackTimer = new Timer(20, this);
        playbackTimer.setInitialDelay(30);
        // With a null sound this leaves the panel and the Add button disabled until a file has
        // been loaded.
        setSound(sound);
        pack();
    }

    /**
     * Runs after initComponents and overrides some of its settings: the transport buttons lose
     * their text in favour of icons, and the confirm button gets its final label.
     */
    private void initListeners()
    {
        pathLabel.setEnabled(false);

        browseButton.setText("Browse");
        browseButton.setActionCommand("browse");
        browseButton.addActionListener(this);

        playButton.setText("");
        playButton.setIcon(Icons.soundPlayIcon);
        playButton.setActionCommand("play");
        playButton.addActionListener(this);

        pauseButton.setText("");
        pauseButton.setIcon(Icons.soundPauseIcon);
        pauseButton.setActionCommand("pause");
        pauseButton.addActionListener(this);

        stopButton.setText("");
        stopButton.setIcon(Icons.soundStopIcon);
        stopButton.setActionCommand("stop");
        stopButton.addActionListener(this);

        // The slider reports every change, including the ones the timer makes; stateChanged
        // filters out all except user drags.
        positionSlider.addChangeListener(this);

        addButton.setText(editing ? "Update" : "Add");
        addButton.setActionCommand("add");
        addButton.addActionListener(this);

        cancelButton.setActionCommand("cancel");
        cancelButton.addActionListener(this);
    }

    /**
     * Builds the widgets and two GroupLayouts. In the size arguments, -1 is
     * GroupLayout.DEFAULT_SIZE, -2 is PREFERRED_SIZE and 32767 is Short.MAX_VALUE, which lets a
     * component grow freely.
     */
    private void initComponents()
    {

        soundPanel = new JPanel();
        nameLabel = new JLabel();
        nameField = new JTextField();
        positionSlider = new JSlider();
        toolBar = new JToolBar();
        playButton = new JToggleButton();
        pauseButton = new JToggleButton();
        stopButton = new JButton();
        infoLabel = new JLabel();
        browseButton = new JButton();
        pathLabel = new JLabel();
        addButton = new JButton();
        cancelButton = new JButton();

        soundPanel.setBorder(BorderFactory.createEtchedBorder());

        nameLabel.setText("Name:");

        // These slider values stay in place only while no sound is loaded; setSound resets the
        // range to the sound's duration.
        positionSlider.setMaximum(10);
        positionSlider.setPaintLabels(true);
        positionSlider.setValue(4);

        toolBar.setFloatable(false);
        toolBar.setRollover(true);

        playButton.setText("  >  ");
        playButton.setFocusable(false);
        playButton.setHorizontalTextPosition(SwingConstants.CENTER);
        playButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(playButton);

        pauseButton.setText("  ||  ");
        pauseButton.setFocusable(false);
        pauseButton.setHorizontalTextPosition(SwingConstants.CENTER);
        pauseButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(pauseButton);

        stopButton.setText(" O ");
        stopButton.setFocusable(false);
        stopButton.setHorizontalTextPosition(SwingConstants.CENTER);
        stopButton.setVerticalTextPosition(SwingConstants.BOTTOM);
        toolBar.add(stopButton);

        infoLabel.setText("");

        // A heavyweight AWT Canvas is used so that actionPerformed can draw on it through a
        // BufferStrategy instead of a paint override.
        visualizerCanvas = new Canvas();
        visualizerCanvas.setPreferredSize(new Dimension(300, 180));

        GroupLayout soundPanelLayout = new GroupLayout(soundPanel);
        soundPanel.setLayout(soundPanelLayout);
        // Horizontal layout: the name row spans the panel, and below it, after a 50 px indent, the
        // canvas (preferred 240 px, growable) sits beside the toolbar, with the info label
        // underneath.
        soundPanelLayout
                .setHorizontalGroup(soundPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING,
                                soundPanelLayout
                                        .createSequentialGroup()
                                        .addGroup(
                                                soundPanelLayout
                                                        .createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                        .addGroup(
                                                                GroupLayout.Alignment.LEADING,
                                                                soundPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addContainerGap()
                                                                        .addComponent(nameLabel)
                                                                        .addGap(10)
                                                                        .addComponent(nameField))
                                                        .addGroup(
                                                                GroupLayout.Alignment.LEADING,
                                                                soundPanelLayout
                                                                        .createSequentialGroup()
                                                                        .addGap(50)
                                                                        .addGroup(
                                                                                soundPanelLayout
                                                                                        .createParallelGroup(
                                                                                                GroupLayout.Alignment.LEADING)
                                                                                        .addGroup(
                                                                                                soundPanelLayout
                                                                                                        .createSequentialGroup()
                                                                                                        .addComponent(
                                                                                                                visualizerCanvas,
                                                                                                                -1,
                                                                                                                240,
                                                                                                                32767)
                                                                                                        .addPreferredGap(
                                                                                                                LayoutStyle.ComponentPlacement.RELATED)
                                                                                                        .addComponent(
                                                                                                                toolBar,
                                                                                                                -2,
                                                                                                                -1,
                                                                                                                -2))
                                                                                        .addComponent(
                                                                                                infoLabel,
                                                                                                -1,
                                                                                                -1, 32767)))).addContainerGap()));

        // Vertical layout: the name row, then the toolbar (fixed 25 px) top-aligned with the
        // canvas, then the info label, with the remaining space left empty at the bottom.
        soundPanelLayout
                .setVerticalGroup(soundPanelLayout
                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(
                                soundPanelLayout
                                        .createSequentialGroup()
                                        .addContainerGap()
                                        .addGroup(
                                                soundPanelLayout
                                                        .createParallelGroup(GroupLayout.Alignment.BASELINE)
                                                        .addComponent(nameLabel)
                                                        .addComponent(nameField, -2, -1, -2)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(
                                                soundPanelLayout
                                                        .createParallelGroup(GroupLayout.Alignment.LEADING)
                                                        .addComponent(toolBar, -2, 25, -2)
                                                        .addComponent(visualizerCanvas, -2, -1, -2))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(infoLabel).addContainerGap(-1, 32767)));

        browseButton.setText("Browse");

        pathLabel.setText("..");

        addButton.setText("Add");

        cancelButton.setText("Cancel");

        // The content pane stacks the Browse row, the sound panel and the right-aligned Add/Cancel
        // pair.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addGroup(
                                                        layout.createSequentialGroup().addComponent(soundPanel,
                                                                -1, -1, 32767).addContainerGap())
                                                .addGroup(
                                                        layout.createSequentialGroup().addComponent(browseButton)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                                .addComponent(pathLabel, -1, -1, 32767))
                                                .addGroup(GroupLayout.Alignment.TRAILING,
                                                        layout.createSequentialGroup().addGap(0, 0, 32767).addComponent(addButton)
                                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(cancelButton)
                                                                .addGap(12, 12, 12)))));
        layout.setVerticalGroup(layout
                .createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(
                        layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(browseButton)
                                                .addComponent(pathLabel)).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(soundPanel, -2, -1, -2).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addGroup(
                                        layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(addButton)
                                                .addComponent(cancelButton)).addContainerGap(-1, 32767)));
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // Timer tick. The slider's unit is a tenth of a second, so a position of 1.25 s gives the
        // value 12.
        if (e.getSource() == playbackTimer)
        {
            if (currentSound == null)
            {
                playbackTimer.stop();
                return;
            }
            float position = currentSound.getPosition();

            // The timer skips the slider while the user is dragging it, so it does not fight the
            // drag that stateChanged turns into a seek.
            if (!positionSlider.getValueIsAdjusting()) positionSlider.setValue((int) (position * 10F));

            // Drawing happens only while the position is past zero and within the duration. A
            // position of zero or beyond the end is treated as playback finished and runs the
            // reset in the else branch.
            if (position != 0.0F && !(currentSound.getPosition() > currentSound.getDuration()))
            {
                // visualize sound
                if (currentSound instanceof SpectrumAudio)
                {
                    // The triple buffer strategy is created on first use and reused on later
                    // ticks.
                    BufferStrategy bs = visualizerCanvas.getBufferStrategy();
                    if (bs == null)
                    {
                        visualizerCanvas.createBufferStrategy(3);
                        bs = visualizerCanvas.getBufferStrategy();
                    }
                    Graphics g = bs.getDrawGraphics();

                    g.clearRect(0, 0, visualizerCanvas.getWidth(), visualizerCanvas.getHeight());
                    g.setColor(Color.GREEN);
                    int visHeight = visualizerCanvas.getHeight();
                    // With a canvas 300 px wide, barWidth is 300/60/2 = 2. barX is advanced before
                    // each fill, so bars start at x = 4 and the last one starts at 240, with a gap
                    // of one bar width between bars.
                    int barCount = 60;
                    int barX = 0;
                    int barWidth = visualizerCanvas.getWidth() / barCount / 2;
                    float scale = 40;
                    org.dornenor.simphy.audio.analysis.SpectrumAnalyzer analyser = SpectrumAudio.spectrumAnalyzer;
                    for (int i = 0; i < barCount; i++)
                    {
                        float magnitude = 0.0f;
                        // The 60 bars sample 0 to 20000 Hz linearly: bar 1 reads 333 Hz and bar 59
                        // reads 19666 Hz.
                        int freq = 20000 * i / barCount;
                        // The level is scaled down by 1000 and then cast to whole pixels when
                        // drawn, so each bar rises from the canvas bottom by that many pixels.
                        magnitude = analyser.getFrequencyLevel(freq) / 1000;

                        barX += 2 * barWidth;

                        g.fillRect(barX, visHeight - (int) magnitude, barWidth, (int) magnitude);

                    }
                    // show() flips the drawn buffer onto the screen before the Graphics object is
                    // released.
                    bs.show();
                    g.dispose();
                }
            }
            else
            {
                // End of playback: clear both toggles, rewind the slider and stop ticking until
                // play is pressed again.
                pauseButton.setSelected(false);
                playButton.setSelected(false);
                positionSlider.setValue(0);
                playbackTimer.stop();
            }
            // SoundManager.update() is called on every tick, including the tick that stops the
            // timer.
            SoundManager.update();
        }
        else if ("cancel".equals(e.getActionCommand()))
        {
            // Hiding the dialog releases the modal setVisible(true) call in showSoundDialog, which
            // then reads cancelled as true.
            setVisible(false);
            cancelled = true;
        }
        else if ("add".equals(e.getActionCommand()))
        {
            String soundName = nameField.getText();

            // An empty name is rejected with an error message, and the dialog stays open with
            // focus back on the name field.
            if (soundName.isEmpty())
            {
                JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.emptyName"),
                        Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                nameField.requestFocus();
                return;
            }

            if (originalSound != null)
            {
                // When editing, an unchanged name is always accepted. A changed name is accepted
                // only if SoundManager.getNewSoundName returns it unaltered, which this code
                // treats as the name being free.
                if (!soundName.equals(originalSound.getName()) && !SoundManager.getNewSoundName(soundName, currentSound).equals(soundName))
                {
                    // disallow editing name if the current sound name already exists
                    JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.conflictName"),
                            Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                    nameField.requestFocus();
                    return;
                }
            }
            else
            {
                // When adding, the typed name must come back from getNewSoundName unaltered,
                // whether it was edited or left as loaded.
                if (!SoundManager.getNewSoundName(soundName, currentSound).equals(soundName))
                {
                    // disallow adding sound when the base name exists
                    JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.opensound.conflictName"),
                            Messages.lookup("dialog.opensound.conflictName.title"), JOptionPane.ERROR_MESSAGE);
                    nameField.requestFocus();
                    return;
                }
            }
            // Only this path marks the result as accepted; showSoundDialog then applies the name
            // and keeps currentSound.
            cancelled = false;
            setVisible(false);
        }
        else if ("browse".equals(e.getActionCommand()))
        {
            browseForSound();
            // pack() resizes the dialog to fit the new info and path labels after a file is
            // loaded.
            pack();
        }
        else if ("play".equals(e.getActionCommand()))
        {
            // A JToggleButton selects itself when clicked, so with no sound the handler deselects
            // play again.
            if (currentSound != null)
            {
                currentSound.play();
                playButton.setSelected(true);
                pauseButton.setSelected(false);
                playbackTimer.start();
            }
            else
            {
                playButton.setSelected(false);
            }
        }
        else if ("pause".equals(e.getActionCommand()))
        {
            // The pause button acts as a toggle: it pauses a playing sound and otherwise resumes
            // it. After a resume, isPlaying decides whether the timer restarts and the play toggle
            // is shown as selected.
            if (currentSound != null && currentSound.isPlaying())
            {
                currentSound.pause();
                pauseButton.setSelected(true);
                playButton.setSelected(false);
            }
            else if (currentSound != null)
            {
                currentSound.resume();
                if (currentSound.isPlaying())
                {
                    playbackTimer.start();
                    playButton.setSelected(true);
                }
                else
                {
                    playButton.setSelected(false);
                }
                pauseButton.setSelected(false);
            }
            else
            {
                pauseButton.setSelected(false);
            }
        }
        else if ("stop".equals(e.getActionCommand()))
        {
            // Stop returns the controls to the same state as the end-of-playback branch of the
            // timer tick.
            if (currentSound != null)
            {
                currentSound.stop();
                pauseButton.setSelected(false);
                playButton.setSelected(false);
                positionSlider.setValue(0);
                playbackTimer.stop();
            }
        }
    }

    /**
     * Lets the user pick one file and, if it loads, makes it the current sound through setSound.
     */
    private void browseForSound()
    {
        org.dornenor.simphy.filedialog.SoundChooser fileChooser = new org.dornenor.simphy.filedialog.SoundChooser();
        fileChooser.setDialogTitle(Messages.lookup("dialog.opensound.title"));
        fileChooser.setMultiSelectionEnabled(false);

        // Only an approved choice loads a file. Any other result leaves the current sound
        // untouched.
        if (fileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
        {
            File selectedFile = fileChooser.getSelectedFile();

            // Only a regular file is loaded; if the selection is not one, the dialog does nothing
            // more.
            if (selectedFile.isFile())
            {
                try
                {
                    Audio sound = SoundManager.createNewSound(selectedFile);
                    if (sound != null)
                    {
                        // The path is remembered only after SoundManager.createNewSound returns a
                        // non-null sound, so a failed load leaves the stored path unchanged.
                        SoundManager.currentPath = selectedFile.getPath();
                        setSound(sound);
                    }
                }
                catch (Exception e)
                {
                    // Any exception from loading is shown to the user with its message inserted
                    // into the localized text, and the current sound is kept.
                    JOptionPane.showMessageDialog(this,
                            MessageFormat.format(Messages.lookup("dialog.sound.invald_file_msg"), new Object[]{e.getMessage()}),
                            "Error Loading Sound", JOptionPane.ERROR_MESSAGE);
                }
            }
        }
    }

    /**
     * Switches the dialog to newSound and refreshes every widget that depends on it. The previous
     * sound is always stopped first, so two sounds never preview at once.
     */
    private void setSound(Audio newSound)
    {
        if (currentSound != null)
        {
            currentSound.stop();
        }

        // a sound loaded in this dialog is discarded when it gets replaced
        if (currentSound != originalSound && currentSound != null)
        {
            SoundManager.removeSound(currentSound.getName());
        }

        currentSound = newSound;
        // A null sound disables the panel and the Add button, which keeps Add from being confirmed
        // with nothing loaded.
        soundPanel.setEnabled(newSound != null);
        addButton.setEnabled(newSound != null);
        pauseButton.setSelected(false);
        playButton.setSelected(false);

        if (newSound != null)
        {
            String info = "<html>";
            // Example: a sample rate of 44100 shows as 44.1 kHz, and the "0.#" format shows a size
            // of 123.456 as 123.5.
            info += "<b>Freq: </b>" + (newSound.getSampleRate() / 1000F) + " kHz " + "&emsp";
            info += "<b>Size: </b>" + decimalFormat.format(newSound.getSize()) + " kB " + "&emsp";
            info += "<b>Length: </b>" + decimalFormat.format(newSound.getDuration()) + " sec";
            info += "</html>";
            infoLabel.setText(info);
            // The slider range matches the timer's tenths-of-a-second scale, so a 3.47 s sound
            // gives a maximum of 34.
            positionSlider.setMaximum((int) (currentSound.getDuration() * 10F));
            positionSlider.setMinimum(0);
            positionSlider.setValue(0);
            nameField.setText(newSound.getName());
            // Long paths are shortened to 55 characters by FileUtilities.getPathEllipsis before
            // being shown.
            pathLabel.setText(FileUtilities.getPathEllipsis(newSound.getFile().getPath(), 55));
        }
    }

    /**
     * Returns the accepted sound, or null on cancel or when the sound manager fails to initialise.
     * Any sound this dialog loaded and the user did not keep is passed to
     * SoundManager.removeSound.
     */
    public static final Audio showSoundDialog(Window parent, Audio sound)
    {
        // Initialize the sound manager
        SoundManager.initialize();
        // If initialisation fails, the user sees an error and no dialog is built.
        if (!SoundManager.isInitialised())
        {
            JOptionPane.showMessageDialog(SimphyFrame.instance, Messages.lookup("dialog.sound.invald_Context"), "Error Loading Soundmanager",
                    JOptionPane.ERROR_MESSAGE);
            return null;
        }

        // All sounds are stopped so that only the dialog's preview plays while it is open.
        SoundManager.stopAllSounds();

        SoundDialog dialog = new SoundDialog(parent, sound);
        dialog.setLocationRelativeTo(parent);
        dialog.setIconImage(Icons.soundVolumeMediumIcon.getImage());
        // Blocks here until the Add or Cancel handler, or closing the window, hides the dialog.
        dialog.setVisible(true);
        // The timer and all playback are stopped before the result is read, so no timer tick runs
        // after dispose.
        dialog.playbackTimer.stop();

        if (dialog.currentSound != null)
            dialog.currentSound.stop();

        SoundManager.stopAllSounds();
        dialog.dispose();

        if (!dialog.cancelled && dialog.currentSound != null)
        {
            // Editing ended with a newly loaded file, so the original is removed by name and the
            // loaded sound takes its place.
            if (sound != null && sound != dialog.currentSound)
            {
                SoundManager.removeSound(sound.getName());
            }

            // The name is applied here instead of in the Add handler, and only after validation
            // has passed.
            dialog.currentSound.setName(dialog.nameField.getText());
            SoundManager.updateSound(dialog.currentSound);

            return dialog.currentSound;
        }
        else
        {
            // On cancel, a sound loaded in the dialog is removed. When the caller's own sound is
            // unchanged it is kept, so cancelling an edit leaves it as it was.
            if (sound == null || dialog.currentSound != sound)
            {
                SoundManager.removeSound(dialog.currentSound);
            }
            return null;
        }
    }

    @Override
    public void stateChanged(ChangeEvent e)
    {
        // Seeks only while the user is dragging the slider. Programmatic updates from the timer,
        // setSound and the stop handlers are not adjusting and are ignored here, so they never
        // seek.
        if (e.getSource() == positionSlider)
        {
            if (currentSound != null && positionSlider.getValueIsAdjusting())
            {
                // Converts tenths back to seconds: a slider value of 12 seeks to 1.2 s.
                float sliderValue = positionSlider.getValue() / 10F;
                currentSound.setPosition(sliderValue);
            }
        }
    }

    @Override
    public void run()
    {
    }

    @Override
    public void itemStateChanged(ItemEvent e)
    {
        Object o = e.getSource();
    }
}
