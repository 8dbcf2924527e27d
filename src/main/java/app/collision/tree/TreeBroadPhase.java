/*
 * Broad phase that stores each proxy as a leaf of a DynamicTree. The leaf box is the proxy's box
 * fattened by a margin and stretched along its displacement. updateProxy rebuilds a leaf only when
 * the new box no longer fits the stored one, and bufferMove records such a proxy once. updatePairs
 * then reinserts every buffered leaf. It finds overlaps either by colliding each moved leaf with
 * the tree or, when many proxies have moved, by colliding the tree with itself. Queries descend
 * from the root and prune any subtree whose box fails the test.
 */
package app.collision.tree;

import engine.physics.collision.narrowphase.gjkEpa.GjkEpaSolver;
import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import app.collision.BroadPhase;
import app.collision.Proxy;
import app.collision.ProxyCallback;
import app.collision.ProxyKind;
import physics.shapes.AABB2;
import physics.shapes.ConvexShape;

public class TreeBroadPhase extends BroadPhase {

  public DynamicTree tree;

  /**
   * Proxies whose leaves must be reinserted at the next updatePairs; only the first movedCount
   * slots are in use.
   */
  TreeProxy[] movedProxies;
  int movedCount;

  private void bufferMove(TreeProxy proxy) {
    // The moved flag keeps a proxy from being buffered twice between two updatePairs calls.
    if (proxy.moved) {
      return;
    }

    proxy.moved = true;

    // When the buffer is full it doubles, for example from 1024 to 2048 slots, and the old slots
    // are nulled as they are copied.
    if (movedProxies.length == movedCount) {
      TreeProxy[] buffer = new TreeProxy[movedCount << 1];

      for (int i = 0; i < movedCount; ++i) {
        buffer[i] = movedProxies[i];
        movedProxies[i] = null;
      }

      movedProxies = buffer;
    }

    movedProxies[movedCount++] = proxy;
  }

  /**
   * Overwrites the proxy box, which is the box the tree stores for the leaf. Callers must reinsert
   * the leaf afterwards for the tree to see it.
   */
  private void updateLeaf(TreeProxy proxy, AABB2 aabb, Vec3 displacement) {
    proxy.setBox(aabb);

    // Fatten the box by a fixed margin.
    double slop = ContactTuning.aabbMargin;
    proxy.lower.sub(slop, slop, slop);
    proxy.upper.add(slop, slop, slop);

    // Extend the box towards the displacement.
    if (displacement != null) {
      Vec3 delta = new Vec3();
      Vec3 min = new Vec3();
      Vec3 max = new Vec3();

      Capsule2.setZero(scratch);

      Capsule2.copy(delta, displacement);

      // The minimum and maximum with zero stretch each side only toward the motion. Example:
      // displacement (2,-1,0) adds (0,-1,0) to lower and (2,0,0) to upper.
      Capsule2.min(min, scratch, delta);
      Capsule2.max(max, scratch, delta);

      Capsule2.add(proxy.lower, proxy.lower, min);
      Capsule2.add(proxy.upper, proxy.upper, max);
    }
  }

  public TreeBroadPhase() {
    super(ProxyKind.tree);
    this.dynamic = true;
    this.tree = new DynamicTree();

    // Initial capacity of the moved buffer; bufferMove grows it on demand.
    this.movedProxies = new TreeProxy[1024];
    this.movedCount = 0;
  }

  @Override
  public Proxy createProxy(Object userData, AABB2 aabb) {
    TreeProxy proxy = new TreeProxy(userData, nextProxyId++);

    addProxy(proxy);
    // The box is fattened before insertLeaf so the tree stores the fattened box. A null
    // displacement adds only the margin.
    updateLeaf(proxy, aabb, null);

    // Insert a new leaf into the dynamic tree.
    tree.insertLeaf(proxy);
    // Buffering the new proxy lets the next updatePairs collide it with the rest.
    bufferMove(proxy);

    return proxy;
  }

