/*
 * Drives the full running program through its window. Each test resets the frame to an empty
 * WorldSimulation, hands bodies and joints to the frame as its tools do, then sends start and stop
 * commands and polls the simulation from the test thread. Every frame call runs on the AWT event
 * thread through invokeAndWait, so the test thread waits for it to finish. run returns once a
 * minimum simulated time has passed and a per-test condition also holds, or after 15 s of wall
 * time.
 */
package org.dyn4j.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.util.function.BooleanSupplier;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.particle.ParticleSystem;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * One-axis bodies, spindle and spring joints, particle groups and emitters, added to the running
 * program's world as its tools add them and stepped by the running program.
 */
class RunningWorldJobTest {

	/**
	 * Created once in start and shared by every test in the class; emptyWorld replaces only its
	 * simulation.
	 */
	private static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = RunningProgram.start();
	}

	@BeforeEach
	void emptyWorld() throws Exception {
		EventQueue.invokeAndWait(() -> {
			synchronized (WorldSimulation.LOCK) {
				// The swap runs on the event thread while holding WorldSimulation.LOCK.
				frame.applySimulation(new WorldSimulation(), true);
			}
		});
	}

	@AfterEach
	void stop() throws Exception {
		// Stopping after each test leaves no simulation running into the next test's reset.
		command("stop");
	}

	private static void command(String id) throws Exception {
		// Commands arrive as ActionEvents whose command string is the id, the same path a menu
		// item or button uses.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, id)));
	}

	private static SimphyBody box(double size, double x, double y, MassType type) {
		SimphyBody b = new SimphyBody();
		b.addFixture(Geometry.createSquare(size));
		b.setMassData(type);
		b.translate(x, y);
		return b;
	}

	private static void add(SimphyBody... bodies) throws Exception {
		// Bodies go to the frame rather than straight into the world, which is why the particle
		// test waits for them to appear in the world.
		EventQueue.invokeAndWait(() -> frame.markBodiesAdded(java.util.Arrays.asList(bodies)));
	}

	/** Runs the simulation until it has gone on for the given time or the condition holds. */
	private static void run(double seconds, BooleanSupplier done, String what) throws Exception {
		command("start");
		// The simulation is read once after start, so the loop keeps polling this object even if
		// the frame's field changes later.
		WorldSimulation sim = frame.simulation;
		boolean ok = false;
		// Polls every 20 ms for at most 15 s of wall time. The simulated time and the condition
		// must both hold, so run(0.5, ...) keeps polling past a condition already met at 0.3 s.
		for (long end = System.currentTimeMillis() + 15000; !ok && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			ok = sim.getTime() >= seconds && done.getAsBoolean();
		}
		// Stops before asserting, so a failed check still leaves the simulation stopped.
		command("stop");
		assertTrue(ok, what);
	}

	@Test
	void oneAxisBodiesStayOnTheirLineWhileTheProgramRuns() throws Exception {
		SimphyBody slider = box(1, 0, 5, MassType.X_MOTION_ONLY);
		slider.setLinearVelocity(2, 0);
		SimphyBody faller = box(1, 10, 5, MassType.Y_MOTION_ONLY);
		faller.setLinearVelocity(3, 0);
		add(slider, faller);
		// At 2 m/s slider passes x = 0.5 after 0.25 s, and faller falls 1 m in about 0.45 s at 9.8
		// m/s², so 0.5 s covers both.
		run(0.5, () -> slider.getWorldCenter().x > 0.5 && faller.getWorldCenter().y < 4, "both bodies move along their axis");
		assertEquals(5, slider.getWorldCenter().y, 1e-9, "gravity does not move an X_MOTION_ONLY body");
		assertEquals(10, faller.getWorldCenter().x, 1e-9, "a Y_MOTION_ONLY body keeps its x");
	}

	@Test
	void spindleAndSpringJointsHoldTheirBodiesWhileTheProgramRuns() throws Exception {
		SimphyBody pivot = box(0.2, 0, 0, MassType.INFINITE), bob = box(0.2, 2, 0, MassType.NORMAL);
		SimphyBody ceiling = box(0.5, 5, 0, MassType.INFINITE), weight = box(0.5, 5, -1, MassType.NORMAL);
		add(pivot, bob, ceiling, weight);
		// Anchors are world points: the spindle spans 2 m from the pivot to the bob's centre, and
		// the spring spans 1 m from the ceiling down to the weight.
		SpindleJoint spindle = new SpindleJoint(pivot, bob, new Vector2(0, 0), new Vector2(2, 0));
		SpringJoint spring = new SpringJoint(ceiling, weight, new Vector2(5, 0), new Vector2(5, -1), 10, 1);
		EventQueue.invokeAndWait(() -> {
			frame.markJointAdded(spindle);
			frame.markJointAdded(spring);
		});
		run(0.3, () -> bob.getWorldCenter().y < -1.9, "the bob swings down on its spindle");
		assertEquals(2, bob.getWorldCenter().distance(pivot.getWorldCenter()), 0.05, "the spindle keeps its length");
		// The static stretch is m·g/k with k = 10, and the window allows up to 2.5 times it below
		// y = -1. For example, m = 0.25 gives 0.245 and a lower bound of -1.6125, which leaves
		// room for a swing past rest.
		double stretch = weight.getMass().getMass() * 9.8 / 10;
		assertTrue(weight.getWorldCenter().y < -1 && weight.getWorldCenter().y > -1 - 2.5 * stretch,
				"the spring stretches under the weight and carries it");
	}

	@Test
	void particleGroupFallsOntoABodyAndAnEmitterEmits() throws Exception {
		SimphyBody floor = box(1, 0, 0, MassType.INFINITE);
		// The floor's square fixture is swapped for a 10 by 1 rectangle, and its mass data is set
		// again after the change.
		floor.removeAllFixtures();
		floor.addFixture(Geometry.createRectangle(10, 1));
		floor.setMassData(MassType.INFINITE);
		SimphyBody water = box(1, 0, 3, MassType.NORMAL);
		SimphyBody nozzle = box(0.5, 8, 3, MassType.INFINITE);
		add(floor, water, nozzle);
		// Waits up to 10 s for the last body added to be in the world, so all three bodies are
		// there before any is turned into particles.
		for (long end = System.currentTimeMillis() + 10000; !frame.simulation.getWorld().containsBody(nozzle)
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(20);
		}
		EventQueue.invokeAndWait(() -> {
			frame.addParticles("liquify_water", water);
			frame.addParticles("liquify_emitter", nozzle);
		});
		ParticleSystem system = frame.simulation.getWorld().getParticleSystemList();
		// Taken right after the group is made. The loops below read the first group entries of the
		// position buffer as the water, which relies on the group sitting at the start of the
		// buffer.
		int group = system.getParticleCount();
		assertTrue(group > 50, "the body became particles");
		run(1.5, () -> system.getParticleCount() > group, "the emitter adds particles");
		double lowest = Double.MAX_VALUE, mean = 0;
		for (int i = 0; i < group; i++) {
			lowest = Math.min(lowest, system.getParticlePositionBuffer()[i].y);
			// Each position is divided by group as it is added, so the sum is the mean without a
			// second pass.
			mean += system.getParticlePositionBuffer()[i].y / group;
		}
		assertTrue(mean < 1.5, "the water has fallen from y = 3");
		// The floor top is at y = 0.5, so lowest > 0.4 lets particles sit at most 0.1 below it.
		assertTrue(lowest > 0.4, "and lies on the body");
	}
}
