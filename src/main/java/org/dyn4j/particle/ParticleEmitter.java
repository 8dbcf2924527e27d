package org.dyn4j.particle;

import java.util.function.Function;

import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;

/**
 * Emits particles into its own group over time, placed relative to the attached body. step is
 * called once per simulation step with the elapsed time and returns how many particles it created.
 */
public class ParticleEmitter
{
	//	Particle emitter name
	protected String 				name;
	
	// Pointer to this particle system
    protected ParticleSystem 		m_particleSystem = null;
    
 // Callback invoked with the index of each emitted particle
	protected Function<Integer, Boolean>		m_callback = null;
	
// Position of this emitter in local coordinates
	protected Vector2       m_origin = new Vector2();      
	
// Speed of emitter in unit/second
	protected float         m_speed = 5.0f;        
	
	// Size halfs of emitter in local coordinates
	protected Vector2       m_halfSize = new Vector2();     
	
// Angle of emitter in local coordinates if emitter has angular restriction
	protected float         m_angle  = 0.0f;        
	protected float         m_range  = 0.0f;            // Range of angle
	protected float        m_emitRate = 66.0f;       // Particle emit rate in particle / second
	
	//Particle color
	protected ParticleColor 	m_color = new ParticleColor();
	
	//Amount of particles emitted not rendered because emit rate cant be less then 1
	protected float        m_emitRemainder = 0.0f;
	
	//Particle def flags
	protected int           m_flags = 0;
	
	//Particle group to which the emitted particle will be added
	protected ParticleGroup m_group = null;
	
	//If false the particle emitter will not emit any particles.
	protected boolean       m_enabled = false;
	
	//If true the particle emitter will not emit any particles.
	protected boolean       m_destroyed = false;
	
	//Maximum particle to be emitted. -1 for no restriction
	protected int           m_max_particles_count = -1;
	
	//Total particle emitted 
	protected int           m_total_particles_emitted = 0;
	
	protected float m_lifeTime = 10;
	
	//If true particles are emitted from origin only
	protected boolean		emitFromOriginOnly  = false;
	
	protected boolean		clearFlag = false;
	
	protected boolean		addAllFlag = false;
	
	/**
	 * step reads this body's rotation and filter before any null check, so a body must be set
	 * before the emitter is enabled.
	 */
	protected SimphyBody 			m_body;
	
	public ParticleEmitter(ParticleSystem p_particleSystem)
	{
		m_particleSystem = p_particleSystem;
	}
	
	//Get name of emitter
	public String getName() {
		return name;
	}
	//Set name of emitter
	public void setName(String name) {
		this.name = name;
	}
	
	//Get body of emitter
	public SimphyBody getBody() 
	{
		m_body.setFillColor( m_color.r/127.0f, m_color.g/127.0f, m_color.b/127.0f, m_color.a/127.0f );
		return m_body;
	}


	//set body of emitter
	public void setBody(SimphyBody body) 
	{
		m_body = body;
		// Without a particle system only the body is stored; no group, color or size is taken from
		// it.
		if(null == m_particleSystem)
		{
			return;
		}
		ParticleGroupDef pd = new ParticleGroupDef();
		pd.flags = ParticleType.b2_colorMixingParticle;
		Color col = body.getFillColor();
		ParticleColor pColor = new ParticleColor();
		if( col != null )
		{
			// Each channel in 0..1 is scaled by 127 so it fits a signed byte, e.g. 1.0 becomes
			// 127. A body without a fill color keeps the default ParticleColor.
			pColor.set( (byte)(col.r*127), (byte)(col.g*127), (byte)(col.b*127) , (byte)(col.a*127) );
		}
		pd.color = pColor;
		pd.filter = body.getFilter();
		
		m_color = pColor;
		m_flags = pd.flags;
		
		AABB aabb = body.createAABB();
	    // Half extents come from the body's bounding box, so a 2 x 1 box gives halves of 1 x 0.5.
	    m_halfSize = new Vector2( ((aabb.getWidth())/2) , (aabb.getHeight())/2 ) ;
		ParticleGroup pg = m_particleSystem.createParticleGroup(pd);
		
    	// A group that can be empty is not removed between bursts, so the emitter's group stays
    	// alive when all its particles are gone.
    	pg.groupFlags |= ParticleGroupType.b2_particleGroupCanBeEmpty;
    	
    	pg.setFilter(m_body.getFilter());
    	setGroup(pg);
    	setName( "Emitter:" + body.getName());
    	
	}
	
