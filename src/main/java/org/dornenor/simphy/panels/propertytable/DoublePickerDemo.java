/*
 * Demonstrates NumberPicker with a frame holding a read-only field and a square button that shows
 * the picker beside the button. The bounds are the full finite double range. The field observes
 * the picker and writes each picked Double into itself using Double's string form. The first
 * argument sets the default locale before the picker is constructed.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JTextField;

import org.dornenor.simphy.SimphyFrame;

public class DoublePickerDemo {

	/**
	 * Shared with the button listener, which recreates the picker only when this is null.
	 */
	static NumberPicker picker;

	public static void main(String[] args) {
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		showPicker(args);
	}

	public static void showPicker(String[] args) {

		final JFrame frame = new JFrame("Test Color Picker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setLocationRelativeTo(null);

		frame.getContentPane().setLayout(new FlowLayout());

		String s = null;
		final DoublePickerField field = new DoublePickerField();
		field.setEditable(false);
		field.setColumns(20);
		field.setText("#123456");
		frame.add(field);

		if (args.length > 0) s = args[0];
		Locale.setDefault(parseLocale(s));

		// The picker starts with NaN as its value and the full finite range as its bounds.
		picker = new NumberPicker(frame, field, Double.NaN, -Double.MAX_VALUE,Double.MAX_VALUE);

		final JButton button = new JButton("...");
		Dimension d = button.getPreferredSize();
		d.height = field.getPreferredSize().height;
		d.width = d.height;
		button.setPreferredSize(d);
		frame.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (picker == null) picker = new NumberPicker(frame, field, Double.NaN, -Double.MAX_VALUE, Double.MAX_VALUE);
				picker.show(button);
			}

		});

		frame.setVisible(true);
	}

	/**
	 * Null or empty input yields US. Any other string is used as a language code.
	 */
	private static Locale parseLocale(String s) {
		if (s == null || s.length() <= 0) return Locale.US;
		else
			return new Locale(s);
	}

	static class DoublePickerField extends JTextField implements Observer {

		private static final long serialVersionUID = -9121215994812342536L;

		/**
		 * arg is cast to Double and unboxed, so a null or non-Double notification throws. For
		 * example, 2.5 shows as "2.5" and 1e10 as "1.0E10".
		 */
		public void update(Observable o, Object arg) {
			NumberPicker picker = (NumberPicker) o;
			double c = (Double) arg;
			if (SimphyFrame.debugMode) System.out.println("picked=" + c);
			setText(c + "");

		}
	}
}
