/*
 * Models one light ray that starts at the first point and is aimed through the second. update
 * re-aims the single OpticalRay2D whenever either point changes. shootRays traces that ray with
 * OpticalRay2D.processRay and then counts the rays the trace produced. getChildrenCount and
 * getChild expose those rays as children. Reflectivity is stored both as the text in params[0] and
 * as a parsed double.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.ParentShapeArray2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;

public class OpticalRays2Points2D extends ParentShapeArray2D implements OpticalSource {

	OpticalRay2D	ray;
	private int		rayCount	= 0;

	private double	reflectivity= 0;

	public OpticalRays2Points2D(Point2D source, Point2D end) {
		parents = new Shape2D[] { source, end };
		ray = new OpticalRay2D(this, source, end);
		params = new String[]{"0"};
		ray.source = source;

		drawColor = OpticalSettings.defaultStrokeColor.copy();
		update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0) { return editInfo.set("Reflectivity ", Double.parseDouble(params[0]), 0, 1); }
		return null;
	}

	@Override
	public void setEditValue(int n, Object v) {
		if (n == 0) {
			params[0] = v + "";
			reflectivity = Double.parseDouble(params[0]);
		}
	}

	@Override
	public void update() {
		if (!parents[0].isDefined() || !parents[1].isDefined()) {
			// Zeroing rayCount stops getChildrenCount and getChild from reporting rays from an
			// earlier trace while a point is undefined.
			isDefined = false; rayCount = 0; return;
		}
		Vector2 source = ((Point2D)parents[0]).pt;
		Vector2 direction = ((Point2D)parents[1]).pt;
		ray.set(source, direction);
		ray.setShowEqn(showEqn);
		isDefined = true;
	}

	@Override
	public String getShapeInfo() { return "Ray through " + parents[0].getName() + " & " + parents[1].getName(); }

	@Override
	public void render(GL2 gl) {
		if (drawColor != null ) RenderUtilities.setColor(gl, drawColor);
		super.render(gl);
	}

	@Override
	public void shootRays() {
		// When the ray is skipped, rayCount keeps the value from the last trace that ran.
		if (!visible || !isDefined) { return; }

		OpticalRay2D.processRay(ray);
		// Counting runs after processRay, so the child count matches the rays produced by this
		// trace.
		rayCount = OpticsUtils.countRays(ray, 0);
	}

	@Override
	public int getChildrenCount() {
		return rayCount;
	}

	@Override
	public Shape2D getChild(int index) {
		if (index < 0 || index > rayCount) { return null; }
		// Looks up the traced ray at this index, starting from the root ray.
		return OpticsUtils.getRayAtIndex(ray, index);
	}

}
