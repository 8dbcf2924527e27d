/*
 * Turns the contact manifold between two bodies into solver rows in a NodeBuffer. A pair is bound
 * to its bodies either by the two-body constructor or by setBodies, which store the body states,
 * their bodies and those bodies' live transforms. updateManifold refreshes each point's separation
 * from the transforms. buildConstraints then fills one node per point with a non-negative
 * separation and sets each point's disabled flag. buildWarmStart reads that flag, so it reflects
 * whatever the last buildConstraints call decided.
 */
package app.physics.solver.contact;

import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.MathUtil;
import physics.math.Matrix3;
import physics.math.Transform2;
import physics.math.Vec3;
import app.physics.TimeStep;
import physics.broadphase.bodies.AxisList;
import physics.broadphase.bodies.Body2;
import app.physics.solver.ConstraintSolver;
import app.physics.solver.block.BlockSolver;
import app.physics.solver2.Manifold2;
import app.physics.solver.nodes.Node;
import app.physics.solver.nodes.NodeBuffer;

/**
 * Represents a contact pair between two bodies.
 */
public class ContactPair {
  /** Collision manifold. */
  public ContactManifold manifold;
  /**
   * Solver phase.
   * <p>
   * The position correction bias is only added in phase 0.
   */
  public int phase;
  /**
   * Body states.
   */
  public Body2 bodyStateA, bodyStateB;
  /** Transforms. */
  public Transform2 transformA, transformB;
  public double lowerBound, upperBound;
  public double invMassA, invMassB;
  public Matrix3 shapeA, shapeB;
  /**
   * Bodies.
   */
  public AxisList bodyA, bodyB;
  
  /**
   * Only the manifold constructor assigns this; pairs made from two bodies keep it null.
   */
  public ConstraintSolver solver;

  /**
   * Constructs a contact pair from a given manifold.
   * 
   * @param manifold collision manifold
   */
  public ContactPair(ContactManifold manifold) {
	  solver = new BlockSolver(this);
    this.manifold = manifold;
  }

  /**
   * Leaves manifold and solver null. Each state's body must be non-null, because its transform is
   * read right away.
   */
  public ContactPair(Body2 stateA, Body2 stateB) {
    this.bodyStateA = stateA;
    this.bodyStateB = stateB;
    this.bodyA = bodyStateA.body;
    this.bodyB = bodyStateB.body;
    this.transformA = bodyA.transform;
    this.transformB = bodyB.transform;
  }

  /**
   * The transforms are stored as references to the bodies' own objects, so updateManifold always
   * sees where the bodies are now.
   */
  public void setBodies(Body2 stateA, Body2 stateB) {
    this.bodyStateA = stateA;
    this.bodyStateB = stateB;
    this.bodyA = bodyStateA.body;
    this.bodyB = bodyStateB.body;
    this.transformA = bodyA.transform;
    this.transformB = bodyB.transform;
  }

  public void clearBodies() {
    bodyStateA = null;
    bodyStateB = null;
    bodyA =  null;
    bodyB = null;
    transformA = null;
    transformB = null;
  }

