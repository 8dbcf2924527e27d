/*
 * Lays out an AWT container as a wide first component beside a column holding the rest. The first
 * child gets 80% of the inner width and the full inner height. Each visible later child is stacked
 * down the remaining strip at its preferred height. With a 500-pixel-wide target and no insets,
 * the split is 400 and 100 pixels.
 */
package org.dornenor.simphy.circuit;

import java.awt.Choice;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Label;
import java.awt.LayoutManager;
import java.awt.Scrollbar;

class CircuitLayout implements LayoutManager
{
    public CircuitLayout()
    {
    }

    @Override
    public void addLayoutComponent(String name, Component c)
    {
    }

    @Override
    public void removeLayoutComponent(Component c)
    {
    }

    @Override
    public Dimension preferredLayoutSize(Container target)
    {
        return new Dimension(500, 500);
    }

    @Override
    public Dimension minimumLayoutSize(Container target)
    {
        return new Dimension(100, 100);
    }

    @Override
    public void layoutContainer(Container target)
    {
        Insets insets = target.insets();
        int targetWidth = target.size().width - insets.left - insets.right;
        // Integer division rounds the left part down; the right strip takes the remainder, so the
        // two widths always add up.
        int leftWidth = targetWidth * 8 / 10;
        int rightWidth = targetWidth - leftWidth;
        int targetHeight = target.size().height - (insets.top + insets.bottom);

        // The container must hold at least one component, or getComponent(0) throws.
        target.getComponent(0).move(insets.left, insets.top);
        target.getComponent(0).resize(leftWidth, targetHeight);


        int rightX = leftWidth + insets.left;
        int y = insets.top;
        for (int i = 1; i < target.getComponentCount(); i++)
        {
            Component m = target.getComponent(i);
            if (m.isVisible())
            {
                Dimension d = m.getPreferredSize();
                // Scrollbars stretch to the strip width and choices shrink to it. Labels get a gap
                // of a fifth of their height above them and the full width.
                if ((m instanceof Scrollbar)) d.width = rightWidth;
                if ((m instanceof Choice))
                    if (d.width > rightWidth)
                        d.width = rightWidth;


                if ((m instanceof Label))
                {
                    y += d.height / 5;
                    d.width = rightWidth;
                }

                m.move(rightX, y);
                m.resize(d.width, d.height);

                y += d.height;
            }
        }
    }
}
