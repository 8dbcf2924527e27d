package org.dyn4j.particle;

/**
 * Small random helpers for the particle code.
 */
final class MathUtils 
{
	private MathUtils() {}
	
	/** Returns a uniformly distributed random number in [low, high). */
	static float randomFloat(float low, float high) 
	{
		return low + (float) Math.random() * (high - low);
	}
}
