/*
 * Groups several SimphyBody members into one composite body whose mass, center, velocity and
 * inertia are mass-weighted aggregates of those members. update() recomputes these aggregates and
 * writes the total mass and inertia into this body's mass data. It also moves this body's
 * transform to the combined center and rebuilds two joint lists: joints touching any member, and
 * joints whose two ends are members or the frame's anchor body. Velocity, appearance, material and
 * flag setters are forwarded to every member, while contains, isStatic and isDynamic are answered
 * from the members. getWorldCenter and createAABB call update() each time, so the cached values
 * follow member motion without a separate sync step.
 */
package org.dornenor.simphy.dynamics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.World;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.MassType;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.dynamics.BodyAccess;
import org.dyn4j.geometry.GeometryUtil;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.utilities.TextUtils;

public class COMBody extends SimphyBody
{
	/**
	 * Member bodies; as a copy-on-write list, iterating it while it is changed does not throw.
	 */
	private CopyOnWriteArrayList<SimphyBody> bodies;
	/**
	 * Joints whose two bodies are both members or the anchor body, rebuilt by update().
	 */
	private CopyOnWriteArrayList<Joint> internalJoints;
	/**
	 * Every distinct joint attached to any member, rebuilt by update().
	 */
	private CopyOnWriteArrayList<Joint> joints;
	/**
	 * Cached mass-weighted center and velocity plus inertia-weighted angular velocity, as of the
	 * last update() or setter call.
	 */
	private Vector2 currPos;
	private Vector2 currVel;
	private double currAngVel;
	/**
	 * True only when the system has members and each member has a world and is held by the
	 * simulation's current world.
	 */
	private boolean isValid = false;

	public COMBody()
	{
		bodies = new CopyOnWriteArrayList<SimphyBody>();
		internalJoints = new CopyOnWriteArrayList<Joint>();
		joints = new CopyOnWriteArrayList<Joint>();
		massExplicit = true; // to prevent updation of mass according to fixtures
		// With no members yet, update() sets the mass type to INFINITE and marks the system
		// invalid.
		update();
	}

	public COMBody(List<SimphyBody> bodies)
	{
		this(); // to ensure that all initialisations are done
		this.bodies.addAll(bodies);
		// update() runs again after the members are added, so the aggregates include them.
		update();
	}

	/**
	 * Binds this system to the world and refills its members from that world's bodies; a body
	 * joins if it is in the given list or is itself a COMBody.
	 */
	public void setBodies(World world, List<SimphyBody> bodies)
	{
		BodyAccess.setWorld(this, world);
		this.bodies.clear();
		internalJoints.clear(); 
		joints.clear();
		// Scanning from the highest index down leaves members in reverse world order, so
		// bodies.get(0), used for colors here and later for sensor state and z-order, is the last
		// matching body in the world.
		for(int i = world.getBodyCount()-1; i >= 0; i--)
		{
			Body b = world.getBody(i);
			if(bodies.contains(b) || b instanceof COMBody )
				this.bodies.add((SimphyBody)b);
		}
		if(this.bodies.size() > 0)
		{
			// set the attributes of the first body in the system to the system
			fillColor = this.bodies.get(0).getFillColor();
			outlineColor = this.bodies.get(0).getOutlineColor();
		}
		
		update();
	}

	public void addBody(SimphyBody b)
	{
		bodies.add(b);
		update();
	}

	public void removeBody(SimphyBody b)
	{
		// update() runs only when the body really was a member.
		if(bodies.remove(b))
			update();
	}

