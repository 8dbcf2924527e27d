/*
 * Draws a labelled key on an opaque JLabel and turns mouse presses and releases into ActionEvents
 * for one listener. The key's kind and command string are stored on it and passed in each event,
 * while hover and press are shown by changes of border and background taken from the UIManager
 * "Button" colours.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.LineBorder;

public class KeyButton extends javax.swing.JLabel implements
		java.awt.event.MouseMotionListener,
		javax.swing.event.MouseInputListener {
	protected int kind = 0;

	private Border hoverBorder;
	private Border normalBorder;
	private static final Dimension buttonSize = new Dimension(22, 22);
	ActionListener listener;
	protected String command;
	Color normalBackground;
	Color highlightBackground;
	Color pressedBackground;
	private static JButton probeButton = new JButton();

    public KeyButton(String fname, String command,
                                 ActionListener listener, int kind) {
        super(fname, JLabel.CENTER);
        this.setPreferredSize(buttonSize);
        this.setSize(buttonSize);
        Border normalInside = new LineBorder(Color.LIGHT_GRAY);
        Border normalOutside = new LineBorder(Color.BLACK);
        // The light grey line is the outer border and the black line the inner one, since
        // CompoundBorder takes the outer border first.
        this.normalBorder = new CompoundBorder(normalInside, normalOutside);
        Border hoverInside = new LineBorder(Color.GRAY);
        Border hoverOutside = new LineBorder(Color.BLACK);
        this.hoverBorder = new CompoundBorder(hoverInside, hoverOutside);
        this.setForeground(UIManager.getColor("Button.foreground"));
		this.normalBackground = UIManager.getColor("Button.background");
		this.highlightBackground = UIManager.getColor("Button.highlight");
		// Cached once here; mousePressed uses it without reading the UIManager again.
		this.pressedBackground = UIManager.getColor("Button.select");
		this.setBackground(normalBackground);
        this.setOpaque(true);
        addMouseListener(this);
        this.setBorder(normalBorder);
        this.command = command;
        this.listener = listener;
		this.kind = kind;
    }
	
	@Override
	public void mouseClicked(MouseEvent mevt) {
	}

	@Override
	public void mouseDragged(MouseEvent mevt) {
	}

	@Override
	public void mouseEntered(MouseEvent mevt) {
		setForeground(UIManager.getColor("Button.foreground"));
		setBorder(hoverBorder);
		// Hover and exit colours are read from the UIManager at each event, so they follow the
		// current look and feel.
		highlightBackground = UIManager.getColor("Button.highlight");
		setBackground(highlightBackground);
	};

	@Override
	public void mouseExited(MouseEvent mevt) {
		setBorder(normalBorder);
		normalBackground = UIManager.getColor("Button.background");
		setBackground(normalBackground);
	}

	@Override
	public void mouseMoved(MouseEvent mevt) {
	}

	@Override
	public void mousePressed(MouseEvent mevt) {
		setBackground(pressedBackground);
	}

	@Override
	public void mouseReleased(MouseEvent mevt) {
		setBackground(highlightBackground);
		// The action fires only when the release lands on the key, so dragging off before
		// releasing cancels the press; the event id carries kind.
		if (this.contains(mevt.getPoint())) {
			listener.actionPerformed(new ActionEvent(this, kind, command));
		}
	}

}
