/*
 * Static helpers for Vec3 and Matrix3 arithmetic, plus overlap and containment tests for boxes
 * given as lower and upper corners. Each Vec3 helper computes every component before calling set,
 * so the output may be the same object as an input. AxisList uses this to add a correction to
 * pseudoLinearVelocity in place. The box tests compare each axis separately, and a box passes only
 * if all three axes pass.
 */
package physics.math;

/**
 * Static vector, matrix and box helpers. The output comes first and may be one of the inputs.
 */
public class Capsule2 {

    public static void copy(Vec3 o, Vec3 a) {
        o.x = a.x;
        o.y = a.y;
        o.z = a.z;
    }

    /**
     * If o and a are the same matrix, every field is copied onto itself, so the call changes
     * nothing.
     */
    public static void copy(Matrix3 o, Matrix3 a) {
        o.m00 = a.m00; o.m01 = a.m01; o.m02 = a.m02;
        o.m10 = a.m10; o.m11 = a.m11; o.m12 = a.m12;
        o.m20 = a.m20; o.m21 = a.m21; o.m22 = a.m22;
    }

    public static void set(Vec3 o, double x, double y, double z) {
        o.x = x;
        o.y = y;
        o.z = z;
    }

    public static void setZero(Vec3 o) {
        set(o, 0, 0, 0);
    }

    /**
     * The comparison is exact, so a tiny value such as 1e-300 still counts as nonzero.
     */
    public static boolean isZero(Vec3 a) {
        return a.x == 0 && a.y == 0 && a.z == 0;
    }

    /**
     * All three sums are evaluated before set writes to o, so a call like add(p, p, c) adds c to p
     * correctly.
     */
    public static void add(Vec3 o, Vec3 a, Vec3 b) {
        set(o, a.x + b.x, a.y + b.y, a.z + b.z);
    }

    public static void sub(Vec3 o, Vec3 a, Vec3 b) {
        set(o, a.x - b.x, a.y - b.y, a.z - b.z);
    }

    /** o = a + b * s */
    public static void addScaled(Vec3 o, Vec3 a, Vec3 b, double s) {
        set(o, a.x + b.x * s, a.y + b.y * s, a.z + b.z * s);
    }

    public static void scale(Vec3 o, Vec3 a, double s) {
        set(o, a.x * s, a.y * s, a.z * s);
    }

    /** Component-wise product. */
    public static void multiply(Vec3 o, Vec3 a, Vec3 b) {
        set(o, a.x * b.x, a.y * b.y, a.z * b.z);
    }

    public static void negate(Vec3 o, Vec3 a) {
        set(o, -a.x, -a.y, -a.z);
    }

    /** A zero vector stays zero. */
    public static void normalize(Vec3 o, Vec3 a) {
        // The length comes from dot(a, a). For example, (3, 4, 0) has length 5 and scales by 0.2
        // to (0.6, 0.8, 0).
        double length = MathUtil.sqrt(dot(a, a));
        // A zero length gives a factor of 0 instead of 1 / 0, which is what keeps a zero vector
        // zero rather than NaN.
        double inv = length > 0 ? 1 / length : 0;
        scale(o, a, inv);
    }

    public static double dot(Vec3 a, Vec3 b) {
        return a.x * b.x + a.y * b.y + a.z * b.z;
    }

    /**
     * The result follows the right-hand rule: a = (1, 0, 0) and b = (0, 1, 0) give (0, 0, 1). o
     * may alias a or b because every component is computed before set runs.
     */
    public static void cross(Vec3 o, Vec3 a, Vec3 b) {
        set(o, a.y * b.z - a.z * b.y, a.z * b.x - a.x * b.z, a.x * b.y - a.y * b.x);
    }

    public static void min(Vec3 o, Vec3 a, Vec3 b) {
        set(o, Math.min(a.x, b.x), Math.min(a.y, b.y), Math.min(a.z, b.z));
    }

    public static void max(Vec3 o, Vec3 a, Vec3 b) {
        set(o, Math.max(a.x, b.x), Math.max(a.y, b.y), Math.max(a.z, b.z));
    }

    /** o = m * a */
    public static void rotate(Vec3 o, Vec3 a, Matrix3 m) {
        set(o, m.m00 * a.x + m.m01 * a.y + m.m02 * a.z,
                m.m10 * a.x + m.m11 * a.y + m.m12 * a.z,
                m.m20 * a.x + m.m21 * a.y + m.m22 * a.z);
    }

    /** o = transpose(m) * a */
    public static void rotateTransposed(Vec3 o, Vec3 a, Matrix3 m) {
        set(o, m.m00 * a.x + m.m10 * a.y + m.m20 * a.z,
                m.m01 * a.x + m.m11 * a.y + m.m21 * a.z,
                m.m02 * a.x + m.m12 * a.y + m.m22 * a.z);
    }

    /** Column i (0, 1 or 2) of m. */
    public static void column(Vec3 o, Matrix3 m, int i) {
        // Only 0 and 1 are tested, so any other index, such as 5 or -1, falls through to column 2.
        if (i == 0) {
            set(o, m.m00, m.m10, m.m20);
        } else if (i == 1) {
            set(o, m.m01, m.m11, m.m21);
        } else {
            set(o, m.m02, m.m12, m.m22);
        }
    }

    /** Diagonal matrix with a, b, c. */
    public static void setDiagonal(Matrix3 m, double a, double b, double c) {
        // All nine entries are written, so whatever was in m before, such as a rotation, is fully
        // replaced.
        m.m00 = a; m.m01 = 0; m.m02 = 0;
        m.m10 = 0; m.m11 = b; m.m12 = 0;
        m.m20 = 0; m.m21 = 0; m.m22 = c;
    }

    /** Whether box (lower1, upper1) and box (lower2, upper2) overlap; touching counts. */
    public static boolean overlaps(Vec3 lower1, Vec3 upper1, Vec3 lower2, Vec3 upper2) {
        // Each axis is an interval test. Boxes that meet on a face, such as upper1.x = lower2.x =
        // 1, still overlap.
        return lower1.x <= upper2.x && lower2.x <= upper1.x
                && lower1.y <= upper2.y && lower2.y <= upper1.y
                && lower1.z <= upper2.z && lower2.z <= upper1.z;
    }

    /** Whether box (lower1, upper1) holds all of box (lower2, upper2). */
    public static boolean contains(Vec3 lower1, Vec3 upper1, Vec3 lower2, Vec3 upper2) {
        // The comparisons are non-strict, so two equal boxes contain each other.
        return lower1.x <= lower2.x && upper2.x <= upper1.x
                && lower1.y <= lower2.y && upper2.y <= upper1.y
                && lower1.z <= lower2.z && upper2.z <= upper1.z;
    }
}
