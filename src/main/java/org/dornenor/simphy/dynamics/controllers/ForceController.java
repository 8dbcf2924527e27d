/*
 * Applies a force, either a fixed vector or an expression, at a point in the body's local frame.
 * setForce stores a constant and clears the parsers, while setExpressions goes through the base
 * parsing. On each apply, update re-evaluates the force, and the mode (0 to 3) decides whether the
 * force or the point follows the body's rotation; the force is then applied at the point's world
 * position.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.dynamics.SimphyBody;

public class ForceController extends AbstractBodyController  {
	
	protected Vector2 point = new Vector2();
	protected double initAngle = 0;
	private int mode = 0;	
	private Vector2 force = new Vector2();
	
	public ForceController (SimphyBody body) {
		this(body, new Vector2(), new Vector2());
	}
	
	public ForceController (SimphyBody body, Vector2 force, Vector2 point) {
		super(body);
		this.setForce(force);
		this.name = AppSettings.getLabel(7);
		this.setPoint(point);
	}
	
	@Override
	public boolean isVector() {
	  return true;
	}
	
	public ForceController (SimphyBody body, String xExpr, String yExpr, Vector2 point) {
		super(body);
		this.setPoint(point);
		this.setExpressions(xExpr, yExpr);
		this.force.set(this.evaluatedValue);
	}	
	
	@Override
	public void setExpressions(String xExpr, String yExpr){
		super.setExpressions(xExpr, yExpr);
		this.force.set(this.evaluatedValue);
	}
	
	
	public Vector2 getPoint(){
		return point;
	}
	
	public Vector2 getForce(){
		return force;
	}
	
	public void setPoint(Vector2 point){
		if (point == null){
			this.point = new Vector2();
			return;
		}
		
		this.point = point;
		
		if (body == null) return;
		
		switch (mode){
			case 0 : break;
			
			case 1 : break;
			
			case 2 : // slide the point along the line of action to the spot nearest the center
				this.initAngle = body.getTransform().getRotationAngle();
				Vector2 worldCenter = body.getWorldCenter();
				// Example: center (0,0), point at world (2,1), force along (1,0): lever (2,1), its
				// part along the force is (2,0), so the point becomes (0,1).
				Vector2 lever = worldCenter.to(body.getWorldPoint(point));
				Vector2 normalized = force.getNormalized();

				Vector2 component = normalized.multiply(lever.dot(normalized));

				lever.subtract(component);
				this.point = body.getLocalPoint(worldCenter.sum(lever));
				return;

			case 3 : break;
		}
	}
	
	

	@Override
	protected boolean evaluateValue() {

		super.evaluateValue();

		// Checks isValidValue rather than super's result, so a controller with no parsers but a
		// valid constant still refreshes force from evaluatedValue.
		if (this.isValidValue) {

			this.force = AppSettings.projectToAxes(evaluatedValue.copy());
			double angle = body.getTransform().getRotationAngle();
			// da is the rotation since initAngle. Mode 1 keeps initAngle so the fresh force turns
			// by the total rotation; other modes reset it so each step turns only by the increment.
			double da = angle - this.initAngle;
			if (mode != 1) this.initAngle = angle;

			switch (mode) {
			case 1:
				this.force.rotate(da);
				break;
			case 2:
				this.point.rotate(-da);
				break;
			}
		}

		return this.isValidValue;
	}
	
	@Override
	public void setBody(SimphyBody body){
		super.setBody(body);
		
		if (body != null)
		  this.initAngle = body.getTransform().getRotationAngle();
		
		this.setPoint(this.point);
	}
	
	public void setForce(Vector2 force){
		
		if (force == null) force = new Vector2();

		// Without parsers the base evaluation leaves evaluatedValue alone, so the constant
		// survives update; the text becomes e.g. "3.0".
		this.parserX = null;
		this.parserY = null;
		
		this.xExpr = force.x + "";
		this.yExpr = force.y + "";
		this.isValidExpr =  true;

		this.evaluatedValue.set(force);
		this.force = force;
		
	}
	
	@Override
	public void apply(double invStep){
		
		// Sleeping or massless bodies get no force; otherwise update runs first so the force
		// reflects this step's variables and rotation.
		if (this.body.isAsleep() || (this.body.getMassValue()== 0))	return;
		
		this.update();
		this.body.applyForce(this.force, this.body.getWorldPoint(this.point));
	}
	
	public int getMode(){
		return mode;
	}
	
	public void setMode(int mode){
		// Modes outside 0..3 are ignored; a valid one runs setPoint again so mode 2 moves the
		// point at once.
		if (mode < 0 || mode >= 4) return;
		this.mode = mode;
		this.setPoint(point);
	}
	
	@Override
	public String getUnit(){
		return "N";
	}

}
