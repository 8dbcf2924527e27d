/*
 * Fills a body's shapes with one particle group in a single step rather than emitting particles
 * over time. The constructor's setBody copies the body's colour, world centre, angle, filter and
 * shapes into groupDef and removes particles already inside those shapes. Step then replaces any
 * current group with one built from groupDef and disables the creator. getBody moves the body to
 * the group's centre and angle.
 */
package org.dyn4j.particle;

import org.dyn4j.dynamics.BodyFixture;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Shape;
import org.dyn4j.geometry.Transform;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;

public class ParticleGroupCreater extends ParticleEmitter
{
	ParticleGroupDef groupDef;
	
	public ParticleGroupCreater(ParticleSystem p_particleSystem , SimphyBody body , int flag , int grpFlag )
	{
		super(p_particleSystem);
		groupDef = new ParticleGroupDef();
		groupDef.stride = 0;
		groupDef.lifetime = 0;
		groupDef.groupFlags = 0;
		groupDef.flags = ParticleType.b2_colorMixingParticle;
		// groupDef must be assigned first, because the overriding setBody writes into it.
		this.setBody(body);
		// Replaces the colour-mixing flag that setBody copied into m_flags with the caller's
		// flags.
		setParticleFlags(flag);
		groupDef.groupFlags = grpFlag;
	}
	
	@Override
	public void setParticleFlags(int p_flags)
	{
	   m_flags = p_flags;
	   groupDef.flags = p_flags;
	}
	
	@Override
	public SimphyBody getBody()
	{
		if( !( m_group == null ) )
		{
			m_group.updateStatistics();
			m_body.setPosition( m_group.getCenter() );
			m_body.setRotation( m_group.getAngle() );
		}
		return m_body;
	}
	
	@Override
	public void setBody(SimphyBody body) 
	{
		m_body = body;
		if( null == m_body )
		{
			return;
		}
		Color col = body.getFillColor();
		ParticleColor pColor = new ParticleColor();
		if( col != null )
		{
			// Each channel is scaled to 0..127; for example r = 0.5 gives 63.5, which is truncated
			// to 63.
			pColor.set( (byte)(col.r*127), (byte)(col.g*127), (byte)(col.b*127) , (byte)(col.a*127) );
		}
		groupDef.color = pColor;
		groupDef.position.set( m_body.getWorldCenter() );
		groupDef.angle = (float)m_body.getTransform().getRotationAngle();
		groupDef.filter = m_body.getFilter();
	    Transform xf = m_body.getTransform();
	    
	    // particles already inside the body's shapes are removed
	    if( m_body.getFixtureCount() > 1 )
	    {
	    	Shape[] shapes = new Shape[ body.getFixtureCount() ];
	    	int i = 0;
	        for ( BodyFixture fixture : m_body.getFixtures() )
	        {
	            shapes[i++] = fixture.getShape();
	            // Each fixture's shape is collected, and the particles inside it are destroyed
	            // using the body's current transform.
	            m_particleSystem.destroyParticlesInShape (fixture.getShape() , xf , false );
	        }
	        groupDef.shape  = null;
	        groupDef.shapes = shapes;
	        groupDef.shapeCount = shapes.length;
	    }
	    else
	    {
	        Convex shape = m_body.getFixtures().get(0).getShape();
	        groupDef.shape  = shape;
	        groupDef.shapes = null;
	        groupDef.shapeCount = 0 ;
	        m_particleSystem.destroyParticlesInShape (shape , xf , false );
	    }
		
		m_color = pColor;
		m_flags = groupDef.flags;
		m_lifeTime = groupDef.lifetime;
	    setName( "Group:" + body.getName());
    	
	}
	
	public ParticleGroupDef getGroupDefinition() 
	{
		return groupDef;
	}
	
	@Override
	public int step(double dt) 
	{
		
		if( clearFlag || m_destroyed )
		{
			m_particleSystem.destroyParticlesInGroup(m_group, false );
			m_particleSystem.destroyParticleGroup(m_group);
			m_total_particles_emitted = 0;
			if( m_destroyed )
			{
				this.setGroup(null);
			}
			clearFlag = false;
		}
		
		if( !m_enabled || m_destroyed )
		{
			return 0;
		}
		
		// The old group is destroyed before a new one is made, so refilling does not leave two
		// copies of the particles.
		if( m_group != null )
		{
			m_particleSystem.destroyParticlesInGroup(m_group, false );
			m_particleSystem.destroyParticleGroup(m_group);
			m_total_particles_emitted = 0;
		}

		ParticleGroup pg = m_particleSystem.createParticleGroup( groupDef );

		this.setGroup( pg );
		
		// Clearing m_enabled makes the next step return 0 until setEnabled(true) or reset is
		// called.
		m_enabled = false;
		
		return pg.getParticleCount();
	}

}
