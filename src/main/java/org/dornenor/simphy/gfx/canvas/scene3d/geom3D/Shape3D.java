/*
 * Base for 3D construction shapes: each holds optional parent shapes it derives from, a defined
 * flag, style fields and a cached equation string. Subclasses supply distance, update and render;
 * dragging walks up through the parents before recomputing the child.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.geom3D;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.gfx.math.Vector3;

public abstract class Shape3D {
	protected String id;
	protected String name = "";
	protected Shape3D[] parents = null;
	protected String[] params = null;
	protected float size = 1.0f;
	private static long nextId = 0;
	protected Color color = null;
	protected boolean selected = false;
	protected boolean visible = true;
	protected boolean showEqn = false;
	protected boolean isDefined = false;
	protected String expr = null;
    public static double ACCURACY = 0.000001;

    public Scene3D scene = null;
    
	public Shape3D() {
		// Each construction takes the next value of a shared static counter, starting from 0.
		id = String.valueOf(nextId++);
	}

	public abstract String getEquation();

	public abstract String getShapeInfo();
	
	public Color getColor() {
		return color;
	}

	public void setColor(Color color) {
		this.color = color;
	}

	public float getSize() {
		return size;
	}

	public void setSize(float size) {
		// Clamped so size never drops below ACCURACY; for example 0 or -3 becomes 0.000001.
		this.size = (float) Math.max(size, ACCURACY);
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Shape3D[] getParents() {
		return parents;
	}

	public String[] getParams() {
		return params;
	}

	public void setParam(int index, String value) {
		// Null params or an index outside 0..length-1 is ignored silently.
		if (params == null || index < 0 || index >= params.length) { return; }
		params[index] = value;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setVisible(boolean state) {
		visible = state;
	}

	public boolean isDefined() {
		return isDefined;
	}

	public boolean isFreeToMove() {
		return false;
	}

	public void dragged( Vector3 point, boolean is_last ) {
		// Passes the drag on to the parents, then recomputes this shape.
		if( parents == null ) { return; }
		for ( final Shape3D sh3d : parents) {
			if( sh3d == null ) { continue; }
			// Parents always receive false for is_last, whatever this call was given.
			sh3d.dragged( point, false );
		}

		update();
		return;
	}

	public abstract double distance( Vector3 point );

	public boolean contains( Vector3 point ) {
		if (!isDefined) { return false; }
		// A hit needs a distance under ACCURACY, and undefined shapes never match.
		if( distance(point) < ACCURACY) { return true; }
		return false;
	}

	public abstract void update();

	public abstract void render( GL2 gl );
}
