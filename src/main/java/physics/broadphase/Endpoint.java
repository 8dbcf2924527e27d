/*
 * A node in an axis list's doubly linked chain. proxy names the owning BroadphaseProxy, and
 * axisList points to the opposite body's list, as set by addToAxes.
 */
package physics.broadphase;

import physics.broadphase.bodies.AxisList;

public class Endpoint {
    public Endpoint prev;
    public Endpoint next;
    public BroadphaseProxy proxy;
    public AxisList axisList;

    public Endpoint() {
        prev = null;
        next = null;
        proxy = null;
        axisList = null;
    }

    public BroadphaseProxy getProxy() {
        return proxy;
    }

    public AxisList getAxisList() {
        return axisList;
    }

    public Endpoint getPrev() {
        return prev;
    }

    public Endpoint getNext() {
        return next;
    }
}
