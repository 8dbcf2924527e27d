/*
 * Tests the Widgets script API on the canvas GUI of the program, which is started once for the
 * class. A script is loaded with setScript on the event queue, and its widgets are then used
 * through Gui focus and handleKey calls or through real key events on the canvas. Results are read
 * back from script variables, Gui properties or GuiManager.globalVariables. Code that adds or
 * removes widgets goes through change, on the event queue, while reads use ScriptManager.eval
 * directly. All tests share the one GUI, so dialogs are removed at the end.
 */
package org.dornenor.simphy.scripting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.GuiManager;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Widgets a script puts on the canvas, and the script handlers their use calls. */
class WidgetsJobTest {

	@BeforeAll
	static void start() throws Exception {
		// The frame is not kept, and the test that needs it reads SimphyFrame.instance.
		RunningProgram.start();
	}

	static void run(String script) throws Exception {
		EventQueue.invokeAndWait(() -> ScriptManager.setScript(script, true));
	}

	/** Runs script code that adds or removes widgets on the event queue, where the canvas draws them. */
	static Object change(String code) throws Exception {
		// A one-element array carries the eval result out of the event-queue lambda.
		Object[] result = new Object[1];
		EventQueue.invokeAndWait(() -> {
			try {
				result[0] = ScriptManager.eval(code);
			} catch (Exception e) {
				// eval may throw checked exceptions, which Runnable cannot, so they are wrapped.
				throw new IllegalStateException(e);
			}
		});
		return result[0];
	}

