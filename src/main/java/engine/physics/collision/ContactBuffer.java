/*
 * A reusable store for the contacts and the single normal produced by one collider call.
 */
package engine.physics.collision;

import physics.math.ContactTuning;
import physics.math.Vec3;

/**
 * 用于保存碰撞数据的数据结构，用于求解器.
 */
public class ContactBuffer {
    public int count = 0;
    public Contact[] contacts;

    /**
     * Holds the contact normal written by setNormalComponents, negated when the collider is
     * flipped.
     */
    public Vec3 workspace = new Vec3();

    /**
     * Set by the GJK/EPA collider and cleared by the analytic colliders.
     */
    public boolean converged;

    public ContactBuffer() {
        // Every slot is created here. Colliders fill contacts[count++], and clear resets the slots
        // in place.
        contacts = new Contact[ContactTuning.maxContacts];
        converged = false;
        for (int i = 0; i < ContactTuning.maxContacts; i++) {
            contacts[i] = new Contact();
        }
    }

    /**
     * Returns 0 when count is 0 or when no depth is positive.
     */
    public double maxDepth() {
        double max = 0;
        for (int i = 0; i < count; i++) {
            if (contacts[i].depth > max) {
                max = contacts[i].depth;
            }
        }
        return max;
    }

    public void clear() {
        count = 0;
        for (Contact c : contacts) {
            c.pointOnA.zero();
            c.pointOnB.zero();
            c.depth = 0;
            c.featureId = 0;
        }
        workspace.zero();
    }

}
