/*
 * Builds a form of three number fields for a translation and a rotation, filled from a Transform
 * when it is constructed. The Transform holds the rotation in radians, but the form edits it in
 * degrees, and getRotation converts it back. Every field is read through the single parse method,
 * which yields NaN for any text that is not wholly a number. For that reason, isValidInput should
 * be checked before getTranslation or getRotation are trusted.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;
import java.text.DecimalFormat;
import java.text.ParsePosition;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.listeners.FieldFocusCommitter;
import org.dornenor.simphy.resources.Messages;

/**
 * Form for a translation and a rotation, the rotation shown in degrees.
 */
public class TransformPanel extends JPanel implements InputValidatable {
	private static final long serialVersionUID = 1L;

	/**
	 * Always writes at least one fraction digit and at most ten, so 2 shows as 2.0. The same
	 * instance also parses the fields back.
	 */
	private final DecimalFormat format = new DecimalFormat("0.0#########");
	private final JFormattedTextField xField;
	private final JFormattedTextField yField;
	private final JFormattedTextField rotationField;
	/**
	 * The label of the first field found invalid, for the message.
	 */
	private String invalidName;

	/**
	 * @param transform the starting values
	 * @param title the border title, or null for no border
	 */
	public TransformPanel(Transform transform, String title) {
		if (title != null) {
			setBorder(BorderFactory.createTitledBorder(title));
		}
		// The transform is dereferenced here, so it must not be null.
		Vector2 t = transform.getTranslation();
		xField = createField(t.x);
		yField = createField(t.y);
		// Radians are shown as degrees, so a rotation of π/2 appears as 90.0.
		rotationField = createField(Math.toDegrees(transform.getRotationAngle()));

		JLabel xLabel = new JLabel("x", Icons.aboutIcon, JLabel.LEFT);
		JLabel yLabel = new JLabel("y", Icons.aboutIcon, JLabel.LEFT);
		JLabel rotationLabel = new JLabel(Messages.lookup("unit.rotation"), Icons.aboutIcon, JLabel.LEFT);

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		layout.setHorizontalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(xLabel).addComponent(yLabel).addComponent(rotationLabel))
				.addGroup(layout.createParallelGroup().addComponent(xField).addComponent(yField).addComponent(rotationField)));
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addGroup(layout.createParallelGroup().addComponent(xLabel).addComponent(xField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup().addComponent(yLabel).addComponent(yField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
				.addGroup(layout.createParallelGroup().addComponent(rotationLabel).addComponent(rotationField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
	}

	private JFormattedTextField createField(double value) {
		JFormattedTextField field = new JFormattedTextField(format);
		field.setValue(value);
		field.setColumns(10);
		field.addFocusListener(new FieldFocusCommitter(field));
		return field;
	}

	/**
	 * The field's text as a number, or NaN when the whole text is no number.
	 */
	private double parse(JFormattedTextField field) {
		String text = field.getText().trim();
		ParsePosition position = new ParsePosition(0);
		// parse stops at the first character it cannot read, so "1.5x" gives 1.5 with index 3.
		// Comparing that index with the length of 4 then rejects the text. Empty text makes parse
		// return null, which also gives NaN.
		Number n = format.parse(text, position);
		return n == null || position.getIndex() != text.length() ? Double.NaN : n.doubleValue();
	}

	/**
	 * @return the rotation in radians
	 */
	public double getRotation() {
		// NaN stays NaN through the conversion, and 180 becomes π.
		return Math.toRadians(parse(rotationField));
	}

	public Vector2 getTranslation() {
		return new Vector2(parse(xField), parse(yField));
	}

	@Override
	public boolean isValidInput() {
		// Fields are checked in the order x, y, rotation, and only the first invalid one is named.
		// A null result means all three parse.
		invalidName = Double.isNaN(parse(xField)) ? "x"
				: Double.isNaN(parse(yField)) ? "y"
				: Double.isNaN(parse(rotationField)) ? Messages.lookup("unit.rotation") : null;
		return invalidName == null;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalid.title") + ": " + invalidName,
				Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
	}
}
