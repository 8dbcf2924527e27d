/*
 * Builds up to two tangent rays from a point to a conic and exposes them as two child Ray2D shapes
 * whose only parent is this object. The constructor stores the conic and the point as parents,
 * creates both rays and runs update once. update first marks this object and both rays undefined.
 * A point on the conic gets two opposite rays along the tangent there. A point off the conic gets
 * a ray from the point toward each tangent foot that getFeetOfTangents returns.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class TangentsConicPoint2D extends ParentShapeArray2D
{
    Ray2D tangentRay1,tangentRay2;
    public TangentsConicPoint2D(Conic2D conic, Point2D point)
    {
        super();
        parents=new Shape2D[]{conic,point};
        // Both rays share this one array, so each ray's parent is this object rather than the
        // conic or the point.
        Shape2D [] p = new Shape2D[]{this};
        tangentRay1=new Ray2D();
        tangentRay1.parents=p;
        tangentRay2=new Ray2D();
        tangentRay2.parents=p;
        update();
    }

    @Override
    public int getChildrenCount()
    {
        return 2;
    }

    @Override
    public Shape2D getChild(int index)
    {
        // Any index other than 0 or 1 yields null, matching the count of two.
        return (index==0)?tangentRay1:(index==1)?tangentRay2:null;
    }

    @Override
    public void update()
    {
        isDefined= false;
        tangentRay1.isDefined=false;
        tangentRay2.isDefined=false;
        if(parents[0].isDefined && parents[1].isDefined)
        {
            Conic2D conic=(Conic2D) parents[0];
            Vector2 p=((Point2D) parents[1]).pt;
            if(conic.contains(p))
            {
                // If the parameter of the point is NaN, this branch still returns, leaving this
                // object and both rays undefined.
                double t=conic.t(p);
                if(!Double.isNaN(t))
                {
                    Vector2 p1= conic.point(t);
                    Vector2 tant= conic.tangent(t);
                    tangentRay1.set(p1.x, p1.y, tant.x, tant.y);
                    tangentRay2.set(p1.x, p1.y, -tant.x, -tant.y);
                    isDefined=true;
                }
                return;
            }
            double[] tanFeet=conic.getFeetOfTangents(p);
            // Foot index 0 fills the first ray and every later index fills the second; a NaN foot
            // or a null foot point leaves that ray undefined.
            for(int i=0;i<tanFeet.length;i++)
                if(!Double.isNaN(tanFeet[i]))
                {
                    Vector2 p1=conic.point(tanFeet[i]);
                    if(p1==null) continue;
                    Vector2 dir=p.to(p1);
                    if(i==0)
                        tangentRay1.set(p.x, p.y, dir.x, dir.y);
                    else
                        tangentRay2.set(p.x, p.y, dir.x, dir.y);
                    isDefined=true;
                }
        }
    }

    @Override
    public String getShapeInfo()
    {
        return "Tangent on "+parents[0].name+" from "+parents[1].name;
    }
}
