package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.dornenor.simphy.gfx.AWTUtils;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.math.Bounds;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * A utility class used to easily create Meshes.
 * 
 */
public class MeshBuilder {

	/**
	 * PI
	 */
	private static float PI = (float)Math.PI;

	/**
	 * vertex vector
	 */
	protected static List<Vector3> vertices = new ArrayList<Vector3>();
	/**
	 * how many vertices added
	 */
	protected static int vertexCount = 0;

	/**
	 * normal vector
	 */
	protected static List<Vector3> normals = new ArrayList<Vector3>();

	/**
	 * how many normals added
	 */
	protected static int normalCount = 0;

	/**
	 * colors vector
	 */

	protected static List<Vector3> colors = new ArrayList<Vector3>();
	/**
	 * number of colors
	 */
	protected static int colorCount = 0;

	/**
	 * texture coordinates
	 */
	protected static List<TexCoord> texCoords = new ArrayList<TexCoord>();

	/**
	 * number of tex coords
	 */
	protected static int texCoordCount = 0;

	/**
	 * faces for the mesh
	 */
	protected static List<Face> faces = new ArrayList<Face>();

	/**
	 * number of faces
	 */
	protected static int faceCount = 0;

	/**
	 * ID of the new mesh
	 */
	protected static String id = null;

	/**
	 * material for the mesh
	 */
	protected static Material material = null;

	/**
	 * bounds of the mesh
	 */
	protected static Bounds bounds = new Bounds();

	/**
	 * Begins a Mesh and prepares the builder for adding Vertices and Faces. Optionally initializes the arrays
	 * 
	 * @param id
	 *            - the ID of the mesh
	 * @param init
	 *            - whether to initialize the new mesh. Reuse of the same mesh object can be accomplished by setting init to false
	 * 
	 */
	public static void begin(String id, boolean init) {
		// The id and bounds are reset on every call. Faces are always cleared below, even when
		// init is false.
		MeshBuilder.id = id;
		bounds = new Bounds();

		// Without init, the vertices, normals, colors, tex coords and material of the previous
		// mesh are kept, so new faces can index into them.
		if (init) {
			material = null;
			vertices.clear();
			vertexCount = 0;
			normals.clear();
			normalCount = 0;
			colors.clear();
			colorCount = 0;
			texCoords.clear();
			texCoordCount = 0;

		}

		faces.clear();
		faceCount = 0;
	}

	/**
	 * add a new vertex
	 * 
	 * @param x
	 *            - x coord
	 * @param y
	 *            - y coord
	 * @param z
	 *            - z coord
	 * @return - the vertex index
	 */
	public static int addVertex(float x, float y, float z) {
		bounds.update(x, y, z);
		vertices.add(new Vector3(x, y, z));
		// The returned index is the vertex's position in vertices, which is what Face.vertIndex
		// refers to.
		return vertexCount++;
	}

	/**
	 * add a new vertex
	 * 
	 * @param v
	 *            - vertex to add
	 * @return - the vertex index
	 */
	public static int addVertex(Vector3 v) {
		Vector3 vv = v.clone(null);
		bounds.update(vv);
		vertices.add(vv);
		return vertexCount++;
	}

	/**
	 * add a new normal
	 * 
	 * @param x
	 *            - x coord
	 * @param y
	 *            - y coord
	 * @param z
	 *            - z coord
	 * @return - the normal index
	 */
	public static int addNormal(float x, float y, float z) {
		normals.add(new Vector3(x, y, z));
		return normalCount++;
	}

	/**
	 * add a new normal
	 * 
	 * @param v
	 *            - the vector to add
	 * 
	 * @return - the normal index
	 */
	public static int addNormal(Vector3 v) {
		Vector3 vv = v.clone(null);
		normals.add(vv);
		return normalCount++;
	}

	/**
	 * add a new color
	 * 
	 * @param x
	 *            - red coord
	 * @param y
	 *            - green coord
	 * @param z
	 *            - blue coord
	 * @return - the color index
	 */
	public static int addColor(float x, float y, float z) {
		colors.add(new Vector3(x, y, z));
		return colorCount++;
	}

