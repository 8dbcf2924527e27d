package org.dornenor.simphy;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.awt.GLCanvas;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.event.ComponentListener;
import java.awt.event.FocusListener;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeListener;
import javax.swing.JFrame;
import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.controls.StatusBar;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.PathController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.tracers.Tracer;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.WorldCanvas;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.input.GestureListener;
import org.dornenor.simphy.input.PointerRecord;
import org.dornenor.simphy.logging2.TaggedLogger;
import org.dornenor.simphy.mouseactions.ResizeAction;
import org.dornenor.simphy.mouseactions.SelectionAction;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.resources.Messages;

/**
 * Main window; it listens for GL rendering, actions, resizes, focus, window and property changes,
 * and draws the highlighted and selected bodies and handles touch gestures.
 */
public class SimphyFrame extends JFrame implements GLEventListener, ActionListener, ComponentListener, FocusListener, WindowListener, PropertyChangeListener {

    public static SimphyFrame instance;
    static final boolean DEBUG = false;
    private static TaggedLogger log = TaggedLogger.forTag(SimphyFrame.class.getName());

    public WorldSimulation simulation;
    public WorldCamera camera;
    public StatusBar statusBar;
    private Dimension canvasSize;
    public WorldCanvas worldCanvas = new WorldCanvas();
    public final GestureListener inputState2;
    private ResizeAction deleteAction = new ResizeAction();
    private SelectionAction<BodyFixture> fixtureSelection = new SelectionAction<>();

    public SimphyBody cameraBody = null;
    public Vector2 mousePosition = new Vector2();
    public final int MODE_FORCE_DISPLAY = 2;
    public final int TOOL_ROTATE = 4;
    public final int TOOL_DRAW = 6;
    public final int MENU_CODE_13 = 13;
    public final int MENU_CODE_15 = 15;
    public final int MENU_CODE_19 = 19;
    public final int MODE_FORCE = 23;
    public int activeTool = -1;
    public Vector2 scratchVector = new Vector2();
    Vector2 cameraTarget = new Vector2();
    float cameraLerp = 0.95F;

    public class ScaledGLCanvas extends GLCanvas {
        public ScaledGLCanvas(GLCapabilities glCapabilities) {
            super(glCapabilities);
        }

        @Override
        public int getSurfaceWidth() {
            // A surface already wider than the component means the toolkit applied the pixel scale
            // itself, so it is returned unchanged; otherwise the logical width is scaled, e.g. 800
            // × 2.0 = 1600.
            int w = super.getSurfaceWidth();
            if (w > this.getWidth()) return w;
            return (int) (super.getWidth() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

        @Override
        public int getSurfaceHeight() {
            int h = super.getSurfaceHeight();
            if (h > this.getHeight()) return h;
            return (int) (super.getHeight() * RenderUtilities.PIXEL_SCALE_FACTOR);
        }

    }

    private void renderHighlightedBody(GL2 gl, SimphyBody body) {
        if (AppSettings.isShowMeasurements()) {
            RenderUtilities.renderAABB(gl, body);
        }

        // Everything from here to popTransform is drawn in body-local coordinates; the velocity
        // and controller markers below are drawn in world coordinates.
        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());

        Color outline = body.getOutlineColor();
        Color fill = body.getFillColor();
        Color sel = AppSettings.getSelectionColor();
        // The colours are tinted only for this draw and put back right after body.render; a null
        // colour is left null.
        if (fill != null) body.setFillColor(Color.blendColors(fill, sel, 0.2f));
        if (outline != null) body.setOutlineColor(Color.blendColors(outline, sel, 0.8f));
        // The previous line width is kept so it can be restored after the outline is drawn.
        float lw = RenderUtilities.setLineWidth(gl, 2.5f);
        body.render(gl);
        body.setFillColor(fill);
        body.setOutlineColor(outline);
        RenderUtilities.setLineWidth(gl, lw);

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            body.renderCenter(gl);
        }
        body.renderCharge(gl);

        RenderUtilities.popTransform(gl);
        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

        // A null result means the body has no controllers.
        if (simulation.getControllers(body) != null) {
            lw = RenderUtilities.getLineWidth(gl);
            RenderUtilities.setLineWidth(gl, 1.5f);
            RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));

