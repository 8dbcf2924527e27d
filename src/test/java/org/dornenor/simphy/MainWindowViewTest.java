/*
 * Drives one running program, started with an empty world before any test, through the view
 * commands, toolbar toggles and mouse input of its main window. It checks the camera, the settings
 * and the Swing state each job changes. Work that touches Swing or the world is sent with
 * EventQueue.invokeAndWait, so the test goes on only after the event thread has run it. Effects
 * the canvas applies later are checked with await under a time limit. All tests share the frame,
 * the world and the settings, so several put a toggle back as they found it and others clear the
 * world first.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.field;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.RunningProgram.frames;
import static org.dornenor.simphy.MainWindowDriver.mouse;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JToggleButton;

import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gui.GuiManager;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * The main window's view jobs (zoom, fit, grid and snap, panels) and its context popups.
 */
@Timeout(90) // a job that hangs the event thread fails instead of stopping the build
class MainWindowViewTest {

	/**
	 * Runs once for the class, so every test sees the frame and world that earlier tests left.
	 */
	@BeforeAll
	static void startProgram() throws Exception {
		MainWindowDriver.startEmpty();
	}

	/**
	 * Clicks the toggle the driver looks up by that name on the event thread and returns after its
	 * listeners have run, so the next line sees the new state.
	 */
	static void click(String toggle) throws Exception {
		JToggleButton button = field(toggle);
		EventQueue.invokeAndWait(button::doClick);
	}

	@Test
	void zoomInAndOutAndFitTheScene() throws Exception {
		// The scale before zooming; the zoom-out check allows a relative error of one millionth of
		// it, since the two steps need not cancel exactly in floating point.
		double scale = frame.simulation.getCamera().getScale();
		command("zoom-in");
		assertTrue(frame.simulation.getCamera().getScale() > scale);
		command("zoom-out");
		assertEquals(scale, frame.simulation.getCamera().getScale(), scale * 1e-6, "zoom out undoes zoom in");

		// A body placed 200 right and 150 down in world units; the assertion below checks that it
		// is outside the visible bounds before the fit.
		SimphyBody far = new SimphyBody();
		far.addFixture(Geometry.createCircle(1));
		far.setMassData(MassType.NORMAL);
		far.translate(200, -150);
		// added on the event queue, where the canvas applies it to the world
		EventQueue.invokeAndWait(() -> frame.markBodyAdded(far));
		assertTrue(await(() -> frame.simulation.getWorld().containsBody(far), 10000));
		assertFalse(frame.getVisibleBounds().contains(far.createAABB()));
		command("to-origin");
		assertTrue(await(() -> frame.getVisibleBounds().contains(far.createAABB()), 10000), "fit brings the body into view");
	}

	@Test
	void zoomShowsItsScaleInTheStatusBar() throws Exception {
		command("zoom-in");
		// The status bar's message is the label in the centre of its BorderLayout; after zoom-in
		// it must end with the camera scale rounded to a whole number and a percent sign, for
		// example " = 125%" for a scale of 124.6.
		JLabel message = (JLabel) ((BorderLayout) frame.statusBar.getLayout()).getLayoutComponent(BorderLayout.CENTER);
		assertTrue(message.getText().endsWith(" = " + Math.round(frame.simulation.getCamera().getScale()) + "%"), message.getText());
		// Zooms back so later tests start at the scale this one found.
		command("zoom-out");
	}

	@Test
	void gridToggleShowsTheGridAndSnapRoundsToItsSpacing() throws Exception {
		JSpinner spinner = field("gridSizeSpinner");
		boolean shown = AppSettings.isShowHud();
		// The first click must flip the HUD setting whatever its start; if that left it off, a
		// second click turns it on, since the spinner and snapping checks below need the grid
		// shown.
		click("gridToggle");
		assertNotEquals(shown, AppSettings.isShowHud());
		if (!AppSettings.isShowHud()) {
			click("gridToggle");
		}
		assertTrue(spinner.isVisible(), "the grid size spinner shows with the grid");
		JToggleButton snap = field("snapGridToggle");
		// Snapping is only turned on, never off, so the test works whether or not an earlier test
		// left it selected.
		if (!snap.isSelected()) {
			click("snapGridToggle");
		}
		assertTrue(AppSettings.isShowGraph());
		double spacing = field("gridSpacing");
		// With the grid on, 2.3 and -0.6 spacings land on 2 and -1 spacings; the point goes
		// straight to snapToGrid, not through the mouse.
		Vector2 snapped = frame.snapToGrid(new Vector2(spacing * 2.3, -spacing * 0.6));
		assertEquals(spacing * 2, snapped.x, 1e-9);
		assertEquals(-spacing, snapped.y, 1e-9);

		// The grid is on here, so this click turns it off, which must hide the spinner and leave
		// points unsnapped.
		click("gridToggle");
		assertFalse(spinner.isVisible());
		assertEquals(new Vector2(0.123, 0.456), frame.snapToGrid(new Vector2(0.123, 0.456)), "no snapping without the grid");
	}

