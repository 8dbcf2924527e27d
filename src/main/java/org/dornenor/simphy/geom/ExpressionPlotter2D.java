/*
 * Records positions of its first parent point into a trail and treats that trail as a polyline
 * curve parametrised by t in [0,1], where vertex i sits at t = i/(size-1). update passes the
 * parent's current point to updatePoint unless paused, and reset empties the trail and its bounds
 * and clears the wrap offset. render draws the polyline, while t, point, tangent, derivative and
 * distance all walk the same trail array and share its indexing. The point-count setting is kept
 * both as maxPoints and as text in params[2].
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.ds.SnapshotArray;

public class ExpressionPlotter2D extends DynamicCurve2D {
  SnapshotArray<Vector2> trail = new SnapshotArray<Vector2>(Vector2.class);
  Bounds2D trailBounds = new Bounds2D();
  protected int maxPoints = 500;
  /**
   * A negative value makes render draw the trail from index 0 upward; zero or more makes it start
   * at offset+1 and wrap round, so the vertex at offset is drawn last.
   */
  protected int offset = -1;
  protected boolean stopped = false;

  /**
   * The two label strings are stored swapped, so getEquation prints param2 vs param1; maxPoints
   * must parse as an int or construction throws NumberFormatException.
   */
  public ExpressionPlotter2D(Point2D p1, Point2D p2, String param1,
      String param2, String maxPoints) {
    parents = new Shape2D[] { p1, p2 };
    this.maxPoints = Integer.parseInt(maxPoints);

    params = new String[3];
    params[0] = param2;
    params[1] = param1;
    params[2] = maxPoints + "";
    isDefined = true;
  }

  @Override
  public EditInfo getEditInfo(int i) {
    switch (i) {
    case 0:
      return editInfo.set("Num points", params[2], null);
    }
    return null;
  }

  @Override
  public void setEditValue(int i, Object value) {
    switch (i) {
    case 0:
      params[2] = "" + value;
      maxPoints = Integer.parseInt(params[2]);
      reset();
      break;
    }
  }

  @Override
  public void reset() {
    offset = -1;
    trailBounds.reset();
    trail.clear();
    isDefined = true;
    stopped = false;
  }

  @Override
  public void pause() {
    stopped = true;
  }

  @Override
  public void resume() {
    stopped = false;
  }

  @Override
  public void setMaxPoints(int maxPoints) {
    this.maxPoints = maxPoints;
    params[2] = maxPoints + "";
    // reset also clears stopped, so the update that follows records the parent's current position
    // whenever that parent is defined.
    reset();
    update();
  }

  @Override
  public int getMaxPoints() {
    return maxPoints;
  }

  @Override
  public void update() {
    Vector2 p1 = null;
    if (parents != null && !stopped) {
      Point2D parent = (Point2D) parents[0];
      if (parent != null && parent.isDefined) {
        p1 = parent.pt;
        updatePoint(p1);
      }
    }
  }

  @Override
  public String getEquation() {
    return params[0] + " vs " + params[1];
  }

  @Override
  public void render(GL2 gl) {
    if (!isDefined()) {
      return;
    }

    if (drawColor != null) {
      RenderUtilities.setColor(gl, drawColor);
    }
    gl.glBegin(GL2.GL_LINE_STRIP);
    // Loops are bounded by trail.size rather than the array length, and this begin is paired with
    // the end call after drawing.
    Vector2[] allPoints = trail.begin();
    if (offset >= 0) {
      // start just after offset and wrap around to it
      for (int i = offset + 1, N = trail.size; i < N; i++) {
        final Vector2 v = allPoints[i];
        gl.glVertex2d(v.x, v.y);
      }
      for (int i = 0, N = offset; i <= N; i++) {
        final Vector2 v = allPoints[i];
        gl.glVertex2d(v.x, v.y);
      }
    } else {
      for (int i = 0, N = trail.size; i < N; i++) {
        final Vector2 v = allPoints[i];
        gl.glVertex2d(v.x, v.y);
      }
    }
    trail.end();

    gl.glEnd();
  }

  @Override
  public double t(Vector2 pt) {
    if (trail.size <= 1) {
      return 0;
    }
    double newDist;
    int index = 0;
    double dist = Double.MAX_VALUE;
    Vector2 closestPt = trail.get(0);
    Vector2 p1 = closestPt;
    Vector2 p2 = closestPt;
    Vector2 p3 = trail.get(1);

    // Tests each segment (i-1, i) and keeps the start index of the nearest one and the closest
    // point p1 on it.
    for (int i = 1; i < trail.size; i++) {
      p3 = trail.get(i);
      closestPt = Segment.getPointOnSegmentClosestToPoint(pt, p2, p3);
      newDist = pt.distance(closestPt);
      if (newDist < dist) {
        dist = newDist;
        index = i - 1;
        p1 = closestPt;
      }
      p2 = p3;
    }

    // The result is (segment index + fraction along that segment) / segment count; with 5 vertices
    // and the nearest point halfway along segment 2 this gives (2 + 0.5) / 4 = 0.625.
    if (index < trail.size - 1) {
      p2 = trail.get(index);
      p3 = trail.get(index + 1);
      return (index + p1.distance(p2) / p3.distance(p2)) / (trail.size - 1);
    } else {
      return index / (trail.size - 1f);
    }
  }

  @Override
  public String getShapeInfo() {
    return "Locus of Point " + parents[0].name;
  }

  @Override
  public Vector2 point(double t) {
    if (trail.size <= 1) {
      return null;
    }

    // Inverse of t: with 5 vertices and t = 0.625, index = floor(2.5) = 2, excess = 0.625 - 0.5 =
    // 0.125, and 0.125 * 4 = 0.5, so the result lies halfway from vertex 2 to vertex 3.
    int index = (int) Math.floor(t * (trail.size - 1));
    if (index >= 0 && index < trail.size - 1) {
      Vector2 p = trail.get(index).copy();
      Vector2 p2 = trail.get(index + 1);
      double excess = t - index / (trail.size - 1.0);
      p.add(p.to(p2).multiply(excess * (trail.size - 1.0)));
      return p;
    } else if (index < 0 || index >= trail.size) {
      return null;
    } else {
      return trail.get(index).copy();
    }
  }

  @Override
  public boolean isSnapped(Vector2 pt) {
    if (!trailBounds.contains(pt)) {
      return false;
    }

    if (trail.size == 0) {
      return false;
    } else if (trail.size == 1) {
      return trail.get(0).equals(pt);
    }

    Vector2 p1 = trail.get(0);
    Vector2 p2 = trail.get(1);

    for (int i = 1; i < trail.size; i++) {
      p2 = p1;
      p1 = trail.get(i);

      if (pt.distance(Segment.getPointOnSegmentClosestToPoint(pt, p2, p1)) < SNAP_DISTANCE) {
        return true;
      }
    }

    return false;
  }

  @Override
  public double distance(Vector2 pt) {
    double dist = Double.MAX_VALUE;
    double newDist;
    if (trail.size == 0) {
      return dist;
    } else if (trail.size == 1) {
      return trail.get(0).distance(pt);
    }

    Vector2 p1 = trail.get(0);
    Vector2 p2 = trail.get(1);

    for (int i = 1; i < trail.size; i++) {
      p2 = p1;
      p1 = trail.get(i);
      newDist = pt.distance(Segment.getPointOnSegmentClosestToPoint(pt, p2, p1));
      if (newDist < dist) {
        dist = newDist;
      }
    }

    return dist;
  }

  @Override
  public Vector2 tangent(double t) {
    if (!isDefined || trail.size < 2) {
      return null;
    }

    // Rounds t to the nearest vertex; with 5 vertices, t = 0.6 gives round(2.4) = 2, an interior
    // vertex.
    int index = (int) Math.round(t * (trail.size - 1));
    if (index < 0 || index > trail.size - 1) {
      return null;
    } else if (index == 0) {
      Vector2 p1 = trail.get(0);
      Vector2 p2 = trail.get(1);
      // End vertices use their only segment, and new Vector2(angle) builds the unit vector at that
      // angle.
      return new Vector2(p1.to(p2).getDirection());
    } else if (index == trail.size - 1) {
      Vector2 p1 = trail.get(trail.size - 2);
      Vector2 p2 = trail.get(trail.size - 1);
      return new Vector2(p1.to(p2).getDirection());
    } else {
      Vector2 p1 = trail.get(index - 1);
      Vector2 p2 = trail.get(index + 1);
      Vector2 pointOn = trail.get(index);
      // Interior vertices sum the unit vectors of the incoming and outgoing segments and
      // renormalise, giving the bisecting direction.
      return p1.to(pointOn).getNormalized()
          .add(pointOn.to(p2).getNormalized()).getNormalized();
    }
  }

  @Override
  public double derivative(double x) {
    if (!isDefined() || trail.size < 2) {
      return Double.NaN;
    }

    Vector2 tangent = tangent(x);
    if (tangent == null) {
      return Double.NaN;
    }
    // Slope dy/dx from the tangent's angle; a near-vertical tangent gives a very large magnitude.
    return Math.tan(tangent.getDirection());
  }

  @Override
  public double doubleDerivative(double x) {
    if (!isDefined || trail.size < 2)
      return Double.NaN;

    // average forward and backward differences over several step sizes
    // to smooth the output since tangent calculations are not the smoothest...
    double d1 = 0, dx;
    double accuracy = Math.sqrt(ACCURACY);
    if (x > 1.0 || x < -1.0)
      dx = x * accuracy;
    else
      dx = accuracy;
    // The step is a 1/size fraction of t; with 100 vertices the five steps run from 0.01 to 0.05.
    dx = 1.0 / trail.size;
    double val = derivative(x);
    for (int i = 1; i <= 5; i++) {
      double dif = dx * i;
      d1 += (derivative(x + dif) - val) / dif;
      d1 += (val - derivative(x - dif)) / dif;
    }
    return d1 / 10.0;
  }
}
