/*
 * Exposes a point's coordinates as two named global variables. update copies the parent's x and y
 * into GuiManager.globalVariables under the names in params, and formats the text shown for the
 * measure. Renaming a variable removes the old key before the next update writes the new one.
 */
package org.dornenor.simphy.geom;

import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.utilities.MathUtils;

public class PointMeasure2D extends Measure2D{
	
	public PointMeasure2D(Point2D parent){
		super(parent, "");
		parents=new Shape2D[]{parent};
		setName(parent.getName());
		// Default variable names come from the point's name; a point named A publishes A_x and
		// A_y.
		params=new String[]{name+"_x",name+"_y"};
		update();
	}
	
	public PointMeasure2D(Point2D parent,String varX,String varY){
		super(parent, "");
		parents=new Shape2D[]{parent};
		setName(parent.getName());
		params=new String[]{varX,varY};
		update();
	}
	
	public EditInfo getEditInfo(int n){
		
		if (n==0)
			return editInfo.set("X var name",params[0], null);
		else if (n==1)
			return editInfo.set("Y var name",params[1], null);
	
		return null;
		
	}
	
	public void setEditValue(int n, Object val){
		
		// A name must start with a letter and continue with letters, digits or underscores; "x_2"
		// is accepted, while "2x" and null are ignored.
		if (val==null || !(val+"").matches("[a-zA-Z][a-zA-Z0-9_]*"))
			return;
		
		String str=val+"";
		
		if (n==0){
			// The old key is removed first, so after renaming, the value is reachable only under
			// the new name.
			GuiManager.globalVariables.remove(params[0]);
			params[0]=str;
			update();
		}else if (n==1){
			GuiManager.globalVariables.remove(params[1]);
			params[1]=str;
			update();
		}

	}
	
	/**
	 * Only the names change here; nothing is written to globalVariables until update runs. An
	 * invalid name keeps the current one.
	 */
	public void setVariableNames(String varX,String varY){
		if (varX!=null && varX.matches("[a-zA-Z][a-zA-Z0-9_]*"))
			params[0]=varX;
		if (varY!=null && varY.matches("[a-zA-Z][a-zA-Z0-9_]*"))
			params[1]=varY;
	}
	
	@Override
	public void update(){
		
		// Nothing is done until both the parents and params arrays exist.
		if (parents==null || this.params==null)
			return ;
		
		if (!parents[0].isDefined){
			isDefined=false;
			return ;
		}
		
		Point2D p1=(Point2D)parents[0];
		x=p1.pt.x;
		y=p1.pt.y;
		
		isDefined=true;
		
		GuiManager.globalVariables.put(params[0], x);
		GuiManager.globalVariables.put(params[1], y);
		
		text=MathUtils.formatPoint(p1.pt, false);
		
	}
	
	@Override
	public String getShapeInfo() {
		return params[0]+":"+MathUtils.format(x)+","+params[1]+":"+MathUtils.format(y);
	}
	
	@Override
	public double getValue() {
		// The value is exposed through x/y and the global variables instead.
		return Double.NaN;
	}


}
