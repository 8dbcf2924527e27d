package app.physics.solver.contact;

import engine.physics.collision.Contact;
import engine.physics.collision.ContactBuffer;
import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.Transform2;
import physics.math.Vec3;

/**
 * Maintains the points of a contact manifold and the data used for warm
 * starting.
 *
 * @see ContactPair
 */
public class ContactReducer {

  /**
   * The manifold is shared; every change here edits its points in place.
   */
  ContactManifold manifold;
  // Previous state.
  int count;
  /**
   * Separate objects from the manifold's points, so loadBatch can overwrite those while ids are
   * still matched against this snapshot.
   */
  ContactPoint2[] savedPoints;

  /**
   * Initialize the contact reduction manager.
   *
   * @param manifold contact manifold
   */
  public ContactReducer(ContactManifold manifold) {
    this.manifold = manifold;
    count = 0;
    savedPoints = new ContactPoint2[ContactTuning.MAX_POINTS];
    for (int i = 0; i < ContactTuning.MAX_POINTS; i++) {
    	savedPoints[i] = new ContactPoint2();
    }
  }

  /**
   * Removes points whose world space anchors have drifted apart by more than
   * the breaking threshold.
   */
  private void removeStalePoints() {
    // Walks downward because removePoint swaps the last point into slot i, and that point has
    // already been checked.
    for (int i = manifold.pointCount - 1; i >= 0; i--) {
      final ContactPoint2 cp = manifold.points[i];
      Vec3 drift = new Vec3();
      Capsule2.sub(drift, cp.projectedA, cp.projectedB);
      // Component of the distance along tangentA.
      double alongTangent = Capsule2.dot(manifold.tangentA, drift);

      // Ignore this contact point.
      if (alongTangent > ContactTuning.BREAKING_THRESHOLD) {
        removePoint(i);
        continue;
      } else {
        // Remove the component along tangentA.
        Capsule2.addScaled(drift, drift, manifold.tangentA, -alongTangent);
        // Comparison is squared to avoid a root: a threshold of 0.02 means 0.0004.
        if (Capsule2.dot(drift, drift) > ContactTuning.BREAKING_THRESHOLD * ContactTuning.BREAKING_THRESHOLD) {
          removePoint(i);
        }
      }
    }
  }

  /**
   * Removes a contact point.
   *
   * @param i point index
   */
  private void removePoint(int i) {
    // Order is not kept: the last point takes slot i, and the freed slot is reset. i must be below
    // pointCount.
    int last = --manifold.pointCount;
    if (i != last) {
      // Swap so the outgoing point is last.
      ContactPoint2 outgoing = manifold.points[i];
      manifold.points[i] = manifold.points[last];
      manifold.points[last] = outgoing;
    }
    manifold.points[last].reset();
  }

  /**
   * Adds a new point, or replaces an existing point.
   * <p>
   * If the manifold is full, the point chosen by
   * {@link #findDeepestPoint(Contact, Transform2, Transform2)} is replaced.
   *
   * @param contact contact pair
   * @param transformA transform of body A
   * @param transformB transform of body B
   */
  public void addPoint(Contact contact, Transform2 transformA,
      Transform2 transformB) {
    int i = manifold.pointCount;
    // When full, a point is replaced instead of added; findDeepestPoint reads exactly slots 0 to
    // 3.
    if ((i) == ContactTuning.MAX_POINTS) {
      int j = findDeepestPoint(contact, transformA, transformB);
      manifold.points[j].load(contact, transformA, transformB);
    } else {
      manifold.points[i].load(contact, transformA, transformB);
      manifold.pointCount++;
    }
  }

