/*
 * Pins a body's rotation angle to the value of a scalar expression.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.MassType;
import org.dornenor.simphy.dynamics.SimphyBody;

public class AngleController extends AbstractBodyController {
	
	double angle = 0;
	
	public AngleController(SimphyBody body) {
		super(body);
		this.yExpr = null;
		this.name = "\u03b8";
	}
	
	@Override
	public final void setExpressions(String xExpr, String yExpr){
		super.setExpressions(xExpr, null);
		angle   = evaluatedValue.x;
	}
	

	@Override
	public void apply(double invStep) {
		// NaN or infinite results are skipped, so a failed evaluation leaves the rotation alone.
		if (body == null || !Double.isFinite(evaluatedValue.x)) return;
		
		// Mass type is changed before rotating so the solver stops turning the body itself:
		// massless bodies become INFINITE, others FIXED_ANGULAR_VELOCITY.
		if (body.getMassValue() == 0)
			body.setMassType(MassType.INFINITE);
		else 
			body.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
		
		angle = evaluatedValue.x;
		body.setRotation(angle);
	}
		
	
	public double getAngle(){
		return angle;
	}
	
	@Override
	public String getUnit(){
		return "rad";
	}

}
