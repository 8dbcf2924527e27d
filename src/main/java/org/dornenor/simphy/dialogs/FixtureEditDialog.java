package org.dornenor.simphy.dialogs;

import java.awt.GridLayout;
import java.awt.Image;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.dyn4j.dynamics.BodyFixture;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.resources.Messages;

/**
 * Edits one fixture of a body: its density, friction, restitution and whether it is a sensor.
 */
public class FixtureEditDialog {

	private FixtureEditDialog() {
	}

	/**
	 * Shows the fixture's material in a modal dialog, with the image of its shape. OK writes the
	 * values to the fixture and, unless the body's mass was set by hand, computes the body's mass
	 * again.
	 */
	public static void editFixture(SimphyFrame frame, Image image, SimphyBody body, BodyFixture fixture) {
		JSpinner density = new JSpinner(new SpinnerNumberModel(fixture.getDensity(), 0.001, 1.0E6, 0.1));
		JSpinner friction = new JSpinner(new SpinnerNumberModel(fixture.getFriction(), 0.0, 1.0E3, 0.05));
		JSpinner restitution = new JSpinner(new SpinnerNumberModel(fixture.getRestitution(), 0.0, 1.0E3, 0.05));
		JCheckBox sensor = new JCheckBox("Sensor", fixture.isSensor());

		JPanel panel = new JPanel(new GridLayout(0, 2, 6, 4));
		panel.add(new JLabel(Messages.lookup("panel.fixture.density")));
		panel.add(density);
		panel.add(new JLabel(Messages.lookup("panel.fixture.friction")));
		panel.add(friction);
		panel.add(new JLabel(Messages.lookup("panel.fixture.restitution")));
		panel.add(restitution);
		panel.add(sensor);

		if (JOptionPane.showConfirmDialog(frame, panel, Messages.lookup("menu.context.fixture.edit"), JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.PLAIN_MESSAGE, image == null ? null : new ImageIcon(image)) != JOptionPane.OK_OPTION) {
			return;
		}
		frame.recordHistory();
		synchronized (WorldSimulation.LOCK) {
			apply(body, fixture, ((Number) density.getValue()).doubleValue(), ((Number) friction.getValue()).doubleValue(),
					((Number) restitution.getValue()).doubleValue(), sensor.isSelected());
		}
	}

	/**
	 * Writes the values to the fixture and updates the body's mass unless it was set by hand.
	 */
	static void apply(SimphyBody body, BodyFixture fixture, double density, double friction, double restitution, boolean sensor) {
		fixture.setDensity(density);
		fixture.setFriction(friction);
		fixture.setRestitution(restitution);
		fixture.setSensor(sensor);
		if (!body.isMassExplicit()) {
			body.setMassData(body.getMassData().getType());
		}
	}
}
