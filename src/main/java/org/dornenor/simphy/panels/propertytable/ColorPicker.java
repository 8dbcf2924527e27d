/*
 * Shows an undecorated, modeless popup dialog with a scrollable grid of cells, each displaying the
 * glyph of one IconFont constant, and reports the chosen constant to Observers. The constructor
 * builds the dialog and the grid. showNear places the dialog beside a component, or centres it on
 * screen, outlines the cell matching the current selection, and queues run() to make the dialog
 * visible on the event thread. Releasing the mouse inside a cell calls select, which stores the
 * constant, hides the dialog if hideOnSelect is set, and notifies observers. Losing focus to an
 * outside window selects null and hides the dialog; Escape disposes it without notifying anyone.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.event.MouseInputListener;

import org.dornenor.simphy.icons.IconFont;

public class ColorPicker extends Observable implements Runnable {	
	/** The popup for the color picker */

	private final JDialog dialog;
	/**
	 * Current selection, which may be null; it decides which cell is outlined in showNear, and
	 * null is what observers receive when the popup is dismissed by focus loss.
	 */
	private IconFont selectedIcon = null;
	private boolean hideOnSelect = true;
	private ColorCell[] cells;
	JPanel grid;
	
	public ColorPicker(Window window, Observer observer) {
		this(window, observer, null);
	}

	public ColorPicker(Window window, Observer observer, IconFont initialIcon) {
		// A null observer is skipped by addSelectionListener, so the picker can be built without a
		// listener.
		addSelectionListener(observer);
		this.selectedIcon = initialIcon;

		dialog = new JDialog(window, "Color Picker", Dialog.ModalityType.MODELESS);
		dialog.setUndecorated(true);
		dialog.getRootPane().setWindowDecorationStyle(JRootPane.NONE);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		dialog.addWindowFocusListener(new WindowFocusListener() {
			@Override
			public void windowGainedFocus(WindowEvent e) { /* ignore */
			}

			@Override
			public void windowLostFocus(WindowEvent e) {
				Window opposite = e.getOppositeWindow();
				// Focus moving into a window that descends from this dialog keeps the popup open.
				// A dialog that is already hidden, such as after a selection, is left alone.
				if (!dialog.isVisible() || (opposite != null && SwingUtilities.isDescendingFrom(opposite, dialog))) {
					return;
				}
				// Observers get null here, which lets them tell a dismissal apart from a real
				// choice.
				select(null);
				dialog.setVisible(false);
			}
		});

		JPanel content = (JPanel) dialog.getContentPane();
		content.setLayout(new BorderLayout());
		ActionMap am = content.getActionMap();
		InputMap im = content.getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW);

		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever cell holds focus; dispose does not go
		// through select, so no observer is notified.
		im.put(KeyStroke.getKeyStroke("ESCAPE"), "Escape");
		am.put("Escape", new AbstractAction() {
			private static final long serialVersionUID = 1130993426922831973L;

			public void actionPerformed(ActionEvent e) {
				dialog.dispose();
			}
		});
		buildGrid();
		dialog.pack();
	}

	private void buildGrid() {
		
		grid = new JPanel();
		// Cells follow the declaration order of IconFont, and the enum needs at least 149
		// constants or the loop below throws ArrayIndexOutOfBoundsException.
		IconFont colorArray[] = IconFont.values();
		int numberOfColumns = 6;
		int numberOfRows = 25;
		int numberOfColors = 149;
		// 25 rows of 6 columns give 150 slots for 149 cells, so the last slot stays empty.
		grid.setLayout(new GridLayout(numberOfRows, numberOfColumns));
		
		cells = new ColorCell[numberOfColors];
		for(int i = 0; i < numberOfColors; i++) {
			cells[i] = new ColorCell(this, colorArray[i]);
			grid.add(cells[i]);		
		}
		// getSize works before any layout because each ColorCell calls setSize(20, 20) in its
		// constructor, giving a fixed grid of 120 by 500 pixels.
		int cellWidth = cells[0].getSize().width;
		int cellHeight = cells[0].getSize().height;
		
		grid.setPreferredSize(new Dimension(cellWidth * numberOfColumns,cellHeight * numberOfRows));
		grid.setMaximumSize(new Dimension(cellWidth * numberOfColumns, cellHeight * numberOfRows));
		grid.setMinimumSize(new Dimension(cellWidth * numberOfColumns,cellHeight * numberOfRows));
		
		JScrollPane scrollPane = new JScrollPane(grid);
		LineBorder frameBorder = new LineBorder(Color.BLACK);
		// The height 8 * 20 + 5 = 165 shows about eight rows, and the rest are reached by
		// scrolling.
		scrollPane.setPreferredSize(new Dimension((int)grid.getPreferredSize().getWidth() + scrollPane.getVerticalScrollBar().getWidth() + 25, 8 * cellHeight + 5));			
		dialog.getContentPane().add(scrollPane);
		dialog.pack();
		dialog.setResizable(false);
	}

	@Override
	public void run() {
		dialog.setVisible(true);
	}

	public void setHideOnSelect(boolean hideOnSelect) {
		this.hideOnSelect = hideOnSelect;
	}

	public IconFont getSelectedIcon() {
		return selectedIcon;
	}

	public void setSelectedIcon(IconFont icon) {
		this.selectedIcon = icon;
	}

	public void showNear(Component component) {
		dialog.getRootPane().setBorder(BorderFactory.createEtchedBorder());
		Dimension dim = Toolkit.getDefaultToolkit().getScreenSize(); // screen size
		if (component != null) {
			Point where = component.getLocationOnScreen();
			// Aligns the dialog's right edge with the component's right edge and clamps at 0. For
			// example, a component at x = 500 that is 13 wide and a dialog 170 wide give x = 343.
			int x = Math.max(0, where.x - dialog.getWidth() + component.getWidth());
			int y = where.y + component.getHeight();
			// Flips the dialog above the component when it would come within 20 pixels of the
			// screen bottom. On a 1080-pixel screen, with a component at y = 950 that is 13 high
			// and a dialog 170 high, 963 + 170 > 1060, so y becomes 780.
			if (y + dialog.getHeight() > dim.getHeight() - 20) {
				y = where.y - dialog.getHeight();
			}
			dialog.setLocation(x, y);
			
		} else {
			dialog.setLocation((int) (dim.getWidth() - dialog.getWidth()) / 2, (int) (dim.getHeight() - dialog.getHeight()) / 2);
		}
		// Every cell is reset first, so only the cell for the current selection keeps a black
		// border. Matching compares names, not identity.
		for (ColorCell cell : cells) {
			cell.setBorder(cell.idleBorder);
			if (selectedIcon != null && cell.icon.name().equals(selectedIcon.name())) {
				cell.setBorder(cell.hoverBorder);
			}
		}
		// Showing the dialog is deferred until the current event has finished.
		SwingUtilities.invokeLater(this);
	}
	
	/**
	 *  Internal method called by ColorCell when an icon is selected
	 */
	protected void select(IconFont icon) {
		selectedIcon = icon;
		if (hideOnSelect) {
			dialog.setVisible(false);
		}
		// Observable ignores notifyObservers unless setChanged was called first.
		setChanged();
		notifyObservers(selectedIcon);
	}

	public void removeSelectionListener(Observer o) {
		if (o != null) {
			deleteObserver(o);
		}
	}

	public void addSelectionListener(Observer o) {
		if (o != null) {
			addObserver(o);
		}
	}

	/**
	 * Throws on an empty or null string because of substring(0, 1).
	 */
	public static String capitalize(String in) {
		return new StringBuilder().append(in.substring(0, 1).toUpperCase()).append(in.substring(1)).toString();
	}

	public boolean isShowing() {
		if (dialog != null && dialog.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * A fixed 20-by-20 label that draws one glyph and swaps between a light grey and a black
	 * border as the mouse enters and leaves.
	 */
	public static class ColorCell extends JLabel implements  MouseMotionListener,  MouseInputListener {

		private static final long serialVersionUID = -494342107456443141L;
		private static final Dimension size = new Dimension(20, 20);

		private final ColorPicker picker;

		private Border hoverBorder;
		private Border idleBorder;
		private IconFont icon = null;
		/**
		 * One shared 16-point font, derived from IconFont.font, is used by every cell.
		 */
		private static Font iconFont = IconFont.font.deriveFont(Font.PLAIN, 16);

		public ColorCell(ColorPicker picker, IconFont icon) {
			setCellIcon(icon);
			setPreferredSize(size);
			// setSize is needed as well as setPreferredSize, because buildGrid reads getSize
			// before the grid is laid out.
			setSize(size);
			setHorizontalAlignment(JLabel.CENTER);
			this.picker = picker;
			setOpaque(true);
			LineBorder idleBorder = new LineBorder(Color.LIGHT_GRAY);
			LineBorder hoverBorder = new LineBorder(Color.BLACK);

			this.idleBorder = idleBorder;
			this.hoverBorder = hoverBorder;
			addMouseListener(this);
		}
		public void setCellIcon(IconFont cellIcon) {
			icon = cellIcon;
			setFont(iconFont);
			if (icon != null) {
				// The tooltip reads as the constant's name followed by its glyph in brackets.
				setToolTipText(new StringBuilder("" + cellIcon.name()).append("[").append(icon.getUnicode()).append("]").toString());
				setText(new StringBuilder("" + cellIcon.getUnicode()).toString());
			}
		}
		public void mouseClicked(MouseEvent e) {
		}

		public void mouseDragged(MouseEvent e) {
		}

		public void mouseEntered(MouseEvent e) {
			this.setBorder(hoverBorder);
		}

		public void mouseExited(MouseEvent e) {
			this.setBorder(idleBorder);
		}

		public void mouseMoved(MouseEvent e) {
		}

		public void mousePressed(MouseEvent e) {
		}

		public void mouseReleased(MouseEvent e) {
			// The point is in this cell's coordinates, so pressing here, dragging off and
			// releasing elsewhere selects nothing.
			if (this.contains(e.getPoint())) {
				picker.select(icon);
			}
		}
	}
	
}
