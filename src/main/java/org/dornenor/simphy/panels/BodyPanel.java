package org.dornenor.simphy.panels;

import java.awt.Window;

import javax.swing.GroupLayout;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * Form for a body's name and look: outline and fill colours, border width and line pattern.
 * isValidInput writes the fields back into the body.
 */
public class BodyPanel extends JPanel implements InputValidatable {
	private static final long serialVersionUID = 1L;

	private final SimphyBody body;
	private final JTextField nameField;
	private final ColorSwatch outlineColorButton;
	private final ColorSwatch fillColorButton;
	private final JTextField strokeWidthField;
	private final JComboBox<Shape2D.DrawMode> patternBox;

	public BodyPanel(SimphyBody body) {
		this.body = body;
		nameField = new JTextField(body.getName());
		outlineColorButton = new ColorSwatch(body.getOutlineColor().toAWTColor());
		fillColorButton = new ColorSwatch(body.getFillColor().toAWTColor());
		strokeWidthField = new JTextField(Double.toString(body.getStrokeWidth()));
		patternBox = new JComboBox<>(Shape2D.DrawMode.values());
		patternBox.setSelectedItem(body.getDrawPattern());

		JLabel[] labels = {
				new JLabel(Messages.lookup("table.body_property1.name"), Icons.aboutIcon, JLabel.LEFT),
				new JLabel(Messages.lookup("table.body_property2.name"), Icons.aboutIcon, JLabel.LEFT),
				new JLabel(Messages.lookup("table.body_property3.name"), Icons.aboutIcon, JLabel.LEFT),
				new JLabel(Messages.lookup("panel.brush.borderWidth"), Icons.aboutIcon, JLabel.LEFT),
				new JLabel(Messages.lookup("panel.brush.pattern"), Icons.aboutIcon, JLabel.LEFT) };
		JComponent[] fields = { nameField, outlineColorButton, fillColorButton, strokeWidthField, patternBox };

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		GroupLayout.ParallelGroup hLabels = layout.createParallelGroup();
		GroupLayout.ParallelGroup hFields = layout.createParallelGroup();
		GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
		for (int i = 0; i < labels.length; i++) {
			hLabels.addComponent(labels[i]);
			hFields.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE,
					i == 1 || i == 2 ? GroupLayout.PREFERRED_SIZE : Short.MAX_VALUE);
			vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(labels[i])
					.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(hLabels).addGroup(hFields));
		layout.setVerticalGroup(vertical);
	}

	/**
	 * The border width, or NaN when the text is no number of zero or more.
	 */
	private double strokeWidth() {
		try {
			double w = Double.parseDouble(strokeWidthField.getText().trim());
			return w >= 0 ? w : Double.NaN;
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	@Override
	public boolean isValidInput() {
		double width = strokeWidth();
		if (Double.isNaN(width)) {
			return false;
		}
		body.setName(nameField.getText());
		body.setOutlineColor(Color.fromAWTColor(outlineColorButton.getColor()));
		body.setFillColor(Color.fromAWTColor(fillColorButton.getColor()));
		body.setStrokeWidth(width);
		body.setDrawPattern((Shape2D.DrawMode) patternBox.getSelectedItem());
		return true;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalid.title") + ": "
				+ Messages.lookup("panel.brush.borderWidth"), Messages.lookup("panel.invalid.title"),
				JOptionPane.ERROR_MESSAGE);
	}
}
