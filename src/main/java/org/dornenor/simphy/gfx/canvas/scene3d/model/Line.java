/*
 * Draws a straight segment between two end points, each given either in world space or relative to
 * an anchor node. update recomputes both world ends into the LineCurve that the node also exposes
 * as its curve, and the setters replace an end and call update at once.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import org.dornenor.simphy.gfx.canvas.scene3d.ModelNode;
import org.dornenor.simphy.gfx.canvas.scene3d.SceneNode3D;
import org.dornenor.simphy.gfx.math.Vector3;

public class Line extends ModelNode {
    SceneNode3D anchor1 , anchor2;
    Vector3 pos1, v2;
    Curves.LineCurve lineCurve;
    
    public Line(SceneNode3D anchor1, Vector3 pos1, SceneNode3D anchor2, Vector3 v2) {
        if(pos1 == null) pos1 = new Vector3();
        if(v2 == null) v2 = new Vector3();
        this.pos1 = pos1;
        this.v2 = v2;
        lineCurve = new Curves.LineCurve(pos1, v2);
        curve = lineCurve;
        this.anchor1 = anchor1;
        this.anchor2 = anchor2;
    }

    @Override
    public boolean update(float dt) {
        // A null anchor means the point is already in world coordinates; otherwise localToWorld
        // maps it on each update, so the end follows the anchor.
        lineCurve.v1.set(anchor1 == null ? pos1:anchor1.localToWorld(pos1));
        lineCurve.v2.set(anchor2 == null ? v2:anchor2.localToWorld(v2));
        return true;
    }

    public Vector3 getPos1() {
        return pos1;
    }

    public void setPos1(Vector3 pos1) {
        if(pos1 == null) pos1 = new Vector3();
        this.pos1 = pos1;
        update(0);
    }

    public Vector3 getV2() {
        return v2;
    }

    public void setV2(Vector3 v2) {
        if(v2 == null) v2 = new Vector3();
        this.v2 = v2;
        update(0);
    }
    
    public Line addLine(SceneNode3D anchor1, Vector3 pos1, SceneNode3D anchor2, Vector3 v2) {
        return new Line(anchor1, pos1, anchor2, v2);
    }
    
    public Line addVector(SceneNode3D anchor1, Vector3 pos1, SceneNode3D anchor2, Vector3 v2, float radius) {
        Line line = new Line(anchor1, pos1, anchor2, v2);
        ((Curves.LineCurve)line.curve).addMarker(1, radius, 1);
        return line;
    }
}
