/*
 * Runs a calculator dialog whose layout is loaded from Calculator.xml and whose named widgets are
 * then found by name. Each key press goes to button_clicked, which edits the expression text at
 * the caret, evaluates it with MathUtils and shows a live result, an error or a plot. Plotting
 * goes through the PlotterBean in the dialog, which gets this object as its grapher. The fields
 * calc_expr, clearResult and isDegreeModeActive carry state from one key press to the next.
 */
package org.dornenor.simphy.gui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.io.IOException;

import net.objecthunter.exp4j.function.Function;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.utilities.MathUtils;

public class Calculator extends SimphyWidget {
	PlotterBean pnlGraph;
	Object plotterContainer;
	Object dialog;// main dialog object
	Object lbl_result, lbl_error, txt_expr, chk_Radians;
	/**
	 * Degree-based trig functions: sin, cos and tan take degrees, and asin, acos and atan return
	 * degrees, so sin(30) gives 0.5 and asin(0.5) gives 30.
	 */
	Function functions[];
	boolean isDegreeModeActive = false;
	/**
	 * When true, the next numeric or function key with the caret at the end of the text starts a
	 * new expression instead of appending.
	 */
	private boolean clearResult = true;
	String calc_expr = "";

	public Calculator(Gui gui, WorldSimulation sim) {
		super(gui);
		initComponents();
		setSimulation(sim);
		// These are built after initComponents, but button_clicked reads them only when degree
		// mode is on.
		functions = new Function[] { new Function("sin") {
			@Override
			public double apply(double... args) {
				return Math.sin(Math.toRadians(args[0]));
			}
		}, new Function("cos") {
			@Override
			public double apply(double... args) {
				return Math.cos(Math.toRadians(args[0]));
			}
		}, new Function("tan") {
			@Override
			public double apply(double... args) {
				return Math.tan(Math.toRadians(args[0]));
			}
		}, new Function("atan") {
			@Override
			public double apply(double... args) {
				return Math.toDegrees(Math.atan(args[0]));
			}
		}, new Function("asin") {
			@Override
			public double apply(double... args) {
				return Math.toDegrees(Math.asin(args[0]));
			}
		}, new Function("acos") {
			@Override
			public double apply(double... args) {
				return Math.toDegrees(Math.acos(args[0]));
			}
		} };
	}

	protected void initComponents() {
		dialog = gui.create("dialog");
		gui.setString(dialog, "text", "Calculator");
		gui.setInteger(dialog, "columns", 1);
		gui.setBoolean(dialog, "iconifiable", true);
		gui.setBoolean(dialog, "resizable", true);
		gui.setInteger(dialog, "top", -1);
		gui.setInteger(dialog, "left", -1);
		gui.setInteger(dialog, "bottom", -1);
		gui.setInteger(dialog, "right", -1);
		gui.setBoolean(dialog, "scrollable", false);
		gui.setIcon(dialog, "calculator");
		gui.putProperty(dialog, "skip_traversing", "true");
		try {
			Object content = gui.parse("Calculator.xml", this);
			gui.add(dialog, content);

		} catch (IOException e) {
			e.printStackTrace();
		}
		txt_expr = gui.find(dialog, "txt_expr");
		lbl_result = gui.find(dialog, "lbl_result");
		lbl_error = gui.find(dialog, "lbl_error");
		Object graphPanel = gui.find(dialog, "pnlGraph");
		chk_Radians = gui.find(dialog, "chk_Radians");
		gui.setColor(graphPanel, "foreground", new Color(0.58f, 0.68f, 0.62f, 1));
		gui.setColor(graphPanel, "background", new Color(0.06f, 0.11f, 0.12f, 0.9f));
		// The plotter gets a reference back to this calculator through its grapher field.
		pnlGraph = (PlotterBean) gui.getComponent(graphPanel, "bean");
		plotterContainer = gui.find(dialog, "plotterContainer");
		pnlGraph.grapher = this;
		pack();

	}

