package org.dornenor.simphy.utilities;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.geom.Circle2D;
import org.dornenor.simphy.geom.Conic2D;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.gui.GuiManager;
import org.dyn4j.geometry.Vector2;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

/**
 * Static helpers for numbers: clamping, angles, rounding to the preferred precision
 * ({@link AppSettings#getPrecision()} significant figures), writing values, vectors and equations
 * as text, and evaluating user expressions with exp4j against the global variables and functions of
 * {@link GuiManager}.
 */
public final class MathUtils {

	/**
	 * Unit vector symbols i, j and k with a hat, as used by {@link #formatVector(Vector2)}.
	 */
	private static final String[] UNIT_VECTORS = { "\u00EE", "\u0135", "k\u0302" };

	/**
	 * Terms of the general conic Ax&sup2; + Bxy + Cy&sup2; + Dx + Ey + F, in the order of
	 * {@link Conic2D#conicCoefficients()}.
	 */
	private static final String[] CONIC_TERMS = { "x\u00B2", "xy", "y\u00B2", "x", "y", "" };

	private MathUtils() {
	}

	public static int clamp(int value, int min, int max) {
		return value < min ? min : value > max ? max : value;
	}

	public static float clamp(float value, float min, float max) {
		return value < min ? min : value > max ? max : value;
	}

	public static double clamp(double value, double min, double max) {
		return value < min ? min : value > max ? max : value;
	}

	/**
	 * Whether both coordinates differ by less than {@link AppSettings#getEpsilon()}.
	 */
	public static boolean approxEqual(Vector2 a, Vector2 b) {
		double epsilon = AppSettings.getEpsilon();
		return Math.abs(a.x - b.x) < epsilon && Math.abs(a.y - b.y) < epsilon;
	}

	/**
	 * Distance from point p to the segment from a to b.
	 */
	public static double distance(Vector3 p, Vector3 a, Vector3 b) {
		Vector3 ab = a.to(b);
		float lengthSquared = ab.dot(ab);
		if (lengthSquared == 0)
			return p.distance(a);
		double t = clamp(a.to(p).dot(ab) / (double) lengthSquared, 0.0, 1.0);
		double dx = a.x + t * ab.x - p.x;
		double dy = a.y + t * ab.y - p.y;
		double dz = a.z + t * ab.z - p.z;
		return Math.sqrt(dx * dx + dy * dy + dz * dz);
	}

	/**
	 * Brings an angle (radians) into the turn [center - &pi;, center + &pi;).
	 */
	public static double normalizeAngle(float angle, double center) {
		double twoPi = 2 * Math.PI;
		return angle - twoPi * Math.floor((angle + Math.PI - center) / twoPi);
	}

	/**
	 * The smallest power of two not below n (1 for n &lt;= 1).
	 */
	public static int nextPowerOfTwo(int n) {
		if (n <= 1)
			return 1;
		int highest = Integer.highestOneBit(n);
		return highest == n ? n : highest << 1;
	}

	/**
	 * A random integer from min to max, both included.
	 */
	public static int random(int min, int max) {
		return min + ThreadLocalRandom.current().nextInt(max - min + 1);
	}

	/**
	 * Rounds half up to two decimal places; NaN and infinities are returned as they are.
	 */
	public static double roundOffTo2DecPlaces(double value) {
		if (!Double.isFinite(value))
			return value;
		return BigDecimal.valueOf(value).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}

	/**
	 * Rounds half up to the given number of significant figures; zero, NaN and infinities are
	 * returned as they are.
	 */
	public static double roundOffToSigFigures(double value, int figures) {
		if (!Double.isFinite(value) || value == 0)
			return value;
		return BigDecimal.valueOf(value).round(new MathContext(figures, RoundingMode.HALF_UP)).doubleValue();
	}

	public static double roundOffToPreferredSigFigures(double value) {
		return roundOffToSigFigures(value, AppSettings.getPrecision());
	}

	/**
	 * Number of significant figures of a value as written in decimal; trailing zeros of a whole
	 * number count (100 has 3).
	 */
	public static int findNumSigFigures(double value) {
		BigDecimal d = BigDecimal.valueOf(Math.abs(value)).stripTrailingZeros();
		return d.scale() < 0 ? d.precision() - d.scale() : d.precision();
	}

