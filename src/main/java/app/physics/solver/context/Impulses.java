package app.physics.solver.context;

/**
 * Accumulated impulses of one constraint row: normal and tangent for the velocity passes,
 * tangent2 for the position passes.
 */
public class Impulses {
    public double normal;
    public double tangent;
    public double tangent2;

    public void reset() {
        normal = 0;
        tangent = 0;
        tangent2 = 0;
    }
}
