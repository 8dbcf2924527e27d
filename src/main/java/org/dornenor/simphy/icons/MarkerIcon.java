/*
 * Paints a 16 by 16 preview of a marker: a white box with a gray frame and, centred in it, one of
 * the MarkerShape figures with radius 3, in the fill and stroke colours. The setters change the
 * shape and colours used by the next paint.
 */
package org.dornenor.simphy.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;

import javax.swing.Icon;

public class MarkerIcon implements Icon {

    /**
     * Chooses the figure; a null shape leaves only the box drawn.
     */
    private MarkerShape shape;
    private Color fillColor = new Color(200, 200, 230);
    private Color strokeColor = Color.gray.darker();
    /**
     * Half the figure's extent in pixels, so each figure spans 2 * 3 = 6 pixels around the centre.
     */
    private int radius = 3;

    public MarkerIcon(MarkerShape shape) {
        this.shape = shape;
    }

    /**
     * @return the fillColor
     */
    public Color getFillColor() {
        return fillColor;
    }

    /**
     * @param fillColor
     *            the fillColor to set
     */
    public void setFillColor(Color fillColor) {
        this.fillColor = fillColor;
    }

    @Override
    public int getIconHeight() {
        return 16;
    }

    @Override
    public int getIconWidth() {
        return 16;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {

        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING,
                RenderingHints.VALUE_ANTIALIAS_ON);

        // The white fill covers x+1 to x+14, and the gray frame drawn after it covers x+1 to x+15.
        // Antialiasing turned on just above stays on g after painting.
        g.setColor(Color.white);
        g.fillRect(x + 1, y + 1, 14, 14);

        g.setColor(Color.gray);
        g.drawRect(x + 1, y + 1, 14, 14);

        // The centre sits at offset 8 in the 16-pixel icon; with x = y = 0, the circle's bounding
        // box starts at 5,5 and is 6 by 6.
        int midx = x + 8, midy = y + 8;

        if (shape == MarkerShape.CIRCLE) {
            g.setColor(this.fillColor);
            g.fillOval(midx - radius, midy - radius, 2 * radius, 2 * radius);

            g.setColor(this.strokeColor);
            g.drawOval(midx - radius, midy - radius, 2 * radius, 2 * radius);

        } else if (shape == MarkerShape.SQUARE) {

            g.setColor(this.fillColor);
            g.fillRect(midx - radius, midy - radius, 2 * radius, 2 * radius);

            g.setColor(this.strokeColor);
            g.drawRect(midx - radius, midy - radius, 2 * radius, 2 * radius);

        } else if (shape == MarkerShape.PLUS) {

            // The plus and cross figures are only lines, so they use the stroke colour and ignore
            // the fill colour.
            g.setColor(this.strokeColor);
            g.drawLine(midx - radius, midy, midx + radius, midy);
            g.drawLine(midx, midy - radius, midx, midy + radius);

        } else if (shape == MarkerShape.CROSS) {

            g.setColor(this.strokeColor);
            g.drawLine(midx - radius, midy - radius, midx + radius, midy + radius);
            g.drawLine(midx - radius, midy + radius, midx + radius, midy - radius);

        } else if (shape == MarkerShape.DIAMOND) {

            // Corners go left, top, right, bottom; with x = y = 0 they are (5,8), (8,5), (11,8),
            // (8,11).
            Polygon poly = new Polygon();

            poly.addPoint(midx - radius, midy);
            poly.addPoint(midx, midy - radius);
            poly.addPoint(midx + radius, midy);
            poly.addPoint(midx, midy + radius);

            // As for the circle and square, the fill comes first so the outline is drawn on top of
            // it.
            g.setColor(this.fillColor);
            g.fillPolygon(poly);

            g.setColor(this.strokeColor);
            g.drawPolygon(poly);

        }
    }

    /**
     * @return the strokeColor
     */
    public Color getStrokeColor() {
        return strokeColor;
    }

    /**
     * @param strokeColor
     *            the strokeColor to set
     */
    public void setStrokeColor(Color strokeColor) {
        this.strokeColor = strokeColor;
    }

    /**
     * @return the shape
     */
    public MarkerShape getShape() {
        return shape;
    }

    /**
     * @param shape
     *            the shape to set
     */
    public void setShape(MarkerShape shape) {
        this.shape = shape;
    }

    /**
     * The figures paintIcon can draw.
     */
    public static enum MarkerShape {
        CIRCLE, SQUARE, PLUS, CROSS, DIAMOND
    }

}