	/**
	 * Only marks the request; particles are removed at the start of the next step.
	 */
	public void clear()
	{
		clearFlag = true;
	}
	/**
	 * Restarts the count toward the maximum and re-enables emission, which is needed after destroy
	 * or after the limit was reached.
	 */
	public void reset()
	{
		m_total_particles_emitted = 0;
		m_destroyed = false;
		m_enabled = true;
	}
	
	/**
	 * Deferred like clear; the next step empties the group and detaches it.
	 */
	public void destroy()
	{
		m_destroyed = true;
		clearFlag = true;
	}
	
	public void setEnabled(boolean p_enabled)
    {
        m_enabled = p_enabled;
    }
    
    public boolean isEnabled()
    {
        return m_enabled;
    }
    
    public void emitFromOriginOnly(boolean p_enabled)
    {
        emitFromOriginOnly = p_enabled;
    }
    
    public boolean isEmitFromOriginOnly()
    {
        return emitFromOriginOnly;
    }
    
    // Position of emitter in local coordinates
    public void setPosition(Vector2 p_position)
    {
        m_origin.set( p_position );
    }
    /**
     * Copies the origin into the caller's vector and returns that vector, so the argument must not
     * be null.
     */
    public Vector2 getPosition(Vector2 p_position)
    {
        return p_position.set(m_origin);
    }
    // Size of emitter in local coordinates
    public void setSize(Vector2 p_position)
    {
    	// Stores half the given size, e.g. a size of (4, 2) stores halves of (2, 1).
    	m_halfSize.set( p_position.x * .5 , p_position.y * .5 );
    }
    /**
     * With null, a copy of the half size is returned; otherwise the full size is written into the
     * argument.
     */
    public Vector2 getSize(Vector2 p_position)
    {
        if(  null == p_position )
        {
        	return m_halfSize.copy();
        }
        p_position.set( m_halfSize.x * 2 , m_halfSize.y * 2 );
        return p_position;
    }
    public float getAngle()
    {
        return m_angle;
    }
    public float getRange()
    {
        return m_range;
    }
    // Angle of emitter in local coordinates if emitter has angular restriction
    public void setAngles(float p_angle , float p_range)
    {
        // Angles are in radians. Range is the full spread centred on the angle: each particle gets
        // angle + range * (r - 0.5) with r in [0, 1).
        m_angle = p_angle;
        m_range = p_range;
    }
    
    public void setSpeed( float p_speed )
    {
    	m_speed = p_speed;
    }
    public float getSpeed()
    {
    	return m_speed;
    }
    
    // Particle def flags Ex:- b2_elasticParticle b2_powderParticle ,  b2_reactiveParticle
    public void setParticleFlags(int p_flags)
    {
        m_flags = p_flags;
    }
    
    public int getParticleFlags()
    {
        return m_flags;
    }
    
    // Particle color
    public void setColor(ParticleColor p_color)
    {
        m_color.set( p_color );
    }
    public ParticleColor getColor( ParticleColor p_color)
    {
        return p_color.set( m_color );
    }
    
    public void setEmitRate( float p_emitRate )
    {
        m_emitRate = p_emitRate;
    }
    
    public float getEmitRate()
    {
        return m_emitRate;
    }
    
    /**
     * Zero or negative means no limit, because step only checks the count when it is above zero.
     */
    public void setMaxParticleCount(int p_maxParticleCount)
    {
        m_max_particles_count = p_maxParticleCount;
    }
    
    public int getMaxparticlesCount()
    {
        return m_max_particles_count;
    }
    public void setLifeTime(float p_lifetime)
    {
        m_lifeTime = p_lifetime;
    }
    
    public float getLifeTime()
    {
        return m_lifeTime;
    }
    
    // Get particle system pointer
    public ParticleSystem getParticleSystem()
    {
        return m_particleSystem;
    }
    
    // Set callback
    public void setCallback(Function<Integer, Boolean>  p_callback)
    {
        m_callback = p_callback;
    }
    
    // Get callback
    public Function<Integer, Boolean> getCallback()
    {
        return m_callback;
    }

