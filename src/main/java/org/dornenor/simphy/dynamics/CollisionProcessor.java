/*
 * Counts dyn4j contact events for the step in progress and collects points from sensed, begin and
 * solved events. Counts use slots 0 sensed, 1 begin, 2 persist, 3 end and 4 solved. clear() copies
 * the current counts and points into the "last" copies and resets the current ones, so the getters
 * report only the step completed before the latest clear(). postSolve also queues strong contacts
 * into WorldStepListener.collisionsToProcess when either body is a killer or both fixtures are
 * sticky.
 */
package org.dornenor.simphy.dynamics;

import java.util.ArrayList;
import java.util.List;

import org.dyn4j.dynamics.contact.ContactListener;
import org.dyn4j.dynamics.contact.ContactPoint;
import org.dyn4j.dynamics.contact.PersistedContactPoint;
import org.dyn4j.dynamics.contact.SolvedContactPoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.geometry.Vector2;

public class CollisionProcessor implements ContactListener
{
	private int[] eventCounts = new int[5];
	private List<ContactPoint> pendingContacts = new ArrayList<ContactPoint>();
	
	/**
	 * Snapshot taken by clear(); the getters read only these.
	 */
	private int[] lastEventCounts = new int[5];
	private List<ContactPoint> lastContacts = new ArrayList<ContactPoint>();
	
	@Override
	public void sensed(ContactPoint point)
	{
		eventCounts[0]++;
		pendingContacts.add(point);
	}
	
	@Override
	public boolean begin(ContactPoint point)
	{
		eventCounts[1]++;
		pendingContacts.add(point);
		return true;
	}
	
	@Override
	public boolean persist(PersistedContactPoint point)
	{
		eventCounts[2]++;
		return true;
	}
	
	@Override
	public void end(ContactPoint point)
	{
		eventCounts[3]++;
	}
	
	@Override
	public boolean preSolve(ContactPoint point)
	{
		return true;
	}
	
	@Override
	public void postSolve(SolvedContactPoint point)
	{
		// QUEUE THE COLLISION IF ONE OF THE BODIES IS A KILLER OR BOTH FIXTURES ARE STICKY
		eventCounts[4]++;
		pendingContacts.add(point);
		
// Only impulses above 0.01 reach the checks below; weaker solved points are still counted and
// stored.
if(point.getNormalImpulse() > 0.01)
		if(point.getBody1() instanceof PlaneBody && point.getBody2() instanceof PlaneBody)
		{
			// both bodies are PlaneBody
			return;
		}
		else if(((SimphyBody)point.getBody1()).isKiller() || ((SimphyBody)point.getBody2()).isKiller())
		{
			// The key joins the two ids, so a later contact between the same ordered pair replaces
			// the earlier one; the anchor is the farthest point of body1's fixture against the
			// normal.
			String collisionId = point.getBody1().getId() + "" + point.getBody2().getId();
			Vector2 worldAnchorPoint = point.getFixture1().getShape().getFarthestPoint(point.getNormal().getNegative(), point.getBody1().getTransform()); 
			WorldStepListener.collisionsToProcess.put(collisionId, new CollisionToProcess(point.getBody1(), point.getBody2(), worldAnchorPoint));
		}
		else if(point.getFixture1().isSticky() && point.getFixture2().isSticky())
		{
			// check if a weld joint already exists between these two bodies
			for(Joint j : point.getBody1().getJoints())
				if(j.getBody2() == point.getBody2() && j instanceof WeldJoint)
					return;
			
			String collisionId = point.getBody1().getId() + "" + point.getBody2().getId();
			Vector2 worldAnchorPoint = point.getFixture1().getShape().getFarthestPoint(point.getNormal().getNegative(), point.getBody1().getTransform()); 
			WorldStepListener.collisionsToProcess.put(collisionId, new CollisionToProcess(point.getBody1(), point.getBody2(), worldAnchorPoint));
		}
	}
	
	public void clear()
	{
		for(int i = 0; i < eventCounts.length; i++)
		{
			lastEventCounts[i] = eventCounts[i];
			eventCounts[i] = 0;
		}
		
		lastContacts.clear();
		// Points are copied before pendingContacts is cleared, so getContacts returns the
		// completed step.
		lastContacts.addAll(pendingContacts);
		pendingContacts.clear();
	}
	
	public int getSensed()
	{
		return lastEventCounts[0];
	}
	
	public int getAdded()
	{
		return lastEventCounts[1];
	}
	
	public int getPersisted()
	{
		return lastEventCounts[2];
	}
	
	public int getRemoved()
	{
		return lastEventCounts[3];
	}
	
	public int getSolved()
	{
		return lastEventCounts[4];
	}
	
	public List<ContactPoint> getContacts()
	{
		return lastContacts;
	}

}
