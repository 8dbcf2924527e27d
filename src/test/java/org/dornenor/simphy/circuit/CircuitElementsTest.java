/*
 * Builds small circuits on the fixture's solver, sets each element's fields directly, advances the
 * solver with updateCircuit over a span of simulated time and compares currents, voltages and
 * power with values worked out by hand. Elements join where their end points coincide, so the
 * coordinates passed to add are the wiring. Tests that build a second circuit call sim.init()
 * again before adding to it. A switch click or an input change is followed by needAnalyze before
 * the next update.
 */
package org.dornenor.simphy.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * Each element kind in a small circuit whose currents and voltages are worked out by hand.
 * Sources go from (0,0) (post 0) up to (0,1) (post 1), loads run round the square to (1,0).
 */
class CircuitElementsTest extends CircuitFixture
{
    /**
     * Places the source on the left edge so that its end at (0,1) is where each test's loads
     * start, and sets its voltage in volts.
     */
    DCVoltageElm battery(double v)
    {
        DCVoltageElm b = add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        b.maxVoltage = v;
        return b;
    }

    /**
     * Resistance is given in ohms through the resistance object's set method rather than a plain
     * field.
     */
    ResistorElm resistor(double r, double x1, double y1, double x2, double y2)
    {
        ResistorElm e = add(new ResistorElm(0, 0), x1, y1, x2, y2);
        e.resistance.set(r);
        return e;
    }

    @Test
    void dividerWithWireGroundAndMeters()
    {
        // 10 V over 1 k + 3 k: I = 2.5 mA, 7.5 V across the 3 k
        DCVoltageElm b = battery(10);
        // r1 runs across the top and r2 down the right side, so both carry the loop current 10 /
        // (1000 + 3000) = 2.5 mA, and r2 drops 3000 × 2.5 mA = 7.5 V.
        ResistorElm r1 = resistor(1000, 0, 1, 1, 1);
        ResistorElm r2 = resistor(3000, 1, 1, 1, 0);
        // The ammeter, galvanometer and wire chain the return path from (1,0) through (0.5,0) and
        // (0.25,0) back to (0,0), so each carries the same 2.5 mA as the resistors.
        AmmeterElm am = add(new AmmeterElm(0, 0), 1, 0, 0.5, 0);
        GalvanometerElm g = add(new GalvanometerElm(0, 0), 0.5, 0, 0.25, 0);
        WireElm w = add(new WireElm(0, 0), 0.25, 0, 0, 0);
        // The voltmeter sits across r2 between (1,1) and (1,0), and the output hangs off (1,1)
        // with a free far end; both must read 7.5 V.
        VoltmeterElm vm = add(new VoltmeterElm(0, 0), 1, 1, 1, 0);
        OutputElm out = add(new OutputElm(0, 0), 1, 1, 2, 1);
        // Grounding (0,0) fixes the battery's low end at 0 V, and with it the wire's post at
        // (0.25,0).
        add(new GroundElm(0, 0), 0, 0, 0, -0.5);
        // With the fixture's 1 µs time step this advances 10 µs; a purely resistive circuit has no
        // time dependence, so any span gives the same values.
        this.sim.updateCircuit(1e-5);

        assertEquals(2.5e-3, r1.getCurrent(), 1e-9);
        assertEquals(2.5e-3, r2.getCurrent(), 1e-9);
        assertEquals(7.5, r2.getVoltageDiff(), 1e-6);
        assertEquals(7.5, vm.getVoltageDiff(), 1e-6);
        assertEquals(7.5, out.getVoltageDiff(), 1e-6);
        assertEquals(2.5e-3, am.getCurrent(), 1e-9);
        assertEquals(2.5e-3, w.getCurrent(), 1e-9);
        assertEquals(2.5e-3, g.getCurrent(), 1e-9);
        // The needle angle for this 2.5 mA is compared with pi/3 to within 1e-12.
        assertEquals(Math.PI / 3, g.getNeedleAngle(), 1e-12);
        assertEquals(2.5e-3, b.getCurrent(), 1e-9);
        assertEquals(0, w.volts[0], 1e-9);
        // Power is I²R: 1000 × (2.5e-3)² = 6.25 mW.
        assertEquals(1000 * 2.5e-3 * 2.5e-3, r1.getPower(), 1e-9);
    }

