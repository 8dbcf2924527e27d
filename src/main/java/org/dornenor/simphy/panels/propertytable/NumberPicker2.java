/*
 * Shows an undecorated, modeless popup with an on-screen keypad for entering an integer, and
 * notifies observers with the accepted value. showNear resets the chosen flag, positions the
 * dialog and queues run() to show it. NumberPad edits the display text; OK parses it, checks it
 * against [min, max], and calls select, which records the value, marks chosen, optionally hides
 * the dialog and notifies. If focus moves to an outside window before a choice is made, select(-1)
 * is called and the dialog hidden. Escape disposes the dialog without notifying.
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
import javax.swing.JButton;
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

public class NumberPicker2 extends Observable implements Runnable {	
		
	private final JDialog dialog;
	/**
	 * The constructor always overwrites this with the supplied default.
	 */
	private int value = -1;
	private boolean closeOnSelect = true;
	/**
	 * Set by select and cleared by showNear. Without it, the focus loss that follows OK hiding the
	 * dialog would send a second notification, this time with -1.
	 */
	private boolean chosen = false;
	NumberPad pad;

	public NumberPicker2(Window window, Observer observer) {
		this(window, observer, 0, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}

	public NumberPicker2(Window window, Observer observer, int defaultValue, int min, int max) {
		addSelectionListener(observer);
		this.value = defaultValue;

		dialog = new JDialog(window, "Number Picker", Dialog.ModalityType.MODELESS);
		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		dialog.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) { /* ignore */
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				Window opposite = e.getOppositeWindow();
				// Focus moving into a window that descends from this dialog keeps the popup open.
				if (opposite != null && SwingUtilities.isDescendingFrom(opposite, dialog)) {
					return;
				}
				if (!chosen) select(-1);
				dialog.setVisible(false);
			}
		});

		JPanel content = (JPanel) dialog.getContentPane();
		content.setLayout(new BorderLayout());
		ActionMap am = content.getActionMap();
		InputMap im = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		im.put(KeyStroke.getKeyStroke("ESCAPE"), "Escape");
		am.put("Escape", new AbstractAction() {
			private static final long serialVersionUID = 1130993426922831973L;

			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		
		pad = new NumberPad(this, min, max);
		// The display starts out showing the default value as decimal text.
		pad.display.setText(Double.isNaN(this.value)? "" : this.value+"");
		
		dialog.getContentPane().add(pad);
		dialog.pack();
		dialog.setResizable(false);
		dialog.pack();
	}
		
		
	@Override
	public void run() {
		dialog.setVisible(true);
	}

	public void setCloseOnSelect(boolean hideOnSelect) {
		this.closeOnSelect = hideOnSelect;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int valueToSet) {
		this.value = valueToSet;
		pad.display.setText(Double.isNaN(this.value)? "" : this.value+"");
		
	}

	public void showNear(Component component) {
		// Each showing starts with no choice made, so a dismissal after this point reports -1.
		chosen = false;

		dialog.getRootPane().setBorder(BorderFactory.createEtchedBorder());
		// Packing before reading the width and height keeps the placement below accurate.
		dialog.pack();
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); // screen size
		if (component != null) {
			Point where = component.getLocationOnScreen();
			// Right-aligns the dialog with the component, clamped at 0. For example, an arrow at x
			// = 600 that is 13 wide and a pad 150 wide give x = 463.
			int x = Math.max(0, where.x - dialog.getWidth() + component.getWidth());
			int y = where.y + component.getHeight();
			// Places the dialog above the component when it would come within 20 pixels of the
			// screen bottom.
			if (y + dialog.getHeight() > dim.getHeight() - 20) {
				y = where.y - dialog.getHeight();
			}
			dialog.setLocation(x, y);

		} else {
			dialog.setLocation((int) (dim.getWidth() - dialog.getWidth()) / 2, (int) (dim.getHeight() - dialog.getHeight()) / 2);
		}
		SwingUtilities.invokeLater(this);
	}

	/**
	 * The value -1 passed on dismissal goes through the same path as a real choice, so observers
	 * receive it as well.
	 */
	protected void select(int rValue) {
		chosen = true;
		value = rValue;
		if (closeOnSelect) {
			dialog.setVisible(false);
		}
		setChanged();
		// The int is boxed to an Integer, so observers never receive null from this picker.
		notifyObservers(value);
	}

	public void removeSelectionListener(Observer o) {
		if (o != null) {
			deleteObserver(o);
		}
	}

	public void addSelectionListener(Observer o) {
		if (o != null) {
			addObserver(o);
		}
	}

	public static String capitalize(String in) {
		return new StringBuilder().append(in.substring(0, 1).toUpperCase()).append(in.substring(1)).toString();
	}

	public boolean isShowing() {
		if (dialog != null && dialog.isVisible()) {
			return true;
		}
		return false;
	}
	
	/**
	 * Holds 18 key slots, but only indexes 0 to 13 are filled; minimum and maximum are enforced
	 * only when OK is pressed.
	 */
	private class NumberPad extends JPanel implements ActionListener {
		private KeyButton[] buttons = new KeyButton[18];
		JTextField display;
		NumberPicker2 owner;
		JLabel    message;
		int minimum;
		int maximum;

		public NumberPad(NumberPicker2 owner, int min, int max) {
			this.owner = owner;
			this.minimum = min;
			this.maximum = max;
			
			JPanel panel = new JPanel();
			GridBagConstraints c = new GridBagConstraints();
			panel.setLayout(new GridBagLayout());
			c.fill = GridBagConstraints.HORIZONTAL;
			c.ipadx = 2;
			c.ipady = 2;
			c.weightx = 0.0;
			c.weighty = 0.0;
			
			for(int i = 0; i<=9;i++){
				// The digit keys carry the commands digit-0 to digit-9, which actionPerformed
				// appends to the display.
				buttons[i] = new KeyButton(i+"","digit-"+i,this, JButton.CENTER);
			}
			
			buttons[10] = new KeyButton("\u00b1","change-sign",this, 3);
			// With min ≥ 0 no negative entry could pass the range check, so the sign key is
			// disabled.
			if(min >= 0) {	
				buttons[10].setEnabled(false);
				buttons[10].removeMouseListener(buttons[10]);
			}
			buttons[11] = new KeyButton("<","delete",this,3);
			buttons[12] = new KeyButton("C","clear",this,3);
			buttons[13] = new KeyButton("OK","equal",this,3);

			// row 1
			c.gridy = 0;
			// add a first row
			c.gridx = 0;
			panel.add(buttons[7], c);
			c.gridx = 1;
			panel.add(buttons[8], c);
			c.gridx = 2;
			panel.add(buttons[9], c);
			c.gridx = 3;
			c.weightx = 1.0;
			panel.add(buttons[11], c);
			
			// add a second row
			c.gridy = 1;
			c.gridx = 0;
			panel.add(buttons[4], c);
			c.gridx = 1;
			panel.add(buttons[5], c);
			c.gridx = 2;
			panel.add(buttons[6], c);
			c.gridx = 3;
			c.weightx = 1.0;
			panel.add(buttons[12], c);
			
			// add a third row
			c.gridy = 2;
			c.gridx = 0;
			panel.add(buttons[1], c);
			c.gridx = 1;
			panel.add(buttons[2], c);
			c.gridx = 2;
			panel.add(buttons[3], c);
			c.gridx = 3;	
			c.weightx = 1.0;
			panel.add(buttons[13], c);
			
			// add a fourth row
			c.gridy = 3;
			c.gridx = 0;
			c.gridwidth = 2;
			panel.add(buttons[0], c);
			c.gridwidth = 1;
			c.gridx = 2;
			c.weightx = 0.0;
			panel.add(buttons[10], c);
			c.gridx = 3;
			// A component can have only one parent, so adding OK again moves it here; it ends up
			// at row 3, column 3, and the third row's last column stays empty.
			panel.add(buttons[13], c);
			
			// label to display errors
			message = new JLabel(" ");
			message.setForeground(Color.red);
			c.gridy = 4;
			c.gridx = 0;
			// The error label spans the full width under the keys.
			c.gridwidth = 5;
			panel.add(message, c);
			
			message.setForeground(Color.red);
			c.gridx = 0;
			c.gridy = 4;
			c.gridwidth = 5;
			// add display field
			display = new JTextField();
			// The keypad is the only way to enter text; the display cannot be typed into and its
			// text cannot be selected.
			display.setEditable(false);
			display.setHighlighter(null);
			Caret caret = display.getCaret();
			caret.setSelectionVisible(false);
			caret.setVisible(false);
			
			display.setColumns(3);
			setLayout(new BorderLayout());
			add(display, BorderLayout.NORTH);
			add(panel, BorderLayout.CENTER);
			panel.setBackground(Color.LIGHT_GRAY);
		}

		@Override
		public void actionPerformed(ActionEvent e) {
			String cmd = e.getActionCommand();
			// Any key press clears the previous error message.
			String text = " ";
			message.setText(text);
			
			String input = display.getText().trim();
			
			// Clear returns before the parse check, so an empty display is allowed.
			if( cmd.equals( "clear" ) ) {
				input = "";
				display.setText(input);
				return;
			}
			if( cmd.equals( "delete" ) ) {
				if (input.length() > 0) {
					// Delete drops the last character and leaves an empty display as it is.
					input = input.substring(0, input.length()-1);
				}
				display.setText(input);
				display.setCaretPosition(input.length());
				return;
			}
			if( cmd.equals( "equal" ) ) {
				int answer;
				
				try {
					// An empty display, a lone "-" or a value outside the int range throws, and
					// the user sees "Invalid Number..". With bounds 0 to 100, "150" shows "Out of
					// Range !!" and the dialog stays open.
					answer = Integer.parseInt(input);
					if (answer < minimum || answer > maximum) {
						message.setText("Out of Range !!");
						Toolkit.getDefaultToolkit().beep();
						return;
					}
					owner.select(answer);
				} catch(Exception ex) {
					Toolkit.getDefaultToolkit().beep();
					text = "Invalid Number..";
					message.setText(text);
					return;
				}
				return;
			}
			if( cmd.equals( "change-sign" ) ) {
				// Toggles a leading minus: "-12" becomes "12" and "12" becomes "-12". On an empty
				// display it only beeps.
				if (input.startsWith("-"))
					input = input.substring(1);
				else if (input.length() > 0)
					input = "-" + input;
				else {
					Toolkit.getDefaultToolkit().beep();
				}
				display.setText(input);
				display.setCaretPosition(input.length());
				return;
			}
			// check for other cmds 
			if(cmd.startsWith("digit-") ) {
				if(cmd.substring(6).equals(".") && input.contains(".")) {
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				input += cmd.substring(6);
			}
			else if(cmd.startsWith("operator-")){
				if(input.length()==0){
					Toolkit.getDefaultToolkit().beep();
					return;
				}
				String  operator = cmd.substring(9);
			}
			// Accepts the new text only if it still parses as an int. For example, appending 0 to
			// "2147483647" fails, so the display keeps its old text and an error is shown.
			try {
				Integer.parseInt(input);
				display.setText(input);
				display.setCaretPosition(input.length());
				message.setText(" ");
			} catch(Exception ex) {
				Toolkit.getDefaultToolkit().beep();
				ex.printStackTrace();
				text = "Invalid Number..";
				message.setText(text);
				return;
				
			}
			
		}
	}
	
}
