/*
 * Works out where a 2D camera's picture lands on the canvas and converts points between screen and
 * world coordinates. Each apply call stores the canvas rectangle and then, depending on the mode,
 * shrinks the drawn rectangle (FIT) or changes the world size (SCREEN, EXTEND). It then pushes the
 * world size into the camera, updates the camera, rebuilds viewportTransform and sets the GL
 * viewport. The project, unproject and gutter methods read the screen fields that the last apply
 * wrote, so apply must run before they give meaningful results; until then those fields are all
 * zero.
 */
package org.dornenor.simphy.gfx.canvas.scene2d;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;

public class Viewport {
	// ----------------------------------------
	// Variables and Fields
	// ----------------------------------------

	private Camera2D camera;
	/**
	 * World units the camera shows; setCamera seeds them from the camera, and apply rewrites them
	 * in SCREEN and EXTEND modes.
	 */
	private float worldWidth;
	private float worldHeight;
	/**
	 * Full rectangle passed to the last apply, in pixels.
	 */
	public int canvasX, canvasY;
	public int canvasWidth, canvasHeight;
	/**
	 * Drawn area, with its offset measured from the canvas origin rather than absolute; it differs
	 * from the canvas only in FIT mode.
	 */
	public int screenX, screenY;
	public int screenWidth, screenHeight;

	private ViewPortMode viewPortMode = ViewPortMode.EXTEND;

	// maps the unit square onto the screen area, flipping the y axis
	public Transform viewportTransform = new Transform();

	/**
	 * Shared by the Vector2 project and unproject so they allocate nothing; z is always set to 1
	 * before use.
	 */
	private final Vector3 scratchVector = new Vector3();

	// ----------------------------------------
	// Constructors
	// ----------------------------------------

	public Viewport(final Camera2D camera) {
		setCamera(camera);
	}

	// ----------------------------------------
	// Methods
	// ----------------------------------------

	public void setViewPortMode(final String mode) {
		// The name is upper-cased first, so "fit" selects FIT.
		final ViewPortMode vm = ViewPortMode.valueOf(mode.toUpperCase());
		if (vm == null)
			return;
		viewPortMode = vm;
	}

	public void apply(final GL2 gl, int x, int y, int width, int height) {
		// apply viewport mode
		canvasX = x;
		canvasY = y;
		canvasWidth = width;
		canvasHeight = height;
		float canvasAspect = (float) width / (float) height;
		float worldAspect = worldWidth / worldHeight;

		switch (viewPortMode) {
		// STRETCH changes neither the world size nor the drawn rectangle, so the world is scaled
		// unevenly to fill the canvas.
		case STRETCH:
			break;
		case FIT:
			// Letterboxing keeps the world aspect by shrinking the relatively longer side. For
			// example, a canvas of 800x400 (canvasAspect 2) and a world of 100x100 (worldAspect 1)
			// give excess = 800 - 400 = 400, so x shifts by 200 and width becomes 400.
			if (canvasAspect > worldAspect) {
				float excess = Math.round((float) width - (float) width * worldAspect / canvasAspect);
				x = (int) (x + Math.round(excess / 2.0f));
				width = (int) ((float) width - excess);
			} else {
				float excess = Math.round((float) height - (float) height * canvasAspect / worldAspect);
				y = (int) (y + excess / 2.0f);
				height = (int) ((float) height - excess);
			}
			break;
		case SCREEN:
			// One world unit per pixel of the canvas.
			worldWidth = width;
			worldHeight = height;
			break;
		case EXTEND:
			// Height is kept and width grows or shrinks to match the canvas aspect; a 100x100
			// world on an 800x400 canvas becomes 200x100. After that the aspects match, so
			// repeated calls on the same canvas leave the size unchanged.
			worldWidth *= canvasAspect / worldAspect;
			break;
		}
		// The camera must get the new size before camera.update runs, or its projection would use
		// the previous size.
		camera.viewportWidth = worldWidth;
		camera.viewportHeight = worldHeight;

		screenX = (x - canvasX);
		screenY = (y - canvasY);
		screenWidth = width; 
		screenHeight = height;

		// update camera
		camera.update();

		// Integer division drops half a pixel on odd sizes: a screenWidth of 801 gives a scale and
		// centre offset based on 400.
		viewportTransform.set(screenWidth / 2, 0, 0, -screenHeight / 2, screenX + screenWidth / 2, screenY + screenHeight / 2);
		// GL viewports count y from the bottom, so the top-down y is turned around against the GL
		// canvas height; x and y here are absolute, not canvas-relative.
		gl.glViewport(x, SimphyFrame.instance.glCanvas.getHeight() - y - height + 2, width - 1, height);
	}