    @Test
    void potentiometerDividesAtItsWiper()
    {
        // 1 k pot at 0.25 across 8 V: 8 mA, 2 V across the 250 ohm before the free wiper
        battery(8);
        // The pot spans the top of the loop and two wires close it back to (0,0). Its wiper post
        // is left unconnected, so the full 1 k carries 8 V / 1000 Ω = 8 mA.
        PotElm pot = add(new PotElm(0, 0), 0, 1, 1, 1);
        pot.maxResistance = 1000;
        pot.position = 0.25;
        add(new WireElm(0, 0), 1, 1, 1, 0);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-5);

        assertEquals(8e-3, pot.current1, 1e-9);
        // The 6 V between posts 1 and 2 is 8 mA through the 750 Ω past the 0.25 position; the
        // remaining 2 V falls on the 250 Ω.
        assertEquals(6, pot.volts[2] - pot.volts[1], 1e-6);
        // Power over the whole track is 8 V × 8 mA = 0.064 W.
        assertEquals(0.064, pot.getPower(), 1e-9);
    }

    @Test
    void railsAndCurrentSource()
    {
        // a 10 mA source into 1 k gives 10 V; a 5 V rail into 500 ohm to ground gives 10 mA
        CurrentElm cs = add(new CurrentElm(0, 0), 0, 0, 0, 1);
        // The source pushes 0.01 A, so the 1 k across it must show 0.01 × 1000 = 10 V.
        cs.currentValue = 0.01;
        ResistorElm r = resistor(1000, 0, 1, 0, 0);
        add(new GroundElm(0, 0), 0, 0, 0, -0.5);
        // The rail's end at (3,1) feeds the 500 Ω down to its own ground at (3,0), a circuit apart
        // from the source on the left; 5 / 500 = 10 mA flows out of the rail.
        RailElm rail = add(new RailElm(0, 0), 3, 1, 3, 2);
        rail.maxVoltage = 5;
        ResistorElm r2 = resistor(500, 3, 1, 3, 0);
        add(new GroundElm(0, 0), 3, 0, 3, -0.5);
        this.sim.updateCircuit(1e-5);

        assertEquals(10, r.getVoltageDiff(), 1e-6);
        assertEquals(0.01, cs.getCurrent(), 1e-12);
        assertEquals(0.01, r2.getCurrent(), 1e-9);
        assertEquals(0.01, rail.getCurrent(), 1e-9);
    }

    @Test
    void acSourcesFollowTheSine()
    {
        // 10 V, 250 Hz into 100 ohm: at t = 1 ms the phase is pi/2, I = 0.1 A
        ACVoltageElm ac = add(new ACVoltageElm(0, 0), 0, 0, 0, 1);
        // sin(2π × 250 × 1e-3) = sin(pi/2) = 1, so at the end of the run the source is at its 10 V
        // peak and the 100 Ω carries 0.1 A.
        ac.maxVoltage = 10;
        ac.frequency = 250;
        ResistorElm r = resistor(100, 0, 1, 0, 0);
        ACRailElm acr = add(new ACRailElm(0, 0), 2, 1, 2, 2);
        acr.maxVoltage = 4;
        acr.frequency = 250;
        // The rail adds its bias to the swing: 1 + 4 = 5 V at the peak, giving 5 / 100 = 0.05 A
        // through r2.
        acr.bias = 1;
        ResistorElm r2 = resistor(100, 2, 1, 2, 0);
        add(new GroundElm(0, 0), 2, 0, 2, -0.5);
        // A 10 µs step makes the 1 ms run 100 steps, and the time check confirms that the run ends
        // exactly on the peak.
        this.sim.setTimeStep(1e-5);
        this.sim.updateCircuit(1e-3);

        assertEquals(1e-3, this.sim.time, 1e-12);
        assertEquals(0.1, r.getCurrent(), 1e-6);
        assertEquals(0.05, r2.getCurrent(), 1e-6);
    }

    @Test
    void capacitorChargesWithTimeConstantRC()
    {
        // 10 V, 1 k, 1 uF: after one time constant Vc = 10 (1 - 1/e); the first trapezoidal step
        // starts from zero current, a lag of half a step (1 us of 1 ms)
        battery(10);
        resistor(1000, 0, 1, 1, 1);
        CapacitorElm c = add(new CapacitorElm(0, 0), 1, 1, 1, 0);
        // RC = 1000 × 1e-6 = 1 ms, so the 1 ms run is one time constant: Vc ≈ 6.32 V and the
        // current is 10 mA / e ≈ 3.68 mA. The 2.5 mV and 2.5 µA tolerances cover the half-step
        // lag.
        c.capacitance = 1e-6;
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-3);

        assertEquals(10 * (1 - Math.exp(-1)), c.getVoltageDiff(), 2.5e-3);
        assertEquals(10e-3 * Math.exp(-1), c.getCurrent(), 2.5e-6);
    }

    @Test
    void inductorCurrentRisesWithTimeConstantLOverR()
    {
        // 10 V, 10 ohm, 10 mH: after L/R = 1 ms, I = 1 A (1 - 1/e), VL = 10/e (half-step lag as above)
        battery(10);
        resistor(10, 0, 1, 1, 1);
        InductorElm l = add(new InductorElm(0, 0), 1, 1, 1, 0);
        // L/R = 10e-3 / 10 = 1 ms and the final current would be 10 V / 10 Ω = 1 A, so after one
        // time constant the current is about 0.632 A and the inductor still holds 10/e ≈ 3.68 V.
        l.inductance = 10e-3;
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-3);

        assertEquals(1 - Math.exp(-1), l.getCurrent(), 2.5e-4);
        assertEquals(10 * Math.exp(-1), l.getVoltageDiff(), 2.5e-3);
    }

    @Test
    void switchesOpenAndChangeOver()
    {
        battery(10);
        SwitchElm s = add(new SwitchElm(0, 0), 0, 1, 1, 1);
        ResistorElm r = resistor(100, 1, 1, 1, 0);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        // The switch starts open, so no current flows until it is clicked.
        this.sim.updateCircuit(1e-5);
        assertEquals(0, r.getCurrent(), 1e-9);

        // The click must return true; needAnalyze is called so that the next update works with the
        // closed switch, giving 10 / 100 = 0.1 A.
        assertTrue(s.clicked());
        this.sim.needAnalyze();
        this.sim.updateCircuit(1e-5);
        assertEquals(0.1, r.getCurrent(), 1e-9);
        assertEquals(0.1, s.getCurrent(), 1e-9);

        // two-way: common at (1,0), throw 1 up the 100 ohm, throw 2 to the side through 50 ohm
        Switch2Elm s2 = new Switch2Elm(0, 0);
        this.sim.init();
        battery(10);
        add(new WireElm(0, 0), 0, 1, 1, 1);
        ResistorElm ra = resistor(100, 1, 1, 2, 1);
        // The switch's first end at (3,1) is wired down and back to the battery's (0,0), and its
        // other end at (2,1) is where ra ends.
        add(s2, 3, 1, 2, 1);
        s2.setupPoints();
        ResistorElm rb = resistor(50, 1, 1, s2.throw2.x, s2.throw2.y);
        add(new WireElm(0, 0), 3, 1, 3, 0);
        add(new WireElm(0, 0), 3, 0, 0, 0);
        this.sim.updateCircuit(1e-5);
        // In its first position the switch closes the loop through ra alone, 10 / 100 = 0.1 A,
        // with rb idle; after the click rb takes 10 / 50 = 0.2 A and ra nothing.
        assertEquals(0.1, ra.getCurrent(), 1e-9);
        assertEquals(0, rb.getCurrent(), 1e-9);
        s2.clicked();
        this.sim.needAnalyze();
        this.sim.updateCircuit(1e-5);
        assertEquals(0, ra.getCurrent(), 1e-9);
        assertEquals(0.2, rb.getCurrent(), 1e-9);
    }

    @Test
    void diodesSolveTheirExponentialCurves()
    {
        // 5 V, 1 k, diode forward: 1000 I + Vt ln(I/Is + 1) = 5
        battery(5);
        ResistorElm r = resistor(1000, 0, 1, 1, 1);
        DiodeElm d = add(new DiodeElm(0, 0), 1, 1, 1, 0);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-5);
        double i = r.getCurrent();
        assertEquals(i, d.getCurrent(), 1e-9);
        // The solved current must satisfy the loop equation of the resistor's drop plus the
        // diode's exponential curve to within 1e-6 V.
        assertEquals(5, 1000 * i + DiodeElm.VT * Math.log(i / d.saturationCurrent + 1), 1e-6);
        // A drop of about 0.6 V leaves roughly (5 − 0.6) / 1000 ≈ 4.4 mA in the 1 k.
        assertTrue(d.getVoltageDiff() > 0.5 && d.getVoltageDiff() < 0.7);

        // the same diode turned round blocks; a zener turned round holds about Vz
        this.sim.init();
        battery(12);
        ResistorElm rr = resistor(1000, 0, 1, 1, 1);
        // This diode runs from (1,0) up to (1,1), against the battery, so rr carries nothing and
        // the diode's current is the negative of the resistor's.
        DiodeElm back = add(new DiodeElm(0, 0), 1, 0, 1, 1);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        ResistorElm rz = resistor(1000, 0, 1, 2, 1);
        // The zener is turned round the same way; its negated voltage difference is its breakdown
        // voltage, and around the loop 12 V = 1000 I + Vz.
        ZenerElm z = add(new ZenerElm(0, 0), 2, 0, 2, 1);
        add(new WireElm(0, 0), 2, 0, 1, 0);
        // The LED runs forward from (3,1) down to (3,0) through its own 1 k, and its drop must lie
        // between 1.9 and 2.0 V.
        LEDElm led = add(new LEDElm(0, 0), 3, 1, 3, 0);
        ResistorElm rl = resistor(1000, 0, 1, 3, 1);
        // The wires chain (3,0), (2,0) and (1,0) back to the battery's (0,0), so the three
        // branches share one return.
        add(new WireElm(0, 0), 3, 0, 2, 0);
        this.sim.updateCircuit(1e-5);
        assertEquals(0, rr.getCurrent(), 1e-9);
        assertEquals(-rr.getCurrent(), back.getCurrent(), 1e-9);
        double vz = -z.getVoltageDiff();
        assertEquals(12, 1000 * rz.getCurrent() + vz, 1e-6);
        // In breakdown the voltage grows with the log of the current, checked against zvoltage
        // plus Vt ln(I) to 1 mV.
        assertEquals(z.zvoltage + DiodeElm.VT * Math.log(rz.getCurrent()), vz, 1e-3);
        assertTrue(led.getVoltageDiff() > 1.9 && led.getVoltageDiff() < 2.0);
        assertEquals(rl.getCurrent(), led.getCurrent(), 1e-9);
    }

    @Test
    void transistorsAmplifyBaseCurrentByBeta()
    {
        // npn: emitter grounded, 10 V through 1 k to the collector, 5 V through 100 k to the base
        RailElm vcc = add(new RailElm(0, 0), 0, 3, 0, 4);
        vcc.maxVoltage = 10;
        ResistorElm rc = resistor(1000, 0, 3, 1, 2);
        RailElm vb = add(new RailElm(0, 0), -2, 1, -3, 1);
        vb.maxVoltage = 5;
        ResistorElm rb = resistor(100000, -2, 1, 0.8, 1.8);
        // The transistor is drawn from its base at (0.8,1.8) a short way right. setupPoints works
        // out the collector and emitter from that, and the collector is checked to land at (1,2),
        // where rc ends.
        NTransistorElm q = add(new NTransistorElm(0, 0), 0.8, 1.8, 1, 1.8);
        q.setupPoints();
        assertEquals(1, q.collector.x, 1e-9);
        assertEquals(2, q.collector.y, 1e-9);
        // The ground hangs half a unit below wherever the emitter lands, so the emitter sits at 0
        // V.
        add(new GroundElm(0, 0), q.emitter.x, q.emitter.y, q.emitter.x, q.emitter.y - 0.5);
        this.sim.updateCircuit(1e-5);

        // ib and ic must match the base and collector resistor currents, and their ratio must be
        // beta within 0.01.
        assertEquals(rb.getCurrent(), q.ib, 1e-10);
        assertEquals(rc.getCurrent(), q.ic, 1e-8);
        assertEquals(q.beta, q.ic / q.ib, 0.01);
        // The emitter current is the sum of the other two with the opposite sign, so the three add
        // to zero.
        assertEquals(-(q.ic + q.ib), q.ie, 1e-15);
        // The base loop: 5 V equals 100 k × ib plus the drop volts[0] − volts[2] left for the
        // transistor.
        assertEquals(5, 1e5 * q.ib + (q.volts[0] - q.volts[2]), 1e-6);
        assertTrue(q.getVoltageDiff() > 5 && q.getVoltageDiff() < 6);

        // pnp mirrored: emitter at +10 V, base 1 M to ground, collector 1 k to ground
        this.sim.init();
        // The pnp is laid out like the npn, and the 10 V rail is drawn from wherever its emitter
        // lands.
        PTransistorElm p = add(new PTransistorElm(0, 0), 0.8, 1.8, 1, 1.8);
        p.setupPoints();
        RailElm ve = add(new RailElm(0, 0), p.emitter.x, p.emitter.y, p.emitter.x + 1, p.emitter.y);
        ve.maxVoltage = 10;
        // The base and collector resistors both run down to y = 0, where a wire joins them and
        // (0.8,0) is grounded.
        ResistorElm prb = resistor(1e6, 0.8, 1.8, 0.8, 0);
        ResistorElm prc = resistor(1000, 1, 2, 1, 0);
        add(new GroundElm(0, 0), 0.8, 0, 0.8, -0.5);
        add(new WireElm(0, 0), 0.8, 0, 1, 0);
        this.sim.updateCircuit(1e-5);
        // Current leaves the pnp through its base and collector, so ib and ic are the negatives of
        // the resistor currents, which are taken from each resistor's first end downward.
        assertEquals(-prb.getCurrent(), p.ib, 1e-10);
        assertEquals(-prc.getCurrent(), p.ic, 1e-8);
        assertEquals(p.beta, p.ic / p.ib, 0.01);
    }

    @Test
    void gatesFollowTheirTruthTables()
    {
        // Input a sits at y = 0.1 and b at y = −0.1, each drawn leftward from x = 0.
        LogicInputElm a = add(new LogicInputElm(0, 0), 0, 0.1, -1, 0.1);
        LogicInputElm b = add(new LogicInputElm(0, 0), 0, -0.1, -1, -0.1);
        GateElm[] gates = {new AndGateElm(0, 0), new NandGateElm(0, 0), new OrGateElm(0, 0), new NorGateElm(0, 0), new XorGateElm(0, 0)};
        LogicOutputElm[] outs = new LogicOutputElm[gates.length];
        // gates stacked one below the other, their inputs wired up to the two logic inputs
        for (int g = 0; g != gates.length; g++)
        {
            // Gate g sits at y = −g. Each gate below the first gets two wires joining its points
            // at yy ± 0.1 to those of the gate above at yy + 1 ± 0.1, so every gate reads a and b.
            double yy = -g;
            add(gates[g], 0, yy, 1, yy);
            if (g > 0)
            {
                add(new WireElm(0, 0), 0, yy + 0.1, 0, yy + 1.1);
                add(new WireElm(0, 0), 0, yy - 0.1, 0, yy + 0.9);
            }
            outs[g] = add(new LogicOutputElm(0, 0), 1, yy, 2, yy);
        }
        // The inverter takes a from y = 0.1, and its output element sits at its far end.
        add(new InverterElm(0, 0), 0, 0.1, 1, 0.1);
        LogicOutputElm notOut = add(new LogicOutputElm(0, 0), 1, 0.1, 2, 0.1);
        // Each row holds a, b and then the five expected outputs in the order of the gates array;
        // for example a = true, b = false gives and false, nand true, or true, nor false, xor
        // true.
        boolean[][] expect = { // a b -> and nand or nor xor
            {false, false, false, true, false, true, false},
            {false, true, false, true, true, false, true},
            {true, false, false, true, true, false, true},
            {true, true, true, false, true, false, false}};
        for (boolean[] row : expect)
        {
            a.high = row[0];
            b.high = row[1];
            this.sim.needAnalyze();
            // the gates answer to the inputs of the step before
            this.sim.updateCircuit(3e-6);
            for (int g = 0; g != gates.length; g++)
                assertEquals(row[2 + g], outs[g].isHigh(), gates[g].getClass().getSimpleName() + " " + row[0] + " " + row[1]);
            assertEquals(!row[0], notOut.isHigh());
        }
    }

    @Test
    void transformerStepsVoltageByItsRatio()
    {
        // 10 V 50 Hz on the primary of a 1:2 transformer with a 1 k load: about 20 V amplitude
        ACVoltageElm ac = add(new ACVoltageElm(0, 0), 0, -0.4, 0, 0);
        ac.maxVoltage = 10;
        ac.frequency = 50;
        TransformerElm t = add(new TransformerElm(0, 0), 0, 0, 1, 0);
        t.ratio = 2;
        t.inductance = 10;
        t.setupPoints();
        ResistorElm load = resistor(1000, 1, 0, 1, -0.4);
        add(new GroundElm(0, 0), 0, -0.4, 0, -0.8);
        // With a 20 µs step each updateCircuit(1e-4) is 5 steps, and 6 × 50 updates make 30 ms,
        // one and a half periods of 50 Hz. Only the last 100 updates, 10 ms or half a period, are
        // searched for peaks, which is enough to cover one peak of the magnitude.
        this.sim.setTimeStep(2e-5);
        double max = 0, maxP = 0;
        for (int k = 0; k != 6; k++)
        {
            for (int s = 0; s != 50; s++)
            {
                this.sim.updateCircuit(1e-4);
                if (k >= 4)
                {
                    max = Math.max(max, Math.abs(load.getVoltageDiff()));
                    maxP = Math.max(maxP, Math.abs(t.windingVoltage(0)));
                }
            }
        }
        // The primary peaks at 10 V and the secondary at 2 × 10 = 20 V for the ratio 2.
        assertEquals(10, maxP, 0.05);
        assertEquals(20, max, 0.4);
        // the secondary floats: it is tied to ground through a conductance that carries nothing
        assertEquals(load.getCurrent(), -t.getWindingCurrent(1), 1e-6);

        // centre-tapped 1:2: each half of the secondary gives about 10 V into its own 1 k
        this.sim.init();
        ac = add(new ACVoltageElm(0, 0), 0, -0.4, 0, 0);
        ac.maxVoltage = 10;
        ac.frequency = 50;
        TappedTransformerElm tt = add(new TappedTransformerElm(0, 0), 0, 0, 1, 0);
        tt.ratio = 2;
        tt.inductance = 10;
        ResistorElm upper = resistor(1000, 1, 0, 1, -0.2);
        ResistorElm lower = resistor(1000, 1, -0.2, 1, -0.4);
        // The centre tap at (1,-0.2) is grounded between the two 1 k halves, so the 20 V secondary
        // splits into about 10 V each.
        add(new GroundElm(0, 0), 1, -0.2, 2, -0.2);
        double maxU = 0, maxL = 0;
        // 300 updates of 0.1 ms make 30 ms, and the last 100 of them cover half a period.
        for (int s = 0; s != 300; s++)
        {
            this.sim.updateCircuit(1e-4);
            if (s >= 200)
            {
                maxU = Math.max(maxU, Math.abs(upper.getVoltageDiff()));
                maxL = Math.max(maxL, Math.abs(lower.getVoltageDiff()));
            }
        }
        assertEquals(10, maxU, 0.2);
        assertEquals(10, maxL, 0.2);
        // upper's second post is the grounded tap, so it reads 0 V.
        assertEquals(0, upper.volts[1], 1e-9);
    }
}
