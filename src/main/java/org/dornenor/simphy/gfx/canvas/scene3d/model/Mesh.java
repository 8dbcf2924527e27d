/*
 * Holds a mesh's vertex data in direct NIO buffers and draws it with OpenGL client-side arrays.
 * The array and list constructors convert their input to buffers and pass it to the buffer
 * constructor, which computes vertexCount and the bounds. render first hands the mesh's own
 * material to the scene shader when that shader is active. It then points GL at each attribute
 * that is present, draws with glDrawElements or glDrawArrays, and afterwards disables all four
 * client states.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.List;

import org.dornenor.simphy.gfx.canvas.scene3d.Renderer3D;
import org.dornenor.simphy.gfx.math.Bounds;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * Vertex data drawn with client-side arrays: 3 floats per position, normal and color, 2 per
 * texture coordinate. Without indices the vertices are drawn in order. Normals, colors, texture
 * coordinates and indices may be null.
 */
public class Mesh {
	protected String id;
	protected FloatBuffer vertices, normals, colors, texCoords;
	protected IntBuffer indices;
	protected Bounds bounds;
	protected Material material;
	protected int drawMode = GL2.GL_TRIANGLES;
	protected int vertexCount;

	public Mesh(FloatBuffer vertices, FloatBuffer normals, FloatBuffer colors, FloatBuffer texCoords, IntBuffer indices,
			Bounds bounds) {
		this.vertices = vertices;
		this.normals = normals;
		this.colors = colors;
		this.texCoords = texCoords;
		this.indices = indices;
		// Three floats per position, so a buffer with limit 12 gives 4 vertices. Integer division
		// drops a trailing partial vertex, and the limit must mark the end of the data.
		this.vertexCount = vertices.limit() / 3;
		// A null bounds argument makes the box be computed here from the positions.
		this.bounds = bounds != null ? bounds : boundsOf(vertices);
	}

	public Mesh(float[] vertices, float[] normals, float[] colors, float[] texCoords, int[] indices, Bounds bounds) {
		// Null arrays stay null, so render skips that attribute.
		this(buffer(vertices), buffer(normals), buffer(colors), buffer(texCoords),
				indices == null ? null : Buffers.newDirectIntBuffer(indices), bounds);
	}

	/**
	 * Bounds are computed from the vertices.
	 */
	public Mesh(List<Vector3> vertices, List<Vector3> normals, List<Vector3> colors, List<TexCoord> texCoords,
			List<Integer> indices) {
		this(buffer3(vertices), buffer3(normals), buffer3(colors), bufferUV(texCoords), bufferIndices(indices), null);
	}

	private static FloatBuffer buffer(float[] a) {
		return a == null ? null : Buffers.newDirectFloatBuffer(a);
	}

	private static FloatBuffer buffer3(List<Vector3> list) {
		if (list == null)
			return null;
		FloatBuffer b = Buffers.newDirectFloatBuffer(list.size() * 3);
		for (Vector3 v : list)
			b.put(v.x).put(v.y).put(v.z);
		// rewind sets the position back to 0 so later reads start at the first float; the limit
		// stays at the capacity, list.size() * 3.
		b.rewind();
		return b;
	}

	private static FloatBuffer bufferUV(List<TexCoord> list) {
		if (list == null)
			return null;
		FloatBuffer b = Buffers.newDirectFloatBuffer(list.size() * 2);
		for (TexCoord t : list)
			b.put(t.u).put(t.v);
		b.rewind();
		return b;
	}

	private static IntBuffer bufferIndices(List<Integer> list) {
		if (list == null)
			return null;
		IntBuffer b = Buffers.newDirectIntBuffer(list.size());
		for (Integer i : list)
			b.put(i);
		b.rewind();
		return b;
	}

	private static Bounds boundsOf(FloatBuffer v) {
		Bounds b = new Bounds();
		// The test i + 2 < limit reads only complete triples; with no vertices the Bounds stays in
		// its inverted empty state.
		for (int i = 0; i + 2 < v.limit(); i += 3)
			b.update(v.get(i), v.get(i + 1), v.get(i + 2));
		return b;
	}

	/**
	 * Draws the mesh. While the scene shader is active, the mesh's own material (if any) replaces
	 * the one set by its node.
	 */
	public void render(GL2 gl) {
		// An empty mesh returns before any material or client-state setup, so it changes no GL
		// state.
		if (vertexCount == 0)
			return;
		// The material is sent only while the scene shader itself is active; under any other
		// shader, or with no material, the current state set by the node stays in force.
		if (material != null && Renderer3D.activeShader != null && Renderer3D.activeShader == Renderer3D.shaderProgram) {
			Renderer3D.shaderProgram.setUniform("material", material);
			material.apply(gl);
		}
		gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
		// Each buffer is rewound before its pointer call because GL reads from the buffer's
		// current position.
		gl.glVertexPointer(3, GL2.GL_FLOAT, 0, vertices.rewind());
		if (normals != null) {
			gl.glEnableClientState(GL2.GL_NORMAL_ARRAY);
			gl.glNormalPointer(GL2.GL_FLOAT, 0, normals.rewind());
		}
		if (colors != null) {
			gl.glEnableClientState(GL2.GL_COLOR_ARRAY);
			gl.glColorPointer(3, GL2.GL_FLOAT, 0, colors.rewind());
		} else {
			gl.glColor4f(1, 1, 1, 1); // the shader's base colour: the material alone colours the mesh
		}
		if (texCoords != null) {
			gl.glEnableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
			gl.glTexCoordPointer(2, GL2.GL_FLOAT, 0, texCoords.rewind());
		}
		// The indexed draw uses the index buffer's limit as its count, not vertexCount; each index
		// is an unsigned int that refers to a vertex in the arrays.
		if (indices != null)
			gl.glDrawElements(drawMode, indices.limit(), GL2.GL_UNSIGNED_INT, indices.rewind());
		else
			gl.glDrawArrays(drawMode, 0, vertexCount);
		// All four states are disabled even if they were never enabled, so no array stays bound
		// into the next draw call.
		gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
		gl.glDisableClientState(GL2.GL_NORMAL_ARRAY);
		gl.glDisableClientState(GL2.GL_COLOR_ARRAY);
		gl.glDisableClientState(GL2.GL_TEXTURE_COORD_ARRAY);
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public Bounds getBounds() {
		return bounds;
	}

	public Material getMaterial() {
		return material;
	}

	public void setMaterial(Material material) {
		this.material = material;
	}

	public int getDrawMode() {
		return drawMode;
	}

	/**
	 * A GL primitive such as GL_TRIANGLES (the default), GL_LINES or GL_LINE_LOOP.
	 */
	public void setDrawMode(int drawMode) {
		this.drawMode = drawMode;
	}

	public int getVertexCount() {
		return vertexCount;
	}
}