	// Only the screen area is taken in account for projection and unprojection.

	public Vector2 unproject(Vector2 screenCoords) {
        // Changes the argument in place and returns it; z is fixed at 1 and then dropped.
        scratchVector.set(screenCoords.x, screenCoords.y,1.0f);
        camera.unproject(scratchVector, screenX, screenY, screenWidth, screenHeight);
        screenCoords.set(scratchVector.x, scratchVector.y);
        return screenCoords;
    }

    public Vector2 project(Vector2 worldCoords) {
    	scratchVector.set(worldCoords.x, worldCoords.y, 1.0f);
        camera.project(scratchVector, screenX, screenY, screenWidth, screenHeight);
        worldCoords.set(scratchVector.x, scratchVector.y);
        return worldCoords;
    }

    /**
     * These overloads write into the given vector and return that same instance.
     */
    public Vector3 unproject(Vector3 screenCoords) {
        camera.unproject(screenCoords, screenX, screenY, screenWidth, screenHeight);
        return screenCoords;
    }

    public Vector3 project(Vector3 worldCoords) {
        camera.project(worldCoords, screenX, screenY, screenWidth, screenHeight);
        return worldCoords;
    }

	public void calculateScissors(Transform batchTransform, Rectangle area, Rectangle scissor) {
		ScissorStack.calculateScissors(this, batchTransform, area, scissor);
	}

	// ----------------------------------------
	// Getters
	// ----------------------------------------

	public Camera2D getCamera() {
		return camera;
	}

	/**
	 * The camera's current viewport size becomes the world size, which the constructor relies on.
	 */
	public void setCamera(final Camera2D camera) {
		this.camera = camera;
		this.worldWidth = camera.viewportWidth;
		this.worldHeight = camera.viewportHeight;
	}

	public int getScreenX() {
		return screenX;
	}

	public int getScreenY() {
		return screenY;
	}

	public int getScreenWidth() {
		return screenWidth;
	}

	public int getScreenHeight() {
		return screenHeight;
	}

	public float getWorldWidth() {
		return worldWidth;
	}

	public void setWorldWidth(final float worldWidth) {
		this.worldWidth = worldWidth;
	}

	public float getWorldHeight() {
		return worldHeight;
	}

	public void setWorldHeight(final float worldHeight) {
		this.worldHeight = worldHeight;
	}

	public void setWorldSize(float worldWidth, float worldHeight) {
		this.worldWidth = worldWidth;
		this.worldHeight = worldHeight;
	}

	/**
	 * Gutters are the canvas strips outside the drawn area; a FIT result of screenX 200 and width
	 * 400 on an 800-wide canvas gives left and right gutters of 200 each.
	 */
	public int getLeftGutterWidth () {
		return screenX;
	}

	public int getRightGutterX () {
		return screenX + screenWidth;
	}

	public int getRightGutterWidth () {
		return canvasWidth - (screenX + screenWidth);
	}

	public int getBottomGutterHeight () {
		return screenY;
	}

	public int getTopGutterY () {
		return screenY + screenHeight;
	}

	/**
	 * setCanvasHeight affects this only until the next apply overwrites canvasHeight.
	 */
	public int getTopGutterHeight () {
		return getCanvasHeight() - (screenY + screenHeight);
	}

	public int getCanvasHeight() {
		return canvasHeight;
	}

	public void setCanvasHeight(final int canvasHeight) {
		this.canvasHeight = canvasHeight;
	}

	// ----------------------------------------
	// ViewPortMode Enum
	// ----------------------------------------

	public enum ViewPortMode {
		STRETCH, FIT, EXTEND, SCREEN;
	}

}
