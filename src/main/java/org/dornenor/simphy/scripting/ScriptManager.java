/*
 * Runs the user's JavaScript for a simulation on one shared Nashorn engine in ES6 mode, and calls
 * the script's named callbacks from simulation, input, GUI and contact events. All state is
 * static: the engine, its engine-scope bindings, the current script text, an error map keyed by
 * line, and flags that record which callbacks survived a trial call. A compile runs in this order:
 * create the engine if needed, reset the bindings, evaluate the script, probe the callbacks, then
 * start if not paused. Each update runs timers, world_onUpdate, queued widget events and collected
 * contacts, and poll sends input to the world canvas and then to the script.
 */
package org.dornenor.simphy.scripting;

import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.script.Bindings;
import javax.script.Invocable;
import javax.script.ScriptContext;
import javax.script.ScriptEngine;
import javax.script.ScriptException;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import org.dyn4j.collision.manifold.Manifold;
import org.dyn4j.collision.narrowphase.Penetration;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.Step;
import org.dyn4j.dynamics.StepListener;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.ContactConstraint;
import org.dyn4j.dynamics.contact.ContactListener;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.PersistedContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.input.KeyBinding;
import org.dornenor.simphy.input.KeyboardHandler;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.PointerRecord;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.canvas.scene2d.Actions;
import org.dornenor.simphy.gfx.canvas.scene3d.Threed;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.WidgetListener;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.console.SimphyConsole;

public class ScriptManager {
    /**
     * Starts true and is later copied from the frame's pause state; it gates the step listener and
     * makes recordPenetration reject contacts.
     */
    private static boolean paused = true;
    /**
     * Set when a script string is stored and again after a compile; recompileScript and stop do
     * nothing while it is false.
     */
    private static boolean active = false;
    //--Script execution ------------------------------------------------------//
    protected static ScriptEngine engine;
    private static Invocable invokable;
    protected static String script = null;
    /**
     * Keyed by line number, so a later error on the same line replaces the earlier one.
     */
    protected static HashMap<Integer, SimphyScriptException> errors =
            new HashMap<>();

    /**
     * Registered with the world only when world_onCollision passes its trial call, and removed on
     * every reset.
     */
    private static CollisionsListener collisionListener =
            new CollisionsListener();

    private static final GuiEventListener guiListener;
    private static final App app;
    private static final WorldManager worldManager;
    private static final Widgets widgets;
    private static final Actions actions;
    private static final Resources resources;
    private static final Geometry geometry;
    private static final Circuit circuits;
    private static final PreferencesWrapper preferences;

    /**
     * Replaced by a fresh object on every reset, so any reference taken before a reset points at
     * the discarded scope.
     */
    static Bindings bindings;
    private static WorldSimulation simulation = null;
    private static TaggedLogger LOG = TaggedLogger.forTag(ScriptManager.class.getName());
    private static boolean isUpdateActive;
    private static boolean isOnCollisionActive;
    private static boolean isMouseEventActive;
    private static boolean isKeyEventActive;

    private static SimphyConsole console;

    /**
     * Must be true for updateBindingVariables to copy GUI globals into the script scope.
     */
    public static boolean importVariables = false;

    //--Dummy variables----------------------//
    private static SimphyBody dummyBody;
    /**
     * Placeholder for trial calls, also reused as scratch by pollMouseEvents, which overwrites it
     * with pointer coordinates before converting them to world space.
     */
    private static Vector2 dummyPoint;

    static {
        app = App.getInstance();
        actions = Actions.getInstance();
        console = SimphyConsole.getInstance();
        worldManager = WorldManager.getInstance();
        widgets = Widgets.getInstance();
        geometry = Geometry.getInstance();
        circuits = Circuit.getInstance();
        resources = Resources.getInstance();
        preferences = PreferencesWrapper.getInstance();

        guiListener = new GuiEventListener();

        dummyBody = new SimphyBody();
        dummyPoint = new Vector2();
    }

