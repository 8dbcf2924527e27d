/*
 * Drives CirSim through the fixture's sim and its add helper, which returns the element it is
 * given, placed between two points. From the assertions, a default DC source with a default
 * resistor carries 1 A, and setting the resistor to 50 gives 2 A. That means the default source is
 * 100 V and the default resistance is 100 Ω, which the numbers below rely on. Tests cover the LU
 * routines, stopping on conflicting sources, node sharing, time stepping with its cap, capacitor
 * integration, dump/read round trips, edit values, mouse and key handling, and unit text.
 */
package org.dornenor.simphy.circuit;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.MouseEvent;

import javax.swing.JPanel;

import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.Test;

/**
 * The solver's rules: the LU solve, node joining, faults that stop the circuit, time stepping,
 * saving and loading, editing and clicking.
 */
class CirSimTest extends CircuitFixture
{
    /**
     * Check: 0·1 + 2·2 + 1·3 = 7, 1 + 2 + 3 = 6, and 2·1 + 0 + 3·3 = 11. luSolve overwrites b with
     * the solution.
     */
    @Test
    void luSolvesWithRowExchanges()
    {
        // a zero on the diagonal forces a pivot; solution (1, 2, 3)
        double[][] a = {{0, 2, 1}, {1, 1, 1}, {2, 0, 3}};
        double[] b = {7, 6, 11};
        int[] perm = new int[3];
        assertTrue(CirSim.luFactor(a, 3, perm));
        CirSim.luSolve(a, 3, perm, b);
        assertArrayEquals(new double[]{1, 2, 3}, b, 1e-12);
        // The second row is twice the first, so the matrix is singular and factoring reports
        // false.
        assertFalse(CirSim.luFactor(new double[][]{{1, 2}, {2, 4}}, 2, new int[2]));
    }

