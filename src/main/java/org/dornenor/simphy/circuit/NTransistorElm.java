/*
 * Provides the npn variant of TransistorElm by passing 1 as the last constructor argument, and
 * saves with the type code 'n'.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * A bipolar transistor of npn type.
 */
public class NTransistorElm extends TransistorElm
{
    public NTransistorElm(double xa, double ya)
    {
        super(xa, ya, 1);
    }

    public NTransistorElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st, 1);
    }

    @Override
    int getDumpType()
    {
        return 'n';
    }
}