  @Override
  public void destroyProxy(Proxy p) {
    removeProxy(p);

    TreeProxy proxy = (TreeProxy)p;

    tree.removeLeaf(proxy);
    proxy.userData = null;
    proxy.next = null;
    proxy.prev = null;

    // Clearing the flag makes updatePairs skip the proxy's remaining slot in the moved buffer, so
    // a removed leaf is not reinserted.
    if (proxy.moved) {
      proxy.moved = false;
    }
  }

  @Override
  public void updateProxy(Proxy p, AABB2 aabb, Vec3 displacement) {
    TreeProxy proxy = (TreeProxy)p;

    // Still inside the fattened box: nothing to update.
    if (Capsule2.contains(proxy.lower, proxy.upper, aabb.min, aabb.max)) {
      // Returning early leaves the box and the moved flag unchanged, so updatePairs neither
      // reinserts nor collides this proxy.
      return;
    }

    updateLeaf(proxy, aabb, displacement);
    bufferMove(proxy);
  }

  /**
   * Recursively adds a pair for every two overlapping leaves under nodeA and nodeB, treating
   * height 0 as a leaf. testCount counts every call, including pruned ones.
   */
  void collideNodes(TreeNode nodeA, TreeNode nodeB) {
    ++testCount;

    boolean isLeafA = nodeA.height == 0;
    boolean isLeafB = nodeB.height == 0;

    // Colliding a subtree with itself splits it into its two children. A leaf against itself stops
    // here, which also stops a moved leaf from pairing with itself when it is collided against the
    // root.
    if (nodeA == nodeB) {
      if (isLeafA) {
        return;
      }

      collideNodes(nodeA.children[0], nodeB);
      collideNodes(nodeA.children[1], nodeB);
      return;
    }

    if (Capsule2.overlaps(nodeA.lower, nodeA.upper, nodeB.lower, nodeB.upper) == false) {
      return;
    }

    if (isLeafA && isLeafB) {
      addPair(nodeA.proxy, nodeB.proxy);
      return;
    }

    // This split always picks a node with children. If B is a leaf, A is not, since two leaves
    // were handled above; otherwise the taller node is split, with B winning ties.
    if (isLeafB || nodeA.height > nodeB.height) {
      collideNodes(nodeA.children[0], nodeB);
      collideNodes(nodeA.children[1], nodeB);
      return;
    }

    collideNodes(nodeB.children[0], nodeA);
    collideNodes(nodeB.children[1], nodeA);
  }

  @Override
  public void updatePairs() {
    clearPairs();
    testCount = 0;

    // With fewer than two proxies no pair can exist. Returning here leaves the moved buffer
    // untouched until a later call.
    if (proxyCount < 2) {
      return;
    }

    // With few moved proxies, collide each moved leaf against the tree;
    // otherwise collide the whole tree with itself.
    boolean collideMoved = (double) movedCount / proxyCount < ContactTuning.movedRatioThreshold;

    for (int i = 0; i < movedCount; ++i) {
      TreeProxy proxy = movedProxies[i];

      // Entries whose flag was cleared, for example by destroyProxy, are skipped but still nulled
      // below.
      if (proxy.moved) {
        // Reinsertion places the leaf according to its new fattened box. It must happen before any
        // collision in this call reads the tree.
        tree.removeLeaf(proxy);
        tree.insertLeaf(proxy);

        if (collideMoved) {
          collideNodes(tree.root, proxy.node);
        }

        proxy.moved = false;
      }

      movedProxies[i] = null;
    }

    if (collideMoved == false) {
      // The whole-tree pass runs after all reinsertions, so it sees every moved leaf in its new
      // place.
      collideNodes(tree.root, tree.root);
    }

    movedCount = 0;
  }

