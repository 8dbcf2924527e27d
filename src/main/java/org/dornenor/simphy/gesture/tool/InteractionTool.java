package org.dornenor.simphy.gesture.tool;

import com.jogamp.opengl.GL2;

import org.dyn4j.dynamics.World;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;

/**
 * Base for a drag tool. begin starts a stroke, moveTo updates it only while active, and
 * end ends it. The stroke accessors synchronize on the tool.
 */
public abstract class InteractionTool {

    protected boolean active;
    protected Vector2 endPoint;
    protected Vector2 currentPoint;
    protected SimphyFrame app;
    protected World world;
    protected int mode = 0;

    public InteractionTool(SimphyFrame app, World world) {
        this.app = app;
        this.world = world;
    }

    public void update(World world) {
        this.world = world;
    }

    public synchronized void begin(World world, Vector2 start) {
	mode = 0;
        this.world = world;
        active = true;
        currentPoint = start;
    }

    public synchronized boolean isActive() {
        return active;
    }

    public synchronized void moveTo(Vector2 currentPoint) {
        if(!active)
            return;
        this.currentPoint = currentPoint;
    }

    public int getMode() {
	return mode;
    }
    
    /**
     * Values outside 0 to 2 fall back to 0.
     */
    public void setMode(int mode){
        if(mode>2||mode<0)
            mode = 0;
	this.mode = mode;
    }
    
    public synchronized void end(Vector2 endPoint) {
        this.active = false;
        this.endPoint = endPoint;
    }

    /**
     * mode is set before end, so an overriding end already sees the new mode.
     */
    public synchronized void commit(Vector2 endPoint,int mode) {
        this.mode = mode;
        end(endPoint);
    }
    
    public synchronized Vector2 getCurrentPoint() {
        // Returns null whenever no stroke is in progress.
        if(!active)
            return null;
        return currentPoint;
    }

    public synchronized Vector2 getEndPoint() {
        if(active)
            return null;
        return endPoint;
    }

    public void draw(GL2 gl) {
    }
}
