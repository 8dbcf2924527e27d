package engine.physics.collision.narrowphase.gjkEpa;

import physics.math.Vec3;

/**
 * Vertices of a GJK simplex: each Minkowski difference point w[i] = a[i] - b[i] keeps the two
 * world support points it came from. A cached simplex also keeps the last search direction.
 */
public class Simplex {

    public Vec3[] w = new Vec3[4];
    public Vec3[] a = new Vec3[4];
    public Vec3[] b = new Vec3[4];
    public int count;
    public Vec3 direction = new Vec3();

    public Simplex() {
        for (int i = 0; i < 4; i++) {
            w[i] = new Vec3();
            a[i] = new Vec3();
            b[i] = new Vec3();
        }
    }

    /**
     * Empties the simplex, so the next solve starts without a cached direction.
     */
    public void reset() {
        count = 0;
        direction.zero();
    }
}
