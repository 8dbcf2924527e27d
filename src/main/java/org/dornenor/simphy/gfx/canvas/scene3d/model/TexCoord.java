/*
 * A mutable u, v pair; Mesh packs each one into two floats of its texture-coordinate buffer.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

/**
 * A texture coordinate.
 */
public class TexCoord {
	public float u;
	public float v;

	public TexCoord(float u, float v) {
		this.u = u;
		this.v = v;
	}

	public TexCoord copy() {
		return new TexCoord(u, v);
	}

	@Override
	public String toString() {
		return "(" + u + ", " + v + ")";
	}
}
