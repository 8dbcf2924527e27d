/*
 * Checks the brute-force and tree broad phases through their shared BroadPhase type. It covers the
 * pairs reported after creating, moving and destroying proxies, agreement between the two phases
 * over random moves, the tree's fattened boxes, and segment, box and swept-shape queries. The
 * helpers turn pair lists and query results into sorted sets of the integer ids passed to
 * createProxy, so results can be compared regardless of order.
 */
package app.collision;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import app.collision.brute.BruteForceBroadPhase;
import app.collision.tree.TreeBroadPhase;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.AABB2;
import physics.shapes.Sphere;

class BroadPhaseTest {

  /**
   * Builds a cube of half-width half around the given centre. For example, box(1.5, 0, 0, 1) spans
   * x from 0.5 to 2.5.
   */
  static AABB2 box(double x, double y, double z, double half) {
    return new AABB2().set(new Vec3(x - half, y - half, z - half), new Vec3(x + half, y + half, z + half));
  }

  static Set<String> pairs(BroadPhase bp) {
    Set<String> set = new TreeSet<>();
    for (PairNode p = bp.getPairs(); p != null; p = p.next) {
      int a = (Integer) p.proxyA.userData;
      int b = (Integer) p.proxyB.userData;
      // Writing the smaller id first makes 1-0 and 0-1 the same string, and the TreeSet sorts the
      // pairs and drops duplicates.
      set.add(Math.min(a, b) + "-" + Math.max(a, b));
    }
    return set;
  }

  static Set<Integer> hits(java.util.function.Consumer<ProxyCallback> query) {
    Set<Integer> set = new TreeSet<>();
    query.accept(new ProxyCallback() {
      @Override
      public void processProxy(Proxy proxy) {
        set.add((Integer) proxy.userData);
      }
    });
    return set;
  }

  @Test
  void bruteForceFindsOverlappingPairsAfterUpdateAndDestroy() {
    BruteForceBroadPhase bp = new BruteForceBroadPhase();
    // Box 0 (x from -1 to 1) overlaps box 1 (x from 0.5 to 2.5), while box 2 at x = 10 overlaps
    // nothing. Three proxies give the three pair tests counted below.
    Proxy a = bp.createProxy(0, box(0, 0, 0, 1));
    bp.createProxy(1, box(1.5, 0, 0, 1));
    Proxy c = bp.createProxy(2, box(10, 0, 0, 1));
    bp.updatePairs();
    assertEquals(Set.of("0-1"), pairs(bp));
    assertEquals(3, bp.getTestCount());

    // Box 2 moves to span x from -1 to 1 and y from 0.5 to 2.5, which overlaps box 1 in the square
    // from 0.5 to 1. With box 0 destroyed, two proxies remain, giving one test.
    bp.updateProxy(c, box(0, 1.5, 0, 1), new Vec3());
    bp.destroyProxy(a);
    bp.updatePairs();
    assertEquals(Set.of("1-2"), pairs(bp));
    assertEquals(1, bp.getTestCount());
  }

  // The tree reports the overlaps of every proxy that was created or left its fattened box since
  // the last update: all pairs when most moved, else the pairs that touch a moved proxy.
  @Test
  void treeFindsTheSamePairsAsBruteForce() {
    // The fixed seed makes the random boxes and moves the same on every run.
    Random random = new Random(7);
    BruteForceBroadPhase brute = new BruteForceBroadPhase();
    TreeBroadPhase tree = new TreeBroadPhase();
    Proxy[] bruteProxies = new Proxy[40];
    Proxy[] treeProxies = new Proxy[40];
    for (int i = 0; i < 40; i++) {
      // Brute force gets the fattened box the tree keeps, so both see the same boxes.
      treeProxies[i] = tree.createProxy(i, box(random.nextDouble() * 10, random.nextDouble() * 10, random.nextDouble() * 10, 0.8));
      bruteProxies[i] = brute.createProxy(i, treeProxies[i].getBox());
    }
    for (int round = 0; round < 3; round++) {
      Set<Integer> moved = new TreeSet<>();
      for (int i = 0; i < 40; i++) {
        // Round 0 moves nothing, so every proxy counts only as newly created. Round 1 moves every
        // fourth proxy, 10 of 40, a share below movedRatioThreshold of 0.5. Round 2 moves every
        // proxy still in the tree.
        if (round == 0 || treeProxies[i].userData == null || (round == 1 && i % 4 != 0)) {
          continue;
        }
        // A shift of 1 along x carries the box past its 0.1 fattening margin, so every moved proxy
        // leaves its fattened box.
        Vec3 move = new Vec3(random.nextBoolean() ? 1 : -1, random.nextDouble() - 0.5, 0);
        AABB2 aabb = treeProxies[i].getBox();
        aabb.min.add(move);
        aabb.max.add(move);
        tree.updateProxy(treeProxies[i], aabb, move);
        brute.updateProxy(bruteProxies[i], treeProxies[i].getBox(), move);
        moved.add(i);
      }
      brute.updatePairs();
      tree.updatePairs();

      Set<String> expected = new TreeSet<>();
      for (String pair : pairs(brute)) {
        String[] ids = pair.split("-");
        // Only round 1 narrows the expected set, to pairs with at least one moved member.
        if (round != 1 || moved.contains(Integer.valueOf(ids[0])) || moved.contains(Integer.valueOf(ids[1]))) {
          expected.add(pair);
        }
      }
      assertTrue(expected.size() > 3);
      assertEquals(expected, pairs(tree));
      // A binary tree with more than 32 leaves needs at least 6 levels, since 2^5 = 32. Staying
      // under 40 shows the tree did not become a chain.
      assertTrue(tree.getHeight() >= 6 && tree.getHeight() < 40, "height " + tree.getHeight());

      // The proxy at index round is removed from both phases, so later rounds run with 39 and then
      // 38 proxies.
      tree.destroyProxy(treeProxies[round]);
      brute.destroyProxy(bruteProxies[round]);
    }
  }

