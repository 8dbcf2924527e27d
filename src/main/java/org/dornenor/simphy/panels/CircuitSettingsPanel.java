/*
 * Builds a two-tab Swing panel for the circuit simulator's display settings and for the default
 * values of new components. Every control starts from the simulator that CircuitManager returns,
 * or from static fields of CircuitElm and CircuitManager, and the panel registers itself as the
 * listener on each control. actionPerformed and stateChanged find the changed control by reference
 * and write its value straight back, so edits apply at once and there is no separate apply step.
 * Each time the panel is shown, syncWithSimulator copies the current values back into the
 * controls.
 */
package org.dornenor.simphy.panels;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.circuit.CirSim;
import org.dornenor.simphy.circuit.CircuitElm;
import org.dornenor.simphy.circuit.CircuitManager;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.NamedColorPanel;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * Acts as its own ActionListener and ChangeListener. Each handler tells controls apart only by
 * comparing the event source with these fields, so a new control needs both a field and a branch
 * in the right handler.
 */
public class CircuitSettingsPanel extends JTabbedPane implements ActionListener, ChangeListener {
    private SliderWithField currentSpeedSlider;
    private SliderWithField timeStepSlider;
    private ColorSwatch primaryColorButton;
    private ColorSwatch secondaryColorButton;
    private ColorSwatch selectColorButton;
    /**
     * One compound control drives two values: CircuitElm.currentColor through its color and
     * sim.showCurrent through its check state.
     */
    private NamedColorPanel currentColorCheckBox;
    private JCheckBox voltageCheckBox;
    private JCheckBox powerCheckBox;

    // Defaults tab
    private SliderWithField[] defaultSliders;
    /**
     * Both arrays are indexed 0 to 4 in the fixed order resistance, capacitance, inductance,
     * voltage, frequency, and syncWithSimulator and stateChanged hard-code those indices.
     */
    private JLabel[] defaultLabels;

