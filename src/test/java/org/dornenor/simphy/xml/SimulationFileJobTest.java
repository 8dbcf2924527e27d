/*
 * Drives the running program's main frame to check the opening, importing and saving of simulation
 * files. Worlds are built in code, written with SimulationSerializer into a temporary folder, and
 * opened through the frame on the event thread. Background loads are waited for by polling for a
 * named body. Commands that show dialogs go through commandWithDialog, whose watcher thread
 * answers the first dialog while the command is still running. All tests share one frame started
 * once, so state left by one test, such as registered fonts or the current simulation, is still
 * there for the next.
 */
package org.dornenor.simphy.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Opening, importing and saving simulation files in the running program.
 */
class SimulationFileJobTest {

	/**
	 * One frame serves the whole class, and every test reads frame.simulation from it.
	 */
	private static SimphyFrame frame;

	@BeforeAll
	static void start() throws Exception {
		frame = RunningProgram.start();
	}

	/**
	 * Builds a unit square with normal mass, moved to (x, y) and named, so tests can find it with
	 * RunningProgram.body.
	 */
	private static SimphyBody body(String name, double x, double y) {
		SimphyBody b = new SimphyBody();
		b.setName(name);
		b.addFixture(Geometry.createSquare(1));
		b.setMassData(MassType.NORMAL);
		b.translate(x, y);
		return b;
	}

	private static File save(WorldSimulation sim, Path dir, String name) throws Exception {
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), SimulationSerializer.serialize(sim).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Searches a container depth first for a file chooser, returning null when there is none.
	 */
	private static JFileChooser chooserIn(java.awt.Container c) {
		for (java.awt.Component child : c.getComponents()) {
			if (child instanceof JFileChooser) return (JFileChooser) child;
			if (child instanceof java.awt.Container && chooserIn((java.awt.Container) child) != null)
				return chooserIn((java.awt.Container) child);
		}
		return null;
	}

	/** Opens the file as the program does: loaded in the background, or at once. */
	private static void open(File file, boolean atOnce) throws Exception {
		// openSimulationFile runs on the event thread, as in the program. Checked exceptions are
		// wrapped so the lambda can throw them, and invokeAndWait passes them back wrapped once
		// more.
		EventQueue.invokeAndWait(() -> {
			try {
				frame.openSimulationFile(file, atOnce);
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
	}

	/** Runs the command and hands the first dialog it shows to the handler, which must close it. */
	private static JDialog commandWithDialog(String id, Predicate<JDialog> handler) throws Exception {
		AtomicReference<JDialog> seen = new AtomicReference<>();
		// While the dialog is open, the command's invokeAndWait does not return, so the dialog is
		// found and answered from this separate thread. It polls every 50 ms for up to 15 s.
		Thread watcher = new Thread(() -> {
			for (long end = System.currentTimeMillis() + 15000; seen.get() == null && System.currentTimeMillis() < end;) {
				for (Window w : Window.getWindows()) {
					if (w instanceof JDialog && w.isShowing()) {
						// Only the first showing dialog is recorded, and setting seen also ends
						// the polling loop.
						seen.set((JDialog) w);
						try {
							SwingUtilities.invokeAndWait(() -> {
								// The handler runs on the event thread. When it returns false the
								// dialog is disposed here, so a refused dialog still closes.
								if (!handler.test((JDialog) w)) w.dispose();
							});
						} catch (Exception e) {
							// If handling fails, the dialog is still disposed, so the command can
							// return.
							w.dispose();
						}
						break;
					}
				}
				try {
					Thread.sleep(50);
				} catch (InterruptedException e) {
					return;
				}
			}
		});
		// The watcher starts before the command, so it is already polling when the dialog opens.
		watcher.start();
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, 0, id)));
		// Waits up to 20 s, longer than the watcher's 15 s search, then returns the dialog or
		// null.
		watcher.join(20000);
		return seen.get();
	}

	@Test
	void openingAFileBringsItsWorldControllersTracersAndKeysIntoTheProgram(@TempDir Path dir) throws Exception {
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0;
		saved.getWorld().setGravity(new Vector2(0, -4));
		SimphyBody rocket = body("rocket", 1, 2), car = body("car", -3, 0);
		saved.getWorld().addBody(rocket);
		saved.getWorld().addBody(car);
		// Each kind of attachment is saved: force and velocity controllers, a tracer and a
		// keyboard controller. The test then checks that every one comes back with the opened
		// world.
		saved.addController(rocket, new ForceController(rocket, "2*T", "3", new Vector2(0.5, 0)));
		VelocityController v = new VelocityController(car);
		v.setExpressions("1", "0");
		saved.addController(car, v);
		saved.addTracer(rocket, new Tracer(rocket, new Vector2(0.25, 0)));
		// Uses the frame's keyboardHandler with the default keys and speeds 3, 9 and 1. The first
		// speed and the first key code are compared after opening.
		BodyController keys = new BodyController(car, frame.keyboardHandler);
		keys.useDefaultKeys();
		keys.setSpeeds(3, 9, 1);
		saved.setParticleSystem(car, keys);
		File file = save(saved, dir, "opened.xml");

		open(file, false);
		// The file is loaded in the background, so this polls for up to 15 s until the car body
		// appears in the program.
		for (long end = System.currentTimeMillis() + 15000; RunningProgram.body("car") == null
				&& System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}

		WorldSimulation open = frame.simulation;
		assertEquals(-4, open.getWorld().getGravity().y, 1e-9);
		// Bodies are looked up again by name in the opened world, and their controllers and
		// tracers are read from frame.simulation.
		SimphyBody r = RunningProgram.body("rocket"), c = RunningProgram.body("car");
		assertNotNull(r);
		assertNotNull(c);
		List<AbstractBodyController> rc = open.getControllers(r);
		// assertInstanceOf returns the cast controller, so its expression and point can be
		// checked.
		ForceController force = assertInstanceOf(ForceController.class, rc.get(0));
		assertEquals("2*T", force.getxExpr());
		assertEquals(0.5, force.getPoint().x, 1e-9);
		assertInstanceOf(VelocityController.class, open.getControllers(c).get(0));
		assertEquals(0.25, open.getTracers(r).get(0).getBodyPt().x, 1e-9);
		BodyController k = open.getParticleSystem(c);
		assertNotNull(k, "the keyboard controller is opened with its body");
		assertEquals(3, k.getSpeeds()[0], 1e-9);
		assertEquals(keys.getKeyCodes()[0], k.getKeyCodes()[0]);
	}