  public void buildConstraints(TimeStep step, NodeBuffer targetBuffer) {
    targetBuffer.first = bodyA;
    targetBuffer.second = bodyB;
    Vec3 tangentA = new Vec3(), tangentB = new Vec3(), normalAxis = new Vec3();
    Capsule2.copy(tangentA, manifold.tangentA);
    Capsule2.copy(tangentB, manifold.tangentB);
    Capsule2.copy(normalAxis, manifold.normalAxis);
    // Friction is the geometric mean of the two coefficients. For example, 0.25 and 1.0 give 0.5,
    // and a zero on either side gives 0.
    double friction = MathUtil.sqrt(bodyStateA.friction * bodyStateB.friction);
    double beta = MathUtil.sqrt(bodyStateA.restitution * bodyStateB.restitution);
    int count = manifold.pointCount;
    targetBuffer.count = 0;
    for (int i = 0; i < count; i++) {
      ContactPoint2 p = manifold.points[i];
      // Points with negative separation are skipped and their cached impulse is cleared.
      // buildWarmStart later skips them through the disabled flag.
      if (p.separation < 0.0) {
        p.disabled = true;
        p.impulse.reset();
        continue;
      }
      p.disabled = false;
      // The buffer's nodes array must hold at least pointCount entries, since each kept point
      // claims the next slot.
      Node node = targetBuffer.nodes[targetBuffer.count++];
      node.tangentImpulse = friction;
      node.normalImpulse = 0;
      Manifold2 jT = node.pairA;
      Capsule2.copy(jT.linearA, tangentA);
      Capsule2.copy(jT.linearB, tangentA);
      Capsule2.cross(jT.angularA, p.worldA, tangentA);
      Capsule2.cross(jT.angularB, p.worldB, tangentA);
      Manifold2 jB = node.pairB;
      Capsule2.copy(jB.linearA, tangentB);
      Capsule2.copy(jB.linearB, tangentB);
      Capsule2.cross(jB.angularA, p.worldA, tangentB);
      Capsule2.cross(jB.angularB, p.worldB, tangentB);
      Manifold2 jN = node.pairC;
      Capsule2.copy(jN.linearA, normalAxis);
      Capsule2.copy(jN.linearB, normalAxis);
      Capsule2.cross(jN.angularA, p.worldA, normalAxis);
      Capsule2.cross(jN.angularB, p.worldB, normalAxis);
      // Relative velocity along tangentA, which holds the manifold's contact normal, of body A
      // minus body B.
      double vn = Capsule2.dot(jT.linearA, bodyA.linearVelocity)
          + Capsule2.dot(jT.angularA, bodyA.angularVelocity)
          - ((Capsule2.dot(jT.linearB, bodyB.linearVelocity)
              + Capsule2.dot(jT.angularB, bodyB.angularVelocity)));
      // Restitution applies only to fresh points that approach faster than the threshold. For
      // example, vn = -2 with beta = 0.5 gives an impulse of 1.0.
      if (vn < -ContactTuning.VELOCITY_THRESHOLD && !p.warmStarted) {
        node.impulse = -vn * beta;
      } else {
        node.impulse = 0;
      }
      // Position correction is (separation - LINEAR_SLOP) * BAUMGARTE * inverseDt. It replaces the
      // restitution value only when it is larger.
      if (phase == 0 && p.separation > ContactTuning.LINEAR_SLOP) {
        double baumgarte = (p.separation - ContactTuning.LINEAR_SLOP) * ContactTuning.BAUMGARTE * step.inverseDt;
        if (node.impulse < baumgarte) {
          node.impulse = baumgarte;
        }
      }
      // Fresh points start from zero accumulated impulse. Warm-started points keep the impulse
      // cached from earlier steps.
      if (!p.warmStarted) {
        p.impulse.reset();
      }
      // The node refers to the point's own Impulse object, so anything the solver writes there
      // stays on the point.
      node.target = p.impulse;
    }
  }

  public void buildWarmStart(NodeBuffer targetBuffer) {
    targetBuffer.first = bodyA;
    targetBuffer.second = bodyB;
    Vec3 tangentA = new Vec3();
    Capsule2.copy(tangentA, manifold.tangentA);
    int count = manifold.pointCount;
    targetBuffer.count = 0;
    for (int i = 0; i < count; i++) {
      ContactPoint2 p = manifold.points[i];
      if (p.disabled == true) {
        continue;
      }
      Node node = targetBuffer.nodes[targetBuffer.count++];
      Manifold2 jT = node.pairA;
      Capsule2.copy(jT.linearA, tangentA);
      Capsule2.copy(jT.linearB, tangentA);
      Capsule2.cross(jT.angularA, p.worldA, tangentA);
      Capsule2.cross(jT.angularB, p.worldB, tangentA);
      // Only the tangentA row is filled here. The depth beyond the slop is clamped at zero.
      node.impulse = p.separation - ContactTuning.LINEAR_SLOP;
      if (node.impulse < 0.0) {
        node.impulse = 0.0;
      }
      node.target = p.impulse;
    }
  }

  public void updateManifold() {
    this.manifold.applyTransforms(transformA, transformB);
  }

  public Body2 getBodyA() {
    return bodyStateA;
  }

  public Body2 getBodyB() {
    return bodyStateB;
  }

  public ContactManifold getManifold() {
    return manifold;
  }

  /**
   * Uses the same separation >= 0 test that buildConstraints uses to keep a point. An empty
   * manifold gives false.
   */
  public boolean hasContacts() {
    for (int i = 0; i < manifold.pointCount; i++) {
      if (manifold.points[i].separation >= 0) {
        return true;
      }
    }
    return false;
  }
}
