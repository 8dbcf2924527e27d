/*
 * Holds an RGBA pixel grid in a heap ByteBuffer, 4 bytes per pixel, row by row. Negative sizes
 * become 0. setPixel stores rows flipped vertically, and the first successful write sets isFilled.
 */
package org.dornenor.simphy.gfx;

import java.nio.ByteBuffer;

public class ImageData {

	private final int width;
	private final int height;

	private final ByteBuffer buffer;
	private boolean isFilled = false;

	/**
	 * Only the size is copied; the new grid starts zeroed.
	 */
	public ImageData(ImageData cpy) {
		this(cpy.width, cpy.height);
	}

	public ImageData(int width, int height) {
		this.width = Math.max(0, width);
		this.height = Math.max(0, height);
		int size = (this.width) * (this.height);
		buffer = ByteBuffer.allocate(size * 4);
		for (int i = 0; i < size; i++) {
			buffer.putInt(0x0);
		}
		buffer.rewind();
	}

	public ByteBuffer getbufferData() {
		return buffer;
	}

	public Color getPixel(int u, int v) {
		if (u >= height || v >= width)
			return null;
		// With width 10, u 2 and v 3 give byte index 2*40 + 3*4 = 92.
		int i = (u) * (width * 4) + v * 4;
		return Color.fromRgba8888(buffer.getInt(i));
	}

	public void setPixel(int u, int v, Color color) {
		// rows are stored flipped vertically
		u = height - 1 - u;
		// After flipping, a u at or past height becomes negative, so u < 0 rejects it.
		if (color == null || u < 0 || u >= height || v >= width)
			return;
		int i = (u) * (width * 4) + v * 4;
		buffer.putInt(i, color.toRGBA8888());
		isFilled = true;
	}

	public int getHeight() {
		return height;
	}

	public int getWidth() {
		return width;
	}

	public boolean isFilled() {
		return isFilled;
	}

	public void setFilled(boolean isFilled) {
		this.isFilled = isFilled;
	}

}
