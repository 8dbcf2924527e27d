/*
 * Groups a force vector, its point of application and the target body in public fields; the
 * constructor and set store the given references, and toString formats force and point.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

public class SimphyForce {

    public Vector2 force, point;
    public SimphyBody body;

    public SimphyForce(SimphyBody body, Vector2 f, Vector2 position) {
        this.force = f;
        this.point = position;
        this.body = body;
    }

    @Override
    public String toString() {
        return "F=" + force + " , " + " Pt=" + point;
    }

    public void set(SimphyBody body, Vector2 force, Vector2 point) {
        this.force = force;
        this.point = point;
        this.body = body;
    }
}
