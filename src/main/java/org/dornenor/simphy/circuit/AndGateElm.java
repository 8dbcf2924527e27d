/*
 * A gate whose output is the AND of all its inputs, saved under dump type '&'.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * An AND gate: high when all inputs are high.
 */
public class AndGateElm extends GateElm
{
    public AndGateElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public AndGateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return '&';
    }

    @Override
    boolean calcFunction(boolean[] in)
    {
        // Starting from true makes an empty input array give true; any single false input then
        // clears the result.
        boolean r = true;
        for (boolean b : in)
            r &= b;
        return r;
    }

    @Override
    String getGateSymbol()
    {
        return "&";
    }
}
