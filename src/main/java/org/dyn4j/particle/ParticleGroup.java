package org.dyn4j.particle;

import org.dyn4j.collision.Filter;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;

/**
 * Covers the particles with indices firstIndex up to, but not including, lastIndex in the system's
 * buffers. It also caches statistics and a transform.
 */
public class ParticleGroup 
{
	ParticleSystem system;
	
	int firstIndex;
	
	int lastIndex;
	
	int groupFlags;
	
	float strength;
	
	/**
	 * Neighbours in the system's chain of groups; getNext walks it.
	 */
	ParticleGroup prev;
	
	ParticleGroup next;
	
	/**
	 * Statistics are recomputed whenever this differs from the system's m_timestamp.
	 */
	int statisticsTimestamp;
	
	float mass;
	
	float inertia;
	
	final Vector2 center = new Vector2();
	
	final Vector2 linearVelocity = new Vector2();
	
	float angularVelocity;
	
	final Transform transform = new Transform();
	
	 /**
     * The {@link Filter} of this group.
     */
    Filter filter;
	
	// user data
	Object userData;
	
	/**
	 * Scratch vectors are shared by all groups, and every call that uses them overwrites their
	 * contents.
	 */
	private static Vector2 temp = new Vector2();
	
	private static Vector2 temp2 = new Vector2();
	
	private float meanKineticEnergy = 0.0f;
		
	public ParticleGroup() 
	{
		this( null );
	}
	
	public ParticleGroup(ParticleSystem p_particlsystem)
	{
		system = p_particlsystem;
		firstIndex = 0;
		lastIndex = 0;
		groupFlags = 0;
		strength = 1.0f;

		statisticsTimestamp = (-1);
		mass = 0.0f;
		inertia = 0.0f;
		angularVelocity = 0.0f;
		transform.identity();
	}
	public ParticleGroup getNext()
	{
		return next;
	}
	
	public int getParticleCount()
	{
		return lastIndex - firstIndex;
	}
	
	public int getBufferIndex()
	{
		return firstIndex;
	}
	
	public int getGroupFlags()
	{
		return groupFlags;
	}
	
	public boolean containsParticle(int index)
	{
		return firstIndex <= index && index < lastIndex;
	}
	
	public void setGroupFlags(int flags)
	{
		int oldFlags = groupFlags;
		int newFlags = flags;
		// The internal bits (will-be-destroyed, needs-update-depth) keep their current values
		// whatever the caller passes. The system is notified before the field changes, so it still
		// sees the old flags on the group.
		newFlags |= oldFlags & ParticleGroupType.b2_particleGroupInternalMask;
		system.setGroupFlags(this, newFlags);
		groupFlags = newFlags;
	}
	
	/**
	 * These getters refresh statistics first, so results are current as of the system's latest
	 * timestamp.
	 */
	public float getMass()
	{
		updateStatistics();
		return mass;
	}
	
	public float getInertia()
	{
		updateStatistics();
		return inertia;
	}
	
	/**
	 * Returns the cached vector itself; changing it alters the group's centre until the next
	 * recompute.
	 */
	public Vector2 getCenter() 
	{
		updateStatistics();
		return center;
	}

	public float getMeanKE() 
	{
		updateStatistics();
		return meanKineticEnergy;
	}
	public Vector2 getLinearVelocity() 
	{
		updateStatistics();
		return linearVelocity;
	}

	public float getAngularVelocity() 
	{
		updateStatistics();
		return angularVelocity;
	}
	
	/**
	 * Velocity of a point is v + w x r, with r taken from the centre. For example, w = 2 and r =
	 * (1, 0) add (0, 2). The result is written into out.
	 */
	public Vector2 getLinearVelocityFromWorldPoint(Vector2 worldPoint, Vector2 out )
	{
		updateStatistics();
		Vector2 r = temp.set( worldPoint ).subtract( center );
		Vector2 spin = r.cross(angularVelocity);
	
		out.set(linearVelocity);
		out.add(spin);
		
		return out;
	}
	
	/**
     * Returns the {@link Transform} of this particle group.
     * <p>
     * The returned {@link Transform} object defines the particle groups position and orientation
     * in world coordinates.
     * @return {@link Transform}
     */
    public Transform getTransform()
    {
    	return transform;
    }
    
