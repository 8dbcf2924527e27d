/*
 * Holds one contact point's constraint data: a normal row (pairA), two tangent rows (pairB,
 * pairC), a normal velocity target, a tangent limit factor and the accumulated impulses.
 */
package app.physics.solver.nodes;

import app.physics.solver.contact.Impulse;
import app.physics.solver2.Manifold2;

public class Node {
    public Manifold2 pairA = new Manifold2();
    public Manifold2 pairB = new Manifold2();
    public Manifold2 pairC = new Manifold2();
    /**
     * Read by BlockSolver as the target relative velocity of the normal row.
     */
    public double impulse = 0;
    public double normalImpulse = 0;
    /**
     * Multiplied by the normal total to bound the combined tangent impulse.
     */
    public double tangentImpulse = 0;
    /**
     * Receives the accumulated impulses, and reset clears it to null.
     */
    public Impulse target = null;
    
    public void reset() {
        pairA.reset();
        pairB.reset();
        pairC.reset();
        impulse = 0;
        normalImpulse = 0;
        tangentImpulse = 0;
        target = null;
    }
}
