/*
 * Reuses the OR gate's input evaluation and both constructors unchanged, overriding only the dump
 * type character and returning true from isInverting.
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * A NOR gate: an OR gate with inverted output.
 */
public class NorGateElm extends OrGateElm
{
    public NorGateElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public NorGateElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'o';
    }

    @Override
    boolean isInverting()
    {
        return true;
    }
}
