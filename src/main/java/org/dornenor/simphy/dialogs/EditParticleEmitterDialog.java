/*
 * Builds a modal dialog that loads a ParticleEmitter's settings into spinners, check boxes and a
 * color swatch on two tabs, and writes them back only when Apply is pressed. editEmitter builds
 * the dialog, and the constructor reads the emitter. editEmitter then calls setVisible(true),
 * which blocks until actionPerformed or a window close hides the dialog. Afterwards editEmitter
 * checks the cancelled field, reads the components directly and disposes the dialog. Angles are
 * shown in degrees but stored in radians, color components are rescaled between the emitter's
 * 0–127 scale and AWT's 0–255, and particle flags are split into one check box per bit and OR'd
 * back together.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.Border;

import org.dyn4j.particle.ParticleColor;
import org.dyn4j.particle.ParticleEmitter;
import org.dyn4j.particle.ParticleType;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * Dialog to edit the values of a particle emitter.
 * 
 */
public class EditParticleEmitterDialog extends JDialog implements ActionListener {
	/** The version id */
	private static final long serialVersionUID = 2956890217721148447L;

	/** True if the dialog was cancelled */
	private boolean cancelled = true;

	// particle emitter panel components

	/** The emit rate */
	private JSpinner emitRate;

	/** The particle speed */
	private JSpinner speed;

	/** The particle emit angle from the front vector */
	private JSpinner angle;

	/** The particle emit angle range */
	private JSpinner range;

	/** The maximum number of particles allowed */
	private JSpinner maxCount;

	/** The particle lifetime */
	private JSpinner lifeTime;

	/** Enabled check box */
	private JCheckBox enabled;

	/** Reset check box */
	private JCheckBox resetBox;

	/** Emit from the origin of the world check box */
	private JCheckBox emitFromOrigin;

	/** The emitted particle color button */
	private ColorSwatch colorButton;
	
	// particle settings panel components
	
	/** The particle settings array */
	private JCheckBox[] flagBoxes;
	
	/** The probable flag values */
	private int[] flagValues = new int[] {
			ParticleType.b2_colorMixingParticle,
		ParticleType.b2_tensileParticle,
		ParticleType.b2_viscousParticle,
		ParticleType.b2_powderParticle,
		ParticleType.b2_staticPressureParticle,
		ParticleType.b2_temperatureParticle,
		ParticleType.b2_repulsiveParticle,
		ParticleType.b2_noCollisionParticle
	};
	
	/** The probable flag names */
	private String[] flagNames = new String[] {
			"colormixing",
			"tensile",
			"viscous",
			"powder",
			"staticpressure",
			"temperature",
			"repulsive",
			"nocollision"
	};
	
