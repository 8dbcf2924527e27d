/*
 * Solves contact constraints between two bodies with a block method, where each contact point has
 * one normal row and two tangent rows. initialize fills the shared NodeBuffer from the ContactPair
 * and caches the per-point mass terms in states. The other methods then use those cached terms and
 * the bodyA/bodyB fields that initialize assigns. applyImpulses, reset and release each copy body
 * velocities into locals, sweep every active node, and write the results back. update pushes its
 * pseudo-velocity result into the bodies as a correction, while clear sums the accumulated
 * impulses into the bodies' constraint force and torque.
 */
package app.physics.solver.block;

import physics.math.Capsule2;
import physics.math.ContactTuning;
import physics.math.MathUtil;
import physics.math.Matrix3;
import physics.math.Vec3;
import app.physics.TimeStep;
import app.physics.solver.ConstraintSolver;
import app.physics.solver.contact.ContactPair;
import app.physics.solver.contact.Impulse;
import app.physics.solver.state.SolverState;
import app.physics.solver2.Manifold2;
import app.physics.solver.nodes.Node;
import app.physics.solver.nodes.NodeBuffer;

public class BlockSolver extends ConstraintSolver {
    /**
     * Supplies the constraint rows and warm-start data for each step; initialize, prepare and
     * clear all call into it.
     */
    ContactPair manifoldSet;
    /**
     * Shared with manifoldSet, which fills its nodes, its count and the two bodies.
     */
    NodeBuffer buffer;
    /**
     * Index-aligned with buffer.nodes, so states[i] always caches the mass terms for nodes[i].
     */
    SolverState[] states;
    
    public BlockSolver(ContactPair manifolds) {
        manifoldSet = manifolds;
        buffer = new NodeBuffer();
        // Both arrays hold MAX_POINTS entries, so a buffer.count above MAX_POINTS makes the loops
        // throw ArrayIndexOutOfBoundsException.
        states = new SolverState[ContactTuning.MAX_POINTS];
        for(int i = 0; i < states.length; i++) {
            states[i] = new SolverState();
        }
    }
    
