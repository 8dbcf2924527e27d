package engine.physics.shapes;

import physics.math.Capsule2;
import physics.math.MathUtil;
import physics.math.Transform2;
import physics.math.Vec3;
import physics.shapes.AABB2;
import physics.shapes.ConvexShape;
import physics.shapes.RaycastResult2;

/**
 * Capsule around the local y axis: the segment from -halfLength to +halfLength grown by radius.
 * The margin is the radius, so the core is that segment.
 */
public class Capsule extends ConvexShape {

    public double radius;
    public double halfLength;

    public Capsule(double radius, double halfLength) {
        super(4);
        this.radius = radius;
        this.halfLength = halfLength;
        this.margin = radius;
        convex = true;
        computeMassProperties();
    }

    @Override
    public void computeMassProperties() {
        // Per unit mass: the cylinder and the two caps are weighted by their volumes, and the caps
        // are moved out to the segment ends.
        double rr = radius * radius;
        double h = halfLength;
        double cylinder = MathUtil.PI * rr * 2 * h;
        double caps = 1.3333333333333333 * MathUtil.PI * rr * radius;
        volume = cylinder + caps;
        double axial = (cylinder * 0.5 * rr + caps * 0.4 * rr) / volume;
        double transverse = (cylinder * (h * h / 3 + rr / 4) + caps * (0.4 * rr + h * h + 0.75 * h * radius)) / volume;
        Capsule2.setDiagonal(inertia, transverse, axial, transverse);
    }

    @Override
    public void computeAabb(AABB2 aabb, Transform2 transform) {
        Vec3 e = new Vec3();
        Capsule2.column(e, transform.rotation, 1);
        Vec3 w = new Vec3(
                MathUtil.abs(e.x) * halfLength + radius,
                MathUtil.abs(e.y) * halfLength + radius,
                MathUtil.abs(e.z) * halfLength + radius);
        Capsule2.sub(aabb.min, transform.position, w);
        Capsule2.add(aabb.max, transform.position, w);
    }

    @Override
    public void supportPoint(Vec3 direction, Vec3 out) {
        out.set(0, direction.y > 0 ? halfLength : -halfLength, 0);
    }

    /**
     * Takes the first entry into the side wall or either end cap. A start inside gives no hit.
     */
    @Override
    public boolean raycastLocal(Vec3 start, Vec3 end, RaycastResult2 result) {
        Vec3 dir = new Vec3();
        Capsule2.sub(dir, end, start);
        double best = Double.POSITIVE_INFINITY;
        Vec3 center = new Vec3();

        // side wall
        double a = dir.x * dir.x + dir.z * dir.z;
        double b = start.x * dir.x + start.z * dir.z;
        double c = start.x * start.x + start.z * start.z - radius * radius;
        double d = b * b - a * c;
        if (a > 0 && d >= 0) {
            double t = (-b - MathUtil.sqrt(d)) / a;
            double y = start.y + t * dir.y;
            if (t >= 0 && t <= 1 && y >= -halfLength && y <= halfLength) {
                best = t;
                center.set(0, y, 0);
            }
        }

        // end caps
        for (int side = -1; side <= 1; side += 2) {
            Vec3 rel = new Vec3(start.x, start.y - side * halfLength, start.z);
            double aa = Capsule2.dot(dir, dir);
            double bb = Capsule2.dot(rel, dir);
            double cc = Capsule2.dot(rel, rel) - radius * radius;
            double dd = bb * bb - aa * cc;
            if (aa == 0 || dd < 0) {
                continue;
            }
            double t = (-bb - MathUtil.sqrt(dd)) / aa;
            double y = start.y + t * dir.y;
            if (t >= 0 && t <= 1 && t < best && side * y >= halfLength) {
                best = t;
                center.set(0, side * halfLength, 0);
            }
        }

        if (best > 1) {
            return false;
        }
        Capsule2.addScaled(result.point, start, dir, best);
        Capsule2.sub(result.normal, result.point, center);
        Capsule2.normalize(result.normal, result.normal);
        result.fraction = best;
        return true;
    }
}
