/*
 * Abstract base for broad phases, which track proxies (boxes with user data) and report which of
 * them overlap. Subclasses put proxies into a doubly linked list with addProxy and removeProxy.
 * Their updatePairs empties the pair list with clearPairs and refills it with addPair, which takes
 * nodes from freePairs when it has any. Overlap helpers live here: a segment-against-box test, and
 * a GJK test of a swept convex shape against a box. These helpers reuse the shared boxShape,
 * sweptShape, sweep and scratch objects, so calls on one instance must not overlap in time.
 */
package app.collision;

import engine.physics.collision.narrowphase.gjkEpa.GjkEpaSolver;
import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.AABB2;
import physics.shapes.ConvexShape;
import physics.shapes.RaycastResult2;

public abstract class BroadPhase {
  /**
   * Kind passed by the subclass constructor, one of the ProxyKind values.
   */
  public int type;
  /**
   * Number of proxies in the list: addProxy raises it and removeProxy lowers it.
   */
  public int proxyCount;
  public Proxy head;
  public Proxy tail;
  /**
   * Head of the singly linked pair list; addPair pushes at the front, so the newest pair comes
   * first.
   */
  public PairNode pairs;
  public boolean dynamic;
  /**
   * Number of overlap tests made by the last updatePairs; subclasses reset and raise it.
   */
  public int testCount;

  /**
   * Pool of spare PairNode objects that addPair takes from before allocating a new one.
   */
  protected PairNode freePairs;
  /**
   * Subclasses hand out this value as the proxy id and then increment it, so ids in one broad
   * phase are distinct until the int wraps.
   */
  protected int nextProxyId;

  protected SweptShape sweptShape;
  protected BoxShape boxShape;
  protected Transform2 sweep;
  protected Vec3 scratch;
  protected RaycastResult2 toiInput;

  // Axis-aligned box used as the second shape in sweep tests.
  public class BoxShape extends ConvexShape {
    public Vec3 lower;
    public Vec3 upper;

    public BoxShape() {
      super(-1);
      lower = new Vec3();
      upper = new Vec3();
    }

    // Picks the box corner that lies furthest along the given direction.
    @Override
    public void supportPoint(Vec3 direction, Vec3 out) {
      // A component of exactly zero picks lower. Example: direction (1,-1,0) gives (upper.x,
      // lower.y, lower.z).
      out.x = direction.x > 0.0 ? upper.x : lower.x;
      out.y = direction.y > 0.0 ? upper.y : lower.y;
      out.z = direction.z > 0.0 ? upper.z : lower.z;
    }

    /**
     * The box is only used through supportPoint, so these overrides do nothing, and the raycast
     * always reports a miss.
     */
    @Override
    public void computeMassProperties() {}
    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {}
    @Override
    public boolean raycastLocal(Vec3 p1, Vec3 p2, RaycastResult2 raycastResult2) { return false; }
  }

  // Wraps a shape and extends it along a displacement.
  public class SweptShape extends ConvexShape {
    /**
     * Wrapped shape whose support points are used unchanged.
     */
    ConvexShape shape;
    /**
     * Displacement in the wrapped shape's local space, written by init.
     */
    Vec3 bounds;

    public SweptShape() {
      super(-1);
    }

    /**
     * The world displacement is rotated into the shape's local space, where supportPoint works,
     * by the transposed rotation and kept in bounds. Each call allocates new vectors, and the
     * margin comes from the wrapped shape.
     */
    public void init(ConvexShape shape, Transform2 transform, Vec3 displacement) {
      this.shape = shape;

      Vec3 delta = new Vec3().set(displacement);
      Vec3 rotated = new Vec3();
      Capsule2.rotateTransposed(rotated, delta, transform.rotation);

      bounds = new Vec3();
      Capsule2.copy(bounds, rotated);

      this.margin = shape.margin;
    }

