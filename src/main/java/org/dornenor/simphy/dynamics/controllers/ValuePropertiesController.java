/*
 * Lets each of fifteen body quantities follow its own expression. Each expression is parsed once
 * in setExpression and evaluated on every update, which apply calls each step. update walks the
 * slots from highest index to lowest, skipping empty slots and non-finite results, and writes
 * through the body's setters with per-property clamps. Position and angle slots also zero the
 * matching velocity. Clearing the last expression removes the controller from the simulation.
 * Slots carry as semicolon-separated text, as in the toggle controller.
 */
package org.dornenor.simphy.dynamics.controllers;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Stores and controls certain controls of body
 *
 *
 * value updated : every stepFrequency frequency
 *
 */
public class ValuePropertiesController extends AbstractBodyController {

    /**
     * Parallel arrays indexed by the mode used in getControllerName. A null means the quantity is
     * not controlled.
     */
    protected String[] expressions = new String[15];
    protected Expression[] parsers = new Expression[15];

    public ValuePropertiesController(SimphyBody body) {
        super(null);
        name = "Value controller";
        setBody(body);
    }

    @Override
    public boolean isVector() {
        return false;
    }

    @Override
    public void setBody(SimphyBody body) {
        this.body = body;
        if (body != null) {
            this.name = body.name + " Controller";
        }

    }

    /**
     * Opacity is mode 7 and Scale is mode 8 here, the reverse of PropertyController's order.
     */
    public int getControllerCount() {
        return expressions.length;
    }

    public String getControllerName(int mode) {
        switch (mode) {
            case 0:
                return "Mass";
            case 1:
                return "Inertia";
            case 2:
                return "Charge";
            case 3:
                return "GravityScale";
            case 4:
                return "Friction";
            case 5:
                return "Restitution";
            case 6:
                return "Damping";
            case 7:
                return "Opacity";
            case 8:
                return "Scale";
            case 9:
                return "Position-x";
            case 10:
                return "Position-y";
            case 11:
                return "Velocity-x";
            case 12:
                return "Velocity-y";
            case 13:
                return "Angle";
            case 14:
                return "Angular Velocity";
            default:
                return null;
        }
    }
    
    @Override
    public void setEnableExpression(String propertyValue){
      // Each piece goes to the slot of the same index, and "null" pieces clear their slot.
      String[] newExpressions = propertyValue.split(";");

        for (int i = 0; i < newExpressions.length; i++) {
            setExpression(i, newExpressions[i]);
        }
    }
    
    @Override
    public String getEnableExpression(){
        String propVal = "";
        for (String s : expressions) {
            propVal += s + ";";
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

    /**
     * Null when the slot has no expression.
     */
    public String getValueExpression(int mode) {
        return expressions[mode];
    }

    //will be run every step fequancy to check if value changed
    @Override
    public void update() {
        // Runs in reverse, so later writes win. With both angle and angular velocity set, the
        // angular velocity is written first and the angle then zeroes it. Likewise, position-x
        // zeroes any velocity-x written before it.
        for (int i = parsers.length - 1; i >= 0; i--) {
            Expression parser = parsers[i];
            if (parser == null) {
                continue;
            }
            double value = evaluateExpression(parser);
            if (!Double.isFinite(value)) {
                continue;
            }
            switch (i) {
                case 0:
                    // Mass and inertia are kept strictly positive with Double.MIN_VALUE as the
                    // floor.
                    body.setMass(MathUtils.clamp(value, Double.MIN_VALUE, Double.POSITIVE_INFINITY));
                    break;
                case 1:
                    body.setInertia(MathUtils.clamp(value, Double.MIN_VALUE, Double.POSITIVE_INFINITY));
                    break;
                case 2:
                    body.setCharge(value);
                    break;
                case 3:
                    body.setGravityScale(value);
                    break;
                case 4:
                    body.setFriction(MathUtils.clamp(value, 0, Double.POSITIVE_INFINITY));
                    break;
                case 5:
                    body.setRestitution(MathUtils.clamp(value, 0, Double.POSITIVE_INFINITY));
                    break;
                case 6:
                    // One clamped value sets both linear and angular damping.
                    value = MathUtils.clamp(value, Double.MIN_VALUE, Double.POSITIVE_INFINITY);
                    body.setLinearDamping(value);
                    body.setAngularDamping(value);
                    break;
                case 7:
                    // Clamped to 0–100, then truncated to an int.
                    body.setOpacity((int) MathUtils.clamp(value, 0, 100));
                    break;
                case 8:
                    // Scales uniformly, as PropertyController does.
                    body.scaleTo(value, value);
                    break;
                case 9:
                    // Replaces only x, projects the point with AppSettings, and zeroes x velocity
                    // so the body holds the scripted coordinate.
                    Vector2 position = body.getPosition();
                    position.x = value;
                    body.setPosition(AppSettings.projectToAxes(position));
                    body.setLinearVelocity(0, body.getLinearVelocity().y);
                    break;
                case 10:
                    position = body.getPosition();
                    position.y = value;
                    body.setPosition(AppSettings.projectToAxes(position));
                    body.setLinearVelocity(body.getLinearVelocity().x, 0);
                    break;
                case 11:
                    Vector2 velocity = body.getLinearVelocity();
                    velocity.x = value;
                    // The edited velocity is projected the same way as positions before it is set.
                    body.setLinearVelocity(AppSettings.projectToAxes(velocity));
                    break;
                case 12:
                    velocity = body.getLinearVelocity();
                    velocity.y = value;
                    body.setLinearVelocity(AppSettings.projectToAxes(velocity));
                    break;
                case 13:
                    body.setRotation(value);
                    body.setAngularVelocity(0);
                    break;
                case 14:
                    body.setAngularVelocity(value);
                    break;
            }
        }

    }

    public void setExpression(int mode, String exprFnX) {
        // Clearing a slot removes the controller from the simulation only once every slot is
        // empty.
        if (exprFnX == null || exprFnX.isEmpty() || exprFnX.equals("null")) {
            expressions[mode] = null;
            parsers[mode] = null;
            for (int i = 0; i < expressions.length; i++) {
                if (expressions[i] != null) {
                    return;
                }
            }
            SimphyFrame.instance.simulation.removeController(this);
        } else {
            exprFnX = exprFnX.trim();
            expressions[mode] = exprFnX;
            parsers[mode] = createParser(exprFnX);
            // Evaluates at once, so the new value takes effect without waiting for the next step.
            update();
        }
    }

    @Override
    public void apply(double stepFrequency) {
        update();
    }

}
