package app.physics.solver.context;

import app.physics.TimeStep;
import app.physics.solver.pool.ContactPool;
import physics.math.Vec3;

/**
 * The joint behind a ContactSolver: it fills the solver's row pool and receives the applied
 * impulse.
 */
public abstract class Resource {
    public Vec3 linearImpulse = new Vec3();
    public Vec3 angularImpulse = new Vec3();

    /** Prepares the joint for a new fill of the pool. */
    public abstract void reset();

    /** Sets the pool's two bodies and acquires and fills its rows for the step. */
    public abstract void bind(TimeStep step, ContactPool pool);

    /** Sets the pool's two bodies and acquires its rows for the position passes. */
    public abstract void bind(ContactPool pool);

    /** Scale of the accumulated impulses when warm starting; 0 turns warm starting off. */
    public abstract double stepRatio();

    /** Publishes linearImpulse and angularImpulse. */
    public abstract void flush();
}
