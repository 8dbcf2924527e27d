package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

@SuppressWarnings("serial")
public class MidPointChordConicPoint2D extends Line2D {
	
	public MidPointChordConicPoint2D(Conic2D conic, Point2D p) {
		parents = new Shape2D[] { conic, p };
		update();
	}
	
	@Override
	public void update() {
		isDefined = false;
		if (!parents[0].isDefined() || !parents[1].isDefined()) return;
		
		Conic2D C = (Conic2D)parents[0];
		Vector2 P = ((Point2D)parents[1]).pt ;
		double x = P.x, y = P.y;
		
		double[] coefs = new double[6];
		coefs = C.conicCoefficients();
		// Ax^2 + Bxy + Cy^2 + Dx + Ey + f == 0
		double A = coefs[0], B = coefs[1], Ce = coefs[2], D = coefs[3], E = coefs[4], F = coefs[5];
		
		/*
		 * Chord with given midpoint: T - S1 = 0;
		 */
		
		double M, N, K;  
		// M, N and K are the coefficients of T - S1 = 0. For x^2+y^2-25 and point (1,2): M=1, N=2,
		// K=-5, giving x+2y-5=0, which passes through (1,2).
		M = A * x + B*y / 2 + D/2;
		N = Ce*y + B*x/2 + E/2;
		K = D*x/2 + E*y/2 + F - (A*x*x + B*x*y + Ce*y*y + D*x + E*y + F);
		
		// line of point satisfies MX + NY + K =0;
		
		if (M == 0 && N == 0) return;
		else if (M == 0) 			
			set(0, -K/N, 1, 0);  	// Y = -K/N, X = anything
		else if (N == 0)
			set(-K/M, 0, 0, 1);  	// X = -K/M, Y = anything
		else if (K == 0)
			set(0, 0, N, -M);  	// line through origin with direction (N, -M)
		else set(-K/M, 0, K/M, -K/N);
		
		isDefined = true;
	}
	
	@Override
	public String getInfo() {
		return "Polar of conic  " + parents[0].getName()
				+ " wrt Point " + parents[1].getName();
	}
}
