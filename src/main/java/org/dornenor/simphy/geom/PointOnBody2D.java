/*
 * Defines a point fixed to a physics body. It stores the body and a body-local offset, and each
 * update maps that offset, scaled by the body's scaleX/scaleY, to world coordinates. Drags are
 * ignored, so the point moves only with the body. When the body has left its world, the point is
 * made undefined and removed from ShapesManager.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.dynamics.SimphyBody;

public class PointOnBody2D extends Point2D{

	protected SimphyBody body;
	/**
	 * Offset in the body's local frame; params holds the body id and this offset as strings.
	 */
	Vector2 vec;
	
	public PointOnBody2D(SimphyBody link){	
		this(link,new Vector2());
	}
	
	public PointOnBody2D(SimphyBody link,Vector2 vec){
		params=new String[]{link.getId()+"",vec.x+"",vec.y+""};
		parents=null;
		this.body=link;	
		this.vec=vec;
		pt=link.getWorldPoint(vec);
		update();
	}
	
	public PointOnBody2D(SimphyBody link,String x,String y){
		this(link, new Vector2(Double.parseDouble(x),Double.parseDouble(y)));
	}
	
	public SimphyBody getBody(){
		return body;
	}
	
	/**
	 * Sets the location of this point relative to the body
	 */
	public void set(SimphyBody link,Vector2 vec){
		
		params=new String[]{link.getId()+"",vec.x+"",vec.y+""};
		
		this.body=link;	
		this.vec=vec;
		pt=link.getWorldPoint(vec);
		
		//snap to center
		if (pt.distance(link.getWorldCenter())<Shape2D.SNAP_DISTANCE){
			pt=link.getWorldCenter();
			this.vec=link.getLocalCenter();
		}
		
		update();
		
	}
	
	@Override
	public void update() {
		if (body.getWorld()==null){
			isDefined=false;
			ShapesManager.removeShape(this);
			return;
		}
		// The local offset is scaled by the body's scale factors before the transform, so resizing
		// the body moves the point with it.
		pt=body.getWorldPoint(TMP_VEC.set(vec.x*body.scaleX,vec.y*body.scaleY));		
		isDefined=true;
	}
	
	@Override
	public void mouseDragged(Vector2 startPt,Vector2 endPt,boolean snap) {
		return;
	}
	
	@Override
	public String getShapeInfo() {
		return "Point on body "+body.getName();
	}
}
