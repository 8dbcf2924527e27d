package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ds.SnapshotArray;

/**
 * Display a locus of a point
 */
public class DynamicCurve2D extends Curve2D{
	
	/**
	 * Ring buffer of up to maxPoints samples. While filling, the storage order is the insertion
	 * order. Once it is full, the oldest sample sits at offset+1.
	 */
	SnapshotArray<Vector2> points=new SnapshotArray<Vector2>(Vector2.class); //The buffer

	Bounds2D bounds=new Bounds2D(); //Aabb of all points
	
	protected int maxPoints=500;
	
	protected int offset=-1; //Index of the most recently overwritten element once the buffer is full; -1 while it is not filled yet
	
	protected boolean stopped=false;

	protected DynamicCurve2D(){
		// params[0] mirrors maxPoints as text. setEditValue and setMaxPoints keep the two in sync.
		params=new String[]{""+maxPoints};
	}
	
	
	public DynamicCurve2D(Point2D source){
		parents=new Shape2D[]{source};
		params=new String[]{""+maxPoints};
		this.isDefined=true;
	}
		
	public DynamicCurve2D(Point2D source, String maxp){
		parents=new Shape2D[]{source};
		// A non-numeric maxp throws NumberFormatException.
		maxPoints=Integer.parseInt(maxp);
		params=new String[]{maxp+""};
		this.isDefined=true;
	}
	
	@Override
    public EditInfo getEditInfo(int index){
		if(index==0)
			return editInfo.set("Num points", params[0], null);
		return null;
	}
	
	@Override
    public void setEditValue(int index, Object value){
		if(index==0){
			params[0]=""+value;
			maxPoints = Integer.parseInt(params[0]);
            // The ring layout depends on maxPoints, so a new capacity discards the whole trail.
            reset();
		}
	}
	
	public void reset(){
		// offset must go back to -1 so new samples are appended rather than written over slots
		// that no longer exist.
		offset=-1;
		bounds.reset();
		points.clear();
		isDefined=true;
        stopped = false;
	}
	
	public void pause(){
		stopped=true;
	}
	
	public void resume(){
		stopped=false;
	}
	
	public void setMaxPoints(int max){
		maxPoints=max;
        params[0]=""+max;
        reset();
		update();
	}
	
	public int getMaxPoints(){
		return maxPoints;
	}
	
	// Returns the i-th sample in chronological order, oldest first.
	private Vector2 at(int i){
		return points.get(offset<0? i: (offset+1+i)%points.size);
	}
	
	
	@Override
    public void update(){
        if(parents==null)
            return;
        if(stopped)
            return;

		Point2D source=(Point2D)parents[0];
		if(source==null || !source.isDefined)
			return;
		updatePoint(source.pt);
	}
	
	protected void updatePoint(Vector2 pt){
		if(pt==null) return;
		
		// The newest sample is the list end while filling, and the slot at offset once wrapping
		// has begun.
		int last=offset<0? points.size-1: offset;
		//Lets say it has to be at least one pixel away from last point
		if(points.size==0 || pt.distance(points.get(last)) >=1.0/RenderUtilities.scaleFactor){
			// Bounds only grow. After overwriting, they still cover evicted samples until reset.
			bounds.update(pt);
			if(points.size==maxPoints){
				// The first overwrite moves offset from -1 to 0. With 500 points, slot 499 wraps
				// back to 0.
				offset++;
				offset%=maxPoints;
				// Copied so later moves of the source point cannot alter recorded history.
				points.set(offset, pt.copy());
			}else{
				points.add( pt.copy() );
			}
		}
	}
	
	@Override
    public String getEquation(){
		return "Locus of ";
	}
	
	@Override
    public void render(GL2 gl){
 		if(!isDefined())
			return;
 		if(drawColor!=null)
 			RenderUtilities.setColor(gl, drawColor);
 		gl.glBegin(GL2.GL_LINE_STRIP);
 		
 		Vector2[] pts=points.begin();
 		
 		
 		// Draws oldest to newest: offset+1..end, then 0..offset. This keeps the wrap point from
 		// joining the two ends of the trail.
 		if(offset>=0){
 			for(int i=offset+1; i<points.size; ++i){
 				Vector2 pt=pts[i];
 				gl.glVertex2d(pt.x, pt.y);
 			}
 			
 			for(int i=0; i<=offset; ++i){
 				Vector2 pt=pts[i];
				gl.glVertex2d(pt.x, pt.y);
			}
 			
 		}else{
 	 		for(int i=0; i<points.size; ++i){
				Vector2 pt=pts[i];
				gl.glVertex2d(pt.x, pt.y);
			}
 	 	}
		
		// Pairs with begin() above.
		points.end();
 		
 		gl.glEnd();
	}
	
	@Override
    public double t(Vector2 point){
		//Lets find the nearest segment
		if(points.size<=1)
			return 0;
		int n=0;
		
		double dmin=Double.MAX_VALUE;
		Vector2 p0=at(0);
		Vector2 pointOnLine=p0;
		Vector2 seg_n=p0;
		
		Vector2 seg_m=at(1);
		
		for(int i=1; i<points.size; ++i){
			Vector2 seg_p=at(i);
			Vector2 pi=Segment.getPointOnSegmentClosestToPoint(point, seg_n ,seg_p);
			double newd=point.distance(pi);
			if(newd<dmin){
				dmin=newd;
				n=i-1;
				pointOnLine=pi;
			}
			seg_n=seg_p;	
		}
		
		if(n<points.size-1){
			//Interpolate within segment n: n+(p-xn)/(xnp-xn)
			Vector2 xn=at(n);
			Vector2 xnp=at(n+1);
			// With 5 points and the nearest point 40% along segment 2, this gives (2+0.4)/4 = 0.6,
			// matching point().
			return (double)(n+pointOnLine.distance(xn)/xnp.distance(xn))/(points.size-1);
		}else{
			return n/(points.size-1f);
		}
	}
	
