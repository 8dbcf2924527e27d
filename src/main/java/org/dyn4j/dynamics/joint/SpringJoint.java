package org.dyn4j.dynamics.joint;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.Step;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.resources.Messages;

/**
 * A damped linear spring between an anchor on each body: along the line between the anchors it
 * pulls or pushes with the force k (length - natural length) + c (rate of change of length).
 * <p>
 * The force is solved implicitly as a soft constraint, which gives the same force law as an
 * explicit spring but stays stable for stiff springs and large steps. With both the spring
 * constant and the damping coefficient zero the joint exerts no force.
 */
public class SpringJoint extends Joint {
	/** The local anchor point on the first body */
	protected final Vector2 localAnchor1;
	
	/** The local anchor point on the second body */
	protected final Vector2 localAnchor2;
	
	/** The spring constant in N/m */
	protected double springConstant;
	
	/** The damping coefficient in N s/m */
	protected double dampingCoeff;
	
	/** The length at which the spring exerts no force */
	protected double naturalLength;
	
	/** The unit vector from anchor1 to anchor2, or zero when they coincide */
	private Vector2 n = new Vector2();
	
	/** The effective mass along n, softened by the spring */
	private double invK;
	
	/** The softness of the constraint */
	private double gamma;
	
	/** The bias velocity from the spring's stretch */
	private double bias;
	
	/** The accumulated impulse along n */
	private double impulse;
	
	/**
	 * Creates a spring whose natural length is the current distance between the anchors.
	 * @param body1 the first body
	 * @param body2 the second body
	 * @param anchor1 the anchor on body1 in world coordinates
	 * @param anchor2 the anchor on body2 in world coordinates
	 * @param springConstant the spring constant in N/m; zero or more
	 * @param dampingCoeff the damping coefficient in N s/m; zero or more
	 */
	public SpringJoint(Body body1, Body body2, Vector2 anchor1, Vector2 anchor2, double springConstant, double dampingCoeff) {
		super(body1, body2, false);
		if (body1 == body2) throw new IllegalArgumentException(Messages.getString("dynamics.joint.sameBody"));
		if (anchor1 == null) throw new NullPointerException(Messages.getString("dynamics.joint.nullAnchor1"));
		if (anchor2 == null) throw new NullPointerException(Messages.getString("dynamics.joint.nullAnchor2"));
		this.localAnchor1 = body1.getLocalPoint(anchor1);
		this.localAnchor2 = body2.getLocalPoint(anchor2);
		this.naturalLength = anchor1.distance(anchor2);
		this.setSpringConstant(springConstant);
		this.setDampingCoeff(dampingCoeff);
	}
	
	@Override
	public String toString() {
		return "SpringJoint[" + super.toString() + "|LocalAnchor1=" + this.localAnchor1 + "|LocalAnchor2=" + this.localAnchor2
				+ "|NaturalLength=" + this.naturalLength + "|SpringConstant=" + this.springConstant + "|DampingCoeff=" + this.dampingCoeff + "]";
	}
	
	@Override
	public void initializeConstraints(Step step, Settings settings) {
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		Mass m1 = this.body1.getMass();
		Mass m2 = this.body2.getMass();
		double invM1 = m1.getInverseMass(), invM2 = m2.getInverseMass();
		double invI1 = m1.getInverseInertia(), invI2 = m2.getInverseInertia();
		
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
		this.n = r1.sum(this.body1.getWorldCenter()).to(r2.sum(this.body2.getWorldCenter()));
		double length = this.n.normalize();
		if (length < settings.getLinearTolerance()) {
			this.n.zero();
		}
		
		double cr1n = r1.cross(this.n);
		double cr2n = r2.cross(this.n);
		double invMass = invM1 + invI1 * cr1n * cr1n + invM2 + invI2 * cr2n * cr2n;
		
		double h = step.getDeltaTime();
		double k = this.springConstant;
		double c = this.dampingCoeff;
		if ((k <= 0.0 && c <= 0.0) || invMass <= 0.0) {
			// no spring and no damper, or nothing can move
			this.invK = 0.0;
			this.gamma = 0.0;
			this.bias = 0.0;
			this.impulse = 0.0;
			return;
		}
		// soft constraint: gamma = 1 / (h (c + h k)), bias = C h k gamma
		this.gamma = 1.0 / (h * (c + h * k));
		this.bias = (length - this.naturalLength) * h * k * this.gamma;
		this.invK = 1.0 / (invMass + this.gamma);
		
		// warm start
		this.impulse *= step.getDeltaTimeRatio();
		this.applyImpulse(this.n.product(this.impulse), r1, r2, m1, m2);
	}
	