	/**
	 * add a new color
	 * 
	 * @param v
	 *            - color to add
	 * @return - the color index
	 */
	public static int addColor(Vector3 v) {
		Vector3 vv = v.clone(null);
		colors.add(vv);
		return colorCount++;
	}

	/**
	 * add a new tex coord
	 * 
	 * @param u
	 *            - u coord
	 * @param v
	 *            - v coord
	 * @return - the coord index
	 */
	public static int addTexCoord(float u, float v) {
		texCoords.add(new TexCoord(u, v));
		return texCoordCount++;
	}

	/**
	 * add a new tex coord
	 * 
	 * @param v
	 *            - the coord
	 * @return - the coord index
	 */
	public static int addTexCoord(TexCoord v) {
		texCoords.add(v.copy());
		return texCoordCount++;
	}

	/**
	 * add a face
	 * 
	 * @param f
	 *            - face with verted indices
	 * @return - the number of faces
	 */
	public static int addFace(Face f) {
		// Polygons are split as a fan around their first index. For example, {a,b,c,d} becomes
		// (a,b,c) and (a,c,d). Faces with fewer than 3 indices are dropped. The return value is
		// the running total of stored triangles, not the number added by this call.
		if (f.vertIndex.length > 3)// if not a triangle, triangulate as a fan
		{
			// An n-sided face gives n - 2 triangles, so a pentagon gives 3.
			int numTris = f.vertIndex.length - 2;
			for (int i = 0; i < numTris; i++) {
				Face face = new Face(3);
				if (f.coordIndex != null) {
					face.coordIndex[0] = f.coordIndex[0];
					face.coordIndex[1] = f.coordIndex[i + 1];
					face.coordIndex[2] = f.coordIndex[i + 2];
				}
				if (f.normalIndex != null) {
					face.normalIndex[0] = f.normalIndex[0];
					face.normalIndex[1] = f.normalIndex[i + 1];
					face.normalIndex[2] = f.normalIndex[i + 2];
				}
				if (f.colorIndex != null) {
					face.colorIndex[0] = f.colorIndex[0];
					face.colorIndex[1] = f.colorIndex[i + 1];
					face.colorIndex[2] = f.colorIndex[i + 2];
				}
				face.vertIndex[0] = f.vertIndex[0];
				face.vertIndex[1] = f.vertIndex[i + 1];
				face.vertIndex[2] = f.vertIndex[i + 2];

				faces.add(face);
				faceCount++;
			}
		} else if (f.vertIndex.length == 3) {
			// A triangle is stored as the same Face object, so later changes to f show up in the
			// mesh.
			faces.add(f);
			faceCount++;
		}

		return faceCount;
	}

	/**
	 * 
	 * @param mat
	 *            - material for the new mesh
	 */
	public static void setMaterial(Material mat) {
		material = mat;
	}

	/**
	 * compute the face normals of the object
	 */
	private static void computeFaceNormals() {
		Vector3[] corners = new Vector3[3];
		int numVerts = vertices.size();
		int numFaces = faces.size();

		if (numVerts == 0 || numFaces == 0) {
			return;
		}

		for (int i = 0; i < numFaces; i++) {
			Face f = faces.get(i);
			Vector3 vec;

			// first vertex
			corners[0] = new Vector3(vertices.get(f.vertIndex[0])); // new vertex
			// second vertex
			corners[1] = new Vector3(vertices.get(f.vertIndex[1])); // new vertex
			// third vertex
			corners[2] = new Vector3(vertices.get(f.vertIndex[2])); // new vertex

			Vector3 v1 = corners[1];
			Vector3 v2 = corners[2];

			// Get the vector describing one edge of our triangle (edge 0,1)
			v1.x -= corners[0].x;
			v1.y -= corners[0].y;
			v1.z -= corners[0].z;

			// Get the vector describing another edge of our triangle (edge 0,2)
			v2.x -= corners[0].x;
			v2.y -= corners[0].y;
			v2.z -= corners[0].z;

			vec = v1.cross(v2);// Cross multiply the two edge vectors to get the
			// un-normalized face normal that will be output
			f.normal = vec.getNormalized();

		}
	}

