/*
 * Modal dialog that edits a body through a scratch copy. The constructor copies the source body's
 * pending force and torque, fixtures, mass, drawing settings and physical settings into
 * editedBody, which becomes a PlaneBody when the source is one, and the tab panels edit that copy.
 * editBody shows the dialog and, only after Save passes validation, copies the values back,
 * applies the transform from the transform tab and replaces the body's particle system with the
 * controller tab's settings. The cancelled flag is the only result the button handler passes back
 * to editBody.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Transform;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.panels.AccelerationPanel;
import org.dornenor.simphy.panels.BodyMaterialPanel;
import org.dornenor.simphy.panels.BodyPanel;
import org.dornenor.simphy.panels.BodyPropertiesPanel;
import org.dornenor.simphy.panels.TransformPanel;
import org.dornenor.simphy.resources.Messages;

/**
 * Shows a {@link BodyPanel}, {@link BodyMaterialPanel} and a {@link AccelerationPanel} in a Modal Dialog
 * 
 * */
public class BodyEditDialog extends JDialog implements ActionListener
{
	private static final long serialVersionUID = -1809110047704548125L;
	/**
	 * Starts true, so closing the window by its frame button, which never reaches actionPerformed,
	 * counts as a cancel and nothing is applied.
	 */
	private boolean cancelled = true;
	private BodyPanel bodyPanel;
	private BodyPropertiesPanel bodyPropertiesPanel;
	private BodyMaterialPanel materialPanel;
	private AccelerationPanel bodyControllerPanel;
	private TransformPanel transformPanel;	
	/**
	 * Scratch copy that the panels edit; the source body is changed only in editBody.
	 */
	private SimphyBody editedBody = new SimphyBody();
	
