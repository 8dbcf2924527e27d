/*
 * Contract for components that take rays to observe and return the formed images by index.
 */
package org.dornenor.simphy.geom.optics;

public interface OpticalObserver {

    void beginObserve();
    void endObserve();

    OpticalImage getOpticalImageAtIndex(int i);

    void addRayToObserve(OpticalRay2D ray, boolean reflect);
}
