/*
 * Shows a borderless, modeless popup with a calculator keypad and a text field, evaluates what is
 * typed with exp4j, and reports the result to Observers as a String. showNear rebuilds the keypad,
 * places the dialog next to a component and then shows it on the event thread through run(). The
 * inner panel routes each key press through handleKey, which edits the field, shows a live value
 * in the status label and calls notifyPicked when "=" is pressed. A focus loss that ends outside
 * the dialog's own windows also calls notifyPicked, with null, when nothing was picked.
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
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.dornenor.simphy.gui.GuiManager;

/**
 * A popup calculator keypad for entering and evaluating expressions.
 */
public class ExpressionPicker extends Observable implements Runnable {
	private final JDialog dialog;
	/**
	 * Last reported value and the initial field content for the next showNear; it becomes null
	 * after the dialog is dismissed by focus loss, because notifyPicked(null) stores it.
	 */
	private String text = null;
	private boolean hideOnPick = true;
	/**
	 * Cleared by showNear and set by notifyPicked, so a focus loss after "=" does not send a
	 * second, null notification.
	 */
	private boolean picked = false;
	/**
	 * Replaced on every showNear; fields reached through it always belong to the panel currently
	 * in the dialog.
	 */
	ExpressionPanel panel;

	/**
	 * Initializes the picker.
	 * 
	 * @param observer
	 *            Observer object that will be notified when the {@link #text}
	 *            has changed.
	 * @see Observer
	 * @see Observable
	 */
	public ExpressionPicker(Window owner, Observer observer) {
		this(owner, observer, null, null, false);
	}

