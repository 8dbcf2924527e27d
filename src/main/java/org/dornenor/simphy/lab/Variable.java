/*
 * Holds one table column: a name, a header, an optional formula, a DecimalFormat and a
 * fixed-length list of values in which NaN marks an empty cell. reset and setFormat leave the
 * format null when the pattern is invalid, and getFormattedValue rounds each value through that
 * format. getValues and getFiniteValues return copies, so changes to those arrays do not reach the
 * column.
 */
package org.dornenor.simphy.lab;

import java.text.DecimalFormat;

import net.objecthunter.exp4j.Expression;

public class Variable {
	protected String name;
	protected String header;
	protected String formula;
	protected DoubleArrayList values;
	protected Expression expression = null;
	protected DecimalFormat format;
	
	public Variable(String name, int size) {
		values = new DoubleArrayList(true, size);
		// Pre-filling with NaN fixes the row count, because setValue never adds rows.
		for (int i = 0 ; i < size ; i++) values.add(Double.NaN);
		// this.name is still null here, so reset receives a null header and a null formula.
		header = this.name;
		reset(name, header, formula, "#.##");
	}
	
	public Variable reset(String name, String header, String formula, String formatString) {
		this.name = name;
		this.header = header;
		// A blank formula is stored as null.
		if (formula != null && !formula.isBlank()) this.formula = formula;
		else this.formula = null;
		
		format = null;
		try {
			// An invalid pattern makes DecimalFormat throw; the exception is ignored and format
			// stays null.
			format = new DecimalFormat(formatString);
		} catch(Exception e) {
		}
		// Values are cleared to NaN while the row count is kept.
		for (int i = 0 ; i < values.size ; i++) values.set(i, Double.NaN);
		return this;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getHeader() {
		return header;
	}
	public void setHeader(String header) {
		this.header = header;
	}
	public String getFormula() {
		return formula;
	}
	public void setFormula(String formula) {
		this.formula = formula;
	}
	public void setFormat(String formatString) {
		format = null;
		try {
			format = new DecimalFormat(formatString);
		} catch(Exception e) {
		}
	}
	public String getFormat() {
		return format == null ? null : format.toPattern();
	}
	public void setValue(int index, double value) {
		// Out-of-range writes are ignored silently, whereas getValue throws for an index at or
		// past the end.
		if (index < 0 || index >= values.size) return;
		values.set(index, value);
	}
	public double getValue(int index) {
		return values.get(index);
	}
	
	public Double getFormattedValue(int index) {
		double value = values.get(index);
		if (!Double.isFinite(value)) return null;
		// The value is rounded by formatting and then parsing: with "#.##", 3.14159 becomes "3.14"
		// and then 3.14. Text that parseDouble can't read, such as output with a comma decimal
		// separator, gives null.
		String s = format == null ? value + "" : format.format(value);
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			return null;
		}
	}
	
	public double[] getValues() {
		return values.toArrayCopy();
	}
	
	public double[] getFiniteValues() {
		DoubleArrayList test = new DoubleArrayList();
		for (int i = 0 ; i < values.size ; i++) {
			double value = values.get(i);
			// NaN and infinite entries are skipped, so the result may be shorter than the column.
			if (Double.isFinite(value)) test.add(value);
		}
		return test.toArrayCopy();
	}
	
}
