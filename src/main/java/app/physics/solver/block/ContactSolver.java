/*
 * Runs a sequential-impulse solver over the contact rows of one body pair. initialize caches, per
 * row, the inverse-mass-weighted Jacobian terms accA to accD and the inverted effective masses in
 * states; applyImpulses warm-starts the velocities from the stored impulses; reset runs one
 * velocity iteration, first over impulses.tangent and then over impulses.normal. A second
 * iteration works on pseudo velocities with impulses.tangent2: integrate or update recompute the
 * masses without the normalY term, integrate also zeroes tangent2, and release and update
 * accumulate it against biased targets. Each pass copies body velocities into local vectors,
 * updates them row by row so later rows see earlier changes, and writes the result back once.
 * bodyA and bodyB are assigned only in initialize and computeEffectiveMass, so one of them must
 * run before the other methods.
 */
package app.physics.solver.block;

import static physics.math.Capsule2.addScaled;
import static physics.math.Capsule2.copy;
import static physics.math.Capsule2.dot;
import static physics.math.Capsule2.scale;
import static physics.math.Capsule2.setZero;
import static physics.math.Capsule2.rotate;
import static physics.math.ContactTuning.MAX_JOINT_ROWS;
import static physics.math.ContactTuning.POSITION_BIAS;
import static physics.math.ContactTuning.VELOCITY_BIAS;

import physics.math.Matrix3;
import physics.math.Vec3;
import app.physics.TimeStep;
import app.physics.solver.ConstraintSolver;
import app.physics.solver2.Manifold2;
import app.physics.solver.pool.Contact;
import app.physics.solver.pool.ContactPool;
import app.physics.solver.context.Impulses;
import app.physics.solver.context.Resource;
import app.physics.solver.state.SolverNode;

/**
 * Solves the contact rows between the two bodies taken from the pool. The per-row data in states
 * is indexed like constraints.contacts, so at most MAX_JOINT_ROWS rows can be active.
 */
public class ContactSolver extends ConstraintSolver {

	/**
	 * Shared context: initialize and computeEffectiveMass reset it and rebind it to this solver's
	 * pool, and clear resets and flushes it, so its state reflects whichever of these ran last.
	 */
	Resource context;
	ContactPool constraints;
	/**
	 * Allocated once and reused every step; states[i] holds the cached acc terms and the inverted
	 * lambdaT and lambdaN for constraints.contacts[i].
	 */
	SolverNode[] states;

	public ContactSolver(Resource context) {
		this.context = context;
		constraints = new ContactPool();
		states = new SolverNode[MAX_JOINT_ROWS];

		for (int i = 0; i < states.length; i++) {
			states[i] = new SolverNode();
		}
	}

