package org.dornenor.simphy.input;

import java.awt.event.KeyEvent;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.SimphyBody;

/** 
 * Links a body to a set of keyboard actions and listens
 * to keys being pressed to decide whether to apply 
 * a force to it on the next step.
 * 
 */
public class BodyController {
	private SimphyBody body;
	private KeyboardHandler keys;
	/**
	 * -1 marks an unbound key. It has no binding in KeyboardHandler, so isKeyDown returns false
	 * for it.
	 */
	private int leftKey = -1;
	private int rightKey = -1;
	private int upKey = -1;
	private int downKey = -1;
	private int torqueLeftKey = -1;
	private int torqueRightKey = -1;
	private int actionKey = -1;
	
	/**
	 * Speeds are magnitudes; setSpeeds stores absolute values, and the sign in update() sets the
	 * direction.
	 */
	private double moveSpeed = 2.0;
	private double jumpSpeed = 12.0;
	private double turnSpeed = 1.5;
	
	/**
	 * @param body
	 * @param list
	 */
	public BodyController(SimphyBody body, KeyboardHandler list){
		this.body = body;
		keys = list;
	}
	
	public SimphyBody getBody(){
		return body;
	}

	public void setBody(SimphyBody body){
		this.body = body;
	}

	public KeyboardHandler getKeys(){
		return keys;
	}

	public void setKeys(KeyboardHandler keys){
		this.keys = keys;
	}

	public int[] getKeyCodes(){
		return new int[] { 
			leftKey, rightKey, upKey, downKey, torqueLeftKey, torqueRightKey, actionKey 
		};
	}

	
	/**
	 * Binds the default keys.
	 */
	public void useDefaultKeys(){
		// D, A, W, S for movement, Z and X for torque
		setKeyCodes(
			KeyEvent.VK_D, KeyEvent.VK_A, KeyEvent.VK_W, KeyEvent.VK_S, KeyEvent.VK_Z, KeyEvent.VK_X, 147);
	}

	/**
	 * @param keyCodes
	 */
	public void setKeyCodes(int[] keyCodes){
		// Needs at least seven entries, in the order left, right, up, down, torqueLeft,
		// torqueRight, action. Index 6 is the action key.
		setKeyCodes(keyCodes[0], keyCodes[1], keyCodes[2], keyCodes[3], 
			keyCodes[4], keyCodes[5], keyCodes[6]);
	}
	
	/**
	 * @param left
	 * @param right
	 * @param up
	 * @param down
	 * @param torqueLeft
	 * @param torqueRight
	 * @param action
	 */
	public void setKeyCodes(
		int left, int right, int up, int down,
		int torqueLeft, int torqueRight, int action)
	{
		leftKey = left;
		rightKey = right;
		upKey = up;
		downKey = down;
		torqueLeftKey = torqueLeft;
		torqueRightKey = torqueRight;
		actionKey = action;
	}

	public double[] getSpeeds(){
		return new double[] { moveSpeed, jumpSpeed, turnSpeed };
	}

	/**
	 * 
	 * @param speeds
	 */
	public void setSpeeds(double[] speeds){
		setSpeeds(speeds[0], speeds[1], speeds[2]);
	}

	/**
	 * 
	 * @param moveSpeed
	 * @param jumpSpeed
	 * @param turnSpeed
	 */
	public void setSpeeds(double moveSpeed, double jumpSpeed, double turnSpeed){
		// Negative inputs are stored as positive, so -3 becomes 3.
		this.moveSpeed = Math.abs(moveSpeed);
		this.jumpSpeed = Math.abs(jumpSpeed);
		this.turnSpeed = Math.abs(turnSpeed);
	}
	
	/**
	 * 
	 * @param delta
	 */
	public boolean update(double delta){
		// A body that is missing or not in a world is skipped; nothing changes and false is
		// returned.
		if(body == null || body.getWorld() == null){
			return false;
		}
		
		boolean forced = false;
		
		// Velocity accumulates on every call while the key is down. For example, moveSpeed 2 and
		// delta 0.5 add 1 to x per call.
		if(keys.isKeyDown(leftKey)){
			body.setLinearVelocity(
				body.getLinearVelocity().sum(moveSpeed * delta, 0.0d));
			
			forced = true;
		}
		
		if(keys.isKeyDown(rightKey)){
			body.setLinearVelocity(
				body.getLinearVelocity().sum(-moveSpeed * delta, 0.0d));
			
			forced = true;
		}
		
		if(keys.isKeyDown(upKey)){
			body.setLinearVelocity(
				body.getLinearVelocity().sum(0.0d, jumpSpeed * delta));
			
			forced = true;
		}
		
		// Speeds are never negative, so the check only excludes zero.
		if(jumpSpeed > 0.0 && keys.isKeyDown(downKey)){
			body.setLinearVelocity(
				body.getLinearVelocity().sum(0.0d, -jumpSpeed * delta));
			
			forced = true;
		}
		
		if(turnSpeed > 0.0 && keys.isKeyDown(torqueLeftKey)){
			// Torque is inertia times turnSpeed, so the angular acceleration is turnSpeed whatever
			// the body's shape. For example, I = 4 and turnSpeed 1.5 give torque 6 and
			// acceleration 1.5.
			body.applyTorque(body.getMassData().getInertia() * turnSpeed);
			
			forced = true;
		}
		
		if(turnSpeed > 0.0 && keys.isKeyDown(torqueRightKey)){
			body.applyTorque(-body.getMassData().getInertia() * turnSpeed);
			
			forced = true;
		}
		
		// Codes of 0 and below, including the unbound -1, never trigger selection.
		if(actionKey > 0 && keys.isKeyDown(actionKey)){
			// Select 
			SimphyFrame
			.instance
			.selectBody(body);
			
			// Resets the binding after selecting, so one press does not reselect the body on every
			// following step.
			keys.releaseKey(actionKey);
			
			forced = true;
		}

		// True when at least one bound key acted during this call.
		return forced;
	}
} // End class
