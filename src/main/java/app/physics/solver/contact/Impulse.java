package app.physics.solver.contact;

import physics.math.Vec3;

/**
 * Impulse applied to two contacting bodies.
 * <p>
 * Contains normal, friction, rolling and restitution impulses and a jacobian
 * vector.
 */
public class Impulse {
  /** Normal impulse. */
  public double normal;
  /** Friction impulse. */
  public double friction;
  /** Rolling impulse. */
  public double rolling;
  /** Restitution impulse. */
  public double restitution;
  /** Jacobian impulse. */
  public Vec3 jacobian;

  /**
   * Initialize impulses to zero.
   */
  public Impulse() {
    // jacobian must exist before reset, which zeroes it in place.
    jacobian = new Vec3();
    reset();
  }

  /**
   * Resets all impulses to zero.
   */
  public void reset() {
    normal = 0.0;
    friction = 0.0;
    rolling = 0.0;
    restitution = 0;
    jacobian.zero();
  }

  /** Copies all values except the restitution impulse. */
  public void copyFrom(Impulse impulse) {
    // A point refreshed through copyFrom keeps its own restitution value.
    normal = impulse.normal;
    friction = impulse.friction;
    rolling = impulse.rolling;
    jacobian.set(impulse.jacobian);
  }

}
