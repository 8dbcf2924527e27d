/*
 * Builds a small dialog of label, slider and value-label rows that edits either one body or one
 * joint live, then writes each slider move back into that target. A constructor picks the mode
 * and, for joints, placeholder row arrays. buildGui then creates one row per entry of names, and
 * loadBody or loadJoint fills the rows with current values and ranges. The row arrays, the range
 * and unit arrays, and the mode are shared by index, so row i of every array describes the same
 * property. Each slider's action calls slider_changed with its own row index, which dispatches on
 * mode to the body setters or to applyJointValue.
 */
package org.dornenor.simphy.gui;

import java.util.UUID;

import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;


public class QuickEditDialog extends SimphyWidget {
    /**
     * Read by buildGui to choose the tabbed body layout, by slider_changed to pick the target, and
     * by getTargetId; any value other than 1 is treated as body mode there.
     */
    private int mode = 0;// 0 = body, 1 =joint
    SimphyBody body;
    Joint joint;
    /**
     * Row labels; their count fixes how many rows buildGui creates, and loadJoint replaces them
     * per joint type after the rows exist.
     */
    String[] names = {"Mass", "Inertia", "Charge", "Friction", "Restitution", "X Position", "Y Position", "X Velocity", "Y Velocity",
            "Angular Velocity"};
    String[] defaultNames = {"Mass", "Inertia", "Charge", "Friction", "Restitution", "X Position", "Y Position", "X Velocity", "Y Velocity",
            "Angular Velocity"};
    /**
     * Unit text appended after the rounded value in each value label, indexed by row like names.
     */
    String[] units = {"Kg       ", "Kgm\u00b2", "\u03BCC", "", "", "m      ", "m", "m/s", "m/s", "rad/s"};
    /**
     * Per-row lower bound for body sliders; loadBody may lower it further from the current value,
     * and loadJoint overwrites both bound arrays per joint type.
     */
    double[] minimums = {0.01, 0.001, 10, 0.0, 0.0, -20, -20, -20, -20, -10};
    double[] maximums = {5.0, 5.0, 1000, 1.0, 1.0, 20., 20., 20., 20., 10.};
    /**
     * Parallel widget arrays indexed by row, filled by buildGui; the row index is also the one
     * slider_changed receives.
     */
    Object[] sliders;
    Object[] labels;
    Object[] valueLabels;
    Object dialog;

    /**
     * The mode must be set before buildGui, which branches on it, and loadBody must run after
     * buildGui because it writes into the sliders it created.
     */
    public QuickEditDialog(Gui gui, SimphyBody body, WorldSimulation simulation) {
        super(gui);
        name = "Nav Toolbar";
        mode = 0;
        buildGui();
        setSimulation(simulation);
        loadBody(body);

        gui.reValidateGui();
    }

    public QuickEditDialog(Gui gui, Joint j, WorldSimulation simulation) {
        super(gui);
        name = "Nav Toolbar";
        mode = 1;
        // Three placeholder entries make buildGui create exactly three rows, which loadJoint then
        // relabels; every joint type therefore has to fit in three rows.
        this.names = new String[]{"param1", "param2", "param3"};
        this.units = new String[]{"u1", "u2", "u3"};
        this.minimums = new double[]{0., 0., 0.};
        this.maximums = new double[]{1.0, 1.0, 1.0};
        buildGui();
        setSimulation(simulation);
        loadJoint(j);
    }

