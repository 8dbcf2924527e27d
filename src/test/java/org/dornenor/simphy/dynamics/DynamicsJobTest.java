/*
 * Runs bodies in the live program's world and checks what fields, controllers, tracers and
 * collision handling do to them while the program steps it. Tests build bodies with body(),
 * install them with open(), which hands a zero-gravity simulation to the frame under
 * WorldSimulation.LOCK on the event queue, then add fields or controllers and call runUntil.
 * runUntil presses the frame's start command, polls a condition every 20 ms for up to 15 seconds,
 * and presses stop before asserting. The frame is started once and shared by every test; the last
 * test steps a bare dyn4j World itself to check the collision processor apart from the frame.
 */
package org.dornenor.simphy.dynamics;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.concurrent.Callable;
import java.util.function.BooleanSupplier;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.AccelerationController;
import org.dornenor.simphy.dynamics.controllers.AngleController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.PositionController;
import org.dornenor.simphy.dynamics.controllers.PropertyController;
import org.dornenor.simphy.dynamics.controllers.TogglePropertiesController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.ElectricField;
import org.dornenor.simphy.dynamics.fields.GravitationalField;
import org.dornenor.simphy.dynamics.fields.MagneticField;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.scripting.WorldManager;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fields, body controllers, tracers and collision handling acting while the running program steps
 * its world.
 */
class DynamicsJobTest {

