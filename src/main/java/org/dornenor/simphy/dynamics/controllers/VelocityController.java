/*
 * Sets the body's linear velocity on each step to the expression's vector, projected through
 * AppSettings, and keeps that unprojected vector for getVelocity.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.dynamics.SimphyBody;

public class VelocityController extends AbstractBodyController {

    Vector2 velocity = new Vector2();

    public VelocityController(SimphyBody body) {
        super(body);
        name = "v";
    }

    @Override
    public boolean isVector() {
        return true;
    }

    @Override
    public void setExpressions(String exprFnX, String exprFnY) {
        super.setExpressions(exprFnX, exprFnY);
        // Copies the new value at once, so getVelocity reflects new expressions before the next
        // apply.
        velocity.set(evaluatedValue);
    }

    @Override
    public void apply(double stepFrequency) {
        // The stored copy stays unprojected; only the value passed to the body is projected.
        velocity.set(evaluatedValue);
        body.setLinearVelocity(AppSettings.projectToAxes(velocity));
    }

    public Vector2 getVelocity() {
        return velocity;

    }

    @Override
    public String getUnit() {
        return "m/s";
    }

}
