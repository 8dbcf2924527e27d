/*
 * Builds a Swing panel that edits one SimphyBody's physical properties through eight
 * slider-with-field controls and a row of nine preset material buttons. Construction first reads
 * the body's current values into the controls. It then registers the panel as change listener on
 * every control, so from then on each slider change runs applyToBody and writes straight to the
 * body. Clicking a preset goes through actionPerformed, which records the preset, outlines its
 * button, copies its six values into the sliders and the body, and sets the body's brush from the
 * preset's icon name. Density, friction and restitution go to the fixtures only when they differ
 * from the current values, while the other five properties are set on the body on every change.
 */
package org.dornenor.simphy.panels;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dyn4j.dynamics.BodyFixture;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ImageUtilities;

public class BodyMaterialPanel extends JPanel implements ActionListener, ChangeListener, InputValidatable  {

	private static final long serialVersionUID = -4580826229518550082L;
	
	/**
	 * The body being edited; every slider change and preset click writes into it at once, with no
	 * apply or cancel step.
	 */
	private SimphyBody body;
	private JPanel materialPanel;
	
	/**
	 * One control per edited property; applyToBody reads all eight, while the presets set only six
	 * of them.
	 */
	private SliderWithField densityControl;
	private SliderWithField frictionControl;
	private SliderWithField restitutionControl;
	private SliderWithField gravityScaleControl;
	private SliderWithField chargeControl;
	private SliderWithField linearDampingControl;
	private SliderWithField angularDampingControl;
	private SliderWithField attractionControl;
	
    /**
     * Entries are read by position into the Material2 constants, so the message must hold at least
     * nine comma-separated names, in the order the constants are declared.
     */
    static String[] materialNames = Messages.lookup("panel.body.material.materials").split(",");

    /**
     * The material chosen in this panel, for this panel's body; null until one is clicked.
     */
    private Material2 selectedMaterial;
    
	DecimalFormat decimalFormat = new DecimalFormat("0.000");
    
    /**
     * Preset materials, each carrying six property values and its own icon button. The constants
     * read materialNames when the enum is first used, so that array must be filled by then.
     */
    private enum Material2 {
        
        DEFAULT(materialNames[0], 0, 1.0, 0.5,  0.5,  1.0, 0.0, 0.0),
        WOOD   (materialNames[1], 1, 0.6, 0.4,  0.4,  1.0, 0.2, 0.2),
        STEEL  (materialNames[2], 2, 7.8, 0.75, 0.75, 1.0, 0.1, 0.1),
        STONE  (materialNames[3], 3, 2.4, 0.9,  0.2,  1.0, 0.3, 0.2),
        GLASS  (materialNames[4], 4, 2.5, 0.2,  0.5,  1.0, 0.1, 0.1),
        ICE    (materialNames[5], 5, 0.9, 0.05, 0.05, 1.0, 0.02,0.13),
        GOLD   (materialNames[6], 6, 19.0, 0.4, 0.1,  1.0, 0.1, 0.2),
        RUBBER (materialNames[7], 7, 1.5, 1.5,  0.85,  1.0, 0.2, 0.35),
        /**
         * BALLOON is the only preset with a negative gravity scale, and its density of 0.005 is
         * far below every other preset.
         */
        BALLOON(materialNames[8], 8, 0.005, 1.0, 0.25,-0.2, 0.4, 0.4);

        private final int index;
        private final double density;
        private final double friction;
        private final double restitution;
        private final double gravityScale;
        private final double linearDamping;
        private final double angularDamping;
        /**
         * Created once per enum constant, so the same nine buttons are shared by every
         * BodyMaterialPanel; adding one to a new panel takes it out of any earlier parent
         * container.
         */
        private final IconButtonPanel button;
        /**
         * Each constant holds its own copy of this array. index picks the name used both for the
         * icon path and, in actionPerformed, for the brush lookup, so index must stay in 0..8 and
         * follow this order.
         */
        private final String[] iconNames = { "default", "wood", "steel", "stone", "glass", "ice", "gold", "rubber", "balloon" };

        /**
         * name goes only to the button label and is not kept. The numbers map in order, e.g. STEEL
         * gives density 7.8, friction 0.75, restitution 0.75, gravity scale 1.0, linear damping
         * 0.1 and angular damping 0.1.
         */
        Material2(String name, int index, double density, double friction, double restitution, double gravityScale, double linearDamping, double angularDamping) {
            this.index = index;
            this.density = density;
            this.friction = friction;
            this.restitution = restitution;
            this.gravityScale = gravityScale;
            this.linearDamping = linearDamping;
            this.angularDamping = angularDamping;

            // The icon path is built from the name, e.g. index 2 gives
            // /org/dornenor/simphy/resources/steel.png.
            button = new IconButtonPanel(ImageUtilities.loadIconQuietly("/org/dornenor/simphy/resources/" + iconNames[index] + ".png"), name, 32);
        }
    }
    