    // Support point of the wrapped shape, moved by the displacement when it points along the direction.
    @Override
    public void supportPoint(Vec3 direction, Vec3 out) {
      shape.supportPoint(direction, out);

      // Adding bounds only when it points along the direction gives the support of the shape swept
      // along the segment from the origin to bounds. At a dot of exactly zero the unswept point is
      // kept.
      if (direction.dot(bounds) > 0.0) {
        out.add(bounds);
      }
    }

    /**
     * The swept shape is only read through supportPoint, so these overrides do nothing.
     */
    @Override
    public void computeMassProperties() {}
    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {}
    @Override
    public boolean raycastLocal(Vec3 p1, Vec3 p2, RaycastResult2 raycastResult2) { return false; }
  }

  public BroadPhase(int type) {
    this.type = type;
    this.proxyCount = 0;
    this.head = null;
    this.tail = null;
    this.pairs = null;
    this.dynamic = false;
    this.testCount = 0;

    this.freePairs = null;
    this.nextProxyId = 0;

    // Scratch objects shared by the overlap helpers and by subclasses, created once to avoid
    // allocating per query.
    this.sweptShape = new SweptShape();
    this.boxShape = new BoxShape();
    this.sweep = new Transform2();
    this.scratch = new Vec3();
    this.toiInput = new RaycastResult2();
  }

  public abstract Proxy createProxy(Object userData, AABB2 aabb);
  public abstract void destroyProxy(Proxy proxy);

  public boolean testOverlap(Proxy first, Proxy second) {
    // Compares only the stored proxy boxes, so a subclass that fattens those boxes gets fattened
    // overlaps.
    return Capsule2.overlaps(first.lower, first.upper, second.lower, second.upper);
  }

  public abstract void updatePairs();

  public PairNode getPairs() { return pairs; }
  public boolean isDynamic() { return dynamic; }
  public int getTestCount() { return testCount; }

  public void addPair(Proxy proxyA, Proxy proxyB) {
    // Reuse a pooled node when there is one; popping it clears its next link, so it cannot drag
    // old nodes into the list.
    PairNode pair = freePairs;

    if (pair != null) {
      freePairs = pair.next;
      pair.next = null;
    }
    else {
      pair = new PairNode();
    }

    if (pairs == null) {
      pairs = pair;
    }
    else {
      pair.next = pairs;
      pairs = pair;
    }

    // The proxies are stored in the order given, and nothing here checks for a repeated pair.
    pair.proxyA = proxyA;
    pair.proxyB = proxyB;
  }

  public void clearPairs() {
    if (pairs == null) {
      return;
    }

    PairNode pair = pairs;

    // Clears the proxy references of every node in the list, so the nodes keep no proxies
    // reachable.
    do {
      pair.proxyA = null;
      pair.proxyB = null;

      pair = pair.next;
    } while (pair != null);

    pairs.next = freePairs;
    freePairs = pairs;
    // Leaves the pair list empty, ready for the next fill.
    pairs = null;
  }

  /**
   * Appends at the tail in constant time. The proxy must not already be in a list, or the count
   * and links go wrong.
   */
  public void addProxy(Proxy proxy) {
    ++proxyCount;

    if (head == null) {
      head = proxy;
      tail = proxy;
    }
    else {
      tail.next = proxy;
      proxy.prev = tail;
      tail = proxy;
    }
  }

  /**
   * The proxy must be in this broad phase's list, because the count is lowered without any check.
   */
  public void removeProxy(Proxy proxy) {
    --proxyCount;

    final Proxy prev = proxy.prev;
    final Proxy next = proxy.next;

    if (prev != null) {
      prev.next = next;
    }

    if (next != null) {
      next.prev = prev;
    }

    // These head and tail updates still read the proxy's own next and prev, which is why those
    // links are cleared only afterwards.
    if (proxy == head) {
      head = head.next;
    }

    if (proxy == tail) {
      tail = tail.prev;
    }

    proxy.next = null;
    proxy.prev = null;
    proxy.userData = null;
  }

  /**
   * The base version only copies the box and ignores displacement.
   */
  public void updateProxy(Proxy proxy, AABB2 aabb, Vec3 displacement) {
    proxy.setBox(aabb);
  }

