/*
 * Builds 2D vector paths from canvas-style drawing calls (lines, arcs, ellipses, curves, stroke
 * outlines, text outlines) on an AWT float path, then draws them with OpenGL. Each call that
 * changes the geometry sets stale, and triangulate rebuilds the cached contour arrays through
 * AWTUtils.verticesFromPath only while stale is set. stroke and fill both read that cache: stroke
 * draws each contour as a line strip, and fill feeds the contours to a GLU tessellator whose
 * shared static callback emits the triangles. getBounds and getCurrentPoint return the static
 * scratch objects tmp_rect and tmp_Vector, so the next such call on any path overwrites an earlier
 * result.
 */
package org.dornenor.simphy.gfx;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.glu.GLUtessellator;
import com.jogamp.opengl.glu.GLUtessellatorCallbackAdapter;

import java.awt.BasicStroke;
import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.geom.AffineTransform;
import java.awt.geom.Arc2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.SvgPathUtil;

/**
 * Wraps an AWT float path and caches its flattened contours. The stale flag marks the cache out
 * of date, so the next triangulate rebuilds it.
 */
public class Path2D {
	/**
	 * Holds every segment of the path; every drawing method appends to it, and beginPath resets
	 * it.
	 */
	protected java.awt.geom.Path2D.Float currentPath;
	/**
	 * True when currentPath has changed since the cache was built; triangulate(float) and
	 * beginPath clear it.
	 */
	private boolean stale = false;
	public static int WIND_NON_ZERO = PathIterator.WIND_NON_ZERO;
	public static int WIND_EVEN_ODD = PathIterator.WIND_EVEN_ODD;
	/**
	 * Cached contours, one Vector2 array per contour; null before the first build, after
	 * beginPath, or when the build yields no contours.
	 */
	private Vector2[][] triangulatedVertices = null;
	/**
	 * Scratch rectangle that getBounds fills and returns, shared by all Path2D instances.
	 */
	public static Rectangle tmp_rect = new Rectangle();
	/**
	 * Scratch vector that getCurrentPoint fills and returns, shared by all instances.
	 */
	public static Vector2 tmp_Vector = new Vector2();

	/**
	 * Copies the AWT path but shares the source's cache array and stale flag, so the copy reuses
	 * the same triangulation until one of them changes.
	 */
	public Path2D(Path2D path) {
		this.currentPath = new java.awt.geom.Path2D.Float(path.currentPath);
		this.triangulatedVertices = path.triangulatedVertices;
		this.stale = path.stale;
	}

	public Path2D() {
		this.currentPath = new java.awt.geom.Path2D.Float();
	}

	/**
	 * Parses an SVG path string with even-odd winding and triangulates at once, so the cache is
	 * ready before the first draw.
	 */
	public Path2D(String pathString) {
		this.currentPath = SvgPathUtil.parsePath(pathString, Path2D.WIND_EVEN_ODD);
		this.stale = true;
		this.triangulatedVertices = triangulate();
	}

	public int getWindingRule() {
		return this.currentPath.getWindingRule();
	}

	public void setWindingRule(int windingRule) {
		// Any value other than the even-odd rule becomes non-zero; an unchanged rule returns early
		// so the cache is kept.
		windingRule = (windingRule == WIND_EVEN_ODD ? WIND_EVEN_ODD : WIND_NON_ZERO);
		if (windingRule == this.currentPath.getWindingRule())
			return;
		this.currentPath.setWindingRule(windingRule);
		this.stale = true;
	}

	public Vector2 getCurrentPoint() {
		Point2D p = this.currentPath.getCurrentPoint();
		// Null while the path has no segments; otherwise the shared tmp_Vector.
		return p == null ? null
				: tmp_Vector.set((float) p.getX(), (float) p.getY());
	}

	public void transform(Transform m) {
		this.currentPath.transform(m.toAffineTransForm());
		this.stale = true;
	}

	public Path2D getTransformedPath(Transform m) {
		// An identity transform returns this object itself, not a copy, so changes to the result
		// also change this path.
		if (m.isIdentity())
			return this;
		Path2D t = new Path2D(this);
		t.transform(m);
		return t;
	}

	public boolean contains(float x, float y) {
		return this.currentPath.contains(x, y);
	}

	public void beginPath() {
		this.currentPath.reset();
		// Nothing remains to rebuild, so triangulate returns null until new geometry marks the
		// path stale.
		this.stale = false;
		this.triangulatedVertices = null;
	}