	/**
	 * compute vertex normals. The vertex normals are computed as the averaged sum of the adjacent face normals
	 */
	public static void computeNormals() {
		// This builds one normal per vertex in vertex order, so a normal's index equals its
		// vertex's index. Every face is scanned for every vertex, which costs vertices times
		// faces.
		int numVerts = 0, numFaces = 0;

		// if no normals or faces, quit
		numVerts = vertices.size();
		numFaces = faces.size();
		if (numVerts == 0 || numFaces == 0)
			return;

		// compute the face normals
		computeFaceNormals();

		// Any normals added earlier are replaced.
		normals.clear();

		float normTmpX = 0, normTmpY = 0, normTmpZ = 0;
		int count = 0;

		for (int i1 = 0; i1 < numVerts; i1++) {
			normTmpX = 0;
			normTmpY = 0;
			normTmpZ = 0;
			count = 0;
			// for each face that shares this vertex, add up all of the face
			// normals
			for (int j = 0; j < numFaces; j++) {
				Face f = faces.get(j);
				if (f.vertIndex[0] == i1 || f.vertIndex[1] == i1 || f.vertIndex[2] == i1) {

					// Normal indices are made to mirror vertex indices to match the per-vertex
					// list being rebuilt.
					f.normalIndex[0] = f.vertIndex[0];
					f.normalIndex[1] = f.vertIndex[1];
					f.normalIndex[2] = f.vertIndex[2];
					normTmpX += f.normal.x;
					normTmpY += f.normal.y;
					normTmpZ += f.normal.z;
					count++; // keep track of how many normals we add up
				}
			}
			// The average of adjacent face normals is negated. Faces with normals (0,0,1) and
			// (0,1,0) give (0,-0.5,-0.5), which normalizes to (0,-0.707,-0.707).
			Vector3 norm = new Vector3(normTmpX / -count, normTmpY / -count, normTmpZ / -count);
			// inverted
			norm = norm.getNormalized();
			normals.add(norm); // normalize the vertex normals
		}
		normalCount = normals.size();
	}

