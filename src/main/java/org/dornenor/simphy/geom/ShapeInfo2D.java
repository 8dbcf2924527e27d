/*
 * Label anchored at a point that shows the name, the equation or both of a curve, rebuilt from
 * that curve on each update and drawn below its anchor.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Image;

public class ShapeInfo2D extends Label2D {

	String label = "name : expr";
	boolean labelChanged = false;

	Image image;

	public ShapeInfo2D(Shape2D[] parentShapes, String[] others) {
		// parentShapes must hold the point at index 0 and the curve at index 1.
		this((Curve2D) parentShapes[1], (Point2D) parentShapes[0]);
	}

	public ShapeInfo2D(Curve2D curve, Point2D point) {
		super(point, "");
		this.parents = new Shape2D[] { point, curve };
		update();
	}

	@Override
	public void setLabel(String string) {
		label = string;
		labelChanged = true;
	}

	@Override
	public void update() {
		super.update();
		// An undefined or missing curve hides the label; otherwise the text follows the flags, so
		// a curve named "c" with both flags on gives "c : " followed by its equation.
		if (parents.length < 2 || !parents[1].isDefined) {
			isDefined = false;
			return;
		} else {
			isDefined = true;
			String tempLabel = "";
			if (showName && showEqn)
				tempLabel += parents[1].getName() + " : " + parents[1].getEquation();
			else if (showName)
				tempLabel = parents[1].getName();
			else if (showEqn)
				tempLabel = parents[1].getEquation();

			if (!tempLabel.equals(label))
				labelChanged = true;
			// Text set through setLabel is replaced here on the next update.
			label = tempLabel;
		}
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined || !visible)
			return;
		renderInfo(gl, label, TMP_VEC.set(x + SNAP_DISTANCE, y), new Vector2(x + 1.0, y), 0, 0, drawColor,
				fillColor);
	}

	@Override
	public boolean isSnapped(Vector2 pt) {
		return false;
	}

	@Override
	public double distance(Vector2 p) {
		// Infinite distance means contains never matches, so the label cannot be picked in the
		// canvas.
		return Double.MAX_VALUE;
	}

}
