package org.dyn4j.particle;

/**
 * Bit flags combined with OR in a group's flags.
 */
public class ParticleGroupType 
{
    /// Resists penetration.
    public static final int b2_solidParticleGroup =            1<<0;
 
    /// Keeps its shape.
    public static final int b2_rigidParticleGroup =            1<<1;
 
    /// Won't be destroyed if it gets empty.
    public static final int b2_particleGroupCanBeEmpty =       1<<2;
   
    /// Will be destroyed on next simulation step.
    public static final int b2_particleGroupWillBeDestroyed =  1<<3;
   
    /// Updates depth data on next simulation step.
    public static final int b2_particleGroupNeedsUpdateDepth = 1<<4;
  
    public static  int b2_temperatureParticleGroup = 1<<5;
  
    /**
     * The system manages these bits; setGroupFlags keeps their current values whatever the caller
     * passes.
     */
    public static final int b2_particleGroupInternalMask = b2_particleGroupWillBeDestroyed
                                       | b2_particleGroupNeedsUpdateDepth;
}