	public void update()
	{
		// Aggregates are reset on each call; an empty system keeps them at zero and becomes
		// INFINITE mass.
		currPos = new Vector2();
		currVel = new Vector2();
		currAngVel = 0.0;
		if(bodies.size() == 0)
		{
			setMassType(MassType.INFINITE);
			isValid = false;
			return;
		}
		isValid = true;
		double totalMass = 0.0, totalI = 0.0;
		for(Body b : bodies)
		{
			// Each center is weighted by its assigned mass; members of mass 1 at x=0 and mass 3 at
			// x=4 give a center at (0*1 + 4*3)/4 = 3.
			currPos = currPos.sum(b.getWorldCenter().product(GeometryUtil.getAssignedMass(b.getMass())));
			currVel = currVel.sum(b.getLinearVelocity().product(GeometryUtil.getAssignedMass(b.getMass())));
			totalMass += GeometryUtil.getAssignedMass(b.getMass());
			totalI += GeometryUtil.getAssignedInertia(b.getMass());

			// A member with no world, or one the simulation's world does not hold, marks the whole
			// system invalid, but its mass still counts in the sums.
			if(BodyAccess.worldOf(b) == null || !SimphyFrame.instance.simulation.getWorld().containsBody(b))
				isValid = false;
		}
		// With zero total mass the method returns here, so mass data, transform and joint lists
		// keep their values from the previous call.
		if(totalMass == 0.0)
			return;
		currPos.multiply(1 / totalMass);
		currVel.multiply(1 / totalMass);
		
		// calculate currAngVel and MI
		double MI = 0.0;
		for(Body b : bodies)
		{
			Vector2 rCOM = b.getWorldCenter().difference(currPos);
			// MI
			double MI2 = GeometryUtil.getAssignedInertia(b.getMass()) + GeometryUtil.getAssignedMass(b.getMass()) * rCOM.getMagnitudeSquared();
			// Angular velocity is the inertia-weighted average of member spins, so members far
			// from the center weigh more.
			currAngVel += MI2 * b.getAngularVelocity();
			
			MI += MI2;
		}
		// When every member's inertia is zero, currAngVel is left at 0 instead of dividing by
		// zero.
		if(MI > 0)
			currAngVel /= MI;
		
		isStatic();
		setMass(totalMass);
		setInertia(MI);
		// The system gets infinite mass only when every member is static.
		getMassData().setType(isStatic() ? MassType.INFINITE : MassType.NORMAL);
		
		// Only the translation is set; the transform's rotation is not derived from the members.
		transform.setTranslation(currPos);
		
		int i, n = bodies.size();
		internalJoints.clear();
		joints.clear();
		// While joints are scanned, anchorBody sits in the list so a joint to it also counts as
		// internal. The loop stops at the original n, so that body's own joints are not scanned,
		// and it is taken out again afterwards.
		bodies.add(SimphyFrame.instance.anchorBody);
		for(i = 0; i < n; i++)
		{
			for(Joint j : bodies.get(i).getJoints())
			{
				if(!joints.contains(j))
					joints.add(j);
				// A joint between two members is reached from both of them; the contains checks
				// keep each joint once.
				if(bodies.contains(j.getBody1()) && bodies.contains(j.getBody2()) && !internalJoints.contains(j))
					internalJoints.add(j);
			}
		}
		bodies.remove(SimphyFrame.instance.anchorBody);
	}

	@Override
	public Body setMassType(MassType massType)
	{
		// Members get the mass type before this body does, so they match the system.
		for(SimphyBody b : bodies)
			b.setMassType(massType);
		return super.setMassType(massType);
	}

	/**
	 * Gives every member the same velocity, which discards any relative motion, and sets the
	 * cached system velocity to match.
	 */
	public void setLinearVelocity(double x, double y)
	{
		for(SimphyBody b : bodies)
			b.setLinearVelocity(x, y);

		currVel.set(x, y);
	}

	@Override
	public void setLinearVelocity(Vector2 linearVelocity)
	{
		setLinearVelocity(linearVelocity.x, linearVelocity.y);
	}

	@Override
	public void setAngularVelocity(double angularVelocity) 
	{
		// Each member gets the same angular velocity about its own center; members are not moved
		// around the common center.
		for(SimphyBody b : bodies)
			b.setAngularVelocity(angularVelocity);

		this.angularVelocity = angularVelocity;
		currAngVel = angularVelocity;
	}

	public List<SimphyBody> getBodies()
	{
		// Returns the member list itself; changes made through it do not run update().
		return bodies;
	}
	
	@Override
	public World getWorld() 
//	USE ONLY WHEN YOU'RE SURE THAT AT LEAST ONE BODY IS PRESENT AND ALL BODIES ARE INVOLVED IN A SINGLE SYSTEM!
	{
		// An empty system falls back to the simulation's world; otherwise the first member's world
		// is reported.
		if(bodies.size() == 0)
			return SimphyFrame.instance.simulation.getWorld(); // it's a wrapper for the whole world now
		return bodies.get(0).getWorld();
	}

	@Override
	public boolean contains(Vector2 point)
	{
		for(int i = 0, n = bodies.size(); i < n; i++)
			if(bodies.get(i).contains(point))
				return true;
		return false;
	}
	
	/**
	 * Searches members and, recursively, every member that is a COMBody, so a body nested at any
	 * depth is found.
	 */
	public boolean containsBody(Body b)
	{
		if(bodies.contains(b))
			return true;
		for(int i = 0, n = bodies.size(); i < n; i++)
		{
			Body b2 = bodies.get(i);
			if(b2 instanceof COMBody && ((COMBody)b2).containsBody(b))
				return true;
		}
		return false;
	}