	/** Focuses the named widget and presses a key on it, as the canvas passes keys on. */
	static void press(String name, int key) throws Exception {
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			gui.setFocus(gui.find(name));
			// The key goes to the focused widget, and the assert fails unless handleKey returns
			// true for it.
			assertTrue(gui.handleKey(key, false, false, false, false), name + " takes the key");
		});
	}

	@Test
	void aScriptAddsValueWidgetsAndItsHandlersRunWhenTheyAreUsed() throws Exception {
		// Each press moves its widget by one step. The slider goes from 5 to 7 (step 2), the
		// checkbox from false to true and the spinbox from 1 to 4 (step 3). The button's handler
		// logs its text, giving "click Go|speed 7|shown true|count 4".
		run("var log = [];"
				+ "var b = Widgets.add('button'); b.setName('go'); b.setText('Go');"
				+ "var s = Widgets.add('slider'); s.setName('speed'); s.setMinimum(0); s.setMaximum(10); s.setStep(2); s.setValue(5);"
				+ "var c = Widgets.add('checkbox'); c.setName('shown'); c.setSelected(false);"
				+ "var n = Widgets.add('spinbox'); n.setName('count'); n.setStep(3); n.setValue(1);"
				+ "var t = Widgets.add('textfield'); t.setName('entry'); t.setText('ab');"
				+ "function go_onClick(w) { log.push('click ' + w.getText()); }"
				+ "function speed_onChange(w, v) { log.push('speed ' + w.getValue()); }"
				+ "function shown_onChange(w, v) { log.push('shown ' + w.isSelected()); }"
				+ "function count_onChange(w, v) { log.push('count ' + w.getValue()); }");
		press("go", KeyEvent.VK_ENTER);
		press("speed", KeyEvent.VK_RIGHT);
		press("shown", KeyEvent.VK_SPACE);
		press("count", KeyEvent.VK_UP);
		assertEquals("click Go|speed 7|shown true|count 4", ScriptManager.eval("log.join('|')"));
		// The slider's value is published under its name 'speed' as the double 7.0.
		assertEquals(7.0, GuiManager.globalVariables.get("speed"), "a slider publishes its value by name");
		assertEquals("ab", ScriptManager.eval("Widgets.get('entry').getText()"));
	}

	@Test
	void aButtonsBoundActionRunsOnceAPress() throws Exception {
		// The bound action calls the same name_onClick handler that would also run by default, so
		// a count of 2 would show both had run.
		run("var hits = 0; var b = Widgets.add('button'); b.setName('hit'); function hit_onClick(w) { hits++; }"
				+ "b.setAction('hit_onClick(this)');");
		press("hit", KeyEvent.VK_ENTER);
		assertEquals(1, ((Number) ScriptManager.eval("hits")).intValue(), "the bound action runs and the default handler does not run it again");
	}

	@Test
	void enterOnTheFocusedButtonFiresItOnce() throws Exception {
		// the canvas's first frame after the start compiles the script afresh
		Field fresh = SimphyFrame.class.getDeclaredField("guiRecompilePending");
		fresh.setAccessible(true);
		RunningProgram.until(() -> {
			try {
				return !fresh.getBoolean(SimphyFrame.instance);
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}, "the first frame is drawn");
		run("var clicks = 0; var b = Widgets.add('button'); b.setName('once'); function once_onClick(w) { clicks++; }");
		EventQueue.invokeAndWait(() -> GuiManager.getGui().setFocus(GuiManager.getGui().find("once")));
		SimphyFrame frame = SimphyFrame.instance;
		// Both the press and the release of Enter are sent, yet clicks must end at 1.
		for (int id : new int[] { KeyEvent.KEY_PRESSED, KeyEvent.KEY_RELEASED }) {
			EventQueue.invokeAndWait(() -> frame.glCanvas.dispatchEvent(new KeyEvent(frame.glCanvas, id, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n')));
			// The canvas handles these keys in its own input loop, not inside dispatchEvent, so
			// the test waits before sending the next event and before reading clicks.
			Thread.sleep(200); // a few frames of the canvas's input loop
		}
		assertEquals(1, ((Number) ScriptManager.eval("clicks")).intValue());
	}

	@Test
	void aScriptBuildsADialogOfContainersAndRemovesIt() throws Exception {
		// The panel 'body' gets two children, a label and a combo box. removeAll empties the combo
		// box before 'slow' and 3 are added, and index 1 selects 3. The split pane gets two
		// children of its own.
		run("var d = Widgets.add('dialog'); d.setName('box'); d.setText('Settings'); d.setModal(false);"
				+ "var p = Widgets.add('panel', d); p.setName('body'); p.setColumns(2);"
				+ "var l = Widgets.add('label', p); l.setText('Mode');"
				+ "var cb = Widgets.add('combobox', p); cb.setName('mode'); cb.removeAll(); cb.addItem('slow'); cb.addItem(3); cb.setSelectedIndex(1);"
				+ "var sp = Widgets.add('splitpane', d); sp.setName('split'); sp.setOrientation('vertical');"
				+ "Widgets.add('label', sp); Widgets.add('slider', sp);");
		Gui gui = GuiManager.getGui();
		Object dialog = gui.find("box");
		assertEquals("Settings", gui.getString(dialog, "text"));
		assertEquals(2, gui.getCount(gui.find("body")));
		// The item 3 comes back as the number 3, not as its text.
		assertEquals(3, ScriptManager.eval("cb.getValue(cb.getSelectedIndex())"), "a combo box keeps its items' values");
		assertEquals("vertical", ScriptManager.eval("sp.getOrientation()"));
		assertTrue((Boolean) ScriptManager.eval("Java.from(Widgets.getDesktop().getComponents()).some(function(w) { return w.getName() == 'box'; })"),
				"the dialog is on the desktop");

		// body holds only two widgets, so index 5 throws.
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> ScriptManager.eval("p.getComponent(5)"), "no widget at that index");
		assertThrows(IllegalArgumentException.class, () -> ScriptManager.eval("Widgets.add('timer', p)"), "a timer is only for the desktop");
		// The removal returns true, after which the name no longer resolves.
		assertTrue((Boolean) change("Widgets.remove(d)"));
		assertNull(gui.find("box"));
	}

	@Test
	void aDialogReportsItsIconBackgroundAndIconifiableFlag() throws Exception {
		run("var d = Widgets.add('dialog'); d.setName('iconbox'); d.setIconifiable(true); d.setIcon('body_box'); d.setBackgroundImage('body_arc');");
		assertEquals(true, ScriptManager.eval("d.isIconifiable()"));
		// The script setter is also seen through the Gui's own "iconifiable" property.
		assertTrue(GuiManager.getGui().getBoolean(GuiManager.getGui().find("iconbox"), "iconifiable"));
		assertEquals("body_box", ScriptManager.eval("d.getIcon()"));
		assertEquals("body_arc", ScriptManager.eval("d.getBackgroundImage()"));
		assertTrue((Boolean) change("Widgets.remove(d)"));
	}

	@Test
	void aScriptFillsAMenuBarWithMenusAndItems() throws Exception {
		// opened is declared so that setAction('opened(this)') names an existing function.
		run("var d = Widgets.add('dialog'); d.setName('menus'); function opened(w) {}");
		EventQueue.invokeAndWait(() -> {
			Gui gui = GuiManager.getGui();
			// The menu bar is made with Gui calls on the event queue and named 'bar', so the
			// script can fetch it with Widgets.get.
			Object bar = Gui.create("menubar");
			gui.setString(bar, "name", "bar");
			gui.add(gui.find("menus"), bar);
		});
		// File gets three children: the item Open, a separator and the submenu Recent.
		change("var file = Widgets.get('bar').addMenu('File'); var open = file.addMenuItem('Open'); open.setAction('opened(this)');"
				+ "file.addSeparator(); file.addMenu('Recent').addCheckBoxMenuItem('one.xml').setSelected(true);");
		Gui gui = GuiManager.getGui();
		Object file = gui.getItem(gui.find("bar"), 0);
		assertEquals("File", gui.getString(file, "text"));
		assertEquals(3, gui.getCount(file));
		assertEquals("opened(this)", ScriptManager.eval("open.getAction()"));
		assertThrows(IllegalArgumentException.class, () -> ScriptManager.eval("open.setAction('missing(this)')"), "an action must name a script function");
	}
}