	/**
	 * Rebinds the bodies from the pool, then for each row refreshes the manifold flags before
	 * reading them. A row whose lower-limit flag is clear gets zero linear terms, and one whose
	 * upper-limit flag is clear gets zero angular terms, so applyImpulses can add all four terms
	 * without testing flags.
	 */
	@Override
	public void initialize(TimeStep step) {
		context.reset();
		context.bind(step, constraints);

		bodyA = constraints.owner;
		bodyB = constraints.ownerSet;

		// Inverse mass/inertia constants
		double linearInvA = bodyA.inverseMass;
		double linearInvB = bodyB.inverseMass;
		Matrix3 angularInvA = bodyA.inverseInertia;
		Matrix3 angularInvB = bodyB.inverseInertia;

		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Manifold2 manifold = contact.manifold;
			manifold.updateFlags();

			// Inverse-mass-weighted Jacobian terms
			if (manifold.hasLowerLimit()) {
				scale(state.accA, manifold.linearA, linearInvA);
				scale(state.accB, manifold.linearB, linearInvB);
			} else {
				setZero(state.accA);
				setZero(state.accB);
			}
			if (manifold.hasUpperLimit()) {
				rotate(state.accC, manifold.angularA, angularInvA);
				rotate(state.accD, manifold.angularB, angularInvB);
			} else {
				setZero(state.accC);
				setZero(state.accD);
			}

			// lambdaT is the J M^-1 J^T sum for the row, and lambdaN adds contact.normalY to it;
			// for example, inverse masses 1 and 1 with unit linear rows and no angular part give
			// lambdaT 2 and, with normalY 0.5, lambdaN 2.5.
			state.lambdaT = dot(state.accA, manifold.linearA)
					+ dot(state.accB, manifold.linearB)
					+ dot(state.accC, manifold.angularA)
					+ dot(state.accD, manifold.angularB);
			state.lambdaN = state.lambdaT + contact.normalY;

			// Each value is inverted only when nonzero, so a row with no mobility keeps 0 and
			// every later lambda on it is 0; the example above becomes 0.5 and 0.4.
			if (state.lambdaT != 0) {
				state.lambdaT = 1.0 / state.lambdaT;
			}

			if (state.lambdaN != 0) {
				state.lambdaN = 1.0 / state.lambdaN;
			}

		}
	}

	/**
	 * The stored normal and tangent impulses are first rescaled in place by stepRatio times
	 * timeStep, so they keep the scaled values afterwards, and their sum is pushed through the
	 * cached terms, with a plus sign for body A and a minus sign for body B. When that scale is
	 * zero or negative, every row's impulses are reset and the bodies keep their velocities.
	 * Example: normal 2 and tangent 1 with scale 0.5 become 1 and 0.5, and a total of 1.5 is
	 * applied.
	 */
	@Override
	public void applyImpulses(TimeStep step) {

		// Warm-start scale for this step
		double invStep = context.stepRatio() * step.timeStep;

		// No warm starting: clear the accumulated impulses
		if (invStep <= 0) {
			for (int inc = 0; inc < constraints.next; inc++) {
				Contact contact = constraints.contacts[inc];
				Impulses impulses = contact.owner;
				impulses.reset();
			}

			return;
		}

		Vec3 linearVelocityA = new Vec3();
		Vec3 linearVelocityB = new Vec3();
		Vec3 angularVelocityA = new Vec3();
		Vec3 angularVelocityB = new Vec3();
		copy(linearVelocityA, bodyA.linearVelocity);
		copy(linearVelocityB, bodyB.linearVelocity);
		copy(angularVelocityA, bodyA.angularVelocity);
		copy(angularVelocityB, bodyB.angularVelocity);

		// Apply the scaled accumulated impulses
		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			// Solver impulses
			impulses.normal *= invStep;
			impulses.tangent *= invStep;

			// Both impulses act through the same cached row terms.
			double total = impulses.normal + impulses.tangent;
			addScaled(linearVelocityA, linearVelocityA, state.accA, total);
			addScaled(linearVelocityB, linearVelocityB, state.accB, -total);
			addScaled(angularVelocityA, angularVelocityA, state.accC, total);
			addScaled(angularVelocityB, angularVelocityB, state.accD, -total);

		}

		copy(bodyA.linearVelocity, linearVelocityA);
		copy(bodyB.linearVelocity, linearVelocityB);
		copy(bodyA.angularVelocity, angularVelocityA);
		copy(bodyB.angularVelocity, angularVelocityB);
	}

	/**
	 * Both passes work on the same local velocity copies, so the normal pass already sees the
	 * tangent corrections. Each row adds its lambda to the accumulated impulse, clamps the total,
	 * and applies only the clamped change.
	 */
	@Override
	public void reset() {
		Vec3 linearVelocityA = new Vec3();
		Vec3 linearVelocityB = new Vec3();
		Vec3 angularVelocityA = new Vec3();
		Vec3 angularVelocityB = new Vec3();
		copy(linearVelocityA, bodyA.linearVelocity);
		copy(linearVelocityB, bodyB.linearVelocity);
		copy(angularVelocityA, bodyA.angularVelocity);
		copy(angularVelocityB, bodyB.angularVelocity);

		// Sequential impulses for friction
		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;
			// Rows whose offsetY is 0 are skipped and keep their previous tangent impulse, instead
			// of being clamped to zero.
			if (contact.offsetY == 0)
				continue;

			double sum = 0;
			sum += dot(linearVelocityA, manifold.linearA);
			sum -= dot(linearVelocityB, manifold.linearB);
			sum += dot(angularVelocityA, manifold.angularA);
			sum -= dot(angularVelocityB, manifold.angularB);
			// The relative velocity is J times v, with body B's terms subtracted; lambdaT turns
			// the velocity error, -offsetX minus sum, into an impulse.
			double lambda = (-contact.offsetX - sum) * state.lambdaT;

			double oldImpulse = impulses.tangent;
			impulses.tangent += lambda;

			// The accumulated tangent impulse stays within [-offsetY, offsetY]. For example, with
			// offsetY 2, old 1.5 and lambda 1 the sum is 2.5, which is clamped to 2, so only 0.5
			// is applied.
			if (impulses.tangent < -contact.offsetY) {
				impulses.tangent = -contact.offsetY;
			} else if (impulses.tangent > contact.offsetY) {
				impulses.tangent = contact.offsetY;
			}

			// Impulse change after clamping
			double impulseDelta = impulses.tangent - oldImpulse;

			// Apply the impulse change
			if (manifold.hasLowerLimit()) {
				addScaled(linearVelocityA, linearVelocityA, state.accA, impulseDelta);
				addScaled(linearVelocityB, linearVelocityB, state.accB, -impulseDelta);
			}
			if (manifold.hasUpperLimit()) {
				addScaled(angularVelocityA, angularVelocityA, state.accC, impulseDelta);
				addScaled(angularVelocityB, angularVelocityB, state.accD, -impulseDelta);
			}

		}

		// Sequential impulses for normal separation
		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			// Relative linear velocity along the Jacobian
			double sum = 0;
			sum += dot(linearVelocityA, manifold.linearA);
			sum -= dot(linearVelocityB, manifold.linearB);

			// Relative angular velocity along the Jacobian
			sum += dot(angularVelocityA, manifold.angularA);
			sum -= dot(angularVelocityB, manifold.angularB);
			// The impulses.normal * normalY term pairs with the normalY that initialize added to
			// lambdaN.
			double lambda = (contact.normalX - sum - impulses.normal * contact.normalY) * state.lambdaN;

			// The accumulated normal impulse is clamped to [frictionA, frictionB]. For example,
			// with frictionA 0, old 0.3 and lambda -1 the sum is -0.7, which is clamped to 0, so
			// the applied change is -0.3.
			double oldImpulse = impulses.normal;
			impulses.normal += lambda;

			if (impulses.normal < contact.frictionA) {
				impulses.normal = contact.frictionA;
			} else if (impulses.normal > contact.frictionB) {
				impulses.normal = contact.frictionB;
			}

			// Impulse change after clamping
			double impulseDelta = impulses.normal - oldImpulse;

			// Apply the impulse change
			if (manifold.hasLowerLimit()) {
				addScaled(linearVelocityA, linearVelocityA, state.accA, impulseDelta);
				addScaled(linearVelocityB, linearVelocityB, state.accB, -impulseDelta);
			}
			if (manifold.hasUpperLimit()) {
				addScaled(angularVelocityA, angularVelocityA, state.accC, impulseDelta);
				addScaled(angularVelocityB, angularVelocityB, state.accD, -impulseDelta);
			}

		}

		copy(bodyA.linearVelocity, linearVelocityA);
		copy(bodyB.linearVelocity, linearVelocityB);
		copy(bodyA.angularVelocity, angularVelocityA);
		copy(bodyB.angularVelocity, angularVelocityB);

	}

	/**
	 * Sums linearA and angularA of every row, weighted by its normal impulse and skipping any part
	 * whose flag is clear, then stores the sums times step.warmStartScale in the context. Only
	 * body A's Jacobian and only impulses.normal contribute, and the flags are those last set by
	 * initialize.
	 */
	@Override
	public void prepare(TimeStep step) {
		Vec3 linearResult = new Vec3();
		Vec3 angularResult = new Vec3();

		for (int inc = 0; inc < constraints.next; inc++) {
			Contact contact = constraints.contacts[inc];
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			if (manifold.hasLowerLimit()) {
				addScaled(linearResult, linearResult, manifold.linearA, impulses.normal);
			}
			if (manifold.hasUpperLimit()) {
				addScaled(angularResult, angularResult, manifold.angularA, impulses.normal);
			}
		}

		scale(context.linearImpulse, linearResult, step.warmStartScale);
		scale(context.angularImpulse, angularResult, step.warmStartScale);
	}

	/**
	 * Rebuilds the acc terms and lambdaN for the pseudo-velocity passes. Unlike initialize, it
	 * neither refreshes nor tests the manifold flags, adds no normalY, and leaves lambdaT alone,
	 * so lambdaN is the plain J M^-1 J^T sum, inverted when nonzero.
	 */
	public void computeEffectiveMass() {

		// Prepare and bind to the internal pool
		context.reset();
		// Binds the pool without a time step, unlike initialize.
		context.bind(constraints);

		bodyA = constraints.owner;
		bodyB = constraints.ownerSet;

		// Inverse mass/inertia constants
		Matrix3 angularInvA = bodyA.inverseInertia;
		Matrix3 angularInvB = bodyB.inverseInertia;
		double linearInvA = bodyA.inverseMass;
		double linearInvB = bodyB.inverseMass;

		copy(angularInvA, bodyA.inverseInertia);
		copy(angularInvB, bodyB.inverseInertia);

		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			// Inverse-mass-weighted Jacobian terms
			scale(state.accA, manifold.linearA, linearInvA);
			scale(state.accB, manifold.linearB, linearInvB);
			rotate(state.accC, manifold.angularA, angularInvA);
			rotate(state.accD, manifold.angularB, angularInvB);

			state.lambdaN = dot(state.accA, manifold.linearA)
					+ dot(state.accB, manifold.linearB)
					+ dot(state.accC, manifold.angularA)
					+ dot(state.accD, manifold.angularB);

			if (state.lambdaN != 0) {
				state.lambdaN = 1.0 / state.lambdaN;
			}

		}
	}

	/**
	 * Starts a position solve: it recomputes the masses, then zeroes tangent2 on every row so that
	 * release accumulates from nothing.
	 */
	@Override
	public void integrate(TimeStep step) {
		computeEffectiveMass();

		for (int inc = 0; inc < constraints.next; inc++) {
			Contact contact = constraints.contacts[inc];
			Impulses impulses = contact.owner;
			impulses.tangent2 = 0;
		}
	}

	/**
	 * Starts from the bodies' pseudo velocities, targets normalX times POSITION_BIAS, accumulates
	 * tangent2 clamped to [frictionA, frictionB], and copies the result back into the bodies. It
	 * uses whichever lambdaN and acc terms were computed last, so integrate or update must run
	 * first to get masses without normalY.
	 */
	@Override
	public void release() {
		Vec3 pseudoLinearA = new Vec3();
		Vec3 pseudoLinearB = new Vec3();
		Vec3 pseudoAngularA = new Vec3();
		Vec3 pseudoAngularB = new Vec3();
		copy(pseudoLinearA, bodyA.pseudoLinearVelocity);
		copy(pseudoLinearB, bodyB.pseudoLinearVelocity);
		copy(pseudoAngularA, bodyA.pseudoAngularVelocity);
		copy(pseudoAngularB, bodyB.pseudoAngularVelocity);

		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			// Relative pseudo-velocity along the Jacobian
			double sum = 0;
			sum += dot(pseudoLinearA, manifold.linearA);
			sum -= dot(pseudoLinearB, manifold.linearB);
			sum += dot(pseudoAngularA, manifold.angularA);
			sum -= dot(pseudoAngularB, manifold.angularB);
			// There is no normalY term here, which matches the lambdaN from computeEffectiveMass.
			double lambda = (contact.normalX * POSITION_BIAS - sum) * state.lambdaN;

			double oldImpulse = impulses.tangent2;
			impulses.tangent2 += lambda;

			if (impulses.tangent2 < contact.frictionA) {
				impulses.tangent2 = contact.frictionA;
			} else if (impulses.tangent2 > contact.frictionB) {
				impulses.tangent2 = contact.frictionB;
			}

			// Impulse change after clamping
			double impulseDelta = impulses.tangent2 - oldImpulse;

			// Apply the impulse change
			addScaled(pseudoLinearA, pseudoLinearA, state.accA, impulseDelta);
			addScaled(pseudoLinearB, pseudoLinearB, state.accB, -impulseDelta);
			addScaled(pseudoAngularA, pseudoAngularA, state.accC, impulseDelta);
			addScaled(pseudoAngularB, pseudoAngularB, state.accD, -impulseDelta);

		}

		copy(bodyA.pseudoLinearVelocity, pseudoLinearA);
		copy(bodyB.pseudoLinearVelocity, pseudoLinearB);
		copy(bodyA.pseudoAngularVelocity, pseudoAngularA);
		copy(bodyB.pseudoAngularVelocity, pseudoAngularB);
	}

	/**
	 * Performs the same iteration as release, but targets normalX times VELOCITY_BIAS and starts
	 * from freshly created vectors rather than the bodies' pseudo velocities. The resulting
	 * vectors go to the bodies' correction methods instead of being copied over. tangent2 is not
	 * cleared, so it continues from the previous pass.
	 */
	@Override
	public void update(TimeStep step) {
		computeEffectiveMass();

		Vec3 pseudoLinearA = new Vec3();
		Vec3 pseudoLinearB = new Vec3();
		Vec3 pseudoAngularA = new Vec3();
		Vec3 pseudoAngularB = new Vec3();

		for (int inc = 0; inc < constraints.next; inc++) {

			// Contact data
			Contact contact = constraints.contacts[inc];
			SolverNode state = states[inc];

			// Solver information
			Impulses impulses = contact.owner;
			Manifold2 manifold = contact.manifold;

			// Relative pseudo-velocity along the Jacobian
			double sum = 0;
			sum += dot(pseudoLinearA, manifold.linearA);
			sum -= dot(pseudoLinearB, manifold.linearB);
			sum += dot(pseudoAngularA, manifold.angularA);
			sum -= dot(pseudoAngularB, manifold.angularB);
			double lambda = (contact.normalX * VELOCITY_BIAS - sum) * state.lambdaN;

			double oldImpulse = impulses.tangent2;
			impulses.tangent2 += lambda;

			if (impulses.tangent2 < contact.frictionA) {
				impulses.tangent2 = contact.frictionA;
			} else if (impulses.tangent2 > contact.frictionB) {
				impulses.tangent2 = contact.frictionB;
			}

			// Impulse change after clamping
			double impulseDelta = impulses.tangent2 - oldImpulse;

			// Apply the impulse change
			addScaled(pseudoLinearA, pseudoLinearA, state.accA, impulseDelta);
			addScaled(pseudoLinearB, pseudoLinearB, state.accB, -impulseDelta);
			addScaled(pseudoAngularA, pseudoAngularA, state.accC, impulseDelta);
			addScaled(pseudoAngularB, pseudoAngularB, state.accD, -impulseDelta);

		}

		// Correct rigid body pseudo velocities
		bodyA.applyLinearCorrection(pseudoLinearA);
		bodyB.applyLinearCorrection(pseudoLinearB);
		bodyA.applyAngularCorrection(pseudoAngularA);
		bodyB.applyAngularCorrection(pseudoAngularB);
	}

	/**
	 * Only the context is touched; bodies, rows and accumulated impulses stay as they are.
	 */
	@Override
	public void clear() {
		context.reset();
		context.flush();
	}

}
