/*
 * A dialog widget that ticks on simulation time rather than wall-clock time. It loads Timer.xml
 * and reads the interval and tick-count spinners. On each update it compares the simulation time
 * with the due time of the next tick. When a tick fires it runs the script callback, beeps, may
 * pause the simulation and calls a named script event. The elapsed time is shown in the label each
 * update; a backwards jump in time resets the count.
 */
package org.dornenor.simphy.gui;

import java.awt.Toolkit;
import java.io.IOException;
import java.util.function.Function;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.scripting.ScriptManager;

public class Timer extends SimphyWidget {
  private double delay = 2;
  /**
   * A negative max_ticks means the timer is continuous; num_ticks counts the ticks fired since the
   * last reset.
   */
  private int num_ticks = 0, max_ticks = 1;
  private Function<Double, Object> callbackFunction;
  /**
   * Simulation time seen at the last update or pause; used to detect time going backwards.
   */
  private double prevTime = 0;
  Object dialog, btnPause, btnReset;
  Object spnInterval, spnTicks, chkPauseOnTick, beanTimer;
  private boolean isTimerPauseActive = false;

  public Timer(Gui gui, WorldSimulation simulation) {
    super( gui );
    this.name = "Timer";  // default
    initComponents();

    // ComponentTraverser skips components carrying this property, so traversals do not descend
    // into this dialog.
    gui.putProperty(dialog, "skip_traversing", "true");
    setSimulation(simulation);
    if (!SimphyFrame.instance.isPaused() && simulation != null) pause(false);
  }

  protected void initComponents() {
    try {
      dialog = gui.parse("Timer.xml", this);
    } catch (IOException e) {
      e.printStackTrace();
    }
    btnReset = gui.find(dialog, "btn_reset" );
    btnPause = gui.find(dialog, "btn_play_pause" );
    gui.setIcon(btnReset, "icon", new Image("gui-icons[30]", 16, 16));
    gui.setIcon(btnPause, "icon", new Image(SimphyFrame.instance.isPaused() ? "gui-icons[28]" : "gui-icons[27]", 16, 16));
    spnInterval = gui.find(dialog, "spn_interval" );
    spnTicks = gui.find(dialog, "spn_ticks" );

    Object beanParent = gui.find(dialog, "bean_timer" );
    // The label is nested under a container with the same name, so the second find searches inside
    // the first.
    beanTimer = gui.find(beanParent, "bean_timer" );

    chkPauseOnTick = gui.find(dialog, "chk_pauseontick");
    isTimerPauseActive = gui.getBoolean(chkPauseOnTick, "selected");
    // The tick count is truncated to an int.
    max_ticks = (int)gui.getDouble(spnTicks, "value");
    delay = gui.getDouble(spnInterval, "value");
  }
  @Override
  public void setSimulation(WorldSimulation simulation) {
    super.setSimulation(simulation);
    update(0, false);
  }

  @Override
  public void setGui(Gui gui) { this.gui = gui;}
  public double getTime() {
    return simulation.getTime();
  }
  /**
   * Formats as mm:ss:mmm; for example 75.25 gives minutes 1, seconds 15, milliseconds 250, so
   * "01:15:250".
   */
  private String getTimeString() {
    if (simulation==null) return null;
    double time = simulation.getTime();
    int minutes = (int) Math.floor(time / 60);
    int seconds = (int) Math.floor(time - minutes * 60);
    int milliSeconds = (int) ((time - Math.floor(time)) * 1000);
    return (minutes<10?"0":"") + minutes + ":" +
    (seconds<10?"0":"") + seconds + ":" +
    (milliSeconds<10?"00":milliSeconds<100?"0":"") + milliSeconds;
  }
  @Override
  public void update(double timeStep, boolean reset) {
    // Nothing happens on a zero or negative step, or with no simulation.
    if (timeStep <=0 || simulation==null ) return;
    double now = simulation.getTime();
    double diff = (float)(now - prevTime);
    if (diff < 0) {
      reset();  // simulation time went backwards
      return;
    }
    // A max_ticks of zero or less lets ticks fire without limit.
    if (max_ticks <= 0 || num_ticks < max_ticks) {
      // Tick n+1 is due at (n+1)*delay, and it fires once time is within half the last step of
      // that. With delay 2 and steps of 0.5 the threshold is 1.75, so the tick fires at 2.0. At
      // most one tick fires per update.
      if (now >= num_ticks*delay + delay - diff/2) {
        num_ticks++;
        doCallback();
      }
    }
    prevTime = now;
    gui.setString(beanTimer, "text", getTimeString());
  }
  /**
   * Clears the tick count and prevTime, then refreshes the icon, the label and the checkbox flag.
   */
  public void reset() {
    num_ticks = 0;
    simulation.step(0);
    prevTime = 0;
    gui.setIcon(btnPause, "icon", new Image(SimphyFrame.instance.isPaused() ? "gui-icons[28]" : "gui-icons[27]", 16, 16));
    gui.setString(beanTimer, "text", getTimeString());
    isTimerPauseActive = gui.getBoolean(chkPauseOnTick, "selected");
  }
  public void pause(boolean paused) {
    SimphyFrame.instance.applyPauseState(paused, false);
    // Rebasing prevTime measures the next update's difference from the moment of pausing.
    prevTime = simulation.getTime();
    gui.setIcon(btnPause, "icon", new Image(paused?"gui-icons[28]":"gui-icons[27]"));
  }