    @Override
    public void initialize(TimeStep step) {
        // This must run before the body fields are read, because buildConstraints is what sets
        // buffer.first and buffer.second.
        manifoldSet.buildConstraints(step, buffer);
        bodyA = buffer.first;
        bodyB = buffer.second;
        double invMassA = bodyA.inverseMass;
        double invMassB = bodyB.inverseMass;
        Matrix3 invInertiaA = bodyA.inverseInertia;
        Matrix3 invInertiaB = bodyB.inverseInertia;
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Manifold2 pairA = node.pairA;
            // The normal row's Jacobian is premultiplied by the inverse mass and inertia here, so
            // each impulse later costs only one scaled add per vector.
            Capsule2.scale(state.dirA, pairA.linearA, invMassA);
            Capsule2.scale(state.dirB, pairA.linearB, invMassB);
            Capsule2.rotate(state.jacA, pairA.angularA, invInertiaA);
            Capsule2.rotate(state.jacB, pairA.angularB, invInertiaB);
            // J M^-1 J^T for the normal row. For example, two unit inverse masses with zero
            // angular terms give 2, which is stored as 0.5.
            state.invMass = invMassA + invMassB + Capsule2.dot(state.jacA, pairA.angularA) + Capsule2.dot(state.jacB, pairA.angularB);
            // A zero sum, as between two immovable bodies, stays 0, so every later lambdaN comes
            // out 0 and the point applies no normal impulse.
            if(state.invMass != 0) {
                state.invMass = 1 / state.invMass;
            }
            Manifold2 pairB = node.pairB;
            Manifold2 pairC = node.pairC;
            Capsule2.scale(state.impA, pairB.linearA, invMassA);
            Capsule2.scale(state.impB, pairB.linearB, invMassB);
            Capsule2.scale(state.tangC, pairC.linearA, invMassA);
            Capsule2.scale(state.tangD, pairC.linearB, invMassB);
            Capsule2.rotate(state.tangA, pairB.angularA, invInertiaA);
            Capsule2.rotate(state.tangB, pairB.angularB, invInertiaB);
            Capsule2.rotate(state.massA, pairC.angularA, invInertiaA);
            Capsule2.rotate(state.massB, pairC.angularB, invInertiaB);
            // This is the symmetric 2x2 effective mass of the two tangent rows (pairB and pairC),
            // and k12 couples them through the angular terms.
            double k11 = invMassA + invMassB + Capsule2.dot(state.tangA, pairB.angularA) + Capsule2.dot(state.tangB, pairB.angularB);
            double k12 = Capsule2.dot(state.tangA, pairC.angularA) + Capsule2.dot(state.tangB, pairC.angularB);
            double k21 = k12;
            double k22 = invMassA + invMassB + Capsule2.dot(state.massA, pairC.angularA) + Capsule2.dot(state.massB, pairC.angularB);
            // invert the 2x2 tangent effective mass matrix
            double det = k11 * k22 - k12 * k21;
            // A singular matrix leaves det at 0, so all four stored entries become 0 and the
            // tangent rows apply no impulse.
            if(det != 0) {
                det = 1 / det;
            }
            // Example: with k11=2, k12=1 and k22=3, det is 5 and its inverse 0.2, giving stored
            // entries 0.6, -0.2, -0.2 and 0.4.
            state.k11 = k22 * det;
            state.k12 = -k12 * det;
            state.k21 = -k21 * det;
            state.k22 = k11 * det;
        }
    }
    
    /**
     * Warm start. It rescales each node's stored impulses by step.dtRatio and applies them to both
     * bodies' velocities before iteration begins.
     */
    @Override
    public void applyImpulses(TimeStep step) {
        Vec3 linearA = new Vec3();
        Vec3 linearB = new Vec3();
        Vec3 angularA = new Vec3();
        Vec3 angularB = new Vec3();
        // The velocities are worked on in locals and written back only at the end, so every node
        // in the loop sees the changes made by earlier nodes.
        Capsule2.copy(linearA, bodyA.linearVelocity);
        Capsule2.copy(linearB, bodyB.linearVelocity);
        Capsule2.copy(angularA, bodyA.angularVelocity);
        Capsule2.copy(angularB, bodyB.angularVelocity);
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            Impulse impulse = node.target;
            SolverState state = states[i];
            Manifold2 pairB = node.pairB;
            Manifold2 pairC = node.pairC;
            double impulseA = impulse.normal;
            // The stored combined tangent vector from clear is projected back onto each tangent
            // row's linear A part to recover separate friction and rolling amounts.
            double impulseB = Capsule2.dot(impulse.jacobian, pairB.linearA);
            double impulseC = Capsule2.dot(impulse.jacobian, pairC.linearA);
            impulse.friction = impulseB;
            impulse.rolling = impulseC;
            // The stored totals are rescaled by dtRatio, and the amounts applied below are the
            // rescaled ones.
            impulse.normal *= step.dtRatio;
            impulse.friction *= step.dtRatio;
            impulse.rolling *= step.dtRatio;
            impulseA = impulse.normal;
            impulseB = impulse.friction;
            impulseC = impulse.rolling;
            // Body A receives +lambda and body B receives -lambda along each row, so the two
            // bodies get equal and opposite impulses.
            Capsule2.addScaled(linearA, linearA, state.dirA, impulseA);
            Capsule2.addScaled(linearA, linearA, state.impA, impulseB);
            Capsule2.addScaled(linearA, linearA, state.tangC, impulseC);
            Capsule2.addScaled(linearB, linearB, state.dirB, -impulseA);
            Capsule2.addScaled(linearB, linearB, state.impB, -impulseB);
            Capsule2.addScaled(linearB, linearB, state.tangD, -impulseC);
            Capsule2.addScaled(angularA, angularA, state.jacA, impulseA);
            Capsule2.addScaled(angularA, angularA, state.tangA, impulseB);
            Capsule2.addScaled(angularA, angularA, state.massA, impulseC);
            Capsule2.addScaled(angularB, angularB, state.jacB, -impulseA);
            Capsule2.addScaled(angularB, angularB, state.tangB, -impulseB);
            Capsule2.addScaled(angularB, angularB, state.massB, -impulseC);
        }
        Capsule2.copy(bodyA.linearVelocity, linearA);
        Capsule2.copy(bodyB.linearVelocity, linearB);
        Capsule2.copy(bodyA.angularVelocity, angularA);
        Capsule2.copy(bodyB.angularVelocity, angularB);
    }
    
    /**
     * One velocity iteration. It first solves both tangent rows of every node as a 2x2 block, then
     * solves every normal row, with each result clamped as an accumulated total.
     */
    @Override
    public void reset() {
        Vec3 linearA = new Vec3();
        Vec3 linearB = new Vec3();
        Vec3 angularA = new Vec3();
        Vec3 angularB = new Vec3();
        Capsule2.copy(linearA, bodyA.linearVelocity);
        Capsule2.copy(linearB, bodyB.linearVelocity);
        Capsule2.copy(angularA, bodyA.angularVelocity);
        Capsule2.copy(angularB, bodyB.angularVelocity);
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Impulse impulse = node.target;
            double jvB = 0;
            double jvC = 0;
            Manifold2 pairB = node.pairB;
            jvB += Capsule2.dot(linearA, pairB.linearA);
            jvB -= Capsule2.dot(linearB, pairB.linearB);
            jvB += Capsule2.dot(angularA, pairB.angularA);
            jvB -= Capsule2.dot(angularB, pairB.angularB);
            Manifold2 pairC = node.pairC;
            jvC += Capsule2.dot(linearA, pairC.linearA);
            jvC -= Capsule2.dot(linearB, pairC.linearB);
            jvC += Capsule2.dot(angularA, pairC.angularA);
            jvC -= Capsule2.dot(angularB, pairC.angularB);
            // The inverse tangent matrix from initialize turns the relative tangent velocities jvB
            // and jvC into the impulse that would cancel them.
            double lambdaB = -(jvB * state.k11 + jvC * state.k12);
            double lambdaC = -(jvB * state.k21 + jvC * state.k22);
            double oldFriction = impulse.friction;
            double oldRolling = impulse.rolling;
            impulse.friction += lambdaB;
            impulse.rolling += lambdaC;
            // clamp the tangent impulse to the friction cone
            double maximum = node.tangentImpulse * impulse.normal;
            // The tangent limit is tangentImpulse times the normal total so far, and a zero normal
            // (a separated point) zeroes both tangent impulses.
            if(maximum == 0) {
                impulse.friction = 0;
                impulse.rolling = 0;
            } else {
                double magnitude = impulse.friction * impulse.friction + impulse.rolling * impulse.rolling;
                // Only the accumulated totals are clamped. Example: with limit 2 and totals (3,
                // 4), the magnitude squared 25 exceeds 4, so scale is 2/5 and the totals become
                // (1.2, 1.6).
                if(magnitude > maximum * maximum) {
                    double scale = maximum / MathUtil.sqrt(magnitude);
                    impulse.friction = impulse.friction * scale;
                    impulse.rolling = impulse.rolling * scale;
                }
            }
            // Only the change in the clamped total is applied, so velocity never takes an impulse
            // that the clamp removed.
            lambdaB = impulse.friction - oldFriction;
            lambdaC = impulse.rolling - oldRolling;
            Capsule2.addScaled(linearA, linearA, state.impA, lambdaB);
            Capsule2.addScaled(linearA, linearA, state.tangC, lambdaC);
            Capsule2.addScaled(linearB, linearB, state.impB, -lambdaB);
            Capsule2.addScaled(linearB, linearB, state.tangD, -lambdaC);
            Capsule2.addScaled(angularA, angularA, state.tangA, lambdaB);
            Capsule2.addScaled(angularA, angularA, state.massA, lambdaC);
            Capsule2.addScaled(angularB, angularB, state.tangB, -lambdaB);
            Capsule2.addScaled(angularB, angularB, state.massB, -lambdaC);
        }
        // The normal pass runs after every tangent row, so the friction limits above used the
        // normal totals from the previous iteration.
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Impulse impulse = node.target;
            double jvN = 0;
            Manifold2 pairA = node.pairA;
            jvN += Capsule2.dot(linearA, pairA.linearA);
            jvN -= Capsule2.dot(linearB, pairA.linearB);
            jvN += Capsule2.dot(angularA, pairA.angularA);
            jvN -= Capsule2.dot(angularB, pairA.angularB);
            // node.impulse is the target relative normal velocity. Example: target 0, jvN -2 and
            // invMass 0.5 give lambdaN 1.
            double lambdaN = (node.impulse - jvN) * state.invMass;
            double oldNormal = impulse.normal;
            impulse.normal += lambdaN;
            // The normal total may only push. Example: a total of 1 with lambdaN -3 clamps to 0,
            // and only -1 is applied.
            if(impulse.normal < 0) {
                impulse.normal = 0;
            }
            lambdaN = impulse.normal - oldNormal;
            Capsule2.addScaled(linearA, linearA, state.dirA, lambdaN);
            Capsule2.addScaled(linearB, linearB, state.dirB, -lambdaN);
            Capsule2.addScaled(angularA, angularA, state.jacA, lambdaN);
            Capsule2.addScaled(angularB, angularB, state.jacB, -lambdaN);
        }
        Capsule2.copy(bodyA.linearVelocity, linearA);
        Capsule2.copy(bodyB.linearVelocity, linearB);
        Capsule2.copy(bodyA.angularVelocity, angularA);
        Capsule2.copy(bodyB.angularVelocity, angularB);
    }
    
    /**
     * Ignores the step and delegates to the no-argument prepare.
     */
    @Override
    public void prepare(TimeStep step) {
        prepare();
    }
    
    /**
     * Refreshes the manifold and warm-start data, then recomputes only the normal-row cache; the
     * tangent terms and the 2x2 inverse stay as initialize left them.
     */
    public void prepare() {
        manifoldSet.updateManifold();
        manifoldSet.buildWarmStart(buffer);
        double invMassA = bodyA.inverseMass;
        double invMassB = bodyB.inverseMass;
        Matrix3 invInertiaA = bodyA.inverseInertia;
        Matrix3 invInertiaB = bodyB.inverseInertia;
        // This repeats the normal-row part of initialize, because buildWarmStart may have replaced
        // the normal Jacobians.
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Manifold2 pairA = node.pairA;
            Capsule2.scale(state.dirA, pairA.linearA, invMassA);
            Capsule2.scale(state.dirB, pairA.linearB, invMassB);
            Capsule2.rotate(state.jacA, pairA.angularA, invInertiaA);
            Capsule2.rotate(state.jacB, pairA.angularB, invInertiaB);
            state.invMass = invMassA + invMassB + Capsule2.dot(state.jacA, pairA.angularA) + Capsule2.dot(state.jacB, pairA.angularB);
            if(state.invMass != 0) {
                state.invMass = 1 / state.invMass;
            }
        }
    }
    
    /**
     * Refreshes the normal rows and zeroes every restitution total, which release and update then
     * build up from 0.
     */
    @Override
    public void integrate(TimeStep step) {
        prepare();
        for(int i = 0; i < buffer.count; i++) {
            buffer.nodes[i].target.restitution = 0;
        }
    }
    
    /**
     * Iterates the normal rows against the bodies' pseudo velocities, accumulating into
     * impulse.restitution instead of impulse.normal.
     */
    @Override
    public void release() {
        Vec3 pseudoLinearA = new Vec3();
        Vec3 pseudoLinearB = new Vec3();
        Vec3 pseudoAngularA = new Vec3();
        Vec3 pseudoAngularB = new Vec3();
        Capsule2.copy(pseudoLinearA, bodyA.pseudoLinearVelocity);
        Capsule2.copy(pseudoLinearB, bodyB.pseudoLinearVelocity);
        Capsule2.copy(pseudoAngularA, bodyA.pseudoAngularVelocity);
        Capsule2.copy(pseudoAngularB, bodyB.pseudoAngularVelocity);
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Impulse impulse = node.target;
            double jvN = 0;
            Manifold2 pairA = node.pairA;
            jvN += Capsule2.dot(pseudoLinearA, pairA.linearA);
            jvN -= Capsule2.dot(pseudoLinearB, pairA.linearB);
            jvN += Capsule2.dot(pseudoAngularA, pairA.angularA);
            jvN -= Capsule2.dot(pseudoAngularB, pairA.angularB);
            // Each correction impulse is damped by VELOCITY_CORRECTION_RATE, but the non-negative
            // clamp below still applies to the total.
            double lambdaN = (node.impulse - jvN) * state.invMass * ContactTuning.VELOCITY_CORRECTION_RATE;
            double oldRestitution = impulse.restitution;
            // release and update both add to this same total, so their corrections clamp together
            // until integrate zeroes it.
            impulse.restitution += lambdaN;
            if(impulse.restitution < 0) {
                impulse.restitution = 0;
            }
            lambdaN = impulse.restitution - oldRestitution;
            Capsule2.addScaled(pseudoLinearA, pseudoLinearA, state.dirA, lambdaN);
            Capsule2.addScaled(pseudoLinearB, pseudoLinearB, state.dirB, -lambdaN);
            Capsule2.addScaled(pseudoAngularA, pseudoAngularA, state.jacA, lambdaN);
            Capsule2.addScaled(pseudoAngularB, pseudoAngularB, state.jacB, -lambdaN);
        }
        Capsule2.copy(bodyA.pseudoLinearVelocity, pseudoLinearA);
        Capsule2.copy(bodyB.pseudoLinearVelocity, pseudoLinearB);
        Capsule2.copy(bodyA.pseudoAngularVelocity, pseudoAngularA);
        Capsule2.copy(bodyB.pseudoAngularVelocity, pseudoAngularB);
    }
    
    /**
     * Position pass. It solves the normal rows against fresh local vectors instead of the bodies'
     * stored pseudo velocities, and hands the result to the bodies as corrections.
     */
    @Override
    public void update(TimeStep step) {
        prepare();
        Vec3 pseudoLinearA = new Vec3();
        Vec3 pseudoLinearB = new Vec3();
        Vec3 pseudoAngularA = new Vec3();
        Vec3 pseudoAngularB = new Vec3();
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            SolverState state = states[i];
            Impulse impulse = node.target;
            double jvN = 0;
            Manifold2 pairA = node.pairA;
            jvN += Capsule2.dot(pseudoLinearA, pairA.linearA);
            jvN -= Capsule2.dot(pseudoLinearB, pairA.linearB);
            jvN += Capsule2.dot(pseudoAngularA, pairA.angularA);
            jvN -= Capsule2.dot(pseudoAngularB, pairA.angularB);
            // Each impulse is damped by POSITION_CORRECTION_RATE, in the same way that release
            // uses VELOCITY_CORRECTION_RATE.
            double lambdaN = (node.impulse - jvN) * state.invMass * ContactTuning.POSITION_CORRECTION_RATE;
            double oldRestitution = impulse.restitution;
            impulse.restitution += lambdaN;
            if(impulse.restitution < 0) {
                impulse.restitution = 0;
            }
            lambdaN = impulse.restitution - oldRestitution;
            Capsule2.addScaled(pseudoLinearA, pseudoLinearA, state.dirA, lambdaN);
            Capsule2.addScaled(pseudoLinearB, pseudoLinearB, state.dirB, -lambdaN);
            Capsule2.addScaled(pseudoAngularA, pseudoAngularA, state.jacA, lambdaN);
            Capsule2.addScaled(pseudoAngularB, pseudoAngularB, state.jacB, -lambdaN);
        }
        // The summed corrections go to the bodies' own correction methods instead of being copied
        // into velocity fields.
        bodyA.applyLinearCorrection(pseudoLinearA);
        bodyB.applyLinearCorrection(pseudoLinearB);
        bodyA.applyAngularCorrection(pseudoAngularA);
        bodyB.applyAngularCorrection(pseudoAngularB);
    }

    /**
     * Sums every node's normal, friction and rolling impulses along their Jacobian rows into force
     * and torque totals, and stores the tangent vector that applyImpulses reads back.
     */
    @Override
    public void clear() {
        Vec3 linearA = new Vec3();
        Vec3 angularA = new Vec3();
        Vec3 angularB = new Vec3();
        for(int i = 0; i < buffer.count; i++) {
            Node node = buffer.nodes[i];
            Impulse impulse = node.target;
            Manifold2 pairA = node.pairA;
            Manifold2 pairB = node.pairB;
            Manifold2 pairC = node.pairC;
            double normalImpulse = impulse.normal;
            double frictionImpulse = impulse.friction;
            double rollingImpulse = impulse.rolling;
            // store the combined tangent impulse for warm starting
            Vec3 combinedJac = new Vec3();
            Capsule2.setZero(combinedJac);
            Capsule2.addScaled(combinedJac, combinedJac, pairB.linearA, frictionImpulse);
            Capsule2.addScaled(combinedJac, combinedJac, pairC.linearA, rollingImpulse);
            Capsule2.copy(impulse.jacobian, combinedJac);
            // Each impulse is weighted by its row's linear A and both angular parts, and the
            // totals are gathered over all nodes before touching the bodies.
            Capsule2.addScaled(linearA, linearA, pairA.linearA, normalImpulse);
            Capsule2.addScaled(angularA, angularA, pairA.angularA, normalImpulse);
            Capsule2.addScaled(angularB, angularB, pairA.angularB, normalImpulse);
            Capsule2.addScaled(linearA, linearA, pairB.linearA, frictionImpulse);
            Capsule2.addScaled(angularA, angularA, pairB.angularA, frictionImpulse);
            Capsule2.addScaled(angularB, angularB, pairB.angularB, frictionImpulse);
            Capsule2.addScaled(linearA, linearA, pairC.linearA, rollingImpulse);
            Capsule2.addScaled(angularA, angularA, pairC.angularA, rollingImpulse);
            Capsule2.addScaled(angularB, angularB, pairC.angularB, rollingImpulse);
        }
        // The totals are added to bodyA's constraint force and torque and subtracted from bodyB's.
        Capsule2.add(bodyA.constraintForce, bodyA.constraintForce, linearA);
        Capsule2.add(bodyA.constraintTorque, bodyA.constraintTorque, angularA);
        Capsule2.sub(bodyB.constraintForce, bodyB.constraintForce, linearA);
        Capsule2.sub(bodyB.constraintTorque, bodyB.constraintTorque, angularB);
        // The manifold is updated again only after the impulses have been stored.
        manifoldSet.updateManifold();
    }

    /**
     * Nothing to do at the end of a step.
     */
    @Override
    public void finish(TimeStep step) {}
}
