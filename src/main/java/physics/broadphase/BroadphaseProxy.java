/*
 * Links two bodies for collision tracking. bind stores the bodies and the collider, and appends
 * one endpoint to each body's axis list. update runs the collider each step and feeds the shared
 * contact cache and the reducer. unbind undoes all of it. Listeners on the two bodies get begin,
 * end and persist events as the touching state changes between updates, plus refresh on request.
 * update returns early while no collider is set, and refresh reads the bound bodies directly, so a
 * proxy must be bound before either does work.
 */
package physics.broadphase;

import physics.broadphase.bodies.AxisList;
import physics.broadphase.bodies.Body2;
import physics.broadphase.callbacks.Body2Listener;
import app.physics.solver.contact.ContactManifold;
import app.physics.solver.contact.ContactPair;
import app.physics.solver.contact.ContactReducer;
import engine.physics.collision.ContactBuffer;
import engine.physics.collision.narrowphase.Collider;
import engine.physics.collision.narrowphase.ShapeHolder;
import physics.math.ContactTuning;

public class BroadphaseProxy {
    /**
     * Neighbour links to other proxies; nothing in this class assigns them.
     */
    public BroadphaseProxy prev;
    public BroadphaseProxy next;
    public Endpoint minEndpoint;
    public Endpoint maxEndpoint;
    public Body2 bodyA;
    public Body2 bodyB;
    public AxisList axisListA;
    public AxisList axisListB;
    public Collider narrowPhase;
    public ShapeHolder manifold;
    public ContactBuffer collisionResult;
    public boolean enabled;
    public boolean dirty;
    /**
     * Passed to both contactSolver and contactEvents in the constructor, so all three refer to the
     * same instance.
     */
    public ContactManifold contactCache;
    public ContactReducer contactSolver;
    public ContactPair contactEvents;
    /**
     * Result of the latest update; the next update compares against it to choose begin or end
     * events.
     */
    public boolean touching;

    public BroadphaseProxy() {
        prev = null;
        next = null;
        minEndpoint = new Endpoint();
        maxEndpoint = new Endpoint();
        bodyA = null;
        bodyB = null;
        axisListA = null;
        axisListB = null;
        narrowPhase = null;
        manifold = new ShapeHolder();
        collisionResult = new ContactBuffer();
        enabled = false;
        dirty = false;
        contactCache = new ContactManifold();
        contactSolver = new ContactReducer(contactCache);
        contactEvents = new ContactPair(contactCache);
        touching = false;
    }

    // Appends each endpoint to the tail of its list; each endpoint refers to the other side's list.
    public void addToAxes() {
        // Needs axisListA and axisListB already set, as bind does first, and endpoints whose prev
        // and next are null, because only the tail side of each link is written here.
        if (axisListA.first == null) {
            axisListA.first = minEndpoint;
            axisListA.last = minEndpoint;
        } else {
            axisListA.last.next = minEndpoint;
            minEndpoint.prev = axisListA.last;
            axisListA.last = minEndpoint;
        }

        if (axisListB.first == null) {
            axisListB.first = maxEndpoint;
            axisListB.last = maxEndpoint;
        } else {
            axisListB.last.next = maxEndpoint;
            maxEndpoint.prev = axisListB.last;
            axisListB.last = maxEndpoint;
        }

        axisListA.count++;
        axisListB.count++;

        minEndpoint.axisList = axisListB;
        maxEndpoint.axisList = axisListA;

        minEndpoint.proxy = this;
        maxEndpoint.proxy = this;
    }

    public void removeFromAxes() {
        // Unlinks each endpoint from its own list. The first and last updates read the endpoint's
        // links, so they must run before those links are nulled. A lone endpoint leaves its list
        // with first and last both null.
        Endpoint prevMin = minEndpoint.prev;
        Endpoint nextMin = minEndpoint.next;
        if (prevMin != null) prevMin.next = nextMin;
        if (nextMin != null) nextMin.prev = prevMin;
        if (minEndpoint == axisListA.first) axisListA.first = axisListA.first.next;
        if (minEndpoint == axisListA.last) axisListA.last = axisListA.last.prev;
        minEndpoint.next = null;
        minEndpoint.prev = null;

        Endpoint prevMax = maxEndpoint.prev;
        Endpoint nextMax = maxEndpoint.next;
        if (prevMax != null) prevMax.next = nextMax;
        if (nextMax != null) nextMax.prev = prevMax;
        if (maxEndpoint == axisListB.first) axisListB.first = axisListB.first.next;
        if (maxEndpoint == axisListB.last) axisListB.last = axisListB.last.prev;
        maxEndpoint.next = null;
        maxEndpoint.prev = null;

        axisListA.count--;
        axisListB.count--;

        minEndpoint.axisList = null;
        maxEndpoint.axisList = null;
        minEndpoint.proxy = null;
        maxEndpoint.proxy = null;
    }

