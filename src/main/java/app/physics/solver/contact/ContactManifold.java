package app.physics.solver.contact;

import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;

/**
 * Contact manifold.
 * <p>
 * Holds up to {@link ContactTuning#MAX_POINTS} contact points.
 */
public class ContactManifold {
  /** Contact normal and first in-plane axis. */
  public Vec3 tangentA, tangentB;
  /** Second in-plane axis. */
  public Vec3 normalAxis;
  /** Number of contact points in use. */
  public int pointCount;
  /** Contact points. */
  public ContactPoint2[] points;

  /** Creates a manifold of contacts. */
  public ContactManifold() {
    // All slots are allocated up front and reused; only the first pointCount are in use.
    tangentA = new Vec3();
    tangentB = new Vec3();
    normalAxis = new Vec3();
    pointCount = 0;
    points = new ContactPoint2[ContactTuning.MAX_POINTS];
    for (int i = 0; i < ContactTuning.MAX_POINTS; i++) {
    	points[i] = new ContactPoint2();
    }
  }

  /** Clears all of the contact points. */
  public void clearPoints() {
    // Only in-use slots are reset; slots past pointCount are expected to be clean already.
    for (int i = 0; i < pointCount; i++) {
      ContactPoint2 point = points[i];
      point.reset();
    }
    pointCount = 0;
  }

  /**
   * Stores the given normal and builds two unit axes orthogonal to it.
   *
   * @param vA normal axis of contact point set
   */
  public void buildBasis(Vec3 vA) {
    // tangentA receives the normal itself; tangentB and normalAxis become the two axes
    // perpendicular to it.
    Capsule2.copy(tangentA, vA);
    double bX = 0.0;
    double cX = 0.0;
    double bY = 0.0;
    double cY = 0.0;
    double bZ = 0.0;
    double cZ = 0.0;

    double aX = vA.x;
    double aY = vA.y;
    double aZ = vA.z;
    // Zero the smallest component of the first axis.
    if (aX * aX < aY * aY) {
      if (aX * aX < aZ * aZ) {
        double d = 1.0 / MathUtil.sqrt(aY * aY + aZ * aZ);
        bX = 0.0;
        bY = -aZ * d;
        bZ = aY * d;
        cX = aY * bZ - aZ * bY;
        cY = -aX * bZ;
        cZ = aX * bY;
      } else {
        double d = 1.0 / MathUtil.sqrt(aX * aX + aY * aY);
        bX = -aY * d;
        bY = aX * d;
        bZ = 0.0;
        cX = -aZ * bY;
        cY = aZ * bX;
        cZ = aX * bY - aY * bX;
      }
    } else if (aY * aY < aZ * aZ) {
      double d = 1.0 / MathUtil.sqrt(aX * aX + aZ * aZ);
      bX = aZ * d;
      bY = 0.0;
      bZ = -aX * d;
      cX = aY * bZ;
      cY = aZ * bX - aX * bZ;
      cZ = -aY * bX;
    } else {
      double d = 1.0 / MathUtil.sqrt(aX * aX + aY * aY);
      bX = -aY * d;
      bY = aX * d;
      bZ = 0.0;
      cX = -aZ * bY;
      cY = aZ * bX;
      cZ = aX * bY - aY * bX;
    }
    // normalAxis is vA cross tangentB; it is unit length only when vA is.
    Capsule2.set(tangentB, bX, bY, bZ);
    Capsule2.set(normalAxis, cX, cY, cZ);
  }

  /**
   * Applies the current transforms of the two bodies in space to update the
   * world space contact points.
   *
   * @param transformA transform of body A
   * @param transformB transform of body B
   */
  public void applyTransforms(Transform2 transformA, Transform2 transformB) {
    // Separation is tangentA dotted with (projectedB - projectedA). For example, normal (0,1,0), A
    // at y 1.0 and B at y 1.02 give 0.02.
    for (int j = 0; j < pointCount; j++) {
      ContactPoint2 point = points[j];
      // worldA and worldB stay relative to body positions; they are the lever arms used in the
      // solver rows.
      Capsule2.rotate(point.worldA, point.localA, transformA.rotation);
      Capsule2.rotate(point.worldB, point.localB, transformB.rotation);
      Capsule2.add(point.projectedA, point.worldA, transformA.position);
      Capsule2.add(point.projectedB, point.worldB, transformB.position);
      // Find the distance between the two points.
      double vx = point.projectedB.x - point.projectedA.x;
      double vy = point.projectedB.y - point.projectedA.y;
      double vz = point.projectedB.z - point.projectedA.z;
      point.separation = tangentA.x * vx + tangentA.y * vy
          + tangentA.z * vz;
    }
  }

  /**
   * These getters return fresh copies; the out variants avoid allocating.
   */
  public Vec3 getTangentA() {
    Vec3 copy = new Vec3();
    Capsule2.copy(copy, tangentA);
    return copy;
  }

  public void getTangentA(Vec3 out) {
    Capsule2.copy(out, tangentA);
  }

  public Vec3 getTangentB() {
    Vec3 copy = new Vec3();
    Capsule2.copy(copy, tangentB);
    return copy;
  }

  public void getTangentB(Vec3 out) {
    Capsule2.copy(out, tangentB);
  }

  public Vec3 getNormalAxis() {
    Vec3 copy = new Vec3();
    Capsule2.copy(copy, normalAxis);
    return copy;
  }

  public void getNormalAxis(Vec3 out) {
    Capsule2.copy(out, normalAxis);
  }

  /**
   * Returns the backing array, including unused slots past pointCount.
   */
  public ContactPoint2[] getPoints() {
    return points;
  }

  public int getPointCount() {
    return pointCount;
  }
}
