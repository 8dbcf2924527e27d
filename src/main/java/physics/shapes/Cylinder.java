/*
 * Solid cylinder centred on the origin with its axis along local y, described by a radius and a
 * half height. It provides unit-mass inertia, a tight world bounding box derived from the axis
 * direction, a support point shrunk by margin, and a segment raycast that clips against the caps
 * and then the side.
 */
package physics.shapes;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;

public class Cylinder extends ConvexShape {

    public double radius;
    public double halfHeight;

    public Cylinder(double r, double halfHeight) {
        super(2);
        this.radius = r;
        this.halfHeight = halfHeight;
        computeMassProperties();
    }

    public double getRadius() {
        return radius;
    }

    public double getHalfHeight() {
        return halfHeight;
    }

    @Override
    public void computeMassProperties() {
        // hh is the full height squared, (2h)²; the two axes across the cylinder get (3r²+H²)/12
        // and the y axis gets r²/2.
        double rr = radius * radius;
        double hh = halfHeight * halfHeight * 4;
        volume = MathUtil.PI * rr * halfHeight * 2;
        Capsule2.setDiagonal(inertia,
                0.08333333333333333 * (3 * rr + hh),
                0.5 * rr,
                0.08333333333333333 * (3 * rr + hh));
    }

    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {
        Vec3 e = new Vec3();
        Capsule2.column(e, transform.rotation, 1);
        Capsule2.normalize(e, e);

        Vec3 a = new Vec3();
        Capsule2.multiply(a, e, e);
        double x = a.x;
        double y = a.y;
        double z = a.z;

        Vec3 y2 = new Vec3();
        // Column 1 of the rotation is the world direction e of the local y axis. Along world axis
        // i the end disc reaches r·sqrt(1−e_i²) and the axis segment reaches h·|e_i|; their sum is
        // the half size. An upright cylinder, e=(0,1,0), gives (r, h, r).
        Capsule2.set(y2,
                MathUtil.sqrt(1 - x),
                MathUtil.sqrt(1 - y),
                MathUtil.sqrt(1 - z));
        Capsule2.scale(y2, y2, radius);

        Vec3 z2 = new Vec3();
        Capsule2.scale(z2, e, halfHeight);
        Capsule2.set(z2, MathUtil.abs(z2.x), MathUtil.abs(z2.y), MathUtil.abs(z2.z));

        Vec3 w = new Vec3();
        Capsule2.add(w, y2, z2);

        Capsule2.sub(aabb.min, transform.position, w);
        Capsule2.add(aabb.max, transform.position, w);
    }

    @Override
    public void supportPoint(Vec3 direction, Vec3 result) {
        double x = direction.x;
        double z = direction.z;
        double a = x * x + z * z;

        double s = radius - margin;
        if (s < 0) s = 0;

        // Scales the xz part of the direction to length s, with radius and half height first
        // shrunk by margin and floored at zero. A purely vertical direction gives a point on the
        // axis, and a y of exactly 0 picks the bottom cap. Example: direction (3,1,4), radius 1,
        // margin 0.2, half height 1 gives (0.48, 0.8, 0.64).
        double u = a > 0 ? (s / MathUtil.sqrt(a)) : 0;

        double h = halfHeight - margin;
        if (h < 0) h = 0;

        result.x = x * u;
        result.y = (direction.y > 0) ? h : -h;
        result.z = z * u;
    }

    @Override
    public boolean raycastLocal(Vec3 start, Vec3 end, RaycastResult2 result) {
        double ox = start.x;
        double oy = start.y;
        double oz = start.z;
        double ex = end.x;
        double ey = end.y;
        double ez = end.z;

        double dx = ex - ox;
        double dy = ey - oy;
        double dz = ez - oz;

        double t0 = 0;
        double t1 = 1;

        double top = halfHeight;

        // Clip the segment against the two caps along the y axis.
        if (dy < 0.000001 && dy > -0.000001) {
            // With no slope along y the segment lies wholly inside the slab or wholly outside it,
            // so a start on or beyond a cap plane is a miss.
            if (oy <= -top || oy >= top) {
                return false;
            }
        } else {
            double invDy = 1 / dy;
            double a0 = (-top - oy) * invDy;
            double a1 = (top - oy) * invDy;

            if (a0 > a1) {
                double temp = a0;
                a0 = a1;
                a1 = temp;
            }

            if (a0 > 0) {
                t0 = a0;
            }
            if (a1 < 1) {
                t1 = a1;
            }
        }

        if (t0 >= 1 || t1 <= 0) {
            return false;
        }

        double t2 = 0;
        double t3 = 1;

        // Intersect with the infinite cylinder around the y axis.
        double A = dx * dx + dz * dz;
        double B = ox * dx + oz * dz;
        double C = ox * ox + oz * oz - radius * radius;

        // Half coefficients are used, so D = B²−AC and the roots are (−B ± sqrt D)/A.
        double D = B * B - A * C;
        if (D < 0) {
            return false;
        }

        if (A != 0) {
            double root = MathUtil.sqrt(D);
            t2 = (-B - root) / A;
            t3 = (-B + root) / A;
            if (t2 >= 1 || t3 <= 0) {
                return false;
            }
        } else {
            // A segment parallel to the axis never crosses the side; it can pass only if it starts
            // inside the radius, which keeps t2 at 0 and t3 at 1.
            if (C >= 0) {
                return false;
            }
        }

        if (t3 <= t0 || t1 <= t2) {
            return false;
        }

        double t;

        // Entry is the later of the slab entry and the side entry. Example: radius 1, half height
        // 1, segment (0,3,0) to (0,−3,0) gives t0 = 1/3 and side range [0,1], so the hit is at t =
        // 1/3 on the top cap with normal (0,1,0). A zero t means the start is already inside or on
        // the surface, which is reported as no hit.
        if (t2 < t0) {
            t = t0;
            if (t == 0) return false;
            result.normal.set(0, dy > 0 ? -1 : 1, 0);
        } else {
            t = t2;
            if (t == 0) return false;
            result.normal.set(ox + t * dx, 0, oz + t * dz).normalize();
        }

        result.point.set(ox + t * dx, oy + t * dy, oz + t * dz);
        result.fraction = t;
        return true;
    }
}
