/*
 * Holds four vectors and two scalar totals as one solver record.
 */
package app.physics.solver.state;

import physics.math.Vec3;

public class SolverNode {
    public Vec3 accA = new Vec3();
    public Vec3 accB = new Vec3();
    public Vec3 accC = new Vec3();
    public Vec3 accD = new Vec3();
    public double lambdaN = 0;
    public double lambdaT = 0;
}
