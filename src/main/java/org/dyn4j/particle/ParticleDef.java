package org.dyn4j.particle;

import org.dyn4j.geometry.Vector2;

/**
 * Description of one particle to create; position and velocity are in world coordinates.
 */
public class ParticleDef 
{
	public int flags; // Particle type flags
	
	public final Vector2 position = new Vector2();
	
	public final Vector2 velocity = new Vector2();
	
	public final ParticleColor color = new ParticleColor();
	
	public ParticleGroup group; // Group to join, or null
	
	public float lifetime; // Seconds to live; zero or less lives forever
	
	public Object userData;
}
