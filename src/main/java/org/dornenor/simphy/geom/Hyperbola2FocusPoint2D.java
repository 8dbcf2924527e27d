package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;

public class Hyperbola2FocusPoint2D extends Hyperbola2D {

    /**@param center is the first focus of hyperbola
     * @param focus is the second focus of hyperbola
     * @param point is a point on the hyperbola*/
    public Hyperbola2FocusPoint2D(Point2D center, Point2D focus, Point2D point){
        parents = new Shape2D[]{center,focus,point};
        update();
    }


    @Override
    public void update() {
        // The flag is cleared first so that any early return leaves the shape undefined.
        isDefined  = false;
        if(!(parents[0].isDefined() && parents[1].isDefined() && parents[2].isDefined())) return;

        Vector2 center = ( (Point2D) parents[0]).pt;
        Vector2 focus1 = ( (Point2D) parents[1]).pt;
        Vector2 point = ( (Point2D) parents[2]).pt;


        // Here c is half the focal distance, and b is half the difference of the point's distances
        // to the foci. For foci (0,0) and (10,0) with point (8,0), c = 5 and b = |2-8|/2 = 3, so
        // the conjugate is 4.
        double c = center.distance(focus1) / 2;
        double a = point.distance(center);
        double b = Math.abs(point.distance(focus1) - a) / 2;
        double conjugate = Math.sqrt(c*c - b*b);

        double theta = AngleUtils.horizontalAngle(center, focus1);
        Vector2 mean = Vectors.midPoint(center, focus1);

        set(mean.x, mean.y, b, conjugate, theta);
        isDefined = true;
    }
}
