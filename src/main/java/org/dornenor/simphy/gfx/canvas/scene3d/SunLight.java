/*
 * Models a directional light with a colour and an intensity, and keeps an orthographic
 * view-projection matrix for seeing the scene from the light. The setters for position, target, up
 * and bounds rebuild that matrix through updateMatrices: a look-at view and an orthographic box
 * given by minX..maxZ. While autoFit is on, update(Camera) fits the matrices to the camera
 * instead. It builds a rotation-only view from the light's direction, maps the camera's clip-space
 * cube into that space and fits an axis-aligned box around the eight corners. A centred
 * orthographic projection and a translation are then built from that box. Once setFrustum is
 * called, autoFit stays off, because nothing here sets it back to true.
 */
package org.dornenor.simphy.gfx.canvas.scene3d;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector3;

public class SunLight {
    protected Color color;
    /**
     * Besides serving as the look-at eye, this vector is read from the origin as the light's
     * direction (see getDirection).
     */
    protected Vector3 position;
    protected Vector3 target;
    protected Vector3 up;
    protected float intensity;

    private Matrix4 projectionMatrix;
    private Matrix4 viewMatrix;
    private Matrix4 viewProjectionMatrix;

    private final static float initialDepth = 10.0f;
    private final static Vector3 UP_AXIS = new Vector3(0.0f, 1.0f, 0.0f);
    private final static Vector3 FORWARD_AXIS = new Vector3(0.0f, 0.0f, -1.0f);

    private final static float maxDistance = 100.0f;
    /**
     * Bounds of the light-space box that feeds the orthographic projection; the defaults give a
     * 2-unit cube centred on the origin.
     */
    private float minX = -1.0f, maxX = 1.0f, minY = -1.0f, maxY = 1.0f, minZ = -1.0f, maxZ = 1.0f;

    /**
     * Reused on every update call; it holds the light rotation times the camera's inverse
     * view-projection.
     */
    private Matrix4 frustumMatrix = new Matrix4();

    /**
     * Written by computeFrustumExtents and read only by computeCorners.
     */
    private float farHalfWidth, farHalfHeight, nearHalfWidth, nearHalfHeight;

    /**
     * When true, update(Camera) refits the bounds each call; setFrustum clears it.
     */
    private boolean autoFit = true;

    /**
     * The matrices must exist before set runs, because updateMatrices writes into them rather than
     * replacing them.
     */
    public SunLight(Color color, Vector3 position, Vector3 target, float intensity) {
        this.viewProjectionMatrix =
                new Matrix4();
        this.viewMatrix = new Matrix4();
        this.projectionMatrix = new Matrix4();

        this.set(color, position, target, intensity);
    }

    public void set(Color color, Vector3 position, Vector3 target, float intensity)
    {
        this.color = color;
        this.intensity = intensity;
        // The passed vectors are kept by reference, and setPosition and setTarget later write into
        // these same objects, so the caller's vectors change with them.
        this.position = position;
        this.target = target;
        // Each set call puts up back to +Y, discarding any earlier setUp.
        this.up = new Vector3(0.0f, 1.0f, 0.0f);

        this.updateMatrices();
    }

    public Color getColor() {
        return this.color;
    }

    public Color getGroundColor() {
        return Color.BLACK;
    }

    public void setColor(Color color) {
        this.color = color;
    }

    public Vector3 getPosition() {
        return this.position;
    }

    public void setPosition(Vector3 newPosition) {
        this.position.set(newPosition);

        this.updateMatrices();
    }

    public Vector3 getTarget() {
        return this.target;
    }

    public void setTarget(Vector3 newTarget) {
        this.target.set(newTarget);

        this.updateMatrices();
    }

    public Vector3 getUp() {
        return this.up;
    }

    public void setUp(Vector3 newUp) {
        this.up.set(newUp.getNormalized());

        this.updateMatrices();
    }

    /**
     * The direction comes only from position taken as a vector from the origin, and target plays
     * no part. For example, position (0,10,0) gives (0,1,0).
     */
    public Vector3 getDirection() {
        return this.position.getNormalized();
    }

    public float getIntensity() {
        return this.intensity;
    }

    /**
     * Colour and intensity do not feed any matrix, so neither setter calls updateMatrices.
     */
    public void setIntensity(float intensity) {
        this.intensity = intensity;
    }

