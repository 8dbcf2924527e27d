/*
 * Edits a two-number vector cell, shown as "x,y", through a text field with an arrow button that
 * opens a VectorPicker popup. Editing starts by parsing the cell text into both the initial vector
 * and the picker's value. A vector is committed either by Enter in the text field or by the picker
 * notifying this editor through update, where a null from the picker means cancel. Whenever no
 * vector was confirmed, stopping falls back to the initial vector. The cell then receives that
 * vector re-formatted as "x,y", or null.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.util.Observable;
import java.util.Observer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.AbstractAction;
import javax.swing.DefaultCellEditor;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.plaf.basic.BasicArrowButton;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;

/**
 * A vector selection cell editor. with VectorPicker popup
 */
public class VectorCellEditor extends DefaultCellEditor implements ActionListener, Observer  {
	/**
	 * Anchored pattern for two decimal numbers, each with an optional sign, separated by a comma
	 * and optional spaces; groups 1 and 4 hold the two numbers. "1.5, -2" matches, while "1e3,2"
	 * and ".5,1" do not.
	 */
	final public static Pattern VECTOR_PATTERN = Pattern.compile("^((\\+|-)?\\d+(\\.\\d+)?),\\s*((\\+|-)?\\d+(\\.\\d+)?)$");

	JTextField textField;
	/**
	 * Created once per editor with this editor as its observer, so every choice or cancel in the
	 * popup reaches update.
	 */
	VectorPicker vectorPicker = new VectorPicker(SimphyFrame.instance, this, null);
	JPanel panel;
	JButton arrowButton;
	boolean pending;
	Vector2 initialVector; // Value when editing started
	Vector2 chosenVector; // Saved Vector for getCellEditorValue

	public VectorCellEditor() {
		super(new JFormattedTextField());
		textField = (JFormattedTextField) getComponent();
		textField.setHorizontalAlignment(SwingConstants.LEADING);
		textField.addFocusListener(new FocusListener() {
			public void focusGained(FocusEvent event) {
			}
			public void focusLost(FocusEvent event) {
				stopCellEditing();
			}
		});

		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {
			public void actionPerformed(ActionEvent event) {
				final Vector2 value = parseVector(textField.getText());

				if(value != null) {
					chosenVector = value;
				}
				else {
					chosenVector = null;
				}

				if(chosenVector == null) {
					Toolkit.getDefaultToolkit().beep();
				}
				else {
					stopCellEditing();
				}
			}
		});

		arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));

		panel = new JPanel();
		panel.setOpaque(false);
		panel.setLayout(new BorderLayout());
		panel.add(textField, BorderLayout.CENTER);
		panel.add(arrowButton, BorderLayout.EAST);
		arrowButton.addActionListener(this);

		textField.setBorder(null);
	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
		// This is only to initiate the textfield contents
		textField.setText(value == null ? null : value.toString());

		// that's the actual value used
		final Vector2 vec = value == null? null: parseVector(value.toString());
		// The picker shows the parsed value, or 0 in both fields when the cell text does not
		// parse.
		vectorPicker.setVector(vec);
		initialVector = vec;
		chosenVector = null;

		// Focus the arrow button once pending events have been processed
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				arrowButton.requestFocus();
			}
		});

		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		if(chosenVector == null) {
			return null;
		}

		// For (1.5, -2.0) this yields "1.5,-2.0", which parseVector reads back.
		return chosenVector.x + "," + chosenVector.y;
	}

	public static Vector2 parseVector(String text) {
		final Matcher matcher = VECTOR_PATTERN.matcher(text);

		if(matcher.find()) {
			final double x = Double.parseDouble(matcher.group(1));
			final double y = Double.parseDouble(matcher.group(4));

			return new Vector2(x, y);
		}

		return null;
	}

	@Override
	public boolean stopCellEditing() {
		if(chosenVector == null) {
			chosenVector = initialVector;
		}

		if(SimphyFrame.debugMode) {
			System.err.println("Chosen value is " + chosenVector);
		}

		return super.stopCellEditing();
	}

	@Override
	public void update(Observable observable, Object object) {
		// The picker sends null on cancel and a Vector2 on OK, so the cast is reached only for a
		// chosen vector.
		if(object == null) {
			// Cancel
			cancelCellEditing();
			return;
		}

		chosenVector = (Vector2)object;
		stopCellEditing();
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Opens the picker aligned under the arrow button; the dialog itself appears on a later
		// event-queue turn.
		vectorPicker.showRelativeTo(arrowButton);
	}
}
