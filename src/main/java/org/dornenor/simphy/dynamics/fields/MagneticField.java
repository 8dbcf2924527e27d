package org.dornenor.simphy.dynamics.fields;

import org.dyn4j.Epsilon;
import org.dyn4j.collision.Bounds;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.NullBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;

/**
 * A 2-dimensional vector field representing a Magnetic Field B<br>
 * 
 *
 */
public class MagneticField extends Field {
	
	public static final String SYMBOL = "B";
	
	/**
	 * Magnetic field of zero intensity, bounded within null bounds.
	 */
	public MagneticField() {
		this(0, new NullBounds());
		name = SYMBOL;
	}
	
	/**
	 * Magnetic field of strength along Z-axis.
	 * @param z
	 * @param bounds
	 */
	public MagneticField (double z, Bounds bounds) {
		// The z strength is kept in the x component; y stays 0.
		super(new Vector2(z, 0), bounds);
		name = SYMBOL;
	}
	
	/**
	 * Constructs a Magnetic Field using an expression in x and y.
	 * @param z expression of the field strength along the Z-axis
	 * @param bounds bounds of the field
	 */
	public MagneticField (String z, Bounds bounds) {
		// Only one expression is used, so the y expression is left empty.
		super(z, "", bounds);
		name = SYMBOL;
	}
	
	@Override
	public Vector2 calculateForce(SimphyBody body) {
		// Returns null because this force depends on velocity; it is built in getForce instead.
		return null;
	}
	
	@Override
	public SimphyForce getForce(SimphyBody body, double dt) {
		//guard against zero charges
		if (body.getCharge() == 0) return null;
		if (bounds != null && bounds.isOutside(body)) return null;
		// Stored charge is scaled by 1e-6, so a charge of 5 gives 5e-6 in the force.
		double chargeScale = body.getCharge() * 1e-6;
		if (enabled && !body.isStatic() && chargeScale!= 0) {
			Vector2 pt = body.getWorldCenter();
			Vector2 B = this.getIntensityAtPoint(pt); //the field's z component is stored in x
			Vector2 v = body.getLinearVelocity();
			// No force for a null intensity, or when speed or field is below Epsilon.
			if (B == null || v.getMagnitude() < Epsilon.E || Math.abs(B.x) < Epsilon.E) return null;
			// Lorentz force q·v×B with B along z. For a scalar, dyn4j's cross gives (-vy·s, vx·s),
			// so s = -Bz·q yields (q·Bz·vy, -q·Bz·vx). Example: v=(1,0), Bz=2, scaled charge 1
			// gives (0,-2).
			SimphyForce ret = new SimphyForce(body, v.cross(-B.x * chargeScale), body.getWorldCenter());
			double omega = - B.x * chargeScale * dt / body.getMassData().getMass() ; // angle turned during the time step
			return ret;
		}
		return null;
	}
	
	@Override
	public String getSymbol() {
		return SYMBOL;
	}
	
	@Override public String getUnit() {
		return "T";
	}
	
	@Override
	public String toString() {
		return getSymbol() + " [ " +xExpr + getUnit() + " ] ";
	}
}
