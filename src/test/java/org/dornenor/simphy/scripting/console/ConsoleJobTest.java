/*
 * Opens the program's script console through the frame's "console" command and types into it as a
 * user would. type sets the command in the console's text field and fires the field's action on
 * the event queue. The tests then poll the console text or script state until the result shows.
 */
package org.dornenor.simphy.scripting.console;

import static org.dornenor.simphy.RunningProgram.until;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;

import javax.swing.JTextField;

import org.dornenor.simphy.RunningProgram;
import org.dornenor.simphy.SimphyFrame;
import org.junit.jupiter.api.Test;

/** The script console the program opens from its menu. */
class ConsoleJobTest {

	/**
	 * Only direct children are searched. With no text field, null comes back and type fails with a
	 * NullPointerException.
	 */
	static JTextField input(Container c) {
		for (Component child : c.getComponents()) {
			if (child instanceof JTextField) {
				return (JTextField) child;
			}
		}
		return null;
	}

	static void type(DragonConsole console, String command) throws Exception {
		EventQueue.invokeAndWait(() -> {
			input(console).setText(command);
			// postActionEvent fires the field's action listeners as Enter would.
			input(console).postActionEvent();
		});
		RunningProgram.idle();
	}

	/** Opens the console through the frame's "console" command and returns its view. */
	static DragonConsole open() throws Exception {
		SimphyFrame frame = RunningProgram.start();
		EventQueue.invokeAndWait(() -> frame.actionPerformed(new ActionEvent(frame, ActionEvent.ACTION_PERFORMED, "console")));
		SimphyConsole console = SimphyConsole.getInstance();
		until(console::isVisible, "the console opens");
		return console.console;
	}

	@Test
	void theConsoleWorksOutExpressionsAndRunsScriptStatementsAgainstTheWorld() throws Exception {
		DragonConsole view = open();

		type(view, "2+3*4");
		// 2+3*4 is 14, and the console prints it as 14.0.
		until(() -> view.getText().contains("14.0"), "an expression is worked out");
		type(view, "World.getGravity().y");
		until(() -> view.getText().contains("-9.8"), "a statement runs against the world: " + view.getText());
		type(view, "no_such_name.x");
		until(() -> view.getText().contains("no_such_name"), "a failing statement prints its error");
	}

	@Test
	void aTypedStatementRunsOnce() throws Exception {
		DragonConsole view = open();

		type(view, "var hits = 0; function hit() { hits++; }");
		type(view, "hit()");
		// hits being exactly 1 shows the declaration was kept and the call ran once.
		until(() -> Boolean.TRUE.equals(RunningProgram.eval("typeof hits == 'number' && hits == 1")), "a declaration runs and a call runs once");
	}
}