	private static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		// One frame serves all tests, so every test replaces its simulation through open() rather
		// than starting a new program.
		frame = RunningProgram.start();
	}

	@AfterEach
	void stop() throws Exception {
		// Stops the world after each test in case an exception was thrown between a start command
		// and its matching stop.
		command("stop");
	}

	private static SimphyBody body(double x, double y) {
		// A 1 by 1 square centred on the body's origin, with mass from its area at the shape's
		// density; translating it afterwards puts its world centre at (x, y).
		SimphyBody b = new SimphyBody();
		b.addFixture(Geometry.createSquare(1));
		b.setMassData(MassType.NORMAL);
		b.translate(x, y);
		return b;
	}

	/** Opens a world of the given bodies without gravity, as the open command applies a file's. */
	private static WorldSimulation open(SimphyBody... bodies) throws Exception {
		WorldSimulation sim = new WorldSimulation();
		// Zero gravity means only the field or controller under test moves the bodies.
		sim.getWorld().setGravity(World.ZERO_GRAVITY);
		for (SimphyBody b : bodies) {
			sim.getWorld().addBody(b);
		}
		// The simulation is applied on the event queue and under the world lock, the same place
		// and lock the canvas uses when it steps the world.
		EventQueue.invokeAndWait(() -> {
			synchronized (WorldSimulation.LOCK) {
				frame.applySimulation(sim, true);
			}
		});
		// Returns what the frame now holds, the object the running program steps.
		return frame.simulation;
	}

	private static void command(String id) throws Exception {
		// Each command is delivered as an action event on the event queue, the way a menu click
		// would arrive.
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, id)));
	}

	private static void addController(AbstractBodyController c) throws Exception {
		// Controllers are added through the side panel on the event queue, so they join the
		// running program as the user would add them.
		EventQueue.invokeAndWait(() -> frame.sidePanel.addController(c));
	}

	/** Starts the simulation and waits until the condition holds while it runs. */
	private static void runUntil(BooleanSupplier done, String what) throws Exception {
		runUntil(() -> null, done, what);
	}

	/** As above, doing the given thing once the simulation runs. */
	private static void runUntil(Callable<?> started, BooleanSupplier done, String what) throws Exception {
		// The start command comes first, so the started callback can act on a running simulation,
		// for instance after the canvas has taken the focus.
		command("start");
		started.call();
		boolean ok = false;
		// Polls every 20 ms until the condition holds or 15 seconds pass, and leaves the loop as
		// soon as it holds.
		for (long end = System.currentTimeMillis() + 15000; !ok && System.currentTimeMillis() < end;) {
			Thread.sleep(20);
			ok = done.getAsBoolean();
		}
		// Stop comes before the assertion, so the world is halted whether or not the condition was
		// met.
		command("stop");
		assertTrue(ok, what);
	}

	@Test
	void gravitationalAndElectricFieldsPushBodiesWhileTheWorldRuns() throws Exception {
		SimphyBody mass = body(0, 0);
		SimphyBody charge = body(5, 0);
		// Only the second body is charged; charge is in micro-coulombs, so 1 in a field of 1e6 N/C
		// gives a force of 1 N on this body of mass 1.
		charge.setCharge(1);
		mass.setCharge(0);
		WorldSimulation sim = open(mass, charge);
		// the open world is changed on the event queue, where the canvas draws and steps it
		EventQueue.invokeAndWait(() -> {
			sim.addField(new GravitationalField(new Vector2(0, -2), null));
			sim.addField(new ElectricField(new Vector2(1e6, 0), null));
		});
		runUntil(() -> mass.getWorldCenter().y < -0.5 && charge.getWorldCenter().x > 5.5, "both fields move their bodies");
		// The gravitational field points straight down and the uncharged body gets no electric
		// force, so its x must stay at 0.
		assertEquals(0, mass.getWorldCenter().x, 1e-6, "the uncharged body feels no electric force");
		assertTrue(charge.getLinearVelocity().x > 0);
	}

	@Test
	void magneticFieldTurnsAMovingChargeWhileTheWorldRuns() throws Exception {
		SimphyBody charge = body(0, 0);
		// 1e6 micro-coulombs is 1 C; moving at (1, 0) through B = 2 it feels (0, -2), so it bends
		// downwards.
		charge.setCharge(1e6);
		charge.setLinearVelocity(1, 0);
		WorldSimulation sim = open(charge);
		EventQueue.invokeAndWait(() -> sim.addField(new MagneticField(2, null)));
		double speed = 1;
		runUntil(() -> charge.getLinearVelocity().y < -0.5, "the charge is turned across the field");
		// The force stays across the motion, so the speed should remain 1; the 0.1 tolerance
		// allows for error from discrete steps.
		assertEquals(speed, charge.getLinearVelocity().getMagnitude(), 0.1, "the magnetic force does no work");
	}

	@Test
	void buoyancyFloatsABodyInTheFluid() throws Exception {
		SimphyBody box = body(0, -1);
		WorldSimulation sim = open(box);
		sim.getWorld().setGravity(World.EARTH_GRAVITY);
		// The fluid is 20 wide and 4 high, centred at (0, -2), so its surface is y = 0 and the box
		// centred at y = -1 starts fully under it.
		AxisAlignedBounds water = new AxisAlignedBounds(20, 4);
		water.translate(0, -2);
		// a fluid twice as dense as the box: it rises until half of it is under the surface
		box.setMassData(new org.dyn4j.geometry.Mass(new Vector2(), 500, 50));
		EventQueue.invokeAndWait(() -> sim.addField(new BuoyancyField(1000, water)));
		runUntil(() -> box.getWorldCenter().y > -0.2, "the box rises to the surface");
	}

	@Test
	void forceTorqueVelocityAndAccelerationControllersDriveTheirBodies() throws Exception {
		// The bodies stand 3 apart so they cannot touch, and each is driven by a controller of its
		// own.
		SimphyBody pushed = body(0, 0), turned = body(3, 0), moved = body(6, 0), sped = body(9, 0);
		open(pushed, turned, moved, sped);
		// A force of (5, 0) on a body of mass 1 accelerates it at 5 along x only.
		addController(new ForceController(pushed, "5", "0", new Vector2()));
		TorqueController torque = new TorqueController(turned, "2");
		addController(torque);
		VelocityController velocity = new VelocityController(moved);
		velocity.setExpressions("0", "3");
		addController(velocity);
		AccelerationController acceleration = new AccelerationController(sped);
		// Acceleration (-4, 0) starts the body at x = 9 moving left; the wait ends once it has
		// passed x = 8.5.
		acceleration.setExpressions("-4", "0");
		addController(acceleration);
		runUntil(() -> pushed.getWorldCenter().x > 0.5 && turned.getAngularVelocity() > 1 && moved.getWorldCenter().y > 1
				&& sped.getWorldCenter().x < 8.5, "each controller moves its body");
		// The pushing force has no y part, so the pushed body must stay on y = 0.
		assertEquals(0, pushed.getWorldCenter().y, 1e-6);
		assertEquals(3, moved.getLinearVelocity().y, 1e-6, "the velocity is held");
		// a = -4 for t seconds: v = -4 t and x - 9 = -2 t^2, so v^2 = 8 |x - 9|
		double dx = 9 - sped.getWorldCenter().x;
		double v = sped.getLinearVelocity().x;
		// The tolerance is half the expected value, e.g. dx = 0.5 gives v^2 = 4 with anything from
		// 2 to 6 accepted, to allow for stepping.
		assertEquals(8 * dx, v * v, 0.5 * 8 * dx, "the body accelerates at the set rate");
	}

	@Test
	void positionAngleAndPropertyControllersFollowTheirExpressions() throws Exception {
		SimphyBody placed = body(0, 0), turned = body(3, 0), heavy = body(6, 0);
		open(placed, turned, heavy);
		PositionController position = new PositionController(placed);
		// T is the simulation time, so the body should sit at (T, 2T) on each step.
		position.setExpressions("T", "2*T");
		addController(position);
		AngleController angle = new AngleController(turned);
		angle.setExpressions("T", null);
		addController(angle);
		PropertyController mass = new PropertyController(heavy);
		// The first expression of this controller is the body's mass, checked below as 7.
		mass.setExpressions("7", null);
		addController(mass);
		WorldSimulation sim = frame.simulation;
		runUntil(() -> sim.getTime() > 0.5, "the simulation runs");
		// The time is read after runUntil has stopped the world, so it matches the positions read
		// below.
		double t = sim.getTime();
		assertEquals(2 * placed.getWorldCenter().x, placed.getWorldCenter().y, 0.05, "the body is on the path (T, 2T)");
		assertEquals(t, placed.getWorldCenter().x, 0.1);
		assertEquals(t, turned.getTransform().getRotationAngle(), 0.1);
		assertEquals(7, heavy.getMassValue(), 1e-9);
	}

	@Test
	void togglesPathAndKeyboardControllersActOnTheirBodies() throws Exception {
		SimphyBody toggled = body(0, 0), guided = body(3, 0), driven = body(-3, 0);
		WorldSimulation sim = open(toggled, guided, driven);
		TogglePropertiesController toggles = new TogglePropertiesController(toggled);
		// The first toggle's expression is 0 until T reaches 0.2 and then counts up; the run waits
		// until the body has become a sensor.
		toggles.setExpression(0, "floor(T/0.2)");
		addController(toggles);
		// a path along the line y = x through the body's place
		PathController path = new PathController(guided, "3+t", "t");
		addController(path);
		// The body starts moving along x only, so y rises only if the path controller leads it
		// along its line.
		guided.setLinearVelocity(2, 0);
		BodyController keys = new BodyController(driven, frame.keyboardHandler);
		keys.useDefaultKeys();
		// The keyboard controller is registered through setParticleSystem on the event queue,
		// where the frame's key handler will find it.
		EventQueue.invokeAndWait(() -> sim.setParticleSystem(driven, keys));
		// the canvas takes the focus when the simulation starts, so the key is pressed after that
		try {
			runUntil(() -> {
				// Waits up to 3 s for the canvas to own the focus, since a key event sent before
				// then would not reach the keyboard handler.
				for (long end = System.currentTimeMillis() + 3000; !frame.glCanvas.isFocusOwner() && System.currentTimeMillis() < end;) {
					Thread.sleep(20);
				}
				EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, KeyEvent.KEY_PRESSED,
						System.currentTimeMillis(), 0, KeyEvent.VK_D, 'd')));
				return null;
			},
					() -> toggled.isSensor() && guided.getWorldCenter().y > 0.3 && driven.getLinearVelocity().x != 0,
					"the toggle sets the sensor flag, the path leads the body and the key drives the body");
		} finally {
			// The key is released in finally, so it does not stay held into later tests.
			EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, KeyEvent.VK_D, 'd')));
		}
		Vector2 c = guided.getWorldCenter();
		// On the path (3+t, t), y always equals x - 3.
		assertEquals(c.x - 3, c.y, 0.05, "the guided body stays on its path");
	}

	@Test
	void tracerFollowsItsBody() throws Exception {
		SimphyBody moving = body(0, 0);
		moving.setLinearVelocity(2, 0);
		open(moving);
		// A one-element array carries the tracer out of the event-queue lambda.
		Tracer[] added = new Tracer[1];
		EventQueue.invokeAndWait(() -> added[0] = WorldManager.getInstance().addTracer(moving, null));
		Tracer tracer = added[0];
		runUntil(() -> moving.getWorldCenter().x > 1, "the body moves");
		// The body moves at 2 with no gravity, so the tracer should report velocity (2, 0) and
		// about zero acceleration.
		assertEquals(2, tracer.getVelocity().x, 0.1, "the tracer measures the body's velocity");
		assertEquals(0, tracer.getAcceleration().getMagnitude(), 0.5);
	}

	@Test
	void aJointAScriptAddsWithoutANameGetsTheDefaultName() throws Exception {
		SimphyBody left = body(0, 0), right = body(3, 0);
		left.setName("left");
		right.setName("right");
		WorldSimulation sim = open(left, right);
		// The script builds a distance joint between the two named bodies without giving it a name
		// and returns it.
		Joint joint = (Joint) RunningProgram.eval("var Distance = Java.type('org.dyn4j.dynamics.joint.DistanceJoint');"
				+ " var unnamed = new Distance(World.getBody('left'), World.getBody('right'), new Vector2(0, 0), new Vector2(3, 0));"
				+ " World.addJoint(unnamed); unnamed");
		// The joint is added to the world asynchronously, so this waits until the world contains
		// it before reading its name.
		RunningProgram.until(() -> sim.getWorld().containsJoint(joint), "the joint joins the world");
		assertEquals("joint", joint.getName());
	}

	@Test
	void aFieldMovesABodyWhoseMassCentreIsOffItsOriginAlongTheFieldOnly() throws Exception {
		SimphyBody offset = new SimphyBody();
		Convex square = Geometry.createSquare(1);
		// Moving the square to (1, 0) puts the body's mass centre one unit off its origin.
		square.translate(1, 0);
		offset.addFixture(square);
		offset.setMassData(MassType.NORMAL);
		WorldSimulation sim = open(offset);
		EventQueue.invokeAndWait(() -> sim.addField(new GravitationalField(new Vector2(0, -2), null)));
		runUntil(() -> offset.getWorldCenter().y < -0.5, "the field moves the body");
		// The field pulls along y only, so the mass centre must keep x = 1 while it falls.
		assertEquals(1, offset.getWorldCenter().x, 1e-6, "the body does not jump across");
	}

	@Test
	void aForceSetToTurnWithItsBodyFollowsItsWholeTurn() throws Exception {
		SimphyBody spun = body(0, 0), timed = body(3, 0);
		spun.setAngularVelocity(2);
		timed.setAngularVelocity(2);
		open(spun, timed);
		ForceController force = new ForceController(spun, "5", "0", new Vector2());
		ForceController growing = new ForceController(timed, "5+T", "0", new Vector2());
		for (ForceController c : new ForceController[] { force, growing }) {
			// setMode(1) is the mode under test: the force's direction must follow the body's
			// angle, both for a constant and for a time-dependent expression.
			c.setMode(1);
			addController(c);
		}
		runUntil(() -> spun.getTransform().getRotationAngle() > 1, "the bodies turn");
		for (ForceController c : new ForceController[] { force, growing }) {
			Vector2 f = c.getForce();
			// The force's direction, from atan2, must equal the body's rotation angle within 0.1.
			assertEquals(c.getBody().getTransform().getRotationAngle(), Math.atan2(f.y, f.x), 0.1, "the force turns with its body");
		}
	}

	@Test
	void killerBodyRemovesWhatItHitsAndStickyBodiesWeld() throws Exception {
		SimphyBody killer = body(0, 0), victim = body(3, 0), glue1 = body(0, 5), glue2 = body(3, 5);
		killer.setKiller(true);
		// The victim starts 3 to the right of the killer moving left at 5, so they meet within a
		// second; the sticky pair is set up the same way at y = 5.
		victim.setLinearVelocity(-5, 0);
		glue1.getFixture(0).setSticky(true);
		glue2.getFixture(0).setSticky(true);
		glue2.setLinearVelocity(-5, 0);
		WorldSimulation sim = open(killer, victim, glue1, glue2);
		runUntil(() -> !sim.getWorld().containsBody(victim) && !glue1.getJoints().isEmpty(),
				"the struck body is removed and the sticky pair is welded");
		// The killer removes what it hits but stays in the world itself.
		assertTrue(sim.getWorld().containsBody(killer));
	}

	@Test
	void collisionProcessorQueuesOnlyKillerAndStickyContactsAndReportsByInterval() {
		World world = new World();
		world.setGravity(World.ZERO_GRAVITY);
		CollisionProcessor processor = new CollisionProcessor();
		// A bare world with the processor as its only listener, stepped here instead of by the
		// running program.
		world.addListener(processor);
		SimphyBody killer = body(0, 0), victim = body(3, 0), glue1 = body(0, 5), glue2 = body(3, 5), plain1 = body(0, 10),
				plain2 = body(3, 10);
		killer.setKiller(true);
		glue1.getFixture(0).setSticky(true);
		glue2.getFixture(0).setSticky(true);
		for (SimphyBody b : new SimphyBody[] { killer, victim, glue1, glue2, plain1, plain2 }) {
			world.addBody(b);
		}
		for (SimphyBody b : new SimphyBody[] { victim, glue2, plain2 }) {
			b.setLinearVelocity(-5, 0);
		}
		// The queue of collisions is static and shared, so it is cleared before and after, keeping
		// entries from leaking into or out of this test.
		WorldStepListener.collisionsToProcess.clear();
		try {
			// 40 steps of 1 s each; with a gap of 2 between the square edges and a speed of 5,
			// each moving pair touches in the first step.
			for (int i = 0; i < 40; i++) world.step(1);
			java.util.Set<java.util.Set<Object>> pairs = new java.util.HashSet<>();
			// Pairs are stored as unordered sets, so body order in a queued collision does not
			// matter; the plain pair collides but must not be queued.
			for (CollisionToProcess c : WorldStepListener.collisionsToProcess.values()) {
				pairs.add(java.util.Set.of(c.body1, c.body2));
			}
			assertEquals(java.util.Set.of(java.util.Set.of(killer, victim), java.util.Set.of(glue1, glue2)), pairs);
		} finally {
			WorldStepListener.collisionsToProcess.clear();
		}
		// The first clear closes the interval of the 40 steps, and the getters then report that
		// interval: three touching pairs mean at least three added contacts.
		processor.clear();
		assertTrue(processor.getSolved() > 0 && processor.getAdded() >= 3 && !processor.getContacts().isEmpty(),
				processor.getSolved() + " " + processor.getAdded() + " " + processor.getContacts().size());
		// A second clear with no steps in between opens and closes an empty interval, so nothing
		// is reported.
		processor.clear();
		assertEquals(0, processor.getSolved(), "an interval without steps has no contacts");
		assertTrue(processor.getContacts().isEmpty());
	}
}
