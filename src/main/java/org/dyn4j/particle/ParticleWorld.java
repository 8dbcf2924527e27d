package org.dyn4j.particle;

import java.lang.reflect.Field;
import java.util.Comparator;
import java.util.List;

import org.dyn4j.dynamics.AxisLock;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.Capacity;
import org.dyn4j.dynamics.World;

/**
 * The world the program creates: a dyn4j World that also keeps the one-axis mass types (through
 * an {@link AxisLock}), holds the particle systems (a list linked through
 * {@link ParticleSystem#m_next}) and steps them after each world step, and can reorder its bodies
 * for drawing.
 */
public class ParticleWorld extends World 
{
	/** The head of the list of particle systems */
	private ParticleSystem particleSystemList;
	
	public ParticleWorld() 
	{
		super();
		this.addListener(new AxisLock());
	}
	
	public ParticleWorld(Capacity initialCapacity) 
	{
		super(initialCapacity);
		this.addListener(new AxisLock());
	}
	
	/** Steps the bodies, then every particle system with the same step. */
	@Override
	protected void step() 
	{
		super.step();
		for (ParticleSystem s = particleSystemList; s != null; s = s.m_next) 
		{
			s.solve(this.step);
		}
	}
	
	/**
	 * Creates a particle system and puts it at the head of the list.
	 * @param def the settings; null for the defaults
	 */
	public ParticleSystem createParticleSystem(ParticleSystemDef def) 
	{
		ParticleSystem s = new ParticleSystem(def != null ? def : new ParticleSystemDef(), this);
		s.m_next = particleSystemList;
		particleSystemList = s;
		return s;
	}
	
	/** Removes the particle system from the list; null is ignored. */
	public void DestroyParticleSystem(ParticleSystem system) 
	{
		if (system == null) return;
		if (particleSystemList == system) 
		{
			particleSystemList = system.m_next;
		}
		else 
		{
			for (ParticleSystem s = particleSystemList; s != null; s = s.m_next) 
			{
				if (s.m_next == system) 
				{
					s.m_next = system.m_next;
					break;
				}
			}
		}
		system.m_next = null;
	}
	
	/** Returns the head of the list of particle systems, or null. */
	public ParticleSystem getParticleSystemList() 
	{
		return particleSystemList;
	}
	
	/** Returns true when some particle system holds particles. */
	public boolean hasParticles() 
	{
		for (ParticleSystem s = particleSystemList; s != null; s = s.m_next) 
		{
			if (s.getParticleCount() > 0) return true;
		}
		return false;
	}
	
	/**
	 * Sorts the world's bodies (the order they are drawn in). The jar keeps them in a private list
	 * it only hands out unmodifiable, so the list is reached by reflection.
	 * @param comparator a comparator for the world's body type
	 */
	@SuppressWarnings("unchecked")
	public <T extends Body> void sortBodiesList(Comparator<T> comparator) 
	{
		try 
		{
			Field f = World.class.getDeclaredField("bodies");
			f.setAccessible(true);
			((List<T>) f.get(this)).sort(comparator);
		}
		catch (ReflectiveOperationException e) 
		{
			throw new IllegalStateException(e);
		}
	}
}
