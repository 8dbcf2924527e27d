/*
 * Solid box shape centred on its origin. computeMassProperties fills the volume and a
 * per-unit-mass inertia diagonal from the half extents, and computeAabb bounds the box under a
 * transform. supportPoint gives corners of the box shrunk by the inherited margin, for GJK and
 * EPA. raycastLocal runs a slab test on a segment given in the box's own frame.
 */
package engine.physics.shapes;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.AABB2;
import physics.shapes.ConvexShape;
import physics.shapes.RaycastResult2;

/**
 * Box centred on the origin, spanning -halfExtents to +halfExtents.
 */
public class Box extends ConvexShape {

    public Vec3 halfExtents;

    public Box(double halfX, double halfY, double halfZ) {
        super(1);
        halfExtents = new Vec3(halfX, halfY, halfZ);
        convex = true;
        computeMassProperties();
    }

    @Override
    public void computeMassProperties() {
        double xx = halfExtents.x * halfExtents.x;
        double yy = halfExtents.y * halfExtents.y;
        double zz = halfExtents.z * halfExtents.z;
        // With full widths 2x, 2y and 2z, (4y² + 4z²)/12 reduces to (y² + z²)/3, and so on for the
        // other axes.
        volume = 8 * halfExtents.x * halfExtents.y * halfExtents.z;
        Capsule2.setDiagonal(inertia,
                (yy + zz) / 3,
                (zz + xx) / 3,
                (xx + yy) / 3);
    }

    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {
        // Each world half-width sums the absolute rotated half extents.
        Vec3 e = halfExtents;
        // Example: a 45° turn about z with unit half extents gives wx = 0.707 + 0.707 + 0 ≈ 1.414,
        // the bound of the rotated square's corner.
        double wx = MathUtil.abs(transform.rotation.m00) * e.x + MathUtil.abs(transform.rotation.m01) * e.y + MathUtil.abs(transform.rotation.m02) * e.z;
        double wy = MathUtil.abs(transform.rotation.m10) * e.x + MathUtil.abs(transform.rotation.m11) * e.y + MathUtil.abs(transform.rotation.m12) * e.z;
        double wz = MathUtil.abs(transform.rotation.m20) * e.x + MathUtil.abs(transform.rotation.m21) * e.y + MathUtil.abs(transform.rotation.m22) * e.z;
        Vec3 w = new Vec3(wx, wy, wz);
        Capsule2.sub(aabb.min, transform.position, w);
        Capsule2.add(aabb.max, transform.position, w);
    }

    /**
     * The corner of the core box (half extents shrunk by margin) on the side of direction.
     */
    @Override
    public void supportPoint(Vec3 direction, Vec3 out) {
        // The core cannot turn inside out: a margin larger than a half extent collapses that axis
        // to 0. A zero direction component picks the negative corner.
        double x = MathUtil.max(halfExtents.x - margin, 0);
        double y = MathUtil.max(halfExtents.y - margin, 0);
        double z = MathUtil.max(halfExtents.z - margin, 0);
        out.set(direction.x > 0 ? x : -x, direction.y > 0 ? y : -y, direction.z > 0 ? z : -z);
    }

    /**
     * Slab test. A start inside or on the box is no hit, as in Cylinder.
     */
    @Override
    public boolean raycastLocal(Vec3 start, Vec3 end, RaycastResult2 result) {
        double[] s = {start.x, start.y, start.z};
        double[] d = {end.x - start.x, end.y - start.y, end.z - start.z};
        double[] h = {halfExtents.x, halfExtents.y, halfExtents.z};
        // The segment runs from t = 0 at start to t = 1 at end. axis records the slab that last
        // raised tIn, and it fixes the hit normal.
        double tIn = 0;
        double tOut = 1;
        int axis = -1;
        for (int i = 0; i < 3; i++) {
            // A segment parallel to a slab either lies inside it everywhere or misses the box.
            if (MathUtil.abs(d[i]) < 1e-12) {
                if (s[i] < -h[i] || s[i] > h[i]) {
                    return false;
                }
                continue;
            }
            double t0 = (-h[i] - s[i]) / d[i];
            double t1 = (h[i] - s[i]) / d[i];
            if (t0 > t1) {
                double temp = t0;
                t0 = t1;
                t1 = temp;
            }
            if (t0 > tIn) {
                tIn = t0;
                axis = i;
            }
            if (t1 < tOut) {
                tOut = t1;
            }
            if (tIn > tOut) {
                return false;
            }
        }
        // axis stays -1 only if tIn never rose above 0, which means start is already inside or on
        // the box.
        if (axis < 0) {
            return false;
        }
        double[] n = new double[3];
        // Example: start (-3,0,0), end (3,0,0) with unit extents gives d = 6, t0 = 1/3 and t1 =
        // 2/3. The hit is at fraction 1/3, point (-1,0,0), normal (-1,0,0), facing against the
        // ray.
        n[axis] = d[axis] > 0 ? -1 : 1;
        result.normal.set(n[0], n[1], n[2]);
        result.point.set(s[0] + tIn * d[0], s[1] + tIn * d[1], s[2] + tIn * d[2]);
        result.fraction = tIn;
        return true;
    }
}
