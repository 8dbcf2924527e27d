package org.dornenor.simphy.controls;

import java.awt.Dimension;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.dornenor.simphy.listeners.FieldFocusCommitter;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * A class for horizontal sliders ({@link JSlider}), containing an editable
 * numerical field to denote the value of the slider. Supports attaching labels
 * after the field.
 */
public class SliderWithField extends JPanel implements PropertyChangeListener,
		ChangeListener {

	private static final long serialVersionUID = 1397687871572398181L;

	/** The slider on the panel. */
	private JSlider slider;

	/** The formatted text field on the panel. */
	private JFormattedTextField valueField;

	/** The min and max values for the slider field. */
	private double min, max;

	/** The current value of the slider. */
	private double value;

	/** The formatter for displaying the formatted value in the field */
	private NumberFormat format;

	/** Label for holding the text after the field, if any. */
	private JLabel label;

	/** Suffix for the label */
	private String suffix;

	/** Whether the max value of the slider is unbounded to the right */
	private boolean maxUnbounded = false;
	/** Whether the min value for the slider is unbounded to the left */
	private boolean minUnbounded = false;

	/** Whether the slider behaves as a log scale or not */
	private boolean logScale = false;

	public JSlider getSlider() {
		return slider;
	}

	/**
	 * Constructor for this class <code>SliderWithField</code>.
	 * 
	 * @param min
	 *            minimum value for the slider
	 * @param max
	 *            maximum value for the slider
	 * @param startVal
	 *            starting value for the slider
	 * @param ticks
	 *            the number of ticks in the slider, determining the number of
	 *            discrete points possible on the slider.
	 */
	public SliderWithField(double min, double max, double startVal, int ticks) {
		// The slider works in integer positions (0 to ticks here), while value keeps the exact
		// double, so value can differ from what the current slider position maps back to.
		this.min = min;
		this.max = max;
		value = startVal;
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		slider = new JSlider(JSlider.HORIZONTAL, 0, ticks, 0);
		// The position is computed only after the slider exists, because the linear mapping reads
		// the slider's own minimum and maximum.
		slider.setValue(valueToSliderPosition(value));
		slider.setMinorTickSpacing(ticks);
		slider.addChangeListener(this);
		slider.setPreferredSize(new Dimension(150, slider.getHeight()));
		valueField = new JFormattedTextField(DecimalFormat.getInstance());
		// The property listener is added after this call, so the initial value does not come back
		// through propertyChange.
		valueField.setValue(value);
		// PERSIST keeps unparsable text in the field when focus is lost instead of reverting it;
		// value changes only on a valid commit.
		valueField.setFocusLostBehavior(JFormattedTextField.PERSIST);
		valueField.addPropertyChangeListener(this);
		valueField.setColumns(7);
		valueField.addFocusListener(new FieldFocusCommitter(valueField));
		label = new JLabel();

		layout.setAutoCreateGaps(true);

		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addComponent(slider).addComponent(valueField,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE).addComponent(label,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE));
		layout.setVerticalGroup(layout.createParallelGroup().addComponent(
				slider).addComponent(valueField, GroupLayout.PREFERRED_SIZE,
				GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE)
				.addComponent(label, GroupLayout.PREFERRED_SIZE,
						GroupLayout.PREFERRED_SIZE, GroupLayout.PREFERRED_SIZE));

		label.setVisible(false);
	}

	/*
	 * For the field, if its value changes, apply the same change to the slider,
	 * while the slider's change will go to the field by default.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		// slider.setValue here fires stateChanged, which returns early because the slider does not
		// own focus, so there is no update loop and the typed value is not replaced by a quantized
		// one.
		if ("value".equals(e.getPropertyName())) {
			Number newVal = (Number) e.getNewValue();
			if (newVal != null) {
				// A typed value is neither clamped to [min, max] nor used to extend the range;
				// only the slider position is held within the slider's bounds.
				value = newVal.doubleValue();
				int sliderVal = valueToSliderPosition(value);
				slider.setValue(sliderVal);
				ChangeListener[] changeListeners = this.getListeners(ChangeListener.class);
				for (int i = 0; i < changeListeners.length; i++) {
					changeListeners[i].stateChanged(new ChangeEvent(this));
				}
			}
		}
	}

	/**
	 * Set the number field of the {@link SliderWithField} visible.
	 * 
	 * @param visible
	 */
	public void setFieldVisible(boolean visible) {
		valueField.setVisible(visible);
		// need to change the text on the label if it is present
		// The label for the slider will contain the value, as well before the
		// suffix.
		if (label.isVisible()) {
			// With the field hidden, the label shows the value followed by the suffix; with the
			// field shown, it shows only the suffix.
			String str = (suffix == null) ? "" : suffix;
			if (!valueField.isVisible())
				str = MathUtils.roundOffTo2DecPlaces(value) + str;
			label.setText(str);
		}
	}

	public boolean isFieldVisible() {
		return valueField.isVisible();
	}

	/**
	 * Set the text label after the slider object visible.
	 * 
	 * @param visible
	 */
	public void setLabelVisible(boolean visible) {
		label.setVisible(visible);
		// need to change the text on the label if it is present
		// The label for the slider will contain the value, as well before the
		// suffix.
		if (label.isVisible()) {
			String str = (suffix == null) ? "" : suffix;
			if (!valueField.isVisible())
				str = MathUtils.roundOffTo2DecPlaces(value) + str;
			label.setText(str);
		}
	}

	public boolean isLabelVisible() {
		return label.isVisible();
	}

	/**
	 * Set the text to be attached after the field.
	 * 
	 * @param suffix
	 */
	public void setSuffix(String suffix) {
		// A null suffix does not hide a label that is already visible; it only clears its text.
		this.suffix = suffix;
		// a non-null suffix makes the label visible
		if (suffix != null)
			label.setVisible(true);
		label.setText(suffix);
	}

	/*
	 * Indicates that the property 'value' of the slider has changed. Apply the
	 * change to the field.
	 */
	public void stateChanged(ChangeEvent e) {
		// Programmatic slider.setValue calls also fire this, so the focus check below limits
		// updates and listener notifications to user interaction with the slider.
		JSlider slider = (JSlider) e.getSource();
		// value should only be updated if the slider is the focus owner
		if (!slider.isFocusOwner())
			return;
		// The value becomes the quantized position value, e.g. range 0..10 with 100 ticks,
		// position 25 gives 2.5.
		value = sliderPositionToValue(slider.getValue());
		if (format != null)
			valueField.setText(format.format(value));
		else
			valueField.setText(String.valueOf(value));
		// now need to fix the label. The valueField is not simultaneously
		// updated
		if (label.isVisible()) {
			String str = (suffix == null) ? "" : suffix;
			if (!valueField.isVisible())
				str = valueField.getText() + str;
			label.setText(str);
		}
		// notify the listeners, if any
		ChangeListener[] changeListeners = this.getListeners(ChangeListener.class);
		// Each listener gets a new event whose source is this panel, not the inner slider.
		for (int i = 0; i < changeListeners.length; i++) {
			changeListeners[i].stateChanged(new ChangeEvent(this));
		}
	}

	public void addChangeListener(ChangeListener listener) {
		this.listenerList.add(ChangeListener.class, listener);
	}

	/**
	 * Set whether the slider behaves as a log scale for the range [min, max].
	 * 
	 * @param logScale
	 */
	public void setLogScale(boolean logScale) {
		this.logScale = logScale;
		if (logScale) {
			// use the decade exponents of min and max as the slider range
			int minExp = (int) Math.floor(Math.log10(Math.abs(min)));
			int maxExp = (int) Math.floor(Math.log10(Math.abs(max)));
			slider.setMinimum(10 * minExp);
			slider.setMaximum(10 * maxExp);
			slider.setMinorTickSpacing(1);
			// The range snaps down to whole decades, so a max of 500 becomes 100, and larger
			// values are then clamped by setValue unless the max side is unbounded.
			min = Math.pow(10, minExp);
			max = Math.pow(10, maxExp);
			slider.setMinorTickSpacing(1);
		}
		// Re-clamps the stored value to the new range and repositions the slider in the new
		// position units.
		setValue(value);
	}

	/*
	 * Utility function to convert a value to a slider position between the
	 * slider min and max values.
	 */
	private int valueToSliderPosition(double val) {
		if (logScale) {
			// The position is 10 times the decade exponent plus the leading digit, e.g. 3500 gives
			// 30 + 3 = 33. val must be positive.
			int exp = (int) Math.floor(Math.log10(val));
			return 10 * exp + (int) Math.floor(val / Math.pow(10, exp));
		} else {
			// The cast truncates toward zero, e.g. 2.55 in 0..10 with 100 ticks gives 25.
			return (int) (slider.getMinimum() + (slider.getMaximum() - slider
					.getMinimum())
					* (val - min) / (max - min));
		}
	}

	/*
	 * Convert a slider position to a value between the min and max values of
	 * slider.
	 */
	private double sliderPositionToValue(int pos) {
		if (logScale) {
			// split the position into a decade exponent and a multiplier
			int exp = (int) Math.floor((double) pos / 10);
			int mult = pos - 10 * exp;
			// Positions 10e and 10e+1 therefore both map to 10^e.
			if (mult == 0)
				mult = 1;
			return mult * Math.pow(10, exp);
		} else {
			return min + (max - min) * (pos - slider.getMinimum())
					/ (slider.getMaximum() - slider.getMinimum());
		}
	}

	/**
	 * @return the value of this slider
	 */
	public double getValue() {
		return value;
	}

	/**
	 * Set the value for this slider. Values outside [min, max] are clamped,
	 * unless that side of the range is unbounded, in which case the range is
	 * extended to the value.
	 * 
	 * @param val
	 */
	public void setValue(double val) {
		// need to extend the slider to the right here
		if (val > max) {
			// The range is extended before the position is computed, so a new max lands at the
			// slider's end.
			if (maxUnbounded) {
				// if its unbounded, set the point as the new max
				max = val;
			} else
				// otherwise adjust to existing max
				val = max;
		}
		if (val < min) {
			if (minUnbounded) {
				min = val;
			} else
				val = min;
		}
		slider.setValue(valueToSliderPosition(val));
		// This is assigned after slider.setValue, so the exact val wins even if a focused slider's
		// stateChanged stored a quantized value.
		value = val;
		if (format != null)
			valueField.setText(format.format(val));
		else
			valueField.setText(String.valueOf(val));
		if (label.isVisible()) {
			String str = (suffix == null) ? "" : suffix;
			if (!valueField.isVisible())
				str = MathUtils.roundOffTo2DecPlaces(val) + str;
			label.setText(str);
		}
	}

	/**
	 * @param format
	 *            format used for displaying the field value
	 */
	public void setNumberFormat(NumberFormat format) {
		this.format = format;
		// apply the format to the value in the slider
		if (this.format != null)
			valueField.setText(this.format.format(value));
		else
			valueField.setText(String.valueOf(value));
	}

	public NumberFormat getNumberFormat() {
		return null;
	}

	/**
	 * Get the maximum value for the top of the range, i.e., max value of the
	 * slider.
	 * 
	 * @return maximum value for top of range
	 */
	public int getSliderMaximum() {
		// This is in slider position units, not value units; on a log scale it is 10 times the max
		// decade exponent.
		return slider.getMaximum();
	}

	/**
	 * @param paintLabels
	 */
	public void setPaintLabels(boolean paintLabels) {
		slider.setPaintLabels(paintLabels);
	}

	public boolean isPaintTicks() {
		return slider.getPaintTicks();
	}

	/**
	 * @param paintTicks
	 */
	public void setPaintTicks(boolean paintTicks) {
		slider.setPaintTicks(paintTicks);
	}

	public boolean isPaintTrack() {
		return slider.getPaintTrack();
	}

	/**
	 * @param paintTrack
	 */
	public void setPaintTrack(boolean paintTrack) {
		slider.setPaintTrack(paintTrack);
	}

	public boolean isSnapToTicks() {
		return slider.getSnapToTicks();
	}

	/**
	 * @param snapToTicks
	 */
	public void setSnapToTicks(boolean snapToTicks) {
		slider.setSnapToTicks(snapToTicks);
	}

	public void setEnabled(boolean b) {
		super.setEnabled(b);
		slider.setEnabled(b);
		valueField.setEnabled(b);
	}

	public boolean isMaxUnbounded() {
		return maxUnbounded;
	}

	public boolean isMinUnbounded() {
		return minUnbounded;
	}

	/**
	 * The first argument is the min side, the second the max side.
	 */
	public void setUnbounded(boolean min, boolean max) {
		this.maxUnbounded = max;
		this.minUnbounded = min;
	}

	/**
	 * Hook with an empty default implementation.
	 * 
	 * @param pos
	 */
	public void onDragStart(int pos) {
	}

	/**
	 * Hook with an empty default implementation.
	 * 
	 * @param pos
	 */
	public void onDragEnd(int pos) {
	}

}
