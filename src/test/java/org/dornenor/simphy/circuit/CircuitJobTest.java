/*
 * Drives the running program as a user would: a circuit tool is chosen by its toolbar command and
 * dragged from one point to another, canvas clicks are sent as mouse events, and edits go through
 * the property table, the delete tool, Ctrl+Z, files and scripts. startProgram launches the frame
 * once for the class and every test shares it. clearCircuit therefore stops a running simulation
 * and empties the circuit before each test, and a test that changes a shared setting puts it back.
 * Work on the frame goes through EventQueue.invokeAndWait, and results that appear only once the
 * simulation runs are polled with await.
 */
package org.dornenor.simphy.circuit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JTextField;
import javax.swing.JToggleButton;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.controls.ControlButton;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.dialogs.OpenDialogs;
import org.dornenor.simphy.gui.Grapher;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.panels.CircuitSettingsPanel;
import org.dornenor.simphy.panels.propertytable.PropertyTable;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.xml.SimulationParser;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The circuit jobs in the running program: elements are placed with the circuit tool as the
 * canvas drives it (press, drag, release), then run, edited, deleted, saved, scripted and graphed.
 */
class CircuitJobTest
{
    /**
     * The frame and its circuit tool are static because the program is started once and reused by
     * every test.
     */
    static SimphyFrame frame;
    static AddCircuitAction tool;

    /** Every circuit tool of the toolbar. */
    static final String[] TOOLS = { "WireElm", "ResistorElm", "CapacitorElm", "InductorElm", "SwitchElm", "Switch2Elm",
            "PotElm", "BulbElm", "DCVoltageElm", "ACVoltageElm", "RailElm", "ACRailElm", "CurrentElm", "GroundElm",
            "AmmeterElm", "VoltmeterElm", "GalvanometerElm", "OutputElm", "DiodeElm", "ZenerElm", "LEDElm",
            "NTransistorElm", "PTransistorElm", "TransformerElm", "TappedTransformerElm", "LogicInputElm",
            "LogicOutputElm", "InverterElm", "AndGateElm", "NandGateElm", "OrGateElm", "NorGateElm", "XorGateElm" };

    @BeforeAll
    static void startProgram() throws Exception
    {
        frame = RunningProgram.start();
        // The tool is a private field of the frame, read by reflection so that tests can drive it
        // without the canvas.
        tool = frameField("addCircuitAction", AddCircuitAction.class);
    }

    @BeforeEach
    void clearCircuit() throws Exception
    {
        EventQueue.invokeAndWait(() -> {
            // Both steps run on the event thread, where the frame does its work; stop is sent only
            // when the frame is not already paused.
            if (!frame.isPaused()) frame.actionPerformed(new ActionEvent(frame, 0, "stop"));
            CircuitManager.clearAll();
        });
    }

    /** Chooses the tool as the toolbar does and draws the element from one end to the other. */
    static CircuitElm place(String elm, double x1, double y1, double x2, double y2) throws Exception
    {
        // The tool's command is fired and idle is awaited before the drag begins, so the choice
        // has taken effect.
        frame.fireCommand("circuit-" + elm, false);
        RunningProgram.idle();
        int before = CircuitManager.getAllElms().size();
        EventQueue.invokeAndWait(() -> {
            // begin, update and end stand for press, drag and release, in world coordinates.
            tool.begin(new Vector2(x1, y1));
            tool.update(new Vector2(x2, y2), false);
            tool.end();
        });
        // Exactly one element must be added, and it is read at index before, which relies on new
        // elements going to the end of the list.
        assertEquals(before + 1, CircuitManager.getAllElms().size(), elm + " is placed");
        return CircuitManager.getCircuitSimulator().getElm(before);
    }

    /** The frame's private field of that name. */
    static <T> T frameField(String name, Class<T> type) throws Exception
    {
        // getDeclaredField also finds private fields, and setAccessible lets the test read one.
        Field f = SimphyFrame.class.getDeclaredField(name);
        f.setAccessible(true);
        return type.cast(f.get(frame));
    }

