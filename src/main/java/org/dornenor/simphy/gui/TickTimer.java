package org.dornenor.simphy.gui;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Accumulates time passed to tick and notifies the listener once per interval. It stops itself
 * after maxTicks ticks. A negative maxTicks makes it continuous.
 */
class TickTimer {

  private static enum State {
    RUNNING, PAUSED, STOPPED
  }

  private State state = State.STOPPED;

  /** Interval between ticks. */
  int interval = 100;

  /** Number of ticks since timer was started. */
  long tickCount = 0;

  private long maxTicks = 1;

  private TickListener listener;

  /** Elapsed time since last tick. */
  protected int elapsed = 0;

  /* generic data object for optional use */
  protected Object data = null;

  public TickTimer() {
    this(100);
  }

  public TickTimer(int interval) {
    this.interval = interval;
  }

  public TickTimer(int interval, long maxTicks) {
    this.interval = interval;
    this.maxTicks = maxTicks;
  }

  /**
   * Sets the interval.
   */
  public void setInterval(int interval) {
    this.interval = interval;
    this.tickCount = 0;
    this.elapsed = 0;
  }

  /**
   * Returns the current interval.
   */
  public int getInterval() {
    return interval;
  }

  /**
   * Returns <code>true</code> if the timer runs continuously, i.e. {@link
   * #getMaxTicks()} is negative.
   */
  public boolean isContinuous() {
    return (maxTicks < 0) ? true : false;
  }

  /**
   * Sets the timer to continuous (<code>true</code>) or, if it was
   * continuous, back to one tick (<code>false</code>).
   */
  public void setContinuous(boolean value) {
    if ((maxTicks < 0) && !value) {
      maxTicks = 1; // set default to one tick
    } else if (value) {
      maxTicks = -1;
    }
    this.tickCount = 0;
    this.elapsed = 0;
  }

  /**
   * Sets the number of ticks the timer should make until it stops running.
   * A negative value makes the timer continuous.
   */
  public void setMaxTicks(long value) {
    this.maxTicks = value;
    this.tickCount = 0;
    this.elapsed = 0;
  }

  public long getMaxTicks() {
    return maxTicks;
  }

  /**
   * Sets the listener which is invoked when the timer's clock ticks.
   */
  public void setListener(TickListener listener) {
    this.listener = listener;
  }

  /**
   * Returns <code>true</code> if the timer is currently running.
   */
  public boolean isRunning() {
    return (state == State.RUNNING
            && (maxTicks < 0 || tickCount < maxTicks)) ? true : false;
  }

  /**
   * Returns <code>true</code> if the timer is currently running or paused.
   */
  public boolean isActive() {
    return (state != State.STOPPED
            && (maxTicks < 0 || tickCount < maxTicks)) ? true : false;
  }

  /**
   * Pauses the timer.
   */
  public void pause() {
    if (state == State.RUNNING) {
      state = State.PAUSED;
    }
  }

  /**
   * Resumes the timer.
   */
  public void resume() {
    // Resuming keeps the tick count and elapsed time, unlike start.
    if (state == State.PAUSED) {
      state = State.RUNNING;
    }
  }

  /**
   * Starts the timer.
   */
  public void start() {
    this.state = TickTimer.State.RUNNING;
    this.tickCount = 0;
    this.elapsed = 0;
  }

  /**
   * Restarts the timer, if it is not running already.
   */
  public void restart() {
    // A running timer keeps its count. A paused or stopped one starts again from zero.
    if (state == State.RUNNING) {
      return;
    }
    state = State.RUNNING;
    tickCount = 0;
    elapsed = 0;
  }

  /**
   * Stops the timer.
   */
  public void stop() {
    this.state = State.STOPPED;
    this.tickCount = 0;
    this.elapsed = 0;
  }

  /**
   * Called on every time step to advance the timer.
   *
   * @return <code>true</code> if the timer is still running.
   */
  public boolean tick(int delta) {

    // Paused or stopped timers, and non-positive intervals, ignore delta and report not running.
    if (state != State.RUNNING || interval <= 0) {
      return false;
    }

    /* add to accumulator */
    elapsed += delta;

    /* if enough time has passed, then call the listener */
    if (elapsed >= interval) {
      // The remainder carries over. With interval 100, elapsed 90 and delta 250, elapsed becomes
      // 340, one tick fires, and 40 is kept. Only one tick fires per call, however large delta is.
      elapsed %= interval; // keep remainder

      tickCount++;
      notifyListener();

      /* stop after number of max ticks reached */
      if (tickCount >= maxTicks && maxTicks > 0) {
        // stop resets tickCount to 0, so the count is not kept after the final tick.
        stop();
        return false;
      }

      /* request a GUI repaint */
      Gui.repaintNeeded = true;
    }

    /* still running */
    return true;
  }

  private void notifyListener() {
    if (listener != null) {
      try {
        listener.onTimerTick(this);
      } catch (Throwable t) {
        Logger.getLogger(Timer.class.getName()).log(Level.SEVERE,
                "Exception in callback", t);
      }
    }
  }

  /**
   * Listener notified on each timer tick.
   */
  interface TickListener {
    void onTimerTick(TickTimer timer);
  }
}
