/*
 * Models an ideal thin lens between two parent points: the first is the lens center and the second
 * fixes one end and the orientation. update() derives the lens segment, the perpendicular axis and
 * both foci from the points and the focal-length expression. shot() bends a ray using two lines
 * parallel to the lens, offset along the axis by twice the focal length. render() scales and
 * rotates one of two static unit outlines onto the lens. Edits go through setEditValue, which
 * stores the text in params and calls update.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.DoubleBuffer;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.geom.CurveUtils;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.geom.ShapesManager;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalIdealLens2D extends OpticalDevice2D {

	private Vector2 center = new Vector2();
	/**
	 * Static, so one instance is shared by every lens; each shot call overwrites it with the
	 * far-side helper line.
	 */
	private static Line2D altFocalLine = new Line2D();
	private Segment2D lensSegment = new Segment2D();

	private Point2D focus1 = new Point2D();
	private Point2D focus2 = new Point2D();

	private Line2D axisLine = new Line2D();

	private static DoubleBuffer convexVertices, concaveVertices;

	DynamicValue focalLength;

	public OpticalIdealLens2D(Point2D p1, Point2D p2) {
		this(p1, p2, "" + OpticalSettings.defaultFocalLength_Lens, "false", "false", "true");
	}

	public OpticalIdealLens2D(Point2D p1, Point2D p2, String flVal, String lociShowVal, String axisShowVal,
			String imgShowVal) {

		super();

		parents = new Shape2D[] { p1, p2 };
		// Indices match getEditInfo/setEditValue: 0 focal length, 1 show foci, 2 show axis, 3 show
		// images.
		params = new String[] { flVal, lociShowVal, axisShowVal, imgShowVal };
		minIntersectionsNeeded = 1;

		showImages = Boolean.parseBoolean(imgShowVal);

		altFocalLine.setVisible(false);
		axisLine.setDrawPattern(DrawMode.DASHED);

		drawColor = OpticalSettings.defaultStrokeColor.copy();
		fillColor = OpticalSettings.defaultFillColor.copy();
		fillColor.a = 0.5f;

		focalLength = new DynamicValue(flVal, -Double.MAX_VALUE, Double.MAX_VALUE);

		boolean showLoci = Boolean.parseBoolean(lociShowVal);
		focus1.setVisible(showLoci);
		focus2.setVisible(showLoci);

		boolean showAxis = Boolean.parseBoolean(axisShowVal);
		axisLine.setVisible(showAxis);

		showImagesExpr = imgShowVal;
		// This evaluated expression replaces the plain parse done above, so the expression's value
		// is what is kept.
		showImages = MathUtils.evaluateBoolean(showImagesExpr);

		showName = false;
		showEqn = false;

		// Unit lens outlines shared by all instances, scaled at render time
		if (convexVertices == null) {

			final double y = 1;
			final double w = 0.1;
			// Radius of a circle through (0,±1) bulging w past x=0: r = 0.5*(1+0.01)/0.1 = 5.05,
			// and asin(1/5.05) is about 0.199 rad.
			final double r = 0.5 * (y * y + w * w) / w;

			double angle = Math.asin(y / r);
			final double aStep = angle / 10;

			double start = -angle;
			double ymul = 0;

			double xoff = -r + w;
			double yoff = y;

			convexVertices = Buffers.newDirectDoubleBuffer(21 * 2);

			// 21 points on the arc centered at (-4.95,0), from y=-1 to y=1; the ends land at x=0
			// and the middle at x=0.1, giving one half of a convex lens.
			for (int i = 0; i <= 20; i++) {
				convexVertices.put(xoff + r * Math.cos(start));
				convexVertices.put((ymul) * yoff + r * Math.sin(start));

				start += aStep;
			}

			convexVertices.rewind();

			final double b = w / 2;

			ymul = -ymul;

			start = angle;
			final double interval = angle / 10;

			// ymul is still zero, so yoff has no effect; the arc is centered at (-5.1,0) and runs
			// from about (-0.15,1) down to (-0.05,0), one quadrant of a concave lens.
			xoff = -r - b;
			yoff = y - r;

			concaveVertices = Buffers.newDirectDoubleBuffer(14 * 2);

			// Buffer order is (0,1), 11 arc points, (0,0), (0,1): 14 points fill the closed
			// quadrant, while the first 12 give only the top edge and curved side for outlining.
			concaveVertices.put(0);
			concaveVertices.put(y);

			for (int i = 0; i <= 10; i++) {

				concaveVertices.put(xoff + r * Math.cos(start));
				concaveVertices.put((ymul) * yoff + r * Math.sin(start));

				start -= interval;
			}

			concaveVertices.put(0);
			concaveVertices.put(0);

			concaveVertices.put(0);
			concaveVertices.put(y);

			concaveVertices.rewind();
		}
		update();
	}

	public EditInfo getEditInfo(int n) {

		if (n == 0) {
			return editInfo.set("Focal Length", params[0], null);
		} else if (n == 1) {
			return editInfo.set("Show Foci", focus1.isVisible());
		} else if (n == 2) {
			return editInfo.set("Show Axis", axisLine.isVisible());
		} else if (n == 3) {
			return editInfo.set("Show Images", showImagesExpr, null);
		}
		return null;
	}

	public void setEditValue(int n, Object val) {
		if (n == 0) {
			params[0] = "" + val;
			focalLength.set(params[0]);
			update();

		} else if (n == 1) {
			params[1] = "" + val;
			boolean value = Boolean.parseBoolean(params[1]);
			focus1.setVisible(value);
			focus2.setVisible(value);
		} else if (n == 2) {
			params[2] = "" + val;
			boolean value = Boolean.parseBoolean(params[2]);
			axisLine.setVisible(value);
		} else if (n == 3) {
			params[3] = "" + val;
			showImagesExpr = params[3];
			showImages = MathUtils.evaluateBoolean(showImagesExpr);
		}
		update();
	}

	public void update() {
		if (parents[0].isDefined() && parents[1].isDefined()) {
			
			focalLength.update();
			
			Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
			double focalLen = focalLength.getValue();
			// Coincident points or a non-finite focal length leave the geometry at its last values
			// but mark the lens undefined.
			if (p1 != null && p2 != null && !p1.equals(p2) && Double.isFinite(focalLen)) {

				center.set(p1);

				// The segment starts at 2*p1-p2 and spans 2*(p2-p1), so it is centered on p1;
				// p1=(0,0), p2=(1,0) gives (-1,0) to (1,0).
				lensSegment.set(2 * p1.x - p2.x, 2 * p1.y - p2.y, 2 * (p2.x - p1.x), 2
						* (p2.y - p1.y));

				axisLine.set(center.x, center.y, lensSegment.dy, -lensSegment.dx);

				// Foci sit on the axis on both sides, offset by (dx,dy) turned a quarter turn
				// times f; with the example above and f=1 they are (0,2) and (0,-2).
				focus1.set(center.x + -lensSegment.dy * focalLen, center.y
						+ lensSegment.dx * focalLen);
				focus2.set(center.x + lensSegment.dy * focalLen, center.y
						- lensSegment.dx * focalLen);

				isDefined = true;
			} else
				isDefined = false;
		} else
			isDefined = false;
	}

	public double intersection(Ray2D r) {
		return OpticsUtils.intersection(lensSegment, r);
	}

	public int getShotType(Ray2D r) {
		// Cross product of ray direction and segment direction; ray (0,1) against segment (2,0)
		// gives -2, so -1, and a parallel ray gives 2.
		double lineSide = (r.p2.x - r.p1.x) * (lensSegment.p2.y - lensSegment.p1.y)
				- (r.p2.y - r.p1.y) * (lensSegment.p2.x - lensSegment.p1.x);
		if (lineSide > 0) {
			return 1;
		} else if (lineSide < 0) {
			return -1;
		}

		return 2;
	}

	public int shot(OpticalRay2D r) {
		TMP_RAY.set(r);

		double i = this.intersection(TMP_RAY);

		// Hits at or below ACCURACY along the ray are ignored and return -1.
		if (i > ACCURACY) {

			double focalLen = focalLength.getValue();

			// Two lines parallel to the lens at twice the focal offset, one on each side of the
			// center.
			TMP_LINE.set(center.x + -lensSegment.dy * 2 * focalLen, center.y + lensSegment.dx
					* 2 * focalLen, lensSegment.dx, lensSegment.dy);
			altFocalLine.set(center.x + lensSegment.dy * 2 * focalLen, center.y
					- lensSegment.dx * 2 * focalLen, lensSegment.dx, lensSegment.dy);

			// lineSeg1 is on the side of source
			Line2D lineSeg1 = TMP_LINE, lineSeg2 = altFocalLine;

			// Whichever line lies nearer the ray's start becomes lineSeg1, so the construction
			// works whichever side the ray comes from and whatever the sign of f.
			if (TMP_RAY.p1.distanceSquared(TMP_LINE.x0, TMP_LINE.y0) > TMP_RAY.p1
					.distanceSquared(altFocalLine.x0, altFocalLine.y0)) {
				lineSeg1 = altFocalLine;
				lineSeg2 = TMP_LINE;
			}

			if (focalLen > 0) { // Convex/Converging

				TMP_VEC.set(CurveUtils.LineLineIntersection(lineSeg1.p1, lineSeg1.p2,
						TMP_RAY.p1, TMP_RAY.p2));

				// Converging: the ray meets lineSeg1 at a point whose image, through the center,
				// lies on lineSeg2; the refracted ray runs from the hit point toward it.
				OpticsUtils.addRefractedRay(r, TMP_RAY.point(i), CurveUtils
						.LineLineIntersection(lineSeg2.p1, lineSeg2.p2, center, TMP_VEC),
						r.brightness, null);

			} else if (focalLen < 0) { // Concave/Diverging

				// Diverging: the ray's meeting point on the far line is projected back through the
				// center onto the near line, and the refracted ray follows the line from the hit
				// point through that virtual point.
				TMP_VEC.set(CurveUtils.LineLineIntersection(lineSeg2.p1, lineSeg2.p2,
						TMP_RAY.p1, TMP_RAY.p2));
				TMP_VEC.set(CurveUtils.LineLineIntersection(lineSeg1.p1, lineSeg1.p2,
						center, TMP_VEC));

				OpticsUtils.addRefractedRay(r, TMP_RAY.point(i), CurveUtils
						.LineLineIntersection(lineSeg2.p1, lineSeg2.p2, TMP_RAY.point(i), TMP_VEC),
						r.brightness, null);

			} else { // Plane Glass

				// Zero focal length refracts nothing and returns 1 instead of 2.
				return 1;
			}
			return 2;
		}

		return -1;
	}

	public int getChildrenCount() {
		return 4;
	}

	public Shape2D getChild(int n) {
		if (n == 0)
			return lensSegment;
		else if (n == 1)
			return focus1;
		else if (n == 2)
			return focus2;
		else if (n == 3)
			return axisLine;

		return null;
	}

	public String getShapeInfo() {
		return "Ideal Lens" + " (f=" + params[0] + "m)";
	}

	public String getChildInfo(int n) {
		if (n == 0)
			return getShapeInfo();
		else if (n == 1)
			return "First Focus of " + name;
		else if (n == 2)
			return "Second Focus of " + name;
		else if (n == 3)
			return "Axis of " + name;

		return null;
	}

	@Override
	public void setName(String name) {
		super.setName(name);

		lensSegment.setName(name);
		axisLine.setName("Axis of " + name);
		focus1.setName("Focus1 of " + name);
		focus2.setName("Focus2 of " + name);
	}

	public void render(GL2 gl) {
		gl.glPushMatrix();
		{
			gl.glTranslated(center.x, center.y, 0);

			// Rotating by the axis angle lays the unit outline's y extent along the lens segment.
			gl.glRotated(Math.toDegrees(axisLine.getDirection()
					.getDirection()), 0, 0, 1);

			double focalLen = focalLength.getValue();

			if (focalLen != 0) {
				boolean concave = focalLen < 0;

				double len = lensSegment.getLength();

				// Height len/2 maps the outline's y range of [-1,1] onto the segment; the width
				// factor grows from 0.3 toward 0.6 as |f| shrinks, e.g. f=2 gives about 0.49.
				gl.glScaled(len * (0.6 - 0.3 * Math.exp(-Math.abs(2.0 / (focalLen)))), len / 2,
						1);

				gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

				gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, concave ? concaveVertices
						: convexVertices);

				RenderUtilities.setColor(gl, fillColor == null ? Color.CYAN : fillColor);

				Color color = ShapesManager.getSelectedShape() == this ? Shape2D.selectedColor
						: drawColor;

				if (!concave) {
					if (fillColor != null) {
						RenderUtilities.setColor(gl, fillColor);

						gl.glDrawArrays(GL2.GL_POLYGON, 0, 21);

						// The half-outline is symmetric in y, so mirroring x once draws the other
						// half; the stroke block's own flip returns x to its original sign.
						gl.glScaled(-1f, 1f, 1f);
						gl.glDrawArrays(GL2.GL_POLYGON, 0, 21);
					}

					if (color != null) {
						RenderUtilities.setColor(gl, color);

						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 21);

						gl.glScaled(-1f, 1f, 1f);
						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 21);
					}

				} else { // concave

					if (fillColor != null) {
						RenderUtilities.setColor(gl, fillColor);

						// Each flip pair mirrors the quadrant into all four corners; the flips
						// cancel in total, so the stroke block starts from the same orientation.
						gl.glDrawArrays(GL2.GL_POLYGON, 0, 14);

						gl.glScaled(1f, -1f, 1f);
						gl.glDrawArrays(GL2.GL_POLYGON, 0, 14);

						gl.glScaled(-1f, 1f, 1f);
						gl.glDrawArrays(GL2.GL_POLYGON, 0, 14);

						gl.glScaled(1f, -1f, 1f);
						gl.glDrawArrays(GL2.GL_POLYGON, 0, 14);

						gl.glScaled(-1f, 1f, 1f);
					}

					if (color != null) {
						RenderUtilities.setColor(gl, color);

						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 12);

						gl.glScaled(1f, -1f, 1f);
						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 12);

						gl.glScaled(-1f, 1f, 1f);
						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 12);

						gl.glScaled(1f, -1f, 1f);
						gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, 12);

						gl.glScaled(-1f, 1f, 1f);
					}
				}

				gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
			}

		}
		gl.glPopMatrix();

		RenderUtilities.drawPoint(gl, center);

		// The segment is hidden only around super.render and shown again afterwards, so the
		// outline drawn above stands in for it on screen.
		lensSegment.setVisible(false);
		super.render(gl);
		lensSegment.setVisible(true);
	}

	public boolean isSnapped(Vector2 v) {
		// Snapping tries the lens segment first and falls back to the parent's test.
		boolean snapped = lensSegment.isSnapped(v);
		if (!snapped)
			snapped = super.isSnapped(v);

		return snapped;
	}

	public double distance(Vector2 v) {
		return lensSegment.distance(v);
	}

}
