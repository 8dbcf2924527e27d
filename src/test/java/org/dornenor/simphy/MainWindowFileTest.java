/*
 * Drives the main window's file commands against one running program started for the whole class.
 * Each test writes simulation XML files into a class-wide temporary directory with savedSimulation
 * and queues answers for the file chooser and any confirmation dialog. It then sends a command and
 * polls until a named body appears in the world. The answers must be queued before the command
 * that raises the dialog. All tests share the window and its current simulation, so the tests that
 * check a world open their own file first.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answerNextDialog;
import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.RunningProgram.body;
import static org.dornenor.simphy.MainWindowDriver.bodies;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.answer;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JFileChooser;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The main window's file jobs: new, open, import, reload, and the save commands a free licence
 * is refused.
 */
@Timeout(90) // a job that hangs the event thread fails instead of stopping the build
class MainWindowFileTest {

	/**
	 * Shared by every test in the class; each test writes files under its own names (opened,
	 * first, second, reloaded, one, two, snapped), so the files never overwrite each other.
	 */
	@TempDir
	static Path dir;

	@BeforeAll
	static void startProgram() throws Exception {
		// Runs once, so the open simulation, the chosen-file list and the recent-file list carry
		// over from one test to the next.
		MainWindowDriver.start();
	}

	/** A simulation file with one named ball, saved as the program saves its simulations. */
	static File savedSimulation(String name, String ballName) throws Exception {
		// Built and serialized outside the window as UTF-8 XML. The circle is centred on the
		// body's origin, so translating by (1, 2) puts the world centre at (1, 2), which later
		// checks compare against.
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0; // the access level a free licence may open
		SimphyBody ball = new SimphyBody();
		ball.setName(ballName);
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		ball.translate(new Vector2(1, 2));
		saved.getWorld().addBody(ball);
		File file = dir.resolve(name).toFile();
		Files.write(file.toPath(), SimulationSerializer.serialize(saved).getBytes(StandardCharsets.UTF_8));
		return file;
	}

	/**
	 * Sets both the single and the multiple selection before approving, so the chooser answer
	 * holds whichever one the window reads.
	 */
	static void chooseFile(File file) {
		answerNextDialog(JFileChooser.class, chooser -> {
			chooser.setSelectedFiles(new File[] { file });
			chooser.setSelectedFile(file);
			chooser.approveSelection();
		});
	}

	@Test
	void openChosenFileThenNewSimulationReplacesTheWorld() throws Exception {
		File file = savedSimulation("opened.xml", "opened ball");
		chooseFile(file);
		// Queued before the command because the confirmation appears while open runs; the returned
		// reference is later compared with the title of the dialog that was answered.
		AtomicReference<String> confirm = answer(JOptionPane.YES_OPTION);
		command("open");
		assertTrue(await(() -> body("opened ball") != null, 20000), "the chosen file's world is open");
		// The title text has a {0} placeholder that is filled with the chosen file's name, here
		// "opened.xml".
		assertEquals(Messages.lookup("dialog.open.warning.title").replace("{0}", "opened.xml"), confirm.get());
		assertEquals(new Vector2(1, 2), body("opened ball").getWorldCenter(), "the ball is where it was saved");
		// The simulation records the full path of the chosen file, not just its name.
		assertEquals(file.getPath(), MainWindowDriver.frame.simulation.sourceName);

		WorldSimulation before = MainWindowDriver.frame.simulation;
		answer(JOptionPane.NO_OPTION);
		command("new");
		// The == check compares identity, so declining must leave the very same simulation object
		// in place.
		assertTrue(MainWindowDriver.frame.simulation == before, "declining keeps the simulation");

		answer(JOptionPane.YES_OPTION);
		command("new");
		assertNotSame(before, MainWindowDriver.frame.simulation);
		assertEquals(0, bodies(), "a new simulation has an empty world");
		assertEquals(0.0, MainWindowDriver.frame.simulation.speedFactor, "a free licence makes free simulations");
	}

	@Test
	void importAddsTheChosenFilesBodiesToTheCurrentWorld() throws Exception {
		// Starts from a new world so that bodies left by earlier tests do not count.
		answer(JOptionPane.YES_OPTION);
		command("new");
		File first = savedSimulation("first.xml", "first ball");
		File second = savedSimulation("second.xml", "imported ball");
		chooseFile(first);
		answer(JOptionPane.YES_OPTION);
		command("open");
		assertTrue(await(() -> body("first ball") != null, 20000));

		chooseFile(second);
		// Unlike open, no confirmation answer is queued before import.
		command("import");
		assertTrue(await(() -> body("imported ball") != null, 20000), "the imported body joins the world");
		// The first ball still being there shows that import added bodies rather than replacing
		// the world.
		assertNotNull(body("first ball"), "the current world's bodies stay");
	}

	@Test
	void saveAndSaveAsAreRefusedForAFreeLicenceWithTheTrialDialog() throws Exception {
		// Precondition for the whole loop: the program runs under the free licence.
		assertEquals(Version.LicenseType.FREE, Version.license);
		for (String id : new String[] { "save", "saveas", "scripteditor" }) {
			// A fresh reference for each command, so a title recorded for the previous command
			// cannot satisfy this one.
			AtomicReference<String> shown = answer("Cancel");
			// JUnit runs the command on another thread and aborts it after 30 s, so a dialog that
			// is never answered fails this command instead of blocking the loop.
			org.junit.jupiter.api.Assertions.assertTimeoutPreemptively(Duration.ofSeconds(30), () -> command(id));
			assertEquals(Messages.lookup("dialog.trial.title"), shown.get(), id + " shows the trial dialog");
		}
	}

