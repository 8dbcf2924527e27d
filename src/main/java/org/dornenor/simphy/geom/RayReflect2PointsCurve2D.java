/*
 * Traces light from the first point through the second until it meets a curve, then builds an
 * incident segment, a reflected ray and possibly a refracted ray at the hit point. update resets
 * all three children to undefined and rebuilds them from the parents and two expression
 * parameters: the reflection coefficient and the refractive index. getChild exposes the children
 * in that order. When both rays exist, render splits alpha between them using the stored
 * reflectivity.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class RayReflect2PointsCurve2D extends ParentShapeArray2D {

    Segment2D incident;
    Ray2D reflectedRay, refractedRay;
    /**
     * Alpha given to the reflected ray in render; the refracted ray gets 1 minus this. Only the
     * refraction branch of update overwrites it.
     */
    float reflectivity = 0.5f;

    public RayReflect2PointsCurve2D(Point2D pt1, Point2D pt2, Curve2D curve) {
        this(pt1, pt2, curve, "1", "1.5");
    }

    public RayReflect2PointsCurve2D(Point2D pt1, Point2D pt2, Curve2D curve, String reflectCoeff, String refractiveIndex) {
        parents = new Shape2D[]{pt1, pt2, curve};
        incident = new Segment2D();
        reflectedRay = new Ray2D();
        refractedRay = new Ray2D();
        params = new String[]{reflectCoeff, refractiveIndex};
        update();
    }

    @Override
    public EditInfo getEditInfo(int index) {
        if (index == 0) {
            return editInfo.set("Reflective Coefficient", params[0], null);
        } else if (index == 1) {
            return editInfo.set("RefractiveIndex", params[1], null);
        }
        return null;
    }

    @Override
    public void setEditValue(int index, Object value) {
        if (index == 0) {
            params[0] = value + "";
        } else if (index == 1) {
            params[1] = value + "";
        }
    }

    @Override
    public void update() {
        // Everything starts undefined, so any early return below leaves no child marked as valid
        // from an earlier configuration.
        isDefined = false;
        incident.isDefined = false;
        reflectedRay.isDefined = false;
        refractedRay.isDefined = false;

        if ((parents[0] == null || parents[1] == null)) {
            return;
        }

        if ((parents[0] != null && !parents[0].isDefined()) || (parents[1] != null && !parents[1].isDefined())) {
            return;
        }

        Vector2 pt1 = ((Point2D) parents[0]).pt;
        Vector2 pt2 = ((Point2D) parents[1]).pt;
        Curve2D curve = ((Curve2D) parents[2]);

        if (pt1 == null || pt2 == null || pt1.equals(pt2)) {
            return;
        }

        TMP_RAY.set(pt1, pt2);

        Vector2 intr = null;
        Vector2[] intrs = CurveUtils.getIntersections(curve, TMP_RAY, pt2);
        if (intrs != null) {
            for (Vector2 intrs1 : intrs) {
                // A hit counts only if it lies on the ray from pt1 through pt2 and is not the
                // start point itself. The first such entry in the returned array is used.
                if (TMP_RAY.contains(intrs1) && !MathUtils.approxEqual(intrs1, pt1)) {
                    intr = intrs1;
                    break;
                }
            }
        }
        if (intr == null) {
            return;
        }
        incident.set(pt1, intr);

        double t = curve.t(intr);

        double r = 0.5, index = 1.5;
        // If either expression fails to evaluate, update stops with every child still undefined.
        try {
            r = MathUtils.evaluateExpression(params[0], null, null);
            index = MathUtils.evaluateExpression(params[1], null, null);
        } catch (Exception ex) {
            return;
        }

        Vector2 idir = incident.getDirection();

        // The normal is flipped to face against the incident direction. This makes c below
        // non-negative, which the vector refraction formula relies on.
        Vector2 normal = curve.tangent(t).right();
        if (normal.dot(idir) > 0) {
            normal.negate();
        }

        double p = 1 / index;
        // c is the cosine of the incidence angle, and det is 1 - p^2 sin^2 of that angle. For
        // example, p = 1/1.5 and c = 0.6 give det = 1 - 0.444 * 0.64 ≈ 0.716.
        double c = -normal.x * idir.x - normal.y * idir.y;
        double det = 1.0 - p * p * (1.0 - c * c);

        // A negative det means total internal reflection, and a coefficient of exactly 1 also
        // gives reflection only. The direction i + 2c·n mirrors the incident direction across the
        // surface, and the refracted ray stays undefined.
        if (det < 0.0 || r == 1.0) {
            reflectedRay.set(intr.x, intr.y, idir.x + 2 * c * normal.x, idir.y + 2 * c * normal.y);
        } else {
            double radix = Math.sqrt(det);
            double Rh = Math.pow((p * c - radix) / (p * c + radix), 2);
            double Rv = Math.pow((p * radix - c) / (p * radix + c), 2);
            double R = r;

            // Snell's law in vector form: p·i + (p·c - sqrt(det))·n.
            refractedRay.set(intr.x, intr.y, p * idir.x + (p * c - radix) * normal.x, p * idir.y + (p * c - radix) * normal.y);
            // A coefficient of zero or less leaves the reflected ray undefined, so render draws
            // only the refracted ray.
            if (R > 0) {
                reflectedRay.set(intr.x, intr.y, idir.x + 2 * c * normal.x, idir.y + 2 * c * normal.y);
                reflectivity = (float) R;
            } else {
                reflectivity = 0;
            }
        }
        isDefined = true;
    }

    @Override
    public String getShapeInfo() {
        return "Ray " + name + "from " + parents[0].getName() + " to " + parents[1].getName();
    }

    @Override
    public int getChildrenCount() {
        return 3;
    }

    @Override
    public Shape2D getChild(int i) {
        if (i == 0) {
            return incident;
        } else if (i == 1) {
            return reflectedRay;
        } else if (i == 2) {
            return refractedRay;
        }
        return null;
    }

    @Override
    public void render(GL2 gl) {
        if (drawColor != null) {
            RenderUtilities.setColor(gl, drawColor);
        }
        // When either ray is missing, whatever is defined is drawn in the current colour with no
        // alpha split.
        if (!reflectedRay.isDefined || !refractedRay.isDefined) {
            this.incident.renderAsRay(gl);
            if (reflectedRay.isDefined) {
                reflectedRay.render(gl);
            }
            if (refractedRay.isDefined) {
                refractedRay.render(gl);
            }
            return;
        }

        this.incident.renderAsRay(gl);
        // The current colour's alpha is replaced so the two rays share the light. A reflectivity
        // of 0.3, for example, draws the reflected ray at alpha 0.3 and the refracted ray at 0.7.
        float[] color = RenderUtilities.getCurrentColor(gl);
        color[3] = reflectivity;
        gl.glColor4fv(color, 0);
        reflectedRay.render(gl);
        color[3] = 1 - reflectivity;
        gl.glColor4fv(color, 0);
        refractedRay.render(gl);
    }
}
