package app.physics.solver;

import app.physics.TimeStep;
import physics.broadphase.bodies.AxisList;

/**
 * Base for a constraint between bodyA and bodyB; each subclass supplies every step of the solve
 * cycle.
 */
public abstract class ConstraintSolver {

  public AxisList bodyA = null;
  public AxisList bodyB = null;
  public boolean active = false;

  public abstract void initialize(TimeStep step);

  public abstract void applyImpulses(TimeStep step);

  public abstract void reset();

  public abstract void prepare(TimeStep step);

  public abstract void integrate(TimeStep step);

  public abstract void release();

  public abstract void update(TimeStep step);

  public abstract void clear();

  /** Called once the step is over; solvers with nothing left to do keep this empty body. */
  public void finish(TimeStep step) {}
}
