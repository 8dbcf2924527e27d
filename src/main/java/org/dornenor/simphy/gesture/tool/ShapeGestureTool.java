/*
 * Turns a pointer stroke into an action in the physics world. begin clears the buffers and stores
 * the start point. moveTo appends screen points and their times. end runs the recognizer on
 * strokes of five or more points, then smoothPoints and createShape. createShape converts the
 * corners to world space and chooses among several outcomes: linking, deleting or splitting
 * bodies, a plane, joints, pause, gravity, selection, or a new body. The choice rests on corner
 * count, whether the stroke is closed, template name, score and mode. draw renders the stroke
 * while it is being drawn.
 */
package org.dornenor.simphy.gesture.tool;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.RaycastResult;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.shapes.AreaBodyConverter;
import org.dornenor.simphy.shapes.ShapeBodies;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gesture.GestureContext;
import org.dornenor.simphy.gesture.GestureRecognizer;
import org.dornenor.simphy.gesture.GestureRecognizer2;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.renderer.RenderUtilities;

public class ShapeGestureTool extends InteractionTool {

    /**
     * Built once in the constructor, which also loads its templates; every end reuses it.
     */
    protected GestureRecognizer2 recognizer;
    /**
     * Result of the last recognize call; begin resets it to null.
     */
    protected GestureContext match;
    /**
     * Raw stroke in screen coordinates. It is cleared by begin, by a rejected short stroke and
     * after a recognized stroke, but not when recognize returns null, so draw keeps showing an
     * unrecognized stroke.
     */
    protected Vector<Vector2> gesturePoints = new Vector<Vector2>();
    /**
     * Corner points from findCorners for the stroke being handled, still in screen space.
     */
    protected Vector<Vector2> shapePoints = new Vector<Vector2>();
    /**
     * Seconds per moveTo point; the start point has none, so this is one entry shorter than
     * gesturePoints.
     */
    protected Vector<Double> timestamps = new Vector<Double>();
    /**
     * World-space copies of shapePoints, rebuilt on each createShape call.
     */
    private Vector2[] corners;
    private static TaggedLogger log = TaggedLogger.forTag(ShapeGestureTool.class.getName());
    /**
     * Box of the last closed or circle stroke that reached the selection step.
     */
    AABB selectionBounds = null;
    /**
     * Set by countPauses and read in createShape to reject circles drawn with hesitations.
     */
    private int pauseCount = 0;

    public ShapeGestureTool(SimphyFrame app, World world) {
        super(app, world);
        recognizer = new GestureRecognizer2(null);
        recognizer.loadTemplates();

    }

    @Override
    public synchronized void begin(World world, Vector2 start) {
        // super.begin also resets mode to 0, so a mode must be set after begin to affect this
        // stroke.
        super.begin(world, start);
        log.info("Gesture Action Begins");
        gesturePoints.clear();
        shapePoints.clear();
        timestamps.clear();
        // The start point gets no timestamp; only moveTo appends one.
        gesturePoints.add(start);
        active = true;
        match = null;
    }

    @Override
    public synchronized void moveTo(Vector2 currentPoint) {
        if (!active) {
            return;
        }
        gesturePoints.add(currentPoint);
        // Milliseconds divided by 1000 gives fractional seconds, e.g. 12345 ms becomes 12.345,
        // matching the 0.2 s pause test.
        lastTime = System.currentTimeMillis() / 1000d;
        timestamps.add(lastTime);
    }