	@Test
	void statusBarAndTreeViewToggle() throws Exception {
		boolean status = frame.statusBar.isVisible();
		// Each command is sent twice, so the status bar and the tree pane end as they began.
		command("statusbar");
		assertNotEquals(status, frame.statusBar.isVisible());
		command("statusbar");
		Component tree = field("treeSplitPane");
		boolean treeShown = tree.isVisible();
		command("treeview");
		assertNotEquals(treeShown, tree.isVisible());
		command("treeview");
		assertEquals(treeShown, tree.isVisible());
	}

	@Test
	void rightClicksOpenTheCanvasBodyAndJointPopups() throws Exception {
		SimphyBody ball = RunningProgram.ball("ball", 1, 0);
		command("to-origin");
		// Waits for drawn frames so the canvas has applied the fit before the click below is
		// placed through worldToScreen.
		frames(5);

		// The ball of radius 1 sits at the origin, so a right click on the origin's screen point
		// lands on it.
		rightClick(frame.worldToScreen(new Vector2(0, 0)));
		assertTrue(await(GuiManager::isPopUpVisible, 5000), "right click on a body opens its popup");
		command("pop_fbd");
		assertTrue(ball.isFbdDrawn(), "the popup's commands act on the clicked body");
		// Closes the canvas popup on the event thread before the Swing popups are shown.
		EventQueue.invokeAndWait(() -> GuiManager.getGui().closeup());

		JPopupMenu bodyPopup = frame.bodyPopup2;
		// Opened against the status bar at (5, 5), away from the canvas, to check the Swing body
		// popup on its own.
		EventQueue.invokeAndWait(() -> frame.showBodyPopup(ball, frame.statusBar, 5, 5));
		assertTrue(await(bodyPopup::isShowing, 5000), "the Swing body popup shows off the canvas");
		EventQueue.invokeAndWait(() -> bodyPopup.setVisible(false));

		// Joins the ball to the frame's anchor body at the world origin, so the joint popup is
		// shown for a joint of the open world.
		RevoluteJoint joint = new RevoluteJoint(ball, (SimphyBody) field("anchorBody"), new Vector2());
		EventQueue.invokeAndWait(() -> frame.simulation.getWorld().addJoint(joint));
		EventQueue.invokeAndWait(() -> frame.showJointPopup(joint, frame.statusBar, 5, 5));
		assertTrue(await(() -> frame.jointPopup.isShowing(), 5000), "the joint popup shows");
		EventQueue.invokeAndWait(() -> frame.jointPopup.setVisible(false));
		// These popups are not opened here; each must hold at least one item.
		for (JPopupMenu popup : new JPopupMenu[] { frame.canvasPopup, frame.bodyPopup, field("bodyContextMenu") }) {
			assertTrue(popup.getComponentCount() > 0, "every popup menu is built");
		}
	}

	@Test
	void theFreeBodyDiagramOfAJointedBodyLeavesThePausedWorldAsItIs() throws Exception {
		// Starts from an empty world so only the two balls and their joints are in it.
		MainWindowDriver.emptyWorld();
		SimphyBody a = RunningProgram.ball("a", 0.5, 0);
		SimphyBody b = RunningProgram.ball("b", 0.5, 2);
		RevoluteJoint joint = new RevoluteJoint(a, b, new Vector2(1, 0));
		DistanceJoint rod = new DistanceJoint(a, b, a.getWorldCenter(), b.getWorldCenter());
		EventQueue.invokeAndWait(() -> {
			frame.simulation.getWorld().addJoint(joint);
			frame.simulation.getWorld().addJoint(rod); // never stepped, so its direction is not set up
			b.translate(0, 1); // the joint's anchors are now apart
		});
		command("to-origin");
		frames(5);
		Vector2 atA = a.getWorldCenter().copy(), atB = b.getWorldCenter().copy();

		rightClick(frame.worldToScreen(atA.sum(-0.3, 0))); // on the ball, away from the joint's line
		assertTrue(await(GuiManager::isPopUpVisible, 5000));
		command("pop_fbd");
		EventQueue.invokeAndWait(() -> GuiManager.getGui().closeup());
		assertTrue(a.isFbdDrawn());
		frames(10);
		// The world is still paused after the frames, so a change in position could only come from
		// drawing the diagram, not from stepping.
		assertTrue(frame.isPaused());
		assertEquals(atA, a.getWorldCenter(), "drawing the diagram moves no body");
		assertEquals(atB, b.getWorldCenter(), "nor the body at the joint's other end");
	}

