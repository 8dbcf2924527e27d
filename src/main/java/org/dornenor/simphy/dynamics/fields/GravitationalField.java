package org.dornenor.simphy.dynamics.fields;

import org.dyn4j.collision.Bounds;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.NullBounds;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * A 2-dimensional vector field representing a Gravitational Field G<br>
 *
 */
public class GravitationalField extends Field {
	
	/**Symbol for the Gravitational Field: G*/
	public static final String SYMBOL = "G";
	
	/**
	 * Gravitational field of zero intensity, bounded within null bounds.
	 */
	public GravitationalField() {
		this(new Vector2(), new NullBounds());
		name = SYMBOL;
	}
	
	/**
	 * Gravitational Field bounded within given bounds.
	 * @param vec vector representing the field
	 * @param ob bounds of the field
	 */
	public GravitationalField (Vector2 vec, Bounds ob) {
		super(vec,ob);
		name = SYMBOL;
	}
	
	/**
	 * Gravitation Field using given expressions as functions of x and y. The x and y are the x and y coordinates respectively at any point on the field.
	 * @param xExpression expression of x
	 * @param yExpression expression of y
	 * @param bounds bounds represented by the field
	 */
	public GravitationalField (String xExpression, String yExpression, Bounds bounds) {
		super(xExpression, yExpression, bounds);
		name = "Gravitational Field";
	}
	
	@Override
	public Vector2 calculateForce (SimphyBody b) {
		// Bodies with zero or negative mass get no force; null means there is nothing to apply.
		if (b.getMassData().getMass() <= 0) return null;
		// F = m·g, e.g. an intensity of (0,-9.8) on a 2 kg body gives (0,-19.6).
		Vector2 F = this.getIntensityAtPoint(b.getWorldCenter());
		if (F == null) return null;
		// getIntensityAtPoint returns a new vector, so scaling it in place leaves the field as it is.
		F.multiply(b.getMassData().getMass());
		return F;
	}
	
	@Override
	public String getSymbol() {
		return SYMBOL;
	}
	
	@Override public String getUnit() {
		// Unit is m/s², built from the superscript-two character.
		return "m/s"+'\u00b2';
	}
	
	@Override
	public String toString() {
		return getSymbol() + " [ " +xExpr + " i" + '\u0302' + " + " + yExpr + " j" + '\u0302' + " " + this.getUnit() + "]";
	}
	
}