	/**
	 * build the mesh
	 * 
	 * @return - the newly built mesh
	 */
	public static Mesh build() throws Exception {
		// Returns null with fewer than 3 vertices or no faces. Otherwise each face is written out
		// as three separate vertices.
		int vLength = 0, nLength = 0, cLength = 0, tLength = 0;

		if (vertexCount < 3 || faceCount == 0)
			return null;

		// For example, 2 faces need 18 floats each for positions, normals and colors, and 12 for
		// tex coords.
		vLength = faceCount * 3 * 3;
		nLength = faceCount * 3 * 3;
		cLength = faceCount * 3 * 3;
		tLength = faceCount * 3 * 2;

		// Bounds are rebuilt from only the vertices that faces reference.
		bounds = new Bounds();

		FloatBuffer vertexBuffer = null, tCoordBuffer = null, normalBuffer = null, colorBuffer = null;

		vertexBuffer = Buffers.newDirectFloatBuffer(vLength);

		// Normals are computed only when none were added, and doing so also rewrites every face's
		// normalIndex.
		if (normals.size() == 0) {
			MeshBuilder.computeNormals();
		}

		if (normals.size() > 0)// if normals are present
		{
			normalBuffer = Buffers.newDirectFloatBuffer(nLength);
		}

		if (colors.size() > 0)// if colors are present
		{
			colorBuffer = Buffers.newDirectFloatBuffer(cLength);
		}

		if (texCoords.size() > 0)// if textures are present
		{
			tCoordBuffer = Buffers.newDirectFloatBuffer(tLength);
		}

		// The first face decides for the whole mesh. If it has no coord indices, or its first one
		// is negative, no face gets tex coords.
		if (faces.get(0).coordIndex == null || faces.get(0).coordIndex[0] < 0) {
			tCoordBuffer = null;
		}

		for (int i = 0; i < faces.size(); i++) {
			Face f = faces.get(i);

			int[] vIndex = f.vertIndex; // v indices
			int[] tIndex = f.coordIndex; // tex indices
			int[] nIndex = f.normalIndex; // norm indices
			int[] cIndex = f.colorIndex; // color indices
			int nVerts = 3; // number of vertices

			for (int j = 0; j < nVerts; j++) {
				bounds.update(vertices.get(vIndex[j]));
				// add the vertex
				vertexBuffer.put(vertices.get(vIndex[j]).x);
				vertexBuffer.put(vertices.get(vIndex[j]).y);
				vertexBuffer.put(vertices.get(vIndex[j]).z);

				if (tCoordBuffer != null) {
					tCoordBuffer.put(texCoords.get(tIndex[j]).u); // add the
					// texture coord
					tCoordBuffer.put(texCoords.get(tIndex[j]).v);
				}

				if (normalBuffer != null) {
					normalBuffer.put(normals.get(nIndex[j]).x); // add the normal
					normalBuffer.put(normals.get(nIndex[j]).y);
					normalBuffer.put(normals.get(nIndex[j]).z);
				}

				if (colorBuffer != null) {
					colorBuffer.put(colors.get(cIndex[j]).x); // add the color
					colorBuffer.put(colors.get(cIndex[j]).y);
					colorBuffer.put(colors.get(cIndex[j]).z);
				}

			}
		}
		// Rewinding lets the mesh read each buffer from position 0 after the puts.
		vertexBuffer.rewind();
		if (tCoordBuffer != null)
			tCoordBuffer.rewind();
		if (normalBuffer != null)
			normalBuffer.rewind();
		if (colorBuffer != null)
			colorBuffer.rewind();

		Mesh m = new Mesh(vertexBuffer, normalBuffer, colorBuffer, tCoordBuffer, null, bounds);

		m.setId(id);

		if (material != null)
			m.setMaterial(material);

		return m;
	}

