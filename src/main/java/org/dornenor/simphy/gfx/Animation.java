package org.dornenor.simphy.gfx;

import org.dornenor.simphy.renderer.Brush;

/**
 * 
 * A smart wrapper which extends Image to provide semantic API access to animation specific properties, such as animation speed, etc.
 *
 */
public class Animation extends Image{

	public Animation() {
		super();
	}

	public Animation(String path) {
		super(path);
	}

	public Animation(String path, Brush brush) {
		super(path, brush);
	}


	/***
	 * Specifies the animation interval (speed)
	 */
	public int getAnimInterval() {
		// Without a brush, every getter here reports 0 or false and every setter does nothing.
		return brush == null ? 0 : brush.getAnimInterval();
	}

	/***
	 * Specifies the animation interval (speed)
	 */
	public void setAnimInterval(int interval) {
		if(brush != null) {
			brush.setAnimInterval(interval);
		}
	}

	/***
	 * Specifies if the Animation should be running or not.
	 */
	@Override
	public boolean isAnimating() {
		return brush == null ? false : brush.isAnimating();
	}

	/***
	 * Specifies the current active frame
	 */
	public void setCurrentFrame(int frame) {
		if(brush == null)
			return;

		brush.setCurrentFrame(frame);
	}
	
	public void setFlip(boolean flipX, boolean flipY) {
		if(brush == null)
			return;

		brush.setFlip(flipX, flipY);
	}
	public boolean isFlipX() {
		return brush == null ? false : brush.isFlipX();
	}
	public boolean isFlipY() {
		return brush == null ? false : brush.isFlipY();
	}
}
