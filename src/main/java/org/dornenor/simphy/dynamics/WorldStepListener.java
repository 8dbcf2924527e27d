package org.dornenor.simphy.dynamics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dyn4j.Epsilon;
import org.dyn4j.dynamics.Step;
import org.dyn4j.dynamics.StepAdapter;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.contact.ContactListener;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.PersistedContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.controllers.AbstractBodyController;
import org.dornenor.simphy.dynamics.controllers.ForceController;
import org.dornenor.simphy.dynamics.controllers.SimphyForce;
import org.dornenor.simphy.dynamics.controllers.TorqueController;
import org.dornenor.simphy.dynamics.controllers.ValuePropertiesController;
import org.dornenor.simphy.dynamics.fields.BuoyancyField;
import org.dornenor.simphy.dynamics.fields.Field;

/**
 * World Step Listener responsible for making changes in body when world is about to advance. This class implements contact listener too and interested must call clear function after each simulation step
 *
 */
public class WorldStepListener extends StepAdapter implements ContactListener {

	protected double maxInteractionRadius = 1e6;
	public static final double K = 9.0e-3;
	private WorldSimulation simulator;
	/**
	 * Shared by every listener instance and keyed by body1's id followed by body2's id, so the
	 * same pair reported again in one step replaces its entry.
	 */
	public static HashMap<String, CollisionToProcess> collisionsToProcess = new HashMap<>();
	private Vector2 previousCameraVelocity = null;
	private double previousCameraAngularVelocity = 0;
	public static Vector2 cameraAcc = new Vector2();
	public static double cameraAlpha = 0;

	/**
	 * Indices: 0 sensed, 1 begun, 2 persisted, 3 ended, 4 solved.
	 */
	private int contactCounts[] = new int[5];

	private List<ContactPoint> sensedContacts = new ArrayList<ContactPoint>();

	private int lastContactCounts[] = new int[5];

	private List<ContactPoint> lastContacts = new ArrayList<ContactPoint>();

	/**
	 * Default Constructor of the contact listener
	 */
	public WorldStepListener(WorldSimulation simulator) {
		this.simulator = simulator;
	}

	@Override
	public void updatePerformed(Step step, World world) {
		// Every clear() moves the current counts into the last* fields and zeroes them; end(Step)
		// calls it too.
		clear();
	}

	/**
	 * Sets the velocity and position of the body, then recomputes the forces
	 * and torque acting on it there.
	 * 
	 */
	protected void computeForceAndTorque(SimphyBody body, Vector2 v, Vector2 p, double dt) {
		body.setLinearVelocity(v.x, v.y);
		body.setPosition(p);

		// Forces are rebuilt from scratch at the given state, so clearing first keeps earlier
		// contributions from adding up.
		body.clearAccumulatedForce();
		body.clearAccumulatedTorque();
		updateForcesAndFieldsOnBody(body, dt);
	}

	/**
	 * Helper method to apply forces to the body: fields, electric and
	 * gravitational attraction, and force and torque controllers.
	 * 
	 */
	protected void updateForcesAndFieldsOnBody(SimphyBody body, double dt) {
		World world = body.getWorld();

		// Apply fields
		int fieldCount = simulator.getAllFields().size();
		for (int i = 0; i < fieldCount; i++) {
			if (simulator.getAllFields().get(i) instanceof BuoyancyField) {
				BuoyancyField buoyancyField = (BuoyancyField) simulator.getAllFields().get(i);
				SimphyForce[] forces = buoyancyField.getForces(body, dt);

				// A buoyancy field may return several forces at different points.
				for (SimphyForce force : forces) {
					body.applyForce(force.force, force.point);
				}

			} else {
				Field field = simulator.getAllFields().get(i);
				SimphyForce force = field.getForce(body, dt);

				if (force != null)
					body.applyForce(force.force, force.point);
			}
		}

		// Check for Charge to apply force
		if (SimphyFrame.forceAllVectors && body.getCharge() != 0) {
			int count = world.getBodyCount();
			for (int i = 0; i < count; i++) {
				SimphyBody BodyBB = ((SimphyBody) world.getBody(i));
				if (BodyBB == body)
					continue;

				if (BodyBB.getCharge() == 0)
					continue;

				// Calculate relative position
				Vector2 rp = body.getWorldCenter().to(BodyBB.getWorldCenter());

				// Find the distance to the other shape
				double distance = rp.normalize();

				double linearEffect = distance * distance;

				// Skip bodies whose centers coincide
				if (linearEffect <= Epsilon.E) {
					continue;
				}

				// Add force
				// -K * q1 * q2/Distance^2 along the unit direction
				Vector2 f = rp.multiply(-K * body.getCharge() * BodyBB.getCharge() / linearEffect);

				// rp points toward the other body, so like charges give a negative factor and
				// repel, while unlike charges attract.
				body.applyForce(f);
			}
		}

		// Check for Gravitational force if the body has mass
		if (SimphyFrame.showProfiler && body.getMassValue() > 0) {

			int count = world.getBodyCount();

			// Cycle through all the bodies in the list
			for (int i = 0; i < count; i++) {
				SimphyBody bodyBB = (SimphyBody) world.getBody(i);
				if (bodyBB == body)
					continue;

				double gravityBody = bodyBB.getAttractionG();
				// Skip the force if the attraction is zero
				if (gravityBody == 0)
					continue;

				// Calculate relative position
				Vector2 rp = body.getWorldCenter().to(bodyBB.getWorldCenter());

				// Find the distance to the other shape
				double d2 = rp.getMagnitudeSquared();

				// Skip bodies whose centers coincide
				if (d2 <= Epsilon.E) {
					continue;
				}

				if (bodyBB instanceof PlaneBody) {
					Vector2 bodyNormal = ((PlaneBody) bodyBB).getNormal();
					// For a plane, d2 becomes minus the squared normal distance, so the force
					// points against the plane's normal; a distance of 2 gives d2 = -4.
					d2 = -rp.dot(bodyNormal) * rp.dot(bodyNormal);
					rp = bodyNormal;
				}

				double mass1 = GeometryUtil.getAssignedMass(body.getMassData());
				double mass2 = GeometryUtil.getAssignedMass(bodyBB.getMassData());
				// A massless body counts as unit mass, so only its attraction constant matters.
				if (mass2 == 0.0)
					mass2 = 1.0;
				Vector2 f = rp.getNormalized().multiply(gravityBody * mass1 * mass2 / d2);

				body.applyForce(f);
			}
		}

		// Apply force and torque controllers

		if (simulator.getControllers(body) == null)
			return;

		// Only force and torque controllers run here; the others are applied once per step in
		// begin(Step).
		for (AbstractBodyController controller : simulator.getControllers(body))
			if (controller instanceof ForceController || controller instanceof TorqueController) { 
				controller.apply(dt);
			}

	}