	@Test
	void importAddsTheFileBodiesToTheCurrentWorld(@TempDir Path dir) throws Exception {
		WorldSimulation current = new WorldSimulation();
		current.getWorld().addBody(body("here", 0, 0));
		// Makes current the program's world on the event thread, so the import must add to it
		// rather than replace it.
		EventQueue.invokeAndWait(() -> frame.applySimulation(current, true));
		WorldSimulation other = new WorldSimulation();
		other.getWorld().addBody(body("imported", 5, 5));
		File file = save(other, dir, "imported.xml");

		// The handler picks the file in the dialog's chooser and approves it. A dialog without a
		// chooser makes it return false, and that dialog is disposed.
		JDialog chooser = commandWithDialog("import", d -> {
			JFileChooser fc = chooserIn(d.getContentPane());
			if (fc == null) return false;
			fc.setSelectedFile(file);
			fc.approveSelection();
			return true;
		});
		assertNotNull(chooser, "import asks for a file");
		boolean added = false;
		// The body may arrive after the dialog closes, so it is polled for up to 10 s.
		for (long end = System.currentTimeMillis() + 10000; !added && System.currentTimeMillis() < end; Thread.sleep(50)) {
			added = RunningProgram.body("imported") != null;
		}
		assertTrue(added, "the file's body is in the world");
		assertNotNull(RunningProgram.body("here"), "the current world is kept");
		// The simulation object is the same as before: the import added bodies to it rather than
		// swapping worlds.
		assertEquals(current, frame.simulation);
	}

	@Test
	void aFreeLicenceIsRefusedSavingAndSaveAs() throws Exception {
		// The refusal checked below depends on the program running with the FREE licence.
		assertEquals(Version.LicenseType.FREE, Version.license);
		for (String id : new String[] { "save", "saveas" }) {
			List<String> titles = new ArrayList<>();
			// The handler records the dialog's title and whether it holds a file chooser. It then
			// returns false, so the notice is disposed.
			JDialog shown = commandWithDialog(id, d -> {
				titles.add(d.getTitle());
				titles.add(chooserIn(d.getContentPane()) == null ? "no file chooser" : "file chooser");
				return false;
			});
			assertNotNull(shown, id + " shows a notice");
			// For both save and save as, the title must be the trial notice's, and no file chooser
			// may appear.
			assertEquals(org.dornenor.simphy.resources.Messages.lookup("dialog.trial.title"), titles.get(0), id + " is refused");
			assertEquals("no file chooser", titles.get(1));
		}
	}

	@Test
	void aFileAboveTheLicenceAccessLevelIsNotOpened(@TempDir Path dir) throws Exception {
		WorldSimulation current = new WorldSimulation();
		EventQueue.invokeAndWait(() -> frame.applySimulation(current, true));
		WorldSimulation teacher = new WorldSimulation();
		// The access level is carried in speedFactor. Set to the TEACHER ordinal, it asks for more
		// than the FREE licence.
		teacher.speedFactor = Version.LicenseType.TEACHER.ordinal();
		teacher.getWorld().addBody(body("locked", 0, 0));
		File file = save(teacher, dir, "locked.xml");
		// Both ways of opening are checked: at once on the event thread, and loaded in the
		// background.
		for (boolean atOnce : new boolean[] { true, false }) {
			open(file, atOnce);
			if (!atOnce) {
				// the background load ends on the event thread
				Thread.sleep(1500);
				RunningProgram.idle();
			}
			// The program's simulation must still be current, so the locked file was refused.
			assertEquals(current, frame.simulation, "opened at once: " + atOnce);
		}
	}

	@Test
	void openedFontsKeepTheirStoredSmoothing(@TempDir Path dir) throws Exception {
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0;
		// nanoTime makes the font names unique, so fonts that an earlier test left in the shared
		// registry cannot match.
		String name = "font" + System.nanoTime();
		String fonts = "<Font name=\"" + name + "on\" face=\"Dialog\" size=\"12\" style=\"0\" smooth=\"true\" />"
				+ "<Font name=\"" + name + "off\" face=\"Dialog\" size=\"12\" style=\"0\" smooth=\"false\" />";
		File file = dir.resolve("fonts.xml").toFile();
		// The Font elements are inserted just before the closing Simulation tag of a serialized
		// empty world, one with smooth true and one with smooth false.
		Files.write(file.toPath(), SimulationSerializer.serialize(saved).replace("</Simulation>", fonts + "</Simulation>")
				.getBytes(StandardCharsets.UTF_8));

		open(file, true);
		// Each font must keep its own smooth value, as read through isAntialiasingOn.
		assertEquals(true, FontRegistry.getFonts().get(name + "on").isAntialiasingOn());
		assertEquals(false, FontRegistry.getFonts().get(name + "off").isAntialiasingOn());
	}
}