    @Override
    public synchronized void end(Vector2 endPoint) {
        // The superclass clears active first, so getCurrentPoint returns null from here on and
        // moveTo ignores further points.
        super.end(endPoint);
        if (world == null)
            return;
        log.info("Gesture Action Ends");
        // Four or fewer points are treated as a click, not a gesture, and discarded.
        if (gesturePoints.size() < 5) {
            gesturePoints.clear();
            shapePoints.clear();
            timestamps.clear();
            return;
        }
        // Times only the recognize call, in milliseconds, for the debug message.
        long time = System.currentTimeMillis();
        match = recognizer.recognize(gesturePoints);
        double elapsed = System.currentTimeMillis() - time;
        if (match != null) {
            String msg = "New Gesture Detected : " + match.template.name + " score ";
            // Score 0.834 prints as 83%, and the angle is converted from radians to degrees.
            msg += Math.round(match.score * 100d) + "%" + " angle =" + Math.toDegrees(match.angle) + " degree in time " + elapsed + "ms";

            if (SimphyFrame.debugMode) {
                System.out.println(msg);
            }

            // Must run before createShape, which reads the shapePoints and pauseCount it sets.
            smoothPoints();
            createShape(match, shapePoints);
            gesturePoints.clear();
            shapePoints.clear();
            timestamps.clear();
        }
    }

    /**
     * Counts the points at which the stroke paused for more than 0.2 seconds.
     */
    protected void countPauses() {
        // The first loop totals distance and time over the stroke; only the second loop feeds
        // pauseCount.
        double dt = 0, totalTime = 0, totalDist = 0, dis = 0;
        for (int i = 0; i < timestamps.size(); i++) {
            dt = 0;
            dis = 0;
            if (i < timestamps.size() - 1) {
                dis = gesturePoints.get(i + 1).distance(gesturePoints.get(i));
                dt = timestamps.get(i + 1) - timestamps.get(i);
            }
            totalDist += dis;
            totalTime += dt;
        }
        double avrgSpeed = totalDist / totalTime;
        Vector<Vector2> pauses = new Vector<Vector2>();
        for (int i = 0; i < timestamps.size() - 1; i++) {
            dt = timestamps.get(i + 1) - timestamps.get(i);
            dis = gesturePoints.get(i + 1).distance(gesturePoints.get(i));
            // Each gap over 0.2 s between consecutive timestamps counts as one pause; times 1.00,
            // 1.05, 1.40 give one pause.
            if (dt > 0.2) {
                pauses.add(gesturePoints.get(i));
            }
        }
        pauseCount = pauses.size();
    }

    /**
     * lastTime holds the time of the most recent moveTo point, in seconds.
     */
    double lastTime, lastValue;

    protected void smoothPoints() {
        // Corners are found on the raw screen stroke, and the returned vector replaces
        // shapePoints.
        Vector<Vector2> pnts = GestureRecognizer.findCorners(gesturePoints);
        if (pnts == null) {
            shapePoints.clear();
        }
        shapePoints = pnts;
        countPauses();
    }

