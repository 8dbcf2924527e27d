package org.dornenor.simphy.geom;

import java.util.ArrayList;

import org.dyn4j.geometry.Vector2;

public class CurveUtils {
	
	private static final double GOLDEN_RATIO = 1.618034;
	private static final double EPSILON = 1e-21;
	private static final double GOLDEN_SECTION = 0.5*(3.0-Math.sqrt(5.0));
	/**
	 * Scratch state for curveCurveIntersection. projectionShift rewrites all four fields and
	 * workingPoint on every call.
	 */
	private static double previousX,previousY,projectedX,projectedY;
	private static Vector2 workingPoint = new Vector2();
	
	/**
	 * Thrown by bracketForRoot when no sign change is found. It holds the last bounds tried and f
	 * at those bounds.
	 */
	public static class NoBracketingException extends Exception {
		private static final long serialVersionUID = -3629324471511904459L;
		private final double	lo, hi, fLo, fHi;

		public NoBracketingException(final double lo, final double hi,
				final double fLo, final double fHi) {
			this.lo = lo;
			this.hi = hi;
			this.fLo = fLo;
			this.fHi = fHi;
		}

		public double getLo() {
			return this.lo;
		}

		public double getHi() {
			return this.hi;
		}

		public double getFLo() {
			return this.fLo;
		}

		public double getFHi() {
			return this.fHi;
		}
	}
	
	/**
	 * The first matching pair wins. Returns null when either curve is undefined or nothing is
	 * found. guessPoint matters only for function and general-curve pairs.
	 */
	public static Vector2[] getIntersections(Curve2D curve1, Curve2D curve2, Vector2 guessPoint){
		if (!curve1.isDefined() || !curve2.isDefined())
			return null;
		if(curve1 instanceof Line2D && curve2 instanceof Line2D)
			return LineLineIntersection((Line2D)curve1, (Line2D)curve2);
		if(curve1 instanceof Circle2D && curve2 instanceof Circle2D)
			return CircleCircleIntersection((Circle2D) curve1,(Circle2D) curve2);
		if(curve1 instanceof Line2D && curve2 instanceof Circle2D)
			return LineCircleIntersection((Line2D) curve1,(Circle2D) curve2);
		if(curve2 instanceof Line2D && curve1 instanceof Circle2D)
			return LineCircleIntersection((Line2D) curve2, (Circle2D)curve1);
		if(curve1 instanceof FunctionExplicit2D && curve2 instanceof FunctionExplicit2D){
			// Arguments are swapped, so f1 is curve2 and the returned y is read from curve2.
			return FunctionFunctionIntersection((FunctionExplicit2D) curve2, (FunctionExplicit2D) curve1, guessPoint);
		}
		// This is always true for a non-null curve1, so any curve paired with a function lands
		// here. These checks must stay ahead of the conic branches.
		if(curve1 instanceof Curve2D && curve2 instanceof FunctionExplicit2D){
			return CurveFunctionIntersection(curve1,(FunctionExplicit2D) curve2, guessPoint);
		}
		if(curve2 instanceof Curve2D && curve1 instanceof FunctionExplicit2D){
			return CurveFunctionIntersection(curve2, (FunctionExplicit2D) curve1, guessPoint);
		}
		if(curve1 instanceof Conic2D && curve2 instanceof Conic2D){
			double[] params = ((Conic2D) curve1).getIntersections((Conic2D) curve2);
			if(params.length==0) return null;
			Vector2[] pList = new Vector2[params.length];
			for(int i=0; i<params.length; i++){
				pList[i] = ((Conic2D) curve1).point(params[i]);
			}
			return pList;
		}
		
		if(curve1 instanceof Conic2D && curve2 instanceof Line2D){
			double[] params = ((Conic2D) curve1).intersections((Line2D)curve2);
			if(params.length==0) return null;
			ArrayList<Vector2> pList = new ArrayList<>();
			for(int i=0; i<params.length; i++){
				Vector2 p = ((Conic2D) curve1).point(params[i]);
				if(curve2.isSnapped(p))
					pList.add(p);
			}
			if(pList.size()==0) return null;
			return pList.toArray(new Vector2[0]);
		}
		if(curve1 instanceof Line2D && curve2 instanceof Conic2D){
			double[] params = ((Conic2D) curve2).intersections((Line2D)curve1);
			if(params.length==0) return null;
			ArrayList<Vector2> pList = new ArrayList<>();
			for(int i=0; i<params.length; i++){
				Vector2 p = ((Conic2D) curve2).point(params[i]);
				if(curve1.isSnapped(p))
					pList.add(p);
			}
			if(pList.size()==0) return null;
			return pList.toArray(new Vector2[0]);
		}
		if(curve2 instanceof Curve2D && curve1 instanceof Curve2D){
			// curveCurveIntersection starts from workingPoint, so the guess is copied in first.
			// The array it returns holds a copy, so the next call does not change it.
			workingPoint.set(guessPoint);
			return curveCurveIntersection(curve2, curve1);
		}
		return null;
	}
	
