/*
 * Keeps a body on a parametric curve during each step. The body is moved to the curve point for
 * the parameter the curve gives at its position, and its velocity is replaced by the tangential
 * part. In ideal mode the speed is then rescaled by the work gravity does over that move. The
 * constraint force implied by the velocity change is stored for getForce. The curve holds the
 * expressions, and isValidExpr mirrors curve.isDefined(), so apply does nothing while the curve is
 * undefined.
 */
package org.dornenor.simphy.dynamics.controllers;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.ParametricCurve2D;

public class PathController extends AbstractBodyController {

    /**
     * Rotation angle of the body, captured each time a non-null body is attached through setBody.
     */
    protected double initAngle = 0;
    ParametricCurve2D curve;
    /**
     * Last constraint force computed. Each apply that passes its guards assigns a new vector;
     * otherwise the previous value remains.
     */
    protected Vector2 force = new Vector2();
    private boolean ideal = false, keepBodyAligned = false;

    public PathController(SimphyBody body) {
        this(body, "", "");
    }

    public PathController(SimphyBody body, String xFunction, String yFunction) {
        super(body);
        this.name = "Path";
        curve = new ParametricCurve2D(xFunction, yFunction);
        this.xExpr = xFunction;
        this.yExpr = yFunction;
        isValidExpr = curve.isDefined();
    }

    @Override
    public boolean isVector() {
        return true;
    }

    @Override
    public void setExpressions(String exprFnX, String exprFnY) {
        curve.setExpressions(exprFnX, exprFnY);
        this.xExpr = exprFnX;
        this.yExpr = exprFnY;
        isValidExpr = curve.isDefined();
    }
    
    @Override
    protected boolean evaluateValue(){
        //ignore this method
        return super.evaluateValue();
    }

    @Override
    public void setBody(SimphyBody body) {
        super.setBody(body);

        if (body != null) {
            initAngle = body.getTransform().getRotationAngle();
        }
    }

    @Override
    public void apply(double stepFrequency) {
        // Returns without touching the body when there is no body, it is asleep, it has zero mass,
        // or the curve is undefined.
        if (body == null || body.isAsleep()
                || body.getMassValue() == 0 || !isValidExpr) {
            return;
        }

        Vector2 Po = body.getPosition();
        double t = curve.t(body.getPosition());
        Vector2 Pt = curve.point(t);
        Vector2 velocity = body.getVelocity();
        Vector2 tangent = curve.tangent(t);
        // Projection keeps only the tangential part: velocity (3,4) with a tangent along x gives
        // (3,0).
        Vector2 newVelocity = velocity.project(tangent);
        if (ideal) {
            // v² + 2g·d, where d is the snap displacement. For example, v²=9, g=(0,-9.8) and
            // d=(0,-0.5) give 9+9.8=18.8, so the speed is about 4.34.
            double value = velocity.getMagnitudeSquared() + (2 * body.getWorld().getGravity().dot(Pt.difference(Po)));
            double magn;
            // A negative energy term means the body cannot reach this point, so the speed is set
            // to zero instead of taking the square root of a negative number.
            if (value < 0) {
                magn = 0;
            } else {
                magn = Math.sqrt(value);
            }
            newVelocity.setMagnitude(magn);
        }

        // Force is mass times the velocity change divided by stepFrequency. A change of (0,2) with
        // mass 3 and stepFrequency 0.5 gives (0,12). It is only stored, not applied to the body.
        Vector2 accElevated = newVelocity.difference(velocity);
        force = accElevated.multiply(body.getMassValue() / stepFrequency);

        // Alignment stops any spin and sets the rotation to the tangent's direction angle.
        if (keepBodyAligned) {
            body.setAngularVelocity(0);
            body.setRotation(tangent.getDirection());
        }

        body.setPosition(Pt);
        body.setLinearVelocity(newVelocity);
        name = "N";
    }

    @Override
    public String getUnit() {
        return "";
    }

    public Vector2 getForce() {
        return force;
    }

    public void setIdeal(boolean ideal) {
        this.ideal = ideal;
    }

    public boolean isIdeal() {
        return ideal;
    }

    public void setKeepBodyAligned(boolean keepAligned) {
        this.keepBodyAligned = keepAligned;
    }

    public boolean isKeepBodyAligned() {
        return keepBodyAligned;
    }

    public ParametricCurve2D getCurve() {
        return curve;
    }
}