  @Test
  void treeProxyStaysWhileInsideItsFattenedBox() {
    TreeBroadPhase tree = new TreeBroadPhase();
    Proxy p = tree.createProxy(0, box(0, 0, 0, 1));
    tree.updatePairs();
    tree.updateProxy(p, box(0.05, 0, 0, 1), new Vec3(0.05, 0, 0));
    // The box spans -1 to 1 and is fattened by 0.1, giving a lower x of -1.1. A move of 0.05 stays
    // inside that, so the box is unchanged.
    assertEquals(-1.1, p.lower.x, 1e-12);

    // Leaving it refattens the box and stretches it along the displacement only.
    tree.updateProxy(p, box(0.5, 0, 0, 1), new Vec3(0.5, 0, 0));
    // The new tight box spans -0.5 to 1.5. Fattening gives -0.6 to 1.6, and the +0.5 x
    // displacement raises upper x to 2.1. y is not displaced, so it stays at -1.1.
    assertEquals(-0.6, p.lower.x, 1e-12);
    assertEquals(2.1, p.upper.x, 1e-12);
    assertEquals(-1.1, p.lower.y, 1e-12);
  }

  @Test
  void segmentBoxAndSweepQueriesOnBothBroadPhases() {
    // The same scenario runs on each implementation, with fresh proxies for each.
    for (BroadPhase bp : new BroadPhase[] {new BruteForceBroadPhase(), new TreeBroadPhase()}) {
      bp.createProxy(0, box(0, 0, 0, 1));
      bp.createProxy(1, box(5, 0, 0, 1));
      bp.createProxy(2, box(5, 5, 0, 1));
      bp.createProxy(3, box(-5, 0, 0, 1));

      // The segment at y = 0.5 runs from x -2 to 7. It crosses box 0 (x from -1 to 1) and box 1 (x
      // from 4 to 6), but misses box 3 at x -6 to -4 and box 2 at y 4 to 6.
      assertEquals(Set.of(0, 1), hits(cb -> bp.queryAabb(new Vec3(-2, 0.5, 0), new Vec3(7, 0.5, 0), cb)));
      // The segment passes the corner of box 0 without touching it.
      assertEquals(Set.of(), hits(cb -> bp.queryAabb(new Vec3(3, 0, 0), new Vec3(0, 3, 0), cb)));
      // The query box spans x from 3.4 to 6.6 and y from 0.9 to 4.1. It just reaches box 1's top
      // at y 1 and box 2's bottom at y 4.
      assertEquals(Set.of(1, 2), hits(cb -> bp.queryBox(box(5, 2.5, 0, 1.6), cb)));

      // A sphere at (2.5, 0, 0) turned a quarter turn about z, swept 3 along world +x.
      Transform2 transform = new Transform2();
      transform.position.set(2.5, 0, 0);
      transform.rotation.m00 = 0;
      transform.rotation.m01 = -1;
      transform.rotation.m10 = 1;
      transform.rotation.m11 = 0;
      // The rotation leaves a sphere unchanged. Its swept extent along x is 2 to 6, which meets
      // box 1 at 4 to 6 but stays clear of box 0, whose fattened edge is at 1.1.
      assertEquals(Set.of(1), hits(cb -> bp.queryShape(new Sphere(0.5), transform, new Vec3(3, 0, 0), cb)));
    }
  }
}