	/**
	 * Works on infinite lines and returns null when they are nearly parallel. Example: A(0,0),
	 * B(1,1), C(0,1), D(1,0) give det = 2 and the point (0.5, 0.5).
	 */
	public static Vector2 LineLineIntersection(Vector2 A, Vector2 B, Vector2 C, Vector2 D) { 
	    // Line AB represented as b1x + a1y = c1 
	    double a1 = B.x - A.x; 
	    double b1 = A.y - B.y; 
	    double c1 = B.x*(A.y) - A.x *B.y; 
	 
	    // Line CD represented as b2x + a2y = c2 
	    double a2 = D.x - C.x; 
	    double b2 = C.y - D.y; 
	    double c2 = D.x*C.y-C.x*D.y; 
	 
	    double det = a1 * b2 - a2 * b1;
	 
	    if (Math.abs(det) < Shape2D.ACCURACY){ // Lines are parallel 
	        return null;
	    } else { 
	        double x = (a1 * c2 - a2 * c1)/det;
	        double y = (b2 * c1 - b1 * c2)/det;
	        return new Vector2(x, y);
	    } 
	}
	
	public static Vector2[] LineLineIntersection(Line2D l1, Line2D l2){
		// Cross product of the directions. Near zero means parallel or collinear, with no single
		// crossing.
		double divisor = (l1.dx*l2.dy-l1.dy*l2.dx);
		if(Math.abs(divisor)<1e-9)
			return null;
		// Solves x0 + t*d1 = l2 using 2D cross products. The point counts only if isSnapped
		// accepts it on both lines.
		double l1Param = (((l1.y0-l2.y0)*(l2.dx)-(l1.x0-l2.x0)*(l2.dy))/divisor);
		Vector2 point = new Vector2(l1.x0+l1Param*(l1.dx), l1.y0+l1Param*(l1.dy));
		if(l1.isSnapped(point)){
			if(l2.isSnapped(point))
				return new Vector2[]{point};
			else
				return null;
		}
		return null;
	}
	
	public static Vector2[] CircleCircleIntersection(Circle2D c1, Circle2D c2){
		Vector2 h1 = c1.center();
		Vector2 h2 = c2.center();
		double r1 = c1.radius();
		double r2 = c2.radius();
		double d = h1.distance(h2);
		// If the centres are too far apart, or one circle lies inside the other, there is no
		// crossing. Tangent circles give rP = 0 and the same point twice.
		if(d<Math.abs(r1-r2) || d>r1+r2) return null;
		double theta  = h1.to(h2).getDirection();
		// r is the distance from h1 to the common chord along the centre line, and rP is half the
		// chord. Example: r1 = r2 = 5 and d = 6 give r = 3 and rP = 4.
		double r = d/2+(r1*r1-r2*r2)/(2*d);
		Vector2 P = h1.sum(Vector2.create(r, theta));
		double rP = Math.sqrt(r1*r1-r*r);
		// Always two slots. A slot is null when its point fails the check, so callers must skip
		// nulls.
		Vector2[] pList = new Vector2[2];
		Vector2 pTemp = P.sum(Vector2.create(rP, theta+Math.PI/2));
		pList[0] = (c1.isSnapped(pTemp) && c2.isSnapped(pTemp))? pTemp : null;
		pTemp = P.sum(Vector2.create(rP, theta-Math.PI/2));
		pList[1] = (c1.isSnapped(pTemp) && c2.isSnapped(pTemp))? pTemp : null;
		return pList;
	}
	
	public static Vector2[] LineCircleIntersection(Line2D l, Circle2D c){
		Vector2 h = c.center();
		double r = c.radius();
		Line2D l2 = new Line2D();
		l2.set(l.p1, l.p2);
		
		// P is the foot of the perpendicular from the centre onto the line.
		double param = l2.t(h);
		Vector2 P = l2.point(param);
		if(P == null)
			return null;
		double rP = P.distance(h);
		// Within ACCURACY of tangency, the foot itself is the single crossing.
		if(Math.abs(rP-r)<Shape2D.ACCURACY)
			return (l.contains(P)&&c.contains(P))? new Vector2[]{P}: null;
		else if(rP>r)
			return null;
		else if(rP==r)
			return new Vector2[]{P};
		double theta =  new Vector2(l2.dx,l2.dy).getDirection();
		// Half-chord by Pythagoras: r = 5 and rP = 3 give q = 4, so the points lie 4 either way
		// along the line.
		double q = Math.sqrt(r*r-rP*rP);
		Vector2 pTemp1 = P.sum(Vector2.create(q, theta+Math.PI));
		Vector2 pTemp2 = P.sum(Vector2.create(q, theta));
		Vector2[] pList = new Vector2[2];
		pList[0] = (l.contains(pTemp1)&&c.contains(pTemp1))? pTemp1 : null;
		pList[1] = (l.contains(pTemp2)&&c.contains(pTemp2))? pTemp2 : null;
		return pList;
	}
	