	public void addPath(Path2D p, boolean connect) {
		// Paths with no current point are empty and are skipped; with connect set, AWT turns the
		// appended path's first moveTo into a line from this path's end.
		if (p == null || p.getCurrentPoint() == null)
			return;
		append(p.currentPath, connect);
	}

	private void append(Shape p, boolean connect) {
		if (p == null)
			return;
		this.currentPath.append(p, connect);
		this.stale = true;
	}

	public void moveTo(float x, float y) {
		this.currentPath.moveTo(x, y);
	}

	public void lineTo(float x, float y) {
		this.currentPath.lineTo(x, y);
		this.stale = true;
	}

	public void rect(float x, float y, float w, float h) {
		moveTo(x, y);
		lineTo(x + w, y);
		lineTo(x + w, y + h);
		lineTo(x, y + h);
		closePath();
	}

	public void arc(float x, float y, float radius, float startAngle,
			float endAngle) {
		arc(x, y, radius, startAngle, endAngle, false);
	}

	public void arc(float x, float y, float radius, float startAngle,
			float endAngle, boolean antiClockWise) {
		if (radius <= 0 || startAngle == endAngle)
			return;
		Arc2D a = new Arc2D.Float();
		// Angles are in radians; a difference that rounds to a multiple of 360 degrees draws a
		// full circle, e.g. 0 to 2π gives 360, and a circle is appended unconnected as its own
		// subpath.
		if (Math.round((Math.toDegrees(endAngle - startAngle))) % 360 == 0) {
			a.setArcByCenter(x, y, radius, 0, 360, Arc2D.OPEN);
			append(a, false);
		} else {
			// Subtracting from 360 reverses the angle direction to match Arc2D's counter-clockwise
			// angle convention.
			startAngle = 360 - (float) Math.toDegrees(MathUtils.normalizeAngle(
					startAngle, Math.PI));
			endAngle = 360 - (float) Math.toDegrees(MathUtils.normalizeAngle(
					endAngle, Math.PI));

			// Example: converted start 300 and end 210 give extent 90; start exceeds end, so
			// orientation is -1 and the flag flips, so a clockwise request sweeps -90 and an
			// anticlockwise one sweeps -(90 - 360) = 270.
			float extent = Math.abs(endAngle - startAngle);
			int orientation = 1;// CCW
			// When start exceeds end, the sweep sign is negated and antiClockWise is flipped, so the
			// drawn direction stays consistent.
			if (startAngle > endAngle) {
				orientation = -1;
				antiClockWise = !antiClockWise;
			}
			if (antiClockWise) {
				a.setArcByCenter(x, y, radius, startAngle, orientation
						* extent, Arc2D.OPEN);
			} else {
				a.setArcByCenter(x, y, radius, startAngle, orientation
						* (extent - 360), Arc2D.OPEN);
			}
			// Connected, so a line joins the current point to the arc's start.
			append(a, true);
		}
		this.stale = true;
	}

	public void arcTo(float cp2x, float cp2y, float cp3x, float cp3y,
			float radius) {
		// setArcByTangent needs a current point, so nothing is added to an empty path.
		if (getCurrentPoint() == null)
			return;
		Arc2D a = new Arc2D.Float();
		// The arc touches the line from the current point to (cp2x, cp2y) and the line from there
		// to (cp3x, cp3y).
		a.setArcByTangent(this.currentPath.getCurrentPoint(), new Point2D.Float(
				cp2x, cp2y), new Point2D.Float(cp3x, cp3y), radius);
		append(a, true);
		this.stale = true;
	}

	public void ellipse(float x, float y, float radiusX, float radiusY,
			float rotation) {
		ellipse(x, y, radiusX, radiusY, rotation, 0, 2 * (float) Math.PI, false);
	}

	public void ellipse(float x, float y, float radiusX, float radiusY,
			float rotation, float startAngle, float endAngle, boolean antiClockWise) {
		if (antiClockWise) {
			float t = endAngle;
			endAngle = startAngle;
			startAngle = t;
		}
		// The extent is always in (0, 2π]: for 0 to 2π the remainder is 0, which becomes 2π, a
		// full ellipse.
		float extent = (endAngle - startAngle) % (2 * (float) Math.PI);
		extent = extent > 0 ? extent : (float) (2 * Math.PI + extent);
		// Arc2D.Float takes the upper-left corner of the bounding box, so the corner is the centre
		// (x, y) less the radii.
		Shape a = new Arc2D.Float(x - radiusX, y - radiusY, 2f * radiusX, 2f * radiusY,
				-(float) Math.toDegrees((antiClockWise ? endAngle : startAngle)),
				(antiClockWise ? 1 : -1) * (float) Math.toDegrees(extent),
				Arc2D.OPEN);
		// The ellipse turns about its centre (x, y).
		if (rotation != 0f) {
			a = AffineTransform.getRotateInstance(rotation, x, y)
					.createTransformedShape(a);
		}
		// Appended unconnected, so the ellipse starts a new subpath instead of joining the current
		// point.
		append(a, false);
	}

