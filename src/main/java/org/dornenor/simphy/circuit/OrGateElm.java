/*
 * Gives the GateElm base the OR logic through calcFunction; the constructors only forward to
 * GateElm, and the dump type and gate symbol are fixed values.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * An OR gate: high when any input is high.
 */
public class OrGateElm extends GateElm
{
    public OrGateElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public OrGateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return '|';
    }

    @Override
    boolean calcFunction(boolean[] in)
    {
        // Starting from false makes an empty input array give false; after one true input, r stays
        // true for the rest of the loop.
        boolean r = false;
        for (boolean b : in)
            r |= b;
        return r;
    }

    @Override
    String getGateSymbol()
    {
        return "\u22651";
    }
}
