/*
 * Runs a small demo frame holding a read-only text field and a square "..." button that opens a
 * NumberPicker2 popup next to it. The default locale is set from the first command-line argument
 * before the picker is built. The picker is given the frame as owner, the field as the object it
 * reports to, and the values 12, -100 and 100. `ValueField` writes each value it is sent into its
 * text.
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

public class IntegerPickerDemo {
	/**
	 * Shared between `createAndShowGui` and the button listener, which rebuilds the picker when it
	 * is null.
	 */
	static NumberPicker2 picker = null;

	public static void main(String[] args) {
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		createAndShowGui(args);
	}

	public static void createAndShowGui(String[] args) {

		final JFrame frame = new JFrame("Test Color Picker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setLocationRelativeTo(null);
		frame.getContentPane().setLayout(new FlowLayout());
		final ValueField field = new ValueField();
		field.setEditable(false);
		field.setColumns(20);
		field.setText("#123456");
		frame.add(field);
		String option = null;
		if (args.length > 0)
			option = args[0];
		// Applied before the picker is constructed, so the picker is built under the chosen
		// locale.
		Locale.setDefault(toLocale(option));
		picker = new NumberPicker2(frame, field, 12, -100, 100);
		final JButton button = new JButton("...");
		// Gives the button the same height as the field and an equal width, so it sits beside the
		// field as a square.
		Dimension d = button.getPreferredSize();
		d.height = field.getPreferredSize().height;
		d.width = d.height;
		button.setPreferredSize(d);
		frame.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				if (picker == null)
					picker = new NumberPicker2(frame, field, 12, -100, 100);
				picker.showNear(button);
			}
		});
		frame.setVisible(true);
	}

	/**
	 * A missing or empty argument gives `Locale.US`; any other string is used as a language code,
	 * for example "de".
	 */
	private static Locale toLocale(String opt) {
		if (opt == null || opt.length() <= 0)
			return Locale.US;
		else
			return new Locale(opt);
	}

	static class ValueField extends JTextField implements Observer {
		private static final long serialVersionUID = -9121215994812342536L;

		@Override
		public void update(Observable o, Object arg) {
			NumberPicker p = (NumberPicker) o;
			// Unboxes the notification argument, so a null argument or one that is not a `Double`
			// throws here.
			double picked = (Double) arg;
			if(SimphyFrame.debugMode) System.out.println("picked=" + picked);
			this.setText("" + picked);
		}
	}
}