    /**
     * Tries the cases in order: two corners, an open three-corner plane, zigzag/check/arrow
     * templates, then open freehand or closed shapes, then selection, and finally adds any body
     * built.
     */
    public void createShape(GestureContext match, Vector<Vector2> pnts) {

        boolean closed = false;
        // Equal first and last corners mark a closed stroke. The duplicate end is removed, so
        // cornerCount counts distinct corners.
        if (pnts.get(0).equals(pnts.get(pnts.size() - 1))) {
            closed = true;
            pnts.remove(pnts.size() - 1);
        }
        // A closed stroke with corners A, B, A counts two corners and so goes to connectBodies
        // like a straight line.
        int cornerCount = pnts.size();
        if (cornerCount < 2)
            return;

        corners = new Vector2[cornerCount];
        for (int i = 0; i < cornerCount; i++) {
            corners[i] = app.screenToWorld(pnts.get(i));
        }

        // The full stroke in world space, used only for stroke bodies in mode 1.
        Vector2[] worldPoints = new Vector2[gesturePoints.size()];
        for (int i = 0; i < gesturePoints.size(); i++) {
            worldPoints[i] = app.screenToWorld(gesturePoints.get(i));
        }

        // For a closed stroke the last corner is the one before the removed duplicate.
        Body body1 = app.findTouchableBodyAt(world, corners[0]);
        Body body2 = app.findTouchableBodyAt(world, corners[corners.length - 1]);

        if (cornerCount == 2) {
            connectBodies(corners, body1, body2);
            return;
        }
        
        SimphyBody newBody = null;

        // Every path in this branch returns, so later branches never see an open three-corner
        // stroke.
        if (cornerCount == 3 && !closed) {
            // an open stroke with a near right angle (within 0.3 rad) creates a plane
            double angle = Math.abs(corners[1].to(corners[0]).getAngleBetween(corners[1].to(corners[2])));
            if (angle < 1.2707963267948965 || angle > 1.8707963267948966)
                return;
            Vector2 dir = null;
            // The longer arm must be more than 1.5 times the other and becomes the surface; dir is
            // its perpendicular, with the cross-product sign choosing the side of the shorter arm.
            // For corner (0,0), arms to (0,3) and (1,0): cross is -3, left() gives (3,0), toward
            // the short arm.
            if (corners[0].distance(corners[1]) > corners[2].distance(corners[1]) * 1.5) {
                dir = corners[1].to(corners[0]).cross(corners[1].to(corners[2])) > 0 ? corners[1].to(corners[0]).right() : corners[1].to(corners[0]).left();
            } else if (corners[2].distance(corners[1]) > corners[0].distance(corners[1]) * 1.5) {
                dir = corners[1].to(corners[2]).cross(corners[1].to(corners[0])) > 0 ? corners[1].to(corners[2]).right() : corners[1].to(corners[2]).left();

            } else
                return;

            // snap nearly axis-aligned normals to the axis
            if (Math.abs(dir.x) > Math.abs(4 * dir.y))
                dir.y = 0;
            // For dir (3, 0.5), 3 > 2 so y becomes 0 and the normal is exactly horizontal.
            if (Math.abs(dir.y) > Math.abs(4 * dir.x))
                dir.x = 0;

            // rp and lp lie on the surface line through corners[1], either side of it, and define
            // where the world-bounds rectangle is clipped.
            Vector2 rp = corners[1].sum(dir.copy().right());
            Vector2 lp = corners[1].sum(dir.copy().left());
            log.info("Right Angle Shape detected with corners =" + corners.length + " st poimts =" + pauseCount + " Score =" + match.score + "Flag=" + mode);
            AABB b = ((ConvexBounds) app.simulation.getWorld().getBounds()).getBounds().createAABB();
            Polygon shape = ShapeBodies.clipPolygon(new Rectangle(b.getWidth(), b.getHeight()), rp, lp);

            // The plane is added first, then given corners[1] and dir as its center and normal.
            newBody = new PlaneBody(corners[1], corners[2], shape);
            if (!AppSettings.isSimulating()) {
                ((PlaneBody) newBody).setOutlineColor(AppSettings.getForceColor());
                ((PlaneBody) newBody).setFillColor(AppSettings.getVelocityColor());
            }
            app.markBodyAdded(newBody);

            ((PlaneBody) newBody).setCenterandNormal(corners[1], dir);
            return;
        } else if (match.score > 0.6 && !match.template.name.equalsIgnoreCase("circle")) {

            if (match.template.name.equalsIgnoreCase("zigzag")) {
                if (body1 == null)
                    body1 = app.anchorBody;
                if (body2 == null)
                    body2 = app.anchorBody;
                
                // Missing ends fall back to anchorBody, and at least one of the two bodies must
                // be dynamic.
                if (body1 != body2 && (body1.isDynamic()||body2.isDynamic())) {

                    // Two-corner strokes have already returned through connectBodies, so zigzags
                    // reaching here have at least three corners.
                    if (cornerCount == 2) {
                        DistanceJoint sj = new DistanceJoint(body1, body2, corners[0], corners[corners.length - 1]);
                        alignJoint(sj);
                        sj.setUserData("Distance_Joint");
                        app.markJointAdded(sj);

                    } else if (cornerCount <= 4) {
                        RopeJoint sj = new RopeJoint(body1, body2, corners[0], corners[corners.length - 1]);

                        sj.setLowerLimitEnabled(false);
                        sj.setUpperLimitEnabled(true);
                        alignJoint(sj);
                        sj.setName("Rope_Joint");
                        app.markJointAdded(sj);

                    } else {
                        // More than four corners makes a spring, with its frequency then set to
                        // 1.5.
                        SpringJoint sj = new SpringJoint(body1, body2, corners[0], corners[corners.length - 1], 50, 0.1d);
                        sj.setFrequency(1.5d);
                        alignJoint(sj);
                        sj.setName("Spring_Joint");
                        app.markJointAdded(sj);

                    }
                    // When the body test fails, the zigzag falls through to body creation below.
                    return;
                }
            } else if (match.template.name.equalsIgnoreCase("check") && match.score > 0.5&&Math.abs(match.angle) < 0.5) {
                // A check drawn within 0.5 rad of its template orientation toggles pause.
                app.requestPause(!app.isPaused());
                return;

            } else if (match.template.name.equalsIgnoreCase("arrow")) {
                if (match.score >= 0.8) {
                    // Gravity of 9.8 along +x rotated by the negative match angle, e.g. angle pi/2
                    // gives (0, -9.8).
                    Vector2 gravity = new Vector2(9.8d, 0.0d);
                    gravity.rotate(-match.angle);
                    world.setGravity(gravity);

                    // Every body is woken so sleeping bodies respond to the new gravity; an arrow
                    // under 0.8 does nothing.
                    for (int i = world.getBodyCount() - 1; i >= 0; i--) {
                        world.getBody(i).setAsleep(false);
                    }
                }
                return;
            }

        }

        if (!closed && (!match.template.name.equalsIgnoreCase("circle") || !(match.score > 0.7))) {
            // A freehand body is made only when neither end touches a body other than
            // anchorBody. Mode 1 follows the raw stroke, mode 2 uses the corners, and mode 0
            // makes nothing.
            if ((body1 == null || body1 == app.anchorBody) && (body2 == null || body2 == app.anchorBody)) {

                if (mode == 1) {
                    newBody = SimphyFrame.instance.createStrokeBody(worldPoints);
                    newBody.setName("Freehand_Body");
                } else if (mode == 2) {
                    newBody = ShapeBodies.createBody(corners);
                    newBody.setName("Freehand_Body");
                }
            }

        } else {

            // Reached by closed strokes and by open strokes matching circle above 0.7.
            log.info("Closed Shape detected with corners =" + corners.length + " st poimts =" + pauseCount + " Score =" + match.score + "Flag=" + mode);
            newBody = ShapeBodies.toBody(corners, true);

            if (newBody == null || newBody.getFixtureCount() == 0) {
                log.info("Unable to create polygon");
                return;
            }

            newBody.setMassData(MassType.NORMAL);
            Vector2 center = newBody.getWorldCenter().copy();
            double disRadius = newBody.getRotationDiscRadius();
            // Shapes too small for the current zoom are dropped; at camera scale 100 the radius
            // must reach 0.05.
            if (disRadius < 0.05 * app.simulation.getCamera().getScale() / 100) {
                return;
            }

            // body1 is the body under the shape's center and body2 comes from findBodyContaining
            // with that center and body1; each falls back to anchorBody.
            body1 = app.findTouchableBodyAt(world, center);
            body2 = app.findBodyContaining(center, body1);
            if (body1 == null)
                body1 = app.anchorBody;
            if (body2 == null)
                body2 = app.anchorBody;
            boolean status = true;

            // a closed shape drawn entirely inside one body over another pins them together
            if ((body1 != body2) && body1 != app.anchorBody) {
                for (Vector2 c : corners)
                    if (!body1.contains(c))
                        status = false;
            } else
                status = false;

            if (status) {
                // A center within disRadius of body1's center snaps onto it.
                if (center.difference(body1.getWorldCenter()).getMagnitude() <= disRadius)
                    center.set(body1.getWorldCenter());
                Joint sj = null;
                // A circle above 0.8 gives a revolute joint, an x above 0.6 a weld; any other
                // closed shape in this case makes nothing.
                if (match.score > 0.6) {
                    if (match.score > 0.8 && match.template.name.equalsIgnoreCase("circle")) {
                        sj = new RevoluteJoint(body1, body2, center);
                        sj.setName("Revolute_Joint");
                    } else if (match.template.name.equalsIgnoreCase("x")) {
                        sj = new WeldJoint(body1, body2, center);
                        sj.setName("Weld_Joint");
                    }
                }
                if (sj == null)
                    return;

                // Size is the smaller of disRadius/0.1 and half body1's radius over 0.1; disRadius
                // 0.3 with radius 2 gives min(3, 10) = 3.
                sj.setSize((float) (Math.min(disRadius / 0.1, body1.getRotationDiscRadius() / 2 / 0.1)));
                app.markJointAdded(sj);
                return;

            } else if (!(pauseCount > 1) && (mode == 0) && match.template.name.equalsIgnoreCase("circle")) {
                if ((corners.length >= 5 && match.score > 0.75) || (corners.length > 3 && match.score >= 0.85)) {
                    newBody = new SimphyBody();
                    Ellipse elp = GeometryUtil.boundingEllipse(corners);
                    double angle = elp.getRotationAngle();
                    // Un-rotating and centering the ellipse leaves its width and height
                    // axis-aligned, so the ratio compares its true axes.
                    elp.rotate(-angle);
                    elp.translate(elp.getCenter().getNegative());
                    double ratio = elp.getHeight() / elp.getWidth();
                    BodyFixture f = null;
                    // Height 1.0 over width 1.1 gives 0.91, within 0.8 to 1.25, so a disc of
                    // disRadius is used instead of the ellipse.
                    if (ratio < 1.25 && ratio > 0.8) {
                        f = new BodyFixture(new Circle(disRadius));
                        f.setUserData("Disc");
                        angle = 0;
                    } else {
                        f = new BodyFixture(elp);
                        f.setUserData("Ellipse");
                    }
                    f.setRestitution(0.5);
                    newBody.addFixture(f);

                    // Rotate happens while the fixture sits at the origin, so it spins in place
                    // before moving to the center.
                    newBody.rotate(angle);
                    newBody.translate(center);
                    newBody.setName("" + f.getUserData());

                }

            } else if (mode == 1) {
                newBody = SimphyFrame.instance.createStrokeBody(worldPoints);
                newBody.setName("Freehand_Body");
            }
        }

        if (newBody == null || newBody.getFixtureCount() == 0) {
            log.info("Unable to create polygon out");
            return;
        }

        selectionBounds = null;
        // Selection runs only once a body has been built; if anything gets selected, that body is
        // discarded.
        if (closed || match.template.name.equalsIgnoreCase("circle")) {
            // a closed stroke around existing items selects them instead of creating a body
            AABB bounds = GeometryUtil.boundingBox(corners);
            selectionBounds = bounds;
            int selectedCount = 0;
            for (int i = world.getBodyCount() - 1; i >= 0; i--) {
                Body body = world.getBody(i);
                // The first body with more than 70% of its box inside triggers syncSelection, then
                // all such bodies are selected and the scan stops.
                if (body.getFixtureCount() != 0 && overlapRatio(bounds, body) > 0.7) {
                    app.syncSelection();
                    for (int j = world.getBodyCount() - 1; j >= 0; j--) {
                        body = world.getBody(j);
                        if (overlapRatio(bounds, body) > 0.7) {
                            ((SimphyBody) body).setSelected(true);
                            selectedCount++;
                        }
                    }
                    break;
                }

            }
            for (int i = world.getJointCount() - 1; i >= 0; i--) {
                Joint joint = world.getJoint(i);
                // A joint is selected only when both anchors lie inside the box.
                if (bounds.contains(joint.getAnchor1()) && bounds.contains(joint.getAnchor2())) {
                    joint.selected = true;
                    selectedCount++;
                }
            }
            if (selectedCount > 0) {
                return;
            }
        }

        newBody.setMassData(MassType.NORMAL);

        // While simulating, a random palette fill with an outline two shades darker; otherwise the
        // settings' velocity and force colors.
        if (AppSettings.isSimulating()) {
            Color color = AppSettings.randomPaletteColor();
            newBody.setFillColor(color);
            newBody.setOutlineColor(color.darker().darker());
        } else {
            newBody.setFillColor(AppSettings.getVelocityColor());
            newBody.setOutlineColor(AppSettings.getForceColor());
        }
        app.markBodyAdded(newBody);
    }

