/*
 * Turns mouse drags, wheel steps and arrow keys into an orbit of a Camera around its target point.
 * Input handlers only queue changes in sphericalDelta (angles), panOffset (target shift) and scale
 * (distance factor), or change an orthographic camera's zoom directly. update() then rebuilds the
 * camera position around camera.target from these. The drag mode picked in onMouseDown is kept in
 * state and drives onMouseMove until onMouseUp clears it. With damping, each update() applies only
 * part of the queued change, so it must be called every frame for the motion to finish.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import java.util.HashMap;

import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Quaternion;
import org.dornenor.simphy.gfx.math.Spherical;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.renderer.RenderUtilities;

public class OrbitControl {


    /**
     * Action bound to a mouse button; with Ctrl, Meta or Shift held, onMouseDown swaps ROTATE and
     * PAN, while DOLLY is unaffected.
     */
    private enum MOUSE_ACTION { ROTATE, DOLLY, PAN, NONE };
    /**
     * Drag mode between onMouseDown and onMouseUp; NONE also lets autoRotate run in update(), and
     * wheel zoom is accepted only in NONE or ROTATE.
     */
    private enum STATE { NONE, ROTATE, DOLLY, PAN };
    /**
     * Filled by saveState and restored by reset; calling reset before any saveState restores these
     * freshly built vectors and a zoom of 0.
     */
    private Vector3 savedTarget = new Vector3();
    private Vector3 savedPosition = new Vector3();
    private float savedZoom;
    protected boolean enabled = true;
    /**
     * Checked in update() against spherical.radius after scale is applied; scale only changes for
     * a non-orthographic camera.
     */
    public float minDistance = 0;                                       // minimum distance between camera and target
    public float maxDistance =Float.POSITIVE_INFINITY;                  // maximum distance

    /**
     * Clamp camera.zoom inside zoomIn and zoomOut, the only places the orthographic zoom changes.
     */
    public float minZoom= 0;                                            // minimum zoom for orthographic camera
    public float maxZoom= Float.POSITIVE_INFINITY;                      // maximum zoom for orthographic camera

    /**
     * Applied to phi in update() after the queued delta is added.
     */
    public float minPolarAngle = 0;                                     // radians
    public float maxPolarAngle = (float)Math.PI;                        // radians

    /**
     * Infinite bounds make the theta clamp in update() a no-op, so the azimuth can grow without
     * limit.
     */
    public float minAzimuthAngle = Float.NEGATIVE_INFINITY;             // radians From Negative Infinity to Positive Infinity
    public float maxAzimuthAngle = Float.POSITIVE_INFINITY;             // radians

    public boolean enableDamping = true;                                // if damping is enabled then update() must be called in animation loop.
    /**
     * Share of the queued rotation and pan applied per update(); the rest stays queued and shrinks
     * by (1 - dampingFactor). With 0.05 and 1 rad of queued theta, the first call turns 0.05 rad
     * and leaves 0.95 rad.
     */
    public float dampingFactor = 0.05f;

    /**
     * zoomCurrent is pushed by the wheel in handleWheelZoom and eased back toward zoomTarget by
     * smoothZoomUpdate.
     */
    private float zoomTarget = 0;                                       // used with smoothZoom to implement
    private float zoomCurrent = 0;                                      // smooth zoom using mouse wheel
    /**
     * smoothZoomSpeed sets how strongly zoomCurrent changes the per-update zoom factor;
     * zoomDampingFactor sets how fast zoomCurrent decays, 20 percent per update with the default.
     */
    public float smoothZoomSpeed = 0.2f;
    public boolean smoothZoom = true;
    public float zoomDampingFactor = 0.2f;

    public boolean enableZoom = true;
    public float zoomSpeed = 1.0f;

    public boolean enableRotate = true;
    public float rotateSpeed = 1.0f;

    public boolean enablePan = true;
    public float panSpeed = 1.0f;
    public boolean screenSpacePanning = false;          // if false pan orthogonal to world-space direction camera.up
    public float keyPanSpeed = 7;	                    // pixels moved per arrow key push

    public boolean autoRotate = false;
    /**
     * Replaced in the constructor by twice the scaled rotateSpeed.
     */
    public float autoRotateSpeed = 2.0f;

    public boolean enableKeys = true;
    private HashMap<String, Integer> keyCodes = new HashMap<>();

    /**
     * 37 to 40 are the standard arrow key codes; they must be final constants because panByKey
     * uses them as case labels.
     */
    private final int keyLeft = 37;
    private final int keyRight = 39;
    private final int keyUp = 38;
    private final int keyDown = 40;


    /**
     * onMouseDown maps button numbers 1, 2 and 3 to these three actions.
     */
    private MOUSE_ACTION leftMouseAction = MOUSE_ACTION.ROTATE;
    private MOUSE_ACTION middleMouseAction = MOUSE_ACTION.DOLLY;
    private MOUSE_ACTION rightMouseAction = MOUSE_ACTION.PAN;

    public Camera camera;

    //
    // internals
    //
    private STATE state = STATE.NONE;
    /**
     * Change threshold used by update() when deciding whether to report movement.
     */
    private float epsilon = 1e-6f;

    /**
     * spherical is recomputed from the camera offset on every update(); sphericalDelta holds
     * rotation still to apply, added to by rotateLeft and rotateUp.
     */
    private Spherical spherical = new Spherical();
    private Spherical sphericalDelta = new Spherical();

    /**
     * Distance factor gathered by zoomIn, zoomOut and smoothZoomUpdate, multiplied into the radius
     * by update() and then reset to 1.
     */
    private float scale = 1;

    /**
     * Target shift still to be applied; panVector is scratch space for panLeft and panUp.
     */
    private Vector3 panOffset = new Vector3();
    private Vector3 panVector = new Vector3();
    /**
     * Set by orthographic zoom changes so update() reports a change even if the position did not
     * move; cleared when update() returns true.
     */
    private boolean zoomChanged = false;

    /**
     * Start points hold the previous pointer position; each move method measures its delta from
     * there and then moves the start to the current point, so drags apply incrementally.
     */
    private Vector2 rotateStart = new Vector2();
    private Vector2 rotateEnd = new Vector2();
    private Vector2 rotateDelta = new Vector2();

    private Vector2 panStart = new Vector2();
    private Vector2 panEnd = new Vector2();
    private Vector2 panDelta = new Vector2();

    private Vector2 dollyStart = new Vector2();
    private Vector2 dollyEnd = new Vector2();
    private Vector2 dollyDelta = new Vector2();

    /**
     * zoomTarget stays 0, so each call pulls scale by 1 - zoomCurrent*smoothZoomSpeed and decays
     * zoomCurrent by zoomDampingFactor. With zoomCurrent 0.05 and defaults, s = 0.99 and
     * zoomCurrent drops to 0.04. An orthographic camera's zoom is divided by s instead.
     */
    public void smoothZoomUpdate() {
        double s = 1+(zoomTarget - zoomCurrent)*this.smoothZoomSpeed;
        zoomOut((float) s);
        zoomCurrent += (zoomTarget - zoomCurrent)*this.zoomDampingFactor;
    }

    public OrbitControl(Camera camera) {
        this.camera = camera;
        keyCodes.put("LEFT", keyLeft);
        keyCodes.put("UP", keyUp);
        keyCodes.put("RIGHT", keyRight);
        keyCodes.put("BOTTOM", keyDown);

        // rotateSpeed is multiplied by RenderUtilities.PIXEL_SCALE_FACTOR before autoRotateSpeed
        // is derived from it, so both carry that factor.
        rotateSpeed *= RenderUtilities.PIXEL_SCALE_FACTOR;
        autoRotateSpeed = 2.0f*rotateSpeed;
        this.enableDamping = true;
        // One update() at construction makes spherical and the angle getters reflect the starting
        // camera.
        this.update();
    }

    /**
     * Returns phi as left by the last update(), after clamping.
     */
    public float getPolarAngle() {
        return this.spherical.phi;
    }

    public float getAzimuthalAngle() {
        return this.spherical.theta;
    }
    public void saveState() {
        this.savedTarget.set(this.camera.target);
        this.savedPosition.set(this.camera.position);
        this.savedZoom = this.camera.zoom;
    }
    /**
     * The camera matrices are refreshed before update() rereads position and target; state NONE
     * ends any drag, so moves are ignored until the next mouse down.
     */
    public void reset()  {
        this.camera.target.set(this.savedTarget);
        this.camera.position.set(this.savedPosition);
        this.camera.zoom = this.savedZoom;
        this.camera.updateMatrices();
        this.update();
        this.state = STATE.NONE;
    }


    /**
     * Switching enabled on or off drops a drag in progress, while setting the same value keeps it;
     * rotateDelta and panDelta are zeroed either way, but queued sphericalDelta and panOffset stay
     * for update().
     */
    public void setEnabled(boolean val) {
        if (val != this.enabled) {
            this.state = STATE.NONE;
        }
        this.enabled = val;
        this.panDelta.set(0,0);
        this.rotateDelta.set(0,0);
    }

    protected boolean update() {
        Vector3 offset = new Vector3();
        // camera.up is rotated onto +Y so the spherical angles are measured about the up axis;
        // quaternionInverse maps the result back.
        Quaternion quaternion = new Quaternion().setFromUnitVectors(this.camera.up, new Vector3(0,1,0));
        Quaternion quaternionInverse = quaternion.clone(null).invert();
        Vector3 lastPosition = new Vector3();
        Quaternion lastQuaternion = new Quaternion();
        Vector3 position = this.camera.position;
        // Offset from target to camera, the vector the orbit rotates.
        offset.set(position).subtract(camera.target);
        offset.applyQuaternion(quaternion);
        spherical.setFromVector3(offset);
        // Auto-rotation runs only when no drag is active and adds to the same queued theta the
        // mouse uses.
        if (this.autoRotate && this.state == STATE.NONE) {
            this.rotateLeft(getAutoRotationAngle());
        }
        if (this.enableDamping) {
            spherical.theta += sphericalDelta.theta*this.dampingFactor;
            spherical.phi +=  sphericalDelta.phi*this.dampingFactor;
        }
        else {
            spherical.theta += sphericalDelta.theta;
            spherical.phi += sphericalDelta.phi;
        }
        // Angles are clamped after the delta is added; with the default bounds phi stays within 0
        // to PI and theta is unbounded.
        spherical.theta =  Math.max(this.minAzimuthAngle, Math.min(this.maxAzimuthAngle, spherical.theta ));
        spherical.phi = Math.max(this.minPolarAngle, Math.min(this.maxPolarAngle, spherical.phi ));
        spherical.makeSafe();
        // Example: radius 10 with scale 0.95 becomes 9.5, then minDistance and maxDistance clamp
        // it.
        spherical.radius *= scale;
        spherical.radius = Math.max(this.minDistance, Math.min(this.maxDistance, spherical.radius));
        // The target moves by its share of panOffset before the new position is built from it, so
        // the camera shifts along with the target.
        if (this.enableDamping) {
            this.camera.target.addScaledVector(panOffset, this.dampingFactor);
        }
        else {
            this.camera.target.add(panOffset);
        }
        offset.setFromSpherical(spherical.radius, spherical.phi, spherical.theta);
        offset.applyQuaternion(quaternionInverse);
        // position refers to camera.position itself, so set(...) moves the camera in place.
        position.set(this.camera.target).add(offset);
        this.camera.updateViewMatrix(false);
        // Leftover deltas decay geometrically; with 0.05, after 20 updates about 36 percent
        // (0.95^20) of a rotation is still queued.
        if (this.enableDamping) {
            sphericalDelta.theta *= (1 - this.dampingFactor);
            sphericalDelta.phi  *= (1 - this.dampingFactor);
            panOffset.multiply((1 - this.dampingFactor));
        }
        else {
            // Without damping the whole delta was applied above, so everything queued is cleared.
            sphericalDelta.set(0,0,0);
            panOffset.set(0,0,0);
        }
        // scale resets here, before smoothZoomUpdate, so the smooth-zoom factor computed below
        // reaches the radius only on the next update().
        scale = 1;
        // Returns true when an orthographic zoom was flagged or position or orientation differ
        // from lastPosition and lastQuaternion by more than epsilon; both branches still run
        // smoothZoomUpdate.
        if (this.zoomChanged || lastPosition.distanceSquared(this.camera.position) > this.epsilon || 8 * (1 - lastQuaternion.dot(camera.quaternion)) > this.epsilon) {
            lastPosition.set(this.camera.position);
            lastQuaternion.set(this.camera.quaternion);
            zoomChanged = false;
            smoothZoomUpdate();
            return true;
        }
        smoothZoomUpdate();
        return false;
    }

    /**
     * Example: autoRotateSpeed 2 gives about 0.0035 rad per update(), so the turning rate depends
     * on how often update() is called.
     */
    private float getAutoRotationAngle() {
        // 0.1 degree (in radians) per unit of speed
        return (float)(0.0017453292519943294*this.autoRotateSpeed);
    }

    /**
     * One zoom step: zoomSpeed 1 gives 0.95, zoomSpeed 2 gives 0.9025, and 0 gives 1, which makes
     * a step do nothing.
     */
    private float getZoomScale() {
        return (float) Math.pow(0.95, this.zoomSpeed);
    }

    /**
     * Subtracting means a positive angle lowers theta; the change is only queued in sphericalDelta
     * until update().
     */
    private void rotateLeft(float angle) {
        this.sphericalDelta.theta -= angle;
    }

    private void rotateUp(float angle) {
        this.sphericalDelta.phi -= angle;
    }

    /**
     * Column 0 of the camera's local matrix is its x axis; moving by -distance along it shifts the
     * queued target toward -x for a positive distance.
     */
    private void panLeft(float distance, Matrix4 objectMatrix) {
        objectMatrix.extractColumn(0, panVector);
        panVector.multiply(-distance);
        panOffset.add(panVector);
    }

    /**
     * With screenSpacePanning the camera's own y axis (column 1) is used; otherwise up × x-axis
     * gives a direction perpendicular to camera.up, so the target slides in the plane normal to
     * up.
     */
    private void panUp(float distance, Matrix4 objectMatrix) {
        if (this.screenSpacePanning) {
            objectMatrix.extractColumn(1, panVector);
        }
        else {
            objectMatrix.extractColumn(0, panVector);
            panVector.set(camera.up.cross(panVector));
        }
        panVector.multiply(distance);
        panOffset.add(panVector);
    }

    private void pan(float deltaX, float deltaY) {
        if (!this.camera.isOrthographic()) {
            Vector3 offset = new Vector3();
            offset.set(this.camera.position).subtract(this.camera.target);
            // targetDistance is half the visible height at the target, |offset| *
            // tan(verticalFOV/2) with the FOV in degrees. Example: distance 10 and FOV 90 give 10,
            // so a 50 px drag on a 500 px tall canvas pans 2*50*10/500 = 2 units.
            float targetDistance = (float)(offset.getMagnitude() * Math.tan(((this.camera.frustum.verticalFOV / 2 * Math.PI) / 180)));
            // Both axes divide by camera.height, keeping horizontal and vertical pan at the same
            // world distance per pixel.
            panLeft(2 * deltaX * targetDistance / camera.height, camera.getLocalMatrix());
            panUp(2 * deltaY * targetDistance / camera.height, camera.getLocalMatrix());
        }
        else {
            // The visible width in world units is (right - left) / zoom, and dividing by the pixel
            // width gives units per pixel. Example: right-left 20, zoom 2, width 400, so a 10 px
            // drag pans 0.25 units.
            panLeft(deltaX * (this.camera.frustum.right - this.camera.frustum.left) / this.camera.zoom / this.camera.width, this.camera.getLocalMatrix());
            panUp(deltaY * (this.camera.frustum.top - this.camera.frustum.bottom) / this.camera.zoom / this.camera.height, this.camera.getLocalMatrix());
        }
    }

    /**
     * Perspective: dividing scale by 0.95 makes it about 1.053, so the radius grows by that at the
     * next update(). Orthographic: zoom is multiplied, 2 becomes 1.9 before clamping, and is
     * applied at once with zoomChanged set.
     */
    private void zoomIn(float dollyScale) {
        if (!this.camera.isOrthographic()) {
            this.scale /= dollyScale;
        }
        else {
            this.camera.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, this.camera.zoom*dollyScale));
            this.camera.updateViewMatrix(true);
            zoomChanged = true;
        }

    }

    /**
     * Perspective: scale 1 becomes 0.95 and radius 10 becomes 9.5 at the next update();
     * orthographic: zoom 2 becomes about 2.105 at once.
     */
    private void zoomOut(float dollyScale) {
        if (!this.camera.isOrthographic()) {
            scale *= dollyScale;
        }
        else {
            this.camera.zoom = Math.max(this.minZoom, Math.min(this.maxZoom, this.camera.zoom/dollyScale));
            this.camera.updateViewMatrix(true);
            zoomChanged = true;
        }

    }

    private void startRotate(float posX, float posY) {
        this.rotateStart.set(posX, posY);
    }

    private void startDolly(float posX, float posY) {
        this.dollyStart.set(posX, posY);
    }

    private void startPan(float posX, float posY) {
        this.panStart.set(posX, posY);
    }

    private void moveRotate(float posX, float posY) {
        this.rotateEnd.set(posX, posY);
        this.rotateDelta.set(this.rotateEnd).subtract(this.rotateStart).multiply(this.rotateSpeed);
        // With rotateSpeed 1, a drag across the full canvas height queues one full turn of 2π;
        // horizontal moves also divide by height.
        rotateLeft((float) (2*Math.PI*this.rotateDelta.x/this.camera.height));
        rotateUp((float) (2*Math.PI*this.rotateDelta.y/this.camera.height));
        this.rotateStart.set(this.rotateEnd);
        this.update();
    }

    private void moveDolly(float posX, float posY) {
        this.dollyEnd.set(posX, posY);
        this.dollyDelta.set(this.dollyEnd).subtract(this.dollyStart);
        // Only the sign of the vertical move counts: each move event is one fixed getZoomScale
        // step, and a purely horizontal move does not zoom.
        if (this.dollyDelta.y > 0) {
            this.zoomIn(getZoomScale());
        }
        else if (this.dollyDelta.y < 0) {
            this.zoomOut(getZoomScale());
        }
        this.dollyStart.set(this.dollyEnd);
        this.update();
    }

    private void movePan(float posX, float posY) {
        this.panEnd.set(posX, posY);
        // The pixel delta times panSpeed goes to pan(), which converts it to world units.
        this.panDelta.set(this.panEnd).subtract(this.panStart).multiply(this.panSpeed);
        this.pan(this.panDelta.x, this.panDelta.y);
        this.panStart.set(this.panEnd);
        this.update();
    }

    private void endMouseDrag() {
    }

    private void handleWheelZoom(float wheelDeltaY ) {
        if (this.smoothZoom) {
            // Smooth mode only adds wheelDeltaY*0.005 to zoomCurrent, which smoothZoomUpdate
            // spends over later update() calls. Example: -10 gives -0.05, so the next s is 1.01
            // and zoomOut multiplies scale by 1.01.
            this.zoomCurrent += (wheelDeltaY*0.005);

        }
        else {
            // Step mode ignores the magnitude: one getZoomScale step per event, and none for 0.
            if (wheelDeltaY < 0) {
                this.zoomOut(this.getZoomScale());
            } else if (wheelDeltaY > 0) {
                this.zoomIn(this.getZoomScale());
            }

        }
        this.update();
    }

    /**
     * Only the four arrow codes queue a pan; any other key leaves needsUpdate false and skips
     * update().
     */
    private void panByKey(int keyCode) {

        boolean needsUpdate = false;
        switch (keyCode) {
            case keyLeft:
                pan(this.keyPanSpeed, 0);
                needsUpdate = true;
                break;
            case keyUp:
                // Up pans with a positive y as left pans with a positive x, the sign of a mouse
                // drag the other way, so the view moves the way the key points.
                pan(0, this.keyPanSpeed);
                needsUpdate = true;
                break;
            case keyRight:
                pan(-this.keyPanSpeed, 0);
                needsUpdate = true;
                break;
            case keyDown:
                pan(0, -this.keyPanSpeed);
                needsUpdate = true;
                break;
        }
        if (needsUpdate ) {
            this.update();
        }
    }

    /**
     * Button numbers 1, 2 and 3 pick the left, middle and right actions, and other numbers set
     * state NONE. When the chosen action is disabled the method returns and leaves state as it
     * was.
     */
    protected void onMouseDown(int mb, float mx, float my, boolean ctrlKey, boolean metaKey, boolean shiftKey) {
        if (!this.enabled) return;
        MOUSE_ACTION mouseAction;
        switch (mb) {
            case 1:
                mouseAction = this.leftMouseAction;
                break;
            case 2:
                mouseAction = this.middleMouseAction;
                break;
            case 3:
                mouseAction = this.rightMouseAction;
                break;
            default:
                mouseAction = MOUSE_ACTION.NONE;
        }

        switch (mouseAction) {
            case DOLLY:
                if (!this.enableZoom) return;
                this.startDolly(mx, my);
                this.state = STATE.DOLLY;
                break;
            case PAN:
                // A modifier turns the pan button into rotate.
                if (ctrlKey || metaKey || shiftKey) {
                    if (!this.enableRotate) return;
                    this.startRotate(mx, my);
                    this.state = STATE.ROTATE;
                }
                else {
                    if (!this.enablePan) return;
                    this.startPan(mx, my);
                    this.state = STATE.PAN;
                }
                break;
            case ROTATE:
                // A modifier turns the rotate button into pan.
                if (ctrlKey || metaKey || shiftKey) {
                    if (!this.enablePan) return;
                    this.startPan(mx, my);
                    this.state = STATE.PAN;
                }
                else {
                    if (!this.enableRotate) return;
                    this.startRotate(mx, my);
                    this.state = STATE.ROTATE;
                }
                break;
            default:
                this.state = STATE.NONE;
        }
    }

    /**
     * Dispatches on the state set at mouse down; the enable flags are checked again, so turning
     * one off mid-drag stops movement while the drag stays active.
     */
    protected void onMouseMove(int mb, float mx, float my) {
        if (!this.enabled) return;
        if (this.state == STATE.NONE) return;
        switch (this.state) {
            case DOLLY:
                if (!this.enableZoom) return;
                this.moveDolly(mx, my);
                break;
            case PAN:
                if (!this.enablePan) return;
                this.movePan(mx, my);
                break;
            case ROTATE:
                if (!this.enableRotate) return;
                this.moveRotate(mx, my);
                break;
        }
    }

    protected void onMouseUp(int mb, float mx, float my) {
        if (!this.enabled) return;
        this.endMouseDrag();
        // Moves after this are ignored until the next onMouseDown.
        this.state = STATE.NONE;
    }

    protected void onMouseWheel(float mx, float my, float pz)  {
        // Wheel zoom is accepted with no drag or during a rotate drag, and not while panning or
        // dollying.
        if (!this.enabled || !this.enableZoom || (this.state != STATE.NONE && this.state != STATE.ROTATE)) {
            return;
        }
        handleWheelZoom(pz);
    }

    protected void onKeyDown(int kc) {
        // Every handled key pans, so enablePan is required as well as enableKeys.
        if (!this.enabled || !this.enableKeys || !this.enablePan) return;
        this.panByKey(kc);
    }


}
