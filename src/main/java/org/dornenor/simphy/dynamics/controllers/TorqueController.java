/*
 * Applies a scalar torque, the x value of its expression, to the body on each step after update.
 * setTorque swaps the expression for a constant by dropping both parsers and storing the number as
 * both the expression text and the evaluated value.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dornenor.simphy.dynamics.SimphyBody;

public class TorqueController extends AbstractBodyController {

    public TorqueController(SimphyBody body) {
        this(body, "0");
    }

    public TorqueController(SimphyBody body, String exprFnX) {
        super(body);
        this.name = "\u03A4";
        setExpressions(exprFnX, null);
    }

    @Override
    public final void setExpressions(String torqueString, String emptyString) {
        // The y expression is always discarded.
        super.setExpressions(torqueString, null);
    }

    public void setTorque(double torque) {
        this.parserX = null;
        this.parserY = null;
        this.xExpr = torque + "";
        this.yExpr = "";
        isValidExpr = true;
        evaluatedValue.set(torque, 0);
    }

    @Override
    public void apply(double stepFrequency) {
        // Sleeping bodies and bodies with zero inertia receive no torque.
        if (body.isAsleep()||body.getInertia()==0) {
            return;
        }
        update();
        body.applyTorque(evaluatedValue.x);
    }

    public double getTorque() {
        return evaluatedValue.x;
    }

    @Override
    public String getUnit() {
        return "Nm";
    }

}
