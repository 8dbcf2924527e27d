package org.dornenor.simphy.geom.optics;

import org.dornenor.simphy.geom.Ray2D;

/**
 * Contract for elements that rays are intersected with and shot at.
 */
public interface OpticalDevice {

    /** report the intersection of the given ray with the object */
    public double intersection(Ray2D r1);

    /** report the type of shot of the given ray */
    public int getShotType(Ray2D r1);

    /** shoot an optical ray */
    public int shot(OpticalRay2D opRay);
}