	@Override
	public void setSelected(boolean selected)
	{
		super.setSelected(selected);
		for(int i = 0, n = bodies.size(); i < n; i++)
			bodies.get(i).setSelected(selected);
	}

	@Override
	public boolean isDynamic()
	{
		for(int i = 0, n = bodies.size(); i < n; i++)
			if(bodies.get(i).isDynamic())
				return true;
		return false;
	}
	
	@Override
	public boolean isStatic()
	{
		// Returns true for an empty system.
		for(int i = 0, n = bodies.size(); i < n; i++)
			if(!bodies.get(i).isStatic())
				return false;
		return true;
	}

	/**
	 * Counts weld joints whose body1 is a member and whose body2 is also a member; n members need
	 * at least n-1 such bonds, so three bodies welded in a chain give 2 >= 2, and a system with
	 * zero or one member always passes.
	 */
	public boolean isRigid()
	{
		int j, n = bodies.size(), rigidBonds = 0;
		for(j = 0; j < n; j++)
			for(Joint k : bodies.get(j).getJoints())
				if(k instanceof WeldJoint && k.getBody1() == bodies.get(j) && bodies.contains(k.getBody2()))
					rigidBonds++;
		if(rigidBonds >= n - 1)
			return true;
		return false;
	}
	
	@Override
	public List<Joint> getJoints()
	{
		return joints;
	}
	
	public List<Joint> getInternalJoints()
	{
		return internalJoints;
	}
	
	public void makeRigid(boolean rigid)
	{
	}
	
	public boolean isValid()
	{
		return isValid;
	}

	/**
	 * Runs a full update() on every call so the center follows current member positions, and
	 * returns a copy so callers cannot move the cached center.
	 */
	@Override
	public Vector2 getWorldCenter()
	{
		update(); // SYNCHRONISE
		return currPos.copy();
	}

	/**
	 * Recomputes only the mass-weighted center and velocity, overwriting both caches; mass 1 at
	 * speed 2 and mass 3 at rest give 2/4 = 0.5.
	 */
	@Override
	public Vector2 getLinearVelocity()
	{
		// calculate all the vital stats considering the latest properties, doesn't matter how long it takes to run
		currPos = new Vector2();
		currVel = new Vector2();
		double totalMass = 0.0;
		for(Body b : bodies)
		{
			currPos = currPos.sum(b.getWorldCenter().product(GeometryUtil.getAssignedMass(b.getMass())));
			currVel = currVel.sum(b.getLinearVelocity().product(GeometryUtil.getAssignedMass(b.getMass())));
			totalMass += GeometryUtil.getAssignedMass(b.getMass());
		}
		if(totalMass == 0.0)
			return currVel;
		currPos.multiply(1 / totalMass);
		currVel.multiply(1 / totalMass);
		return currVel;
	}

	@Override
	public Vector2 getLinearVelocity(Vector2 point)
	{
		// The same center-of-mass velocity is returned for any point.
		return getLinearVelocity();
	}

	@Override
	public double getAngularVelocity()
	{
		// Returns the value cached by the last update() or setAngularVelocity, not a fresh
		// computation.
		return currAngVel;
	}

	/**
	 * Mass-weighted center of a list: a zero vector for an empty list and null when the total
	 * assigned mass is zero.
	 */
	public static Vector2 calculateCOM(ArrayList<SimphyBody> bodies)
	{
		Vector2 c = new Vector2();
		if(bodies.size() == 0)
			return new Vector2();
		// take mass weighted average
		double totalMass = 0.0;
		for(Body b : bodies)
		{
			c = c.add(b.getWorldCenter().product(GeometryUtil.getAssignedMass(b.getMass())));
			totalMass += GeometryUtil.getAssignedMass(b.getMass());
		}
		if(totalMass == 0.0)
			return null;
		c.multiply(1 / totalMass);
		return c;
	}

	/**
	 * Sums translational and rotational energy of dynamic members only, each about its own center;
	 * mass 2 at speed 3 with inertia 1 spinning at 2 adds 9 + 2 = 11.
	 */
	public double getKineticEnergy()
	{
		double KE = 0.0;
		for(int i = 0, n = bodies.size(); i < n; i++)
		{
			Body b = bodies.get(i);
			if(!b.isDynamic())
				continue;
			// calculate the total KE no matter which body was dominant
			KE += 0.5 * b.getMass().getMass() * b.getLinearVelocity().getMagnitudeSquared()
				+ 0.5 * b.getMass().getInertia() * b.getAngularVelocity() * b.getAngularVelocity();
		}
		return KE;
	}

