package physics.math;

/**
 * Tuning constants of the collision and contact code.
 */
public class ContactTuning {

    /** Points in a contact manifold; ContactReducer.findDeepestPoint needs exactly 4. */
    public static final int MAX_POINTS = 4;
    /** Contacts one narrowphase run may report; at most MAX_POINTS. */
    public static final int maxContacts = 4;
    /** Constraint rows in one ContactPool; at most 8 for SubmatrixInverseCache. */
    public static final int MAX_JOINT_ROWS = 6;

    public static final int defaultContactPhase = 0;
    public static final int deepContactPhase = 1;
    /** Depth above which a pair switches to deepContactPhase. */
    public static final double deepContactDepth = 0.2;

    /** Distance at which a cached manifold point is dropped or matched. */
    public static final double BREAKING_THRESHOLD = 0.02;
    public static final double LINEAR_SLOP = 0.01;
    public static final double BAUMGARTE = 0.2;
    /** Approach speed above which restitution applies. */
    public static final double VELOCITY_THRESHOLD = 1.0;
    public static final double VELOCITY_CORRECTION_RATE = 0.2;
    public static final double POSITION_CORRECTION_RATE = 0.2;
    public static final double POSITION_BIAS = 0.2;
    public static final double VELOCITY_BIAS = 0.2;

    /** Feasibility tolerance of the pivoting LCP cases. */
    public static final double tolerance = 1e-9;

    /** Fattening of tree broadphase boxes. */
    public static final double aabbMargin = 0.1;
    /** Share of moved proxies below which TreeBroadPhase collides only the moved ones. */
    public static final double movedRatioThreshold = 0.5;

    /** Whether GjkCollider passes the pair's cached simplex to the solver. */
    public static final boolean cacheSimplex = true;
}