    protected void buildGui() {
        dialog = gui.create("dialog");
        gui.setInteger(dialog, "top", 4);
        gui.setInteger(dialog, "bottom", 4);
        gui.setInteger(dialog, "left", 4);
        gui.setInteger(dialog, "right", 4);
        gui.setInteger(dialog, "gap", 0);
        gui.setInteger(dialog, "columns", 3);
        gui.setBoolean(dialog, "iconifiable", true);
        gui.setBoolean(dialog, "closable", true);
        gui.setBoolean(dialog, "scrollable", true);
        gui.setBoolean(dialog, "resizable", true);

        // Sized from names at build time, so replacing names later does not add or remove rows.
        labels = new Object[names.length];
        sliders = new Object[names.length];
        valueLabels = new Object[names.length];
        Object panel = gui.create("panel");
        gui.setInteger(panel, "columns", 3);
        gui.setInteger(panel, "gap", 8);
        gui.setInteger(panel, "left", 4);
        gui.setInteger(panel, "right", 4);
        gui.setInteger(panel, "top", 4);
        gui.setInteger(panel, "bottom", 4);
        Object panelToAddTo = null;
        // Body mode splits rows into two tabs: rows 0 to 4 go into panel (Dynamics) and rows from
        // 5 on into panel2 (Kinematics).
        if (mode == 0) {

            Object tabbedPane = gui.create("tabbedpane");
            gui.setInteger(tabbedPane, "weightx", 1);
            gui.setInteger(tabbedPane, "weighty", 1);
            Object dynamicsTab = gui.create("tab");
            Object kinematicsTab = gui.create("tab");
            gui.setString(dynamicsTab, "text", "Dynamics");
            gui.setString(kinematicsTab, "text", "Kinematics");
            Object panel2 = gui.create("panel");

            gui.setInteger(panel2, "columns", 3);
            gui.setInteger(panel2, "gap", 8);
            gui.setInteger(panel2, "left", 4);
            gui.setInteger(panel2, "right", 4);
            gui.setInteger(panel2, "top", 4);
            gui.setInteger(panel2, "bottom", 4);
            panelToAddTo = panel2;
            gui.add(dynamicsTab, panel);
            gui.add(kinematicsTab, panel2);
            gui.add(tabbedPane, dynamicsTab);
            gui.add(tabbedPane, kinematicsTab);
            gui.add(dialog, tabbedPane);
        }
        // Rows start in panel; in joint mode there are only three rows, so the switch at row 5
        // never happens and every row stays in panel.
        Object addTo = panel;
        for (int i = 0; i < names.length; i++) {
            labels[i] = gui.create("label");
            gui.setString(labels[i], "text", names[i]);
            sliders[i] = gui.create("slider");
            // Placeholder range and value only; loadBody or loadJoint replace them with the
            // target's real range.
            gui.setDouble(sliders[i], "minimum", 0.01);
            gui.setDouble(sliders[i], "value", 0.1);
            gui.setDouble(sliders[i], "maximum", 10.00);
            // The row index is baked into the action string, so each slider reports both its value
            // and which property it controls.
            gui.setMethod(sliders[i], "action", "slider_changed(this.value," + i + ")", dialog, this);
            gui.setChoice(sliders[i], "valign", "center");
            gui.setInteger(sliders[i], "weightx", 1);
            if (i == 5) addTo = panelToAddTo;
            valueLabels[i] = gui.create("label");
            gui.setString(valueLabels[i], "text", "?" + units[i]);

            gui.add(addTo, labels[i]);
            gui.add(addTo, sliders[i]);
            gui.add(addTo, valueLabels[i]);
        }
        // In body mode panel already sits inside the tabbed pane, so only joint mode attaches it
        // to the dialog directly.
        if (mode == 1) {
            gui.add(dialog, panel);
        }

        gui.setString(dialog, "name", "quickedit");

        gui.putProperty(dialog, "skip_traversing", "true");

    }

    private void loadBody(SimphyBody body) {
        mode = 0;
        this.body = body;
        // The title uses the name of the object passed in, before a COMBody is swapped for its
        // first member.
        gui.setString(dialog, "text", "Quick Edit:" + body.getName());
        // Only the local parameter is replaced, so values are read from the first sub-body while
        // this.body keeps the COMBody that slider_changed writes to.
        if (body instanceof COMBody) body = ((COMBody) body).getBodies().get(0);
        // Value order must match the names rows: mass, inertia, charge, friction, restitution, x,
        // y, x velocity, y velocity, angular velocity.
        double[] values = {GeometryUtil.getAssignedMass(body.getMass()), GeometryUtil.getAssignedInertia(body.getMass()), body.getCharge(),
                body.getFixture(0).getFriction(), body.getFixture(0).getRestitution(), body.getPosition().x, body.getPosition().y,
                body.getVelocity().x, body.getVelocity().y, body.getAngularVelocity()};
        int row = 0;
        double fixedMin = 0.0;
        double fixedMax = 1.0;
        for (double value : values) {
            // The range widens to hold the current value: the floor drops to a tenth of it and the
            // ceiling grows to five times its size. For example, a mass of 2 keeps min(0.01, 0.2)
            // = 0.01 and gets max(5, 10) = 10.
            double min = Math.min(minimums[row], value / 10);
            double max = Math.max(maximums[row], Math.abs(value) * 5);

            // Friction and restitution always span 0 to 1, whatever their current values.
            if (row == 3 || row == 4) {
                min = fixedMin;
                max = fixedMax;
            }
            // Signed quantities get a range symmetric about zero. For example, an x position of 30
            // gives max(20, 150) = 150, so the slider spans -150 to 150.
            if (row > 4 || row == 2) min = -max; // charge, positions and velocities
            // One arrow step is a hundredth of the span and one block step is five of those, so
            // -150..150 gives a unit of 3 and a block of 15.
            double unit = ((max - min) / 100);
            gui.setDouble(sliders[row], "minimum", min);
            gui.setDouble(sliders[row], "maximum", max);
            gui.setDouble(sliders[row], "unit", unit);
            gui.setDouble(sliders[row], "value", value);
            gui.setDouble(sliders[row], "block", unit * 5);
            // The label shows the value rounded by MathUtils and followed by that row's unit.
            gui.setString(valueLabels[row], "text", MathUtils.roundOffToPreferredSigFigures(value) + " " + units[row]);
            row++;
        }

    }

