/*
 * Starts the program in a child JVM twice from the same temporary working folder and reads what
 * the child prints to standard output, one fact per line, so the exit and the next start each run
 * in a fresh process. The first run, given an argument, chooses Hindi and a light look and exits
 * from the menu. The test then reads config.properties in that folder, and the second run, with no
 * argument, must show the saved language and menu text. A run without arguments ends through
 * System.exit(3), so its exit code tells it apart from one the exit command ended.
 */
package org.dornenor.simphy;

import static org.dornenor.simphy.MainWindowDriver.answer;
import static org.dornenor.simphy.MainWindowDriver.command;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.EventQueue;
import java.io.File;
import java.io.FileReader;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.ResourceBundle;

import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.MenuSelectionManager;
import javax.swing.UIManager;

import org.dornenor.simphy.resources.Messages;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The language and look-and-feel choices and the exit, each in a program of its own: the exit
 * ends the process after saving the settings, and the next start reads them.
 */
class SettingsAndExitTest {

	/** The child: with an argument it chooses Hindi and a light look, then exits from the menu. */
	static class Program {
		public static void main(String[] args) throws Exception {
			MainWindowDriver.start();
			System.out.println("language " + AppSettings.language);
			// the menu's text, encoded so that any console charset carries it
			System.out.println("menu " + URLEncoder.encode(MainWindowDriver.frame.getJMenuBar().getMenu(0).getText(), StandardCharsets.UTF_8));
			// opens Help > Language as the user does and tells which items it ticks
			JMenuBar bar = MainWindowDriver.frame.getJMenuBar();
			// Finds Help by its text in the current language, so the search works whatever
			// language the start chose.
			for (int i = 0; i < bar.getMenuCount(); i++) {
				JMenu help = bar.getMenu(i);
				if (Messages.lookup("menu.help").equals(help.getText())) {
					EventQueue.invokeAndWait(help::doClick);
					for (Component c : help.getMenuComponents()) {
						if (c instanceof JMenu && Messages.lookup("menu.help.language").equals(((JMenu) c).getText())) {
							EventQueue.invokeAndWait(((JMenu) c)::doClick);
							RunningProgram.idle();
							// Ticked items are those shown with an icon; each one is printed for
							// the parent to compare.
							for (Component item : ((JMenu) c).getMenuComponents())
								if (item.isShowing() && ((JMenuItem) item).getIcon() != null)
									System.out.println("ticked " + ((JMenuItem) item).getText());
						}
					}
				}
			}
			// Closes the menus opened above before the commands that follow.
			EventQueue.invokeAndWait(MenuSelectionManager.defaultManager()::clearSelectedPath);
			if (args.length > 0) {
				command("lang_hi");
				answer(JOptionPane.YES_OPTION);
				command("laf+com.formdev.flatlaf.FlatIntelliJLaf");
				System.out.println("look " + UIManager.getLookAndFeel().getClass().getName());
				answer(JOptionPane.YES_OPTION);
				// If the exit ends the process, "still running" is never printed and the parent
				// expects exit code 0.
				command("exit");
				System.out.println("still running");
			}
			System.exit(3);
		}
	}

	/** Runs the child on an English system, whatever the machine's, in the given working folder. */
	static List<String> run(Path dir, String... args) throws Exception {
		List<String> command = new java.util.ArrayList<>(List.of(
				System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
				"-Duser.language=en", "-cp", System.getProperty("java.class.path"), Program.class.getName()));
		command.addAll(List.of(args));
		// Standard output is read to its end before waitFor, so a child that fills the pipe cannot
		// block; standard error is dropped.
		Process p = new ProcessBuilder(command).directory(dir.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String text = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Code 3 comes from the child's own System.exit, so a run with arguments that reached that
		// line fails here.
		assertEquals(args.length > 0 ? 0 : 3, p.waitFor(), text);
		return text.lines().toList();
	}

	@Test
	void exitSavesTheChosenLanguageAndLookAndTheNextStartShowsTheLanguage(@TempDir Path dir) throws Exception {
		List<String> first = run(dir, "choose");
		assertTrue(first.contains("look com.formdev.flatlaf.FlatIntelliJLaf"), first.toString());
		Properties saved = new Properties();
		try (FileReader in = new FileReader(dir.resolve("config.properties").toFile())) {
			saved.load(in);
		}
		assertEquals("hi", saved.getProperty("language"));
		assertEquals("com.formdev.flatlaf.FlatIntelliJLaf", saved.getProperty("laf"));

		List<String> second = run(dir);
		assertTrue(second.contains("language hi"), second.toString());
		// The child printed its first menu's text, compared here with File's text from the Hindi
		// bundle, which must hold Devanagari so an English fallback cannot pass.
		String hindi = ResourceBundle.getBundle("org.dornenor.simphy.resources.messages", Locale.forLanguageTag("hi")).getString("menu.file");
		assertTrue(hindi.chars().anyMatch(c -> Character.UnicodeBlock.of(c) == Character.UnicodeBlock.DEVANAGARI), hindi);
		assertTrue(second.contains("menu " + URLEncoder.encode(hindi, StandardCharsets.UTF_8)), second.toString());
	}

	@Test
	void aFirstStartTicksOnlyTheLanguageInUseInHelpLanguage(@TempDir Path dir) throws Exception {
		List<String> lines = run(dir);
		// A fresh folder has no saved settings, so only English may be ticked.
		assertEquals(List.of("ticked English"), lines.stream().filter(l -> l.startsWith("ticked ")).toList(), lines.toString());
	}
}
