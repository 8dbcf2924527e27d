package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.dornenor.simphy.logging.LoggingSetup;

/**
 * Reports an error to the user: the message, and below it the stack trace of the cause so it can
 * be copied into a bug report.
 */
public class ConfigDialog {

	private ConfigDialog() {
	}

	/**
	 * Shows a modal error dialog over owner. The cause is logged as well. Without a display, the
	 * report goes to standard error instead.
	 * 
	 * @param owner component the dialog is centred on, may be null
	 * @param title dialog title
	 * @param message text shown above the details
	 * @param cause the error, may be null
	 */
	public static void showError(Component owner, String title, String message, Throwable cause) {
		if (cause instanceof Exception) {
			LoggingSetup.logException((Exception) cause);
		}
		String details = stackTrace(cause);
		if (GraphicsEnvironment.isHeadless()) {
			System.err.println(title + ": " + message);
			System.err.print(details);
			return;
		}

		JPanel panel = new JPanel(new BorderLayout(0, 8));
		panel.add(new JLabel(message), BorderLayout.NORTH);
		if (!details.isEmpty()) {
			JTextArea area = new JTextArea(details);
			area.setEditable(false);
			area.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(area);
			scroll.setPreferredSize(new Dimension(520, 200));
			panel.add(scroll, BorderLayout.CENTER);
		}
		JOptionPane.showMessageDialog(owner, panel, title, JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Returns the printed stack trace of the cause, or an empty string for null.
	 */
	static String stackTrace(Throwable cause) {
		if (cause == null) {
			return "";
		}
		StringWriter out = new StringWriter();
		cause.printStackTrace(new PrintWriter(out));
		return out.toString();
	}
}