    @Test
    void voltageSourceLoopStopsButParallelWiresDoNot()
    {
        // Two sources of 100 V and 5 V are joined in parallel by wires at both ends. They demand
        // different voltages across the same nodes, so the circuit stops, and the stopping element
        // is the fourth element added, the wire at y 0.
        DCVoltageElm b1 = add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        DCVoltageElm b2 = add(new DCVoltageElm(0, 0), 1, 0, 1, 1);
        b2.maxVoltage = 5;
        add(new WireElm(0, 0), 0, 1, 1, 1);
        add(new WireElm(0, 0), 0, 0, 1, 0);
        this.sim.updateCircuit(1e-5);
        assertTrue(this.sim.stopped);
        assertNotNull(this.sim.stopMessage);
        assertEquals(this.sim.elmList.get(3), this.sim.stopElm);
        // mending the circuit lets it run again
        this.sim.removeElm(this.sim.stopElm);
        this.sim.updateCircuit(1e-5);
        assertFalse(this.sim.stopped);

        // init empties the circuit. Two wires in parallel between the same posts are accepted, and
        // together they carry the resistor's 100 V / 100 Ω = 1 A.
        this.sim.init();
        b1 = add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        ResistorElm r = add(new ResistorElm(0, 0), 1, 1, 1, 0);
        WireElm w1 = add(new WireElm(0, 0), 0, 1, 1, 1);
        WireElm w2 = add(new WireElm(0, 0), 0, 1, 1, 1);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-5);
        assertFalse(this.sim.stopped);
        assertEquals(1, r.getCurrent(), 1e-9);
        assertEquals(1, w1.getCurrent() + w2.getCurrent(), 1e-9);
        // resuming clears the fault
        this.sim.stop("paused", null);
        this.sim.stopped = false;
        // Clearing stopped and calling updateRunState removes the message and requests a fresh
        // analysis.
        this.sim.updateRunState();
        assertNull(this.sim.stopMessage);
        assertTrue(this.sim.analyzeFlag);
    }

    @Test
    void separateCircuitsAndDanglingPostsAreSolved()
    {
        // two circuits without ground, one with a resistor hanging from a single node
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        ResistorElm r1 = add(new ResistorElm(0, 0), 0, 1, 0, 0);
        // Runs from the shared node at (0, 1) to a post that nothing else touches, so no current
        // can flow.
        ResistorElm dangling = add(new ResistorElm(0, 0), 0, 1, 0.5, 2);
        DCVoltageElm b2 = add(new DCVoltageElm(0, 0), 5, 0, 5, 1);
        b2.maxVoltage = 20;
        ResistorElm r2 = add(new ResistorElm(0, 0), 5, 1, 5, 0);
        this.sim.updateCircuit(1e-5);
        assertEquals(1, r1.getCurrent(), 1e-9);
        assertEquals(0, dangling.getCurrent(), 1e-9);
        // 20 V / 100 Ω = 0.2 A. This circuit has no ground and no link to the first one.
        assertEquals(0.2, r2.getCurrent(), 1e-9);
        // posts at one place share a node that lists every element joined there
        assertEquals(3, this.sim.getNode(r1.nodes[0]).links.size());
    }

    @Test
    void linearCircuitSolvesOncePerStepAndTimeAdvances()
    {
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        add(new ResistorElm(0, 0), 0, 1, 0, 0);
        this.sim.simulationSpeed = 0.5;
        this.sim.updateCircuit(2e-5);
        assertEquals(1e-5, this.sim.time, 1e-15);
        // no more steps than the cap in one call
        this.sim.simulationSpeed = 1;
        // A full second at speed 1 would be a million steps, but the call stops after
        // MAX_STEPS_PER_UPDATE.
        this.sim.updateCircuit(1);
        assertEquals(1e-5 + CirSim.MAX_STEPS_PER_UPDATE * 1e-6, this.sim.time, 1e-12);
    }

    @Test
    void capacitorDischargeIsStable()
    {
        // a charged 1 uF capacitor across 1 k: v = v0 exp(-t/RC); trapezoidal steps of RC/10
        CapacitorElm c = add(new CapacitorElm(0, 0), 0, 0, 0, 1);
        // RC = 1000 Ω · 1 µF = 1 ms. lastCurrent is -10 V / 1000 Ω, so the capacitor starts
        // already discharging into the resistor.
        c.capacitance = 1e-6;
        c.lastVoltage = 10;
        c.lastCurrent = -10e-3;
        ResistorElm r = add(new ResistorElm(0, 0), 0, 1, 0, 0);
        r.resistance.set(1000);
        this.sim.setTimeStep(1e-4);
        // 2 ms is 2 RC, 20 steps of 0.1 ms: 10·e^-2 ≈ 1.353 V, within 0.01.
        this.sim.updateCircuit(2e-3);
        assertEquals(10 * Math.exp(-2), c.getVoltageDiff(), 0.01);
        // The resistor's current v/R equals the capacitor's current with the sign reversed.
        assertEquals(c.getVoltageDiff() / 1000, -c.getCurrent(), 1e-9);
    }

    @Test
    void dumpAndReadSetupRestoreTheCircuit()
    {
        DCVoltageElm b = add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        b.maxVoltage = 12;
        ResistorElm r = add(new ResistorElm(0, 0), 0, 1, 1, 1);
        r.setEditValue(0, "2k");
        r.name = "R 1";
        r.showValues = false;
        CapacitorElm c = add(new CapacitorElm(0, 0), 1, 1, 1, 0);
        c.setEditValue(0, 4.7e-6);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        add(new SwitchElm(0, 0), 3, 0, 3, 1);
        add(new LEDElm(0, 0), 4, 0, 4, 1);
        add(new TappedTransformerElm(0, 0), 5, 0, 6, 0);
        add(new LogicInputElm(0, 0), 7, 0, 7, 1);
        this.sim.updateCircuit(1e-4);
        String text = this.sim.dumpCircuit();

        CirSim other = new CirSim();
        // The circuit is read into a fresh CirSim, and its dump must match the original text
        // exactly.
        other.readSetup(text, false);
        assertEquals(text, other.dumpCircuit());
        // getElm indexes elements in the order they were added.
        ResistorElm r2 = (ResistorElm) other.getElm(1);
        assertEquals("R 1", r2.getName());
        assertFalse(r2.showValues);
        assertEquals(2000, r2.resistance.getValue(), 1e-9);
        CapacitorElm c2 = (CapacitorElm) other.getElm(2);
        // The capacitor's voltage is saved and restored, so the reloaded circuit continues from
        // the same charge.
        assertEquals(c.getVoltageDiff(), c2.lastVoltage, 1e-12);
        other.updateCircuit(1e-6);
        assertEquals(c2.getCurrent(), r2.getCurrent(), 1e-9);
        // The first circuit has moved on by one step since the dump, hence the looser tolerance.
        assertEquals(c.getCurrent(), c2.getCurrent(), 1e-5);
    }

    @Test
    void editsAndGeneralValuesChangeTheElement()
    {
        ResistorElm r = add(new ResistorElm(0, 0), 0, 1, 0, 0);
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        EditInfo ei = r.getEditInfo(0);
        assertEquals(EditInfo.TYPE.EXPRESSION, ei.type);
        r.setEditValue(0, "50");
        this.sim.updateCircuit(1e-5);
        // 100 V / 50 Ω = 2 A.
        assertEquals(100.0 / 50, r.getCurrent(), 1e-9);

        ACVoltageElm ac = new ACVoltageElm(0, 0);
        assertEquals(EditInfo.TYPE.DOUBLE, ac.getEditInfo(1).type);
        // An AC source has no edit field at index 4.
        assertNull(ac.getEditInfo(4));
        Switch2Elm s2 = new Switch2Elm(0, 0);
        s2.position = 1;
        assertEquals(EditInfo.TYPE.CHOICE, s2.getEditInfo(0).type);
        // Position 1 is shown as the second throw.
        assertEquals("Throw 2", s2.getEditInfo(0).value);

        r.setGeneralValue(1, "Load");
        r.setGeneralValue(5, Boolean.FALSE);
        r.setGeneralValue(7, "4");
        assertEquals("Load", r.getGeneralValue(1));
        assertEquals(Boolean.FALSE, r.getGeneralValue(5));
        // The string "4" given for field 7 reads back as the double 4.0.
        assertEquals(4.0, r.getGeneralValue(7));
        // Field 2 reads back the element's type name.
        assertEquals("Resistor", r.getGeneralValue(2));
    }

    @Test
    void mouseSelectsDragsAndTogglesSwitches()
    {
        JPanel src = new JPanel();
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        SwitchElm s = add(new SwitchElm(0, 0), 0, 1, 1, 1);
        ResistorElm r = add(new ResistorElm(0, 0), 1, 1, 1, 0);
        add(new WireElm(0, 0), 1, 0, 0, 0);

        // (0.5, 1) is the middle of the switch from (0, 1) to (1, 1). A click there closes the
        // switch and selects it, completing the 1 A loop.
        assertTrue(this.sim.handleMouseEvent(0.5, 1, new MouseEvent(src, MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)));
        assertTrue(s.closed);
        assertEquals(s, this.sim.getSelectedElm());
        this.sim.updateCircuit(1e-5);
        assertEquals(1, r.getCurrent(), 1e-9);
        // The tooltip for the switch has three lines.
        assertEquals(3, this.sim.getTooltipInfo(new Vector2(0.5, 1)).length);

        // Pressing on the resistor's middle at (1, 0.5) selects it. Dragging 0.3 to the right
        // moves it and marks the circuit for reanalysis.
        this.sim.handleMouseEvent(1, 0.5, new MouseEvent(src, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1));
        assertTrue(this.sim.handleMouseEvent(1.3, 0.5, new MouseEvent(src, MouseEvent.MOUSE_DRAGGED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)));
        assertEquals(1.3, r.x, 1e-9);
        assertTrue(this.sim.analyzeFlag);
        // moved off the circuit the resistor carries nothing
        this.sim.updateCircuit(1e-5);
        // After the move, the resistor's posts no longer meet the wire or the switch, so no
        // current flows.
        assertEquals(0, r.getCurrent(), 1e-9);

        // Delete removes the selected resistor.
        assertTrue(this.sim.handleKey(java.awt.event.KeyEvent.VK_DELETE, (char) 127));
        assertFalse(this.sim.elmList.contains(r));
        // A press on empty space is not handled and clears the selection.
        assertFalse(this.sim.handleMouseEvent(5, 5, new MouseEvent(src, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1)));
        assertNull(this.sim.getSelectedElm());
    }

    @Test
    void unitTextUsesSiPrefixes()
    {
        // 4700 is written with the k prefix, followed by the ohm sign.
        assertEquals("4.7 k\u03a9", CircuitElm.getUnitText(4700, CirSim.ohmString));
        assertEquals("-2.5 mA", CircuitElm.getCurrentText(-0.0025));
        // 1e-5 F is written with the µ prefix as 10 µF.
        assertEquals("10 \u03bcF", CircuitElm.getShortUnitText(1e-5, "F"));
        assertEquals("0 V", CircuitElm.getVoltageText(0));
    }

    @Test
    void wireLeftOutOfAWireLoopShowsItsNodeVoltage()
    {
        // Two wires in parallel between the same posts, as in the second circuit of the
        // source-loop test.
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        add(new ResistorElm(0, 0), 1, 1, 1, 0);
        WireElm w1 = add(new WireElm(0, 0), 0, 1, 1, 1);
        WireElm w2 = add(new WireElm(0, 0), 0, 1, 1, 1);
        add(new WireElm(0, 0), 1, 0, 0, 0);
        this.sim.updateCircuit(1e-5);
        // Both wires must show their node's real voltage, not 0. Both wires get the same values,
        // even though only one of them can stand in the solved wire loop.
        assertNotEquals(0, w1.volts[0]);
        assertEquals(w1.volts[0], w2.volts[0], 1e-12);
        assertEquals(w1.volts[1], w2.volts[1], 1e-12);
    }

    @Test
    void noElapsedTimeTakesNoStep()
    {
        add(new DCVoltageElm(0, 0), 0, 0, 0, 1);
        add(new ResistorElm(0, 0), 0, 1, 0, 0);
        this.sim.updateCircuit(1e-5);
        double time = this.sim.time;
        // Zero elapsed time must leave the circuit's time unchanged.
        this.sim.updateCircuit(0);
        assertEquals(time, this.sim.time, 0);
    }
}