	@Override
	public void begin(Step step, World world) {

		// The camera velocities are captured before the step so that end(Step) can derive
		// accelerations.
		if (SimphyFrame.instance.cameraBody != null) {
			previousCameraVelocity = SimphyFrame.instance.cameraBody.getLinearVelocity().copy();
			previousCameraAngularVelocity = SimphyFrame.instance.cameraBody.getAngularVelocity();
		} else {
			previousCameraVelocity = null;
			previousCameraAngularVelocity = 0;
		}

		boolean evaluateForces = false;
		// Non-force controllers are applied once here with the step's dt; force and torque
		// controllers wait until the forces are evaluated.
		for (CopyOnWriteArrayList<AbstractBodyController> controllers : simulator.getControllerLists()) {
			for (AbstractBodyController controller : controllers) {
				if (controller instanceof ForceController || controller instanceof TorqueController) {
					evaluateForces = true;
				} else {
					// Expressions follow time and body state, so they are evaluated before each apply.
					controller.update();
					controller.apply(world.getStep().getDeltaTime());
				}
			}
		}

		// Integration also runs when a flag is set, when any field exists, or when any controller
		// list exists.
		if (!evaluateForces)
			evaluateForces = SimphyFrame.forceAllVectors || SimphyFrame.showProfiler
					|| simulator.getAllFields().size() > 0 || simulator.getControllerLists().size() > 0;

		if (evaluateForces) {

			int count = simulator.getWorld().getBodyCount();
			for (int i = 0; i < count; i++) {
				SimphyBody body = ((SimphyBody) simulator.getWorld().getBody(i));
				// Zero-mass bodies are never integrated here.
				if (body.getMassValue() != 0) {
					body.updateRK4(this, world.getStep().getDeltaTime());
				}
			}
		}
	}

	@Override
	public void end(Step step, World world) {
		// This moves the contacts of the step just solved into the last* fields.
		clear();

		// Remove bodies hit by killer bodies, weld the others together
		for (CollisionToProcess c : collisionsToProcess.values()) {
			// body1 is checked first, so when both bodies are killers only body2 can be removed.
			if (((SimphyBody) c.body1).isKiller()) {// If body1 is killer
				if (!((SimphyBody) c.body2).isImmortal()) {
					SimphyFrame.instance.markBodyRemoved((SimphyBody) c.body2);
					SimphyFrame.instance.refreshView();
				}
			}

			else if (((SimphyBody) c.body2).isKiller()) {
				if (!((SimphyBody) c.body1).isImmortal()) {
					SimphyFrame.instance.markBodyRemoved((SimphyBody) c.body1);
					SimphyFrame.instance.refreshView();
				}
			}

			else {
				WeldJoint wj = new WeldJoint(c.body1, c.body2, c.worldAnchorPoint);
				world.addJoint(wj);

			}
		}
		// The map is emptied so that each collision is handled once.
		collisionsToProcess.clear();

		if (SimphyFrame.instance.cameraBody != null && previousCameraVelocity != null) {
			cameraAcc = SimphyFrame.instance.cameraBody.getLinearVelocity().difference(previousCameraVelocity);
			// The change in velocity divided by dt; a change of (2, 0) over 0.01 s gives (200, 0).
			cameraAcc.multiply(step.getInverseDeltaTime());
			cameraAlpha = SimphyFrame.instance.cameraBody.getAngularVelocity() - previousCameraAngularVelocity;
			cameraAlpha *= step.getInverseDeltaTime();
		}

		// ValuePropertiesController instances, already applied in begin(Step), run again here when
		// a flag is set or any field exists.
		boolean reapplyValueControllers = SimphyFrame.forceAllVectors || SimphyFrame.showProfiler
				|| simulator.getAllFields().size() > 0;
		if (reapplyValueControllers) {

			for (CopyOnWriteArrayList<AbstractBodyController> controllers : simulator.getControllerLists()) {
				for (AbstractBodyController controller : controllers) {
					if (controller instanceof ValuePropertiesController) {
						controller.apply(world.getStep().getDeltaTime());
					}
				}
			}
		}

		// The simulator advances last, after removals and new joints.
		simulator.advance(step.getDeltaTime());

	}

