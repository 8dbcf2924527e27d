/*
 * Combines an integer text field with a drop-down arrow that opens a NumberPicker2 keypad, which
 * returns its choice through update. The field's formatter accepts only Integer values within
 * [min, max] and refuses edits that break this as they are typed. Each arrow click builds a fresh
 * picker, seeded with the field's current value and the same bounds.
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
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;
import javax.swing.text.DefaultFormatterFactory;
import javax.swing.text.NumberFormatter;

import org.dornenor.simphy.utilities.MathUtils;
import org.dornenor.simphy.utilities.ComponentUtilities;

public class NumberField extends JPanel implements ActionListener, Observer {
	/**
	 * Replaced on every arrow click, so the picker made in the constructor only serves until the
	 * first click.
	 */
	private NumberPicker2 picker;
	JButton arrowButton;
	JFormattedTextField textField = new JFormattedTextField();
	DecimalFormat format;

	private int minValue;
	private int maxValue;

	public NumberField(int value) {
		this(value, Integer.MIN_VALUE, Integer.MAX_VALUE);
	}
	
	public NumberField(int value, int min, int max) {
		// set minimum and maximum values for the component
		
		minValue = new Integer(min);
		maxValue = new Integer(max);
		picker = new NumberPicker2(ComponentUtilities.findParentWindow(this), this, value, min , max);

		arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));
		
		NumberFormat format = NumberFormat.getInstance();
		format.setGroupingUsed(true);
		
		NumberFormatter formatter = new NumberFormatter(format);
		formatter.setValueClass(Integer.class);
		formatter.setMinimum(minValue);
		formatter.setMaximum(maxValue);
		// Keystrokes that would make the text unparsable or out of range are refused as they are
		// typed.
		formatter.setAllowsInvalid(false);
		
		textField.setFormatterFactory(new DefaultFormatterFactory(formatter));
		// An out-of-range start value is clamped; for example, NumberField(150, 0, 100) shows 100.
		textField.setValue(MathUtils.clamp(value, min, max));
		
		textField.setHorizontalAlignment(SwingConstants.LEADING);
		// Valid text is committed as the value when focus leaves the field.
		textField.setFocusLostBehavior(JFormattedTextField.COMMIT);
		
		arrowButton = new BasicArrowButton(SwingConstants.SOUTH);
		arrowButton.setPreferredSize(new Dimension(13, 13));
		
		this.setOpaque(false);
		this.setLayout(new BorderLayout());
		this.add(textField, BorderLayout.CENTER);
		this.add(arrowButton, BorderLayout.EAST);
		
		arrowButton.addActionListener(this);
		
        setBorder(null);
        setVerifyInputWhenFocusTarget(false);
		textField.addAncestorListener(new AncestorFocusRequester());
	}
	
	public String getText() {
		return textField.getText();
	}
	
	public void setText(String s) {
		textField.setText(s);
	}

	public int getValue() {
		// Empty text counts as 0, and no commit is attempted.
		if(textField.getText().isEmpty())
			return 0;
		try {
			// Commits pending text first, so the value read reflects what is shown; a parse
			// failure is printed and the value is still read from the field.
			textField.commitEdit();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ComponentUtilities.getIntValue(textField);
	}
	
	public void setValue(double value) {
		textField.setValue(value);
			}
	
	@Override
	public void update(Observable o, Object arg) {
		// A null argument leaves the field unchanged; any other argument is expected to be a
		// Number.
		if (arg == null)
			return;
		textField.setValue((Number) arg);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The picker is seeded with the field's current integer and this field is its observer, so
		// the picker's choice comes back through update.
		picker = new NumberPicker2(ComponentUtilities.findParentWindow(this), this, ComponentUtilities.getIntValue(textField), minValue, maxValue);
		picker.showNear(arrowButton);
	}
}
