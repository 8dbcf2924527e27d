/*
 * Tangent lines to a conic that are parallel to a given line. Index 0 stands for the whole set:
 * update only checks that the conic reports parallel tangents, render draws each one through
 * TMP_LINE, and on joining the simulation the shape removes itself and adds separate index 1 and 2
 * shapes for the tangents that exist. Index k sets this line from the k-th parameter returned by
 * getFeetOfParallelTangents.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;

public class TangentsConicLine2D extends Line2D
{
  /**
   * 0 for the combined shape, otherwise a 1-based position in the conic's tangent parameter array.
   */
  int tangentIndex = 0;

  public TangentsConicLine2D(Conic2D conic, Line2D line) 
  {
    this(conic, line, "0");
  }
  
  public TangentsConicLine2D(Conic2D conic, Line2D line, String param)
  {
    this.parents = new Shape2D[]{conic,line};
    this.params = new String[] {param};
    // Integer.parseInt throws on a non-integer param; update runs at once so isDefined is known
    // right after construction.
    this.tangentIndex = Integer.parseInt(param);
    this.update();
  }

  @Override
  public void onAddShapeToSimulation()
  {
    // the combined shape is replaced by its separate tangents
    if(this.tangentIndex == 0 &&  isDefined)
    {
      Conic2D conic = (Conic2D)this.parents[0];
      Line2D line = (Line2D)this.parents[1];
      TangentsConicLine2D t1 = new TangentsConicLine2D(conic,line,"1");
      TangentsConicLine2D t2 = new TangentsConicLine2D(conic,line,"2");
      ShapesManager.removeShape(this);
      if(t1.isDefined)
      {
        ShapesManager.addShape(t1);
      }
      if(t2.isDefined)
      {
        ShapesManager.addShape(t2);
      }
    }
  }
    @Override
    public void update()
    {
      Conic2D conic = (Conic2D)parents[0];
      isDefined = false;
      if(!parents[0].isDefined || !parents[1].isDefined) return;
      Line2D line = (Line2D)parents[1];
      Vector2 direction = line.getDirection();
      double [] tangentParams = conic.getFeetOfParallelTangents(direction);
      isDefined = tangentParams != null;
      // For index 0 a parameter array is enough to be defined; a set index stays undefined unless
      // its own entry yields a point.
      if(tangentIndex == 0 || tangentParams == null) return;
      isDefined = false;
      
      int i = 0;
      for(double tp : tangentParams)
      {
        // i counts before the NaN and null checks, so it matches the array position: with
        // parameters [NaN, 0.5], index 2 takes 0.5 and index 1 stays undefined.
        i++;        
        if(Double.isNaN(tp)) continue;
        Vector2 point = conic.point(tp);
        if(point == null) continue;
        Vector2 dir = conic.tangent(tp);
        if(i == tangentIndex)
        {
          this.set(point.x,point.y, dir.x,dir.y);
          isDefined = true;
        }
      }
    }
    
    @Override
    public String getShapeInfo()
    {
      return "Tangent on " + parents[0].name + " Parallel to " + parents[1].name;
    }
    
    @Override
    public void render(GL2 gl)
    {
      if(this.tangentIndex == 0)
      {
        Conic2D conic = (Conic2D)parents[0];
        Line2D line = (Line2D)parents[1];
        Vector2 direction = line.getDirection();
        double [] tangentParams = conic.getFeetOfParallelTangents(direction);
        if(tangentParams == null) return;
        for(double tp : tangentParams)
        {
          if(Double.isNaN(tp)) continue;
          Vector2 point = conic.point(tp);
          if(point == null) continue;
          Vector2 dir = conic.tangent(tp);
          TMP_LINE.set(point.x,point.y, dir.x,dir.y);
          TMP_LINE.clip();
          TMP_LINE.render(gl);
        }
      }
      else
      {
        super.render(gl);
      }
    }
}
