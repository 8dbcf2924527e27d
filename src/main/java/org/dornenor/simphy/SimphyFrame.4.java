package org.dornenor.simphy;

import com.jogamp.opengl.GLEventListener;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JToggleButton;
import javax.swing.JToolBar;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.ControlSlider;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.panels.OpticsSettingsPanel;
import org.dornenor.simphy.panels.GeometryOptionsPanel;
import org.dornenor.simphy.panels.CircuitSettingsPanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Frame whose contentPanel shows one toolbar at a time, chosen by showToolbar. Each mode's toolbar
 * is built the first time that mode is shown, then cached in its field and added again on later
 * calls.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {
	
	private JPanel contentPanel;

	/**
	 * -1 means no toolbar has been placed in contentPanel yet. It is also the value a
	 * showToolbar(-1) call leaves behind.
	 */
	private int activeToolBarMode = -1;

	private JToolBar forceToolBar;
	public ControlSlider[] toolButtons;

	private JToolBar massToolBar;
	public ControlSlider[] actionButtons;

	private JToolBar circuitsToolbar;
	public ControlSlider[] circuitButtons;

	private JToolBar dampingToolBar;
	public ControlSlider[] dampingSliders;

    /**
     * The index matches the mode whose toolbar holds the gear button: 1 circuits, 2 optics, 3
     * geometry. Mode 0 adds none, so slot 0 is never filled here.
     */
    ControlButton[] controlButtons;

    /**
     * Button i is selected exactly when mode i is shown. A mode with no button, including -1,
     * leaves every button deselected.
     */
    public JToggleButton[] modeButtons;


	public JToggleButton toggleButton;
	public final int MODE_CURVE_WIDTH = 12;
	public final int MENU_CODE_17 = 17;

	public int activeTool = -1;
	double accumulatedTime = 0;
	JMenu orderSubMenu;

	/**
	 * Cleared by every showToolbar call, even one that keeps the same mode.
	 */
	private boolean addingShape = false;
	
	/**
	 * Shows the toolbar for mode 0 (mechanics), 1 (circuits), 2 (optics) or 3 (geometry). Any
	 * other value, such as -1, removes the current toolbar and shows nothing. modeButtons,
	 * toggleButton and contentPanel must already be set.
	 */
	public void showToolbar(int mode) {
		// Only a repeated -1 returns early. Asking again for the mode already shown still runs the
		// whole method, resetting activeTool, addingShape and toggleButton.
		if ((activeToolBarMode == mode) && (mode == -1)) {
			return;
		}

        // Allocated once, so gear buttons stored by earlier calls survive later ones.
        if (controlButtons == null) 
            controlButtons = new ControlButton[4];

		// Update the toolbar
		JToolBar toolBar = null;
		// A mode with no case leaves toolBar null. The replace step below then only clears
		// contentPanel.
		switch (mode) {
			case 3:

				if (forceToolBar == null) {
					activeTool = 41;

					forceToolBar = new JToolBar();
					// Nine slots, one per geometry group in images. Adding a tenth group would
					// overflow this array.
					toolButtons = new ControlSlider[9];		

					forceToolBar.setBorderPainted(true);
					forceToolBar.setFloatable(false);	

					final ImageIcon points[] = {	
                        Icons.geometryFreePointIcon,
						Icons.geometryReflectionPointIcon,
						null,
						Icons.geometryProjectionPointIcon,
						Icons.geometryDividePointsIcon,
						null,
						Icons.geometryPointsFromCoordinatesIcon
				
					};

					final ImageIcon line[] = {
						Icons.geometryLine2PointsIcon,
						Icons.geometrySegment2PointsIcon,
						Icons.geometryRay2PointsIcon,
						null,
						Icons.geometryParallelLinesIcon,
						Icons.geometryPerpendicularLinesIcon,
						Icons.geometryAngleBisectorIcon,
						null,
						Icons.geometryLineAtAngleToXAxisIcon,
						Icons.geometryLineAtAngleToLineIcon,
						null,
						Icons.geometryNormalOnCurveIcon,
						Icons.geometryTangentOnCurveIcon,
						null,
						Icons.geometryLineFromEquationIcon,
					};

					final ImageIcon vector[] = {
						Icons.geometryVector2PointsIcon,
						Icons.geometryParallelVectorIcon,
						Icons.geometryPerpendicularVectorIcon,
						null,
						Icons.geometryUnitVectorIcon,
						Icons.geometryResultantVectorIcon,
						Icons.geometryDifferenceVectorIcon,
						null,
						Icons.geometryPointRelativeToPointIcon
					};

					final ImageIcon circle[] = {
						Icons.geometryCircle2PointsIcon,
						Icons.geometryCircle3PointsIcon,
						Icons.geometryCircleDiameterIcon,
						null,
						Icons.geometryCircleCenterRadiusIcon,
						Icons.geometryOsculatingCircleIcon,
						null,
						Icons.geometryArc3PointsIcon,
						Icons.geometryArcCenter2PointsIcon,
					};

					final ImageIcon parabolaAndConics[] = {
						Icons.geometryParabola2PointsIcon,
						Icons.geometryParabolaLinePointsIcon,
						null,
						Icons.geometryEllipseFromFociIcon,
						Icons.geometryEllipseFromCenterIcon,
						null,
						Icons.geometryHyperbolaFromFociIcon,
						Icons.geometryHyperbolaFromCenterIcon,
						null,
						Icons.geometryConicThrough5PointsIcon,
						Icons.geometryConicDirectrixIcon,
						Icons.geometryConicCartesianIcon
					};

					final ImageIcon conicProperties[] = {
						Icons.geometryCenterOfConic,
						Icons.geometryFociOfConic,
						Icons.geometryIntersections2ConicIcon,
						null,
						Icons.geometryPole,
						Icons.geometryPolar,
						Icons.geometryMidPointChordIcon,
						null,				
						Icons.geometryTangentsParallelIcon,	
						Icons.geometryTangentsFromPointIcon,
						Icons.geometryCommonTangentsIcon,
						null,
						Icons.geometryNormalsParallelIcon,
						Icons.geometryNormalsFromPointIcon
					};

					final ImageIcon measureAndSettings[] = {
						Icons.geometryMeasureAngleIcon,
						Icons.geometryMeasureLengthIcon,
						Icons.geometryPointsFromCoordinatesIcon,
						Icons.geometryMeasurePointIcon,
						null,
						Icons.geometryRuler2PointsIcon,
						Icons.geometryProtractor3PointsIcon,
					};

					final ImageIcon shapes[] = {
						Icons.geometryExplicitFunctionIcon,
						Icons.geometryPointLocusIcon,
						Icons.geometryParametricCurveIcon,						
						Icons.geometryCurve2PointsIcon,
						null,
						Icons.geometryQuadraticBezierIcon,
						Icons.geometryCubicBezierIcon,
						Icons.geometryArbitraryShapeIcon,
                        Icons.geometryPointLocusIcon,
					};

					final ImageIcon shapes2[] = {
						Icons.geometryLatexPointIcon,
						null,
						Icons.geometryInsertShapeInfoIcon,
						Icons.geometryInsertImage2PointsIcon,
						Icons.geometryInsertText2PointsIcon,
					};

					// Row i of images, texts and imagesText together build toolButtons[i]. Within
					// a row the three arrays line up index by index, nulls included. For example,
					// the line row has 15 entries in each array, with nulls at 3, 7, 10 and 13.
					final ImageIcon images[][] = {
						points, line, vector, circle, parabolaAndConics, conicProperties, measureAndSettings, shapes, shapes2
					};

					final String points2[] = {
						Messages.lookup("geometry.tooltip.freepoint"), 
						Messages.lookup("geometry.tooltip.reflectionofpoint"),
						null,
						Messages.lookup("geometry.tooltip.projectionpoint"),
						Messages.lookup("geometry.tooltip.dividepoints"),
						null,
						Messages.lookup("geometry.tooltip.pointfromcoord")
					};

					final String line2[] = {
						Messages.lookup("geometry.tooltip.line2points"), 
						Messages.lookup("geometry.tooltip.segment2points"),
						Messages.lookup("geometry.tooltip.ray2points"),
						null,
						Messages.lookup("geometry.tooltip.parallelline"),
						Messages.lookup("geometry.tooltip.perpendicularline"),
						Messages.lookup("geometry.tooltip.anglebisector"),
						null,
						Messages.lookup("geometry.tooltip.lineatangleX"),
						Messages.lookup("geometry.tooltip.lineatangle"),
						null,
						Messages.lookup("geometry.tooltip.normaloncurve"),
						Messages.lookup("geometry.tooltip.tangentoncurve"),
						null,
						Messages.lookup("geometry.tooltip.linefromequation"),
					};

					final String vector2[] = {
						Messages.lookup("geometry.tooltip.vector2points"), 
						Messages.lookup("geometry.tooltip.parallelvector"),
						Messages.lookup("geometry.tooltip.perpendicularvector"),
						null,
						Messages.lookup("geometry.tooltip.unitvector"),
						Messages.lookup("geometry.tooltip.resultant2vector"),
						Messages.lookup("geometry.tooltip.difference2vector"),
						null,
						Messages.lookup("geometry.tooltip.vectorfromexpression"),
					};

					final String circle2[] = {
						Messages.lookup("geometry.tooltip.circle2points"), 
						Messages.lookup("geometry.tooltip.circle3points"),
						Messages.lookup("geometry.tooltip.circlediameter"),
						null,
						Messages.lookup("geometry.tooltip.circlecenterradius"),
						Messages.lookup("geometry.tooltip.osculatingcircle"),
						null,
						Messages.lookup("geometry.tooltip.arc3points"),
						Messages.lookup("geometry.tooltip.arccenter3points")
					};

					final String ellipseAndParabola2[] = {
						Messages.lookup("geometry.tooltip.parabola2points"), 
						Messages.lookup("geometry.tooltip.parabolalineandpoint"),

						null,
						Messages.lookup("geometry.tooltip.ellipse2focipoint"), 
						Messages.lookup("geometry.tooltip.ellipsecenterextremas"),
						null,
						Messages.lookup("geometry.tooltip.hyperbolafocipoints"), 
						Messages.lookup("geometry.tooltip.hypercenterextrema"),

						null,
						Messages.lookup("geometry.tooltip.conic5points"),
						Messages.lookup("geometry.tooltip.conicdirectrixfocus"),
						Messages.lookup("geometry.tooltip.coniccartesian")
					};

					final String conicProperties2[] = {
						Messages.lookup("geometry.tooltip.centerofconic"),

						Messages.lookup("geometry.tooltip.fociofconic"),

						Messages.lookup("geometry.tooltip.intersection2conic"),

						null,

						Messages.lookup("geometry.tooltip.pole"),

						Messages.lookup("geometry.tooltip.polar"),

						Messages.lookup("geometry.tooltip.midpointchord"),

						null,

						Messages.lookup("geometry.tooltip.tangentparallelline"),

						Messages.lookup("geometry.tooltip.tangentexternalpoint"),

						Messages.lookup("geometry.tooltip.commontangent2points"),

						null,

						Messages.lookup("geometry.tooltip.normalparallelline"),

						Messages.lookup("geometry.tooltip.normalextpoint")
					};

					final String measureAndSettings2[] = {
						Messages.lookup("geometry.tooltip.measureangle"),
						Messages.lookup("geometry.tooltip.measurelength"),
						Messages.lookup("geometry.tooltip.measurepoint"),
						Messages.lookup("geometry.tooltip.evaluateexpression"),
						null,
						Messages.lookup("geometry.tooltip.ruler2points"),

						Messages.lookup("geometry.tooltip.protector3points")
					};

					final String shapes2b[] = {
						Messages.lookup("geometry.tooltip.insertexplicitfn"),
						Messages.lookup("geometry.tooltip.createpointlocus"),
						Messages.lookup("geometry.tooltip.createparametriccurve"),
						Messages.lookup("geometry.tooltip.createpolarcurve"),
						null,
						Messages.lookup("geometry.tooltip.createquadbez"),
						Messages.lookup("geometry.tooltip.createcubbez"),
						Messages.lookup("geometry.tooltip.createarbshape"),

						Messages.lookup("geometry.tooltip.listofshape")
					};

					final String shapes2c[] = {
						Messages.lookup("geometry.tooltip.latexpoint"),
						null,
						Messages.lookup("geometry.tooltip.insertshape"),
						Messages.lookup("geometry.tooltip.image2points"),
						Messages.lookup("geometry.tooltip.text2points")
					};

					// Command strings, one per tool, at the same index as its icon and tooltip.
					final String imagesText[][] = { 
						{ "geom-point-free", "geom-point-reflection", null, "geom-point-proj", "geom-point-ratio", null, "geom-point-coord" }, 
						{ "geom-line-2pts", "geom-line-segments", "geom-line-ray", null, "geom-line-parallel", "geom-line-perpendicular", "geom-line-bisector", null, "geom-line-angle-x-axis", "geom-line-angle-line", null, "geom-line-normal", "geom-line-tangent", null, "geom-line-eqn" }, 
						{ "geom-vector-2pts", "geom-vector-parallel", "geom-vector-perpendicular", null, "geom-vector-unit", "geom-vector-resultant", "geom-vector-difference", null, "geom-vector-eqn" }, 
						{ "geom-circle-2pts", "geom-circle-3pts", "geom-circle-diameter", null, "geom-circle-center-radius", "geom-osculating-circle", null, "geom-arc-3pts", "geom-arc-center-2pts" }, 
						{ "geom-parabola-2pts", "geom-parabola-line-pt", null, "geom-ellipse-foci-point", "geom-ellipse-center-point", null, "geom-hyperbola-foci-point", "geom-hyperbola-center-point", null, "geom-conic-5points", "geom-conic-line-point", "geom-conic-eqn" }, 
						{ "geom-conic-center", "geom-conic-foci", "geom-conic-intersections", null, "geom-conic-pole", "geom-conic-polar", "geom-conic-midpointchord", null, "geom-conic-parallel-tangents", "geom-conic-ext-tangents", "geom-conic-common-tangents", null, "geom-conic-parallel-normals", "geom-conic-ext-normals" }, 
						{ "geom-measure-angle", "geom-measure-length", "geom-measure-point", "geom-measure-expr", null, "geom-measure-ruler", "geom-measure-protractor" }, 
						{ "geom-function-explicit", "geom-point-locus", "geom-parametric-curve", "geom-polar-curve", null, "geom-quad-curve",  "geom-cubic-curve", "geom-PathNpoints", "geom-ShapeList"},	
						{ "geom-latex-pt", null, "geom-measure-info", "geom-image-2pts", "geom-text-2pts" } 	
					};

					final String texts[][] = {
						points2, 
						line2, 
						vector2, 
						circle2, 
						ellipseAndParabola2, 
						conicProperties2, 
						measureAndSettings2, 
						shapes2b ,
						shapes2c
					};

					// Loops over images.length, not toolButtons.length, so every group gets a
					// slider only while there are at most nine groups.
					for (int i=0; i<images.length; i++) {
						toolButtons[i] = new ControlSlider(this, images[i], texts[i], imagesText[i], this);
						forceToolBar.add(toolButtons[i]);
					}

					toolButtons[0].setActive(true);

                    // Placed after the sliders so the gear sits to the right of them.
                    controlButtons[3] = new ControlButton(this, GeometryOptionsPanel.class, null, Icons.settingsGearSmallIcon);
                    forceToolBar.add(controlButtons[3]);

					// Takes up the remaining width at the right end of the toolbar.
					forceToolBar.add(Box.createHorizontalGlue());
					// Every geometry slider starts inactive when the toolbar is built.
					for (ControlSlider button : toolButtons) {						
						button.setActive(false);
					}
				}

                // Assigned on every call, outside the build block. When the mode changes, the
                // reset further down overrides it, so 41 only survives when the same mode is shown
                // again.
                activeTool = 41;
				toolBar = forceToolBar;

			break;
			case 2:

				if (massToolBar == null) {
					activeTool = 41;
					massToolBar = new JToolBar();

					massToolBar.setBorderPainted(true);
					massToolBar.setFloatable(false);

                    // Fourteen single-tool sliders, added below in four groups separated by
                    // separators: 0-3, 4-7, 8-11, 12-13.
                    actionButtons = new ControlSlider[14];

					actionButtons[0] = new ControlSlider(this, Icons.opticsRayDiagramIcon, Messages.lookup("optics.tooltip.ray"), "optics-ray", this);
					actionButtons[1] = new ControlSlider(this, Icons.opticsWhiteRayIcon, Messages.lookup("optics.tooltip.whiteray"), "optics-white-ray", this);
					actionButtons[2] = new ControlSlider(this, Icons.opticsBeamIcon, Messages.lookup("optics.tooltip.beam"), "optics-beam", this);
					actionButtons[3] = new ControlSlider(this, Icons.opticsPointSourceIcon, Messages.lookup("optics.tooltip.pointsource"), "optics-src", this);	

					actionButtons[4] = new ControlSlider(this, Icons.opticsPlaneMirrorIcon, Messages.lookup("optics.tooltip.planemirror"), "optics-mirror", this);
					actionButtons[5] = new ControlSlider(this, Icons.opticsMirrorIcon, Messages.lookup("optics.tooltip.sphericalmirror"), "optics-idealmirror", this);
					actionButtons[6] = new ControlSlider(this, Icons.opticsArcMirrorIcon, Messages.lookup("optics.tooltip.arcmirror"), "optics-arcmirror", this);
					actionButtons[7] = new ControlSlider(this, Icons.opticsCurvedMirrorIcon, Messages.lookup("optics.tooltip.curvedmirror"), "optics-curvedmirror", this);

					actionButtons[8] = new ControlSlider(this, Icons.opticsSurfaceIcon, Messages.lookup("optics.tooltip.planesurface"), "optics-plane", this);
					actionButtons[9] = new ControlSlider(this, Icons.opticsLensIcon, Messages.lookup("optics.tooltip.lens"), "optics-lens", this);
					actionButtons[10] = new ControlSlider(this, Icons.opticsPrismIcon, Messages.lookup("optics.tooltip.arbsurface"), "optics-path", this);
					actionButtons[11] = new ControlSlider(this, Icons.opticsCurvedSurfaceIcon, Messages.lookup("optics.tooltip.curvedsurface"), "optics-curvesurface", this);

					actionButtons[12] = new ControlSlider(this, Icons.opticsBlockerIcon, Messages.lookup("optics.tooltip.raysblocker"), "optics-blocker", this);
					actionButtons[13] = new ControlSlider(this, Icons.opticsObserverIcon, Messages.lookup("optics.tooltip.observer"), "optics-observer", this);

					massToolBar.add(actionButtons[0]);
					massToolBar.add(actionButtons[1]);
					massToolBar.add(actionButtons[2]);
					massToolBar.add(actionButtons[3]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[4]);
					massToolBar.add(actionButtons[5]);
					massToolBar.add(actionButtons[6]);
					massToolBar.add(actionButtons[7]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[8]);
					massToolBar.add(actionButtons[9]);
					massToolBar.add(actionButtons[10]);
					massToolBar.add(actionButtons[11]);
					massToolBar.addSeparator();
					massToolBar.add(actionButtons[12]);
					massToolBar.add(actionButtons[13]);

                    controlButtons[2] = new ControlButton(this, OpticsSettingsPanel.class, null, Icons.settingsGearSmallIcon);
                    massToolBar.add(controlButtons[2]);

					massToolBar.add(Box.createHorizontalGlue());
					for (ControlSlider button : actionButtons) {						
						button.setActive(false);
					}

				}

                activeTool = 41;
				toolBar = massToolBar;

			break;

			case 1:

				if (circuitsToolbar == null) {
					activeTool = 43;
					circuitsToolbar = new JToolBar();
					// Slots 3, 5, 8, 9 and 10 stay null here. The loop below fills them with the
					// grouped sliders.
					circuitButtons = new ControlSlider[12];

					circuitsToolbar.setBorderPainted(true);
					circuitsToolbar.setFloatable(false);

					circuitButtons[0] = new ControlSlider(this, Icons.circuitResistorIcon, Messages.lookup("circuits.tooltip.resistor"), "circuit-ResistorElm", this);
					circuitButtons[1] = new ControlSlider(this, Icons.circuitCapacitorIcon, Messages.lookup("circuits.tooltip.capacitor"), "circuit-CapacitorElm", this);
					circuitButtons[2] = new ControlSlider(this, Icons.circuitInductorIcon, Messages.lookup("circuits.tooltip.inductor"), "circuit-InductorElm", this);
					circuitButtons[4] = new ControlSlider(this, Icons.circuitDcSourceIcon, Messages.lookup("circuits.tooltip.dcbattery"), "circuit-DCVoltageElm", this);
					circuitButtons[6] = new ControlSlider(this, Icons.circuitAmmeterIcon, Messages.lookup("circuits.tooltip.ammeter"), "circuit-AmmeterElm", this);
					circuitButtons[7] = new ControlSlider(this, Icons.circuitVoltmeterIcon, Messages.lookup("circuits.tooltip.voltmeter"), "circuit-VoltmeterElm", this);
					circuitButtons[11] = new ControlSlider(this, Icons.toolsGraphSvgIcon, Messages.lookup("circuits.tooltip.graph"), "mechanics-2", this);

					final ImageIcon points[] = {
						Icons.circuitWireIcon, 
						null,
						Icons.circuitSwitchSingleIcon,
						Icons.circuitSwitchDoubleIcon,
						null,
						Icons.circuitBulbIcon,
					};

					final ImageIcon measureAndSettings[] = {
						Icons.circuitAcSourceIcon,
						Icons.circuitCurrentSourceIcon,
						null,
						Icons.circuitVoltageInIcon,
						Icons.circuitAcSourceIcon,
						null,
						Icons.circuitGroundIcon,
					};

					final ImageIcon vector[] = {
						Icons.circuitPotentiometerIcon,
						Icons.circuitVoltageOutIcon,
						Icons.circuitGalvanometerIcon,
						null,
						Icons.circuitTransformerIcon,
						Icons.circuitTransformerTappedIcon
					};

					final ImageIcon circle[] = {
						Icons.circuitDiodeIcon,
						Icons.circuitZenerDiodeIcon,
						Icons.circuitLedIcon,
						null,
						Icons.circuitTransistorNpnIcon,
						Icons.circuitTransistorPnpIcon
					};

					final ImageIcon parabolaAndConics[] = {
						Icons.circuitGateNotIcon,
						Icons.circuitGateAndIcon,
						Icons.circuitGateOrIcon,
						null,
						Icons.circuitGateNorIcon,
						Icons.circuitGateNandIcon,
						Icons.circuitGateXorIcon,
						null,
						Icons.circuitVoltageInIcon,
						Icons.circuitVoltageOutIcon,
					};

					final ImageIcon images[][] = {
						points, measureAndSettings, vector, circle, parabolaAndConics, 
					};

					final String points2[] = {
						Messages.lookup("circuits.tooltip.wire"), null, Messages.lookup("circuits.tooltip.spstswitch"), Messages.lookup("circuits.tooltip.spmtswitch"), null, Messages.lookup("circuits.tooltip.bulb"),
					};

					final String measureAndSettings2[] = {
						Messages.lookup("circuits.tooltip.acsource"), Messages.lookup("circuits.tooltip.currentsource"), null, Messages.lookup("circuits.tooltip.dcvoltagein"), Messages.lookup("circuits.tooltip.acvoltagein"), null, Messages.lookup("circuits.tooltip.ground"),
					};

					final String vector2[] = {
						Messages.lookup("circuits.tooltip.potentiometer"), Messages.lookup("circuits.tooltip.voltageout"), Messages.lookup("circuits.tooltip.galvanometer"), null, Messages.lookup("circuits.tooltip.transformer"), Messages.lookup("circuits.tooltip.taptransformer"),
					};

					final String circle2[] = {
						Messages.lookup("circuits.tooltip.diode"), Messages.lookup("circuits.tooltip.zenerdiode"), Messages.lookup("circuits.tooltip.led"), null, Messages.lookup("circuits.tooltip.npntransistor"), Messages.lookup("circuits.tooltip.pnptransistor")
					};

					final String parabolaAndConics2[] = {
						Messages.lookup("circuits.tooltip.notgate"), Messages.lookup("circuits.tooltip.andgate"), Messages.lookup("circuits.tooltip.orgate"), null, Messages.lookup("circuits.tooltip.norgate"), Messages.lookup("circuits.tooltip.nandgate"), Messages.lookup("circuits.tooltip.xorgate"), null, Messages.lookup("circuits.tooltip.logicin"),
						Messages.lookup("circuits.tooltip.logicout"),
					};

					final String texts[][] = {
						points2, measureAndSettings2, vector2, circle2, parabolaAndConics2, 
					};

					final String points2Text[] = { 
						"circuit-WireElm", null, "circuit-SwitchElm", "circuit-Switch2Elm", null, "circuit-BulbElm", 
					};

					final String measureAndSettings2Text[] = {
						"circuit-ACVoltageElm", "circuit-CurrentElm", null, "circuit-RailElm", "circuit-ACRailElm", null, "circuit-GroundElm", 
					};

					final String vector2Text[] = { 
						"circuit-PotElm", "circuit-OutputElm", "circuit-GalvanometerElm", null, "circuit-TransformerElm", "circuit-TappedTransformerElm", 
					};

					final String circle2Text[] = { 
						"circuit-DiodeElm", "circuit-ZenerElm", "circuit-LEDElm", null, "circuit-NTransistorElm", "circuit-PTransistorElm"
					};

					final String parabolaAndConics2Text[] = { 
						"circuit-InverterElm", "circuit-AndGateElm", "circuit-OrGateElm", null, "circuit-NorGateElm", "circuit-NandGateElm", "circuit-XorGateElm", null, "circuit-LogicInputElm",
						"circuit-LogicOutputElm",
					};

					final String imagesText[][] ={ 
						points2Text, measureAndSettings2Text, vector2Text, circle2Text, parabolaAndConics2Text, 
					};

                    // Five null slots meet five groups, in order: slot 3 gets wires and switches,
                    // 5 sources, 8 potentiometer to transformers, 9 diodes and transistors, 10
                    // gates. A sixth null slot would read images[5] and throw
                    // ArrayIndexOutOfBoundsException. With fewer null slots, the remaining groups
                    // are never used.
                    int imgindex = 0;
					for (int i=0; i<circuitButtons.length; i++) { // empty slots get a grouped button built from the next group
                        if (circuitButtons[i] == null) {
                            circuitButtons[i] = new ControlSlider(this, images[imgindex], texts[imgindex], imagesText[imgindex], this);
                            circuitsToolbar.add(circuitButtons[i]);
                            // Only grouped sliders are followed by a separator.
                            circuitsToolbar.addSeparator();
                            imgindex++;
                        }
                        else {
	                        circuitsToolbar.add(circuitButtons[i]);
                        }
					}

                    controlButtons[1] = new ControlButton(this, CircuitSettingsPanel.class, null, Icons.settingsGearSmallIcon);
                    circuitsToolbar.add(controlButtons[1]);

					circuitsToolbar.add(Box.createHorizontalGlue());
					// Relies on the loop above having filled every slot. A null left here would
					// throw NullPointerException.
					for (ControlSlider button : circuitButtons) {						
						button.setActive(false);
					}



				}
                
                // As in the other modes, this value survives only if the mode is unchanged.
                activeTool = 43;
				toolBar = circuitsToolbar;

			break;

			case 0:

				if (dampingToolBar == null) {
					dampingToolBar = new JToolBar();

					dampingToolBar.setBorderPainted(true);
					dampingToolBar.setFloatable(false);	

					// Slots 4 and 8 are left null for the two grouped sliders (body shapes, then
					// joints). Slots 14-16 are added separately after the loop.
					dampingSliders = new ControlSlider[17];

					dampingSliders[0] = new ControlSlider(this, Icons.bodyCircleSvgIcon, Messages.lookup("mechanics.tooltip.disc"), "mechanics-4", this);
					dampingSliders[1] = new ControlSlider(this, Icons.bodyBoxSvgIcon, Messages.lookup("mechanics.tooltip.rectangle"), "mechanics-6", this);
					dampingSliders[2] = new ControlSlider(this, Icons.bodyWallSvgIcon, Messages.lookup("mechanics.tooltip.plane"), "mechanics-9", this);
					dampingSliders[3] = new ControlSlider(this, Icons.bodyPolygonSvgIcon, Messages.lookup("mechanics.tooltip.polygon"), "mechanics-10", this);

					dampingSliders[5] = new ControlSlider(this, Icons.jointSpringSvgIcon, Messages.lookup("mechanics.tooltip.springj"), "mechanics-13", this);
					dampingSliders[6] = new ControlSlider(this, Icons.jointDistanceSvgIcon, Messages.lookup("mechanics.tooltip.distancej"), "mechanics-11", this);
					dampingSliders[7] = new ControlSlider(this, Icons.jointRevoluteSvgIcon, Messages.lookup("mechanics.tooltip.revolutej"), "mechanics-12", this);

					dampingSliders[9] = new ControlSlider(this, Icons.toolsFbdSvgIcon, Messages.lookup("mechanics.tooltip.fbd"), "mechanics-3", this);
					dampingSliders[10] = new ControlSlider(this, Icons.toolsGraphSvgIcon, Messages.lookup("mechanics.tooltip.graph"), "mechanics-2", this);
					dampingSliders[11] = new ControlSlider(this, Icons.toolsCameraSvgIcon, Messages.lookup("mechanics.tooltip.camera"), "mechanics-1", this);
					dampingSliders[12] = new ControlSlider(this, Icons.toolsTracerSvgIcon, Messages.lookup("mechanics.tooltip.tracer"), "mechanics-20", this);
					dampingSliders[13] = new ControlSlider(this, Icons.toolsTimerSvgIcon, Messages.lookup("mechanics.tooltip.timer"), "add_widget-timer", this);
					dampingSliders[14] = new ControlSlider(this, Icons.toolsGravitySvgIcon, Messages.lookup("mechanics.tooltip.gravity"), "mechanics-37", this);
					dampingSliders[15] = new ControlSlider(this, Icons.toolsForceSvgIcon, Messages.lookup("mechanics.tooltip.force"), "mechanics-18", this);
					dampingSliders[16] = new ControlSlider(this, Icons.toolsImpulseSvgIcon, Messages.lookup("mechanics.tooltip.impulse"), "mechanics-19", this);

					final ImageIcon bodyShapes[] = {
						Icons.bodyRingSvgIcon,
						Icons.bodyEllipseSvgIcon,
						Icons.bodySliceSvgIcon,
						Icons.bodyCapsuleSvgIcon,
						Icons.bodyGearSvgIcon,
						null,
						Icons.bodyCurveSvgIcon,
						Icons.bodyChainSvgIcon,
						null,				
						Icons.bodyTextSvgIcon,
						Icons.bodyUnionSvgIcon,
						Icons.geometryInsertImage2PointsIcon
					};

					final ImageIcon joints[] = {
						Icons.jointPulleySvgIcon,
						Icons.jointRopeSvgIcon,
						null,
						Icons.jointPrismaticSvgIcon,
						Icons.jointWheelSvgIcon,
						null,
						Icons.jointWeldSvgIcon,
					};

					final ImageIcon actions[][] = {
						bodyShapes,
						joints
					};

					final String bodyShapes_json[] = {
						Messages.lookup("mechanics.tooltip.ring"), Messages.lookup("mechanics.tooltip.oval"), Messages.lookup("mechanics.tooltip.slice"), Messages.lookup("mechanics.tooltip.capsule"), Messages.lookup("mechanics.tooltip.gear"), null, Messages.lookup("mechanics.tooltip.curvepoints"), Messages.lookup("shape.name.chain"), null, Messages.lookup("mechanics.tooltip.bodytext"), Messages.lookup("mechanics.tooltip.cag"), Messages.lookup("mechanics.tooltip.bodyimage")
					};

					final String bodies_json_act[] = {
						"mechanics-5", "mechanics-24", "mechanics-23", "mechanics-30", "mechanics-8", null, "mechanics-26", "mechanics-16", null, "mechanics-21", "mechanics-22", "addimagebody" 
					};

					final String bodies3_json[] = {
						Messages.lookup("mechanics.tooltip.pulleyj"), Messages.lookup("mechanics.tooltip.ropej"), null, Messages.lookup("mechanics.tooltip.prismaticj"), Messages.lookup("mechanics.tooltip.wheelj"), null, Messages.lookup("mechanics.tooltip.weldj")
					};

					final String bodies3_json_act[] = {
						"mechanics-17", "mechanics-14", null, "mechanics-15", "mechanics-27", null, "mechanics-25"
					};

					final String texts[][] = {
						bodyShapes_json, bodies3_json,
					};

					final String commands[][] = {
						bodies_json_act, bodies3_json_act,
					};

					int imgindex = 0;
					// The bound is 17 - 3 = 14, so indices 0-13 are visited. Null slots 4 and 8
					// take actions[0] and actions[1]. Slots 14, 15 and 16 are left to the adds
					// after the loop.
					for (int i = 0; i < dampingSliders.length - 3; i++) { // empty slots get a grouped button built from the next group
						if (dampingSliders[i] == null) {
							dampingSliders[i] = new ControlSlider(this, actions[imgindex], texts[imgindex], commands[imgindex], this);
							dampingToolBar.add(dampingSliders[i]);
							dampingToolBar.addSeparator();
							imgindex++;
						}
						else {
							dampingToolBar.add(dampingSliders[i]);
						}
						
					}

					// An extra separator sets gravity, force and impulse apart from the tools
					// before them.
					dampingToolBar.addSeparator();
					dampingToolBar.add(dampingSliders[14]);

					dampingToolBar.add(dampingSliders[15]);

					dampingToolBar.add(dampingSliders[16]);

					dampingToolBar.add(Box.createHorizontalGlue());
					// All 17 slots are filled by this point, so no null reaches setActive.
					for (ControlSlider button : dampingSliders) {						
						button.setActive(false);
					}
				}

                // Mechanics has no default tool; activeTool is -1 for this mode.
                activeTool = -1;
				toolBar = dampingToolBar;
			break;
		}

		// Replace toolbar
		if (activeToolBarMode != mode) {
			// Runs only on a real mode change. Button state for the mode already shown is left
			// alone.
			for (int i=0; i<modeButtons.length; i++) {
				modeButtons[i].setSelected(mode == i);
			}
            // Applied after the case body ran, so on a mode change activeTool is -1 before
            // onToolbarModeChanged is called, whatever the case assigned.
            activeTool = -1;
			// Called while activeToolBarMode still holds the old mode and contentPanel still holds
			// the old toolbar.
			onToolbarModeChanged();

			// When no mode was shown before (-1), contentPanel is not cleared, so whatever it
			// already holds stays, and the new toolbar is added beside it.
			if (activeToolBarMode >= 0) {
				contentPanel.removeAll();
			}
			// Updated before the add, so a mode with no toolbar still records the change and a
			// repeated call returns early or skips this block.
			activeToolBarMode = mode;
			// Null for modes without a case. The panel is then left empty.
			if (toolBar != null) {
				contentPanel.add(toolBar);
			}
		}

		// Any shape being added and the toggle are cancelled on every call, whether or not the
		// mode changed.
		if (addingShape ||  toggleButton.isSelected()) {
			addingShape = false;
			toggleButton.setSelected(false);
		}

		// Swing needs revalidate after children are added or removed so the layout is recomputed.
		// repaint then redraws the area the removed toolbar occupied.
		contentPanel.revalidate();
		contentPanel.repaint();
	}
	

}
