/*
 * Defines a point whose x and y are expressions evaluated by MathUtils.evaluateExpression. Each
 * update discards the old position and re-evaluates both expressions. The point is undefined when
 * either evaluation throws or gives a non-finite number. params mirrors the two expression
 * strings.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.utilities.MathUtils;

public class PointExpr2D extends Point2D{
	
	String exprX,exprY;
	
	public PointExpr2D(String pointX,String pointY){
		this.setExpressions(pointX, pointY);
		update();
	}
	
	@Override
	public EditInfo getEditInfo(int n) {
	
		if (n==0)
			return editInfo.set("X Coordinate",getExpressionX(), null);
		else if (n==1)
			return editInfo.set("Y Coordinate",getExpressionY(), null);

		return null;
	}

	@Override
	public void setEditValue(int n, Object value) {
		if (n==0){
			// params and exprX/exprY are kept in step. Unlike setExpressions, an empty value is
			// stored as-is rather than replaced by "0".
			params[0]=""+value;
			exprX=params[0];
			update();
		}else if (n==1){
			params[1]=""+value;
			exprY=params[1];
			update();
		}
	}

	public String getExpressionX(){
		if (exprX==null)
			return "0";
		return exprX;
	}
	
	public String getExpressionY(){
		
		if (exprY==null)
			return "0";
	
		return exprY;
		
	}
	
	public void setExpressions(String pointX,String pointY){
		
		// A missing or empty expression means the origin coordinate "0".
		if (pointX==null || pointX.isEmpty())
			pointX="0";
		if (pointY==null || pointY.isEmpty())
			pointY="0";
		
		params=new String[]{pointX,pointY};
		
		this.isDefined=false;
		this.exprX=pointX;
		this.exprY=pointY;
		
		// Evaluation is put off until the shape is registered with ShapesManager.
		// onAddShapeToSimulation then runs update.
		if (!ShapesManager.containsShape(this))
			return;
		
		update();		
		
	}
	
	@Override
	public void onAddShapeToSimulation() {
		update();		
	}
	
	public String getEquation(){
		return "("+exprX+" , "+exprY+")";
	}
	
	public void update(){
		
		// The point is cleared first, so a thrown evaluation leaves it undefined rather than at
		// its previous position.
		pt=null;
		isDefined=false;
		
		try {
		
			double x=MathUtils.evaluateExpression(exprX, null, null);
			double y=MathUtils.evaluateExpression(exprY, null, null);
			
			// A result such as 1/0 (Infinity) or 0/0 (NaN) makes the point undefined.
			if (!Double.isFinite(x) || !Double.isFinite(y))
				pt=null;
			else 				
				pt=new Vector2(x,y);
			
			this.isDefined = pt!=null;
			
		} catch (Exception e) {
			
		}

	}
	
}
