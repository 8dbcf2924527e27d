/*
 * Checks three parts of the pivoting contact solver against hand-worked numbers: the cache of
 * principal-submatrix inverses, the enumeration of free and clamped row cases, and the search for
 * the one case whose active-set solve succeeds. The pool helper builds the small contact pools the
 * last two tests share, and assemble fills the cache's mass matrix from the pool before any case
 * is solved.
 */
package physics.lcp.pivot;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Random;

import org.junit.jupiter.api.Test;

import app.physics.solver.context.Impulses;
import app.physics.solver.pool.Contact;
import app.physics.solver.pool.ContactPool;
import app.physics.solver.state.SolverNode;
import physics.broadphase.bodies.AxisList;

class PivotTest {

    // Every principal submatrix inverse, including the unrolled sizes 4 to 6, times its submatrix
    // gives the identity.
    @Test
    void cachedSubmatrixInversesAreInverses() {
        int n = 7;
        SubmatrixInverseCache cache = new SubmatrixInverseCache(n);
        Random random = new Random(3);
        double[][] b = new double[n][n];
        for (double[] r : b) {
            for (int j = 0; j < n; j++) {
                r[j] = random.nextDouble() - 0.5;
            }
        }
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                // Starting the diagonal at 1 makes the matrix I + B·Bᵀ, which is symmetric
                // positive definite, so every principal submatrix has an inverse to check.
                double sum = i == j ? 1 : 0;
                for (int k = 0; k < n; k++) {
                    sum += b[i][k] * b[j][k];
                }
                cache.inverseMass[i][j] = sum;
            }
        }
        for (int id = 1; id < cache.subsetCount; id++) {
            // Bit j of the subset id selects row and column j, in ascending order; for example id
            // 5 (binary 101) gives indices {0, 2}.
            int[] indices = new int[Integer.bitCount(id)];
            for (int j = 0, k = 0; j < n; j++) {
                if ((id & (1 << j)) != 0) {
                    indices[k++] = j;
                }
            }
            double[][] inverse = cache.submatrixInverse(indices, indices.length);
            for (int i = 0; i < indices.length; i++) {
                for (int j = 0; j < indices.length; j++) {
                    double sum = 0;
                    for (int k = 0; k < indices.length; k++) {
                        // Row i of the returned inverse times column j of the submatrix, read
                        // through the index map.
                        sum += inverse[i][k] * cache.inverseMass[indices[k]][indices[j]];
                    }
                    assertEquals(i == j ? 1 : 0, sum, 1e-9, "subset " + id);
                }
            }
        }
    }

    static ContactPool pool(double lower, double upper, double... targets) {
        ContactPool pool = new ContactPool();
        pool.owner = new AxisList();
        pool.owner.inverseMass = 1;
        pool.ownerSet = new AxisList();
        // Both directions have unit length and lie 60 degrees apart, so their dot product is 0.5;
        // at most two targets fit.
        double[][] directions = {{1, 0, 0}, {0.5, Math.sqrt(0.75), 0}};
        for (int i = 0; i < targets.length; i++) {
            Contact row = pool.acquire(new Impulses());
            row.manifold.linearA.set(directions[i][0], directions[i][1], directions[i][2]);
            row.setNormal(targets[i], 0);
            row.frictionA = lower;
            row.frictionB = upper;
        }
        return pool;
    }

    // Each row is free, or clamped at each finite bound: three cases per row with two bounds.
    @Test
    void enumeratorListsFreeAndClampedCasesPerRow() {
        CaseEnumerator cases = new CaseEnumerator(2);
        cases.enumerate(pool(0, 1, 0, 0));
        // With bounds 0 and 1 each row is free, at 0 or at 1: 3 × 3 = 9 cases. The same enumerator
        // is reused, and the counts show that nextIndex restarts on each call.
        assertEquals(9, cases.nextIndex);
        cases.enumerate(pool(0, Double.POSITIVE_INFINITY, 0, 0));
        // An infinite upper bound removes one clamped case per row: 2 × 2 = 4.
        assertEquals(4, cases.nextIndex);
        cases.enumerate(pool(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, 0, 0));
        assertEquals(1, cases.nextIndex);
        cases.enumerate(pool(0, 0, 0, 0));
        // Equal bounds of 0 still give a single case in total.
        assertEquals(1, cases.nextIndex);
    }

    // Two coupled push-only rows aiming at +1 and -1: the free solution (2, -2) pulls on row 1,
    // so the only consistent case frees row 0 and clamps row 1 at zero, giving (1, 0).
    @Test
    void pivotingFindsTheOneConsistentCase() {
        ContactPool pool = pool(0, Double.POSITIVE_INFINITY, 1, -1);
        SubmatrixInverseCache cache = new SubmatrixInverseCache(2);
        cache.assemble(pool, new SolverNode[] {new SolverNode(), new SolverNode()});
        // The off-diagonal coupling is the 0.5 dot product of the two directions, scaled by the
        // owner's inverse mass of 1.
        assertEquals(0.5, cache.mass[0][1], 1e-12);

        CaseEnumerator cases = new CaseEnumerator(2);
        cases.enumerate(pool);
        double[] x = new double[2];
        double[] delta = new double[2];
        int found = 0;
        for (int i = 0; i < cases.nextIndex; i++) {
            if (cases.pool[i].solveActiveSet(pool, cache, new double[2], x, delta, 1, false)) {
                found++;
                // With row 1 clamped at 0, row 0 alone has diagonal 1 and target 1, so its impulse
                // is 1.
                assertEquals(1, x[0] + delta[0], 1e-12);
                assertEquals(0, x[1] + delta[1], 1e-12);
            }
        }
        assertEquals(1, found);
    }
}
