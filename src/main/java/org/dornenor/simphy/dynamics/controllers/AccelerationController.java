/*
 * Adds an expression-given acceleration to a body's velocity on each apply; the controller is
 * always treated as a vector.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.dynamics.SimphyBody;

public class AccelerationController extends AbstractBodyController {
	
	Vector2 acceleration = new Vector2();
	
	public AccelerationController(SimphyBody body) {
		super(body);
		this.name = "a";
	}
	
	@Override
	public boolean isVector() {
	  return true;
	}
	
	@Override
	public void setExpressions(String xExpr, String yExpr){
		super.setExpressions(xExpr, yExpr);
		acceleration.set(evaluatedValue);
	}

	@Override
	public void apply(double invStep) {
		acceleration.set(evaluatedValue);
		
		Vector2 velocity = AppSettings.projectFromAxes(body.getVelocity());
		// Euler step in the AppSettings axis frame, v += a·dt with the world's step time:
		// a=(0,-9.8) and dt=0.01 add (0,-0.098).
		velocity.add(acceleration.product(body.getWorld().getStep().getDeltaTime()));
		
		body.setLinearVelocity(AppSettings.projectToAxes(velocity));
		
	}
	
	public Vector2 getAcceleration(){
		return acceleration;
	}
	
	@Override
	public String getUnit(){
		return "m/s" + '\u00b2';
	}

}