	private BodyEditDialog(Window owner,SimphyBody bodyEdited) {
		// Title is the looked-up text, a colon, then the body name: a lookup of "Edit Body" and
		// the name "Ball" give "Edit Body:Ball".
		super(owner,Messages.lookup("dialog.body.edit.title")+":"+bodyEdited.getName(),ModalityType.APPLICATION_MODAL);

		
		// The default instance is swapped before any copying, so every setter below acts on the
		// PlaneBody.
		if(bodyEdited instanceof PlaneBody) {
			editedBody = new PlaneBody();
		}
		
		editedBody.applyForce(bodyEdited.getAccumulatedForce());
		editedBody.applyTorque(bodyEdited.getAccumulatedTorque());
		
		// Each fixture object the source returns is passed to addFixture in index order 0 to n-1;
		// with no fixtures the loop does nothing.
		int n = bodyEdited.getFixtureCount();
		for(int i=0;i<n;i++) {
			BodyFixture fr = bodyEdited.getFixture(i);
			editedBody.addFixture(fr);
		}
		
		// Runs after the fixtures are added, and wraps the data in a new Mass so the copy gets its
		// own Mass object.
		editedBody.setMassData(new Mass(bodyEdited.getMassData()));
		editedBody.setOutlineColor(bodyEdited.getOutlineColor());
		editedBody.setFillColor(bodyEdited.getFillColor());
		editedBody.setBrush(bodyEdited.getBrush());
		editedBody.setActive(bodyEdited.isActive());
		editedBody.setLinearVelocity(bodyEdited.getLinearVelocity());
		editedBody.setAngularDamping(bodyEdited.getAngularDamping());
		editedBody.setAngularVelocity(bodyEdited.getAngularVelocity());
		editedBody.setAsleep(bodyEdited.isAsleep());
		editedBody.setAutoSleepingEnabled(bodyEdited.isAutoSleepingEnabled());
		editedBody.setBullet(bodyEdited.isBullet());
		editedBody.setLinearDamping(bodyEdited.getLinearDamping());
		editedBody.setName(bodyEdited.getName());
		editedBody.setLinearVelocity(bodyEdited.getLinearVelocity().copy());
		editedBody.setMassExplicit(bodyEdited.isMassExplicit());
		editedBody.setTransform(bodyEdited.getTransform());
		editedBody.setKiller(bodyEdited.isKiller());
		editedBody.setImmortal(bodyEdited.isImmortal());
		editedBody.setTouchable(bodyEdited.isTouchable());
		editedBody.setGravityScale(bodyEdited.getGravityScale());
		editedBody.setCharge(bodyEdited.getCharge());
		editedBody.setReflectionCoeff(bodyEdited.getReflectionCoeff());
		editedBody.setRefractiveIndex(bodyEdited.getRefractiveIndex());
		editedBody.setAttractionG(bodyEdited.getAttractionG());
		editedBody.setText(bodyEdited.getText());
		editedBody.setBorderDrawn(bodyEdited.isBorderDrawn());
		editedBody.setFilled(bodyEdited.isFilled());
		editedBody.setDrawPattern(bodyEdited.getDrawPattern());
		editedBody.setStrokeWidth(bodyEdited.getStrokeWidth());
		
		JTabbedPane tabbedPane = new JTabbedPane();
		bodyPanel = new BodyPanel(editedBody);
		bodyPropertiesPanel = new BodyPropertiesPanel(editedBody);
		materialPanel = new BodyMaterialPanel(editedBody);
		// The particle system is looked up by the original body, not the copy, because the
		// simulation registers it under the original.
		bodyControllerPanel = new AccelerationPanel(SimphyFrame.instance.simulation.getParticleSystem(bodyEdited),editedBody);
		if(bodyEdited instanceof PlaneBody) {
			// For a plane body the controller tab is still added but disabled.
			bodyControllerPanel.setEnabled(false);
		}
		// Gets the source body's transform, not the copy's; its values reach the body only in
		// editBody.
		transformPanel = new TransformPanel(bodyEdited.getTransform(),null);
		tabbedPane.setBorder(BorderFactory.createEmptyBorder(7, 0, 0, 0));
		tabbedPane.addTab(Messages.lookup("dialog.body.tab.body"), bodyPanel);
		tabbedPane.addTab(Messages.lookup("dialog.body.tab.bodyproperties"), bodyPropertiesPanel);
		tabbedPane.addTab(Messages.lookup("dialog.body.tab.materialproperties"), materialPanel);
		tabbedPane.addTab(Messages.lookup("dialog.body.tab.controller"), bodyControllerPanel);
		tabbedPane.addTab(Messages.lookup("dialog.body.tab.transform"), transformPanel);
		
		JButton cb = new JButton(Messages.lookup("button.cancel"));
		JButton sb = new JButton(Messages.lookup("button.save"));
		// Only "cancel" is tested in actionPerformed, so any other command is handled as Save.
		sb.setActionCommand("save");
		cb.setActionCommand("cancel");
		sb.addActionListener(this);
		cb.addActionListener(this);
		JPanel c = new TintedPanel();
		c.setLayout(new FlowLayout(FlowLayout.LEFT));
		c.add(cb);
		c.add(sb);
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		contentPane.add(tabbedPane, BorderLayout.CENTER);
		contentPane.add(c, BorderLayout.PAGE_END);
		pack();
	}
	@Override
	public void actionPerformed(ActionEvent e) {
		// Save checks the body, properties and transform panels in that order and stops at the
		// first invalid one, which shows its message while the dialog stays open with cancelled
		// unchanged. If the body panel is valid but the properties panel is not, the properties
		// message appears and the transform panel is not checked. The material and controller
		// panels are not validated here.
		String cmd = e.getActionCommand();
		if("cancel".equals(cmd))
		{
			setVisible(false);
			cancelled = true;
		}
		else if(bodyPanel.isValidInput()) {
			if(bodyPropertiesPanel.isValidInput()) {
				if(transformPanel.isValidInput()) {
					cancelled = false;
					setVisible(false);
				}
				else {
					transformPanel.showInvalidInputMessage(this);
				}
			}
			else {
				bodyPropertiesPanel.showInvalidInputMessage(this);
			}
		}
		else {
			bodyPanel.showInvalidInputMessage(this);
		}
	}
	