	public void setForeColor(float[] v) {
	}

	public void setBackColor(float[] v) {
	}

	public void setOpacity(int val) {
	}

	@Override
	public void update(double dt, boolean reset) {
		if (simulation == null)
			return;
		if (reset)
			pnlGraph.revalidate = true;// something has changed, redraw the plot
	}

	public WorldSimulation getSimulation() {
		return simulation;
	}

	@Override
	public void setSimulation(WorldSimulation sim) {
		super.setSimulation(sim);

	}

	@Override
	public void setGui(Gui g) {
		this.gui = g;
		pnlGraph.setGui(g);
	}

	// Constants for button type
	final static int FUNCTION_TYPE = 0;
	final static int NUMERIC_TYPE = 1;
	final static int OPERATOR_TYPE = 2;
	final static int CONTROL_TYPE = 3;

	public void button_clicked(int type, String arg) {
		// Degree mode is on whenever the Radians box is not ticked.
		isDegreeModeActive = !gui.getBoolean(chk_Radians, "selected");
		int caret = gui.getInteger(txt_expr, "end");
		// brackets are treated as parentheses
		if (arg.equals("]"))
			arg = ")";
		if (arg.equals("["))
			arg = "(";
		String tail = null;
		gui.setString(lbl_error, "text", " ");
		gui.setString(lbl_result, "text", " ");
		gui.setString(lbl_error, "tooltip", null);
		
		calc_expr = gui.getString(txt_expr, "text", "");
		// After "=" turns "2+2" into "4.0", pressing "5" with the caret at the end gives "5",
		// while pressing "+" gives "4.0+".
		if (clearResult && type != OPERATOR_TYPE && type != CONTROL_TYPE && caret == calc_expr.length()) {
			calc_expr = "";
			caret = 0;
		}
		// With the caret inside the text, edits apply only to the head and the tail is added back
		// later. In "12+3" with the caret at 2, pressing "5" gives "125+3".
		if (caret < calc_expr.length()) {
			String head = calc_expr.substring(0, caret);
			tail = calc_expr.substring(caret, calc_expr.length());// text after the caret position
			if (tail == null || tail.isEmpty()) {
				tail = null;
			}
			calc_expr = head; // perform the operation at caret position
		}
		clearResult = false;
		// This is the last character before the caret, or a space when the head is empty.
		char c = calc_expr.length() > 0 ? calc_expr.charAt(calc_expr.length() - 1) : ' ';
		// "-" is always appended, so a leading or unary minus works. Another operator replaces a
		// trailing operator, so "3*" then "+" gives "3+". It is dropped on an empty head or right
		// after "(".
		if (type == OPERATOR_TYPE) {
			if (arg.equals("-"))
				calc_expr += arg;
			else if (c == '*' || c == '+' || c == '-' || c == '/') {
				// replace the trailing operator
				calc_expr = (calc_expr.length() > 1) ? calc_expr.substring(0, calc_expr.length() - 1) + arg : arg;
			} else {
				if (!calc_expr.isEmpty() && c != '(') {
					calc_expr += arg;
				}

			}
		} else if (type == NUMERIC_TYPE)
			calc_expr += arg;
		else if (type == FUNCTION_TYPE) {
			// A function key inserts the name with an open parenthesis, so "sin" becomes "sin(".
			arg += "(";
			calc_expr += arg;
		} else if (type == CONTROL_TYPE) {

			if (arg.equals("delete")) {
				// Removes the character just before the caret, and a one-character expression
				// becomes empty.
				if (caret > 0 && calc_expr.length() > 1) {
					calc_expr = calc_expr.substring(0, caret - 1) + calc_expr.substring(caret, calc_expr.length());
					gui.setInteger(txt_expr, "end", caret - 1);
				} else if (calc_expr.length() == 1)
					calc_expr = "";

			} else if (arg.equals("clear")){
				// Clear resets the plot and all fields, then returns without evaluating.
				pnlGraph.clearAll();clearResult = false;
				calc_expr = "";gui.setString(lbl_result, "text", " ");
				gui.setString(lbl_error, "text", " ");
				gui.setString(txt_expr, "text", "");
				return;
			}
			else if (arg.equals("equal")) {

			} else if (arg.equals("plot")) {
				// to plot
				calc_expr += (tail == null) ? "" : tail;
				if (!calc_expr.trim().isEmpty()) {// atleast some expression
					pnlGraph.setExpression(calc_expr, false);
					if (!pnlGraph.isValidExpr) {
						gui.setColor(lbl_result, "foreground", Color.RED);
						gui.setString(lbl_result, "text", pnlGraph.parseErrorMessage);
					} else {
						if (!gui.getBoolean(plotterContainer, "visible"))// pack the dialog
						{
							gui.setBoolean(plotterContainer, "visible", true);
							pack();
						}
						gui.setString(lbl_result, "text", " ");
						clearResult = true;
					}
				} else {
					gui.setColor(lbl_result, "foreground", Color.RED);
					gui.setString(lbl_result, "text", "There is nothing to plot !");
				}
				gui.setString(txt_expr, "text", calc_expr);
				gui.setInteger(txt_expr, "end", calc_expr.length());
				return;
			}
		}

		// Puts the caret right after the inserted text, before the tail is added back.
		gui.setInteger(txt_expr, "end", calc_expr.length());
		calc_expr += (tail == null) ? "" : tail;

		double result = Double.NaN;
		try {
			// The degree-based functions are passed only in degree mode.
			result = MathUtils.evaluateExpression(calc_expr, (isDegreeModeActive) ? functions : null, null);
			// On "=", a valid result replaces the expression and NaN shows "Undefined". Any other
			// key only shows a live preview of the result.
			if (arg.equals("equal")) {
				if (!Double.isNaN(result)) {
					calc_expr = result + "";
					gui.setString(lbl_result, "text", " ");// clear result
					clearResult = true;
				} else {
					gui.setString(lbl_result, "text", "Undefined");
				}
			} else
				gui.setString(lbl_result, "text", (Double.isNaN(result)) ? " " : result + " ");
			gui.setString(lbl_error, "text"," ");
		} catch (Exception e) {
			// Parse errors are shown only on "=", so half-typed expressions stay quiet while
			// typing.
			if (arg.equals("equal")) {
				gui.setString(lbl_error, "text", e.getMessage());
				gui.setString(lbl_error, "tooltip", e.getMessage());
			}
			else
				gui.setString(lbl_error, "text", " ");
			gui.setString(lbl_result, "text", " ");
		}
		gui.setString(txt_expr, "text", calc_expr);
		// Control keys move the caret to the end of the text.
		if (type == CONTROL_TYPE)
			gui.setInteger(txt_expr, "end", calc_expr.length());
	}

	/**
	 * Keeps the dialog's position and sets its size to the preferred size. It does nothing while
	 * the dialog has no bounds yet.
	 */
	public void pack() {
		Rectangle r = gui.getRectangle(dialog, "bounds");
		if (r == null)
			return;
		Dimension d = gui.getPreferredSize(dialog);
		gui.setRectangle(dialog, "bounds", r.x, r.y, d.width, d.height);
		gui.reValidateGui();
	}

	/**
	 * Marks the plot for redrawing.
	 */
	public void reVaildate() {
		pnlGraph.revalidate = true;
	}

	@Override
	public Object getGuiWidget() {
		return dialog;
	}

	@Override
	public void setAttributes(double[] attr) {
		if (attr.length < 6)
			return;
	}

	@Override
	public double[] getAttributes() {
		return null;
	}

	@Override
	public Gui.Widget getBeanWidget() {
		// The plotter is the bean widget exposed for this dialog.
		return pnlGraph;
	}

}