	@Test
	void theAngleTheAxisToolSetsCanBeSpunOn() throws Exception {
		MainWindowDriver.emptyWorld();
		command("custom-axis");
		if (frame.activeTool != 36) { // it was on: the command turned it off
			command("custom-axis");
		}
		assertEquals(36, frame.activeTool);
		java.awt.Dimension size = field("canvasSize");
		int x = size.width / 2, y = size.height / 2;
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
		MainWindowDriver.drag(x, y, x + 200, y - 100); // up and to the right, at 26.6 degrees
		JSpinner angle = field("angleSpinner");
		// The 200 right, 100 up drag makes atan(100/200), about 26.57 degrees, and the spinner
		// must hold 27, a whole number of degrees.
		assertEquals(27, ((Number) angle.getValue()).doubleValue(), 1e-9);

		// the spinner's increment, as an assistive tool calls it
		EventQueue.invokeAndWait(() -> angle.getAccessibleContext().getAccessibleAction().doAccessibleAction(0));
		assertEquals(28, ((Number) angle.getValue()).doubleValue(), 1e-9, "the spinner steps on from the set angle");
		// The setting is kept in radians: 28 degrees is about 0.4887.
		assertEquals(Math.toRadians(28), AppSettings.selectionAngle, 1e-9);

		// After the reset button the decrement must give -1, so the reset leaves the spinner at 0.
		EventQueue.invokeAndWait(((JButton) field("resetAxisButton"))::doClick);
		EventQueue.invokeAndWait(() -> angle.getAccessibleContext().getAccessibleAction().doAccessibleAction(1));
		assertEquals(-1, ((Number) angle.getValue()).doubleValue(), 1e-9, "and from the reset angle");
		// Turns the tool off again for the tests that follow.
		command("custom-axis");
	}

	/** A right click at a point given relative to the canvas centre, y up. */
	static void rightClick(Vector2 fromCentre) throws Exception {
		java.awt.Dimension size = field("canvasSize");
		// Moves the origin from the canvas centre to the top-left corner and flips y, since AWT
		// pixels grow downwards: on an 800 by 600 canvas, (10, 20) becomes pixel (410, 280).
		int x = (int) Math.round(fromCentre.x + size.width / 2.0), y = (int) Math.round(size.height / 2.0 - fromCentre.y);
		// The move comes before the press so the pointer is over the point first; the press
		// carries the button-3 mask and the release carries none.
		mouse(MouseEvent.MOUSE_MOVED, x, y, 0, 0);
		mouse(MouseEvent.MOUSE_PRESSED, x, y, InputEvent.BUTTON3_DOWN_MASK, 3);
		mouse(MouseEvent.MOUSE_RELEASED, x, y, 0, 3);
	}
	@Test
	void modeButtonsShowAndHideTheirToolbar() throws Exception {
		JToggleButton[] modes = field("modeButtons");
		// The second mode button must show toolbar mode 1; clicking the same button again hides
		// it, leaving mode -1.
		EventQueue.invokeAndWait(modes[1]::doClick);
		assertEquals(1, (int) field("activeToolBarMode"), "the circuit toolbar shows");
		EventQueue.invokeAndWait(modes[1]::doClick);
		assertEquals(-1, (int) field("activeToolBarMode"), "a second click hides it");
	}

	@Test
	void renderTogglesFlipTheirSetting() throws Exception {
		boolean scale = AppSettings.isShowLegend();
		// Each command must flip the setting the test reads; the test does not flip them back.
		command("scale");
		assertNotEquals(scale, AppSettings.isShowLegend());
		boolean origin = AppSettings.isShowAngles();
		command("origin");
		assertNotEquals(origin, AppSettings.isShowAngles());
		boolean antialias = AppSettings.isShowContacts();
		command("aa");
		assertNotEquals(antialias, AppSettings.isShowContacts());
	}
	@Test
	void canvasPopupAddsWidgets() throws Exception {
		int widgets = GuiManager.widgetCount();
		// Both commands are sent directly, without opening the canvas popup, and each must add
		// exactly one widget.
		command("add_widget-button");
		command("add_widget-slider");
		assertEquals(widgets + 2, GuiManager.widgetCount(), "each added widget is on the canvas");
	}
}
