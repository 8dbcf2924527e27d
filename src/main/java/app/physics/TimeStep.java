package app.physics;

/**
 * Step data handed to the constraint solvers.
 */
public class TimeStep {
  /** Length of the step. */
  public double timeStep;
  /** 1 / timeStep. */
  public double inverseDt;
  /** This step's length over the previous one; scales warm-start impulses in BlockSolver. */
  public double dtRatio;
  /** Factor that turns accumulated impulses into the joint's reported impulse. */
  public double warmStartScale;
}
