package org.dornenor.simphy.gfx;

import java.awt.FontMetrics;
import java.awt.Shape;
import java.awt.font.GlyphVector;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.util.ArrayList;
import java.util.List;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.math.Earcut;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.utilities.ds.FloatList;
import org.dornenor.simphy.utilities.ds.IndexList;

public class AWTUtils {
	/**
	 * Create {@link Shape} from an input text. Returns null if input font string
	 * parsing fails.
	 * 
	 * @param str
	 *            Text string for glyph outline
	 * @param x
	 *            Starting x coordinate
	 * @param y
	 *            Starting y coordinate
	 * @param font
	 *            Font specification string
	 * @return {@link Shape} object for input {@code str}
	 */
	public static Shape createAWTShapeFromText(String str, double x, double y, String font) {
		java.awt.Font font2 = parseFont(font);
		if (font2 == null) {
			return null;
		}
		FontMetrics f = SimphyFrame.instance.getFontMetrics(font2);
		GlyphVector gv = font2.createGlyphVector(f.getFontRenderContext(), str);
		return gv.getOutline((float) x, (float) y);
	}

	/**
	 * Parse input {@code font} spec string, extracting AWT font. Spec string
	 * must be of format [Style modifiers] [size/units] [name], Style modifiers
	 * is zero or more space separated keywords bold, italic. Default Java style
	 * font face names may be used, but proper point units (px or pt) sizing
	 * fonts should adopted when facing specific styling issues.
	 * 
	 * @param font
	 *            Font specification string
	 * @return Parsed Java platform font
	 */
	public static java.awt.Font parseFont(String font) {
		// Lowercased and split on runs of whitespace or hyphens, so "Bold-14px-Serif" yields bold,
		// 14px and serif, and the family reaches AWT lowercased.
		String[] parts = font.toLowerCase().split("[\\s-]+");
		int style = 0, size = -1;
		String family = null;
		for (String string : parts) {
			// 1. First 0 or more elements can be of style attributes
			if (size == -1 && family == null) {
				if (string.equals("bolditalic")) {
					style = java.awt.Font.BOLD + java.awt.Font.ITALIC;
					continue;
				}
				if (string.equals("italic")) {
					style |= java.awt.Font.ITALIC;
					continue;
				}
				if (string.equals("bold")) {
					style |= java.awt.Font.BOLD;
					continue;
				}
				if (string.equals("plain") || string.equals("normal")) {
					style |= java.awt.Font.PLAIN;
					continue;
				}
			}
			// 2. Next we get size spec
			if (size == -1) {
				int len = string.length();
				// A px or pt suffix is stripped and both are read the same way, as the AWT point
				// size.
				if (string.endsWith("px") || string.endsWith("pt")) {
					string = string.substring(0, len - 2);
					len -= 2;
				}
				// A token that does not parse as an integer falls through and becomes the family.
				try {
					size = Integer.valueOf(string);
					continue;
				} catch (NumberFormatException e) {
				}
			}
			// 3. Finally, the font family name
			family = string;
		}
		// A zero, negative or absent size falls back to 12, and an absent family falls back to the
		// logical Dialog font.
		if (size <= 0)
			size = 12;
		if (family == null)
			family = "Dialog";
		return new java.awt.Font(family, style, size);
	}