	/**
	 * Modifies an existing {@link SimphyBody}.
	 *
	 * @param owner the owner window frame
	 * @param bodyEdited the body to modify
	 */
	public final static void editBody(Window owner,SimphyBody bodyEdited) {
		BodyEditDialog dialog = new BodyEditDialog(owner,bodyEdited);
		dialog.setLocationRelativeTo(owner);
		dialog.setIconImage(Icons.sprite5x5.getImage());
		// The dialog is application modal, so this call blocks until actionPerformed hides it.
		dialog.setVisible(true);
		if(!dialog.cancelled)
		{
			SimphyBody ed = dialog.editedBody;
			bodyEdited.setOutlineColor(ed.getOutlineColor());
			bodyEdited.setFillColor(ed.getFillColor());	
			bodyEdited.setBrush(ed.getBrush());
			bodyEdited.setActive(ed.isActive());
			bodyEdited.setAngularDamping(ed.getAngularDamping());
			bodyEdited.setAngularVelocity(ed.getAngularVelocity());
			bodyEdited.setLinearVelocity(ed.getLinearVelocity());
			bodyEdited.setAsleep(ed.isAsleep());
			bodyEdited.setAutoSleepingEnabled(ed.isAutoSleepingEnabled());
			bodyEdited.setBullet(ed.isBullet());
			bodyEdited.setGravityScale(ed.getGravityScale());
			bodyEdited.setLinearDamping(ed.getLinearDamping());
			bodyEdited.setMassData(new Mass(ed.getMassData()));
			bodyEdited.setName(ed.getName());
			// The side panel is refreshed at this point, before the remaining fields below are
			// copied.
			SimphyFrame.instance.sidePanel.refreshBody(bodyEdited);
			bodyEdited.setKiller(ed.isKiller());
			bodyEdited.setImmortal(ed.isImmortal());
			bodyEdited.setGravityScale(ed.getGravityScale());
			bodyEdited.setCharge(ed.getCharge());			
			bodyEdited.setReflectionCoeff(ed.getReflectionCoeff());
			bodyEdited.setRefractiveIndex(ed.getRefractiveIndex());
			bodyEdited.setAttractionG(ed.getAttractionG());
			bodyEdited.setTouchable(ed.isTouchable());
			bodyEdited.setDrawPattern(ed.getDrawPattern());
			bodyEdited.setStrokeWidth(ed.getStrokeWidth());
			bodyEdited.setBorderDrawn(ed.isBorderDrawn());
			bodyEdited.setFilled(ed.isFilled());
			
			// The transform of an ordinary body is set directly; a PlaneBody is moved through
			// rotate and then translate by the difference from its current transform instead.
			if(!(bodyEdited instanceof PlaneBody)) {
				// The body's existing Transform object is changed in place. In the plane branch
				// the deltas are the panel value minus the current value: a rotation of 1.0
				// against a current 0.25 rotates by 0.75, and a translation of (3,4) against (1,1)
				// moves by (2,3).
				Transform tran = bodyEdited.getTransform();
				tran.setRotation(dialog.transformPanel.getRotation());
				tran.setTranslation(dialog.transformPanel.getTranslation());
			}
			else {
				((PlaneBody)bodyEdited).rotate(dialog.transformPanel.getRotation() - bodyEdited.getTransform().getRotationAngle());
				((PlaneBody)bodyEdited).translate(dialog.transformPanel.getTranslation().difference(bodyEdited.getTransform().getTranslation()));
			}
			// The old particle system is always removed, and a new one is registered only when the
			// panel returns settings, so null settings leave the body without one.
			BodyController ctrl = dialog.bodyControllerPanel.getSettings();
			SimphyFrame.instance.simulation.removeParticleSystem(bodyEdited);
			if(ctrl != null)
				SimphyFrame.instance.simulation.setParticleSystem(bodyEdited, dialog.bodyControllerPanel.getSettings());
			
			bodyEdited.setText(ed.getText());
		}			
		// Runs after both Save and cancel.
		dialog.dispose();
	}

}
