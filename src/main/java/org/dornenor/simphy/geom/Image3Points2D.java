/*
 * Shows an image, or text rendered as a formula, on a parallelogram set by up to three parent
 * points. corner2 is the vertex shared by the edges to corner1 and corner3, and corner4 completes
 * the shape. update copies whichever points are defined and derives the rest from the image's
 * pixel size, then optionally grows the shape around corner2. render draws an outline and then
 * either the image brush or a texture built from the text in params[0]. textureDirty, set by edits
 * and setParam, tells render when to rebuild that texture.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Vector2;
import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;
import org.scilab.forge.jlatexmath.TeXIcon;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.latex.FormulaParser;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;

public class Image3Points2D extends Shape2D {

	Image image;
	Vector2 corner1, corner2, corner3, corner4;

	/**
	 * A dyn4j polygon over the corners, used by isSnapped for hit testing; it is null while the
	 * shape is center-aligned.
	 */
	Polygon outline;

	Vector2 tmp = new Vector2();
	Texture texture;

	private boolean centerAligned = false;
	boolean textureDirty = false;

	public Image3Points2D(Point2D corner1, Point2D corner2, Point2D c) {
		this(corner1, corner2, c, "", "false");
	}

	public Image3Points2D(Point2D point1, Point2D point2, Point2D point3,
			String imgName, String centerFlag) {

		parents = new Shape2D[] { point1, point2, point3 };
		params = new String[] { imgName, "" + centerFlag };

		corner1 = new Vector2();
		corner2 = new Vector2();
		corner3 = new Vector2();
		corner4 = new Vector2();

		fillColor = Color.WHITE;
		image = new Image(imgName);

		update();

		// outline
		try {
			// If this corner order throws, the reversed order is tried instead.
			outline = new Polygon(corner1, corner4, corner3, corner2);
		} catch (Exception ex) {
			outline = new Polygon(corner1, corner2, corner3, corner4);
		}

		textureDirty = true;
	}

	@Override
	public EditInfo getEditInfo(int i) {

		if (i == 0) {
			editInfo.set("Image name", params[0], null);
			editInfo.type = EditInfo.TYPE.MULTILINE_TEXT;
			return editInfo;
		}
		if (i == 1)
			return editInfo.set("Center Aligned", centerAligned);

		return null;
	}

	@Override
	public void setEditValue(int i, Object val) {
		// Both branches store the raw string and call update, so that centerAligned and the
		// corners follow the new params, and then mark the text texture for rebuilding.
		String strVal = "" + val;
		if (i == 0) {
			params[0] = strVal;
			image.setSrc(params[0]);
			update();
			textureDirty = true;
		} else if (i == 1) {
			params[1] = strVal;
			update();
			textureDirty = true;
		}
	}

	@Override
	public void setParam(int index, String val) {
		super.setParam(index, val);

		textureDirty = true;
	}

	@Override
	public void update() {

		isDefined = false;

		// Re-parsed from params on every update, so a changed params[1] takes effect on the next
		// update.
		centerAligned = Boolean.parseBoolean(params[1]);

		boolean defined0 = parents[0] != null && parents[0].isDefined, defined1 = parents[1] != null
				&& parents[1].isDefined, defined2 = parents[2] != null
				&& parents[2].isDefined;

		// With no defined parent there is nothing to anchor to; with at least one, the missing
		// corners are derived below.
		if (!defined0 && !defined1 && !defined2)
			return;

		if (defined0)
			corner1.set(((Point2D) parents[0]).pt);
		if (defined1)
			corner2.set(((Point2D) parents[1]).pt);
		if (defined2)
			corner3.set(((Point2D) parents[2]).pt);

		if (!defined0 || !defined1 || !defined2) {

			if (!defined0) // find p1
				if (defined1) {
					if (defined2) {
						// corner1 is placed along the perpendicular of corner2→corner3, scaled by
						// height/width to keep the aspect ratio. Example: a 200x100 image with a
						// corner2→corner3 side of length 4 gives a corner2→corner1 side of length
						// 2.
						corner1.set(corner2).add(
								corner2.to(corner3).cross(
										(float) image.height / image.width));
					} else {
						// When only corner2 is known, the image is laid axis-aligned at its pixel
						// size converted by METER_TO_PIXEL, with corner3 along +x and corner1
						// along +y.
						corner3.set(corner2.sum(image.width
								/ RenderUtilities.METER_TO_PIXEL, 0));
						corner1.set(corner2.sum(0, image.height
								/ RenderUtilities.METER_TO_PIXEL));
					}
				} else {// defined0 not defined and 1 not defined
					// When only corner3 is known, corner2 lies one image width to its left and
					// corner1 lies one height above corner2.
					corner2.set(corner3.sum(-image.width
							/ RenderUtilities.METER_TO_PIXEL, 0));
					corner1.set(corner2.sum(0, image.height
							/ RenderUtilities.METER_TO_PIXEL));
				}
			else { // p1 defined

				if (defined1) { // find p3
					// corner3 is placed along the perpendicular of corner2→corner1, scaled by
					// −width/height.
					corner3.set(corner2).add(
							corner2.to(corner1).cross(
									-(float) image.width / image.height));
				} else if (defined2) {
					// corner1 and corner3 are taken as opposite corners of an axis-aligned
					// rectangle.
					corner2.set(corner1.x, corner3.y);
				} else {
					// When only corner1 is known, corner2 lies one image height below it and
					// corner3 lies one width to the right of corner2.
					corner2.set(corner1.sum(0, -image.height
							/ RenderUtilities.METER_TO_PIXEL));
					corner3.set(corner2.sum(image.width
							/ RenderUtilities.METER_TO_PIXEL, 0));
				}
			}
		}
		// corner4 = corner1 + corner3 − corner2, the vertex opposite corner2.
		corner4.set(corner1.sum(corner3).difference(corner2));

		// translate
		if (centerAligned) {

			// After these shifts the corners are corner2 ± v1 ± v2, with corner4 already at
			// corner2 + v1 + v2. That is a shape twice as large, centered on the old corner2.
			// Example: corner2 (0,0), v1 (2,0), v2 (0,1) give (−2,1), (−2,−1), (2,−1), (2,1).
			Vector2 v1 = corner2.to(corner3);
			Vector2 v2 = corner2.to(corner1);

			corner1.subtract(v1);
			corner3.subtract(v2);
			corner2.subtract(v1);
			corner2.subtract(v2);
			// While the shape is centered, isSnapped returns false; the outline is rebuilt once
			// center alignment is turned off.
			outline = null;
		} else if (outline == null) {
			try {
				outline = new Polygon(corner1, corner4, corner3, corner2);
			} catch (Exception ex) {
				outline = new Polygon(corner1, corner2, corner3, corner4);
			}
		}

		image.updateBrush();

		isDefined = true;
	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return outline == null ? false : outline.contains(p);
	}

	@Override
	public double distance(Vector2 pt) {
		// A fixed maximum distance means distance-based picking never prefers this shape.
		return Double.MAX_VALUE;
	}

	@Override
	public String getShapeInfo() {
		return "Image with corners "
				+ (parents[0] == null ? ""
						: parents[0].getName()) + (parents[1] == null ? "" : (" , " + parents[1].getName())) 
						+ (parents[2] == null ? "" : (" , " + parents[2].getName()));
	}

	@Override
	public String getEquation() {
		return null; // no equation
	}

	@Override
	public void render(GL2 gl) {

		// When both colours are set, drawColor is the one in effect for the outline.
		if (fillColor != null) {
			gl.glColor4f(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
		}
		if (drawColor != null) {
			gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
		}

		gl.glBegin(GL2.GL_LINE_LOOP);

		gl.glVertex2d(corner1.x, corner1.y);
		gl.glVertex2d(corner2.x, corner2.y);
		gl.glVertex2d(corner3.x, corner3.y);
		gl.glVertex2d(corner4.x, corner4.y);

		gl.glEnd();

		// A loaded brush takes precedence, and its region is stretched with corner1 at (u, v2) and
		// corner3 at (u2, v).
		if (image.brush != null) {

			Texture brushTex = image.brush.getTexture();
			TextureRegion region = image.brush.getCurrentRegion();

			gl.glEnable(GL2.GL_TEXTURE_2D);
			brushTex.bind(gl);
			brushTex.enable(gl);

			gl.glBegin(GL2.GL_QUADS);

			gl.glTexCoord2d(region.u, region.v2);
			gl.glVertex2d(corner1.x, corner1.y);

			gl.glTexCoord2d(region.u, region.v);
			gl.glVertex2d(corner2.x, corner2.y);

			gl.glTexCoord2d(region.u2, region.v);
			gl.glVertex2d(corner3.x, corner3.y);

			gl.glTexCoord2d(region.u2, region.v2);
			gl.glVertex2d(corner4.x, corner4.y);

			gl.glEnd();
			brushTex.disable(gl);
			gl.glDisable(GL2.GL_TEXTURE_2D);

		} else if (params[0] == null || params[0].isEmpty())
			return;
		else {

			// The old texture is destroyed first. FormulaParser is tried, and if it throws, the
			// text goes straight to JLaTeXMath with each doubled backslash turned into a single
			// one.
			if (textureDirty) {
				if (texture != null) {
					texture.destroy(gl);
					texture = null;
				}

				try {
					BufferedImage bimg = FormulaParser.parseToImage(
							params[0], fillColor != null ? fillColor
									.toAWTColor() : null, drawColor != null ? drawColor
									.toAWTColor() : null);

					texture = AWTTextureIO.newTexture(gl.getGLProfile(), bimg,
							true);
					textureDirty = false;
				} catch (Exception ex1) {

					// fall back to rendering the text as a LaTeX formula
					try {
						TeXFormula formula = new TeXFormula(params[0].replace(
								"\\\\", "\\"));
						TeXIcon icon = formula.createTeXIcon(
								TeXConstants.STYLE_DISPLAY, 120.0f);
						BufferedImage formulaImage = new BufferedImage(
								icon.getIconWidth(), icon.getIconHeight(),
								BufferedImage.TYPE_INT_ARGB);
						Graphics2D g = formulaImage.createGraphics();
						if (fillColor != null)
							g.setColor(fillColor.toAWTColor());

						if (drawColor != null)
							icon.setForeground(drawColor.toAWTColor());
						icon.paintIcon(null, g, 0, 0);
						texture = AWTTextureIO.newTexture(gl.getGLProfile(),
								formulaImage, true);
						g.dispose();
					} catch (final Exception ex) {
						// The dirty flag is cleared even on failure, so a failing text is not
						// retried every frame and nothing is drawn until the text changes.
						ex.printStackTrace();
						textureDirty = false;
						return;
					}
					textureDirty = false;
				}

				// image now carries the texture's pixel size, so later updates derive missing
				// corners from the rendered text's size.
				image = new Image();
				image.width = texture.getWidth();
				image.height = texture.getHeight();
			}

			if (texture == null)
				return;

			gl.glEnable(GL2.GL_TEXTURE_2D);
			texture.bind(gl);
			texture.enable(gl);

			gl.glBegin(GL2.GL_QUADS);

			// (0,0) goes to corner1 and (1,1) to the opposite corner, corner3.
			gl.glTexCoord2d(0, 0);
			gl.glVertex2d(corner1.x, corner1.y);

			gl.glTexCoord2d(0, 1);
			gl.glVertex2d(corner2.x, corner2.y);

			gl.glTexCoord2d(1, 1);
			gl.glVertex2d(corner3.x, corner3.y);

			gl.glTexCoord2d(1, 0);
			gl.glVertex2d(corner4.x, corner4.y);

			gl.glEnd();
			texture.disable(gl);
			gl.glDisable(GL2.GL_TEXTURE_2D);
		}
	}

}