	public void quadraticCurveTo(float cp2x, float cp2y, float cp3x, float cp3y) {
		this.currentPath.quadTo(cp2x, cp2y, cp3x, cp3y);
		this.stale = true;
	}

	public void bezierCurveTo(float cp2x, float cp2y, float cp3x, float cp3y,
			float cp4x, float cp4y) {
		this.currentPath.curveTo(cp2x, cp2y, cp3x, cp3y, cp4x, cp4y);
		this.stale = true;
	}

	public void closePath() {
		this.currentPath.closePath();
		this.stale = true;
	}

	public void setFromStroke(Path2D p, float lineWidth, int lineCap,
			int lineJoin, float miterLimit, float[] lineDash, float lineDashOff) {
		// Clearing here leaves this path empty when p is null; when p is this path, the clear is
		// deferred until the stroke shape has been computed from the old geometry.
		if (p != this) {
			beginPath();
			this.stale = true;
		}
		if (p == null || p.currentPath == null)
			return;
		BasicStroke stroke = new BasicStroke(lineWidth, lineCap, lineJoin,
				miterLimit, lineDash, lineDashOff);
		// lineCap and lineJoin must be BasicStroke constants, which its constructor checks.
		Shape strokeShape = stroke.createStrokedShape(p.currentPath);
		beginPath();
		this.stale = true;
		append(strokeShape, false);
	}

	public void setFromText(String text, java.awt.Font f, int alignment, int baseLine,
			Transform m) {
		beginPath();
		this.stale = true;
		if (text == null || text.isEmpty())
			return;

		FontRenderContext frc = SimphyFrame.instance.getFontMetrics(f)
				.getFontRenderContext();
		Rectangle2D visualBounds = f.createGlyphVector(frc, text)
				.getVisualBounds();
		FontMetrics fm = SimphyFrame.instance.glCanvas.getFontMetrics(f);
		TextMetrics tm = new TextMetrics(fm.stringWidth(text), fm.getAscent(),
				fm.getDescent());
		tm.height = (float) visualBounds.getHeight();
		tm.width = (float) visualBounds.getWidth();
		// The ascent is derived from the glyph-vector visual height, so ascent plus descent equals
		// tm.height.
		tm.actualBoundingBoxAscent = tm.height - tm.actualBoundingBoxDescent;

		float alignOffsetX = 0, alignOffsetY = 0;
		// horizontal alignment codes: 1 centres, 2 and 4 align to the right edge
		switch (alignment) {
		case 1:
			// Example: alignment 1 with a 40-unit width shifts the text 20 units left.
			alignOffsetX -= (tm.width / 2);
			break;
		case 2:
		case 4:
			alignOffsetX -= (tm.width);
			break;
		default:
			break;
		}
		// baseline codes: 0 bottom, 1 and 2 top, 3 and 4 middle
		switch (baseLine) {
		case 0:
			alignOffsetY -= tm.actualBoundingBoxDescent;
			break;
		case 1:
		case 2:
			alignOffsetY += tm.actualBoundingBoxAscent;
			break;
		case 3:
		case 4:
			alignOffsetY += (tm.height / 2 - tm.actualBoundingBoxDescent);
			break;
		default:
			break;
		}
		Shape outlineShape = f.createGlyphVector(frc, text).getOutline(
				alignOffsetX, alignOffsetY);
		// m moves only the outline; the moveTo point below stays at the untransformed offsets.
		if (m != null)
			outlineShape = m.toAffineTransForm().createTransformedShape(
					outlineShape);
		moveTo(alignOffsetX, alignOffsetY);
		currentPath.append(outlineShape, false);
	}

	public void addText(String text, float x, float y, String fontName) {
		Shape s = AWTUtils.createAWTShapeFromText(text, x, y, fontName);
		if (s == null)
			return;
		this.currentPath.append(s, false);
		this.stale = true;
	}

	public Vector2[][] triangulate(float resolution) {
		// Rebuilds only while stale; an empty result is stored as null so callers need only a null
		// test.
		if (stale) {
			triangulatedVertices = null;
			this.stale = false;

			triangulatedVertices = AWTUtils.verticesFromPath(this, resolution);
			if (triangulatedVertices.length == 0)
				triangulatedVertices = null;
		}
		return triangulatedVertices;
	}

