package physics.shapes;

import physics.math.Vec3;

/**
 * Convex shape given by the support point of its core; the full shape is the core grown by margin.
 */
public abstract class ConvexShape extends Shape2 {

    /** Margin a new shape gets; Sphere sets its radius instead. */
    public static final double DEFAULT_MARGIN = 0.04;

    public double margin = DEFAULT_MARGIN;
    public boolean convex;

    public ConvexShape(int type) {
        super(type);
    }

    /**
     * Local point of the core furthest along direction, without the margin.
     */
    public abstract void supportPoint(Vec3 direction, Vec3 out);
}
