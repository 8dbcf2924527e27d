package org.dornenor.simphy.scripting;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * The script global "App": timers that call a script function after a delay, once or
 * repeatedly. Delays are in seconds of simulation time; the timers advance with each step.
 */
public class App {

	private static App instance;

	private static final class Timer {
		final Function<Object, Object> function;
		final double delay;
		final boolean repeat;
		double left;

		Timer(Function<Object, Object> function, double delay, boolean repeat) {
			this.function = function;
			this.delay = delay;
			this.repeat = repeat;
			this.left = delay;
		}
	}

	private final Map<Integer, Timer> timers = new LinkedHashMap<>();
	private int nextId = 1;

	private App() {
	}

	public static App getInstance() {
		if (instance == null)
			instance = new App();
		return instance;
	}

	/** Calls function once after delay seconds; returns the timer id. */
	public synchronized int setTimeout(Function<Object, Object> function, double delay) {
		return addTimer(new Timer(function, delay, false));
	}

	/** Calls function every period seconds; returns the timer id. */
	public synchronized int setInterval(Function<Object, Object> function, double period) {
		if (period <= 0)
			throw new IllegalArgumentException("interval must be positive: " + period);
		return addTimer(new Timer(function, period, true));
	}

	private int addTimer(Timer timer) {
		if (timer.function == null)
			throw new IllegalArgumentException("no function given for the timer");
		timers.put(nextId, timer);
		return nextId++;
	}

	/** Stops a timer; unknown ids are ignored. */
	public synchronized void clearTimer(int id) {
		timers.remove(id);
	}

	public synchronized void clearAllTimers() {
		timers.clear();
	}

	/**
	 * Advances every timer by dt seconds and calls the due ones with their id. A repeating timer
	 * fires at most once per call and keeps the remainder.
	 */
	public void updateTimers(double dt) {
		ArrayList<Map.Entry<Integer, Timer>> due = new ArrayList<>();
		synchronized (this) {
			for (Map.Entry<Integer, Timer> e : timers.entrySet()) {
				Timer t = e.getValue();
				t.left -= dt;
				if (t.left <= 0)
					due.add(e);
			}
			for (Map.Entry<Integer, Timer> e : due) {
				Timer t = e.getValue();
				if (t.repeat) {
					t.left += t.delay;
					if (t.left <= 0)
						t.left = t.delay;
				} else
					timers.remove(e.getKey());
			}
		}
		for (Map.Entry<Integer, Timer> e : due)
			ScriptManager.runFunction(e.getValue().function, e.getKey());
	}
}