	public static Vector2 createRoundOffVector(Vector2 v) {
		return new Vector2(roundOffTo2DecPlaces(v.x), roundOffTo2DecPlaces(v.y));
	}

	/**
	 * The value rounded to the preferred significant figures, written without exponent or trailing
	 * zeros.
	 */
	public static String format(double value) {
		return plain(roundOffToPreferredSigFigures(value));
	}

	/**
	 * Writes the value as {@link #format(double)} does when preferred is set, else rounded to two
	 * decimal places.
	 */
	public static String formatValue(double value, boolean preferred) {
		return preferred ? format(value) : plain(roundOffTo2DecPlaces(value));
	}

	public static String formatPoint(Vector2 p, boolean preferred) {
		return toPointNotation(p, "", "", preferred);
	}

	/**
	 * Writes a point as "(x xUnit, y yUnit)"; empty or null units are left out.
	 */
	public static String toPointNotation(Vector2 p, String xUnit, String yUnit, boolean preferred) {
		return "(" + formatValue(p.x, preferred) + withUnit(xUnit) + ", " + formatValue(p.y, preferred)
				+ withUnit(yUnit) + ")";
	}

	/**
	 * Writes a vector in unit vector notation, such as "3&icirc; - 4&#309;".
	 */
	public static String formatVector(Vector2 v) {
		return formatEqn(new double[] { v.x, v.y }, UNIT_VECTORS, false);
	}

	public static String formatVector(Vector3 v) {
		return formatEqn(new double[] { v.x, v.y, v.z }, UNIT_VECTORS, false);
	}

	/**
	 * Writes a vector as {@link #formatVector(Vector2)} does, followed by the unit if there is one:
	 * "(3&icirc; - 4&#309;) m/s".
	 */
	public static String toVectorNotation(Vector2 v, String unit) {
		String vector = formatVector(v);
		String u = unit == null ? "" : unit.trim();
		return u.isEmpty() ? vector : "(" + vector + ") " + u;
	}

	public static String formatLine(Line2D line) {
		return formatEqn(line.coeff(), new String[] { "x", "y", "" }, true);
	}

	/**
	 * Writes a circle as "(x - cx)&sup2; + (y - cy)&sup2; = r&sup2;".
	 */
	public static String formatCircle(Circle2D circle) {
		return shifted("x", circle.cx) + " + " + shifted("y", circle.cy) + " = "
				+ format(circle.radius * circle.radius);
	}

	public static String formatConic(Conic2D conic) {
		return formatEqn(conic.conicCoefficients(), CONIC_TERMS, true);
	}

