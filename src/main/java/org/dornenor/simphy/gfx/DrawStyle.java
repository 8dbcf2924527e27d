/*
 * Holds the colour and optional fill pattern for drawing; copy() gives a new style that shares
 * both objects.
 */
package org.dornenor.simphy.gfx;

public class DrawStyle {
	public Color color;
	public FillPattern pattern;

	public DrawStyle() {
		color = org.dornenor.simphy.gfx.Color.BLACK;
	}

	public DrawStyle(org.dornenor.simphy.gfx.Color color) {
		this.color = color;
	}

	public DrawStyle copy() {
		DrawStyle ds = new DrawStyle();
		ds.color = color;
		ds.pattern = pattern;
		return ds;
	}
}
