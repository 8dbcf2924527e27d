/*
 * Holds a named gesture whose points, when there are at least two, pass through
 * GestureRecognizer2's resample, rotateToZero, scaleTo and translateToOrigin in that order.
 */
package org.dornenor.simphy.gesture;

import java.util.Vector;

import org.dyn4j.geometry.Vector2;

/**
 * A named gesture template whose points are normalized for matching.
 */
public class GestureTemplate {
    
    public String name;
    public Vector<Vector2> points;
    public boolean enabled=true;

    public GestureTemplate(String name, Vector<Vector2> points) {
        this.name = name;
        // With null or a single point, points stays null and nothing is normalized.
        if (points != null&&points.size()>1) {
            this.points = GestureRecognizer2.resample(points, GestureRecognizer2.sampleCount);
            this.points = GestureRecognizer2.rotateToZero(this.points);
            this.points = GestureRecognizer2.scaleTo(this.points, GestureRecognizer2.squareSize);
            this.points = GestureRecognizer2.translateToOrigin(this.points);
        }
    }
}
