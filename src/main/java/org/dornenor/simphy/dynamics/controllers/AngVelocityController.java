/*
 * Sets a body's angular velocity to the value of a scalar expression on each apply.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dornenor.simphy.dynamics.SimphyBody;

public class AngVelocityController extends AbstractBodyController {
	
	double angVelocity = 0;
	
	public AngVelocityController(SimphyBody body) {
		super(body);
		this.yExpr = null;
		this.name = "\u03c9";
	}
	
	@Override
	public final void setExpressions(String xExpr, String yExpr){
		// Final and passes null for y, so the controller stays scalar and the value is always
		// evaluatedValue.x.
		super.setExpressions(xExpr, null);
		angVelocity   = evaluatedValue.x;
	}
	

	@Override
	public void apply(double invStep) {
		angVelocity = evaluatedValue.x;
		body.setAngularVelocity(angVelocity);
	}
		
	
	public double getAngVelocity(){
		return angVelocity;
	}
	
	@Override
	public String getUnit(){
		return "rad/s";
	}

}
