package org.dornenor.simphy;
import static java.lang.Math.PI;
import static java.lang.Math.abs;
import static java.lang.Math.tan;

import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.JFrame;
import javax.swing.JSpinner;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Parabola;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Slice;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.gear.GearBodyFactory;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SymbolUtils;

/**
 * Main window that hosts the GL canvas and handles its events; createBody turns a drag from a
 * press point to the current point into a preview body for the active tool.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener,
        ComponentListener, FocusListener, WindowListener, PropertyChangeListener
{

    public WorldSimulation simulation;
    public WorldCamera camera;
    public StatusBar statusBar;
    private Dimension canvasSize;
    public WorldCanvas worldCanvas = new WorldCanvas();
    public final GestureListener inputState2;
    protected String labelText;
    private JSpinner angleSpinner;
    public Color backgroundColor;

     /**
      * Also the tolerance under which an oval or capsule drag becomes a disc.
      */
     private double gridSpacing = 0.25; //in meters

    public SimphyBody selectedBody2;

    private SimphyForce forceArrow;

    public Vector2 mousePosition = new Vector2();

    //----------------MODE CODES-----------------//
    public final int MENU_CODE_17 = 17;
    public final int MENU_CODE_18 = 18;
    public final int MODE_AXIS_ANGLE = 21;
    public final int MODE_ARROW_SCALE = 32;

    private double baseZoom = -1.0;
    private Vector2 lastMousePosition = null;
    public String statusText = "";
    private SimphyBody snapBody = null;
    /**
     * World-unit tolerance for squaring up drags, the minimum drag length and snapping to a body
     * centre.
     */
    private float handleScale = 0.1F;

    /**
     * Canvas that reports a surface scaled by RenderUtilities.PIXEL_SCALE_FACTOR whenever the
     * toolkit surface is not already larger than the component.
     */
    public class ScaledGLCanvas extends GLCanvas
    {

        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }

        @Override
        public int getSurfaceWidth() {
            // A surface wider than the component is already scaled and is returned as is;
            // otherwise, with an 800-wide component and a factor of 2, this reports 1600.
            int width = super.getSurfaceWidth();
            return width > getWidth()
                   ? width
                   : (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int height = super.getSurfaceHeight();
            return height > getHeight()
                   ? height
                   : (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }

    /**
     * Builds a body from press point pc and current point pm for tool code mode, or returns null
     * when the drag is too short or no shape results. pm, and for modes 35 and up pc too, may be
     * changed in place.
     */
    private SimphyBody createBody(Vector2 pc, Vector2 pm, int mode) {
        // A drag within handleScale of level or plumb is squared up by writing into the caller's
        // pm, e.g. pc (0,0) and pm (2,0.05) give pm (2,0).
        if (abs(pc.y - pm.y) < handleScale) {
            pm.y = pc.y;
        }
        if (abs(pc.x - pm.x) < handleScale) {
            pm.x = pc.x;
        }

        Vector2 p, point;
        Convex c = null;
        // modes from 35 on work with the raw points, the others snap to the grid
        p = mode >= 35 ? pc : snapToGrid(pc);
        point = mode >= 35 ? pm : snapToGrid(pm);
        Vector2 centre;
        // A snapped drag shorter than handleScale makes no body, so a plain click never yields a
        // zero-sized shape.
        if (mode < 35 && p.distance(point) < handleScale) {
            return null;
        }

        if (inputState2.isCtrlDown() && mode > 0) {
            switch (mode) {
                case 23:
                    p = Vector2.interpolate(p, point, -0.5);
                    break;
                default:
                    p = Vector2.interpolate(p, point, -0.5);
            }
        }
        centre = p.sum(point).multiply(0.5);
        double w = abs(point.x - p.x);
        double h = abs(point.y - p.y);
        SimphyBody body = new SimphyBody();
        statusText = "";
        double radius;

        switch (mode) {
            case -1:
            case 0: //draw ruler
            case 6: //draw block
                Vector2 diag = p.difference(point);
                // A zero width or height cannot form a rectangle, so no body is made.
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                c = Geometry.createRectangle(abs(diag.x), abs(diag.y));
                BodyFixture f = new BodyFixture(c);
                f.setFriction(0.4);
                f.setRestitution(0.4);
                f.setUserData("Rectangle");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName(mode == 6 ? "Block" : "Ruler");
                // The shape is built around the origin and the body is moved to the drag midpoint.
                body.translate(((p.sum(point)).multiply(0.5)));
                Rectangle r = (Rectangle) c;
                if (mode != 0) {
                    statusText =
                            ("W=" + MathUtils.roundOffTo2DecPlaces(r.getWidth()) + "m, H="
                                    + MathUtils.roundOffTo2DecPlaces(r.getHeight()) + "m");
                }
                break;
            case 4: //draw disc
                // The drag is a diameter here: (0,0) to (3,4) gives radius 2.5 centred at (1.5,2).
                radius = p.distance(point) / 2;
                c = Geometry.createCircle(radius);
                f = new BodyFixture(c);
                f.setRestitution(0.5);
                f.setFriction(0.5);
                f.setUserData("Disc");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName((mode == 4) ? "Disc" : "Protractor");
                body.translate(centre);
                statusText = Messages.lookup("statusbar.radius") +
                        MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m";
                break;
            case 5: //draw ring
                radius = p.distance(point) / 2;
                c = Geometry.createRing(radius);
                f = new BodyFixture(c);
                f.setDensity(0.5);
                f.setRestitution(0.5);
                f.setFriction(0.5);
                f.setUserData("Ring");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Ring");
                body.translate(centre);
                statusText = Messages.lookup("statusbar.radius") +
                        (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                break;
            case 7: //draw rod
                diag = p.difference(point);
                // The segment is built in world coordinates and shifted so its midpoint is the
                // local origin, then the body is moved back; p (1,1) and point (3,1) give a body
                // at (2,1) with ends at (−1,0) and (1,0).
                c = Geometry.createSegment(p, point);
                Vector2 midpoint = p.sum(point).multiply(0.5);
                c.translate(midpoint.getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Segment");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Rod");
                statusText = "L=" + MathUtils.roundOffTo2DecPlaces(diag.getMagnitude()) + "m";
                body.translate(midpoint);
                break;
            case 8: //draw fixed disc
                // Here the drag is a radius; a radius under 10 after camera scaling makes a disc
                // spinning at a fixed 2 rad/s, anything larger a gear.
                radius = p.distance(point);
                Vector2 quarter = Vector2.interpolate(p, point, 1);
                if ((radius * camera.getScale() < 10)) {
                    c = Geometry.createCircle(radius);
                    f = new BodyFixture(c);
                    f.setFriction(1.0);
                    f.setRestitution(0.50);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setAngularVelocity(2);
                    body.setAsleep(false);
                    body.setMassData(MassType.INFINITE);
                    body.setMassType(MassType.FIXED_ANGULAR_VELOCITY);
                    body.setName("Disc");
                    body.translate(quarter.sum(point).multiply(0.5));
                    break;
                }
                body = GearBodyFactory.createGearBody(quarter, point);
                if (body == null) {
                    return null;
                }
                // The gear body keeps its own fixtures; c is set only so the final null check does
                // not discard it.
                c = Geometry.createCircle(radius);
                body.setActive(true);
                if (GearBodyFactory.circular) {
                    body.translate(quarter);
                } else {
                    body.translate(quarter.sum(point).multiply(0.5));
                }

                break;
            case 9: //draw Plane
                // The cast requires the world bounds to be ConvexBounds; a plane that clips to
                // nothing leaves c null and no body is made.
                AABB aabb = ((ConvexBounds) simulation.getWorld().getBounds())
                        .getBounds().createAABB();
                c = ShapeBodies.clipPolygon(new Rectangle(aabb.getWidth(), aabb.getHeight()), point,
                        p);
                if (c == null) {
                    break;
                }
                body = new PlaneBody(point, p, c);
                body.setName("Plane");
                Vector2 dp = (point.difference(p));
                double theta =
                        new Vector2(1.0, 0.0).getAngleBetween(dp);
                // A leftward plane has an angle of PI and is shown as 0° with slope 0.
                if (abs(theta) >= PI) {
                    theta = 0;
                }
                double slope = MathUtils.roundOffToPreferredSigFigures(tan(theta));
                // At 90° the tangent is huge but finite, so the slope is shown as infinity
                // instead.
                if ((MathUtils.roundOffTo2DecPlaces(Math.toDegrees(abs(theta))) == 90)) {
                    slope = Double.POSITIVE_INFINITY;
                }
                statusText = Messages.lookup("statusbar.angle") + " "
                        + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(abs(theta)))
                        + SymbolUtils.DEGREE_STRING + ", "
                        + Messages.lookup("statusbar.slope") + " " + slope;
                break;
            case 24: //draw oval
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                // When width and height differ by less than gridSpacing a disc is made; 0.707 ×
                // diagonal / 2 is half the side of a square drag, so 2 × 2 gives a radius of about
                // 1.0.
                if (abs(abs(diag.x) - abs(diag.y)) < gridSpacing) {
                    c = Geometry.createCircle((0.707 * p.distance(point)) / 2);
                    f = new BodyFixture(c);
                    f.setRestitution(0.5);
                    f.setFriction(0.5);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setMassData(MassType.NORMAL);
                    body.setName("Disc");
                    body.translate((p.sum(point)).multiply(0.5));
                    statusText = Messages.lookup("statusbar.radius") +
                            (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                    break;
                }
                c = Geometry.createEllipse(abs(diag.x), abs(diag.y));
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Ellipse");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Oval");
                body.translate((p.sum(point)).multiply(0.5));
                Ellipse ellipse = (Ellipse) c;
                statusText = "W=" + MathUtils.roundOffTo2DecPlaces(ellipse.getWidth()) + "m, H="
                        + MathUtils.roundOffTo2DecPlaces(ellipse.getHeight()) +
                        "m";
                break;
            case 29:
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                if (diag.y > 0) {
                    c = Geometry.createRightTriangle(abs(diag.x), abs(diag.y), (diag.x > 0));
                } else {
                    c = Geometry.createRightTriangle(abs(diag.x), abs(diag.y), diag.x < 0);
                }
                f = new BodyFixture(c);
                f.setFriction(0.2);
                f.setRestitution(0.0);
                f.setUserData("Triangle");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Triangle");
                if (diag.y > 0) {
                    // These weights place the body at the triangle's centroid, a third of each leg
                    // from the right-angle corner, which sits at (p.x, point.y) when the press is
                    // above the release and at (point.x, p.y) otherwise.
                    body.translate(p.x * 0.67 + point.x * 0.33,
                            p.y * 0.33 + point.y * 0.67);
                } else {
                    body.translate(p.x * 0.33 + point.x * 0.67,
                            p.y * 0.67 + point.y * 0.33);
                }
                aabb = c.createAABB();
                statusText = ("L=" + MathUtils.roundOffTo2DecPlaces(aabb.getWidth()) + "m, " +
                        "H=" + MathUtils.roundOffTo2DecPlaces(aabb.getHeight()) + "m");
                break;
            case 28:
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                double width = abs(diag.x);
                // The height is doubled from the drag; the parabola is recentred first so its
                // vertex is relative to the body origin before placing it against p.
                double height = 2 * abs(diag.y);
                c = Geometry.createParabola(width, height);
                c.translate(c.getCenter().getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.2);
                f.setRestitution(0.0);
                f.setUserData("Parabola");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Parabola");
                if (diag.x > 0) {
                    body.rotate(PI);
                    body.translate(p.sum(((Parabola) c).getVertex()));
                } else {
                    body.translate(p.difference(((Parabola) c).getVertex()));
                }
                statusText = "W=" + MathUtils.roundOffTo2DecPlaces(((Parabola) c).getWidth()) + "m, " +
                        "H=" + MathUtils.roundOffTo2DecPlaces(((Parabola) c).getHeight()) + "m";
                break;
            case 23: //draw slice
                double angle = abs(point.difference(p).getAngleBetween(
                        new Vector2(1.0, 0.0)));
                // The sweep is kept between 0.1 and PI − 0.1 so the slice never shrinks to
                // nothing. Past PI/2 the complementary sweep is built and turned by PI; an angle
                // of 2.0 rad gives 2π − 4 ≈ 2.28 rad.
                if (angle < 0.1) {
                    angle = 0.1;
                }
                if (angle <= (PI / 2)) {
                    c = Geometry.createSlice(p.distance(point), 2 * angle);
                } else {
                    if (angle > (PI - 0.1)) {
                        angle = PI - 0.1; //to prevent size reduction to zero
                    }
                    c = Geometry.createSlice(p.distance(point), (2 * PI) - (2 * angle));
                }
                c.translate(c.getCenter().getNegative());
                f = new BodyFixture(c);
                f.setFriction(0.5);
                f.setRestitution(0.5);
                f.setUserData("Pie");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Slice");
                if (angle > PI / 2) {
                    // Rotating about (0,0) while the body is still at the origin turns it about
                    // its own origin; doing this after the translate would swing it around the
                    // world origin.
                    body.rotate(PI, 0.0, 0.0);
                    body.translate(p.sum(((Slice) c).getCircleCenter()));
                } else {
                    body.translate(p.difference(((Slice) c).getCircleCenter()));
                }
                statusText = (Messages.lookup("statusbar.radius") +
                        MathUtils.roundOffTo2DecPlaces(c.getRadius())) + "m, "
                        + "Theta="
                        + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(angle)) + "\u00B0";
                break;
            case 30: //draw capsule
                diag = p.difference(point);
                if (diag.x == 0 || diag.y == 0) {
                    return null;
                }
                if (abs(abs(diag.x) - abs(diag.y)) < gridSpacing) {
                    c = Geometry.createCircle((0.707 * p.distance(point)) / 2);
                    f = new BodyFixture(c);
                    f.setRestitution(0.5);
                    f.setFriction(0.5);
                    f.setUserData("Disc");
                    body.addFixture(f);
                    body.setMassData(MassType.NORMAL);
                    body.setName("Disc");
                    body.translate((p.sum(point)).multiply(0.5));
                    statusText = Messages.lookup("statusbar.radius") +
                            (MathUtils.roundOffTo2DecPlaces(c.getRadius()) + "m");
                    break;
                }
                c = Geometry.createCapsule(abs(diag.x), abs(diag.y));
                // Taller than wide: the capsule is built horizontal, turned upright, and the body
                // turned back.
                if (abs(diag.x) < abs(diag.y)) {
                    c.rotate(PI / 2);
                }
                f = new BodyFixture(c);
                f.setFriction(0.0);
                f.setRestitution(0.0);
                f.setUserData("Capsule");
                body.addFixture(f);
                body.setMassData(MassType.NORMAL);
                body.setName("Capsule");
                if (abs(diag.x) < abs(diag.y)) {
                    body.rotate(-PI / 2);
                }
                body.translate((p.sum(point)).multiply(0.5));
                Capsule capsule = (Capsule) c;
                if (mode != 0) {
                    statusText = ("L=" + MathUtils.roundOffTo2DecPlaces(capsule.getLength()) + "m, " +
                            "R=" + MathUtils.roundOffTo2DecPlaces(capsule.getRadius()) + "m");
                }
                break;
            case 32:
                createBody(p, point, inputState2.isReleased(1));
                break;
            case 35: //measure angle
                if (MathUtils.approxEqual(pc, pm)) {
                    return null;
                }
                // For modes from 35 on, point is the same object as pm, so moving pm onto the snap
                // body's centre moves point as well.
                if (snapBody != null && pm.distance(snapBody.getWorldCenter()) < handleScale) {
                    pm.set(snapBody.getWorldCenter());
                }
                Convex line = Geometry.createSegment(new Vector2(), point.difference(p));
                double arcAngle = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                double length = point.distance(p);
                Segment baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(0.6, 0.0));
                // arc marker between the drawn line and the horizontal, in whichever quadrant it lies
                if (arcAngle <= PI / 2 && arcAngle > 0.0) {
                    c = Geometry.createSlice(0.3, arcAngle);
                    c.rotate(arcAngle / 2);
                } else if (arcAngle >= PI / 2 && arcAngle < PI) {
                    c = Geometry.createSlice(0.3, PI - arcAngle);
                    c.rotate(PI / 2 + arcAngle / 2);
                    arcAngle = PI - arcAngle;
                    baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(-0.6, 0.0));
                } else if (arcAngle < 0.0 && arcAngle >= -PI / 2) {
                    c = Geometry.createSlice(0.3, -arcAngle);
                    c.rotate(arcAngle / 2);
                    arcAngle = -arcAngle;
                } else if (arcAngle > -PI && arcAngle <= -PI / 2) {
                    c = Geometry.createSlice(0.3, PI + arcAngle);
                    c.rotate(-PI / 2 + arcAngle / 2);
                    arcAngle += PI;
                    baseLine = Geometry.createSegment(new Vector2(0.0, 0.0), new Vector2(-0.6, 0.0));
                }
                body.addFixture(new BodyFixture(line));
                // A line lying on the horizontal needs no base line.
                if (arcAngle != 0.0 && arcAngle != PI) {
                    body.addFixture(new BodyFixture(baseLine));
                }
                // The 0.3-radius arc is drawn only when the line is longer than the arc.
                if (c != null && length > 0.3f) {
                    body.addFixture(new BodyFixture(c));
                }
                // c becomes the line so the body survives the final null check even without an
                // arc.
                c = line;
                body.setOpacity(40);
                body.setName("Angle_Measure");
                body.translate(p);
                if (abs(arcAngle) > PI) {
                    arcAngle = 0;
                }
                statusText = MathUtils.roundOffTo2DecPlaces(point.distance(p)) + Messages.lookup("unit.length")
                        + ", " + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(arcAngle)) + "\u00B0";
                statusBar.showMessage(statusText);
                break;
            case 36: //select body and change angle only
                if (p.approxEqual(point)) {
                    return null;
                }
                double angle3 = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                // Selection centre and angle are set even when no body is found; with a body they
                // are set again from the possibly snapped centre.
                AppSettings.selectionCenter = p;
                AppSettings.selectionAngle = angle3;
                org.dornenor.simphy.dynamics.SimphyBody selectedBody = findTouchableBodyAt(simulation.world, p);
                if (AppSettings.getSelectedBody() != selectedBody) {
                    AppSettings.setSelectedBody(selectedBody);
                }
                if (selectedBody != null) {
                    if (isNear(p, selectedBody.getWorldCenter())) {
                        // p is the caller's pc here, so snapping it to the body centre changes the
                        // caller's vector.
                        p.set(selectedBody.getWorldCenter());
                    }
                    AppSettings.selectionCenter = p;
                    AppSettings.selectionAngle = angle3;
                    mousePosition = selectedBody.getLocalPoint(p);
                    // Keeps the drawn angle relative to the body's current rotation; a 30° line on
                    // a body turned 10° gives 20°.
                    AppSettings.selectionOffset =
                            AppSettings.selectionAngle -
                                    selectedBody.getTransform().getRotationAngle();
                }
                this.statusText = MathUtils.roundOffTo2DecPlaces(Math.toDegrees(angle3)) + "\u00B0";
                angleSpinner.setValue(Math.round(Math.toDegrees(angle3)));
                statusBar.showMessage("Origin at " + MathUtils.createRoundOffVector(p).toString() +
                        " & Inclination = " + this.statusText);
                break;
            case 37: //set gravity
                if (p.approxEqual(point)) {
                    return null;
                }
                Vector2 g = p.to(point);
                // Drag length is divided by the minimum speed setting; a 2 m drag with a setting
                // of 0.2 gives 10 m/s².
                g.multiply(1.0 / org.dornenor.simphy.AppSettings.getMinimumSpeed());
                forceArrow = new SimphyForce(null, g, p);
                // c stays null, so gravity changes but no body is returned; the zoom and pan modes
                // below likewise act on the camera and return null.
                simulation.world.setGravity(g);
                org.dornenor.simphy.AppSettings.gravity = g;
                double theta2 = new Vector2(1.0, 0.0).getAngleBetween(point.difference(p));
                statusText = "";
                statusBar.showMessage("Gravity set to "
                        + MathUtils.toVectorNotation(AppSettings.gravity, " m/s\u00B2"));
                break;
            case 38: //zoom by dragging
                if (p.approxEqual(point)) {
                    return null;
                }
                Vector2 mid = p.sum(point).multiply(0.5);
                // The -1 sentinel means no drag has started; the scale and mouse position from the
                // first event are kept, so zoom follows the whole drag instead of compounding on
                // each event.
                if (baseZoom == -1) {
                    baseZoom = camera.getScale();
                }
                diag = new Vector2(inputState2.getPosition().x,
                        inputState2.getPosition().y);
                if (lastMousePosition == null) {
                    lastMousePosition = diag;
                }
                diag = lastMousePosition.to(diag);
                // Zoom is 1.05 to the power of (dx − dy) / 10 pixels moved since the drag began;
                // moving 100 pixels right zooms by 1.05^10 ≈ 1.63.
                camera.zoomToAboutPoint(
                        baseZoom * Math.pow(1.05, ((double) (diag.x - diag.y)) /
                                (10)),
                        p.difference(screenToWorld(new Vector2(canvasSize.width / 2,
                                canvasSize.height / 2))));
                break;
            case 39: //pan by dragging
                if (p.approxEqual(point)) {
                    return null;
                }
                diag = p.to(point);
                if (lastMousePosition == null) {
                    // The offset at the start of the drag is kept; each event resets the camera
                    // and applies that offset plus the total drag, so panning does not accumulate.
                    lastMousePosition = camera.getOffset().copy();
                }
                camera.toOrigin();
                camera.translate(diag.sum(lastMousePosition));
                break;
            default:
                c = null;
        }
        if (c == null) {
            return null;
        }

        // Drawn bodies start with no damping whatever the defaults are.
        body.setLinearDamping(0);
        body.setAngularDamping(0);

        // One z-order above the last body so the new body draws on top; in an empty world the
        // default is kept.
        int n = simulation.getWorld().getBodyCount();
        if (n > 0) {
            body.setzOrder(((SimphyBody) simulation.getWorld().getBody(n - 1)).getzOrder() + 1);
        }
        if (mode == 0) {
            body.setOutlineColor(Color.RED);
            body.setFillColor(Color.fromInts(255, 0, 0, 100));
            body.setOpacity(30);
            statusText = "";
        } else if (mode == -1) {
            body.setOutlineColor(Color.BLUE.brighter());
            body.setFillColor(Color.fromInts(21, 183, 255, 255));
            body.setOpacity(20);
            statusText = "";
        } else if (mode <= 35) {
            // While simulating, the fill matches the background so the preview shows mainly as an
            // outline; opacity is capped at 75.
            body.setFillColor(!AppSettings.isSimulating() ? AppSettings.getBodyFillColor() : backgroundColor);
            body.setOutlineColor(!AppSettings.isSimulating() ? AppSettings.getBodyOutlineColor()
                    : AppSettings.darkTheme ? backgroundColor.brighter() : backgroundColor.darker());
            body.setOpacity(Math.min(75, AppSettings.maxTrailLength));
        }

        return body;

    }


}
