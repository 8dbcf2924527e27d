/*
 * Checks parts of the window reached from the screen on one program started empty for the whole
 * class: a canvas popup item that adds an animation brush, the toolbar clock label, the Window
 * menu's toolbar items and the toolbar's timer widget. The tests drive the window through popup
 * clicks, key presses, menu items found by action command, and toolbar buttons. They then poll the
 * simulation or the widget lists until the expected change shows. The clock and timer tests start
 * and stop the world with the space key, pressing it twice so that each leaves the running state
 * as it found it.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answer;
import static org.dornenor.simphy.MainWindowDriver.answerNextDialog;
import static org.dornenor.simphy.MainWindowDriver.await;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.dornenor.simphy.MainWindowDriver.field;
import static org.dornenor.simphy.MainWindowDriver.frame;
import static org.dornenor.simphy.RunningProgram.frames;
import static org.dornenor.simphy.dialogs.OpenDialogs.all;
import static org.dornenor.simphy.dialogs.OpenDialogs.button;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Path;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.gui.SimphyWidget;
import org.dornenor.simphy.gui.Timer;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.TextureRegion;
import org.dornenor.simphy.renderer.TextureResource;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Parts reached from the screen: the canvas popup's animation item, the toolbar clock,
 * the Window > Toolbar items and the toolbar's timer widget.
 */
@Timeout(90)
class MainWindowJoinTest {

	@BeforeAll
	static void startProgram() throws Exception {
		// Started once; all tests in this class share the same window and world.
		MainWindowDriver.startEmpty();
	}

	/** The menu bar's item sending that command. */
	static AbstractButton menuItem(MenuElement menu, String command) {
		// Searches the menu tree depth-first and returns the first matching item in menu order, or
		// null when none matches. A JMenu is also an AbstractButton, so menus are skipped as
		// matches but still searched.
		for (MenuElement e : menu.getSubElements()) {
			if (e instanceof AbstractButton && !(e instanceof JMenu) && command.equals(((AbstractButton) e).getActionCommand()))
				return (AbstractButton) e;
			AbstractButton b = menuItem(e, command);
			if (b != null)
				return b;
		}
		return null;
	}

	@Test
	void theCanvasPopupAddsAnAnimation(@TempDir Path dir) throws Exception {
		// an image dropped before, to animate
		File png = dir.resolve("frames.png").toFile();
		// A transparent 64×32 ARGB image written as PNG into this test's own temporary directory.
		ImageIO.write(new BufferedImage(64, 32, BufferedImage.TYPE_INT_ARGB), "png", png);
		Brush image = new Brush(new TextureRegion(new TextureResource(png, 64, 32)));
		image.setName("frames");
		// The brush is registered on the event thread.
		EventQueue.invokeAndWait(() -> BrushRegistry.addBrush(image));
		// Count taken before the popup, so the check below sees exactly one new resource.
		int brushes = frame.simulation.brushes.size();
		AtomicReference<String> shown = answerNextDialog(JComboBox.class, box -> {
			Container dialog = SwingUtilities.getAncestorOfClass(JDialog.class, box);
			// Picks the combo box whose first entry is "Solid Color" among those in the dialog,
			// sets it to its third entry, then presses the dialog's save button.
			all(dialog, JComboBox.class).stream().filter(b -> "Solid Color".equals(b.getItemAt(0))).findFirst().get().setSelectedIndex(2);
			button(dialog, "save").doClick();
		});
		// Opens the canvas popup at pixel (200, 150) and follows the add-widget submenu to the
		// add-animation item.
		RunningProgram.popupItem(200, 150, Messages.lookup("menu.context.main.addwidget"), Messages.lookup("menu.context.main.addanimation"));
		// The reference is filled once the queued answer has handled the brush dialog.
		assertTrue(await(() -> shown.get() != null, 20000), "the brush dialog opens");
		assertTrue(await(() -> frame.simulation.brushes.size() == brushes + 1, 20000), "the animation is among the resources");
	}

