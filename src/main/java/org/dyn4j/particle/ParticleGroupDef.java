package org.dyn4j.particle;

import org.dyn4j.collision.Filter;
import org.dyn4j.geometry.Shape;
import org.dyn4j.geometry.Vector2;

/**
 * Description used to create a particle group; position and angle place the shapes in the world.
 */
public class ParticleGroupDef 
{
	public int flags;  // Particle def flags
	
	public int groupFlags; // Particle group flags
	
	public final Vector2 position; // Position
	
	public float angle; // Angle

	public final Vector2 linearVelocity; // Linear velocity
	
	public float angularVelocity; // Angular velocity
	
	public ParticleColor color; // Color
	
	public float strength;// Strength of attraction / repulsion. Default value 1.0f
	
	public Shape shape; // Shape	

	/**
	 * Used instead of shape when there are several shapes; shapeCount holds their number.
	 */
	public Shape[] shapes;
	
	public int shapeCount;

	public float stride; // The particle stride when putting into a grid

    public int particleCount;   // Particle count

    public Vector2[] positionData; // Positions in local coordinate.
       
    public Filter filter;
    
    public float lifetime = 0;
	/**
     * Optional user data
     */
    public Object userData;        

    public ParticleGroup group = null; // Group to join
       
    public ParticleGroupDef() 
	{
		position = new Vector2();
		linearVelocity = new Vector2();
		flags = 0;
		groupFlags = 0;
		angle = 0.0f;
		angularVelocity = 0.0f;
		strength = 1.0f;
	}
    
}
