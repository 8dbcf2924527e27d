/*
 * Draws a graduated ruler along the segment between two points. Minor ticks fall every
 * divisionSize/divisionInterval, and every divisionInterval-th tick is a long one; numeric labels
 * are added when showEqn is set. The three settings are held both as parsed fields and as string
 * params, and setEditValue changes both before calling update. Rendering runs in a frame
 * translated to the first point and rotated to the segment direction, so every tick coordinate is
 * a distance along the ruler.
 */
package org.dornenor.simphy.geom;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.geom.Rectangle2D;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.circuit.EditInfo;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.utilities.MathUtils;

public class Ruler2Points2D extends Segment2Points2D{

    /**
     * When true, the tick length is negated so ticks and labels fall on the other side of the
     * baseline.
     */
    boolean aligned = false;
    /**
     * Distance between long ticks; each minor step is this divided by divisionInterval.
     */
    double divisionSize = 0.5;
    int divisionInterval = 5;

    public Ruler2Points2D(Point2D pt1, Point2D pt2) {
        // The default division size is twice the application sleep threshold setting, passed in as
        // text.
        this(pt1, pt2, "false",2.0*AppSettings.getSleepThreshold() + "", "5");
    }

    public Ruler2Points2D(Point2D pt1, Point2D pt2, String alignT, String sizeS, String intrvlS) {
        super(pt1, pt2);
        params = new String[]{alignT, sizeS, intrvlS};
        aligned = Boolean.parseBoolean(alignT);
        // A malformed string here throws NumberFormatException out of the constructor.
        divisionSize = Double.parseDouble(sizeS);
        divisionInterval = Integer.parseInt(intrvlS);
        showEqn = true;
    }

    @Override
    public EditInfo getEditInfo(int index) {
        if(index == 0){
            return editInfo.set("Alignment", aligned);
        }else if(index == 1){
            return editInfo.set("Division Size", divisionSize, Double.MIN_NORMAL, Double.MAX_VALUE);
        }else if(index == 2){
            editInfo.set("Division Size", divisionInterval, 1.0, 100.0);
            // The interval editor accepts only integers from 1 to 100.
            editInfo.type = EditInfo.TYPE.INTEGER;
            return editInfo;
        }
        return null;
    }

    @Override
    public void setEditValue(int index, Object value) {
        String val = value+"";
        if(index == 0){
            params[0] = val;
            aligned = Boolean.parseBoolean(params[0]);
        }else if(index == 1){
            params[1] = val;
            divisionSize = Double.parseDouble(params[1]);
        }else if(index == 2){
            params[2] = val;
            divisionInterval = Integer.parseInt(params[2]);
        }
        // Each edit calls update, so the segment is rebuilt from its parent points.
        update();
    }

    @Override
    public void render(GL2 gl) {
        if(!isDefined){
            return;
        }
        TextRenderer smallTxtR = RenderUtilities.smallTextRenderer.getTextRenderer();

        Vector2 pt1 = ((Point2D) parents[0]).pt;
        Vector2 pt2 = ((Point2D) parents[1]).pt;

        TMP_VEC.set(pt1);
        double angle = TMP_VEC.to(pt2).getDirection();

        // Example: divisionSize 0.5 with divisionInterval 5 gives a tick every 0.1, so a ruler
        // 1.23 long has n = 12.
        double sz = (divisionInterval>0)?divisionSize/divisionInterval:divisionSize;
        // Tick length is 16 scaled units divided by the current scale factor, so on-screen tick
        // size does not depend on zoom.
        double s = 16 * RenderUtilities.PIXEL_SCALE_FACTOR / RenderUtilities.scaleFactor;
        double len = pt1.distance(pt2);

        Rectangle2D rect = smallTxtR.getBounds("0.0");
        double h = rect.getHeight() / RenderUtilities.scaleFactor;

        gl.glPushMatrix();
        gl.glTranslated(pt1.x, pt1.y, 0);
        gl.glRotated(Math.toDegrees(angle), 0, 0, 1);
        int i,n = (int) (len / sz);
        // Fewer than two ticks fit, so nothing is drawn and the pushed matrix is popped to keep
        // the stack balanced.
        if (n < 2) {
            gl.glPopMatrix();
            return;
        }
        if (aligned) {
            s = -s;
        }
        double ps = s * 0.6;
        if (drawColor != null) {
            gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
        }
        // A fill colour, when present, overrides the draw colour for the baseline and ticks.
        if(fillColor != null){
            gl.glColor4f(fillColor.r, fillColor.g, fillColor.b, fillColor.a);
        }
        if (fillColor != null || drawColor != null) {
            RenderUtilities.drawLine(gl, 0, 0, len, 0);
            gl.glBegin(GL2.GL_LINES);
            for (i=0; i<=n; i++) {
                double x = i * sz;
                // Every divisionInterval-th tick has the full length s; the others have 60 percent
                // of it.
                if (i % divisionInterval == 0) {
                    gl.glVertex2d(x, 0.0);
                    gl.glVertex2d(x, -s);
                }else {
                    gl.glVertex2d(x, 0.0);
                    gl.glVertex2d(x, -ps);
                }
            }
            gl.glEnd();
        }        
        if (drawColor != null) {
            gl.glColor4f(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
        } 
        if (!showEqn) {
            gl.glPopMatrix();
            return;
        }
        float scale = (float) (1 / RenderUtilities.scaleFactor);
        smallTxtR.begin3DRendering();
        if (drawColor != null) {
            smallTxtR.setColor(drawColor.r, drawColor.g, drawColor.b, drawColor.a);
        }
        // Labels go beyond the tick ends; s is already negated when aligned.
        float y = (float) (aligned?(h - s):(-1.5 * h - s));
        double val, left = 0.0;
        for (i=0; i<=n; i+=divisionInterval) {
            val = i * sz;
            String txt = MathUtils.format(val);
            double wdth = smallTxtR.getBounds(txt).getWidth() * scale;
            // A label is drawn only after the distance since the last label exceeds twice its
            // width. Because left starts at 0, the zero mark is never labelled. With width 0.05
            // and divisionSize 0.5, the label at i = 5 is drawn because 0.5 > 0.1.
            if (left > 2 * wdth) {
                RenderUtilities.drawLine(gl, (float) val, 0.0, (float) val, -s);
                smallTxtR.draw3D(txt, (float)((float) val - wdth / 2), y, 0, scale);
                left = 0.0;
            }
            left += divisionInterval*sz;
        }
        smallTxtR.end3DRendering();
        gl.glPopMatrix();
    }

    @Override
    public String getShapeInfo() {
        return "Ruler";
    }
}
