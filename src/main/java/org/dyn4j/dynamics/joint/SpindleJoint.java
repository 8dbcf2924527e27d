package org.dyn4j.dynamics.joint;

import org.dyn4j.Epsilon;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.Settings;
import org.dyn4j.dynamics.Step;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Interval;
import org.dyn4j.geometry.Mass;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.resources.Messages;

/**
 * Keeps two body anchors at a set distance along the line between them, pushing as well as
 * pulling. It runs either rigidly or, once a spring constant is set here or on the linked joint,
 * as a damped spring. An anchor on a Circle fixture is moved each step to the tangent point, so
 * the line wraps around the circle.
 */
public class SpindleJoint extends Joint {
	
	protected Vector2 localAnchor1;
	
	/**
	 * Signed distance from each body's center to the anchor line. The sign tells which side the
	 * line passes on. Zero means the anchor stays where it was placed.
	 */
	protected double radius1;
	protected double radius2;
	
	protected Vector2 localAnchor2;
	
	/**
	 * Effective mass along n, or 0 when neither body can respond.
	 */
	protected double invK;
	
	/**
	 * Unit vector from anchor2 toward anchor1, or zero when the anchors (nearly) coincide.
	 */
	protected Vector2 n;
	
	protected LimitState limitState;
	
	protected double impulse;
	private double springConstant = 0.0;
	protected double dampingCoeff = 0.0;
	protected double naturalLength;
	/**
	 * When set, natural length and spring compliance are shared with this joint.
	 */
	SpindleJoint linkedJoint = null;

	public SpindleJoint(Body body1, Body body2, Vector2 anchor1, Vector2 anchor2) {
		super(body1, body2, false);
		
		if (body1 == body2) {
			throw new IllegalArgumentException(Messages.getString("dynamics.joint.sameBody"));
		}
		// check the joint anchors
		if (anchor1 == null) {
			throw new NullPointerException(Messages.getString("dynamics.joint.nullAnchor1"));
		}
		if (anchor2 == null) {
			throw new NullPointerException(Messages.getString("dynamics.joint.nullAnchor2"));
		}
		
		// get the local points
		this.localAnchor1 = body1.getLocalPoint(anchor1);
		this.localAnchor2 = body2.getLocalPoint(anchor2);
	
		// cache the radii
		this.radius1 = -anchor1.difference(anchor2).getRightHandOrthogonalVector().getNormalized().dot(anchor1.difference(body1.getWorldCenter()));
		this.radius2 = -anchor2.difference(anchor1).getRightHandOrthogonalVector().getNormalized().dot(anchor2.difference(body2.getWorldCenter()));
		
		
		// make sure its a circle
		if (body1.getFixture(anchor1) != null) {
			if (!(body1.getFixture(anchor1).getShape() instanceof Circle)) {
				this.radius1 = 0;
			}
		}
		if (body2.getFixture(anchor2) != null) {
			if (!(body2.getFixture(anchor2).getShape() instanceof Circle)) {
				this.radius2 = 0;
			}
		}
		//initial normal
		n = anchor1.difference(anchor2);
		double d = n.getMagnitude();
		// Coincident anchors would divide by zero, so n is left as the zero vector.
		if (d == 0) {
			n.zero();
		} else {
			n.multiply(1.0/d);
		}
		this.naturalLength = anchor1.distance(anchor2);
		// Collisions are allowed so a body can rest against the other while the joint holds.
		this.collisionAllowed = true;

	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("SpindleJoint[").append(super.toString())
		.append("|LocalAnchor1=").append(this.localAnchor1)
		.append("|LocalAnchor2=").append(this.localAnchor2)
		.append("|WorldAnchor1=").append(this.getAnchor1())
		.append("|WorldAnchor2=").append(this.getAnchor2())
		.append("]");
		return sb.toString();
	}