    public CircuitSettingsPanel() {
        JPanel settingsPanel = new JPanel();

        // The simulator keeps its time step in seconds, but this row shows it in microseconds,
        // hence the unit suffix on the label.
        JLabel timeStepLabel = new JLabel(Messages.lookup("pnl.geom.circuit.steptime") + " (" + '\u03bc' + "s)", Icons.aboutIcon, SwingConstants.LEFT);
        timeStepLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.steptime.tooltip"));
        CirSim sim = CircuitManager.getCircuitSimulator();
        // The slider works in microseconds, so the simulator's seconds are scaled by 1e6. For
        // example, a time step of 5e-6 s starts the slider at 5.0, inside the 0.001 to 1000 range.
        timeStepSlider = new SliderWithField(0.001, 1000, sim.getTimeStep() * 1e6, 100);
        timeStepSlider.setLogScale(true);
        timeStepSlider.setUnbounded(false, true);
        // With "#.0##" there is no forced integer digit and one to three fraction digits, so 0.5
        // shows as ".5" and 1.23456 as "1.235".
        timeStepSlider.setNumberFormat(new DecimalFormat("#.0##"));

        JLabel currentSpeedLabel = new JLabel(Messages.lookup("pnl.geom.circuit.currentspeed"), Icons.aboutIcon, SwingConstants.LEFT);
        currentSpeedLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.currentspeed.tooltip"));
        // Current speed needs no unit conversion, so the simulator value goes in unchanged. The
        // "0.0##" format below keeps the leading zero, so 0.5 shows as "0.5".
        currentSpeedSlider = new SliderWithField(0.01, 100, sim.currentSpeed, 100);
        currentSpeedSlider.setLogScale(true);
        currentSpeedSlider.setNumberFormat(new DecimalFormat("0.0##"));
        currentSpeedSlider.setUnbounded(false, true);

        JLabel voltageLabel = new JLabel(Messages.lookup("pnl.geom.circuit.voltagecolor"), Icons.aboutIcon, SwingConstants.LEFT);
        voltageLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.voltagecolor.tooltip"));
        // The check box has no text of its own; the label in the left column of the same row
        // carries its caption.
        voltageCheckBox = new JCheckBox(null, null, sim.showVoltage);

        JLabel deviceColorLabel = new JLabel(Messages.lookup("pnl.geom.circuit.devicecolor"), Icons.aboutIcon, SwingConstants.LEFT);
        deviceColorLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.devicecolor.tooltip"));
        // The three swatches show the static element colors, converted to AWT colors for display.
        primaryColorButton = new ColorSwatch(CircuitElm.primaryElmColor.toAWTColor());
        secondaryColorButton = new ColorSwatch(CircuitElm.secondaryElmColor.toAWTColor());
        selectColorButton = new ColorSwatch(CircuitElm.selectColor.toAWTColor());
        primaryColorButton.setToolTipText(Messages.lookup("pnl.geom.circuit.primarycolor"));
        secondaryColorButton.setToolTipText(Messages.lookup("pnl.geom.circuit.secondarycolor"));
        selectColorButton.setToolTipText(Messages.lookup("pnl.geom.circuit.selectcolor"));
        JPanel colorPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        colorPanel.add(primaryColorButton);
        colorPanel.add(secondaryColorButton);
        colorPanel.add(selectColorButton);

        JLabel currentColorLabel = new JLabel(Messages.lookup("pnl.geom.circuit.currentcolor"), Icons.aboutIcon, SwingConstants.LEFT);
        currentColorLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.currentcolor.tooltip"));
        // Takes a null name, the current-flow color and whether current display is on, so one row
        // covers both settings.
        currentColorCheckBox = new NamedColorPanel(null, CircuitElm.currentColor.toAWTColor(), sim.showCurrent);

        JLabel powerLabel = new JLabel(Messages.lookup("pnl.geom.circuit.powercolor"), Icons.aboutIcon, SwingConstants.LEFT);
        powerLabel.setToolTipText(Messages.lookup("pnl.geom.circuit.powercolor.tooltip"));
        powerCheckBox = new JCheckBox(null, null, sim.showPower);

        // Listeners are attached only after every control holds its starting value, so setting up
        // the controls does not write back to the simulator.
        timeStepSlider.addChangeListener(this);
        currentSpeedSlider.addChangeListener(this);
        voltageCheckBox.addActionListener(this);
        primaryColorButton.setActionListener(this);
        secondaryColorButton.setActionListener(this);
        selectColorButton.setActionListener(this);
        powerCheckBox.addActionListener(this);
        currentColorCheckBox.setActionListener(this);

        TitledBorder titledEtchedBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("pnl.geom.circuit"));
        titledEtchedBorder.setTitlePosition(TitledBorder.TOP);

        // Two columns: labels on the left, controls on the right. Each row is defined by the
        // vertical group below.
        GroupLayout layout = new GroupLayout(settingsPanel);
        settingsPanel.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        // The horizontal group only assigns components to columns. Row order comes from the
        // sequence of parallel groups in the vertical group.
        layout.setHorizontalGroup(
            layout.createSequentialGroup()
            .addGroup(
                layout.createParallelGroup()
                .addComponent(timeStepLabel)
                .addComponent(currentSpeedLabel)
                .addComponent(deviceColorLabel)
                .addComponent(voltageLabel)
                .addComponent(powerLabel)
                .addComponent(currentColorLabel)
            )
            .addGroup(
                layout.createParallelGroup()
                .addComponent(timeStepSlider)
                .addComponent(currentSpeedSlider)
                .addComponent(colorPanel)
                .addComponent(voltageCheckBox)
                .addComponent(powerCheckBox)
                .addComponent(currentColorCheckBox)
            )
        );

