package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * Drives the body's position from the evaluated expression vector each step.
 */
public class PositionController extends AbstractBodyController {

    Vector2 position = new Vector2();

    public PositionController(SimphyBody body) {
        super(body);
    }

    @Override
    public void apply(double stepFrequency) {
        // A body with fixed angular velocity becomes (or an infinite body stays) fully infinite. Any other body fixes only its
        // linear velocity, so the solver does not move it away from the scripted position.
        MassType massType = body.getMassData().getType();
        if (massType == MassType.FIXED_ANGULAR_VELOCITY || massType == MassType.INFINITE) {
            body.setMassType(MassType.INFINITE);
        } else {
            body.setMassType(MassType.FIXED_LINEAR_VELOCITY);
        }
            
        // position now references the same vector as evaluatedValue rather than a copy.
        position = evaluatedValue;
        this.name = "r";
        body.setPosition(AppSettings.projectToAxes(position));
    }

    @Override
    public boolean isVector() {
        return true;
    }

    @Override
    public void setExpressions(String exprFnX, String exprFnY) {
        super.setExpressions(exprFnX, exprFnY);
        position.set(evaluatedValue);
    }

    @Override
    public String getUnit() {
        return "m";
    }

    public Vector2 getPosition() {
        return position;
    }

}
