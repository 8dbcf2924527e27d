package engine.physics.collision.narrowphase;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import engine.physics.collision.ContactBuffer;
import physics.shapes.Shape2;
import physics.shapes.Sphere;

/**
 * Contact point generator for two spheres. Adds at most one contact.
 */
public class SphereSphereCollider extends Collider {

    public SphereSphereCollider() {
        super(false);
    }

    @Override
    protected void collide(ContactBuffer contacts,
            Shape2 shape1, Shape2 shape2,
            Transform2 transform1, Transform2 transform2, ShapeHolder holder) {
        Sphere sphere1 = (Sphere) shape1;
        Sphere sphere2 = (Sphere) shape2;

        contacts.converged = false;

        Vec3 d = new Vec3();
        Capsule2.sub(d, transform1.position, transform2.position);
        double dSquared = Capsule2.dot(d, d);
        double totalRadius = sphere1.radius + sphere2.radius;

        // Exactly touching spheres produce no contact, as in the other analytic colliders.
        if (dSquared >= totalRadius * totalRadius) {
            return;
        }

        double distance = MathUtil.sqrt(dSquared);

        // The normal points from sphere 2 toward sphere 1; concentric spheres use +X.
        Vec3 normal = new Vec3();
        if (distance > 0) {
            Capsule2.scale(normal, d, 1 / distance);
        } else {
            Capsule2.set(normal, 1, 0, 0);
        }
        setNormal(contacts, normal);

        Vec3 pointOnA = new Vec3();
        Vec3 pointOnB = new Vec3();
        Capsule2.addScaled(pointOnA, transform1.position, normal, -sphere1.radius);
        Capsule2.addScaled(pointOnB, transform2.position, normal, sphere2.radius);
        addContact(contacts, pointOnA, pointOnB, totalRadius - distance, 0);
    }

}
