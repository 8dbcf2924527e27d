/*
 * Builds a parabola from a directrix line and a focus point, recomputing vertex, focal length and
 * axis angle in update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class ParabolaLinePoint2D extends Parabola2D {

    public ParabolaLinePoint2D(Line2D directrix, Point2D focus) {
        parents = new Shape2D[]{directrix, focus};
        update();
    }

    @Override
    public String getInfo() {
        return new StringBuilder("Parabola from Directrix ")
                .append(parents[0].getName()).append("and Focus ")
                .append(parents[1].getName()).toString();
    }

    @Override
    public void update() {
        // Cleared first so every early return, such as a focus lying on the directrix with dist
        // below ACCURACY, leaves the shape undefined.
        isDefined = false;

        if (!parents[0].isDefined() || !parents[1].isDefined()) {
            return;
        }

        Line2D LineP = (Line2D) parents[0];
        Vector2 focus = ((Point2D) parents[1]).pt;

        /* foot of the perpendicular from the focus on the directrix */
        double parameter = LineP.t(focus);
        // This is the foot on the directrix; the vertex is midway between it and the focus, so a
        // focus 4 units from the line gives focal length 2.
        Vector2 vertex = LineP.point(parameter);
        double dist = vertex.distance(focus) / 2;

        /* axis is perpendicular to the directrix, turned towards the focus */
        double theta = LineP.getDirection().getDirection() + Math.PI / 2;
        if (!LineP.isInside(focus)) {
            theta += Math.PI;
        }

        double x = (focus.x + vertex.x) / 2;
        double y = (focus.y + vertex.y) / 2;

        if (dist < ACCURACY) {
            return;
        }

        set(x, y, dist, theta);
    }
}