	@Override
    public String getShapeInfo() {
        return "Locus of Point "+parents[0].name; 
    }
	
	/**
	 * 
	 * @param parameter 0<=p<=1 parameter assuming we have parameter distributed across points
	 * @return the interpolated point, or null if there are fewer than two points
	 */
	@Override
    public Vector2 point(double parameter){
		if(points.size<=1)
			return null;
		// With 5 points, 0.6 gives n=2 and 0.4 of segment 2 to 3. A parameter of 1 gives n=size-1,
		// the last point.
		int n=(int)Math.floor(parameter*(points.size-1));
		if(n>=0 && n<points.size -1){
			// Copied because add modifies xn in place.
			Vector2 xn=at(n).copy();
			Vector2 xnp=at(n+1);
			double p=parameter-(double)n/(points.size-1.0);
			return xn.add(xn.to(xnp).multiply(p*(points.size-1.0)));
		}
		else if(n>=0 && n<points.size)
			return at(n).copy();
		return null;
	}
	
	/**
	 * Checks whether point is within snap distance from the nearest point on the locus
	 * @param pt
	 * @return true if the point is close enough to the locus
	 */
	@Override
    public boolean isSnapped(Vector2 pt){
		// Quick reject before scanning every segment, with the bounds widened by the snap distance.
		if(pt.x<bounds.min.x-SNAP_DISTANCE || pt.x>bounds.max.x+SNAP_DISTANCE
				|| pt.y<bounds.min.y-SNAP_DISTANCE || pt.y>bounds.max.y+SNAP_DISTANCE)
			return false;
		if(points.size==0)
			return false;
		if(points.size==1)
			return points.get(0).equals(pt);
		Vector2 p0=at(0);
		Vector2 p1=at(1);
		Vector2 pNorm;
		
		
		for(int i=1; i<points.size; ++i){
			pNorm=at(i);
			if(pt.distance(Segment.getPointOnSegmentClosestToPoint(pt, p0, pNorm))< SNAP_DISTANCE)
				return true;
			p0=pNorm;
		}
		return false;
	}

	@Override
    public double distance(Vector2 point){
		double d=Double.MAX_VALUE;
		if(points.size==0)
			return d;
		if(points.size==1)
			return points.get(0).distance(point);
		
		Vector2 p0=at(0);
		Vector2 p1=points.get(1);
		
		Vector2 pNorm;
		for(int i=1; i<points.size; ++i){
			pNorm=at(i);
			Vector2 pn=Segment.getPointOnSegmentClosestToPoint(point, p0, pNorm);
			double dist=point.distance(pn);
			if(dist<d)
				d=dist;
			p0=pNorm;
		}
		return d;
	}
	
	/**
	 * This dynamic curve is not parameterized linearly; the tangent is taken from the neighbouring points
	 */
	@Override
    public Vector2 tangent(double parameter) {
		if(!isDefined)
			return null;
		
		if(points.size<2)
			return null;
		
		// Rounds to the nearest stored sample, e.g. 5 points and 0.6 gives 2.4, so 2.
		int b=(int)Math.round(parameter*(points.size-1));
		
		if(b<0 || b> points.size-1)
			return null;
		
		if(b==0){
			Vector2 p=at(0);
			Vector2 next=at(1);
			return new Vector2(p.to(next).getDirection());
		}else if(b==points.size-1){
			Vector2 p=at(points.size-2);
			Vector2 next=at(points.size-1);
			return new Vector2(p.to(next).getDirection());
		}else{
			Vector2 prev=at(b-1);
			Vector2 next=at(b+1);
			Vector2 p=at(b);
			// Summing unit directions weights the incoming and outgoing segments equally, whatever
			// their lengths.
			Vector2 v=prev.to(p).getNormalized();
			v.add(p.to(next).getNormalized());
			v.normalize();//normalize
			return v;
			
		}
		
	}
	

	@Override
    public double derivative(double parameter) {	
		if (!isDefined())
			return Double.NaN;
		
		if(points.size<2)
			return Double.NaN;
		
		Vector2 tangent=tangent(parameter);

		if(tangent==null) return Double.NaN;

		return Math.tan(tangent.getDirection());
	}
	
	@Override
    public double doubleDerivative(double x) {
		if (!isDefined)
			return Double.NaN;
		if(points.size<2)
			return Double.NaN;
		double err = 0;
		double ans = 0;
		int n = 5;
		double h0 = x;
		double h = (h0 > 1.0 || h0 < -1.0) ? h0 * Math.sqrt(ACCURACY) : Math
				.sqrt(ACCURACY);
		
		//the derivative should be different for a locus, which is parameterized by something else
		double dstep=1.0/points.size;
		//do derivative of the derivative still with respect to the unit paramterization
		double y0 = derivative(x);
		for (int j = 1; j <= 5; j++) {
			err = dstep*j;
			ans += (derivative(x + err) - y0) / (err);
			ans += (y0 - derivative(x - err)) / (err);
		}
		ans /= (2.0 * n);
		return ans;
	}
}
