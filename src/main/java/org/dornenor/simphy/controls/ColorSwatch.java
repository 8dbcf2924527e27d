/*
 * Shows a colour as a fixed-size panel with a black border, and is transparent when the colour is
 * null. Pressing it builds one palette popup for the enclosing window, passing itself as the
 * observer, and opens it next to the swatch with the current colour preselected. The popup's
 * choice arrives through update, which stores and paints the colour and then notifies the single
 * registered action listener.
 */
package org.dornenor.simphy.controls;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.border.Border;

import org.dornenor.simphy.panels.propertytable.ColorPalettePopup;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

/**
 * A colour swatch, 13 by 13 unless a size is given. Pressing it opens a palette popup, and the chosen colour comes back
 * through update.
 */
public class ColorSwatch extends JPanel implements MouseListener, Observer {

    /**
     * Holds the border that was in place before the pointer entered, so mouseExited can put it
     * back after the white hover border.
     */
    private Border savedBorder;

    private ActionListener listener;

    private Color color;
    
    ColorPalettePopup picker;

    public ColorSwatch(Color color) {
	this(color, 13, 13);
    }

    /**
     * Preferred, minimum and maximum size are all set to the same width and height, so layouts
     * cannot stretch the swatch.
     */
    public ColorSwatch(Color color, int width, int height) {
	addMouseListener(this);
	setBorder(BorderFactory.createLineBorder(Color.BLACK));
	setPreferredSize(new Dimension(width, height));
	setMaximumSize(new Dimension(width, height));
	setMinimumSize(new Dimension(width, height));
	setToolTipText(Messages.lookup("panel.preferences.color.tooltip"));
	if (color != null) {
	    setBackground(color);
	}
	this.color = color;
	setOpaque(color != null);
    }

    public void setActionListener(ActionListener l) {
	listener = l;
    }

    @Override
    public void mouseClicked(MouseEvent event) {

    }

    @Override
    public void mouseEntered(MouseEvent event) {
	JPanel item = (JPanel) event.getSource();
	savedBorder = item.getBorder();
	item.setBorder(BorderFactory.createLineBorder(Color.WHITE));
    }

    @Override
    public void mouseExited(MouseEvent event) {
	JPanel item = (JPanel) event.getSource();
	item.setBorder(savedBorder);
    }

    @Override
    public void mousePressed(MouseEvent event) {
	// The popup is created on the first press and reused on later presses.
	if (picker == null) picker = new ColorPalettePopup(ComponentUtilities.findParentWindow(this), this);
	picker.setSelectedColor(this.color);
	picker.showRelativeTo(this);
    }

    @Override
    public void mouseReleased(MouseEvent event) {

    }

    public Color getColor() {
	// When no colour is stored, the background is read and kept, so later calls return that same
	// value.
	if (color == null) {
	    color = getBackground();
	}
	return color;
    }

    public void setColor(Color color) {
	setOpaque(color != null);
	// A null colour only makes the swatch transparent. The last colour is kept and is still
	// returned by getColor.
	if (color == null) {
	    return;
	}
	this.color = color;
	setBackground(color);
    }

    @Override
    public void update(Observable o, Object arg) {
	if (arg != null && arg instanceof Color) {
	    this.color = (Color) arg;
	    setBackground(this.color);
	    this.invalidate();
	    // The event carries id 0 and an empty command, so a listener has to read the new colour
	    // from getColor.
	    if (listener != null) listener.actionPerformed(new ActionEvent(this, 0, ""));
	}
	setOpaque(this.color != null);
    }
}
