package org.dornenor.simphy;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import javax.swing.JFrame;
import javax.swing.JPopupMenu;
import org.dyn4j.collision.narrowphase.Raycast;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.RaycastResult;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Ray;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.shapes.AreaBodyConverter;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.SimphyRay;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.mouseactions.MultiSelectAction;
import org.dornenor.simphy.mouseactions.RotateAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.MathUtils;

public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener,
        WindowListener, PropertyChangeListener {
    public WorldSimulation simulation;
    public WorldCamera camera;
    public StatusBar statusBar;
    private MultiSelectAction selectionGroup = new MultiSelectAction();
    private SelectionAction<SimphyBody> bodyPicker = new SelectionAction<>();
    private RotateAction boxSelect = new RotateAction();
    private Vector2[] curvePoints;
    public SimphyBody selectedBody2;
    public final int MODE_FIELD = 25;
    private boolean bodyPicked = false;
    public JPopupMenu canvasPopup;
    public JPopupMenu bodyContextMenu;
    /**
     * Handle hit tolerance, in the body's local units.
     */
    private float handleScale = 0.1f;

    public class ScaledGLCanvas extends GLCanvas {

        public ScaledGLCanvas(GLCapabilities capabilities) {
            super(capabilities);
        }

        @Override
        public int getSurfaceWidth() {
            int s = super.getSurfaceWidth();
            if (s > getWidth()) {
                return s;
            }
            // If the toolkit already reports more pixels than the component width, that value is
            // used. Otherwise the size is multiplied by PIXEL_SCALE_FACTOR, e.g. 800 with a factor
            // of 2 gives 1600.
            return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int s = super.getSurfaceHeight();
            if (s > getWidth()) {
                return s;
            }
            return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }
    }

    private void buildJointMenu() {
        canvasPopup = new JPopupMenu();
        canvasPopup.add(createMenuItem(Messages.lookup("menu.context.joint.plot"), "pop_scope", Icons.toolGraphIcon));
        canvasPopup.add(createMenuItem(Messages.lookup("button.edit"), "editjoint", Icons.menuEditIcon));
        canvasPopup.addSeparator();
        canvasPopup.add(createMenuItem(Messages.lookup("button.delete"), "removejoint", Icons.toolDeleteIcon));
    }

    private void buildBodyMenu() {
        bodyContextMenu = new JPopupMenu();
        bodyContextMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.sendtoback"), "widgetsendback",
                null));
        bodyContextMenu.add(createMenuItem(Messages.lookup("menu.context.body.actions.bringtofront"),
                "widgetbringfront", null));
        bodyContextMenu.addSeparator();
        bodyContextMenu.add(createMenuItem(Messages.lookup("button.delete"), "removewidget", Icons.toolDeleteIcon));
    }

    private void scaleFixture(SimphyBody body, BodyFixture fixture, double scale) {
        fixture.setShape(Geometry.scale(fixture.getShape(), scale, scale));
        // The mass is recomputed from the scaled shape, and the body's mass type is kept.
        body.setMassData(body.getMassData().getType());
    }

    private void flipBodies(List<SimphyBody> parts, boolean vertically, boolean horizontally) {
        // All parts share one pivot, so the layout of the group is mirrored and each part is not
        // just flipped in place.
        Vector2 centroid = new COMBody(parts).getWorldCenter();
        for (SimphyBody part : parts) {
            flipBody(part, vertically, horizontally, centroid);
        }
    }

    private void flipBody(SimphyBody body, boolean vertically, boolean horizontally, Vector2 pivot) {
        // A compound body is mirrored about the centroid of its own parts, so the pivot passed in
        // is not used for it.
        if (body instanceof COMBody) {
            List<SimphyBody> bodies = ((COMBody) body).getBodies();
            flipBodies(bodies, vertically, horizontally);
            for (Joint joint : ((COMBody) body).getInternalJoints()) {
                // Only an odd number of flips reverses handedness. Flipping both axes is a half
                // turn, so revolute angles keep their sign then.
                if (vertically ^ horizontally && (joint instanceof RevoluteJoint)) {
                    RevoluteJoint revolute = (RevoluteJoint) joint;
                    revolute.setReferenceAngle(-revolute.getReferenceAngle());
                    revolute.setMotorSpeed(-revolute.getMotorSpeed());
                    // Limits are negated and swapped so the lower limit stays below the upper,
                    // e.g. [-0.5, 1.2] becomes [-1.2, 0.5].
                    revolute.setLimits(-revolute.getUpperLimit(), -revolute.getLowerLimit());
                }
                if (vertically ^ horizontally && (joint instanceof SpindleJoint)) {
                    // spindle joints are left unchanged
                }
            }
            return;
        }

        // remember the local center of the body before its fixtures are flipped
        Vector2 oldCenter = body.getLocalCenter();
        // -1 along a flipped axis, 0 otherwise
        int xCoord = (horizontally) ? -1 : 0;
        int yCoord = (vertically) ? -1 : 0;

        // have the mass, inertia and center of mass
        double mass = body.getMassData().getAssignedMass();
        double inertia = body.getMassData().getAssignedInertia();
        Vector2 centre = body.getMassData().getCenter();

        // flip individual fixtures of body in place
        List<BodyFixture> fixtures = body.getFixtures();
        for (BodyFixture bf : fixtures) {
            bf.setShape(Geometry.flip(bf.getShape(), vertically, horizontally));
        }

        // set new mass and inertia
        Mass nMass = new Mass(new Vector2(centre.x * (1 + 2 * xCoord), centre.y * (1 + 2 * yCoord)), mass, inertia);
        nMass.setType(body.getMassData().getType());
        body.setMassData(nMass);

        Vector2 newCenter = body.getLocalCenter();
        double rotation = body.getTransform().getRotationAngle();
        // A mirrored body at angle θ sits at -θ, so rotating by -2θ turns θ into -θ.
        body.rotateAboutCenter(-2 * rotation);

        // mirror the body's position about the pivot
        body.setPosition(body.getWorldCenter().sum(oldCenter.difference(newCenter)));
        // Reflection about the pivot is 2 * pivot - x, e.g. a pivot x of 1 and a centre x of 3
        // gives -1.
        body.setPosition((horizontally) ? 2.0 * pivot.x - body.getWorldCenter().x : body.getWorldCenter().x,
                (vertically) ? 2.0 * pivot.y - body.getWorldCenter().y : body.getWorldCenter().y);
        body.setLinearVelocity(xCoord * body.getLinearVelocity().x, yCoord * body.getLinearVelocity().y);
        body.setAngularVelocity(xCoord * yCoord * body.getAngularVelocity());
        // joints of the body
        List<Joint> joints = body.getJoints();
        for (Joint joint : joints) {
            body.getLocalCenter().add(oldCenter.difference(newCenter).product(0.5));
            if (joint.getBody1() == body) {
                Vector2 p = body.getLocalPoint(joint.getAnchor1());
                joint.translateLocalAnchor1(new Vector2(xCoord * (2.0 * p.x), yCoord * (2.0 * p.y)));
                if (joint.getBody2() == selectedBody2) {
                    p = joint.getAnchor2();
                    joint.translateLocalAnchor2(new Vector2(xCoord * (2.0 * p.x - 2.0 * pivot.x),
                            yCoord * (2.0 * p.y - 2.0 * pivot.y)));
                }
            } else {
                Vector2 p = body.getLocalPoint(joint.getAnchor2());
                joint.translateLocalAnchor2(new Vector2(xCoord * (2.0 * p.x), yCoord * (2.0 * p.y)));
                if (joint.getBody1() == selectedBody2) {
                    p = joint.getAnchor1();
                    joint.translateLocalAnchor1(new Vector2(xCoord * (2.0 * p.x - 2.0 * pivot.x),
                            yCoord * (2.0 * p.y - 2.0 * pivot.y)));
                }
            }
        }
        // The brush is mirrored along with the shape so its fill matches the flipped outline.
        if (body.getBrush() != null) {
            if (vertically) {
                body.getBrush().flipY();
            }
            if (horizontally) {
                body.getBrush().flipX();
            }
        }
    }

    private void flipFixture(SimphyBody body, BodyFixture fixture, boolean vertically, boolean horizontally) {
        fixture.setShape(Geometry.flip(fixture.getShape(), vertically, horizontally));
        // An explicitly set mass is kept. Otherwise the mass is recomputed from the flipped shape.
        if (!body.isMassExplicit()) {
            body.setMassData(body.getMassData().getType());
        }
    }

    /**
     * Updates the curvePoints with the points where the segment crosses bodies.
     *
     * @param start     start of the segment
     * @param end       end of the segment
     * @param cutShapeQ if true the bodies crossed by the segment are cut
     */
    private void previewSegmentCut(Vector2 start, Vector2 end, boolean cutShapeQ) {
        // make a vector in the direction of the created segment
        Vector2 dir = (end.difference(start)).getNormalized();
        // length of the segment
        double len = end.distance(start);
        // two rays along the segment, one from each end, pointing towards each other
        Ray r1 = new Ray(start, dir);
        Ray r2 = new Ray(end, dir.getNegative());
        List<RaycastResult> listFront = new ArrayList<>();
        List<RaycastResult> listBack = new ArrayList<>();
        simulation.getWorld().raycast(r1, len, false, true, true, listFront);
        simulation.getWorld().raycast(r2, len, false, true, true, listBack);
        ArrayList<Vector2> splitPoints = new ArrayList<Vector2>();
        splitPoints.add(start);
        splitPoints.add(end);
        for (RaycastResult rr : listFront) {
            splitPoints.add(rr.getRaycast().getPoint());
        }
        for (RaycastResult rr : listBack) {
            splitPoints.add(rr.getRaycast().getPoint());
        }
        // Points are in the order start, end, front hits, back hits, and are not sorted along the
        // segment.
        curvePoints = splitPoints.toArray(new Vector2[0]);
        if (cutShapeQ && splitPoints.size() >= 2) {
            // The world lock keeps the simulation from stepping while joints are removed and
            // bodies are split.
            synchronized (WorldSimulation.LOCK) {

                Iterator<Joint> iterator = simulation.getWorld().getJointIterator();
                while (iterator.hasNext()) {
                    Joint joint = iterator.next();
                    // Only joints whose anchor-to-anchor line crosses the cut are removed. The
                    // rest keep their bodies.
                    if (Segment.getSegmentIntersection(start, end, joint.getAnchor1(), joint.getAnchor2()) == null)
                        continue;
                    // the joint crosses the cut
                    removeJoint(joint);
                }
                AreaBodyConverter.splitByRays(simulation.getWorld(), r1, listFront, listBack);
            }
        }
    }

    /**
     * Draws a Simphy Ray together with its reflections from the bodies it hits.
     */
    private void drawRay(GL2 gl, SimphyRay sr) {
        List<RaycastResult> results = new ArrayList<>();
        Vector2 start = sr.getStart();
        Vector2 n = sr.getDirectionVector();
        // With all set to false only the closest hit is returned, so results.get(0) is the first
        // surface the ray meets.
        if (simulation.getWorld().raycast(sr, 0.0, false, false, results)) {
            Raycast point = results.get(0).getRaycast();
            Vector2 hitPoint = point.getPoint();
            Vector2 normal = point.getNormal().getNormalized();
            RenderUtilities.fillRectangleFromCenter(gl, hitPoint.x, hitPoint.y, 0.02, 0.02);
            // n is unit vector and along the direction of the ray
            gl.glColor4f(1.0f, 0.0f, 0.0f, 1.0F - sr.reflectionCount / (SimphyRay.max_Intersections + 1.0F));
            RenderUtilities.drawArrow(gl, start.x, start.y, n.x, n.y, hitPoint.distance(start));
            // reflect the direction about the surface normal
            n = (n.difference(normal.product(2.0 * n.dot(normal))));
            n.normalize();
            // Step a little along the new direction, less as the camera zooms in, so the next cast
            // does not hit the same surface again at once.
            hitPoint.add(n.product(1.0 / camera.getScale()));
            SimphyRay temp = new SimphyRay(sr.getName() + "k", hitPoint, n);
            temp.reflectionCount = sr.reflectionCount + 1;
            temp.setLength(20.0);
            sr.color[3] = 1.0f - sr.reflectionCount / (SimphyRay.max_Intersections + 1.0F);

            // Recursion depth is bounded by max_Intersections, since each reflected ray carries a
            // count one higher.
            if (sr.reflectionCount < SimphyRay.max_Intersections) {
                drawRay(gl, temp);
            }
        } else {
            gl.glColor4fv(sr.color, 0);
            gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(start.x + (sr.getLength() * n.x), start.y + (sr.getLength() * n.y));
            gl.glEnd();
        }

    }

    /**
     * Returns null when no body in the list is active and has fixtures. Callers must check for
     * that.
     */
    private AABB unionBounds(ArrayList<SimphyBody> bodiesInRect) {
        AABB aabb = null;
        for (Body body : bodiesInRect) {
            if (body.isActive() && body.getFixtureCount() != 0) {
                if (aabb == null) {
                    aabb = body.createAABB();
                } else {
                    aabb.union(body.createAABB());
                }
            }
        }
        return aabb;
    }

    private void moveSelection(World world, Vector2 offset) {
        if (offset.isZero() || !selectionGroup.isActive()) {
            return;
        }
        for (SimphyBody co : selectionGroup.getSelectedBodies()) {
            // Velocities are cleared so a dragged body does not keep moving when it is released.
            co.setLinearVelocity(new Vector2(0, 0));
            co.setAngularVelocity(0.0);
            co.translate(offset);
            for (Joint joint : co.getJoints()) {
                if (selectionGroup.getSelectedJoints().contains(joint)) {
                    // will be dealing with them later
                    continue;
                }
                if (joint.getBody1() == selectedBody2) {
                    joint.translateLocalAnchor1(offset);

                } else if (joint.getBody2() == selectedBody2) {
                    joint.translateLocalAnchor2(offset);
                }
            }
            // the AABB too needs to be updated
            world.getBroadphaseDetector().update(co);
        }
        // Joints
        for (Joint joint : selectionGroup.getSelectedJoints()) {
            boolean m1 = selectionGroup.containsBody((SimphyBody) joint.getBody1());
            boolean m2 = selectionGroup.containsBody((SimphyBody) joint.getBody2());
            // translate only the ends attached to bodies outside the selection
            if (m1 && m2) {
                continue;
            }
            if (!m1) {
                // The anchor on the unselected body is moved in that body's local frame, so the
                // world offset is rotated into it first.
                joint.translateLocalAnchor1(joint.getBody1().getTransform().getInverseTransformedR(offset));
            }
            if (!m2) {
                joint.translateLocalAnchor2(joint.getBody2().getTransform().getInverseTransformedR(offset));
            }

        }
        selectionGroup.update();
    }

    /**
     * Returns 1 to 8 for the box handles, 9 for the rotation handle, and -1 for no hit. Bounds are
     * in the body's local frame and the cursor is converted into it, so rotated bodies hit-test
     * correctly.
     */
    private int hitTestHandle(Vector2 cursor) {
        if (!bodyPicked) {
            return -1;
        }
        int pathIndex = 0;
        AABB bounds;
        Vector2 origin = null;
        if (bodyPicker.getSelected() != null) {
            bounds = bodyPicker.getSelected().createAABB(Transform.IDENTITY);
            origin = bodyPicker.getSelected().getLocalPoint(cursor);
        } else if (selectionGroup.isActive()) {
            selectionGroup.getCombinedBody().update();
            bounds = selectionGroup.getBounds();
            origin = selectionGroup.getCombinedBody().getLocalPoint(cursor);
            pathIndex = 1;
        } else {
            return -1;
        }
        if (bounds == null) {
            return -1;
        }
        // handles 1 to 8 run clockwise from the top left corner, 9 is the rotation handle
        double hitTolerance = handleScale;
        double minX = bounds.getMinX(), maxY = bounds.getMaxY();
        double maxX = bounds.getMaxX(), minY = bounds.getMinY();
        int resHandle = -1;
        Vector2 point = new Vector2();
        point.set(minX, maxY);
        // When handles overlap on a small box, the later match wins.
        if (origin.distance(point) < hitTolerance) {
            resHandle = 1;
        }
        point.set(.5 * (minX + maxX), maxY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 2;
        }
        point.set(maxX, maxY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 3;
        }
        point.set(maxX, .5 * (maxY + minY));
        if (origin.distance(point) < hitTolerance) {
            resHandle = 4;
        }
        point.set(maxX, minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 5;
        }
        point.set(.5 * (minX + maxX), minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 6;
        }
        point.set(minX, minY);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 7;
        }
        point.set(minX, .5 * (maxY + minY));
        if (origin.distance(point) < hitTolerance) {
            resHandle = 8;
        }

        // The rotation handle sits 5.5 tolerances above the top middle. It is checked last and
        // returns at once, so it wins over every other handle.
        point.set(.5 * (minX + maxX), maxY + 5.5 * hitTolerance);
        if (origin.distance(point) < hitTolerance) {
            resHandle = 9;
            return resHandle;
        }
        // a multiple selection only offers the corner handles
        if (pathIndex != 0) {
            // Only odd (corner) handles are returned for a group. -1 is odd too, so a miss still
            // yields -1.
            if (!(resHandle % 2 == 0)) {
                return resHandle;
            }
            return -1;
        }

        return resHandle;
    }

    private void scaleSelection2(double scale) {
        if (bodyPicker.getSelected() != null) {
            bodyPicker.getSelected().scaleBy(scale, scale);
        } else if (selectionGroup.getBodyCount() > 0) {
            Vector2 centroid = COMBody.calculateCOM(selectionGroup.getSelectedBodies());
            for (SimphyBody body : selectionGroup.getSelectedBodies()) {
                body.scaleBy(scale, scale);
                // Each body is scaled about its own centre and then pushed away from the shared
                // centroid. For example, a centroid of (0, 0), a centre of (2, 0) and a scale of
                // 1.5 move the body by (1, 0) to (3, 0).
                body.translate(body.getWorldCenter().difference(centroid).multiply(scale - 1.0));
            }
            for (Joint joint : selectionGroup.getSelectedJoints()) {
                if (joint instanceof RevoluteJoint) {
                    RevoluteJoint joint2 = ((RevoluteJoint) joint);
                    // Torque and force limits grow with the square of the scale. Lengths and
                    // limits grow linearly.
                    joint2.setMaximumMotorTorque(joint2.getMaximumMotorTorque() * scale * scale);
                } else if (joint instanceof DistanceJoint) {
                    DistanceJoint joint2 = ((DistanceJoint) joint);
                    joint2.setDistance(joint2.getDistance() * scale);
                } else if (joint instanceof SpringJoint) {
                    SpringJoint joint2 = ((SpringJoint) joint);
                    joint2.setSpringConstant(joint2.getSpringConstant() * scale);
                } else if (joint instanceof RopeJoint) {
                    RopeJoint joint2 = ((RopeJoint) joint);
                    joint2.setUpperLimit(joint2.getUpperLimit() * scale);
                } else if (joint instanceof PrismaticJoint) {
                    PrismaticJoint joint2 = ((PrismaticJoint) joint);
                    joint2.setLowerLimit(joint2.getLowerLimit() * scale);
                    joint2.setUpperLimit(joint2.getUpperLimit() * scale);
                    joint2.setMaximumMotorForce(joint2.getMaximumMotorForce() * scale * scale);
                }
                joint.setSize((float) (joint.getSize() * scale));
            }
        }

    }

    /**
     * Does nothing unless a handle is grabbed and the cursor actually moved.
     */
    private void applyHandleDrag(Vector2 currentCursor, Vector2 cursorDelta) {
        if (!bodyPicked || boxSelect.handleIndex < 0 || cursorDelta.isZero())
            return;
        // find the entity the transformation applies to
        AABB box = null;
        Vector2 dragVector = cursorDelta.copy();
        // we need to take into consideration the rotation of the body
        if (bodyPicker.getSelected() != null) {
            box = bodyPicker.getSelected().createAABB(Transform.IDENTITY);
            dragVector = cursorDelta.getRotated(-bodyPicker.getSelected().getRotation());
        } else if (selectionGroup.isActive()) {
            COMBody combinedBody = selectionGroup.getCombinedBody();
            box = selectionGroup.getBounds();
            dragVector = cursorDelta.getRotated(combinedBody.getRotation());
        } else {
            return;
        }
        if (box == null) {
            return;
        }
        int handle = boxSelect.handleIndex;
        // With the graph shown, the drag is snapped to a grid whose step is the value of
        // getSleepThreshold. For example, a step of 0.5 turns a drag of (0.7, 0.2) into (0.5,
        // 0.0). A drag shorter than one step in both axes is ignored.
        if (AppSettings.isShowGraph() && handle != 9) {
            double postTarget = AppSettings.getSleepThreshold();
            if (Math.abs(cursorDelta.x) >= postTarget || Math.abs(cursorDelta.y) >= postTarget) {
                dragVector = new Vector2(postTarget * Math.round(cursorDelta.x / postTarget),
                        postTarget * Math.round(cursorDelta.y / postTarget));
            } else {
                return;
            }
        }
        double aspectRatio = box.getHeight() / box.getWidth();
        double sx = 1, sy = 1;
        double rotation = 0;
        switch (handle) {
            case 9: {
                SimphyBody rBody = bodyPicker.getSelected();
                if (selectionGroup.isActive()) {
                    rBody = selectionGroup.getCombinedBody();
                }
                if (rBody != null) {
                    Vector2 point = rBody.getLocalPoint(currentCursor);
                    double pr = rBody.getRotation();
                    // The handle sits straight above the centre, so a cursor straight up means no
                    // change. That is why a quarter turn is subtracted. The result is kept in [0,
                    // 2π).
                    double rot = pr + point.getAngleWithPositiveXAxis() - Math.PI * 0.5;
                    if (rot < 0) {
                        rot += 2 * Math.PI;
                    }

                    // snap the angle
                    if (AppSettings.isShowGraph()) {
                        double deg = Math.toDegrees(rot);
                        // The distance to the nearest multiple of 15° is at most 7.5°, so this
                        // angle always snaps.
                        if (Math.abs(deg - 15.0D * Math.round(deg / 15.0)) < 15.0D) {
                            deg = 15.0D * Math.round(deg / 15.0);
                        }
                        rot = Math.toRadians(deg);
                    } else {
                        double deg = Math.toDegrees(rot);
                        // Without the graph, only angles within 5° of a right angle snap, e.g. 87°
                        // becomes 90°.
                        if (Math.abs(deg - 90.0D * Math.round(deg / 90.0)) < 5.0D) {
                            deg = 90.0D * Math.round(deg / 90.0);
                        }
                        rot = Math.toRadians(deg);
                    }
                    if (rot != pr) {
                        rBody.rotate(rot - pr, rBody.getWorldCenter());
                        statusBar.showMessage(rBody.getName() + " [ " + Messages.lookup("statusbar.centre") + " :"
                                + RenderUtilities.formatVector2(rBody.getWorldCenter()) + " , "
                                + Messages.lookup("statusbar.rotation") + " :"
                                + MathUtils.roundOffTo2DecPlaces(Math.toDegrees(rBody.getRotation())) + (char) 176
                                + " ]");
                    }
                    return;
                }
                break;
            }
            case 1:
                // Corner handles keep the aspect ratio. The larger drag component drives and the
                // other is derived from it. For handle 3 on a 2 x 1 box, a drag of (0.4, 0.1)
                // becomes (0.4, 0.2), giving sx = sy = 1.2.
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = -dragVector.x * aspectRatio;
                } else {
                    dragVector.x = -dragVector.y / aspectRatio;
                }
                // On the left or bottom edge an outward drag is negative, hence 1 - d for those
                // sides.
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 2:
                sx = 1.0;
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 3:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = dragVector.x * aspectRatio;
                } else {
                    dragVector.x = dragVector.y / aspectRatio;
                }
                sx = 1.0 + dragVector.x / box.getWidth();
                sy = 1.0 + dragVector.y / box.getHeight();
                break;
            case 4:
                sx = 1.0 + dragVector.x / box.getWidth();
                break;
            case 5:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = -dragVector.x * aspectRatio;
                } else {
                    dragVector.x = -dragVector.y / aspectRatio;
                }
                sx = 1.0 + dragVector.x / box.getWidth();
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 6:
                sx = 1.0;
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 7:
                if (Math.abs(dragVector.x) > Math.abs(dragVector.y)) {
                    dragVector.y = dragVector.x * aspectRatio;
                } else {
                    dragVector.x = dragVector.y / aspectRatio;
                }
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0 - dragVector.y / box.getHeight();
                break;
            case 8:
                sx = 1.0 - dragVector.x / box.getWidth();
                sy = 1.0;
                break;
        }
        // A step that would shrink below 20% of the current size is rejected, which also keeps
        // both factors positive.
        if (sx < 0.2 || sy < 0.2)
            return;
        if (bodyPicker.getSelected() != null) {
            resizeBody(bodyPicker.getSelected(), dragVector, sx, sy, box, handle);
        } else if (handle % 2 != 0 && selectionGroup.isActive()) {
            resizeBody(selectionGroup.getCombinedBody(), dragVector, sx, sy, box, handle);
            selectionGroup.update();
        } else {
            return;
        }
        boxSelect.update(boxSelect.getPivot().add(cursorDelta), rotation);
    }

}
