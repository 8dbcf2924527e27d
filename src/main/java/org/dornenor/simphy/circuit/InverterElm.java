/*
 * Implements an inverter as a one-input gate. calcFunction passes the input through, and
 * isInverting makes GateElm.doStep flip it, so the output is high only when the input reads low.
 * The box shows the IEC label "1".
 */
package org.dornenor.simphy.circuit;

import java.util.StringTokenizer;

/**
 * A NOT gate: one input, inverted output.
 */
public class InverterElm extends GateElm
{
    public InverterElm(double xa, double ya)
    {
        super(xa, ya);
    }

    public InverterElm(double xa, double ya, double xb, double yb, int f, StringTokenizer st)
    {
        super(xa, ya, xb, yb, f, st);
    }

    @Override
    int getDumpType()
    {
        return 'I';
    }

    @Override
    int getInputCount()
    {
        return 1;
    }

    @Override
    boolean calcFunction(boolean[] in)
    {
        // This is the identity on purpose: both the inversion and the drawn bubble come from
        // isInverting.
        return in[0];
    }

    @Override
    boolean isInverting()
    {
        return true;
    }

    @Override
    String getGateSymbol()
    {
        return "1";
    }
}
