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

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;

/**
 * A demo class to show the usage of the {@link VectorPicker} class.
 */
public class VectorPickerDemo {

	/**
	 * Kept static so the button handler can create it lazily if it is null.
	 */
	static VectorPicker picker;

	/**
	 * Program entry.
	 * 
	 * @param args
	 *            Arguments.
	 */
	public static void main(String[] args) {
		// Use look-and-feel window decorations for JFrame and JDialog
		JFrame.setDefaultLookAndFeelDecorated(true);
		JDialog.setDefaultLookAndFeelDecorated(true);
		createAndShow(args);
	}

	public static void createAndShow(String[] args) {
		// Create a frame
		final JFrame frame = new JFrame("Test Color Picker");
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.setSize(300, 300);
		frame.setLocationRelativeTo(null);
		frame.getContentPane().setLayout(new FlowLayout());

		// Initialize non-editable field
		final VectorTextField textField = new VectorTextField();
		textField.setEditable(false);
		textField.setColumns(20);
		// This placeholder text is replaced by the first picked vector.
		textField.setText("#123456");
		frame.add(textField);

		// Initialize a vector picker and locale
		String localeString = null;

		if (args.length > 0) {
			localeString = args[0];
		}
		Locale.setDefault(parseLocale(localeString));
		picker = new VectorPicker(frame, textField, null);

		// Set button for showing the vector picker
		final JButton button = new JButton("...");
		Dimension size = button.getPreferredSize();
		size.height = textField.getPreferredSize().height;
		// The unary plus just assigns the height, so the button is square.
		size.width = +size.height;
		button.setPreferredSize(size);
		frame.add(button);
		button.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(final ActionEvent e) {
				if (picker == null) {
					picker = new VectorPicker(frame, textField, null);
				}

				picker.showRelativeTo(button);
			}
		});

		// Show the frame
		frame.setVisible(true);
	}

	/**
	 * Returns a locale for the given language string, or US if none is given.
	 * 
	 * @param localeString
	 * @return
	 */
	private static Locale parseLocale(String localeString) {
		// A null or empty argument falls back to Locale.US.
		if (localeString != null && localeString.length() > 0) {
			return new Locale(localeString);
		}
		return Locale.US;
	}

	static class VectorTextField extends JTextField implements Observer {
		private static final long serialVersionUID = -9121215994812342536L;

		@Override
		public void update(Observable observable, Object obj) {
			// Shows the latest picked vector in the text field
			VectorPicker v = (VectorPicker) observable;
			// The notification argument must be a Vector2, otherwise this cast throws.
			Vector2 vector = (Vector2) obj;
			if (SimphyFrame.debugMode) {
				System.out.println("picked=" + vector);
			}
			setText(vector + "");
		}
	}

}
