package org.dornenor.simphy.dynamics.fields;

import org.dyn4j.collision.Bounds;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * A 2-dimensional vector field representing an Electric Field E in N/C<br>
 *
 */
public class ElectricField extends Field {

	/**Symbol for the Electric Field: E*/
	public static final String SYMBOL = "E";

	/**
	 * Electric field of constant intensity within the given bounds.
	 * @param vec intensity in N/C
	 * @param bounds bounds of the field, null for everywhere
	 */
	public ElectricField(Vector2 vec, Bounds bounds) {
		super(vec, bounds);
		name = "Electric Field";
	}

	/**
	 * Electric field given by expressions in x, y and r.
	 * @param xExpression expression of the x component
	 * @param yExpression expression of the y component
	 * @param bounds bounds of the field, null for everywhere
	 */
	public ElectricField(String xExpression, String yExpression, Bounds bounds) {
		super(xExpression, yExpression, bounds);
		name = "Electric Field";
	}

	@Override
	public Vector2 calculateForce(SimphyBody body) {
		if (body.getCharge() == 0) return null;
		Vector2 E = this.getIntensityAtPoint(body.getWorldCenter());
		if (E == null) return null;
		// F = qE; charges are stored in micro-coulombs, as for the magnetic field.
		return E.multiply(body.getCharge() * 1e-6);
	}

	@Override
	public String getSymbol() {
		return SYMBOL;
	}

	@Override
	public String getUnit() {
		return "N/C";
	}
}
