/*
 * Both constructors pass -1 as the polarity to TransistorElm, which flips the junction-voltage and
 * current signs there; the dump type is the only thing this class defines for itself.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * A bipolar transistor of pnp type.
 */
public class PTransistorElm extends TransistorElm
{
    public PTransistorElm(double xa, double ya)
    {
        super(xa, ya, -1);
    }

    public PTransistorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st, -1);
    }

    @Override
    int getDumpType()
    {
        return 'P';
    }
}