	/**
	 * Initializes the picker.
	 * 
	 * @param observer
	 *            Observer object that will be notified when the {@link #text}
	 *            has changed.
	 * @see Observer
	 * @see Observable
	 */
	public ExpressionPicker(Window owner, Observer observer, String text,
			String[] variables, boolean includeGlobals) {
		// A null observer is skipped here, so the picker can be built with no listener at all.
		addOptionalObserver(observer);
		this.text = text;

		dialog = new JDialog(owner, "expression Picker", Dialog.ModalityType.MODELESS);
		// No frame or title bar is drawn; the etched border added in showNear outlines the popup.
		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		dialog.addWindowFocusListener(new WindowFocusListener() {

			@Override
			public void windowLostFocus(WindowEvent e) {
				// Focus moving into a window owned by this dialog is not treated as leaving the
				// picker.
				Window opposite = e.getOppositeWindow();
				if (opposite != null) {
					if (SwingUtilities.isDescendingFrom(opposite, dialog)) {
						return;
					}
				}
				// Dismissing without "=" sends null to observers and resets the stored text to
				// null.
				if (!picked) {
					notifyPicked(null);
				}
				dialog.setVisible(false);
			}

			@Override
			public void windowGainedFocus(WindowEvent e) {
			}
		});
		JPanel content = (JPanel) dialog.getContentPane();
		content.setLayout(new BorderLayout());
		// Escape closes the dialog
		final KeyStroke ksEscape = KeyStroke.getKeyStroke("ESCAPE");
		ActionMap actionMap = content.getActionMap();
		content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(ksEscape,
				"Escape");
		// Escape disposes the dialog directly and does not call notifyPicked itself.
		actionMap.put("Escape", new AbstractAction() {
			private static final long serialVersionUID = 1130993426922831973L;

			@Override
			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		// The first panel is built here so that setText and evaluate work before the first
		// showNear.
		this.panel = new ExpressionPanel(this, variables, includeGlobals);
		panel.display.setText(this.text == null ? "" : this.text);
		dialog.getContentPane().add(this.panel);
		dialog.pack();
		dialog.setResizable(false);
		dialog.pack();

	}

	/**
	 * Delegates to the current panel, so the variable names and functions it accepts are those
	 * known when that panel was built.
	 */
	protected double evaluate(String expression) throws Exception {
		return panel.evaluate(expression);
	}

	@Override
	public void run() {
		// Called through SwingUtilities.invokeLater in showNear, so the dialog becomes visible on
		// the event thread after placement.
		dialog.setVisible(true);
	}

	public void setHideOnPick(boolean flag) {
		this.hideOnPick = flag;
	}

	public String getText() {
		return text;
	}

	/**
	 * Also writes the field of the current panel; showNear copies the stored text into its new
	 * panel.
	 */
	public void setText(String text) {
		this.text = text;
		panel.display.setText(this.text == null ? "" : this.text);
	}

	public void showNear(final Component parent) {
		picked = false;
		// A fresh panel reads GuiManager's global variables again, so buttons for globals added
		// since the last showing appear; the given variable names and the includeGlobals flag are
		// carried over.
		dialog.getContentPane().removeAll();
		panel = new ExpressionPanel(this, panel.variables,
				panel.includeGlobals);
		panel.display.setText(text == null ? "" : text);

		dialog.getContentPane().add(panel);
		dialog.pack();
		dialog.setResizable(false);
		dialog.pack();
		dialog.getRootPane().setBorder(BorderFactory.createEtchedBorder());
		dialog.pack();

		Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
		if (parent != null) {
			Point point = parent.getLocationOnScreen();
			// Right-aligns the popup with the parent, clamped at the left screen edge; e.g. a
			// parent at x=500 with width 100 and a dialog 250 wide gives posX=350.
			int posX = Math
					.max(0, point.x - dialog.getWidth() + parent.getWidth());
			int posY = point.y + parent.getHeight();
			// Flips above the parent when the popup would end within 20 pixels of the screen
			// bottom; e.g. screen height 1080, parent at y=900 with height 20 and dialog height
			// 200: 920+200 > 1060, so posY = 700.
			if (posY + dialog.getHeight() > screen.getHeight() - 20)
				posY = point.y - dialog.getHeight();
			dialog.setLocation(posX, posY);
		} else {
			// With no parent the popup is centred on the screen.
			dialog.setLocation(
					(int) (screen.getWidth() - dialog.getWidth()) / 2,
					(int) (screen.getHeight() - dialog.getHeight()) / 2);
		}
		SwingUtilities.invokeLater(this);
	}

	/**
	 * Hides the dialog first when hideOnPick is set, then marks the Observable changed, because
	 * notifyObservers only notifies after setChanged.
	 */
	protected void notifyPicked(String text) {
		this.picked = true;
		this.text = text;
		if (hideOnPick)
			dialog.setVisible(false);

		setChanged();
		notifyObservers(this.text);
	}

	/**
	 * Unsets the observer object.
	 * 
	 * @param observer
	 *            Observer object that will not be notified when an expression
	 *            has been picked.
	 * @see Observer
	 * @see Observable
	 */
	public void removeOptionalObserver(Observer observer) {
		if (observer != null)
			deleteObserver(observer);
	}

	/**
	 * Sets the specified object as an observer.
	 * 
	 * @param observer
	 *            Observer object that will be notified when an expression has
	 *            been picked.
	 * @see Observer
	 * @see Observable
	 */
	public void addOptionalObserver(Observer observer) {
		if (observer != null)
			addObserver(observer);
	}

	/**
	 * Upper-cases only the first character, e.g. "sin" becomes "Sin"; an empty string throws
	 * StringIndexOutOfBoundsException at substring(0, 1).
	 */
	public static String capitalize(String s) {
		return (new StringBuilder().append(s.substring(0, 1).toUpperCase())
				.append(s.substring(1))).toString();
	}

	public boolean isVisible() {
		if (dialog != null && dialog.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * Holds the keypad, the status label and the input field, and acts as the ActionListener of
	 * every KeyButton it creates.
	 */
	private class ExpressionPanel extends JPanel implements ActionListener {

		JTextField display;
		ExpressionPicker owner;
		JLabel status;
		Dimension buttonSize = new Dimension(22, 22);
		String[] allVariables;
		String[] variables;
		private boolean includeGlobals = false;
		private boolean justEvaluated = false;
		String input = "";

		public ExpressionPanel(ExpressionPicker owner, String[] variables,
				boolean includeGlobals) {
			this.owner = owner;
			this.variables = variables;
			this.includeGlobals = includeGlobals;
			// given variables first, then the global variable names
			allVariables = new String[(includeGlobals ? GuiManager.globalVariables
					.size() : 0) + (variables == null ? 0 : variables.length)];
			// For variables {"x","y"} and three globals the array has five slots, with x and y at
			// 0 and 1; global order follows the map's key set.
			int index = 0;
			if (variables != null) {
				for (String variable : variables) {
					allVariables[index] = variable;
					index++;
				}
			}
			if (includeGlobals) {
				for (String key : GuiManager.globalVariables.keySet()) {
					allVariables[index] = key;
					index++;
				}
			}
			JPanel digitPad = createDigitPad();
			JPanel operatorPad = createOperatorPad();
			JPanel mainPanel = new JPanel();
			GridBagConstraints cons = new GridBagConstraints();
			cons.ipadx = 4;
			cons.ipady = 4;
			cons.gridy = 0;
			cons.gridx = 0;
			cons.weighty = 0;
			cons.weighty = 0;
			mainPanel.setLayout(new GridBagLayout());
			cons.weightx = 0;
			// Function and variable keys go in column 0, the digit pad in column 1.
			mainPanel.add(operatorPad, cons);
			cons.gridx = 1;
			cons.weightx = 1;
			mainPanel.add(digitPad, cons);

			status = new JLabel("Enter exression ..", SwingConstants.RIGHT);
			status.setFont(status.getFont().deriveFont(9f));
			display = new JTextField();

			JPanel displayPanel = new JPanel();
			displayPanel.setLayout(new BorderLayout());

			displayPanel.add(status, BorderLayout.NORTH);
			displayPanel.add(display, BorderLayout.CENTER);

			setLayout(new BorderLayout());
			add(displayPanel, BorderLayout.NORTH);

			add(mainPanel, BorderLayout.CENTER);
		}

		/**
		 * Each ';'-separated part is built and evaluated in turn; a value is returned only for a
		 * single expression, so "1;2" yields NaN.
		 */
		protected double evaluate(String text) throws Exception {
			String[] expressions;
			if (text.contains(";")) {
				expressions = text.split(";");
			} else {
				expressions = new String[] { text };
			}
			double val = Double.NaN;
			for (String expressionString : expressions) {
				ExpressionBuilder expressionBuilder = new ExpressionBuilder(
						expressionString);
				// Every variable name and every global function is declared, so typing a known
				// name passes build().
				if (allVariables != null)
					expressionBuilder.variables(allVariables);
				for (Function f : GuiManager.globalFunctions.values()) {
					expressionBuilder.function(f);
				}
				// Parse errors thrown by build() propagate to the caller, where handleKey shows
				// them in red.
				Expression expression = expressionBuilder.build();

				try {
					// Any exception from evaluate() becomes NaN instead of propagating.
					val = expression.evaluate();
				} catch (Exception e) {
					// Evaluation failed, returning NaN.
					val = Double.NaN;
				}
			}
			if (expressions.length == 1)
				return val;
			else
				return Double.NaN;
		}

		private JPanel createDigitPad() {
			// Indices 0–9 are digits; 10–18 are the point, four commands and four operators,
			// matched to the kinds named above handleKey.
			KeyButton b[] = new KeyButton[19];
			JPanel digitPanel = new JPanel();
			GridBagConstraints consD = new GridBagConstraints();
			digitPanel.setLayout(new GridBagLayout());
			consD.fill = GridBagConstraints.HORIZONTAL;
			consD.ipadx = 2;
			consD.ipady = 2;
			consD.weightx = 0.0;
			consD.weighty = 0.0;
			for (int i = 0; i <= 9; i++) {
				b[i] = new KeyButton(i + "", i + "", this, 1);
			}
			b[10] = new KeyButton(".", ".", this, 1);
			b[11] = new KeyButton("±", "change-sign", this, 3);
			b[12] = new KeyButton("←", "delete", this, 3);
			b[13] = new KeyButton("c", "clear", this, 3);
			b[14] = new KeyButton("=", "equal", this, 3);
			b[15] = new KeyButton("×", "*", this, 2);
			b[16] = new KeyButton("÷", "/", this, 2);
			b[17] = new KeyButton("+", "+", this, 2);
			b[18] = new KeyButton("-", "-", this, 2);

			for (int i = 0; i < b.length; i++) {
				b[i].setPreferredSize(buttonSize);
				b[i].setSize(buttonSize);
			}

			// Four rows by five columns: 7 8 9 × ←, 4 5 6 ÷ c, 1 2 3 + =, then 0 across two
			// columns, the point and minus.
			consD.gridy = 0;consD.gridx = 0;consD.weightx = 0.0;
			digitPanel.add(b[7], consD);consD.gridx = 1;digitPanel.add(b[8], consD);
			consD.gridx = 2;
			digitPanel.add(b[9], consD);
			consD.gridx = 3;
			digitPanel.add(b[15], consD);
			consD.gridx = 4;
			digitPanel.add(b[12], consD);

			consD.gridy = 1;consD.gridx = 0;consD.weightx = 0.0;
			digitPanel.add(b[4], consD);
			consD.gridx = 1;
			digitPanel.add(b[5], consD);
			consD.gridx = 2;
			digitPanel.add(b[6], consD);
			consD.gridx = 3;
			digitPanel.add(b[16], consD);
			consD.gridx = 4;
			digitPanel.add(b[13], consD);

			consD.gridy = 2;consD.gridx = 0;consD.weightx = 0.0;
			digitPanel.add(b[1], consD);consD.gridx = 1;digitPanel.add(b[2], consD);
			consD.gridx = 2;
			digitPanel.add(b[3], consD);
			consD.gridx = 3;
			digitPanel.add(b[17], consD);
			consD.gridx = 4;
			// "=" spans rows 2 and 3; the following lines restore single height and horizontal
			// fill for the last row.
			consD.gridheight = 2;
			consD.fill = GridBagConstraints.VERTICAL;
			digitPanel.add(b[14], consD);

			consD.fill = GridBagConstraints.HORIZONTAL;
			consD.gridheight = 1;
			consD.weighty = 0.0;
			consD.gridy = 3;consD.gridx = 0;consD.weightx = 0.0;consD.gridwidth = 2;
			digitPanel.add(b[0], consD);
			consD.gridwidth = 1;
			consD.gridx = 2;
			digitPanel.add(b[10], consD);
			consD.gridx = 3;
			digitPanel.add(b[18], consD);
			return digitPanel;
		}

		private JPanel createOperatorPad() {
			String[] operators = new String[] { "exp", "log", "log10", "abs",
					"x^y", "sin", "cos", "tan", "atan", "asin", "√", "sgn",
					"(", ")", "π", "e" };
			// Variable keys follow the sixteen fixed keys and are laid out with them.
			String[] keyNames = new String[operators.length + allVariables.length];
			System.arraycopy(operators, 0, keyNames, 0, operators.length);
			for (int i = 0; i < allVariables.length; i++) {
				keyNames[operators.length + i] = allVariables[i];
			}
			KeyButton[] b = new KeyButton[keyNames.length];
			for (int i = 0; i < keyNames.length; i++) {
				int kind = 0;
				// Keys from index 14 on (π, e and every variable name) insert their text as is;
				// earlier keys get an opening parenthesis.
				if (i >= 14) {
					kind = 1;
				}
				String command = keyNames[i];
				if (i == 4) {
					command = "^";
				}
				// Brackets travel as "[" and "]" and handleKey turns them back into "(" and ")".
				if (keyNames[i].equals("x^y")) {
					kind = 2;
					command = "^";
				} else if (keyNames[i].equals("(")) {
					kind = 1;
					command = "[";
				} else if (keyNames[i].equals(")")) {
					kind = 1;
					command = "]";
				} else if (keyNames[i].equals("sgn")) {
					command = "signum";
				} else if (i == 10) {
					command = "sqrt";
				}
				b[i] = new KeyButton(keyNames[i], command, this, kind);
				// Operator-pad keys are half again as wide as digit keys: 22*3/2 = 33 pixels.
				b[i].setPreferredSize(new Dimension(buttonSize.width * 3 / 2,
						buttonSize.height));
				b[i].setSize(new Dimension(buttonSize.width * 3 / 2,
						buttonSize.height));
			}
			JPanel digitPanel = new JPanel();
			GridBagConstraints consD = new GridBagConstraints();
			digitPanel.setLayout(new GridBagLayout());
			consD.fill = GridBagConstraints.HORIZONTAL;
			consD.ipadx = 2;
			consD.ipady = 2;
			consD.weightx = 0.0;
			consD.weighty = 0.0;

			consD.gridx = 0;
			consD.gridy = 0;
			digitPanel.add(b[0], consD);
			consD.gridx = 1;
			// Rows hold length/4+1 keys; with the sixteen fixed keys that is 5, so rows start at
			// indices 0, 5, 10 and 15.
			int numButtonsInRow = b.length / 4 + 1;
			for (int ix = 1; ix < b.length; ix++) {
				if (ix % numButtonsInRow == 0) {
					consD.gridy++;
					consD.gridx = 0;
				}
				digitPanel.add(b[ix], consD);
				consD.gridx++;
			}
			return digitPanel;
		}

		// kind: 0 = function, 1 = plain key, 2 = operator, 3 = command
		public void handleKey(int kind, String command) {
			// Builds the new text as left part + inserted text + right part around the caret or
			// selection, then re-evaluates the whole text.
			int caretPos = display.getCaretPosition();
			if (command.equals("]")) {
				command = ")";
			}
			if (command.equals("[")) {
				command = "(";
			}
			input = display.getText();
			// After "=", a key that is neither an operator nor a command, pressed with the caret
			// at the end, starts a fresh input; "+" instead continues from the shown result.
			if (justEvaluated
					&& kind != 2
					&& kind != 3
					&& caretPos == input.length()) {
				input = "";
				caretPos = 0;
			}
			status.setForeground(Color.black);
			status.setText(" ");
			status.setToolTipText(null);

			String left = null;
			String right = null;
			if (display.getSelectedText() != null
					&& display.getSelectionEnd() > 0
					&& display.getSelectionEnd() <= input.length()) {
				// A selection is replaced: left stops at its start, right begins at its end, and
				// caretPos is set one past the start so that "delete" removes just the selection.
				caretPos = display.getSelectionStart() + 1;
				left = input.substring(0, display.getSelectionStart());
				right = input.substring(display.getSelectionEnd());
				input = left;
			} else if (caretPos <= input.length()) {
				left = input.substring(0, caretPos);
				right = input.substring(caretPos, input.length());
				if (left == null) {
					left = "";
				}
				if (right == null || right.isEmpty()) {
					right = null;
				}
				input = left;
			}
			justEvaluated = false;
			char lastChar = (input.length() > 0) ? input.charAt(input.length()
					- 1) : ' ';
			if (kind == 2) {
				// A trailing operator is replaced rather than doubled, e.g. "3+" followed by ×
				// gives "3*".
				if (lastChar == '>' || lastChar == '<' || lastChar == '*'
						|| lastChar == '+' || lastChar == '-' || lastChar == '/') {
					input = (input.length() > 1) ? input.substring(0,
							input.length() - 1) + command : command;

				} else if (!input.isEmpty() && lastChar != '(') {
					input = input + command;
				} else {
					input = input + command;
				}
			} else if (kind == 1) {
				input = input + command;
			} else if (kind == 0) {
				// Functions are inserted with an opening parenthesis, e.g. "sin(".
				command = command + "(";
				input = input + command;
			} else if (kind == 3) {
				if (command.equals("delete")) {
					// Removes the character before the caret; for "123" with the caret at the end,
					// left is "123", so the result is "12" with the caret at 2. With "34" selected
					// in "12345", left is "12" and caretPos 3, giving "125".
					if (caretPos > 0 && input.length() >= 1 && left != null) {
						input = left.substring(0, caretPos - 1)
								+ (right == null ? "" : right);
						display.setText(input);
						display.setCaretPosition(caretPos - 1);
					} else if (input.length() == 1) {
						display.setText("");
						input = "";
					}
					return;
				} else if (command.equals("clear")) {
					justEvaluated = false;
					input = "";
					status.setText(" ");
					display.setText("");
					return;
				} else if (command.equals("equal")) {
					// evaluated below
				}
			}
			// Kind 3 keys other than delete and clear insert nothing and lead only to
			// re-evaluation of the unchanged text.
			input = input + (right == null ? "" : right);
			double val = Double.NaN;
			try {
				val = evaluate(input);
				if (command.equals("equal")) {
					if (!Double.isNaN(val)) {
						// The field is replaced by the numeric result, e.g. "2*3" becomes "6.0".
						input = val + "";
						status.setText(" ");
						justEvaluated = true;
					} else {
						status.setText("Undefined");
					}
					// Observers receive the number as a String, or the raw text when it evaluates
					// to NaN.
					owner.notifyPicked((Double.isNaN(val)) ? input : val + "");
				} else {
					// Keys other than "=" only preview the current value in the status label.
					status.setText(Double.isNaN(val) ? " " : val + " ");
				}
			} catch (Exception e) {
				// The beep marks a failed "=" only; the message shows in red for any key.
				if (command.equals("equal")) {
					status.setText(e.getMessage() + " ");
					Toolkit.getDefaultToolkit().beep();
				}
				status.setForeground(Color.red);
				status.setText(e.getMessage() + " ");
			}

			display.setText(input);
			// Only kind 3 keys move the caret to the end here.
			if (kind == 3) {
				display.setCaretPosition(input.length());
			}
		}

		@Override
		public void actionPerformed(ActionEvent ae) {
			// Kind and command are read from the source button, not from the event.
			KeyButton button = (KeyButton) ae.getSource();
			handleKey(button.kind, button.command);
		}

	}
}
