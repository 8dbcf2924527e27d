/*
 * Builds a SimphyBody from two points, either a round gear (a disc ringed by trapezoid teeth) or a
 * straight rack (a rectangle with teeth on its top edge). The static flag circular picks the
 * shape, and the static toothHeight and toothPitch are read on every call, so changing them
 * affects all later bodies. Degenerate input returns null instead of a body.
 */
package org.dornenor.simphy.gear;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * A simple factory for creating classical gear bodies.
 *
 */
public class GearBodyFactory {
    //Height and Pitch of teeth
    public static double toothHeight = 0.11;
    /**
     * In the round gear each tooth-plus-valley step along the root circle is split one third to
     * angleT and two thirds to angleV; in the rack each tooth base is this value with a gap of
     * half of it.
     */
    public static double toothPitch = 0.10;

    public static boolean circular = true;
    protected Vector2 center;

    public static SimphyBody createGearBody(Vector2 start, Vector2 end) {
        SimphyBody body = new SimphyBody();
        Vector2 difference;
        if (!circular) {
            difference = start.difference(end);
            // A zero extent on either axis would give an empty rectangle, so no body is built.
            if (difference.x == 0 || difference.y == 0) return null;
        } else {
            double radius = start.distance(end);
            // Root and tip radii straddle the given radius by half the tooth height each.
            double radiusD = radius - toothHeight / 2;
            double radiusU = radius + toothHeight / 2;

            //ratio of t/(t+f)*circumference
            int toothCount = (int) Math.round(2 * Math.PI * radiusD / (toothPitch / 2 + toothPitch));
            // A root radius below about 0.012 rounds to zero teeth.
            if (toothCount <= 0) return null;
            double toothT = 2 * Math.PI * radiusD / toothCount * (toothPitch / 2) / (toothPitch / 2 + toothPitch);
            double valleyF = 2 * Math.PI * radiusD / toothCount * (toothPitch) / (toothPitch / 2 + toothPitch);
            double angleT = toothT / radiusD;
            double angleV = valleyF / radiusD;
            // Chosen so each tooth top spans toothT / radiusU, making the tip arc as long as
            // toothT while the root spans angleV.
            double edgeTrimAngle = (valleyF * radiusU / radiusD - toothT) / (2 * radiusU);
            // The disc reaches 0.02 past the root radius so it overlaps the inner edges of the
            // teeth.
            Circle circle = Geometry.createCircle(radiusD + 0.02);
            BodyFixture circleFixture = new BodyFixture(circle);
            circleFixture.setFriction(0.5);
            circleFixture.setRestitution(0.0);
            circleFixture.setUserData("disc");
            body.addFixture(circleFixture);

            for (int i = 0; i < toothCount; i++) {
                Vector2 p0 = new Vector2(radiusD * Math.cos(i * (angleT + angleV)), radiusD * Math.sin(i * (angleT + angleV)));
                Vector2 p1 = new Vector2(radiusD * Math.cos(i * (angleT + angleV) + angleV), radiusD * Math.sin(i * (angleT + angleV) + angleV));
                Vector2 p2 = new Vector2(radiusU * Math.cos(i * (angleT + angleV) + edgeTrimAngle), radiusU * Math.sin(i * (angleT + angleV) + edgeTrimAngle));
                Vector2 p3 = new Vector2(radiusU * Math.cos(i * (angleT + angleV) + angleV - edgeTrimAngle), radiusU * Math.sin(i * (angleT + angleV) + angleV - edgeTrimAngle));
                // Vertices run root start, tip start, tip end, root end, a counter-clockwise order
                // as dyn4j polygons take them.
                Polygon polygon = new Polygon(p0, p2, p3, p1);
                BodyFixture toothFixture = new BodyFixture(polygon);
                toothFixture.setFriction(1.0);
                toothFixture.setRestitution(0.0);
                toothFixture.setUserData("tooth");
                body.addFixture(toothFixture);
            }
            // Called after all fixtures are added so the mass covers the disc and every tooth.
            body.setMassData(MassType.NORMAL);
            body.setName("Gear");
            return body;
        }
        double width = Math.abs(difference.x);
        double height = Math.abs(difference.y);
        // Each rack tooth has base t with a gap f = t/2 after it. For example, a width of 1.6
        // gives floor(1.6/0.15) = 10 teeth.
        double t = toothPitch, f = toothPitch / 2;
        int n = (int) Math.floor(width / (t + f));

        Rectangle rectangle = Geometry.createRectangle(width, height);
        BodyFixture rectFixture = new BodyFixture(rectangle);
        rectFixture.setFriction(0.5);
        rectFixture.setRestitution(0.5);
        rectFixture.setUserData("rect");
        body.addFixture(rectFixture);

        // The first tooth begins one gap in from the left edge.
        double x0 = -width / 2 + f;
        // teeth sit on the top edge of the rack
        double y = height / 2 - toothHeight / 4;

        // Each tooth base sits a quarter of the tooth height below the top edge, overlapping the
        // rectangle.
        for (int i = 0; i < n; i++) {
            Vector2 p0 = new Vector2(x0, y);
            Vector2 p1 = new Vector2(x0 + t, y);
            // The top edge is the middle third of the base, centered, keeping the
            // counter-clockwise vertex order.
            Vector2 p2 = new Vector2(x0 + 2 * t / 3, y + toothHeight);
            Vector2 p3 = new Vector2(x0 + t / 3, y + toothHeight);

            Polygon polygon = new Polygon(p0, p1, p2, p3);
            BodyFixture toothFixture = new BodyFixture(polygon);
            toothFixture.setFriction(1.0);
            toothFixture.setRestitution(0.0);
            toothFixture.setUserData("tooth");
            body.addFixture(toothFixture);

            // Advance one tooth base plus one gap.
            x0 = x0 + t + f;
        }
        // Mass is set only after the rectangle and all teeth are attached.
        body.setMassData(MassType.NORMAL);
        body.setName("Gear");
        return body;
    }
}