    /**
     * Returns the position of this Particle group.
     * @return {@link Vector2} the local origin in world coordinates
     */
    public Vector2 getPosition() 
    {
        return this.transform.getTranslation();
    }
    
    // rotates the particles about the group position and then translates them
    private void transformParticles(Vector2 translation , double rotation)
    {
        double sinrot = Math.sin(rotation);
        double cosrot = Math.cos(rotation);
        Vector2[] sp = system.positionBuffer.data;
        Vector2 pc = this.transform.getTranslation();
        // The cos - 1 terms write the update as an increment: p + (R - I)(p - c) + t equals c +
        // R(p - c) + t, with c the group position.
        double cosrot1naxax = cosrot - 1 ;
        double cosrot1nayay = cosrot - 1 ;
        for ( int i = firstIndex ; i < lastIndex ; i++ )
        {
        	double nApCx = sp[i].x - pc.x ;
        	double nApCy = sp[i].y - pc.y;
        	sp[i].x =  sp[i].x + (cosrot1naxax * nApCx - sinrot * nApCy + translation.x) ;
        	sp[i].y =  sp[i].y + (sinrot * nApCx + cosrot1nayay * nApCy + translation.y) ;
        }
    }
    
    /**
     * Returns the rotation of this Particle group.
     * @return float the rotation in radians
     */
    public float getAngle() 
    {
        return (float)this.transform.getRotationAngle();
    }
    
    /**
     * Translates the Particle group in world coordinates.
     * <p>
     * This method does nothing if the argument or the particle system is null.
     * @param translation the translation in world coordinates
     */
    public void translate(Vector2 translation) 
    {
    	if( translation == null || this.system == null )
    	{
    		return;
    	}

	   
	    this.transform.translate(translation);
        
	    this.system.applyTranslation(firstIndex, lastIndex, translation);
        
    }
    
    /**
     * Rotates the Particle group by the given angle about its position.
     *   
     * @param theta the angle in radians
     */
    
    public void rotate(double theta)
    {
    	// Non-finite angles are ignored, leaving both transform and particles unchanged.
    	if (!Double.isFinite(theta)) 
    	{
			return;
		}
    	// The stored angle becomes the sum, while particles are rotated only by theta itself.
    	double newAngle = theta + this.transform.getRotationAngle();
        this.transform.setRotation(newAngle);
        this.transformParticles( new Vector2(), theta);
    }
    
    /**
     * Sets the position of the Particle group.
     * <p>
     * If the argument or the particle system is null, the position is set to the origin.
     * @param position the local origin in world coordinates
     */
    public void setPosition(Vector2 position) 
    {
    	if( position == null || this.system == null )
    	{
    		position = new Vector2();
    	}

	       
	    // get the translation from the current translation to the new one
	    Vector2 p = position.difference(this.transform.getTranslation());
        this.transform.setTranslation(position);
        if( this.system != null )
        {
        	this.transformParticles( p , 0 );
        }
    }
    
    /**
     * Sets the rotation of the Particle group.
     * <p>
     * This method does nothing if the argument is NaN, or infinite.
     * @param theta the rotation in radians
     */
    public void setAngle(double theta)
    {
    	if (!Double.isFinite(theta)) 
		{
			return;
		}
    	// Particles are rotated by the difference from the current angle, e.g. going from 0.5 to
    	// 0.8 rotates them by 0.3.
    	double dt = theta - this.transform.getRotationAngle();
        this.transform.setRotation(theta);
        this.transformParticles( new Vector2(), dt);
    }
    
    /**
     * Sets the linear velocity of the Particle group in meters/second.
     * <p>
     * Setting this directly should be used with care; Mostly used for setting the initial velocity at
     * creation time.
     * @param linearVelocity the new linear velocity in meters/second
     */
    public void setLinearVelocity(Vector2 linearVelocity)
    {
    	// Null is treated as zero velocity.
    	if( linearVelocity == null )
    	{
    		linearVelocity = new Vector2();
    	}
    	this.linearVelocity.set(linearVelocity);
    	 this.system.applyVelocity(firstIndex, lastIndex, linearVelocity);
    }
    
