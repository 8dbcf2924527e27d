package org.dyn4j.dynamics;

import java.util.IdentityHashMap;
import java.util.Map;

import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Vector2;

/**
 * Keeps bodies of mass type {@link MassType#X_MOTION_ONLY} or {@link MassType#Y_MOTION_ONLY} on
 * their axis while the world steps. The jar's solver treats these types like NORMAL, so at the
 * start of each step the locked coordinate of the world centre is recorded and the locked velocity
 * component cleared; after the solver (before the next collision detection) the centre is moved
 * back onto its line and the locked velocity component cleared again. Rotation stays free.
 */
public class AxisLock extends StepAdapter {
	/** The locked coordinate of each one-axis body, recorded at the start of the step */
	private final Map<Body, Double> locked = new IdentityHashMap<Body, Double>();

	@Override
	public void begin(Step step, World world) {
		this.locked.clear();
		for (Body body : world.getBodies()) {
			MassType type = body.getMass().getType();
			if (type == MassType.X_MOTION_ONLY || type == MassType.Y_MOTION_ONLY) {
				Vector2 c = body.getWorldCenter();
				this.locked.put(body, type == MassType.X_MOTION_ONLY ? c.y : c.x);
				clearVelocity(body, type);
			}
		}
	}

	@Override
	public void postSolve(Step step, World world) {
		for (Map.Entry<Body, Double> e : this.locked.entrySet()) {
			Body body = e.getKey();
			MassType type = body.getMass().getType();
			Vector2 c = body.getWorldCenter();
			if (type == MassType.X_MOTION_ONLY) {
				body.translate(0, e.getValue() - c.y);
			} else if (type == MassType.Y_MOTION_ONLY) {
				body.translate(e.getValue() - c.x, 0);
			}
			clearVelocity(body, type);
		}
	}

	/** Clears the velocity component along the locked axis. */
	private static void clearVelocity(Body body, MassType type) {
		Vector2 v = body.getLinearVelocity();
		if (type == MassType.X_MOTION_ONLY) {
			body.setLinearVelocity(v.x, 0);
		} else if (type == MassType.Y_MOTION_ONLY) {
			body.setLinearVelocity(0, v.y);
		}
	}
}
