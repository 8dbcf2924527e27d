/*
 * Models an observer set along a segment between two parent points: rays from the accepted side go
 * into the inherited observedRays list, and the stored images are drawn as squares beside an
 * eye-like body. It never redirects rays, since shot() always returns 0. update() only refreshes
 * the hidden child segment, which getShotType(), intersection(), render() and the snap and
 * distance checks all read. The minimum intersection count is kept both as text in params[0] and
 * as a parsed int.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalObserver2D extends OpticalDevice2D {

    Segment2Points2D segment;

    public OpticalObserver2D(Point2D p1, Point2D p2) {
        // Defaults are two intersections and a second parameter of "false".
        this(p1, p2, "2", "false");
    }

    public OpticalObserver2D(Point2D p1, Point2D p2, String params1, String params2) {
        parents = new Shape2D[] {
                p1, p2
        };
        segment = new Segment2Points2D(p1, p2);
        segment.setVisible(false);
        params = new String[] {
                params1, params2
        };
        // Text that is not an integer throws NumberFormatException here and on edit.
        minIntersectionsNeeded = Integer.parseInt(params1);
        drawColor = OpticalSettings.defaultStrokeColor.copy();
        fillColor = OpticalSettings.defaultFillColor.copy();

        update();
    }

    @Override
    public EditInfo getEditInfo(int n) {
        if (n == 0) { return editInfo.set("Min Intersections", minIntersectionsNeeded, 1.0, 50.0); }
        return null;
    }

    @Override
    public void setEditValue(int n, Object value) {
        if (n == 0) {
            params[0] = "" + value;
            minIntersectionsNeeded = Integer.parseInt(params[0]);
            update();
        }
    }

    @Override
    public void update() {
        segment.update();
        isDefined = segment.isDefined();
    }

    @Override
    public double intersection(Ray2D ray) {
        // Rays from the side that shot() ignores (type 1) miss with -1; others are tested against
        // the segment.
        if (getShotType(ray) == 1) return -1;
        return OpticsUtils.intersection(segment, ray);
    }

    @Override
    public int getShotType(Ray2D ray) {
        // Same cross product as the mirror's, but here a positive value is type 1, a negative one
        // -1 and a parallel ray 2.
        double slope = (ray.p2.x - ray.p1.x) * (segment.p2.y - segment.p1.y) -
                (ray.p2.y - ray.p1.y) * (segment.p2.x - segment.p1.x);

        if      (slope > 0) return 1;
        else if (slope < 0) return -1;
        else                return 2;
    }

    @Override
    public int shot(OpticalRay2D ray) {
        int shotType = getShotType(ray);
        // Type 1 rays are dropped; every other ray is recorded with its extensionPoint cleared.
        if (shotType == 1) return 0;

        ray.extensionPoint = null;

        observedRays.add(ray);

        return 0;
    }

    @Override
    public void render(GL2 gl) {
        if (!visible) return;

        // With images hidden, only the observer body below is drawn.

        double size = 2 * Math.sqrt(strokeWidth) * Shape2D.SNAP_DISTANCE/2.5d;
        float[] color = OpticalSettings.ImageColor.toFloatArray();
        for (OpticalImage im : images) {
            if (!showImages) break;
            // Alpha follows each image's accumulated brightness.
            color[3] = im.brightness;
            gl.glColor4fv(color, 0);
            RenderUtilities.fillRectangleFromCenter(gl, im.x, im.y, size, size);

            // Labels carry the image coordinates and appear only when name or equation display is
            // on.
            if (!showEqn && !showName) continue;

            TMP_VEC.set(im.x + (Shape2D.SNAP_DISTANCE * 0.7), im.y + (Shape2D.SNAP_DISTANCE * 0.7));
            renderInfo(gl, MathUtils.formatPoint(im, false),
                    im, TMP_VEC, 1, 2, drawColor, null);
        }

        // draw the two sides from the segment ends to the apex
        Vector2 p1 = segment.p1, p2 = segment.p2;
        // l is half the segment length and the apex p3 lies off the midpoint by l·(-dy, dx); p1 =
        // (0, 0) and p2 = (4, 0) give l = 2.
        double l = p1.distance(p2)/2;
        if (drawColor != null) { RenderUtilities.setColor(gl, drawColor); }
        Vector2 p3   = Vectors.midPoint(p1, p2).add(-segment.dy * l, segment.dx * l);
        gl.glBegin(GL2.GL_LINE_STRIP);
        gl.glVertex2d(p1.x, p1.y); // x1, y1
        gl.glVertex2d(p3.x, p3.y); // x2, y2
        gl.glVertex2d(p2.x, p2.y); // x3, y3
        gl.glEnd();

        // A filled slice of radius 0.6l and an outlined one of 0.7l, both centred on the apex.
        RenderUtilities.fillSliceFromCentre(gl, p3.x, p3.y, l * 0.6,
                Math.PI/2, Math.atan2(segment.dx, segment.dy));
        RenderUtilities.drawSliceFromCentre(gl, p3.x, p3.y, l * 0.7,
                Math.PI/2, Math.atan2(segment.dx, segment.dy));
    }

    @Override
    public int getChildrenCount() { return 1; }

    @Override
    public Shape2D getChild(int i) {
        if (i == 0) return segment;
        return null;
    }

    @Override
    public String getShapeInfo() { return "Observer " + name; }

    @Override
    public void setName(String newName) {
        // Keeps the hidden segment's name in step with the observer's.
        super.setName(newName);
        segment.setName(newName);
    }

    @Override
    public boolean isSnapped(Vector2 pt) {
        return segment.isSnapped(pt);
    }

    @Override
    public double distance(Vector2 point) {
        return segment.distance(point);
    }
}