	@Override
	public void initializeConstraints(Step step, Settings settings) {
		// get the linear tolerance
		double linearTolerance = settings.getLinearTolerance();
					
		// get the transform of each body
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		
		// get the mass data for each body
		Mass m1 = this.body1.getMass();
		Mass m2 = this.body2.getMass();
		
		// get the inverse mass for body1
		double invM1 = m1.getInverseMass();
		
		// get the inverse mass for body2
		double invM2 = m2.getInverseMass();
		
		// get the inverse inertia tensor for body1
		double invI1 = m1.getInverseInertia();
		
		// get the inverse inertia tensor for body2
		double invI2 = m2.getInverseInertia();
		// get the radius vector from the center in local coordinates
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
				
		// compute the r vector from anchor2 to anchor1
		// which is the normal
		n = r1.sum(this.body1.getWorldCenter()).subtract(r2.sum(this.body2.getWorldCenter()));
		double magnitude = n.getMagnitude();
		// normalize it to get a unit vector
		if (magnitude < linearTolerance) { // < to avoid divide by zero and negatives
			n.zero();
		} else {
			// normalize it
			n.multiply(1/magnitude);
		}
		// compute the mass at the anchor point
		if (body1.isActive() && body2.isActive()) {
			double r1n = r1.cross(n);
			double r2n = r2.cross(n);
			// essentially since each body is constrained along the normal about it's relative anchor
			// point we can write each row of the jacobian as [-n -r1xn n r2xn]
			// however we have many contact points that will be constrained
			// and in which case we will have more columns than rows
			// leaving us with a system of equations in which we are looking for
			// a value of X in the following equation JM^-1J^TX = b
			// where J is our jacobian matrix (K contact/constraint points by 6 degrees of freedom)
			// (6 degrees of freedom corresponds to the number of "u" variables as seen in our system definition)
			// M^-1 is a matrix that is equal to [1/m1 1/m1 0 0 0 0] x K
			// in which the upper left contains the 2x2 identity matrix multiplied by the reciprocal of the mass of body1
			// and the bottom right contains the 2x2 invIdentity matrix multiplied by the invInertiaTensor of body2
			// and 0's everywhere else
			// X is the vector [u1.x u1.y w1 u2.x u2.y w2] where the u's represent velocities and w's representing angular velocities
			// and b is the bias or cross term which equals J*u1 (if e is zero)
			// any number for X will work here, so we can simplify the mass term (effective mass)
			// to J*inverseMassMatrix*JT
			// which just becomes the sum of the inverse masses with the addition 
			// of the cross term with respect to each jacobian and the inverse masses
			this.invK = invM1 + invI1 * r1n * r1n + (invM2 + invI2 * r2n * r2n);
			// check for zero mass
			if (this.invK <= Epsilon.E) {
				this.invK = 0.0;
			} else {
				this.invK = 1.0 / this.invK;
			}
			// Rescales the warm-start impulse when the step length changed.
			this.impulse *= step.getDeltaTimeRatio();
			
			// use the spring constant when one is set on this or the linked joint
			if ((springConstant > 0)||((linkedJoint != null)&&(linkedJoint.springConstant > 0))) {
				double h = step.getDeltaTime();
				double compliance;
				// Compliances add like springs in series. Alone, k=100 gives stiffness=100; with a
				// linked k=100, compliance=0.02 and stiffness=50. If only the linked joint has a
				// spring, stiffness equals its constant.
				compliance = springConstant > 0.0 ? 1.0 / springConstant : 0.0;
				if (linkedJoint != null) {
					Vector2 lr1 = linkedJoint.body1.getTransform().getTransformedR(linkedJoint.body1.getLocalCenter().to(linkedJoint.localAnchor1));
					Vector2 lr2 = linkedJoint.body2.getTransform().getTransformedR(linkedJoint.body2.getLocalCenter().to(linkedJoint.localAnchor2));
					//get distance between the linked joint's anchors
					double linkedLength = lr1.sum(linkedJoint.body1.getWorldCenter()).subtract(lr2.sum(linkedJoint.body2.getWorldCenter())).getMagnitude();
					magnitude += linkedLength;
					compliance += linkedJoint.springConstant > 0 ? 1.0/ linkedJoint.springConstant : 0; 
				}
				double stiffness  = 1.0 /compliance;

				double stretch =  magnitude - this.naturalLength;
				// get J*v
				Vector2 v1 = this.body1.getLinearVelocity().sum(r1.cross(this.body1.getAngularVelocity()));
				Vector2 v2 = this.body2.getLinearVelocity().sum(r2.cross(this.body2.getAngularVelocity()));
				double jv = this.n.dot(v1.difference(v2));

				// Replaces the warm-start value instead of accumulating. For example, stiffness=50,
				// stretch=0.1, h=1/60 and jv=0 give an impulse of about -0.083.
				this.impulse = -stiffness * stretch * h - dampingCoeff * jv * h;
				
			}
			// apply initial impulse
			// check for initial warmStarting and apply
			Vector2 j = this.n.product(this.impulse);
			
			// Equal and opposite: body1 receives +j and body2 receives -j, each scaled by its own
			// inverse mass and inertia.
			Vector2 v1 = this.body1.getLinearVelocity();
			v1.add(j.product(invM1));
			this.body1.setAngularVelocity(this.body1.getAngularVelocity() + invI1 * r1.cross(j));
			Vector2 v2 = this.body2.getLinearVelocity();
			v2.subtract(j.product(invM2));
			this.body2.setAngularVelocity(this.body2.getAngularVelocity() - invI2 * r2.cross(j));
			
		}

			this.body1.getWorldPoint(this.localAnchor1);
			this.body2.getWorldPoint(this.localAnchor2);
			 // Moves anchor1 to the tangent point on body1's circle as seen from anchor2. With
			 // radius 1 and dist 2, the cosine is 0.5, so the center-to-anchor2 direction is
			 // turned by 60 degrees. A negative radius turns past 90 degrees, onto the other side.
			 if (this.radius1!=0) {
			Vector2 tmp = r2.sum(this.body2.getWorldCenter()).difference(this.body1.getWorldCenter());
			double dist = tmp.getMagnitude();
			// cap the cosine to the range -1 to 1
			double cosAlpha = this.radius1/dist;
			// The cosine is clamped so acos stays defined when anchor2 lies inside the circle.
			// That case gives alpha=0, placing the anchor on the line toward anchor2.
			if(cosAlpha>1) {
				cosAlpha=1;
			}
			if(cosAlpha<-1) {
				cosAlpha=-1;
			}
			// A zero distance leaves the anchor unchanged, which avoids dividing by zero.
			if(dist > 0) {
				double alpha = Math.acos(cosAlpha);
				tmp.rotate(alpha);
				tmp.divide(dist);
				tmp.multiply(this.radius1);
				tmp.add(this.body1.getWorldCenter());
				this.localAnchor1 = this.body1.getLocalPoint(tmp);
			}
			
		}
		if (this.radius2!=0) {
			
			// This uses anchor1's position from the start of this step, not the one just
			// recomputed above.
			Vector2 tmp = r1.sum(this.body1.getWorldCenter()).difference(this.body2.getWorldCenter());
			double dist = tmp.getMagnitude();
			double cosAlpha = this.radius2/dist;
			if(cosAlpha>1) {
				cosAlpha=1;
			}
			if(cosAlpha<-1) {
				cosAlpha=-1;
			}
			if(dist > 0) {
				double alpha = Math.acos(cosAlpha);
				
				tmp.rotate(alpha);
				if (!Double.isFinite(tmp.x) || !Double.isFinite(tmp.y)) {
					System.out.println(" Detected nan");
				}
				tmp.divide(dist);
				tmp.multiply(this.radius2);
				tmp.add(this.body2.getWorldCenter());
				this.localAnchor2 = this.body2.getLocalPoint(tmp);
			}
			
		}
		this.body1.setLinearVelocity(this.body1.getLinearVelocity());
		this.body2.setLinearVelocity(this.body2.getLinearVelocity());

	}

