package org.dyn4j.particle;

import org.dornenor.simphy.dynamics.SimphyBody;

/**
 * Plain settings holder with public fields, used when building an emitter.
 */
public class ParticleEmitterDef 
{
	public String 		name; 				// Name of the particle emitter
	public String		className;          // Class name

    public int      	flags;              // Particle flags 
    public int      	groupFlags;         // Particle group flags
 
    public float    	strength;           // Strength of attraction / repulsion
    
    public SimphyBody   body;				// Body of the emitter

    public float    	stride = -1.0f;     // The particle stride when putting into a grid

    public float		speed = 0.0f;				// Emission speed
    
    public float		angle = 0.0f;
    public float		range;
    
    public float		emitRate;
    
    public float		lifeTime;
    
    public int			maxParticleCount;
    
    public boolean		enabled = false;
    
    public boolean		emitFromOrigin;
}
