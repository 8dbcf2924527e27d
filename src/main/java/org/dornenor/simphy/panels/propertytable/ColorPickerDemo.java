/*
 * Demonstrates ColorPalettePopup with a frame holding a read-only text field and a square button
 * that shows the popup beside the button. The field is an Observer handed to the popup, and when
 * notified with a Color it writes that colour as a hex string. The first program argument picks
 * the locale, which becomes the JVM default before the popup is built.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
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
import org.dornenor.simphy.utilities.ColorUtilities;

/**
 * Color picker demo.
 * 
 * @see ColorPalettePopup
 */
public class ColorPickerDemo {

	/**
	 * Shared by showPicker and the button listener, which rebuilds the popup only when this is
	 * null.
	 */
	static ColorPalettePopup picker;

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
		final ColorPickerField field = new ColorPickerField();
		field.setEditable(false);
		field.setColumns(20);
		field.setText("#123456");
		frame.add(field);

		if (args.length > 0) s = args[0];
		// This runs before the popup is constructed, so anything the popup reads from the default
		// locale at construction sees this locale.
		Locale.setDefault(parseLocale(s));

		picker = new ColorPalettePopup(frame, field, Color.blue);

		final JButton button = new JButton("...");
		// The button is made square and as tall as the field. For example, a field 22 pixels high
		// gives a 22x22 button.
		Dimension d = button.getPreferredSize();
		d.height = field.getPreferredSize().height;
		d.width = d.height;
		button.setPreferredSize(d);
		frame.add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (picker == null) picker = new ColorPalettePopup(frame, field, Color.blue);
				picker.showRelativeTo(button);
			}

		});

		frame.setVisible(true);
	}

	/**
	 * Returns US for null or empty input. Otherwise the string is used as the language code, so
	 * "fr" gives a French locale.
	 */
	private static Locale parseLocale(String s) {
		if (s == null || s.length() <= 0) return Locale.US;
		else
			return new Locale(s);
	}

	static class ColorPickerField extends JTextField implements Observer {

		private static final long serialVersionUID = -9121215994812342536L;

		/**
		 * Expects to be notified by a ColorPalettePopup with a Color argument. The unchecked casts
		 * throw ClassCastException for anything else.
		 */
		public void update(Observable o, Object arg) {
			ColorPalettePopup picker = (ColorPalettePopup) o;
			Color c = (Color) arg;
			if (SimphyFrame.debugMode) System.out.println("picked=" + c);
			setText(ColorUtilities.toHexString(c));

		}
	}
}
