/*
 * Builds a Swing panel that edits a physics world's name, its step settings, two colors and a
 * brush, and writes the edits back through separate calls. The constructor loads the world's user
 * data and detectors, plus the Settings of the simulation's world, into text fields and combo
 * boxes. applyToWorld writes the name and the broadphase and narrowphase choices to a world, while
 * saveSettings writes frequency, translation, rotation and CCD mode to the simulation's Settings.
 * Colors live in two swatches and are copied into cached fields by refreshColors, which both color
 * getters call first. The brush button opens a dialog on a temporary body and keeps the brush that
 * body ends with.
 */
package org.dornenor.simphy.panels;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;

import org.dyn4j.collision.broadphase.BroadphaseDetector;
import org.dyn4j.collision.broadphase.DynamicAABBTree;
import org.dyn4j.collision.broadphase.Sap;
import org.dyn4j.collision.continuous.ConservativeAdvancement;
import org.dyn4j.collision.continuous.TimeOfImpactDetector;
import org.dyn4j.collision.manifold.ClippingManifoldSolver;
import org.dyn4j.collision.manifold.ManifoldSolver;
import org.dyn4j.collision.narrowphase.Gjk;
import org.dyn4j.collision.narrowphase.NarrowphaseDetector;
import org.dyn4j.collision.narrowphase.Sat;
import org.dyn4j.dynamics.ContinuousDetectionMode;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Rectangle;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.listeners.FieldFocusCommitter;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.NamedValue;
import org.dornenor.simphy.dialogs.BrushDialog;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

/**
 * Implements ActionListener only for the brush button; the InputValidatable methods expose the
 * same three numeric checks, once as a boolean and once as an error dialog.
 */
