package org.dornenor.simphy.dynamics;

import org.dornenor.simphy.utilities.MathUtils;

/**
 * Holds a constant value or a variable given by an expression. When units are
 * enabled with {@link #setUnitsEnabled(boolean)}, the expression may end with
 * one of the unit prefixes p, n, u, m, k, M or G.
 * <p>
 * eg.
 * <pre>
 * DynamicValue dv = new DynamicValue("5m");
 * 
 * dv.set("1k");
 * </pre>
 */
public class DynamicValue {

	String expression = null;
	boolean variable = false;
	private double value = Double.NaN;
	private double unitScale = 1;
	/**
	 * Double.MIN_VALUE is the smallest positive double, so with the default range set(double)
	 * raises zero and negative values to it.
	 */
	private double minValue = Double.MIN_VALUE;
	private double maxValue = Double.MAX_VALUE;
	private boolean unitsEnabled = false;

	public void set(double _value) {
		value = MathUtils.clamp(_value, minValue, maxValue);
		expression = null;
		variable = false;
		unitScale = 1;
	}

	public void set(String _expression) {
		expression = _expression;
		unitScale = 1;
		// The prefix is stripped before parsing, so with units enabled "5m" parses as 5 with
		// unitScale 0.001 and becomes 0.005.
		applyUnitPrefix();
		try {
			// A plain number becomes a constant, and set(double) folds the scale into the value
			// and resets unitScale to 1.
			value = new Double(expression);
			set(value * unitScale);
		} catch (Exception e) {
			// Any text that does not parse as a number is kept as an expression and evaluated by
			// update().
			variable = true;
			update();
		}
	}

	public DynamicValue(double _value, double _minValue, double _maxValue) {
		maxValue = _maxValue;
		minValue = _minValue;
		set(_value);
	}

	
	public DynamicValue(String _expression, double _minValue, double _maxValue) {
		maxValue = _maxValue;
		minValue = _minValue;
		set(_expression);
	}

	
	public DynamicValue(String _expression) {
		set(_expression);
	}

	
	public boolean isVariable() {
		return variable;
	}

	public boolean update() {
		if (!variable) return false;

		try {
			double newValue = MathUtils.evaluateExpression(expression, null, null) * unitScale;

			// An out-of-range result is not clamped; the previous value is kept, which is NaN if
			// none was stored yet.
			if (newValue < minValue || newValue > maxValue) //Values outside the range cannot be chosen.
				return false;
			else if (newValue == value) 
				return false;
			value = newValue;
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public double getValue() {
		return value;
	}

	public String getExpr() {
		// The suffix is rebuilt from unitScale, while a constant is shown already scaled and
		// without a suffix.
		return variable ? (expression + unitSuffix()) : (value +"");
	}

	
	private String unitSuffix() {
		if (unitScale == 1e-12) return "p";
		if (unitScale == 1e-09) return "n";
		if (unitScale == 1e-06) return "u";
		if (unitScale == 0.001) return "m";
		if (unitScale == 1000) return "k";
		if (unitScale == 1e+06) return "M";
		if (unitScale == 1e+09) return "G";
		return "";
	}
	

	public void setUnitsEnabled(boolean _unitsEnabled) {
		unitsEnabled = _unitsEnabled;
	}

	private void applyUnitPrefix() {
		if (!unitsEnabled)
			return;

		// A blank expression is left as it is, and a null expression throws when trimmed.
		String trimmed = expression.trim();
		int len = trimmed.length();
		if (len == 0)
			return;

		char unit = trimmed.charAt(len - 1);
		double scale = 1;

		switch (unit) {
		case 'g':
		case 'G':
			scale = 1e9;
			break;
		// Only lowercase m is milli; uppercase M is mega.
		case 'm':
			scale = 1e-3;
			break;
		case 'k':
		case 'K':
			scale = 1e3;
			break;
		case 'u':
		case 'U':
			scale = 1e-6;
			break;
		case 'n':
		case 'N':
			scale = 1e-9;
			break;
		case 'M':
			scale = 1e6;
			break;
		case 'p':
		case 'P':
			scale = 1e-12;
			break;
		}

		// The last character stays part of the expression unless it is a recognised prefix.
		if (scale != 1)
			expression = trimmed.substring(0, len - 1).trim();

		unitScale = scale;
	}

}
