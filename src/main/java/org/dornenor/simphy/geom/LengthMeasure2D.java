/*
 * Measures the distance between two points and shows it as a dimension line pushed sideways by a
 * perpendicular offset, with a label built from a text template. update() recomputes the midpoint,
 * direction, offset ends, label and length from the two parent points, and publishes the length
 * under the shape's name in GuiManager.globalVariables. The edit and rename methods store new
 * values and then call update(). render() draws only from the state that update() last left, so
 * update() must run after any parent point moves.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;

import java.util.regex.Matcher;

import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.gui.GuiManager;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class LengthMeasure2D extends Measure2D {
    /**
     * Perpendicular shift of the drawn dimension line in world units, parsed from params[0]; stays
     * 0.0 when that text does not parse.
     */
    private double offset = 0.0;
    /**
     * The two parent points moved by the offset, refreshed by each update() and used by render()
     * as the ends of the dimension line.
     */
    Vector2 offsetStart = new Vector2(), offsetEnd = new Vector2();
    double length = Double.NaN;

    public LengthMeasure2D(Point2D start, Point2D end) {
        this(start, end, "0.1");
    }

    public LengthMeasure2D(Point2D start, Point2D end, String offset) {
        this(start, end, offset, "name=value m");
    }

    public LengthMeasure2D(Point2D start, Point2D end, String offset, String measurementInfo) {
        // params holds the raw offset text and the label template, so the edit dialog shows
        // exactly what was entered.
        super(0, 0, "");
        parents = new Shape2D[]{start, end};
        params = new String[]{offset, measurementInfo};
        try {
            this.offset = Double.parseDouble(offset);
        } catch (Exception ignored) {

        }
        update();
    }

    @Override
    public void update() {
        // An undefined parent makes the measure undefined and publishes NaN under its name, so
        // anything reading that name sees no stale length.
        if (!parents[0].isDefined || !parents[1].isDefined) {
            isDefined = false;
            if (this.name != null && !this.name.isEmpty()) {
                GuiManager.globalVariables.put(this.name, Double.NaN);
            }
            return;
        }

        isDefined = true;
        Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
        // The shape's own position is the midpoint of the two points.
        x = (p1.x + p2.x)/2;
        y = (p1.y + p2.y)/2;
        Vector2 l = p1.to(p2);
        // normalize() returns the old magnitude and makes l a unit vector. For example, p1=(0,0)
        // and p2=(3,4) give length 5 and l=(0.6,0.8). Coincident points give length 0 with the
        // ends on the points, and segment keeps its previous value.
        boolean coincident = l.isZero();
        double length = coincident ? 0.0 : l.normalize();
        // right() and multiply() change l in place, so rotation must be read before them; with
        // l=(0.6,0.8) and offset 0.1, r=(0.08,-0.06) and the ends shift to (0.08,-0.06) and
        // (3.08,3.94).
        rotation = l.getDirection();
        Vector2 r = l.right().multiply(offset);
        offsetStart.set(p1).add(r);
        offsetEnd.set(p2).add(r);

        if (params[1] != null) {
            text = params[1];
            // Each literal word "value" and then "name" in the template is replaced;
            // quoteReplacement keeps a $ or \ in the formatted number or the name from being read
            // as a group reference, so template "name=value m" with name AB and length 5 gives
            // "AB=" plus the formatted 5 plus " m".
            text = text.replaceAll("value", Matcher.quoteReplacement(MathUtils.formatValue(length, false)));
            text = text.replaceAll("name", Matcher.quoteReplacement(name));
        }

        if (!coincident)
            segment = new Segment(offsetStart, offsetEnd);
        // The local length shadows this field, so the result is stored only here, after the label
        // is built.
        this.length = length;
        if (this.name != null && !this.name.isEmpty()) {
            GuiManager.globalVariables.put(this.name, length);
        }
    }

    @Override
    public EditInfo getEditInfo(int i) {
        if (i == 0) {
            // Index 0 edits the offset with no bounds, index 1 edits the label template; any other
            // index returns null.
            editInfo.set("Offset",offset,-Double.MAX_VALUE,Double.MAX_VALUE);
            return editInfo;
        }
        if (i == 1) {
            editInfo.set("Info", params[1]);
            return editInfo;
        }
        return null;
    }

    @Override
    public void setEditValue(int i, Object val) {
        String value = val + "";
        if (i == 0) {
            params[0] = value;
            try {
                // Text that does not parse leaves the previous offset in place even though
                // params[0] already holds the new text.
                this.offset = Double.parseDouble(value);
            } catch (Exception ignored) {

            }
            update();
        } else if (i == 1) {
            params[1] = value;
            update();

        }
    }

    @Override
    public void setName(String name) {
        if (name != null && !name.isEmpty()) {
            // The entry under the old name is removed before renaming, so update() republishes the
            // length under the new key only.
            GuiManager.globalVariables.remove(getName());
        }
        this.name = name;
        update();
    }

    @Override
    public void render(GL2 gl) {
        if (!isDefined) {
            return;
        }

        Vector2 p1 = ((Point2D) parents[0]).pt, p2 = ((Point2D) parents[1]).pt;
        Vector2 l = offsetStart.to(offsetEnd);
        double length = l.normalize();
        // Nothing is drawn when the offset line is shorter than 1/RenderUtilities.scaleFactor.
        if (length<1.0/RenderUtilities.scaleFactor) {
            return;
        }

        if (showName && drawColor != null) {
            gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
            // With a nonzero offset, dashed extension lines join each point to its shifted end;
            // stippling is turned off afterwards so later lines are drawn solid.
            if (offset != 0.0) {
                gl.glEnable(GL2.GL_LINE_STIPPLE);
                gl.glLineStipple(1,DrawMode.DASHED.pattern);
                RenderUtilities.drawLine(gl, p1.x, p1.y, offsetStart.x, offsetStart.y);
                RenderUtilities.drawLine(gl, p2.x, p2.y, offsetEnd.x, offsetEnd.y);
                gl.glDisable(GL2.GL_LINE_STIPPLE);
            }
            RenderUtilities.drawDoubleVector(gl, offsetStart.x, offsetStart.y, l.x, l.y, length, offset != 0, false);
        }

        if (showEqn && params[1] != null) {
            renderInfo(gl, getInfo(), offsetStart, offsetEnd, 1, 1, drawColor, fillColor);
        }
    }

    @Override
    public boolean isFreeToMove() {
        // Its position follows from the two points, so it cannot be dragged on its own.
        return false;
    }

    @Override
    public String getShapeInfo() {
        return "Length:" + name;
    }

    @Override
    public double getValue() {
        // Reports NaN while a parent point is undefined, even if an older length is still stored.
        return isDefined? length: Double.NaN;
    }

    @Override
    public String getInfo() {
        return text;
    }
}
