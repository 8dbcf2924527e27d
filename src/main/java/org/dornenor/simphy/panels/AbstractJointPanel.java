/*
 * Supplies the shared name, collision and color widgets for joint-editor panels, leaving
 * subclasses to choose the joint type and layout. Subclasses also get isValidInput and
 * showInvalidInputMessage from InputValidatable, since this class does not implement them.
 */
package org.dornenor.simphy.panels;

import java.awt.Color;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import org.dyn4j.dynamics.joint.Joint;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.listeners.FieldFocusCommitter;

public abstract class AbstractJointPanel extends JPanel implements InputValidatable {
	private static final long serialVersionUID = 2476535326313105580L;

	protected JLabel nameLabel;
	protected JTextField nameField;
	protected JLabel colorLabel;
	protected ColorSwatch colorControl;
	protected JLabel collisionLabel;
	protected JCheckBox collisionCheckBox;

	/**
	 * Creates each label and control but adds none of them to this panel, so a subclass must place
	 * them in its own layout. The color swatch starts gray.
	 */
	protected AbstractJointPanel() {
		nameLabel = new JLabel(Messages.lookup("panel.joint.name"), Icons.aboutIcon, JLabel.LEFT);
		nameLabel.setToolTipText(Messages.lookup("panel.joint.name.tooltip"));
		nameField = new JTextField("");
		nameField.addFocusListener(new FieldFocusCommitter(nameField));
		collisionLabel = new JLabel(Messages.lookup("panel.joint.collisionEnabled"), Icons.aboutIcon, JLabel.LEFT);
		collisionLabel.setToolTipText(Messages.lookup("panel.joint.collisionEnabled.tooltip"));
		collisionCheckBox = new JCheckBox();
		colorLabel = new JLabel(Messages.lookup("panel.joint.color"), Icons.aboutIcon, JLabel.LEFT);
		colorLabel.setToolTipText(Messages.lookup("panel.joint.color.tooltip"));
		colorControl = new ColorSwatch(Color.gray);
	}

	/**
	 * Each subclass loads a joint into its widgets here and builds or returns one from them in
	 * getJoint.
	 */
	public abstract void setJoint(Joint j);

	public abstract Joint getJoint();

}
