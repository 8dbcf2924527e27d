package app.physics.solver.contact;

import engine.physics.collision.Contact;
import physics.math.Capsule2;
import physics.math.Transform2;
import physics.math.Vec3;

/**
 * Represents a contact point between two bodies.
 * <p>
 * Contains local and world space contact points as well as information used in
 * iterative computation.
 * 
 * @see ContactPair
 */
public class ContactPoint2 {

  /** Local space contact point of body A. */
  public Vec3 localA;
  /** Local space contact point of body B. */
  public Vec3 localB;

  /** Rotated contact point of body A, relative to its position. */
  public Vec3 worldA;
  /** Rotated contact point of body B, relative to its position. */
  public Vec3 worldB;

  /** World space contact point of body A. */
  public Vec3 projectedA;
  /** World space contact point of body B. */
  public Vec3 projectedB;

  /**
   * Separation between the world space position of contact point A and contact
   * point B projected onto the contact normal.
   */
  public double separation;
  /** The impulse on this contact point. */
  public Impulse impulse;
  /**
   * Is this contact point built from previous contact information?
   */
  public boolean warmStarted;
  /** Should this point be ignored in the solver? */
  public boolean disabled;
  /**
   * Feature id of the contact, used to identify the contact point for warm
   * starting.
   */
  public int id;

  /** Creates the contact point. */
  public ContactPoint2() {
    localA = new Vec3();
    localB = new Vec3();
    worldA = new Vec3();
    worldB = new Vec3();
    projectedA = new Vec3();
    projectedB = new Vec3();
    separation = 0.0;
    impulse = new Impulse();
    warmStarted = false;
    disabled = false;
    // -1 marks a point with no feature id until load assigns one.
    id = -1;
  }

  /**
   * Resets all data of this contact point to the default.
   */
  public void reset() {
    localA.zero();
    localB.zero();
    worldA.zero();
    worldB.zero();
    projectedA.zero();
    projectedB.zero();
    separation = 0.0;
    impulse.reset();
    warmStarted = false;
    disabled = false;
    id = -1;
  }

  /**
   * Loads the contact information from a given contact.
   *
   * @param contact contact
   * @param transformA transform of body A
   * @param transformB transform of body B
   */
  public void load(Contact contact, Transform2 transformA,
      Transform2 transformB) {
    // Reverses applyTransforms: the world point becomes an offset from the body position, then is
    // rotated into body space.
    Capsule2.copy(projectedA, contact.pointOnA);
    Capsule2.copy(projectedB, contact.pointOnB);
    Capsule2.sub(worldA, projectedA, transformA.position);
    Capsule2.sub(worldB, projectedB, transformB.position);
    Capsule2.rotateTransposed(localA, worldA, transformA.rotation);
    Capsule2.rotateTransposed(localB, worldB, transformB.rotation);
    separation = contact.depth;
    // A new contact starts from zero impulse, not warm started; restoreWarmStart may set both
    // again afterwards.
    impulse.reset();
    this.id = contact.featureId;
    warmStarted = false;
    disabled = false;
  }

  /**
   * Refreshes the information of this contact point from a given contact.
   *
   * @param contact Contact pair.
   * @param transformA Transform of body A.
   * @param transformB Transform of body B.
   */
  public void refresh(Contact contact, Transform2 transformA,
      Transform2 transformB) {
    // Same geometry as load, but impulse, id, warmStarted and disabled are kept, so a matched
    // point keeps its accumulated impulse.
    Capsule2.copy(projectedA, contact.pointOnA);
    Capsule2.copy(projectedB, contact.pointOnB);
    Capsule2.sub(worldA, projectedA, transformA.position);
    Capsule2.sub(worldB, projectedB, transformB.position);
    Capsule2.rotateTransposed(localA, worldA, transformA.rotation);
    Capsule2.rotateTransposed(localB, worldB, transformB.rotation);
    separation = contact.depth;
    /* Retain warm start info. */
  }

  /**
   * Always clears disabled, and through Impulse.copyFrom leaves restitution as it was.
   */
  public void copyFrom(ContactPoint2 contact) {
    Capsule2.copy(localA, contact.localA);
    Capsule2.copy(localB, contact.localB);
    Capsule2.copy(worldA, contact.worldA);
    Capsule2.copy(worldB, contact.worldB);
    Capsule2.copy(projectedA, contact.projectedA);
    Capsule2.copy(projectedB, contact.projectedB);
    separation = contact.separation;
    impulse.copyFrom(contact.impulse);
    this.id = contact.id;
    warmStarted = contact.warmStarted;
    disabled = false;
  }

  /**
   * Gets the world position of contact point A.
   *
   * @return World position of contact point A.
   */
  public Vec3 getProjectedA() {
    // Returns a new vector, so callers may modify it freely.
    Vec3 copy = new Vec3();
    Capsule2.copy(copy, projectedA);
    return copy;
  }

  /**
   * Gets the world position of contact point A.
   *
   * @param out Out variable.
   */
  public void getProjectedA(Vec3 out) {
    Capsule2.copy(out, projectedA);
  }

  /**
   * Gets the world position of contact point B.
   *
   * @return World position of contact point B.
   */
  public Vec3 getProjectedB() {
    Vec3 copy = new Vec3();
    Capsule2.copy(copy, projectedB);
    return copy;
  }

  /**
   * Gets the world position of contact point B.
   *
   * @param out Out variable.
   */
  public void getProjectedB(Vec3 out) {
    Capsule2.copy(out, projectedB);
  }

  /**
   * Gets the signed distance between the two contact points along the contact
   * normal.
   *
   * @return Distance between the two contact points.
   */
  public double getSeparation() {
    return separation;
  }

  /**
   * Gets the warm start state for this contact point.
   *
   * @return {@code true} if warm started, {@code false} otherwise.
   */
  public boolean isWarmStarted() {
    return warmStarted;
  }

  /**
   * Normal impulse magnitude at this contact point.
   *
   * @return Normal impulse magnitude.
   */
  public double getNormalImpulse() {
    return impulse.normal;
  }

  /**
   * Friction impulse magnitude at this contact point.
   *
   * @return Friction impulse magnitude.
   */
  public double getFrictionImpulse() {
    return impulse.friction;
  }

  /**
   * Rolling impulse magnitude at this contact point.
   *
   * @return Rolling impulse magnitude.
   */
  public double getRollingImpulse() {
    return impulse.rolling;
  }

  /**
   * Gets whether or not this contact point should be used in solution.
   *
   * @return {@code true} if this contact point is not disabled.
   */
  public boolean isEnabled() {
    return !disabled;
  }
}