	// if there is a spring constant then the impulse from initializeConstraints gives it a springy effect.
	// if the spring constant is 0 then the velocity solver is used
	@Override
	public void solveVelocityConstraints(Step step, Settings settings) {
		 // Rigid mode only. The accumulated impulse may change sign, so the joint both pushes and
		 // pulls.
		 if ((!(springConstant > 0))&&((linkedJoint == null)||!(linkedJoint.springConstant > 0)) ) {
		// get the transform of each body
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		
		// get the mass data for each body
		Mass m1 = this.body1.getMass();
		Mass m2 = this.body2.getMass();
		
		// get the inverse mass for body1
		double invM1 = m1.getInverseMass();
		
		// get the inverse mass for body2
		double invM2 = m2.getInverseMass();
		
		// get the inverse inertia tensor for body1
		double invI1 = m1.getInverseInertia();
		
		// get the inverse inertia tensor for body2
		double invI2 = m2.getInverseInertia();
		
		// get the r vector from the center in local coordinates
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
		// get the distance between the r vectors
		double l = r1.distance(r2);

			// here we are going to get the current velocities
			// we need the relative velocity
			Vector2 v1 = this.body1.getLinearVelocity().sum(r1.cross(this.body1.getAngularVelocity()));
			Vector2 v2 = this.body2.getLinearVelocity().sum(r2.cross(this.body2.getAngularVelocity()));
			double jv = this.n.dot(v1.difference(v2));
			// now we get the impulse
			double j = -this.invK * jv;

			// the impulse can be positive or negative no matter what
			// the current accumulated impulse is
			this.impulse = this.impulse + j;

			Vector2 J = this.n.product(j);
			v1 = this.body1.getLinearVelocity();
			v1.add(J.product(invM1));
			this.body1.setAngularVelocity(this.body1.getAngularVelocity() + invI1 * r1.cross(J));
			v2 = this.body2.getLinearVelocity();
			v2.subtract(J.product(invM2));
			this.body2.setAngularVelocity(this.body2.getAngularVelocity() - invI2 * r2.cross(J));
			this.body1.setLinearVelocity(this.body1.getLinearVelocity());
			this.body2.setLinearVelocity(this.body2.getLinearVelocity());
		
		 }
	}