    /**
     * Returns at once when bounds were fixed by setFrustum, which leaves the matrices from
     * updateMatrices in place.
     */
    protected void update(Camera camera) {
        if (!this.autoFit) {
            return;
        }

        this.computeFrustumExtents(camera);

        Matrix4 matrix = new Matrix4();
        Vector3 cameraDirection = camera.getWorldDirection();

        double cameraLength = cameraDirection.normalize();
        double cameraPitch, cameraYaw;
        // Horizontal length over full length is the cosine of the elevation. Example: direction
        // (0,1,1) gives 1/√2 ≈ 0.707, so cameraPitch is 45°.
        double cosCameraPitch = Math.hypot(cameraDirection.x, cameraDirection.z)/cameraLength;
        // Rounding can push the ratio slightly above 1, which would make acos return NaN.
        if(cosCameraPitch > 1.0) cosCameraPitch = 1.0;
        if(cosCameraPitch < -1.0) cosCameraPitch = -1.0;
        cameraPitch = Math.acos(cosCameraPitch);

        cameraPitch = (float)Math.toDegrees(cameraPitch);

        // atan alone gives yaw only within -90° to 90°, and a zero z component divides by zero
        // here.
        cameraYaw = (float)Math.toDegrees(Math.atan(cameraDirection.x/cameraDirection.z));

        matrix.rotate((float)Math.toRadians(cameraYaw), new Vector3(0.f, 1.f, 0.f));
        matrix.rotate((float)Math.toRadians(-1*cameraPitch), new Vector3(1.f, 0.f, 0.f));
        // Turns the forward axis (0,0,-1) by yaw then pitch to get the camera's viewing direction.
        Vector3 camdir = new Vector3(matrix.transformDir(FORWARD_AXIS.x, FORWARD_AXIS.y, FORWARD_AXIS.z));

        // The view starts from identity and holds only the light's rotation until the translation
        // near the end of this method.
        this.viewMatrix.setToIdentity();

        Vector3 lightDirection = this.getDirection();

        double lightLength = lightDirection.normalize();
        float lightPitch, lightYaw;
        double cosLightPitch = Math.hypot(lightDirection.x, lightDirection.z)/lightLength;
        if(cosLightPitch > 1.0) cosLightPitch = 1.0;
        if(cosLightPitch < -1.0) cosLightPitch = -1.0;
        lightPitch = (float)Math.acos(cosLightPitch);

        // A light straight overhead, such as position (0,10,0), has x and z both 0, and 0/0 would
        // make the yaw NaN, so it is forced to 0. Its pitch is acos(0) = π/2.
        lightYaw = (lightDirection.x == 0 && lightDirection.z == 0) ? 0.0f : (float)Math.toDegrees(Math.atan(lightDirection.x/lightDirection.z));

        // lightYaw is in degrees and goes back to radians, while lightPitch was never converted and
        // is already in radians.
        this.viewMatrix.rotateY((float)Math.toRadians(lightYaw));
        this.viewMatrix.rotateX(-1*lightPitch);

        //Compute the extremities of the frustum as if seen by the sun

        //Combine the light rotation with the camera's inverse view-projection to map the frustum into light space.
        this.frustumMatrix.setToIdentity();
        // Light view times camera inverse view-projection means a clip-space point is first taken
        // back to world space, then rotated into light space.
        this.frustumMatrix.set(this.viewMatrix);
        this.frustumMatrix.multiply(camera.getInverseViewProjectionMatrix());

        //Store the center of the far face of the frustum in farCenter and the center of the near face in nearCenter.
        Vector3 farCenter = new Vector3(camdir);
        farCenter.multiply(camera.getFar());
        Vector3 nearCenter = new Vector3(camdir);
        nearCenter.multiply(camera.getNear());
        nearCenter.sum(camera.getPosition());
        farCenter.sum(camera.getPosition());

        this.target.set(camera.getPosition());
        this.target.add(camdir.product((camera.getNear() + camera.getFar()) / 2));

        //Compute the corners of the frustum's visible surface.
        Vector3 frustumCorners[] = new Vector3[8];
        // Corners with z = 1 and z = -1 are the two depth faces of the clip cube; together the
        // eight cover the camera frustum in light space.
        frustumCorners[0] = this.frustumMatrix.project(-1.0f, 1.0f, 1.0f).clone(null);
        frustumCorners[1] = this.frustumMatrix.project(1.0f, 1.0f, 1.0f).clone(null);
        frustumCorners[2] = this.frustumMatrix.project(1.0f, -1.0f, 1.0f).clone(null);
        frustumCorners[3] = this.frustumMatrix.project(-1.0f, -1.0f, 1.0f).clone(null);

        frustumCorners[4] = this.frustumMatrix.project(-1.0f, 1.0f, -1.0f).clone(null);
        frustumCorners[5] = this.frustumMatrix.project(1.0f, 1.0f, -1.0f).clone(null);
        frustumCorners[6] = this.frustumMatrix.project(1.0f, -1.0f, -1.0f).clone(null);
        frustumCorners[7] = this.frustumMatrix.project(-1.0f, -1.0f, -1.0f).clone(null);

        Vector3 corners[] = frustumCorners;

        //Compute the axis aligned bounding box
        float midDist = (camera.getNear()+camera.getFar())/2;
        // The target becomes the light-space image of the clip-space origin, replacing the value
        // set just above.
        this.target.set(this.frustumMatrix.project(0, 0, 0));

        boolean first = true;

        // The first corner seeds all six bounds, and later corners only widen them. For example, x
        // values 2, -1 and 5 give minX -1 and maxX 5.
        for(Vector3 corner : corners) {
            if(first)
            {
                this.minX = corner.x;
                this.maxX = corner.x;
                this.minY = corner.y;
                this.maxY = corner.y;
                this.minZ = corner.z;
                this.maxZ = corner.z;
                first = false;
            }
            else {
                if (corner.x > this.maxX) {
                    this.maxX = corner.x;
                } else if (corner.x < this.minX) {
                    this.minX = corner.x;
                }

                if (corner.y > this.maxY) {
                    this.maxY = corner.y;
                } else if (corner.y < this.minY) {
                    this.minY = corner.y;
                }

                if (corner.z > this.maxZ) {
                    this.maxZ = corner.z;
                } else if (corner.z < this.minZ) {
                    this.minZ = corner.z;
                }
            }
        }

        // The projection is symmetric about the origin. For example, x from -3 to 5 gives
        // halfWidth 4, and the box centre at x 1 is handled by the translation below.
        float halfWidth = this.getWidth()/2;
        float halfHeight = this.getHeight()/2;
        float halfLength = this.getLength()/2;
        this.projectionMatrix.setToOrtho(-halfWidth,halfWidth,-halfHeight,halfHeight,-halfLength,halfLength);

        //Compute the center of the bounding box and translate the view matrix to that point
        float centerx = (maxX+minX)/2.0f;
        float centery = (maxY+minY)/2.0f;
        float centerz = (maxZ+minZ)/2.0f;

        // The light-space box centre is taken back to world space through the inverse of the
        // rotation-only view, then negated so it can be applied as a translation.
        Vector3 pdPosition = this.viewMatrix.getInverse().transform(centerx, centery, centerz);
        pdPosition.negate();

        this.viewMatrix.translate(pdPosition.x, pdPosition.y, pdPosition.z);
        this.position.getNormalized().multiply(this.getLength()/2).add(pdPosition);
        // Projection times view, so points are moved into light space before the orthographic box
        // is applied.
        this.viewProjectionMatrix.set(this.projectionMatrix).multiply(this.viewMatrix);

    }

