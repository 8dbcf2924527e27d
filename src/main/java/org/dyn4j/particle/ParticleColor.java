package org.dyn4j.particle;

/**
 * The colour of a particle as signed bytes; 127 is full intensity.
 */
public class ParticleColor 
{
	public byte r, g, b, a;
	
	public ParticleColor() 
	{
		r = g = b = a = 127;
	}
	
	public ParticleColor(byte r, byte g, byte b, byte a) 
	{
		set(r, g, b, a);
	}
	
	public void set(byte r, byte g, byte b, byte a) 
	{
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
	}
	
	/**
	 * Copies the other colour into this one and returns this colour.
	 */
	public ParticleColor set(ParticleColor c) 
	{
		set(c.r, c.g, c.b, c.a);
		return this;
	}
	
	/**
	 * Moves this colour and the other toward each other, each by half the given fraction of their
	 * difference (1 makes them equal); the sum of the two colours is kept.
	 */
	void mix(ParticleColor o, float strength) 
	{
		int dr = (int) (strength * (o.r - r)) / 2, dg = (int) (strength * (o.g - g)) / 2;
		int db = (int) (strength * (o.b - b)) / 2, da = (int) (strength * (o.a - a)) / 2;
		r += dr; o.r -= dr;
		g += dg; o.g -= dg;
		b += db; o.b -= db;
		a += da; o.a -= da;
	}
}
