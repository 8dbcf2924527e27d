package org.dyn4j.particle;

/**
 * Settings for creating a particle system; set and clone copy them field by field.
 */
public class ParticleSystemDef 
{
	public int particeSystemIteration = 0; 

	public boolean strictContactCheck = false; 
	
    /// Specifies the particle density.
    public float density = 1f;
   
    /// Specifies the particle gravity scale. Particles behave as layered cloth
    /// when this value is set to 0.0f.
    public float gravityScale = 1f;

    /// Specifies the radius of a particle.
    public float radius = 0.05f;

    /// Increases pressure in response to compression
    /// Smaller values allow more compression
    public float pressureStrength = 0.05f;

    /// Reduces velocity along the collision normal
    /// Smaller value reduces less
    public float dampingStrength = 1f;
    
    /// Restores shape of elastic particle groups
    /// Larger values increase elastic particle velocity
    public float elasticStrength = 0.25f;

    /// Restores length of spring particle groups
    /// Larger values increase spring particle velocity
    public float springStrength = 0.25f;

    /// Reduces relative velocity of viscous particles
    /// Larger values slow down viscous particles more
    public float viscousStrength = 0.25f;

    /// Produces pressure on tensile particles
    /// 0~0.2. Larger values increase the amount of surface tension.
    public float surfaceTensionPressureStrength = 0.2f;

    /// Smoothes outline of tensile particles
    /// 0~0.2. Larger values result in rounder, smoother,
    /// water-drop-like clusters of particles.
    public float surfaceTensionNormalStrength = 0.2f;
    
    /// Produces additional pressure on repulsive particles
    /// Larger values repulse more
    /// Negative values produce attraction rather than repulsion
    public float repulsiveStrength = 1f;

    /// Produces repulsion between powder particles
    /// Larger values repulse more
    public float powderStrength = 0.5f;

    /// Pushes particles out of solid particle group
    /// Larger values repulse more
    public float ejectionStrength = 0.5f;

    /// Produces static pressure
    /// Larger values increase pressure
    public float staticPressureStrength = 0.2f;

    /// Reduces instability in static pressure calculation
    /// Larger values make stabilize static pressure with fewer iterations
    public float staticPressureRelaxation = 0.2f;
    
    /// Computes static pressure more precisely
    public int staticPressureIterations = 5;
    
    /// Determines how fast colors are mixed
    /// 1.0f ==> mixed immediately
    /// 0.5f ==> mixed half way each simulation step
    public float colorMixingStrength = 0.5f;

    /// Whether to destroy particles by age when no more particles can be
    /// created.
    public boolean destroyByAge = true;

    /// Granularity of particle lifetimes in seconds.  By default this is
    /// set to (1.0f / 60.0f) seconds.
    public float lifetimeGranularity = 1.0f / 60.0f;

    /// Maximum number of particles.
    public int maxCount = 0;

	public int renderMode = 1;
	
	public float particleRenderScale = 1.5f;
   
   public float[] getStrengths() {
	   float data[] = new float[0];
	   
	   return data;
	   
   }
	
	/**
	 * Field-by-field copy. clone relies on it, so every field must be listed here.
	 */
	public ParticleSystemDef set(ParticleSystemDef def) 
	{
		particeSystemIteration = def.particeSystemIteration;
		density = def.density;
		radius = def.radius;
		gravityScale = def.gravityScale;
		maxCount = def.maxCount;
		
		staticPressureIterations = def.staticPressureIterations;
		strictContactCheck = def.strictContactCheck;
		destroyByAge = def.destroyByAge;
		renderMode = def.renderMode;
		particleRenderScale = def.particleRenderScale;
		dampingStrength = def.dampingStrength;
		pressureStrength = def.pressureStrength;
		viscousStrength = def.viscousStrength;
		surfaceTensionNormalStrength = def.surfaceTensionNormalStrength;
		surfaceTensionPressureStrength = def.surfaceTensionPressureStrength;
		powderStrength = def.powderStrength;
		staticPressureStrength = def.staticPressureStrength;
		staticPressureRelaxation = def.staticPressureRelaxation;
		colorMixingStrength = def.colorMixingStrength;
		ejectionStrength = def.ejectionStrength;
		repulsiveStrength = def.repulsiveStrength;
		elasticStrength = def.elasticStrength;
		springStrength = def.springStrength;
		lifetimeGranularity = def.lifetimeGranularity;
		
		return this;
	}
	
	/**
	 * Builds a new def instead of calling Object.clone, so the class needs no Cloneable.
	 */
	@Override
	public ParticleSystemDef clone()
	{
		return new ParticleSystemDef().set(this);
	}
}