    /**
     * Fixes the box by hand, and updateMatrices uses these bounds directly, so they need not be
     * symmetric. autoFit turns off, so later update calls leave the box alone.
     */
    public void setFrustum(float minx, float maxx, float miny, float maxy, float minz, float maxz) {
        this.minX = minx;
        this.maxX = maxx;
        this.minY = miny;
        this.maxY = maxy;
        this.minZ = minz;
        this.maxZ = maxz;
        this.autoFit = false;
        this.updateMatrices();
    }

    /**
     * Side effect: target is overwritten with the light-space centre before the centre is
     * transformed through the inverse view.
     */
    protected Vector3 getCenter() {
        float centerx = (minX+maxX)/2.0f;
        float centery = (minY+maxY)/2.0f;
        float centerz = (minZ+maxZ)/2.0f;
        Vector3 center = new Vector3(centerx, centery, centerz);
        this.target.set(center);
        this.viewMatrix.getInverse().transform(center);
        return center;
    }

    /**
     * Width, height and length are the box extents along x, y and z; update halves them for its
     * symmetric projection.
     */
    protected float getWidth() {
        return this.maxX - this.minX;
    }

    protected float getHeight() {
        return this.maxY - this.minY;
    }

    protected float getLength() {
        return this.maxZ - this.minZ;
    }


