/*
 * Beam source: a segment between two points, plus a third point that sets the direction, emitting
 * a fan of rays from the first point. params hold the ray-count expression, the wavelength and the
 * draw flag. setEditValue stores these, and update rebuilds the ray list only when the evaluated
 * count changes, then re-aims every ray. shootRays traces each ray. render draws the rays when
 * enabled, then a square marker at the start point and an optional label.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Segment2Points2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalSource2D extends Segment2Points2D implements OpticalSource {

	private ArrayList<OpticalRay2D>	rays		= new ArrayList<OpticalRay2D>();
	private boolean					drawRays	= true;

	public OpticalSource2D(Point2D start, Point2D end, Point2D direction) {
		this(start, end, direction, OpticalSettings.defaultNumRays_Beam + "", "500", "true");
	}

	public OpticalSource2D(Point2D start, Point2D end, Point2D direction, String rayCount, String waveLength, String drawRays) {
		super(start, end);
		parents = new Shape2D[] { start, end, direction };
		params = new String[] { rayCount, waveLength, drawRays };

		// The rays list is still empty here, so the wavelength loop does nothing; new rays get the
		// wavelength when update builds them.
		setEditValue(0, rayCount);
		setEditValue(1, waveLength);
		setEditValue(2, drawRays);

		drawColor = OpticalSettings.defaultStrokeColor.copy();
		fillColor = OpticalSettings.defaultFillColor.copy();
		update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if (n == 0) { return editInfo.set("Number of Rays", params[0], null); }
		if (n == 1) { return editInfo.set("WaveLength (nm)", Double.parseDouble(params[1]), 380, 780); }
		if (n == 2) { return editInfo.set("Draw Rays (nm)", params[2], null); }
		return null;
	}

	@Override
	public void setEditValue(int n, Object v) {
		if (n == 0) { this.params[0] = v + ""; }
		else if (n == 1) {
			this.params[1] = v + "";
			double waveLength = Double.parseDouble(this.params[1]);
			// Rays that already exist take the new wavelength at once; rays built later read
			// params[1] in update.
			for (OpticalRay2D ray : rays) {
				ray.waveLength = waveLength;
			}
		}
		else if (n == 2) {
			this.params[2] = v + "";
			drawRays = MathUtils.evaluateBoolean(this.params[2]);
		}
	}

	@Override
	public void update() {
		super.update();
		if (rays == null || !(parents[0].isDefined() && parents[1].isDefined() && parents[2].isDefined())) {
			isDefined = false;
			return;
		}

		int len = rays.size();
		int count;
		try {
			// Clamped to 2..100, so "1" gives 2 and "250" gives 100; the minimum of 2 keeps count
			// - 1 in the step division above zero.
			count = MathUtils.clamp((int)MathUtils.evaluateExpression(params[0], null, null), 2, 100);
			// Ray objects are kept as long as the count is unchanged; only a new count replaces
			// the whole list.
			if (count != len) {
				rays = new ArrayList<OpticalRay2D>(count);
				double waveLength = Double.parseDouble(params[1]);
				for (int i = 0; i < count; ++i) {
					OpticalRay2D ray = new OpticalRay2D(this);
					ray.waveLength = waveLength;
					rays.add(ray);
				}
			}
		} catch (Exception ex) {
			// A ray-count expression or wavelength that fails to parse marks the beam undefined
			// and leaves the previous rays in place.
			isDefined = false; return;
		}

		Vector2 p1 = ((Point2D)parents[0]).pt;
		Vector2 p2 = ((Point2D)parents[1]).pt;
		Vector2 direction = ((Point2D)parents[2]).pt;

		this.set(p1, p2);

		// The fan starts along the segment direction p1 to p2.
		double startAngle = Math.atan2(p2.y - p1.y, p2.x - p1.x);

		// rays fan out from the first point, spread evenly between the segment and the direction point
		Vector2 first = p1.to(direction);
		Vector2 second = p1.to(p2);
		// Signed angle from the segment to the direction vector. With count 5 and a sweep of 90
		// degrees, step is 22.5, so rays sit at 0, 22.5, 45, 67.5 and 90 degrees from the segment,
		// and the last one points at the direction point.
		double sweepAngle = second.getAngleBetween(first);
		double step = sweepAngle / (count - 1);
		double angle = startAngle;

		for (int i = 0; i < count; ++i) {
			// new Vector2(angle) is a unit vector, so each ray runs from p1 through the point one
			// unit away at that angle.
			rays.get(i).set(p1, p1.sum(new Vector2(angle)));
			angle += step;
		}

		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		return "Beam " + parents[0].getName() + " & " + parents[1].getName();
	}

	@Override
	public boolean isSnapped(Vector2 mouse) {
		// Only the segment between the first two points counts for snapping; the rays and the
		// direction point do not.
		if (Segment.getPointOnSegmentClosestToPoint(mouse, ((Point2D) parents[0]).pt, ((Point2D) parents[1]).pt).distance(mouse) < Shape2D.SNAP_DISTANCE) return true;
		return false;
	}

	@Override
	public void render(GL2 gl) {

		if (drawRays) {
			if (drawColor != null) RenderUtilities.setColor(gl, drawColor);
			for (OpticalRay2D ray : rays) {
				ray.render(gl);
			}
		}

		Vector2 p1 = ((Point2D) parents[0]).pt;
		// The marker grows with the square root of the stroke width; a width of 4 gives a side of
		// 2 * SNAP_DISTANCE / 2.5.
		double w = Math.sqrt(this.strokeWidth) * Shape2D.SNAP_DISTANCE / 2.5;
		RenderUtilities.fillRectangleFromCenter(gl, p1.x, p1.y, w, w);

		if (showEqn || showName) {
			TMP_VEC.set(0.7 * SNAP_DISTANCE, 0.7 * SNAP_DISTANCE);
			renderInfo(gl, getInfo(), TMP_VEC, TMP_VEC, 1, 2, drawColor, null);
		}
	}

	@Override
	public void shootRays() {
		if (!visible || !isDefined) { return; }

		for (OpticalRay2D ray : rays) {
			ray.setShowEqn(showEqn);
			OpticalRay2D.processRay(ray);
		}

		// Re-reading params[2] here keeps drawRays in step with the stored text, even when the
		// text changed without going through setEditValue.
		drawRays = MathUtils.evaluateBoolean(params[2]);
	}

}
