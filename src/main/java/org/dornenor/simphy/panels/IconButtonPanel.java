/*
 * A fixed-size panel that acts as a button: paint draws an icon with a caption beneath it, and a
 * mouse press notifies one ActionListener. Mouse entry shows a blue outline only when no border is
 * set, and exit and press restore the border saved on entry. setActionListener and
 * setClickListener write the same single listener field, so the later call wins.
 */
package org.dornenor.simphy.panels;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JPanel;
import javax.swing.border.Border;

public class IconButtonPanel extends JPanel implements MouseListener {
    private ActionListener actionListener;
    private String text;
    /**
     * The border to restore after hover; it is set by setNormalBorder and overwritten with the
     * current border on each mouse entry.
     */
    private Border savedBorder = null;
    private ImageIcon icon;
    private int iconSize;

    /**
     * @return the actionListener
     */
    public ActionListener getActionListener() {
        return actionListener;
    }

    /**
     * @param actionListener
     *            the actionListener to set
     */
    public void setActionListener(ActionListener actionListener) {
        this.actionListener = actionListener;
    }

    /**
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * @param text
     *            the text to set
     */
    public void setText(String text) {
        this.text = text;
    }

    public IconButtonPanel(ImageIcon icon, String text, int iconSize) {
        this.text = text;
        // The icon size has a floor of 20: passing 16 gives 20, and the panel size becomes 26 by
        // 34, leaving room for the 3-pixel inset and the caption row.
        this.iconSize = Math.max(20, iconSize);
        this.icon = icon;
        addMouseListener(this);
        setBorder(null);
        setPreferredSize(new Dimension(this.iconSize + 6, this.iconSize + 14));
        setMaximumSize(new Dimension(this.iconSize + 6, this.iconSize + 14));
        setMinimumSize(new Dimension(this.iconSize + 6, this.iconSize + 14));

        this.setBorder(null);
    }

    public void setNormalBorder(Border b) {
        super.setBorder(b);
        savedBorder = b;
    }

    @Override
    public void paint(Graphics g) {
        super.paint(g);
        g.setFont(g.getFont().deriveFont(Font.PLAIN, 10));
        ((Graphics2D) g).setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        if (icon != null) {
            // The image is scaled to an iconSize square at offset (3, 1).
            g.drawImage(icon.getImage(), 3, 1, iconSize, iconSize, null);
        }
        // The caption baseline sits 12 pixels below the icon; text must not be null here, since
        // drawString rejects null.
        g.drawString(text, 6, iconSize + 12);
    }

    /**
     * Register a listener for action events.
     *
     * @param listener
     *            the listener to receive action events from this button
     */
    public void setClickListener(ActionListener listener) {
        actionListener = listener;
    }

    public void mouseClicked(MouseEvent e) {
    }

    public void mouseEntered(MouseEvent e) {
        JPanel label = (JPanel) e.getSource();
        savedBorder = label.getBorder();
        Border blueBorder = BorderFactory.createLineBorder(java.awt.Color.blue);
        // An existing border is kept as it is, so a panel given a normal border shows no hover
        // outline.
        if (savedBorder == null) {
            label.setBorder(blueBorder);
        }
    }

    public void mouseExited(MouseEvent e) {
        JPanel label = (JPanel) e.getSource();
        label.setBorder(savedBorder);
    }

    /**
     * The listener fires on press rather than on click or release; the event carries this panel,
     * id 0 and an empty command.
     */
    public void mousePressed(MouseEvent e) {
        if (actionListener != null)
            actionListener.actionPerformed(new ActionEvent(this, 0, ""));
        setBorder(savedBorder);
    }

    public void mouseReleased(MouseEvent e) {
    }

    public java.awt.Color getBackgroundColor() {
        return this.getBackground();
    }
}
