package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureCoords;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.image.BufferedImage;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.latex.FormulaParser;
import org.dornenor.simphy.renderer.RenderUtilities;

/**
 * A LaTeX formula drawn at a fixed screen size, hanging from parents[0] with its top edge turned
 * towards parents[1]. params: 0 the formula, 1 the font size in points.
 */
public class LatexPoint2D extends Shape2D {

	private static final String DEFAULT_LATEX = "\\frac{a}{b}";

	Texture texture;
	/** render rebuilds the texture only while this is set */
	boolean dirty = true;
	private double angle = 0;
	private float size = 20f;

	public LatexPoint2D(Point2D p1, Point2D p2) {
		this(p1, p2, DEFAULT_LATEX, "20");
	}

	public LatexPoint2D(Point2D p1, Point2D p2, String latex, String size) {
		parents = new Shape2D[] { p1, p2 };
		params = new String[] { latex, size };
		setSize(size);
		update();
	}

	private void setSize(String s) {
		try {
			float f = Float.parseFloat(s);
			if (f > 0)
				size = f;
		} catch (Exception e) {
		}
		params[1] = "" + size;
	}

	public String getLatex() {
		return params[0];
	}

	public void setLatex(String latex) {
		params[0] = latex;
		dirty = true;
	}

	@Override
	public EditInfo getEditInfo(int index) {
		if (index == 0) {
			editInfo.set("LaTeX", params[0], null);
			editInfo.type = EditInfo.TYPE.MULTILINE_TEXT;
			return editInfo;
		}
		if (index == 1)
			return editInfo.set("Size", size, 4.0, 400.0);
		return null;
	}

	@Override
	public void setEditValue(int index, Object value) {
		if (index == 0)
			setLatex(value + "");
		else if (index == 1)
			setSize(value + "");
		dirty = true;
		update();
	}

	@Override
	public void setParam(int index, String value) {
		super.setParam(index, value);
		if (index == 1)
			setSize(value);
		dirty = true;
	}

	@Override
	public void update() {
		isDefined = parents[0].isDefined;
		// keeps the last angle while the second point is undefined
		if (parents[1] != null && parents[1].isDefined)
			angle = AngleUtils.horizontalAngle(((Point2D) parents[0]).pt, ((Point2D) parents[1]).pt);
	}

	@Override
	public String getEquation() {
		return params[0];
	}

	@Override
	public String getShapeInfo() {
		return "LaTeX at " + parents[0].getName();
	}

	/** world size of the texture, which keeps its pixel size on screen */
	private double toWorld(int pixels) {
		return pixels * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined)
			return;
		Vector2 pt = ((Point2D) parents[0]).pt;
		if (dirty) {
			// cleared first so that a formula that fails is not parsed again every frame
			dirty = false;
			if (texture != null) {
				texture.destroy(gl);
				texture = null;
			}
			try {
				BufferedImage img = FormulaParser.parseToImage(params[0],
						fillColor != null ? fillColor.toAWTColor() : null,
						drawColor != null ? drawColor.toAWTColor() : null, size);
				texture = AWTTextureIO.newTexture(gl.getGLProfile(), img, true);
			} catch (Exception ex) {
				if (SimphyFrame.debugMode)
					ex.printStackTrace();
			}
		}
		// a formula that does not parse is shown as its source text
		if (texture == null) {
			renderInfo(gl, params[0], pt, pt.sum(Math.cos(angle), Math.sin(angle)), 0, 0, drawColor, null);
			return;
		}
		double width = toWorld(texture.getImageWidth());
		double height = toWorld(texture.getImageHeight());
		TextureCoords tc = texture.getImageTexCoords();
		gl.glPushMatrix();
		gl.glTranslated(pt.x, pt.y, 0);
		gl.glRotated(Math.toDegrees(angle), 0, 0, 1);
		gl.glColor4f(1, 1, 1, 1);
		gl.glEnable(GL2.GL_TEXTURE_2D);
		texture.bind(gl);
		texture.enable(gl);
		gl.glBegin(GL2.GL_QUADS);
		gl.glTexCoord2f(tc.left(), tc.bottom());
		gl.glVertex2d(0, -height);
		gl.glTexCoord2f(tc.right(), tc.bottom());
		gl.glVertex2d(width, -height);
		gl.glTexCoord2f(tc.right(), tc.top());
		gl.glVertex2d(width, 0);
		gl.glTexCoord2f(tc.left(), tc.top());
		gl.glVertex2d(0, 0);
		gl.glEnd();
		texture.disable(gl);
		gl.glDisable(GL2.GL_TEXTURE_2D);
		gl.glPopMatrix();
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		if (texture == null || !isDefined || p == null)
			return false;
		// p in the formula's own frame: x along the top edge, y up
		Vector2 local = ((Point2D) parents[0]).pt.to(p);
		local.rotate(-angle);
		return local.x > 0 && local.x < toWorld(texture.getImageWidth()) && local.y < 0
				&& local.y > -toWorld(texture.getImageHeight());
	}

	@Override
	public double distance(Vector2 p) {
		return isSnapped(p) ? 0 : Double.MAX_VALUE;
	}
}
