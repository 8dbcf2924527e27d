/*
 * A keypad popup that lets the user enter a number and reports it to its observers. An
 * undecorated, modeless dialog holds a `PickerPanel` with digit, decimal point, sign, delete,
 * clear and OK keys above a read-only display. `show` positions the dialog and makes it visible
 * later on the event thread through `run`. OK parses the display, checks it against min and max,
 * and calls `pick`. `pick` stores the value, hides the dialog when `closeOnPick` is set, and
 * notifies observers with the value as a `Double`. If focus moves to an unrelated window before
 * anything is picked, the observers are sent NaN and the dialog is hidden.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.text.Caret;

/**
 * Number Picker Widget
 * 
 */

public class NumberPicker extends Observable implements Runnable {
	private final JDialog dialog; // a dialog containing a PickerPanel
	/**
	 * NaN stands for "no value"; it is also shown as an empty display.
	 */
	private double value = Double.NaN;
	private boolean closeOnPick = true;
	/**
	 * Cleared by `show` and set by `pick`, so the focus-loss handler sends NaN at most once per
	 * showing and never after a real pick.
	 */
	private boolean picked = false;
	PickerPanel panel;

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param observer
	 */
	public NumberPicker(Window owner, Observer observer) {
		this(owner, observer, Double.NaN, Double.NEGATIVE_INFINITY,
				Double.POSITIVE_INFINITY);
	}

	/**
	 * Constructor
	 * 
	 * @param owner
	 * @param observer
	 * @param initialValue
	 * @param min
	 * @param max
	 */
	public NumberPicker(Window owner, Observer observer, double initialValue,
			double min, double max) {

		// A null observer is skipped by `addListener`.
		addListener(observer);
		this.value = initialValue;
		// Modeless, so the owner window stays usable; the focus listener below is what closes the
		// popup.
		dialog = new JDialog(owner, "Number Picker", Dialog.ModalityType.MODELESS);
		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		/**
		 * listen for loosing focus of dialog. This closes the NumberPicker like
		 * the combo box picker
		 */
		dialog.addWindowFocusListener(new WindowFocusListener() {
			public void windowGainedFocus(WindowEvent e) {
			}

			public void windowLostFocus(WindowEvent e) {
				Window w = e.getOppositeWindow();
				// Focus that moves to a window owned by this dialog keeps the popup open.
				if (w != null && SwingUtilities.isDescendingFrom(w, dialog))
					return;
				// Sending NaN tells observers that the popup closed without a value.
				if (!picked)
					pick(Double.NaN);
				// Hides the dialog even when `closeOnPick` is false, because focus has left the
				// popup.
				dialog.setVisible(false);
			}
		});

		JPanel content = (JPanel) dialog.getContentPane();
		content.setLayout(new BorderLayout());

		/**
		 * listen for ESC and quit.
		 */
		ActionMap amap = content.getActionMap();
		InputMap imap = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);
		// ESC disposes the dialog directly without calling `pick`, so this path sends no value to
		// observers.
		imap.put(KeyStroke.getKeyStroke("ESCAPE"), "Escape");
		amap.put("Escape", new AbstractAction() {
			private static final long serialVersionUID = 1130993426922831973L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});

