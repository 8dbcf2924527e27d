/*
 * Per-point cache that BlockSolver fills from the Jacobian rows and the two bodies' inverse mass
 * and inertia.
 */
package app.physics.solver.state;

import physics.math.Vec3;

public class SolverState {
    /**
     * dirA/dirB and jacA/jacB are the normal row scaled by inverse mass and inverse inertia;
     * impA/impB/tangA/tangB and tangC/tangD/massA/massB do the same for pairB and pairC.
     */
    public Vec3 dirA = new Vec3();
    public Vec3 dirB = new Vec3();
    public Vec3 jacA = new Vec3();
    public Vec3 jacB = new Vec3();
    public Vec3 impA = new Vec3();
    public Vec3 impB = new Vec3();
    public Vec3 tangA = new Vec3();
    public Vec3 tangB = new Vec3();
    public Vec3 tangC = new Vec3();
    public Vec3 tangD = new Vec3();
    public Vec3 massA = new Vec3();
    public Vec3 massB = new Vec3();
    /**
     * Holds the reciprocal of the normal row's effective mass, or 0 when that mass is 0.
     */
    public double invMass = 0;
    /**
     * Entries of the inverted 2x2 tangent matrix.
     */
    public double k11 = 0;
    public double k12 = 0;
    public double k21 = 0;
    public double k22 = 0;
}
