/*
 * Shows a modal, two-tab dialog for editing a particle group creator's settings and writes the
 * edited values back to it. The settings are stride, strength, colour, the enabled state, the
 * solid and rigid group flags, wall, and eight particle behaviour flags. The constructor only
 * reads the creator's ParticleGroupDef and colour into spinners, check boxes and a swatch. The
 * Cancel and Apply buttons go through actionPerformed, which records the choice and hides the
 * window. editGroup runs the whole sequence: build the dialog, show it (this blocks, because it is
 * application-modal), dispose it, and, unless cancelled, copy the controls into the creator and
 * its definition before calling clear and reset.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.dyn4j.particle.ParticleColor;
import org.dyn4j.particle.ParticleGroupCreater;
import org.dyn4j.particle.ParticleGroupDef;
import org.dyn4j.particle.ParticleGroupType;
import org.dyn4j.particle.ParticleType;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

public class EditParticleGroupDialog extends JDialog implements ActionListener {

	private static final long serialVersionUID = 2956890217721148447L;

	/**
	 * Starts as true so that closing the window with its frame button, which never reaches
	 * actionPerformed, is treated as a cancel.
	 */
	private boolean cancelled = true;
	private JSpinner strideSpinner;
	private JSpinner strengthSpinner;
	private ColorSwatch colorButton;
	private JCheckBox enabledCheckBox;
	private JCheckBox solidCheckBox;
	private JCheckBox rigidCheckBox;
	private JCheckBox wallCheckBox;

	/**
	 * Holds one box per entry of particleFlagValues. The constructor creates them and editGroup
	 * reads them after the dialog has closed.
	 */
	private JCheckBox[] particleFlagCheckBoxes;
	// particle flag bits, in the same order as particleFlagNames
	private int[] particleFlagValues = { ParticleType.b2_colorMixingParticle, ParticleType.b2_tensileParticle,
			ParticleType.b2_viscousParticle, ParticleType.b2_powderParticle, ParticleType.b2_staticPressureParticle,
			ParticleType.b2_temperatureParticle, ParticleType.b2_elasticParticle, ParticleType.b2_springParticle };
	/**
	 * Runs parallel to particleFlagValues, and each name builds the message keys
	 * "dialog.particle.<name>" and "dialog.particle.<name>.tooltip". Both arrays must keep the
	 * same length, because every loop indexes them by particleFlagValues.length.
	 */
	private String[] particleFlagNames = { "colormixing", "tensile", "viscous", "powder", "staticpressure",
			"temperature", "elastic", "spring" };

	/**
	 * Reads the initial state from editing but writes nothing to it; every change happens in
	 * editGroup after Apply.
	 */
	public EditParticleGroupDialog(Window parent, ParticleGroupCreater editing) {
		super(parent, Messages.lookup("dialog.particle.group.title"), ModalityType.APPLICATION_MODAL);

		this.setIconImage(Icons.toolEditWorldIcon.getImage());
		// GROUP

		JPanel main = new JPanel();

		Border eBorder = BorderFactory.createEmptyBorder(5, 5, 10, 5);

		main.setBorder(eBorder);

		final JLabel strideLabel = new JLabel(Messages.lookup("dialog.particle.stride"), Icons.aboutIcon, SwingConstants.LEFT);
		final JLabel strengthLabel = new JLabel(Messages.lookup("dialog.particle.strength"), Icons.aboutIcon, SwingConstants.LEFT);
		final JLabel colorLabel = new JLabel(Messages.lookup("dialog.particle.color"), Icons.aboutIcon, SwingConstants.LEFT);
		final JLabel enabledLabel = new JLabel(Messages.lookup("dialog.particle.group") + ":");
		// Doubles the preferred height of the group row's label. enabledLabel2 copies this size,
		// and the vertical group pins enabledLabel2 to its preferred size, so the row keeps the
		// doubled height.
		enabledLabel.setPreferredSize(
				new Dimension(enabledLabel.getPreferredSize().width, 2 * enabledLabel.getPreferredSize().height));

		final JLabel enabledLabel2 = new JLabel();
		enabledLabel2.setPreferredSize(enabledLabel.getPreferredSize());

		final JLabel solidLabel = new JLabel(Messages.lookup("dialog.particle.solid"), Icons.aboutIcon,
				SwingConstants.LEFT);
		final JLabel rigidLabel = new JLabel(Messages.lookup("dialog.particle.rigid"), Icons.aboutIcon,
				SwingConstants.LEFT);
		final JLabel wallLabel = new JLabel(Messages.lookup("dialog.particle.wall"), Icons.aboutIcon,
				SwingConstants.LEFT);

		strideLabel.setToolTipText(Messages.lookup("dialog.particle.stride.tooltip"));
		strengthLabel.setToolTipText(Messages.lookup("dialog.particle.strength.tooltip"));
		enabledLabel.setToolTipText(Messages.lookup("dialog.particle.enabled.tooltip"));
		colorLabel.setToolTipText(Messages.lookup("dialog.particle.color.tooltip"));
		solidLabel.setToolTipText(Messages.lookup("dialog.particle.solid.tooltip"));
		rigidLabel.setToolTipText(Messages.lookup("dialog.particle.rigid.tooltip"));
		wallLabel.setToolTipText(Messages.lookup("dialog.particle.wall.tooltip"));

		final ParticleGroupDef def = editing.getGroupDefinition();

		// Add controls
		strideSpinner = new JSpinner(new SpinnerNumberModel(0.75, 0, 5, 0.01));
		// The model's initial value is replaced by def.stride. The spinner can therefore hold a
		// Float instead of a Double, which is why editGroup reads it back through Number.
		strideSpinner.setValue(def.stride);
		strengthSpinner = new JSpinner(new SpinnerNumberModel(1.0, 0, 5, 0.01));
		strengthSpinner.setValue(def.strength);

		enabledCheckBox = new JCheckBox();
		enabledCheckBox.setSelected(editing.isEnabled());

		ParticleColor color = editing.getColor(new ParticleColor());
		// Keeps the swatch no taller than a check box row. For example, a check box 20 pixels high
		// gives min(14, 18) = 14, and one 12 pixels high gives 10.
		int swatchSize = Math.min(14, enabledCheckBox.getPreferredSize().height - 2);
		// Divides each stored channel by 127, so 127 becomes 1.0. editGroup halves the 0–255 AWT
		// channels on the way back, so full intensity round-trips: 127 → 1.0 → 255 → 255/2 = 127.
		colorButton = new ColorSwatch(
				new Color((float) color.r / 127, (float) color.g / 127, (float) color.b / 127, (float) color.a / 127),
				swatchSize, swatchSize);

		// group flag bit 1: solid, bit 2: rigid; particle flag bit 4: wall
		solidCheckBox = new JCheckBox();
		// Each box starts ticked only when its bit is set in the existing definition, so the
		// dialog opens showing the current state.
		solidCheckBox.setSelected((def.groupFlags & ParticleGroupType.b2_solidParticleGroup) != 0);
		rigidCheckBox = new JCheckBox();
		rigidCheckBox.setSelected((def.groupFlags & ParticleGroupType.b2_rigidParticleGroup) != 0);
		wallCheckBox = new JCheckBox();
		wallCheckBox.setSelected((def.flags & ParticleType.b2_wallParticle) != 0);

		GroupLayout layout = new GroupLayout(main);
		main.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		// Horizontally there are two columns, labels and editors. Vertically each label and its
		// editor share a centred row, and PREFERRED_SIZE as minimum and maximum stops editors from
		// stretching taller.
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(strideLabel).addComponent(strengthLabel)
						.addComponent(colorLabel).addComponent(enabledLabel).addComponent(solidLabel)
						.addComponent(rigidLabel).addComponent(wallLabel))
				.addGroup(layout.createParallelGroup().addComponent(strideSpinner).addComponent(strengthSpinner)
						.addComponent(colorButton).addComponent(enabledLabel2).addComponent(solidCheckBox)
						.addComponent(rigidCheckBox).addComponent(wallCheckBox)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(strideLabel)
						.addComponent(strideSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(strengthLabel)
						.addComponent(strengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(colorLabel)
						.addComponent(colorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(enabledLabel)
						.addComponent(enabledLabel2, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(solidLabel)
						.addComponent(solidCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(rigidLabel)
						.addComponent(rigidCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(wallLabel)
						.addComponent(wallCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));

		// PARTICLE

		JPanel part = new JPanel();
		part.setBorder(eBorder);

		int flags = def.flags;
		final JLabel[] particleFlagLabels = new JLabel[particleFlagValues.length];
		particleFlagCheckBoxes = new JCheckBox[particleFlagValues.length];

		// Builds the label, tooltip and check box for each flag bit. A box starts ticked when its
		// bit is present in def.flags; for example, flags that contain the viscous bit tick the
		// third box.
		for (int i = 0; i < particleFlagValues.length; i++) {
			particleFlagLabels[i] = new JLabel(Messages.lookup("dialog.particle." + particleFlagNames[i]), Icons.aboutIcon, SwingConstants.LEFT);
			particleFlagLabels[i].setToolTipText(Messages.lookup("dialog.particle." + particleFlagNames[i] + ".tooltip"));
			particleFlagCheckBoxes[i] = new JCheckBox();
			particleFlagCheckBoxes[i].setSelected((flags & particleFlagValues[i]) != 0);
		}

		// createLayout
		GroupLayout particleLayout = new GroupLayout(part);
		part.setLayout(particleLayout);
		particleLayout.setAutoCreateContainerGaps(true);
		particleLayout.setAutoCreateGaps(true);

		GroupLayout.ParallelGroup labelColumn = particleLayout.createParallelGroup();
		GroupLayout.ParallelGroup editColumn = particleLayout.createParallelGroup();
		GroupLayout.SequentialGroup rows = particleLayout.createSequentialGroup();

		// Adds each pair to both columns and to its own row group, because GroupLayout needs every
		// component placed in both the horizontal and the vertical layout.
		for (int i = 0; i < particleFlagValues.length; i++) {
			labelColumn.addComponent(particleFlagLabels[i]);
			editColumn.addComponent(particleFlagCheckBoxes[i]);
			rows.addGroup(particleLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
					.addComponent(particleFlagLabels[i])
					.addComponent(particleFlagCheckBoxes[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
							GroupLayout.PREFERRED_SIZE));
		}

		particleLayout.setHorizontalGroup(particleLayout.createSequentialGroup().addGroup(labelColumn).addGroup(editColumn));
		particleLayout.setVerticalGroup(rows);

		// BUTTONS
		final JPanel buttonPanel = new JPanel();
		buttonPanel.setBorder(eBorder);
		final JButton cancelButton = new JButton(Messages.lookup("button.cancel"));
		final JButton applyButton = new JButton(Messages.lookup("button.apply"));
		cancelButton.setActionCommand("cancel");
		applyButton.setActionCommand("apply");
		// The dialog itself listens to both buttons, and actionPerformed tells them apart by the
		// action commands set just above.
		cancelButton.addActionListener(this);
		applyButton.addActionListener(this);

		final TintedPanel controlPanel = new TintedPanel();
		controlPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		controlPanel.add(cancelButton);
		controlPanel.add(applyButton);

		JTabbedPane pane = new JTabbedPane();
		pane.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
		pane.addTab(Messages.lookup("dialog.particle.tab.emitter"), main);
		pane.addTab(Messages.lookup("dialog.particle.tab.particle"), part);

		final Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(pane, BorderLayout.CENTER);
		contentPane.add(controlPanel, BorderLayout.PAGE_END);

		// Sizes the window to the preferred sizes of the tab pane and the button bar.
		this.pack();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Both branches only record the outcome and hide the window. Hiding is what lets the
		// blocking setVisible(true) in editGroup return. Any other command is ignored.
		if ("cancel".equals(event.getActionCommand())) {
			this.cancelled = true;
			setVisible(false);
		} else if ("apply".equals(event.getActionCommand())) {
			this.cancelled = false;
			setVisible(false);
		}
	}

	// Shows the dialog and applies the settings to the group creator unless cancelled
	public static final void editGroup(Window window, ParticleGroupCreater editing) {
		if (editing == null)
			return;

		editing.getBody();

		final EditParticleGroupDialog dialog = new EditParticleGroupDialog(window, editing);
		dialog.setLocationRelativeTo(window);
		// Blocks until Cancel or Apply hides the dialog. dispose then frees the native window, and
		// the dialog's fields can still be read after that.
		dialog.setVisible(true);
		dialog.dispose();

		if (!dialog.cancelled) {
			ParticleColor c = editing.getColor(new ParticleColor());
			Color color = dialog.colorButton.getColor();
			// When the swatch returns no colour, c keeps the creator's current colour.
			if (color != null)
				c.set((byte) (color.getRed() / 2), (byte) (color.getGreen() / 2), (byte) (color.getBlue() / 2),
						(byte) (color.getAlpha() / 2));
			editing.setColor(c);

			// Get particle flags
			int flags = 0;
			for (int i = 0; i < dialog.particleFlagCheckBoxes.length; i++) {
				if (dialog.particleFlagCheckBoxes[i].isSelected())
					flags |= dialog.particleFlagValues[i];
			}

			// wall particles also get the barrier flag
			if (dialog.wallCheckBox.isSelected()) {
				flags |= ParticleType.b2_barrierParticle;
				flags |= ParticleType.b2_wallParticle;
			}
			
			editing.getBody().setFillColor(org.dornenor.simphy.gfx.Color.fromAWTColor(color));
			editing.setBody(editing.getBody());
			
			// Set lifetime
			editing.setLifeTime(editing.getGroupDefinition().lifetime);
			

			// Set group flags
			final ParticleGroupDef def = editing.getGroupDefinition();
			def.flags = flags;
			// The Number cast works whether the spinner holds the Float set in the constructor or
			// a Double produced by user edits.
			def.stride = ((Number) dialog.strideSpinner.getValue()).floatValue();
			def.strength = ((Number) dialog.strengthSpinner.getValue()).floatValue();

			// Group flags are also rebuilt from only the solid and rigid boxes, so any other bits
			// in the old groupFlags are cleared.
			int groupFlags = 0;
			if (dialog.solidCheckBox.isSelected())
				groupFlags |= ParticleGroupType.b2_solidParticleGroup;
			if (dialog.rigidCheckBox.isSelected())
				groupFlags |= ParticleGroupType.b2_rigidParticleGroup;

			def.groupFlags = groupFlags;

			editing.setLifeTime(editing.getGroupDefinition().lifetime);
			editing.setParticleFlags(flags);
			editing.setEnabled(dialog.enabledCheckBox.isSelected());

			// Reset editing
			editing.clear();
			editing.reset();
		}
	}

	public static void main(String[] args) {
		// A null creator returns at the first check in editGroup, so no dialog is shown here.
		EditParticleGroupDialog.editGroup(null, null);
	}

}
