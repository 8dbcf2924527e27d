/*
 * A user-placed point whose position and auto-snap flag are kept both as fields and as text in
 * params, and every edit, drag and release rewrites that text. Dragging moves the point by the
 * accumulated mouse delta and, when snapping is requested and autoSnap is on, moves it to the
 * snapped position instead; releasing snaps it again if autoSnap is on.
 */
package org.dornenor.simphy.geom;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.panels.propertytable.VectorCellEditor;

public class FreePoint2D extends Point2D {
  private boolean autoSnap = true;

  public FreePoint2D() {
    this(0.0, 0.0);
  }

  public FreePoint2D(Point2D p) {
    // An undefined source point yields a point at the origin.
    this(p.isDefined ? p.pt.x : 0, p.isDefined ? p.pt.y : 0);
  }

  public FreePoint2D(Vector2 p) {
    this(p.x, p.y);
  }

  public FreePoint2D(double x, double y) {
    this(x + "", y + "", true + "");
  }

  public FreePoint2D(String x, String y) {
    this(x, y, true + "");
  }

  public FreePoint2D(String x, String y, String b) {
    super(0.0, 0.0);
    params = new String[3];
    params[0] = x;
    params[1] = y;
    params[2] = b;

    // If either coordinate fails to parse, the point is undefined and autoSnap keeps its default
    // of true, while params still hold the raw strings.
    try {
      double x1 = Double.parseDouble(x);
      double y1 = Double.parseDouble(y);
      pt = new Vector2(x1, y1);
      isDefined = true;

      autoSnap = b.equalsIgnoreCase("true");
    } catch (Exception e) {
      isDefined = false;
    }
    showName = true;
  }

  @Override
  public EditInfo getEditInfo(int i) {
    switch (i) {
    case 0:
      return editInfo.set("Position", new Vector2(pt));
    case 1:
      return editInfo.set("Auto Snap", autoSnap);
    }
    return null;
  }

  @Override
  public void setEditValue(int i, Object value) {
    switch (i) {
    case 0:
      Vector2 p = VectorCellEditor.parseVector(value + "");
      if (p == null) {
        return;
      }
      pt.set(p.x, p.y);
      params[0] = pt.x + "";
      params[1] = pt.y + "";
      break;

    case 1:
      autoSnap = ((Boolean) value).booleanValue();
      params[2] = autoSnap + "";
      break;
    }
  }

  @Override
  public boolean isFreeToMove() {
    return true;
  }

  @Override
  public String getShapeInfo() {
    return "Free Point " + name;
  }

  @Override
  public void mouseDragged(Vector2 delta, Vector2 newPt, boolean snap) {
    if (!isDefined() || delta.isZero()) {
      return;
    }
    if (snap == false) {
      dragOffset.set(0.0, 0.0);
    }

    Vector2 oldpt = pt.copy();
    dragOffset.add(delta);
    pt.add(dragOffset);
    if (snap && autoSnap) {
      pt = newPt;
      pt.set(ShapesManager.snapPoint(this, true, true));
    }

    // dragOffset is cleared whenever the point moved by ACCURACY or more, so while snapping holds
    // the point still, deltas keep accumulating until the summed offset is large enough to move
    // it.
    double x = Math.abs(oldpt.x - pt.x);
    double y = Math.abs(oldpt.y - pt.y);
    if (!(x < ACCURACY && y < ACCURACY)) {
      dragOffset.set(0.0, 0.0);
    }

    params[0] = pt.x + "";
    params[1] = pt.y + "";
  }

  @Override
  public void mousePressed(Vector2 pt) {
  }

  @Override
  public void mouseReleased(Vector2 pt) {
    // Snapping on release happens whenever autoSnap is on, whatever snap flag the drag used.
    if (autoSnap) {
      this.pt.set(ShapesManager.snapPoint(this, true, true));
      params[0] = this.pt.x + "";
      params[1] = this.pt.y + "";
    }
  }
}
