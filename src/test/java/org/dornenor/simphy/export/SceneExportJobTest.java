package org.dornenor.simphy.export;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Pattern;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.geom.FreePoint2D;
import org.dornenor.simphy.geom.Line2Points2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.junit.jupiter.api.Test;

/**
 * Exports the running program's geometry scene as a web page script.
 */
class SceneExportJobTest {

	@Test
	void sceneShapesAreWrittenInOrderWithTheirParentsAndSafeNames() throws Exception {
		SimphyFrame frame = RunningProgram.start();
		AtomicReference<String> html = new AtomicReference<>();
		EventQueue.invokeAndWait(() -> {
			FreePoint2D a = new FreePoint2D(1, 2);
			FreePoint2D b = new FreePoint2D(4, 6);
			Line2Points2D line = new Line2Points2D(a, b);
			ShapesManager.addShape(a);
			ShapesManager.addShape(b);
			ShapesManager.addShape(line);
			a.setName("A</script>\"");
			synchronized (WorldSimulation.LOCK) {
				html.set(SceneExporter.exportHtml("scene", frame.simulation));
			}
		});
		String out = html.get();
		assertTrue(out.startsWith("<html>") && out.contains("new framework.App(\"canvas\")"), out);
		// the points come first, then the line refers to them by their variables
		assertTrue(Pattern.compile("let (shape\\d+) = new geom\\.FreePoint2D\\(").matcher(out).find(), out);
		assertTrue(Pattern.compile("let shape\\d+ = new geom\\.Line2Points2D\\(shape\\d+,shape\\d+\\);").matcher(out).find(), out);
		assertTrue(out.indexOf("Line2Points2D") > out.lastIndexOf("FreePoint2D"), out);
		// a name cannot end the script early or break its string
		assertTrue(out.contains(".setName(\"A\\u003C/script\\u003E\\\"\");"), out);
	}
}
