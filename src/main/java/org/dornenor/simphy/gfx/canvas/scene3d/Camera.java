package org.dornenor.simphy.gfx.canvas.scene3d;

import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Quaternion;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * A camera at position looking at target, perspective (vertical field of view in degrees) or
 * orthographic (frustum left/right/bottom/top, divided by zoom). width and height are the size
 * of the screen area in pixels. Call updateMatrices after changing fields directly.
 */
public class Camera {
	/**
	 * The frustum parameters. For a perspective camera left/right/top/bottom are those of the
	 * near plane and follow from verticalFOV and the aspect.
	 */
	public static class Frustum {
		public float verticalFOV = 45;
		public float left = -1, right = 1, bottom = -1, top = 1;
		public float near = 0.1f, far = 1000;
	}

	public final Vector3 position = new Vector3(0, 0, 10);
	public final Vector3 target = new Vector3();
	public final Vector3 up = new Vector3(0, 1, 0);
	/** Orientation of the camera (camera to world rotation), kept in step with the view matrix. */
	public final Quaternion quaternion = new Quaternion();
	public final Frustum frustum = new Frustum();
	public float zoom = 1;
	public float width = 1, height = 1;
	protected boolean orthographic = false;

	private final Matrix4 viewMatrix = new Matrix4();
	private final Matrix4 projectionMatrix = new Matrix4();
	private final Matrix4 localMatrix = new Matrix4();

	public Camera() {
		updateMatrices();
	}

	/**
	 * A perspective camera.
	 */
	public Camera(float fov, float near, float far) {
		frustum.verticalFOV = fov;
		frustum.near = near;
		frustum.far = far;
		updateMatrices();
	}

	public void updateMatrices() {
		updateViewMatrix(true);
	}

	/**
	 * Recomputes the view matrix (and the projection matrix if projectionChanged).
	 */
	public void updateViewMatrix(boolean projectionChanged) {
		viewMatrix.setToLookAt(position, target, up);
		localMatrix.set(viewMatrix.getInverse());
		setQuaternionFromRotation(localMatrix.val);
		if (projectionChanged)
			updateProjectionMatrix();
	}

	public void updateProjectionMatrix() {
		if (orthographic) {
			projectionMatrix.setToOrtho(frustum.left / zoom, frustum.right / zoom, frustum.bottom / zoom,
					frustum.top / zoom, frustum.near, frustum.far);
		} else {
			float fov = (float) Math.toDegrees(2 * Math.atan(Math.tan(Math.toRadians(frustum.verticalFOV) / 2) / zoom));
			projectionMatrix.setToPerspective(fov, getAspect(), frustum.near, frustum.far);
			frustum.top = (float) (frustum.near * Math.tan(Math.toRadians(fov) / 2));
			frustum.bottom = -frustum.top;
			frustum.right = frustum.top * getAspect();
			frustum.left = -frustum.right;
		}
	}

	/**
	 * Sets the quaternion from the rotation part of the column-major matrix m.
	 */
	private void setQuaternionFromRotation(float[] m) {
		float m00 = m[Matrix4.M00], m11 = m[Matrix4.M11], m22 = m[Matrix4.M22];
		float trace = m00 + m11 + m22;
		Quaternion q = quaternion;
		if (trace > 0) {
			float s = 0.5f / (float) Math.sqrt(trace + 1);
			q.w = 0.25f / s;
			q.x = (m[Matrix4.M21] - m[Matrix4.M12]) * s;
			q.y = (m[Matrix4.M02] - m[Matrix4.M20]) * s;
			q.z = (m[Matrix4.M10] - m[Matrix4.M01]) * s;
		} else if (m00 > m11 && m00 > m22) {
			float s = 2 * (float) Math.sqrt(1 + m00 - m11 - m22);
			q.w = (m[Matrix4.M21] - m[Matrix4.M12]) / s;
			q.x = 0.25f * s;
			q.y = (m[Matrix4.M01] + m[Matrix4.M10]) / s;
			q.z = (m[Matrix4.M02] + m[Matrix4.M20]) / s;
		} else if (m11 > m22) {
			float s = 2 * (float) Math.sqrt(1 + m11 - m00 - m22);
			q.w = (m[Matrix4.M02] - m[Matrix4.M20]) / s;
			q.x = (m[Matrix4.M01] + m[Matrix4.M10]) / s;
			q.y = 0.25f * s;
			q.z = (m[Matrix4.M12] + m[Matrix4.M21]) / s;
		} else {
			float s = 2 * (float) Math.sqrt(1 + m22 - m00 - m11);
			q.w = (m[Matrix4.M10] - m[Matrix4.M01]) / s;
			q.x = (m[Matrix4.M02] + m[Matrix4.M20]) / s;
			q.y = (m[Matrix4.M12] + m[Matrix4.M21]) / s;
			q.z = 0.25f * s;
		}
	}

