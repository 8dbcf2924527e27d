package org.dornenor.simphy;

import static org.dornenor.simphy.RunningProgram.body;
import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.xml.SimulationSerializer;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the program as its command does, with a simulation file holding a world script on the
 * command line, and waits for the main window, the file's world, the canvas drawing frames after
 * the load and the file's script running.
 */
class SplashWindowTest {

	@Test
	void startOpensTheSimulationGivenOnTheCommandLineDrawsItAndRunsItsScript(@TempDir Path dir) throws Exception {
		WorldSimulation saved = new WorldSimulation();
		saved.speedFactor = 0; // the access level a free licence may open
		SimphyBody ball = new SimphyBody();
		ball.setName("command-line ball");
		ball.addFixture(Geometry.createCircle(0.5));
		ball.setMassData(MassType.NORMAL);
		saved.getWorld().addBody(ball);
		String xml = SimulationSerializer.serialize(saved).replace("</Simulation>", "<Script><![CDATA[var ready = true;]]></Script></Simulation>");
		File file = dir.resolve("start.xml").toFile();
		Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));

		SplashWindow.main(new String[] { file.getPath() });

		SimphyFrame frame = SimphyFrame.instance;
		assertTrue(frame != null && frame.isShowing(), "the main window is shown");
		assertTrue(frame.glCanvas.isShowing(), "the canvas is shown");
		until(() -> body("command-line ball") != null, "the simulation given on the command line is open");
		RunningProgram.frames(3); // after the load
		// the global object answers undefined until the script has run
		until(() -> Boolean.TRUE.equals(eval("this.ready")), "the file's script runs");
	}
}