    /** Opens the circuit settings from the circuit toolbar; a second click on the returned button closes them. */
    static ControlButton openCircuitSettings() throws Exception
    {
        // Toolbar 1 is the circuit toolbar and controlButtons[1] is its settings button; clicking
        // it opens the settings panel.
        EventQueue.invokeAndWait(() -> frame.showToolbar(1));
        ControlButton settings = frameField("controlButtons", ControlButton[].class)[1];
        EventQueue.invokeAndWait(settings::doClick);
        return settings;
    }

    static void await(BooleanSupplier condition, String message) throws Exception
    {
        // Polls every 20 ms and fails with the message once 10 seconds pass without the condition
        // holding.
        for (long end = System.currentTimeMillis() + 10000; !condition.getAsBoolean(); Thread.sleep(20))
            assertTrue(System.currentTimeMillis() < end, message);
    }

    /** Battery (100 V by default) up the left side, the resistor across the top, wires back. */
    static ResistorElm loop() throws Exception
    {
        // The four pieces close one loop (0,0) → (0,1) → (1,1) → (1,0) → (0,0); with the battery's
        // default 100 V and the resistor's 100 Ω it carries 1 A.
        place("DCVoltageElm", 0, 0, 0, 1);
        ResistorElm r = (ResistorElm) place("ResistorElm", 0, 1, 1, 1);
        place("WireElm", 1, 1, 1, 0);
        place("WireElm", 1, 0, 0, 0);
        return r;
    }

    @Test
    void everyToolPlacesItsElementWithAName() throws Exception
    {
        for (int i = 0; i < TOOLS.length; i++)
        {
            // Each tool gets its own row at y = −i, 0.4 units long, so no two elements touch.
            // Names must be word characters, an underscore and one digit.
            CircuitElm e = place(TOOLS[i], 0, -i, 0.4, -i);
            assertEquals(TOOLS[i], e.getClass().getSimpleName());
            assertTrue(e.name.matches("\\w+_\\d"), e.name);
            assertEquals(0.4, e.x2 - e.x, 1e-9);
        }
        // a plain click gives an element of the default length
        frame.fireCommand("circuit-ResistorElm", false);
        RunningProgram.idle();
        // begin followed by end with no update is a plain click, and as this test's second
        // resistor it must be named R_2.
        EventQueue.invokeAndWait(() -> {
            tool.begin(new Vector2(3, 3));
            tool.end();
        });
        CircuitElm r = CircuitManager.getElm("R_2");
        assertNotNull(r);
        assertEquals(r.defaultLength, r.x2 - r.x, 1e-9);
    }

    @Test
    void unknownToolCommandPlacesNothing() throws Exception
    {
        // No element has that name, so the tool places nothing and the circuit stays inactive.
        frame.fireCommand("circuit-NoSuchElm", false);
        RunningProgram.idle();
        EventQueue.invokeAndWait(() -> {
            tool.begin(new Vector2(0, 0));
            tool.end();
        });
        assertFalse(CircuitManager.isActive());
    }

