package physics.math;

/**
 * Scalar helpers and constants.
 */
public class MathUtil {

    public static final double PI = Math.PI;

    /**
     * Default impulse bounds of a constraint row: no limit on either side.
     */
    public static final double LOWER_BOUND = Double.NEGATIVE_INFINITY;
    public static final double UPPER_BOUND = Double.POSITIVE_INFINITY;

    public static double sqrt(double v) {
        return Math.sqrt(v);
    }

    public static double abs(double v) {
        return v < 0 ? -v : v;
    }

    public static double min(double a, double b) {
        return a < b ? a : b;
    }

    public static double max(double a, double b) {
        return a > b ? a : b;
    }

    public static double clamp(double v, double lo, double hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }
}
