/*
 * A two-tab editor, Settings and Display, that reads and writes global static geometry settings in
 * Shape2D and ShapesManager directly and holds no model object of its own. The constructor builds
 * the controls and lays each tab out with GroupLayout as a label column beside a control column.
 * It registers this panel as the action or change listener of every control, then calls
 * syncSettings. syncSettings runs again each time the pane is shown and pulls current static
 * values into the controls, except for accuracy and snap distance, which flow the other way, from
 * the slider and spinner into Shape2D. After that, actionPerformed and stateChanged write each
 * user edit straight back to the statics, choosing the setting by matching the event source
 * against these fields.
 */
package org.dornenor.simphy.panels;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.geom.optics.OpticalSettings;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;

public class GeometryOptionsPanel extends JTabbedPane
		implements ActionListener, ChangeListener {
	/**
	 * Controls are kept as fields so the listeners can identify an event source by identity and
	 * read its new value; the labels stay local to the constructor.
	 */
	private SliderWithField accuracyControl;
	private JSpinner snapDistanceSpinner;
	private JCheckBox snapCheckBox;
	private ColorSwatch strokeColorControl;
	private ColorSwatch fillColorControl;
	private ColorSwatch selectionColorControl;
	private JSpinner strokeWidthSpinner;
	private JCheckBox fractionsCheckBox;
	private JCheckBox defaultEquationCheckBox;
	private JCheckBox tooltipCheckBox;
	/**
	 * Raw combo fields hold String options, but only the selected index is stored in
	 * ShapesManager.
	 */
	private JComboBox pointStyleCombo;
	private JComboBox lineStyleCombo;
	private JComboBox conicStyleCombo;
	private JComboBox xAxisStyleCombo;
	private JComboBox yAxisStyleCombo;

	public GeometryOptionsPanel() {
		JLabel accuracyLabel = new JLabel(Messages.lookup("pnl.geom.geom.accuracy"), Icons.aboutIcon,
				JLabel.LEFT);
		accuracyLabel
				.setToolTipText(Messages.lookup("pnl.geom.geom.accuracy.tooltip"));
		// The slider starts at the current Shape2D.ACCURACY and from then on leads, since
		// syncSettings copies its value into Shape2D rather than the reverse.
		accuracyControl = new SliderWithField(0.1E-6, 0.001, Shape2D.ACCURACY, 100);
		// A DecimalFormat exponent pattern, so values appear in scientific notation.
		accuracyControl.setNumberFormat(new DecimalFormat("0.#E0#"));
		accuracyControl.setLogScale(true);
		accuracyControl.setUnbounded(false, true);
		accuracyControl.addChangeListener(this);
		accuracyControl.setFieldVisible(false);
		accuracyControl.setLabelVisible(true);

		JLabel snapDistanceLabel = new JLabel(Messages.lookup("pnl.geom.geom.snapdistance"), Icons.aboutIcon,
				JLabel.LEFT);
		snapDistanceLabel
				.setToolTipText(Messages.lookup("pnl.geom.geom.snapdistance.tooltip"));
		snapDistanceSpinner = new JSpinner();
		// SpinnerNumberModel throws IllegalArgumentException for an initial value outside its
		// bounds, so Shape2D.ACCURACY_PIXEL must lie between 1 and 100 when this panel is built.
		snapDistanceSpinner.setModel(new SpinnerNumberModel(Shape2D.ACCURACY_PIXEL, 1d, 100d, 1d));
		// Keeps the spinner's natural height but fixes its width at 100 pixels; the maximum size
		// stops GroupLayout from stretching it across the control column.
		int height = snapDistanceSpinner.getPreferredSize().height;
		snapDistanceSpinner.setPreferredSize(new Dimension(100, height));
		snapDistanceSpinner.setMaximumSize(new Dimension(100, height));
		snapDistanceSpinner.addChangeListener(this);

		JLabel snapCheckLabel = new JLabel(Messages.lookup("pnl.geom.eanbleSnap"), Icons.aboutIcon,
				JLabel.LEFT);
		snapCheckLabel
				.setToolTipText(Messages.lookup("pnl.geom.eanbleSnap.tooltip"));
		snapCheckBox = new JCheckBox();
		snapCheckBox.addActionListener(this);
		snapCheckBox.setBorder(null);

		JLabel defaultEqnCheckLabel = new JLabel(Messages.lookup("pnl.geom.defaultInfo"), Icons.aboutIcon,
				JLabel.LEFT);
		defaultEqnCheckLabel
				.setToolTipText(Messages.lookup("pnl.geom.defaultInfo.tooltip"));
		defaultEquationCheckBox = new JCheckBox(" ");
		defaultEquationCheckBox.addActionListener(this);
		defaultEquationCheckBox.setBorder(null);

		JLabel strokeLabel = new JLabel(Messages.lookup("pnl.geom.defaultStrokeColor"), Icons.aboutIcon,
				JLabel.LEFT);
		strokeLabel
				.setToolTipText(Messages.lookup("pnl.geom.defaultStrokeColor.tooltip"));
		// syncSettings overwrites these initial swatch colors with the ShapesManager and Shape2D
		// values before the panel is first shown.
		strokeColorControl = new ColorSwatch(OpticalSettings.ImageColor.toAWTColor());
		strokeColorControl.setActionListener(this);

		JLabel fillLabel = new JLabel(Messages.lookup("pnl.geom.defaultFillColor"), Icons.aboutIcon, JLabel.LEFT);
		fillLabel
				.setToolTipText(Messages.lookup("pnl.geom.defaultFillColor.tooltip"));
		fillColorControl = new ColorSwatch(OpticalSettings.virtualRaysColor.toAWTColor());
		fillColorControl.setActionListener(this);

		JLabel selectionLabel = new JLabel(Messages.lookup("pnl.geom.selectionColor"), Icons.aboutIcon,
				JLabel.LEFT);
		selectionLabel
				.setToolTipText(Messages.lookup("pnl.geom.selectionColor.tooltip"));
		selectionColorControl = new ColorSwatch(OpticalSettings.virtualRaysColor.toAWTColor());
		selectionColorControl.setActionListener(this);

		JLabel strokeWidthLabel = new JLabel(Messages.lookup("pnl.geom.defaultStrokeWidth"), Icons.aboutIcon,
				JLabel.LEFT);
		strokeWidthLabel
				.setToolTipText(Messages.lookup("pnl.geom.defaultStrokeWidth.tooltip"));
		strokeWidthSpinner = new JSpinner();
		// syncSettings replaces this initial value with ShapesManager.defaultStrokeWidth; like the
		// snap spinner, the value must lie within 1 to 100 or the model constructor throws.
		strokeWidthSpinner.setModel(new SpinnerNumberModel(OpticalSettings.MAX_RAY_INTERACTIONS, 1, 100, 1));
		int h = strokeWidthSpinner.getPreferredSize().height;
		strokeWidthSpinner.setPreferredSize(new Dimension(100, h));
		strokeWidthSpinner.setMaximumSize(new Dimension(100, h));
		strokeWidthSpinner.addChangeListener(this);

		JPanel drawingPanel = new JPanel();
		TitledBorder drawingBorder = BorderFactory
				.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("pnl.geom.geom"));
		drawingBorder.setTitlePosition(TitledBorder.TOP);
		drawingPanel.setBorder(drawingBorder);
		// Every component must be in both the horizontal and the vertical group, or GroupLayout
		// throws IllegalStateException at layout time, so adding a setting means editing both
		// groups.
		GroupLayout gl = new GroupLayout(drawingPanel);
		drawingPanel.setLayout(gl);
		gl.setAutoCreateContainerGaps(true);
		gl.setAutoCreateGaps(true);

		// Horizontally, two parallel columns sit side by side, labels first and then controls;
		// order inside a column does not set the row order.
		gl.setHorizontalGroup(
				gl.createSequentialGroup().addGroup(gl.createParallelGroup().addComponent(accuracyLabel)
						.addComponent(snapCheckLabel).addComponent(snapDistanceLabel)
						.addComponent(defaultEqnCheckLabel)
						.addComponent(selectionLabel)
						.addComponent(fillLabel)
						.addComponent(strokeLabel)
						.addComponent(strokeWidthLabel))
						.addGroup(gl.createParallelGroup()
								.addComponent(accuracyControl)
								.addComponent(snapCheckBox)
								.addComponent(snapDistanceSpinner)
								.addComponent(defaultEquationCheckBox)
								.addComponent(selectionColorControl)
								.addComponent(fillColorControl)
								.addComponent(strokeColorControl)
								.addComponent(strokeWidthSpinner)));
		// Vertically, one centered row holds each label and its control, and this sequence sets
		// the on-screen order. PREFERRED_SIZE as both minimum and maximum pins each control to its
		// preferred height, so rows never stretch.
		gl.setVerticalGroup(gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(accuracyLabel)
						.addComponent(accuracyControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(snapCheckLabel)
						.addComponent(snapCheckBox, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(snapDistanceLabel)
						.addComponent(snapDistanceSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(defaultEqnCheckLabel)
						.addComponent(defaultEquationCheckBox, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(selectionLabel)
						.addComponent(selectionColorControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(fillLabel)
						.addComponent(fillColorControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(strokeLabel)
						.addComponent(strokeColorControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(strokeWidthLabel)
						.addComponent(strokeWidthSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));

		JPanel displayPanel = new JPanel();
		TitledBorder displayBorder = BorderFactory
				.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("pnl.geom.optics"));
		displayBorder.setTitlePosition(TitledBorder.TOP);
		displayPanel.setBorder(displayBorder);
		JLabel xAxisStyleLabel = new JLabel(Messages.lookup("pnl.geom.xaxisStyle"), Icons.aboutIcon, JLabel.LEFT);
		JLabel yAxisStyleLabel = new JLabel(Messages.lookup("pnl.geom.yaxisStyle"), Icons.aboutIcon, JLabel.LEFT);
		JLabel fractionLabel = new JLabel(Messages.lookup("pnl.geom.displayFractions"), Icons.aboutIcon, JLabel.LEFT);
		JLabel pointStyleLabel = new JLabel(Messages.lookup("pnl.geom.pointStyle"), Icons.aboutIcon, JLabel.LEFT);
		JLabel lineStyleLabel = new JLabel(Messages.lookup("pnl.geom.lineStyle"), Icons.aboutIcon, JLabel.LEFT);
		JLabel conicStyleLabel = new JLabel(Messages.lookup("pnl.geom.conicStyle"), Icons.aboutIcon, JLabel.LEFT);

		// Both axis combos share this list, and the selected index 0 to 3 is what xAxisStyle and
		// yAxisStyle store, so reordering or inserting entries changes what stored values mean.
		String[] axesOptions = new String[] { "Hidden", "Draw without Labels", "Cartesian Labels",
				"Trigonometric Labels" };
		fractionsCheckBox = new JCheckBox();
		xAxisStyleCombo = new JComboBox<String>(axesOptions);
		yAxisStyleCombo = new JComboBox<String>(axesOptions);
		// pointEqnStyle stores an index into these four entries; the line and conic lists below
		// each have three, with the same index rule.
		String[] pointOptions = new String[] { "(a,b) ", "[a,b] ", "{a,b} ", "(r;θ)" };
		pointStyleCombo = new JComboBox<String>(pointOptions);
		String[] lineOptions = new String[] { "y = mx+c ", "(y-y" + '\u2081' + ") = m(x-x" + '\u2081' + ") ",
				"ax+by+c = 0 " };
		lineStyleCombo = new JComboBox<String>(lineOptions);
		String[] conicOptions = new String[] { "x" + '\u00b2' + "+y" + '\u00b2' + "+2gx+2fy+c=0 ",
				"(y-y" + '\u2081' + ")" + '\u00b2' + " + (x-x" + '\u2081' + ")" + '\u00b2' + "=a ",
				"rcos(θ),rsin(θ) " };
		conicStyleCombo = new JComboBox<String>(conicOptions);
		// These listeners are added only after the combos are filled, so the first-item selection
		// made by the JComboBox constructor reaches no listener.
		xAxisStyleCombo.addActionListener(this);
		yAxisStyleCombo.addActionListener(this);
		fractionsCheckBox.addActionListener(this);
		pointStyleCombo.addActionListener(this);
		lineStyleCombo.addActionListener(this);
		conicStyleCombo.addActionListener(this);

		JLabel tooltipLabel = new JLabel(Messages.lookup("pnl.geom.eanbleTooltip"), Icons.aboutIcon,
				JLabel.LEFT);
		tooltipLabel
				.setToolTipText(Messages.lookup("pnl.geom.eanbleTooltip.tooltip"));
		tooltipCheckBox = new JCheckBox();
		tooltipCheckBox.addActionListener(this);
		GroupLayout displayLayout = new GroupLayout(displayPanel);
		displayPanel.setLayout(displayLayout);
		displayLayout.setAutoCreateContainerGaps(true);
		displayLayout.setAutoCreateGaps(true);

		displayLayout.setHorizontalGroup(
				displayLayout.createSequentialGroup().addGroup(displayLayout.createParallelGroup().addComponent(xAxisStyleLabel)
						.addComponent(yAxisStyleLabel).addComponent(fractionLabel)
						.addComponent(tooltipLabel)
						.addComponent(pointStyleLabel).addComponent(lineStyleLabel)
						.addComponent(conicStyleLabel))
						.addGroup(displayLayout.createParallelGroup()
								.addComponent(xAxisStyleCombo)
								.addComponent(yAxisStyleCombo)
								.addComponent(fractionsCheckBox)
								.addComponent(tooltipCheckBox)
								.addComponent(pointStyleCombo)
								.addComponent(lineStyleCombo)
								.addComponent(conicStyleCombo)));
		displayLayout.setVerticalGroup(displayLayout.createSequentialGroup()
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(xAxisStyleLabel)
						.addComponent(xAxisStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(yAxisStyleLabel)
						.addComponent(yAxisStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(fractionLabel)
						.addComponent(fractionsCheckBox, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(tooltipLabel)
						.addComponent(tooltipCheckBox, GroupLayout.PREFERRED_SIZE,
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(pointStyleLabel)
						.addComponent(pointStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(lineStyleLabel)
						.addComponent(lineStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE))
				.addGroup(displayLayout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(conicStyleLabel)
						.addComponent(conicStyleCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
								GroupLayout.PREFERRED_SIZE)));

		// componentShown fires when this pane itself becomes visible, not when the user switches
		// between its tabs, and it reloads the static settings so edits made elsewhere show up.
		addComponentListener(new ComponentAdapter() {
			@Override
			public void componentShown(ComponentEvent e) {
				syncSettings();
			}

			@Override
			public void componentHidden(ComponentEvent e) {
			}
		});

		addTab("Settings", drawingPanel);
		addTab("Display", displayPanel);
		// The first sync must come after every control exists, because syncSettings touches all of
		// them.
		syncSettings();
	}

	private void syncSettings() {
		Shape2D.ACCURACY = accuracyControl.getValue();
		Shape2D.ACCURACY_PIXEL = ((Number) snapDistanceSpinner.getValue()).doubleValue();
		// Converts the pixel distance into world units at the current zoom. For example, if
		// PIXEL_SCALE_FACTOR were 2 and scaleFactor 40, a 10-pixel setting gives 10 * 2 / 40 =
		// 0.5.
		Shape2D.SNAP_DISTANCE = (Shape2D.ACCURACY_PIXEL * RenderUtilities.PIXEL_SCALE_FACTOR
				/ RenderUtilities.scaleFactor);
		// setSelected on a check box fires no ActionEvent, so these calls do not echo back into
		// actionPerformed.
		snapCheckBox.setSelected(ShapesManager.snapEnabled);
		selectionColorControl.setColor(Shape2D.selectedColor.toAWTColor());
		strokeColorControl.setColor(ShapesManager.defaultStrokeColor.toAWTColor());
		fillColorControl.setColor(ShapesManager.defaultFillColor.toAWTColor());
		// When the value differs, setValue fires a ChangeEvent, and stateChanged writes the same
		// number back as a float.
		strokeWidthSpinner.setValue(ShapesManager.defaultStrokeWidth);
		// setSelectedIndex throws IllegalArgumentException unless the stored style is -1 or below
		// the option count. The selection can also reach actionPerformed, which just stores the
		// same index again.
		xAxisStyleCombo.setSelectedIndex(ShapesManager.xAxisStyle);
		yAxisStyleCombo.setSelectedIndex(ShapesManager.yAxisStyle);
		lineStyleCombo.setSelectedIndex(ShapesManager.lineEqnStyle);
		pointStyleCombo.setSelectedIndex(ShapesManager.pointEqnStyle);
		conicStyleCombo.setSelectedIndex(ShapesManager.conicEqnStyle);
		fractionsCheckBox.setSelected(ShapesManager.enableFractionDisplay);
		defaultEquationCheckBox.setSelected(ShapesManager.defaultShowEqn);
		tooltipCheckBox.setSelected(ShapesManager.enableTooltip);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Sources are matched by identity, and an unmatched source is ignored. Swatch colors
		// arrive as AWT colors and are converted to org.dornenor.simphy.gfx.Color before storing.
		if (e.getSource() == selectionColorControl) {
			Shape2D.selectedColor = org.dornenor.simphy.gfx.Color.fromAWTColor(selectionColorControl.getColor());
		} else if (e.getSource() == strokeColorControl) {
			ShapesManager.defaultStrokeColor = org.dornenor.simphy.gfx.Color.fromAWTColor(strokeColorControl.getColor());
		} else if (e.getSource() == fillColorControl) {
			ShapesManager.defaultFillColor = org.dornenor.simphy.gfx.Color.fromAWTColor(fillColorControl.getColor());
		} else if (e.getSource() == snapCheckBox) {
			ShapesManager.snapEnabled = snapCheckBox.isSelected();
		} else if (e.getSource() == fractionsCheckBox) {
			ShapesManager.enableFractionDisplay = fractionsCheckBox.isSelected();
		} else if (e.getSource() == xAxisStyleCombo) {
			ShapesManager.xAxisStyle = xAxisStyleCombo.getSelectedIndex();
		} else if (e.getSource() == yAxisStyleCombo) {
			ShapesManager.yAxisStyle = yAxisStyleCombo.getSelectedIndex();
		} else if (e.getSource() == pointStyleCombo) {
			ShapesManager.pointEqnStyle = pointStyleCombo.getSelectedIndex();
		} else if (e.getSource() == lineStyleCombo) {
			ShapesManager.lineEqnStyle = lineStyleCombo.getSelectedIndex();
		} else if (e.getSource() == conicStyleCombo) {
			ShapesManager.conicEqnStyle = conicStyleCombo.getSelectedIndex();
		} else if (e.getSource() == defaultEquationCheckBox) {
			ShapesManager.defaultShowEqn = defaultEquationCheckBox.isSelected();
		} else if (e.getSource() == tooltipCheckBox) {
			ShapesManager.enableTooltip = tooltipCheckBox.isSelected();
		}
	}

	/**
	 * A change from the snap-distance spinner copies both the slider accuracy and the spinner's
	 * pixel distance into Shape2D and recomputes the snap distance in world units; a change from
	 * the accuracy slider copies the accuracy.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if (e.getSource() == snapDistanceSpinner) {
			Shape2D.ACCURACY = accuracyControl.getValue();
			Shape2D.ACCURACY_PIXEL = ((Number) snapDistanceSpinner.getValue()).doubleValue();
			// The formula matches syncSettings. It reads RenderUtilities.scaleFactor only now, so
			// a later zoom change takes effect only at the next spinner change or sync.
			Shape2D.SNAP_DISTANCE = (Shape2D.ACCURACY_PIXEL * RenderUtilities.PIXEL_SCALE_FACTOR
					/ RenderUtilities.scaleFactor);
		} else if (e.getSource() == accuracyControl) {
			Shape2D.ACCURACY = accuracyControl.getValue();
		} else if (e.getSource() == strokeWidthSpinner) {
			// floatValue accepts whichever Number subtype the spinner model holds.
			ShapesManager.defaultStrokeWidth = ((Number) strokeWidthSpinner.getValue()).floatValue();
		}
	}
}
