/*
 * Stores the width of a measured string and its ascent and descent above and below the baseline.
 * Height is always the sum of ascent and descent, and an instance can be refilled or rescaled in
 * place.
 */
package org.dornenor.simphy.gfx;

public class TextMetrics {

	public float width = 0;

	public float height = 0;
	public float actualBoundingBoxAscent = 0;
	public float actualBoundingBoxDescent = 0;

	public TextMetrics(float width, float actualBoundingBoxAscent, float actualBoundingBoxDescent) {
		this.width = width;
		// Height is derived rather than passed in: ascent 12 and descent 4 give 16.
		this.height = actualBoundingBoxAscent + actualBoundingBoxDescent;
		this.actualBoundingBoxAscent = actualBoundingBoxAscent;
		this.actualBoundingBoxDescent = actualBoundingBoxDescent;
	}
	public TextMetrics set(float width, float actualBoundingBoxAscent, float actualBoundingBoxDescent) {
		this.width = width;
		this.height = actualBoundingBoxAscent + actualBoundingBoxDescent;
		this.actualBoundingBoxAscent = actualBoundingBoxAscent;
		this.actualBoundingBoxDescent = actualBoundingBoxDescent;
		return this;
	}
	/**
	 * Divides every value by scaleFactor, so scaling 20 by 2 gives 10. A zero factor produces
	 * Infinity or NaN.
	 */
	public TextMetrics set(TextMetrics metrics, float scaleFactor) {
		this.width = metrics.width/scaleFactor;
		this.height = metrics.height/scaleFactor;
		this.actualBoundingBoxAscent = metrics.actualBoundingBoxAscent/scaleFactor;
		this.actualBoundingBoxDescent = metrics.actualBoundingBoxDescent/scaleFactor;
		return this;
	}
}