    /**
     * Moves joint anchors lying close to a body's center onto that center.
     */
    private boolean alignJoint(Joint joint) {
        // The threshold is a tenth of the joint size, and ends on anchorBody stay where they
        // are.
        Vector2 a1 = joint.getBody1().getWorldCenter().difference(joint.getAnchor1());
        // With joint size 2 the snap distance is 0.2; a1 is the offset from anchor to center.
        if (joint.getBody1() != app.anchorBody && a1.getMagnitude() <= joint.getSize() * 0.1)
            joint.translateLocalAnchor1(a1);
        a1 = joint.getBody2().getWorldCenter().difference(joint.getAnchor2());
        if (joint.getBody2() != app.anchorBody && a1.getMagnitude() <= joint.getSize() * 0.1)
            joint.translateLocalAnchor2(a1);

        // Joint color changes only when not simulating.
        joint.setColor(!AppSettings.isSimulating() ? AppSettings.getForceColor() : joint.getColor());
        return true;
    }

    private double overlapRatio(AABB a, Body body) {
        double area = a.getArea();
        AABB b = body.createAABB();
        double bodyArea = b.getArea();
        // Returns 0 when the body's box has no area or the selection box is under 80% of its area;
        // else the fraction of the body's box inside, e.g. body box 4 with 3 inside gives 0.75.
        if (bodyArea == 0 || area < bodyArea * 0.8)
            return 0;
        b.intersection(a);
        return b.getArea() / bodyArea;
    }