	@Test
	void theToolbarClockFollowsTheCanvasClockAndRestartsWithTheWorld() throws Exception {
		JLabel clock = field("timerLabel");
		MainWindowDriver.key(KeyEvent.VK_SPACE);
		// Space starts the world; waiting past 0.5 s gives the clock a value other than zero to
		// show.
		assertTrue(await(() -> frame.simulation.getTime() > 0.5, 20000), "the world runs");
		MainWindowDriver.key(KeyEvent.VK_SPACE);
		// The world is paused again and a few frames are drawn before comparing, so the label has
		// caught up with the simulation time.
		frames(3);
		RunningProgram.idle();
		assertEquals(MathUtils.roundOffTo2DecPlaces(frame.simulation.getTime()) + " sec", clock.getText());
		// steps while paused (Q) move both clocks; four make more than a hundredth of a second
		double paused = frame.simulation.getTime();
		for (int i = 0; i < 4; i++)
			MainWindowDriver.key(KeyEvent.VK_Q);
		// Polled because the Q steps are applied asynchronously.
		assertTrue(await(() -> frame.simulation.getTime() > paused + 0.01, 20000), "Q steps the world");
		frames(3);
		RunningProgram.idle();
		assertEquals(MathUtils.roundOffTo2DecPlaces(frame.simulation.getTime()) + " sec", clock.getText());

		answer(JOptionPane.YES_OPTION);
		AbstractButton newItem = menuItem(frame.getJMenuBar(), "new");
		// The click is queued without waiting for it; the reset of the label to zero is then
		// polled for.
		EventQueue.invokeLater(newItem::doClick);
		// The failure message is the label's own text, so a wrong reading shows up in the report.
		assertTrue(await(() -> (MathUtils.roundOffTo2DecPlaces(0) + " sec").equals(clock.getText()), 20000), clock.getText());
	}

	@Test
	void windowToolbarItemsShowAndHideTheirToolbars() throws Exception {
		Gui gui = GuiManager.getGui();
		// Toolbars 0 to 3, each clicked twice, so every toolbar ends in its starting state. Each
		// click flips its shown flag and changes the desktop item count by one: −1 when it was
		// shown, +1 when it was hidden.
		for (int i = 0; i < 4; i++) {
			AbstractButton item = menuItem(frame.getJMenuBar(), "toolbar-" + i);
			for (int click = 0; click < 2; click++) {
				boolean shown = GuiManager.isToolBarShown(i);
				int onCanvas = Gui.getItems(gui.getDesktop()).length;
				EventQueue.invokeAndWait(item::doClick);
				assertNotEquals(shown, GuiManager.isToolBarShown(i), item.getText());
				assertEquals(onCanvas + (shown ? -1 : 1), Gui.getItems(gui.getDesktop()).length, item.getText());
			}
		}
	}

	@Test
	void theToolbarTimerIsAddedAndTicks() throws Exception {
		EventQueue.invokeAndWait(() -> {
			// Clicks toolbar-0 when no button sends add_widget-timer, so the timer button is on
			// screen before it is pressed.
			if (all(frame.getContentPane(), AbstractButton.class).stream().noneMatch(b -> "add_widget-timer".equals(b.getActionCommand())))
				button(frame.getContentPane(), "toolbar-0").doClick();
		});
		int widgets = GuiManager.widgetCount();
		// the frame prints what its command handler throws
		PrintStream err = System.err;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Standard error is captured with auto-flush and restored in finally even if the click
		// throws.
		System.setErr(new PrintStream(printed, true));
		try {
			EventQueue.invokeAndWait(button(frame.getContentPane(), "add_widget-timer")::doClick);
		} finally {
			System.setErr(err);
		}
		// The captured text is the failure message.
		assertFalse(printed.toString().contains("Exception"), printed.toString());
		Timer timer = null;
		// Keeps the last Timer in the widget list.
		for (SimphyWidget w : GuiManager.getSimphyWidgets())
			timer = w instanceof Timer ? (Timer) w : timer;
		assertEquals(widgets + 1, GuiManager.widgetCount());
		MainWindowDriver.key(KeyEvent.VK_SPACE);
		// An effectively final copy that the polling lambda can use.
		Timer ticking = timer;
		// Waits for the timer to stop being active while the world runs; the second space press
		// pauses the world again.
		assertTrue(await(() -> !ticking.isActive(), 20000), "the timer ticks");
		MainWindowDriver.key(KeyEvent.VK_SPACE);
	}
}