public class WorldPanel extends JPanel
		implements ActionListener, InputValidatable {

	private static final long serialVersionUID = 8324974622465094443L;

	/**
	 * Pairs a localized label with each ContinuousDetectionMode constant; ccdItemFor finds an
	 * entry by identity with the constant, and saveSettings casts the selected value back to the
	 * enum.
	 */
	private static final NamedValue[] ccdModes = {
			new NamedValue(Messages.lookup("ccd.mode.all"), ContinuousDetectionMode.ALL),
			new NamedValue(Messages.lookup("ccd.mode.bulletsOnly"), ContinuousDetectionMode.BULLETS_ONLY),
			new NamedValue(Messages.lookup("ccd.mode.none"), ContinuousDetectionMode.NONE)
	};

	/**
	 * Entries hold Class objects rather than instances: broadphaseItemFor matches a world's
	 * detector by its exact runtime class, and applyToWorld creates a fresh instance of the chosen
	 * class.
	 */
	private static final NamedValue[] broadphaseItems = {
			new NamedValue(Messages.lookup("panel.world.broad.algorithm.sap"), Sap.class),
			new NamedValue(Messages.lookup("panel.world.broad.algorithm.dynamicAABBTree"), DynamicAABBTree.class)
	};

	private static final NamedValue[] narrowphaseItems = {
			new NamedValue(Messages.lookup("panel.world.narrow.algorithm.sat"), Sat.class),
			new NamedValue(Messages.lookup("panel.world.narrow.algorithm.gjk"), Gjk.class)
	};

	/**
	 * A single entry, so this box can only show the world's current solver; in the shown code it
	 * is read only by the constructor.
	 */
	private static final NamedValue[] manifoldItems = {
			new NamedValue(Messages.lookup("panel.world.manifold.algorithm.clip"), ClippingManifoldSolver.class)
	};

	/**
	 * A single entry; like the manifold box, it only reflects the world's current detector.
	 */
	private static final NamedValue[] toiItems = {
			new NamedValue(Messages.lookup("panel.world.toi.algorithm.conservativeAdvancement"), ConservativeAdvancement.class)
	};

	/**
	 * Shows the world's user data, which the constructor casts to String; applyToWorld stores the
	 * edited text back as user data.
	 */
	private JTextField nameField;

	private JComboBox<NamedValue> broadphaseBox;
	private JComboBox<NamedValue> narrowphaseBox;
	private JComboBox<NamedValue> manifoldBox;
	private JComboBox<NamedValue> toiBox;

	/**
	 * Maximum translation in length units, passed to Settings unchanged.
	 */
	private JFormattedTextField translationField;
	/**
	 * Maximum rotation in degrees, while Settings keeps radians; the constructor and saveSettings
	 * convert in each direction.
	 */
	private JFormattedTextField rotationField;
	/**
	 * Steps per second, the inverse of what Settings stores.
	 */
	private JFormattedTextField frequencyField;
	private JComboBox<NamedValue> ccdBox;

	private JLabel foreColorLabel;
	private ColorSwatch foreColorButton;
	private JLabel backColorLabel;
	private ColorSwatch backColorButton;

	private JLabel brushLabel;
	private JButton brushButton;

	private Border border;

	/**
	 * Cached colors seeded from the context's overlay and fill colors and overwritten only by
	 * refreshColors; actionPerformed reads backColor without refreshing, so it sees the swatch
	 * value as of the last refresh.
	 */
	private Color foreColor;
	private Color backColor;

	/**
	 * Supplies the starting colors and brush; its world's Settings are what the behavior fields
	 * read and saveSettings writes, which need not be the world passed to the constructor or to
	 * applyToWorld.
	 */
	private WorldSimulation context;
	/**
	 * Starts as the context's brush and is replaced by whatever brush the dialog leaves on its
	 * temporary body.
	 */
	private Brush brush;

	/**
	 * Reads the name and the four detector selections from the world argument and the step
	 * settings from context.getWorld(), then stacks the general and behavior sections in one
	 * column.
	 */
	public WorldPanel(World world, WorldSimulation context) {
		Dimension size = new Dimension(16, 16);

		// These locals shadow the fields of the same name and only seed the two swatches below.
		Color foreColor = context.getOverlayColor();
		Color backColor = context.getFillColor();

		JLabel nameLabel = new JLabel(Messages.lookup("panel.world.name"), Icons.aboutIcon, JLabel.LEFT);
		this.nameField = new JTextField();
		nameField.addFocusListener(new FieldFocusCommitter(nameField));
		// A user data object that is not a String makes this cast throw ClassCastException.
		nameField.setText((String) world.getUserData());
		nameLabel.setToolTipText(Messages.lookup("panel.world.name.tooltip"));

		this.context = context;
		this.foreColor = context.getOverlayColor();
		this.backColor = context.getFillColor();
		this.brush = context.getBrush();

		JLabel broadphaseLabel = new JLabel(Messages.lookup("panel.world.broad.algorithm"), Icons.aboutIcon, JLabel.LEFT);
		broadphaseLabel.setToolTipText(Messages.lookup("panel.world.broad.algorithm.tooltip"));

		JLabel narrowphaseLabel = new JLabel(Messages.lookup("panel.world.narrow.algorithm"), Icons.aboutIcon, JLabel.LEFT);
		narrowphaseLabel.setToolTipText(Messages.lookup("panel.world.narrow.algorithm.tooltip"));

		JLabel manifoldLabel = new JLabel(Messages.lookup("panel.world.manifold.algorithm"), Icons.aboutIcon, JLabel.LEFT);
		manifoldLabel.setToolTipText(Messages.lookup("panel.world.manifold.algorithm.tooltip"));

		JLabel toiLabel = new JLabel(Messages.lookup("panel.world.toi.algorithm"), Icons.aboutIcon, JLabel.LEFT);
		toiLabel.setToolTipText(Messages.lookup("panel.world.toi.algorithm.tooltip"));

		broadphaseBox = new JComboBox<NamedValue>(broadphaseItems);
		// A detector whose exact class is not listed, such as a subclass of Sap, makes the helper
		// return null instead of an entry.
		broadphaseBox.setSelectedItem(broadphaseItemFor(world.getBroadphaseDetector()));
		narrowphaseBox = new JComboBox<NamedValue>(narrowphaseItems);
		narrowphaseBox.setSelectedItem(narrowphaseItemFor(world.getNarrowphaseDetector()));
		manifoldBox = new JComboBox<NamedValue>(manifoldItems);
		manifoldBox.setSelectedItem(manifoldItemFor(world.getManifoldSolver()));
		toiBox = new JComboBox<NamedValue>(toiItems);
		toiBox.setSelectedItem(toiItemFor(world.getTimeOfImpactDetector()));

		// Taken from the context's world, not the world parameter, so the two may differ.
		Settings settings = this.context.getWorld().getSettings();

		// the field shows the inverse of the stored step frequency
		JLabel frequencyLabel = new JLabel(Messages.lookup("panel.settings.frequency"), Icons.aboutIcon, JLabel.LEFT);
		frequencyLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.frequency.tooltip"), Messages.lookup("unit.time.singular")));
		frequencyField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.frequency.format")));
		frequencyField.addFocusListener(new FieldFocusCommitter(frequencyField));
		frequencyField.setColumns(5);
		// A stored step frequency of 1/60 displays here as 60, and saveSettings turns 60 back into
		// 1/60.
		frequencyField.setValue(1.0 / settings.getStepFrequency());

		JLabel maxTranslationLabel = new JLabel(Messages.lookup("panel.settings.maximumTranslation"), Icons.aboutIcon, JLabel.LEFT);
		maxTranslationLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumTranslation.tooltip"), Messages.lookup("unit.length")));
		translationField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumTranslation.format")));
		translationField.addFocusListener(new FieldFocusCommitter(translationField));
		translationField.setColumns(5);
		translationField.setValue(settings.getMaximumTranslation());

		JLabel maxRotationLabel = new JLabel(Messages.lookup("panel.settings.maximumRotation"), Icons.aboutIcon, JLabel.LEFT);
		maxRotationLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumRotation.tooltip"), Messages.lookup("unit.rotation")));
		rotationField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumRotation.format")));
		rotationField.addFocusListener(new FieldFocusCommitter(rotationField));
		rotationField.setColumns(5);
		// A stored limit of π/2 radians displays as 90, and saveSettings converts it back with
		// toRadians.
		rotationField.setValue(Math.toDegrees(settings.getMaximumRotation()));

		JLabel ccdLabel = new JLabel(Messages.lookup("panel.settings.ccd"), Icons.aboutIcon, JLabel.LEFT);
		ccdLabel.setToolTipText(Messages.lookup("panel.settings.ccd.tooltip"));
		ccdBox = new JComboBox<NamedValue>(ccdModes);
		ccdBox.setSelectedItem(ccdItemFor(settings.getContinuousDetectionMode()));

		foreColorLabel = new JLabel(Messages.lookup("panel.world.forecolor"), Icons.aboutIcon, JLabel.LEFT);
		foreColorLabel.setToolTipText(Messages.lookup("panel.world.forecolor.tooltip"));
		// The swatch holds an AWT color; refreshColors converts it back to the application's Color
		// type.
		foreColorButton = new ColorSwatch(foreColor.toAWTColor());
		foreColorButton.setToolTipText(Messages.lookup("panel.preferences.color.tooltip"));

		backColorLabel = new JLabel(Messages.lookup("panel.world.backcolor"), Icons.aboutIcon, JLabel.LEFT);
		backColorLabel.setToolTipText(Messages.lookup("panel.world.backcolor.tooltip"));
		backColorButton = new ColorSwatch(backColor.toAWTColor());
		backColorButton.setToolTipText(Messages.lookup("panel.preferences.color.tooltip"));

		brushLabel = new JLabel(Messages.lookup("panel.body.brush"), Icons.aboutIcon, JLabel.LEFT);
		brushLabel.setToolTipText(Messages.lookup("panel.world.brush.tooltip"));
		brushButton = new JButton(Messages.lookup("button.select"));
		// This command string is what actionPerformed tests, ignoring case, to recognize the brush
		// button.
		brushButton.setActionCommand("brush");
		brushButton.addActionListener(this);

		JPanel algorithmsPanel = new JPanel();
		// Each section gets a fresh etched border wrapped in a centered titled border; the same
		// two locals are reassigned for the next two sections.
		Border border = BorderFactory.createEtchedBorder();
		TitledBorder sectionBorder = BorderFactory.createTitledBorder(border, Messages.lookup("panel.world.section.algorithms"));
		sectionBorder.setTitlePosition(TitledBorder.CENTER);
		algorithmsPanel.setBorder(sectionBorder);
		GroupLayout algorithmsLayout = new GroupLayout(algorithmsPanel);
		algorithmsPanel.setLayout(algorithmsLayout);
		algorithmsLayout.setAutoCreateContainerGaps(true);
		algorithmsLayout.setAutoCreateGaps(true);

		// Two columns: all labels in the first, their editors in the second, so each editor lines
		// up with the widest label.
		algorithmsLayout.setHorizontalGroup(
				algorithmsLayout.createSequentialGroup()
				.addGroup(
						algorithmsLayout.createParallelGroup()
						.addComponent(broadphaseLabel)
						.addComponent(narrowphaseLabel)
						.addComponent(manifoldLabel)
						.addComponent(toiLabel))
				.addGroup(
						algorithmsLayout.createParallelGroup()
						.addComponent(broadphaseBox)
						.addComponent(narrowphaseBox)
						.addComponent(manifoldBox)
						.addComponent(toiBox))
		);

		// Setting minimum and maximum to PREFERRED_SIZE keeps each combo box at its preferred
		// height, so rows do not stretch when the panel grows.
		algorithmsLayout.setVerticalGroup(
				algorithmsLayout.createSequentialGroup()
				.addGroup(
						algorithmsLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(broadphaseLabel)
						.addComponent(broadphaseBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						algorithmsLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(narrowphaseLabel)
						.addComponent(narrowphaseBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						algorithmsLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(manifoldLabel)
						.addComponent(manifoldBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						algorithmsLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(toiLabel)
						.addComponent(toiBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		JPanel generalPanel = new JPanel();
		border = BorderFactory.createEtchedBorder();
		sectionBorder = BorderFactory.createTitledBorder(border, Messages.lookup("panel.section.general"));
		sectionBorder.setTitlePosition(TitledBorder.CENTER);
		generalPanel.setBorder(sectionBorder);
		GroupLayout generalLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalLayout);
		generalLayout.setAutoCreateContainerGaps(true);
		generalLayout.setAutoCreateGaps(true);

		generalLayout.setHorizontalGroup(
				generalLayout.createSequentialGroup()
				.addGroup(
						generalLayout.createParallelGroup()
						.addComponent(nameLabel)
						.addComponent(foreColorLabel)
						.addComponent(backColorLabel)
						.addComponent(brushLabel))
				.addGroup(
						generalLayout.createParallelGroup()
						.addComponent(nameField)
						.addComponent(foreColorButton)
						.addComponent(backColorButton)
						.addComponent(brushButton))
		);

		// Same row structure as the algorithms section; the color row is the only one here using
		// the default alignment rather than CENTER.
		generalLayout.setVerticalGroup(
				generalLayout.createSequentialGroup()
				.addGroup(
						generalLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(nameLabel)
						.addComponent(nameField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						generalLayout.createParallelGroup()
						.addComponent(foreColorLabel)
						.addComponent(foreColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						generalLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(backColorLabel)
						.addComponent(backColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						generalLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(brushLabel)
						.addComponent(brushButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		JPanel behaviorPanel = new JPanel();
		border = BorderFactory.createEtchedBorder();
		sectionBorder = BorderFactory.createTitledBorder(border, Messages.lookup("panel.section.general"));
		sectionBorder.setTitlePosition(TitledBorder.CENTER);
		behaviorPanel.setBorder(sectionBorder);
		GroupLayout behaviorLayout = new GroupLayout(behaviorPanel);
		behaviorPanel.setLayout(behaviorLayout);
		behaviorLayout.setAutoCreateContainerGaps(true);
		behaviorLayout.setAutoCreateGaps(true);

		behaviorLayout.setHorizontalGroup(
				behaviorLayout.createSequentialGroup()
				.addGroup(
						behaviorLayout.createParallelGroup()
						.addComponent(frequencyLabel)
						.addComponent(maxTranslationLabel)
						.addComponent(maxRotationLabel)
						.addComponent(ccdLabel))
				.addGroup(
						behaviorLayout.createParallelGroup()
						.addComponent(frequencyField)
						.addComponent(translationField)
						.addComponent(rotationField)
						.addComponent(ccdBox))
		);

		// Each row pairs a label with its field, centered vertically, with the fields held at
		// preferred height.
		behaviorLayout.setVerticalGroup(
				behaviorLayout.createSequentialGroup()
				.addGroup(
						behaviorLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(frequencyLabel)
						.addComponent(frequencyField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						behaviorLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(maxTranslationLabel)
						.addComponent(translationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						behaviorLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(maxRotationLabel)
						.addComponent(rotationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(
						behaviorLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(ccdLabel)
						.addComponent(ccdBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		// the algorithms panel is built but not shown
		GroupLayout layout = new GroupLayout(this);
		// Only two sections join this layout; they share the full width in a parallel group and
		// stack in a sequential one.
		this.setLayout(layout);
		layout.setAutoCreateGaps(true);

		layout.setHorizontalGroup(
				layout.createParallelGroup()
				.addComponent(generalPanel)
				.addComponent(behaviorPanel)
		);

		layout.setVerticalGroup(
				layout.createSequentialGroup()
				.addComponent(generalPanel)
				.addComponent(behaviorPanel)
		);

	}

	/**
	 * Writes the name and new broadphase and narrowphase detectors to the given world; a class
	 * matched by neither branch leaves that detector unchanged, and the manifold, time-of-impact
	 * and behavior controls are not applied here. Each box must hold a selection, because getValue
	 * is called on the selected item directly.
	 */
	public void applyToWorld(World world) {
		world.setUserData(nameField.getText());
		Class<?> broadphase = (Class<?>) ((NamedValue) broadphaseBox.getSelectedItem()).getValue();

		if (broadphase == Sap.class) {
			// A new instance replaces the old detector even when the choice did not change, since
			// the branch compares classes only.
			world.setBroadphaseDetector(new Sap());
		} else if (broadphase == DynamicAABBTree.class) {
			world.setBroadphaseDetector(new DynamicAABBTree());
		}

		Class<?> narrowphase = (Class<?>) ((NamedValue) narrowphaseBox.getSelectedItem()).getValue();

		if (narrowphase == Sat.class) {
			world.setNarrowphaseDetector(new Sat());
		} else if (narrowphase == Gjk.class) {
			world.setNarrowphaseDetector(new Gjk());
		}
	}

	/**
	 * Scans for the entry whose stored Class is identical to the detector's runtime class and
	 * returns null on no match; the detector itself must be non-null because getClass is called on
	 * it.
	 */
	private static final NamedValue broadphaseItemFor(BroadphaseDetector<?, ?> broadphase) {
		for (NamedValue broadphaseItem : broadphaseItems) {
			if (broadphaseItem.getValue() == broadphase.getClass()) {
				return broadphaseItem;
			}
		}

		return null;
	}

	/**
	 * Same exact-class scan as broadphaseItemFor, over the narrowphase entries.
	 */
	private static final NamedValue narrowphaseItemFor(NarrowphaseDetector narrowphase) {
		for (NamedValue narrowphaseItem : narrowphaseItems) {
			if (narrowphaseItem.getValue() == narrowphase.getClass()) {
				return narrowphaseItem;
			}
		}

		return null;
	}

	/**
	 * Exact-class scan over the one manifold entry, so any other solver class gives null.
	 */
	private static final NamedValue manifoldItemFor(ManifoldSolver manifold) {
		for (NamedValue manifoldItem : manifoldItems) {
			if (manifoldItem.getValue() == manifold.getClass()) {
				return manifoldItem;
			}
		}

		return null;
	}

	/**
	 * Exact-class scan over the one time-of-impact entry, so any other detector class gives null.
	 */
	private static final NamedValue toiItemFor(TimeOfImpactDetector toi) {
		for (NamedValue toiItem : toiItems) {
			if (toiItem.getValue() == toi.getClass()) {
				return toiItem;
			}
		}

		return null;
	}

	/**
	 * Enum constants are singletons, so identity comparison finds the entry; a null or unlisted
	 * mode yields null.
	 */
	private NamedValue ccdItemFor(ContinuousDetectionMode ccdMode) {
		for (NamedValue ccdModeItem : ccdModes) {
			if (ccdModeItem.getValue() == ccdMode) {
				return ccdModeItem;
			}
		}

		return null;
	}

	/**
	 * Copies the swatches' current colors into the cached fields; until it runs, those fields keep
	 * the context's colors or the values from the previous call.
	 */
	public void refreshColors() {
		backColor = Color.fromAWTColor(backColorButton.getColor());
		foreColor = Color.fromAWTColor(foreColorButton.getColor());
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Handles only the brush command; any other action command is ignored.
		if (event.getActionCommand().equalsIgnoreCase("brush")) {
			SimphyBody body = new SimphyBody();
			// A rectangle sized to the canvas surface, converted from surface units by the render
			// scale factor, gives the brush dialog a body covering the visible area to edit.
			body.addFixture(new Rectangle(SimphyFrame.instance.glCanvas.getSurfaceWidth() / RenderUtilities.scaleFactor,
				SimphyFrame.instance.glCanvas.getSurfaceHeight() / RenderUtilities.scaleFactor));
			body.setOutlineColor(context.getOverlayColor().copy());
			// Uses the cached backColor, so a swatch change that no getter has refreshed yet does
			// not reach this body.
			body.setFillColor(backColor.copy());
			// Starts from the context's brush, not this panel's brush field, so a brush chosen in
			// an earlier dialog is not carried into the next one.
			body.setBrush(context.getBrush());
			BrushDialog.editBrush(ComponentUtilities.findParentWindow(this), body);

			// Whatever brush the body holds once editBrush returns becomes this panel's brush.
			brush = body.getBrush();
		}
	}

	/**
	 * Refreshes from the swatch first, so the returned color matches what the swatch currently
	 * shows.
	 */
	public Color getForeColor() {
		refreshColors();
		return this.foreColor;
	}

	/**
	 * Same refresh as getForeColor; both fields are updated whichever getter is called.
	 */
	public Color getBackColor() {
		refreshColors();
		return this.backColor;
	}

	public Brush getBrush() {
		return this.brush;
	}

	/**
	 * Writes the four behavior controls into the context world's Settings, converting steps per
	 * second back to seconds per step and degrees back to radians. It checks nothing itself;
	 * isValidInput rejects a frequency below 30, which also keeps this division away from zero.
	 */
	public void saveSettings() {
		Settings settings = context.getWorld().getSettings();
		settings.setStepFrequency(1.0 / ComponentUtilities.getDoubleValue(frequencyField));
		settings.setMaximumTranslation(ComponentUtilities.getDoubleValue(translationField));
		settings.setMaximumRotation(Math.toRadians(ComponentUtilities.getDoubleValue(rotationField)));
		settings.setContinuousDetectionMode((ContinuousDetectionMode) ((NamedValue) ccdBox.getSelectedItem()).getValue());
	}

	@Override
	public boolean isValidInput() {
		if (ComponentUtilities.getDoubleValue(frequencyField) < 30.0) {
			return false;
		}

		if (ComponentUtilities.getDoubleValue(translationField) < 0.0) {
			return false;
		}

		if (ComponentUtilities.getDoubleValue(rotationField) < 0.0) {
			return false;
		}

		return true;
	}

	@Override
	public void showInvalidInputMessage(Window context) {
		// Repeats the checks of isValidInput in the same order, so only the first failing field
		// gets a message and nothing is shown when all pass; the thresholds here must stay equal
		// to those there.
		if (ComponentUtilities.getDoubleValue(frequencyField) < 30.0) {
			JOptionPane.showMessageDialog(
				context,
				Messages.lookup("panel.settings.invalidFrequency"),
				Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);
		} else if (ComponentUtilities.getDoubleValue(translationField) < 0.0) {
			JOptionPane.showMessageDialog(
				context,
				Messages.lookup("panel.settings.invalidMaximumTranslation"),
				Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);
		} else if (ComponentUtilities.getDoubleValue(rotationField) < 0.0) {
			JOptionPane.showMessageDialog(
				context,
				Messages.lookup("panel.settings.invalidMaximumRotation"),
				Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);
		}

	}

}