            for (AbstractBodyController abstractBodyController : simulation.getControllers(body)) {
                if (!abstractBodyController.isEnabled() || !abstractBodyController.isVisible())
                    continue;
                Vector2 center = body.getWorldCenter();
                if (abstractBodyController instanceof TorqueController) {
                    // The sign of the torque is kept, so the arc can sweep either way; Math.abs
                    // lets both directions pass the size check.
                    double arcLength = 2d * ((TorqueController) abstractBodyController).getTorque() * AppSettings.getMinimumSpeed();
                    // Arcs no longer than 5 / scaleFactor are skipped, e.g. with scaleFactor 50
                    // the limit is 0.1.
                    if (Math.abs(arcLength) > 5d / RenderUtilities.scaleFactor) {
                        RenderUtilities.drawArc(gl, center.x, center.y, 0.150d, 0d, arcLength, true);
                    }
                } else if (abstractBodyController instanceof ForceController) {
                    ForceController fc = (ForceController) abstractBodyController;
                    Vector2 fpt = fc.getPoint();
                    if (fc.getMode() == MODE_FORCE_DISPLAY) {
                        RenderUtilities.setColor(gl, AppSettings.getBodyColor(7));
                        // The circle's radius comes from the local point's distance to the local
                        // origin, so it must be read before the point is converted to world
                        // coordinates.
                        RenderUtilities.drawCircleFromCenter(gl, fpt.getMagnitude(), center.x, center.y, false, false);
                    }
                    fpt = body.getWorldPoint(fpt);
                    drawForceArrow(gl, body, simulation.world, fpt, fc.getForce(), 7, abstractBodyController.getName(), 0);
                } else if (abstractBodyController instanceof PathController) {
                    PathController pc = (PathController) abstractBodyController;
                    center = body.getWorldCenter();
                    if (body.isFbdDrawn() && AppSettings.isLabelVisible(2)) {
                        drawForceArrow(gl, body, simulation.world, center, pc.getForce(), 7, abstractBodyController.getName(), 0);
                    }
                    if (pc.isVisible()) pc.getCurve().render(gl);

                }
            }
            RenderUtilities.setLineWidth(gl, lw);
        }

        if (simulation.getTracers(body) != null) {
            for (Tracer tracer : simulation.getTracers(body)) {
                if (tracer.isVisible()) tracer.renderPoints(gl, this.cameraBody, mousePosition);
            }

        }
    }

    private void renderSelectedBody(GL2 gl, SimphyBody body) {
        Dimension size = canvasSize;
        // A half-transparent black rectangle over the whole canvas dims everything drawn before
        // the selected body.
        gl.glColor4f(0f, 0f, 0f, 0.5f);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // With the identity matrix the rectangle starts at the top-left corner, e.g. (-400, 300)
        // for an 800×600 canvas, so the origin is taken to be the canvas centre.
        RenderUtilities.fillRectangleFromTopLeft(gl, -size.width * 0.5, size.height * 0.5, size.width, size.height);
        gl.glPopMatrix();

        if (AppSettings.isShowMeasurements()) {
            RenderUtilities.renderAABB(gl, body);
        }

        RenderUtilities.pushTransform(gl);
        RenderUtilities.applyTransform(gl, body.getTransform());

        body.render(gl);
        body.isFilled();

        // getSelected is read only while the selection is active.
        if (fixtureSelection.isActive()) {
            Convex s = fixtureSelection.getSelected().getShape();
            RenderUtilities.outlineShape(gl, s, 4f, AppSettings.getSelectionColor(), body.getBrush());
            RenderUtilities.setColor(gl, body.getOutlineColor());
            RenderUtilities.drawShape(gl, s, false, body.getBrush() == null);
            RenderUtilities.drawShape(gl, s, false, body.getBrush() == null);
        }

        if (AppSettings.isShowMarkers()) {
            body.renderNormals(gl);
        }
        if (AppSettings.isShowHighlights()) {
            body.renderRotationDisc(gl);
        }
        if (AppSettings.isShowAxisLabels()) {
            body.renderCenter(gl);
        }
        RenderUtilities.popTransform(gl);
        if (AppSettings.isShowShadows()) {
            body.renderVelocity(gl);
        }

    }

    private boolean processGesture() {
        // The lerp factor is reset on every gesture.
        cameraLerp = 0.95f;
        GestureEvent g = inputState2.motionTracker;
        // With tool 40 or no tool active and more than two pointers, erase the paint shapes under the pointers
        if ((this.activeTool == 40 || this.activeTool == -1) && inputState2.getClickCount() > 2) {

            Point finger0 = new Point();
            for (PointerRecord pointerRecord : this.inputState2.getGestures()) {
                // Only pointers with an id above 0 erase shapes.
                if (pointerRecord.id > 0) {
                    finger0.setLocation(pointerRecord.x, pointerRecord.y);
                    Vector2 where = pixelToWorld(finger0, null);
                    ShapesManager.removePaintShapeAtPoint(where);
                }
            }
            // The event is reset before returning so it is not handled again; this method always
            // returns true.
            g.reset();
            return true;
        }

        switch (g.type) {
            case FLING:
                log.info("Fliged  dx=" + g.dx + " dy=" + g.dy);
                // The fling velocity is scaled down into a camera drift, e.g. dx = 2500 gives 0.5.
                cameraTarget.set(g.dx / 5000d, g.dy / 5000d);
                if (activeTool == 40) ShapesManager.previewShape = null;
                g.clearFling();
                break;
            case PINCH:
                if (activeTool == 40) ShapesManager.previewShape = null;
                // Zeroing the target stops any fling drift while pinching.
                cameraTarget.set(0, 0);
                double pinchScale = g.scale;
                double pinchRotate = g.rotation;
                // A pinch with scale 1 and rotation 0 changes nothing and is ignored.
                if (pinchScale != 1 || pinchRotate != 0) {
                    Vector2 origin = screenToWorld(scratchVector.set(canvasSize.width / 2, canvasSize.height / 2));
                    // The first pinch event only begins the action at the current camera scale;
                    // panning and zooming start with the next event.
                    if (deleteAction.isActive()) {
                        Vector2 scrollPoint = screenToWorld(scratchVector.set(g.x, g.y));
                        Vector2 dxy = scrollPoint.difference(origin);
                        double pps = simulation.getCamera().getScale();
                        // Screen y grows downward, so the vertical pan is negated.
                        camera.translate(2.0 * g.dx / pps, -2.0 * g.dy / pps);
                        if (g.scale != 1.0) {
                            // Zooming keeps the point under the gesture fixed, using its offset
                            // from the canvas centre.
                            camera.zoomToAboutPoint(pps * g.scale, dxy);
                        }
                        cameraTarget.multiply(cameraLerp);
                        statusBar.showMessage(Messages.lookup("button.zoom") + " = " + Math.round(camera.getScale()) + "%");
                    } else {
                        deleteAction.begin(null, camera.getScale(), 0.0);
                    }
                }
                break;
            case PINCH_END:
                log.info("pinching stops");
                break;
            default:
                break;
        }
        g.reset();
        return true;
    }

}
