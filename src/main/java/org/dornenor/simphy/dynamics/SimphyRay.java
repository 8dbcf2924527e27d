package org.dornenor.simphy.dynamics;

import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Vector2;

/**
 * This is extension of <code> Ray </code> from dyn4j lib with a name, a length,
 * sensor and intersection flags and display properties.
 */
public class SimphyRay extends Ray {
	/**
	 * Set the length to this value to make a Ray infinitely long 
	 */
	public static final double INFINITE = 0;

	/** Ray name to show on the gui */
	protected String name;

	/** Finite distance of a ray */
	protected double length;

	/**
	 * Whether the ray ignores sensors. By default it is false.
	 */
	protected boolean sensors;

	/**
	 * Flag for ray intersection, Whether the Ray should intersect with all the
	 * objects in its path or only the closest one
	 */
	protected boolean all;

	/**
	 * Maximum number of intersection a ray can have. By default it is 20.
	 */
	public static int max_Intersections = 20;

	public int reflectionCount = 0;

	public float[] color = { 1, 0, 0, 1 };

	public float intensity = 1;

	/**
	 * Creates a named ray with the given direction angle
	 */
	public SimphyRay(String name, double length) {
		// The second argument goes to Ray's constructor; the length field stays 0, that is
		// INFINITE, until setLength.
		super(length);
		this.name = name;
	}

	/**
	 * Creates a named ray with the given origin and direction angle
	 * @param origin
	 *            Starting point (Origin) of the Ray
	 */
	public SimphyRay(String name, Vector2 origin, double length) {
		// The length field stays 0, that is INFINITE, until setLength.
		super(origin, length);
		this.name = name;
	}

	/**
	 * Creates a named ray with the given direction
	 */
	public SimphyRay(String name, Vector2 origin) {
		// The length field stays 0, that is INFINITE.
		super(origin);
		this.name = name;
	}

	/**
	 * Creates a named ray with the given start point and direction
	 * @param origin
	 *            Starting point (Origin) of the Ray
	 */
	public SimphyRay(String name, Vector2 origin, Vector2 end) {
		// The length field stays 0, that is INFINITE.
		super(origin, end);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public double getLength() {
		return length;
	}

	public void setLength(double length) {
		// 0 means INFINITE, and no range check is made.
		this.length = length;
	}

	public boolean isIgnoreSensors() {
		return sensors;
	}

	public void setIgnoreSensors(boolean sensors) {
		this.sensors = sensors;
	}

	public boolean isAll() {
		return all;
	}

	public void setAll(boolean all) {
		this.all = all;
	}
}