	/**
	 * body must not be null: initComponents reads it through loadFromBody before the panel is
	 * shown.
	 */
	public BodyMaterialPanel(SimphyBody body) {
		this.body = body;
		initComponents();
	}
	
	public void initComponents(){
		
        materialPanel        = new JPanel();
		
		// These starting values survive only where loadFromBody does not overwrite them, which
		// happens for density, friction and restitution when the body has no fixtures.
		densityControl = new SliderWithField(0.1, 10, 1.0, 100);
		densityControl.setUnbounded(false, true);
				
		frictionControl = new SliderWithField(0, 2, 1.0, 100);
		frictionControl.setUnbounded(false, true);

		restitutionControl = new SliderWithField(0.0, 1.0, 0.5, 100);
		restitutionControl.setUnbounded(false, true);

		gravityScaleControl = new SliderWithField(-10, 10, 1.0, 100);
		gravityScaleControl.setUnbounded(true, true);
		
		chargeControl = new SliderWithField(-10000, 10000, 0, 1000);
		chargeControl.setUnbounded(true, true);
		
		linearDampingControl = new SliderWithField(0, 1.0, 0, 100);
		linearDampingControl.setUnbounded(false, false);
		
		angularDampingControl = new SliderWithField(0, 1.0, 0, 100);
		angularDampingControl.setUnbounded(false, false);
		
		attractionControl = new SliderWithField(-5, 5, 0, 100);
		attractionControl.setUnbounded(true, true);
		
		// Loading runs before any change listener is registered, so filling the controls from the
		// body cannot trigger applyToBody and write the values back.
		loadFromBody();

		densityControl.addChangeListener(this);
		frictionControl.addChangeListener(this);		
		restitutionControl.addChangeListener(this);	
		gravityScaleControl.addChangeListener(this);
		chargeControl.addChangeListener(this);
		linearDampingControl.addChangeListener(this);
		angularDampingControl.addChangeListener(this);
		attractionControl.addChangeListener(this);
		
		
		final JLabel densityLabel = new JLabel(Messages.lookup("panel.fixture.density") + "(Kg/m"+ '\u00B3' + ")", Icons.aboutIcon, SwingConstants.LEFT);
		// MessageFormat inserts the unit.density text into the tooltip pattern.
		densityLabel.setToolTipText(MessageFormat.format(Messages.lookup("panel.fixture.density.tooltip"), Messages.lookup("unit.density")));
		
		final JLabel frictionLabel = new JLabel(Messages.lookup("panel.fixture.friction"), Icons.aboutIcon, SwingConstants.LEFT);
		frictionLabel.setToolTipText(Messages.lookup("panel.fixture.friction.tooltip"));
		
		final JLabel restitutionLabel = new JLabel(Messages.lookup("panel.fixture.restitution"), Icons.aboutIcon, SwingConstants.LEFT);
		restitutionLabel.setToolTipText(Messages.lookup("panel.fixture.restitution.tooltip"));
		
		final JLabel gravityScaleLabel = new JLabel(Messages.lookup("panel.body.gravityScale"), Icons.aboutIcon, SwingConstants.LEFT);
		gravityScaleLabel.setToolTipText(Messages.lookup("panel.body.material.gravityscale.tooltip"));
		
		// The trailing spaces widen the label column, which the four advanced labels share.
		final JLabel chargeLabel = new JLabel(Messages.lookup("panel.body.material.charge") + "(" + '\u03BC' + "C)    ", Icons.aboutIcon, SwingConstants.LEFT);
		chargeLabel.setToolTipText(Messages.lookup("panel.body.material.charge.tooltip"));
		
		final JLabel linearDampingLabel = new JLabel(Messages.lookup("panel.body.damping.linear"), Icons.aboutIcon, SwingConstants.LEFT);
		linearDampingLabel.setToolTipText(Messages.lookup("panel.body.damping.linear.tooltip"));
		
		final JLabel angularDampingLabel = new JLabel(Messages.lookup("panel.body.damping.angular"), Icons.aboutIcon, SwingConstants.LEFT);
		angularDampingLabel.setToolTipText(Messages.lookup("panel.body.damping.angular.tooltip"));
		
		final JLabel attractionLabel = new JLabel("G (N/Kg"+'\u00B2'+"m"+'\u00B2'+")   ", Icons.aboutIcon, SwingConstants.LEFT);
		attractionLabel.setToolTipText(Messages.lookup("panel.body.material.attraction_g.tooltip"));
		
		//General pane
		final JPanel generalPane = new JPanel();
        final TitledBorder generalPaneBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("panel.section.general"));
        generalPaneBorder.setTitlePosition(TitledBorder.TOP);
        generalPane.setBorder(generalPaneBorder);
        
