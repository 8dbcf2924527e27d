/*
 * Draws an image on a quadrilateral whose corners are copied directly from four parent points, in
 * parent order, without imposing any aspect ratio. update keeps the shape undefined until every
 * parent is defined, then copies the points into the corner vectors that also serve as the
 * polygon's vertices. render fills the quad with the image brush, or with plain colour when there
 * is no texture, and outlines it.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.texture.Texture;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.TextureRegion;

public class Image4Points2D extends Polygon2D {

	final Image image;
	/**
	 * These are the same objects as the entries of the inherited vertices array, so update moves
	 * the polygon's vertices in place.
	 */
	final Vector2 corner1, corner2, corner3, corner4;

	final Vector2 widthVector = new Vector2(), heightVector = new Vector2();
	int alignX = 1, alignY = 1;

	public Image4Points2D(Point2D edge1, Point2D edge2, Point2D edge3, Point2D edge4) {
		this(edge1, edge2, edge3, edge4, "");
	}

	public Image4Points2D(Point2D edge1, Point2D edge2, Point2D edge3,
			Point2D edge4, String imgName) {

		parents = new Shape2D[] { edge1, edge2, edge3, edge4 };
		// The image source is the only param and the only edit slot.
		params = new String[] { imgName };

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
		
		if (i == 0) {
			editInfo.set("Image name", params[0], null);
			editInfo.type = EditInfo.TYPE.STRING;
			return editInfo;
		}
		return null;
	}

	@Override
	public void setEditValue(int i, Object val) {
		String strVal = "" + val;
		if (i == 0) {
			params[0] = strVal;
			image.setSrc(params[0]);
			update();
		}
	}

	@Override
	public void update() {

		isDefined = false;

		// Every parent must be defined; otherwise the shape stays undefined and render draws
		// nothing.
		for (int i = 0; i < parents.length; i++)
			if (!parents[i].isDefined())
				return;

		Vector2 a = ((Point2D) parents[0]).pt, b = ((Point2D) parents[1]).pt, c = ((Point2D) parents[2]).pt, d = ((Point2D) parents[3]).pt;
		// The image is stretched to whatever quadrilateral the four points form.
		corner1.set(a);
		corner2.set(b);
		corner3.set(c);
		corner4.set(d);
		image.updateBrush();
		isDefined = true;
	}

	@Override
	public String getShapeInfo() {
		return "Image with corners " + (parents[0] == null ? ""
				: parents[0].getName())
				+ (parents[1] == null ? "" : " , " + parents[1].getName())
				+ (parents[2] == null ? "" : " , " + parents[2].getName()) 
				+ (parents[3] == null ? "" : " , " + parents[3].getName()); 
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
				image.brush.update();
			
			if (image.brush != null && image.brush.getTexture() != null) {
				
				// scaling factors from the lengths of opposite sides
				double widthAB = (float) corner1.distance(corner2);
				double widthCD = corner3.distance(corner4);
				double heightAC =  corner1.distance(corner3);
				double heightBD = corner2.distance(corner4);
				
				double scaleB1 = 1;
				double scaleB2 = 1;
				double scaleC1 = 1;
				double scaleC2 = 1;
				
				if(widthAB < widthCD) {
					scaleB1 *= widthAB/widthCD;	
					scaleB2 *= (widthAB/widthCD);				
				} else {
					scaleC1 *= widthCD/widthAB;
					scaleC2 *= widthCD/widthAB;
				}
				
				if(heightAC < heightBD) {
					scaleB1*=(heightAC/heightBD);
					scaleC1*=(heightAC/heightBD);
				} else {
					scaleB2*=(heightBD/heightAC);
					scaleC2*=(heightBD/heightAC); 
				}
				
				Texture tex = image.brush.getTexture();
				TextureRegion region = image.brush.getCurrentRegion();

				gl.glEnable(GL2.GL_TEXTURE_2D);
				gl.glEnable(6145);
				tex.bind(gl);
				tex.enable(gl);
				
				double zB = 0;
				double zC = 0;
				double zD = 0;
				double zE = 0;

				gl.glBegin(GL2.GL_QUADS);

				// Texture corners run (u,v2), (u2,v2), (u2,v), (u,v), so the parents must go
				// around the quad in order, with corner1 opposite corner3.
				gl.glTexCoord2d(region.u, region.v2);
				// A z of 0 keeps the textured quad in the same plane as the 2D outline.
				gl.glVertex3d(corner1.x, corner1.y, zB);

				gl.glTexCoord2d(region.u2, region.v2);
				gl.glVertex3d(corner2.x, corner2.y, zC);

				gl.glTexCoord2d(region.u2, region.v);
				gl.glVertex3d(corner3.x, corner3.y, zD);

				gl.glTexCoord2d(region.u, region.v);
				gl.glVertex3d(corner4.x, corner4.y, zE);

				gl.glEnd();

				gl.glDisable(6145);
				gl.glDisable(GL2.GL_TEXTURE_2D);
				tex.disable(gl);
				
			} else {
				// Without a texture, the quad is filled plainly in the fill colour.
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
				gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
			else gl.glColor4f(selectedColor.r,selectedColor.g,selectedColor.b,selectedColor.a);

			gl.glBegin(GL2.GL_LINE_LOOP);
			gl.glVertex2d(corner1.x, corner1.y);
			gl.glVertex2d(corner2.x, corner2.y);
			gl.glVertex2d(corner3.x, corner3.y);
			gl.glVertex2d(corner4.x, corner4.y);
			gl.glEnd();
		}
	}

}
