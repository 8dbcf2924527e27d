/*
 * Table cell editor for doubles bounded by an inclusive minimum and maximum. It accepts typed
 * input and also offers a NumberPicker popup opened by an arrow button beside the field. Typed
 * text is parsed and range-checked both on Enter and when editing stops. Unparsable or
 * out-of-range text falls back to the cell value from when editing began. The picker answers
 * through update: null cancels the edit, and a Double is committed directly, with suppressParse
 * telling stopCellEditing not to read the text.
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
import java.text.DecimalFormat;
import java.util.Observable;
import java.util.Observer;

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
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.dornenor.simphy.SimphyFrame;

public class DoubleCellEditor extends DefaultCellEditor implements ActionListener, Observer {

	NumberPicker picker;
	JPanel panel;
	JButton arrowButton;
	/**
	 * True while the value comes from the picker, so stopCellEditing keeps value instead of
	 * parsing the text. Every stop clears it again.
	 */
	boolean suppressParse;
	/**
	 * Cell value captured when editing starts, used whenever the entered text is rejected.
	 */
	double lastValue;
	double value;
	JFormattedTextField textField;
	DecimalFormat format;
	private Double minValue;
	private Double maxValue;

	public DoubleCellEditor(double min, double max) {
		super(new JFormattedTextField());
		// The picker starts at NaN and receives the real cell value in
		// getTableCellEditorComponent.
		picker = new NumberPicker(SimphyFrame.instance, this, Double.NaN, min, max);
		textField = (JFormattedTextField) getComponent();
		minValue = min;
		maxValue = max;
		minValue = new Double(min);
		maxValue = new Double(max);
		// Gives at least one integer digit and one to eight fraction digits. For example, 3
		// displays as 3.0 and 0.123456789 as 0.12345679.
		format = new DecimalFormat("#0.0#######");
		NumberFormatter formatter = new NumberFormatter(format);
		formatter.setFormat(format);
		formatter.setMinimum(minValue);
		formatter.setMaximum(maxValue);
		// Invalid text is allowed while typing, because the Enter action and stopCellEditing do
		// their own parsing and range checks.
		formatter.setAllowsInvalid(true);
		textField.setFormatterFactory(new DefaultFormatterFactory(formatter));

		textField.setValue(minValue);
		textField.setHorizontalAlignment(JTextField.LEADING);
		textField.setFocusLostBehavior(JFormattedTextField.COMMIT);

		textField.addFocusListener(new FocusListener() {
			@Override
			public void focusLost(FocusEvent e) {
				// Opening the picker takes focus away from the field, so only a focus loss while
				// the picker is closed cancels the edit.
				if (!picker.isOpen()) cancelCellEditing();
			}

			@Override
			public void focusGained(FocusEvent e) {
			}
		});

		// Enter is rebound to this action so bad input beeps and keeps the editor open rather than
		// committing.
		textField.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "check");
		textField.getActionMap().put("check", new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				String text = textField.getText();
				value = Double.NaN;

				if (text != null) try {
					double isValid = Double.parseDouble(text);

					// Bounds are inclusive. With min 0 and max 10, the value 10 is accepted and
					// 10.5 gives NaN.
					if (isValid < minValue || isValid > maxValue) {
						if (SimphyFrame.debugMode) System.out.println("Double Editor: Out of Range !!");
						value = Double.NaN;
					} else
						value = isValid;

				} catch (Exception parse) {
					value = Double.NaN;
				}

				if (Double.isNaN(value))
					Toolkit.getDefaultToolkit().beep();
				else
					stopCellEditing();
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
		textField.setVerifyInputWhenFocusTarget(false);

	}

	@Override
	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, final int row, final int column) {

		// The value goes through its string form, so anything whose toString parses as a double
		// works (an Integer 5 becomes 5.0). Any other value throws NumberFormatException.
		Double cellValue = Double.parseDouble("" + value);
		textField.setValue(cellValue);
		picker.setValue(cellValue.doubleValue());
		lastValue = cellValue.doubleValue();
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				// Deferred until the table has installed and shown the panel, so the focus request
				// lands on a displayed button.
				arrowButton.requestFocus();
			}
		});

		return panel;
	}

	@Override
	public Object getCellEditorValue() {
		return value;
	}

	@Override
	public boolean stopCellEditing() {
		// Skipped when the picker has already set value, because the text field may still hold the
		// old number.
		if (!suppressParse) try {
			double isValid = Double.parseDouble(textField.getText());

			if (isValid < minValue || isValid > maxValue) {
				if (SimphyFrame.debugMode) System.out.println("Double Editor: Out of Range !!");
				value = Double.NaN;
			} else
				value = isValid;
		} catch (Exception parse) {
			value = Double.NaN;
		}
		// Example: editing began at 4.0 and "abc" was typed, so value is NaN here and 4.0 is
		// committed again.
		if (Double.isNaN(value)) value = lastValue;
		suppressParse = false;
		return super.stopCellEditing();
	}

	@Override
	public void update(Observable signaler, Object value) {
		if (value == null) {
			suppressParse = false;
			cancelCellEditing();
		} else {
			// The picker must send a Double, since this cast rejects any other type.
			this.value = (Double) value;
			suppressParse = true;
			stopCellEditing();
		}
	}

	@Override
	public void actionPerformed(ActionEvent event) {
		// Set before the picker opens, so any stop that happens during picking keeps value instead
		// of parsing the field.
		suppressParse = true;
		picker.show(arrowButton);
	}
}
