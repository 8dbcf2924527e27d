/*
 * Defines a point on a curve at a parameter value.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Vectors;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

/**
 * Point lying on a curve at a given parameter value. The parameter can be a constant or an expression.
 */

public class PointOnCurve2D extends Point2D{
	
	/**
	 * Last parameter used; params[0] holds its text, either a number or an expression.
	 */
	double parameter=0;
	private boolean isExpression=false;  //parameter is an expression
	
	public PointOnCurve2D(Curve2D curve,double t){
		parents=new Shape2D[]{curve};
		params=new String[]{t+""};
		
		parameter=t;
		isExpression=false;
		
		update();
		
	}
	
	public PointOnCurve2D(Curve2D curve,String t){
		
		parents=new Shape2D[]{curve};
		params=new String[]{t+""};
		
		// Text that does not parse as a number is treated as an expression and re-evaluated on
		// every update.
		try{
			parameter=Double.parseDouble(t);
			isExpression=false;
		}catch(Exception e){
			isExpression=true;
		}
		
		update();
		
	}
	
	@Override
	public EditInfo getEditInfo(int n) {
		if (n==0)
			return editInfo.set("Parameter",params[0], null);
		return null;
	}

	@Override
	public void setEditValue(int n, Object value) {
		if (n==0){
			params[0]=""+value;		
			
			try{
				parameter=Double.parseDouble(params[0]);
				isExpression=false;
			}catch(Exception e){
				isExpression=true;
			}
			
			update();
		}
	}
	
	public void update(){
		
		// Marked undefined first, so an undefined curve or a failed evaluation leaves the point
		// hidden.
		isDefined=false;
		
		if (!parents[0].isDefined())
			return ;
		
		if (isExpression){
			
			try{
				parameter=MathUtils.evaluateExpression(params[0], null, null);
			}catch (Exception ex){
				return;				
			}
			
		}
		
		pt=((Curve2D)parents[0]).point(parameter);
		// The curve returns null for a parameter it cannot map, which makes the point undefined.
		isDefined=pt!=null;
		
	}
	
	@Override
	public void mouseDragged(Vector2 startPt,Vector2 endPt,boolean snap) {
		
		if (!isDefined())
			return;
		
		// Only points with a numeric parameter can be dragged; an expression such as "2*t" makes
		// parseDouble throw and the drag is ignored.
		try{
			parameter=Double.parseDouble(params[0]);
		}catch(Exception e){
			return;
		}
		
		Curve2D curve=(Curve2D)parents[0];
		Vector2 ptOld=pt.copy();   
		// dragOffset collects drag steps; adding it to the current position allows a series of
		// small steps that each fail to move the point to add up.
		dragOffset.add(startPt);
		ptOld.add(dragOffset);
		// The target is snapped to the grid whatever the snap flag says, then projected onto the
		// curve through t.
		ptOld=SimphyFrame.instance.snapToGrid(ptOld);
		
		double t=curve.t(ptOld);
		Vector2 ptNew=curve.point(t);
		// A non-finite curve point counts as no point, so the drag does not move the point.
		if (ptNew!=null && (!Double.isFinite(ptNew.x) || !Double.isFinite(ptNew.y)))
			ptNew=null;
		
		// The accumulated offset is cleared when the point moves or no point is found. It is kept
		// only while the projected point stays approximately on the old one.
		if (ptNew==null || !Vectors.approxEqual(ptNew, pt))
			dragOffset.set(0,0);
		
		if (ptNew!=null){
			
			this.pt=ptNew;
			parameter=t;
			
			// The dragged parameter is written back as a numeric string, so later updates use this
			// constant.
			params[0]=t+"";
			
		}
		
	}
	
	@Override
	public String getShapeInfo() {
		return "Point on "+parents[0].getName();
	}
	
	@Override
	public boolean isFreeToMove() {
		return true;
	}
}
