/*
 * A point shape that follows one observer image by index, copying that image's coordinates on each
 * update() and staying undefined whenever the image cannot be read.
 */
package org.dornenor.simphy.geom.optics;

import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Shape2D;

public class OpticalImageWrapper2D extends Point2D {

    int imageIndex = -1;

    public OpticalImageWrapper2D(OpticalObserver p, int imageIndex) {
        parents = new Shape2D[] {
                (Shape2D) p
        };
        params = new String[] {
                imageIndex+""
        };
        this.imageIndex = imageIndex;
        update();
    }

    public OpticalImageWrapper2D(OpticalObserver p, String iiParam) {
        // A non-numeric index leaves imageIndex at -1, so update() keeps the point undefined.
        try { imageIndex = Integer.parseInt(iiParam); } catch (Exception e) {}
        parents = new Shape2D[] {
                (Shape2D) p
        };
        params = new String[] { iiParam };
        update();
    }

    @Override
    public void update() {
        // Cleared first so each early return leaves the point undefined.
        isDefined = false;
        if (!parents[0].isDefined()) return;
        if (imageIndex < 0) return;
        OpticalImage im = ((OpticalObserver)parents[0]).getOpticalImageAtIndex(imageIndex);
        if (im == null) return;
        pt.set(im);
        isDefined = true;
    }

    @Override
    public String getShapeInfo() { return "Image" + imageIndex + " by " + parents[0].getName(); }
}
