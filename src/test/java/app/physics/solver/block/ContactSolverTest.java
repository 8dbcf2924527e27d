/*
 * Tests ContactSolver with a stub Resource that builds one constraint row along x between two
 * bodies of inverse mass 1. It checks that the row reaches its target, the impulse reported
 * through prepare, that clear calls flush, clamping of the normal and motor impulses, and
 * pseudo-velocity corrections. The Row fields are set before solve, because bind reads them while
 * it fills the pool.
 */
package app.physics.solver.block;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import app.physics.TimeStep;
import app.physics.solver.context.Impulses;
import app.physics.solver.context.Resource;
import app.physics.solver.pool.Contact;
import app.physics.solver.pool.ContactPool;
import physics.broadphase.bodies.AxisList;

class ContactSolverTest {

    // A joint with one row along x between two unit-mass bodies.
    static class Row extends Resource {
        AxisList a = body();
        AxisList b = body();
        Impulses impulses = new Impulses();
        double target;
        double lower = Double.NEGATIVE_INFINITY;
        double upper = Double.POSITIVE_INFINITY;
        double motorTarget;
        double motorLimit;
        int flushed;

        static AxisList body() {
            AxisList body = new AxisList();
            body.inverseMass = 1;
            return body;
        }

        public void reset() {}

        public void bind(TimeStep step, ContactPool pool) {
            bind(pool);
        }

        /**
         * bind rewinds the pool cursor to 0, sets the two bodies, and takes one Contact tied to
         * impulses. lower and upper are written into frictionA and frictionB, and the motor target
         * and limit go to setOffset.
         */
        public void bind(ContactPool pool) {
            pool.next = 0;
            pool.owner = a;
            pool.ownerSet = b;
            Contact row = pool.acquire(impulses);
            row.manifold.linearA.set(1, 0, 0);
            row.manifold.linearB.set(1, 0, 0);
            row.setNormal(target, 0);
            row.frictionA = lower;
            row.frictionB = upper;
            row.setOffset(motorTarget, motorLimit);
        }

        public double stepRatio() {
            return 1;
        }

        /**
         * Counting calls lets a test check that clear flushes exactly once.
         */
        public void flush() {
            flushed++;
        }
    }

    static TimeStep step() {
        TimeStep step = new TimeStep();
        // A timeStep of 1 and a warmStartScale of 60 make the reported impulse easy to trace.
        step.timeStep = 1;
        step.warmStartScale = 60;
        return step;
    }

    /**
     * The solver runs one initialize, one impulse pass and one reset.
     */
    static ContactSolver solve(Row row, TimeStep step) {
        ContactSolver solver = new ContactSolver(row);
        solver.initialize(step);
        solver.applyImpulses(step);
        solver.reset();
        return solver;
    }

    @Test
    void rowReachesItsTargetAndReportsTheImpulse() {
        Row row = new Row();
        row.target = 2;
        TimeStep step = step();
        ContactSolver solver = solve(row, step);
        // A relative target of 2 across two unit masses needs an impulse of 1. That moves a to +1
        // and b to -1.
        assertEquals(1, row.a.linearVelocity.x, 1e-12);
        assertEquals(-1, row.b.linearVelocity.x, 1e-12);
        assertEquals(1, row.impulses.normal, 1e-12);

        solver.prepare(step);
        // 60 is the impulse of 1 multiplied by the step's warmStartScale of 60.
        assertEquals(60, row.linearImpulse.x, 1e-12);
        solver.clear();
        assertEquals(1, row.flushed);
    }

    // The accumulated impulse is held inside the row's bounds; the motor part inside +-offsetY.
    @Test
    void boundsClampTheNormalAndMotorImpulses() {
        Row pushOnly = new Row();
        pushOnly.target = -2;
        pushOnly.lower = 0;
        solve(pushOnly, step());
        // The target of -2 would need an impulse of -1. The lower bound of 0 clamps it to 0, so
        // neither body moves.
        assertEquals(0, pushOnly.impulses.normal);
        assertEquals(0, pushOnly.a.linearVelocity.x);

        Row motor = new Row();
        motor.lower = 0;
        motor.upper = 0;
        motor.motorTarget = -3;
        motor.motorLimit = 0.5;
        solve(motor, step());
        // Bounds of 0 on both sides lock the normal part. The motor target of -3 asks for more
        // than the 0.5 limit, so the motor impulse is held at 0.5.
        assertEquals(0.5, motor.impulses.tangent, 1e-12);
        assertEquals(0.5, motor.a.linearVelocity.x, 1e-12);
    }

    @Test
    void positionPassesCorrectPseudoVelocities() {
        Row row = new Row();
        row.target = 2;
        TimeStep step = step();
        ContactSolver solver = solve(row, step);
        solver.integrate(step);
        solver.release();
        // The first position pass gives a a pseudo velocity of 0.2.
        assertEquals(0.2, row.a.pseudoLinearVelocity.x, 1e-12);
        solver.update(step);
        // update adds another 0.2 to a, and b mirrors it at -0.4.
        assertEquals(0.4, row.a.pseudoLinearVelocity.x, 1e-12);
        assertEquals(-0.4, row.b.pseudoLinearVelocity.x, 1e-12);
    }
}
