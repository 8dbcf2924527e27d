package engine.physics.collision.narrowphase;

import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.Contact;
import engine.physics.collision.ContactBuffer;
import physics.shapes.Shape2;

/**
 * Contract for collision objects.
 */
public abstract class Collider {

    /**
     * Fixed at construction. When true, inputs are swapped on the way in and outputs are swapped
     * back, so callers always see their own shape order.
     */
    boolean flipped;

    /**
     * 创建一个新的碰撞器。
     *
     * @param flipped Whether shape1/shape2 and transform1/transform2 should be
     * flipped in the collide methods (new contact buffers should still be in
     * the same order).
     */
    public Collider(boolean flipped) {
        this.flipped = flipped;
    }

    /**
     * Sets the normal of the workspace contact.
     */
    protected void setNormal(ContactBuffer contacts, Vec3 normal) {
        // The flip handling lives in setNormalComponents, so both entry points behave the same.
        setNormalComponents(contacts, normal.x, normal.y, normal.z);
    }

    /**
     * Sets the normal of the workspace contact.
     */
    protected void setNormalComponents(ContactBuffer contacts,
            double normalX, double normalY, double normalZ) {
        // A flipped collider computes its normal for the swapped pair. Negating it restores the
        // direction for the caller's order.
        contacts.workspace.set(normalX, normalY, normalZ);
        
        if (flipped) {
            contacts.workspace.negate();
        }
    }

    /**
     * Adds a contact to the contacts buffer.
     */
    protected void addContact(ContactBuffer contacts,
            Vec3 pointA, Vec3 pointB, double depth, int featureID) {
        addContactPoints(contacts, pointA.x, pointA.y, pointA.z,
                pointB.x, pointB.y, pointB.z, depth, featureID);
    }

    /**
     * Adds a contact to the contacts buffer. This method takes the next
     * contact in the array.
     */
    protected void addContactPoints(ContactBuffer contacts,
            double p1X, double p1Y, double p1Z,
            double p2X, double p2Y, double p2Z,
            double depth, int featureID) {
        // count is not checked against the array length. More than ContactTuning.maxContacts
        // contacts throws ArrayIndexOutOfBoundsException.
        Contact contact = contacts.contacts[contacts.count++];
        contact.depth = depth;
        contact.featureId = featureID;
        
        // The points are swapped back so that pointOnA always belongs to the caller's shape1.
        if (flipped) {
            contact.pointOnA.set(p2X, p2Y, p2Z);
            contact.pointOnB.set(p1X, p1Y, p1Z);
        } else {
            contact.pointOnA.set(p1X, p1Y, p1Z);
            contact.pointOnB.set(p2X, p2Y, p2Z);
        }
    }

    /**
     * Generate contacts points for the two shapes based on their positions and
     * orientations.
     */
    protected abstract void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder shapeHolder);

    /**
     * Clears the buffer and generates contact points for the two shapes,
     * swapping them first if this collider is flipped.
     */
    public void collideOriented(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder shapeHolder) {
        // Clearing first means every early return in collide leaves count at 0, which signals no
        // contact.
        contacts.clear();
        
        // The swap ensures collide always receives the shape types it casts to.
        if (flipped)
            collide(contacts, shape2, shape1, transform2, transform1, shapeHolder);
        else
            collide(contacts, shape1, shape2, transform1, transform2, shapeHolder);
    }

}
