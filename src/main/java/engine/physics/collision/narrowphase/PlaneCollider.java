package engine.physics.collision.narrowphase;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.ContactBuffer;
import engine.physics.shapes.Capsule;
import physics.shapes.Shape2;
import physics.shapes.Sphere;

/**
 * Contact point generator for a sphere (shape 1) and a capsule (shape 2): the sphere centre is
 * tested against the closest point of the capsule's core segment. Adds at most one contact.
 */
public class PlaneCollider extends Collider {

    public PlaneCollider(boolean flip) {
        super(flip);
    }

    @Override
    protected void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        Sphere sphere = (Sphere) shape1;
        Capsule capsule = (Capsule) shape2;

        contacts.converged = false;

        // Column 1 of the capsule rotation is its axis, as in CapsuleCollider.
        Vec3 axis = new Vec3();
        Capsule2.column(axis, transform2.rotation, 1);

        // closest point of the segment to the sphere centre
        Vec3 offset = new Vec3();
        Capsule2.sub(offset, transform1.position, transform2.position);
        double t = MathUtil.clamp(Capsule2.dot(offset, axis), -capsule.halfLength, capsule.halfLength);
        Vec3 closest = new Vec3();
        Capsule2.addScaled(closest, transform2.position, axis, t);

        Vec3 d = new Vec3();
        Capsule2.sub(d, transform1.position, closest);
        double dSquared = Capsule2.dot(d, d);
        double totalRadius = sphere.radius + capsule.radius;

        if (dSquared >= totalRadius * totalRadius) {
            return;
        }

        double distance = MathUtil.sqrt(dSquared);

        // The normal points from the capsule toward the sphere; a centre on the segment uses +X.
        Vec3 normal = new Vec3();
        if (distance > 0) {
            Capsule2.scale(normal, d, 1 / distance);
        } else {
            Capsule2.set(normal, 1, 0, 0);
        }
        setNormal(contacts, normal);

        Vec3 pointOnA = new Vec3();
        Vec3 pointOnB = new Vec3();
        Capsule2.addScaled(pointOnA, transform1.position, normal, -sphere.radius);
        Capsule2.addScaled(pointOnB, closest, normal, capsule.radius);
        addContact(contacts, pointOnA, pointOnB, totalRadius - distance, 0);
    }

}