        // Each parallel group is one row, with the label and control centered on each other. The
        // PREFERRED_SIZE triple fixes the control's minimum, preferred and maximum height, so the
        // control never stretches vertically.
        layout.setVerticalGroup(
            layout.createSequentialGroup()
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(timeStepLabel)
                .addComponent(timeStepSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(currentSpeedLabel)
                .addComponent(currentSpeedSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(deviceColorLabel)
                .addComponent(colorPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(voltageLabel)
                .addComponent(voltageCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(powerLabel)
                .addComponent(powerCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
            .addGroup(
                layout.createParallelGroup(GroupLayout.Alignment.CENTER)
                .addComponent(currentColorLabel)
                .addComponent(currentColorCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
            )
        );

        // Values changed outside this panel while it was hidden are pulled back into the controls
        // each time it becomes visible.
        addComponentListener(new ComponentAdapter() {
            @Override
            public void componentShown(ComponentEvent componentEvent) {
                syncWithSimulator();
            }

            // Nothing is saved on hide, because both handlers already apply each edit as it
            // happens.
            @Override
            public void componentHidden(ComponentEvent componentEvent) {

            }
        });

        // Create defaults tab
        JPanel defaultsPanel = new JPanel();
        defaultsPanel.setLayout(new GridLayout(5, 2));
        // Five is also the loop bound below and the number of addDefaultSlider calls. Adding a
        // default means changing all of these as well as syncWithSimulator and stateChanged.
        defaultSliders = new SliderWithField[5];
        defaultLabels = new JLabel[5];
        // Each call fills the given index of both arrays with a label and a slider that starts
        // from the matching CircuitManager default.
        addDefaultSlider(0, "Resistance \u03a9", 100.0, CircuitManager.defaultResistance);
        addDefaultSlider(1, "Capacitance " + "\u03bcC", 10.0, CircuitManager.defaultCapacitance);
        addDefaultSlider(2, "Inductance mH", 10.0, CircuitManager.defaultInductance);
        addDefaultSlider(3, "Voltage Volts", 5.0, CircuitManager.defaultVoltage);
        addDefaultSlider(4, "Frequency Hz", 50.0, CircuitManager.defaultFrequency);

        GroupLayout layoutDefaults = new GroupLayout(defaultsPanel);
        defaultsPanel.setLayout(layoutDefaults);
        layoutDefaults.setAutoCreateContainerGaps(true);
        layoutDefaults.setAutoCreateGaps(true);

        // Builds the same two-column structure as the settings tab, but in loops over the arrays.
        GroupLayout.SequentialGroup horizontalGroup = layoutDefaults.createSequentialGroup();
        GroupLayout.ParallelGroup labelColumn = layoutDefaults.createParallelGroup();
        GroupLayout.ParallelGroup sliderColumn = layoutDefaults.createParallelGroup();
        horizontalGroup.addGroup(labelColumn);
        horizontalGroup.addGroup(sliderColumn);

        // The bound x != 5 assumes all five slots were filled above. An unfilled slot would pass
        // null to addComponent.
        for (int x = 0; x != 5; x++) {
            labelColumn.addComponent(defaultLabels[x]);
            sliderColumn.addComponent(defaultSliders[x]);
        }
        layoutDefaults.setHorizontalGroup(horizontalGroup);

        GroupLayout.SequentialGroup verticalGroup = layoutDefaults.createSequentialGroup();
        for (int x = 0; x != 5; x++) {
            // One row per default, with the slider held at its preferred height like the rows on
            // the settings tab.
            GroupLayout.ParallelGroup rowGroup = layoutDefaults.createParallelGroup(GroupLayout.Alignment.CENTER);
            rowGroup.addComponent(defaultLabels[x]);
            rowGroup.addComponent(defaultSliders[x], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
            verticalGroup.addGroup(rowGroup);
        }
        layoutDefaults.setVerticalGroup(verticalGroup);

        // The settings tab is added first, so it is the tab selected by default.
        addTab("Settings", settingsPanel);
        addTab("Defaults", defaultsPanel);
    }

    /**
     * Creates the label and a log-scale slider for one default, with the range fixed at 0.01 to
     * 1000 and the starting value val. It then registers this panel so stateChanged can copy edits
     * into CircuitManager.
     */
    private void addDefaultSlider(int index, String text, double max, double val) {
        defaultLabels[index] = new JLabel(text, Icons.aboutIcon, SwingConstants.LEFT);
        defaultSliders[index] = new SliderWithField(0.01, 1000, val, 100);
        defaultSliders[index].setLogScale(true);
        defaultSliders[index].setNumberFormat(new DecimalFormat("0.0##"));
        defaultSliders[index].setUnbounded(false, true);
        defaultSliders[index].addChangeListener(this);
    }

    /**
     * Reverses both handlers: reads the simulator and static fields and sets each control. The
     * time step is scaled back to microseconds, so 1e-5 s shows as 10.
     */
    private void syncWithSimulator() {
        CirSim sim = CircuitManager.getCircuitSimulator();
        timeStepSlider.setValue(sim.getTimeStep() * 1e6);
        currentSpeedSlider.setValue(sim.currentSpeed);
        voltageCheckBox.setSelected(sim.showVoltage);
        powerCheckBox.setSelected(sim.showPower);
        // Sets both the color and the check state of the compound control, matching the two values
        // its action event writes.
        currentColorCheckBox.setColor(CircuitElm.currentColor.toAWTColor());
        currentColorCheckBox.setChecked(sim.showCurrent);
        primaryColorButton.setColor(CircuitElm.primaryElmColor.toAWTColor());
        secondaryColorButton.setColor(CircuitElm.secondaryElmColor.toAWTColor());
        selectColorButton.setColor(CircuitElm.selectColor.toAWTColor());

        // Set defaults
        defaultSliders[0].setValue(CircuitManager.defaultResistance);
        // Uses the same index-to-field mapping as stateChanged.
        defaultSliders[1].setValue(CircuitManager.defaultCapacitance);
        defaultSliders[2].setValue(CircuitManager.defaultInductance);
        defaultSliders[3].setValue(CircuitManager.defaultVoltage);
        defaultSliders[4].setValue(CircuitManager.defaultFrequency);
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        // Looks up the simulator on every event rather than caching it, so writes go to whatever
        // instance CircuitManager returns now.
        CirSim sim = CircuitManager.getCircuitSimulator();

        if (actionEvent.getSource() == primaryColorButton) {
            // The colors are static fields of CircuitElm, so a new color applies to the element
            // class as a whole, not to a single element. Each swatch's AWT color is converted to
            // the library's own Color type.
            CircuitElm.primaryElmColor = org.dornenor.simphy.gfx.Color.fromAWTColor(primaryColorButton.getColor());
        } else if (actionEvent.getSource() == secondaryColorButton) {
            CircuitElm.secondaryElmColor = org.dornenor.simphy.gfx.Color.fromAWTColor(secondaryColorButton.getColor());
        } else if (actionEvent.getSource() == selectColorButton) {
            CircuitElm.selectColor = org.dornenor.simphy.gfx.Color.fromAWTColor(selectColorButton.getColor());
        } else if (actionEvent.getSource() == currentColorCheckBox) {
            // One event from the compound control may reflect a change of color or of check state,
            // so both are written each time.
            CircuitElm.currentColor = org.dornenor.simphy.gfx.Color.fromAWTColor(currentColorCheckBox.getColor());
            sim.showCurrent = currentColorCheckBox.isChecked();
        } else if (actionEvent.getSource() == powerCheckBox) {
            sim.showPower = powerCheckBox.isSelected();
        } else if (actionEvent.getSource() == voltageCheckBox) {
            sim.showVoltage = voltageCheckBox.isSelected();
        }
    }

    @Override
    public void stateChanged(ChangeEvent changeEvent) {
        // Handles only slider changes. A source that matches no branch is ignored.
        CirSim sim = CircuitManager.getCircuitSimulator();

        if (changeEvent.getSource() == timeStepSlider) {
            // Converts microseconds back to seconds: a slider value of 20 sets a time step of 2e-5
            // s.
            sim.setTimeStep(timeStepSlider.getValue() / 1e6);
        } else if (changeEvent.getSource() == currentSpeedSlider) {
            // Passed through without conversion, matching how the slider was started.
            sim.currentSpeed = currentSpeedSlider.getValue();
        } else if (changeEvent.getSource() == defaultSliders[0]) {
            // Each default slider writes its own static CircuitManager field. The branch order
            // must match the index order used in addDefaultSlider calls and in syncWithSimulator.
            CircuitManager.defaultResistance = defaultSliders[0].getValue();
        } else if (changeEvent.getSource() == defaultSliders[1]) {
            CircuitManager.defaultCapacitance = defaultSliders[1].getValue();
        } else if (changeEvent.getSource() == defaultSliders[2]) {
            CircuitManager.defaultInductance = defaultSliders[2].getValue();
        } else if (changeEvent.getSource() == defaultSliders[3]) {
            CircuitManager.defaultVoltage = defaultSliders[3].getValue();
        } else if (changeEvent.getSource() == defaultSliders[4]) {
            CircuitManager.defaultFrequency = defaultSliders[4].getValue();
        }
    }
}
