package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Vector2;

/**
 * Abstracts a mathematical curve.
 * Provides functions for getting the equation of curve, a point on the curve given one parameter, finding the nearest point on curve from an arbitrary point in the plane, finding the first and second derivatives.
 * The definition of the derivatives is dependent on the parameterization. It could be with respect to the actual x-axis value.
 * It has ways to display caps of various kinds at the ends and middle.
 */
public abstract class Curve2D extends Shape2D{

	/**
	 * Ordinals of these constants are what getExtraShapeData stores, so new constants must be
	 * appended at the end or saved cap data will decode to different caps.
	 */
	public enum CAP {NONE,FOREARROW, BACKARROW,BULLET,DOTTED,TEXT};

	double startParameter=0; //start and end parameter could be used to truncate a curve
	double endParameter=1; //Assuming normalized parameter
	
	//caps
	protected CAP beginCap=CAP.NONE; //Cap at startParameter
	protected CAP endCap=CAP.NONE; //Cap at endParameter
	protected CAP middleCap=CAP.NONE; //Cap in the middle
	
	
	@Override
    public String getExtraShapeData(){
		String ans="";
		// Stored as "begin;middle;end" ordinals, e.g. FOREARROW, NONE, BULLET gives "1;0;3". The
		// order must match the indices used by setCap.
		if(beginCap!=CAP.NONE || middleCap!=CAP.NONE || endCap!=CAP.NONE){
				ans+=beginCap.ordinal()+";";
				ans+=middleCap.ordinal()+";";
				ans+=endCap.ordinal();
		}else{
			// A null result means all three caps are NONE.
			return null; //Dont bother
		}
		return ans;
	}
	
	@Override
    public void setExtraShapeData(String s){
		if(s==null)
			return;
        // A non-numeric or out-of-range entry stops parsing silently. Caps set before it are kept.
        try{
            String[] caps = s.split(";");
            for(int i=0; i<caps.length; ++i) {
                setCap(i, Integer.parseInt(caps[i]));
            }
		}catch(Exception e){
			
		}
	}
    
    /**
     * index=0 beginCap, 1 middleCap, 2 endCap
     * 
     * @param index
     * @param ordinal enum ordinal
     */
    public void setCap(int index, int ordinal){
        // Indices outside 0..2 are ignored. An ordinal outside CAP.values() throws
        // ArrayIndexOutOfBoundsException.
        switch(index) {
            case 0:
                beginCap=CAP.values()[ordinal]; break;
            case 1:
                middleCap=CAP.values()[ordinal]; break;
            case 2:
                endCap=CAP.values()[ordinal]; break;
        }
    }
    
    public int getCapIndex(int index){
        switch(index) {
            case 0:
                return beginCap.ordinal();
            case 1:
                return middleCap.ordinal();
            case 2:
                return endCap.ordinal();
        }
        // An unknown index reports 0, the ordinal of NONE.
        return 0;
            
    }
		
	
	/**
	 * 
	 * @return the minimum parameter value that has a meaningful point. Usually 0 or -infinity for a line.
	 */
	public double t0(){
		return startParameter;
	}
	
	/**
	 * 
	 * @return the maximum parameter value that has a meaningful point. Usually 1 or +infinity for a line.
	 */
	public double t1(){
		return endParameter;
	}
	
	/**
	 * 
	 * 
	 * @return first point on curve, i.e. point with min parameter value.
	 * 
	 */
	public Vector2 firstPoint(){
		double t0=t0();
		// An infinite or NaN bound, as on an unbounded line, has no point to evaluate.
		if(!Double.isFinite(t0))
			return null;
		return point(t0);
	}
	
	public Vector2 lastPoint(){
		double t1=t1();
		if(!Double.isFinite(t1))
			return null;
		return point(t1);
	}
	
	/**
	 * 
	 * @param point
	 * @return the parameter value. Could be NaN if the curve cannot be parameterized or if curve is a set of points that are not connected.
	 */
	public abstract double t(Vector2 point);
	
	/**
	 * 
	 * @param parameter
	 * @return the value of the position vector of the point corresponding to its parameter. Null if there is no such point.
	 */
	public abstract Vector2 point(double parameter);
	
	/**
	 * 
	 * @param point
	 * @return null if none exists. Else the point nearest to the input
	 */
	public final Vector2 project(Vector2 point){
		double t=t(point);
		// A NaN or infinite parameter from t() yields null instead of calling point().
		if(Double.isFinite(t))
			return point(t);
		return null;
	}
	