	/**
	 * Extract polygon vertices from a Java path object.
	 * 
	 * @param path
	 *            Input path
	 * @param flatness
	 *            Acturacy of approximate polygons
	 * @return Vertices in polygon groups
	 */
	public static Vector2[][] verticesFromPath(Path2D path, double flatness) {
		// The flatness-limited iterator replaces curves with line segments, so only MOVETO, LINETO
		// and CLOSE reach the loop; the zero translation leaves coordinates unchanged.
		PathIterator iterator = path.currentPath.getPathIterator(AffineTransform.getTranslateInstance(0, 0), flatness);
		float[] coords = new float[6];
		ArrayList<Vector2[]> verts = new ArrayList<>();
		ArrayList<Vector2> currentPoly = new ArrayList<>();
		Vector2 start = null;
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(coords);
			Vector2 p = new Vector2(coords[0], coords[1]);
			// MOVETO and CLOSE both end the current ring; CLOSE first repeats the ring's start
			// point so the ring ends where it began.
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE) {
				if (type == PathIterator.SEG_CLOSE && start != null)
					currentPoly.add(start);
				else
					start = p;
				// Rings with fewer than two points are dropped.
				if (currentPoly.size() > 1) {
					verts.add(currentPoly.toArray(new Vector2[0]));
				}
				currentPoly.clear();
			}
			// CLOSE carries no coordinates, so it adds no point of its own.
			if (type != PathIterator.SEG_CLOSE) {
				currentPoly.add(new Vector2(coords[0], coords[1]));
				iterator.next();
				continue;
			}
			iterator.next();
		}
		// Flush a trailing ring that was never followed by MOVETO or CLOSE.
		if (currentPoly.size() > 1) {
			verts.add(currentPoly.toArray(new Vector2[0]));
		}
		return verts.toArray(new Vector2[0][]);
	}

	/**
	 * Extract vertices from path into float arrays.
	 * 
	 * @param path
	 *            Path object
	 * @param flatness
	 *            Approximation accuracy
	 * @param out
	 *            Output container
	 * @return Total number of floats in {@code out}
	 */
	public static int floatsFromPath(Path2D path, double flatness, ArrayList<float[]> out) {
		return floatsFromShape(path.currentPath, flatness, out);
	}

	/**
	 * Extract vertices from shape into float arrays.
	 * 
	 * @param shape
	 *            Shape object
	 * @param flatness
	 *            Approximation accuracy
	 * @param out
	 *            Output container
	 * @return Total number of floats in {@code out}
	 */
	public static int floatsFromShape(Shape shape, double flatness, ArrayList<float[]> out) {
		PathIterator iterator = shape.getPathIterator(AffineTransform.getTranslateInstance(0, 0), flatness);
		float[] coords = new float[6];
		int size = 0;
		// The container is cleared first, so the returned count covers only this shape.
		out.clear();
		FloatList current = new FloatList();
		Vector2 start = null;
		while (!iterator.isDone()) {
			int type = iterator.currentSegment(coords);
			Vector2 p = new Vector2(coords[0], coords[1]);
			if (type == PathIterator.SEG_MOVETO || type == PathIterator.SEG_CLOSE) {
				if (type == PathIterator.SEG_CLOSE && start != null) {
					current.add(start.x);
					current.add(start.y);
				} else {
					start = p;
				}
				// size counts floats, so more than 2 means at least two points.
				if (current.size > 2) {
					out.add(current.shrink());
					// Running total in floats: two closed triangles of 4 points each give 16.
					size += current.size;
				}
				current = new FloatList();
			}
			if (type != PathIterator.SEG_CLOSE) {
				Vector2 p2 = new Vector2(coords[0], coords[1]);
				current.add(p2.x);
				current.add(p2.y);
				iterator.next();
				continue;
			}
			iterator.next();
		}
		if (current.size > 2) {
			out.add(current.shrink());
			size += current.size;
		}
		return size;
	}

	/**
	 * Triangulate path to vertex/index floats.
	 * 
	 * @param path
	 *            Path object
	 * @param positions
	 *            Vertex outputs
	 * @param triangles
	 *            Triangle indices output
	 * @param flatness
	 *            Accuracy of approximations
	 * @param winding
	 *            Currently unused
	 * @return Number of triangles added
	 */
	public static int triangulatePath(Shape path, FloatList positions, IndexList triangles, double flatness,
			boolean winding) {
		// A shape with empty bounds adds nothing to either output.
		if (path.getBounds().isEmpty())
			return 0;

		// Positions may already hold vertices; new indices are offset by this count so they point
		// past them.
		int vertexBase = positions.size / 2;
		// Extract all vertex data into single container
		FloatList allDat = new FloatList();
		ArrayList<float[]> data = new ArrayList<>();
		int pointCount = floatsFromShape(path, flatness, data);

		allDat.ensureCapacity(pointCount);

		triangles.ensureCapacity(pointCount);
		Earcut.isClockWise(data.get(0));
		// For now, ignoring hole data
		ArrayList<float[]> holes = new ArrayList<>();

		IndexList holeIndices = new IndexList();
		// Clockwise rings are copied first, and the others are appended after them in the same
		// buffer.
		for (float[] fs : data) {
			boolean flipped = !Earcut.isClockWise(fs);
			if (!flipped) {
				holes.add(fs);
				continue;
			}
			allDat.addAll(fs, 0, fs.length);
		}

		boolean mostlyFlipped = true;
		int offset = allDat.size / 2;
		for (float[] fs : holes) {
			allDat.addAll(fs, 0, fs.length);
			holeIndices.add(offset);
			offset += fs.length / 2;
		}
		allDat.shrink();
		holeIndices.shrink();

		// Set data
		positions.addAll(allDat.items);
		// Do triangulation
		List<Integer> trianglesShort = Earcut.earcut(allDat.items, null, 2);
		for (Integer integer : trianglesShort) {
			triangles.add(integer + vertexBase);
		}
		// Earcut yields three indices per triangle.
		return trianglesShort.size() / 3;
	}
}