    @Test
    void startingTheProgramRunsTheWiredCircuitAndEditsTakeEffect() throws Exception
    {
        ResistorElm r = loop();
        // The start action runs the simulation, and await waits for the solver to reach 100 / 100
        // = 1 A.
        EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "start")));
        await(() -> Math.abs(r.getCurrent() - 1.0) < 1e-6, "100 V over 100 ohm drives 1 A");

        // the property table edits the resistance (its first circuit row after the general rows)
        EventQueue.invokeAndWait(() -> frame.propertyTable.applyCircuitProperty(r, 9, "400"));
        await(() -> Math.abs(r.getCurrent() - 0.25) < 1e-6, "400 ohm takes 0.25 A");
        assertEquals(100, r.getVoltageDiff(), 1e-6);
    }

    @Test
    void aTimeStepTypedInTheCircuitSettingsTakesEffect() throws Exception
    {
        ControlButton settings = openCircuitSettings();
        Component panel = Arrays.stream(Window.getWindows())
                .flatMap(w -> OpenDialogs.all(w, CircuitSettingsPanel.class).stream()).findFirst().get();
        // The panel's first SliderWithField is the time step, edited through its formatted text
        // field.
        SliderWithField timeStep = OpenDialogs.all(panel, SliderWithField.class).get(0);
        double before = CircuitManager.getCircuitSimulator().getTimeStep();
        JFormattedTextField field = OpenDialogs.all(timeStep, JFormattedTextField.class).get(0);
        EventQueue.invokeAndWait(() -> {
            // Typing 20 and committing yields 2e-5 s, so the field is in microseconds; the second
            // click on the settings button closes the panel. The old step is set back afterwards
            // so that later tests on the shared frame don't inherit it.
            field.setText("20");
            try { field.commitEdit(); } catch (ParseException e) { throw new AssertionError(e); }
            settings.doClick();
        });
        assertEquals(2e-5, CircuitManager.getCircuitSimulator().getTimeStep(), 1e-12);
        CircuitManager.getCircuitSimulator().setTimeStep(before);
    }

    /** A left click on the canvas where the world point shows, event by event as the windowing system sends it. */
    static void click(double x, double y) throws Exception
    {
        Point p = RunningProgram.pixel(new Vector2(x, y));
        // Moved, pressed, released and clicked are sent in that order, with the button-1 mask held
        // only on the press.
        RunningProgram.mouse(MouseEvent.MOUSE_MOVED, p.x, p.y, 0, MouseEvent.NOBUTTON);
        RunningProgram.mouse(MouseEvent.MOUSE_PRESSED, p.x, p.y, InputEvent.BUTTON1_DOWN_MASK, MouseEvent.BUTTON1);
        RunningProgram.mouse(MouseEvent.MOUSE_RELEASED, p.x, p.y, 0, MouseEvent.BUTTON1);
        RunningProgram.mouse(MouseEvent.MOUSE_CLICKED, p.x, p.y, 0, MouseEvent.BUTTON1);
    }

    @Test
    void inCircuitModeClicksSelectAResistorToggleASwitchAndTheGraphToolGraphsAnElement() throws Exception
    {
        // The loop is two units wide with a switch along the bottom; the switch starts open, so
        // nothing flows until it is clicked.
        place("DCVoltageElm", 0, 0, 0, 2);
        ResistorElm r = (ResistorElm) place("ResistorElm", 0, 2, 2, 2);
        place("WireElm", 2, 2, 2, 0);
        SwitchElm s = (SwitchElm) place("SwitchElm", 2, 0, 0, 0);
        JToggleButton circuitMode = frameField("modeButtons", JToggleButton[].class)[1];
        // Circuit mode is switched on, the tool is reset and activeTool is set to −1, so that
        // clicks select and toggle rather than place; then the run starts.
        EventQueue.invokeAndWait(() -> {
            circuitMode.doClick();
            frame.resetTool();
            frame.activeTool = -1;
            frame.actionPerformed(new ActionEvent(frame, 0, "start"));
        });
        // (1,2) is the middle of the resistor, so the property table's row 1, column 1 must then
        // show its name; (1,0) is the middle of the switch.
        click(1, 2);
        await(() -> r.name.equals(frame.propertyTable.getTable().getModel().getValueAt(1, 1)), "the property table shows the clicked resistor");
        click(1, 0);
        await(() -> Math.abs(r.getCurrent() - 1.0) < 1e-6, "the click closes the switch: 100 V over 100 ohm drives 1 A");
        assertTrue(CircuitManager.containsElm(r) && CircuitManager.containsElm(s));

        click(1, 2);
        // the resistance (its first circuit row after the general rows) is typed into the property table
        PropertyTable t = frame.propertyTable.getTable();
        // convertRowIndexToView maps the model's row 9, the resistance, to where the table shows
        // it. Every text field in the editor gets 400, and stopCellEditing commits the value.
        EventQueue.invokeAndWait(() -> t.editCellAt(t.convertRowIndexToView(9), 1));
        EventQueue.invokeAndWait(() -> {
            for (Component c : ((Container) t.getEditorComponent()).getComponents())
                if (c instanceof JTextField) ((JTextField) c).setText("400");
            t.getCellEditor().stopCellEditing();
        });
        await(() -> Math.abs(r.getCurrent() - 0.25) < 1e-6, "400 ohm takes 0.25 A");

        // tool-2 selects the graph tool, and clicking the resistor then adds its graph widget.
        EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "tool-2")));
        click(1, 2);
        await(() -> GuiManager.getGraphWidget(r) != null, "the graph tool shows the resistor's graph");
    }

    @Test
    void deleteRemovesTheClickedElement() throws Exception
    {
        ResistorElm r = loop();
        EventQueue.invokeAndWait(() -> {
            // A press at the resistor's middle (0.5,1) goes straight to the simulator, which must
            // report it handled; the delete action then removes that element and leaves three.
            MouseEvent press = new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_PRESSED, 0, 0, 0, 0, 1, false, MouseEvent.BUTTON1);
            assertTrue(CircuitManager.getCircuitSimulator().handleMouseEvent(0.5, 1, press));
            frame.actionPerformed(new ActionEvent(frame, 0, "delete"));
        });
        assertFalse(CircuitManager.containsElm(r));
        assertEquals(3, CircuitManager.getAllElms().size());
    }

    @Test
    void inCircuitModeTheDeleteToolsClickRemovesTheElementUnderItAndCtrlZBringsItBack() throws Exception
    {
        // graphs left by other tests would cover the resistor
        EventQueue.invokeAndWait(() -> GuiManager.getSimphyWidgets().forEach(w -> {
            if (w instanceof Grapher) GuiManager.removeWidget(w);
        }));
        ResistorElm r = loop();
        JToggleButton circuitMode = frameField("modeButtons", JToggleButton[].class)[1], delete = frameField("deleteToggle", JToggleButton.class);
        EventQueue.invokeAndWait(() -> {
            if (!circuitMode.isSelected()) circuitMode.doClick();
        });
        // with no tool the resistor was last under the cursor: a click elsewhere must not delete it
        frame.fireCommand("tool-move", false);
        RunningProgram.idle();
        // Hovering over (0.5,1) with the move tool makes the resistor the last element under the
        // cursor before the delete toggle is turned on.
        Point p = RunningProgram.pixel(new Vector2(0.5, 1));
        RunningProgram.mouse(MouseEvent.MOUSE_MOVED, p.x, p.y, 0, MouseEvent.NOBUTTON);
        EventQueue.invokeAndWait(delete::doClick);
        // (2,0.5) lies outside the loop, so no element is under this click.
        click(2, 0.5);
        assertEquals(4, CircuitManager.getAllElms().size(), "a click on empty canvas deletes nothing");
        click(0.5, 1);
        await(() -> CircuitManager.getAllElms().size() == 3, "the clicked resistor is deleted");
        assertFalse(CircuitManager.containsElm(r));
        // Ctrl and Z are pressed and then both released, each event carrying the Ctrl mask and
        // dispatched to the canvas, with two frames between the presses and the releases.
        for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED })
        {
            for (int key : new int[] { KeyEvent.VK_CONTROL, KeyEvent.VK_Z })
                EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, id, System.currentTimeMillis(),
                        InputEvent.CTRL_DOWN_MASK, key, KeyEvent.CHAR_UNDEFINED)));
            RunningProgram.frames(2);
        }
        // Undo must bring the resistor back under its old name R_1 and restore four elements.
        await(() -> CircuitManager.getElm("R_1") != null && CircuitManager.getAllElms().size() == 4, "Ctrl+Z brings the resistor back");
    }

    @Test
    void savedCircuitOpensAgainWithItsValues(@TempDir Path dir) throws Exception
    {
        ResistorElm r = loop();
        // the circuit is changed on the event queue, where the canvas draws it
        EventQueue.invokeAndWait(() -> r.setEditValue(0, "250"));
        frame.simulation.speedFactor = 0; // the access level a free licence may open
        String xml = SimulationSerializer.serialize(frame.simulation);
        assertEquals(4, CircuitManager.getAllElms().size());

        // Parsing the serialized text back checks that it loads before it is written to a file.
        WorldSimulation parsed = SimulationParser.loadString(xml);
        assertNotNull(parsed.fileName, "the circuit is in the file");

        File file = dir.resolve("circuit.xml").toFile();
        Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
        // The circuit is cleared before the file is opened, so the four elements found afterwards
        // come from the file.
        EventQueue.invokeAndWait(() -> {
            CircuitManager.clearAll();
            try
            {
                frame.openSimulationFile(file, true);
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        await(() -> CircuitManager.getAllElms().size() == 4, "the circuit is opened");
        ResistorElm opened = (ResistorElm) CircuitManager.getElm("R_1");
        assertEquals(250, opened.resistance.getValue(), 1e-9);
        // One 1 ms update solves the opened circuit without starting the run: 100 V / 250 Ω = 0.4
        // A.
        EventQueue.invokeAndWait(() -> CircuitManager.update(1e-3));
        assertEquals(0.4, opened.getCurrent(), 1e-6);
    }

    @Test
    void scriptsReadAndSetElementValuesAndGraphThem() throws Exception
    {
        ResistorElm r = loop();
        Object[] result = new Object[2];
        EventQueue.invokeAndWait(() -> {
            try
            {
                // a world with a script gets the script engine, as on opening its file
                frame.simulation.label = "var probe = 1;";
                ScriptManager.setSimulation(frame.simulation);
                ScriptManager.recompileScript();
                // Parameter 0 is the resistance: setParam writes 50, getParam reads it back, and
                // an unknown name gives null.
                ScriptManager.eval("Circuit.getElement('R_1').setParam(0, '50')");
                result[0] = ScriptManager.eval("Circuit.getElement('R_1').getParam(0)");
                result[1] = ScriptManager.eval("Circuit.getElement('nothing')");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        assertEquals(50, Double.parseDouble(String.valueOf(result[0])), 1e-9);
        assertEquals(null, result[1]);
        assertEquals(50, r.resistance.getValue(), 1e-9);

        Grapher[] g = new Grapher[2];
        EventQueue.invokeAndWait(() -> {
            try
            {
                // addGraph creates the resistor's graph, and getGraph must return that same one.
                g[0] = (Grapher) ScriptManager.eval("Circuit.addGraph(Circuit.getElement('R_1'))");
                g[1] = (Grapher) ScriptManager.eval("Circuit.getGraph(Circuit.getElement('R_1'))");
            }
            catch (Exception e)
            {
                throw new IllegalStateException(e);
            }
        });
        assertSame(r, g[0].getGraphObject());
        assertSame(g[0], g[1]);
        // current (mA) against time
        EventQueue.invokeAndWait(() -> g[0].setParams(new int[] { 0 }, new int[] { 3 }));
        EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, "start")));
        Object series = ((Grapher.Plotter) g[0].getBeanWidget()).getSeries(0);
        // The series' maxY and minY fields are read by reflection while the run draws the graph.
        Field maxY = series.getClass().getField("maxY"), minY = series.getClass().getField("minY");
        maxY.setAccessible(true);
        minY.setAccessible(true);
        await(() -> {
            try
            {
                // a flat line is drawn in a band around its value
                return Math.abs(0.5 * (minY.getDouble(series) + maxY.getDouble(series)) - 2000) < 1e-6;
            }
            catch (IllegalAccessException e)
            {
                throw new IllegalStateException(e);
            }
        }, "the graph plots the current of 2 A in mA");
    }

    @Test
    void theCircuitSettingsShowTheVoltageAndPowerChoicesOfTheSimulator() throws Exception
    {
        ControlButton settings = openCircuitSettings();
        Component panel = Arrays.stream(Window.getWindows())
                .flatMap(w -> OpenDialogs.all(w, CircuitSettingsPanel.class).stream()).findFirst().get();
        // The first two check boxes must mirror the simulator's showVoltage and showPower, and the
        // last click closes the panel again.
        List<JCheckBox> boxes = OpenDialogs.all(panel, JCheckBox.class); // voltage, power, then current's
        CirSim sim = CircuitManager.getCircuitSimulator();
        assertEquals(sim.showVoltage, boxes.get(0).isSelected());
        assertEquals(sim.showPower, boxes.get(1).isSelected());
        EventQueue.invokeAndWait(settings::doClick);
    }
}