	@Override
	public String getName()
	{
		if(bodies.size() == 0)
			return "Empty System";
		// Member names are joined with " +", giving e.g. "System of  A + B", then abbreviated to
		// 50 characters.
		String name = "System of ";
		for(int i = 0, n = bodies.size(); i < n; i++)
		{
			Body b = bodies.get(i);
			if(b instanceof SimphyBody)
				name += " " + ((SimphyBody)b).getName();
			if(i < n-1)
				name += " +";
		}
		return TextUtils.abbreviate(name, 50);
	}
	
	@Override
	public String toString()
	{
		return getName();
	}

	/**
	 * Each member is rotated, then moved by how far its center shifts when its offset from point
	 * is rotated; a center 1 unit right of point rotated by 90 degrees moves by (-1, 1).
	 */
	@Override
	public void rotate(double rotation, Vector2 point)
	{
		for(int i = 0, n = bodies.size(); i < n; i++)
		{
			Body b = bodies.get(i);
			b.rotate(rotation);
			// transform the position of the body
			Vector2 toCOM = b.getWorldCenter().subtract(point);
			toCOM = toCOM.copy().rotate(rotation).subtract(toCOM);
			b.translate(toCOM);
		}
		transform.rotate(rotation, point);
	}
	
	@Override
	public void translate(double x, double y)
	{
		// Every member and the cached center move by the same offset, and the transform is placed
		// at the moved center.
		for(int i = 0, n = bodies.size(); i < n; i++)
			bodies.get(i).translate(x, y);
		// and update position
		currPos.add(x, y);
		transform.setTranslation(currPos);
	}

	@Override
	public void translate(Vector2 translation)
	{
		translate(translation.x, translation.y);
	}

	/**
	 * Scales each member in place, then moves it along its offset from the common center by offset
	 * times (scale - 1); a member 2 units right of the center scaled by 2 moves 2 units further
	 * out.
	 */
	@Override
	public void scaleBy(double xScale, double yScale)
	{
		scaleX *= xScale;
		scaleY *= yScale;
		Vector2 commonCOM = getWorldCenter();
		for(SimphyBody b : bodies)
		{
			b.scaleBy(xScale, yScale);
			Vector2 dr = b.getWorldCenter().difference(commonCOM);
			b.translate(dr.x*(xScale-1), dr.y*(yScale-1));
		}
		// One factor for joints: the non-unit axis when the other axis is 1, otherwise the mean,
		// so scales 2 and 4 give 3.
		double SF = 1;
		if(xScale == 1)
			SF = yScale;
		else if(yScale == 1)
			SF = xScale;
		else
			SF = (xScale + yScale)/2;
		// Only internal joints change: distances and limits scale by SF, motor torque and force by
		// SF squared, spring constants by SF, and each joint's drawn size by SF.
		for(Joint j : internalJoints)
		{
			if(j instanceof RevoluteJoint)
			{
				RevoluteJoint r = ((RevoluteJoint) j);
				r.setMaximumMotorTorque(r.getMaximumMotorTorque() * SF * SF);
			}
			else if(j instanceof DistanceJoint)
			{
				((DistanceJoint) j).setDistance(((DistanceJoint) j).getDistance() * SF);
			}
			else if(j instanceof SpringJoint)
			{
				((SpringJoint) j).setSpringConstant(((SpringJoint) j).getSpringConstant() * SF);
			}
			else if(j instanceof RopeJoint)
			{
				((RopeJoint) j).setUpperLimit(((RopeJoint) j).getUpperLimit() * SF);
			}
			else if(j instanceof PrismaticJoint)
			{
				((PrismaticJoint) j).setLowerLimit(((PrismaticJoint) j).getLowerLimit() * SF);
				((PrismaticJoint) j).setUpperLimit(((PrismaticJoint) j).getUpperLimit() * SF);
				((PrismaticJoint) j).setMaximumMotorForce(((PrismaticJoint) j).getMaximumMotorForce() * SF * SF);
			}
			j.setSize((float)(j.getSize()*SF));
		}
	}

	@Override
	public AABB createAABB() 
	{
		if(bodies.size() == 0)
			return new AABB(0);
		return createAABB(transform);
	}

