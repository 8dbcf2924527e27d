/*
 * World bounds backed by a convex shape: a body is outside once its world center leaves the shape,
 * and moving the bounds moves the shape itself. The shape is stored as given, so translating these
 * bounds also moves the caller's Convex.
 */
package org.dornenor.simphy.dynamics;

import org.dyn4j.collision.AbstractBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.collision.Collidable;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Translatable;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.resources.Messages;

public class ConvexBounds extends AbstractBounds implements Bounds, Translatable 
{
	protected final Convex convex;
	
	public ConvexBounds(Convex convex) 
	{
		// A null shape or one with zero radius is rejected, using the library's
		// axis-aligned-bounds message.
		if(convex ==  null || convex.getRadius() == 0)
			throw new IllegalArgumentException(Messages.getString("collision.bounds.axisAligned.invalidArgument"));
		this.convex = convex;
	}
	
	@Override
	public String toString() 
	{
		StringBuilder sb = new StringBuilder();
		sb.append("ConvexBounds[")
		  .append("Width=").append(convex.createAABB().getWidth())
		  .append("|").append("Shape=").append(convex.toString())
		  .append("|").append("Translation=").append(this.getTranslation())
		  .append("]");
		return sb.toString();
	}
	
	@Override
	public boolean isOutside(Collidable<?> collidable) 
	{	
		// Only the center is tested, so a body overlapping the edge still counts as inside.
		Vector2 pos = collidable.getWorldCenter();
		return !convex.contains(pos);
	}
	
	@Override
	public Vector2 getTranslation() 
	{
		// The shape's center serves as the translation.
		return convex.getCenter();
	}
	
	@Override
	public void translate(double x, double y) 
	{
		convex.translate(x, y);
	}
	
	@Override
	public void translate(Vector2 translation) 
	{
		this.translate(translation.x, translation.y);
	}
	
	@Override
	public void shift(Vector2 translation) 
	{
		// Shifting is handled the same way as translating.
		this.translate(translation);
	}
	
	public Convex getBounds()
	{
		return this.convex;
	}

}
