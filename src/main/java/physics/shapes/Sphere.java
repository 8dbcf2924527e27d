/*
 * Solid sphere at the local origin with unit-mass inertia of 0.4r², a bounding box that ignores
 * rotation, and an analytic segment raycast.
 */
package physics.shapes;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;

public class Sphere extends ConvexShape {

    public double radius;

    public Sphere(double r) {
        super(0);
        this.radius = r;
        // Margin equals the radius, which matches supportPoint returning the centre: the core left
        // after removing the margin is a single point.
        this.margin = r;
        computeMassProperties();
    }

    public double getRadius() {
        return radius;
    }

    @Override
    public void computeMassProperties() {
        volume = 1.3333333333333333 * MathUtil.PI * radius * radius * radius;
        Capsule2.setDiagonal(inertia,
                0.4 * radius * radius,
                0.4 * radius * radius,
                0.4 * radius * radius);
    }

    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {
        Vec3 r = new Vec3(radius, radius, radius);
        Capsule2.sub(aabb.min, transform.position, r);
        Capsule2.add(aabb.max, transform.position, r);
    }

    @Override
    public void supportPoint(Vec3 direction, Vec3 result) {
        result.zero();
    }

    @Override
    public boolean raycastLocal(Vec3 start, Vec3 end, RaycastResult2 result) {
        Vec3 dir = new Vec3();
        Capsule2.sub(dir, end, start);

        double A = Capsule2.dot(dir, dir);
        double B = Capsule2.dot(start, dir);
        double C = Capsule2.dot(start, start) - radius * radius;

        double determinant = B * B - A * C;
        if (determinant < 0) return false;

        // Takes the smaller root, the entry point, so a start inside the sphere gives a negative t
        // and no hit. Example: radius 1, segment (−2,0,0) to (2,0,0) gives A 16, B −8, C 3,
        // determinant 16, t 0.25 and point (−1,0,0).
        double t = (-B - MathUtil.sqrt(determinant)) / A;

        if (t < 0 || t > 1) return false;

        Vec3 point = new Vec3();
        Vec3 normal = new Vec3();

        Capsule2.addScaled(point, start, dir, t);
        // Dividing the surface point by the radius gives a unit outward normal.
        Capsule2.scale(normal, point, 1 / radius);

        Capsule2.copy(result.point, point);
        Capsule2.copy(result.normal, normal);

        result.fraction = t;
        return true;
    }
}
