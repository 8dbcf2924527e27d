package org.dyn4j.particle;

/**
 * Per-particle bit flags, combined with OR. Water is 0, so a particle with no flags is plain
 * water. Each flag has its own bit from 1 to 17, and bit 0 is unused, so a new flag needs a free
 * bit.
 */
public class ParticleType 
{
	public static final int b2_waterParticle = 0;

    /// Removed after next simulation step.
    public static final int b2_zombieParticle = 1 << 1;

    /// Zero velocity.
    public static final int b2_wallParticle = 1 << 2;
 
    /// Self-adjusts to partner separation.
    public static final int b2_springParticle = 1 << 3;
 
    public static final int b2_elasticParticle = 1 << 4;
 
    public static final int b2_viscousParticle = 1 << 5;
 
    /// Without isotropic pressure.
    public static final int b2_powderParticle = 1 << 6;
 
    public static final int b2_tensileParticle = 1 << 7;
 
    /// Mix color between contacting particles.
    public static final int b2_colorMixingParticle = 1 << 8;
 
    /// Call b2DestructionListener on destruction.
    public static final int b2_destructionListener = 1 << 9;
 
    /// Prevents other particles from leaking.
    public static final int b2_barrierParticle = 1 << 10;
 
    /// Less compressibility.
    public static final int b2_staticPressureParticle = 1 << 11;
  
  /// Makes pairs or triads with other particles.
    public static final int b2_reactiveParticle = 1 << 12;
  
  /// With higher repulsive force to other repulsive particles.
    public static final int b2_repulsiveParticle = 1 << 13;
 
   /// Call b2ContactFilter when this particle interacts with rigid bodies.
    public static final int b2_fixtureContactFilterParticle = 1 << 16;
 
   /// Call b2ContactFilter when this particle interacts with other
   /// particles.
    public static final int b2_particleContactFilterParticle = 1 << 17;
  
  /// Particles cannot do collision with other particles
  public static final int b2_noCollisionParticle = 1 << 15;
  
  /** Particle as point heat source. Used strictly for heat transfer purpose **/
  
  public static final int b2_temperatureParticle = 1 << 14;
    
}
