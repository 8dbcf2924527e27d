/*
 * Metal button look that first paints the normal Metal button and then lays two translucent
 * vertical gradients over it. The upper half fades from clear at the middle to a pink tint at the
 * top edge. The lower half fades from clear at the middle to a blue-grey tint at the bottom. A
 * pressed button is filled with red, and no focus rectangle is drawn.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.metal.MetalButtonUI;

class ModifButtonUI extends MetalButtonUI 
{
    private static final ModifButtonUI sharedInstance = new ModifButtonUI();

    /**
     * Returns a new instance on every call instead of a shared one.
     */
    public static ComponentUI createUI(final JComponent comp) {
        return new ModifButtonUI();
    }

    @Override
    public void paint(final Graphics g, final JComponent c) 
    {
        final  Color upperColorStart = new Color(230,255,255, 0);
        final  Color upperColorEnd = new Color(255,230,255, 64);

        final  Color baseColor = new Color(200,200,230, 64);

        // Same colour as `baseColor` but fully transparent, so the lower gradient starts invisible
        // at the middle.
        final  Color lowerColorStart = new Color(baseColor.getRed(),baseColor.getGreen(),baseColor.getBlue(),0);
        final  Color lowerColorEnd = new Color(baseColor.getRed(),baseColor.getGreen(),baseColor.getBlue(),64);


        // Runs first so that the gradients are composited over the finished Metal painting instead
        // of being covered by it.
        super.paint(g,c);

        Graphics2D g2 = (Graphics2D) g;

        // Runs from the vertical middle, alpha 0, up to y = 0, alpha 64; for a 30-pixel-high
        // button it covers rows 0 to 14.
        final GradientPaint upperPaint = new GradientPaint(0, c.getHeight()/2.0f, upperColorStart, 
                0, 0, upperColorEnd);   
        Rectangle upperRectangle = new Rectangle(0,0,c.getWidth(),c.getHeight()/2);
        g2.setPaint(upperPaint);
        g2.fill(upperRectangle);

        // Mirrors the upper gradient, growing from alpha 0 at the middle to alpha 64 at the bottom
        // edge.
        final GradientPaint lowerPaint = new GradientPaint(0, c.getHeight()/2.0f, lowerColorStart, 
                0, c.getHeight(), lowerColorEnd);
        Rectangle lowerRectangle = new Rectangle(0,c.getHeight()/2,c.getWidth(),c.getHeight());
        g2.setPaint(lowerPaint);
        g2.fill(lowerRectangle);


    }

    @Override
    public void paintButtonPressed(Graphics g, AbstractButton abstractButton){
        // For a pressed button `super.paint` calls this, so the gradients drawn afterwards in
        // `paint` lie over this fill.
        paintText(g, abstractButton, abstractButton.getBounds(), abstractButton.getText());
        g.setColor(Color.red.brighter());
        g.fillRect(0, 0, abstractButton.getSize().width, abstractButton.getSize().height);
    }

    /**
     * Left empty, so no focus rectangle is painted.
     */
    @Override
    protected void paintFocus(final Graphics g, final AbstractButton b, final Rectangle viewRect, final Rectangle textRect, final Rectangle iconRect){

    }

    public void paintOverlay(Graphics g){
    }
}
