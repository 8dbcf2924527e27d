/*
 * Gives the rest of the program static access to one shared circuit simulator. Tools add, look up,
 * move and delete elements; poll feeds mouse and key input; update steps the simulation; render
 * draws it; and serialize and deSerialize save and load the circuit as text. tempElm holds an
 * element the user is still placing and is drawn apart from the circuit. initialize resets the
 * simulator and its display flags, and setSimulation and deSerialize call it first, so either one
 * discards the current circuit.
 */
package org.dornenor.simphy.circuit;

import com.jogamp.opengl.GL2;

import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Iterator;

import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.input.KeyBinding;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.Color;

public class CircuitManager
{
    /**
     * Every static method here works on this one instance.
     */
    static CirSim cirSim = new CirSim();

    protected static WorldSimulation simulation;

    public static CircuitElm tempElm = null; //for user input

    //default circuit stuff
    public static double defaultResistance = 100, defaultCapacitance = 10, defaultInductance = 1;
    public static double defaultVoltage = 100, defaultFrequency = 50;


    public static void initialize()
    {
        cirSim.init();
        // Clearing tempElm drops any element still being placed.
        tempElm = null;
        cirSim.simulationSpeed = 1;
        cirSim.currentSpeed = 1;
        cirSim.showPower = true;
        cirSim.showCurrent = true;
        cirSim.showVoltage = false;

    }

    public static void clearAll()
    {
        initialize();
    }

    public static void setSimulation(WorldSimulation worldSimulation)
    {
        initialize();
        worldSimulation.subtitle = null;
        simulation = worldSimulation;
    }

    public static CircuitElm getElmAtPoint(Vector2 point)
    {
        // The element under the mouse is tried first, so it wins where elements overlap; otherwise
        // the first element in list order that contains the point is returned, or null.
        if (cirSim.mouseElm != null && cirSim.mouseElm.containsPoint(point.x, point.y))
            return cirSim.mouseElm;

        for (CircuitElm elm : cirSim.elmList)
        {
            if (elm.containsPoint(point.x, point.y))
                return elm;
        }
        return null;
    }

    public static boolean isActive()
    {
        return ((cirSim.elmList.size() > 0) || tempElm != null);
    }

    public static CircuitElm getSelectedElm()
    {
        return cirSim.getSelectedElm();
    }

    public static void setSelectedElm(CircuitElm elm)
    {
        cirSim.setSelectedElm(elm);
    }

    public static void moveSelection(double dx, double dy)
    {
        boolean dragged = false;
        int index = 0;
        // The non-short-circuit |= moves every selected element, and reanalysis is requested once
        // if any moveBy reported a change.
        while (index != cirSim.elmList.size())
        {
            CircuitElm elm = cirSim.getElm(index);
            if (elm.isSelected())
            {
                dragged |= elm.moveBy(dx, dy);
            }
            index++;
        }
        if (dragged) cirSim.analyzeFlag = true;
    }

    public static void deleteSelected()
    {
        // History is recorded only when something is selected, but doDelete runs either way.
        if (cirSim.getSelectedElm() != null)
            SimphyFrame.instance.recordHistory();

        cirSim.doDelete();
    }

    public static Collection<CircuitElm> getAllElms()
    {
        // This is the simulator's own list, so changes made through it change the circuit.
        return cirSim.elmList;
    }

    public static CircuitElm getElm(String name)
    {
        if (name == null) return null;
        Iterator<CircuitElm> it = cirSim.elmList.iterator();

        while (it.hasNext())
        {
            CircuitElm elm = it.next();
            // The first element with this exact name wins; an element with a null name never
            // matches.
            if (name.equals(elm.name))
            {
                return elm;
            }
        }
        return null;

    }

    public static String[] getTooltipInfo(Vector2 point)
    {
        return cirSim.getTooltipInfo(point);
    }

    public static void addElement(CircuitElm elm)
    {
        if (elm == null) return;
        cirSim.addElm(elm);
    }

    public static void removeElm(CircuitElm elm)
    {
        if (elm == null) return;

        SimphyFrame.instance.recordHistory();

        cirSim.removeElm(elm);
    }

