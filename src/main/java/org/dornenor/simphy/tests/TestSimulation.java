package org.dornenor.simphy.tests;

import java.util.ArrayList;

import com.jogamp.opengl.GL2;

import org.dyn4j.dynamics.Body;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * A simulation built by code instead of being loaded from a file. A subclass puts its bodies and
 * joints into the world in {@link #initialize()}; {@link #reload()} empties the world and builds
 * it again. While a test is recording, it may add and remove bodies as it runs, and the main
 * window follows those changes on every step.
 */
public abstract class TestSimulation extends WorldSimulation {

	/** Name of the main window's hidden anchor body, which a reload keeps. */
	private static final String ANCHOR_NAME = "FixedAnchorBody";

	/** Set by a test while it changes the world as it runs. */
	protected boolean recording = false;

	/**
	 * Puts the test's bodies and joints into the world.
	 */
	protected abstract void initialize();

	/**
	 * Removes every body, with its joints, controllers and tracers, except the main window's
	 * anchor body, and builds the test again.
	 */
	public void reload() {
		synchronized (LOCK) {
			for (Body body : new ArrayList<Body>(getWorld().getBodies())) {
				if (!ANCHOR_NAME.equals(((SimphyBody) body).getName())) {
					getWorld().removeBody(body);
				}
			}
			clearControllers();
			clearTracers();
			initialize();
		}
	}

	public boolean isRecording() {
		return recording;
	}

	/**
	 * Called after each frame with the simulated time that passed; stepped is false when the world
	 * could not be stepped. Tests that act while running override it.
	 */
	public void onStep(double elapsedTime, boolean stepped) {
	}

	/**
	 * Called after the scene is drawn. Tests that draw extra marks override it.
	 */
	public void render(GL2 gl) {
	}
}