  // Tests the box (lower, upper) against the segment from p1 to p2.
  public boolean sweptBoxOverlap(Vec3 lower, Vec3 upper, Vec3 p1, Vec3 p2) {
    double p1x = p1.x;
    double p1y = p1.y;
    double p1z = p1.z;

    double p2x = p2.x;
    double p2y = p2.y;
    double p2z = p2.z;

    double minX = MathUtil.min(p1x, p2x);
    double minY = MathUtil.min(p1y, p2y);
    double minZ = MathUtil.min(p1z, p2z);

    double maxX = MathUtil.max(p1x, p2x);
    double maxY = MathUtil.max(p1y, p2y);
    double maxZ = MathUtil.max(p1z, p2z);

    double aminx = lower.x;
    double aminy = lower.y;
    double aminz = lower.z;

    double amaxx = upper.x;
    double amaxy = upper.y;
    double amaxz = upper.z;

    // Early rejection when the segment's own bounding box misses the box on any axis.
    if (aminx > maxX || amaxx < minX) return false;
    if (aminy > maxY || amaxy < minY) return false;
    if (aminz > maxZ || amaxz < minZ) return false;

    double dx = p2x - p1x;
    double dy = p2y - p1y;
    double dz = p2z - p1z;

    double adx = MathUtil.abs(dx);
    double ady = MathUtil.abs(dy);
    double adz = MathUtil.abs(dz);

    double extentX = (amaxx - aminx) * 0.5;
    double extentY = (amaxy - aminy) * 0.5;
    double extentZ = (amaxz - aminz) * 0.5;

    double centerX = (amaxx + aminx) * 0.5;
    double centerY = (amaxy + aminy) * 0.5;
    double centerZ = (amaxz + aminz) * 0.5;

    // The segment start is made relative to the box center, so the cross tests can use half
    // extents.
    double pcx = p1x - centerX;
    double pcy = p1y - centerY;
    double pcz = p1z - centerZ;

    double lhs, rhs;

    // Each test compares the segment's distance from the center along a cross axis with the box's
    // projected radius. Equality counts as touching.
    lhs = MathUtil.abs(pcy * dz - pcz * dy);
    rhs = extentY * adz + extentZ * ady;
    if (lhs - rhs > 0.0) return false;

    lhs = MathUtil.abs(pcz * dx - pcx * dz);
    rhs = extentZ * adx + extentX * adz;
    if (lhs - rhs > 0.0) return false;

    lhs = MathUtil.abs(pcx * dy - pcy * dx);
    rhs = extentX * ady + extentY * adx;
    if (lhs - rhs > 0.0) return false;

    return true;
  }

  /**
   * Writes into the shared boxShape, sweptShape and sweep, so queries on one broad phase must not
   * run at the same time. It reports overlap only when solve returns 0 with a distance of zero or
   * less.
   */
  public boolean sweepOverlap(Vec3 lower, Vec3 upper, ConvexShape shape, Transform2 transform, Vec3 displacement) {
    // The box is copied into the shared BoxShape because the solver takes shape objects, not
    // corner vectors.
    Capsule2.copy(boxShape.lower, lower);
    Capsule2.copy(boxShape.upper, upper);

    sweptShape.init(shape, transform, displacement);

    GjkEpaSolver solver = GjkEpaSolver.getInstance();
    // The swept shape is placed with the caller's transform, and the box with the broad phase's
    // own sweep transform.
    if (solver.solve(sweptShape, boxShape, transform, sweep, null) == 0) {
      if (solver.distance <= 0.0) {
        return true;
      }
    }

    return false;
  }

  public abstract void queryAabb(Vec3 lower, Vec3 upper, ProxyCallback callback);
  public abstract void queryShape(ConvexShape shape, Transform2 transform, Vec3 displacement, ProxyCallback callback);
  public abstract void queryBox(AABB2 aabb, ProxyCallback callback);
}
