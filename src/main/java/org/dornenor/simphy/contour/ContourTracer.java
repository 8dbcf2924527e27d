package org.dornenor.simphy.contour;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.shapes.ShapeBodies;

/**
 * Traces the outline of the first opaque region of an image (Moore neighbour tracing). Pixels
 * close to the key colour count as background. The outline is given in pixels relative to the
 * image centre, y down, simplified to a polygon.
 */
public class ContourTracer {

	/** neighbour offsets, clockwise on screen starting at west */
	private static final int[] DX = { -1, -1, 0, 1, 1, 1, 0, -1 };
	private static final int[] DY = { 0, -1, -1, -1, 0, 1, 1, 1 };

	private final BufferedImage image;
	/** largest colour difference, in percent of a full channel, that still matches the key */
	private final float tolerance;
	private Color keyColor = new Color(255, 255, 255, 0);
	/** the traced outline */
	public List<Vector2> points = new ArrayList<Vector2>();

	public ContourTracer(BufferedImage image, float tolerance) {
		this.image = image;
		this.tolerance = tolerance;
	}

	public void setKeyColor(Color keyColor) {
		this.keyColor = keyColor;
	}

	/** true for a pixel inside the image that does not match the key colour */
	boolean isForeground(int x, int y) {
		if (x < 0 || y < 0 || x >= image.getWidth() || y >= image.getHeight())
			return false;
		int argb = image.getRGB(x, y);
		double limit = tolerance * 255 / 100.0;
		int a = (argb >>> 24) & 0xff;
		// a transparent key keys out everything (nearly) transparent
		if (keyColor.getAlpha() == 0)
			return a > limit;
		int dr = Math.abs(((argb >> 16) & 0xff) - keyColor.getRed());
		int dg = Math.abs(((argb >> 8) & 0xff) - keyColor.getGreen());
		int db = Math.abs((argb & 0xff) - keyColor.getBlue());
		return a > limit && Math.max(dr, Math.max(dg, db)) > limit;
	}

	/** Fills {@link #points}; it stays empty when the image has no foreground pixel. */
	public void computeOutline() {
		points.clear();
		int w = image.getWidth(), h = image.getHeight();
		int sx = -1, sy = -1;
		// the first foreground pixel in raster order; its west neighbour is background
		for (int y = 0; y < h && sx < 0; y++)
			for (int x = 0; x < w; x++)
				if (isForeground(x, y)) {
					sx = x;
					sy = y;
					break;
				}
		if (sx < 0)
			return;
		List<Vector2> outline = new ArrayList<Vector2>();
		outline.add(toCentered(sx, sy));
		int cx = sx, cy = sy;
		// the backtrack cell, as a direction from the current pixel
		int back = 0;
		int firstDir = -1;
		int limit = 4 * w * h + 8;
		for (int step = 0; step < limit; step++) {
			int found = -1;
			for (int k = 1; k <= 8; k++) {
				int d = (back + k) % 8;
				if (isForeground(cx + DX[d], cy + DY[d])) {
					found = d;
					break;
				}
			}
			if (found < 0)
				break; // a single pixel
			// leaving the start the same way as the first time: the outline is closed
			if (cx == sx && cy == sy) {
				if (step == 0)
					firstDir = found;
				else if (found == firstDir) {
					outline.remove(outline.size() - 1);
					break;
				}
			}
			// the cell checked just before the found one becomes the backtrack of the new pixel
			int bx = cx + DX[(found + 7) % 8], by = cy + DY[(found + 7) % 8];
			cx += DX[found];
			cy += DY[found];
			back = direction(bx - cx, by - cy);
			outline.add(toCentered(cx, cy));
		}
		points.addAll(ShapeBodies.simplify(outline, 1.0));
	}

	private static int direction(int dx, int dy) {
		for (int i = 0; i < 8; i++)
			if (DX[i] == dx && DY[i] == dy)
				return i;
		return 0;
	}

	private Vector2 toCentered(int x, int y) {
		return new Vector2(x + 0.5 - image.getWidth() / 2.0, y + 0.5 - image.getHeight() / 2.0);
	}
}
