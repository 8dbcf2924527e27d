package org.dornenor.simphy.panels.propertytable;

import java.util.Locale;

import javax.swing.JDialog;
import javax.swing.JFrame;

public class DatePickerDemo {
	
	public static void main(String[] args) {
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		showPicker(args);
	}

	public static void showPicker(String[] args) {
		throw new Error("Unresolved compilation problem: \n\tLINE_DISTANCE2POINTS cannot be resolved or is not a field\n");
	}

	/**
	 * A null or empty string gives Locale.US. Any other string is taken as the language code.
	 */
	private static Locale parseLocale(String s) {
		if (s == null || s.length() <= 0) return Locale.US;
		else
			return new Locale(s);
	}
}