	@Override
	public boolean solvePositionConstraints(Step step, Settings settings) {
		// recalculate the distance
		 if ((!(springConstant > 0))&&((linkedJoint == null)||!(linkedJoint.springConstant > 0)) ) {
		Vector2 p1 = this.body1.getWorldPoint(this.localAnchor1);
		Vector2 p2 = this.body2.getWorldPoint(this.localAnchor2);
		double l = p1.distance(p2);
		double tolerance = settings.getLinearTolerance();
		double maxLinTolerance = settings.getMaximumLinearCorrection();

		// get the transform of each body
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		
		// get the mass data for each body
		Mass m1 = this.body1.getMass();
		Mass m2 = this.body2.getMass();
		
		// get the inverse mass for body1
		double invM1 = m1.getInverseMass();
		
		// get the inverse mass for body2
		double invM2 = m2.getInverseMass();
		
		// get the inverse inertia tensor for body1
		double invI1 = m1.getInverseInertia();
		
		// get the inverse inertia tensor for body2
		double invI2 = m2.getInverseInertia();
		
		// get the world centers for each body
		Vector2 c1 = this.body1.getWorldCenter();
		Vector2 c2 = this.body2.getWorldCenter();
		
		// get the r vector from the center in local coordinates
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
		
		// compute the r vector from anchor2 to anchor1
		// which is the normal
		this.n = r1.sum(this.body1.getWorldCenter()).subtract(r2.sum(this.body2.getWorldCenter()));
		double magnitude = this.n.normalize();
		double c = magnitude - l;
		
		// The correction is clamped to the maximum linear correction so a large error is removed
		// over several steps.
		if (this.springConstant == 0.0) {
			// clip the value of c
			c = Interval.clamp(c, -maxLinTolerance, maxLinTolerance);
			// compute the position impulse along the normal
			// our jacobian is the same [-n -r1xn n r2xn]
			double js = -this.invK * c;
			
			// now that we have the impulse (j) size we need the direction to apply the impulse (including the normal)
			Vector2 impulse = this.n.product(js);
			
			// Axes locked by the mass type receive no translation. The same applies to body2
			// below.
			this.body1.translate(
			(this.body1.getMass().getType() == MassType.Y_MOTION_ONLY)? 0:impulse.x * invM1, 
			(this.body1.getMass().getType() == MassType.X_MOTION_ONLY)? 0: impulse.y * invM1
						);
			
			double rot1 = invI1 * r1.cross(impulse);
			
			// apply the rotation
			this.body1.rotate(rot1, c1);
			
			this.body2.translate(
			(this.body2.getMass().getType() == MassType.Y_MOTION_ONLY)? 0:-impulse.x * invM2, 
			(this.body2.getMass().getType() == MassType.X_MOTION_ONLY)? 0:-impulse.y * invM2
						);
			double rot2 = -invI2 * r2.cross(impulse);
			
			this.body2.rotate(rot2, c2);
			// The constraint counts as solved once the remaining error is within the linear
			// tolerance.
			return Math.abs(c) < tolerance;
		}
		// spring impulse, computed but not applied
		double h = step.getDeltaTime();
		double stretch = magnitude - this.naturalLength;
		Vector2 v1 = this.body1.getLinearVelocity().sum(r1.cross(this.body1.getAngularVelocity()));
		Vector2 v2 = this.body2.getLinearVelocity().sum(r2.cross(this.body2.getAngularVelocity()));
		double jv = this.n.dot(v1.difference(v2));
		double springImpulse = -this.springConstant * stretch * h - this.dampingCoeff * jv * h;
		return true;
		 }
		 else {
			 // In spring mode no position correction is made, and the joint always reports itself
			 // solved.
			 return true;
		 }
		
	}
	