    /**
     * Each joint type replaces the names, unit strings and ranges, and the value order must match
     * the slider rows. The local steps array holds the slider step sizes.
     * An unrecognised joint type returns early and leaves the placeholder rows in place.
     */
    private void loadJoint(Joint joint) {
        mode = 1;
        this.joint = joint;
        gui.setString(dialog, "text", "Quick Edit:" + joint.getName());
        // Empty defaults so that the early return for an unknown joint type leaves every row
        // untouched.
        double[] values = new double[0];
        names = new String[0];
        String[] tooltips = new String[0];
        double[] steps = new double[0];
        // Only the prismatic branch assigns this, as the current upper limit.
        double upper = 0;
        if (joint instanceof DistanceJoint) {
            DistanceJoint j = (DistanceJoint) joint;
            // Labels and tooltips come from comma-separated localized lists; the loop below
            // indexes tooltips by names, so both lists need the same count, and no more than the
            // three rows that exist.
            names = Messages.lookup("table.distancejoint_params").split(",");
            tooltips = Messages.lookup("table.distancejoint_params.tooltip").split(",");
            this.minimums = new double[]{0, 0, 0};
            this.maximums = new double[]{10, 100, 1};
            this.units = new String[]{"m", "Hz", ""};
            steps = new double[]{0.1, 1, 0.01};
            values = new double[]{j.getDistance(), j.getFrequency(), j.getDampingRatio()};
        } else if (joint instanceof SpringJoint) {
            SpringJoint j = (SpringJoint) joint;
            names = Messages.lookup("table.springjoint_params").split(",");
            tooltips = Messages.lookup("table.springjoint_params.tooltip").split(",");
            this.minimums = new double[]{0, 0, 0};
            this.maximums = new double[]{10, 400, 1};
            this.units = new String[]{"m", "N/m", ""};
            steps = new double[]{0.1, 2, 0.01};
            values = new double[]{j.getNaturalLength(), j.getSpringConstant(), j.getDampingcoeff()};
        } else if (joint instanceof RevoluteJoint) {
            RevoluteJoint j = (RevoluteJoint) joint;
            names = Messages.lookup("table.revolutejoint_params").split(",");
            tooltips = Messages.lookup("table.revolutejoint_params.tooltip").split(",");
            this.minimums = new double[]{-10, -180, -180};
            this.maximums = new double[]{10, 180, 180};
            this.units = new String[]{"rad/sec", SymbolUtils.DEGREE_STRING, SymbolUtils.DEGREE_STRING};
            steps = new double[]{0.2, 1, 1};
            // The joint stores limits in radians, while the sliders and applyJointValue work in
            // degrees.
            values = new double[]{j.getMotorSpeed(), Math.toDegrees(j.getLowerLimit()), Math.toDegrees(j.getUpperLimit())};
        } else if (joint instanceof RopeJoint) {
            RopeJoint j = (RopeJoint) joint;
            names = Messages.lookup("table.ropejoint_params").split(",");
            tooltips = Messages.lookup("table.ropejoint_params.tooltip").split(",");
            this.units = new String[]{"m", "m", "N"};
            this.minimums = new double[]{0, 0, 0};
            this.maximums = new double[]{10, 10, 500};
            steps = new double[]{0.1, 0.1, 5};
            values = new double[]{j.getLowerLimit(), j.getUpperLimit(), Double.POSITIVE_INFINITY};
        } else if (joint instanceof PrismaticJoint) {
            PrismaticJoint j = (PrismaticJoint) joint;
            names = Messages.lookup("table.prismaticjoint_params").split(",");
            tooltips = Messages.lookup("table.prismaticjoint_params.tooltip").split(",");
            upper = j.getUpperLimit();
            double lower = j.getLowerLimit();
            // The limit sliders span a range symmetric about zero that holds both current limits,
            // at least -10..10. For example, upper = 3 gives -10..10, and upper = 8 gives -16..16.
            double limitRange = Math.max(10, 2 * Math.max(Math.abs(upper), Math.abs(lower)));
            this.minimums = new double[]{-10, -limitRange, -limitRange};
            this.maximums = new double[]{10, limitRange, limitRange};
            this.units = new String[]{"m/s", "m", "m"};
            steps = new double[]{0.1, 0.1, 0.1};
            values = new double[]{j.getMotorSpeed(), j.getLowerLimit(), j.getUpperLimit()};
        } else if (joint instanceof WeldJoint) {
            WeldJoint j = (WeldJoint) joint;
            names = Messages.lookup("table.weldjoint_params").split(",");
            tooltips = Messages.lookup("table.weldjoint_params.tooltip").split(",");
            this.minimums = new double[]{0, 0, 1};
            this.maximums = new double[]{100, 1, 500};
            this.units = new String[]{"Hz", "", "Nm"};
            steps = new double[]{1, 0.01, 5};
            values = new double[]{j.getFrequency(), j.getDampingRatio(), Double.POSITIVE_INFINITY};
        } else if (joint instanceof WheelJoint) {
            WheelJoint j = (WheelJoint) joint;
            names = Messages.lookup("table.wheeljoint_params").split(",");
            tooltips = Messages.lookup("table.wheeljoint_params.tooltip").split(",");
            this.minimums = new double[]{0, 0, 1};
            this.maximums = new double[]{100, 1, 500};
            steps = new double[]{1, 0.01, 5};
            this.units = new String[]{"Hz", "", "Nm"};
            values = new double[]{j.getFrequency(), j.getDampingRatio(), Double.POSITIVE_INFINITY};
        } else return;
        // Range, value and step sizes are written per row from the arrays chosen above, with a
        // block step of five unit steps.
        for (int i = 0; i < names.length; i++) {
            gui.setString(labels[i], "text", names[i]);
            gui.setString(sliders[i], "tooltip", tooltips[i]);
            gui.setDouble(sliders[i], "minimum", minimums[i]);
            gui.setDouble(sliders[i], "maximum", maximums[i]);
            gui.setDouble(sliders[i], "value", values[i]);
            gui.setDouble(sliders[i], "unit", steps[i]);
            gui.setDouble(sliders[i], "block", 5 * steps[i]);
            gui.setString(valueLabels[i], "text", MathUtils.roundOffToPreferredSigFigures(values[i]) + " " + this.units[i]);
        }

    }