    private void notifyContactBegin() {
        Body2Listener listenerA = bodyA.listener;
        Body2Listener listenerB = bodyB.listener;
        // When both bodies share one listener it is called once rather than twice; a null listener
        // is skipped, and the other notify methods follow the same rule.
        if (listenerA == listenerB) listenerB = null;
        if (listenerA != null) {
            listenerA.beginContact(this);
        }
        if (listenerB != null) {
            listenerB.beginContact(this);
        }
    }

    private void notifyContactEnd() {
        Body2Listener listenerA = bodyA.listener;
        Body2Listener listenerB = bodyB.listener;
        if (listenerA == listenerB) listenerB = null;
        if (listenerA != null) {
            listenerA.endContact(this);
        }
        if (listenerB != null) {
            listenerB.endContact(this);
        }
    }

    private void notifyContactPersist() {
        Body2Listener listenerA = bodyA.listener;
        Body2Listener listenerB = bodyB.listener;
        if (listenerA == listenerB) listenerB = null;
        if (listenerA != null) {
            listenerA.persistContact(this);
        }
        if (listenerB != null) {
            listenerB.persistContact(this);
        }
    }

    private void notifyContactRefresh() {
        Body2Listener listenerA = bodyA.listener;
        Body2Listener listenerB = bodyB.listener;
        if (listenerA == listenerB) listenerB = null;
        if (listenerA != null) {
            listenerA.refreshContact(this);
        }
        if (listenerB != null) {
            listenerB.refreshContact(this);
        }
    }

    /**
     * Expects an unbound proxy, because addToAxes appends without checking whether the endpoints
     * are already linked. Resetting touching makes the first touching update report a begin.
     */
    void bind(Body2 stateA, Body2 stateB, Collider collider) {
        bodyA = stateA;
        bodyB = stateB;
        axisListA = stateA.body;
        axisListB = stateB.body;
        touching = false;
        addToAxes();
        narrowPhase = collider;
        contactEvents.setBodies(stateA, stateB);
    }

    void unbind() {
        // Ends an active contact while the bodies are still set, since the notify methods read the
        // listeners through bodyA and bodyB; the bodies are nulled only afterwards.
        if (touching) {
            notifyContactEnd();
        }
        removeFromAxes();
        bodyA = null;
        bodyB = null;
        axisListA = null;
        axisListB = null;
        touching = false;
        manifold.update();
        contactCache.clearPoints();
        // With the collider gone, later update calls return at once until bind runs again.
        narrowPhase = null;
        contactEvents.clearBodies();
    }

    public void update() {
        if (narrowPhase == null) return;

        boolean wasTouching = touching;

        ContactBuffer result = collisionResult;
        narrowPhase.collideOriented(result, bodyA.shape, bodyB.shape, bodyA.transform, bodyB.transform, manifold);
        // Any contact in the buffer counts as touching; the same buffer object is reused on every
        // update.
        touching = result.count > 0;

        if (touching) {
            contactCache.buildBasis(result.workspace);
            // Deep penetrations switch the pair to a different phase.
            if (result.maxDepth() > ContactTuning.deepContactDepth) {
                contactEvents.phase = ContactTuning.deepContactPhase;
            } else {
                contactEvents.phase = ContactTuning.defaultContactPhase;
            }

            // Converged results go through reduceContacts and all others through loadBatch; both
            // read the transforms of the two axis lists.
            if (result.converged) {
                contactSolver.reduceContacts(result, axisListA.transform, axisListB.transform);
            } else {
                contactSolver.loadBatch(result, axisListA.transform, axisListB.transform);
            }
        } else {
            // A step without contact leaves no old points in the shared cache.
            contactCache.clearPoints();
        }

        // A step that starts touching fires begin and then persist, so persist fires on every
        // touching step including the first. For example, states true, true, false after a
        // non-touching step give begin plus persist, then persist, then end.
        if (touching && !wasTouching) {
            notifyContactBegin();
        }
        if (!touching && wasTouching) {
            notifyContactEnd();
        }
        if (touching) {
            notifyContactPersist();
        }
    }

    /**
     * Fires refreshContact whether or not the pair is touching; it needs bound bodies because it
     * reads their listeners.
     */
    public void refresh() {
        notifyContactRefresh();
    }

    public Body2 getBodyA() {
        return bodyA;
    }

    public Body2 getBodyB() {
        return bodyB;
    }

    public boolean isTouching() {
        return touching;
    }

    public ContactManifold getContactCache() {
        return contactCache;
    }

    public ContactPair getContactEvents() {
        return contactEvents;
    }

    public BroadphaseProxy getNext() {
        return next;
    }

    public BroadphaseProxy getPrev() {
        return prev;
    }
}
