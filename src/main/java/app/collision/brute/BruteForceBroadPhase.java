/*
 * Broad phase that keeps proxies only in the base list and tests them exhaustively. updatePairs
 * compares each proxy with every proxy after it, so n proxies cost n(n-1)/2 box tests; four
 * proxies, for example, cost six. Every query walks the whole list and calls the callback for each
 * proxy that passes its test.
 */
package app.collision.brute;

import physics.math.Capsule2;
import physics.math.Transform2;
import physics.math.Vec3;
import app.collision.BroadPhase;
import app.collision.Proxy;
import app.collision.ProxyCallback;
import app.collision.ProxyKind;
import physics.shapes.AABB2;
import physics.shapes.ConvexShape;

public class BruteForceBroadPhase extends BroadPhase {
  public BruteForceBroadPhase() {
    super(ProxyKind.bruteForce);
    // Marked not dynamic; unlike the tree broad phase, it keeps boxes exactly as given, with no
    // margin.
    this.dynamic = false;
  }

  @Override
  public Proxy createProxy(Object data, AABB2 aabb) {
    // The id is taken before addProxy so it is set by the time the proxy joins the list.
    Proxy proxy = new Proxy(data, nextProxyId++);

    addProxy(proxy);
    proxy.setBox(aabb);

    return proxy;
  }

  @Override
  public void destroyProxy(Proxy proxy) {
    removeProxy(proxy);
    proxy.userData = null;
  }

  @Override
  public void updateProxy(Proxy proxy, AABB2 aabb, Vec3 displacement) {
    proxy.setBox(aabb);
  }

  @Override
  public void updatePairs() {
    clearPairs();
    // testCount is reset here so that it counts only this call's tests.
    testCount = 0;

    Proxy proxyA = head;

    while (proxyA != null) {
      // Starting at proxyA.next tests each unordered pair once and never a proxy against itself.
      Proxy proxyB = proxyA.next;

      while (proxyB != null) {
        ++testCount;

        boolean lappingBoxes = testOverlap(proxyA, proxyB);
        if (lappingBoxes) {
          addPair(proxyA, proxyB);
        }

        proxyB = proxyB.next;
      }

      proxyA = proxyA.next;
    }
  }

  @Override
  public void queryAabb(Vec3 lower, Vec3 upper, ProxyCallback callback) {
    Vec3 lower2 = new Vec3();
    Vec3 upper2 = new Vec3();

    Capsule2.min(lower2, lower, upper);
    Capsule2.max(upper2, lower, upper);

    Proxy proxy = head;

    while (proxy != null) {
      // The query's lower and upper are passed as the endpoints of the segment tested against each
      // proxy box.
      if (sweptBoxOverlap(proxy.lower, proxy.upper, lower, upper)) {
        callback.processProxy(proxy);
      }

      proxy = proxy.next;
    }
  }

  @Override
  public void queryShape(ConvexShape shape, Transform2 transform, Vec3 displacement, ProxyCallback callback) {
    Proxy proxy = head;

    while (proxy != null) {
      // Runs one GJK solve per proxy.
      if (sweepOverlap(proxy.lower, proxy.upper, shape, transform, displacement)) {
        callback.processProxy(proxy);
      }

      proxy = proxy.next;
    }
  }

  @Override
  public void queryBox(AABB2 aabb, ProxyCallback callback) {
    Proxy proxy = head;

    while (proxy != null) {
      // Plain box overlap of the query box with each stored box.
      if (Capsule2.overlaps(aabb.min, aabb.max, proxy.lower, proxy.upper)) {
        callback.processProxy(proxy);
      }

      proxy = proxy.next;
    }
  }
}
