package org.dyn4j.dynamics;

import java.lang.reflect.Field;

import org.dyn4j.DataContainer;
import org.dyn4j.collision.Fixture;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Mass;
import org.dyn4j.resources.Messages;

/**
 * A fixture of a body with density, friction and restitution. This class takes the place of the
 * dyn4j jar's own BodyFixture on the classpath, so fixtures the jar creates
 * (Body.addFixture(Convex)) carry the program's additions too: the sticky flag, read by the
 * program's contact listeners to weld touching bodies, and {@link #setShape(Convex)}.
 */
public class BodyFixture extends Fixture implements DataContainer {
	/** The default coefficient of friction */
	public static final double DEFAULT_FRICTION = 0.2;
	
	/** The default coefficient of restitution */
	public static final double DEFAULT_RESTITUTION = 0.0;
	
	/** The default density in kg/m<sup>2</sup> */
	public static final double DEFAULT_DENSITY = 1.0;
	
	/** The density in kg/m<sup>2</sup> */
	protected double density;
	
	/** The coefficient of friction */
	protected double friction;
	
	/** The coefficient of restitution */
	protected double restitution;
	
	/** True when bodies touching this fixture stick to it */
	protected boolean sticky;
	
	public BodyFixture(Convex shape) {
		super(shape);
		this.density = DEFAULT_DENSITY;
		this.friction = DEFAULT_FRICTION;
		this.restitution = DEFAULT_RESTITUTION;
	}
	
	@Override
	public String toString() {
		return "BodyFixture[Id=" + this.id + "|Shape=" + this.shape + "|Filter=" + this.filter
				+ "|IsSensor=" + this.sensor + "|Density=" + this.density + "|Friction=" + this.friction
				+ "|Restitution=" + this.restitution + "]";
	}
	
	/** @throws IllegalArgumentException if density is not greater than zero */
	public void setDensity(double density) {
		if (density <= 0) throw new IllegalArgumentException(Messages.getString("dynamics.body.fixture.invalidDensity"));
		this.density = density;
	}
	
	public double getDensity() {
		return this.density;
	}
	
	public double getFriction() {
		return this.friction;
	}
	
	/** @throws IllegalArgumentException if friction is less than zero */
	public void setFriction(double friction) {
		if (friction < 0) throw new IllegalArgumentException(Messages.getString("dynamics.body.fixture.invalidFriction"));
		this.friction = friction;
	}
	
	public double getRestitution() {
		return this.restitution;
	}
	
	/** @throws IllegalArgumentException if restitution is less than zero */
	public void setRestitution(double restitution) {
		if (restitution < 0) throw new IllegalArgumentException(Messages.getString("dynamics.body.fixture.invalidRestitution"));
		this.restitution = restitution;
	}
	
	/** Creates the mass of this fixture's shape at its density. */
	public Mass createMass() {
		return this.shape.createMass(this.density);
	}
	
	public boolean isSticky() {
		return this.sticky;
	}
	
	public void setSticky(boolean sticky) {
		this.sticky = sticky;
	}
	
	/**
	 * Replaces the shape. The jar's Fixture declares its shape final, so it is set by reflection.
	 * The body's mass is not updated here (callers call setMass afterwards); the world's broadphase
	 * picks the new bounds up on its next detection.
	 */
	public void setShape(Convex shape) {
		if (shape == null) throw new NullPointerException(Messages.getString("collision.fixture.nullShape"));
		try {
			Field f = Fixture.class.getDeclaredField("shape");
			f.setAccessible(true);
			f.set(this, shape);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
