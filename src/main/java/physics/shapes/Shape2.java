/*
 * Base for collision shapes. Each subclass passes a type code and supplies mass properties, a
 * world bounding box and a local-space raycast. raycastWorld wraps the local raycast in the body
 * transform.
 */
package physics.shapes;

import physics.math.Capsule2;
import physics.math.Matrix3;
import physics.math.Transform2;
import physics.math.Vec3;

public abstract class Shape2 {

    public int shapeType;
    public double volume;
    public Matrix3 inertia = new Matrix3();

    public Shape2(int shapeType) {
        this.shapeType = shapeType;
        volume = 0;
    }

    public abstract void computeMassProperties();

    public abstract void computeAabb(AABB2 aabb, Transform2 transform);

    public abstract boolean raycastLocal(Vec3 from, Vec3 to, RaycastResult2 result);

    public int getType() {
        return shapeType;
    }

    public double getVolume() {
        return volume;
    }

    public boolean raycastWorld(Vec3 from, Vec3 to, Transform2 transform, RaycastResult2 result) {
        Vec3 localFrom = from.copy();
        Vec3 localTo = to.copy();

        // Bring the ray into the shape's local space.
        Capsule2.sub(localFrom, localFrom, transform.position);
        Capsule2.sub(localTo, localTo, transform.position);

        // The rotation is undone with its transpose after the translation is removed, the reverse
        // of the local-to-world order.
        Capsule2.rotateTransposed(localFrom, localFrom, transform.rotation);
        Capsule2.rotateTransposed(localTo, localTo, transform.rotation);

        boolean hit = raycastLocal(localFrom, localTo, result);
        if (hit) {
            // Bring the hit point and normal back into world space.
            Vec3 worldPoint = result.point.copy();
            Vec3 worldNormal = result.normal.copy();
            // The normal is only rotated, because a direction takes no translation. The fraction
            // needs no change, since a rigid transform keeps the segment parameter.
            Capsule2.rotate(worldPoint, worldPoint, transform.rotation);
            Capsule2.rotate(worldNormal, worldNormal, transform.rotation);
            Capsule2.add(worldPoint, worldPoint, transform.position);
            result.point.set(worldPoint);
            result.normal.set(worldNormal);
            return true;
        }
        return false;
    }
}
