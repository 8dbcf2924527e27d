/*
 * Draws a fixed 20 by 16 preview of a BasicStroke: a framed box with one horizontal line drawn in
 * that stroke, coloured from the look and feel's text area colours.
 */
package org.dornenor.simphy.icons;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.geom.Line2D;

import javax.swing.Icon;
import javax.swing.UIManager;

public class LineStyleIcon implements Icon {

    private BasicStroke stroke;
    private Color foreground = Color.gray;
    private Color background = Color.white;

    /**
     * The gray and white field defaults are replaced at once by the UIManager values for
     * TextArea.foreground and TextArea.background.
     */
    public LineStyleIcon(BasicStroke stroke) {
        this.stroke = stroke;
        foreground = UIManager.getColor("TextArea.foreground");
        background = UIManager.getColor("TextArea.background");
    }

    @Override
    public int getIconHeight() {
        return 16;
    }

    @Override
    public int getIconWidth() {
        return 20;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {

        // draw the rectangle
        g.setColor(background);
        // Fills one pixel short of the reported size on each axis, covering x to x+18 and y to
        // y+14.
        g.fillRect(x, y, 19, 15);

        g.setColor(foreground);
        // The frame is drawn before the stroke is set, so it uses whatever stroke g already had;
        // the preview stroke then stays set on g after painting.
        g.drawRect(x + 1, y + 1, 18, 13);

        ((Graphics2D) g).setStroke(stroke);

        ((Graphics2D) g).draw(new Line2D.Double(x + 4, y + 7.5, x + 16, y + 7.5));

    }

    /**
     * @return the background
     */
    public Color getBackground() {
        return background;
    }

    /**
     * @param background
     *            the background to set
     */
    public void setBackground(Color background) {
        this.background = background;
    }

    /**
     * @return the foreground
     */
    public Color getForeground() {
        return foreground;
    }

    /**
     * @param foreground
     *            the foreground to set
     */
    public void setForeground(Color foreground) {
        this.foreground = foreground;
    }

    /**
     * @return the stroke
     */
    public BasicStroke getStroke() {
        return stroke;
    }

    /**
     * @param stroke
     *            the stroke to set
     */
    public void setStroke(BasicStroke stroke) {
        this.stroke = stroke;
    }

    /**
     * @return the dashArray
     */
    public float[] getDashArray() {
        // Delegates to the stroke; a BasicStroke built without a dash pattern returns null.
        return stroke.getDashArray();
    }

}
