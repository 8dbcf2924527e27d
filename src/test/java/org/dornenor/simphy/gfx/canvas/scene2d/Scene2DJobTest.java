/*
 * Runs scripts inside a started program window and checks the 2D scene and canvas context through
 * what the scripts leave in their variables, through screenshots and through events sent to the GL
 * canvas. The tests unpause the simulation on the event thread so that actions advance, and poll
 * with until for results that arrive on later frames. After many frames they also check that no GL
 * errors were recorded.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

import static org.dornenor.simphy.RunningProgram.eval;
import static org.dornenor.simphy.RunningProgram.until;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicInteger;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.canvas.ScriptedScene;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.scripting.ScriptManager;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A script in a simulation file builds a 2D scene on the canvas and animates its actors. */
class Scene2DJobTest {

	/**
	 * The box starts at (10, 10) and ends at (110, 60) with scale 2 and a blue fill. It then sets
	 * done, but only when the function receives the box itself, waits 0.3 s and is removed. The
	 * green square moves from (300, 300) to (180, 260), so it covers x 180 to 220 and y 260 to
	 * 300. The button covers x 200 to 280 and y 200 to 230, and its listener counts clicks in the
	 * script's clicks variable.
	 */
	static final String SCRIPT = "var P = 'org.dornenor.simphy.gfx.canvas.scene2d.';"
			+ "var ShapeActor = Java.type(P + 'actors.ShapeActor'), ButtonActor = Java.type(P + 'actors.ButtonActor');"
			+ "var scene = new (Java.type(P + 'Scene2D'))(); World.getCanvas().setScene(scene);"
			+ "var square = new Path2D(); square.rect(0, 0, 40, 40);"
			+ "var box = new ShapeActor(square); box.setPosition(10, 10); scene.addActor(box);"
			+ "var green = new ShapeActor(square); green.setPosition(300, 300); green.setFillColor(new Color(0.2, 0.8, 0.2, 1)); scene.addActor(green);"
			+ "green.setAction(Actions.sequence(Actions.moveBy(-120, -40, 0.2), Actions.rotateBy(0.5, 0.1)));"
			+ "var done = false, clicks = 0;"
			+ "box.setAction(Actions.sequence("
			+ "  Actions.parallel(Actions.moveBy(100, 50, 0.2), Actions.rotateBy(90, 0.2), Actions.scaleTo(2, 2, 0.2)),"
			+ "  Actions.repeat(2, Actions.sequence(Actions.alpha(0.5, 0.05), Actions.delay(0.05))),"
			+ "  Actions.color(new Color(0, 0, 1, 1), 0.05),"
			+ "  Actions.runFunction(function(a) { done = a === box; }),"
			+ "  Actions.delay(0.3), Actions.removeActor()));"
			+ "var button = new ButtonActor('Go'); button.setBounds(200, 200, 80, 30); scene.addActor(button);"
			+ "button.addListener(new (Java.extend(Java.type(P + 'ClickListener'), { clicked: function(e, x, y) { clicks++; } }))());"
			+ "var slider = new (Java.type(P + 'actors.SliderActor'))(200, 20); slider.setPosition(200, 100); scene.addActor(slider);"
			+ "var ready = true;";

