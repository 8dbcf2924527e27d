/*
 * Contract for ray emitters; each source here traces its rays in shootRays.
 */
package org.dornenor.simphy.geom.optics;

public interface OpticalSource {

	public abstract void shootRays();

}
