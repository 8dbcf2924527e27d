/*
 * Places an image in a rectangle fixed by two parent points. Depending on the alignment settings,
 * the two points span the image's height edge, its width edge, or one of its diagonals, and the
 * image's aspect ratio supplies the missing side. The constructor and setEditValue parse the
 * string params into alignment indices and flip flags and then call update. update rewrites the
 * four corner vectors, and render reads them to draw a textured, optionally mirrored quad and its
 * outline.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.TextureRegion;

public class Image2Points2D extends Polygon2D {

	final Image image;
	/**
	 * The corners are the same objects as the entries of the inherited vertices array, so update
	 * moves the polygon's vertices in place.
	 */
	final Vector2 corner1, corner2, corner3, corner4;

	final Vector2 widthVector = new Vector2(), heightVector = new Vector2();
	// alignment indices: 0 = left/top, 1 = center, 2 = right/bottom
	int alignX = 1, alignY = 1;
	boolean flipX = false, flipY = false;

	public Image2Points2D(Point2D edge1, Point2D edge2) {
		this(edge1, edge2, "", "center", "center", "false", "false");
	}

	public Image2Points2D(Point2D edge1, Point2D edge2, String imgName,
			String alignX, String alignY) {
		this(edge1, edge2, imgName, alignX, alignY, "false", "false");
	}

	public Image2Points2D(Point2D edge1, Point2D edge2, String imgName,
			String alignX, String alignY, String flipX, String flipY) {

		parents = new Shape2D[] { edge1, edge2 };
		// The raw strings stay in params for editing, while the parsed indices below drive the
		// geometry. For X, only "center" (1) and "right" (2) are recognised, case-insensitively,
		// and any other text gives 0.
		params = new String[] { imgName, alignX, alignY, flipX, flipY };

		// convert alignment names to indices
		this.alignX = alignX.equalsIgnoreCase("center") ? 1 : alignX
				.equalsIgnoreCase("right") ? 2 : 0;
		// For Y, only "center" and "bottom" are recognised; any other string, including an empty
		// one, gives 0 (top).
		this.alignY = alignY.equalsIgnoreCase("center") ? 1 : alignY
				.equalsIgnoreCase("bottom") ? 2 : 0;
		// Boolean.parseBoolean is true only for "true" in any case, so any other text leaves the
		// axis unflipped.
		this.flipX = Boolean.parseBoolean(flipX);
		this.flipY = Boolean.parseBoolean(flipY);

		// translucent by default
		fillColor = new Color(1.0f, 1.0f, 1.0f, 0.6f);
		image = new Image(imgName);

		corner1 = new Vector2();
		corner2 = new Vector2();
		corner3 = new Vector2();
		corner4 = new Vector2();
		vertices = new Vector2[] { corner1, corner2, corner3, corner4 };
		update();
	}

	@Override
	public EditInfo getEditInfo(int i) {

		// Edit slots 0 to 4 mirror params, and any other index returns null. The alignment slots
		// report the current index together with the option names in index order.
		if (i == 0) {
			editInfo.set("Image name", params[0], null);
			editInfo.type = EditInfo.TYPE.STRING;
			return editInfo;
		}
		if (i == 1)
			return editInfo.set("X Alignment", alignX, new String[] { "Left",
					"Center", "Right" });
		if (i == 2)
			return editInfo.set("Y Alignment", alignY, new String[] { "Top",
					"Center", "Bottom" });
		if (i == 3)
			return editInfo.set("Flip X", flipX);
		if (i == 4)
			return editInfo.set("Flip Y", flipY);
		return null;
	}

	@Override
	public void setEditValue(int i, Object val) {
		// Alignment values are matched by name, as in the constructor. Each branch stores the raw
		// string back into params before update rebuilds the corners.
		String strVal = "" + val;
		if (i == 0) {
			params[0] = strVal;
			image.setSrc(params[0]);
		} else if (i == 1) {
			strVal = "" + val;
			params[1] = strVal;
			alignX = strVal.equalsIgnoreCase("center") ? 1
					: strVal.equalsIgnoreCase("right") ? 2
							: 0;
		} else if (i == 2) {
			strVal = "" + val;
			params[2] = strVal;
			alignY = strVal.equalsIgnoreCase("center") ? 1
					: strVal.equalsIgnoreCase("bottom") ? 2
							: 0;
		} else if (i == 3) {
			params[3] = strVal;
			boolean newVal = Boolean.parseBoolean("" + val);
			flipX = newVal;
		} else if (i == 4) {
			params[4] = strVal;
			boolean newVal = Boolean.parseBoolean("" + val);
			flipY = newVal;
		}
		update();
	}

	@Override
	public void update() {

		isDefined = false;

		boolean defined0 = parents[0] != null && parents[0].isDefined, defined1 = parents[1] != null
				&& parents[1].isDefined;

		// Stays undefined unless both parents are defined.
		if (!defined0 || !defined1)
			return;

		// Width over height, with an image of no height counted as square. Example: a 400x200 px
		// image gives 2.0, so the width edge is twice as long as the height edge.
		double aspectRatio = image.getHeight() > 0 ? image.getWidth() * 1.0
				/ image.getHeight() : 1.0;
		Vector2 a = ((Point2D) parents[0]).pt, b = ((Point2D) parents[1]).pt;
		double width = a.distance(b);
		corner1.set(a);
		// Coincident points give no direction, so the shape stays undefined with corner1 resting
		// on a.
		if (width < ACCURACY)
			return;

		// Here a→b is the whole height edge, and the width edge is its perpendicular scaled by the
		// ratio. Example: a=(0,0), b=(0,2), ratio 2 gives a width edge of length 4; centered,
		// corner1 = a − widthVector/2, so a is the midpoint of the corner1–corner2 edge.
		if (alignY == 1) { // vertical

			heightVector.set(b.x - a.x, b.y - a.y);
			widthVector.set(heightVector).right().multiply(aspectRatio);

			switch (alignX) {
			case 0: // left
				corner1.set(a);
				break;
			case 2: // right
				corner1.set(a.x - widthVector.x, a.y - widthVector.y);
				break;
			case 1: // center
				corner1.set(a.x - widthVector.x / 2, a.y - widthVector.y / 2);
			}

		} else if (alignX == 1) {
			// Here a→b is the width edge instead, the height edge is its perpendicular divided by
			// the ratio, and alignY places a on the top edge, the bottom edge or midway.
			widthVector.set(b.x - a.x, b.y - a.y);
			heightVector.set(widthVector).left().multiply(1 / aspectRatio);

			switch (alignY) {
			case 0: // top
				corner1.set(a);
				break;
			case 2: // bottom
				corner1.set(a.x - heightVector.x, a.y - heightVector.y);
				break;
			case 1: // center
				corner1.set(a.x - heightVector.x / 2, a.y - heightVector.y / 2);
			}
		} else if (alignX == 0 && alignY == 0
				|| alignX == 2 && alignY == 2) {
			// With matching corners, a→b is the corner1–corner3 diagonal. atan(1/ratio) is the
			// angle between that diagonal and the width edge, so rotating by it and scaling by its
			// cosine yields the width edge. Example: ratio 1 gives 45°, which turns a √2 diagonal
			// into a width edge of length 1.
			corner1.set(a);
			widthVector.set(b.x - a.x, b.y - a.y);
			double angle = Math.atan(1 / aspectRatio);
			widthVector.rotate(angle).multiply(Math.cos(angle));
			heightVector.set(widthVector).left().multiply(1 / aspectRatio);
		} else if (alignX == 0 && alignY == 2
				|| alignX == 2 && alignY == 0) {
			// With mixed corners, a becomes corner2 and a→b runs to corner4. The opposite
			// rotation, negated, gives the width edge, and corner1 sits one width edge behind a.
			widthVector.set(b.x - a.x, b.y - a.y);
			double angle = Math.atan(1 / aspectRatio);
			widthVector.rotate(-angle).multiply(-Math.cos(angle));
			heightVector.set(widthVector).left().multiply(1 / aspectRatio);
			corner1.set(a.x - widthVector.x, a.y - widthVector.y);

		}

		// All nine alignment pairs reach this point with corner1 and both edge vectors set, so the
		// result is a rectangle whose sides keep the image's aspect ratio.
		corner2.set(corner1.x + widthVector.x, corner1.y + widthVector.y);
		corner3.set(corner2.x + heightVector.x, corner2.y + heightVector.y);
		corner4.set(corner1.x + heightVector.x, corner1.y + heightVector.y);
		image.updateBrush();
		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		return "Image with corners " + (parents[0] == null ? "" : parents[0].getName())
				+ (parents[1] == null ? "" : " , " + parents[1].getName()); 
	}

	@Override
	public String getEquation() {
		return null; // no equation
	}

	@Override
	public void render(GL2 gl) {

		if (!isDefined)
			return;
		if (fillColor != null) {
			gl.glColor4f(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
		}

		if (fillColor != null) {
			gl.glColor4f(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
			if (image.brush != null)
				image.updateBrush();

			if (image.brush != null && image.brush.getTexture() != null) {
				Texture tex = image.brush.getTexture();
				TextureRegion region = image.brush.getCurrentRegion();

				gl.glEnable(GL2.GL_TEXTURE_2D);
				tex.bind(gl);
				tex.enable(gl);

				// Flipping swaps an axis's two texture coordinates instead of moving corners, so
				// the outline stays in place while the picture is mirrored.
				double s1 = flipX ? region.u2 : region.u;
				double s2 = flipX ? region.u : region.u2;
				double t1 = flipY ? region.v2 : region.v;
				double t2 = flipY ? region.v : region.v2;

				gl.glBegin(GL2.GL_QUADS);

				gl.glTexCoord2d(s1, t2);
				gl.glVertex2d(corner1.x, corner1.y);

				gl.glTexCoord2d(s2, t2);
				gl.glVertex2d(corner2.x, corner2.y);

				gl.glTexCoord2d(s2, t1);
				gl.glVertex2d(corner3.x, corner3.y);

				gl.glTexCoord2d(s1, t1);
				gl.glVertex2d(corner4.x, corner4.y);

				gl.glEnd();
				tex.disable(gl);
				gl.glDisable(GL2.GL_TEXTURE_2D);
			} else {
				// Without a texture, the rectangle is filled plainly in the fill colour.
				gl.glBegin(GL2.GL_QUADS);

				gl.glVertex2d(corner1.x, corner1.y);
				gl.glVertex2d(corner2.x, corner2.y);
				gl.glVertex2d(corner3.x, corner3.y);
				gl.glVertex2d(corner4.x, corner4.y);

				gl.glEnd();
			}
		}

		if (drawColor != null) {

			// A selected shape is outlined in selectedColor instead of drawColor.
			if (!selected)
				gl.glColor4f(drawColor.r, drawColor.g, drawColor.b,
						drawColor.a);
			else
				gl.glColor4f(selectedColor.r, selectedColor.g, selectedColor.b,
						selectedColor.a);

			gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex2d(corner1.x, corner1.y);
			gl.glVertex2d(corner2.x, corner2.y);
			gl.glVertex2d(corner3.x, corner3.y);
			gl.glVertex2d(corner4.x, corner4.y);
			gl.glEnd();
		}
	}

}
