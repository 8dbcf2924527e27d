/*
 * Finds the common tangent lines of two conics and exposes them as child Line2D shapes that point
 * back to this holder. Each update marks every child undefined, builds a dual conic from the pair,
 * intersects the second conic with it, and turns each valid intersection parameter into a tangent
 * line at that point.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class CommonTangents2Conics2D extends ParentShapeArray2D {

	private static boolean includeDualConic = false;
	Shape2D[] children;
	
	public CommonTangents2Conics2D(Conic2D conic1, Conic2D conic2) {
		parents = new Shape2D[] { conic1, conic2 };
		// The static flag is false, so there are four children, one for each possible tangent.
		children = new Shape2D[ (includeDualConic)? 5 : 4 ];

		Shape2D[] p = new Shape2D[] { this };
		for (int i = 0; i<4; i++) {
			Line2D tangent = new Line2D();
			// Each tangent has this holder as its parent and its own index as its param.
			tangent.parents = p;
			tangent.params = new String[] { i + "" };
			children[i] = tangent;
		}

		if (includeDualConic) {
			children[4] = new ConicWrapper2D(null);
			children[4].setDrawPattern(Shape2D.DrawMode.DASHED);
			children[4].parents = p;
			children[4].params = new String[] { "4"};
			children[4].isDefined = true;
		}
		update();
	}

	@Override
	public int getChildrenCount() {
		return children.length;
	}

	@Override
	public Shape2D getChild(int n) {
		if ( n >= 0 && n < children.length ) return children[n];
		else return null;
	}
	
	@Override
	public void update() {
		isDefined = false;
		for (int i = 0; i < children.length; i++)
			children[i].isDefined = false;
		
		if ( !(parents[0].isDefined() && parents[1].isDefined()) ) return;
		
		Conic2D conic1 = (Conic2D) parents[0];
		Conic2D conic2 = (Conic2D) parents[1];

		Conic2D dualConic = Conics2D.getDualConic(conic1, conic2);

		if (dualConic == null) return;

		// Each parameter at index i is written to children[i], so the result must hold at most
		// four entries. A NaN parameter or a null tangent leaves that line undefined.
		double[] tangentParameters = conic2.getIntersections(dualConic);

		for (int i = 0; i < tangentParameters.length; i++) {
			double t1 = tangentParameters[i];
			if (Double.isNaN(t1)) continue;
			
			Vector2 tangent = conic2.tangent(t1);
			if (tangent == null) continue;
			Vector2 p = conic2.point(t1);
			((Line2D)children[i]).set(p.x, p.y, tangent.x, tangent.y);
			// The holder is defined once at least one tangent has been set.
			isDefined = true;
		}
		
		if (includeDualConic) {
			((ConicWrapper2D)children[4]).conic = dualConic;
			((ConicWrapper2D)children[4]).conic.setDrawPattern(Shape2D.DrawMode.DASHED);
			children[4].isDefined = true;
		}
	}

	@Override
	public String getShapeInfo() {
		return "Common tangent to Conics " + parents[0].getName() + " & " + parents[1].getName();
	}

}
