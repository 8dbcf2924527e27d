/*
 * A box with user data and an id, linked into a broad phase's doubly linked proxy list; overlap
 * tests read lower and upper.
 */
package app.collision;

import physics.math.Vec3;
import physics.shapes.AABB2;

public class Proxy {
  public Proxy prev;
  public Proxy next;

  public Object userData;
  public int id;

  public Vec3 lower;
  public Vec3 upper;

  public Proxy(Object userData, int id) {
    this.userData = userData;
    this.id = id;

    this.prev = null;
    this.next = null;

    lower = new Vec3();
    upper = new Vec3();
  }

  public void setBox(AABB2 aabb) {
    lower.set(aabb.min);
    upper.set(aabb.max);
  }

  public int getId() { return id; }

  /**
   * Allocates a new AABB2 on each call, while copyBoxTo writes into the caller's box.
   */
  public AABB2 getBox() {
    return new AABB2().set(lower, upper);
  }

  public void copyBoxTo(AABB2 aabb) {
    aabb.set(lower, upper);
  }
}
