/*
 * Paints a square colour swatch of the given side, 20 by default, with the colour inset two pixels
 * and framed in black.
 */
package org.dornenor.simphy.icons;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;

import javax.swing.Icon;

public class SwatchIcon implements Icon {

    private int size = 20;
    private Color color;

    /**
     * @return the color
     */
    public Color getColor() {
        return color;
    }

    /**
     * @param color
     *            the color to set
     */
    public void setColor(Color color) {
        this.color = color;
    }

    public SwatchIcon(Color color) {
        this.color = color;
    }

    public SwatchIcon(Color color, int size) {
        this.color = color;
        this.size = size;
    }

    @Override
    public int getIconHeight() {
        return size;
    }

    @Override
    public int getIconWidth() {
        return size;
    }

    @Override
    public void paintIcon(Component component, Graphics g, int x, int y) {
        g.setColor(this.color);
        // With size 20 the fill is 16 by 16 starting at x+2, and the frame covers x+2 to x+18; a
        // size under 4 gives a negative width, so nothing is drawn.
        g.fillRect(x + 2, y + 2, size - 4, size - 4);

        g.setColor(Color.black);
        g.drawRect(x + 2, y + 2, size - 4, size - 4);
    }

}
