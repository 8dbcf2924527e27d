/*
 * Applies a scalar torque from an expression to its body, reusing ForceController's parser fields
 * with only parserX. setExpressions parses and validates the text and evaluates it once. apply
 * re-evaluates before each applyTorque call, so setTorque lasts only until the next apply.
 * setForce ignores its argument and just re-evaluates.
 */
package org.dornenor.simphy.dynamics.controllers;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

public class SimphyTorque extends ForceController {

    private double torque = 0;

    public SimphyTorque(SimphyBody body, String exprFnX) {
        super(body, new Vector2(), new Vector2());
        setExpressions(exprFnX, "");
        updateTorque();
    }

    @Override
    public void setForce(Vector2 f) {
        updateTorque();
    }

    @Override
    public void setExpressions(String torqueString, String emptyString) {
        // Empty text is treated as the expression "0".
        if (torqueString.isEmpty()) {
            torqueString = "0";
        }

        isValidExpr = true;
        parserX = null;
        parserY = null;

        this.xExpr = torqueString;
        this.yExpr = "";
        torque = 0;

        Expression newTorqueExpr = createParser(torqueString);
        // A null parser returns with isValidExpr still true and parserX left null.
        if (newTorqueExpr == null) {
            isValidExpr = true;
            return;
        }

        // Validation failure marks the controller invalid, which makes apply and updateTorque do
        // nothing.
        if (newTorqueExpr.validate(false).isValid()) {
            parserX = newTorqueExpr;
        } else {
            isValidExpr = false;
            return;
        }

        if (isValidExpr) {
            updateTorque();
        }
    }

    private void updateTorque() {
        if (!isValidExpr) {
            return;
        }
        torque = evaluateExpression(parserX);
        // NaN falls back to zero; infinite results pass through unchanged.
        if (Double.isNaN(torque)) {
            torque = 0;
        }
    }

    public void apply() {
        if (body == null || body.isAsleep() || !isValidExpr) {
            return;
        }

        updateTorque();
        body.applyTorque(torque);
    }

    @Override
    public String getExpressionString() {
        return xExpr + " Nm";
    }

    public double getTorque() {
        return torque;
    }

    public void setTorque(double torque) {
        this.torque = torque;
    }
}
