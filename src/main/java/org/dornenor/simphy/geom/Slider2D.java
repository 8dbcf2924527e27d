/*
 * Segment used as a draggable number control. A handle between the ends maps to a value clamped to
 * a range, and each setValue publishes that value to GuiManager.globalVariables under the slider's
 * name. A drag that starts near the handle changes the value; a drag elsewhere moves the whole
 * slider.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Slider2D extends Segment2D {
	double scale = 1;
	double rangeMin = 0;
	double rangeMax = 5;
	double value = 1;
	Vector2 handlePosition = new Vector2();

	public Slider2D(Point2D p1, Point2D p2) {
		super(p1.pt, p2.pt);
		setRange(rangeMin, rangeMax);
		showEqn = true;
		showName = true;
	}

	public void setRange(double min, double max) {
		this.rangeMin = min;
		this.rangeMax = max;
		update();
	}

	public void setValue(double v) {
		this.value = MathUtils.clamp(v, rangeMin, rangeMax);
		// With range 0 to 5 and value 1, the handle sits 0.2 of the way from p1 to p2.
		handlePosition = Vectors.interpolate(p1, p2, (value - rangeMin) / (rangeMax - rangeMin));
		if (name != null && !name.isEmpty()) {
			GuiManager.globalVariables.put(name, value);
		}
	}

	/**
	 * sets name of the slider and adds entry to global variables
	 */
	@Override
	public void setName(String name) {
		if (name != null) {
			name = name.replaceAll(" ", "");
			// The global entry under the old name is removed before the rename; update then
			// republishes the value under the new name.
			if (ShapesManager.containsShape(this)) {
				GuiManager.globalVariables.remove(this.name);
			}
			this.name = name;
		}
		update();
	}

	@Override
	public void update() {
		isDefined = true;
		setValue(value);
		equation = MathUtils.format(value);
	}

	private boolean dragging = false;

	@Override
	public void mousePressed(Vector2 ptc) {
		if (ptc.distance(handlePosition) < SNAP_DISTANCE) {
			dragging = true;
		} else
			dragging = false;
	}

	@Override
	public void mouseReleased(Vector2 ptc) {
		dragging = false;
	}

	@Override
	public void mouseDragged(Vector2 dp, Vector2 ptc, boolean ctrlDown) {
		if (!isDefined) {
			return;
		}
		if (dragging) {
			handlePosition.add(dp);
			double param = t(ptc);
			// The parameter returned by t is mapped linearly onto the range, so 0.4 over 0 to 5
			// gives 2, and setValue then clamps the result.
			setValue(rangeMin + param * (rangeMax - rangeMin));
		} else {
			this.set(p1.add(dp), p2.add(dp));
		}
	}

	@Override
	public void render(GL2 gl) {
		if (!isDefined()) {
			return;
		}
		super.render(gl);
		RenderUtilities.drawCircleFromCenter(gl, SNAP_DISTANCE, handlePosition.x, handlePosition.y, dragging, dragging);
	}

	@Override
	public boolean isFreeToMove() {
		return true;
	}
}