	@Override
	public void sensed(ContactPoint point) {
		contactCounts[0]++;

		sensedContacts.add(point);
	}

	@Override
	public boolean begin(ContactPoint point) {
		contactCounts[1]++;

		// Begun points join the same list as sensed and solved points, so getContacts() mixes all
		// three.
		sensedContacts.add(point);

		return true;
	}

	@Override
	public boolean persist(PersistedContactPoint point) {
		contactCounts[2]++;
		return true;
	}

	@Override
	public void end(ContactPoint point) {
		contactCounts[3]++;
	}

	@Override
	public boolean preSolve(ContactPoint point) { // Return true to continue
													// processing the contact,
													// or false to ignore the
													// contact
		return true;
	}

	@Override
	public void postSolve(SolvedContactPoint point) {
		contactCounts[4]++;

		sensedContacts.add(point);
		// Impulses of 0.01 or less never stick or kill.
		if (point.getNormalImpulse() > 0.01) {

			// If collision involves two planes, do nothing.
			if (point.getBody1() instanceof PlaneBody && point.getBody2() instanceof PlaneBody)
				return;
			
			else if (((SimphyBody) point.getBody1()).isKiller() || ((SimphyBody) point.getBody2()).isKiller()) {
				
				String id1 = "" + point.getBody1().getId();
				String id2 = "" + point.getBody2().getId();
				String c = id1 + id2;
				// The anchor is fixture1's farthest point against the contact normal, in world
				// space.
				Vector2 anchorPoint = point.getFixture1().getShape()
						.getFarthestPoint(point.getNormal().getNegative(), point.getBody1().getTransform());

				// An entry involving a killer leads to removal, not welding, in end(Step).
				collisionsToProcess.put(c,
						new CollisionToProcess(point.getBody1(), point.getBody2(), anchorPoint));

			}

			

			// If Fixture is Sticky
			else if (point.getFixture1().isSticky() && point.getFixture2().isSticky()) {

				String id1 = "" + point.getBody1().getId();
				String id2 = "" + point.getBody2().getId();
				String c = id1 + id2;

				// Get anchorpoint
				Vector2 anchorPoint = point.getFixture1().getShape()
						.getFarthestPoint(point.getNormal().getNegative(), point.getBody1().getTransform());

				// Skip if a weld joint between these bodies already exists.
				for (Joint j : point.getBody1().getJoints()) {
					if (j.getBody2() == point.getBody2() && j instanceof WeldJoint) {
						return;
					}
				}

				collisionsToProcess.put(c,
						new CollisionToProcess(point.getBody1(), point.getBody2(), anchorPoint));
			}
		}

	}

	/**
	 * Clear all the variables that are being used to find how much contact are
	 * involved at perticular time. Call this function after every time the
	 * world state is advanced
	 */
	public void clear() {

		// The getters report these copies, that is, the previous window.
		for (int i = 0; i < contactCounts.length; i++) {
			lastContactCounts[i] = contactCounts[i];
			contactCounts[i] = 0;
		}

		lastContacts.clear();
		lastContacts.addAll(sensedContacts);
		sensedContacts.clear();
	}

	/**
	 * Check for the number of contacts sensed in last world update
	 * 
	 * @return number of sensed objects
	 * @see WorldStepListener#clear()
	 */
	public int getSensed() {
		return lastContactCounts[0];
	}

	/**
	 * Check for the number of contacts begun in last world update
	 * 
	 * @return number of begun objects
	 * @see WorldStepListener#clear()
	 */
	public int getAdded() {
		return lastContactCounts[1];
	}

	/**
	 * Check for the number of contacts persisted in last world update
	 * 
	 * @return number of persisted objects
	 * @see WorldStepListener#clear()
	 */
	public int getPersisted() {
		return lastContactCounts[2];
	}

	/**
	 * Check for the number of contacts removed in last world update
	 * 
	 * @return number of removed objects
	 * @see WorldStepListener#clear()
	 */
	public int getRemoved() {
		return lastContactCounts[3];
	}

	/**
	 * Check for the number of contacts solved in last world update
	 * 
	 * @return number of solved objects
	 * @see WorldStepListener#clear()
	 */
	public int getSolved() {
		return lastContactCounts[4];
	}

	public List<ContactPoint> getContacts() {
		// The list is the internal one; its contents are replaced at the next clear().
		return lastContacts;
	}
}
