/*
 * Shows a modal three-tab dialog for editing the settings of a particle system definition and
 * writes accepted values back. showEditDialog clones the system's definition, or makes a default
 * one when no system is given. The constructor seeds one editor per setting from that definition.
 * Showing the dialog blocks until a button hides it, and actionPerformed records which button was
 * pressed in the cancelled flag that showEditDialog then reads. Only after apply, and only when a
 * system was given, are the editor values copied into the definition and passed to the system; the
 * dialog is disposed either way.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import org.dyn4j.particle.ParticleSystem;
import org.dyn4j.particle.ParticleSystemDef;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * The editors are kept in fields so that showEditDialog can read their values after the modal
 * dialog returns. The cancelled field starts true, so closing the window without pressing a button
 * counts as a cancel.
 */
public class EditParticleSystemDialog extends JDialog implements ActionListener {

	/**
	 * Default serial id
	 */
	private static final long serialVersionUID = 2956890217721148447L;
	
	/** whether the dialog was cancelled */
	private boolean cancelled = true;

	/** Density */
	private JSpinner densitySpinner;

	/** Radius */
	private JSpinner radiusSpinner;

	/** Gravity Scale */
	private JSpinner gravityScaleSpinner;

	/** Max particle count */
	private JSpinner maxCountSpinner;

	/** iterations */
	private JSpinner particleSystemIterationSpinner;
	
	/** Strict Contact */
	private JCheckBox strictContactCheckBox;

	/** Destroy by age? */
	private JCheckBox destroyByAgeCheckBox;

	/** Render Mode */
	private JComboBox<String> renderModeComboBox;
	
	/** Render Scale */
	private JSpinner particleRenderScaleSpinner;

	/** Damping strength */
	private JSpinner dampingStrengthSpinner;

	/** Pressure strength */
	private JSpinner pressureStrengthSpinner;

	/** Viscous strength */
	private JSpinner viscousStrengthSpinner;

	/** Surface Tension Normal strength */
	private JSpinner surfaceTensionNormalStrengthSpinner;

	/** Surface Tension Pressure strength */
	private JSpinner surfaceTensionPressureStrengthSpinner;

	/** Powder strength */
	private JSpinner powderStrengthSpinner;

	/** Ejection strength */
	private JSpinner ejectionStrengthSpinner;

	/** Repulsive strength */
	private JSpinner repulsiveStrengthSpinner;

	/** Static Pressure strength */
	private JSpinner staticPressureStrengthSpinner;

	/** Static Pressure relaxation */
	private JSpinner staticPressureRelaxationSpinner;

	/** Elastic strength */
	private JSpinner elasticStrengthSpinner;

	/** Spring strength */
	private JSpinner springStrengthSpinner;

	/** Color mixing strength */
	private JSpinner colorMixingStrengthSpinner;