	/**
	 * Writes the sum of coefficients[i] times terms[i], leaving out zero terms and unit
	 * coefficients of named terms, such as "2x - y + 3". An empty sum is "0". When equation is set,
	 * " = 0" is added.
	 */
	public static String formatEqn(double[] coefficients, String[] terms, boolean equation) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < coefficients.length; i++) {
			double c = roundOffToPreferredSigFigures(coefficients[i]);
			if (c == 0)
				continue;
			String term = terms[i];
			if (sb.length() == 0) {
				if (c < 0)
					sb.append('-');
			} else {
				sb.append(c < 0 ? " - " : " + ");
			}
			double magnitude = Math.abs(c);
			if (magnitude != 1 || term.isEmpty())
				sb.append(plain(magnitude));
			sb.append(term);
		}
		if (sb.length() == 0)
			sb.append('0');
		if (equation)
			sb.append(" = 0");
		return sb.toString();
	}

	/**
	 * As {@link #formatEqn(double[], String[], boolean)} for coefficients given as text. A
	 * coefficient with a sign inside it is put in brackets; blank ones are left out.
	 */
	public static String formatEqn(String[] coefficients, String[] terms, boolean equation) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < coefficients.length; i++) {
			String c = coefficients[i] == null ? "" : coefficients[i].trim();
			if (c.isEmpty())
				continue;
			boolean negative = c.startsWith("-") && c.indexOf('+', 1) < 0 && c.indexOf('-', 1) < 0;
			if (negative)
				c = c.substring(1);
			else if (c.indexOf('+', 1) >= 0 || c.indexOf('-', 1) >= 0)
				c = "(" + c + ")";
			if (sb.length() == 0)
				sb.append(negative ? "-" : "");
			else
				sb.append(negative ? " - " : " + ");
			sb.append(c).append(terms[i]);
		}
		if (sb.length() == 0)
			sb.append('0');
		if (equation)
			sb.append(" = 0");
		return sb.toString();
	}

	/**
	 * Builds an exp4j expression in the given variables. With useGlobals, the global variables
	 * (already set) and functions of {@link GuiManager} are known too.
	 */
	public static Expression createParser(String expression, boolean useGlobals, String... variables) {
		ExpressionBuilder builder = new ExpressionBuilder(expression).variables(variables);
		if (useGlobals) {
			builder.variables(GuiManager.globalVariables.keySet());
			builder.functions(new ArrayList<>(GuiManager.globalFunctions.values()));
		}
		Expression e = builder.build();
		if (useGlobals)
			e.setVariables(GuiManager.globalVariables);
		return e;
	}

	/**
	 * Evaluates an expression with the global variables and functions of {@link GuiManager}, plus
	 * the given functions and variables if not null (these win over globals of the same name).
	 */
	public static double evaluateExpression(String expression, Function[] functions,
			Map<String, Double> variables) {
		ExpressionBuilder builder = new ExpressionBuilder(expression);
		builder.variables(GuiManager.globalVariables.keySet());
		builder.functions(new ArrayList<>(GuiManager.globalFunctions.values()));
		if (functions != null)
			builder.functions(functions);
		if (variables != null)
			builder.variables(variables.keySet());
		Expression e = builder.build().setVariables(GuiManager.globalVariables);
		if (variables != null)
			e.setVariables(variables);
		return e.evaluate();
	}

	/**
	 * "true" or "false" (any case), else whether the expression evaluates to non-zero. An expression
	 * that cannot be evaluated is false.
	 */
	public static boolean evaluateBoolean(String expression) {
		String s = expression == null ? "" : expression.trim();
		if (s.equalsIgnoreCase("true"))
			return true;
		if (s.equalsIgnoreCase("false"))
			return false;
		try {
			return evaluateExpression(s, null, null) != 0;
		} catch (RuntimeException e) {
			return false;
		}
	}

	/**
	 * Points (x(t), y(t)) of a parametric curve for count values of t spread evenly from t0 to t1;
	 * points with a coordinate that is not finite are left out.
	 */
	public static List<Vector2> generatePoints(String xExpression, String yExpression, double t0, double t1,
			int count) {
		Expression x = createParser(xExpression, true, "t");
		Expression y = createParser(yExpression, true, "t");
		List<Vector2> points = new ArrayList<>();
		for (int i = 0; i < count; i++) {
			double t = t0 + (t1 - t0) * i / (count - 1);
			double px, py;
			try {
				px = x.setVariable("t", t).evaluate();
				py = y.setVariable("t", t).evaluate();
			} catch (ArithmeticException e) {
				continue;
			}
			if (Double.isFinite(px) && Double.isFinite(py))
				points.add(new Vector2(px, py));
		}
		return points;
	}

	/**
	 * Writes a value without exponent or trailing zeros.
	 */
	private static String plain(double value) {
		if (!Double.isFinite(value))
			return Double.toString(value);
		if (value == 0)
			return "0";
		return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
	}

	private static String withUnit(String unit) {
		return unit == null || unit.trim().isEmpty() ? "" : " " + unit.trim();
	}

	/**
	 * Writes (name - center)&sup2;, or name&sup2; when center rounds to zero.
	 */
	private static String shifted(String name, double center) {
		double c = roundOffToPreferredSigFigures(center);
		if (c == 0)
			return name + "\u00B2";
		return "(" + name + (c > 0 ? " - " : " + ") + plain(Math.abs(c)) + ")\u00B2";
	}
}
