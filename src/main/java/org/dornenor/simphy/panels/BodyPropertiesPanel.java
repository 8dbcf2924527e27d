package org.dornenor.simphy.panels;

import java.awt.Window;

import javax.swing.GroupLayout;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;

/**
 * Form for a body's velocities and state flags. isValidInput writes the fields back into the
 * body.
 */
public class BodyPropertiesPanel extends JPanel implements InputValidatable {
	private static final long serialVersionUID = 1L;

	private final SimphyBody body;
	private final JTextField velocityXField;
	private final JTextField velocityYField;
	private final JTextField angularVelocityField;
	private final JCheckBox activeCheckBox;
	private final JCheckBox asleepCheckBox;
	private final JCheckBox autoSleepCheckBox;
	private final JCheckBox bulletCheckBox;
	private final JCheckBox killerCheckBox;
	private final JCheckBox immortalCheckBox;
	private final JCheckBox touchableCheckBox;
	/**
	 * The label of the first field found invalid, for the message.
	 */
	private String invalidName;

	public BodyPropertiesPanel(SimphyBody body) {
		this.body = body;
		Vector2 v = body.getLinearVelocity();
		velocityXField = new JTextField(Double.toString(v.x));
		velocityYField = new JTextField(Double.toString(v.y));
		angularVelocityField = new JTextField(Double.toString(body.getAngularVelocity()));
		activeCheckBox = new JCheckBox("Active", body.isActive());
		asleepCheckBox = new JCheckBox("Asleep", body.isAsleep());
		autoSleepCheckBox = new JCheckBox(Messages.lookup("panel.settings.autoSleeping"), body.isAutoSleepingEnabled());
		bulletCheckBox = new JCheckBox("Bullet", body.isBullet());
		killerCheckBox = new JCheckBox("Killer", body.isKiller());
		immortalCheckBox = new JCheckBox("Immortal", body.isImmortal());
		touchableCheckBox = new JCheckBox("Touchable", body.isTouchable());

		String linear = Messages.lookup("unit.velocity.linear");
		JLabel[] labels = { new JLabel(linear + " x", Icons.aboutIcon, JLabel.LEFT),
				new JLabel(linear + " y", Icons.aboutIcon, JLabel.LEFT),
				new JLabel(Messages.lookup("unit.velocity.angular"), Icons.aboutIcon, JLabel.LEFT) };
		JComponent[] fields = { velocityXField, velocityYField, angularVelocityField };
		JCheckBox[] flags = { activeCheckBox, asleepCheckBox, autoSleepCheckBox, bulletCheckBox, killerCheckBox,
				immortalCheckBox, touchableCheckBox };

		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		layout.setAutoCreateContainerGaps(true);
		layout.setAutoCreateGaps(true);
		GroupLayout.ParallelGroup hLabels = layout.createParallelGroup();
		GroupLayout.ParallelGroup hFields = layout.createParallelGroup();
		GroupLayout.SequentialGroup vertical = layout.createSequentialGroup();
		for (int i = 0; i < labels.length; i++) {
			hLabels.addComponent(labels[i]);
			hFields.addComponent(fields[i]);
			vertical.addGroup(layout.createParallelGroup(GroupLayout.Alignment.CENTER).addComponent(labels[i])
					.addComponent(fields[i], GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE));
		}
		// The flags sit below, in the label column.
		for (JCheckBox flag : flags) {
			hLabels.addComponent(flag);
			vertical.addComponent(flag);
		}
		layout.setHorizontalGroup(layout.createSequentialGroup().addGroup(hLabels).addGroup(hFields));
		layout.setVerticalGroup(vertical);
	}

	private static double parse(JTextField field) {
		try {
			return Double.parseDouble(field.getText().trim());
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	@Override
	public boolean isValidInput() {
		double vx = parse(velocityXField);
		double vy = parse(velocityYField);
		double w = parse(angularVelocityField);
		String linear = Messages.lookup("unit.velocity.linear");
		invalidName = Double.isNaN(vx) ? linear + " x"
				: Double.isNaN(vy) ? linear + " y"
				: Double.isNaN(w) ? Messages.lookup("unit.velocity.angular") : null;
		if (invalidName != null) {
			return false;
		}
		body.setLinearVelocity(new Vector2(vx, vy));
		body.setAngularVelocity(w);
		body.setActive(activeCheckBox.isSelected());
		body.setAsleep(asleepCheckBox.isSelected());
		body.setAutoSleepingEnabled(autoSleepCheckBox.isSelected());
		body.setBullet(bulletCheckBox.isSelected());
		body.setKiller(killerCheckBox.isSelected());
		body.setImmortal(immortalCheckBox.isSelected());
		body.setTouchable(touchableCheckBox.isSelected());
		return true;
	}

	@Override
	public void showInvalidInputMessage(Window parent) {
		JOptionPane.showMessageDialog(parent, Messages.lookup("panel.invalid.title") + ": " + invalidName,
				Messages.lookup("panel.invalid.title"), JOptionPane.ERROR_MESSAGE);
	}
}