		panel = new PickerPanel(this, min, max);
		// A NaN value shows an empty display; otherwise the display shows Double's text, for
		// example 12.0 becomes "12.0".
		panel.display.setText(Double.isNaN(value) ? "" : value + "");
		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setResizable(false);
		dialog.pack();
	}

	@Override
	public void run() {
		// Called through `SwingUtilities.invokeLater` from `show`, so the dialog becomes visible
		// on the event thread after it has been positioned.
		this.dialog.setVisible(true);
	}

	/**
	 * Set whether a picked value closes the picker
	 * 
	 * @param closeOnPick
	 */
	public void setCloseOnPick(boolean closeOnPick) {
		this.closeOnPick = closeOnPick;
	}

	/**
	 * 
	 * @return the picked value of the Number Picker, NaN is unpicked
	 */
	public double getValue() {
		return value;
	}

	public void setValue(double value) {
		this.value = value;
		panel.display.setText(Double.isNaN(value) ? "" : value + "");
	}

	/**
	 * Show the number picker dialog on the given component
	 * 
	 * @param parent
	 *            component to place the dialog by or null for center screen
	 */
	public void show(Component parent) {
		// Resets the flag so that a focus loss during this showing can again send its NaN.
		picked = false;
		/**
		 * ensure that the border is visible.
		 */
		dialog.getRootPane().setBorder(BorderFactory.createEtchedBorder());
		dialog.pack();
		Dimension desktop = Toolkit.getDefaultToolkit().getScreenSize();
		if (parent != null) {
			Point p = parent.getLocationOnScreen();
			// Lines up the dialog's right edge with the parent's right edge, clamped at x = 0. For
			// example, a 100-wide parent at x = 500 with a 200-wide dialog gives x = 400.
			int x = Math.max(0, p.x - dialog.getWidth() + parent.getWidth());
			int y = p.y + parent.getHeight();
			// Flips the dialog above the parent when it would reach within 20 pixels of the screen
			// bottom. For example, with a parent at y = 900 and 20 high, a 300-high dialog and a
			// 1080-high screen, 1220 > 1060, so y = 600.
			if (y + dialog.getHeight() > desktop.getHeight() - 20)
				y = p.y - dialog.getHeight();
			dialog.setLocation(x, y);
		} else {
			dialog.setLocation(
					(int) (desktop.getWidth() - dialog.getWidth()) / 2,
					(int) (desktop.getHeight() - dialog.getHeight()) / 2);
		}
		SwingUtilities.invokeLater(this);
	}

	/**
	 * We got a picked value so we remember the value, close the dialog if
	 * requested and inform the listener.
	 * 
	 * @param value
	 */
	protected void pick(double value) {
		picked = true;
		this.value = value;
		if (closeOnPick)
			dialog.setVisible(false);
		// `notifyObservers` informs no one unless the changed flag is set first; the double is
		// boxed into a `Double` argument.
		setChanged();
		notifyObservers(this.value);
	}

	/**
	 * Remove a listener from the listener list
	 * 
	 * @param listener
	 */
	public void removeListener(Observer listener) {
		if (listener != null)
			deleteObserver(listener);
	}

	/**
	 * Add a listener to the listener list
	 * 
	 * @param listener
	 */
	public void addListener(Observer listener) {
		if (listener != null)
			addObserver(listener);
	}

	/**
	 * Capitalize the first character of a string.
	 * 
	 * @param str
	 *            to capitalize
	 * @return capitalized string
	 */
	public static String capitalize(String str) {
		// For "abc" this returns "Abc"; an empty string makes `substring(0, 1)` throw, and a null
		// string throws as well.
		return new StringBuilder().append(str.substring(0, 1).toUpperCase())
				.append(str.substring(1)).toString();
	}

	/**
	 * @return true when the dialog is still open
	 */
	public boolean isOpen() {
		if (dialog != null && dialog.isVisible())
			return true;
		return false;
	}

	private class PickerPanel extends JPanel implements ActionListener {

		/**
		 * Only indexes 0 to 14 are filled by the constructor.
		 */
		private KeyButton[] keys = new KeyButton[19];
		JTextField display;
		NumberPicker owner;
		JLabel status;
		double min, max;
		String operator = null;

		public PickerPanel(NumberPicker owner, double min, double max) {

			this.owner = owner;
			this.min = min;
			this.max = max;
			/**
			 * Create numeric keyboard and operator keys and symbols
			 */
			JPanel keyBoard = new JPanel();
			GridBagConstraints gbc = new GridBagConstraints();
			keyBoard.setLayout(new GridBagLayout());
			gbc.fill = GridBagConstraints.HORIZONTAL;
			gbc.ipadx = 2;
			gbc.ipady = 2;
			gbc.weightx = 0;
			gbc.weighty = 0;

			// Each digit key sends the action command "digit-" followed by its character, and
			// `actionPerformed` reads the character after that prefix.
			for (int i = 0; i <= 9; i++) {
				keys[i] = new KeyButton(i + "", "digit-" + i, this, 0);
			}

			keys[10] = new KeyButton(".", "digit-.", this, 0);
			keys[11] = new KeyButton("\u00b1", "change-sign", this, 3);
			// With a non-negative minimum, any negative entry other than zero would fail the range
			// check at OK, so the sign key is switched off.
			if (min >= 0) {
				keys[11].setEnabled(false);
				keys[11].removeMouseListener(keys[11]);
			}
			keys[12] = new KeyButton("<", "delete", this, 3);
			keys[13] = new KeyButton("C", "clear", this, 3);
			keys[14] = new KeyButton("OK", "equal", this, 3);

			// Lays out a four-column grid: 7 8 9 ±, 4 5 6 <, 1 2 3 C, then 0 across two columns
			// with . and OK, and a status row below.
			gbc.gridy = 0;
			gbc.gridx = 0;
			keyBoard.add(keys[7], gbc);
			gbc.gridx = 1;
			keyBoard.add(keys[8], gbc);
			gbc.gridx = 2;
			keyBoard.add(keys[9], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keyBoard.add(keys[11], gbc);

			gbc.gridy = 1;
			gbc.gridx = 0;
			keyBoard.add(keys[4], gbc);
			gbc.gridx = 1;
			keyBoard.add(keys[5], gbc);
			gbc.gridx = 2;
			keyBoard.add(keys[6], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keyBoard.add(keys[12], gbc);

			gbc.gridy = 2;
			gbc.gridx = 0;
			keyBoard.add(keys[1], gbc);
			gbc.gridx = 1;
			keyBoard.add(keys[2], gbc);
			gbc.gridx = 2;
			keyBoard.add(keys[3], gbc);
			gbc.gridx = 3;
			gbc.weightx = 1;
			keyBoard.add(keys[13], gbc);

			gbc.gridy = 3;
			gbc.gridx = 0;
			gbc.gridwidth = 2;
			keyBoard.add(keys[0], gbc);
			gbc.gridwidth = 1;
			gbc.gridx = 2;
			gbc.weightx = 0;
			keyBoard.add(keys[10], gbc);
			gbc.gridx = 3;
			keyBoard.add(keys[14], gbc);

			status = new JLabel(" ");
			status.setForeground(Color.red);
			gbc.gridy = 4;
			gbc.gridx = 0;
			gbc.gridwidth = 5;
			keyBoard.add(status, gbc);

			// Read-only, with no highlight and a hidden caret, so it changes only through the
			// keypad.
			display = new JTextField();
			display.setEditable(false);
			display.setHighlighter(null);
			Caret c = display.getCaret();
			c.setSelectionVisible(false);
			c.setVisible(false);
			display.setColumns(3);
			setLayout(new BorderLayout());
			add(display, BorderLayout.NORTH);
			add(keyBoard, BorderLayout.CENTER);
			keyBoard.setBackground(Color.LIGHT_GRAY);
		}

		@Override
		public void actionPerformed(ActionEvent evt) {

			String opcode = evt.getActionCommand();
			// Each key press clears the previous error text.
			status.setText(" ");
			String val = display.getText().trim();
			if (opcode.equals("clear")) {
				val = "";
				display.setText(val);
				return;
			}

			/**
			 * delete last character
			 */
			if (opcode.equals("delete")) {
				if (val.length() > 0)
					val = val.substring(0, val.length() - 1);
				display.setText(val);
				display.setCaretPosition(val.length());
				return;
			}

			// OK parses the display. An empty display or an unparsable entry beeps and shows
			// "Invalid Number..". With a range of -100 to 100, "150" beeps and shows "Out of Range
			// !!" without calling `pick`.
			if (opcode.equals("equal")) {
				try {
					double v = Double.parseDouble(val);
					if (v < this.min || v > this.max) {
						status.setText("Out of Range !!");
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					this.owner.pick(v);
				} catch (Exception ex) {
					Toolkit.getDefaultToolkit().beep();
					status.setText("Invalid Number..");
				}
				return;
			}

			// Toggles a leading minus sign; on an empty display it only beeps and leaves the
			// display empty.
			if (opcode.equals("change-sign")) {
				if (val.startsWith("-"))
					val = val.substring(1);
				else if (val.length() > 0)
					val = "-" + val;
				else
					Toolkit.getDefaultToolkit().beep();
				display.setText(val);
				display.setCaretPosition(val.length());
				return;
			}

			if (opcode.startsWith("digit-")) {
				// Refuses a second decimal point.
				if (opcode.substring(6).equals(".") && val.contains(".")) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				val += opcode.substring(6);
			} else if (opcode.startsWith("operator-")) {
				if (val.length() == 0) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				operator = opcode.substring(9);
			}
			// A new entry is shown only if it parses. Pressing "." on an empty display gives ".",
			// which fails, so the display stays empty and the status shows "Invalid Number..".
			try {
				Double.parseDouble(val);
				display.setText(val);
				display.setCaretPosition(val.length());
				status.setText(" ");
			} catch (Exception ex) {
				Toolkit.getDefaultToolkit().beep();
				ex.printStackTrace();
				status.setText("Invalid Number..");
			}
		}
	}
}