  /**
   * Same segment-against-box test as sweptBoxOverlap, applied to each node box, with lower and
   * upper as the segment endpoints. A node that fails prunes its whole subtree, and leaves that
   * pass are handed to the callback.
   */
  void queryNodeAabb(TreeNode node, Vec3 lower, Vec3 upper, ProxyCallback callback) {
    double p1x = lower.x;
    double p1y = lower.y;
    double p1z = lower.z;


    double p2x = upper.x;
    double p2y = upper.y;
    double p2z = upper.z;

    double minX = MathUtil.min(p1x, p2x);
    double minY = MathUtil.min(p1y, p2y);
    double minZ = MathUtil.min(p1z, p2z);

    double maxX = MathUtil.max(p1x, p2x);
    double maxY = MathUtil.max(p1y, p2y);
    double maxZ = MathUtil.max(p1z, p2z);

    double aminx = node.lower.x;
    double aminy = node.lower.y;
    double aminz = node.lower.z;

    double amaxx = node.upper.x;
    double amaxy = node.upper.y;
    double amaxz = node.upper.z;

    boolean overlap = true;
    if (aminx > maxX || amaxx < minX) { overlap = false; }
    if (aminy > maxY || amaxy < minY) { overlap = false; }
    if (aminz > maxZ || amaxz < minZ) { overlap = false; }

    if (overlap == false) {
      return;
    }

    overlap = true;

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

    double pcx = p1x - centerX;
    double pcy = p1y - centerY;
    double pcz = p1z - centerZ;

    double lhs, rhs;

    lhs = MathUtil.abs(pcy * dz - pcz * dy);
    rhs = extentY * adz + extentZ * ady;
    if (lhs - rhs > 0.0) overlap = false;

    lhs = MathUtil.abs(pcz * dx - pcx * dz);
    rhs = extentZ * adx + extentX * adz;
    if (lhs - rhs > 0.0) overlap = false;

    lhs = MathUtil.abs(pcx * dy - pcy * dx);
    rhs = extentX * ady + extentY * adx;
    if (lhs - rhs > 0.0) overlap = false;

    if (overlap == false) {
      return;
    }

    if (node.height == 0) {
      callback.processProxy(node.proxy);
    }
    else {
      queryNodeAabb(node.children[0], lower, upper, callback);
      queryNodeAabb(node.children[1], lower, upper, callback);
    }
  }

  /**
   * The shared boxShape and sweptShape are refilled before every solve, because the recursion
   * into children overwrites them.
   */
  void queryNodeShape(TreeNode node, ConvexShape shape, Transform2 transform, Vec3 displacement, ProxyCallback callback) {
    Vec3 min = boxShape.lower;
    Vec3 max = boxShape.upper;
    Capsule2.copy(min, node.lower);
    Capsule2.copy(max, node.upper);

    sweptShape.init(shape, transform, displacement);

    GjkEpaSolver solver = GjkEpaSolver.getInstance();
    if (solver.solve(sweptShape, boxShape, transform, sweep, null) == 0) {
      if (solver.distance <= 0.0) {
        if (node.height == 0) {
          callback.processProxy(node.proxy);
          return;
        }
        queryNodeShape(node.children[0], shape, transform, displacement, callback);
        queryNodeShape(node.children[1], shape, transform, displacement, callback);
      }
    }
  }

  /**
   * Plain box-overlap descent: leaves that overlap aabb go to the callback, and non-overlapping
   * subtrees are skipped.
   */
  void queryNodeBox(TreeNode node, AABB2 aabb, ProxyCallback callback) {
    if (Capsule2.overlaps(node.lower, node.upper, aabb.min, aabb.max) == false) {
      return;
    }

    if (node.height == 0) {
      callback.processProxy(node.proxy);
      return;
    }

    queryNodeBox(node.children[0], aabb, callback);
    queryNodeBox(node.children[1], aabb, callback);
  }

  @Override
  public void queryAabb(Vec3 lower, Vec3 upper, ProxyCallback callback) {
    // The recursive helpers read node fields without a null check, so an empty tree must return
    // here; the same holds for the other two queries.
    if (tree.root == null) {
      return;
    }

    queryNodeAabb(tree.root, lower, upper, callback);
  }

  @Override
  public void queryShape(ConvexShape shape, Transform2 transform, Vec3 displacement, ProxyCallback callback) {
    if (tree.root == null) {
      return;
    }

    queryNodeShape(tree.root, shape, transform, displacement, callback);
  }

  @Override
  public void queryBox(AABB2 aabb, ProxyCallback callback) {
    if (tree.root == null) {
      return;
    }

    queryNodeBox(tree.root, aabb, callback);
  }

  public int getHeight() {
    return tree.getHeight();
  }
}
