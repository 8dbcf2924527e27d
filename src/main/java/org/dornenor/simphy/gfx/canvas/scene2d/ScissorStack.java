package org.dornenor.simphy.gfx.canvas.scene2d;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gfx.math.Vector3;

/**
 * A stack of scissor rectangles in GL window coordinates (origin at the bottom left). Each push
 * clips to the intersection with the rectangle below it; the scissor test is on while the stack
 * is not empty.
 */
public class ScissorStack {
	/** Scratch rectangle for the whole drawing area, set by the canvases before they push it. */
	public static final Rectangle viewport = new Rectangle();
	private static final ArrayList<Rectangle> scissors = new ArrayList<Rectangle>();
	private static final Vector3 tmp = new Vector3();

	/**
	 * Pushes a copy of scissor, intersected with the top of the stack, and applies it. The copy is
	 * pushed even when the intersection is empty (nothing is drawn then), so every push stays paired
	 * with a pop; false is returned in that case.
	 */
	public static boolean pushScissors(GL2 gl, Rectangle scissor) {
		Rectangle r = fix(new Rectangle(scissor.x, scissor.y, scissor.width, scissor.height));
		if (scissors.isEmpty()) {
			gl.glEnable(GL2.GL_SCISSOR_TEST);
		} else {
			Rectangle parent = scissors.get(scissors.size() - 1);
			float minX = Math.max(parent.x, r.x);
			float maxX = Math.min(parent.x + parent.width, r.x + r.width);
			float minY = Math.max(parent.y, r.y);
			float maxY = Math.min(parent.y + parent.height, r.y + r.height);
			r.set(minX, minY, Math.max(0, maxX - minX), Math.max(0, maxY - minY));
		}
		scissors.add(r);
		glScissor(gl, r);
		return r.width >= 1 && r.height >= 1;
	}

	/**
	 * Pops the top rectangle and applies the one below, or turns the scissor test off.
	 */
	public static Rectangle popScissors(GL2 gl) {
		if (scissors.isEmpty())
			return null;
		Rectangle old = scissors.remove(scissors.size() - 1);
		if (scissors.isEmpty())
			gl.glDisable(GL2.GL_SCISSOR_TEST);
		else
			glScissor(gl, scissors.get(scissors.size() - 1));
		return old;
	}

	public static Rectangle peekScissors() {
		return scissors.isEmpty() ? null : scissors.get(scissors.size() - 1);
	}

	/**
	 * Writes into scissor the screen rectangle covered by area (world coordinates) after
	 * batchTransform, as seen through the viewport's camera.
	 */
	public static void calculateScissors(Viewport viewport, Transform batchTransform, Rectangle area,
			Rectangle scissor) {
		transformToScreen(viewport, batchTransform, area.x, area.y);
		float x1 = tmp.x, y1 = tmp.y;
		transformToScreen(viewport, batchTransform, area.x + area.width, area.y + area.height);
		scissor.set(x1, y1, tmp.x - x1, tmp.y - y1);
		fix(scissor);
	}

	private static void transformToScreen(Viewport viewport, Transform batchTransform, float x, float y) {
		tmp.set(x, y, 0);
		if (batchTransform != null)
			batchTransform.transform(tmp);
		viewport.getCamera().project(tmp, viewport.getScreenX(), viewport.getScreenY(), viewport.getScreenWidth(),
				viewport.getScreenHeight());
	}

	/**
	 * Makes width and height positive and rounds to whole pixels.
	 */
	private static Rectangle fix(Rectangle r) {
		r.x = Math.round(r.x);
		r.y = Math.round(r.y);
		r.width = Math.round(r.width);
		r.height = Math.round(r.height);
		if (r.width < 0) {
			r.width = -r.width;
			r.x -= r.width;
		}
		if (r.height < 0) {
			r.height = -r.height;
			r.y -= r.height;
		}
		return r;
	}

	private static void glScissor(GL2 gl, Rectangle r) {
		gl.glScissor((int) r.x, (int) r.y, (int) r.width, (int) r.height);
	}
}
