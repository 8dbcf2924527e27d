/*
 * Builds a tabbed preferences editor that loads current values from the static AppSettings store,
 * from GuiManager and from a dyn4j Settings object into Swing controls, and writes them back when
 * applyToSettings is called. The constructor builds the General, Body, FBD, GUI and UX tabs and
 * calls addSimulationTabs between the GUI and UX tabs to add the Simulation and Solver tabs. Those
 * two tabs own the formatted fields that saveSimulationSettings, isValidInput and
 * showInvalidInputMessage read. Two speed sliders and both font previews react live; every other
 * control takes effect only when applyToSettings runs. Calling isValidInput first keeps
 * out-of-range simulation numbers from reaching Settings, because applyToSettings does not check
 * them itself.
 */
package org.dornenor.simphy.panels;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.Arrays;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dyn4j.dynamics.ContinuousDetectionMode;
import org.dyn4j.dynamics.Settings;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.listeners.FieldFocusCommitter;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.NamedColorPanel;
import org.dornenor.simphy.controls.NamedValue;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

/**
 * Each preferences section is one tab. The instance is also the ChangeListener that refreshes the
 * two font previews when a size spinner or a bold or italic toggle changes. The InputValidatable
 * methods check only numeric fields of the Simulation and Solver tabs. Colour, checkbox, slider
 * and font controls reach applyToSettings without any check.
 */
public class PreferencesPanel extends JTabbedPane implements ChangeListener, InputValidatable {
	
	private static final long serialVersionUID = 8860821268837359120L;

	/**
	 * Loaded from AppSettings.isSimulating() and written back through setSimulating(). It sits in
	 * one row with the fill and line swatches, and its state decides whether those swatches are
	 * visible.
	 */
	private JCheckBox showBodyColor;
	/**
	 * This checkbox and the next two mirror, in order, isShowGrid/setShowGrid,
	 * isShowAxes/setShowAxes and isAutoFit/setAutoFit in AppSettings. The pairing is written out
	 * twice, in the constructor and in applyToSettings, so both places must change together.
	 */
	private JCheckBox showBodyStenciling;
	private JCheckBox showBodyLabels;
	private JCheckBox showBodyPositionInfo;
	
	/**
	 * Integer spinner limited to 0..6 in steps of 1. applyToSettings passes its value to
	 * AppSettings.setPrecision.
	 */
	private JSpinner decimalPlacesSpinner;
	
	/**
	 * Bound to the public field AppSettings.wrapText directly, not through a setter, both when
	 * loaded and when applied.
	 */
	private JCheckBox showZoomLevel;
	/**
	 * Mirrors AppSettings.isShowLabels/setShowLabels.
	 */
	private JCheckBox showTimeLabel;
	private JCheckBox showWorldBounds;
	/**
	 * Each NamedColorPanel here carries a colour and a check state, read back with getColor() and
	 * isChecked(). For this one the colour goes to setOverlayColor and the check to setShowHud.
	 */
	private NamedColorPanel gridColorButton;
	/**
	 * Colour goes to setFillColor and the check to setShowCenterMarks.
	 */
	private NamedColorPanel bodySleepColorButton;
	/**
	 * Colour goes to setGridColor and the check to setShowOutlines.
	 */
	private NamedColorPanel bodyInactiveColorButton;
	/**
	 * Colour goes to setTextColor and the check to setShowAxisLabels.
	 */
	private NamedColorPanel bodyCenterColorButton;
	/**
	 * Mirrors AppSettings.isShowLegend/setShowLegend.
	 */
	private JCheckBox showScale;
	
	/**
	 * Colour goes to setMeasurementColor and the check to setShowMeasurements.
	 */
	private NamedColorPanel aabbColorButton;
	/**
	 * Colour goes to setMarkerColor and the check to setShowMarkers.
	 */
	private NamedColorPanel fixtureNormalsColorButton;
	/**
	 * Slider over 0..100, seeded from AppSettings.maxTrailLength. On apply its double value is
	 * cast to int, so a fractional reading is truncated toward zero.
	 */
	private SliderWithField bodyOpacitySlider;
	/**
	 * Colour goes to setForegroundColor and the check to setShowBackground.
	 */
	private NamedColorPanel bodyChargeColorButton;
	/**
	 * Colour goes to setShadowColor and the check to setShowShadows.
	 */
	private NamedColorPanel bodyVelocityColorButton;
	/**
	 * Colour goes to setHoverColor and the check to setAutoScale.
	 */
	private NamedColorPanel electricFieldColorButton;
	/**
	 * Mirrors AppSettings.isRedrawOnChange/setRedrawOnChange.
	 */
	private JCheckBox showChargeField;
	/**
	 * Colour goes to setPressedColor and the check to setAutoRedraw.
	 */
	private NamedColorPanel magneticFieldColorButton;
	/**
	 * Colour goes to the public field AppSettings.defaultColor and the check to
	 * AppSettings.snapToGrid.
	 */
	private NamedColorPanel randomJointColorButton;
	
	/**
	 * The six FBD checkboxes are loaded from, and written to, these AppSettings fields in order:
	 * showToolbar, showStatusBar, showInspector, showTimeline, logEvents, recordHistory. They are
	 * laid out in fbdOptionsPanel as a grid of three rows and two columns.
	 */
	private JCheckBox showFbdName;
	private JCheckBox showFbdValue;
	private JCheckBox showFbdAngles;
	private JCheckBox showFbdComponents;
	private JCheckBox showFbdVectors;
	private JCheckBox showFbdSimilarForces;
	/**
	 * Reflects GuiManager.isNavBarShown() and is applied through GuiManager.setNavBarShown().
	 */
	private JCheckBox showNavToolbar;
	/**
	 * Colour goes to setSelectionColor and the check to setShowForces.
	 */
	private NamedColorPanel selectedColorButton;
	
	/**
	 * Text font row: family combo, size spinner (6..24), bold and italic toggles, and a live
	 * preview label. The row is applied to AppSettings.fontName, fontSize and fontStyle.
	 */
	private JComboBox<String> textFontFamilyCombo;
	private JSpinner textFontSizeSpinner;
	private JToggleButton textBoldToggle;
	private JToggleButton textItalicToggle;
	private JLabel textFontPreviewLabel;
	
	/**
	 * Same structure for the GUI font, applied to labelFontName, labelFontSize and labelFontStyle.
	 * Both family combos are filled from one sorted list of installed families.
	 */
	private JComboBox<String> guiFontFamilyCombo;
	private JSpinner guiFontSizeSpinner;
	private JToggleButton guiBoldToggle;
	private JToggleButton guiItalicToggle;
	private JLabel guiFontPreviewLabel;
	
	/**
	 * Log-scale slider seeded from getMinimumSpeed(). Its listener calls setMinimumSpeed on every
	 * change, so the stored value follows the slider before applyToSettings runs.
	 */
	private SliderWithField fbdSlider;
	/**
	 * Log-scale slider for getMaximumSpeed/setMaximumSpeed. Its listener also writes the value
	 * live.
	 */
	private SliderWithField velocitySlider;
	/**
	 * Seeded from getSpringStiffness(). It has no listener, so setSpringStiffness runs only in
	 * applyToSettings.
	 */
	private SliderWithField minForceSlider;
	/**
	 * Seeded from getSpringDamping(). It is written only by applyToSettings, through
	 * setSpringDamping.
	 */
	private SliderWithField minVelocitySlider;
	/**
	 * These four checkboxes map to AppSettings.exportOnExit, confirmExit, autoSave and invertAxes,
	 * in that order. They form the two-by-two grid in bodyOptionsPanel.
	 */
	private JCheckBox showBodyAngles;
	private JCheckBox showBodyValues;
	private JCheckBox showBodyVectors;
	private JCheckBox showBodyComponents;
	/**
	 * Nine entries. Index i selects the stored slot for getLabel/setLabel,
	 * getBodyColor/setBodyColor and isLabelVisible/setLabelVisible, and also fixes which force
	 * label the entry sits beside in the FBD tab.
	 */
	NamedColorPanel[] fbdColorButtons;
	/**
	 * Holds a ColorSwatch. applyToSettings reads its background colour and stores it as the
	 * velocity colour.
	 */
	private JPanel fillColorPanel;
	/**
	 * Holds a ColorSwatch whose background colour becomes the force colour on apply.
	 */
	private JPanel lineColorPanel;
	/**
	 * The dyn4j Settings reference passed to the constructor. The simulation and solver fields are
	 * seeded from it, and saveSimulationSettings writes back into this same object.
	 */
	private Settings settings;
	/**
	 * One swatch per entry of AppSettings.themeIds at construction. Swatch i sits beside the i-th
	 * GUI colour label and is written back to slot i of a new themeIds array.
	 */
	ColorSwatch[] themeColorPanels;
	/**
	 * Preset chooser. Picking a preset only recolours the swatches; the GUI colours change when
	 * applyToSettings runs.
	 */
	JComboBox<String> themeComboBox;
	/**
	 * UX controls are loaded and applied as follows: vertical sync with
	 * isShowJoints/setShowJoints, run in background with AppSettings.paused, natural scroll with
	 * showWelcome, right-mouse drag with debugMode, and camera damping with smoothing.
	 */
	private JCheckBox verticalSyncCheckBox;
	private JCheckBox allowRunInBackground;
	private JCheckBox naturalScrollCheckBox;
	private JCheckBox enableRightMouseDrag;
	private JCheckBox enableCameraDamping;
	/**
	 * Slider over 0.49..0.99, bound to the public field AppSettings.zoomFactor.
	 */
	private SliderWithField cameraDampingSlider;
	/**
	 * Slider over 0.49..0.99, bound to AppSettings.decayRate. Applying it also recomputes
	 * inverseDecayRate.
	 */
	private SliderWithField zoomFactorSlider;
	
	/**
	 * Choices for the continuous collision detection combo; each pairs a localized label with a
	 * ContinuousDetectionMode. Because the array is static, the labels are looked up once, when
	 * the class initializes. findModeOption returns one of these same objects so the combo can
	 * select it.
	 */
	private static final NamedValue[] defaultDetectionModes = new NamedValue[]{
				new NamedValue(Messages.lookup("ccd.mode.all"), ContinuousDetectionMode.ALL),
				new NamedValue(Messages.lookup("ccd.mode.bulletsOnly"), ContinuousDetectionMode.BULLETS_ONLY),
				new NamedValue(Messages.lookup("ccd.mode.none"), ContinuousDetectionMode.NONE)
	};

	/**
	 * Labels for the friction and restitution mixing combos. Only the selected index reaches
	 * AppSettings.setMixerModes, so reordering these three entries changes what each stored index
	 * means.
	 */
	private static final String[] coefficientMixNames = new String[] {
		Messages.lookup("coeffmixer.gm"),
		Messages.lookup("coeffmixer.min"),
		Messages.lookup("coeffmixer.max")
	};

	/**
	 * Shows the reciprocal of the step frequency held in Settings. For example, a stored 0.02
	 * displays as 50, and saving 50 stores 1/50 = 0.02. isValidInput rejects values below 30.
	 */
	private JFormattedTextField frequencyField;

	/**
	 * Maximum translation, shown and saved without conversion. It must be 0 or more to pass
	 * validation.
	 */
	private JFormattedTextField maximumTranslationField;

	/**
	 * Maximum rotation shown in degrees while Settings holds radians. It is converted with
	 * Math.toDegrees on load and Math.toRadians on save.
	 */
	private JFormattedTextField maximumRotationField;

	/**
	 * Its items are the defaultDetectionModes objects. saveSimulationSettings casts the selection
	 * back to NamedValue and its value to ContinuousDetectionMode.
	 */
	private JComboBox<NamedValue> ccdModeCombo;

	/**
	 * Created in addSimulationTabs but read by applyToSettings, which passes its index and
	 * restitutionCombo's index to setMixerModes.
	 */
	private JComboBox<String> frictionCombo;

	private JComboBox<String> restitutionCombo;

	/**
	 * Maps to Settings.isAutoSleepingEnabled/setAutoSleepingEnabled.
	 */
	private JCheckBox autoSleepCheckBox;

	/**
	 * Sleep time and sleep linear velocity pass through unchanged. Sleep angular velocity is shown
	 * in degrees and stored in radians. All three must be 0 or more.
	 */
	private JFormattedTextField sleepTimeField;

	private JFormattedTextField sleepLinearVelocityField;

	private JFormattedTextField sleepAngularVelocityField;

	/**
	 * Iteration counts are read as ints. isValidInput requires at least 5 for both the velocity
	 * and the position iterations.
	 */
	private JFormattedTextField velocityIterationsField;

	private JFormattedTextField positionIterationsField;

	/**
	 * From here to baumgarteField every solver value must be 0 or more. Angular tolerance and
	 * maximum angular correction are shown in degrees and saved in radians; the others pass
	 * through unchanged.
	 */
	private JFormattedTextField warmStartDistanceField;

	private JFormattedTextField restVelocityField;

	private JFormattedTextField linearToleranceField;

	private JFormattedTextField angularToleranceField;

	private JFormattedTextField maximumLinearCorrectionField;

	private JFormattedTextField maximumAngularCorrectionField;

	private JFormattedTextField baumgarteField;
	
