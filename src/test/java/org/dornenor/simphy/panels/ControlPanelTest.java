/*
 * Tests ControlPanel against a WorldSimulation built inside the test. The first test checks the
 * tree built after setSimulation: bodies appear under "Bodies" with their fixtures and then their
 * controllers, joints appear by name, and the hidden anchor body is left out. The second checks
 * that adding or removing a fixture changes the body's mass, except when the last fixture goes. It
 * also checks that removeForces drops the force and torque controllers but keeps the velocity
 * controller.
 */
package org.dornenor.simphy.panels;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.VelocityController;
import org.junit.jupiter.api.Test;

class ControlPanelTest {

	private static SimphyBody body(String name, MassType type) {
		// Builds a named unit-square body whose mass comes from its single fixture and the given
		// mass type.
		SimphyBody body = new SimphyBody();
		body.setName(name);
		body.addFixture(Geometry.createSquare(1.0));
		body.setMass(type);
		return body;
	}

	@Test
	void theTreeListsBodiesWithFixturesAndControllersAndJointsButNotTheAnchor() throws Exception {
		WorldSimulation simulation = new WorldSimulation();
		// The anchor carries ControlPanel.ANCHOR_NAME, has infinite mass and is hidden below.
		SimphyBody anchor = body(ControlPanel.ANCHOR_NAME, MassType.INFINITE);
		anchor.setVisible(false);
		SimphyBody box = body("Box", MassType.NORMAL);
		simulation.getWorld().addBody(anchor);
		simulation.getWorld().addBody(box);
		VelocityController controller = new VelocityController(box);
		simulation.addController(box, controller);
		// The weld ties the box to the anchor at the world origin.
		WeldJoint weld = new WeldJoint(box, anchor, new Vector2());
		weld.setName("Weld");
		simulation.getWorld().addJoint(weld);

		ControlPanel panel = new ControlPanel();
		panel.setSimulation(simulation);
		// the tree is rebuilt on the event thread
		SwingUtilities.invokeAndWait(() -> { });

		// findAnchorBody must return this body even though the tree leaves it out.
		assertSame(anchor, panel.findAnchorBody(simulation));
		assertNull(panel.find(anchor), "the hidden anchor is not listed");
		DefaultMutableTreeNode boxNode = panel.find(box);
		assertEquals("Bodies", ((DefaultMutableTreeNode) boxNode.getParent()).getUserObject());
		assertEquals(2, boxNode.getChildCount(), "its fixture and its controller");
		// The order of the children is checked: the fixture is child 0 and the controller is child
		// 1.
		assertSame(box.getFixture(0), ((DefaultMutableTreeNode) boxNode.getChildAt(0)).getUserObject());
		assertSame(controller, ((DefaultMutableTreeNode) boxNode.getChildAt(1)).getUserObject());
		// labelOf gives the joint's name as its tree label.
		assertEquals("Weld", ControlPanel.labelOf(panel.find(weld).getUserObject()));
	}

	@Test
	void fixturesChangeTheMassUnlessItWasSetByHandAndOnlyForcesAreRemoved() {
		WorldSimulation simulation = new WorldSimulation();
		SimphyBody box = body("Box", MassType.NORMAL);
		simulation.getWorld().addBody(box);
		ControlPanel panel = new ControlPanel();
		panel.setSimulation(simulation);

		double mass = box.getMass().getMass();
		BodyFixture second = new BodyFixture(Geometry.createSquare(1.0));
		panel.addFixture(box, second);
		assertEquals(2, box.getFixtureCount());
		// The second fixture is an equal square, so it doubles the mass, and removing it brings
		// back the single-square mass.
		assertEquals(2 * mass, box.getMass().getMass(), 1e-9);
		panel.removeFixture(box, second);
		assertEquals(mass, box.getMass().getMass(), 1e-9);
		// the last fixture goes, the mass stays
		panel.removeFixture(box, box.getFixture(0));
		assertEquals(0, box.getFixtureCount());
		assertEquals(mass, box.getMass().getMass(), 1e-9);

		ForceController force = new ForceController(box, new Vector2(1, 0), new Vector2());
		// A torque controller is built from a string expression; it is counted as a force below.
		TorqueController torque = new TorqueController(box, "1");
		VelocityController velocity = new VelocityController(box);
		simulation.addController(box, force);
		simulation.addController(box, torque);
		simulation.addController(box, velocity);
		panel.removeForces(box);
		// Only the velocity controller survives, which shows that removeForces drops both the
		// force and the torque controllers.
		assertEquals(1, simulation.getControllers(box).size());
		assertSame(velocity, simulation.getControllers(box).get(0));
	}
}
