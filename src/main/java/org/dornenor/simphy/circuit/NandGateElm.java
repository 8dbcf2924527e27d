/*
 * Reuses AndGateElm's function and only turns on isInverting. GateElm.doStep then flips whatever
 * AndGateElm.calcFunction returns, and draw adds the output bubble.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * A NAND gate: an AND gate with inverted output.
 */
public class NandGateElm extends AndGateElm
{
    public NandGateElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public NandGateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'N';
    }

    @Override
    boolean isInverting()
    {
        // Returning true here is the only change from AndGateElm; the save code 'N' above keeps
        // the two gate types distinct when a circuit is reloaded.
        return true;
    }
}