	@Override
	public Vector2 getAnchor1() {
		return this.body1.getWorldPoint(this.localAnchor1);
	}

	@Override
	public Vector2 getAnchor2() {
		return this.body2.getWorldPoint(this.localAnchor2);
	}
	
	@Override
	public void translateLocalAnchor1(Vector2 newLocalAnchor1) {
		// move the anchor point
		this.localAnchor1.add(newLocalAnchor1);
		Vector2 worldAnchor1 = this.body1.getWorldPoint(this.localAnchor1);
		Vector2 worldAnchor2 = this.body2.getWorldPoint(this.localAnchor2);
		// cache the radii
		this.radius1 = -worldAnchor1.difference(worldAnchor2).getRightHandOrthogonalVector().getNormalized().dot(worldAnchor1.difference(this.body1.getWorldCenter()));
		this.radius2 = -worldAnchor2.difference(worldAnchor1).getRightHandOrthogonalVector().getNormalized().dot(worldAnchor2.difference(this.body2.getWorldCenter()));
		if (this.body1.getFixture(worldAnchor1) != null && !(this.body1.getFixture(worldAnchor1).getShape() instanceof Circle)) {
			this.radius1 = 0;
		}
		if (this.body2.getFixture(worldAnchor2) != null && !(this.body2.getFixture(worldAnchor2).getShape() instanceof Circle)) {
			this.radius2 = 0;
		}
		this.naturalLength = worldAnchor1.distance(worldAnchor2);
	}

	@Override
	public void translateLocalAnchor2(Vector2 newLocalAnchor2) {
		// move the anchor point
		this.localAnchor2.add(newLocalAnchor2);
		Vector2 worldAnchor1 = this.body1.getWorldPoint(this.localAnchor1);
		Vector2 worldAnchor2 = this.body2.getWorldPoint(this.localAnchor2);
		// cache the radii
		this.radius1 = -worldAnchor1.difference(worldAnchor2).getRightHandOrthogonalVector().getNormalized().dot(worldAnchor1.difference(this.body1.getWorldCenter()));
		this.radius2 = -worldAnchor2.difference(worldAnchor1).getRightHandOrthogonalVector().getNormalized().dot(worldAnchor2.difference(this.body2.getWorldCenter()));
		if (this.body1.getFixture(worldAnchor1) != null && !(this.body1.getFixture(worldAnchor1).getShape() instanceof Circle)) {
			this.radius1 = 0;
		}
		if (this.body2.getFixture(worldAnchor2) != null && !(this.body2.getFixture(worldAnchor2).getShape() instanceof Circle)) {
			this.radius2 = 0;
		}
		this.naturalLength = worldAnchor1.distance(worldAnchor2);
	}
	
	@Override
	public Vector2 getReactionForce(double invDt) {
		// The force acts only along n, so it has no reaction torque.
		return this.n.product(this.impulse * invDt);
	}
	
	@Override
	public double getReactionTorque(double invDt) {
		return 0;
	}
	