    /**
     * When both ends fall back to anchorBody, it tries delete, then split. Otherwise it tries
     * delete, then a distance joint between different bodies where one is dynamic, else a split.
     * If nothing happened, a near-vertical line toggles pause.
     */
    private void connectBodies(Vector2[] corners, Body body1, Body body2) {
        boolean status = false;
        if (body1 == null)
            body1 = app.anchorBody;
        if (body2 == null)
            body2 = app.anchorBody;
        if (body1 == app.anchorBody && body2 == body1) {
            status = deleteAlong(corners[0], corners[1], true);
            if (!status)
                status = crossesBody(corners[0], corners[1], true);
        } else {
            status = deleteAlong(corners[0], corners[1], false);
            if (status) {
                return;
            } else if (body1 != body2 && (body1.isDynamic()||body2.isDynamic())) {
                DistanceJoint sj = new DistanceJoint(body1, body2, corners[0], corners[corners.length - 1]);
                sj.setName("Distance_Joint");
                alignJoint(sj);
                // This joint goes straight into the world, while the zigzag joints go through
                // markJointAdded.
                world.addJoint(sj);
                log.info("Add Distance Joint Gesture perfomed:");
                status = true;
            } else {
                status = crossesBody(corners[0], corners[1], true);
            }
        }

        if (status)
            return;

        // a near vertical line toggles pause
        double angle = Math.abs(corners[0].to(corners[1]).getDirection());
        if (Math.abs(angle - (Math.PI / 2)) < (Math.PI / 16)) {
            app.requestPause(!app.isPaused());
            log.info("Play/Pause Gesture perfomed:");
        }

    }