	public static Vector2[] LineFunctionIntersection(Line2D l, FunctionExplicit2D f, Vector2 guessPoint){
		return null;
	}
	
	public static Vector2[] CircleFunctionIntersection(Circle2D c, FunctionExplicit2D f, Vector2 guessPoint){
		return null;
	}
	
	public static Vector2[] CurveFunctionIntersection(Curve2D c, FunctionExplicit2D f, Vector2 guessPoint){
		double searchWidth = Shape2D.SNAP_DISTANCE*2;
		double x,y;
		if(c instanceof Line2D){
			y = Double.NaN;
			Line2D l = (Line2D)c;
			double[] coeff = l.coeff();
			// A zero y coefficient means a vertical line, with a single crossing at x0. The result
			// is null where f is NaN there.
			if(coeff[1] == 0){
				x=l.x0;
				previousY = f.getY(x);
				if(Double.isNaN(previousY)) return null;
				return new Vector2[]{new Vector2(x,previousY)};
			}
			
			FunctionExplicit2D g;
			// Read the line as c0*x + c1*y + c2 = 0. Then g(x) = f(x) + (c0*x + c2)/c1 is f minus
			// the line's y, so roots of g are the crossings.
			if(coeff[0] == 0 && coeff[2] == 0)
				g = f;
			else if(coeff[0] == 0)
				g = new FunctionExplicit2D(f.getExpression()+"+"+coeff[2]/coeff[1]);
			else
				g = new FunctionExplicit2D(f.getExpression()+"+"+coeff[0]/coeff[1]+"x+"+coeff[2]/coeff[1]);
			// Residual in units of ACCURACY. Below 0.01 the guess already lies on both.
			double yTemp = Math.abs(g.getY(guessPoint.x))/Shape2D.ACCURACY;
			if(yTemp < 0.01)
				return new Vector2[]{guessPoint};
			// The search half-width scales with the residual, capped at 2*SNAP_DISTANCE. A
			// residual of 50*ACCURACY gives degree 0.5 and a half-width of SNAP_DISTANCE.
			double degree = Math.min(1, yTemp/100);
			double guess = degree*searchWidth;
			double root =  Double.NaN;
			try {
				// With step 1 and factor 1 the window widens by 1 per pass, clamped to the limits.
				// Once both ends reach the limits without a sign change, it throws.
				double[] xrange = bracketForRoot(g, guessPoint.x, guessPoint.x-guess, guessPoint.x+guess, 1, 1, 20);
				root = findRootBrent(g, xrange[0], xrange[1]);
			} catch (NoBracketingException exception) {
				// Without a sign change, the nearby critical point is tried. It is accepted below
				// only if g there is within 100*ACCURACY, as at a tangency.
				root = g.getCriticalPoint(guessPoint.x);
			}
			yTemp = g.getY(root);
			if(!Double.isNaN(root) && !Double.isNaN(yTemp) && !(Math.abs(yTemp) >Shape2D.ACCURACY*100))
				return new Vector2[]{new Vector2(root, f.getY(root))};
			return null;
		}
		// Other curves: bisect on the curve parameter within param ± paramHalfWidth, clamped to
		// [t0, t1].
		double param = c.t(guessPoint);
		double paramHalfWidth;
		// For a circle the window is an angle: arc length 2*SNAP_DISTANCE divided by the radius.
		if(c instanceof Circle2D)
			paramHalfWidth = searchWidth/((Circle2D)c).radius();
		else if(c instanceof Line2D)
			paramHalfWidth=searchWidth;
		else
			paramHalfWidth=searchWidth;
		double t2 = param + paramHalfWidth;
		if(t2 > c.t1())
			t2 = c.t1();
		double t1 = param - paramHalfWidth;
		if(t1 < c.t0())
			t1 = c.t0();
		double h = t2-t1;
		Vector2 pTemp = c.point(t1);
		Vector2 P = c.point(param);
		double d2 =Double.POSITIVE_INFINITY;
		int maxIterations = 50;
		// bisection on the curve parameter
		for(int index = 0; index<maxIterations ; index++){
			// d2 < 1e-9 implies d2 < 1e-5, so P is returned once |P.y - f(P.x)| < 1e-9. The first
			// pass always bisects because d2 starts infinite. After 50 passes the result is null.
			if(!((d2 < 0.00001 || h<0.00001) && d2 < 0.000000001)){
				double t = (t2+t1)/2;
				pTemp = c.point(t1);
				P = c.point(t);
				// A sign change of y - f between t1 and t keeps [t1, t]; otherwise [t, t2] is
				// kept.
				if((pTemp.y-f.getY(pTemp.x))*(P.y-f.getY(P.x))<0){
					t2=t;
				}else{
					t1=t;
				}
				h = t2-t1;
				d2 = Math.abs(P.y-f.getY(P.x));
			}else return new Vector2[]{P};
		}
		return null;
	}
	