  private void doCallback() {
    if (callbackFunction!=null) ScriptManager.runFunction(callbackFunction, this);
    Toolkit.getDefaultToolkit().beep();
    if (SimphyFrame.debugMode) System.out.println("Timer Fired !!");
    // The checkbox is read at fire time, so toggling it takes effect on the next tick.
    if (gui.getBoolean(chkPauseOnTick, "selected")) SimphyFrame.instance.applyPauseState(true, false);
    gui.setIcon(btnPause, "icon", new Image(SimphyFrame.instance.isPaused() ? "gui-icons[28]" : "gui-icons[27]"));

    String script_name = gui.getString(dialog, "name");
    // Calls the script function "<dialog name>_onClick" with the tick number and its due time; the
    // third tick at delay 2 passes (3, 6.0).
    if (script_name != null && ScriptManager.runEventFunction(script_name+"_onClick", new Object[]{num_ticks, num_ticks*delay}) != Boolean.FALSE) return;  // event function did not return false
  }

  public void setDelay(double delay) {
    this.delay = delay;
    // Ticks count again from zero, but prevTime is kept.
    num_ticks = 0;
  }
  public double getDelay() { return delay; }
  public boolean isContinuous() {
    if (max_ticks < 0) return true;
    else return false;
  }
  public void setContinuous(boolean continuous) {
    // turning continuous mode off falls back to a single tick; a finite count is kept otherwise
    if (max_ticks < 0 && !continuous) max_ticks = 1;
    else if (continuous) max_ticks = -1;
    num_ticks = 0;
  }
  public void setTickCount(int max_ticks) {
    this.max_ticks = max_ticks;
    num_ticks = 0;
  }
  public long getMaxTickCount () { return max_ticks; }
  public boolean isActive() {
    // Active while continuous or while fewer than max_ticks have fired.
    if (max_ticks < 0 || num_ticks < max_ticks) return true;
    else return false;
  }

  public void onWidgetAction(Object widget, double value) {
    // The checkbox flag is refreshed on every action; the widget is then matched by identity.
    isTimerPauseActive = gui.getBoolean(chkPauseOnTick, "selected");
    if ( widget==btnReset ) reset();

    else if (widget==btnPause) {
      if (SimphyFrame.instance.isPaused()) pause(false);
      else pause(true);
    }
    else if(widget==spnInterval) delay = value;
    else if (widget==spnTicks) max_ticks = (int)value;
    else if (widget==chkPauseOnTick) isTimerPauseActive = gui.getBoolean(chkPauseOnTick, "selected");
  }

  public void spinner_changed(Object widget, double value) {
    // Unlike setDelay and setTickCount, this leaves num_ticks unchanged.
    if(widget==spnInterval) delay = value;
    else if (widget==spnTicks) max_ticks = (int)value;
  }

  @Override
  public Object getGuiWidget() { return dialog; }
  @Override
  public Gui.Widget getBeanWidget() { return null; }
  @Override
  public void setAttributes(double[] params) {
    // params[0] is the delay and params[1] the tick count, in the same order as getAttributes.
    setDelay(params[0]);
    setTickCount((int)params[1]);
  }
  @Override
  public double[] getAttributes() { return new double[]{delay, max_ticks}; }
  public void setCallbackFunction(Function<Double, Object> callbackFunction) { this.callbackFunction = callbackFunction; }
  public Function<Double, Object> getCalllBackFunction() { return callbackFunction; }
}
