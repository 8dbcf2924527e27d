package physics.broadphase.bodies;

import physics.broadphase.Endpoint;
import physics.math.Capsule2;
import physics.math.Matrix3;
import physics.math.Transform2;
import physics.math.Vec3;

/**
 * A rigid body: its list of contact endpoints (first to last, count long), its transform and
 * velocities, and the inverse mass and world inverse inertia the solvers read.
 */
public class AxisList {
    public Endpoint first;
    public Endpoint last;
    public int count;

    public Transform2 transform = new Transform2();

    public Vec3 linearVelocity = new Vec3();
    public Vec3 angularVelocity = new Vec3();
    /** Velocities of the position-correction passes. */
    public Vec3 pseudoLinearVelocity = new Vec3();
    public Vec3 pseudoAngularVelocity = new Vec3();
    /** Sums of the constraint forces and torques written by the solvers' clear. */
    public Vec3 constraintForce = new Vec3();
    public Vec3 constraintTorque = new Vec3();

    /** 0 for a static body. */
    public double inverseMass;
    public Matrix3 inverseInertia = new Matrix3();

    /**
     * Adds a position correction, as a velocity, to the pseudo linear velocity.
     */
    public void applyLinearCorrection(Vec3 correction) {
        Capsule2.add(pseudoLinearVelocity, pseudoLinearVelocity, correction);
    }

    /**
     * Adds a position correction, as a velocity, to the pseudo angular velocity.
     */
    public void applyAngularCorrection(Vec3 correction) {
        Capsule2.add(pseudoAngularVelocity, pseudoAngularVelocity, correction);
    }
}
