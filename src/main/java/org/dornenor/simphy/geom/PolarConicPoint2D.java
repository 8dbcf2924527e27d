/*
 * Builds the polar line of a point with respect to a conic. It reads the conic coefficients and
 * the point's position, forms the polar line c1·x + c2·y + c3 = 0, and sets this line from a point
 * and a vector along it.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class PolarConicPoint2D extends Line2D{

	public PolarConicPoint2D(Conic2D conic,Point2D pt){
		parents=new Shape2D[]{conic,pt};
		update();
	}
	
	@Override
	public void update(){
		
		isDefined=false;
		
		if (!parents[0].isDefined() || !parents[1].isDefined())
			return;
		
		Conic2D conic=(Conic2D) parents[0];
		Vector2 pt=((Point2D)parents[1]).pt;
		double x1=pt.x;
		double y1=pt.y;
		
		double[] matrix=new double[6];

		double[] coeffs=conic.conicCoefficients();

		// The coefficients are read as A..F of Ax² + Bxy + Cy² + Dx + Ey + F. For the unit circle
		// [1,0,1,0,0,-1] and point (2,0), this gives c1 = 2, c2 = 0, c3 = -1.
		double c1=coeffs[0]*x1+coeffs[1]*y1/2+coeffs[3]/2;
		double c2=coeffs[2]*y1+coeffs[1]*x1/2+coeffs[4]/2;
		double c3=coeffs[3]*x1/2+coeffs[4]*y1/2+coeffs[5];
		
		// If c1 and c2 are both zero, the equation has no line, and the result stays undefined.
		if (c1==0 && c2==0)
			return;
		
		// In each branch, the first pair is a point of c1·x + c2·y + c3 = 0 and the second a
		// vector along it. In the example above, c2 = 0 gives the vertical line x = 0.5.
		if (c1==0)
			set(0,-c3/c2,1,0);
		else if (c2==0)
			set(-c3/c1,0,0,1);
		else if (c3==0)
			set(0,0,c2,-c1);
		else 
			set(-c3/c1,0,c3/c1,-c3/c2);
		
		isDefined=true;
		
	}
	
	@Override
	public String getShapeInfo() {
		return "Pole of conic "+" "+parents[0].getName()+" wrt Point "+parents[1].getName();
	}
    
	
}