    @Override
    public Object getGuiWidget() {
        return dialog;
    }


    @Override
    public void setAttributes(double[] attributes) {

    }

    @Override
    public double[] getAttributes() {
        return new double[0];
    }

    @Override
    public Gui.Widget getBeanWidget() {
        return createCustomComponent();
    }

    public Gui.Widget createCustomComponent() {
        return null;
    }

    public void applyPositions(float[] positions) {

    }

    public void applyVelocities(float[] velocities) {

    }

    public void refreshWithFloat(float value, boolean excited) {
    }

    /**
     * Called through the action binding set in buildGui, with the slider's new value and its row
     * index.
     */
    public void slider_changed(double value, int rowIndex) {
        if (mode == 0) {
            // Without a loaded body there is nothing to change, and the value label is not updated
            // either.
            if (this.body == null) return;
            switch (rowIndex) {
                case 0:
                    this.body.setMass(value);
                    break;
                case 1:
                    this.body.setInertia(value);
                    break;
                case 2:
                    this.body.setCharge(value);
                    break;
                case 3:
                    this.body.setFriction(value);
                    break;
                case 4:
                    this.body.setRestitution(value);
                    break;
                case 5:
                    // Position and velocity rows each change one component and keep the other as
                    // it currently is on the body.
                    this.body.setPosition(value, this.body.getPosition().y);
                    break;
                case 6:
                    this.body.setPosition(this.body.getPosition().x, value);
                    break;
                case 7:
                    this.body.setVelocity(value, this.body.getVelocity().y);
                    break;
                case 8:
                    this.body.setVelocity(this.body.getVelocity().x, value);
                    break;
                case 9:
                    this.body.setAngularVelocity(value);
                    break;
            }

        } else if (mode == 1) {

            // Joint changes go through applyJointValue, which also keeps paired limit sliders
            // consistent.
            if (this.joint == null) return;
            applyJointValue(rowIndex, value);
        }
        // The label shows the slider value rounded with the row's unit; in joint mode this is the
        // same rounded value that was applied.
        gui.setString(valueLabels[rowIndex], "text", MathUtils.roundOffToPreferredSigFigures(value) + " " + this.units[rowIndex]);
    }