	public static Vector2[] FunctionFunctionIntersection(FunctionExplicit2D f1, FunctionExplicit2D f2,
			Vector2 guessPoint) {
		double yTemp = Math.abs(f1.getY(guessPoint.x)-f2.getY(guessPoint.x))/Shape2D.ACCURACY;
		if(yTemp < 0.01) return new Vector2[]{guessPoint};
		
		// The parentheses negate every term of f2, so roots of f are where f1 equals f2.
		String expression = f1.getExpression()+"-("+f2.getExpression()+")";
		FunctionExplicit2D f = new FunctionExplicit2D(expression);
		
		yTemp = Math.min(1, yTemp/100);
		double range = yTemp*2*Shape2D.SNAP_DISTANCE;
		double root;
		try {
			double[] r = bracketForRoot(f, guessPoint.x, guessPoint.x-range, guessPoint.x+range, 1, 1, 20);
			root = findRootBrent(f, r[0],r[1]);
		} catch (NoBracketingException e) {
			root = f.getCriticalPoint(guessPoint.x);
		}
		yTemp = f.getY(root);
		if(!Double.isNaN(root) && !Double.isNaN(yTemp) && !(Math.abs(yTemp) >Shape2D.ACCURACY*100)){
			Vector2 p = new Vector2(root, f1.getY(root));
			return new Vector2[]{p};
		}
		
		
		return null;
	}
	
	/**
	 * Needs a sign change on center ± range; without one it falls back to Newton over width
	 * 2*range. Stops when the interval or |f| drops below ACCURACY/10, or after 100 halvings.
	 */
	public static double getRoot_Bisection(FunctionExplicit2D f, double center,double range){
		double root = center;
		double b = center+range;
		double a = center-range;
		double h = b-a;
		double fa = f.getY(a);
		double fb = f.getY(b);
		double tolerance = Shape2D.ACCURACY/10;
		if(Math.abs(fa) < tolerance )
			return a;
		else if(Math.abs(fb) < tolerance)
			return b;
		else if(fa*fb>0)
			return getRoot_Newton(f, root, b-a, false);
		else{
			int maxIterations = 100;
			double fc;
			for(int index = 0; index<maxIterations; index++){
				if(Math.abs(h)<tolerance)
					return (a+b)/2;
				else{
					root = (a+b)/2;
					fa = f.getY(a);
					fc = f.getY(root);
					if(Math.abs(fa)<tolerance)
						return a;
					else if(Math.abs(fc)<tolerance)
						return root;
					else if(fa*fc < 0){
						b=root;
						h=b-a;
					}
					else{
						a=root;
						h=b-a;
					}
				}
			}
		}
		return root;
	}
	
	/**
	 * Also stops where the forward-difference slope is below tolerance, so it can return an
	 * extremum rather than a root. Without a sign change it tightens to 1e-12 and allows 500
	 * passes.
	 */
	public static double getRoot_RegulaFalsi(FunctionExplicit2D f,double center, double range){
		double cx = center;
		double xL = center-range;
		double xU = center+range;
		double fa,fb, fprima,fprimb, fc, fprimc, d;
		int maxIterations = 200;
		double tolerance = Shape2D.ACCURACY/100;
		int iterator = 0;
		fa = f.getY(xL);
		fb = f.getY(xU);
		if(fa*fb>0){
			maxIterations = 500;
			tolerance = (1e-12);
		}
		d=tolerance;
		while(((xU-xL)>tolerance)&& iterator<maxIterations){
			iterator++;
			fa = f.getY(xL);
			fprima  = (f.getY(xL+d)-f.getY(xL))/d;
			if(Math.abs(fa)<tolerance && Math.abs(fprima) < tolerance){
				return xL;
			}
			
			fb = f.getY(xU);
			fprimb  = (f.getY(xU)-f.getY(xU-d))/d;
			if(Math.abs(fb)<tolerance || Math.abs(fprimb) < tolerance){
				return xU;
			}
			
			// Weighted split: with |fa| = 1 and |fb| = 3, cx sits a quarter of the way from xL.
			cx = xL+(xU-xL)*Math.abs(fa)/(Math.abs(fa)+Math.abs(fb));
			fc = f.getY(cx);
			fprimc = (f.getY(cx+d)-f.getY(cx))/d;
			
			if(Math.abs(fc)<tolerance || Math.abs(fprimc) < tolerance){
				return cx;
			}else if(fa*fc<0 || fprima * fprimc<0)
				xU=cx;
			else if(fc*fb < 0 || fprimc * fprimb<0)
				xL = cx;
		}
		return cx;
	}
	
