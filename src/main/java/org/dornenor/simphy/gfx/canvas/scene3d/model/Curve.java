package org.dornenor.simphy.gfx.canvas.scene3d.model;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.math.Bounds;

/**
 * A line-like part of a model, drawn after its meshes.
 */
public abstract class Curve {
	public abstract Bounds getBounds();

	public abstract void render(GL2 gl);
}
