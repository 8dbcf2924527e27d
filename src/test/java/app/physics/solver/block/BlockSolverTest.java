/*
 * Runs one contact pair of two unit spheres through the sphere collider, manifold basis, contact
 * reducer and the pair's constraint solver. It checks the relative velocity, stored normal
 * impulse, forces written by clear, the friction limit, pseudo-velocity corrections, and warm
 * starting at two step ratios. Each test gets fresh fields, so the bodies start in the same state
 * every time.
 */
package app.physics.solver.block;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import app.physics.TimeStep;
import app.physics.solver.ConstraintSolver;
import app.physics.solver.contact.ContactManifold;
import app.physics.solver.contact.ContactPair;
import app.physics.solver.contact.ContactReducer;
import app.physics.solver.contact.Impulse;
import engine.physics.collision.ContactBuffer;
import engine.physics.collision.narrowphase.SphereSphereCollider;
import physics.broadphase.bodies.AxisList;
import physics.broadphase.bodies.Body2;
import physics.shapes.Sphere;

class BlockSolverTest {

    Body2 a = sphere(1.9, -1, 0);
    Body2 b = sphere(0, 1, 0);
    ContactManifold manifold = new ContactManifold();
    ContactReducer reducer = new ContactReducer(manifold);
    ContactPair pair = new ContactPair(manifold);
    ContactBuffer buffer = new ContactBuffer();
    TimeStep step = new TimeStep();

    /**
     * The shape's transform is the body's own transform object, so moving the body also moves the
     * shape. Each sphere has radius 1, inverse mass 1 and friction 0.5.
     */
    static Body2 sphere(double x, double vx, double vy) {
        Body2 b = new Body2();
        b.body = new AxisList();
        b.body.inverseMass = 1;
        b.transform = b.body.transform;
        b.transform.position.set(x, 0, 0);
        b.body.linearVelocity.set(vx, vy, 0);
        b.shape = new Sphere(1);
        b.friction = 0.5;
        return b;
    }

    // Two unit spheres overlapping by 0.1 along x, closing at speed 2.
    ConstraintSolver start() {
        // An inverseDt of 60 means a step of 1/60. A dtRatio of 1 warm starts with the full stored
        // impulse.
        step.inverseDt = 60;
        step.dtRatio = 1;
        pair.setBodies(a, b);
        // The collider fills buffer first. The manifold basis and the reducer both read from it,
        // so these three calls must stay in this order.
        new SphereSphereCollider().collideOriented(buffer, a.shape, b.shape, a.transform, b.transform, null);
        manifold.buildBasis(buffer.workspace);
        reducer.loadBatch(buffer, a.transform, b.transform);
        ConstraintSolver solver = pair.solver;
        solver.initialize(step);
        solver.applyImpulses(step);
        for (int i = 0; i < 10; i++) {
            solver.reset();
        }
        return solver;
    }

    // The normal row separates the bodies at the Baumgarte speed (0.1 - slop) * 0.2 * 60, and the
    // impulse is handed on as equal and opposite forces, then warm starts the next step.
    @Test
    void contactStepSeparatesBodiesAndWarmStarts() {
        ConstraintSolver solver = start();
        assertEquals(1.08, a.body.linearVelocity.x - b.body.linearVelocity.x, 1e-12);
        // Moving the relative velocity from -2 to +1.08 is a change of 3.08. With two unit inverse
        // masses, the effective mass is 1/2, so the impulse is 1.54. That takes a from -1 to 0.54
        // and b from 1 to -0.54.
        assertEquals(1.54, manifold.points[0].impulse.normal, 1e-12);
        solver.clear();
        // The forces written by clear equal the 1.54 impulse, positive on a and negative on b.
        assertEquals(1.54, a.body.constraintForce.x, 1e-12);
        assertEquals(-1.54, b.body.constraintForce.x, 1e-12);

        a.body.linearVelocity.set(-1, 0, 0);
        b.body.linearVelocity.set(1, 0, 0);
        // reduceContacts keeps the cached point, so its 1.54 impulse is applied first: -1 + 1.54 =
        // 0.54 for a. That already gives the 1.08 target, so nothing more is added.
        reducer.reduceContacts(buffer, a.transform, b.transform);
        solver.initialize(step);
        solver.applyImpulses(step);
        assertEquals(0.54, a.body.linearVelocity.x, 1e-12);
    }

    @Test
    void frictionStaysInsideTheConeOfTheNormalImpulse() {
        // A relative tangential speed of 5 is more than friction can stop in one step. The
        // friction impulse therefore reaches its limit of 0.5 times the normal impulse.
        a.body.linearVelocity.set(-1, 5, 0);
        start();
        Impulse impulse = manifold.points[0].impulse;
        // The friction and rolling parts lie along two tangent directions, so their combined size
        // is the hypotenuse.
        double tangent = Math.hypot(impulse.friction, impulse.rolling);
        assertTrue(tangent > 0);
        assertEquals(0.5 * impulse.normal, tangent, 1e-9);
    }

    // The position passes push the pseudo velocities apart toward separation - slop, damped by
    // the correction rates.
    @Test
    void positionPassesCorrectPseudoVelocities() {
        ConstraintSolver solver = start();
        solver.integrate(step);
        solver.release();
        // The separation error is 0.1 - 0.01 = 0.09. Times the 0.2 rate, that gives 0.018 of
        // relative pseudo velocity, split as 0.009 to each of the equal masses.
        assertEquals(0.009, a.body.pseudoLinearVelocity.x, 1e-12);
        assertEquals(-0.009, b.body.pseudoLinearVelocity.x, 1e-12);
        solver.update(step);
        // update adds a second 0.009 on top of the first.
        assertEquals(0.018, a.body.pseudoLinearVelocity.x, 1e-12);
    }

    // A step half as long as the last warm starts with half the stored impulse, both in the total
    // kept and in the velocity change applied.
    @Test
    void warmStartAppliesTheImpulseScaledByTheStepRatio() {
        ConstraintSolver solver = start();
        solver.clear();
        a.body.linearVelocity.set(-1, 0, 0);
        b.body.linearVelocity.set(1, 0, 0);
        reducer.reduceContacts(buffer, a.transform, b.transform);
        step.dtRatio = 0.5;
        solver.initialize(step);
        solver.applyImpulses(step);
        // With dtRatio 0.5, the stored 1.54 halves to 0.77. a then moves from -1 to -1 + 0.77 =
        // -0.23.
        assertEquals(0.77, manifold.points[0].impulse.normal, 1e-12);
        assertEquals(-0.23, a.body.linearVelocity.x, 1e-12);
    }
}
