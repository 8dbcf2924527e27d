/*
 * Shows a frame whose read-only field displays a date, and a square button that drops a JSpinner
 * in a popup menu below it. The locale comes from the first argument and selects the medium date
 * style. One format object fills the field, and its pattern also drives the spinner editor, so
 * spinner and field show dates in the same pattern. Every spinner change is written straight into
 * the field.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerDateModel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

public class DatePickerDemo {
	
	public static void main(String[] args) {
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		showPicker(args);
	}

	/**
	 * Builds a frame with a read-only field and a button that opens a date spinner. Picked dates
	 * are written into the field in the medium format of the locale given as the first argument.
	 */
	public static void showPicker(String[] args) {

		final JFrame frame = new JFrame("Test Date Picker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setLocationRelativeTo(null);

		frame.getContentPane().setLayout(new FlowLayout());

		String s = null;
		if (args.length > 0) s = args[0];
		Locale locale = parseLocale(s);
		// Created once and shared by the initial field text and the spinner listener, so both
		// render dates identically.
		final DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM, locale);

		final JTextField field = new JTextField();
		field.setEditable(false);
		field.setColumns(20);
		// The field starts with today's date before the spinner has been touched.
		field.setText(format.format(new Date()));
		frame.add(field);

		// A no-argument SpinnerDateModel starts at the current time and has no lower or upper
		// bound.
		final JSpinner spinner = new JSpinner(new SpinnerDateModel());
		spinner.setLocale(locale);
		// The cast assumes the locale's date instance is a SimpleDateFormat, since only that class
		// exposes toPattern. Any other DateFormat would throw ClassCastException here.
		spinner.setEditor(new JSpinner.DateEditor(spinner, ((SimpleDateFormat) format).toPattern()));
		spinner.addChangeListener(new ChangeListener() {
			public void stateChanged(ChangeEvent e) {
				// Called on every spinner step, so the field follows the spinner value with no
				// separate confirm action.
				field.setText(format.format((Date) spinner.getValue()));
			}
		});
		final JPopupMenu picker = new JPopupMenu();
		picker.add(spinner);

		final JButton button = new JButton("...");
		Dimension d = button.getPreferredSize();
		d.height = field.getPreferredSize().height;
		d.width = d.height;
		button.setPreferredSize(d);
		frame.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// The popup's top-left corner is placed at the button's bottom-left, so the
				// spinner opens directly under the button.
				picker.show(button, 0, button.getHeight());
			}

		});

		frame.setVisible(true);
	}

	/**
	 * Null or empty input yields US. Any other string is taken as a language code.
	 */
	private static Locale parseLocale(String s) {
		if (s == null || s.length() <= 0) return Locale.US;
		else
			return new Locale(s);
	}
}