  /**
   * Chooses which of four contact points to replace with a new contact. The
   * deepest point is kept; among the others, the one whose replacement gives
   * the largest area is chosen.
   *
   * @param newContact contact pair
   * @param transformA transform of body A
   * @param transformB transform of body B
   * @return index of the point to replace
   */
  public int findDeepestPoint(Contact newContact, Transform2 transformA,
      Transform2 transformB) {
    int j = 0;
    ContactPoint2 p0 = manifold.points[0];
    ContactPoint2 p1 = manifold.points[1];
    ContactPoint2 p2 = manifold.points[2];
    ContactPoint2 p3 = manifold.points[3];
    double deepest = p0.separation;
    // j is the point with the largest separation; ties keep the lower index.
    if (p1.separation > deepest) {
      j = 1;
      deepest = p1.separation;
    }
    if (p2.separation > deepest) {
      j = 2;
      deepest = p2.separation;
    }
    if (p3.separation > deepest) {
      j = 3;
      deepest = p3.separation;
    }
    Vec3 pA = new Vec3();
    Capsule2.copy(pA, newContact.pointOnA);
    // Made relative to A's position to match the worldA offsets it is compared with.
    Capsule2.sub(pA, pA, transformA.position);
    // d0 scores the set with point 0 swapped for the new point, and likewise for d1 to d3.
    double d0 = maxCrossSquared(p1.worldA, p2.worldA, p3.worldA, pA);
    double d1 = maxCrossSquared(p0.worldA, p2.worldA, p3.worldA, pA);
    double d2 = maxCrossSquared(p0.worldA, p1.worldA, p3.worldA, pA);
    double d3 = maxCrossSquared(p0.worldA, p1.worldA, p2.worldA, pA);
    int best = 0;
    double maxDist = d0;
    // && binds tighter than ||. When point 0 is deepest, 1 becomes the candidate regardless of d1,
    // so index j is never returned.
    if ((d1 > maxDist) && (j != 1) || j == 0) {
      maxDist = d1;
      best = 1;
    }
    if ((d2 > maxDist) && (j != 2)) {
      maxDist = d2;
      best = 2;
    }
    if ((d3 > maxDist) && (j != 3)) {
      maxDist = d3;
      best = 3;
    }
    return best;
  }

  /**
   * Takes the cross products of the three pairings of opposite segments and returns the largest
   * squared length. For a unit square this is 4, the squared doubled area.
   */
  private double maxCrossSquared(Vec3 p0, Vec3 p1, Vec3 p2, Vec3 p3) {
    Vec3 seg0 = new Vec3();
    Vec3 seg1 = new Vec3();
    Vec3 seg2 = new Vec3();
    Vec3 seg3 = new Vec3();
    Vec3 seg4 = new Vec3();
    Vec3 seg5 = new Vec3();
    Capsule2.sub(seg0, p1, p0);
    Capsule2.sub(seg1, p3, p2);
    Capsule2.sub(seg2, p2, p0);
    Capsule2.sub(seg3, p3, p1);
    Capsule2.sub(seg4, p3, p0);
    Capsule2.sub(seg5, p2, p1);
    Vec3 cross0 = new Vec3();
    Vec3 cross1 = new Vec3();
    Vec3 cross2 = new Vec3();
    Capsule2.cross(cross0, seg0, seg1);
    Capsule2.cross(cross1, seg2, seg3);
    Capsule2.cross(cross2, seg4, seg5);
    double d0 = Capsule2.dot(cross0, cross0);
    double d1 = Capsule2.dot(cross1, cross1);
    double d2 = Capsule2.dot(cross2, cross2);
    if (d0 > d1) {
      return d0 > d2 ? d0 : d2;
    }
    return d1 > d2 ? d1 : d2;
  }

  /**
   * Recomputes the rotated contact points and marks every point as warm
   * started.
   *
   * @param transformA transform of body A
   * @param transformB transform of body B
   *
   */
  protected void updateWorldPoints(Transform2 transformA,
      Transform2 transformB) {
    // Only the rotated offsets are refreshed; projected points and separation stay as they were.
    int n = manifold.pointCount;
    for (int i = 0; i < n; i++) {
      ContactPoint2 point = manifold.points[i];
      Capsule2.rotate(point.worldA, point.localA, transformA.rotation);
      Capsule2.rotate(point.worldB, point.localB, transformB.rotation);
      point.warmStarted = true;
    }
  }