    /**
     * Must run before resetScript, which returns early while the engine is null; ScriptClassFilter
     * decides which Java classes scripts may reach.
     */
    private static void init() {
        GuiManager.setGuiListener(guiListener);

        engine = new NashornScriptEngineFactory().getScriptEngine(new String[]{"--language=es6"}, ScriptManager.class.getClassLoader(),
                                                                  new ScriptClassFilter());
        bindings = engine.getBindings(ScriptContext.ENGINE_SCOPE);
        invokable = (Invocable) engine;
    }

    public static ScriptEngine getEngine() {
        return engine;
    }

    public static void setSimulation(WorldSimulation simulation) {
        // The reset runs while the old simulation is still stored, so the contact listener is
        // removed from the old world and not the new one.
        if (script != null && !script.isBlank()) {
            resetScript();
        }

        ScriptManager.simulation = simulation;
        worldManager.setSimulation(ScriptManager.simulation);
        widgets.setGui(GuiManager.getGui());

        // A missing or blank label means the simulation has no script, and no engine is created
        // for it.
        if (simulation.label == null || simulation.label.isBlank()) {
            return;
        }

        if (engine == null) {
            init();
        }

        // With recompile false the text is only stored and marked active; nothing is evaluated
        // until recompileScript runs.
        setScript(simulation.label, false);

        paused = !ScriptManager.simulation.isRunning();
        ScriptDialog.setScript(script);
    }

    public static Object eval(String code) throws ScriptException {
        if (code == null || code.isEmpty()) {
            return null;
        }
        // Null or empty code returns null without touching the engine; other code starts the
        // engine with its host objects if no script has yet (the console may come first).
        if (engine == null) {
            init();
            resetScript();
        }
        // Unlike setScript and runFunction, a script error here reaches the caller and is not
        // recorded in errors.
        return engine.eval(code, bindings);
    }

    public static String getScript() {
        return script;
    }

