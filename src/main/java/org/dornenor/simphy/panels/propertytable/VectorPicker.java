/*
 * Shows an undecorated modeless dialog with x and y fields and an on-screen keypad, and reports
 * the chosen vector to java.util.Observable observers. The OK key parses both fields and calls
 * setVectorAndNotify with a Vector2. Losing window focus to an outside window calls it with null,
 * which observers treat as cancel. showRelativeTo places the dialog near a component and defers
 * showing it through run on the Swing event queue. setVector only refills the fields and notifies
 * nobody, so one picker can be reused across edits by setting its value before each showing.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.dyn4j.geometry.Vector2;

public class VectorPicker extends Observable implements Runnable {
	private final JDialog dialog;
	private Vector2 vector = null;
	/**
	 * When true, a notification also hides the dialog; this is the default.
	 */
	private boolean hideOnChange = true;
	VectorKeypad keypad;

	/**
	 * Creates a VectorPicker, a modeless dialog allowing to enter a vector.
	 * @param owner Owner window
	 * @param listener The observer notified of the chosen vector
	 */
	public VectorPicker(Window owner, Observer listener) {
		this(owner, listener, null);
	}

	public VectorPicker(Window owner, Observer listener, Vector2 initValue) {
		// Registered before anything else, so the listener sees every notification; a null
		// listener is skipped.
		registerObserver(listener);

		vector = initValue;

		// Modeless, so the owner window keeps receiving input while the picker is shown.
		dialog = new JDialog(owner, "vector Picker", Dialog.ModalityType.MODELESS);
		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		dialog.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent event) {
			}

			// Losing focus to any window outside this dialog counts as a cancel, unless the dialog
			// was just hidden after a change: observers receive null and the dialog hides.
			public void windowLostFocus(WindowEvent event) {
				// A hidden but still displayable dialog was already closed, for example by
				// setVectorAndNotify after OK, so returning here avoids sending a second, null
				// notification.
				if(dialog.isDisplayable() && !dialog.isVisible()) {
					return;
				}
				// If it's focus has not been given to a descendant we yank up.
				Window window = event.getOppositeWindow();
				// Focus moving to a window that descends from the dialog keeps the picker open; a
				// null opposite window, as when focus goes to another application, also cancels.
				if(window != null && SwingUtilities.isDescendingFrom(window, dialog)){
					return;
				}

				// Null tells observers the picking was cancelled; the explicit hide also covers
				// hideOnChange being false.
				setVectorAndNotify(null);
				dialog.setVisible(false);
			}
		});

		JPanel contentPane = (JPanel) dialog.getContentPane();
		contentPane.setLayout(new BorderLayout());

		ActionMap actionMap = contentPane.getActionMap();
		InputMap inputMap = contentPane.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// Bound for the whole dialog window, so Escape works whichever field or key has focus.
		inputMap.put(KeyStroke.getKeyStroke("ESCAPE"), "Escape");
		actionMap.put("Escape", new AbstractAction() {
			private static final long serialVersionUID = 1130993426922831973L;

			public void actionPerformed(ActionEvent event) {
				dialog.dispose();
			}
		});

		// The keypad must exist before the fields below are filled; with no initial vector, both
		// fields start at 0.
		keypad = new VectorKeypad(this);

		if(vector != null) {
			keypad.xField.setText(vector.x + "");
			keypad.yField.setText(vector.y + "");
		}
		else {
			keypad.xField.setText("0");
			keypad.yField.setText("0");
		}

		dialog.getContentPane().add(keypad);
		dialog.pack();
		dialog.setResizable(false);
		dialog.pack();
	}

	@Override
	public void run() {
		// Invoked from the event queue by showRelativeTo, after the current event finishes.
		dialog.setVisible(true);
	}

	public void setHideOnChange(boolean hideOnChange) {
		this.hideOnChange = hideOnChange;
	}

	public Vector2 getVector() {
		return vector;
	}

	/**
	 * Updates the fields without notifying observers; a null vector shows 0 in both fields while
	 * getVector stays null.
	 */
	public void setVector(Vector2 vector) {
		this.vector = vector;
		if(this.vector != null) {
			keypad.xField.setText(vector.x + "");
			keypad.yField.setText(vector.y + "");
		}
		else {
			keypad.xField.setText("0");
			keypad.yField.setText("0");
		}
	}

	/**
	 * Show Picker window, relative to a component if possible. If no component is given the
	 * window gets shown at the center of the screen.
	 * @param component The component which is the center of our attention
	 */
	public void showRelativeTo(Component component) {
		dialog.getRootPane().setBorder(BorderFactory.createEtchedBorder());
		dialog.pack();

		Dimension screenDim = Toolkit.getDefaultToolkit().getScreenSize();

		if(component != null) {
			Point loc = component.getLocationOnScreen();
			// Right-aligns the dialog with the component and clamps it at the screen's left edge.
			// Example: a component at (500, 300) sized 13 by 13 with a 150 by 200 dialog gives x =
			// 363 and y = 313.
			int x = Math.max(0, loc.x - dialog.getWidth() + component.getWidth());
			int y = loc.y + component.getHeight();

			// Keeps a 20-pixel margin above the screen bottom. With the same sizes but the
			// component at y 600 on a 768-pixel screen, 613 + 200 exceeds 748, so y becomes 400.
			if(y + dialog.getHeight() > screenDim.getHeight() - 20) {
				// Insufficient vertical space
				y = loc.y - dialog.getHeight();
			}

			dialog.setLocation(x, y);
		}
		else {
			dialog.setLocation(
			    (int) (screenDim.getWidth() - dialog.getWidth()) / 2,
			    (int) (screenDim.getHeight() - dialog.getHeight()) / 2);
		}

		// Placing the call to setVisible in invokeLater is required so that cell editors can finish editing
		// and change focus if they want to.
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Stores the value, hides the dialog first when hideOnChange is set, then notifies; setChanged
	 * is required because Observable skips notifyObservers while its changed flag is clear.
	 */
	protected void setVectorAndNotify(Vector2 vector) {
		this.vector = vector;
		if(hideOnChange) {
			dialog.setVisible(false);
		}

		this.setChanged();
		this.notifyObservers(this.vector);
	}

	public void unregisterObserver(Observer listener) {
		if(listener != null) {
			this.deleteObserver(listener);
		}
	}

	public void registerObserver(Observer listener) {
		// Null is filtered out because Observable.addObserver rejects a null observer.
		if(listener != null) {
			this.addObserver(listener);
		}
	}

	public static String capitalize(String text) {
		// Expects at least one character, since substring(0, 1) throws on an empty string;
		// "vector" becomes "Vector".
		return (text.substring(0, 1).toUpperCase() + text.substring(1));
	}

	private class VectorKeypad extends JPanel implements ActionListener {
		/**
		 * Indexes 0 to 9 are digit keys, 10 is the point, 11 sign change, 12 backspace, 13 clear
		 * and 14 OK.
		 */
		private KeyButton[] buttons = new KeyButton[15];
		JFormattedTextField xField;
		JFormattedTextField yField;
		VectorPicker picker;
		JLabel errorLabel;
		DecimalFormat format;

		public VectorKeypad(VectorPicker picker) {
			this.picker = picker;

			JPanel keypad = new JPanel();
			GridBagConstraints gbc = new GridBagConstraints();
			keypad.setLayout(new GridBagLayout());
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.ipadx = 2;
			gbc.ipady = 2;
			gbc.weightx = 0;
			gbc.weighty = 0;

			for(int i = 0; i <= 9; i++) {
				// Each key's action command is what actionPerformed branches on; digit keys carry
				// the "digit-" prefix that it strips.
				buttons[i] = new KeyButton(i +"",
								 "digit-"+i,
								 this,
								 Font.PLAIN);
			}
			buttons[10] = new KeyButton(".",
							  "digit-.",
							  this,
							  Font.PLAIN);
			buttons[11] = new KeyButton("±",
							  "change-sign",
							  this,
							  Font.BOLD | Font.ITALIC);
			buttons[12] = new KeyButton("<",
							  "delete",
							  this,
							  Font.BOLD | Font.ITALIC);
			buttons[13] = new KeyButton("C",
							  "clear",
							  this,
							  Font.BOLD | Font.ITALIC);
			buttons[14] = new KeyButton("OK",
							  "equal",
							  this,
							  Font.BOLD | Font.ITALIC);

			// 1st row layout 7,8,9,+/-
			gbc.gridy = 0;
			gbc.gridx = 0;
			keypad.add(buttons[7], gbc);
			gbc.gridx = 1;
			keypad.add(buttons[8], gbc);
			gbc.gridx = 2;
			keypad.add(buttons[9], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keypad.add(buttons[11], gbc);

			// 2nd row layout 4,5,6,< (backspace)
			gbc.gridy = 1;
			gbc.gridx = 0;
			keypad.add(buttons[4], gbc);
			gbc.gridx = 1;
			keypad.add(buttons[5], gbc);
			gbc.gridx = 2;
			keypad.add(buttons[6], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keypad.add(buttons[12], gbc);

			// 3rd row layout 1,  2,3,   Clear
			gbc.gridy = 2;
			gbc.gridx = 0;
			keypad.add(buttons[1], gbc);
			gbc.gridx = 1;
			keypad.add(buttons[2], gbc);
			gbc.gridx = 2;
			keypad.add(buttons[3], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keypad.add(buttons[13], gbc);

			// 4th row layout 0  0    .    OK
			gbc.gridy = 3;
			gbc.gridx = 0;
			// Zero spans the first two columns, as on a numeric keypad.
			gbc.gridwidth = 2;
			keypad.add(buttons[0], gbc);
			gbc.gridwidth = 1;
			gbc.gridx = 2;
			gbc.weightx = 0;
			keypad.add(buttons[10], gbc);
			gbc.gridx = 3;
			keypad.add(buttons[14], gbc);

			// Error display
			errorLabel = new JLabel(" ");
			errorLabel.setForeground(Color.red);
			gbc.gridy = 3;
			gbc.gridx = 0;
			gbc.gridwidth = 5;
			keypad.add(errorLabel, gbc);

			errorLabel = new JLabel(" ");
			errorLabel.setForeground(Color.red);
			gbc.gridx = 0;
			gbc.gridy = 4;
			gbc.gridwidth = 5;
			keypad.add(errorLabel, gbc);

			// The format requires at least one integer digit and allows one to eight fraction
			// digits; with allowsInvalid set, text that does not yet fit the format is not blocked
			// while typing.
			format = new DecimalFormat("#0.0#######");
			NumberFormatter formatter = new NumberFormatter(format);
			formatter.setFormat(format);
			formatter.setAllowsInvalid(true);
			formatter.setCommitsOnValidEdit(true);
			xField = new JFormattedTextField();
			xField.setFormatterFactory(new DefaultFormatterFactory(formatter));
			xField.setVerifyInputWhenFocusTarget(true);

			yField = new JFormattedTextField();
			yField.setFormatterFactory(new DefaultFormatterFactory(formatter));
			xField.setVerifyInputWhenFocusTarget(true);

			JPanel textPanel = new JPanel();
			GridBagConstraints tgbc = new GridBagConstraints();
			textPanel.setLayout(new GridBagLayout());
			tgbc.fill = GridBagConstraints.HORIZONTAL;
			tgbc.ipadx = 2;
			tgbc.ipady = 2;
			tgbc.weightx = 0;
			tgbc.weighty = 0;

			tgbc.gridx = 0;
			tgbc.gridy = 0;
			tgbc.weightx = 0;
			tgbc.weighty = 0;
			textPanel.add(new JLabel(" x: "), tgbc);
			tgbc.gridx = 1;
			tgbc.weightx = 1;
			textPanel.add(xField, tgbc);

			tgbc.gridx = 0;
			tgbc.gridy = 1;
			tgbc.weightx = 0;
			textPanel.add(new JLabel(" y: "), tgbc);
			tgbc.gridx = 1;
			tgbc.weightx = 1;
			textPanel.add(yField, tgbc);

			// Add these panels
			setLayout(new BorderLayout());
			add(textPanel, BorderLayout.NORTH);
			add(keypad, BorderLayout.CENTER);

			// Set focus on text field
			xField.requestFocus();

		}

		public void actionPerformed(ActionEvent event) {
			String cmd = event.getActionCommand();
			errorLabel.setText(" ");

			// Keys act on the y field only while it owns focus; in every other case they edit x.
			JTextField field = yField.hasFocus() ? yField : xField;
			String text = field.getText().trim();

			if(cmd.equals("clear")) {
				text = "";
				field.setText(text);
				return;
			}

			if(cmd.equals("delete")) {
				if(text.length() > 0) {
					// Removes one trailing character; an empty field stays empty.
					text = text.substring(0, text.length() - 1);
				}

				field.setText(text);
				field.setCaretPosition(text.length());

				return;
			}

			if(cmd.equals("equal")) {
				try {
					// Both fields must parse as doubles; any failure beeps and leaves the dialog
					// open without notifying.
					final double x = Double.parseDouble(xField.getText());
					final double y = Double.parseDouble(yField.getText());
					picker.setVectorAndNotify(new Vector2(x, y));
				}
				catch(Exception exception) {
					Toolkit.getDefaultToolkit().beep();
					errorLabel.setText("Invalid Vector..");
				}

				return;
			}

			if(cmd.equals("change-sign")) {
				// Toggles a leading minus: "-2.5" becomes "2.5", "2.5" becomes "-2.5", and an
				// empty field only beeps.
				if(text.startsWith("-")) {
					// Just remove it
					text = text.substring(1);
				}
				else if(text.length() > 0) {
					text = "-" + text;
				}
				else {
					Toolkit.getDefaultToolkit().beep();
				}

				field.setText(text);
				field.setCaretPosition(text.length());

				return;
			}

			if(cmd.startsWith("digit-")) {
				// A second decimal point is refused before it reaches the parse check.
				if(cmd.substring(6).equals(".") && text.contains(".")) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}

				text += cmd.substring(6);
			}

			try {
				// The new text is written only if it parses. Typing "." into an empty field gives
				// ".", which fails and leaves the field unchanged, while "0" then "." gives "0.",
				// which passes.
				Double.parseDouble(text);
				field.setText(text);
				field.setCaretPosition(text.length());
				errorLabel.setText(" ");
			}
			catch(Exception exception) {
				Toolkit.getDefaultToolkit().beep();
				exception.printStackTrace();

				errorLabel.setText("Invalid vector..");
			}
		}
	}

	public boolean isPickerVisible() {
		if(dialog != null && dialog.isVisible()) {
			return true;
		}

		return false;
	}
}