	@Override
	public void solveVelocityConstraints(Step step, Settings settings) {
		if (this.invK == 0.0) return;
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
		
		Vector2 v1 = this.body1.getLinearVelocity().sum(r1.cross(this.body1.getAngularVelocity()));
		Vector2 v2 = this.body2.getLinearVelocity().sum(r2.cross(this.body2.getAngularVelocity()));
		double cdot = this.n.dot(v1.to(v2));
		
		double j = -this.invK * (cdot + this.bias + this.gamma * this.impulse);
		this.impulse += j;
		this.applyImpulse(this.n.product(j), r1, r2, this.body1.getMass(), this.body2.getMass());
	}
	
	/** Applies -j to body1 and +j to body2 at their anchors. */
	private void applyImpulse(Vector2 j, Vector2 r1, Vector2 r2, Mass m1, Mass m2) {
		this.body1.getLinearVelocity().subtract(j.product(m1.getInverseMass()));
		this.body1.setAngularVelocity(this.body1.getAngularVelocity() - m1.getInverseInertia() * r1.cross(j));
		this.body2.getLinearVelocity().add(j.product(m2.getInverseMass()));
		this.body2.setAngularVelocity(this.body2.getAngularVelocity() + m2.getInverseInertia() * r2.cross(j));
	}
	
	/** A spring has no position error to correct. */
	@Override
	public boolean solvePositionConstraints(Step step, Settings settings) {
		return true;
	}
	
	@Override
	public Vector2 getAnchor1() {
		return this.body1.getWorldPoint(this.localAnchor1);
	}
	
	@Override
	public Vector2 getAnchor2() {
		return this.body2.getWorldPoint(this.localAnchor2);
	}
	
	/** Returns the spring force on body2 (body1 gets the opposite). */
	@Override
	public Vector2 getReactionForce(double invdt) {
		return this.n.product(this.impulse * invdt);
	}
	
	@Override
	public double getReactionTorque(double invdt) {
		return 0.0;
	}
	
	/** The anchors are local, so a world shift needs nothing. */
	@Override
	public void shift(Vector2 shift) {}
	
	public double getNaturalLength() {
		return this.naturalLength;
	}
	
	/**
	 * Wakes both bodies.
	 * @throws IllegalArgumentException if length is negative
	 */
	public void setNaturalLength(double length) {
		if (length < 0.0) throw new IllegalArgumentException("The natural length cannot be negative.");
		this.body1.setAsleep(false);
		this.body2.setAsleep(false);
		this.naturalLength = length;
	}
	
	public double getSpringConstant() {
		return this.springConstant;
	}
	
	/** @throws IllegalArgumentException if k is negative */
	public void setSpringConstant(double k) {
		if (k < 0.0) throw new IllegalArgumentException("The spring constant cannot be negative.");
		this.body1.setAsleep(false);
		this.body2.setAsleep(false);
		this.springConstant = k;
	}
	
	/**
	 * Sets the spring constant so the bodies oscillate at the given frequency:
	 * k = m (2 pi f)<sup>2</sup>, with m the reduced mass of the two bodies (the mass of the moving
	 * one when the other cannot move). Nothing changes when neither body can move.
	 * @throws IllegalArgumentException if hz is negative
	 */
	public void setFrequency(double hz) {
		if (hz < 0.0) throw new IllegalArgumentException("The frequency cannot be negative.");
		double invMass = this.body1.getMass().getInverseMass() + this.body2.getMass().getInverseMass();
		if (invMass > 0.0) {
			double w = 2.0 * Math.PI * hz;
			this.setSpringConstant(w * w / invMass);
		}
	}
	
	public double getDampingcoeff() {
		return this.dampingCoeff;
	}
	
	/** @throws IllegalArgumentException if c is negative */
	public void setDampingCoeff(double c) {
		if (c < 0.0) throw new IllegalArgumentException("The damping coefficient cannot be negative.");
		this.body1.setAsleep(false);
		this.body2.setAsleep(false);
		this.dampingCoeff = c;
	}
}
