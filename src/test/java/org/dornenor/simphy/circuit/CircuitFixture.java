package org.dornenor.simphy.circuit;

import org.junit.jupiter.api.BeforeEach;

/** A fresh solver for each test, with elements placed from one post to the other. */
abstract class CircuitFixture
{
    CirSim sim;

    @BeforeEach
    void setUp()
    {
        this.sim = new CirSim();
        this.sim.init();
        this.sim.setTimeStep(1e-6);
    }

    <T extends CircuitElm> T add(T e, double x1, double y1, double x2, double y2)
    {
        e.x = x1;
        e.y = y1;
        e.x2 = x2;
        e.y2 = y2;
        this.sim.addElm(e);
        return e;
    }
}