    /**
     * this function resets script variables
     */
    private static void resetScript() {
        // Without an engine there is nothing to reset, and the script text and flags are left as
        // they are.
        if (engine == null) {
            return;
        }

        errors.clear();
        bindings.clear();

        // The new engine-scope bindings drop every global that the previous script defined.
        bindings = engine.createBindings();
        bindings.clear();

        engine.setBindings(bindings, ScriptContext.ENGINE_SCOPE);

        errors.clear();

        // Timers are cleared so that callbacks of the discarded script cannot fire later.
        app.clearAllTimers();
        script = null;

        // All callback flags go false, so updates and polls skip the script until setScript probes
        // the functions again.
        active = false;
        isUpdateActive = false;
        isOnCollisionActive = false;
        isMouseEventActive = false;
        isKeyEventActive = false;

        SimphyFrame.instance.worldCanvas.reset();

        GuiManager.getGui().resetCanvasWidget(GuiManager.getGui().getDesktop());
        collisionListener.clearPending();

        // Detaches the contact listener that setScript attached when a collision callback existed.
        if (simulation != null) {
            simulation.getWorld().removeListener(collisionListener);
        }

        // The host objects are put into each fresh scope; these names match the ones highlighted
        // by SimphyJavaScriptTokenMaker.
        bindings.put("App", app);
        bindings.put("World", worldManager);
        bindings.put("Console", console);
        bindings.put("Actions", actions);
        bindings.put("Widgets", widgets);
        bindings.put("Geometry", geometry);
        bindings.put("Circuit", circuits);
        bindings.put("Resources", resources);
        bindings.put("Preferences", preferences);
        bindings.put("Threed", Threed.getInstance());

        try {
            // Defines script globals that alias Java classes, so scripts can write Vector2 or
            // Color directly; a failure here is only printed.
            engine.eval(
                    "Vector2=org.dyn4j.geometry.Vector2;Color=org.dornenor.simphy.gfx" + ".Color;Path2D=org.dornenor.simphy.gfx.Path2D;Image=org" +
                            ".dornenor.simphy.gfx.Image;Transform=org.dornenor.simphy.gfx.math.Transform;Vector3=org.dornenor.simphy.gfx" +
                            ".math.Vector3");
        } catch (ScriptException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void recompileScript() {
        if (active) {
            // Evaluates the stored text again with a full reset, so globals and timers from the
            // previous run are lost.
            setScript(script, true);
        }
    }

    protected static void setScript(String script, boolean recompile) {
        // With recompile false, this flag and the stored text are the only effects.
        active = script != null;
        ScriptManager.script = script;

        if (script == null || !recompile) {
            return;
        }

        if (engine == null) {
            init();
        }

        // resetScript sets script to null, which is why the text is stored again on the next line.
        resetScript();

        ScriptManager.script = script;

        try {
            // An evaluation error is recorded by line and printed to the console, and the steps
            // below still run.
            engine.eval(ScriptManager.script, bindings);
        } catch (ScriptException e) {
            e.printStackTrace();
            errors.put(e.getLineNumber(), new SimphyScriptException(e, e.getLineNumber(), e.getColumnNumber()));
            console.println(e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            SimphyScriptException ex = new SimphyScriptException(e);
            errors.put(ex.lineNumber, ex);
            console.println(ex.getMessage());
        }

        paused = SimphyFrame.instance.isPaused();

        // checkFunctionActive really invokes each callback once with placeholder arguments, so
        // these four functions each run once at compile time.
        isUpdateActive = checkFunctionActive("world_onUpdate");
        isOnCollisionActive = checkFunctionActive("world_onCollision");
        isMouseEventActive = checkFunctionActive("world_onMouseEvent");
        isKeyEventActive = checkFunctionActive("world_onKeyEvent");

        // The contact listener is attached only when the collision callback survived its trial
        // call.
        if (isOnCollisionActive) {
            simulation.getWorld().addListener(collisionListener);
        }
        active = true;

        SimphyFrame.instance.simulation.removeDynamicComBodies();

        // A compile while the frame is running fires world_onStart at once; otherwise begin fires
        // it when the simulation starts.
        if (!paused) {
            begin();
        }
    }

    public static void begin() {
        // The pause state is refreshed even when the checks below return early.
        paused = SimphyFrame.instance.isPaused();

        if (engine == null || simulation == null || script == null) {
            return;
        }

        //collision listener
        collisionListener.clearPending();

        runEventFunction("world_onStart", new Object[0]);
    }

    public static void updateBindingVariables(boolean forceUpdate) {
        // forceUpdate skips only the active check; importVariables must still be true.
        if (!active && !forceUpdate) {
            return;
        }
        if (!importVariables) {
            return;
        }
        for (Map.Entry item : GuiManager.globalVariables.entrySet()) {
            // Entries with an empty name are skipped, because they would not form a usable script
            // variable.
            if (!((String) item.getKey()).isEmpty()) {
                bindings.put((String) item.getKey(), item.getValue());
            }
        }
    }

    public static boolean checkFunctionExists(String function) {
        // Any global with this name counts, whether or not it is a function.
        return bindings.containsKey(function);

    }

    public static boolean checkFunctionActive(String function) {
        // A callback counts as active only when it is bound and one trial call with dummy
        // arguments succeeds. For example, world_onUpdate is called with (0, 0), and a throw
        // records the error and returns false.
        if (bindings == null || !bindings.containsKey(function)) {
            return false;
        }

        Object[] args;

        if (function.equals("world_onStart") || function.equals("world_onStop")) {
            args = new Object[0];
        } else if (function.equals("world_onUpdate")) {
            args = new Object[]{0, 0};
        } else if (function.equals("world_onMouseEvent")) {
            args = new Object[]{0, 0, dummyPoint, 0, 0, 0};
        } else if (function.equals("world_onKeyEvent")) {
            args = new Object[]{0, 0, "", 0, false, false, 0};
        } else if (function.equals("world_onMouseWheel")) {
            //function(number @ mouseX, number @ mouseY, gpx, number @ dwheel) {
            args = new Object[]{0, 0, dummyPoint, 0};
        } else if (function.equals("world_onCollision")) {
            //function (b1, b2, t, pt) {
            args = new Object[]{dummyBody, dummyBody, 0, dummyPoint};
        } else if (function.endsWith("onClick") || function.endsWith("onChange") || function.endsWith("onPerform")) {
            //function(sender, data) {
            args = new Object[]{0, new GuiEventData(new Object(), null)};
        } else {
            // Any other name, such as world_onStart or world_onStop, is tried with no arguments.
            args = new Object[0];
        }

        try {
            invokable.invokeFunction(function, args);
        } catch (ScriptException e) {
            errors.put(e.getLineNumber(), new SimphyScriptException(e, e.getLineNumber(), e.getColumnNumber()));
            console.println(e.getMessage());
            return false;
        } catch (Exception e) {
            SimphyScriptException ex = new SimphyScriptException(e, -1, -1);
            errors.put(ex.lineNumber, ex);
            console.println(e.getMessage());
            return false;
        }

        return true;
    }

    public static void stop() {
        // Pausing always happens, but world_onStop fires only while a script is active.
        paused = true;

        if (!active) {
            return;
        }

        collisionListener.clearPending();
        runEventFunction("world_onStop", new Object[0]);
    }

    public static void clearAll() {
        resetScript();
    }

    public static boolean isActive() {
        // True for any stored text, even blank text or text that failed to compile, so it can
        // differ from the active field.
        if (script != null) {
            return true;
        }
        return false;
    }
    public static boolean isWorldCanvasActive() {
        // Requires both a stored script and the world canvas flag.
        if (script != null && SimphyFrame.instance.worldCanvas.isCanvasActive) {
            return true;
        }
        return false;
    }

    public static Object runFunction(Function f, Object obj) {
        try {
            // Any exception is recorded and printed, and the caller receives null.
            return f.apply(obj);
        } catch (Exception e) {
            SimphyScriptException ex = new SimphyScriptException(e);
            errors.put(ex.lineNumber, ex);
            console.println(e.getMessage());
        }

        return null;

    }

    public static Object runFunction(String name, Object[] args) {
        if (bindings == null) {
            return null;
        }

        Object returnValue;

        try {
            returnValue = invokable.invokeFunction(name, args);
            // A result identical to Boolean.FALSE becomes null, so callers that compare with
            // Boolean.TRUE treat false, null and errors alike.
            if (returnValue == Boolean.FALSE) {
                return null;
            }
            return returnValue;
        } catch (ScriptException e) {
            errors.put(e.getLineNumber(), new SimphyScriptException(e, e.getLineNumber(), e.getColumnNumber()));
            console.println(e.getMessage());
        } catch (Exception e) {

            e.printStackTrace();
            SimphyScriptException ex = new SimphyScriptException(e);
            errors.put(ex.lineNumber, ex);
            console.println(e.getMessage());
            e.printStackTrace();
        }
        return null;
    }

    public static Object runEventFunction(String name, Object[] args) {
        // An unbound name is skipped without error; if the bindings are null, runFunction returns
        // null.
        if (bindings != null && !bindings.containsKey(name)) {
            return null;
        }

        return runFunction(name, args);
    }

    public static void worldUpdatePerformed(double time, double interval) {
        if (engine == null || script == null) {
            return;
        }

        try {
            // The order is timers, then world_onUpdate, then queued widget events; a throw in any
            // of them discards every queued widget event.
            app.updateTimers(interval);

            if (isUpdateActive) {
                runEventFunction("world_onUpdate", new Object[]{time, interval});
            }

            synchronized (guiListener.pendingGuiEvents) {
                for (String name : guiListener.pendingGuiEvents.keySet()) {
                    // Each entry is removed before it runs, so it fires once; the
                    // ConcurrentHashMap iterator tolerates removal during the loop.
                    GuiEventData data = guiListener.pendingGuiEvents.remove(name);
                    if (data != null) {
                        runEventFunction(name, new Object[]{data.widget, data.value});
                    }
                }
            }
        } catch (Exception e) {
            guiListener.pendingGuiEvents.clear();
            e.printStackTrace();
        }

        // This runs even while paused. Every collected contact is printed, but it goes to the
        // script only when the callback is active.
        synchronized (collisionListener.pendingCollisions) {
            for (CollisionsListener.Collision col : collisionListener.pendingCollisions.values()) {
                if (isOnCollisionActive) {
                    runEventFunction("world_onCollision", new Object[]{col.body1, col.body2, simulation.getTime(), col.ptOfImpact});
                }
                System.out.println("Collision occured between " + col.body1 + " and " + col.body2);
            }
        }

        // Clearing after delivery means each pair is reported at most once per update.
        collisionListener.clearPending();
    }

    public static boolean pollMouseEvents(GestureListener pointerManager, Vector2 tapPointInPx, Vector2 lastTapPointInPx) {
        boolean wasConsumed = false;

        // While a drag is under way, the canvas may claim the whole gesture; the gesture is then
        // reset and nothing else is polled.
        if (pointerManager.isDragging() && SimphyFrame.instance.worldCanvas.handleGesture(pointerManager.gestureEvent)) {
            pointerManager.gestureEvent.reset();
            return true;
        }

        if (isWorldCanvasActive()) {
            float pxScale = RenderUtilities.PIXEL_SCALE_FACTOR;
            int n = 1; //pointer count

            // A click count above 1 selects the multi-pointer record list instead of the queued
            // AWT events.
            if (pointerManager.clickCount > 1) {
                //process gestures
                for (PointerRecord pointer : pointerManager.getGestures()) {
                    if (pointer.isReleased()) {
                        continue;
                    }

                    // The pointer index is passed as the button: the first pointer gives 1, the
                    // second 3+2=5 and the third 6.
                    boolean pointerConsumed = SimphyFrame.instance.worldCanvas.handleMouseEvent((int) pointer.x, (int) pointer.y, 0, pointer.state, (n == 1)
                                                                                                                                             ? n : 3 + n, false, false, false);
                    wasConsumed |= pointerConsumed;
                    if (pointerConsumed) {
                        // A consumed pointer is released so the script loop below skips it.
                        pointer.release();
                    }
                    ++n;
                }
            } else { //process awt events
                for (MouseEvent e : pointerManager.getEvents()) {
                    final int type = e.getID();
                    int button = e.getButton();

                    if (button == MouseEvent.NOBUTTON && type == MouseEvent.MOUSE_DRAGGED) {
                        // Drag events carry no button, so the held button is recovered from the
                        // modifier flags.
                        button = GestureListener.getButtonFromModifiers(e);
                    }

                    wasConsumed |= SimphyFrame.instance.worldCanvas.handleMouseEvent(e.getX(), e.getY(), e.getClickCount(), type, button,
                                                                                     e.isControlDown(), e.isAltDown(), e.isShiftDown());
                    ++n;
                }//end for

                //process mouse wheel
                if (pointerManager.hasWheelMovement()) {
                    wasConsumed |= SimphyFrame.instance.worldCanvas.handleMouseWheel(pointerManager.getPosition().x, pointerManager.getPosition().y, pointerManager.getWheelDelta());
                    ++n;
                }
            }//end else

            // n still being 1 means nothing was handled in this pass.
            if (n == 1) {
                wasConsumed = false;
            }

        }//end if Active

        //run script mouse events
        if (isMouseEventActive) {
            // The script stage runs even when the canvas consumed events; in gesture mode,
            // pointers the canvas consumed were released and are skipped here.
            int n = 1;

            if (pointerManager.clickCount > 1) {
                //process gestures
                for (PointerRecord pointer : pointerManager.getGestures()) {
                    if (!pointer.isReleased()) {
                        float x = (pointer.x);
                        float y = (pointer.y);

                        // The script receives screen x and y, the world point converted from
                        // dummyPoint, a click count of 0, the pointer state and the pointer index
                        // code.
                        boolean pointerConsumed =
                                runEventFunction("world_onMouseEvent", new Object[]{x, y, worldManager.screenToWorld(dummyPoint.set(pointer.x, pointer.y)), 0, pointer.state, (n == 1) ? n : 3 + n, false, false, false}) == Boolean.TRUE;
                        wasConsumed |= pointerConsumed;

                        if (pointerConsumed) {
                            pointer.release();
                        }
                    }
                    // Unlike the canvas loop, the index advances for released pointers too, so
                    // each pointer keeps its position in the list as its code.
                    ++n;
                }

            } else {
                float x = pointerManager.getPosition().x;
                float y = pointerManager.getPosition().y;

                //process awt events
                for (MouseEvent e : pointerManager.getEvents()) {
                    int type = e.getID();
                    int button = e.getButton();

                    if (button == MouseEvent.NOBUTTON && type == MouseEvent.MOUSE_DRAGGED) {
                        button = GestureListener.getButtonFromModifiers(e);
                    }

                    if (type == MouseEvent.MOUSE_DRAGGED) {
                        // Drags reach the script as moves, but the button argument still carries
                        // the held button.
                        type = MouseEvent.MOUSE_MOVED;
                    }

                    // x and y are taken from each event, so every event in the batch reports
                    // its own position.
                    x = e.getX();
                    y = e.getY();
                    // The third argument is tapPointInPx as given, not a point converted per
                    // event.
                    wasConsumed |= runEventFunction("world_onMouseEvent", new Object[]{x, y, tapPointInPx, e.getClickCount(), type, button, e.isControlDown(), e.isAltDown(), e.isShiftDown()}) == Boolean.TRUE;
                    ++n;
                }

                if (pointerManager.hasWheelMovement()) {

                    x = pointerManager.getPosition().x;
                    y = pointerManager.getPosition().y;

                    // Wheel movement goes to a separate callback with the pointer position and the
                    // wheel delta.
                    wasConsumed |=
                            runEventFunction("world_onMouseWheel", new Object[]{x, y, tapPointInPx, pointerManager.getWheelDelta()}) == Boolean.TRUE;
                    ++n;
                }
            }//end else

            if (n == 0) {
                wasConsumed = false;
            }
        }

        return wasConsumed;
    }

    public static boolean pollKeyEvents(KeyboardHandler keyboard) {
        // Both the canvas and the script see every key event; a key consumed by the canvas is
        // still sent to the script.
        boolean wasConsumed = false;

        if (isWorldCanvasActive()) {
            for (KeyBinding kb : keyboard.keyStates.values()) {
                // Key states whose event type is 0 carry no pending event and are skipped.
                if (kb.getEventType() == 0) {
                    continue;
                }

                //Key events (canvas)
                wasConsumed |= SimphyFrame.instance.worldCanvas.handleKeyEvent(kb.getKeyCode(), kb.getKeyChar(), kb.getEventType(), (kb.getModifiers() & 2) != 0, (kb.getModifiers() & 1) != 0, kb.getModifiers());
            }
        }

        if (isKeyEventActive) {
            for (KeyBinding kb : keyboard.keyStates.values()) {
                if (kb.getEventType() == 0) {
                    continue;
                }

                // The key char is a short and is widened to int for the script, while its text
                // comes from KeyBinding.getKeyText.
                final short ch = kb.getKeyChar();

                wasConsumed |= runEventFunction("world_onKeyEvent", new Object[]{(int) kb.getKeyCode(), (int) ch, KeyBinding.getKeyText(ch), kb.getEventType(), (kb.getModifiers() & 2) != 0, (kb.getModifiers() & 1) != 0, kb.getModifiers()}) == Boolean.TRUE;
            }
        }
        return wasConsumed;
    }

    public static boolean poll(GestureListener pointerManager, KeyboardHandler keyboard, Vector2 tapPointInPx, Vector2 lastTapPointInPx) {
        // The result is true if either poll reports that an event was consumed.
        boolean wasConsumed = false;

        // Keys are polled before the mouse. Each poll runs when its script callback or the
        // world canvas is active.
        if ((isKeyEventActive || isWorldCanvasActive()) && keyboard != null) {
            wasConsumed |= pollKeyEvents(keyboard);
        }

        if ((isMouseEventActive || isWorldCanvasActive()) && pointerManager != null) {
            wasConsumed |= pollMouseEvents(pointerManager, tapPointInPx, lastTapPointInPx);
        }

        return wasConsumed;
    }

    public static boolean isMouseScriptActive() {
        return isMouseEventActive;
    }

    public static boolean isKeyScriptActive() {
        return isKeyEventActive;
    }

    /**
     * Step-listener form of worldUpdatePerformed: begin runs timers, the update and widget events,
     * and end delivers contacts.
     */
    private static class ScriptStepListener implements StepListener {
        //--internal-------------------------------//
        private static double frameInterval = 1.0 / 45;
        private double elapsedTime = 0;

        @Override
        public void begin(Step step, World world) {
            // When zoom exceeds 1, the step runs only once elapsedTime reaches frameInterval (1/45
            // s, about 0.0222), and then one interval is subtracted.
            if (simulation.zoom > 1) {
                if (elapsedTime < frameInterval) {
                    return;
                }

                elapsedTime -= frameInterval;
            }

            if (engine == null || script == null || paused) {
                return;
            }

            try {
                app.updateTimers(step.getDeltaTime());

                if (isUpdateActive) {
                    runEventFunction("world_onUpdate", new Object[]{simulation.getTime(), step.getDeltaTime()});
                }

                synchronized (guiListener.pendingGuiEvents) {
                    for (String name : guiListener.pendingGuiEvents.keySet()) {
                        // Entries are read in place here, and the whole queue is cleared after the
                        // loop instead of one entry at a time.
                        runEventFunction(name, new Object[]{guiListener.pendingGuiEvents.get(name).widget, guiListener.pendingGuiEvents.get(name).value});
                    }
                }

                guiListener.pendingGuiEvents.clear();
            } catch (Exception e) {
                guiListener.pendingGuiEvents.clear();
                e.printStackTrace();
            }

        }

        @Override
        public void updatePerformed(Step step, World world) {
        }

        @Override
        public void postSolve(Step step, World world) {
        }

        @Override
        public void end(Step step, World world) {
            // Contacts are kept while paused or without an engine; otherwise they are delivered
            // and then cleared.
            if (engine == null || paused) {
                return;
            }

            synchronized (collisionListener.pendingCollisions) {
                for (CollisionsListener.Collision col : collisionListener.pendingCollisions.values()) {
                    if (isOnCollisionActive) {
                        runEventFunction("world_onCollision", new Object[]{col.body1, col.body2, simulation.getTime(), col.ptOfImpact});
                    }
                }
            }
            collisionListener.clearPending();
        }
    }

    /**
     * Sends widget events to script functions named from the widget's name: a widget named "ok"
     * fires ok_onClick, ok_onChange or ok_onPerform. Widgets without a name are ignored.
     */
    private static class GuiEventListener implements WidgetListener {
        /**
         * Keyed by function name, so a second change to the same widget before the next update
         * replaces the first, and only the latest value is delivered.
         */
        protected ConcurrentHashMap<String, GuiEventData> pendingGuiEvents =
                new ConcurrentHashMap<>();

        protected void clearPending() {
            pendingGuiEvents.clear();
        }

        @Override
        public void onAction(Object widget) {
            if (engine == null) {
                return;
            }

            String name = Widgets.gui.getString(widget, "name");

            if (name == null) {
                return;
            }

            // Only the wrapped widget is passed, while the trial call in checkFunctionActive
            // passes two arguments.
            runEventFunction(name + "_onClick", new Object[]{Widgets.getWrappedWidget(widget)});
        }

        @Override
        public void onActionValue(Object widget, Object value) {
            if (engine == null) {
                return;
            }

            String name = Widgets.gui.getString(widget, "name");

            if (name == null) {
                return;
            }

            GuiEventData data = new GuiEventData(Widgets.getWrappedWidget(widget), value);

            runEventFunction(name + "_onChange", new Object[]{Widgets.getWrappedWidget(widget), value});

        }

        @Override
        public void onChange(Object widget, Object value) {
            if (engine == null) {
                return;
            }

            String name = Widgets.gui.getString(widget, "name");

            if (name == null) {
                return;
            }

            GuiEventData data = new GuiEventData(Widgets.getWrappedWidget(widget), value);

            //script is not running
            if (SimphyFrame.instance.isPaused()) {
                runEventFunction(name + "_onPerform", new Object[]{Widgets.getWrappedWidget(widget), value});
            } //script is running, changes must be queued
            else {
                // While running, changes are queued and drained by worldUpdatePerformed or the
                // step listener on the simulation's thread of updates.
                pendingGuiEvents.put(name + "_onPerform", data);
            }
        }
    }//end inner class GuiEventListener

    //--CollisionsListener----------------------------------------------//
    private static class CollisionsListener implements ContactListener {
        //--internal-------------------------------//
        protected class Collision {
            protected Body body1;
            protected Body body2;
            /**
             * Stays null until a manifold or contact point supplies it, so world_onCollision can
             * receive a null point.
             */
            protected Vector2 ptOfImpact;

            public Collision(Body body1, Body body2) {
                this.body1 = body1;
                this.body2 = body2;
            }
        }

        /**
         * The key is the sum of the two body id hash codes, so A-B and B-A map to the same entry
         * and a newer contact for a pair replaces the older one.
         */
        protected ConcurrentHashMap<Integer, Collision> pendingCollisions =
                new ConcurrentHashMap<>();

        protected void clearPending() {
            pendingCollisions.clear();
        }

        public boolean allowContact(Body body1, BodyFixture fixture1, Body body2, BodyFixture fixture2) {
            return true;
        }

        public boolean recordPenetration(Body body1, BodyFixture fixture1, Body body2, BodyFixture fixture2, Penetration penetration) {
            // Returning false while paused is this listener's answer for the penetration.
            if (paused) {
                return false;
            }

            // A pair is queued only when the dot product of the bodies' velocity difference with
            // the penetration normal exceeds 0.0001, so pairs whose relative motion along the
            // normal is zero or below that threshold are not queued.
            if (isOnCollisionActive && body1.getLinearVelocity().difference(body2.getLinearVelocity())
                                               .dot(penetration.getNormal()) > 0.0001) {
                synchronized (pendingCollisions) {
                    pendingCollisions.put(body1.getId().hashCode() + body2.getId().hashCode(), new Collision(body1, body2));
                }
            }

            return true;
        }

        public boolean updateImpactPoint(Body body1, BodyFixture fixture1, Body body2, BodyFixture fixture2, Manifold manifold) {
            if (isOnCollisionActive || paused) {
                // Fills in the first manifold point for a pair that recordPenetration has already
                // queued; pairs not queued are left alone.
                Collision col = pendingCollisions.get(body1.getId().hashCode() + body2.getId().hashCode());
                if ((col != null) && (manifold.getPoints().isEmpty() == false)) {
                    col.ptOfImpact = manifold.getPoints().get(0).getPoint();
                }
            }

            return true;
        }

        public boolean allowConstraint(ContactConstraint contact) {
            return true;
        }
        @Override
        public void sensed(ContactPoint point) {}
        @Override
        public boolean begin(ContactPoint point) {
            // Queues the pair with its contact point, replacing any pending entry with the same
            // key.
            if (isOnCollisionActive) {
                synchronized (pendingCollisions) {
                    Collision col = new Collision(point.getBody1(), point.getBody2());
                    col.ptOfImpact = point.getPoint();
                    pendingCollisions.put(point.getBody1().getId().hashCode() +
                                                  point.getBody2().getId().hashCode(),
                                          col);
                }
            }
            return true;
        }
        @Override
        public void end(ContactPoint point) {}
        @Override
        public boolean persist(PersistedContactPoint point) {
            return true;
        }
        @Override
        public boolean preSolve(ContactPoint point) {
            return true;
        }
        @Override
        public void postSolve(SolvedContactPoint point) {}
    }//end inner class CollisionsListener

}