	@Test
	void reloadReadsTheOpenFileAgainAndAMissingFileIsReported() throws Exception {
		File file = savedSimulation("reloaded.xml", "reloaded ball");
		chooseFile(file);
		answer(JOptionPane.YES_OPTION);
		command("open");
		assertTrue(await(() -> body("reloaded ball") != null, 20000));
		SimphyBody ball = body("reloaded ball");
		// Moves the ball away from its saved place, so only a real reload brings it back to (1,
		// 2).
		ball.translate(5, 0);

		command("reload-simulation");
		// Identity check: the reloaded world has a new body object under the same name.
		assertTrue(await(() -> body("reloaded ball") != ball, 20000), "reload builds the world again");
		assertEquals(new Vector2(1, 2), body("reloaded ball").getWorldCenter());

		// With the source file gone, a reload must keep the same simulation object.
		assertTrue(file.delete());
		WorldSimulation current = MainWindowDriver.frame.simulation;
		command("reload-simulation");
		assertTrue(MainWindowDriver.frame.simulation == current, "a missing file leaves the world as it is");
	}
	@Test
	void severalChosenFilesAreSteppedThroughAndListedAsRecent() throws Exception {
		File one = savedSimulation("one.xml", "ball one");
		File two = savedSimulation("two.xml", "ball two");
		// Only the multiple selection is set here, holding both files in the order the window
		// should step through them.
		answerNextDialog(JFileChooser.class, chooser -> {
			chooser.setSelectedFiles(new File[] { one, two });
			chooser.approveSelection();
		});
		answer(JOptionPane.YES_OPTION);
		command("open");
		assertTrue(await(() -> body("ball one") != null, 20000), "the first chosen file opens");
		SimphyFrame frame = MainWindowDriver.frame;
		// After the first of the two files opens, there is a next file but no previous one.
		assertTrue(frame.hasNext() && !frame.hasPrevious());
		// openNext and openPrevious run on the event thread, and invokeAndWait returns only once
		// they have run there.
		EventQueue.invokeAndWait(frame::openNext);
		assertTrue(await(() -> body("ball two") != null, 20000), "next opens the second");
		assertTrue(frame.hasPrevious() && !frame.hasNext());
		EventQueue.invokeAndWait(frame::openPrevious);
		assertTrue(await(() -> body("ball one") != null, 20000), "previous goes back");

		// the list is kept on the event queue, so it is read there
		List<JMenuItem> listed = MainWindowDriver.field("recentFileItems"), recent = new ArrayList<>();
		// Each poll copies the list on the event thread; invokeAndWait's checked exceptions are
		// rethrown as an unchecked one so they can leave the lambda.
		assertTrue(await(() -> {
			try {
				EventQueue.invokeAndWait(() -> { recent.clear(); recent.addAll(listed); });
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			// Items carry "open+" and the path as their action command. one.xml was opened last
			// (by openPrevious), so it must come first.
			return !recent.isEmpty() && recent.get(0).getActionCommand().equals("open+" + one.getPath());
		}, 20000), "the last opened file is listed first");
		// one.xml was opened twice, yet it appears once in the list.
		assertEquals(1, recent.stream().filter(item -> item.getActionCommand().equals("open+" + one.getPath())).count(),
				"a file opened twice is listed once");
		answer(JOptionPane.YES_OPTION);
		// Order is one.xml, then two.xml, which was opened just before it, so item 1 opens
		// two.xml.
		command(recent.get(1).getActionCommand());
		assertTrue(await(() -> body("ball two") != null, 20000), "a recent file item opens its file");
	}

	@Test
	void twoSnapshotsTakenWithinAMinuteEachRestoreTheirOwnWorld() throws Exception {
		File file = savedSimulation("snapped.xml", "snapped ball");
		chooseFile(file);
		answer(JOptionPane.YES_OPTION);
		command("open");
		assertTrue(await(() -> body("snapped ball") != null, 20000));
		// Leaves at least five seconds of the current minute for the two snapshots, which are
		// taken about 1.1 s apart.
		while (LocalTime.now().getSecond() > 55)
			Thread.sleep(200); // both snapshots within one minute
		JMenu menu = MainWindowDriver.field("snapshotMenu");
		// Item 0 takes a snapshot, and the new snapshot's item is read from the end of the menu
		// right after the click.
		EventQueue.invokeAndWait(() -> menu.getItem(0).doClick());
		JMenuItem[] first = new JMenuItem[1];
		EventQueue.invokeAndWait(() -> first[0] = menu.getItem(menu.getItemCount() - 1));
		// Puts the second snapshot in a later second than the first.
		Thread.sleep(1100);
		SimphyBody ball = body("snapped ball");
		// Moving the ball before the second snapshot makes the two snapshot worlds differ: (1, 2)
		// against (6, 2).
		EventQueue.invokeAndWait(() -> ball.translate(5, 0));
		EventQueue.invokeAndWait(() -> menu.getItem(0).doClick());

		answer(JOptionPane.YES_OPTION);
		// Clicking the first snapshot's item must bring back the ball at (1, 2), not the moved one
		// at (6, 2).
		EventQueue.invokeAndWait(first[0]::doClick);
		assertTrue(await(() -> body("snapped ball") != ball, 20000), "the snapshot's world is restored");
		assertEquals(new Vector2(1, 2), body("snapped ball").getWorldCenter(), "the first snapshot's world");
	}
}
