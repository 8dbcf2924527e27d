package app.physics.solver.nodes;

import app.common.ContactTuning;
import app.physics.body.AxisList;

/**
 * Preallocated node slots; only the first count entries are live for the current pair of bodies.
 */
public class NodeBuffer {
    public AxisList first = null;
    public AxisList second = null;
    public int count = 0;
    public Node[] nodes = new Node[ContactTuning.MAX_MANIFOLD_POINTS];
    
    public NodeBuffer() {
        for(int i = 0; i < nodes.length; i++) {
            nodes[i] = new Node();
        }
    }
}
