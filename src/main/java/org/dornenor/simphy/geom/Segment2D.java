/*
 * Represents a finite segment as a Line2D with parameter range 0 to 1. It stores end points p1 and
 * p2 and a unit direction anchored at p1. set alone computes the geometry and the displayed text:
 * a formatted vector for Vector2D, otherwise a length in metres. update and clip do nothing, so
 * subclasses that follow parents must call set themselves. t and point convert between points and
 * the clamped parameter.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.Epsilon;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

/**
 *
 * Class for 2D Segment with end points.
 */
public class Segment2D extends Line2D {

    int decoration = 0;//None,Vector,Double Vector

    public Segment2D() {
        startParameter = 0.0;
        endParameter = 1.0;
    }

    public Segment2D(Vector2 pt1, Vector2 pt2) {
        this();
        set(pt1, pt2);
    }

    @Override
    public void set(Vector2 pt1, Vector2 pt2) {
        Vector2 tmp = pt2.difference(pt1);
        x0 = pt1.x;
        y0 = pt1.y;
        dx = pt2.x - pt1.x;
        dy = pt2.y - pt1.y;
        // Near-zero components are snapped to exactly zero, making nearly axis-aligned segments
        // exactly horizontal or vertical. At most one component is snapped, and p2 uses the
        // snapped value.
        if (Math.abs(dy) < Epsilon.E) {
            dy = 0;
        } else if (Math.abs(dx) < Epsilon.E) {
            dx = 0;
        }
        p1.set(x0, y0);
        p2.set(x0 + dx, y0 + dy);
        // Dividing by the length makes (dx, dy) a unit vector; a zero length would give NaN
        // components.
        double l = Math.hypot(dx, dy);
        dx /= l;
        dy /= l;
        if(this instanceof Vector2D){
            this.equation = MathUtils.formatVector(tmp);
        }else{
            this.equation = MathUtils.formatValue(tmp.getMagnitude(), false) + " m";
        }
        isDefined = true;
    }

    @Override
    protected void clip() {
    }

    @Override
    public void update() {
    }

    @Override
    public void render(GL2 gl) {
        if (!isDefined()) {
            return;
        }
        if (drawColor != null) {
            RenderUtilities.setColor(gl, drawColor);
        }
        Vector2 pt1 = p1;
        Vector2 pt2 = p2;
        Vector2 v = pt1.to(pt2);
        double l = v.normalize();
        if (decoration == 0) {
            RenderUtilities.drawLineSegment(gl, pt1.x, pt1.y, pt2.x, pt2.y, false);
        } else if (decoration == 1) {
            RenderUtilities.drawVector(gl, pt1.x, pt1.y, v.x, v.y, l);
        } else if (decoration == 2) {
            RenderUtilities.drawVector(gl, pt1.x, pt1.y, v.x, v.y, l);
            RenderUtilities.drawVector(gl, pt2.x, pt2.y, -v.x, -v.y, l);
        }
        if(showEqn || showName){
            renderInfo(gl, pt1, pt2);
        }
    }

    @Override
    public boolean isSnapped(Vector2 pt) {
        // Snapping uses the looser SNAP_DISTANCE, while contains uses ACCURACY and also requires
        // the segment to be defined.
        if (this.distance(pt) < Shape2D.SNAP_DISTANCE) {
            return true;
        }
        return false;
    }
    
    @Override
    public double t(Vector2 pt){
        Vector2 v = pt.difference(p1);
        Vector2 vec = p2.difference(p1);
        // Projects pt onto the segment and clamps the result. For example, p1=(0,0), p2=(2,0) and
        // pt=(3,1) give 6/4 = 1.5, clamped to 1.0. A degenerate segment returns 0.
        double ll = vec.dot(vec);
        double d = v.dot(vec);
        if(ll <= Epsilon.E){
            return 0.0;
        }
        return MathUtils.clamp(d/ll, 0.0, 1.0);
    }
    
    @Override
    public Vector2 point(double t){
        t=  MathUtils.clamp(t, 0.0, 1.0);
        Vector2 v = p1.to(p2);
        return v.multiply(t).add(p1);
    }

    @Override
    public String getShapeInfo() {
        // When the first parent is a ParentShapeArray2D, that parent's description is reported
        // instead.
        if (parents == null || !(parents[0] instanceof ParentShapeArray2D)) {
            return "Segment " + name;
        } else {
            return parents[0].getShapeInfo();
        }
    }

    @Override
    public boolean contains(Vector2 pt) {
        if (!isDefined) {
            return false;
        }
        if (this.distance(pt) < Shape2D.ACCURACY) {
            return true;
        }
        return false;
    }

}