	/**
	 * Returns NaN if f is not defined, the derivative is NaN, x leaves guess ± searchWidth, or
	 * 200 steps pass without |f| < 1e-15. A zero derivative sends x out of the window. A width
	 * below 0.2 is raised to 1.
	 */
	public static double getRoot_Newton(FunctionExplicit2D f, double guess, double searchWidth ,boolean shifted) {
		if (!f.isDefined())
			return Double.NaN;
		
		// close to zero, search on the function shifted by 5 and shift the root back
		if(guess>-0.2 && guess<0.2 && !shifted){
			double root = getRoot_Newton(f, guess-5, searchWidth, true);
			if(Double.isNaN(root)) return root;
			return root+5;
		}
		
		double eps = 1e-15;
		double x = guess;
		if(searchWidth<0.2){
			searchWidth=1;
		}
		int n = 0;
		int iterations = 200;
		double y_x;
		double y_pr_x;
		double x0 = guess;
		while((x>x0-searchWidth && x<x0+searchWidth) && n<iterations){
			y_x = f.getY((shifted)? x+5:x);
			if((y_x>-eps && y_x < eps))
			{
				return x;
			}
			y_pr_x = f.derivative((shifted)? x+5:x);
			if(Double.isNaN(y_pr_x)){
				break;
			}
			x = x - y_x/y_pr_x;
			n++;
		}
		return Double.NaN;
	}
	
	/**
	 * Projects alternately onto c1 and c2, then tries the crossing of the two local tangent lines
	 * as a longer step. It runs at most 2 x 10 rounds and returns null if the shift never settles.
	 */
	public static Vector2[] curveCurveIntersection(Curve2D c1, Curve2D c2){
		int Nglobal = 3;
		
		double oldDD = projectionShift(c1, c2);
		
		for(int global = 1; global<Nglobal; global++){
			for(int local = 0; local<10; local++){
				double newDD = projectionShift(c1, c2);
				// Success needs the shift to have stopped shrinking and to be under 1e-4. The
				// point must also stay within 1e10 of the origin, so a divergent run is not
				// reported.
				if(newDD>=oldDD && newDD < 0.0001 && Math.abs(workingPoint.x)<1e10 && Math.abs(workingPoint.y)<1e10){
					return new Vector2[]{workingPoint.copy()};
				}
				oldDD = newDD;
				
				double deltaX = projectedX-previousX;
				double deltaY = projectedY-previousY;
				double normalizingDenom = Math.max(Math.abs(deltaX), Math.abs(deltaY));
				if(Math.abs(normalizingDenom)>1e-13){
					deltaX/=normalizingDenom;
					deltaY/=normalizingDenom;
				}
				double deltaX2 = workingPoint.x-projectedX;
				double deltaY2 = workingPoint.y-projectedY;
				normalizingDenom = Math.max(Math.abs(deltaX2), Math.abs(deltaY2));
				if(Math.abs(normalizingDenom)>1e-13){
					deltaX2/=normalizingDenom;
					deltaY2/=normalizingDenom;
				}
				
				// Each line passes through a projected point and is normal to the projection move,
				// which approximates the curve's tangent there. (xp, yp) solves this 2x2 system by
				// Cramer's rule.
				double a1 = deltaX*projectedX + deltaY*projectedY;
				double a2 = deltaX2*workingPoint.x + deltaY2*workingPoint.y;
				double det = deltaX*deltaY2-deltaX2*deltaY;
				if(Math.abs(det)>1e-13){

					double xp = (a1*deltaY2-a2*deltaY)/det;
					double yp = (deltaX*a2-deltaX2*a1)/det;
					double x0 = workingPoint.x;
					double y0 = workingPoint.y;
					workingPoint.set(xp, yp);
					newDD = projectionShift(c1, c2);
					// Undo the tangent step when it increases the shift.
					if(newDD>oldDD){
						workingPoint.set(x0, y0);
					}else{
						oldDD = newDD;
					}
				}
				
			}
		}
		return null;
	}
	
