package org.dornenor.simphy.circuit;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.mouseactions.MouseAction;

/**
 * Places a circuit element. The command names the element class ("ResistorElm"); begin() creates
 * it at the pressed point, update() drags its second end and end() adds it to the circuit with
 * the default values of CircuitManager. A plain click gives an element of default length.
 */
public class AddCircuitAction extends MouseAction implements ActionListener
{
    private Class<? extends CircuitElm> elmClass;

    public AddCircuitAction()
    {
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        // the toolbar sends "WireElm", the menus "circuit-WireElm"
        String command = e.getActionCommand();
        command = command.substring(command.lastIndexOf('-') + 1);
        this.elmClass = null;
        try
        {
            Class<?> c = Class.forName(getClass().getPackage().getName() + "." + command);
            if (CircuitElm.class.isAssignableFrom(c)) this.elmClass = c.asSubclass(CircuitElm.class);
        }
        catch (ClassNotFoundException ex)
        {
            this.elmClass = null;
        }
    }

    public synchronized void begin(Vector2 point)
    {
        if (this.elmClass == null) return;
        try
        {
            CircuitElm elm = this.elmClass.getConstructor(double.class, double.class).newInstance(point.x, point.y);
            applyDefaults(elm);
            elm.setupPoints();
            CircuitManager.tempElm = elm;
            setActive(true);
        }
        catch (ReflectiveOperationException ex)
        {
            throw new IllegalStateException("Cannot create circuit element " + this.elmClass.getName(), ex);
        }
    }

    /** Moves the free end; with constrained set the element stays horizontal or vertical. */
    public synchronized void update(Vector2 point, boolean constrained)
    {
        CircuitElm elm = CircuitManager.tempElm;
        if (!isActive() || elm == null) return;
        double px = point.x, py = point.y;
        if (constrained)
        {
            if (Math.abs(px - elm.x) > Math.abs(py - elm.y)) py = elm.y;
            else px = elm.x;
        }
        elm.drag(px, py);
        elm.dragStarted = true;
    }

    public synchronized void end()
    {
        CircuitElm elm = CircuitManager.tempElm;
        boolean wasActive = isActive();
        setActive(false);
        CircuitManager.tempElm = null;
        if (!wasActive || elm == null) return;
        if (elm.x == elm.x2 && elm.y == elm.y2) elm.drag(elm.x + elm.defaultLength, elm.y);
        elm.name = CircuitManager.createElmName(elm);
        SimphyFrame.instance.recordHistory();
        CircuitManager.addElement(elm);
    }

    /** Gives a new element the default values set in the circuit settings. */
    static void applyDefaults(CircuitElm elm)
    {
        if (elm instanceof ResistorElm && !(elm instanceof BulbElm))
            ((ResistorElm) elm).resistance.set(CircuitManager.defaultResistance);
        else if (elm instanceof CapacitorElm)
            ((CapacitorElm) elm).capacitance = CircuitManager.defaultCapacitance * 1e-6;
        else if (elm instanceof InductorElm)
            ((InductorElm) elm).inductance = CircuitManager.defaultInductance * 1e-3;
        else if (elm instanceof VoltageElm && !(elm instanceof LogicInputElm))
        {
            ((VoltageElm) elm).maxVoltage = CircuitManager.defaultVoltage;
            ((VoltageElm) elm).frequency = CircuitManager.defaultFrequency;
        }
    }
}
