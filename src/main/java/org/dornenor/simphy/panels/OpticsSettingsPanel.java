/*
 * Shows the optics settings as a two-tab pane and writes every edit straight into static fields of
 * OpticalSettings. The Settings tab holds colour swatches and two integer spinners, and the
 * Defaults tab holds four slider rows. The panel itself listens to all controls: actionPerformed
 * handles the swatches, and stateChanged handles the spinners and sliders, each by matching the
 * event source and copying that control's value. There is no separate apply step, so a change
 * takes effect as soon as a control reports it. Each time the pane is shown, refreshControls pulls
 * the current OpticalSettings values back into the controls, so changes made elsewhere appear.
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
import javax.swing.GroupLayout.ParallelGroup;
import javax.swing.GroupLayout.SequentialGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTabbedPane;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.Border;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.geom.optics.OpticalSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

@SuppressWarnings("serial")
public class OpticsSettingsPanel extends JTabbedPane implements ActionListener, ChangeListener{
	
	/**
	 * These controls are kept as fields so the listener methods can tell event sources apart and
	 * refreshControls can reset them.
	 */
	private ColorSwatch		imageColorButton;
	private ColorSwatch		virtualRaysColorButton;
	private JSpinner		maxInteractionsSpinner;
	private JSpinner		minIntersectionsSpinner;
	private ColorSwatch		strokeColorButton;
	private ColorSwatch		fillColorButton;
	
		
	public OpticsSettingsPanel() {
		JPanel pnlSettings  = new JPanel();

		JLabel imageColorLabel		=	new JLabel(Messages.lookup("pnl.geom.optics.imagecolor"), Icons.aboutIcon, SwingConstants.LEFT);
		imageColorLabel.setToolTipText(	Messages.lookup("pnl.geom.optics.imagecolor.tooltip"));
		imageColorButton			=	new ColorSwatch(OpticalSettings.ImageColor.toAWTColor());
		
		JLabel virtualRaysColorLabel=	new JLabel(Messages.lookup("pnl.geom.optics.virtualraycolor"), Icons.aboutIcon, SwingConstants.LEFT);
		virtualRaysColorLabel.setToolTipText(Messages.lookup("pnl.geom.optics.virtualraycolor.tooltip"));
		virtualRaysColorButton		=	new ColorSwatch(OpticalSettings.virtualRaysColor.toAWTColor());
		
		JLabel maxInteractionsLabel	=	new JLabel(Messages.lookup("pnl.geom.optics.maxinteractions"), Icons.aboutIcon, SwingConstants.LEFT);
		maxInteractionsLabel.setToolTipText( Messages.lookup("pnl.geom.optics.maxinteractions.tooltip"));
		maxInteractionsSpinner		=	new JSpinner();
		// SpinnerNumberModel rejects an initial value outside its bounds, so
		// OpticalSettings.MAX_RAY_INTERACTIONS must lie between 1 and 100 when the panel is built,
		// or the constructor throws IllegalArgumentException; the model also keeps later edits
		// within that range.
		maxInteractionsSpinner.setModel(new SpinnerNumberModel(OpticalSettings.MAX_RAY_INTERACTIONS, 1, 100, 1));
		Dimension d = maxInteractionsSpinner.getPreferredSize();
		// Width is pinned to 100 pixels for both preferred and maximum size while the natural
		// height is kept, so GroupLayout does not stretch the spinner to the width of the widest
		// control in its column.
		maxInteractionsSpinner.setPreferredSize(new Dimension(100, d.height));
		maxInteractionsSpinner.setMaximumSize(new Dimension(100, d.height));
			
		JLabel minimumIntersectionsLabel	=	new JLabel(Messages.lookup("pnl.geom.optics.minIntersections"), Icons.aboutIcon, SwingConstants.LEFT);
		minimumIntersectionsLabel.setToolTipText( Messages.lookup("pnl.geom.optics.minIntersections.tooltip"));
		minIntersectionsSpinner		=	new JSpinner();
		// The same bounds rule applies here, with the range 2 to 10 for
		// MIN_INTERSECTIONS_FOR_IMAGE.
		minIntersectionsSpinner.setModel(new SpinnerNumberModel(OpticalSettings.MIN_INTERSECTIONS_FOR_IMAGE, 2, 10, 1));
		d = minIntersectionsSpinner.getPreferredSize();
		minIntersectionsSpinner.setPreferredSize(new Dimension(100, d.height));
		minIntersectionsSpinner.setMaximumSize(new Dimension(100, d.height));
		

		JLabel strokeColorLabel	=	new JLabel(Messages.lookup("pnl.geom.defaultStrokeColor"), Icons.aboutIcon, SwingConstants.LEFT);
		strokeColorLabel.setToolTipText( Messages.lookup("pnl.geom.defaultStrokeColor.tooltip"));
		strokeColorButton	=	new ColorSwatch(OpticalSettings.defaultStrokeColor.toAWTColor());
		
		JLabel fillColorLabel	=	new JLabel(Messages.lookup("pnl.geom.defaultFillColor"), Icons.aboutIcon, SwingConstants.LEFT);
		fillColorLabel.setToolTipText( Messages.lookup("pnl.geom.defaultFillColor.tooltip"));
		fillColorButton	=	new ColorSwatch(OpticalSettings.defaultFillColor.toAWTColor());

		
		// Listeners are attached only after the spinner models and swatch colours are set, so
		// those initial values are not written back to OpticalSettings while the panel is being
		// built.
		minIntersectionsSpinner.addChangeListener(this);
		maxInteractionsSpinner.addChangeListener(this);
		virtualRaysColorButton.setActionListener(this);
		imageColorButton.setActionListener(this);
		fillColorButton.setActionListener(this);
		strokeColorButton.setActionListener(this);
		
		Border etchedBorder = BorderFactory.createEtchedBorder();
		TitledBorder border = BorderFactory.createTitledBorder(etchedBorder, Messages.lookup("pnl.geom.optics"));
		border.setTitlePosition(TitledBorder.TOP);
				
		// Settings tab: a label column and a control column, with one centre-aligned row per
		// setting in the vertical group, each control kept at preferred height.
		GroupLayout gl = new GroupLayout(pnlSettings);
		pnlSettings.setLayout(gl);
		
		gl.setAutoCreateContainerGaps(true);
		gl.setAutoCreateGaps(true);
		
		gl.setHorizontalGroup(
				gl.createSequentialGroup()
				.addGroup(gl.createParallelGroup()
						.addComponent(strokeColorLabel)
						.addComponent(fillColorLabel)
						.addComponent(imageColorLabel)
						.addComponent(virtualRaysColorLabel)
						.addComponent(maxInteractionsLabel)
						.addComponent(minimumIntersectionsLabel))
				.addGroup(gl.createParallelGroup()
						.addComponent(strokeColorButton)
						.addComponent(fillColorButton)
						.addComponent(imageColorButton)
						.addComponent(virtualRaysColorButton)
						.addComponent(maxInteractionsSpinner)
						.addComponent(minIntersectionsSpinner)));
		
		gl.setVerticalGroup(gl.createSequentialGroup()
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(strokeColorLabel)
								.addComponent(strokeColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				                        GroupLayout.PREFERRED_SIZE))
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(fillColorLabel)
								.addComponent(fillColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				                        GroupLayout.PREFERRED_SIZE))
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(imageColorLabel)
								.addComponent(imageColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				                        GroupLayout.PREFERRED_SIZE))
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(virtualRaysColorLabel)
								.addComponent(virtualRaysColorButton, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
					                        GroupLayout.PREFERRED_SIZE))
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(maxInteractionsLabel)
								.addComponent(maxInteractionsSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				                        GroupLayout.PREFERRED_SIZE))
						.addGroup(gl.createParallelGroup(GroupLayout.Alignment.CENTER)
								.addComponent(minimumIntersectionsLabel)
								.addComponent(minIntersectionsSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
				                        GroupLayout.PREFERRED_SIZE))
				);
		
		JPanel pnlDefaults = new JPanel();
		
		// Ids 0 to 3 index the sliders and sliderLabels arrays and are matched again in
		// stateChanged and refreshControls, so this order fixes which setting each slider edits.
		// The focal lengths span -5 to 5 and the refractive index 0 to 10, each passing 100 as the
		// step argument; the beam row passes 48, equal to its span from 2 to 50. Only the first
		// three pass true as the last argument.
		addSlider(0, "f-lens"		, "Focal length of Lens"			,	-5, 5, 100	, OpticalSettings.defaultFocalLength_Lens, true);
		addSlider(1, "f-mirror"		, "Focal length of Mirror"			,	-5, 5, 100	, OpticalSettings.defaultFocalLength_Mirror, true);
		addSlider(2, "\u03bc"		, "Refractive Index"				,	0, 10, 100	,	OpticalSettings.defaultRefractiveIndex, true);
		addSlider(3, "Beam Rays"	, "Number of Rays in Beam"			,	2, 50, 48	,	OpticalSettings.defaultNumRays_Beam, false);
		
		GroupLayout gl2 = new GroupLayout(pnlDefaults);
		pnlDefaults.setLayout(gl2);
		gl2.setAutoCreateContainerGaps(true);
		gl2.setAutoCreateGaps(true);
		
		ParallelGroup pgLabels = gl2.createParallelGroup();
		ParallelGroup pgSliders = gl2.createParallelGroup();
		
		SequentialGroup sgHorizontal = gl2.createSequentialGroup();
		sgHorizontal.addGroup(pgLabels);
		sgHorizontal.addGroup(pgSliders);
		
		// The bound 4 matches the array lengths; adding a slider means raising both loop bounds
		// and both array sizes together.
		for(int i = 0; i < 4; ++i) {
			pgLabels.addComponent(sliderLabels[i]);
			pgSliders.addComponent(sliders[i]);
		}
		
		gl2.setHorizontalGroup(sgHorizontal);
		
		// Each vertical row pairs a label with its slider, centre-aligned and fixed at the
		// slider's preferred height.
		SequentialGroup sgVertical = gl2.createSequentialGroup();		
		for(int i = 0; i < 4; ++i) {
			ParallelGroup pgRow = gl2.createParallelGroup(GroupLayout.Alignment.CENTER);			
			pgRow.addComponent(sliderLabels[i]);
			pgRow.addComponent(sliders[i], GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE);
			sgVertical.addGroup(pgRow);
		}
		
		gl2.setVerticalGroup(sgVertical);
		
		addTab("Settings"		, pnlSettings);
		addTab("Defaults"		, pnlDefaults);
		
		
		// Refreshing on componentShown makes the controls reread OpticalSettings every time the
		// pane becomes visible, not only once at construction.
		this.addComponentListener(new ComponentAdapter() {
			@Override
			public void componentHidden(ComponentEvent event) {
				
			}
			@Override
			public void componentShown(ComponentEvent event) {
				refreshControls();
			}
		});
	}

	/**
	 * Although declared below the constructor, these arrays are created by field initialisers,
	 * which run before the constructor body, so addSlider can fill them during construction. Each
	 * holds exactly four entries, one per id.
	 */
	private SliderWithField[] sliders = new SliderWithField[4];
	private JLabel[]	sliderLabels = new JLabel[4];
	/**
	 * Creates the label and slider for one id and formats the slider's number with at least one
	 * and at most three decimals, so 2.5 shows as 2.5 and 1.23456 as 1.235. It passes ignoreMinMax
	 * as both arguments to setUnbounded and registers the panel as change listener.
	 */
	private void	addSlider(final int id, String labelStr, String labelToolTip,
						double min, double max, int step, double defaultValue, boolean ignoreMinMax) {
		sliderLabels[id] = new JLabel(labelStr, Icons.aboutIcon,SwingConstants.LEFT);
		sliderLabels[id].setToolTipText(labelToolTip);
		
		sliders[id] =  new SliderWithField(min, max, defaultValue, step);
		DecimalFormat f = new DecimalFormat("0.0##");
		sliders[id].setNumberFormat(f);
		sliders[id].setUnbounded(ignoreMinMax, ignoreMinMax);
		sliders[id].addChangeListener(this);
	}
	
	/**
	 * Pushes the current OpticalSettings values into every control. Moving a spinner to a
	 * different value fires stateChanged, which writes that same value back, so the round trip
	 * leaves OpticalSettings unchanged.
	 */
	private void refreshControls() {
		virtualRaysColorButton.setColor(	OpticalSettings.virtualRaysColor.toAWTColor());
		imageColorButton.setColor(			OpticalSettings.ImageColor.toAWTColor());
		maxInteractionsSpinner.setValue(	OpticalSettings.MAX_RAY_INTERACTIONS);
		minIntersectionsSpinner.setValue(	OpticalSettings.MIN_INTERSECTIONS_FOR_IMAGE);
		strokeColorButton.setColor(			OpticalSettings.defaultStrokeColor.toAWTColor());
		fillColorButton.setColor(			OpticalSettings.defaultFillColor.toAWTColor());
				
		sliders[0].setValue(OpticalSettings.defaultFocalLength_Lens);
		sliders[1].setValue(OpticalSettings.defaultFocalLength_Mirror);
		sliders[2].setValue(OpticalSettings.defaultRefractiveIndex);
		sliders[3].setValue(OpticalSettings.defaultNumRays_Beam);
	}

	/**
	 * Matches the source against each swatch and stores that swatch's colour converted to the
	 * simulator's Color type; an event from any other source changes nothing.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if(e.getSource() == virtualRaysColorButton)
			OpticalSettings.virtualRaysColor = Color.fromAWTColor(virtualRaysColorButton.getColor());
		else if(e.getSource() == imageColorButton)
			OpticalSettings.ImageColor = Color.fromAWTColor(imageColorButton.getColor());
		else if(e.getSource() == strokeColorButton)
			OpticalSettings.defaultStrokeColor = Color.fromAWTColor(strokeColorButton.getColor());
		else if(e.getSource() == fillColorButton)
			OpticalSettings.defaultFillColor = Color.fromAWTColor(fillColorButton.getColor());
	}
	/**
	 * Spinner values arrive as Number and are narrowed with intValue. Slider indices follow the
	 * order of the addSlider calls, with slider 3 feeding the beam ray count.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		if(e.getSource() == maxInteractionsSpinner)
			OpticalSettings.MAX_RAY_INTERACTIONS = ((Number)maxInteractionsSpinner.getValue()).intValue();
		else if(e.getSource() == minIntersectionsSpinner)
			OpticalSettings.MIN_INTERSECTIONS_FOR_IMAGE = ((Number)minIntersectionsSpinner.getValue()).intValue();
		else if(e.getSource() == sliders[0])
			OpticalSettings.defaultFocalLength_Lens	=	sliders[0].getValue();
		else if(e.getSource() == sliders[1])
			OpticalSettings.defaultFocalLength_Mirror =	sliders[1].getValue();
		else if(e.getSource() == sliders[2])
			OpticalSettings.defaultRefractiveIndex = sliders[2].getValue();
		else if(e.getSource() == sliders[3])
			OpticalSettings.defaultNumRays_Beam = sliders[3].getValue(); 
	}
}
