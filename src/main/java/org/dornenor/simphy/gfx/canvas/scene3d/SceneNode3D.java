package org.dornenor.simphy.gfx.canvas.scene3d;

import com.jogamp.opengl.GL2;

import java.util.concurrent.CopyOnWriteArrayList;

import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * A node of the 3D scene graph. Its local matrix is translation times rotation times scale; the
 * world matrix also applies the parents'. Subclasses draw in local coordinates.
 */
public class SceneNode3D {
	protected String name = "";
	protected Scene3D scene;
	protected SceneNode3D parent;
	protected final CopyOnWriteArrayList<SceneNode3D> children = new CopyOnWriteArrayList<SceneNode3D>();
	protected final Vector3 position = new Vector3();
	protected final Vector3 scale = new Vector3(1, 1, 1);
	/** Rotation part of the local matrix. */
	protected final Matrix4 rotation = new Matrix4();
	/** Up direction used by lookat. */
	public Vector3 up = new Vector3(0, 1, 0);
	protected boolean visible = true;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Scene3D getScene() {
		return scene;
	}

	/**
	 * Sets the scene of this node and its children.
	 */
	public void setScene(Scene3D scene) {
		this.scene = scene;
		for (SceneNode3D child : children)
			child.setScene(scene);
	}

	/**
	 * Adds child under this node, taking it from its former parent.
	 */
	public SceneNode3D add(SceneNode3D child) {
		if (child.parent != null)
			child.parent.remove(child);
		child.parent = this;
		children.add(child);
		child.setScene(scene);
		return child;
	}

	public boolean remove(SceneNode3D child) {
		if (!children.remove(child))
			return false;
		child.parent = null;
		child.setScene(null);
		return true;
	}

	public CopyOnWriteArrayList<SceneNode3D> getChildren() {
		return children;
	}

	public SceneNode3D getParent() {
		return parent;
	}

	/**
	 * Returns the first node named name in this subtree, or null.
	 */
	public SceneNode3D find(String name) {
		if (name != null && name.equals(this.name))
			return this;
		for (SceneNode3D child : children) {
			SceneNode3D found = child.find(name);
			if (found != null)
				return found;
		}
		return null;
	}

	public Vector3 getPosition() {
		return position;
	}

	public void setPosition(float x, float y, float z) {
		position.set(x, y, z);
	}

	public void translate(float x, float y, float z) {
		position.set(position.x + x, position.y + y, position.z + z);
	}

	public Vector3 getScale() {
		return scale;
	}

	public void setScale(float x, float y, float z) {
		scale.set(x, y, z);
	}

	/**
	 * Sets the rotation from angles in radians about x, then y, then z.
	 */
	public void setRotation(float x, float y, float z) {
		rotation.setToIdentity().rotateZ(z).rotateY(y).rotateX(x);
	}

	/**
	 * Rotates by angle radians about axis, after the current rotation.
	 */
	public void rotate(float angle, Vector3 axis) {
		rotation.set(new Matrix4().rotate(angle, axis).multiply(rotation));
	}

	/**
	 * Turns the node so that its +z axis points at target (world coordinates), keeping its y axis
	 * as close to up as possible.
	 */
	public void lookat(Vector3 target) {
		Vector3 z = getWorldPosition().to(target);
		if (z.normalize() == 0)
			return;
		Vector3 x = up.cross(z);
		if (x.normalize() == 0)
			return;
		Vector3 y = z.cross(x);
		float[] m = rotation.setToIdentity().val;
		m[Matrix4.M00] = x.x; m[Matrix4.M10] = x.y; m[Matrix4.M20] = x.z;
		m[Matrix4.M01] = y.x; m[Matrix4.M11] = y.y; m[Matrix4.M21] = y.z;
		m[Matrix4.M02] = z.x; m[Matrix4.M12] = z.y; m[Matrix4.M22] = z.z;
		if (parent != null) {
			Matrix4 parentRotation = parent.getWorldMatrix();
			parentRotation.val[Matrix4.M03] = parentRotation.val[Matrix4.M13] = parentRotation.val[Matrix4.M23] = 0;
			rotation.set(parentRotation.getInverse().multiply(rotation));
		}
	}

	/**
	 * Returns a new matrix: translation times rotation times scale.
	 */
	public Matrix4 getLocalMatrix() {
		Matrix4 m = new Matrix4().translate(position.x, position.y, position.z);
		return m.multiply(rotation).scale(scale.x, scale.y, scale.z);
	}

	/**
	 * Returns a new matrix from this node's local coordinates to world coordinates.
	 */
	public Matrix4 getWorldMatrix() {
		Matrix4 local = getLocalMatrix();
		return parent == null ? local : parent.getWorldMatrix().multiply(local);
	}

	public Vector3 getWorldPosition() {
		return getWorldMatrix().extractColumn(3, new Vector3());
	}

	/**
	 * The lengths of the world matrix axes.
	 */
	public Vector3 getWorldScale() {
		Matrix4 m = getWorldMatrix();
		return new Vector3(m.extractColumn(0, new Vector3()).getMagnitude(),
				m.extractColumn(1, new Vector3()).getMagnitude(), m.extractColumn(2, new Vector3()).getMagnitude());
	}

	/**
	 * Returns the world position of the local point v as a new vector.
	 */
	public Vector3 localToWorld(Vector3 v) {
		return getWorldMatrix().transform(new Vector3(v));
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

	/**
	 * Advances the node by dt seconds. Returns true if it changed.
	 */
	protected boolean update(float dt) {
		return false;
	}

	/** Draws this node alone, in local coordinates. */
	protected void render(GL2 gl) {
	}

	/** Draws this node's geometry for the shadow depth pass. */
	protected void renderShadow(GL2 gl) {
	}

	/**
	 * Updates this node and then its children.
	 */
	public boolean updateAll(float dt) {
		boolean changed = update(dt);
		for (SceneNode3D child : children)
			changed |= child.updateAll(dt);
		return changed;
	}

	/**
	 * Draws the visible nodes of this subtree, each with its world matrix as the active shader's
	 * modelMatrix.
	 */
	public void renderAll(GL2 gl) {
		if (!visible)
			return;
		setModelMatrix();
		render(gl);
		for (SceneNode3D child : children)
			child.renderAll(gl);
	}

	/**
	 * Like renderAll, for the shadow depth pass.
	 */
	public void renderAllShadow(GL2 gl) {
		if (!visible)
			return;
		setModelMatrix();
		renderShadow(gl);
		for (SceneNode3D child : children)
			child.renderAllShadow(gl);
	}

	private void setModelMatrix() {
		if (Renderer3D.activeShader == null)
			return;
		Renderer3D.modelMatrix.set(getWorldMatrix());
		Renderer3D.activeShader.setUniform("modelMatrix", Renderer3D.modelMatrix);
	}

	@Override
	public String toString() {
		return name;
	}
}