	@Test
	void aScriptedSceneAnimatesItsActorsAnswersClicksAndDrawsWithoutGlErrors(@TempDir Path dir) throws Exception {
		SimphyFrame frame = RunningProgram.start();
		ScriptedScene opened = new ScriptedScene(frame, dir, SCRIPT);
		AtomicInteger frames = opened.frames;
		Scene2D scene = (Scene2D) eval("scene");
		WorldCanvas canvas = frame.worldCanvas;
		assertTrue(canvas.getScene() == scene && ScriptManager.isWorldCanvasActive(), "the scene is on the canvas");

		// Actions only advance while the simulation runs, so the test unpauses it on the event
		// thread first.
		EventQueue.invokeAndWait(() -> frame.requestPause(false));
		until(() -> Boolean.TRUE.equals(eval("done")), "the actions run with the simulation, the function given the actor");
		Actor box = (Actor) eval("box");
		assertEquals(110, box.getPosition().x, 1e-3);
		assertEquals(60, box.getPosition().y, 1e-3);
		assertEquals(2, box.getScaleV().x, 1e-3);
		// Blue ends at 1, so 1 - b is compared with 0.
		assertEquals(0, 1 - box.getFillColor().b, 1e-3, "the colour action ends blue");
		// Scene point (200, 280) lies inside the green square's final bounds. Because scene y
		// points up, it becomes screenshot row height - 280.
		Color drawn = new Color(opened.screenshot().getRGB(200, canvas.getHeight() - 280));
		// The fill colour (0.2, 0.8, 0.2) becomes 0.2 * 255 = 51 and 0.8 * 255 = 204.
		assertEquals(new Color(51, 204, 51), drawn, "the green square is drawn where its actions took it (scene y up)");
		until(() -> !scene.getActors().contains(box), "the last action removes the actor");

		// This is scene point (240, 215), inside the button's 200 to 280 by 200 to 230 bounds.
		int x = 240, y = canvas.getHeight() - 215;
		EventQueue.invokeAndWait(() -> {
			long now = System.currentTimeMillis();
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_PRESSED, now, MouseEvent.BUTTON1_DOWN_MASK, x, y, 1, false, MouseEvent.BUTTON1));
			// The press and release run in one event-thread task, with the release stamped 50 ms
			// later and no buttons held.
			frame.glCanvas.dispatchEvent(new MouseEvent(frame.glCanvas, MouseEvent.MOUSE_RELEASED, now + 50, 0, x, y, 1, false, MouseEvent.BUTTON1));
		});
		// The instanceof check guards the cast, because eval returns whatever value the script
		// holds.
		until(() -> eval("clicks") instanceof Number && ((Number) eval("clicks")).intValue() == 1, "the button answers a click on the canvas");

		int seen = frames.get();
		until(() -> frames.get() > seen + 40, "the canvas draws the scene"); // more frames than a leaking matrix stack holds
		assertTrue(opened.glErrors.isEmpty(), "GL errors: " + opened.glErrors);
		// The simulation is paused again so that later tests start from a stopped frame.
		EventQueue.invokeAndWait(() -> frame.requestPause(true));
	}

	@Test
	void clearRectOnTheCanvasContextLeavesAHoleNotABlackSquare(@TempDir Path dir) throws Exception {
		// The red square covers 20 to 220 on both axes, and the cleared hole covers 70 to 170.
		ScriptedScene opened = new ScriptedScene(RunningProgram.start(), dir, "var ctx = World.getCanvas().getContext();"
				+ "ctx.setFillStyle(1, 0, 0, 1); ctx.fillRect(20, 20, 200, 200); ctx.clearRect(70, 70, 100, 100); var ready = true;");
		int seen = opened.frames.get();
		until(() -> opened.frames.get() > seen + 2, "the canvas draws the queued commands");
		BufferedImage shot = opened.screenshot();
		assertEquals(new Color(255, 0, 0), new Color(shot.getRGB(40, 40)), "the filled square is red");
		// Pixel (40, 400) lies below the red square and pixel (120, 120) lies inside the hole, so
		// both should show the same background.
		assertEquals(new Color(shot.getRGB(40, 400)), new Color(shot.getRGB(120, 120)), "the cleared part shows what lies under the canvas");
	}

	@Test
	void arcToUnderATranslateStartsFromTheCurrentPoint(@TempDir Path dir) throws Exception {
		// With the translate, path point (40, 5) is tested at (140, 105). The arc of radius 10
		// between the tangents y = 0 and x = 50 has its centre at (40, 10), so that point is 5
		// units from the centre and inside the rounded corner.
		new ScriptedScene(RunningProgram.start(), dir, "var ctx = World.getCanvas().getContext(); ctx.save(); ctx.translate(100, 100);"
				+ "ctx.beginPath(); ctx.moveTo(0, 0); ctx.arcTo(50, 0, 50, 50, 10); ctx.lineTo(50, 50); ctx.lineTo(0, 50); ctx.closePath();"
				+ "var corner = ctx.isPointInPath(140, 105), middle = ctx.isPointInPath(125, 125); ctx.restore(); var ready = true;");
		assertEquals(true, eval("corner"), "the rounded corner of the square lies in the path");
		assertEquals(true, eval("middle"), "the middle of the square lies in the path");
	}

	@Test
	void ellipseOnTheCanvasContextIsCentredOnItsPointAndTurnsAboutIt(@TempDir Path dir) throws Exception {
		// The test points lie 38 of 40 units along x and 18 of 20 units along y from (100, 100).
		// After the quarter turn the 40 radius runs vertically, so (100, 135) is inside and (135,
		// 100) is outside the 10-unit half-width.
		new ScriptedScene(RunningProgram.start(), dir, "var ctx = World.getCanvas().getContext();"
				+ "ctx.beginPath(); ctx.ellipse(100, 100, 40, 20, 0);"
				+ "var wide = ctx.isPointInPath(100, 100) && ctx.isPointInPath(62, 100) && ctx.isPointInPath(138, 100) && ctx.isPointInPath(100, 82) && ctx.isPointInPath(100, 118);"
				+ "ctx.beginPath(); ctx.ellipse(100, 100, 40, 10, Math.PI / 2, 0, 2 * Math.PI, true);"
				+ "var turned = ctx.isPointInPath(100, 135) && ctx.isPointInPath(100, 65) && !ctx.isPointInPath(135, 100); var ready = true;");
		assertEquals(true, eval("wide"), "the ellipse reaches its radii either side of its centre");
		assertEquals(true, eval("turned"), "a quarter turn stands the ellipse upright about its centre");
	}
}