	/**
	 * Brent's method: lo and hi must bracket a sign change, as bracketForRoot supplies. There is
	 * no iteration cap; the loop ends only when half the interval is within tol.
	 */
	private static double findRootBrent(final FunctionExplicit2D f,
			final double lo, final double hi) {
		double	a					= lo;
		double	fa					= f.getY(a);
		double	b					= hi;
		double	fb					= f.getY(b);

		double	c					= a;
		double	fc					= fa;
		double	d					= b - a;
		double	e					= d;

		final double			t1					= Shape2D.ACCURACY;
		final double			t2					= Shape2D.ACCURACY;

		while (true) {
			// Keep b as the estimate with the smallest |f| and c as its opposite-sign partner.
			if (Math.abs(fc) < Math.abs(fb)) {
				a = b;
				b = c;
				c = a;
				fa = fb;
				fb = fc;
				fc = fa;
			}

			final double tol = 2.0 * t2 * Math.abs(b) + t1;
			final double m = 0.5 * (c - b);

			if (Math.abs(m) <= tol || Math.abs(fb) < 0.0) { return b; }
			if (Math.abs(e) < tol || Math.abs(fa) <= Math.abs(fb)) {
				// use bisection
				e = m;
				d = e;
			} else {
				double s = fb / fa;
				double p;
				double q;
				// the equality test (a == c) is intentional,
				// it is not a floating point equality test
				// when it is true, c was not updated in the last step
				// a special case is needed for the linear equation that may
				// be built below
				if (a == c) {
					// attempt linear interpolation
					p = 2.0 * m * s;
					q = 1.0 - s;
				} else {
					// attempt inverse quadratic interpolation
					q = fa / fc;
					final double r = fb / fc;
					p = s * (2.0 * m * q * (q - r) - (b - a) * (r - 1.0));
					q = (q - 1.0) * (r - 1.0) * (s - 1.0);
				}

				// the signs are changed, so that the new p has the same
				// sign as the previous p. This allows easier computation
				// of the absolute value below

				if (p > 0.0) {
					q = -q;
				} else {
					p = -p;
				}
				final double min1 = 1.5 * m * q - Math.abs(tol * q);
				final double min2 = Math.abs(0.5 * e * q);
				if (p >= min1 || p >= min2) {
					// reject interpolation, use bisection
					e = m;
					d = e;
				} else {
					// interpolation accepted
					e = d;
					d = p / q;
				}
			}
			a = b;
			fa = fb;

			// evaluate the f whose root we are searching for

			if (Math.abs(d) > tol) {
				b += d;
			} else if (m > 0.0) {
				b += tol;
			} else {
				b -= tol;
			}
			fb = f.getY(b);

			// prepare next iteration
			if (fb > 0.0 && fc > 0.0 || fb <= 0.0 && fc <= 0.0) {
				c = a;
				fc = fa;
				d = b - a;
				e = d;
			}
		}
	}

	/**
	 * Widens a window around guess by stepSize = stepSize*factor + initial, clamped to the limits.
	 * Returns the first slice whose ends do not share a sign. A zero at an end counts; a NaN value
	 * never brackets, because comparisons with NaN are false.
	 */
	public static double[] bracketForRoot(final FunctionExplicit2D f  , double guess,
			final double lowerLimit, final double upperLimit,
			final double initialStepSize, final double geometricExpansionFactor, final int expansionMaxIterationCount)
			throws NoBracketingException {

		// Initialization of loop variables.
		double a = guess;
		double lowerBound = a;
		double b = a;
		double lowerF = Double.NaN;
		double upperBound = b;
		double upperF = Double.NaN;
		double stepSize = 0.0;

		for (int i = 0; i < expansionMaxIterationCount
				&& (lowerBound > lowerLimit || upperBound < upperLimit); i++) {

			// Store previous bounds.
			final double previousLowerBound = lowerBound;
			final double previousLowerF = lowerF;
			final double previousUpperBound = upperBound;
			final double previousUpperF = upperF;

			// Update step size, bounds, lower and upper values of "f(x)".
			stepSize = stepSize *geometricExpansionFactor+ initialStepSize;

			lowerBound = Math.max(a - stepSize, lowerLimit);
			upperBound = Math.min(a + stepSize, upperLimit);
			lowerF = f.getY(lowerBound);
			upperF = f.getY(upperBound);

			// Check for a sign change.
			if (i == 0) {
				// The first pass compares the two new ends. Later passes compare each end with its
				// previous position, so the result is the newest slice.
				if (lowerF * upperF <= 0.0)
					return new double[] { lowerBound, upperBound };
			} else {
				if (lowerF * previousLowerF <= 0.0)
					return new double[] { lowerBound, previousLowerBound };
				else if (upperF * previousUpperF <= 0.0)
					return new double[] { previousUpperBound, upperBound };
			}
		}

		// Stop creating an interval (and hence break out of zero finding)
		// when bounds fall outside specified limits.

		throw new NoBracketingException(lowerBound, upperBound, lowerF, upperF);
	}