    public static boolean poll(GestureListener gestureListener, KeyboardHandler keyboardHandler, Vector2 worldPos)
    {
        boolean handledInput = false;
        // Every queued event is passed the same worldPos.
        for (MouseEvent event : gestureListener.getEvents())
        {
            handledInput |= cirSim.handleMouseEvent(worldPos.x, worldPos.y, event);
        }

        // handle keyboard for circuit simulation...
        for (KeyBinding keyBinding : keyboardHandler.keyStates.values())
        {
            // Keys already consumed or with code 0 are skipped, and a key the circuit handles is
            // consumed so later passes skip it.
            if (!keyBinding.isConsumed() && keyBinding.getKeyCode() != 0)
            {
                boolean handledKey = cirSim.handleKey(keyBinding.getKeyCode(), keyBinding.getKeyChar());
                handledInput |= handledKey;

                if (handledKey)
                {
                    keyBinding.consume();
                }
            }
        }

        return handledInput;
    }

    public static void update(double dt)
    {
        cirSim.updateCircuit(dt);
    }

    public static void render(GL2 gl)
    {
        cirSim.renderCircuit(gl);
        // The preview appears only once a drag has started and its end differs from its start, so
        // a plain click draws nothing.
        if (tempElm != null && tempElm.dragStarted)
        {
            if (tempElm.x != tempElm.x2 || tempElm.y != tempElm.y2)
            {
                tempElm.draw(gl);
            }
        }
    }

    public static void setPaused(boolean paused)
    {
        // Pausing goes through stop, resuming only clears stopped, and updateRunState then applies
        // either state.
        if (paused)
            cirSim.stop(null, null);
        else
            cirSim.stopped = false;

        cirSim.updateRunState();
    }

    public static String createElmName(CircuitElm target)
    {
        String name = target.name;
        int index = 1;
        boolean success = false;
        String candidate = null;
        // This finds the lowest n for which "name_n" is unused by any other element, rescanning
        // after each clash. With R_1 and R_2 taken it returns R_3. target is skipped, so it keeps
        // a name it already holds.
        while (!success)
        {
            success = true;
            candidate = String.format("%1$s_%2$d", name, index);

            for (CircuitElm elm : cirSim.elmList)
            {
                if (elm == target) continue;

                if (candidate.equals(elm.name))
                {
                    success = false;
                    index++;
                    break;
                }
            }
        }
        return candidate;
    }

    public static void deleteElmAt(Vector2 point)
    {
        // The element at the point is removed.
        CircuitElm elm = getElmAtPoint(point);
        if (elm != null)
        {
            SimphyFrame.instance.recordHistory();
            cirSim.removeElm(elm);
        }
    }

    public static void deleteShapesInside(AABB aabb)
    {
        // Only elements whose whole bounding box lies inside the area are removed.
        cirSim.selectedArea.set(aabb.getMinX(), aabb.getMinY(), aabb.getMaxX(), aabb.getMaxY());
        int i;
        boolean removedAny = false;
        // Walking from the end keeps the indices valid while elements are removed. History is
        // recorded once, before the first removal.
        for (i = cirSim.elmList.size() - 1; i >= 0; --i)
        {
            CircuitElm ce = cirSim.getElm(i);
            if (cirSim.selectedArea.contains(ce.getBoundingBox()))
            {
                if (!removedAny)
                {//first
                    SimphyFrame.instance.recordHistory();
                }
                removedAny = true;
                cirSim.elmList.remove(ce);
            }
        }
        if (removedAny)//to tell that something has changed
            cirSim.needAnalyze();
    }

    public static String serialize()
    {
        return cirSim.dumpCircuit();
    }

    public static void deSerialize(String str)
    {
        // A null string leaves the current circuit untouched; otherwise everything is cleared
        // before the text is read.
        if (str == null) return;
        initialize();
        cirSim.readSetup(str, false);
    }

    public static double getSimulationTime()
    {
        return cirSim.time;
    }

    public static boolean containsElm(CircuitElm elm)
    {
        return cirSim.elmList.contains(elm);
    }

    public static void setDarkTheme(boolean useDarkTheme)
    {
        cirSim.darkTheme = useDarkTheme;
        // The colours are static fields on CircuitElm, so switching restyles every element at
        // once; the selection colour is cyan in both themes.
        if (useDarkTheme)
        {
            CircuitElm.currentColor = new Color(1f, 1f, 0f, 0.8f);
            CircuitElm.primaryElmColor = Color.WHITE;
            CircuitElm.secondaryElmColor = Color.LIGHTGREY;
            CircuitElm.selectColor = Color.CYAN;
        }
        else
        {
            CircuitElm.currentColor = new Color(0.0f, 0.7f, 0.1f, 0.6f);
            CircuitElm.primaryElmColor = Color.DARKGREEN;
            CircuitElm.secondaryElmColor = Color.GRAY;
            CircuitElm.selectColor = Color.CYAN;
        }

    }

    public static CirSim getCircuitSimulator()
    {
        return cirSim;
    }

}