	/**
	 * Build edge/lines that visually represent the sharp edges of the mesh
	 * 
	 * @param breakAngle
	 *            - pairs of faces with a surface normal angle greater than this value (in degrees) will be stylized
	 * @param color
	 *            - a color to fill the edges with
	 * @param lineWidth
	 *            - the linewidth to use for rendering
	 * @return - the newly created 'edge' mesh
	 */
	public static Mesh buildEdgeGeometry(double breakAngle, Color color, float lineWidth) {
		// crest = cos(breakAngle). A dot product of unit normals at or below crest means the faces
		// meet at breakAngle or more. For example, 30 degrees gives 0.866: faces at 90 degrees
		// (dot 0) produce an edge, and coplanar faces (dot 1) do not.
		if (vertexCount < 3)
			return null;
		MeshBuilder.computeFaceNormals(); // compute the face normals

		List<Vector3> verts = new ArrayList<Vector3>();
		List<Vector3> norms = new ArrayList<Vector3>();
		List<Vector3> cols = new ArrayList<Vector3>();

		bounds = new Bounds();

		if (faceCount > 0) {
			HashMap<String, Edge> edges = new HashMap<String, Edge>();
			float crest = (float) Math.cos(Math.toRadians(breakAngle));
			int idx[] = new int[2];
			int j;

			int nFaces = faces.size();

			for (int i = 0; i < nFaces; i++) { // for each face
				Face f = faces.get(i);
				for (j = 0; j < 3; j++) {
					int st = f.vertIndex[j];
					int e = f.vertIndex[(j + 1) % 3];

					// Ordering the pair makes (5,2) and (2,5) share the key "2,5".
					idx[0] = Math.min(st, e);
					idx[1] = Math.max(st, e);
					String key = idx[0] + "," + idx[1];
					if (edges.get(key) == null) {
						edges.put(key, new Edge(idx[0], idx[1], i, -1));
					} else {
						// If a third face shares the edge, it overwrites otherFace, and only the
						// last one is kept.
						edges.get(key).otherFace = i;
					}
				}
			}

			// now we iterate over all edges
			for (Edge e : edges.values()) {
				// Edges with only one face (otherFace -1) are always drawn.
				if (e.otherFace == -1 || faces.get(e.face).normal.dot(faces.get(e.otherFace).normal) <= crest)
				{
					verts.add(vertices.get(e.startVertex));
					norms.add(faces.get(e.face).normal);
					// Colors are looked up by vertex index, so this needs one color per vertex.
					if (colorCount > 0)
						cols.add(colors.get(e.startVertex));

					Vector3 end = vertices.get(e.endVertex);
					// The end point takes the other face's normal when there is one, and the first
					// face's otherwise.
					norms.add(faces.get(e.otherFace < 0 ? e.face : e.otherFace).normal);
					verts.add(end);
					if (colorCount > 0)
						cols.add(colors.get(e.endVertex));
				}
			}
		} else {// object may have lines only
			// With no faces, the raw lists are used as they are, and each consecutive vertex pair
			// becomes a line under GL_LINES.
			verts = vertices;
			norms = normals;
			cols = colors;
		}

		FloatBuffer vb = Buffers.newDirectFloatBuffer(verts.size() * 3);
		for (Vector3 v : verts) {
			vb.put(v.x);
			vb.put(v.y);
			vb.put(v.z);
			bounds.update(v);
		}

		FloatBuffer nb = Buffers.newDirectFloatBuffer(norms.size() * 3);
		for (Vector3 n : norms) {
			nb.put(n.x);
			nb.put(n.y);
			nb.put(n.z);
		}

		FloatBuffer cb = null;
		if (cols.size() > 0) { // if colors are present
			cb = Buffers.newDirectFloatBuffer(cols.size() * 3);
		}

		if (cb != null)
			for (Vector3 c : cols) {
				cb.put(c.x);
				cb.put(c.y);
				cb.put(c.z);
			}

		Mesh m = new Mesh(vb, nb, cb, null, null, bounds);
		Material mat = new Material().setAsLineMaterial(color, lineWidth);

		m.setDrawMode(GL2.GL_LINES);

		m.setId("Edge-" + id);
		m.setMaterial(mat);
		return m;
	}

	/**
	 * prints in debugging info to the console
	 */
	@SuppressWarnings("unused")
	protected static void printDebugInfo() {
		System.out.println("id:" + id);
		System.out.println("vertCount:" + vertices.size());

		System.out.println("normalsCount:" + normals.size());

		System.out.println("colorsCount:" + colors.size());

		System.out.println("texCoordCount:" + texCoords.size());

		System.out.println("faceCount:" + faces.size());

		System.out.println("material:" + material);
	}

	/**
	 * create a 3d circle in the XY plane
	 * 
	 * @param radius
	 *            - radius to use
	 * @param numPoints
	 *            - number of points to generate
	 * @return - a line loop
	 */
	public static Mesh createCircle(float radius, int numPoints) {
		// Points sit at t = 2*PI*i/numPoints. For n=4 they are (r,0), (0,r), (-r,0), (0,-r), and
		// the line loop closes the last point back to the first.
		float[] verts = new float[3 * numPoints];

		Bounds b = new Bounds();
		// The z extent of plus or minus radius/100 gives the box some depth.
		b.update(radius, radius, radius / 100);
		b.update(-radius, -radius, -radius / 100);

		for (int i = 0; i < numPoints; i++) {
			double t = 2 * PI * i / numPoints;
			verts[3 * i] = radius * (float) Math.cos(t);
			verts[3 * i + 1] = radius * (float) Math.sin(t);
			verts[3 * i + 2] = 0;
		}
		Mesh m = new Mesh(verts, null, null, null, null, b);
		m.setDrawMode(GL2.GL_LINE_LOOP);
		return m;
	}