    public boolean crossesBody(Vector2 p1, Vector2 p2, boolean single) {
        Vector2 vec = p2.difference(p1).getNormalized();
        double length = p2.distance(p1);

        // Two rays, one from each end, each spanning the segment's length, so hits are gathered
        // from both directions.
        Ray ray = new Ray(p1, vec);
        Ray ray2 = new Ray(p2, vec.getNegative());
        List<RaycastResult> result = new ArrayList<RaycastResult>();
        List<RaycastResult> result2 = new ArrayList<RaycastResult>();
        this.world.raycast(ray, length, false, true, true, result);
        this.world.raycast(ray2, length, false, true, true, result2);
        ArrayList<Vector2> p = new ArrayList<Vector2>();
        p.add(p1);
        p.add(p2);
        for (RaycastResult r : result)
            p.add(r.getRaycast().getPoint());
        for (RaycastResult r : result2)
            p.add(r.getRaycast().getPoint());
        
        if(single&&p.size()>=2){
            // Only with single set is the split attempted, and its outcome is the return value.
            return AreaBodyConverter.splitByRays(world, ray, result, result2);
        }
        return false;
    }

    /**
     * Deletes the selected items if the line crosses a selected joint or body.
     */
    public boolean deleteAlong(Vector2 p1, Vector2 p2, boolean single) {
        int count = 0;
        boolean canDelete = false;
        for (int i = world.getJointCount() - 1; i >= 0; i--) {
            Joint joint = world.getJoint(i);
            if (joint.selected) {
                // Revolute and weld joints are points, so the line must pass within 5% of the
                // joint size of anchor1; other joints must cross the segment between their
                // anchors.
                if (joint instanceof RevoluteJoint || joint instanceof WeldJoint) {
                    Vector2 p = Segment.getPointOnSegmentClosestToPoint(joint.getAnchor1(), p1, p2);
                    if (p.distance(joint.getAnchor1()) < joint.getSize() * 0.05) {
                        canDelete = true;
                        break;
                    }
                } else if (Segment.getSegmentIntersection(p1, p2, joint.getAnchor1(), joint.getAnchor2()) != null) {
                    canDelete = true;
                    break;
                }
            }
        }
        if (!canDelete) {
            Vector2 vec = p2.difference(p1).getNormalized();
            double length = p2.distance(p1);
            Ray ray = new Ray(p1, vec);
            List<RaycastResult> result = new ArrayList<RaycastResult>();
            world.raycast(ray, length, false, true, true, result);
            for (RaycastResult r : result) {
                // With single false, a selected body counts only when the line hits more than one
                // body.
                if (((SimphyBody) r.getBody()).isSelected() && (single || result.size() > 1)) {
                    canDelete = true;
                    break;
                }
            }
        }
        if (!canDelete)
            return false;
        // Once triggered, every selected joint and body is removed, not just those the line
        // crossed.
        for (int i = world.getJointCount() - 1; i >= 0; i--) {
            Joint joint = world.getJoint(i);
            if (joint.selected) {
                SimphyFrame.instance.markJointRemoved(joint);
                count++;
            }
        }
        for (int i = world.getBodyCount() - 1; i >= 0; i--) {
            SimphyBody body = (SimphyBody) world.getBody(i);
            if (body.isSelected()) {
                SimphyFrame.instance.markBodyRemoved(body);
                count++;
            }
        }
        log.info("Delete Gesture perfomed: " + count + " Items deleted");

        return true;
    }

    @Override
    public void draw(GL2 gl) {
        if (gesturePoints == null)
            return;
        float lineWid = RenderUtilities.setLineWidth(gl, 2);
        RenderUtilities.setColor(gl, app.simulation.getOverlayColor());

        // The stroke is stored in screen space and converted to world space on each draw; null
        // points are skipped and the line width is restored afterwards.
        gl.glBegin(GL2.GL_LINE_STRIP);
        Vector2 wpoint;
        for (Vector2 point : gesturePoints) {
            if (point != null) {
                wpoint = app.screenToWorld(point);
                gl.glVertex2d(wpoint.x, wpoint.y);
            }
        }
        gl.glEnd();
        RenderUtilities.setLineWidth(gl, lineWid);
    }
}
