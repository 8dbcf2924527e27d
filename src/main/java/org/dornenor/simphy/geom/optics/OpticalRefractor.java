/*
 * Interface for shapes that bend rays; each reports its refractive index, dispersive power and
 * reflective index, and an integer shot type for a given ray.
 */
package org.dornenor.simphy.geom.optics;

import org.dornenor.simphy.geom.Ray2D;

public interface OpticalRefractor {

	public double	getRefractiveIndex();

	public double	getDispersivePower();

	public double	getReflectiveIndex();

	public int getShotType(Ray2D ray);

}