	/**
	 * Full constructor.
	 * @param owner the parent of this dialog
	 * @param def the particle system definition whose values are shown
	 */
	public EditParticleSystemDialog(Window owner, ParticleSystemDef def) {
		// APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden,
		// which is what lets showEditDialog read the results right after showing it.
		super(owner, Messages.lookup("dialog.particlesystem.title"), Dialog.ModalityType.APPLICATION_MODAL);
		this.setIconImage(Icons.toolEditWorldIcon.getImage());
		
		JPanel pSettings = new JPanel();
		// The same empty border (5 top, 5 left, 10 bottom, 5 right) is reused below for the other
		// two tab panels, so changing it here changes the padding of all three tabs.
		Border emptyBorder = BorderFactory.createEmptyBorder(5, 5, 10, 5);
		pSettings.setBorder(emptyBorder);
		
		// Every label gets the same icon and, further down, a tooltip whose key is the label's key
		// plus ".tooltip". The tooltip is set on the label, not on its editor, so hovering over
		// the editor shows none.
		JLabel lDensity = new JLabel(Messages.lookup("dialog.particlesystem.density"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lRadius = new JLabel(Messages.lookup("dialog.particlesystem.radius"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lGravityScale = new JLabel(Messages.lookup("dialog.particlesystem.gravityScale"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lMaxCount = new JLabel(Messages.lookup("dialog.particlesystem.maxCount"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lParticleSystemIteration = new JLabel(Messages.lookup("dialog.particlesystem.particeSystemIteration"), Icons.aboutIcon, SwingConstants.LEFT);
		
		JLabel lStrictContact = new JLabel(Messages.lookup("dialog.particlesystem.strictContact"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lDestroyByAge = new JLabel(Messages.lookup("dialog.particlesystem.agedestruction"), Icons.aboutIcon, SwingConstants.LEFT);
		
		JLabel lRenderMode = new JLabel(Messages.lookup("dialog.particlesystem.rendermode"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lRenderScale = new JLabel(Messages.lookup("dialog.particlesystem.scale"), Icons.aboutIcon, SwingConstants.LEFT);
		
		lDensity.setToolTipText(Messages.lookup("dialog.particlesystem.density.tooltip"));
		lRadius.setToolTipText(Messages.lookup("dialog.particlesystem.radius.tooltip"));
		lGravityScale.setToolTipText(Messages.lookup("dialog.particlesystem.gravityScale.tooltip"));
		lMaxCount.setToolTipText(Messages.lookup("dialog.particlesystem.maxCount.tooltip"));
		lParticleSystemIteration.setToolTipText(Messages.lookup("dialog.particlesystem.particeSystemIteration.tooltip"));
		
		lStrictContact.setToolTipText(Messages.lookup("dialog.particlesystem.strictContact.tooltip"));
		lDestroyByAge.setToolTipText(Messages.lookup("dialog.particlesystem.agedestruction.tooltip"));
		
		lRenderMode.setToolTipText(Messages.lookup("dialog.particlesystem.rendermode.tooltip"));
		lRenderScale.setToolTipText(Messages.lookup("dialog.particlesystem.scale.tooltip"));

		// Each SpinnerNumberModel takes the current value, a minimum, a maximum and a step. Its
		// constructor throws IllegalArgumentException when the value lies outside
		// minimum..maximum, so a definition holding, for example, a density of 6 against the
		// maximum of 5 stops the dialog from being built. The read-back code casts every value to
		// Number, so it works whether a model holds Double or Integer values.
		densitySpinner = new JSpinner(new SpinnerNumberModel(def.density, 0.1, 5, 0.01));
		radiusSpinner = new JSpinner(new SpinnerNumberModel(def.radius, 0.01f, 5, 0.01));
		gravityScaleSpinner = new JSpinner(new SpinnerNumberModel(def.gravityScale, -10, 10, 0.1));
		// Whole-number bounds and step: the maximum count ranges from 0 to 20000 and the iteration
		// count from 0 to 20, stepping by 1. Both are read back with intValue.
		maxCountSpinner = new JSpinner(new SpinnerNumberModel(def.maxCount, 0, 20000, 1));
		particleSystemIterationSpinner = new JSpinner(new SpinnerNumberModel(def.particeSystemIteration, 0, 20, 1));
		// The check boxes carry no text of their own; the label in the left column of the same row
		// names each one.
		strictContactCheckBox = new JCheckBox();
		strictContactCheckBox.setSelected(def.strictContactCheck);
		
		destroyByAgeCheckBox = new JCheckBox();
		destroyByAgeCheckBox.setSelected(def.destroyByAge);

		// The position of each entry is the integer stored in renderMode: index 0 is the first
		// string and 4 the last. getSelectedIndex writes the same position back, so reordering or
		// inserting entries changes what stored values mean. setSelectedIndex throws
		// IllegalArgumentException for an index below -1 or above 4, and -1 leaves no entry
		// selected.
		renderModeComboBox = new JComboBox<String>(new String[] {"Particle Mode (Rectangule)", "Particle Mode (Circular)", "Liquid Mode (Glow in)", "Liquid Mode (Glow Out)", "Liquid Mode (Flat)"});
		renderModeComboBox.setSelectedIndex(def.renderMode);
		particleRenderScaleSpinner = new JSpinner(new SpinnerNumberModel(def.particleRenderScale, 0.1, 10, 0.1));
		
		// GroupLayout arranges the Settings tab as a grid. The horizontal group holds two parallel
		// columns, labels then editors, and the vertical group holds one centred row per
		// label/editor pair. GroupLayout throws IllegalStateException at layout time if a
		// component appears in only one of the two groups, so a new setting must be added to both.
		GroupLayout layout = new GroupLayout(pSettings);
		pSettings.setLayout(layout);

		// Automatic gaps insert the look and feel's preferred spacing between neighbouring
		// components and at the panel edges, so no explicit gaps are needed.
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup()
						.addComponent(lDensity)
						.addComponent(lRadius)
						.addComponent(lGravityScale)
						.addComponent(lMaxCount)
						.addComponent(lParticleSystemIteration)
						.addComponent(lStrictContact)
						.addComponent(lDestroyByAge)
						.addComponent(lRenderMode)
						.addComponent(lRenderScale))
				.addGroup(layout.createParallelGroup()
						.addComponent(densitySpinner)
						.addComponent(radiusSpinner)
						.addComponent(gravityScaleSpinner)
						.addComponent(maxCountSpinner)
						.addComponent(particleSystemIterationSpinner)
						.addComponent(strictContactCheckBox)
						.addComponent(destroyByAgeCheckBox)
						.addComponent(renderModeComboBox)
						.addComponent(particleRenderScaleSpinner)));

		// Passing PREFERRED_SIZE as both minimum and maximum pins each editor's height to its
		// preferred height, so rows do not stretch when the dialog is taller than needed.
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lDensity)
						.addComponent(densitySpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lRadius)
						.addComponent(radiusSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lGravityScale)
						.addComponent(gravityScaleSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lMaxCount)
						.addComponent(maxCountSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lParticleSystemIteration)
						.addComponent(particleSystemIterationSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lStrictContact)
						.addComponent(strictContactCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lDestroyByAge)
						.addComponent(destroyByAgeCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lRenderMode)
						.addComponent(renderModeComboBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lRenderScale)
						.addComponent(particleRenderScaleSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		
		// These are the liquid tab editors. Every minimum except powder's is 0.01f, a float
		// widened to double here, while powder starts at 0.1. Pressure and colour mixing strength
		// are capped at 1, damping at 10 and the rest at 5.
		dampingStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.dampingStrength, 0.01f, 10, 0.01));
		pressureStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.pressureStrength, 0.01f, 1, 0.01));
		viscousStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.viscousStrength, 0.01f, 5, 0.01));
		surfaceTensionNormalStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.surfaceTensionNormalStrength, 0.01f, 5, 0.01));
		surfaceTensionPressureStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.surfaceTensionPressureStrength, 0.01f, 5, 0.01));
		powderStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.powderStrength, 0.1, 5, 0.01));
		staticPressureStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.staticPressureStrength, 0.01f, 5, 0.01));
		staticPressureRelaxationSpinner = new JSpinner(new SpinnerNumberModel(def.staticPressureRelaxation, 0.01f, 5, 0.01));
		colorMixingStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.colorMixingStrength, 0.01f, 1, 0.01));
		
		// The labels are created in a slightly different order from their spinners. This has no
		// effect on layout, because only the row groups further down decide which label sits
		// beside which editor.
		JLabel lDampingStrength = new JLabel(Messages.lookup("dialog.particlesystem.dampingStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lPressureStrength = new JLabel(Messages.lookup("dialog.particlesystem.pressureStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lViscousStrength = new JLabel(Messages.lookup("dialog.particlesystem.viscousStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lSurfaceTensionPressureStrength = new JLabel(Messages.lookup("dialog.particlesystem.surfaceTensionPressureStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lSurfaceTensionNormalStrength = new JLabel(Messages.lookup("dialog.particlesystem.surfaceTensionNormalStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lPowderStrength = new JLabel(Messages.lookup("dialog.particlesystem.powderStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lStaticPressureStrength = new JLabel(Messages.lookup("dialog.particlesystem.staticPressureStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lStaticPressureRelaxation = new JLabel(Messages.lookup("dialog.particlesystem.staticPressureRelaxation"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lColorMixingStrength = new JLabel(Messages.lookup("dialog.particlesystem.colorMixingStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		
		lDampingStrength.setToolTipText(Messages.lookup("dialog.particlesystem.dampingStrength.tooltip"));
		lPressureStrength.setToolTipText(Messages.lookup("dialog.particlesystem.pressureStrength.tooltip"));
		lViscousStrength.setToolTipText(Messages.lookup("dialog.particlesystem.viscousStrength.tooltip"));
		lSurfaceTensionPressureStrength.setToolTipText(Messages.lookup("dialog.particlesystem.surfaceTensionPressureStrength.tooltip"));
		lSurfaceTensionNormalStrength.setToolTipText(Messages.lookup("dialog.particlesystem.surfaceTensionNormalStrength.tooltip"));
		lPowderStrength.setToolTipText(Messages.lookup("dialog.particlesystem.powderStrength.tooltip"));
		lStaticPressureStrength.setToolTipText(Messages.lookup("dialog.particlesystem.staticPressureStrength.tooltip"));
		lStaticPressureRelaxation.setToolTipText(Messages.lookup("dialog.particlesystem.staticPressureRelaxation.tooltip"));
		lColorMixingStrength.setToolTipText(Messages.lookup("dialog.particlesystem.colorMixingStrength.tooltip"));
		
		// The liquid tab uses the same two-column GroupLayout pattern as the Settings tab, with
		// nine rows.
		JPanel pParticleProperties = new JPanel();
		pParticleProperties.setBorder(emptyBorder);
		GroupLayout pParticlePropertiesLayout = new GroupLayout(pParticleProperties);
		pParticleProperties.setLayout(pParticlePropertiesLayout);

		pParticlePropertiesLayout.setAutoCreateContainerGaps(true);
		pParticlePropertiesLayout.setAutoCreateGaps(true);
		
		// The order inside each parallel column does not affect placement. Vertical position comes
		// only from the sequence of row groups in the vertical group.
		pParticlePropertiesLayout.setHorizontalGroup(pParticlePropertiesLayout.createSequentialGroup()
				.addGroup(pParticlePropertiesLayout.createParallelGroup()
						.addComponent(lDampingStrength)
						.addComponent(lPressureStrength)
						.addComponent(lViscousStrength)
						.addComponent(lSurfaceTensionPressureStrength)
						.addComponent(lSurfaceTensionNormalStrength)
						.addComponent(lPowderStrength)
						.addComponent(lStaticPressureStrength)
						.addComponent(lStaticPressureRelaxation)
						.addComponent(lColorMixingStrength))
				.addGroup(pParticlePropertiesLayout.createParallelGroup()
						.addComponent(dampingStrengthSpinner)
						.addComponent(pressureStrengthSpinner)
						.addComponent(viscousStrengthSpinner)
						.addComponent(surfaceTensionNormalStrengthSpinner)
						.addComponent(surfaceTensionPressureStrengthSpinner)
						.addComponent(powderStrengthSpinner)
						.addComponent(staticPressureStrengthSpinner)
						.addComponent(staticPressureRelaxationSpinner)
						.addComponent(colorMixingStrengthSpinner)));

		// There is one row per setting, in on-screen order. To move a setting up or down, move its
		// row group here.
		pParticlePropertiesLayout.setVerticalGroup(pParticlePropertiesLayout.createSequentialGroup()
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lDampingStrength)
						.addComponent(dampingStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lPressureStrength)
						.addComponent(pressureStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lViscousStrength)
						.addComponent(viscousStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lSurfaceTensionPressureStrength)
						.addComponent(surfaceTensionPressureStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lSurfaceTensionNormalStrength)
						.addComponent(surfaceTensionNormalStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lPowderStrength)
						.addComponent(powderStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lStaticPressureStrength)
						.addComponent(staticPressureStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lStaticPressureRelaxation)
						.addComponent(staticPressureRelaxationSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pParticlePropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lColorMixingStrength)
						.addComponent(colorMixingStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		
		// These are the solid tab editors. Ejection and repulsive strength start at 0.1, elastic
		// and spring strength start at 0.01f, and all four are capped at 5.
		ejectionStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.ejectionStrength, 0.1, 5, 0.01));
		repulsiveStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.repulsiveStrength, 0.1, 5, 0.01));
		elasticStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.elasticStrength, 0.01f, 5, 0.01));
		springStrengthSpinner = new JSpinner(new SpinnerNumberModel(def.springStrength, 0.01f, 5, 0.01));
		
		JLabel lEjectionStrength = new JLabel(Messages.lookup("dialog.particlesystem.ejectionStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lRepulsiveStrength = new JLabel(Messages.lookup("dialog.particlesystem.repulsiveStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lElasticStrength = new JLabel(Messages.lookup("dialog.particlesystem.elasticStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		JLabel lSpringStrength = new JLabel(Messages.lookup("dialog.particlesystem.springStrength"), Icons.aboutIcon, SwingConstants.LEFT);
		
		lEjectionStrength.setToolTipText(Messages.lookup("dialog.particlesystem.ejectionStrength.tooltip"));
		lRepulsiveStrength.setToolTipText(Messages.lookup("dialog.particlesystem.repulsiveStrength.tooltip"));
		lElasticStrength.setToolTipText(Messages.lookup("dialog.particlesystem.elasticStrength.tooltip"));
		lSpringStrength.setToolTipText(Messages.lookup("dialog.particlesystem.springStrength.tooltip"));
		
		// The third tab panel is built the same way as the others, with four label/editor rows.
		JPanel pSolidProperties = new JPanel();
		pSolidProperties.setBorder(emptyBorder);
		GroupLayout pSolidPropertiesLayout = new GroupLayout(pSolidProperties);
		pSolidProperties.setLayout(pSolidPropertiesLayout);

		pSolidPropertiesLayout.setAutoCreateContainerGaps(true);
		pSolidPropertiesLayout.setAutoCreateGaps(true);
		
		pSolidPropertiesLayout.setHorizontalGroup(pSolidPropertiesLayout.createSequentialGroup()
				.addGroup(pSolidPropertiesLayout.createParallelGroup()
						.addComponent(lEjectionStrength)
						.addComponent(lRepulsiveStrength)
						.addComponent(lElasticStrength)
						.addComponent(lSpringStrength))
				.addGroup(pSolidPropertiesLayout.createParallelGroup()
						.addComponent(ejectionStrengthSpinner)
						.addComponent(repulsiveStrengthSpinner)
						.addComponent(elasticStrengthSpinner)
						.addComponent(springStrengthSpinner)));

		pSolidPropertiesLayout.setVerticalGroup(pSolidPropertiesLayout.createSequentialGroup()
				.addGroup(pSolidPropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lEjectionStrength)
						.addComponent(ejectionStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pSolidPropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lRepulsiveStrength)
						.addComponent(repulsiveStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pSolidPropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lElasticStrength)
						.addComponent(elasticStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(pSolidPropertiesLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(lSpringStrength)
						.addComponent(springStrengthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
		
		// The action commands are the exact strings that actionPerformed compares against, so both
		// places must change together. The dialog itself listens to both buttons.
		JButton bCancel = new JButton(Messages.lookup("button.cancel"));
		JButton bSave = new JButton(Messages.lookup("button.apply"));
		
		bCancel.setActionCommand("cancel");
		bSave.setActionCommand("apply");
		bCancel.addActionListener(this);
		bSave.addActionListener(this);

		// The buttons sit left-aligned in a strip at the bottom of the dialog, below the tabs.
		JPanel pButtons = new TintedPanel();
		pButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		pButtons.add(bCancel);
		pButtons.add(bSave);

		// Tabs appear in insertion order: settings, liquid strengths, then solid strengths. The
		// 7-pixel top border separates the tab headers from the top edge of the content pane.
		JTabbedPane tabbedPane = new JTabbedPane();
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
		tabbedPane.addTab(Messages.lookup("dialog.particlesystem.tab.settings"), pSettings);
		tabbedPane.addTab(Messages.lookup("dialog.particlesystem.tab.liquidStrength"), pParticleProperties);
		tabbedPane.addTab(Messages.lookup("dialog.particlesystem.tab.solidStrength"), pSolidProperties);
		
		// BorderLayout gives the tabs all spare space in CENTER, while the button strip keeps its
		// preferred height at PAGE_END.
		Container contentPane = this.getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		contentPane.add(pButtons, BorderLayout.PAGE_END);

		// pack must run after all content is added, because it sizes the dialog to the preferred
		// size of what is present at that moment.
		this.pack();
	}

	/**
	 * Called when the user clicks the cancel or apply button.
	 * @param e the event
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// Both branches only hide the dialog. Hiding releases the blocked setVisible(true) call in
		// showEditDialog, which then does the disposing. Any other action command leaves both the
		// flag and the visibility unchanged.
		if ("cancel".equals(e.getActionCommand())) {
			this.cancelled = true;
			this.setVisible(false);
		} else if ("apply".equals(e.getActionCommand())) {
			// Clearing the flag here is the only way showEditDialog will go on to copy values
			// back.
			this.cancelled = false;
			this.setVisible(false);
		}
	}
	
	/**
	 * Opens the editor for ps and, on apply, replaces its definition with the edited one. With a
	 * null ps a default definition is shown, but it is never stored anywhere, because the
	 * write-back requires ps. The call blocks until the dialog is closed.
	 */
	public static final void showEditDialog(Window owner, ParticleSystem ps) {
		ParticleSystemDef def = null;
		if (ps != null) {
			// The dialog only reads def, and the assignments below run only after apply, so a
			// cancel leaves both this clone and the system's definition as they were.
			def = ps.getParticleSystemDef().clone();
		} else {
			def = new ParticleSystemDef();
		}

		// The constructor reads def once, to seed the editors. Later edits live only in the
		// editors until the block below copies them out.
		EditParticleSystemDialog builder = new EditParticleSystemDialog(owner, def);
		builder.setLocationRelativeTo(owner);
		// This returns only after actionPerformed or the window's close button hides the dialog. A
		// JDialog hides on close by default, which leaves cancelled at true.
		builder.setVisible(true);
		// Each value is cast to Number and narrowed to the field's type. For example, a user
		// raises density to 1.5 and presses apply: the spinner holds 1.5, floatValue gives 1.5f,
		// and that value lands in def.density before def is handed to the system.
		if (!builder.cancelled && ps != null) {
			def.density = ((Number)builder.densitySpinner.getValue()).floatValue();
			def.radius = ((Number)builder.radiusSpinner.getValue()).floatValue();
			def.gravityScale = ((Number)builder.gravityScaleSpinner.getValue()).floatValue();
			// Counts are read with intValue. The spinner bounds already keep them within 0..20000
			// and 0..20, so no clamping is needed here.
			def.maxCount = ((Number)builder.maxCountSpinner.getValue()).intValue();
			def.particeSystemIteration = ((Number)builder.particleSystemIterationSpinner.getValue()).intValue();
			def.strictContactCheck = builder.strictContactCheckBox.isSelected();
			def.destroyByAge = builder.destroyByAgeCheckBox.isSelected();
			def.strictContactCheck = builder.strictContactCheckBox.isSelected();
			// The combo index maps straight to renderMode, following the item order given in the
			// constructor.
			def.renderMode = builder.renderModeComboBox.getSelectedIndex();
			def.particleRenderScale = ((Number)builder.particleRenderScaleSpinner.getValue()).floatValue();
			def.dampingStrength = ((Number)builder.dampingStrengthSpinner.getValue()).floatValue();
			def.pressureStrength = ((Number)builder.pressureStrengthSpinner.getValue()).floatValue();
			def.viscousStrength = ((Number)builder.viscousStrengthSpinner.getValue()).floatValue();
			def.surfaceTensionNormalStrength = ((Number)builder.surfaceTensionNormalStrengthSpinner.getValue()).floatValue();
			def.surfaceTensionPressureStrength = ((Number)builder.surfaceTensionPressureStrengthSpinner.getValue()).floatValue();
			def.powderStrength = ((Number)builder.powderStrengthSpinner.getValue()).floatValue();
			def.staticPressureStrength = ((Number)builder.staticPressureStrengthSpinner.getValue()).floatValue();
			def.staticPressureRelaxation = ((Number)builder.staticPressureRelaxationSpinner.getValue()).floatValue();
			def.colorMixingStrength = ((Number)builder.colorMixingStrengthSpinner.getValue()).floatValue();
			def.ejectionStrength = ((Number)builder.ejectionStrengthSpinner.getValue()).floatValue();
			def.repulsiveStrength = ((Number)builder.repulsiveStrengthSpinner.getValue()).floatValue();
			def.elasticStrength = ((Number)builder.elasticStrengthSpinner.getValue()).floatValue();
			def.springStrength = ((Number)builder.springStrengthSpinner.getValue()).floatValue();
			// The definition is handed to the system only after every field has been assigned, so
			// the system receives it complete.
			ps.setParticleSystemDef(def);
		}
		// dispose runs on every path, releasing the dialog's window resources whether or not
		// anything was applied.
		builder.dispose();
	}

	/**
	 * Opens the dialog with no owner and no particle system, showing default values. Nothing is
	 * applied when it closes, because showEditDialog writes back only to a non-null system.
	 */
	public static void main(String[] args) {
		showEditDialog(null, null);
	}
}
