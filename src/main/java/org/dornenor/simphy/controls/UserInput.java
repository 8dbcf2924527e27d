package org.dornenor.simphy.controls;

import java.awt.KeyboardFocusManager;
import java.awt.Window;

import javax.swing.JOptionPane;

/**
 * Static prompts shown over the active window: confirmations, a number and an expression.
 */
public final class UserInput {

	private UserInput() {
	}

	/**
	 * The window that has focus, or null when none has, which centres the dialog on the screen.
	 */
	private static Window parent() {
		return KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
	}

	/**
	 * Asks a question with the given option type and a question icon.
	 *
	 * @return the chosen JOptionPane option, or CLOSED_OPTION
	 */
	public static int showConfirmDialog(String message, String title, int optionType) {
		return showConfirmDialog(message, title, optionType, JOptionPane.QUESTION_MESSAGE);
	}

	/**
	 * Asks a question with the given option and message types.
	 *
	 * @return the chosen JOptionPane option, or CLOSED_OPTION
	 */
	public static int showConfirmDialog(String message, String title, int optionType, int messageType) {
		return JOptionPane.showConfirmDialog(parent(), message, title, optionType, messageType);
	}

	/**
	 * The same question as showConfirmDialog.
	 */
	public static int confirm(String message, String title, int optionType, int messageType) {
		return showConfirmDialog(message, title, optionType, messageType);
	}

	/**
	 * The same question as showConfirmDialog.
	 */
	public static int showOptions(String message, String title, int optionType, int messageType) {
		return showConfirmDialog(message, title, optionType, messageType);
	}

	/**
	 * Asks for a number from min to max, asking again while the text is not such a number.
	 *
	 * @return the number, or null when cancelled
	 */
	public static Double readDouble(String message, double min, double max) {
		String prompt = message;
		while (true) {
			String text = JOptionPane.showInputDialog(parent(), prompt);
			if (text == null) {
				return null;
			}
			Double value = parseDouble(text, min, max);
			if (value != null) {
				return value;
			}
			prompt = message + " [" + min + ", " + max + "]";
		}
	}

	/**
	 * Parses text as a number from min to max.
	 *
	 * @return the number, or null when the text is no such number
	 */
	static Double parseDouble(String text, double min, double max) {
		try {
			double value = Double.parseDouble(text.trim());
			return value >= min && value <= max ? value : null;
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Asks for an expression, naming the variables it may use.
	 *
	 * @param initial the text shown at first, may be null
	 * @param variables the variable names, may be null
	 * @return the text entered, or null when cancelled
	 */
	public static String readExpression(String title, String message, String initial, String[] variables) {
		if (variables != null && variables.length > 0) {
			message = message + " (" + String.join(", ", variables) + ")";
		}
		return (String) JOptionPane.showInputDialog(parent(), message, title, JOptionPane.QUESTION_MESSAGE, null, null,
				initial);
	}
}
