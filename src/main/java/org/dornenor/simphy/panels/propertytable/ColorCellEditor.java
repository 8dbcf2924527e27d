package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.icons.SwatchIcon;
import org.dornenor.simphy.utilities.ColorUtilities;

/**
 * Cell editor for Color values. It shows a swatch, a text field with the colour in hex and an
 * arrow button that opens the colour palette, which reports the choice back through update.
 */
public class ColorCellEditor extends DefaultCellEditor implements ActionListener, Observer {
	ColorPalettePopup picker;
	JLabel swatchLabel;
	JPanel panel;
	JTextField textField;
	JButton arrowButton;
	Color originalColor;
	Color selectedColor;

	public ColorCellEditor() {
		// The table is given the panel built below, not this text field.
		super(new JTextField());
		picker = new ColorPalettePopup(SimphyFrame.instance, this);
		swatchLabel = new JLabel();
		textField = new JTextField();
		arrowButton = new BasicArrowButton(BasicArrowButton.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));

		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(swatchLabel, BorderLayout.WEST);
		panel.add(textField, BorderLayout.CENTER);
		panel.add(arrowButton, BorderLayout.EAST);
		arrowButton.addActionListener(this);
		textField.setHorizontalAlignment(SwingConstants.LEFT);
		textField.setBorder(new EmptyBorder(0, 2, 0, 0));
		textField.setVerifyInputWhenFocusTarget(false);

		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Focus moving into the palette must leave editing open for update.
				if (!picker.isShowing())
					cancelCellEditing();
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		// Enter parses the text as a colour. Empty text clears it, text that does not parse
		// keeps the colour the cell had.
		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				try {
					selectedColor = ColorUtilities.parseColor(textField.getText().trim());
				} catch (RuntimeException ex) {
					selectedColor = originalColor;
				}
				stopCellEditing();
			}
		});
	}

	private void showColor(Color color) {
		swatchLabel.setIcon(new SwatchIcon(color == null ? new Color(0, 0, 0, 0) : color, 16));
		textField.setText(ColorUtilities.toHexString(color));
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		originalColor = value instanceof Color ? (Color) value : null;
		selectedColor = originalColor;
		showColor(originalColor);
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Deferred because the panel is not yet part of the table when it is returned.
				arrowButton.requestFocus();
			}
		});
		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		return selectedColor;
	}

	/**
	 * Called by the palette with the chosen colour, or null when it was closed without a pick.
	 */
	@Override
	public void update(Observable o, Object arg) {
		if (arg == null) {
			cancelCellEditing();
			return;
		}
		selectedColor = (Color) arg;
		showColor(selectedColor);
		stopCellEditing();
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		picker.setSelectedColor(originalColor);
		picker.showRelativeTo(arrowButton);
	}
}
