/*
 * Drives one scalar property of a body from the controller's x expression, with the property
 * chosen by a mode index into propertyControllers. setMode clamps the index, records the body's
 * current value and re-evaluates the expression. apply writes evaluatedValue.x through the
 * matching setter, clamping per property. It skips the write when the result is not finite or
 * already equals the body's value. getValue reads the same property back and getUnit gives its
 * unit.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.utilities.MathUtils;

public class PropertyController extends AbstractBodyController {

    /**
     * The index is the mode. Entry order must match the cases in apply, getValue and getUnit, and
     * the array length bounds the clamp in setMode.
     */
    protected static String[] propertyControllers
            = {"Mass",
                "Inertia",
                "Charge",
                "GravityScale",
                "Friction",
                "Restitution",
                "Damping",
                "Scale",
                "Opacity"};

    /**
     * Starts at -1 so the constructor's setMode(0) counts as a change and runs its body.
     */
    protected int mode = -1;
    double lastValue;

    public PropertyController(SimphyBody body) {
        super(body);
        setMode(0);
    }

    @Override
    public boolean isVector() {
        return false;
    }

    public void setMode(int modeType) {
        // Out-of-range modes are clamped, not rejected: 12 becomes 8 and -3 becomes 0.
        int newMode = MathUtils.clamp(modeType, 0, propertyControllers.length - 1);
        if (mode != newMode) {
            mode = newMode;
            // Records the body's current value of the newly chosen property before the expression
            // is evaluated for it.
            lastValue = getValue();

            //apply the exprFnX once according to new mode;
            evaluateValue();
        }
    }

    public int getMode() {
        return mode;
    }

    @Override
    public final void setExpressions(String exprFnX, String exprFnY) {
        // Only the x expression is used; the y expression is always dropped as null.
        super.setExpressions(exprFnX, null);
        lastValue = evaluatedValue.x;
    }

    @Override
    public void apply(double stepFrequency) {
        // This local refers to the same vector as the field, so the damping case writes its
        // clamped value back into the stored result.
        Vector2 evaluatedValue = this.evaluatedValue;
        // Exact equality with the body's current value skips redundant setter calls, such as
        // rescaling to the same size.
        if (body == null || !Double.isFinite(evaluatedValue.x) || getValue() == evaluatedValue.x) {
            return;
        }

        switch (mode) {
            case 0:
                // A lower bound of Double.MIN_VALUE keeps mass strictly positive: 0 or -2 become
                // the smallest positive double.
                body.setMass(MathUtils.clamp(evaluatedValue.x, Double.MIN_VALUE, Double.POSITIVE_INFINITY));
                break;
            case 1:
                body.setInertia(MathUtils.clamp(evaluatedValue.x, Double.MIN_VALUE, Double.POSITIVE_INFINITY));
                break;
            case 2:
                body.setCharge(evaluatedValue.x);
                break;
            case 3:
                body.setGravityScale(evaluatedValue.x);
                break;
            case 4:
                body.setFriction(MathUtils.clamp(evaluatedValue.x, 0, Double.POSITIVE_INFINITY));
                break;
            case 5:
                body.setRestitution(MathUtils.clamp(evaluatedValue.x, 0, Double.POSITIVE_INFINITY));
                break;
            case 6:
                // Clamped in place, so evaluatedValue and lastValue hold the clamped damping. The
                // same value is given to both linear and angular damping.
                evaluatedValue.x = MathUtils.clamp(evaluatedValue.x, Double.MIN_VALUE, Double.POSITIVE_INFINITY);
                body.setLinearDamping(evaluatedValue.x);
                body.setAngularDamping(evaluatedValue.x);
                break;
            case 7:
                body.scaleTo(evaluatedValue.x, evaluatedValue.x);
                break;
            case 8:
                // Clamped to 0–100, then truncated: 57.9 becomes 57.
                body.setOpacity((int) MathUtils.clamp(evaluatedValue.x, 0, 100));
                break;
        }
        // For every case except damping, this records the expression's unclamped value.
        lastValue = evaluatedValue.x;
    }

    @Override
    public String getUnit() {
        switch (mode) {
            case 0:
                return "Kg";
            case 1:
                return "Kgm\u00B2";
            case 2:
                return "\u03BCC";
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            default:
                return "";
        }
    }

    /**
     * Returns 0 with no body. Damping reads only the linear value and scale reads only the x
     * component.
     */
    public double getValue() {
        if (body == null) {
            return 0;
        }
        switch (mode) {
            case 0:
                return body.getMassValue();
            case 1:
                return body.getInertia();
            case 2:
                return body.getCharge();
            case 3:
                return body.getGravityScale();
            case 4:
                return body.getFriction();
            case 5:
                return body.getRestitution();
            case 6:
                return body.getLinearDamping();
            case 7:
                return body.getScaleV().x;
            case 8:
                return body.getOpacity();
            default:
                return 0;
        }
    }

}
