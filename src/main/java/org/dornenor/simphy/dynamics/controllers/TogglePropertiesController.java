/*
 * Holds seven boolean toggles for a body: sensor, visible, FBD drawn, graph shown, tracers shown,
 * camera attached and touchable. Each slot is either a fixed value or an expression. update, which
 * apply calls each step, evaluates every slot that has an expression and calls applyToggle only
 * when the result differs from the cached value. applyToggle pushes the value to the body, the GUI
 * or the frame and then updates the cache. setEnableExpression and getEnableExpression carry the
 * slots as semicolon-separated text, and the controller always reports itself enabled.
 */
package org.dornenor.simphy.dynamics.controllers;

import java.util.ArrayList;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Stores and controls certain controls of body
 *
 *
 * value updated : every stepFrequency frequency
 *
 */
public class TogglePropertiesController extends AbstractBodyController {

    /**
     * A null entry means the slot holds a fixed value in values. The index matches
     * getControllerName and applyToggle.
     */
    protected String[] expressions = new String[7];
    /**
     * Defaults used until a non-null body is attached; setBody overwrites them.
     */
    protected boolean[] values = {true, true, false, false, true, false, true};

    public TogglePropertiesController(SimphyBody body) {
        // Passes null to the superclass, then attaches the body through setBody, which names the
        // controller and reads its toggles.
        super(null);
        name = "Toggle controller";
        setBody(body);
    }

    @Override
    public void setBody(SimphyBody body) {
        this.body = body;
        if (body != null) {
            this.name = body.name + " Controller";
            values[0] = body.isSensor();
            values[1] = body.isVisible();
            values[2] = body.isFbdDrawn();
            // Graph, tracers and camera are reset to false, true and false rather than read from
            // the body.
            values[3] = false;
            values[4] = true;
            values[5] = false;
            values[6] = body.isTouchable();

        }

    }

    public int getControllerCount() {
        return values.length;
    }

    public String getControllerName(int mode) {
        switch (mode) {
            case 0:
                return "Sensor";
            case 1:
                return "Visible";
            case 2:
                return "FBD Drawn";
            case 3:
                return "Graph Shown";
            case 4:
                return "Tracers Shown";
            case 5:
                return "Camera Attached";
            case 6:
                return "Touchable";
            default:
                return null;
        }
    }
    
    @Override
    public void setEnableExpression(String propertyValue){
      // Each piece goes to the slot of the same index: "true;x>1;null" fixes slot 0 true, gives
      // slot 1 an expression and clears slot 2. Null slots serialize as the text "null", which
      // setExpression treats as clearing.
      String[] newExpressions = propertyValue.split(";");

        for (int i = 0; i < newExpressions.length; i++) {
            setExpression(i, newExpressions[i]);
        }
    }
    
    @Override
    public String getEnableExpression(){
        String propVal = "";
        for (String t : expressions) {
            propVal += t + ";";
        }
        return propVal;
    }

    @Override
    public boolean isEnabled() {
        return true;
    }

    @Override
    public void setEnabled(boolean enable) {
        //always enabled
    }

    public String getEnabledExpression(int mode) {
        // Returns the expression text, or the cached value as "true" or "false".
        return expressions[mode] == null ? values[mode] + "" : expressions[mode];
    }

    //will be run every step fequancy to check if value changed
    @Override
    public void update() {
        if (body == null) {
            return;
        }
        for (int i = 0; i < values.length; i++) {
            if (expressions[i] == null) {
                continue;
            }
            // A nonzero result means true. A failed evaluation returns the cached value, so
            // nothing changes.
            boolean enable = getValue(i);
            if (enable != values[i]) {
                applyToggle(i, enable);
            }
        }
    }

    private void applyToggle(int mode, boolean enable) {
        switch (mode) {
            case 0:
                body.setSensor(enable);
                break;
            case 1:
                body.setVisible(enable);
                break;
            case 2:
                body.setFbdDrawn(enable);
                break;
            case 3:
                // Shows or hides an existing graph widget; a widget is created only when enabling
                // and none exists.
                Grapher bodyGraph = GuiManager.getGraphWidget(body);
                if (bodyGraph != null) {
                    GuiManager.getGui().setBoolean(bodyGraph.getGuiWidget(), "visible", enable);
                } else if (enable) {
                    GuiManager.addGraphWidget(body);
                }
                break;
            case 4:
                ArrayList<Tracer> tracers = SimphyFrame.instance.simulation.getTracers(body);
                if (tracers != null) {
                    for (Tracer t : tracers) {
                        t.setVisible(enable);
                    }
                }
                break;
            case 5:
                // Enabling takes the camera for this body. Disabling clears it only if this body
                // holds it, then the camera is synced with the frame's choice.
                if (enable) {
                    SimphyFrame.instance.cameraBody = body;
                } else if (SimphyFrame.instance.cameraBody == body) {
                    SimphyFrame.instance.cameraBody = null;
                }
                SimphyFrame.instance.camera.setCameraBody(SimphyFrame.instance.cameraBody);
                break;
            case 6:
                body.setTouchable(enable);
                break;
        }
        // The cache is updated after the side effect, so update will not reapply until the
        // expression's result changes.
        values[mode] = enable;
    }

    public void setExpression(int mode, String exprFnX) {
        // Null, empty or "null" clears the expression but leaves the cached value and the body as
        // they are.
        if (exprFnX == null || exprFnX.isEmpty() || exprFnX.equals("null")) {
            expressions[mode] = null;
        } else {
            exprFnX = exprFnX.trim();
            // Literal true or false, ignoring case after trimming, fixes the slot and applies it
            // at once.
            if (exprFnX.equalsIgnoreCase("true")) {
                setValue(mode, true);
                applyToggle(mode, true);
            } else if (exprFnX.equalsIgnoreCase("false")) {
                setValue(mode, false);
                applyToggle(mode, false);
            } else {
                expressions[mode] = exprFnX;
                // The expression's current result is cached and applied even if it matches the
                // previous value.
                values[mode] = getValue(mode);
                try {
                    MathUtils.evaluateExpression(expressions[mode], null, null);
                } catch (Exception e) {

                }
                applyToggle(mode, values[mode]);
            }
        }
    }

    public void setValue(int mode, boolean toggle) {
        expressions[mode] = null;
        values[mode] = toggle;

    }

    public boolean getValue(int mode) {
        if (expressions[mode] != null) {
            try {
                // Any evaluation failure falls back to the cached value.
                return MathUtils.evaluateExpression(expressions[mode], null, null) != 0;
            } catch (Exception e) {

            }
        }
        return values[mode];
    }

    @Override
    public boolean isVector() {
        return false;
    }

    @Override
    public void apply(double stepFrequency) {
        update();
    }

}
