/*
 * Keeps a line passing through two parent points, rebuilding it from them on each update().
 * Coincident, null or undefined points leave it undefined with no equation. Its label is placed
 * between the two points rather than at the anchor.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Line2Points2D extends Line2D {

    public Line2Points2D(Point2D p1, Point2D p2) {
        parents = new Shape2D[]{p1, p2};
        update();
    }

    @Override
    public void update() {
        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            isDefined = false;
            return;
        }
        Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
        // Two equal points give no direction, so the line is undefined and its equation cleared,
        // not computed from a zero vector.
        if (p1 == null || p2 == null || p1.equals(p2)) {
            isDefined = false;
            equation = null;
        } else {
            super.set(p1, p2);
        }
    }

    @Override
    public void render(GL2 gl) {
        if (!isDefined()) {
            return;
        }
        if (drawColor != null) {
            RenderUtilities.setColor(gl, drawColor);
        }

        RenderUtilities.drawLineSegment(gl, p1.x, p1.y, p2.x, p2.y, false);
        if (showEqn || showName) {
            // The label is anchored at the two parent points, which stay fixed on screen, unlike
            // the clipped ends.
            renderInfo(gl, ((Point2D) parents[0]).pt, ((Point2D) parents[1]).pt);
        }
    }

    @Override
    public String getShapeInfo() {
        return "Line through " + parents[0].getName() + " & " + parents[1].getName();
    }
}
