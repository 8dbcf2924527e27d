/*
 * A Shape2D with no behaviour: it has no equation or info text (both null), draws nothing, never
 * snaps, and reports distance 0 to any point.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

public class ChildShapeParentIndex2D extends Shape2D {

	@Override
	public String getEquation() {
		return null;
	}

	@Override
	public String getShapeInfo() {
		return null;
	}

	@Override
	public void render(GL2 gl) {

	}

	@Override
	public boolean isSnapped(Vector2 p) {
		return false;
	}

	@Override
	public double distance(Vector2 p) {
		return 0;
	}

}