  /**
   * Finds the closest point to a given contact pair.
   *
   * @param contact contact pair
   * @param transformA transform of body A
   * @param transformB transform of body B
   * @return index of the closest point within the breaking threshold, or -1
   */
  protected int findClosestPoint(Contact contact, Transform2 transformA,
      Transform2 transformB) {
    // Starting at the squared threshold means only strictly closer points qualify, and the earlier
    // index wins ties. An empty manifold returns -1.
    double distanceSq = ContactTuning.BREAKING_THRESHOLD * ContactTuning.BREAKING_THRESHOLD;
    int closest = -1;
    for (int i = 0; i < manifold.pointCount; i++) {
      double d2 = distanceToContact(
          manifold.points[i], contact, transformA, transformB);
      if (d2 < distanceSq) {
        distanceSq = d2;
        closest = i;
      }
    }
    return closest;
  }

  private double distanceToContact(ContactPoint2 point, Contact contact,
      Transform2 transformA, Transform2 transformB) {
    Vec3 offsetA = new Vec3();
    Vec3 offsetB = new Vec3();
    Capsule2.copy(offsetA, contact.pointOnA);
    Capsule2.copy(offsetB, contact.pointOnB);
    Capsule2.sub(offsetA, offsetA, transformA.position);
    Capsule2.sub(offsetB, offsetB, transformB.position);
    Vec3 deltaA = new Vec3();
    Vec3 deltaB = new Vec3();
    Capsule2.sub(deltaA, point.worldA, offsetA);
    Capsule2.sub(deltaB, point.worldB, offsetB);
    double distA = Capsule2.dot(deltaA, deltaA);
    double distB = Capsule2.dot(deltaB, deltaB);
    // The nearer of the two anchors decides, so one body's point being close is enough.
    return distA < distB ? distA : distB;
  }

  /**
   * Saves the current contact state.
   * <p>
   * Used for warm starting.
   */
  public void saveState() {
    // Only the in-use prefix is copied; count records how many saved slots are valid.
    count = manifold.pointCount;
    for (int i = 0; i < count; i++) {
      savedPoints[i].copyFrom(manifold.points[i]);
    }
  }

  /**
   * Restores the cached impulse of the saved point with the same id.
   *
   * @param point contact point
   */
  public void restoreWarmStart(ContactPoint2 point) {
    // The first saved point with an equal id wins. With no match, the point keeps the zero impulse
    // that load gave it.
    for (int j = 0; j < count; j++) {
      ContactPoint2 old = savedPoints[j];
      if (point.id == old.id) {
        point.impulse.copyFrom(old.impulse);
        point.warmStarted = true;
        return;
      }
    }
  }

  public void loadBatch(ContactBuffer src, Transform2 transformA,
      Transform2 transformB) {
    // Must run before the loop, since load resets each point's impulse.
    saveState();
    final int count = src.count;
    // src.count must not exceed MAX_POINTS, or indexing past the array fails.
    manifold.pointCount = count;
    for (int i = 0; i < count; i++) {
      ContactPoint2 cp = manifold.points[i];
      cp.load(src.contacts[i], transformA, transformB);
      // Restore the cached impulse of a matching saved point.
      restoreWarmStart(cp);
    }
   }

  /**
   * Updates the manifold with the first contact of the buffer and removes
   * stale points.
   *
   * @param src contact buffer
   * @param transformA transform of body A
   * @param transformB transform of body B
   */
  public void reduceContacts(ContactBuffer src, Transform2 transformA,
      Transform2 transformB) {
    // Anchors are brought up to date first, so the closest-point search and the stale test use
    // current transforms.
    manifold.applyTransforms(transformA, transformB);
    // Existing points are marked warm started; a point added below comes through load and stays
    // not warm started.
    for (int i = 0; i < manifold.pointCount; i++) {
      ContactPoint2 cp = manifold.points[i];
      cp.warmStarted = true;
    }
    // Only the first contact is used, so src must hold at least one.
    Contact contact = src.contacts[0];
    int closest = findClosestPoint(contact, transformA, transformB);
    if (closest == -1) {
      addPoint(contact, transformA, transformB);
    } else {
      manifold.points[closest].refresh(contact, transformA, transformB);
    }
    // Runs after the add, so a point just added is tested too.
    removeStalePoints();
  }
}
