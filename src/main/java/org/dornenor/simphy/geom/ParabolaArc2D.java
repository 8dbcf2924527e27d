package org.dornenor.simphy.geom;

import java.util.Arrays;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Parametric equation of a parabola ({@code x = a t^2, y = 2 a t}) with
 * start parameter {@code t0} and end parameter {@code t1}
 */
public class ParabolaArc2D extends Parabola2D {

    public void set(double x, double y, double focalLength, double theta, double t0, double t1) {

        // Negating both a and the local frame via theta + PI yields the same world point for each
        // t.
        if (focalLength < 0) {
            focalLength = -focalLength;
            theta = theta + Math.PI;
        }

        set(x, y, focalLength, theta);

        // Set after set() so they survive it. Reversed bounds are swapped, so start never exceeds
        // end.
        startParameter = tMin = Math.min(t0, t1);
        endParameter = tMax = Math.max(t0, t1);

    }

    @Override
    public double t0() {
        return startParameter;
    }

    @Override
    public double t1() {
        return endParameter;
    }

    /**
     * Returns point corresponding to parameter t
     */
    @Override
    public Vector2 point(double t) {
        // Outside [start, end] there is no point; callers must handle null.
        if (t < startParameter || t > endParameter) {
            return null;
        }

        scratchPoint = forwardTransform.transform((float) (a * t * t), (float) (2 * a * t));
        return new Vector2(scratchPoint.x, scratchPoint.y);
    }

    /**
     * Returns Parameter of the point on the arc
     */
    @Override
    public double t(Vector2 vector) {
        double t = super.t(vector);
        // NaN passes through unchanged; otherwise the nearest foot is clamped onto the arc's
        // range.
        return (Double.isNaN(t) ? t : MathUtils.clamp(t, startParameter, endParameter));
    }

    /**
     * Returns the intersection parameters with a line.
     *
     * @param line the line to intersect with
     * @return array of t values
     */
    @Override
    public double[] intersections(Line2D line) {
        double[] params = super.intersections(line);

        int i = 0;
        for (double t : params) {
            if (t >= startParameter && t <= endParameter) {
                params[i++] = t;
            }
        }

        return Arrays.copyOf(params, i);
    }

    /**
     * The arc keeps its own parameter range, so no screen clipping is done.
     */
    @Override
    protected void clip() {
    }

    @Override
    public boolean isSnapped(Vector2 vector) {
        Vector2 t = project(vector);

        // Snapping uses the true distance to the projection, so it respects the arc's ends.
        return (t != null && vector.distance(t) < 2 * SNAP_DISTANCE);
    }

    @Override
    public String getShapeInfo() {

        if (parents != null && parents[0] instanceof ParentShapeArray2D) {
            return parents[0].getShapeInfo();
        }

        return new StringBuilder("ParabolaArc")
                .append(" [ ")
                .append("a = ").append(MathUtils.formatValue(a, false))
                .append(", ").append('\u0398').append(" = ").append(MathUtils.formatValue(theta, true))
                .append("]").toString();
    }
}