	public Vector2[][] triangulate() {
		Rectangle r = getBounds();
		// Resolution is the smaller of 0.25 and a two-hundredth of the shorter side, e.g. 100x20
		// bounds give 0.1 and 400x300 give 0.25; empty bounds return null and leave the cache
		// untouched.
		return r == null || r.isEmpty() ? null : triangulate(Math.min(0.25f,
				Math.min(r.width, r.height) / 200f));
	}

	public Rectangle getBounds() {
		// Fills and returns the shared tmp_rect, so copy the values before the next call.
		Rectangle2D r = currentPath.getBounds2D();
		return tmp_rect.set((float) r.getMinX(), (float) r.getMinY(),
				(float) r.getWidth(), (float) r.getHeight());
	}

	public void stroke(GL2 gl) {
		Vector2[][] out = triangulate();
		if (out == null)
			return;
		// Each contour is drawn as an open strip in immediate mode between glBegin and glEnd.
		for (Vector2[] contour : out) {
			gl.glBegin(GL2.GL_LINE_STRIP);
			for (int i = 0; i < contour.length; i++) {
				gl.glVertex2d(contour[i].x, contour[i].y);
			}
			gl.glEnd();
		}
	}

	public void fill(GL2 gl) {
		if (getBounds().isEmpty())
			return;
		// One callback serves all paths; setGL points it at the current context before
		// tessellating.
		if (tessCallback == null)
			tessCallback = new TessCallback();
		Vector2[][] out = triangulate();
		if (out == null)
			return;
		tessCallback.setGL(gl);
		// A new tessellator is made and deleted on each call, so none is kept between frames.
		GLUtessellator tess = GLU.gluNewTess();
		GLU.gluTessCallback(tess, GLU.GLU_TESS_VERTEX, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_BEGIN, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_END, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_ERROR, tessCallback);
		GLU.gluTessCallback(tess, GLU.GLU_TESS_COMBINE, tessCallback);
		GLU.gluTessProperty(tess, GLU.GLU_TESS_WINDING_RULE, (this
				.getWindingRule() == WIND_EVEN_ODD ? GLU.GLU_TESS_WINDING_ODD
				: GLU.GLU_TESS_WINDING_NONZERO));
		GLU.gluTessBeginPolygon(tess, null);

		for (Vector2[] contour : out) {
			GLU.gluTessBeginContour(tess);
			for (Vector2 point : contour) {
				// Only x is tested for NaN; such points are left out of the contour.
				if (Double.isNaN(point.x)) {
					System.out.println("NAN Point in fill tessalation " + point);
					continue;
				}
				// A fresh array per vertex, because the same array is passed as vertex data that
				// the tessellator hands back to vertex() later.
				double[] point_buffer = new double[] { point.x, point.y, 0f };
				GLU.gluTessVertex(tess, point_buffer, 0, point_buffer);
			}
			GLU.gluTessEndContour(tess);
		}
		GLU.gluTessEndPolygon(tess);
		GLU.gluDeleteTess(tess);
	}

	/**
	 * Shared by every Path2D and created lazily on the first fill; it keeps the GL object of the
	 * latest fill call.
	 */
	protected static TessCallback tessCallback;

	private static class TessCallback extends GLUtessellatorCallbackAdapter {
		GL2 gl;

		public TessCallback() {
		}

		public void setGL(GL2 gl) {
			this.gl = gl;
		}

		@Override
		public void begin(int type) {
			gl.glBegin(type);
		}

		@Override
		public void end() {
			gl.glEnd();
		}

		@Override
		public void vertex(Object vertexData) {
			// A 6-element array also carries a colour at index 3; this class passes only 3-element
			// arrays, so just the position is sent.
			if (vertexData instanceof double[]) {
				final double[] vertex = (double[]) vertexData;
				if (vertex.length == 6)
					gl.glColor3dv(vertex, 3);
				gl.glVertex3dv(vertex, 0);
			}
		}

		@Override
		public void error(int errnum) {
			System.out.println("Tessellation Error:  id=" + errnum);
		}

		@Override
		public void combine(double[] coords, Object[] data, float[] weight,
				Object[] outData) {
			// Intersection vertices take only the coordinates; data and weight are ignored, so no
			// colour is blended.
			double[] newData = new double[3];
			newData[0] = coords[0];
			newData[1] = coords[1];
			newData[2] = coords[2];
			outData[0] = newData;
		}
	}
}