	public void search(FunctionExplicit2D f, boolean findMaxima, double ax,
			double bx) {
		double maxMagnification = 1.0;
		double ulim;
		double u;
		double r;
		double q;
		double dum;
		double fu;
		double fa = f.getY(ax);
		double fb = f.getY(bx);

		if (findMaxima ? fa < fb : fa > fb)
		{
			// SHFT(dum,ax,bx,dum)
			dum = ax;
			ax = bx;
			bx = dum;

			// SHFT(dum,fb,fa,dum)
			dum = fa;
			fa = fb;
			fb = dum;
		}

		double cx = bx + GOLDEN_RATIO * (bx - ax);
		double fc = f.getY(cx);
		while (findMaxima ? fc < fb : fc > fb)
		{
			r = (bx - ax) * (fb - fc);
			q = (bx - cx) * (fb - fa);
			final double denom = q - r;
			u = bx - ((bx - cx) * q - (bx - ax) * r)
					/ (Math.abs(denom) < EPSILON ? 2.0 * EPSILON
							: (2.0 * denom)) /*
												 * Now test for various possible
												 * outcomes.
												 */;
			ulim = bx + maxMagnification * (cx - bx)
					/* We won't go farther than this. */;
			if ((u - cx) * (bx - u) > 0.0) {
				fu = f.getY(u);
				if (findMaxima ? fu < fc : fu > fc) {
					ax = bx;
					bx = u;
					fa = fb;
					fb = fu;
					break;
				}
				if (findMaxima ? fu > fb : fu < fb) {
					cx = u;
					fc = fu;
					break;
				} else {
					u = cx + GOLDEN_RATIO * (cx - bx) /*
														 * Parabolic fit was no
														 * use. Use default
														 * magnification.
														 */;
					fu = f.getY(u);
				}
			} else if ((u - ulim) * (ulim - cx) >= 0.0) {
				u = ulim;
				fu = f.getY(u);
			} else if ((u - ulim) * (cx - u) > 0.0) {
				fu = f.getY(u);
				if (findMaxima ? fu < fc : fu > fc) {
					bx = cx;
					cx = u;
					u = cx + GOLDEN_RATIO * (cx - bx);
					fb = fc;
					fc = fu;
					fu = f.getY(u);
				}
			} else {
				u = cx + GOLDEN_RATIO * (cx - bx);
				fu = f.getY(u);
			}
			ax = bx;
			fa = fb;
			bx = cx;
			fb = fc;
			cx = u;
			fc = fu /*
					 * Eliminate oldest point and continue.
					 */;
		}
		if (ax > cx) {
			// SHFT(dum,ax,cx,dum)
			dum = ax;
			ax = cx;
			cx = dum;

			// SHFT(dum,fa,fc,dum)
			dum = fa;
			fa = fc;
			fc = dum;
		}
	}
	
	/**
	 * Searches [min(ax,bx), max(ax,bx)] starting from the midpoint. With findMaxima true it
	 * minimises f; with false it minimises -f and so finds the largest f. Returns the best point
	 * sampled, with the true f as y.
	 */
	public static Vector2 findMinimaBrent(FunctionExplicit2D f, boolean findMaxima,final double ax,final double bx){
		final double m = 0.5*(ax+bx); 
		double a, b;
		if (ax < bx)        
		{
		a = ax; b = bx; 
		}
		else 
		{
		a = bx; 
		b = ax; 
		}
		double x,w,v,d=0.0,e=0.0;
		double fx, fv, fw;
		x = w = v= m;
		//# e= 0.0 is the distance moved on the step before last.
		fv = fw = fx = (findMaxima)?f.getY(x):-(f.getY(x));
		Vector2 p1Temp = null;
		Vector2 p2Temp = new Vector2(x, (findMaxima)?fx:-fx);
		Vector2 max = p2Temp;
		int count=0;
		double ACC = Shape2D.ACCURACY/1000;
		while(true){
		    double xm = 0.5*(a+b);
		    double tol1 = ACC*Math.abs(x)+ACC;
		    double tol2 = 2.0*tol1;
		    if (Math.abs(x-xm) <= (tol2-0.5*(b-a))) break;
		    double r,q,p,u=0.0;
		    if (Math.abs(e)>tol1)           
		    {
		      r = (x-w)*(fx-fv); 
		      q = (x-v)*(fx-fw); 
		      p = (x-v)*q-(x-w)*r; 
		      q = 2.0*(q-r);
		      if (q>0.0) p=-p; 
		      else q=-q;
		      r=e; 
		      e=d;
	
		      // The parabolic step is accepted only if it lands inside (a, b) and moves less than
		      // half the step before last.
		      if ((p>(q*(a-x))) && (p<(q*(b-x))) && (Math.abs(p)<Math.abs(0.5*q*r)))
			{
			  d=p/q; 
			  // f must not be evaluated too close to a or b
			  u = x+d; 
			  if (((u-a)<tol2) || ((b-u)<tol2))
			    {
			      if (x<=xm) d=tol1; 
			      else d=-tol1;
			    } 
			}
		      else 
			{ // golden section step into the larger interval
			  if (x<xm) e = b-x; 
			  else e = a-x; 
			  // GOLDEN_SECTION is about 0.382 of the larger part.
			  d=GOLDEN_SECTION*e;         
			} 
		      
		    }
		    else 
		      {
			// golden section step into larger of the two intervals
			if (x<xm) e = b-x; 
			else e = a-x; 
			d=GOLDEN_SECTION*e;         
		      } 
	
		    // f must not be evaluated too close to x
		    if (Math.abs(d)<tol1) {
		    	if (d>=0.0) u = x+tol1;
		    	else u = x-tol1;
		    }
		    else u = x+d; 
		    double fu = f.getY(u);
		    fu = (findMaxima)?(fu):-(fu);
		    p1Temp = p2Temp;
		    p2Temp = new Vector2(u, (findMaxima)?fu:-fu);
		    max = pickBetter(max, pickBetter(p1Temp, p2Temp, findMaxima), findMaxima);
		    
		    //# update a, b, v, w, and x
		    if(fu <=fx)     
		      {
			if (u<x) b = x; 
			else a = x; 
			v=w; fv=fw; w=x; fw=fx; x=u; 
			fx=fu; 
		      }
		    else 
		      {
			if (u<x) a = u; 
			else b = u; 
			if ((fu<=fw) || (Math.abs(w-x) < ACC) ) 
			  {
			    v=w; fv=fw; w=u; fw=fu; 
			  
			  }
			else if ((fu<=fv) || (Math.abs(v-x) < ACC) || (Math.abs(v-w) < ACC) ) 
			  {
			    v=u; fv=fu; 
			  } 
		      }        
		      count +=1;
		}
		return pickBetter(max, pickBetter(p1Temp, p2Temp, findMaxima), findMaxima);
	}
	