	/**
	 * Unions the boxes of active members that have fixtures, then widens it into a box centered on
	 * the combined center that still covers the union; a union from x=0 to 4 with the center at
	 * x=1 gets half-width 2 + 1 = 3, giving -2 to 4.
	 */
	@Override
	public AABB createAABB(Transform transform)
	{
		if(bodies.size() == 0)
			return new AABB(0);
		
		update(); // ensure that AABB is created and updated for each world and transform, NOT PERFORMANCE-OPTIMIZED :(
		
		// create and return the union of all the AABBs of the bodies
		AABB u = null;
		for(Body b : bodies)
		{
			if(!b.isActive() || b.getFixtureCount() == 0)
				continue;
			if(u == null)
				u = b.createAABB();
			else
				u.union(b.createAABB());
		}
		
		if(u == null)
			return new AABB(0);
		// translate the AABB to center around the COM
		double dx = u.getWidth()/2, dy = u.getHeight()/2;
		dx = (u.getMinX()+u.getMaxX())/2 - currPos.x;
		dy = (u.getMinY()+u.getMaxY())/2 - currPos.y;
		double dr = Math.sqrt(dx*dx + dy*dy);
		dx = u.getWidth()/2 + Math.abs(dx);
		dy = u.getHeight()/2 + Math.abs(dy);
		u.set(new AABB(-dx, -dy, dx, dy));
		u.translate(transform.getTranslation());
		return u;
	}
	
	public void render(GL2 gl)
	{
		// Not implemented	
	}
	
	@Override
	public void renderVelocity(GL2 gl)
	{
		// Not implemented: neutralize the specific velocity of each body and render the COMVelocity
	}

	@Override
	public void setOpacity(int alpha)
	{
		// Members receive the opacity field as stored by super.setOpacity, not the raw alpha
		// argument.
		super.setOpacity(alpha);
		for(SimphyBody b : bodies)
			b.setOpacity(opacity);
	}

	@Override
	public void setVisible(boolean visible)
	{
		this.renderable = visible;
		for(SimphyBody b : bodies)
			b.setVisible(visible);
	}

	@Override
	public void setTouchable(boolean touchableStatus)
	{
		this.touchable = touchableStatus;
		for(SimphyBody b : bodies)
			b.setTouchable(touchableStatus);
	}

	@Override
	public void setFriction(double friction)
	{
		// Negative friction is ignored, and only the members' friction is set.
		if(friction < 0)
			return;
		for(SimphyBody b : bodies)
			b.setFriction(friction);
	}

	@Override
	public void setRestitution(double restitution)
	{
		// Restitution outside 0 to 1 is ignored.
		if(restitution < 0 || restitution > 1)
			return;
		for(SimphyBody b : bodies)
			b.setRestitution(restitution);
	}

	@Override
	public void setImmortal(boolean immortal)
	{
		this.immortal = immortal;
		for(SimphyBody b : bodies)
			b.setImmortal(immortal);
	}

	@Override
	public boolean isSensor()
	{
		if(bodies.size()==0) // meaningless value
			return false;
		return bodies.get(0).isSensor(); // All bodies follow the sensorliness of the first body in the system
	}

	@Override
	public void setSensor(boolean sensor)
	{
		for(SimphyBody b : bodies)
			b.setSensor(sensor);
	}

	@Override
	public void setAttractionG(double G)
	{
		this.attractionG = G;
		for(SimphyBody b : bodies)
			b.setAttractionG(G);
	}

	@Override
	public int getzOrder()
	{
		// Reported from the first member; 0 when the system is empty.
		if(bodies.size() == 0)
			return 0;
		return bodies.get(0).getzOrder();
	}

	@Override
	public void setzOrder(int zOrder)
	{
		this.zOrder = zOrder;
		for(SimphyBody b : bodies)
			b.setzOrder(zOrder);
	}

	@Override
	public void setGravityScale(double gravityScale)
	{
		this.gravityScale = gravityScale;
		for(SimphyBody b : bodies)
			b.setGravityScale(this.gravityScale);
	}

	@Override
	public void setFillColor(Object fillColor)
	{
		super.setFillColor(fillColor);
		// Members receive getFillColor() after super has stored the value, so they get it in the
		// form super keeps.
		for(SimphyBody b : bodies)
			b.setFillColor(getFillColor());
	}

	@Override
	public void setOutlineColor(Object outlineColor)
	{
		super.setOutlineColor(outlineColor);
		for(SimphyBody b : bodies)
			b.setOutlineColor(getOutlineColor());
	}

	@Override
	public void setLinearDamping(double linearDamping)
	{
		super.setLinearDamping(linearDamping);
		for(SimphyBody b : bodies)
			b.setLinearDamping(linearDamping);
	}

	@Override
	public void setAngularDamping(double angularDamping)
	{
		super.setAngularDamping(angularDamping);
		for(SimphyBody b : bodies)
			b.setAngularDamping(angularDamping);
	}

	@Override
	public SimphyBody copy(boolean track)
	{
		// Returns this same instance; the track flag is not used.
		return this;
	}
}
