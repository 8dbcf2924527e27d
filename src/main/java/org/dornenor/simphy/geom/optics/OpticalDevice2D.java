/*
 * Base for optical devices that gather rays during a trace and derive images from them. A pass
 * calls beginObserve, which clears the gathered rays and re-evaluates showImages, then
 * addRayToObserve for each ray, then endObserve, which rebuilds images through
 * OpticsUtils.findImages; render and getCloseShapes read the resulting list.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.geom.ParentShapeArray2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/** base for optical devices that observe rays and render the images they form */
public abstract class OpticalDevice2D extends ParentShapeArray2D implements OpticalDevice, OpticalObserver {

    ArrayList<OpticalRay2D> observedRays = new ArrayList<OpticalRay2D>();
    ArrayList<OpticalImage> images = new ArrayList<OpticalImage>();

    protected boolean showImages = true;
    protected String showImagesExpr=null;
    protected int minIntersectionsNeeded = 1;
    
    @Override
    public void setFillColor(Color c){
        super.setFillColor(c);
    }
    
    public void beginObserve() {
        observedRays.clear();
        // With no expression, showImages keeps its last value; otherwise it is re-evaluated on
        // every pass.
        if(showImagesExpr!=null) showImages=MathUtils.evaluateBoolean(showImagesExpr);
    }

    public void endObserve() {
        images.clear();

        if (showImages) OpticsUtils.findImages(this, observedRays, images, true, minIntersectionsNeeded);
    }

    public void addRayToObserve(OpticalRay2D opRay, boolean reuse) {
        // Rays are dropped while images are hidden; kept rays are tagged with this device.
        if (!showImages || opRay == null) return;

        opRay.device = this;
        observedRays.add(opRay);
    }

    public OpticalImage getOpticalImageAtIndex(int i) {
        return i >= 0 && i < images.size() ? images.get(i) : null;
    }

    @Override
    public void render(GL2 gl) {
        super.render(gl);
        
        if(!showImages) return;
        
        // Marker side grows with the square root of strokeWidth: a width of 1 gives 0.8 times
        // SNAP_DISTANCE.
        double sx = 2*Math.sqrt(this.strokeWidth)*Shape2D.SNAP_DISTANCE/2.5;
        float[] floatArray = OpticalSettings.ImageColor.toFloatArray();

        for (OpticalImage image : images) {

            // The colour array is reused, taking each image's brightness as its alpha.
            floatArray[3] = image.brightness;
            gl.glColor4fv(floatArray, 0);
            RenderUtilities.fillRectangleFromCenter(gl, image.x, image.y, sx, sx);
            
            if (showEqn || showName) {
                TMP_VEC.set(image.x+0.7*Shape2D.SNAP_DISTANCE,image.y+0.7*Shape2D.SNAP_DISTANCE);
                renderInfo(gl, MathUtils.formatPoint(image, false), image, TMP_VEC, 1, 2, drawColor, null);
            }
            
        }

    }
    
    @Override
    public void getCloseShapes(Vector2 point2d, Class<?> type, ArrayList<Shape2D> closeShapes) {
        if (type.isAssignableFrom(Point2D.class)) {
            int i = 0;
            for (OpticalImage image : images) {
                // The wrapper refers to the image by index, so i must track its position in
                // images.
                if (image.distance(point2d) < Shape2D.SNAP_DISTANCE) closeShapes.add(new OpticalImageWrapper2D(this, i));
                i++;
            }

        }
    }
    
}
