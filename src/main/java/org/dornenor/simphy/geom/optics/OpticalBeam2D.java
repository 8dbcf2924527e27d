/*
 * Emits parallel rays from a segment between two points. update spreads the rays evenly along the
 * segment, all pointing along its right-hand normal, and shootRays sends each one through
 * OpticalRay2D.processRay. params holds the ray-count expression, the wavelength in nm and the
 * draw-rays expression. The count takes effect only through update, while wavelength and drawing
 * edits apply directly.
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

public class OpticalBeam2D extends Segment2Points2D implements OpticalSource {

	private ArrayList<OpticalRay2D> rays = new ArrayList<OpticalRay2D>();
	private boolean drawRays = true;

	public OpticalBeam2D(Point2D p1, Point2D p2) {
		this(p1, p2, "" + OpticalSettings.defaultNumRays_Beam, "500", "true");
	}

	public OpticalBeam2D(Point2D p1, Point2D p2, String pn1, String pn2, String drawRaysExpr) {
		super(p1, p2);

		params = new String[] { pn1, pn2, drawRaysExpr };
		// params has to be filled before these calls, because setEditValue(0) runs update, and
		// update parses params[1] to set the wavelength of new rays.
		this.setEditValue(0, pn1);
		this.setEditValue(1, pn2);
		this.setEditValue(2, drawRaysExpr);
		this.drawColor = OpticalSettings.defaultStrokeColor.copy();
	}

	public EditInfo getEditInfo(int index) {
		if (index == 0)
			return editInfo.set("Number of Rays", params[0], null);
		else if (index == 1)
			return editInfo.set("WaveLength (nm)", Double.parseDouble(params[1]), 380.0, 780.0);
		else if (index == 2)
			return editInfo.set("Draw Rays (nm)", params[2], null);
		return null;
	}

	public void setEditValue(int index, Object newVal) {
		if (index == 0) {
			params[0] = "" + newVal;
			update();
		} else if (index == 1) {
			params[1] = "" + newVal;
			double wavelen = Double.parseDouble(params[1]);
			for (OpticalRay2D ray : rays) {
				ray.waveLength = wavelen;
			}
		} else if (index == 2) {
			params[2] = "" + newVal;
			drawRays = MathUtils.evaluateBoolean(params[2]);
		}

	}

	public void update() {
		super.update();

		// rays is still null if update runs from the superclass constructor, since this class's
		// field initializers have not executed yet.
		if (rays == null || !parents[0].isDefined() || !parents[1].isDefined()) {
			isDefined = false;
			return;
		}
		try {
			int n = (int) MathUtils.evaluateExpression(params[0], null, null);
			// A floor of 2 keeps f = 1/(size−1) finite. For example, n=3 gives f=0.5 and places
			// rays at the start, middle and end of the segment.
			n = MathUtils.clamp(n, 2, 100);
			// The list is rebuilt only when the count changes, so an unchanged count keeps the
			// existing rays and their wavelengths.
			if (n != rays.size()) {
				rays = new ArrayList<OpticalRay2D>(n);
				double wavelen = Double.parseDouble(params[1]);
				for (int i = 0; i < n; i++) {
					rays.add(new OpticalRay2D(this));
					rays.get(i).waveLength = wavelen;
				}
			}
		} catch (Exception e) {
			// A failure while evaluating the count or parsing the wavelength leaves the beam
			// undefined.
			isDefined = false;
			return;
		}
		Vector2 pt1 = ((Point2D) parents[0]).pt, pt2 = ((Point2D) parents[1]).pt;

		Vector2 nor = pt1.to(pt2).right().getNormalized();

		int size = rays.size();
		double f = (double) 1 / (size - 1);
		for (int i = 0; i < size; i++) {
			OpticalRay2D ray = rays.get(i);

			TMP_VEC.set(pt1.x + (i * f) * (pt2.x - pt1.x), pt1.y + (i * f) * (pt2.y - pt1.y));
			// Each ray starts at its sample point and passes one unit along the normal, which
			// fixes its direction.
			ray.set(TMP_VEC, TMP_VEC.sum(nor));

		}

		isDefined = true;
	}

	public String getShapeInfo() {
		return "Beam " + parents[0].getName() + " & " + parents[1].getName();
	}

	@Override
	public boolean isSnapped(Vector2 point) {
		Vector2 pointOnSeg = Segment.getPointOnSegmentClosestToPoint(point, ((Point2D) parents[0]).pt,
				((Point2D) parents[1]).pt);

		if (pointOnSeg.distance(point) < Shape2D.SNAP_DISTANCE)
			return true;
		return false;
	}

	@Override
	public void render(GL2 gl) {
		if (drawRays) {
			if (drawColor != null)
				RenderUtilities.setColor(gl, drawColor);
			for (OpticalRay2D ray : rays) {
				ray.render(gl);
			}
		}

		super.render(gl);
	}

	public void shootRays() {
		if (!visible || !isDefined)
			return;
		for (OpticalRay2D ray : rays) {
			ray.setShowEqn(showEqn);
			OpticalRay2D.processRay(ray);
		}
		// Re-evaluating params[2] after each shoot keeps drawRays in step with its expression.
		drawRays = MathUtils.evaluateBoolean(params[2]);
	}
}