	/**
	 * create a 3d rectangle in the XY plane with coords centered at the origin
	 * 
	 * @param width
	 *            - width of the rectangle
	 * @param height
	 *            - height of the rectangle
	 * @return - a line loop
	 */
	public static Mesh createRect(float width, float height) {
		float[] verts = new float[4 * 3];

		Bounds b = new Bounds();
		b.update(width / 2, height / 2, width / 100);
		b.update(-width / 2, -height / 2, -width / 100);

		int i = 0;
		// Corners run top-left, top-right, bottom-right, bottom-left, which is clockwise seen from
		// +z.
		verts[i++] = -width / 2;
		verts[i++] = height / 2;
		verts[i++] = 0;

		verts[i++] = width / 2;
		verts[i++] = height / 2;
		verts[i++] = 0;

		verts[i++] = width / 2;
		verts[i++] = -height / 2;
		verts[i++] = 0;

		verts[i++] = -width / 2;
		verts[i++] = -height / 2;
		verts[i++] = 0;

		Mesh m = new Mesh(verts, null, null, null, null, b);
		m.setDrawMode(GL2.GL_LINE_LOOP);
		return m;
	}

	/**
	 * create a 3d line
	 * 
	 * @param start
	 *            - start vertex
	 * @param end
	 *            - end vertex
	 * @return - a line
	 */
	public static Mesh createLine(Vector3 start, Vector3 end) {
		float[] verts = new float[2 * 3];
		Bounds b = new Bounds();
		b.update(start);
		b.update(end);
		int i = 0;
		verts[i++] = start.x;
		verts[i++] = start.y;
		verts[i++] = start.z;

		verts[i++] = end.x;
		verts[i++] = end.y;
		verts[i++] = end.z;

		Mesh m = new Mesh(verts, null, null, null, null, b);
		m.setDrawMode(GL2.GL_LINES);
		return m;
	}

	/**
	 * create a 3d line strip
	 * 
	 * @param verts
	 *            - list of points in 3d
	 * @return - a line strip
	 */
	@SuppressWarnings("unused")
	public static Mesh createLineStrip(Vector3[] verts) {
		float[] vb = new float[3 * verts.length];

		int i = 0;
		Bounds b = new Bounds();
		for (Vector3 v : verts) {
			vb[i++] = v.x;
			vb[i++] = v.y;
			vb[i++] = v.z;
			b.update(v);
		}

		Mesh m = new Mesh(vb, null, null, null, null, b);
		m.setDrawMode(GL2.GL_LINE_STRIP);

		return m;
	}

	/**
	 * create a mesh from a 2D path
	 * 
	 * @param path
	 *            - the 2d path
	 * @param smoothness
	 *            - smoothness used when flattening the path into vertices
	 * @return - a 2D Curve rendered in 3d as disconnected lines
	 */
	public static Mesh createCurve(Path2D path, float smoothness) {
		// Each sub-path's polyline becomes separate segment pairs. n points give 2(n-1) vertices,
		// and a single point adds none.
		Vector2[][] path3D = AWTUtils.verticesFromPath(path, smoothness);

		List<Vector3> verts = new ArrayList<Vector3>();

		for (Vector2[] points : path3D) {
			for (int i = 0; i < points.length - 1; i++) {
				verts.add(new Vector3(points[i].x, points[i].y, 0));
				verts.add(new Vector3(points[i + 1].x, points[i + 1].y, 0));
			}
		}

		Mesh m;
		try {
			m = new Mesh(verts, null, null, null, null);
			m.setDrawMode(GL2.GL_LINES);
			return m;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * face is the first face seen with this edge. otherFace stays -1 until a second face shares
	 * it.
	 */
	private static class Edge {
		int startVertex;
		int endVertex;
		int face;
		int otherFace = -1;

		protected Edge(int v1, int v2, int f1, int f2) {
			startVertex = v1;
			endVertex = v2;
			face = f1;
			otherFace = f2;
		}
	}
}
