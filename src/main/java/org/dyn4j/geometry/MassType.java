package org.dyn4j.geometry;

/**
 * The mass types of a body. This class takes the place of the dyn4j jar's own MassType on the
 * classpath: the first four constants keep the jar's names and order, and the program adds the two
 * one-axis types after them (SimphyBody maps combo indices to ordinals).
 * <p>
 * The jar's Mass treats X_MOTION_ONLY and Y_MOTION_ONLY like NORMAL; the axis lock itself is kept
 * by {@link org.dyn4j.dynamics.AxisLock} while the world steps.
 */
public enum MassType {
	/** Normal mass: the body translates and rotates */
	NORMAL,
	/** Infinite mass: the body neither translates nor rotates */
	INFINITE,
	/** The body translates but does not rotate */
	FIXED_ANGULAR_VELOCITY,
	/** The body rotates but does not translate */
	FIXED_LINEAR_VELOCITY,
	/** The body translates along the world x axis only and rotates */
	X_MOTION_ONLY,
	/** The body translates along the world y axis only and rotates */
	Y_MOTION_ONLY
}