    private Vector3[] computeCorners(Matrix4 cameraRotation, Vector3 camdir, Vector3 nearCenter, Vector3 farCenter)
    {
        // UP_AXIS is static and shared by every SunLight, so it is reset to (0,1,0) before being
        // read.
        UP_AXIS.set(0.0f, 1.0f, 0.0f);

        Vector3 cameraUp = cameraRotation.transformDir(UP_AXIS.x, UP_AXIS.y, UP_AXIS.z).clone(null);
        // The camera's right axis is its direction crossed with its up axis.
        Vector3 cameraRight = camdir.cross(cameraUp);

        Vector3 negcamUp = new Vector3(-cameraUp.x, -cameraUp.y, -cameraUp.z);
        Vector3 negcamRight = new Vector3(-cameraRight.x, -cameraRight.y, -cameraRight.z);

        Vector3 farTopLeft = farCenter.sum(cameraUp.x*farHalfWidth, cameraUp.y*farHalfWidth, cameraUp.z*farHalfWidth);
        Vector3 farBottomLeft = farCenter.sum(negcamUp.x*farHalfWidth, negcamUp.y*farHalfWidth, negcamUp.z*farHalfWidth);

        Vector3 nearTopLeft = nearCenter.sum(cameraUp.x*nearHalfWidth, cameraUp.y*nearHalfWidth, cameraUp.z*nearHalfWidth);
        Vector3 nearBottomLeft = nearCenter.sum(negcamUp.x*nearHalfWidth, negcamUp.y*nearHalfWidth, negcamUp.z*nearHalfWidth);

        Vector3 vector3s[] = new Vector3[8];
        // Each face centre is first moved up or down by half the width, and then cornerPoint moves
        // it left or right by half the height, giving four corners per face.
        vector3s[0] = this.cornerPoint(farTopLeft, cameraRight, this.farHalfHeight);
        vector3s[1] = this.cornerPoint(farTopLeft, negcamRight, this.farHalfHeight);
        vector3s[2] = this.cornerPoint(farBottomLeft, cameraRight, this.farHalfHeight);
        vector3s[3] = this.cornerPoint(farBottomLeft, negcamRight, this.farHalfHeight);

        vector3s[4] = this.cornerPoint(nearTopLeft, cameraRight, this.nearHalfHeight);
        vector3s[5] = this.cornerPoint(nearTopLeft, negcamRight, this.nearHalfHeight);
        vector3s[6] = this.cornerPoint(nearBottomLeft, cameraRight, this.nearHalfHeight);
        vector3s[7] = this.cornerPoint(nearBottomLeft, negcamRight, this.nearHalfHeight);

        return vector3s;
    }

    /**
     * Offsets the point along the given axis by height, then passes it through the current light
     * view.
     */
    private Vector3 cornerPoint(Vector3 corner, Vector3 rightVector, float height){
        Vector3 vector3 = corner.sum(rightVector.x*height, rightVector.y*height, rightVector.z*height);
        this.viewMatrix.transform(vector3);
        return vector3;
    }

    private Matrix4 cameraRotation(Camera camera)
    {
        Matrix4 matrix4 = new Matrix4();
        float pitch, yaw;
        Vector3 norm = camera.getWorldDirection().getNormalized();
        pitch = (float) Math.toDegrees((float)Math.acos(Math.hypot(norm.x, norm.z)));
        yaw = (float)Math.toDegrees(Math.atan((norm.x/norm.z)));

        // For z > 0 the yaw is shifted by 180° before negation. For example, direction (1,0,1)
        // gives atan 45°, and -(45 - 180) = 135°. Direction (1,0,-1) gives -45°, which becomes
        // 45°.
        matrix4.rotate((float)Math.toRadians(-(norm.z>0?yaw-180:yaw)), new Vector3(0.f, 1.f, 0.f));
        matrix4.rotate((float)Math.toRadians(-pitch), new Vector3(1.f, 0.f, 0.f));
        return matrix4;
    }

    private void computeFrustumExtents(Camera camera)
    {
        // The half height is distance times tan(fov), with fov in degrees. For example, far 100
        // and fov 30 give 100 × 0.577 ≈ 57.7, and aspect 2 then gives a half width of 28.9.
        this.farHalfHeight = (float)(camera.getFar()*Math.tan(Math.toRadians(camera.getFov())));
        this.nearHalfHeight = (float)(camera.getNear()*Math.tan(Math.toRadians(camera.getFov())));

        this.farHalfWidth = farHalfHeight/camera.getAspect();
        this.nearHalfWidth = nearHalfHeight/camera.getAspect();
    }

    /**
     * Rebuilds all three matrices from the current bounds, position, target and up. The product
     * order matches the one in update.
     */
    private void updateMatrices() {
        this.projectionMatrix.setToOrtho(this.minX, this.maxX, this.minY,this.maxY, this.minZ, this.maxZ);
        this.viewMatrix.setToLookAt(this.position, this.target, this.up);
        this.viewProjectionMatrix.set(this.projectionMatrix).multiply(this.viewMatrix);
    }

    /**
     * Returns the held matrix object itself, so callers see later updates and any change they make
     * alters the light's matrix.
     */
    public Matrix4 getViewProjectionMatrix() {
        return viewProjectionMatrix;
    }
}