	/**
	 * Ties keep p1; a null argument yields the other one.
	 */
	private static Vector2 pickBetter(Vector2 p1, Vector2 p2,boolean findMaxima){
		if(p1==null) return p2;
		if(p2==null) return p1;
		if(findMaxima)
			return (p1.y<=p2.y)? p1 : p2;
		else
			return (p1.y>=p2.y)? p1 : p2;
	}
	
	public static boolean isBracketing(final FunctionExplicit2D f,
			final double lo, final double hi) {
		final double fLo = f.getY(lo);
		final double fHi = f.getY(hi);
		// A zero at either end counts as bracketing.
		return (fLo >= 0.0 && fHi <= 0.0) || (fLo <= 0.0 && fHi >= 0.0);
	}
	
	/**
	 * Projects workingPoint onto c1, then onto c2, and returns the larger coordinate move (max
	 * norm). A null projection leaves the point where it is. Also records the positions the
	 * caller's tangent step needs.
	 */
	private static double projectionShift(Curve2D c1, Curve2D c2){
		double maxDiff;
		previousX = workingPoint.x;
		previousY = workingPoint.y;
		Vector2 pTemp = projectPoint(c1, workingPoint);
		if(pTemp!=null)
			workingPoint.set(pTemp);
		maxDiff = Math.max(Math.abs(workingPoint.x-previousX),Math.abs(workingPoint.y-previousY));
		projectedX = workingPoint.x;
		projectedY = workingPoint.y;
		pTemp = projectPoint(c2, workingPoint);
		if(pTemp!=null)
			workingPoint.set(pTemp);
		return Math.max(maxDiff, Math.max(Math.abs(workingPoint.x-projectedX), Math.abs(workingPoint.y-projectedY)));
	}
	
	private static Vector2 projectPoint(Curve2D c, Vector2 point){
		double s = c.t(point);
		return c.point(s);
	}
	
	// _x1 and _y1 bound the rectangle in x, _x2 and _y2 bound it in y;
	// (x,y)-(x_,y_) is the line segment to clip.
	public static boolean clipLineWithRect(double _x1, double _y1, double _x2, double _y2, double x, double y, double x_, double y_, Vector2 ansP1, Vector2 ansP2)
	{ 
	  // [u1,u2] = line parameter of the visible part of the line segment.
	  double u1              = 0.0;
	  double u2              = 1.0;

	  /*  Define a few constants for this algorith  */
	  double deltaX                  = x_ - x;
	  double deltaY                  = y_ - y;

	  double p=0,q=0,r=0;

	  /*
	    A short explanation to this unified for-loop.  Since we have to test
	    for four boundaries, I am looping from 0 to 3.  Zero and one (0,1)
	    for the left and right boundaries.  And two and three (2,3) for
	    the top and bottom.  For each pass through this loop, I test if the
	    line is completely outside the boundary I am testing with, or I
	    calculate the "u" value for the point when the line might cross
	    the boundary I am testing.
	  */
	  for(int edge=0; edge<4; edge++){
		  if(edge==0){p=-deltaX; q=-(_x1-x); }
		  if(edge==1){p=deltaX; q=_y1-x;}
		  if(edge==2){p=-deltaY; q=-(_x2-y);}
		  if(edge==3){p=deltaY; q=_y2-y;}
		  
		  // With p = 0, r is infinite or NaN, so both branches below fail and a parallel edge with
		  // q >= 0 changes nothing.
		  r=q/p;
		  
			if (p == 0 && q < 0)
				return false;  /*  Don't draw line at all. (parallel line outside)  */
			
			if (p < 0) {
				if (r > u2)
					return false;   /*  Don't draw line at all. */
				
				else if (r > u1) {
					u1 = r;         /*  Line is clipped!  */
				}
			}
			else if (p > 0) {
				if (r < u1)
					return false;   /*  Don't draw line at all.  */
				
				else if (r < u2) {
					u2 = r;         /*  Line is clipped!  */
				}
			}
		}
	  
	  /*  At this point, we know that the current line segment is visible. */

	  // Here we are actually creating the clipped line segment! The other cases
	  // above _don't alter_ the line in any way.  But, in this case the
	  // two endpoints must be re-set to the new clipping area.
	  ansP1.set(x + u1 * deltaX, y + u1 * deltaY);
	  ansP2.set(x + u2 * deltaX, y + u2 * deltaY);
	  return true;
	}
	
	
}
