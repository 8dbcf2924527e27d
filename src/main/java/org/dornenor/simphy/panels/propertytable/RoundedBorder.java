/*
 * Paints an antialiased rounded outline in one fixed colour and reserves half the corner arc as
 * inset on every side, so the cell content stays clear of the curved corners.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.RenderingHints;

import javax.swing.border.AbstractBorder;

/**
 * A one pixel line border with rounded corners, in the given colour.
 */
public class RoundedBorder extends AbstractBorder {
	private static final long serialVersionUID = 1L;

	private static final int ARC = 10;

	private final Color color;

	public RoundedBorder(Color color) {
		this.color = color;
	}

	@Override
	public void paintBorder(Component c, Graphics g, int x, int y, int width, int height) {
		// Works on a copy so the antialiasing hint and colour do not leak into the caller's
		// Graphics; dispose releases only the copy.
		Graphics2D g2 = (Graphics2D) g.create();
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		g2.setColor(color);
		// Minus one keeps the right and bottom strokes inside the component bounds.
		g2.drawRoundRect(x, y, width - 1, height - 1, ARC, ARC);
		g2.dispose();
	}

	@Override
	public Insets getBorderInsets(Component c) {
		// With ARC at 10 this is 5 pixels on each side.
		return new Insets(ARC / 2, ARC / 2, ARC / 2, ARC / 2);
	}

	@Override
	public Insets getBorderInsets(Component c, Insets insets) {
		insets.left = insets.top = insets.right = insets.bottom = ARC / 2;
		return insets;
	}
}