	/**
	 * Sets the screen area size in pixels and updates the projection.
	 */
	public void setSize(float width, float height) {
		if (width <= 0 || height <= 0)
			return;
		if (this.width == width && this.height == height)
			return;
		this.width = width;
		this.height = height;
		updateProjectionMatrix();
	}

	/**
	 * Switches between orthographic and perspective projection. The orthographic frustum then
	 * shows the height visible at the target distance.
	 */
	public void setOrthographic(boolean orthographic) {
		if (orthographic && !this.orthographic) {
			float halfHeight = (float) (position.distance(target) * Math.tan(Math.toRadians(frustum.verticalFOV) / 2));
			frustum.top = halfHeight;
			frustum.bottom = -halfHeight;
			frustum.right = halfHeight * getAspect();
			frustum.left = -frustum.right;
		}
		this.orthographic = orthographic;
		updateProjectionMatrix();
	}

	public boolean isOrthographic() {
		return orthographic;
	}

	public Vector3 getPosition() {
		return position;
	}

	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
		updateViewMatrix(false);
	}

	public Vector3 getTarget() {
		return target;
	}

	public void setTarget(float x, float y, float z) {
		target.set(x, y, z);
		updateViewMatrix(false);
	}

	public Vector3 getWorldPosition() {
		return new Vector3(position);
	}

	/**
	 * Unit vector from the position toward the target, as a new vector.
	 */
	public Vector3 getWorldDirection() {
		return position.to(target).getNormalized();
	}

	/**
	 * The camera's right (u), up (v) and backward (n) axes in world coordinates.
	 */
	public Vector3[] getCameraUVNAxes() {
		return new Vector3[] { localMatrix.extractColumn(0, new Vector3()), localMatrix.extractColumn(1, new Vector3()),
				localMatrix.extractColumn(2, new Vector3()) };
	}

	public float getFov() {
		return frustum.verticalFOV;
	}

	public void setFov(float fov) {
		frustum.verticalFOV = fov;
		updateProjectionMatrix();
	}

	public float getAspect() {
		return width / height;
	}

	public float getNear() {
		return frustum.near;
	}

	public float getFar() {
		return frustum.far;
	}

	public float getTop() {
		return frustum.top;
	}

	public float getBottom() {
		return frustum.bottom;
	}

	public float getScreenHeight() {
		return height;
	}

	public Matrix4 getViewMatrix() {
		return viewMatrix;
	}

	public Matrix4 getProjectionMatrix() {
		return projectionMatrix;
	}

	/**
	 * The camera to world matrix (the inverse of the view matrix).
	 */
	public Matrix4 getLocalMatrix() {
		return localMatrix;
	}

	public Matrix4 getInverseViewProjectionMatrix() {
		return projectionMatrix.clone(null).multiply(viewMatrix).getInverse();
	}

	/**
	 * Converts the world point v to screen coordinates in place: x and y in pixels from the bottom
	 * left of the screen area, z from 0 (near plane) to 1 (far plane).
	 */
	public Vector3 project(Vector3 v) {
		Vector3 ndc = projectionMatrix.clone(null).multiply(viewMatrix).project(v.x, v.y, v.z);
		return v.set((ndc.x + 1) / 2 * width, (ndc.y + 1) / 2 * height, (ndc.z + 1) / 2);
	}

	/**
	 * The inverse of project, in place.
	 */
	public Vector3 unproject(Vector3 v) {
		Vector3 world = getInverseViewProjectionMatrix().project(2 * v.x / width - 1, 2 * v.y / height - 1, 2 * v.z - 1);
		return v.set(world);
	}
}
