/*
 * Models a refracting body whose outline comes from two user expressions in x, laid across the
 * axis from the first parent point to the second. update() samples the first expression from p1 to
 * p2 and the second back from p2 to p1. The samples go into curvePoints, a closed polygon, and
 * into a sparser Path2D used for drawing. Tracing runs intersection(), which stores the nearest
 * hit segment in hitIndex, then computeShotData(), which needs that index to find the hit point,
 * the side of entry and a normal blended from the hit segment and a neighbour. shot() turns these
 * into a wavelength-dependent refraction ratio, and setEditValue keeps the params strings and
 * parsed values in step and rebuilds the outline.
 */
package org.dornenor.simphy.geom.optics;

import com.jogamp.opengl.GL2;

import java.util.ArrayList;

import net.objecthunter.exp4j.Expression;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.controls.NotificationManager;
import org.dornenor.simphy.dynamics.DynamicValue;
import org.dornenor.simphy.geom.Line2D;
import org.dornenor.simphy.geom.Point2D;
import org.dornenor.simphy.geom.Ray2D;
import org.dornenor.simphy.geom.Segment2D;
import org.dornenor.simphy.geom.Shape2D;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class OpticalCustomRefractor2D extends OpticalDevice2D {

    /**
     * Shared by every instance: computeShotData overwrites it and shot() reads it back, so traces
     * on different refractors must not interleave.
     */
    private static ShotData shotData=new ShotData();
    /**
     * Working copy of the incoming optical ray that shot() intersects, also shared by all
     * instances.
     */
    private static Ray2D ray=new Ray2D();

    protected Vector2[] vertices;
    protected boolean[] arcInfo;

    /** refractive index of the object */
    private DynamicValue refractiveIndex = new DynamicValue(1.5, -Double.MAX_VALUE, Double.MAX_VALUE);
    
    /** amount of dependence of refractive index on wave length */
    private DynamicValue dispersivePower = new DynamicValue(0.1, -Double.MAX_VALUE, Double.MAX_VALUE);
    
    /** fraction of reflection */
    private DynamicValue reflectivity = new DynamicValue(0., 0., Double.MAX_VALUE); 
    ArrayList<OpticalRay2D> rays = new ArrayList<OpticalRay2D>();
    /**
     * Full-resolution closed outline; consecutive entries, plus the wrap from the last back to the
     * first, are the segments rays are tested against.
     */
    ArrayList<Vector2> curvePoints;
    Point2D point = new Point2D();
    Line2D line = new Line2D();

    /**
     * Parsed with variable x; set to null when parsing fails.
     */
    Expression upperExpression, lowerExpression;
    
    /**
     * False while either expression is missing or after the order check in update fails; update,
     * intersection, render, isSnapped and distance all stop early on it.
     */
    boolean valid=true;
    
    /**
     * Sparser copy of the outline, used only for drawing.
     */
    Path2D path = new Path2D();
    
    public OpticalCustomRefractor2D(Point2D p1, Point2D p2) {
        // Default shape: first expression -1, second 0.5*(1-x^2), reflectivity 0 and dispersive
        // power 0.1.
        this(p1, p2, OpticalSettings.defaultRefractiveIndex+"", "0", "0.1", "false", "-1", "0.5*(1-x^2)");
    }

    public OpticalCustomRefractor2D(Point2D p1, Point2D p2, String refractiveIndex, String reflectivity, String dispersivePower, String showImages, String exp1, String exp2) {
        this.parents = new Shape2D[] { p1, p2 };
        
        // The slot order here is the edit index used by getEditInfo and setEditValue.
        this.params = new String[] { refractiveIndex, reflectivity, dispersivePower, showImages, exp1, exp2 };
        
        this.showImages= MathUtils.evaluateBoolean(showImages);
        
        drawColor = OpticalSettings.defaultStrokeColor.copy();
        fillColor = OpticalSettings.defaultFillColor.copy();
        fillColor.a = 0.5f;

        this.refractiveIndex.set(params[0]);
        this.reflectivity.set(params[1]);
        this.dispersivePower.set(params[2]);
        this.showImagesExpr = params[3];
        
        // The first call runs while lowerExpression is still null, so valid is false and its
        // update returns early; the second call makes both expressions available and builds the
        // outline.
        setEditValue(4, exp1);
        setEditValue(5, exp2);
        
        update();
    }

    @Override
    public EditInfo getEditInfo(int n) {
        // Indices 0 to 5 map to the params slots; any other index returns null.
        if (n == 0)
            return editInfo.set("Refractive Index", params[0], null);
        else if (n == 1)
            return editInfo.set("Reflectivity", params[1], null);
        else if (n == 2)
            return editInfo.set("Dispersive power", params[2], null);
        else if (n==3) return editInfo.set("Show Images", showImagesExpr,null);
        else if (n==4) return editInfo.set("Expression1", params[4]);
        else if (n==5) return editInfo.set("Expression2", params[5]);
        return null;
    }

    @Override
    public void setEditValue(int n, Object val) {
        
        if (n == 0){
            params[0] = val + "";
            refractiveIndex.set(params[0]);
        }
        else if (n == 1) {
            params[1] = val + "";
            reflectivity.set(params[1]);
        }
        else if (n == 2) {
            params[2] = val + "";
            dispersivePower.set(params[2]);
        }
        else if (n==3) {
            params[3]=val+"";
            showImagesExpr=params[3];
            this.showImages=MathUtils.evaluateBoolean(showImagesExpr);
        }
        else if (n==4) {
            params[4]=val+"";
            // A successful parse also replaces curvePoints with a fresh list, so points of the old
            // curve are not reused.
            try {
                upperExpression = MathUtils.createParser(params[4], true, "x");
                curvePoints=new ArrayList<>(40);
                
            } catch (Exception e) {
                upperExpression=null;
                e.printStackTrace();
                valid=false;
            }
        }
        else if (n==5) {
            params[5]=val+"";
            try {
                lowerExpression = MathUtils.createParser(params[5], true, "x");
                curvePoints=new ArrayList<>(40);
                
            } catch (Exception e) {
                lowerExpression=null;
                e.printStackTrace();
                valid=false;
            }
        }
        // Recomputed after every edit, whatever the index, so one failed expression keeps the
        // refractor invalid until that slot parses.
        valid=(upperExpression==null || lowerExpression==null) ? false : true;
        update();
    }

    @Override
    public void update() {
        isDefined = false;
        // isDefined stays false on every early return, including coincident points and a failed
        // order check below.
        if (!parents[0].isDefined() || !parents[1].isDefined()||!valid)
            return;
        
        Vector2 p1 = ((Point2D) parents[0]).pt;
        Vector2 p2 = ((Point2D) parents[1]).pt;
        
        double distance = p1.distance(p2);
        if (distance==0.0) return;
        curvePoints.clear();
        Vector2 axisDirection=p1.to(p2).getNormalized();
        Vector2 perp=new Vector2(-axisDirection.y,axisDirection.x);
        double halfDistance=distance/2;
        // delta is the sampling step along the axis in world units, so longer axes get more
        // samples.
        double x=0.0, y=0.0, z=0.0, delta=0.05;
        
        int i=0;
        path.beginPath();
        path.moveTo((float)p1.x, (float)p1.y);
        
        for (int k=0;k<=1;k++) {
            // Starts one step before 0 and runs past the far end so that, after clamping, both
            // endpoints are sampled; for distance 2, value -0.05 gives a=0 and x=-1, value 0 gives
            // a=0.025 and x=-0.975, and samples past the end clamp to a=2, x=1.
            for (double value=-delta; value < distance+0.08; value += delta) {
                double a=value+0.025;//center of the element
                a = a < 0 ? 0 : a;
                a = a > distance ? distance : a;
                // Maps the axis position to x in [-1, 1], with 0 at the midpoint.
                x = 2*(a-halfDistance)/distance;
                
                if (k==0) {
                    y=upperExpression.setVariable("x", x).evaluate();
                }
                else {
                    // The second expression gets -x because its point is placed at distance - a
                    // below, whose own x is -x.
                    y=lowerExpression.setVariable("x", - x).evaluate();
                }
                
                // A non-finite sample adds no point, so the outline joins its neighbours across
                // the gap.
                if (!Double.isFinite(y)) continue;
                
                if (k==1) {
                    // Requires the second expression to be at least the first at every sampled x;
                    // otherwise the refractor turns invalid, a toast is shown only if none is
                    // open, and the outline is left unfinished.
                    if (y < upperExpression.setVariable("x", - x).evaluate()) {
                        
                        valid=false;
                        if (!NotificationManager.getInstance().hasToastsFor(SimphyFrame.instance)) {
                            NotificationManager.getInstance().error(SimphyFrame.instance, "Optics Error", "Curve generation error: f(x) > g(x) at x = "+(-x)).setVisible(true);
                        }
                        return;
                    }
                }
                
                // Scales by half the axis length: for distance 4, y=0.5 puts the point 1 unit off
                // the axis along perp, the left normal of p1 to p2.
                z=y*distance*0.5;

                // the second curve is traced back from p2 to p1
                a = k==0 ? a : distance - a;
                Vector2 v = new Vector2(p1.x+axisDirection.x*a+perp.x*z, p1.y+axisDirection.y*a+perp.y*z);
                curvePoints.add(v);
                // Every second sample enters the drawing path, with i counting across both curves;
                // points where a equals distance (the p2 end on the first curve, the p1 end after
                // the flip) are always added.
                if (a==distance) path.lineTo((float)v.x, (float)v.y);
                if (i%2==0) path.lineTo((float)v.x, (float)v.y);
                i++;
            }
        }
        
        path.closePath();
        
        isDefined = true;
    }

    @Override
    public double intersection(Ray2D r) {
        // Returns -1 for a miss, otherwise the smallest positive ray parameter over all segments,
        // with that segment recorded in hitIndex.
        if (curvePoints==null || !valid) return -1;
        Vector2 p1=((Point2D) parents[0]).pt;
        Vector2 p2=((Point2D) parents[1]).pt;

        double shortest = Double.POSITIVE_INFINITY;
        int n=curvePoints.size();
        
        double val=0;
        
        hitIndex=-1;
        
        // The modulo makes the last pass test the closing segment from the final point back to the
        // first.
        for (int i=0;i<curvePoints.size();i++) {
            
            TMP_SEGMENT.set(curvePoints.get(i%n), curvePoints.get((i+1)%n));
            val = OpticsUtils.intersection(TMP_SEGMENT, r);
            
            if ((val > 0) && (val < shortest)) {
                shortest = val;
                hitIndex=i;
            }
            // hitIndex was just compared against this segment, so hitIndex==i-1 means the previous
            // segment holds the nearest hit while this one is also hit within 1E-2, as at a shared
            // vertex; the whole ray is then reported as a miss.
            if (val>0 && val < 1E-2 && hitIndex==i-1) return -1;
        }
        if (shortest != Double.POSITIVE_INFINITY) {
            return shortest;
        }
        return -1;
    }
    
    @Override
    public int getShotType(Ray2D r) {
        // intersection must run first because computeShotData reads the hitIndex it leaves.
        if (intersection(r) < 0) return 0;
        return computeShotData(r).shotType;
    }
    
    //hitIndex is segment index which is updated in intersection()
    private int hitIndex = -1;

    /**
     * Precondition: intersection() must have run on the same ray, so hitIndex names the hit
     * segment. The result is stored in the shared static shotData, which the next call at any
     * instance overwrites; its normal is a new vector each time.
     */
    private ShotData computeShotData(Ray2D r) { // r must have been intersected first
        int n=curvePoints.size();
        
        
        int i=hitIndex;
        Vector2 a=curvePoints.get(i%n);
        Vector2 b=curvePoints.get((i+1)%n);
        TMP_SEGMENT.set(a,b);
        // Re-intersects just the hit segment so hitPoint lies on it.
        double shortest = OpticsUtils.intersection(TMP_SEGMENT, r);
        Vector2 hitPoint = r.point(shortest); // the location where the segment intersects the ray
        Vector2 normal;
        Vector2 tmpHitPoint=hitPoint;
        int shotType=0;
        double distanceFromP1 = hitPoint.distance(r.p1);

        // shot() reads 1 as entering (ratio nr) and -1 as leaving (ratio 1/nr); a ray exactly
        // parallel to the segment (cross 0) counts as -1.
        double cross = (r.p2.x - r.p1.x)*(b.y-a.y)-(r.p2.y-r.p1.y)*(b.x-a.x); //p1p2 cross ab
        // the side from which the ray hits the segment decides the shot type
        if(cross>0)shotType=1;
        else shotType=-1;
        
        Segment2D hitSegment, nearSegment;
        hitSegment=TMP_SEGMENT;
        double topdist=(r.p1.x-tmpHitPoint.x);
        double topdist2=(r.p1.y-tmpHitPoint.y);
        double botdist=(hitSegment.p2.x-hitSegment.p1.x);
        double botdist2=(hitSegment.p2.y-hitSegment.p1.y);
        // relative position of the hit point along the hit segment
        double weight=0;
        // Divides along whichever coordinate the segment spans more, avoiding a near-zero
        // denominator: for a segment from (0,0) to (1,0.2) hit at (0.3,0.06), dx dominates and
        // weight is 0.3.
        if(Math.abs(botdist)>Math.abs(botdist2))
            weight=(tmpHitPoint.x-hitSegment.p1.x)/(hitSegment.p2.x-hitSegment.p1.x);
        else
            weight=(tmpHitPoint.y-hitSegment.p1.y)/(hitSegment.p2.y-hitSegment.p1.y);
        double normal_x,normal_y;
        double projectionHitX, projectionHitY, projectionNearX, projectionNearY;
        
        //the normal is blended from the contributions of the hit segment and its
        //nearest neighbour, weighted by where the hit point lies on the hit segment
        hitSegment=TMP_SEGMENT;
        double dotProduct=(r.p2.x-r.p1.x)*(hitSegment.p2.x-hitSegment.p1.x)
                +(r.p2.y-r.p1.y)*(hitSegment.p2.y-hitSegment.p1.y);
        double mod2=(hitSegment.p2.x-hitSegment.p1.x)*(hitSegment.p2.x-hitSegment.p1.x)
                +(hitSegment.p2.y-hitSegment.p1.y)*(hitSegment.p2.y-hitSegment.p1.y);
        // Equals s(d·s) - d|s|², that is -|s|² times the part of ray direction d perpendicular to
        // segment s: a normal to the segment pointing against the incoming ray, scaled by |s|² and
        // that perpendicular part.
        projectionHitX=dotProduct*(hitSegment.p2.x-hitSegment.p1.x)-mod2*(r.p2.x-r.p1.x);
        projectionHitY=dotProduct*(hitSegment.p2.y-hitSegment.p1.y)-mod2*(r.p2.y-r.p1.y);
        //a weight below 0.5 means the hit point is nearer the start, so the previous segment is the neighbour
        if(weight<0.5){
            hitSegment=TMP_SEGMENT;
            if(i-1<0)i+=curvePoints.size();
            // hitSegment and nearSegment both refer to TMP_SEGMENT, so the hit projection must be
            // taken before this overwrite; for i=0 the index wraps to the closing segment.
            TMP_SEGMENT.set(curvePoints.get((i-1)%n),curvePoints.get(i%n)); //the previous segment
            nearSegment=TMP_SEGMENT;
        }
        else
        {
            hitSegment=TMP_SEGMENT;
            // On the last segment, i+1 and i+2 wrap through the modulo to the start of the
            // outline.
            TMP_SEGMENT.set(curvePoints.get((i+1)%n),curvePoints.get((i+2)%n));//the next segment
            nearSegment=TMP_SEGMENT;
        }
        dotProduct=(r.p2.x-r.p1.x)*(nearSegment.p2.x-nearSegment.p1.x)
                +(r.p2.y-r.p1.y)*(nearSegment.p2.y-nearSegment.p1.y);
        mod2=(nearSegment.p2.x-nearSegment.p1.x)*(nearSegment.p2.x-nearSegment.p1.x)
                +(nearSegment.p2.y-nearSegment.p1.y)*(nearSegment.p2.y-nearSegment.p1.y);
        projectionNearX=dotProduct*(nearSegment.p2.x-nearSegment.p1.x)-mod2*(r.p2.x-r.p1.x);
        projectionNearY=dotProduct*(nearSegment.p2.y-nearSegment.p1.y)-mod2*(r.p2.y-r.p1.y);
        if(weight<0.5){
            // Weights move linearly: at weight 0, the shared vertex, both segments count half, at
            // 0.5 the hit segment counts fully; weight 0.25 gives 0.75 hit and 0.25 previous.
            normal_x=projectionHitX*(0.5+weight)+projectionNearX*(0.5-weight);
            normal_y=projectionHitY*(0.5+weight)+projectionNearY*(0.5-weight);
        }
        else
        {
            // Mirror of the other branch: at weight 1 the hit and next segments count half each.
            normal_x=projectionNearX*(weight-0.5)+projectionHitX*(1.5-weight);
            normal_y=projectionNearY*(weight-0.5)+projectionHitY*(1.5-weight);
        }
        
        // Only the direction of the blend reaches shotData, though the differing magnitudes of the
        // two projections still shape that direction.
        normal = TMP_VEC.set(normal_x, normal_y).getNormalized();
        
        return shotData.set(hitPoint, normal, shotType);
    }

    @Override
    public int shot(OpticalRay2D opRay) {

        ray.set(opRay);
        double distance = intersection(ray);

        // A miss returns -1, so it falls here too; hits nearer than ACCURACY are treated the same
        // as a miss.
        if (distance < Shape2D.ACCURACY) {
            return 0;
        }
        if(hitIndex<0) return -1;
        // Must follow intersection on the same ray, since it reads hitIndex.
        shotData=computeShotData(opRay);
        Vector2 hitPoint = ray.point(distance);
        Vector2 normal = shotData.normal;
        int shotType = shotData.shotType;

        double ni = 1.0;
        double nr = refractiveIndex.getValue();
        double nd = dispersivePower.getValue();

        if (nd != 0.0) {
            // Linear in wavelength around 500: with nr 1.5 and nd 0.1, wavelength 700 gives 1.5 -
            // 0.1*0.5*200/400 = 1.475, 300 gives 1.525, and 500 leaves nr unchanged.
            nr -= nd * (nr - 1.0) * (opRay.waveLength - 500.0) / 400.0;
        }

        double ratio;
        if (shotType == 1) {
            ratio = nr;
        } else if (shotType == -1) {
            ratio = 1.0 / nr;
        } else {
            return 0;
        }

        // Each refractor in surfaceMergingObjects folds its own index into the ratio by its own
        // shot type; a shot type other than -1, 0 or 1 cancels the refraction.
        if (OpticalRay2D.surfaceMergingObjects.size() > 0) {
            for (OpticalRefractor refractor : OpticalRay2D.surfaceMergingObjects) {
                int mergedShotType = refractor.getShotType(opRay);
                if (mergedShotType == 1)
                    ratio *= refractor.getRefractiveIndex();
                else if (mergedShotType == -1)
                    ratio /= refractor.getRefractiveIndex();
                else if (mergedShotType != 0)
                    return 0;
            }
        }

        return OpticsUtils.refract(opRay, ray, hitPoint, normal, ratio, reflectivity.getValue());
    }

    @Override
    public int getChildrenCount() {
        return 3;
    }

    @Override
    public Shape2D getChild(int i) {
        return null;
    }

    
    @Override
    public String getShapeInfo() {
        return "Custom Refractor " + params[0];
    }

    @Override
    public String getChildInfo(int n) {
        if (n == 0)
            return getShapeInfo();
        return null;
    }

    @Override
    public void render(GL2 gl) {
        // Draws the sparse path, fill first and then stroke, each only when its colour is set.
        if (curvePoints==null||!valid) return;
        Vector2 a = ((Point2D) parents[0]).pt;
        Vector2 b = ((Point2D) parents[1]).pt;
        
        if(fillColor!=null){
            RenderUtilities.setColor(gl,fillColor);
            path.fill(gl);
        }
        if(drawColor!=null){
            RenderUtilities.setColor(gl, drawColor);
            path.stroke(gl);
        }
    }

    @Override
    public boolean isSnapped(Vector2 position) {
        if (curvePoints==null||!valid) return false;
        Vector2 prev = curvePoints.get(0);
        //loop over the parametric points spaced by 5 eqn points
        for(int i=0;i<curvePoints.size()-5;i++){
            i+=4;
            Vector2 curr = curvePoints.get(i+1);
            if (position.distance(Segment.getPointOnSegmentClosestToPoint(position, prev, curr)) < Shape2D.SNAP_DISTANCE) {
                return true;
            }
            prev = curr;
        }
        //also check the last segment
        if (position.distance(Segment.getPointOnSegmentClosestToPoint(position, prev, curvePoints.get(0))) < Shape2D.SNAP_DISTANCE) {
            return true;
        }else{
            return false;
                }
    }

    @Override
    public double distance(Vector2 position) {

        // Same five-point stride as isSnapped but without the closing chord; with fewer than six
        // points the loop never runs and Double.MAX_VALUE is returned.
        if (curvePoints==null||!valid) return Double.POSITIVE_INFINITY;
        double min = Double.MAX_VALUE;
        double distance;

        Vector2 prev = curvePoints.get(0);

        for(int i=0;i<curvePoints.size()-5;i++){
            i+=4;
            Vector2 curr2 = curvePoints.get(i+1);
            
            distance = position.distance(Segment.getPointOnSegmentClosestToPoint(position, prev, curr2));
            prev = curr2;

            if (distance < min) {
                min = distance;
            }
        }

        return min;
    }
}
