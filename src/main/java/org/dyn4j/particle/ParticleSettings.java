/*
 * Holds shared constants for the particle code: sizes, limits and tolerances.
 */
package org.dyn4j.particle;

public class ParticleSettings {

	/**
	 * Marks the absence of a particle, since no buffer index can be negative.
	 */
	public static final int invalidParticleIndex = -1; 
	
	public static final float particleStride = 0.75f;
	
	public static final float minParticleWeight = 1.0f;
	
	public static final float b2_maxParticlePressure = 0.25f;
	
	public static final float b2_maxParticleForce = 0.5f; 
	
	public static final int maxTriadDistance = 2;
	
	/**
	 * Derived from maxTriadDistance: 2 * 2 gives 4.
	 */
	public static final int maxTriadDistanceSquared = (maxTriadDistance * maxTriadDistance);
	
	public static final int minParticleBufferCapacity = 256;
	
	// 0.005 meters
	public static float linearSlop = (0.005f);
	
	// 2 degrees in radians
	public static float angularSlop = 0.034906585f;
	
	public static float b2_barrierCollisionTime = 2.5f;
	
}
