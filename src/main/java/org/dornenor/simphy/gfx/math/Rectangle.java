package org.dornenor.simphy.gfx.math;

/**
 * An axis-aligned rectangle of floats given by its corner (x, y), width and height.
 */
public class Rectangle {
	public float x;
	public float y;
	public float width;
	public float height;

	public Rectangle() {
	}

	public Rectangle(float x, float y, float width, float height) {
		set(x, y, width, height);
	}

	public Rectangle set(float x, float y, float width, float height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		return this;
	}

	public float getWidth() {
		return this.width;
	}

	public float getHeight() {
		return this.height;
	}

	/**
	 * True if the width or the height is zero or negative.
	 */
	public boolean isEmpty() {
		return this.width <= 0 || this.height <= 0;
	}

	public float area() {
		return this.width * this.height;
	}

	public float perimeter() {
		return 2 * (this.width + this.height);
	}

	@Override
	public String toString() {
		return "[" + this.x + ", " + this.y + ", " + this.width + ", " + this.height + "]";
	}
}
