package org.dornenor.simphy.controls;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToggleButton;

import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.SimphyFrame;

/**
 * A toolbar tool button. It holds either one tool or a group of tools; a group shows one tool at a
 * time and offers the others in a popup, opened by a right click or a click on the small arrow in
 * the lower right corner. Picking a tool from the popup makes it the shown one and fires its
 * command. A null icon in a group marks a separator in the popup.
 */
public class ControlSlider extends FlatToggleButton {

	/** Width in pixels of the corner that opens the popup of a group. */
	private static final int ARROW_SIZE = 8;

	private final SimphyFrame frame;
	private final Icon[] icons;
	private final String[] tooltips;
	private final String[] commands;
	private final ActionListener listener;
	private int current = -1;
	private JPopupMenu popup;

	/**
	 * A button for one tool.
	 */
	public ControlSlider(SimphyFrame frame, Icon icon, String tooltip, String command, ActionListener listener) {
		this(frame, new Icon[] { icon }, new String[] { tooltip }, new String[] { command }, listener);
	}

	/**
	 * A button for a group of tools; the arrays line up index by index. tooltips may be null.
	 */
	public ControlSlider(SimphyFrame frame, Icon[] icons, String[] tooltips, String[] commands, ActionListener listener) {
		this.frame = frame;
		this.icons = icons;
		this.tooltips = tooltips;
		this.commands = commands;
		this.listener = listener;
		setButtonType(FlatButton.ButtonType.toolBarButton);
		addActionListener(listener);
		for (int i = 0; i < icons.length && current < 0; i++) {
			if (icons[i] != null) {
				showTool(i);
			}
		}
		if (isGroup()) {
			addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					if (SwingUtilities.isRightMouseButton(e) || (e.getX() >= getWidth() - ARROW_SIZE && e.getY() >= getHeight() - ARROW_SIZE)) {
						// The press is taken by the popup and does not also click the button.
						getModel().setArmed(false);
						getModel().setPressed(false);
						showPopup();
						e.consume();
					}
				}
			});
		}
	}

	/**
	 * Marks the button as the active tool, or clears the mark.
	 */
	public void setActive(boolean active) {
		setSelected(active);
	}

	/**
	 * Makes tool index the shown one and fires its command to the listener.
	 */
	void choose(int index) {
		showTool(index);
		setSelected(true);
		listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, commands[index]));
		if (frame != null && frame.glCanvas != null) {
			frame.glCanvas.requestFocusInWindow();
		}
	}

	private boolean isGroup() {
		int count = 0;
		for (Icon icon : icons) {
			if (icon != null) {
				count++;
			}
		}
		return count > 1;
	}

	private void showTool(int index) {
		current = index;
		setIcon(icons[index]);
		setToolTipText(tooltipAt(index));
		setActionCommand(commands[index]);
	}

	private String tooltipAt(int index) {
		return tooltips == null || index >= tooltips.length ? null : tooltips[index];
	}

	private void showPopup() {
		if (popup == null) {
			popup = new JPopupMenu();
			for (int i = 0; i < icons.length; i++) {
				if (icons[i] == null) {
					popup.addSeparator();
					continue;
				}
				JMenuItem item = new JMenuItem(tooltipAt(i), icons[i]);
				final int index = i;
				item.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						choose(index);
					}
				});
				popup.add(item);
			}
		}
		popup.show(this, 0, getHeight());
	}

	/**
	 * A group draws a small triangle in its lower right corner.
	 */
	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (isGroup()) {
			int w = getWidth();
			int h = getHeight();
			g.setColor(getForeground());
			g.fillPolygon(new int[] { w - 2, w - 2, w - ARROW_SIZE + 2 }, new int[] { h - ARROW_SIZE + 2, h - 2, h - 2 }, 3);
		}
	}
}