	/**
	 * The unit tangent vector at the point, estimated from two nearby points.
	 * 
	 * @param parameter min<=parameter<=max
	 * @return the vector tangent to the point
	 */
	public Vector2 tangent(double parameter){
		if(!isDefined)
			return null;
		
		// Central difference with a step of SNAP_DISTANCE/100 on each side. Either sample may fall
		// outside t0..t1, and then point() decides whether it exists.
		double pMinus=parameter-SNAP_DISTANCE/100.0;
		
		double pPlus=parameter+SNAP_DISTANCE/100.0;
	
		Vector2 pt_Minus=point(pMinus);
		Vector2 pt_Plus=point(pPlus);
		
		if(pt_Minus==null || pt_Plus==null)
			return null;
		
		return new Vector2(pt_Minus.to(pt_Plus).getDirection());
	}
	
	/** 
	 * The derivative with respect to the unit value x coordinate. Most likely parameterized by x-coordinate
	 */
	public double derivative(double parameter) {
		if (!isDefined())
			return Double.NaN;
		Vector2 tangent=tangent(parameter);

		if(tangent==null) return Double.NaN;

		// Slope dy/dx as the tangent of the direction angle. A vertical tangent gives a very large
		// or infinite value.
		return Math.tan(tangent.getDirection());
	}
	
	/** 
	 * The second derivative of the curve with respect to the unit value of x-coordinate. Most likely parametrized by x-coordinate
	 */
	public double doubleDerivative(double parameter) {
		if (!isDefined())
			return Double.NaN;
		double err = 0;
		double ans = 0;
		int n = 5;
		double h0 = parameter;
		// For |parameter| > 1 the step scales with the parameter, e.g. 4 gives 4*sqrt(ACCURACY). A
		// negative step only swaps the forward and backward terms.
		double h = (h0 > 1.0 || h0 < -1.0) ? h0 * Math.sqrt(ACCURACY) : Math
				.sqrt(ACCURACY);
		double y0 = derivative(parameter);
		for (int j = 1; j <= 5; j++) {
			err = h * j;
			// Averages forward and backward difference quotients at steps h..5h, ten in all.
			ans += (derivative(parameter + err) - y0) / (err);
			ans += (y0 - derivative(parameter - err)) / (err);
		}
		// 2*n must equal the number of quotients summed, so n has to match the loop bound 5.
		ans /= (2.0 * n);
		return ans;
	}
	
	/**
	 * 
	 * @param parameter
	 * @return Signed scalar mathematical curvature. Returns NaN if not defined at point
	 */
	public double curvature(double parameter){
		if(!isDefined())
			return Double.NaN;
		
		double dydx=derivative(parameter);
		double d2ydx2=doubleDerivative(parameter);
		
		if(Double.isNaN(dydx) || Double.isNaN(d2ydx2))
			return Double.NaN;
		
		if(Math.abs(d2ydx2)<ACCURACY)
			return 0; //definitely zero
		
		// Curvature is y''/(1+y'^2)^1.5. For example y'=0, y''=2 gives 2, and y'=1, y''=2 gives
		// 2/2.83, about 0.71.
		double denom=Math.pow(Math.hypot(1, dydx), 3);
		
		return d2ydx2/denom;
	}
	
	/**
	 * 
	 * @param parameter
	 * @return The osculating circle to the curve at input parameter
	 */
	protected final Circle getOsculatingCircle(double parameter){
		Vector2 point=this.point(parameter);
		if(point==null)
			return null;
		double curvature=curvature(parameter);
		// Near-zero curvature would give a radius above 1/ACCURACY, and huge curvature a radius
		// below ACCURACY. Both are rejected.
		if(Double.isNaN(curvature) || Math.abs(curvature)<ACCURACY || Math.abs(curvature)>1/ACCURACY)
			return null;
		double rad= -1/curvature; //Centre lies along the normal, at distance rad from the point
		Vector2 tangent=tangent(parameter);
		tangent.normalize();
		// With rad=-1/k this is (1/k) times the tangent rotated +90 degrees. A positive curvature
		// puts the centre to the left of the direction of travel.
		Vector2 centre=point.sum(new Vector2(rad*tangent.y, -rad*tangent.x));
		Circle curve=new Circle(Math.abs(rad));
		curve.translate(centre);
		return curve;	
	}

}
