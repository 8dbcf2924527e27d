package org.dyn4j.dynamics.joint;

import java.lang.reflect.Field;
import java.util.UUID;

import org.dornenor.simphy.gfx.Color;
import org.dyn4j.DataContainer;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.Constraint;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.Step;
import org.dyn4j.geometry.Shiftable;
import org.dyn4j.geometry.Vector2;

/**
 * The base class of all joints. This class takes the place of the dyn4j jar's own Joint on the
 * classpath (the program's classes come first), so the jar's joints extend it too. It keeps the
 * jar's binary interface (constructors, fields, abstract solver methods) and adds the program's
 * display attributes, re-targeting of bodies and moving of local anchors.
 */
public abstract class Joint extends Constraint implements Shiftable, DataContainer {
	/** The unique identifier */
	protected final UUID id;
	
	/** Whether the pair of bodies joined together can collide with each other */
	protected boolean collisionAllowed;
	
	/** The user data */
	protected Object userData;
	
	/** True while the joint is selected in the editor */
	public boolean selected;
	
	/** The display name */
	protected String name;
	
	/** The display colour */
	protected Color color = new Color(0.8f, 0.8f, 0.8f, 1.0f);
	
	/** The display size multiplier */
	protected float size = 1.0f;
	
	/** The opacity in percent, 0 to 100 */
	protected int opacity = 100;
	
	/** Whether the joint is drawn */
	protected boolean visible = true;
	
	/** True when the joint was added by a script while the simulation runs */
	protected boolean dynamicallyAdded;
	
	public Joint(Body body1, Body body2) {
		this(body1, body2, false);
	}
	
	public Joint(Body body1, Body body2, boolean collisionAllowed) {
		super(body1, body2);
		this.id = UUID.randomUUID();
		this.collisionAllowed = collisionAllowed;
	}
	
	@Override
	public String toString() {
		return "Id=" + this.id + "|" + super.toString() + "|IsCollisionAllowed=" + this.collisionAllowed;
	}
	
	public abstract void initializeConstraints(Step step, Settings settings);
	
	public abstract void solveVelocityConstraints(Step step, Settings settings);
	
	public abstract boolean solvePositionConstraints(Step step, Settings settings);
	
	public abstract Vector2 getAnchor1();
	
	public abstract Vector2 getAnchor2();
	
	public abstract Vector2 getReactionForce(double invdt);
	
	public abstract double getReactionTorque(double invdt);
	
	public UUID getId() {
		return this.id;
	}
	
	/** Returns true when both bodies are active. */
	public boolean isActive() {
		return this.body1.isActive() && this.body2.isActive();
	}
	
	public boolean isCollisionAllowed() {
		return this.collisionAllowed;
	}
	
	/** Wakes both bodies when the flag changes. */
	public void setCollisionAllowed(boolean flag) {
		if (this.collisionAllowed != flag) {
			this.body1.setAsleep(false);
			this.body2.setAsleep(false);
			this.collisionAllowed = flag;
		}
	}
	
	public Object getUserData() {
		return this.userData;
	}
	
	public void setUserData(Object userData) {
		this.userData = userData;
	}
	
	public String getName() {
		return this.name;
	}
	
	public void setName(String name) {
		this.name = name;
	}
	
	public Color getColor() {
		return this.color;
	}
	
	public void setColor(Color color) {
		this.color = color;
	}
	
	public float getSize() {
		return this.size;
	}
	
	public void setSize(float size) {
		this.size = size;
	}
	
	public int getOpacity() {
		return this.opacity;
	}
	
	public void setOpacity(int opacity) {
		this.opacity = opacity;
	}
	
	public boolean isVisible() {
		return this.visible;
	}
	
	public void setVisible(boolean visible) {
		this.visible = visible;
	}
	
	public boolean isDynamicallyAdded() {
		return this.dynamicallyAdded;
	}
	
	public void setDynamicallyAdded(boolean dynamicallyAdded) {
		this.dynamicallyAdded = dynamicallyAdded;
	}
	
	/**
	 * Makes the given body the joint's first body. The local anchors are kept as they are; callers
	 * move them with {@link #translateLocalAnchor1(Vector2)}. A joint in a world must be removed
	 * before and added again after, so the bodies' joint lists follow.
	 */
	public void setBody1(Body body) {
		setBody("body1", body);
	}
	
	/** Makes the given body the joint's second body, see {@link #setBody1(Body)}. */
	public void setBody2(Body body) {
		setBody("body2", body);
	}
	
	/** Adds the given vector to the first local anchor (body1's local coordinates). */
	public void translateLocalAnchor1(Vector2 translation) {
		translateAnchor("localAnchor1", translation);
	}
	
	/** Adds the given vector to the second local anchor (body2's local coordinates). */
	public void translateLocalAnchor2(Vector2 translation) {
		translateAnchor("localAnchor2", translation);
	}
	
	/**
	 * The jar's joints keep their local anchors in protected fields of their own classes; a joint
	 * without such a field (AngleJoint, MotorJoint, the pin joint's single anchor) is left as it is.
	 */
	private void translateAnchor(String field, Vector2 translation) {
		for (Class<?> c = this.getClass(); c != Joint.class; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(field);
				f.setAccessible(true);
				((Vector2) f.get(this)).add(translation);
				return;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
	
	/** The jar declares the constraint's bodies final, so they are re-targeted by reflection. */
	private void setBody(String field, Body body) {
		try {
			Field f = Constraint.class.getDeclaredField(field);
			f.setAccessible(true);
			f.set(this, body);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
