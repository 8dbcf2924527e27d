/*
 * Gives a gate's output as the parity of its inputs, folding them with exclusive or.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * An XOR gate: high when an odd number of inputs are high.
 */
public class XorGateElm extends GateElm
{
    public XorGateElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public XorGateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return '^';
    }

    @Override
    boolean calcFunction(boolean[] in)
    {
        // Starting at false, an empty input gives false; for example, true, true, false flips
        // twice and then stays, giving false.
        boolean r = false;
        for (boolean b : in)
            r ^= b;
        return r;
    }

    @Override
    String getGateSymbol()
    {
        return "=1";
    }
}
