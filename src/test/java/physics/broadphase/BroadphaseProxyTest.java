/*
 * Checks a BroadphaseProxy that binds two sphere bodies to a collider, then updates its touching
 * state, contact cache, phase and listener events as one body is moved. It also checks a
 * ContactReducer that merges contact buffers into a persistent manifold. The Body2 transform is
 * the AxisList's own transform, so moving a.transform moves the body the proxy sees. ContactBuffer
 * entries are written by hand, with the A and B points depth apart along y.
 */
package physics.broadphase;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import app.physics.solver.contact.ContactManifold;
import app.physics.solver.contact.ContactPoint2;
import app.physics.solver.contact.ContactReducer;
import engine.physics.collision.ContactBuffer;
import engine.physics.collision.narrowphase.SphereSphereCollider;
import physics.broadphase.bodies.AxisList;
import physics.broadphase.bodies.Body2;
import physics.broadphase.callbacks.Body2Listener;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.Sphere;

class BroadphaseProxyTest {

    /**
     * Unit-radius sphere on the x axis, whose transform field refers to the same object as the
     * AxisList's transform.
     */
    static Body2 sphere(double x, Body2Listener listener) {
        Body2 b = new Body2();
        b.body = new AxisList();
        b.transform = b.body.transform;
        b.transform.position.set(x, 0, 0);
        b.shape = new Sphere(1);
        b.listener = listener;
        return b;
    }

    /**
     * Records event names in the order the proxy fires them.
     */
    static class Events implements Body2Listener {
        List<String> log = new ArrayList<>();
        public void beginContact(BroadphaseProxy p) { log.add("begin"); }
        public void endContact(BroadphaseProxy p) { log.add("end"); }
        public void persistContact(BroadphaseProxy p) { log.add("persist"); }
        public void refreshContact(BroadphaseProxy p) { log.add("refresh"); }
    }

    @Test
    void proxyTracksTouchingManifoldPhaseAndEvents() {
        Events shared = new Events();
        Body2 a = sphere(1.5, shared);
        Body2 b = sphere(0, shared);
        BroadphaseProxy proxy = new BroadphaseProxy();
        // Binding links the proxy's minimum endpoint in as a's first entry, ties it to b's axis
        // list, and gives b a count of 1.
        proxy.bind(a, b, new SphereSphereCollider());
        assertSame(proxy.minEndpoint, a.body.first);
        assertSame(b.body, proxy.minEndpoint.axisList);
        assertEquals(1, b.body.count);

        // A listener both bodies share hears each event once; persist follows begin.
        proxy.update();
        assertTrue(proxy.isTouching());
        assertEquals(List.of("begin", "persist"), shared.log);
        assertEquals(1, proxy.getContactCache().pointCount);
        assertEquals(0.5, proxy.getContactCache().points[0].separation, 1e-12);
        assertEquals(1, proxy.getContactEvents().phase);

        // Still overlapping by 0.1, so the contact persists and the phase changes from 1 to 0.
        a.transform.position.set(1.9, 0, 0);
        proxy.update();
        assertEquals(0, proxy.getContactEvents().phase);

        // Centres 3 apart leave a gap of 1, so the contact ends and the cache empties.
        a.transform.position.set(3, 0, 0);
        proxy.update();
        assertFalse(proxy.isTouching());
        assertEquals(List.of("begin", "persist", "persist", "end"), shared.log);
        assertEquals(0, proxy.getContactCache().pointCount);

        // unbind clears the links bind made and the proxy's reference to body A.
        proxy.unbind();
        assertNull(a.body.first);
        assertEquals(0, a.body.count);
        assertNull(proxy.getBodyA());
    }

    /**
     * Appends one contact at index count and returns the same buffer, so calls can be nested.
     */
    static ContactBuffer contact(ContactBuffer buffer, double x, double z, double depth, int id) {
        buffer.contacts[buffer.count].pointOnA.set(x, -depth / 2, z);
        buffer.contacts[buffer.count].pointOnB.set(x, depth / 2, z);
        buffer.contacts[buffer.count].depth = depth;
        buffer.contacts[buffer.count].featureId = id;
        buffer.count++;
        return buffer;
    }

    /**
     * Looks for a point whose projected A position matches (x, z) to 1e-9.
     */
    static boolean holds(ContactManifold manifold, double x, double z) {
        for (int i = 0; i < manifold.pointCount; i++) {
            ContactPoint2 p = manifold.points[i];
            if (Math.abs(p.projectedA.x - x) < 1e-9 && Math.abs(p.projectedA.z - z) < 1e-9) {
                return true;
            }
        }
        return false;
    }

    // One contact per call: new points are added up to four, then the deepest point stays and the
    // replacement that keeps the largest area wins; a near point is refreshed, and points that
    // drift apart are dropped.
    @Test
    void reducerKeepsFourPointsRefreshesAndDropsStaleOnes() {
        ContactManifold manifold = new ContactManifold();
        // The basis comes from a +y normal, the axis along which each contact's A and B points
        // differ.
        manifold.buildBasis(new Vec3(0, 1, 0));
        ContactReducer reducer = new ContactReducer(manifold);
        Transform2 ta = new Transform2();
        Transform2 tb = new Transform2();
        // Each row is x, z and depth. The second row is the deepest at 0.4, and the last is an
        // interior point.
        double[][] corners = {{-1, -1, 0.1}, {1, -1, 0.4}, {1, 1, 0.2}, {-1, 1, 0.3}, {0.2, 0, 0.05}};
        for (double[] c : corners) {
            reducer.reduceContacts(contact(new ContactBuffer(), c[0], c[1], c[2], 0), ta, tb);
        }
        assertEquals(4, manifold.pointCount);
        assertTrue(holds(manifold, 1, -1));
        assertTrue(holds(manifold, 0.2, 0));

        // A contact 0.005 from (1, -1) refreshes that point in place instead of adding a new one.
        reducer.reduceContacts(contact(new ContactBuffer(), 1.005, -1, 0.45, 0), ta, tb);
        assertEquals(4, manifold.pointCount);
        assertTrue(holds(manifold, 1.005, -1));

        // Body A lifts away by 1: every old point breaks, the new contact stays.
        ta.position.set(0, 1, 0);
        // Lifting A by 1 carries the old points' A positions away from their B positions, so each
        // of them breaks.
        reducer.reduceContacts(contact(new ContactBuffer(), 0, 0, 0.1, 0), ta, tb);
        assertEquals(1, manifold.pointCount);
    }

    @Test
    void loadBatchWarmStartsPointsByFeatureId() {
        ContactManifold manifold = new ContactManifold();
        ContactReducer reducer = new ContactReducer(manifold);
        Transform2 t = new Transform2();
        // Feature id 7 is given a stored normal impulse of 3 after the first batch.
        reducer.loadBatch(contact(new ContactBuffer(), 0, 0, 0.1, 7), t, t);
        manifold.points[0].impulse.normal = 3;

        // The inner call adds feature 8 first, so index 0 holds the new feature and index 1 holds
        // feature 7.
        reducer.loadBatch(contact(contact(new ContactBuffer(), 1, 0, 0.1, 8), 0, 1, 0.1, 7), t, t);
        assertEquals(2, manifold.pointCount);
        // Only the point whose feature id matched the previous batch inherits the impulse and is
        // marked warm started.
        assertEquals(0, manifold.points[0].impulse.normal);
        assertFalse(manifold.points[0].warmStarted);
        assertEquals(3, manifold.points[1].impulse.normal);
        assertTrue(manifold.points[1].warmStarted);
    }
}
