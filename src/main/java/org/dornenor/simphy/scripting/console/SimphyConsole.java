/*
 * Connects a DragonConsole, shown in a modeless Swing dialog, to program output and script input,
 * using one shared instance. Text from the print, log and error helpers and bytes written to this
 * stream are queued in pendingOutput under the object lock. The first message after a flush
 * schedules run() on the event queue, which appends the whole queue to the console and then allows
 * the next scheduling. show() builds the dialog on first use and sends System.err into this
 * stream; hiding or closing the window puts the previous stream back. processCommand handles clear
 * and help, tries a numeric expression, and otherwise evaluates the line as script.
 */
package org.dornenor.simphy.scripting.console;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import javax.script.ScriptException;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.export.SceneExporter;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.MathUtils;

public class SimphyConsole extends OutputStream implements
		WindowListener, Runnable, CommandProcessor {

	DragonConsole console;

	/**
	 * Scratch array reused by write(int) under the object lock, so a single byte can go through
	 * the array-based write.
	 */
	private byte[] buffer = new byte[1];

	/**
	 * Once lineLengths holds this many entries, run() wipes the console and the list before
	 * recording the next line.
	 */
	private final int maxLines = 10000;
	private final LinkedList<Integer> lineLengths = new LinkedList<Integer>();
	private final List<String> pendingOutput = new ArrayList<String>();
	/**
	 * Sums the lengths of queued strings since the last one that closed a line; run() and clear()
	 * reset it.
	 */
	private int charCount = 0; // in the current line
	/**
	 * Set by clear() so the next run() empties the console first; it also stops show() from
	 * printing help if the dialog is first built after a clear.
	 */
	private boolean clearRequested = false;
	/**
	 * False while a run() is pending; enqueue and clear set it when they schedule run(), and run()
	 * resets it, so at most one flush is queued at a time.
	 */
	private boolean canScheduleFlush = true;

	private static final String NEWLINE = "\n";
	private static final String LINE_SEPARATOR = System.getProperty("line.separator", NEWLINE);

	private static SimphyConsole instance = null;

	private static JDialog dialog;
	private PrintStream errStream;
	/**
	 * The System.err that was in place before redirection, kept so restoreErr can reinstate it.
	 */
	private PrintStream originalErr;

	private static String decodeUtf8(final byte[] bytes, final int offset,
			final int length) {
		try {
			return new String(bytes, offset, length, "UTF-8");
		} catch (final UnsupportedEncodingException ex) {
			return new String(bytes, offset, length);
		}
	}

	/**
	 * System.err is recorded and replaced only when it is not already this stream, so repeated
	 * calls from show and windowOpened never overwrite originalErr with the console's own stream.
	 */
	private void redirectErr() {
		if (errStream == null)
			errStream = new PrintStream(this);
		if (System.err != errStream) {
			originalErr = System.err;
			System.setErr(errStream);
		}
	}

	/**
	 * Does nothing unless System.err is still this console's stream, so a stream installed later
	 * by other code stays in place.
	 */
	private void restoreErr() {
		if (errStream != null && System.err == errStream && originalErr != null)
			System.setErr(originalErr);
	}
	
	private SimphyConsole() {
		console = new DragonConsole();
		console.setCommandProcessor(this);
	}
	
	public static SimphyConsole getInstance(){
		if(instance==null)
			instance = new SimphyConsole();
		return instance;
	}

	@Override
	public synchronized void write(final int value) {
		buffer[0] = (byte) value;
		write(buffer, 0, 1);
	}

	@Override
	public synchronized void write(final byte[] byteArray) {
		write(byteArray, 0, byteArray.length);
	}

	/**
	 * The error-color prefix makes redirected System.err text appear in that color, and its
	 * leading color character sends the chunk through append in run().
	 */
	@Override
	public synchronized void write(final byte[] byteArray, final int off,
			final int len) {
		enqueue("" + console.colorCodeChar + console.errorColor
				+ decodeUtf8(byteArray, off, len));
	}

	/**
	 * Only the first message after a flush schedules run(); later ones join the list that run()
	 * will drain.
	 */
	synchronized void enqueue(final String msg) {
		pendingOutput.add(msg);
		if (canScheduleFlush) {
			canScheduleFlush = false;
			EventQueue.invokeLater(this);
		}
	}
	
	
	public boolean isVisible() {
		if (dialog != null && dialog.isVisible())
			return true;
		return false;
	}

	/**
	 * Hides the dialog and restores System.err on the event thread; any exception from the restore
	 * is swallowed.
	 */
	public void hide() {
		if (dialog != null)
			SwingUtilities.invokeLater(new Runnable() {
				@Override
				public void run() {
					dialog.setVisible(false);
					try {
						restoreErr();
					} catch (Exception e) {

					}
				}
			});
	}

	public void show() {
		getInstance();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				if (dialog == null) {
					dialog = new JDialog(SimphyFrame.instance,
							Messages.lookup("dialog.console.title"),
							Dialog.ModalityType.MODELESS);
					Container pane = dialog.getContentPane();
					pane.setLayout(new BorderLayout());
					pane.add(console, BorderLayout.CENTER);
					dialog.pack();
					dialog.addWindowListener(SimphyConsole.this);
					dialog.setLocationRelativeTo(SimphyFrame.instance);
					if (!clearRequested) {
						outputHelp();
					}
					// Queues the same prompt that processCommand prints after each handled line.
					print("&ob" + '\n' + ">>" + "&00 ");
				}
				dialog.setVisible(true);
				redirectErr();
			}
		});
	}

	/**
	 * Queued output is dropped at once, and the console itself is wiped by the next run(), so text
	 * enqueued after this call still appears after the wipe.
	 */
	public synchronized void clear() {
		clearRequested = true;
		charCount = 0;
		lineLengths.clear();
		pendingOutput.clear();
		if (this.canScheduleFlush) {
			this.canScheduleFlush = false;
			EventQueue.invokeLater(this);
		}
	}

	public void print(String str) {
		enqueue(str);
	}

	/**
	 * The newline goes before the text: print("a") then println("b") shows "a\nb".
	 */
	public void println(final String str) {
		enqueue(NEWLINE + str );
	}

	public void printf(final String format, final Object... args) {
		enqueue(NEWLINE + String.format(format, args) );
	}

	public void info(final String message) {
		enqueue("" + console.colorCodeChar + console.systemColor + ""
				+ NEWLINE + message);
	}

	public void error(final String message) {
		enqueue("" + console.colorCodeChar + console.errorColor + "" + NEWLINE
				+ message);
	}

	public void log(final String message) {
		enqueue("" + console.colorCodeChar + console.logColor + "" + NEWLINE
				+ message);
	}

	public String format(final String format, final Object... args) {
		return String.format(format, args);
	}

	@Override
	public synchronized void run() {
		if (clearRequested) {
			console.clearConsole();
		}

		for (final String msg : pendingOutput) {
			charCount += msg.length();
			if (msg.contains(NEWLINE) || msg.endsWith(LINE_SEPARATOR)) {
				if (lineLengths.size() >= maxLines) {
					console.clearConsole();
					lineLengths.clear();
				}
				lineLengths.addLast(charCount);
				charCount = 0;
			}
			if(msg.startsWith(""+console.colorCodeChar)){
				console.append(msg);
			}
			else {
				console.appendWithoutProcessing(msg);
			}
		}

		pendingOutput.clear();
		clearRequested = false;
		canScheduleFlush = true;
	}

	@Override
	public void processCommand(String msg) {
		// Only the first space-separated word is matched, in lower case, so "CLEAR" and "help me"
		// both count. Input made only of spaces splits to an empty array and returns before any
		// prompt is printed.
		final String[] arguments = msg.toLowerCase().split(" ");

		if (arguments.length == 0)
			return;

		if (arguments[0].equals("clear")) {
			clear();

			// After a clear, no prompt is printed.
			return;
		}

		if (arguments[0].equals("help")) {
			outputHelp();
		} else {

			if (msg == null || msg.isEmpty())
				;
			else {

				try { // double value
					double value = MathUtils.evaluateExpression(msg, null,
							null);
					log(value + "");
				} catch (Exception e) { // expression is a script statement
					// The original text, not the lower-cased one, is sent to the script engine
					// when expression parsing throws.
					try {
						// The input is evaluated once; its result is shown as JSON when it has
						// a JSON form, otherwise as is.
						Object result = ScriptManager.eval("(function(r){ var s = JSON.stringify(r); return s === undefined ? r : s; })(eval("
								+ "\"" + SceneExporter.escapeJs(msg) + "\"))");
						// A null result logs nothing.
						if (result != null)
							log("" + result);
					} catch (ScriptException e1) {
						error(e1.getMessage());
					}
				}
			}

		}

		print("&ob" + '\n' + ">>" + "&00 ");
	}

	public void outputHelp() {
		enqueue("&c-"
				+ '\n'
				+ "--- &X-SimPHY &x-Console &c-"
				+ Version.getVersion()
				+ " ---------------"
				+ '\n'
				+ "&o-"
				+ "   Press &w-ENTER&o- to write commands or expressions or script "
				+ '\n'
				+ "   Press &w-SHIFT + Right Arrow Key &o- to go to previously entered commands "
				+ '\n' + "   Command &w-CLEAR &o-Clears the Content of Console."
				+ '\n' + "   Command &w-HELP &o-displays Help for Console "
				+ "   &c----------------------------------------");
	}

	@Override
	public void windowOpened(WindowEvent e) {
		try {
			redirectErr();
		} catch (Exception e1) {
			
		}
	}

	@Override
	public void windowClosing(WindowEvent e) {
		restoreErr();
	}

	@Override
	public void windowClosed(WindowEvent e) {
		restoreErr();
	}

	@Override
	public void windowIconified(WindowEvent e) {
	}

	@Override
	public void windowDeiconified(WindowEvent e) {
	}

	@Override
	public void windowActivated(WindowEvent e) {
	}

	@Override
	public void windowDeactivated(WindowEvent e) {
	}
}