	/**
	 * Full constructor.
	 * @param owner the parent frame
	 * @param emitter the particle emitter to edit
	 */
	public EditParticleEmitterDialog(Window owner, ParticleEmitter emitter) {
		// set the attributes and properties of the dialog
		super(owner, Messages.lookup("dialog.particle.title"), Dialog.ModalityType.APPLICATION_MODAL);
		this.setIconImage(Icons.toolEditWorldIcon.getImage());

		JPanel emitterPanel = new JPanel();
		// Both tab panels share this one empty border: 5 pixels on the top, left and right, and 10
		// at the bottom.
		Border border = BorderFactory.createEmptyBorder(5, 5, 10, 5);
		emitterPanel.setBorder(border);
		
		// initialize the "Particle Emitter" panel
		JLabel emitRateLabel = new JLabel(
				Messages.lookup("dialog.particle.emitrate")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel speedLabel = new JLabel(
				Messages.lookup("dialog.particle.speed")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel angleLabel = new JLabel(
				Messages.lookup("dialog.particle.angle")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel rangeLabel = new JLabel(
				Messages.lookup("dialog.particle.range")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel maxCountLabel = new JLabel(
				Messages.lookup("dialog.particle.maxcount")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel lifeTimeLabel = new JLabel(
				Messages.lookup("dialog.particle.lifetime")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel enabledLabel = new JLabel(
				Messages.lookup("dialog.particle.enabled")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel resetLabel = new JLabel(
				Messages.lookup("dialog.particle.reset")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel emitFromOriginLabel = new JLabel(
				Messages.lookup("dialog.particle.emitorigin")
				, Icons.aboutIcon, JLabel.LEFT);
		JLabel colorLabel = new JLabel(
				Messages.lookup("dialog.particle.color")
				, Icons.aboutIcon, JLabel.LEFT);
		emitRateLabel.setToolTipText(Messages.lookup("dialog.particle.emitrate.tooltip"));
		speedLabel.setToolTipText(Messages.lookup("dialog.particle.speed.tooltip"));
		angleLabel.setToolTipText(Messages.lookup("dialog.particle.angle.tooltip"));
		rangeLabel.setToolTipText(Messages.lookup("dialog.particle.range.tooltip"));
		maxCountLabel.setToolTipText(Messages.lookup("dialog.particle.maxcount.tooltip"));
		lifeTimeLabel.setToolTipText(Messages.lookup("dialog.particle.lifetime.tooltip"));
		enabledLabel.setToolTipText(Messages.lookup("dialog.particle.enabled.tooltip"));
		resetLabel.setToolTipText(Messages.lookup("dialog.particle.reset.tooltip"));
		emitFromOriginLabel.setToolTipText(Messages.lookup("dialog.particle.emitorigin.tooltip"));
		colorLabel.setToolTipText(Messages.lookup("dialog.particle.color.tooltip"));
		// The spinner models fix the editable ranges: emit rate 1 to 3000, speed 0 to 100 in steps
		// of 0.1, angle and range 0 to 360 degrees, max count 0 to 20000 in steps of 10, and
		// lifetime 0 to 1000. The initial values here are replaced from the emitter just below.
		emitRate = new JSpinner(new SpinnerNumberModel(20, 1, 3000, 1));
		speed = new JSpinner(new SpinnerNumberModel(5.0, 0.0, 100.0, 0.1));
		angle = new JSpinner(new SpinnerNumberModel(0, 0, 360, 1));
		range = new JSpinner(new SpinnerNumberModel(180, 0, 360, 1));
		maxCount = new JSpinner(new SpinnerNumberModel(500, 0, 20000, 10));
		lifeTime = new JSpinner(new SpinnerNumberModel(0.0, 0.0, 1000.0, 0.1));
		enabled = new JCheckBox();
		resetBox = new JCheckBox();
		emitFromOrigin = new JCheckBox();
		
		// SpinnerNumberModel.setValue does not check the model's minimum and maximum, so an
		// emitter value outside these ranges is shown as it is.
		emitRate.setValue(emitter.getEmitRate());
		speed.setValue(emitter.getSpeed());
		// The emitter works in radians and the spinners show degrees, e.g. an angle of π/2 is
		// shown as 90.0.
		angle.setValue(Math.toDegrees(emitter.getAngle()));
		range.setValue(Math.toDegrees(emitter.getRange()));
		maxCount.setValue(emitter.getMaxparticlesCount());
		emitFromOrigin.setSelected(emitter.isEmitFromOriginOnly());
		lifeTime.setValue(emitter.getLifeTime());
		// The reset box starts ticked on every opening, whatever the emitter's state.
		resetBox.setSelected(true);
		enabled.setSelected(emitter.isEnabled());
		
		ParticleColor c = emitter.getColor(new ParticleColor());
		// Sizes the swatch to fit the check box rows: a check box preferred height of 20 gives a
		// 14-pixel square, and a height of 12 shrinks it to 10.
		int sz = Math.min(14, enabled.getPreferredSize().height - 2);
		// Each emitter component is divided by 127, so 127 maps to full intensity 1.0f in the
		// float Color constructor. editEmitter reverses this by halving the 0–255 AWT components.
		colorButton = new ColorSwatch(
				new Color(
						(float) c.r / 127.0f,
						(float) c.g / 127.0f, 
						(float) c.b / 127.0f,
						(float) c.a / 127.0f),
						sz, sz);
		colorLabel.setBorder(BorderFactory.createEmptyBorder(4, 0, 3, 0));
		
		// The horizontal group puts every label in one column and every editor in a second, and
		// the vertical group pairs each label with its editor in one centred row. A component
		// added to one dimension must also be added to the other, or GroupLayout throws when it
		// lays out the panel.
		GroupLayout emitterSettingsLayout = new GroupLayout(emitterPanel);
		emitterPanel.setLayout(emitterSettingsLayout);
		emitterSettingsLayout.setAutoCreateContainerGaps(true);
		emitterSettingsLayout.setAutoCreateGaps(true);
		emitterSettingsLayout.setHorizontalGroup(
				emitterSettingsLayout.createSequentialGroup()
					.addGroup(emitterSettingsLayout.createParallelGroup()
							.addComponent(emitRateLabel)
							.addComponent(speedLabel)
							.addComponent(angleLabel)
							.addComponent(rangeLabel)
							.addComponent(maxCountLabel)
							.addComponent(lifeTimeLabel)
							.addComponent(colorLabel)
							.addComponent(emitFromOriginLabel)
							.addComponent(enabledLabel)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup()
							.addComponent(emitRate)
							.addComponent(speed)
							.addComponent(angle)
							.addComponent(range)
							.addComponent(maxCount)
							.addComponent(lifeTime)
							.addComponent(colorButton)
							.addComponent(emitFromOrigin)
							.addComponent(enabled)
					)
		);
		// Passing PREFERRED_SIZE as the minimum and maximum pins each editor to its preferred
		// height, so rows do not stretch when the panel grows.
		emitterSettingsLayout.setVerticalGroup(
				emitterSettingsLayout.createSequentialGroup()
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(emitRateLabel)
							.addComponent(emitRate, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(speedLabel)
							.addComponent(speed, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(angleLabel)
							.addComponent(angle, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(rangeLabel)
							.addComponent(range, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(maxCountLabel)
							.addComponent(maxCount, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(lifeTimeLabel)
							.addComponent(lifeTime, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(colorLabel)
							.addComponent(colorButton, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(emitFromOriginLabel)
							.addComponent(emitFromOrigin, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
					.addGroup(emitterSettingsLayout.createParallelGroup(Alignment.CENTER)
							.addComponent(enabledLabel)
							.addComponent(enabled, 
									GroupLayout.PREFERRED_SIZE, 
									GroupLayout.DEFAULT_SIZE, 
									GroupLayout.PREFERRED_SIZE)
					)
		);
		
		// initialize the "Particle Settings" panel
		
		JPanel particlePanel = new JPanel();
		// Reuses the emitter panel's border so both tabs get the same padding.
		particlePanel.setBorder(border);

		// flagValues and flagNames are parallel arrays indexed together. flagNames must be at
		// least as long as flagValues, or the loop below throws ArrayIndexOutOfBoundsException.
		JLabel[] particleLabels = new JLabel[this.flagValues.length];
		this.flagBoxes = new JCheckBox[this.flagValues.length];

		// get the current particle flags
		int flags = emitter.getParticleFlags();
		
		// loop over the check boxes and labels
		for (int i = 0; i < this.flagValues.length; i++) {
			// Message keys are built from the flag name, e.g. "tensile" gives
			// dialog.particle.tensile and dialog.particle.tensile.tooltip.
			particleLabels[i] = new JLabel(Messages.lookup("dialog.particle." + this.flagNames[i]), 
					Icons.aboutIcon, 
					JLabel.LEFT);
			particleLabels[i].setToolTipText(Messages.lookup("dialog.particle." + this.flagNames[i] + ".tooltip"));
			this.flagBoxes[i] = new JCheckBox();
			// A box is ticked when its bit is set in the emitter's flags, e.g. flags holding only
			// the tensile and powder bits tick boxes 1 and 3.
			this.flagBoxes[i].setSelected((flags & this.flagValues[i]) != 0);
		}
		
		// setup the layout
		
		GroupLayout particleSettingsLayout = new GroupLayout(particlePanel);
		particlePanel.setLayout(particleSettingsLayout);
		particleSettingsLayout.setAutoCreateContainerGaps(true);
		particleSettingsLayout.setAutoCreateGaps(true);
		
		// The rows are built in the same loop that fills the two columns, so each label and check
		// box lands in both the horizontal and the vertical group, as GroupLayout requires.
		GroupLayout.ParallelGroup labelGroup = particleSettingsLayout.createParallelGroup();
		GroupLayout.ParallelGroup checkboxGroup = particleSettingsLayout.createParallelGroup();
		GroupLayout.SequentialGroup sequentialGroup = particleSettingsLayout.createSequentialGroup();
		
		for (int i = 0; i < this.flagValues.length; i++) {
			labelGroup.addComponent(particleLabels[i]);
			checkboxGroup.addComponent(this.flagBoxes[i]);
			
			sequentialGroup.addGroup(particleSettingsLayout.createParallelGroup(Alignment.CENTER)
					.addComponent(particleLabels[i])
					.addComponent(this.flagBoxes[i], 
							GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, 
							GroupLayout.PREFERRED_SIZE)
			);
		}

		// Horizontally the label column comes before the check box column; vertically the rows
		// follow flagValues order.
		particleSettingsLayout.setHorizontalGroup(
				particleSettingsLayout.createSequentialGroup()
						.addGroup(labelGroup)
						.addGroup(checkboxGroup)
		);
		particleSettingsLayout.setVerticalGroup(sequentialGroup);
		
		// initialize the "Particle Renderer" panel
		
		JPanel particleRendererPanel = new JPanel();
		particleRendererPanel.setBorder(border);
		
		// initialize the button panel
		JButton cancel = new JButton(Messages.lookup("button.cancel"));
		JButton apply = new JButton(Messages.lookup("button.apply"));
		// actionPerformed compares against these exact strings, so renaming a command means
		// changing both places.
		cancel.setActionCommand("cancel");
		apply.setActionCommand("apply");
		cancel.addActionListener(this);
		apply.addActionListener(this);
		JPanel buttonPanel = new TintedPanel();
		// Left-aligned flow keeps Cancel before Apply at the left edge of the tinted strip.
		buttonPanel.setLayout(new FlowLayout(FlowLayout.LEFT));
		buttonPanel.add(cancel);
		buttonPanel.add(apply);
		
		// create a tabbed pane to hold the panels
		JTabbedPane tabs = new JTabbedPane();
		tabs.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
		tabs.addTab(Messages.lookup("dialog.particle.tab.emitter"), emitterPanel);
		tabs.addTab(Messages.lookup("dialog.particle.tab.particle"), particlePanel);
		
		// The tabs fill the centre and the button strip sits along the bottom edge.
		Container container = this.getContentPane();
		container.setLayout(new BorderLayout());
		container.add(tabs, BorderLayout.CENTER);
		container.add(buttonPanel, BorderLayout.PAGE_END);
		
		// pack runs after every component is added, so the dialog is sized to their preferred
		// sizes.
		this.pack();
	}
	
	/* (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Hiding only ends the modal block in editEmitter, which reads the components and then
		// disposes the dialog.
		if ("cancel".equals(e.getActionCommand())) {
			// Cancel leaves the emitter untouched because editEmitter writes back only when
			// cancelled is false. An action command other than these two changes nothing.
			this.cancelled = true;
			this.setVisible(false);
		} else if ("apply".equals(e.getActionCommand())) {
			// This is the only place that clears cancelled. The field starts true, so a title-bar
			// close, which only hides a JDialog by default, also counts as a cancel.
			this.cancelled = false;
			this.setVisible(false);
		}
	}
	
	/**
	 * Displays the dialog, and edits the given emitter.
	 * @param parent the parent frame
	 * @param emitter the particle emitter
	 */
	public static final void editEmitter(Window parent, ParticleEmitter emitter) {
		// A null emitter returns at once, without building or showing a dialog.
		if (emitter == null) return;
		
		EditParticleEmitterDialog dialog = new EditParticleEmitterDialog(parent, emitter);
		dialog.setLocationRelativeTo(parent);
		// The dialog is application modal, so this call blocks until it is hidden. The code after
		// it reads the components, which are still in place.
		dialog.setVisible(true);
		if (!dialog.cancelled) {
			// get the particle color
			ParticleColor c = emitter.getColor(new ParticleColor());
			Color color = dialog.colorButton.getColor();
			if (color != null) {
				// Halving the 0–255 AWT components maps them back to the emitter's scale, e.g. 255
				// becomes 127 and 128 becomes 64. Every result fits in 0 to 127, so the byte casts
				// keep it unchanged.
				c.set((byte) (color.getRed() / 2),
						(byte) (color.getGreen() / 2),
						(byte) (color.getBlue() / 2),
						(byte) (color.getAlpha() / 2));
			}
			// set the values
			emitter.setColor(c);
			// Values are read as Number because a spinner may hold an Integer from its model or a
			// Double set in the constructor. Degrees go back to radians, so 180 becomes about
			// 3.1416.
			emitter.setAngles((float) Math.toRadians(((Number)dialog.angle.getValue()).floatValue()), 
					(float) Math.toRadians(((Number)dialog.range.getValue()).floatValue()));
			// intValue truncates the integer settings, and floatValue narrows the decimal ones.
			emitter.setMaxParticleCount(((Number)dialog.maxCount.getValue()).intValue());
			emitter.setEmitRate(((Number)dialog.emitRate.getValue()).intValue());
			emitter.setSpeed(((Number)dialog.speed.getValue()).floatValue());
			emitter.setLifeTime(((Number)dialog.lifeTime.getValue()).floatValue());
			emitter.emitFromOriginOnly(dialog.emitFromOrigin.isSelected());
			
			// get the particle flags
			int flags = 0;
			// Rebuilds the mask from zero by OR-ing the bit of each ticked box, so the result
			// holds only bits listed in flagValues.
			for (int i = 0; i < dialog.flagBoxes.length; i++) {
				if (dialog.flagBoxes[i].isSelected()) {
					flags = flags | dialog.flagValues[i];
				}
			}
			
			// set the particle flags
 			emitter.setParticleFlags(flags);
 			
 			// set enabled
 			emitter.setEnabled(dialog.enabled.isSelected());
 			
 			// should we reset?
 			if (dialog.enabled.isSelected()) {
 				// These calls run after every setter above, so reset and clear see the new
 				// settings. Both are skipped when the enabled box is unticked.
 				emitter.reset();
 				emitter.clear();
 			}
		}
		// Runs whether or not the edit was applied, releasing the dialog's native window
		// resources.
		dialog.dispose();
	}

	/**
	 * Main method for testing.
	 * @param args command line arguments
	 */
	public static void main(String[] args) {
		editEmitter(null, null);
	}
}
