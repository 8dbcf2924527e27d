/*
 * Builds a parabola from a vertex point and a focus point, whose distance becomes the focal length
 * and whose horizontal angle becomes the axis angle, both handed to the inherited set.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class Parabola2Points2D extends Parabola2D {

    public Parabola2Points2D(Point2D vertex, Point2D focus) {
        // Parents must be assigned before update runs, since update reads both of them.
        parents = new Shape2D[]{vertex, focus};
        update();
    }

    @Override
    public String getShapeInfo() {
        return new StringBuilder("Parabola with Vertex ").append(parents[0].getName()).append(" and Focus ").append(parents[1].getName()).toString();
    }

    @Override
    public void update() {

        // Cleared first so every early return leaves the shape undefined.
        isDefined = false;
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            return;
        }

        Vector2 v0 = ((Point2D) parents[0]).pt;
        Vector2 v1 = ((Point2D) parents[1]).pt;

        /* return if both points coincide */
        if (v0.equals(v1)) {
            return;
        }

        double axisAngle = AngleUtils.formatAngle(AngleUtils.horizontalAngle(v0, v1));
        double focalLength = v0.distance(v1);

        if (focalLength < ACCURACY) {
            return;
        }

        super.set(v0.x, v0.y, focalLength, axisAngle);
    }
}