    private void applyJointValue(int rowIndex, double value) {
        // Rounding before applying makes the joint hold exactly the figure the value label
        // displays.
        value = MathUtils.roundOffToPreferredSigFigures(value);
        if (joint instanceof DistanceJoint) {
            DistanceJoint j = (DistanceJoint) joint;
            switch (rowIndex) {
                case 0:
                    j.setDistance(value);
                    break;
                case 1:
                    j.setFrequency(value);
                    break;
                case 2:
                    j.setDampingRatio(value);
                    break;
                default:
                    return;
            }
        } else if (joint instanceof SpringJoint) {
            SpringJoint j = (SpringJoint) joint;
            switch (rowIndex) {
                case 0:
                    j.setNaturalLength(value);
                    break;
                case 1:
                    j.setSpringConstant(value);
                    break;
                case 2:
                    j.setDampingCoeff(value);
                    break;
                default:
                    return;
            }
        } else if (joint instanceof RevoluteJoint) {
            RevoluteJoint j = (RevoluteJoint) joint;
            switch (rowIndex) {
                case 0:
                    // A speed of zero switches the motor off. The torque cap is 1500 times the sum
                    // of both bodies' inertias, recomputed on each speed change.
                    j.setMotorEnabled(value != 0);
                    j.setMaximumMotorTorque(
                            (1500 * (GeometryUtil.getAssignedInertia(j.getBody1().getMass()) + GeometryUtil.getAssignedInertia(j.getBody2().getMass()))));
                    j.setMotorSpeed(value);
                    break;
                case 1:
                    // A new lower limit pushes the upper limit up if needed so lower never exceeds
                    // upper. For example, a lower limit of 30° with an upper of 10° moves the
                    // upper to 30°.
                    double ll = Math.toRadians(value);// since this is lower limit.
                    j.setUpperLimit(Math.max(ll, j.getUpperLimit()));
                    j.setLowerLimit(ll);
                    // Limits stay enabled unless both are exactly zero, so two zero limits mean no
                    // limit at all.
                    j.setLimitEnabled(j.getUpperLimit() != 0 || j.getLowerLimit() != 0);
                    // The upper slider and its label are moved to mirror any change made to the
                    // upper limit above.
                    gui.setDouble(sliders[2], "value", (Math.toDegrees(j.getUpperLimit())));
                    gui.setString(valueLabels[2], "text", MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(j.getUpperLimit())) + " " +
                            this.units[2]);
                    break;
                case 2:
                    double ul = Math.toRadians(value);// since this is the upper limit
                    // The mirror case: a new upper limit pulls the lower limit down if needed, and
                    // the lower slider is then synced.
                    j.setLowerLimit(Math.min(ul, j.getLowerLimit()));
                    j.setUpperLimit(ul);
                    j.setLimitEnabled(j.getUpperLimit() != 0 || j.getLowerLimit() != 0);
                    gui.setDouble(sliders[1], "value", (Math.toDegrees(j.getLowerLimit())));
                    gui.setString(valueLabels[1], "text", MathUtils.roundOffToPreferredSigFigures(Math.toDegrees(j.getLowerLimit())) + " " +
                            this.units[1]);
                    break;
                default:
                    return;
            }
        } else if (joint instanceof RopeJoint) {
            RopeJoint j = (RopeJoint) joint;
            switch (rowIndex) {
                case 0:// lower limit
                    // Rope limits follow the same ordering rule as the revolute ones, but in
                    // metres and without an enable flag.
                    j.setUpperLimit(Math.max(value, j.getUpperLimit()));
                    j.setLowerLimit(value);
                    gui.setDouble(sliders[1], "value", (j.getUpperLimit()));
                    gui.setString(valueLabels[1], "text", MathUtils.roundOffToPreferredSigFigures(j.getUpperLimit()) + " " + this.units[1]);
                    break;
                case 1:
                    j.setLowerLimit(Math.min(value, j.getLowerLimit()));
                    j.setUpperLimit(value);
                    gui.setDouble(sliders[0], "value", (j.getLowerLimit()));
                    gui.setString(valueLabels[0], "text", MathUtils.roundOffToPreferredSigFigures(j.getLowerLimit()) + " " + this.units[1]);
                    break;
            }
        } else if (joint instanceof PrismaticJoint) {
            PrismaticJoint j = (PrismaticJoint) joint;
            switch (rowIndex) {
                case 0:
                    // The force cap is 1000 times the sum of the two bodies' masses, and the motor
                    // is enabled only for a nonzero speed.
                    j.setMaximumMotorForce(
                            (1000 * (GeometryUtil.getAssignedMass(j.getBody1().getMass()) + GeometryUtil.getAssignedMass(j.getBody2().getMass()))));
                    j.setMotorSpeed(value);
                    j.setMotorEnabled(value != 0);
                    break;
                case 1:
                    // Prismatic limits use the same lower-versus-upper ordering as the rope joint,
                    // plus the enable rule that turns limits off only when both are zero.
                    j.setUpperLimit(Math.max(value, j.getUpperLimit()));
                    j.setLowerLimit(value);
                    j.setLimitEnabled(j.getUpperLimit() != 0 || j.getLowerLimit() != 0);
                    gui.setDouble(sliders[2], "value", (j.getUpperLimit()));
                    gui.setString(valueLabels[2], "text", MathUtils.roundOffToPreferredSigFigures(j.getUpperLimit()) + " " + this.units[2]);
                    break;
                case 2:
                    j.setLowerLimit(Math.min(value, j.getLowerLimit()));
                    j.setUpperLimit(value);
                    j.setLimitEnabled(j.getUpperLimit() != 0 || j.getLowerLimit() != 0);
                    gui.setDouble(sliders[1], "value", (j.getLowerLimit()));
                    gui.setString(valueLabels[1], "text", MathUtils.roundOffToPreferredSigFigures(j.getLowerLimit()) + " " + this.units[1]);
                    break;
            }
        } else if (joint instanceof WeldJoint) {
            WeldJoint j = (WeldJoint) joint;
            switch (rowIndex) {
                // Weld joints map row 0 to frequency and row 1 to damping ratio; other rows change
                // nothing.
                case 0:
                    j.setFrequency(value);
                    break;
                case 1:
                    j.setDampingRatio(value);
                    break;
                default:
                    return;
            }
        } else if (joint instanceof WheelJoint) {
            WheelJoint j = (WheelJoint) joint;
            switch (rowIndex) {
                // Wheel joints use the same row mapping as weld joints: frequency, then damping
                // ratio.
                case 0:
                    j.setFrequency(value);
                    break;
                case 1:
                    j.setDampingRatio(value);
                    break;
            }
        }

    }

    @Override
    public void update(double realTime, boolean reset) {
    }

    private boolean isTargetValid() {
        if (this.mode == 0) {
            if (this.body == null) return false;
            if (!(this.body instanceof COMBody)) return simulation.getWorld().containsBody(this.body);
            else return ((COMBody) this.body).isValid();
        } else if (this.mode == 1) {
            if (joint == null) return false;
            return simulation.getWorld().containsJoint(this.joint);
        } else return false;
    }

    /**
     * Mode 1 gives the joint's id; any other mode gives the body's id, so the target for that mode
     * must have been loaded.
     */
    public UUID getTargetId() {
        return this.mode == 1 ? this.joint.getId() : this.body.getId();
    }
}
