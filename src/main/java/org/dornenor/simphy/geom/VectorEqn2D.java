/*
 * Vector from an origin point whose x and y components are expressions, held as DynamicValue
 * objects and evaluated again on each update. set and setEditValue store the text in params, pass
 * it to the matching DynamicValue and then call update. update evaluates both components, rejects
 * non-finite or all-zero results, and sets the arrow from the origin to the origin plus the
 * components. Edit slots 0 and 1 expose the components as a and b.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.utilities.MathUtils;

public class VectorEqn2D extends Vector2D {
	DynamicValue xComponent, yComponent;
	public VectorEqn2D(Point2D origin, String xComponent, String yComponent) {
		super();
		parents = new Shape2D[] {
				origin
		};
		this.xComponent = new DynamicValue(xComponent, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		this.yComponent = new DynamicValue(xComponent, Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
		set(xComponent, yComponent);
	}
	public void set(String xComponent, String yComponent) {
		params = new String[2];
		params[0] = xComponent;
		params[1] = yComponent;
		this.xComponent.set(xComponent);
		this.yComponent.set(yComponent);
		// update replaces this equation with its own text whenever the vector is defined.
		equation = MathUtils.formatEqn(params, new String[] { "i\u0302", "j\u0302" }, false);
		update();
	}

	@Override
	public EditInfo getEditInfo(int n) {
		if(n == 0)
			return editInfo.set("a", params[0], null);
		if(n == 1)
			return editInfo.set("b", params[1], null);
		return null;
	}
	@Override
	public void setEditValue(int n, Object val) {
		// String concatenation turns any value into text, with null becoming the text null.
		String ns = val + "";
		if(n == 0) {
			params[0] = ns;
			xComponent.set(ns);
		} else if(n == 1) {
			params[1] = ns;
			yComponent.set(ns);
		}
		update();
	}

	@Override
	public void update() {
		xComponent.update();
		yComponent.update();
		double vx = xComponent.getValue(), vy = yComponent.getValue();
		// A zero vector or one with a non-finite component has no arrow to draw.
		if(!parents[0].isDefined() || !Double.isFinite(vx) || !Double.isFinite(vy) || (vx == 0 && vy == 0))
			isDefined = false;
		else {
			Vector2 origin = ((Point2D) parents[0]).pt;
			isDefined = true;
			x0 = origin.x;
			y0 = origin.y;
			// dx and dy are read before add moves v in place to the end point; components 2 and -1
			// from origin (1,1) end at (3,0).
			Vector2 v = new Vector2(vx, vy);
			dx = v.x;
			dy = v.y;
			super.set(origin, v.add(origin));
			equation = xComponent.getExpr() + " i" + '\u0302' + " + " + yComponent.getExpr() + " j" + '\u0302';
		}
	}
	@Override
	public String getShapeInfo() {
		return "Vectors " + equation + " from " + parents[0].getName();
	}
}
