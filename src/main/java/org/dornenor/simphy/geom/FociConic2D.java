/*
 * Exposes the foci of a parent conic as two child points, f1 and f2, which share one parents array
 * pointing back at this object; update recomputes both from the conic's foci array.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;

public class FociConic2D extends ParentShapeArray2D {
  Point2D f1, f2;

  public FociConic2D(Conic2D c) {
    this.parents = new Shape2D[] { c };

    f1 = new Point2D();
    f1.parents = new Shape2D[] { this };

    f2 = new Point2D();
    f2.parents = f1.parents;

    update();
  }

  @Override
  public void update() {
    // Everything is marked undefined first, so any early return leaves all three undefined, and f2
    // stays undefined when the conic reports only one focus.
    isDefined = false;
    f1.isDefined = false;
    f2.isDefined = false;

    if (!parents[0].isDefined) {
      return;
    }

    Vector2[] vs = ((Conic2D) parents[0]).foci();
    if (vs == null || vs.length == 0) {
      return;
    }

    f1.set(vs[0].x, vs[0].y);

    if (vs.length > 1) {
      f2.set(vs[1].x, vs[1].y);
    }

    isDefined = vs.length > 0;
  }

  @Override
  public String getShapeInfo() {
    return "Focus of Conic " + parents[0].name;
  }

  @Override
  public int getChildrenCount() {
    return 2;
  }

  @Override
  public Shape2D getChild(int i) {
    if (i == 0) {
      return f1;
    } else if (i == 1) {
      return f2;
    }
    return null;
  }
}