	/**
	 * Opens on the first tab.
	 */
	public PreferencesPanel(Settings settings)
	{
		this(settings, 0);
	}
	/**
	 * Builds every control from the current AppSettings, GuiManager and settings values, lays out
	 * the tabs, then selects tabIndex. The tab indices are General 0, Body 1, FBD 2, GUI 3,
	 * Simulation 4, Solver 5 and UX 6. An index outside that range leaves tab 0 selected, which
	 * JTabbedPane picks when the first tab is added.
	 */
	public PreferencesPanel(Settings settings, int tabIndex)
	{
		this.settings = settings;
		Dimension checkBounds = new Dimension(13, 13);
		// Minimum size given to each row label, so every label column is at least 175 pixels wide
		// and 20 high.
		Dimension labelBounds = new Dimension(175, 20);
		
		// Every row label has the same form: localized text, the about icon on the left and a
		// localized tooltip.
		JLabel bodyColorLabel = new JLabel(Messages.lookup("panel.preferences.bodyColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyColorLabel.setToolTipText(Messages.lookup("panel.preferences.bodyColor.tooltip"));
		bodyColorLabel.setMinimumSize(labelBounds);

		showBodyColor = new JCheckBox();
		showBodyColor.setSelected(AppSettings.isSimulating());
		
		final JLabel bodyStencilingLabel = new JLabel(Messages.lookup("panel.preferences.bodyStenciling"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyStencilingLabel.setToolTipText(Messages.lookup("panel.preferences.bodyStenciling.tooltip"));
		bodyStencilingLabel.setMinimumSize(labelBounds);

		showBodyStenciling = new JCheckBox();
		showBodyStenciling.setSelected(AppSettings.isShowGrid());
		
		final JLabel bodyLabelsLabel = new JLabel(Messages.lookup("panel.preferences.bodyLabels"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyLabelsLabel.setToolTipText(Messages.lookup("panel.preferences.bodyLabels.tooltip"));
		bodyLabelsLabel.setMinimumSize(labelBounds);

		showBodyLabels = new JCheckBox();
		showBodyLabels.setSelected(AppSettings.isShowAxes());
		
		final JLabel bodyPositionInfoLabel = new JLabel(Messages.lookup("panel.preferences.bodyPositionInfo"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyPositionInfoLabel.setToolTipText(Messages.lookup("panel.preferences.bodyPositionInfo.tooltip"));
		bodyPositionInfoLabel.setMinimumSize(labelBounds);

		showBodyPositionInfo = new JCheckBox();
		showBodyPositionInfo.setSelected(AppSettings.isAutoFit());
		
		final JLabel decimalPlacesLabel = new JLabel(Messages.lookup("panel.preferences.preferreddecplaces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		decimalPlacesLabel.setToolTipText(Messages.lookup("panel.preferences.preferreddecplaces.tooltip"));
		decimalPlacesLabel.setMinimumSize(labelBounds);
		
		decimalPlacesSpinner = new JSpinner();
		// Clamps the stored precision before building the model: 0 or -2 becomes 1, 9 becomes 6,
		// and 3 stays 3. SpinnerNumberModel throws IllegalArgumentException when the initial value
		// lies outside its minimum and maximum, and this clamp keeps the value inside 0..6.
		int value = AppSettings.getPrecision();
		if (value <= 0) {
			value = 1;
		}
		if (value > 6) {
			value = 6;
		}
		// The model itself allows 0, so the user can still pick 0 after a clamped start of 1.
		decimalPlacesSpinner.setModel(new SpinnerNumberModel(value, 0, 6, 1));
		// Keeps the spinner's natural height and fixes the width at 64. The same height is reused
		// for both font size spinners.
		int spinnerHeight = decimalPlacesSpinner.getPreferredSize().height;
		decimalPlacesSpinner.setPreferredSize(new Dimension(64, spinnerHeight));
		decimalPlacesSpinner.setMaximumSize(new Dimension(64, spinnerHeight));
		
		final JLabel zoomLevelLabel = new JLabel(Messages.lookup("panel.preferences.zoomLevel"),
				Icons.aboutIcon, SwingConstants.LEFT);
		zoomLevelLabel.setToolTipText(Messages.lookup("panel.preferences.zoomLevel.tooltip"));
		zoomLevelLabel.setMinimumSize(labelBounds);

		showZoomLevel = new JCheckBox();
		showZoomLevel.setSelected(AppSettings.wrapText);

		final JLabel timeLabelLabel = new JLabel(Messages.lookup("panel.preferences.timeLabel"),
				Icons.aboutIcon, SwingConstants.LEFT);
		timeLabelLabel.setToolTipText(Messages.lookup("panel.preferences.timeLabel.tooltip"));
		timeLabelLabel.setMinimumSize(labelBounds);

		showTimeLabel = new JCheckBox();
		showTimeLabel.setSelected(AppSettings.isShowLabels());

		final JLabel worldBoundsLabel = new JLabel(Messages.lookup("panel.preferences.worldBounds"),
				Icons.aboutIcon, SwingConstants.LEFT);
		worldBoundsLabel.setToolTipText(Messages.lookup("panel.preferences.worldBounds.tooltip"));
		worldBoundsLabel.setMinimumSize(labelBounds);

		showWorldBounds = new JCheckBox();
		showWorldBounds.setSelected(AppSettings.isShowHud());
		
		JLabel gridColorLabel = new JLabel(Messages.lookup("panel.preferences.gridColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		gridColorLabel.setToolTipText(Messages.lookup("panel.preferences.gridColor.toolTip"));
		gridColorLabel.setMinimumSize(labelBounds);
		
		// Passes null as the first argument, where the FBD colour buttons pass
		// AppSettings.getLabel(i); the colour and check state come from AppSettings.
		gridColorButton = new NamedColorPanel(
												null, AppSettings.getOverlayColor().toAWTColor(),
												AppSettings.isShowHud());
		
		JLabel bodySleepColorLabel = new JLabel(Messages.lookup("panel.preferences.bodySleepColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodySleepColorLabel.setToolTipText(Messages.lookup("panel.preferences.bodySleepColor.tooltip"));
		bodySleepColorLabel.setMinimumSize(labelBounds);
		
		bodySleepColorButton = new NamedColorPanel(
												null, AppSettings.getFillColor().toAWTColor(),
												AppSettings.isShowCenterMarks());
		
		JLabel bodyInactiveColorLabel = new JLabel(Messages.lookup("panel.preferences.bodyInactiveColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyInactiveColorLabel.setToolTipText(Messages.lookup("panel.preferences.bodyInactiveColor.tooltip"));
		bodyInactiveColorLabel.setMinimumSize(labelBounds);
		
		bodyInactiveColorButton = new NamedColorPanel(
												null, AppSettings.getGridColor().toAWTColor(),
												AppSettings.isShowOutlines());
		
		JLabel bodyCenterLabel = new JLabel(Messages.lookup("panel.preferences.bodyCenter"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyCenterLabel.setToolTipText(Messages.lookup("panel.preferences.bodyCenter.tooltip"));
		bodyCenterLabel.setMinimumSize(labelBounds);
		
		bodyCenterColorButton = new NamedColorPanel(
												null, AppSettings.getTextColor().toAWTColor(),
												AppSettings.isShowAxisLabels());
		
		final JLabel scaleLabel = new JLabel(Messages.lookup("panel.preferences.scale"),
				Icons.aboutIcon, SwingConstants.LEFT);
		// MessageFormat fills the tooltip's placeholder with the localized singular length unit.
		scaleLabel.setToolTipText(MessageFormat.format(
				Messages.lookup("panel.preferences.scale.tooltip"),
				Messages.lookup("unit.length.singular")));
		scaleLabel.setMinimumSize(labelBounds);
		
		showScale = new JCheckBox();
		showScale.setSelected(AppSettings.isShowLegend());
		
		JLabel selectedColorLabel = new JLabel(Messages.lookup("panel.preferences.selectedColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		selectedColorLabel.setToolTipText(Messages.lookup("panel.preferences.selectedColor.tooltip"));
		selectedColorLabel.setMinimumSize(labelBounds);
		selectedColorButton = new NamedColorPanel(null, AppSettings.getSelectionColor().toAWTColor(), AppSettings.isShowForces());
		
		JLabel fixtureNormalsLabel = new JLabel(Messages.lookup("panel.preferences.fixtureNormals"),
				Icons.aboutIcon, SwingConstants.LEFT);
		fixtureNormalsLabel.setToolTipText(Messages.lookup("panel.preferences.fixtureNormals.tooltip"));
		fixtureNormalsLabel.setMinimumSize(labelBounds);
		fixtureNormalsColorButton = new NamedColorPanel(null, AppSettings.getMarkerColor().toAWTColor(), AppSettings.isShowMarkers());
		
		JLabel bodyOpacityLabel = new JLabel(Messages.lookup("panel.preferences.bodyOpacity"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyOpacityLabel.setToolTipText(Messages.lookup("panel.preferences.bodyOpacity.tooltip"));
		bodyOpacityLabel.setMinimumSize(labelBounds);
		
		bodyOpacitySlider = new SliderWithField(0.0, 100.0, AppSettings.maxTrailLength, 100);
		
		JLabel bodyChargeLabel = new JLabel(Messages.lookup("panel.preferences.bodyCharge"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyChargeLabel.setToolTipText(Messages.lookup("panel.preferences.bodyCharge.tooltip"));
		bodyChargeLabel.setMinimumSize(labelBounds);
		
		bodyChargeColorButton = new NamedColorPanel(null, AppSettings.getForegroundColor().toAWTColor(), AppSettings.isShowBackground());

		JLabel bodyVelocitiesLabel = new JLabel(Messages.lookup("panel.preferences.bodyVelocities"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyVelocitiesLabel.setToolTipText(Messages.lookup("panel.preferences.bodyVelocities.tooltip"));
		bodyVelocitiesLabel.setMinimumSize(labelBounds);
		
		bodyVelocityColorButton = new NamedColorPanel(null, AppSettings.getShadowColor().toAWTColor(), AppSettings.isShowShadows());
		
		JLabel electricFieldLabel = new JLabel(Messages.lookup("panel.preferences.drawElectricField"),
				Icons.aboutIcon, SwingConstants.LEFT);
		electricFieldLabel.setToolTipText(Messages.lookup("panel.preferences.drawElectricField.tooltip"));
		electricFieldLabel.setMinimumSize(labelBounds);	
		electricFieldColorButton = new NamedColorPanel(null, AppSettings.getHoverColor().toAWTColor(), AppSettings.isAutoScale());

		JLabel bodyAabbLabel = new JLabel(Messages.lookup("panel.preferences.bodyAABBs"),
				Icons.aboutIcon, SwingConstants.LEFT);
		bodyAabbLabel.setToolTipText(Messages.lookup("panel.preferences.bodyAABBs.tooltip"));
		bodyAabbLabel.setMinimumSize(labelBounds);	
		aabbColorButton = new NamedColorPanel(null, AppSettings.getMeasurementColor().toAWTColor(), AppSettings.isShowMeasurements());
		
		JLabel chargeFieldLabel = new JLabel(Messages.lookup("panel.preferences.drawChargeField"),
				Icons.aboutIcon, SwingConstants.LEFT);
		chargeFieldLabel.setToolTipText(Messages.lookup("panel.preferences.drawChargeField.tooltip"));
		chargeFieldLabel.setMinimumSize(labelBounds);	
		showChargeField = new JCheckBox();
		showChargeField.setSelected(AppSettings.isRedrawOnChange());

		JLabel magneticFieldLabel = new JLabel(Messages.lookup("panel.preferences.drawMagneticField"),
				Icons.aboutIcon, SwingConstants.LEFT);
		magneticFieldLabel.setToolTipText(Messages.lookup("panel.preferences.drawMagneticField.tooltip"));
		magneticFieldLabel.setMinimumSize(labelBounds);	
		magneticFieldColorButton = new NamedColorPanel(null, AppSettings.getPressedColor().toAWTColor(), AppSettings.isAutoRedraw());
		
		JLabel randomJointColorLabel = new JLabel(Messages.lookup("panel.preferences.randomJointColor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		randomJointColorLabel.setToolTipText(Messages.lookup("panel.preferences.randomJointColor.tooltip"));
		randomJointColorLabel.setMinimumSize(labelBounds);
		
		randomJointColorButton = new NamedColorPanel(
				null, AppSettings.defaultColor.toAWTColor(), AppSettings.snapToGrid);

		JLabel normalForcesLabel = new JLabel(Messages.lookup("panel.preferences.normalForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		normalForcesLabel.setToolTipText(Messages.lookup("panel.preferences.normalForces.tooltip"));
		normalForcesLabel.setMinimumSize(labelBounds);	

		JLabel frictionForcesLabel = new JLabel(Messages.lookup("panel.preferences.frictionForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		frictionForcesLabel.setToolTipText(Messages.lookup("panel.preferences.frictionForces.tooltip"));
		frictionForcesLabel.setMinimumSize(labelBounds);	

		JLabel gravityForcesLabel = new JLabel(Messages.lookup("panel.preferences.gravityForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		gravityForcesLabel.setToolTipText(Messages.lookup("panel.preferences.gravityForces.tooltip"));
		gravityForcesLabel.setMinimumSize(labelBounds);

		JLabel electricForcesLabel = new JLabel(Messages.lookup("panel.preferences.electricForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		electricForcesLabel.setToolTipText(Messages.lookup("panel.preferences.electricForces.tooltip"));
		electricForcesLabel.setMinimumSize(labelBounds);							

		JLabel tensionForcesLabel = new JLabel(Messages.lookup("panel.preferences.tensionForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		tensionForcesLabel.setToolTipText(Messages.lookup("panel.preferences.tensionForces.tooltip"));
		tensionForcesLabel.setMinimumSize(labelBounds);							

		JLabel springForcesLabel = new JLabel(Messages.lookup("panel.preferences.springForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		springForcesLabel.setToolTipText(Messages.lookup("panel.preferences.springForces.tooltip"));
		springForcesLabel.setMinimumSize(labelBounds);							

		JLabel hingeForcesLabel = new JLabel(Messages.lookup("panel.preferences.hingeForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		hingeForcesLabel.setToolTipText(Messages.lookup("panel.preferences.hingeForces.tooltip"));
		hingeForcesLabel.setMinimumSize(labelBounds);					

		JLabel fieldForcesLabel = new JLabel(Messages.lookup("panel.preferences.fieldForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		fieldForcesLabel.setToolTipText(Messages.lookup("panel.preferences.fieldForces.tooltip"));
		fieldForcesLabel.setMinimumSize(labelBounds);	

		JLabel extForcesLabel = new JLabel(Messages.lookup("panel.preferences.extForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		extForcesLabel.setToolTipText(Messages.lookup("panel.preferences.extForces.tooltip"));
		extForcesLabel.setMinimumSize(labelBounds);	

		JLabel psuedoForcesLabel = new JLabel(Messages.lookup("panel.preferences.psuedoForces"),
				Icons.aboutIcon, SwingConstants.LEFT);
		psuedoForcesLabel.setToolTipText(Messages.lookup("panel.preferences.psuedoForces.tooltip"));
		psuedoForcesLabel.setMinimumSize(labelBounds);	

		JLabel textFontNameLabel = new JLabel(Messages.lookup("panel.preferences.fontName"),
				Icons.aboutIcon, SwingConstants.LEFT);
		textFontNameLabel.setToolTipText(Messages.lookup("panel.preferences.fontName.tooltip"));
		textFontNameLabel.setMinimumSize(labelBounds);
		textFontFamilyCombo = new JComboBox<>();
		// Family names come from the local graphics environment and are sorted in String's natural
		// order, so upper-case names come before lower-case ones. The same array fills both family
		// combos; DefaultComboBoxModel copies it into its own list.
		GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
		String[] fonts = env.getAvailableFontFamilyNames();
		Arrays.sort(fonts);
		textFontFamilyCombo.setModel(new DefaultComboBoxModel<>(fonts));
		// A non-editable JComboBox ignores a selection that is not in its list. If the stored name
		// is not installed, the first sorted family stays selected, and applyToSettings then
		// stores that family.
		textFontFamilyCombo.setSelectedItem(AppSettings.fontName);

		JLabel guiFontNameLabel = new JLabel(Messages.lookup("panel.preferences.fontName"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiFontNameLabel.setToolTipText(Messages.lookup("panel.preferences.fontName.tooltip"));
		guiFontNameLabel.setMinimumSize(labelBounds);
		guiFontFamilyCombo = new JComboBox<>();
		guiFontFamilyCombo.setModel(new DefaultComboBoxModel<>(fonts));
		guiFontFamilyCombo.setSelectedItem(AppSettings.labelFontName);

		JLabel textFontSizeLabel = new JLabel(Messages.lookup("panel.preferences.fontSize"),
				Icons.aboutIcon, SwingConstants.LEFT);
		textFontSizeLabel.setToolTipText(Messages.lookup("panel.preferences.fontSize.tooltip"));
		textFontSizeLabel.setMinimumSize(labelBounds);
		textFontSizeSpinner = new JSpinner();
		// SpinnerNumberModel throws IllegalArgumentException if the initial value is outside
		// 6..24, so AppSettings.fontSize must already lie in that range. It is not clamped the way
		// precision is.
		textFontSizeSpinner.setModel(new SpinnerNumberModel(AppSettings.fontSize, 6, 24, 1));
		textFontSizeSpinner.setMaximumSize(new Dimension(64, spinnerHeight));
		textFontSizeSpinner.setPreferredSize(new Dimension(64, spinnerHeight));
		// The size spinner and both toggles report to stateChanged, which rebuilds the preview.
		// Family changes arrive through the ItemListener added further down.
		textFontSizeSpinner.addChangeListener(this);
		textBoldToggle = new JToggleButton(" B ");
		textBoldToggle.setFocusable(false);
		textBoldToggle.setFocusPainted(false);
		textBoldToggle.addChangeListener(this);
		textItalicToggle = new JToggleButton(" I ");
		textItalicToggle.setFocusable(false);
		textItalicToggle.setFocusPainted(false);
		textItalicToggle.addChangeListener(this);
		// Opaque with a white background, so the preview font is always drawn on a fixed white
		// field.
		textFontPreviewLabel = new JLabel(" Font Preview ");
		Font textFont = new Font(AppSettings.fontName,
                                AppSettings.fontStyle, AppSettings.fontSize);
        		textFontPreviewLabel.setFont(textFont);
       		 textFontPreviewLabel.setBackground(Color.white);
        		textFontPreviewLabel.setOpaque(true);
		// Splits the stored style bits back into the toggles. Font.BOLD is 1 and Font.ITALIC is 2,
		// so a stored 3 selects both, 2 selects only italic, and 0 selects neither.
		textItalicToggle.setSelected((Font.ITALIC & AppSettings.fontStyle) != 0);
		textBoldToggle.setSelected((Font.BOLD & AppSettings.fontStyle) != 0);
		// Non-floatable toolbar that keeps the size spinner, the two toggles and the preview on
		// one row beside the size label.
		JToolBar textFontToolBar = new JToolBar();
		textFontToolBar.setFloatable(false);
		textFontToolBar.add(textFontSizeSpinner);
		textFontToolBar.add(textBoldToggle);
		textFontToolBar.add(textItalicToggle);
        	textFontToolBar.add(textFontPreviewLabel);

		JLabel guiFontSizeLabel = new JLabel(Messages.lookup("panel.preferences.fontSize"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiFontSizeLabel.setToolTipText(Messages.lookup("panel.preferences.fontSize.tooltip"));
		guiFontSizeLabel.setMinimumSize(labelBounds);
		guiFontSizeSpinner = new JSpinner();
		// The same 6..24 precondition applies to AppSettings.labelFontSize.
		guiFontSizeSpinner.setModel(new SpinnerNumberModel(AppSettings.labelFontSize, 6, 24, 1));
		guiFontSizeSpinner.setMaximumSize(new Dimension(64, spinnerHeight));
		guiFontSizeSpinner.setPreferredSize(new Dimension(64, spinnerHeight));
		guiFontSizeSpinner.addChangeListener(this);
		guiBoldToggle = new JToggleButton(" B ");
		guiBoldToggle.setFocusable(false);
		guiBoldToggle.setFocusPainted(false);
		guiBoldToggle.addChangeListener(this);
		guiItalicToggle = new JToggleButton(" I ");
		guiItalicToggle.setFocusable(false);
		guiItalicToggle.setFocusPainted(false);
		guiItalicToggle.addChangeListener(this);
		guiFontPreviewLabel = new JLabel(" Font Preview ");
		Font guiFont = new Font(AppSettings.labelFontName,
                                AppSettings.labelFontStyle, AppSettings.labelFontSize);
        		guiFontPreviewLabel.setFont(guiFont);
       		 guiFontPreviewLabel.setBackground(Color.white);
        		guiFontPreviewLabel.setOpaque(true);
		guiItalicToggle.setSelected((Font.ITALIC & AppSettings.labelFontStyle) != 0);
		guiBoldToggle.setSelected((Font.BOLD & AppSettings.labelFontStyle) != 0);
		JToolBar guiFontToolBar = new JToolBar();
		guiFontToolBar.setFloatable(false);
		guiFontToolBar.add(guiFontSizeSpinner);
		guiFontToolBar.add(guiBoldToggle);
		guiFontToolBar.add(guiItalicToggle);
        	guiFontToolBar.add(guiFontPreviewLabel);


		JLabel sliderFbdLabel = new JLabel(Messages.lookup("panel.preferences.sliderFBD"),
				Icons.aboutIcon, SwingConstants.LEFT);
		sliderFbdLabel.setToolTipText(Messages.lookup("panel.preferences.sliderFBD.tooltip"));
		sliderFbdLabel.setMinimumSize(labelBounds);	

		JLabel sliderMinForceLabel = new JLabel(Messages.lookup("panel.preferences.sliderMinForce"),
				Icons.aboutIcon, SwingConstants.LEFT);
		sliderMinForceLabel.setToolTipText(Messages.lookup("panel.preferences.sliderMinForce.tooltip"));
		sliderMinForceLabel.setMinimumSize(labelBounds);	

		// Log-scale slider over 0.001..100, seeded with the current minimum speed and labelled
		// with the suffix m/N.
		fbdSlider = new SliderWithField(0.001, 100, AppSettings.getMinimumSpeed(), 100);
		fbdSlider.setSuffix("m/N");
		fbdSlider.setLogScale(true);
		// Pattern 0.0### prints at least one and at most four decimals: 3 shows as 3.0 and 1.23456
		// as 1.2346.
		DecimalFormat formatter = new DecimalFormat("0.0###");
		fbdSlider.setNumberFormat(formatter);
		fbdSlider.setUnbounded(true, true);
			String s = Messages.lookup("panel.preferences.sliderFBD") + " = ";
			double vmax = fbdSlider.getValue();
                			s = s + vmax + " m/N";
        		// Writes every change straight to AppSettings.setMinimumSpeed. applyToSettings
        		// later writes the same reading again.
        		fbdSlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				String s = Messages.lookup("panel.preferences.sliderFBD") + " = ";
				double vmax = fbdSlider.getValue();
                				s = s + vmax + " m/N";
				AppSettings.setMinimumSpeed(vmax);
			}
		});


		JLabel sliderVelocityLabel = new JLabel(Messages.lookup("panel.preferences.sliderVelocity"),
				Icons.aboutIcon, SwingConstants.LEFT);
		sliderVelocityLabel.setToolTipText(Messages.lookup("panel.preferences.sliderVelocity.tooltip"));
		sliderVelocityLabel.setMinimumSize(labelBounds);	

		JLabel minSliderVelocityLabel = new JLabel(Messages.lookup("panel.preferences.minsliderVelocity"),
				Icons.aboutIcon, SwingConstants.LEFT);
		minSliderVelocityLabel.setToolTipText(Messages.lookup("panel.preferences.minsliderVelocity.tooltip"));
		minSliderVelocityLabel.setMinimumSize(labelBounds);	

		velocitySlider = new SliderWithField(0.001, 100, AppSettings.getMaximumSpeed(), 100);
		velocitySlider.setSuffix("m/(m/s)");
		velocitySlider.setLogScale(true);
		velocitySlider.setValue(AppSettings.getMaximumSpeed());
		formatter = new DecimalFormat("0.0###");
		velocitySlider.setNumberFormat(formatter);
		velocitySlider.setUnbounded(true, true);
		// Writes every change straight to AppSettings.setMaximumSpeed. applyToSettings later
		// writes the same reading again.
		velocitySlider.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				AppSettings.setMaximumSpeed(velocitySlider.getValue());
			}
		});

		// Calls setUnbounded(false, true), where the other speed sliders pass (true, true), and
		// has no listener. Its value is stored only by applyToSettings.
		minForceSlider = new SliderWithField(0.001, 100, AppSettings.getSpringStiffness(), 100);
		minForceSlider.setUnbounded(false, true);
		minForceSlider.setLogScale(true);
		minForceSlider.setValue(AppSettings.getSpringStiffness());
		// Pattern 0.##### shows up to five decimals and none for whole values: 3 shows as 3 and
		// 0.000123 as 0.00012. This one DecimalFormat instance is reused by the damping slider and
		// by both UX sliders.
		formatter = new DecimalFormat("0.#####");
		minForceSlider.setNumberFormat(formatter);

		minVelocitySlider = new SliderWithField(0.001, 100, AppSettings.getSpringDamping(), 100);
		minVelocitySlider.setLogScale(true);
		minVelocitySlider.setValue(AppSettings.getSpringDamping());
		minVelocitySlider.setUnbounded(true, true);
		minVelocitySlider.setNumberFormat(formatter);

		// Fill and line color swatches, shown only while body color is off.
		JLabel fillColorLabel = new JLabel("   FillColor ", null, SwingConstants.LEFT);
		fillColorPanel = new ColorSwatch(AppSettings.getVelocityColor().toAWTColor());

		JLabel lineColorLabel = new JLabel("   LineColor ", null, SwingConstants.LEFT);
		lineColorLabel.setMinimumSize(labelBounds);
		lineColorPanel = new ColorSwatch(AppSettings.getForceColor().toAWTColor());

		// Row that holds the body colour checkbox followed by the fill and line swatches, laid out
		// left to right with BoxLayout.LINE_AXIS.
		JPanel velocityPanel = new JPanel();
        		velocityPanel.setLayout(new BoxLayout(velocityPanel, BoxLayout.LINE_AXIS)); 
 		velocityPanel.add(showBodyColor);
 		velocityPanel.add(fillColorLabel);
 		velocityPanel.add(fillColorPanel);
 		velocityPanel.add(lineColorLabel);
 		velocityPanel.add(lineColorPanel);
		// Sets visibility before the listener is attached, so the first display already matches
		// the checkbox.
		boolean visible = !showBodyColor.isSelected();
		fillColorLabel.setVisible(visible);
		fillColorPanel.setVisible(visible);
		lineColorLabel.setVisible(visible);
		lineColorPanel.setVisible(visible);

		// A checkbox's ChangeListener fires on rollover and press as well as on selection. Because
		// visibility is recomputed from isSelected() each time, those extra calls change nothing.
		showBodyColor.addChangeListener(new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				boolean visible = !showBodyColor.isSelected();
				fillColorLabel.setVisible(visible);
				fillColorPanel.setVisible(visible);
				lineColorLabel.setVisible(visible);
				lineColorPanel.setVisible(visible);
			}
		});

		// Rebuilds the text preview when the family changes. An ItemListener is called for both
		// the deselected old item and the selected new one; the font is rebuilt from the current
		// control state each time, so both calls give the same result. Style and size are taken
		// the same way as in stateChanged.
		textFontFamilyCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				String fontName = (String)textFontFamilyCombo.getSelectedItem();
				int index = 0;
				if (textItalicToggle.isSelected()) {
				index |= Font.ITALIC;
				}
				if (textBoldToggle.isSelected()) {
				index |= Font.BOLD;
				}
				int fontSize = ((Number)textFontSizeSpinner.getValue()).intValue();
				Font f = new Font(fontName, index, fontSize);
				textFontPreviewLabel.setFont(f);
			}
		});

		// Same rebuild for the GUI font preview, reading the GUI row's combo, toggles and spinner.
		guiFontFamilyCombo.addItemListener(new ItemListener() {
			@Override
			public void itemStateChanged(ItemEvent e) {
				String fontName = (String)guiFontFamilyCombo.getSelectedItem();
				int index = 0;
				if (guiItalicToggle.isSelected()) {
				index |= Font.ITALIC;
				}
				if (guiBoldToggle.isSelected()) {
				index |= Font.BOLD;
				}
				int fontSize = ((Number)guiFontSizeSpinner.getValue()).intValue();
				Font f = new Font(fontName, index, fontSize);
				guiFontPreviewLabel.setFont(f);
			}
		});

	    	showFbdName = new JCheckBox(Messages.lookup("preferences.fbd.name"));
	    	showFbdValue = new JCheckBox(Messages.lookup("preferences.fbd.value"));
	    	showFbdAngles = new JCheckBox(Messages.lookup("preferences.fbd.angles"));
	    	showFbdComponents = new JCheckBox(Messages.lookup("preferences.fbd.components"));
	    	showFbdVectors = new JCheckBox(Messages.lookup("preferences.fbd.vectors"));
	    	showFbdSimilarForces = new JCheckBox(Messages.lookup("preferences.fbd.similarforces"));
	    	showFbdName.setSelected(AppSettings.showToolbar);
	    	showFbdValue.setSelected(AppSettings.showStatusBar);
		showFbdAngles.setSelected(AppSettings.showInspector);
	    	showFbdComponents.setSelected(AppSettings.showTimeline);
	    	showFbdVectors.setSelected(AppSettings.logEvents);
	    	showFbdSimilarForces.setSelected(AppSettings.recordHistory);

		JLabel verticalSyncLabel = new JLabel(Messages.lookup("panel.preferences.verticalSync"),
				Icons.aboutIcon, SwingConstants.LEFT);
		verticalSyncLabel.setToolTipText(Messages.lookup("panel.preferences.verticalSync.tooltip"));
		verticalSyncLabel.setMinimumSize(labelBounds);	
		verticalSyncCheckBox = new JCheckBox();
		verticalSyncCheckBox.setSelected(AppSettings.isShowJoints());

		JLabel allowRunInBgLabel = new JLabel(Messages.lookup("panel.preferences.allowRunInBg"),
				Icons.aboutIcon, SwingConstants.LEFT);
		allowRunInBgLabel.setToolTipText(Messages.lookup("panel.preferences.allowRunInBg.tooltip"));
		allowRunInBgLabel.setMinimumSize(labelBounds);	
		allowRunInBackground = new JCheckBox();
		allowRunInBackground.setSelected(AppSettings.paused);

		JLabel naturalScrollLabel = new JLabel(Messages.lookup("panel.preferences.naturalScroll"),
				Icons.aboutIcon, SwingConstants.LEFT);
		naturalScrollLabel.setToolTipText(Messages.lookup("panel.preferences.naturalScroll.tooltip"));
		naturalScrollLabel.setMinimumSize(labelBounds);	
		naturalScrollCheckBox = new JCheckBox();
		naturalScrollCheckBox.setSelected(AppSettings.showWelcome);

		JLabel enableRightMouseDragLabel = new JLabel(Messages.lookup("panel.preferences.enableRightMouseDrag"),
				Icons.aboutIcon, SwingConstants.LEFT);
		enableRightMouseDragLabel.setToolTipText(Messages.lookup("panel.preferences.enableRightMouseDrag.tooltip"));
		enableRightMouseDragLabel.setMinimumSize(labelBounds);	
		enableRightMouseDrag = new JCheckBox();
		enableRightMouseDrag.setSelected(AppSettings.debugMode);	

		JLabel enableCameraDampingLabel = new JLabel(Messages.lookup("panel.preferences.enableCameraDamping"),
				Icons.aboutIcon, SwingConstants.LEFT);
		enableCameraDampingLabel.setToolTipText(Messages.lookup("panel.preferences.enableCameraDamping.tooltip"));
		enableCameraDampingLabel.setMinimumSize(labelBounds);	
		enableCameraDamping = new JCheckBox();
		enableCameraDamping.setSelected(AppSettings.smoothing);

		JLabel cameraDampingFactorLabel = new JLabel(Messages.lookup("panel.preferences.cameraDampingFactor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		cameraDampingFactorLabel.setToolTipText(Messages.lookup("panel.preferences.cameraDampingFactor.tooltip"));
		cameraDampingFactorLabel.setMinimumSize(labelBounds);	
		// Range 0.49..0.99, seeded from AppSettings.zoomFactor and written back to zoomFactor on
		// apply. It shares the 0.##### formatter.
		cameraDampingSlider = new SliderWithField(0.49, 0.99, AppSettings.zoomFactor, 50);
		cameraDampingSlider.onDragEnd(4);
		cameraDampingSlider.setNumberFormat(formatter);

		JLabel zoomFactorLabel = new JLabel(Messages.lookup("panel.preferences.zoomFactor"),
				Icons.aboutIcon, SwingConstants.LEFT);
		zoomFactorLabel.setToolTipText(Messages.lookup("panel.preferences.zoomFactor.tooltip"));
		zoomFactorLabel.setMinimumSize(labelBounds);	
		// Same range, seeded from decayRate. applyToSettings stores the value and its reciprocal.
		zoomFactorSlider = new SliderWithField(0.49, 0.99, AppSettings.decayRate, 50);
		zoomFactorSlider.onDragEnd(4);
		zoomFactorSlider.setNumberFormat(formatter);
		
		// Create a panel to hold all other components.
		JPanel generalPanel = new JPanel();

		// Text section: font family, the size and style toolbar, and decimal places.
		JPanel textInfoPanel = new JPanel();
            		// Create titled border with title position
            		TitledBorder textInfoBorder =
		BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),
							Messages.lookup("panel.settings.section.textInfo"));
            		textInfoBorder.setTitlePosition(TitledBorder.TOP);
		textInfoPanel.setBorder(textInfoBorder);
		// Every GroupLayout in this class follows one pattern. The horizontal group is a sequence
		// of two parallel groups, giving a label column and a control column. The vertical group
		// is a sequence of parallel pairs, one per row. GroupLayout needs each component in both
		// groups, so a control added to one group must also be added to the other.
		GroupLayout textInfoLayout = new GroupLayout(textInfoPanel);
		textInfoPanel.setLayout(textInfoLayout);
		textInfoLayout.setAutoCreateContainerGaps(true);
		textInfoLayout.setAutoCreateGaps(true);
		textInfoLayout.setHorizontalGroup(textInfoLayout.createSequentialGroup()
				.addGroup(textInfoLayout.createParallelGroup()		
						.addComponent(textFontNameLabel)
						.addComponent(textFontSizeLabel)
						.addComponent(decimalPlacesLabel))
				.addGroup(textInfoLayout.createParallelGroup()		
						.addComponent(textFontFamilyCombo)
						.addComponent(textFontToolBar)
						.addComponent(decimalPlacesSpinner))
		);

		// PREFERRED_SIZE, DEFAULT_SIZE, PREFERRED_SIZE pins each control to its preferred height,
		// so rows do not stretch when the tab grows.
		textInfoLayout.setVerticalGroup(textInfoLayout.createSequentialGroup()
				.addGroup(textInfoLayout.createParallelGroup()	
						.addComponent(textFontNameLabel)
						.addComponent(textFontFamilyCombo, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(textInfoLayout.createParallelGroup()	
						.addComponent(textFontSizeLabel)
						.addComponent(textFontToolBar, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(textInfoLayout.createParallelGroup()	
						.addComponent(decimalPlacesLabel)
						.addComponent(decimalPlacesSpinner, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		// Render section: ten rows, each pairing a label with a checkbox or a colour panel.
		JPanel renderPanel = new JPanel();
            		// Create titled border with title position
            		TitledBorder renderBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.settings.section.renderSetting"));
            		renderBorder.setTitlePosition(TitledBorder.TOP);
		renderPanel.setBorder(renderBorder);
		GroupLayout renderLayout = new GroupLayout(renderPanel);
		renderPanel.setLayout(renderLayout);
		renderLayout.setAutoCreateContainerGaps(true);
		renderLayout.setAutoCreateGaps(true);
		renderLayout.setHorizontalGroup(renderLayout.createSequentialGroup()
				.addGroup(renderLayout.createParallelGroup()		
						.addComponent(zoomLevelLabel)
						.addComponent(timeLabelLabel)
						.addComponent(bodyStencilingLabel)
						.addComponent(scaleLabel)						
						.addComponent(bodyAabbLabel)		
						.addComponent(gridColorLabel)						
						.addComponent(electricFieldLabel)						
						.addComponent(magneticFieldLabel)						
						.addComponent(chargeFieldLabel)						
						.addComponent(randomJointColorLabel))
				.addGroup(renderLayout.createParallelGroup()		
						.addComponent(showZoomLevel)
						.addComponent(showTimeLabel)
						.addComponent(showBodyStenciling)
						.addComponent(showScale)						
						.addComponent(aabbColorButton)						
						.addComponent(gridColorButton)						
						.addComponent(electricFieldColorButton)						
						.addComponent(magneticFieldColorButton)
						.addComponent(showChargeField)
						.addComponent(randomJointColorButton))
		);

		// The first four rows use the default alignment. From the AABB row on, CENTER alignment
		// centres each label against its colour panel.
		renderLayout.setVerticalGroup(renderLayout.createSequentialGroup()
				.addGroup(renderLayout.createParallelGroup()	
						.addComponent(zoomLevelLabel)
						.addComponent(showZoomLevel, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup()	
						.addComponent(timeLabelLabel)
						.addComponent(showTimeLabel, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup()	
						.addComponent(bodyStencilingLabel)
						.addComponent(showBodyStenciling, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup()	
						.addComponent(scaleLabel)
						.addComponent(showScale, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyAabbLabel)
						.addComponent(aabbColorButton, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(gridColorLabel)
						.addComponent(gridColorButton, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(electricFieldLabel)
						.addComponent(electricFieldColorButton, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(magneticFieldLabel)
						.addComponent(magneticFieldColorButton, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(chargeFieldLabel)
						.addComponent(showChargeField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(renderLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(randomJointColorLabel)
						.addComponent(randomJointColorButton, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		GroupLayout generalLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalLayout);
		generalLayout.setAutoCreateContainerGaps(true);
		generalLayout.setAutoCreateGaps(true);

		// Both sections stretch to the full width (maximum Short.MAX_VALUE) and are stacked with
		// the text section above the render section.
		generalLayout.setHorizontalGroup(generalLayout.createParallelGroup()
				.addComponent(textInfoPanel, 
						GroupLayout.PREFERRED_SIZE, 
						GroupLayout.DEFAULT_SIZE, 
						Short.MAX_VALUE)
				.addComponent(renderPanel, 
						GroupLayout.PREFERRED_SIZE, 
						GroupLayout.DEFAULT_SIZE, 
						Short.MAX_VALUE)
		);

		generalLayout.setVerticalGroup(generalLayout.createSequentialGroup()
				.addComponent(textInfoPanel)
				.addComponent(renderPanel)
		);

		// Three rows of two FBD checkboxes, paired in the vertical group as name/value,
		// angles/components and vectors/similar forces.
		JPanel fbdOptionsPanel = new JPanel();
		GroupLayout fbdOptionsLayout = new GroupLayout(fbdOptionsPanel);
		fbdOptionsPanel.setLayout(fbdOptionsLayout);
		fbdOptionsLayout.setAutoCreateContainerGaps(true);
		fbdOptionsLayout.setAutoCreateGaps(true);
		fbdOptionsLayout.setHorizontalGroup(fbdOptionsLayout.createSequentialGroup()
				.addGroup(fbdOptionsLayout.createParallelGroup()		
						.addComponent(showFbdName)
						.addComponent(showFbdAngles)
						.addComponent(showFbdVectors))
				.addGroup(fbdOptionsLayout.createParallelGroup()		
						.addComponent(showFbdValue)
						.addComponent(showFbdComponents)
						.addComponent(showFbdSimilarForces))
		);

		fbdOptionsLayout.setVerticalGroup(fbdOptionsLayout.createSequentialGroup()
				.addGroup(fbdOptionsLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(showFbdName, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(showFbdValue, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdOptionsLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(showFbdAngles, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(showFbdComponents, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdOptionsLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(showFbdVectors, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(showFbdSimilarForces, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);


		// Label for the FBD options grid in the FBD tab.
		JLabel forceOptionsLabel = new JLabel(Messages.lookup("panel.preferences.forceoptions"),
				Icons.aboutIcon, SwingConstants.LEFT);
		forceOptionsLabel.setToolTipText(Messages.lookup("panel.preferences.forceoptions.tooltip"));
		forceOptionsLabel.setMinimumSize(labelBounds);	
	    	// The four body checkboxes; the AppSettings fields they map to are listed with the
	    	// showBodyAngles field.
	    	showBodyAngles = new JCheckBox(Messages.lookup("preferences.body.angle"));
	    	showBodyAngles.setSelected(AppSettings.exportOnExit);
	    	showBodyValues = new JCheckBox(Messages.lookup("preferences.body.value"));
	    	showBodyValues.setSelected(AppSettings.confirmExit);
	    	showBodyVectors = new JCheckBox(Messages.lookup("preferences.body.vectors"));
	    	showBodyVectors.setSelected(AppSettings.autoSave);
	    	showBodyComponents = new JCheckBox(Messages.lookup("preferences.body.components"));
	    	showBodyComponents.setSelected(AppSettings.invertAxes);

		// Two-by-two grid with angles and values on the first row and vectors and components on
		// the second.
		JPanel bodyOptionsPanel = new JPanel();
		GroupLayout bodyOptionsLayout = new GroupLayout(bodyOptionsPanel);
		bodyOptionsPanel.setLayout(bodyOptionsLayout);
		bodyOptionsLayout.setAutoCreateContainerGaps(true);
		bodyOptionsLayout.setAutoCreateGaps(true);
		bodyOptionsLayout.setHorizontalGroup(bodyOptionsLayout.createSequentialGroup()
				.addGroup(bodyOptionsLayout.createParallelGroup()		
						.addComponent(showBodyAngles)
						.addComponent(showBodyVectors))
				.addGroup(bodyOptionsLayout.createParallelGroup()		
						.addComponent(showBodyValues)
						.addComponent(showBodyComponents))
		);

		bodyOptionsLayout.setVerticalGroup(bodyOptionsLayout.createSequentialGroup()
				.addGroup(bodyOptionsLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(showBodyAngles, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(showBodyValues, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyOptionsLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(showBodyVectors, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(showBodyComponents, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		// Stacks the maximum-speed slider above the body options grid, so both share the first row
		// of the Body tab. No container gaps are set here, which keeps the stacked panel flush
		// with the outer rows.
		JPanel bodyOpacityPanel = new JPanel();
		GroupLayout bodyOpacityLayout = new GroupLayout(bodyOpacityPanel);
		bodyOpacityPanel.setLayout(bodyOpacityLayout);
		bodyOpacityLayout.setAutoCreateGaps(true);
		bodyOpacityLayout.setHorizontalGroup(bodyOpacityLayout.createParallelGroup()		
				.addComponent(velocitySlider, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
				.addComponent(bodyOptionsPanel, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
		);
		bodyOpacityLayout.setVerticalGroup(bodyOpacityLayout.createSequentialGroup()
				.addComponent(velocitySlider)
				.addComponent(bodyOptionsPanel)
		);


        		// Body tab with thirteen label/control rows.
        		JPanel bodyPanel = new JPanel();
            		TitledBorder bodyPanelBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.preferences.section.body"));
            		bodyPanelBorder.setTitlePosition(TitledBorder.TOP);
		GroupLayout bodyLayout = new GroupLayout(bodyPanel);
		bodyPanel.setLayout(bodyLayout);
		bodyLayout.setAutoCreateContainerGaps(true);
        		bodyLayout.setAutoCreateGaps(true);
 
		// The vertical group below decides which label pairs with which control. The order inside
		// these two parallel groups only decides which column a component goes in.
		bodyLayout.setHorizontalGroup(bodyLayout.createSequentialGroup()
				.addGroup(bodyLayout.createParallelGroup()		
						.addComponent(sliderVelocityLabel)
						.addComponent(minSliderVelocityLabel)
						.addComponent(bodyVelocitiesLabel)
						.addComponent(bodyColorLabel)
						.addComponent(bodyLabelsLabel)
						.addComponent(bodyPositionInfoLabel)
						.addComponent(bodyCenterLabel)
						.addComponent(bodySleepColorLabel)
						.addComponent(bodyInactiveColorLabel)
						.addComponent(selectedColorLabel)
						.addComponent(fixtureNormalsLabel)
 						.addComponent(bodyChargeLabel)
						.addComponent(bodyOpacityLabel))
				.addGroup(bodyLayout.createParallelGroup()		
						.addComponent(bodyOpacityPanel)
						.addComponent(minVelocitySlider)
						.addComponent(bodyVelocityColorButton)
						.addComponent(velocityPanel)
						.addComponent(showBodyLabels)
						.addComponent(showBodyPositionInfo)
						.addComponent(bodyCenterColorButton)
						.addComponent(bodySleepColorButton)
						.addComponent(bodyInactiveColorButton)
						.addComponent(selectedColorButton)						
						.addComponent(fixtureNormalsColorButton)						
 						.addComponent(bodyChargeColorButton)                           
 						.addComponent(bodyOpacitySlider))
		);

		// The first two rows use LEADING alignment, so each label stays at the top of its taller
		// control. The remaining rows are centred.
		bodyLayout.setVerticalGroup(bodyLayout.createSequentialGroup()
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)	
						.addComponent(sliderVelocityLabel)
						.addComponent(bodyOpacityPanel, 
							GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, 
							GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.LEADING)	
						.addComponent(minSliderVelocityLabel)
						.addComponent(minVelocitySlider, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyVelocitiesLabel)
						.addComponent(bodyVelocityColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyColorLabel)
						.addComponent(velocityPanel, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyLabelsLabel)
						.addComponent(showBodyLabels, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyPositionInfoLabel)
						.addComponent(showBodyPositionInfo, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyCenterLabel)
						.addComponent(bodyCenterColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodySleepColorLabel)
						.addComponent(bodySleepColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(bodyInactiveColorLabel)
						.addComponent(bodyInactiveColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(selectedColorLabel)
						.addComponent(selectedColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(fixtureNormalsLabel)
						.addComponent(fixtureNormalsColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
 				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)			
						.addComponent(bodyChargeLabel)
						.addComponent(bodyChargeColorButton, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
 				.addGroup(bodyLayout.createParallelGroup(GroupLayout.Alignment.CENTER)			
						.addComponent(bodyOpacityLabel)
						.addComponent(bodyOpacitySlider, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

        		// FBD tab: speed slider, options grid, stiffness slider and nine force colour
        		// rows.
        		JPanel fbdPanel = new JPanel();
            		TitledBorder fbdPanelBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.section.fbd"));
            		fbdPanelBorder.setTitlePosition(TitledBorder.TOP);

		// Button i is built from slot i of the AppSettings label, body colour and label-visible
		// lists. The array length of 9 must match the nine rows laid out below, which use indices
		// 0 through 8 directly.
		fbdColorButtons = new NamedColorPanel[9];
            			for (int i=0; i<fbdColorButtons.length; i++)
			{
                				fbdColorButtons[i] = new NamedColorPanel(
						AppSettings.getLabel(i), AppSettings.getBodyColor(i).toAWTColor(),
						AppSettings.isLabelVisible(i));
			} 
			// When SimphyFrame.debugMode is set, prints the first body colour to standard output.
			if (SimphyFrame.debugMode) { System.out.println("a="+AppSettings.getBodyColor(0)); }

		GroupLayout fbdLayout = new GroupLayout(fbdPanel);
		fbdPanel.setLayout(fbdLayout);
		fbdLayout.setAutoCreateContainerGaps(true);
		fbdLayout.setAutoCreateGaps(true);
        		
		// The labels here are not in on-screen row order; the rows come from the vertical group.
		fbdLayout.setHorizontalGroup(fbdLayout.createSequentialGroup()
				.addGroup(fbdLayout.createParallelGroup()		
						.addComponent(sliderFbdLabel)
						.addComponent(forceOptionsLabel)
						.addComponent(sliderMinForceLabel)
						.addComponent(gravityForcesLabel)
						.addComponent(frictionForcesLabel)
						.addComponent(normalForcesLabel)
						.addComponent(tensionForcesLabel)
						.addComponent(hingeForcesLabel)
						.addComponent(springForcesLabel)
						.addComponent(fieldForcesLabel)
						.addComponent(extForcesLabel)
						.addComponent(psuedoForcesLabel))
				.addGroup(fbdLayout.createParallelGroup()	
						.addComponent(fbdSlider)
						.addComponent(fbdOptionsPanel)
						.addComponent(minForceSlider)
						.addComponent(fbdColorButtons[0])
						.addComponent(fbdColorButtons[1])
						.addComponent(fbdColorButtons[2])
						.addComponent(fbdColorButtons[3])
						.addComponent(fbdColorButtons[4])
						.addComponent(fbdColorButtons[5])
						.addComponent(fbdColorButtons[6])
						.addComponent(fbdColorButtons[7])
						.addComponent(fbdColorButtons[8])
)
		);

		// Rows pair each force label with a colour slot: gravity 0, friction 1, normal 2, tension
		// 3, hinge 4, spring 5, field 6, external 7 and psuedoForcesLabel 8. All three size
		// arguments are PREFERRED_SIZE, so each control stays at its preferred height.
		fbdLayout.setVerticalGroup(fbdLayout.createSequentialGroup()
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(sliderFbdLabel)
						.addComponent(fbdSlider, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.LEADING)		
						.addComponent(forceOptionsLabel)
						.addComponent(fbdOptionsPanel, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(sliderMinForceLabel)
						.addComponent(minForceSlider, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(gravityForcesLabel)
						.addComponent(fbdColorButtons[0], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(frictionForcesLabel)
						.addComponent(fbdColorButtons[1], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(normalForcesLabel)
						.addComponent(fbdColorButtons[2], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(tensionForcesLabel)
						.addComponent(fbdColorButtons[3], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(hingeForcesLabel)
						.addComponent(fbdColorButtons[4], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(springForcesLabel)
						.addComponent(fbdColorButtons[5], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(fieldForcesLabel)
						.addComponent(fbdColorButtons[6], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(extForcesLabel)
						.addComponent(fbdColorButtons[7], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(fbdLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
						.addComponent(psuedoForcesLabel)
						.addComponent(fbdColorButtons[8], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
		);
            
 		// Converts each stored theme int through the application's own Color type into an AWT
 		// colour for its swatch.
 		themeColorPanels = new ColorSwatch[AppSettings.themeIds.length];
		for (int i = 0; i < AppSettings.themeIds.length; i++)
		{
			themeColorPanels[i] = new ColorSwatch((new org.dornenor.simphy.gfx.Color(AppSettings.themeIds[i])).toAWTColor());
		}
		themeComboBox = new JComboBox<String>();
		// Nine display names. Their positions 0..8 are the cases matched in the listener below;
		// the names are not localized and are not used to pick a theme.
		String[] presetList = new String[]{
					"Default Theme",
                    				"Gray Theme",
                    				"Sandstone Theme",
                    				"Sky Theme",
                    				"Blue Theme",
                    				"Green Theme",
                    				"BlackTheme",
                    				"Darcula Theme",
                    				"Emerald Theme"
                	};
		themeComboBox.setModel(new DefaultComboBoxModel<String>(presetList));
		themeComboBox.setSelectedItem(0);
		// Copies the chosen preset into the swatches. Index 0, and any index outside 1..8 such as
		// -1 when nothing is selected, falls back to DEFAULT_THEME. The loop runs over the
		// preset's length, so no preset may hold more entries than there are swatches. Nothing is
		// stored until applyToSettings.
		themeComboBox.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent ae)
			{
				int[] newTheme = org.dornenor.simphy.gui.Gui.DEFAULT_THEME;
				switch (themeComboBox.getSelectedIndex())
				{
					case  1: newTheme = org.dornenor.simphy.gui.Gui.GRAY_THEME; break;
					case  2: newTheme = org.dornenor.simphy.gui.Gui.SANDSTONE_THEME; break;
					case  3: newTheme = org.dornenor.simphy.gui.Gui.SKY_THEME; break;
					case  4: newTheme = org.dornenor.simphy.gui.Gui.BLUE_THEME; break;
					case  5: newTheme = org.dornenor.simphy.gui.Gui.GREEN_THEME; break;
					case  6: newTheme = org.dornenor.simphy.gui.Gui.BLACK_THEME; break;
					case  7: newTheme = org.dornenor.simphy.gui.Gui.DARK_THEME; break;
					case  8: newTheme = org.dornenor.simphy.gui.Gui.EMERALD_THEME; break;
				}
				for (int i = 0; i < newTheme.length; i++)
				{
					// Each preset int goes through gfx.Color to an AWT colour, the same conversion
					// used when the swatches were first built.
					themeColorPanels[i].setColor(new org.dornenor.simphy.gfx.Color(newTheme[i]).toAWTColor());
				}
			}
		});

		// GUI tab: theme chooser, ten colour rows, the GUI font rows and the navigation bar
		// option.
		JPanel guiPanel = new JPanel();
		JLabel guiBackgroundLabel = new JLabel(Messages.lookup("panel.preferences.gui.background"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiBackgroundLabel.setToolTipText(Messages.lookup("panel.preferences.gui.background.tooltip"));
		guiBackgroundLabel.setMinimumSize(labelBounds);
		JLabel guiThemeLabel = new JLabel(Messages.lookup("panel.preferences.gui.theme"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiThemeLabel.setToolTipText(Messages.lookup("panel.preferences.gui.theme.tooltip"));
		guiThemeLabel.setMinimumSize(labelBounds);
		JLabel guiTextLabel = new JLabel(Messages.lookup("panel.preferences.gui.text"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiTextLabel.setToolTipText(Messages.lookup("panel.preferences.gui.text.tooltip"));
		guiTextLabel.setMinimumSize(labelBounds);
		JLabel guiTextBackgroundLabel = new JLabel(Messages.lookup("panel.preferences.gui.textbackground"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiTextBackgroundLabel.setToolTipText(Messages.lookup("panel.preferences.gui.textbackground.tooltip"));
		guiTextBackgroundLabel.setMinimumSize(labelBounds);
		JLabel guiBorderLabel = new JLabel(Messages.lookup("panel.preferences.gui.border"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiBorderLabel.setToolTipText(Messages.lookup("panel.preferences.gui.border.tooltip"));
		guiBorderLabel.setMinimumSize(labelBounds);
		JLabel guiDisableLabel = new JLabel(Messages.lookup("panel.preferences.gui.disable"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiDisableLabel.setToolTipText(Messages.lookup("panel.preferences.gui.disable.tooltip"));
		guiDisableLabel.setMinimumSize(labelBounds);
		JLabel guiHoverLabel = new JLabel(Messages.lookup("panel.preferences.gui.hover"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiHoverLabel.setToolTipText(Messages.lookup("panel.preferences.gui.hover.tooltip"));
		guiHoverLabel.setMinimumSize(labelBounds);
		JLabel guiPressLabel = new JLabel(Messages.lookup("panel.preferences.gui.press"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiPressLabel.setToolTipText(Messages.lookup("panel.preferences.gui.press.tooltip"));
		guiPressLabel.setMinimumSize(labelBounds);
		JLabel guiFocusLabel = new JLabel(Messages.lookup("panel.preferences.gui.focus"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiFocusLabel.setToolTipText(Messages.lookup("panel.preferences.gui.focus.tooltip"));
		guiFocusLabel.setMinimumSize(labelBounds);
		JLabel guiSelectLabel = new JLabel(Messages.lookup("panel.preferences.gui.select"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiSelectLabel.setToolTipText(Messages.lookup("panel.preferences.gui.select.tooltip"));
		guiSelectLabel.setMinimumSize(labelBounds);
		JLabel guiIconTintLabel = new JLabel(Messages.lookup("panel.preferences.gui.iconTint"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiIconTintLabel.setToolTipText(Messages.lookup("panel.preferences.gui.iconTint.tooltip"));
		guiIconTintLabel.setMinimumSize(labelBounds);
		JLabel guiNavbarLabel = new JLabel(Messages.lookup("panel.preferences.gui.displayNavbar"),
				Icons.aboutIcon, SwingConstants.LEFT);
		guiNavbarLabel.setToolTipText(Messages.lookup("panel.preferences.gui.displayNavbar.tooltip"));
		guiNavbarLabel.setMinimumSize(labelBounds);
            		showNavToolbar = new JCheckBox(Messages.lookup("preferences.gui.navtoolbar"));
            		// With its border removed, the checkbox has no inset padding around it.
            		showNavToolbar.setBorder(null);
		showNavToolbar.setSelected(GuiManager.isNavBarShown());

		// Row i of the ten colour rows pairs a label with themeColorPanels[i]. Indices 0 through 9
		// are used directly, so AppSettings.themeIds needs at least ten entries or this layout
		// throws ArrayIndexOutOfBoundsException.
		GroupLayout GuiLayout = new GroupLayout(guiPanel);
		GuiLayout.setAutoCreateContainerGaps(true);
		GuiLayout.setAutoCreateGaps(true);
		guiPanel.setLayout(GuiLayout);
		GuiLayout.setHorizontalGroup(GuiLayout.createSequentialGroup()
				.addGroup(GuiLayout.createParallelGroup()		
						.addComponent(guiThemeLabel)
						.addComponent(guiBackgroundLabel)
						.addComponent(guiTextLabel)
						.addComponent(guiTextBackgroundLabel)
						.addComponent(guiBorderLabel)
						.addComponent(guiDisableLabel)
						.addComponent(guiHoverLabel)
						.addComponent(guiPressLabel)
						.addComponent(guiFocusLabel)
						.addComponent(guiSelectLabel)
						.addComponent(guiIconTintLabel)
						.addComponent(guiFontNameLabel)
						.addComponent(guiFontSizeLabel)
						.addComponent(guiNavbarLabel))
				.addGroup(GuiLayout.createParallelGroup()
						.addComponent(themeComboBox)
						.addComponent(themeColorPanels[0])	
						.addComponent(themeColorPanels[1])	
						.addComponent(themeColorPanels[2])
						.addComponent(themeColorPanels[3])	
						.addComponent(themeColorPanels[4])	
						.addComponent(themeColorPanels[5])	
						.addComponent(themeColorPanels[6])
						.addComponent(themeColorPanels[7])	
						.addComponent(themeColorPanels[8])
						.addComponent(themeColorPanels[9])						
						.addComponent(guiFontFamilyCombo)
						.addComponent(guiFontToolBar)
						.addComponent(showNavToolbar))
		);

		GuiLayout.setVerticalGroup(GuiLayout.createSequentialGroup()
				.addGroup(GuiLayout.createParallelGroup()	
						.addComponent(guiThemeLabel)
						.addComponent(themeComboBox, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))										.addGroup(GuiLayout.createParallelGroup()	
						.addComponent(guiBackgroundLabel)
						.addComponent(themeColorPanels[0], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup()	
						.addComponent(guiTextLabel)
						.addComponent(themeColorPanels[1], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup()	
						.addComponent(guiTextBackgroundLabel)
						.addComponent(themeColorPanels[2], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup()	
						.addComponent(guiBorderLabel)
						.addComponent(themeColorPanels[3], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(guiDisableLabel)
						.addComponent(themeColorPanels[4], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiHoverLabel)
						.addComponent(themeColorPanels[5], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiPressLabel)
						.addComponent(themeColorPanels[6], GroupLayout.PREFERRED_SIZE, 
							GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiFocusLabel)
						.addComponent(themeColorPanels[7], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))					
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiSelectLabel)
						.addComponent(themeColorPanels[8], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiIconTintLabel)
						.addComponent(themeColorPanels[9], GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))					
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiFontNameLabel)
						.addComponent(guiFontFamilyCombo, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))					
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiFontSizeLabel)
						.addComponent(guiFontToolBar, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))				
				.addGroup(GuiLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(guiNavbarLabel)
						.addComponent(showNavToolbar, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE))					
		);


		// UX tab: five checkboxes and two sliders in label/control rows.
		JPanel uxPanel = new JPanel();
		GroupLayout UxLayout = new GroupLayout(uxPanel);
		UxLayout.setAutoCreateContainerGaps(true);
		UxLayout.setAutoCreateGaps(true);
		uxPanel.setLayout(UxLayout);
		UxLayout.setHorizontalGroup(UxLayout.createSequentialGroup()
				.addGroup(UxLayout.createParallelGroup()		
						.addComponent(verticalSyncLabel)
						.addComponent(allowRunInBgLabel)
						.addComponent(naturalScrollLabel)
						.addComponent(enableRightMouseDragLabel)
						.addComponent(enableCameraDampingLabel)
						.addComponent(cameraDampingFactorLabel)
						.addComponent(zoomFactorLabel))
				.addGroup(UxLayout.createParallelGroup()	
						.addComponent(verticalSyncCheckBox)
						.addComponent(allowRunInBackground)
						.addComponent(naturalScrollCheckBox)
						.addComponent(enableRightMouseDrag)
						.addComponent(enableCameraDamping)
						.addComponent(cameraDampingSlider)
						.addComponent(zoomFactorSlider))
		);

		UxLayout.setVerticalGroup(UxLayout.createSequentialGroup()
				.addGroup(UxLayout.createParallelGroup()	
						.addComponent(verticalSyncLabel)
						.addComponent(verticalSyncCheckBox, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(UxLayout.createParallelGroup()	
						.addComponent(allowRunInBgLabel)
						.addComponent(allowRunInBackground, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(UxLayout.createParallelGroup()	
						.addComponent(naturalScrollLabel)
						.addComponent(naturalScrollCheckBox, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(UxLayout.createParallelGroup()	
						.addComponent(enableRightMouseDragLabel)
						.addComponent(enableRightMouseDrag, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(UxLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(enableCameraDampingLabel)
						.addComponent(enableCameraDamping, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))					
				.addGroup(UxLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(cameraDampingFactorLabel)
						.addComponent(cameraDampingSlider, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(UxLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(zoomFactorLabel)
						.addComponent(zoomFactorSlider, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))					
		);

		// Add the tabs to the main panel.
        		setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
        		// Adds the tabs in display order. addSimulationTabs adds Simulation and Solver
        		// between GUI and UX, so they get indices 4 and 5.
        		addTab(Messages.lookup("panel.section.general"), generalPanel);
        		addTab(Messages.lookup("panel.preferences.section.body"), bodyPanel);
        		addTab(Messages.lookup("panel.preferences.section.fbd"), fbdPanel);
        		addTab(Messages.lookup("panel.preferences.section.gui"), guiPanel);
        		// Must run inside the constructor. It creates the simulation fields and the two
        		// mixing combos that applyToSettings, saveSimulationSettings and both validation
        		// methods read; those fields stay null until it runs.
        		addSimulationTabs();
        		addTab(Messages.lookup("panel.preferences.section.uxSettings"), uxPanel);
		if (tabIndex >= 0 && tabIndex < getTabCount()) { setSelectedIndex(tabIndex); }
	}

	/**
	 * Writes every control back to AppSettings and GuiManager, and finally writes the simulation
	 * fields into settings. Nothing here checks ranges; isValidInput covers only the simulation
	 * and solver fields, which reach Settings through saveSimulationSettings at the end.
	 */
	public void applyToSettings()
	{
 		// Spinner values arrive as Number, so intValue() turns them into the int precision.
 		AppSettings.setPrecision(((Number)decimalPlacesSpinner.getValue()).intValue());
		// Each NamedColorPanel gives two values: its AWT colour, converted with
		// gfx.Color.fromAWTColor, and its check state, which goes to a separate setter.
		AppSettings.setFillColor(org.dornenor.simphy.gfx.Color.fromAWTColor(bodySleepColorButton.getColor()));
		AppSettings.setShowCenterMarks(bodySleepColorButton.isChecked());
		AppSettings.setTextColor(org.dornenor.simphy.gfx.Color.fromAWTColor(bodyCenterColorButton.getColor()));
 		AppSettings.setShowAxisLabels(bodyCenterColorButton.isChecked());
		AppSettings.setSimulating(showBodyColor.isSelected());
 		AppSettings.setGridColor(org.dornenor.simphy.gfx.Color.fromAWTColor(bodyInactiveColorButton.getColor()));
 		AppSettings.setShowOutlines(bodyInactiveColorButton.isChecked());
  		AppSettings.setShowAxes(showBodyLabels.isSelected());
		AppSettings.setShowGrid(showBodyStenciling.isSelected());
		AppSettings.setShowHud(gridColorButton.isChecked());
		AppSettings.setOverlayColor(org.dornenor.simphy.gfx.Color.fromAWTColor(gridColorButton.getColor()));
		// Always set to true, whatever the state of the controls on this panel.
		AppSettings.setShowVelocityVectors(true);
		AppSettings.setAutoFit(showBodyPositionInfo.isSelected());
		AppSettings.setShowLabels(showTimeLabel.isSelected());
		AppSettings.setShowLegend(showScale.isSelected());
		AppSettings.setSelectionColor(org.dornenor.simphy.gfx.Color.fromAWTColor(selectedColorButton.getColor()));
		AppSettings.setShowForces(selectedColorButton.isChecked());
		// Written straight to the public field, the same way it was loaded.
		AppSettings.wrapText = showZoomLevel.isSelected();
  		AppSettings.setShowBackground(bodyChargeColorButton.isChecked());
		AppSettings.setForegroundColor(org.dornenor.simphy.gfx.Color.fromAWTColor(bodyChargeColorButton.getColor()));
		AppSettings.setMarkerColor(org.dornenor.simphy.gfx.Color.fromAWTColor(fixtureNormalsColorButton.getColor()));
		AppSettings.setShowMarkers(fixtureNormalsColorButton.isChecked());
		AppSettings.setShadowColor(org.dornenor.simphy.gfx.Color.fromAWTColor(bodyVelocityColorButton.getColor()));
		AppSettings.setShowShadows(bodyVelocityColorButton.isChecked());
		// The maximum and minimum speeds are written again here, although their slider listeners
		// already wrote them live.
		AppSettings.setMaximumSpeed(velocitySlider.getValue());
		AppSettings.setMinimumSpeed(fbdSlider.getValue());
		AppSettings.setSpringDamping(minVelocitySlider.getValue());
		AppSettings.setSpringStiffness(minForceSlider.getValue());
		// The fill and line swatches are read through getBackground(), because the fields are
		// declared as JPanel and expose no colour getter at that type.
		AppSettings.setVelocityColor(org.dornenor.simphy.gfx.Color.fromAWTColor(fillColorPanel.getBackground()));
		AppSettings.setForceColor(org.dornenor.simphy.gfx.Color.fromAWTColor(lineColorPanel.getBackground()));
		AppSettings.setHoverColor(org.dornenor.simphy.gfx.Color.fromAWTColor(electricFieldColorButton.getColor()));
		AppSettings.setPressedColor(org.dornenor.simphy.gfx.Color.fromAWTColor(magneticFieldColorButton.getColor()));
		AppSettings.setAutoScale(electricFieldColorButton.isChecked());
 		AppSettings.setAutoRedraw(magneticFieldColorButton.isChecked());
 		AppSettings.setRedrawOnChange(showChargeField.isSelected());
 		AppSettings.setMeasurementColor(org.dornenor.simphy.gfx.Color.fromAWTColor(aabbColorButton.getColor()));
 		AppSettings.setShowMeasurements(aabbColorButton.isChecked());
			// Writes the label text, colour and visibility of each of the nine FBD slots, using
			// the same index they were loaded from.
			for (int i=0; i<fbdColorButtons.length; i++)
			{
		  		AppSettings.setLabel(i, fbdColorButtons[i].getLabelText());
				AppSettings.setBodyColor(i,org.dornenor.simphy.gfx.Color.fromAWTColor(fbdColorButtons[i].getColor()));
		  		AppSettings.setLabelVisible(i, fbdColorButtons[i].isChecked());
			}
		AppSettings.showToolbar = showFbdName.isSelected();
		AppSettings.showStatusBar = showFbdValue.isSelected();
		AppSettings.showInspector = showFbdAngles.isSelected();
		AppSettings.showTimeline = showFbdComponents.isSelected();
		AppSettings.logEvents = showFbdVectors.isSelected();
		AppSettings.recordHistory = showFbdSimilarForces.isSelected();
		// The body checkboxes are written in a different order from their declaration, but each
		// still goes to the field it was loaded from.
		AppSettings.confirmExit = showBodyValues.isSelected();
		AppSettings.exportOnExit = showBodyAngles.isSelected();
		AppSettings.autoSave = showBodyVectors.isSelected();
		AppSettings.invertAxes = showBodyComponents.isSelected();
    		// The cast truncates toward zero: a slider reading of 37.8 stores 37.
    		AppSettings.maxTrailLength = (int)bodyOpacitySlider.getValue();
		AppSettings.setShowJoints(verticalSyncCheckBox.isSelected());
		AppSettings.paused = allowRunInBackground.isSelected();
		AppSettings.showWelcome = naturalScrollCheckBox.isSelected();
		AppSettings.debugMode = enableRightMouseDrag.isSelected();
		AppSettings.zoomFactor = cameraDampingSlider.getValue();
		AppSettings.smoothing = enableCameraDamping.isSelected();
		AppSettings.decayRate = zoomFactorSlider.getValue();
		// Keeps the reciprocal next to the decay rate: 0.8 gives 1.25 and 0.5 gives 2.0.
		AppSettings.inverseDecayRate = 1.0/AppSettings.decayRate;
 	AppSettings.snapToGrid = randomJointColorButton.isChecked();
		AppSettings.defaultColor = org.dornenor.simphy.gfx.Color.fromAWTColor(randomJointColorButton.getColor());

		// Writes the text font name and size together, and only when the size differs or the name
		// differs ignoring case. With the size still 12 and the stored name Arial, choosing arial
		// writes nothing; a size change also rewrites the name.
		int value = ((Number)textFontSizeSpinner.getValue()).intValue();
		String font = (String)textFontFamilyCombo.getSelectedItem();
      	if ((value != AppSettings.fontSize) || (!AppSettings.fontName.equalsIgnoreCase(font)))
      	{			
			AppSettings.fontName = font;
			AppSettings.fontSize = value;
      	}
		// The style is always rewritten from the toggles: bold alone gives 1, italic alone 2 and
		// both 3.
		AppSettings.fontStyle = (textBoldToggle.isSelected() ? Font.BOLD : 0) | (textItalicToggle.isSelected() ? Font.ITALIC : 0);
		// The GUI font fields are written every time, without the change test used for the text
		// font.
		AppSettings.labelFontName = (String)guiFontFamilyCombo.getSelectedItem();
		AppSettings.labelFontSize = ((Number)guiFontSizeSpinner.getValue()).intValue();
		AppSettings.labelFontStyle = (guiBoldToggle.isSelected() ? Font.BOLD : 0) | (guiItalicToggle.isSelected() ? Font.ITALIC : 0);
      	// Passes combo indices 0..2 straight through. frictionCombo and restitutionCombo exist
      	// only once addSimulationTabs has run.
      	AppSettings.setMixerModes(frictionCombo.getSelectedIndex(), restitutionCombo.getSelectedIndex());

		// Packs each swatch colour with toRGBA8888() into a new array that replaces
		// AppSettings.themeIds. The same array goes to the current GUI's setColors, so the theme
		// changes here.
		int[] list = new int[themeColorPanels.length];
		for (int i = 0; i < list.length; i++)
		list[i] = org.dornenor.simphy.gfx.Color.fromAWTColor(themeColorPanels[i].getColor()).toRGBA8888();
		AppSettings.themeIds = list;
		GuiManager.getGui().setColors(list);
		GuiManager.setNavBarShown(showNavToolbar.isSelected());
		// Saves the simulation and solver values last, after all the AppSettings writes.
		saveSimulationSettings();
	}

	/**
	 * Creates the simulation and solver fields from the current settings and appends a Simulation
	 * tab (general and sleep sections) and a Solver tab. The method is public; each call creates
	 * the fields anew and adds two more tabs.
	 */
	public void addSimulationTabs()
	{

		JLabel frequencyLabel = new JLabel(Messages.lookup("panel.settings.frequency"), Icons.aboutIcon, SwingConstants.LEFT);
		frequencyLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.frequency.tooltip"),
				Messages.lookup("unit.time.singular")));
		
		// Each numeric field gets a DecimalFormat whose pattern comes from the message bundle and
		// a FieldFocusCommitter as its focus listener, and is then seeded from settings with
		// setValue.
		frequencyField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.frequency.format")));
		frequencyField.addFocusListener(new FieldFocusCommitter(frequencyField));
		frequencyField.setColumns(5);
		// Shown as the reciprocal of the step frequency: a stored 1/60 displays as 60.
		frequencyField.setValue(1.0 / this.settings.getStepFrequency());
		
		JLabel maximumTranslationLabel = new JLabel(Messages.lookup("panel.settings.maximumTranslation"), Icons.aboutIcon, SwingConstants.LEFT);
		maximumTranslationLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumTranslation.tooltip"),
				Messages.lookup("unit.length")));
		
		maximumTranslationField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumTranslation.format")));
		maximumTranslationField.addFocusListener(new FieldFocusCommitter(maximumTranslationField));
		maximumTranslationField.setColumns(5);
		maximumTranslationField.setValue(settings.getMaximumTranslation());
		
		JLabel maximumRotationLabel = new JLabel(Messages.lookup("panel.settings.maximumRotation"), Icons.aboutIcon, SwingConstants.LEFT);
		maximumRotationLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumRotation.tooltip"),
				Messages.lookup("unit.rotation")));
		
		maximumRotationField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumRotation.format")));
		maximumRotationField.addFocusListener(new FieldFocusCommitter(maximumRotationField));
		maximumRotationField.setColumns(5);
		// Converts radians to degrees for display: π/4 shows as 45.
		maximumRotationField.setValue(Math.toDegrees(settings.getMaximumRotation()));
		
		JLabel ccdLabel = new JLabel(Messages.lookup("panel.settings.ccd"), Icons.aboutIcon, SwingConstants.LEFT);
		ccdLabel.setToolTipText(Messages.lookup("panel.settings.ccd.tooltip"));
		
		ccdModeCombo = new JComboBox<>(defaultDetectionModes);
		// Maps the stored mode back to its NamedValue, so the combo can select that same object.
		ccdModeCombo.setSelectedItem(findModeOption(settings.getContinuousDetectionMode()));
		
		JLabel frictionLabel = new JLabel(Messages.lookup("coeffmixer.friction"), Icons.aboutIcon, SwingConstants.LEFT);
		frictionLabel.setToolTipText(Messages.lookup("coeffmixer.friction.tooltip"));
		
		frictionCombo = new JComboBox<>(coefficientMixNames);
		// JComboBox.setSelectedIndex throws IllegalArgumentException for an index below -1 or past
		// the last item. The stored friction mode must therefore be -1, 0, 1 or 2, and the same
		// holds for the restitution mode.
		frictionCombo.setSelectedIndex(AppSettings.getFrictionMode());
		
		JLabel restitutionLabel = new JLabel(Messages.lookup("coeffmixer.restitution"), Icons.aboutIcon, SwingConstants.LEFT);
		restitutionLabel.setToolTipText(Messages.lookup("coeffmixer.restitution.tooltip"));
		
		restitutionCombo = new JComboBox<>(coefficientMixNames);
		restitutionCombo.setSelectedIndex(AppSettings.getRestitutionMode());
		
		JLabel autoSleepLabel = new JLabel(Messages.lookup("panel.settings.autoSleeping"), Icons.aboutIcon, SwingConstants.LEFT);
		autoSleepLabel.setToolTipText(Messages.lookup("panel.settings.autoSleeping.tooltip"));
		
		autoSleepCheckBox = new JCheckBox();
		autoSleepCheckBox.setSelected(settings.isAutoSleepingEnabled());
		autoSleepCheckBox.setBorder(null);
		
		JLabel sleepTimeLabel = new JLabel(Messages.lookup("panel.settings.sleepTime"), Icons.aboutIcon, SwingConstants.LEFT);
		sleepTimeLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.sleepTime.tooltip"),
				Messages.lookup("unit.time")));
		
		sleepTimeField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.sleepTime.format")));
		sleepTimeField.addFocusListener(new FieldFocusCommitter(sleepTimeField));
		sleepTimeField.setColumns(6);
		sleepTimeField.setValue(settings.getSleepTime());
		
		JLabel sleepLinearVelocityLabel = new JLabel(Messages.lookup("panel.settings.sleepLinearVelocity"), Icons.aboutIcon, SwingConstants.LEFT);
		sleepLinearVelocityLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.sleepLinearVelocity.tooltip"),
				Messages.lookup("unit.velocity.linear")));
		
		sleepLinearVelocityField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.sleepLinearVelocity.format")));
		sleepLinearVelocityField.addFocusListener(new FieldFocusCommitter(sleepLinearVelocityField));
		sleepLinearVelocityField.setColumns(6);
		sleepLinearVelocityField.setValue(settings.getSleepLinearVelocity());
		
		JLabel sleepAngularVelocityLabel = new JLabel(Messages.lookup("panel.settings.sleepAngularVelocity"), Icons.aboutIcon, SwingConstants.LEFT);
		sleepAngularVelocityLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.sleepAngularVelocity.tooltip"),
				Messages.lookup("unit.velocity.angular")));
		
		sleepAngularVelocityField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.sleepAngularVelocity.format")));
		sleepAngularVelocityField.addFocusListener(new FieldFocusCommitter(sleepAngularVelocityField));
		sleepAngularVelocityField.setColumns(6);
		// Shown in degrees and saved back in radians.
		sleepAngularVelocityField.setValue(Math.toDegrees(settings.getSleepAngularVelocity()));
		
		JLabel velocityIterationsLabel = new JLabel(Messages.lookup("panel.settings.velocityIterations"), Icons.aboutIcon, SwingConstants.LEFT);
		velocityIterationsLabel.setToolTipText(Messages.lookup("panel.settings.velocityIterations.tooltip"));
		
		velocityIterationsField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.velocityIterations.format")));
		velocityIterationsField.addFocusListener(new FieldFocusCommitter(velocityIterationsField));
		velocityIterationsField.setColumns(6);
		// Iteration counts are set as ints and read back with getIntValue in
		// saveSimulationSettings.
		velocityIterationsField.setValue(settings.getVelocityConstraintSolverIterations());
		
		JLabel positionIterationsLabel = new JLabel(Messages.lookup("panel.settings.positionIterations"), Icons.aboutIcon, SwingConstants.LEFT);
		positionIterationsLabel.setToolTipText(Messages.lookup("panel.settings.positionIterations.tooltip"));
		
		positionIterationsField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.positionIterations.format")));
		positionIterationsField.addFocusListener(new FieldFocusCommitter(positionIterationsField));
		positionIterationsField.setColumns(6);
		positionIterationsField.setValue(settings.getPositionConstraintSolverIterations());
		
		JLabel warmStartDistanceLabel = new JLabel(Messages.lookup("panel.settings.warmStartDistance"), Icons.aboutIcon, SwingConstants.LEFT);
		warmStartDistanceLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.warmStartDistance.tooltip"),
				Messages.lookup("unit.length")));
		
		warmStartDistanceField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.warmStartDistance.format")));
		warmStartDistanceField.addFocusListener(new FieldFocusCommitter(warmStartDistanceField));
		warmStartDistanceField.setColumns(6);
		warmStartDistanceField.setValue(settings.getWarmStartDistance());
		
		JLabel restVelocityLabel = new JLabel(Messages.lookup("panel.settings.restVelocity"), Icons.aboutIcon, SwingConstants.LEFT);
		restVelocityLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.restVelocity.tooltip"),
				Messages.lookup("unit.velocity.linear")));
		
		restVelocityField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.restVelocity.format")));
		restVelocityField.addFocusListener(new FieldFocusCommitter(restVelocityField));
		restVelocityField.setColumns(6);
		restVelocityField.setValue(settings.getRestitutionVelocity());
		
		JLabel linearToleranceLabel = new JLabel(Messages.lookup("panel.settings.linearTolerance"), Icons.aboutIcon, SwingConstants.LEFT);
		linearToleranceLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.linearTolerance.tooltip"),
				Messages.lookup("unit.length")));
		
		linearToleranceField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.linearTolerance.format")));
		linearToleranceField.addFocusListener(new FieldFocusCommitter(linearToleranceField));
		linearToleranceField.setColumns(6);
		linearToleranceField.setValue(settings.getLinearTolerance());
		
		JLabel angularToleranceLabel = new JLabel(Messages.lookup("panel.settings.angularTolerance"), Icons.aboutIcon, SwingConstants.LEFT);
		angularToleranceLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.angularTolerance.tooltip"),
				Messages.lookup("unit.rotation")));
		
		angularToleranceField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.angularTolerance.format")));
		angularToleranceField.addFocusListener(new FieldFocusCommitter(angularToleranceField));
		angularToleranceField.setColumns(6);
		// Angular tolerance is converted from radians to degrees, like the other angle fields.
		angularToleranceField.setValue(Math.toDegrees(settings.getAngularTolerance()));
		
		JLabel maximumLinearCorrectionLabel = new JLabel(Messages.lookup("panel.settings.maximumLinearCorrection"), Icons.aboutIcon, SwingConstants.LEFT);
		maximumLinearCorrectionLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumLinearCorrection.tooltip"),
				Messages.lookup("unit.length")));
		
		maximumLinearCorrectionField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumLinearCorrection.format")));
		maximumLinearCorrectionField.addFocusListener(new FieldFocusCommitter(maximumLinearCorrectionField));
		maximumLinearCorrectionField.setColumns(6);
		maximumLinearCorrectionField.setValue(settings.getMaximumLinearCorrection());
		
		JLabel maximumAngularCorrectionLabel = new JLabel(Messages.lookup("panel.settings.maximumAngularCorrection"), Icons.aboutIcon, SwingConstants.LEFT);
		maximumAngularCorrectionLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.settings.maximumAngularCorrection.tooltip"),
				Messages.lookup("unit.rotation")));
		
		maximumAngularCorrectionField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.maximumAngularCorrection.format")));
		maximumAngularCorrectionField.addFocusListener(new FieldFocusCommitter(maximumAngularCorrectionField));
		maximumAngularCorrectionField.setColumns(6);
		maximumAngularCorrectionField.setValue(Math.toDegrees(settings.getMaximumAngularCorrection()));
		
		JLabel baumgarteLabel = new JLabel(Messages.lookup("panel.settings.baumgarte"), Icons.aboutIcon, SwingConstants.LEFT);
		baumgarteLabel.setToolTipText(Messages.lookup("panel.settings.baumgarte.tooltip"));
		
		baumgarteField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.settings.baumgarte.format")));
		baumgarteField.addFocusListener(new FieldFocusCommitter(baumgarteField));
		baumgarteField.setColumns(6);
		baumgarteField.setValue(settings.getBaumgarte());
		
        		// This generalPanel is local to this method. It is the Simulation tab's general
        		// section, separate from the General tab panel built in the constructor.
        		JPanel generalPanel = new JPanel();
            		TitledBorder generalPanelBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.section.general"));
            		generalPanelBorder.setTitlePosition(TitledBorder.TOP);
        		generalPanel.setBorder(generalPanelBorder);

		GroupLayout generalLayout = new GroupLayout(generalPanel);
		generalPanel.setLayout(generalLayout);
		generalLayout.setAutoCreateContainerGaps(true);
        		generalLayout.setAutoCreateGaps(true);
        		
		generalLayout.setHorizontalGroup(generalLayout.createSequentialGroup()
				.addGroup(generalLayout.createParallelGroup()		
						.addComponent(frequencyLabel)
						.addComponent(maximumTranslationLabel)
						.addComponent(maximumRotationLabel)
						.addComponent(ccdLabel)
						.addComponent(frictionLabel)
						.addComponent(restitutionLabel))
				.addGroup(generalLayout.createParallelGroup()	
						.addComponent(frequencyField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(maximumTranslationField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(maximumRotationField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(ccdModeCombo, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(frictionCombo, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(restitutionCombo, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		generalLayout.setVerticalGroup(generalLayout.createSequentialGroup()
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(frequencyLabel)
						.addComponent(frequencyField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(maximumTranslationLabel)
						.addComponent(maximumTranslationField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(maximumRotationLabel)
						.addComponent(maximumRotationField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(ccdLabel)
						.addComponent(ccdModeCombo, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(frictionLabel)
						.addComponent(frictionCombo, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(generalLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(restitutionLabel)
						.addComponent(restitutionCombo, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);       

        		// Sleep section: the auto sleep checkbox and the three sleep thresholds.
        		JPanel sleepPanel = new JPanel();
            		TitledBorder sleepPanelBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.settings.section.sleep"));
            		sleepPanelBorder.setTitlePosition(TitledBorder.TOP);
        		sleepPanel.setBorder(sleepPanelBorder);

		GroupLayout sleepLayout = new GroupLayout(sleepPanel);
		sleepPanel.setLayout(sleepLayout);
		sleepLayout.setAutoCreateContainerGaps(true);
        		sleepLayout.setAutoCreateGaps(true);
        		
		sleepLayout.setHorizontalGroup(sleepLayout.createSequentialGroup()
				.addGroup(sleepLayout.createParallelGroup()		
						.addComponent(autoSleepLabel)
						.addComponent(sleepTimeLabel)
						.addComponent(sleepLinearVelocityLabel)
						.addComponent(sleepAngularVelocityLabel))
				.addGroup(sleepLayout.createParallelGroup()	
						.addComponent(autoSleepCheckBox, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(sleepTimeField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(sleepLinearVelocityField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(sleepAngularVelocityField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		sleepLayout.setVerticalGroup(sleepLayout.createSequentialGroup()
				.addGroup(sleepLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(autoSleepLabel)
						.addComponent(autoSleepCheckBox, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(sleepLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(sleepTimeLabel)
						.addComponent(sleepTimeField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(sleepLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(sleepLinearVelocityLabel)
						.addComponent(sleepLinearVelocityField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(sleepLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(sleepAngularVelocityLabel)
						.addComponent(sleepAngularVelocityField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);       

        		// Solver tab content, added directly as a tab instead of being nested in
        		// simulationPanel.
        		JPanel solverPanel = new JPanel();
            		TitledBorder solverPanelBorder =
            			BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(),Messages.lookup("panel.settings.section.solver"));
            		solverPanelBorder.setTitlePosition(TitledBorder.TOP);

		GroupLayout solverLayout = new GroupLayout(solverPanel);
		solverPanel.setLayout(solverLayout);
		solverLayout.setAutoCreateContainerGaps(true);
        		solverLayout.setAutoCreateGaps(true);
        		
		solverLayout.setHorizontalGroup(solverLayout.createSequentialGroup()
				.addGroup(solverLayout.createParallelGroup()		
						.addComponent(velocityIterationsLabel)
						.addComponent(positionIterationsLabel)
						.addComponent(warmStartDistanceLabel)
						.addComponent(restVelocityLabel)
						.addComponent(linearToleranceLabel)
						.addComponent(angularToleranceLabel)
						.addComponent(maximumLinearCorrectionLabel)
						.addComponent(maximumAngularCorrectionLabel)
						.addComponent(baumgarteLabel))
				.addGroup(solverLayout.createParallelGroup()	
						.addComponent(velocityIterationsField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(positionIterationsField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(warmStartDistanceField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(restVelocityField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(linearToleranceField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(angularToleranceField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(maximumLinearCorrectionField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(maximumAngularCorrectionField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						.addComponent(baumgarteField, GroupLayout.PREFERRED_SIZE, 
								GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);

		solverLayout.setVerticalGroup(solverLayout.createSequentialGroup()
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(velocityIterationsLabel)
						.addComponent(velocityIterationsField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(positionIterationsLabel)
						.addComponent(positionIterationsField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(warmStartDistanceLabel)
						.addComponent(warmStartDistanceField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(restVelocityLabel)
						.addComponent(restVelocityField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(linearToleranceLabel)
						.addComponent(linearToleranceField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(angularToleranceLabel)
						.addComponent(angularToleranceField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)		
						.addComponent(maximumLinearCorrectionLabel)
						.addComponent(maximumLinearCorrectionField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(maximumAngularCorrectionLabel)
						.addComponent(maximumAngularCorrectionField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(solverLayout.createParallelGroup(GroupLayout.Alignment.CENTER)	
						.addComponent(baumgarteLabel)
						.addComponent(baumgarteField, GroupLayout.PREFERRED_SIZE, 
							GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
		);       

		// Simulation tab: the general section above the sleep section, both stretched to the full
		// width.
		JPanel simulationPanel = new JPanel();
		GroupLayout simulationLayout = new GroupLayout(simulationPanel);
		simulationPanel.setLayout(simulationLayout);
		simulationLayout.setAutoCreateContainerGaps(true);
        		simulationLayout.setAutoCreateGaps(true);
        		
		simulationLayout.setHorizontalGroup(simulationLayout.createParallelGroup()
				.addComponent(generalPanel, GroupLayout.PREFERRED_SIZE, 
						GroupLayout.DEFAULT_SIZE, 
						Short.MAX_VALUE)
				.addComponent(sleepPanel, GroupLayout.PREFERRED_SIZE, 
						GroupLayout.DEFAULT_SIZE, 
						Short.MAX_VALUE)
		);

		simulationLayout.setVerticalGroup(simulationLayout.createSequentialGroup()
				.addComponent(generalPanel)
				.addComponent(sleepPanel)
		);       
            
		// These two tabs go after the GUI tab because the constructor calls this method between
		// adding the GUI and UX tabs.
		addTab(Messages.lookup("panel.preferences.section.simulation"), simulationPanel);
		addTab(Messages.lookup("panel.preferences.section.solver"), solverPanel);
	}

	/**
	 * Copies every simulation and solver field into settings, reversing the display conversions:
	 * the step frequency takes the reciprocal again, and the four angle fields go from degrees to
	 * radians. There are no range checks here; the limits live in isValidInput.
	 */
	public void saveSimulationSettings()
	{
		// A displayed 120 stores 1/120 ≈ 0.00833. A displayed 0 would store positive infinity; the
		// minimum of 30 in isValidInput keeps that out when validation runs first.
		this.settings.setStepFrequency(1.0 / ComponentUtilities.getDoubleValue(frequencyField));
		this.settings.setMaximumTranslation(ComponentUtilities.getDoubleValue(maximumTranslationField));
		// A displayed 45 degrees is stored as about 0.785 radians.
		this.settings.setMaximumRotation(Math.toRadians(ComponentUtilities.getDoubleValue(maximumRotationField)));
		// Expects a selection. The item is one of defaultDetectionModes, so its value is a
		// ContinuousDetectionMode.
		ContinuousDetectionMode ccdMode = (ContinuousDetectionMode)((NamedValue)ccdModeCombo.getSelectedItem()).getValue();
		this.settings.setContinuousDetectionMode(ccdMode);
		this.settings.setAutoSleepingEnabled(autoSleepCheckBox.isSelected());
		this.settings.setSleepTime(ComponentUtilities.getDoubleValue(sleepTimeField));
		this.settings.setSleepLinearVelocity(ComponentUtilities.getDoubleValue(sleepLinearVelocityField));
		this.settings.setSleepAngularVelocity(Math.toRadians(ComponentUtilities.getDoubleValue(sleepAngularVelocityField)));
		this.settings.setVelocityConstraintSolverIterations(ComponentUtilities.getIntValue(velocityIterationsField));
		this.settings.setPositionConstraintSolverIterations(ComponentUtilities.getIntValue(positionIterationsField));
		this.settings.setWarmStartDistance(ComponentUtilities.getDoubleValue(warmStartDistanceField));
		this.settings.setRestitutionVelocity(ComponentUtilities.getDoubleValue(restVelocityField));
		this.settings.setLinearTolerance(ComponentUtilities.getDoubleValue(linearToleranceField));
		this.settings.setAngularTolerance(Math.toRadians(ComponentUtilities.getDoubleValue(angularToleranceField)));
		this.settings.setMaximumLinearCorrection(ComponentUtilities.getDoubleValue(maximumLinearCorrectionField));
		this.settings.setMaximumAngularCorrection(Math.toRadians(ComponentUtilities.getDoubleValue(maximumAngularCorrectionField)));
		this.settings.setBaumgarte(ComponentUtilities.getDoubleValue(baumgarteField));
	}

	/**
	 * Returns false at the first field that fails, checking fields in the same order as
	 * showInvalidInputMessage. The step frequency must be at least 30, both iteration counts at
	 * least 5, and every other numeric field at least 0. The combos and the auto sleep checkbox
	 * are not checked.
	 */
	@Override
	public boolean isValidInput()
	{
		// The test is strictly less than, so 29.9 fails and 30 passes.
		if (ComponentUtilities.getDoubleValue(this.frequencyField) < 30.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.maximumTranslationField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.maximumRotationField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.sleepTimeField) < 0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.sleepLinearVelocityField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.sleepAngularVelocityField) < 0.0)
		{
			return false;
		}
		
		// Read as an int against a limit of 5: 4 fails and 5 passes.
		if (ComponentUtilities.getIntValue(this.velocityIterationsField) < 5)
		{
			return false;
		}
		
		if (ComponentUtilities.getIntValue(this.positionIterationsField) < 5)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.warmStartDistanceField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.restVelocityField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.linearToleranceField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.angularToleranceField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.maximumLinearCorrectionField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.maximumAngularCorrectionField) < 0.0)
		{
			return false;
		}
		
		if (ComponentUtilities.getDoubleValue(this.baumgarteField) < 0.0)
		{
			return false;
		}
		
		return true;
	}
	
	/**
	 * Shows one error dialog for the first field that fails, using the same tests and order as
	 * isValidInput; if every field passes, no dialog appears. A check added to one method needs
	 * the matching branch in the other, or input could be refused with no message shown.
	 */
	@Override
	public void showInvalidInputMessage(Window owner)
	{
		if (ComponentUtilities.getDoubleValue(this.frequencyField) < 30.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidFrequency"),
										Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.maximumTranslationField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidMaximumTranslation"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.maximumRotationField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidMaximumRotation"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.sleepTimeField) < 0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidSleepTime"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}		
		else if (ComponentUtilities.getDoubleValue(this.sleepLinearVelocityField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidSleepLinearVelocity"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.sleepAngularVelocityField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidSleepAngularVelocity"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getIntValue(this.velocityIterationsField) < 5)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidVelocityIterations"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getIntValue(this.positionIterationsField) < 5)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidPositionIterations"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.warmStartDistanceField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidWarmStartDistance"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.restVelocityField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidRestVelocity"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.linearToleranceField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidLinearTolerance"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.angularToleranceField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidAngularTolerance"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.maximumLinearCorrectionField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidLinearCorrection"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.maximumAngularCorrectionField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidAngularCorrection"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
		else if (ComponentUtilities.getDoubleValue(this.baumgarteField) < 0.0)
		{
			JOptionPane.showMessageDialog(owner, Messages.lookup("panel.settings.invalidBaumgarte"),
					Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
		}
	}

    	/**
    	 * Searches the three options linearly and compares values by identity, which is how enum
    	 * constants are matched. Returns null when mode matches none of them.
    	 */
    	private NamedValue findModeOption(ContinuousDetectionMode mode) 
	{
		for (NamedValue item : defaultDetectionModes) {
		if (item.getValue() == mode) {
			return item;
		}
		}
		return null;
	}     

	/**
	 * Handles the size spinners and the bold and italic toggles of both font rows. A toggle's
	 * ChangeListener also fires on rollover and press, so one click may rebuild the preview
	 * several times; the result depends only on the current control state.
	 */
	@Override
	public void stateChanged(ChangeEvent e)
	{
		// A source belongs to at most one font row, so at most one of the two blocks does any
		// work.
		if (e.getSource() == textItalicToggle || 
			e.getSource() == textBoldToggle || 
				e.getSource() == textFontSizeSpinner)
		{
			String fontName = (String)textFontFamilyCombo.getSelectedItem();
			// Style bits combine with OR: italic alone gives 2, bold alone 1 and both 3. With
			// family Serif, size 14 and both toggles on, the preview gets new Font("Serif", 3,
			// 14).
			int index = 0;
			if (textItalicToggle.isSelected()) {
				index |= Font.ITALIC;
			}
			if (textBoldToggle.isSelected()) {
				index |= Font.BOLD;
			}
			int fontSize = ((Number)textFontSizeSpinner.getValue()).intValue();
			Font f = new Font(fontName, index, fontSize);
			textFontPreviewLabel.setFont(f);
		}
		if (e.getSource() == guiItalicToggle || 
				e.getSource() == guiBoldToggle || 
					e.getSource() == guiFontSizeSpinner)
		{
			// Same rebuild for the GUI row, reading its own family combo, toggles and size
			// spinner.
			String fontName = (String)guiFontFamilyCombo.getSelectedItem();
			int index = 0;
			if (guiItalicToggle.isSelected()) {
				index |= Font.ITALIC;
			}
			if (guiBoldToggle.isSelected()) {
				index |= Font.BOLD;
			}
			int fontSize = ((Number)guiFontSizeSpinner.getValue()).intValue();
			Font f = new Font(fontName, index, fontSize);
			guiFontPreviewLabel.setFont(f);
		}
	}
  
}
