package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;

import java.util.Vector;

import org.dornenor.simphy.gfx.math.Bounds;

/**
 * A collection of Meshes that form a Model
 * 
 */
public class Model {

	protected Vector<Mesh> meshes = new Vector<Mesh>();

	protected Vector<Curve> curves = new Vector<Curve>();
	protected String source;
	protected Bounds bounds = new Bounds();

	public Model() {

	}

	/**
	 * 
	 * @param source
	 *            - the source file for the model
	 */
	public Model(String source) {
		this.source = source;
	}

	/**
	 * add a mesh to the model
	 * 
	 * @param m
	 *            - mesh to add
	 */
	public void addMesh(Mesh m) {
		// Null and duplicate meshes are ignored. Bounds only grow on add and are never shrunk.
		if (!meshes.contains(m) && m != null) {
			meshes.add(m);
			bounds.Merge(m.getBounds());
		}
	}

	/**
	 * get a mesh from the list
	 * 
	 * @param index
	 *            - index of mesh
	 * @return - desired mesh or null
	 */
	public Mesh getMesh(int index) {
		// Out-of-range indices return null rather than throw.
		if (index < 0 | index >= meshes.size())
			return null;

		return meshes.get(index);
	}

	/**
	 * add a curve to the model
	 * 
	 * @param m
	 *            - curve to add
	 */
	public void addCurve(Curve m) {
		if (!curves.contains(m) && m != null) {
			curves.add(m);
			bounds.Merge(m.getBounds());
		}
	}

	/**
	 * get a curve from the list
	 * 
	 * @param index
	 *            - index of curve
	 * @return - desired curve or null
	 */
	public Curve getCurve(int index) {
		if (index >= 0 && index < curves.size()) {
			return curves.get(index);
		} else {
			return null;
		}
	}

	/**
	 * 
	 * @return number of meshes in model
	 */
	public int getNumberOfMeshes() {
		return meshes.size();
	}

	/**
	 * 
	 * @return number of curves in model
	 */
	public int getNumberOfCurves() {
		return curves.size();
	}

	/**
	 * 
	 * @return the source file
	 */
	public String getSource() {
		return source;
	}

	/**
	 * 
	 * @return the axis oriented bounds for the model (meshes and curves)
	 */
	public Bounds getBounds() {
		return bounds;
	}

	/**
	 * 
	 * @param bounds
	 *            - the new bounds for the model
	 */
	public void setBounds(Bounds bounds) {
		this.bounds = bounds;
	}

	/**
	 * render the model's meshes and then its curves
	 * 
	 * @param gl
	 *            - graphics
	 */
	public void render(GL2 gl) {
		// Meshes are drawn before curves.
		for (int i = 0; i < meshes.size(); i++) {
			meshes.get(i).render(gl);

		}

		for (int i = 0; i < curves.size(); i++) {
			curves.get(i).render(gl);
		}
	}

	/**
	 * clones the model; meshes and curves are shared, not copied
	 */
	@Override
	public Model clone() {
		// The lists are new, but meshes, curves and the bounds object are shared. Merging into
		// twin's bounds also changes this model's bounds.
		Vector<Mesh> twinMeshes = new Vector<Mesh>();
		for (Mesh mesh : meshes) {
			twinMeshes.add(mesh);
		}

		Vector<Curve> twinCurves = new Vector<Curve>();
		for (Curve curve : curves) {
			twinCurves.add(curve);
		}

		Model twin = new Model(source);
		twin.meshes = twinMeshes;
		twin.curves = twinCurves;
		twin.bounds = bounds;
		return twin;
	}
}