	/**
	 * Anchors are stored in body-local coordinates, so a world shift moves them with the bodies.
	 */
	@Override
	public void shift(Vector2 shift) {
		// don't do anything here since neither local anchor point
		// is being shifted
	}
	/**
	 * Places both anchors on their tangent points and resets the natural length to the current
	 * span. With a linked joint, that joint's anchors are updated too and its span is added to the
	 * natural length. Only this joint's link is set; the other joint's linkedJoint stays as it
	 * was.
	 */
	public void setLinkedJoint(SpindleJoint joint) {
		// get the transform of each body
		Transform t1 = this.body1.getTransform();
		Transform t2 = this.body2.getTransform();
		
		Vector2 r1 = t1.getTransformedR(this.body1.getLocalCenter().to(this.localAnchor1));
		Vector2 r2 = t2.getTransformedR(this.body2.getLocalCenter().to(this.localAnchor2));
		this.n = r1.sum(this.body1.getWorldCenter()).subtract(r2.sum(this.body2.getWorldCenter()));
		double magnitude = n.getMagnitude();
		this.body1.getWorldPoint(this.localAnchor1);
		this.body2.getWorldPoint(this.localAnchor2);
		if (this.radius1!=0) {
			
			Vector2 tmp = r2.sum(this.body2.getWorldCenter()).difference(this.body1.getWorldCenter());
			double dist = tmp.getMagnitude();
			double alpha = Math.acos(Interval.clamp(radius1/dist, -1, 1));
			tmp.rotate(alpha);
			tmp.normalize();
			tmp.multiply(this.radius1);
			tmp.add(this.body1.getWorldCenter());
			this.localAnchor1 = this.body1.getLocalPoint(tmp);
		}
		if (this.radius2!=0) {
			Vector2 tmp = r1.sum(this.body1.getWorldCenter()).difference(this.body2.getWorldCenter());
			double dist = tmp.getMagnitude();
			double alpha = Math.acos(Interval.clamp(radius2/dist, -1, 1));
			tmp.rotate(alpha);
			tmp.normalize();
			tmp.multiply(this.radius2);
			tmp.add(this.body2.getWorldCenter());
			this.localAnchor2 = this.body2.getLocalPoint(tmp);
		}
		naturalLength = magnitude;
		// Passing null unlinks both joints. The other joint's back-reference is cleared first, so
		// its own call to setLinkedJoint(null) does not recurse back here.
		if(joint == null) {
			if(linkedJoint != null) {
				linkedJoint.linkedJoint = null;
				linkedJoint.setLinkedJoint(null);
				linkedJoint = null;
			}
			return;
		}
		// for the new joint
		t1 = joint.body1.getTransform();
		t2 = joint.body2.getTransform();
		
		r1 = t1.getTransformedR(joint.body1.getLocalCenter().to(joint.localAnchor1));
		r2 = t2.getTransformedR(joint.body2.getLocalCenter().to(joint.localAnchor2));
		double linkedLength= r1.sum(joint.body1.getWorldCenter()).subtract(r2.sum(joint.body2.getWorldCenter())).getMagnitude();
		joint.body1.getWorldPoint(this.localAnchor1);
		joint.body2.getWorldPoint(this.localAnchor2);
		 if (joint.radius1!=0) {
			Vector2 tmp = r2.sum(joint.body2.getWorldCenter()).difference(joint.body1.getWorldCenter());
			double dist = tmp.getMagnitude();
			double alpha = Math.acos(Interval.clamp(joint.radius1/dist, -1, 1));
			tmp.rotate(alpha);
			tmp.normalize();
			tmp.multiply(joint.radius1);
			tmp.add(joint.body1.getWorldCenter());
			joint.localAnchor1 = joint.body1.getLocalPoint(tmp);
		}

		if (joint.radius2!=0) {
			Vector2 tmp = r1.sum(joint.body1.getWorldCenter()).difference(joint.body2.getWorldCenter());
			double dist = tmp.getMagnitude();
			double alpha = Math.acos(Interval.clamp(joint.radius2/dist, -1, 1));
			tmp.rotate(alpha);
			tmp.normalize();
			tmp.multiply(joint.radius2);
			tmp.add(joint.body2.getWorldCenter());
			joint.localAnchor2 = joint.body2.getLocalPoint(tmp);
		}
		
		this.linkedJoint = joint;
		naturalLength += linkedLength;
	}
	/**
	 * Returns the cached radius at the first anchor.
	 * @return double the radius at the first anchor
	 */
	public double getRadius1() {
		return this.radius1;
	}
	/**
	 * Returns the cached radius at the second anchor.
	 * @return double the radius at the second anchor
	 */
	public double getRadius2() {
		return this.radius2;
	}

	/**
	 * Zero is allowed and selects rigid mode. Any positive value switches this joint and its
	 * linked partner to spring mode.
	 */
	public void setSpringConstant(double k) {
		if (k < 0) {
			throw new IllegalArgumentException("ForceConstant can not be less than zero");
		}
		this.springConstant = k;
	}
	public double getSpringConstant() {
		return this.springConstant;
	}
	public double getNaturalLength() {
		return this.naturalLength; 
	}
	/**
	 * Wakes both bodies so a sleeping pair responds to the new length.
	 */
	public void setNaturalLength(double length) {
		if (length < 0) {
			throw new IllegalArgumentException("Natural Length can not be less than zero");

		}
		body1.setAsleep(false);
		body2.setAsleep(false);
		this.naturalLength = length;
	}
	public double getDampingcoeff() {
		return this.dampingCoeff;
	}
	/**
	 * Damping only applies in spring mode. It scales the relative anchor velocity along n.
	 */
	public void setDampingCoeff(double f) {
		if (f < 0) {
			throw new IllegalArgumentException("DampingCoeff can not be less than to zero");
		}
		this.dampingCoeff = f;
	}
}
