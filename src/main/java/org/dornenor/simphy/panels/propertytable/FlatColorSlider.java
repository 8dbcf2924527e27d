/*
 * JSlider with a flat look: a thin light-grey horizontal track filled with a given colour up to
 * the thumb centre, and a small square thumb in that colour, all painted antialiased. The nested
 * UI delegate keeps the fill colour and overrides the thumb size plus the track, thumb and focus
 * painting hooks that BasicSliderUI calls from its paint. Only horizontal sliders get the filled
 * bar; vertical ones get a single centre line.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;

import javax.swing.JComponent;
import javax.swing.JSlider;
import javax.swing.plaf.basic.BasicSliderUI;

public class FlatColorSlider extends JSlider {

	public FlatColorSlider(Color fillColor, int orientation, int min, int max, int value) {
		super(orientation, min, max, value);

		// Installed after super so this delegate replaces the default one. A later updateUI call,
		// such as on a look-and-feel change, would swap it back.
		setUI(new CustomSliderUI(this, fillColor));
	}

	private static class CustomSliderUI extends BasicSliderUI {

		private BasicStroke dashStroke = new BasicStroke(1.0f, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 0.0f, new float[] { 1.0f, 2.0f }, 0.0f);

		/**
		 * Height in pixels of the horizontal track bar.
		 */
		int trackThickness = 4;
		Color fillColor;

		public CustomSliderUI(JSlider slider, Color fillColor) {
			super(slider);
			this.fillColor = fillColor;
		}

		public void paint(Graphics g, JComponent c) {
			((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			super.paint(g, c);
		}

		@Override
		protected Dimension getThumbSize() {
			// A fixed 14x14 thumb, which BasicSliderUI uses to size thumbRect during layout.
			return new Dimension(14, 14);
		}

		public void paintFocus(Graphics g) {
			super.paintFocus(g);
			Graphics2D g2 = (Graphics2D) g;

			// Inset 3 px horizontally and 2 px vertically, like the thumb body. For example, a
			// 14x14 thumb at (20,5) gives a rectangle at (23,7) sized 8x10.
			Rectangle2D.Float focusRect = new Rectangle2D.Float(thumbRect.x + 3, thumbRect.y + 2, thumbRect.width - 6, thumbRect.height - 4);
			g2.setPaint(new Color(255, 255, 255, 80));
			g2.fill(focusRect);
			g2.setPaint(Color.white);
			g2.draw(focusRect);
		}

		public void paintTrack(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			Stroke oldStroke = g2.getStroke();
			if (slider.getOrientation() == JSlider.HORIZONTAL) {
				// The bar is centred vertically. With trackRect.y 10, height 20 and thickness 4,
				// it starts at y 10+10-2=18.
				RoundRectangle2D.Float p = new RoundRectangle2D.Float(trackRect.x, trackRect.y + trackRect.height / 2 - trackThickness / 2, trackRect.width,
						trackThickness, 6, 6);
				Rectangle2D.Float track = new Rectangle2D.Float(trackRect.x, trackRect.y + trackRect.height / 2 - trackThickness / 2, trackRect.width,
						trackThickness);
				g2.setColor(Color.LIGHT_GRAY);
				g2.fill(track);

				// Width reaches the thumb centre. For example, trackRect.x 5, thumbRect.x 45 and
				// thumb width 14 give 45-5+7=47 px of colour.
				Rectangle2D.Float fill = new Rectangle2D.Float(trackRect.x, trackRect.y + trackRect.height / 2 - trackThickness / 2, thumbRect.x - trackRect.x
						+ thumbRect.width / 2, trackThickness);
				g2.setColor(fillColor);
				g2.fill(fill);

				// Drawn after the fill so the black border sits on top of the coloured part.
				Rectangle2D.Float outline = new Rectangle2D.Float(trackRect.x, trackRect.y + trackRect.height / 2 - trackThickness / 2, trackRect.width,
						trackThickness);
				g2.setPaint(Color.BLACK);
				g2.draw(outline);
			} else
				g2.drawLine(trackRect.x + trackRect.width / 2, trackRect.y, trackRect.x + trackRect.width / 2, trackRect.y + trackRect.height);
			// Restores the stroke saved on entry so later painting is unaffected.
			g2.setStroke(oldStroke);
		}

		public void paintThumb(Graphics g) {
			Graphics2D g2 = (Graphics2D) g;
			int lx = thumbRect.x + 2, rx = thumbRect.x + thumbRect.width - 2, w = thumbRect.width - 4;
			int my = thumbRect.y + thumbRect.height / 2 - thumbRect.width / 3;

			// Same inset rectangle as the focus highlight, so the focus overlay exactly covers the
			// thumb body.
			Rectangle2D.Double thumbBody = new Rectangle2D.Double(thumbRect.x + 3, thumbRect.y + 2, thumbRect.width - 6, thumbRect.height - 4);

			g2.setPaint(fillColor);
			g2.fill(thumbBody);
			g2.setPaint(Color.black);
			g2.draw(thumbBody);

			// While dragging, the thumb shows its plain fill colour. Otherwise a translucent white
			// layer lightens it, so the colour deepens as a drag begins.
			if (!isDragging()) {
				g2.setPaint(new Color(255, 255, 255, 120));
				g2.fill(thumbBody);
				g2.setPaint(Color.black);
				g2.draw(thumbBody);
			}
		}
	}
}
