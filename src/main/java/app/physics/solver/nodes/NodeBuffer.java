/*
 * Preallocated set of MAX_POINTS nodes plus the two bodies they constrain, with count marking how
 * many are active.
 */
package app.physics.solver.nodes;

import physics.math.ContactTuning;
import physics.broadphase.bodies.AxisList;

public class NodeBuffer {
    public AxisList first = null;
    public AxisList second = null;
    /**
     * Only nodes[0..count-1] are read by BlockSolver.
     */
    public int count = 0;
    public Node[] nodes = new Node[ContactTuning.MAX_POINTS];
    
    public NodeBuffer() {
        for(int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node();
        }
    }
}
