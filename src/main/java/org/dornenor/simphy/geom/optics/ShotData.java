/*
 * Holds a shot's hit point, surface normal and hit type. set copies the point but keeps the normal
 * by reference, and a null point sets the type to -1.
 */
package org.dornenor.simphy.geom.optics;

import org.dyn4j.geometry.Vector2;

public class ShotData {
	protected Vector2 pt;
	protected Vector2 normal;
	protected int shotType;

	public ShotData() {
		this.pt = new Vector2();
		this.normal = new Vector2();
		this.shotType = 0;
	}
	
	public ShotData set (Vector2 pt, Vector2 normal, int shotType){
		if(pt == null){
			this.shotType = -1;
			return this;
		}
		this.pt.set(pt);
		this.normal = normal;
		this.shotType = shotType;
		return this;
	}
}
