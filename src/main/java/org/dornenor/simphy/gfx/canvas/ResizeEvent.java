/*
 * Mutable holder for a resize target and its new width and height; set overwrites all three in
 * place.
 */
package org.dornenor.simphy.gfx.canvas;

public class ResizeEvent {
	Object target;
	double width, height;

	public ResizeEvent(Object target, double width, double height) {
		set(target, width, height);
	}

	public ResizeEvent() {
	}

	public void set(Object target, double width, double height) {
		this.target = target;
		this.width = width;
		this.height = height;
	}

}
