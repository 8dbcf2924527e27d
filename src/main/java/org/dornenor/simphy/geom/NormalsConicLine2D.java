/*
 * Produces normals of a conic that run parallel to a given line's direction. With index 0 the
 * shape stands for all such normals. In that case update only checks that feet exist, render draws
 * each one through the shared TMP_LINE, and on being added to the simulation the shape replaces
 * itself with shapes for indexes 1 and 2. A nonzero index picks one normal, counted over the
 * parameters the conic returns, and the shape then behaves as an ordinary line.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

@SuppressWarnings("serial")
public class NormalsConicLine2D extends Line2D {

	int normalIndex = 0;
	// 0 -> all normals, otherwise the 1-based index of the normal
	
	public NormalsConicLine2D(final Conic2D conic, Line2D line) {
		this(conic, line, "0");
	}
	
	public NormalsConicLine2D(final Conic2D conic, Line2D line, String indexStr) {
		parents = new Shape2D[] { conic, line };
		params = new String[] { indexStr };
		normalIndex = Integer.parseInt(indexStr);
		update();
	}
	
	/*
	 * replaces with sub-shapes.
	 */
	@Override
	public void onAddShapeToSimulation() {
		if (normalIndex != 0 || ! isDefined) return;
		
		Conic2D conic = (Conic2D)parents[0];
		Line2D line = (Line2D)parents[1];
		
		NormalsConicLine2D line1 = new NormalsConicLine2D(conic, line, "1");
		NormalsConicLine2D line2 = new NormalsConicLine2D(conic, line, "2");
		// The shape removes itself before adding the children, and only defined children are
		// added, so at most two shapes take its place.
		ShapesManager.removeShape(this);
		if (line1.isDefined)
			ShapesManager.addShape(line1);
		if (line2.isDefined)
			ShapesManager.addShape(line2);
	}
	
	@Override
	public void update() {
		isDefined = false;
		if (!parents[0].isDefined || !parents[1].isDefined) return;
		
		Conic2D conic = (Conic2D)parents[0];
		Vector2 slopeV = ((Line2D)parents[1]).getDirection();
		double[] params = conic.getFeetOfParallelNormals(slopeV);
		
		isDefined = (params != null);
		if (this.normalIndex == 0 || params == null) return;

		// use normal index now
		isDefined = false;
		
		// id is incremented before the NaN check, so every parameter counts. Index 2 means the
		// second array slot even when the first slot is NaN and yields no normal.
		int id = 0;
		for (double t : params) {
			id++;
			if (Double.isNaN(t))	continue;
			Vector2 pt = conic.point(t);
			if (pt == null) continue;
			Vector2 normal = conic.tangent(t).right();
			if (id == normalIndex) {
				set(pt.x, pt.y, normal.x, normal.y);
				isDefined = true;
			}
		}
	}
	
	@Override
	public String getShapeInfo() {
		return "Normal on " + parents[0].name + " parallel to " +
				parents[1].name;
	}
	
	@Override
	public void render(GL2 gl) {
		if (this.normalIndex != 0) {
			super.render(gl);
			return;
		}
		Conic2D conic = (Conic2D)parents[0];
		double[] params = conic.getFeetOfParallelNormals(((Line2D)(parents[1])).getDirection());
		if (params == null) return;

		for (double t : params) {
			if (Double.isNaN(t))	continue;
			Vector2 pt = conic.point(t);
			if (pt == null) continue;
			Vector2 normal = conic.tangent(t).right();
			TMP_LINE.set(pt.x, pt.y, normal.x, normal.y);
			TMP_LINE.clip();
			TMP_LINE.render(gl);
		}
	}
}