    /**
     * Sets the angular velocity of the Particle group.
     * <p>
     * This method does nothing if the argument is NaN, or infinite.
     * @param angularVelocity the new angular velocity
     */
    public void setAngularVelocity(double angularVelocity)
    {
    	if (!Double.isFinite(angularVelocity)) 
		{
			return;
		}
    	// Only the cached value changes; particle velocities are untouched and the next statistics
    	// update overwrites it.
    	this.angularVelocity = (float)angularVelocity;
    }
	
	
	/**
     * Applies a force to all particles of the Particle group.
     * @param force the force to apply in Newtons (kg m / s^2)
     */
    public void applyForce(Vector2 force)
    {
    	if( force == null || this.system == null )
    	{
    		return;
    	}
    	
    	this.system.applyForce(firstIndex, lastIndex, force);
    	
    }
    
    /**
     * Applies a impulse to all particles of the Particle group.
     * @param impulse the impulse to apply in N-sec (kg m /s)
     */
    public void applyImpulse(Vector2 impulse)
    {
    	if( impulse == null || this.system == null )
    	{
    		return;
    	}
    	this.system.applyLinearImpulse(firstIndex, lastIndex, impulse);
    	
    }
	/**
     * Returns the user data object.
     * @return {@link Object}
     */
    public Object getUserData()
    {
    	return userData;
    }
    
    /**
     * Sets the user data object.
     * @param data the user data object
     */
    public void setUserData(Object data)
    {
    	userData = data;
    }
    
    /**
     * Sets the {@link Filter} for this group of particles.
     * @param filter a filter
     */
    public void setFilter(Filter filter)
    {
        this.filter = filter;
    }
    
    /**
     * Returns the {@link Filter} object of this group of particles.
     * @return {@link Filter}
     */
    public Filter getCategoryFilter()
    {
    	return this.filter;
    }
    
	/**
	 * Recomputes mass, centre of mass, mean velocity, mean squared speed, inertia about the centre
	 * and angular velocity, at most once per system timestamp.
	 */
	public void updateStatistics()
	{
		if (statisticsTimestamp != this.system.m_timestamp) 
		{
			float m = this.system.getParticleMass();
			mass = m * (lastIndex - firstIndex);
			center.zero();
			linearVelocity.zero();
			meanKineticEnergy = 0.0f;
			
			Vector2 offset = temp;
			Vector2 relativeVelocity = temp2;
			
			for (int i = firstIndex; i < lastIndex; i++) 
			{
				
				center.add(m * this.system.positionBuffer.data[i].x, m * this.system.positionBuffer.data[i].y );
				linearVelocity.add(m * this.system.velocityBuffer.data[i].x, m * this.system.velocityBuffer.data[i].y );
				// This sums squared speeds only, so the result is the mean squared speed, without
				// mass or the factor 1/2.
				meanKineticEnergy += this.system.velocityBuffer.data[i].getMagnitudeSquared();
			}
			
			// For an empty group this is 0/0, so the value is NaN.
			meanKineticEnergy /= (lastIndex - firstIndex);
			
			// The guard leaves centre and velocity at zero for an empty group.
			if (mass > 0) 
			{
				float invMass =  1 / mass;
				center.multiply( invMass );
				linearVelocity.multiply( invMass );
			}
			inertia = 0 ;
			angularVelocity = 0 ;
			for (int i = firstIndex; i < lastIndex; i++) 
			{
				offset.set( this.system.positionBuffer.data[i] ).subtract(center);
				relativeVelocity.set( this.system.velocityBuffer.data[i] ).subtract(linearVelocity);
				inertia += m * offset.dot(offset);
				// w = sum m (r x v_rel) / sum m |r|^2. Two unit-mass particles at (+-1, 0) moving
				// (0, +-1) give w = 2 / 2 = 1.
				angularVelocity += m * offset.cross(relativeVelocity);
			}
			if (inertia > 0) {
				float invInertia = 1 / inertia;
				angularVelocity *= invInertia;
			}
			statisticsTimestamp = this.system.m_timestamp;
		}
		
	}
	
}
