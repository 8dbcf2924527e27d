/*
 * Holds the body being resized and its starting horizontal and vertical scale between begin and
 * end. end releases the body but leaves both scale values readable.
 */
package org.dornenor.simphy.mouseactions;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

public class ResizeAction extends MouseAction {
    
    private SimphyBody body;
    
    private double scaleX = 1.0;
    private double scaleY = 0.0;
    
    /**
     * Scales are stored as given; nothing here checks for zero or negative values.
     */
    public synchronized void begin(SimphyBody body, double initialScaleX, double initialScaleY) {
	super.active = true;
	this.body = body;
	this.scaleX = initialScaleX;
	this.scaleY = initialScaleY;
    }
    
    public synchronized void updateVertices(Vector2[] vertices) {
	
    }
    
    public synchronized void end() {
        super.active = false;
        this.body = null;
    }
    
    public synchronized SimphyBody getBody() {
        return body;
    }
    
    public double getScaleX() {
        return scaleX;
    }

    
    public double getScaleY() {
        return scaleY;
    }
}
