/*
 * Defines a point dividing the segment between two points in a ratio k:1. k comes from an
 * expression in params[0] that is re-evaluated on every update.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

public class PointRatio2D extends Point2D{
	
	public PointRatio2D(Point2D p1,Point2D p2,String val){  //p1 and p2 are endpoints of PointRatio2D
		parents=new Shape2D[]{p1,p2};
		params=new String[]{val};
		update();
	}
	
	public EditInfo getEditInfo(int n){		
		if (n==0)
			return editInfo.set("Ratio (k)",params[0], null);
		return null;		
	}
	
	public void setEditValue(int n, Object val){	
		if (n==0){
			params[0]=""+val;
			update();
		}
	}
	
	public void setRatio(String k){
		params[0]=k;
		update();
	}
	
	public String getRatio() {
		return params[0];
	}
	
	@Override
	public void update(){
		
		if (!parents[0].isDefined()||!parents[1].isDefined()){
			isDefined=false;
			return;
		}
		
		double k=0;
		
		try{
			k = MathUtils.evaluateExpression(params[0], null, null);
		}catch(Exception e){
			isDefined=false;
			return;
		}
		
		// k = -1 would make the denominator 1 + k zero, so such a point is left undefined.
		if (k==-1){
			isDefined=false;
			return;
		}
		
		Vector2 v1=((Point2D)parents[0]).pt;
		Vector2 v2=((Point2D)parents[1]).pt;
		
		// P = (P1 + k·P2)/(1 + k); P1 = (0,0), P2 = (4,2), k = 3 gives (3, 1.5), three times as
		// far from P1 as from P2, and k = 1 gives the midpoint.
		pt=new Vector2((v1.x+v2.x*k)/(1+k),(v1.y+ k*v2.y)/(1+k));
		isDefined=true;
		
	}
	
	@Override
	public String getShapeInfo() {
		return "Point dividing "+parents[0].getName()+" & "+parents[1].getName()+" in ratio "+params[0]+":1";
	}

	
}
