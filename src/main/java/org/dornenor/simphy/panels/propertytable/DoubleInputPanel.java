/*
 * Input panel pairing a formatted text field for a bounded double with an arrow button that opens
 * a NumberPicker popup. The formatter refuses non-numeric or out-of-range edits as they are typed.
 * Each arrow press builds a fresh picker from the field's current value and the stored bounds. The
 * picker reports back through update, which copies any non-NaN Double into the field, and getValue
 * commits pending text before reading the number.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.dornenor.simphy.utilities.ComponentUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class DoubleInputPanel extends JPanel implements ActionListener, Observer {

	private NumberPicker picker;

	JButton arrowButton;

	JFormattedTextField textField = new JFormattedTextField();

	DecimalFormat format;

	private Double minValue;

	private Double maxValue;

	public DoubleInputPanel(double value) {
		// Without explicit bounds, the range is the whole finite double range, from -MAX_VALUE to
		// MAX_VALUE.
		this(value, -Double.MAX_VALUE, Double.MAX_VALUE);
	}

	public DoubleInputPanel(double value, double min, double max) {
		minValue = new Double(min);
		maxValue = new Double(max);
		// This first picker is never shown, because actionPerformed replaces it on every press.
		picker = new NumberPicker(ComponentUtilities.findParentWindow(this), this, value, min, max);

		arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));

		this.format = new DecimalFormat("#0.0#######");
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(true);

		NumberFormatter formatter = new NumberFormatter(format);
		// Committed values become Doubles, so whole numbers do not come back as Long.
		formatter.setValueClass(Double.class);

		formatter.setMinimum(minValue);
		formatter.setMaximum(maxValue);
		// Edits that would fail to parse or leave the min/max range are refused keystroke by
		// keystroke.
		formatter.setAllowsInvalid(false);

		textField.setFormatterFactory(new DefaultFormatterFactory(formatter));

		// The starting value passes through MathUtils.clamp with the same bounds the formatter
		// enforces.
		textField.setValue(MathUtils.clamp(value, min, max));
		textField.setHorizontalAlignment(JTextField.LEADING);
		textField.setFocusLostBehavior(JFormattedTextField.COMMIT);

		arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));

		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		this.add(textField, BorderLayout.CENTER);
		this.add(arrowButton, BorderLayout.EAST);
		arrowButton.addActionListener(this);
		this.setBorder(null);
		this.setVerifyInputWhenFocusTarget(false);
		textField.addAncestorListener(new AncestorFocusRequester());

	}

	public String getText() {
		return textField.getText();
	}

	public void setText(String t) {
		textField.setText(t);
	}

	public double getValue() {
		// An empty field reads as 0 without attempting a commit.
		if(textField.getText().isEmpty())
			return 0;
		
		// Typed text is committed first so the returned number matches what is shown. A
		// ParseException is only printed, and reading continues from the field's existing value.
		try {
			textField.commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ComponentUtilities.getDoubleValue(textField);
	}

	public void setValue(double value) {
		textField.setValue(value);
	}

	// Observer callback

	@Override
	public void update(Observable signaler, Object value) {
		// Ignores null and NaN, so an empty or cancelled pick leaves the field unchanged. Any
		// other value must be a Double.
		if (value == null || Double.isNaN((Double) value))
			return;
		textField.setValue((Number) value);

	}

	// ActionListener callback
	@Override
	public void actionPerformed(ActionEvent event) {
		// A new picker is made on each press so it opens at the field's current value and looks up
		// the window the panel now sits in.
		picker = new NumberPicker(ComponentUtilities.findParentWindow(this), this, ComponentUtilities.getDoubleValue(textField), minValue, maxValue);
		picker.show(arrowButton);
	}
}
