/*
 * Holds one image point formed by the optics, with the device and source that made it, its ray
 * count, a real flag and a brightness kept in 0..1 as rays add to it.
 */
package org.dornenor.simphy.geom.optics;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalImage extends Vector2 {

    protected Object device = null;
    protected Object source = null;
    protected int    rayCount = 0;
    protected boolean real;
    protected float brightness = 0;

    public void reset() {
        device = null;
        source = null;
        rayCount = 0;
        brightness = 0;
    }

    public OpticalImage(Object imageDevice, Object imageSource, Vector2 pt, double b, boolean real) {
        device = imageDevice;
        source = imageSource;
        brightness = (float)b;
        this.real = real;
        rayCount = 1;
        this.set(pt);
    }

    /**
     * Each extra ray adds b and the sum is clamped, so 0.7 then 0.6 gives 1.
     */
    public void updatePoint(double b) {
        brightness += b;
        brightness = MathUtils.clamp(brightness, 0f, 1f);
        rayCount++;
    }
}