    /**
     * Only the current group carries the can-be-empty flag; the previous one loses it, so it may
     * be removed once empty.
     */
    public void setGroup(ParticleGroup p_group)
    {
    	
    	if( m_group != null)
    	{
    		m_group.setGroupFlags( m_group.getGroupFlags() & ~ParticleGroupType.b2_particleGroupCanBeEmpty );
    	}
    	
    	m_group = p_group;
    	
    	if( m_group != null)
    	{
    		m_group.setGroupFlags( m_group.getGroupFlags() |  ParticleGroupType.b2_particleGroupCanBeEmpty );
    	}
    	
    }
    
    public ParticleGroup getGroup()
    {
    	return m_group;
    }
    
    
	public int step(double dt) 
	{
		// Pending clear or destroy is handled before the enabled check, so a disabled emitter can
		// still be emptied.
		if( clearFlag || m_destroyed )
		{
			m_particleSystem.destroyParticlesInGroup(m_group, false );
			m_total_particles_emitted = 0;
			clearFlag = false;
			if( m_destroyed )
			{
				this.setGroup(null);
			}
		}
		
		if( !m_enabled || m_destroyed  )
		{
			return 0;
		}
		int             emitCount       = 0;
		if( m_group == null )
		{
			ParticleGroupDef pd = new ParticleGroupDef();
			pd.flags = m_flags;
			pd.color = m_color;
			pd.filter = m_body.getFilter();
			setGroup( m_particleSystem.createParticleGroup(pd) );
		}
        double rad = m_body.getRotation();
        Vector2 ps = null;
        Vector2 pv = null;
        
        // Fractional particles carry over between steps. At 66 per second and dt = 1/60 the
        // remainder gains 1.1 per step, so one particle is emitted and 0.1 is kept.
        m_emitRemainder += m_emitRate * dt;
        ParticleDef def = new ParticleDef();
        def.color.set( m_color );
        def.flags = m_flags;
        def.group = m_group;
        m_group.setFilter(m_body.getFilter());
        def.lifetime = m_lifeTime; 
		// The test is strictly greater than one, so a remainder of exactly 1 waits for the next
		// step.
		while (m_emitRemainder > 1.f)
		{
			// Reaching the limit disables the emitter and drops the leftover remainder, so reset
			// is needed to emit again.
			if( ( m_max_particles_count > 0 ) &&  (  m_max_particles_count <= m_total_particles_emitted ) )
			{
				setEnabled( false );
				m_emitRemainder = 0;
				break;
			}
			m_emitRemainder -= 1.f;
			// The body's rotation is added, so the emission direction turns with the body.
			double localAngle = this.m_angle + m_range * ( Math.random()  -0.5 )  ;
			double angle =  rad + localAngle;
			if( !this.emitFromOriginOnly )
			{
				// With a range, particles start on a ray in the emission direction, inside an
				// ellipse of the half sizes. Without a range they start anywhere in the full box.
				if( this.m_range != 0 )
				{	
					double rands = Math.random();
					def.position.set( Math.cos(localAngle) * rands * m_halfSize.x , Math.sin(localAngle) * rands * m_halfSize.y  );
				}
				else
				{
					def.position.set( MathUtils.randomFloat(-1 , 1 ) * m_halfSize.x , MathUtils.randomFloat(-1 , 1 ) * m_halfSize.y );
				}	
			}
			else
			{
				def.position.set( m_origin );
			}
			
			ps = def.position;
			
			def.velocity.set( 1 , 0  );
			def.velocity.rotate(angle);
			pv = def.velocity;
			// With zero speed the unit direction vector is kept, so particles still start at one
			// unit per second.
			if( 0 == m_speed )
			{
				
			}
			else
			{
				def.velocity.setMagnitude( this.m_speed );
			}
			
			if( this.m_body != null )
			{
				// recoil of the emitting body, from the particle's velocity relative to it
				m_body.applyImpulse( pv.product( -m_particleSystem.getParticleMass()  ) );
				// Local position and velocity become world values. The body's velocity is added,
				// so particles inherit its motion.
				def.position.set( m_body.getWorldPoint(ps) );
				def.velocity.add( m_body.getLinearVelocity() );
			}
			
			// The callback's return value is ignored.
			int firstIndex = m_particleSystem.createParticle( def );
			if(m_callback != null)
			{
				m_callback.apply(firstIndex);
			}
			emitCount++;
			m_total_particles_emitted++;
		}
		return emitCount;
		
	}
}