		// Labels form the first horizontal column and controls the second; each vertical group
		// pairs a label with its control as one row. GroupLayout needs every component in both the
		// horizontal and the vertical group.
		final GroupLayout generalLayout = new GroupLayout(generalPane);
        generalPane.setLayout(generalLayout);
        generalLayout.setAutoCreateContainerGaps(true);
        
        // @formatter:off
        generalLayout.setHorizontalGroup(generalLayout.createSequentialGroup()
        		.addGroup(generalLayout.createParallelGroup()
        				.addComponent(densityLabel)
        				.addComponent(frictionLabel)
        				.addComponent(restitutionLabel)
        				.addComponent(gravityScaleLabel)
        				) 
        		.addGroup(generalLayout.createParallelGroup()
        				.addComponent(densityControl)
        				.addComponent(frictionControl)				
        				.addComponent(restitutionControl)	
        				.addComponent(gravityScaleControl)
        				)
        );
        generalLayout.setVerticalGroup(generalLayout.createSequentialGroup()
        		.addGroup(generalLayout.createParallelGroup(Alignment.LEADING)
        				.addComponent(densityLabel)
        				.addComponent(densityControl)	
        				) 
    			.addGroup(generalLayout.createParallelGroup(Alignment.CENTER)
    					.addComponent(frictionLabel)
    					.addComponent(frictionControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    					)
    			.addGroup(generalLayout.createParallelGroup(Alignment.CENTER)
        				.addComponent(restitutionLabel)
        				.addComponent(restitutionControl, 	GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
    				)
    			.addGroup(generalLayout.createParallelGroup(Alignment.CENTER)
        				.addComponent(gravityScaleLabel)
        				.addComponent(gravityScaleControl, 	GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
        			)
        );
        // @formatter:on
		
		// Advanced pane
		final JPanel advancedPane = new JPanel();
        final TitledBorder advancedPaneBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("panel.section.advanced"));
        advancedPaneBorder.setTitlePosition(TitledBorder.TOP);
        advancedPane.setBorder(advancedPaneBorder);
		
		final GroupLayout advancedLayout = new GroupLayout(advancedPane);
		advancedPane.setLayout(advancedLayout);
		advancedLayout.setAutoCreateContainerGaps(true);
		
		advancedLayout.setHorizontalGroup(advancedLayout.createSequentialGroup()
				.addGroup(advancedLayout.createParallelGroup()
						.addComponent(chargeLabel)
						.addComponent(linearDampingLabel)
						.addComponent(angularDampingLabel)
						.addComponent(attractionLabel)
						) 
				.addGroup(advancedLayout.createParallelGroup()
						.addComponent(chargeControl)
						.addComponent(linearDampingControl)				
						.addComponent(angularDampingControl)	
						.addComponent(attractionControl)
						)
		);
		advancedLayout.setVerticalGroup(advancedLayout.createSequentialGroup()
				.addGroup(advancedLayout.createParallelGroup(Alignment.LEADING)
						.addComponent(chargeLabel)
						.addComponent(chargeControl)	
						) 
				.addGroup(advancedLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(linearDampingLabel)
						.addComponent(linearDampingControl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
						)
				.addGroup(advancedLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(angularDampingLabel)
						.addComponent(angularDampingControl, 	GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				)
				.addGroup(advancedLayout.createParallelGroup(Alignment.CENTER)
						.addComponent(attractionLabel)
						.addComponent(attractionControl, 	GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
				)
		);
		
		materialPanel        = new JPanel();
        materialPanel.setLayout(new FlowLayout());

        // Each button gets this panel as click listener, so a click reaches actionPerformed below.
        for (final Material2 material : Material2.values()) {
            materialPanel.add(material.button);
            material.button.setClickListener(this);
        }

        final GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        layout.setHorizontalGroup(layout.createParallelGroup()
                                  .addComponent(materialPanel)
                                  .addComponent(generalPane)
                                  .addComponent(advancedPane, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        );

        layout.setVerticalGroup(layout.createSequentialGroup()
                                .addComponent(materialPanel)
                                .addComponent(generalPane)
                                .addComponent(advancedPane)
        );
		
	}

	@Override
	public boolean isValidInput() {
		// No input is ever rejected, so callers never reach showInvalidInputMessage through this
		// panel.
		return true;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
	}

	/**
	 * The outline goes on selectedMaterial's button, not the argument's, so the field must already
	 * name the new preset; actionPerformed assigns it just before this call.
	 */
	public void selectMaterial(final Material2 material) {
		for(Material2 curMaterial:Material2.values()){
			curMaterial.button.setBorder(null);
		}
		selectedMaterial.button.setNormalBorder(new LineBorder(Color.black));

        applyMaterial(material);
	}

	/**
	 * Charge and attraction are not part of any preset, so applyToBody writes their current
	 * control values unchanged.
	 */
	private void applyMaterial(final Material2 material) {
		densityControl.setValue(material.density);
		frictionControl.setValue(material.friction);
		restitutionControl.setValue(material.restitution);
		gravityScaleControl.setValue(material.gravityScale);
		linearDampingControl.setValue(material.linearDamping);
		angularDampingControl.setValue(material.angularDamping);
		// setValue notifies no listener, so the values are written to the body here.
		applyToBody();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// Only preset buttons are handled; any other action source is ignored.
		if (e.getSource() instanceof IconButtonPanel) {
            // The material is found by its button, not by the button's localised text.
            Material2 material = null;
            for (Material2 curMaterial : Material2.values())
                if (curMaterial.button == e.getSource()) material = curMaterial;
            // Clicking the preset that is already selected does nothing, so slider edits made
            // after choosing it are kept, not reset.
            if (selectedMaterial != material) {
            	selectedMaterial = material;
                selectMaterial(material);
                
                // The brush is looked up under the same name as the icon, e.g. RUBBER uses rubber.
                // When none is found, null is still passed to setBrush.
                Brush brush = BrushRegistry.findBrush(material.iconNames[material.index]);
                if(brush!=null){
                	brush.setRepeat(true);
                }
                body.setBrush(brush);//change brush
            }
        }
	}
	
	/**
	 * Writes the control values to the body. Density, friction and restitution are only pushed to
	 * the fixtures when they differ exactly from the body's current values. This keeps per-fixture
	 * values that nobody edited. Example: fixture 0 has density 1.0. A slider value of 1.0 leaves
	 * every fixture alone, while 2.5 sets 2.5 on all of them. A body without fixtures has no
	 * density to change, so it keeps its mass and still gets the remaining properties.
	 */
	private void applyToBody(){
		
		// unchanged values are marked with 0 (density) or -1 (friction, restitution)
		double density = densityControl.getValue();
		// Density is compared only with fixture 0, and exactly, so 1.0 against 1.0000001 counts as
		// a change and is pushed to every fixture.
		if (body.getFixtureCount()==0 || density==body.getFixture(0).getDensity()) 
			density = 0;
		double friction = frictionControl.getValue();
		// Friction and restitution are compared with the body-level getters, not with fixture 0 as
		// loadFromBody reads them.
		if (friction==body.getFriction()) 
			friction = -1;
		double restitution = restitutionControl.getValue();
		if (restitution==body.getRestitution()) 
			restitution = -1;
		
		final List<BodyFixture> fixtures = body.getFixtures();
		// An empty fixture list skips the loop, so only the body-level properties below take
		// effect.
		for(BodyFixture fixt:fixtures){
			if(density>0){//some change in density value
				fixt.setDensity(density);
				body.updateMass();
			}
			if(friction>=0){
				fixt.setFriction(friction);
			}
			if(restitution >= 0){
				fixt.setRestitution(restitution);
			}
		}
		
		// Mass is recomputed once more after every fixture holds the new density.
		if(density>0){
			body.updateMass();
		}
		
		// These five are written on every call with no comparison, so any single slider change
		// rewrites all of them.
		body.setGravityScale(gravityScaleControl.getValue());
		body.setCharge(chargeControl.getValue());
		body.setLinearDamping(linearDampingControl.getValue());
		body.setAngularDamping(angularDampingControl.getValue());
		body.setAttractionG(attractionControl.getValue());
	}
	
	private void loadFromBody(){
		// Only fixture 0 is read; with several fixtures the sliders show its values, not a mix of
		// all of them.
		if(body.getFixtureCount()>0){
			densityControl.setValue(body.getFixture(0).getDensity());
			frictionControl.setValue(body.getFixture(0).getFriction());
			restitutionControl.setValue(body.getFixture(0).getRestitution());
		}
		gravityScaleControl.setValue(body.getGravityScale());
		chargeControl.setValue(body.getCharge());
		linearDampingControl.setValue(body.getLinearDamping());
		angularDampingControl.setValue(body.getAngularDamping());
		attractionControl.setValue(body.getAttractionG());
		
		// Clears every material border so no preset looks selected.
		for(Material2 curMaterial:Material2.values()){
			curMaterial.button.setBorder(null);
		}
		
	}

	/**
	 * Fires for any of the eight controls, and the whole set of values is re-applied rather than
	 * only the one that changed.
	 */
	@Override
	public void stateChanged(ChangeEvent e) {
		applyToBody();
	}
}
