package org.dornenor.simphy.renderer;

import com.jogamp.common.nio.Buffers;
import com.jogamp.graph.curve.opengl.RegionRenderer;
import com.jogamp.graph.curve.opengl.RenderState;
import com.jogamp.graph.curve.opengl.TextRegionUtil;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.gl2.GLUT;
import com.jogamp.opengl.util.texture.Texture;
import com.jogamp.opengl.util.texture.TextureData;
import com.jogamp.opengl.util.texture.TextureIO;
import com.jogamp.opengl.util.texture.awt.AWTTextureIO;

import java.awt.Image;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.DoubleBuffer;
import java.text.MessageFormat;

import javax.swing.ImageIcon;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.collision.Bounds;
import org.dyn4j.dynamics.Body;
import org.dyn4j.dynamics.BodyAccess;
import org.dyn4j.dynamics.joint.AngleJoint;
import org.dyn4j.dynamics.joint.DistanceJoint;
import org.dyn4j.dynamics.joint.FrictionJoint;
import org.dyn4j.dynamics.joint.Joint;
import org.dyn4j.dynamics.joint.MotorJoint;
import org.dyn4j.dynamics.joint.PinJoint;
import org.dyn4j.dynamics.joint.PrismaticJoint;
import org.dyn4j.dynamics.joint.PulleyJoint;
import org.dyn4j.dynamics.joint.RevoluteJoint;
import org.dyn4j.dynamics.joint.RopeJoint;
import org.dyn4j.dynamics.joint.SpindleJoint;
import org.dyn4j.dynamics.joint.SpringJoint;
import org.dyn4j.dynamics.joint.WeldJoint;
import org.dyn4j.dynamics.joint.WheelJoint;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Capsule;
import org.dyn4j.geometry.Circle;
import org.dyn4j.geometry.Convex;
import org.dyn4j.geometry.Ellipse;
import org.dyn4j.geometry.Geometry;
import org.dyn4j.geometry.GeometryUtil;
import org.dyn4j.geometry.Interval;
import org.dyn4j.geometry.Parabola;
import org.dyn4j.geometry.Plane;
import org.dyn4j.geometry.Polygon;
import org.dyn4j.geometry.Rectangle;
import org.dyn4j.geometry.Ring;
import org.dyn4j.geometry.Segment;
import org.dyn4j.geometry.Shape;
import org.dyn4j.geometry.Slice;
import org.dyn4j.geometry.Transform;
import org.dyn4j.geometry.Vector2;
import org.dyn4j.geometry.Wound;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.dynamics.COMBody;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.ImageUtilities;
import org.dornenor.simphy.utilities.SymbolUtils;

/**
 * Collection of utility methods used for rendering using OpenGL.
 */
public final class RenderUtilities {
    // A temporary array used for storing multiple values temporarily for
    // state retrieving and setting
    private static float[] TMP_COLOR = new float[4];

    /** The number of segments for any circular shapes */
    private static final int SEGMENTS = 180;

    /*
     * Variables for caching the values of cos and sin of values of theta ,where
     * theta goes from 0 to 2*PI and is incremented at regular intervals to get
     * SEGMENTS number of intervals
     */
    private static final double COS_STEP = Math.cos(2 * Math.PI / SEGMENTS);
    /**
     * Together with COS_STEP this is a rotation by 2 degrees (360 / 180). The loops apply it to
     * (x, y) over and over instead of calling cos and sin for every vertex. Rounding builds up
     * over the 180 steps, so the last point matches the first only approximately.
     */
    private static final double SIN_STEP = Math.sin(2 * Math.PI / SEGMENTS);

    /** The float array used to pass one value to the glGet... functions */
    private static final float[] FLOAT_ARRAY_1 = new float[1];

    /** The current scale factor */
    public static double scaleFactor = 100.0;
    /**
     * Pixels per world unit for brush sizes. fillRectWithTextureRepeat divides brush pixel sizes
     * by it, so at 100 a 200 pixel brush covers 2 units.
     */
    public static float METER_TO_PIXEL = 100.0f;

    /** A scale factor for OpenGL outputs */
    public static float PIXEL_SCALE_FACTOR = 1.0f;
    
    public static TextRegionUtil textRegionUtil;
    public static RenderState renderState;
    public static RegionRenderer regionRenderer ;
    private final static int[] sampleCount={4};
   
   
    // The loaded fonts
    public static FontResource iconFontRenderer;
    public static FontResource italicTextRenderer;
    public static FontResource boldTextRenderer;
    public static FontResource normalTextRenderer;
    public static FontResource smallTextRenderer;
    public static FontResource largeTextRenderer;

    public static Font defaultFont;

    // The canvas height and width in pixels
    public static int canvasWidth;
    public static int canvasHeight;

    /* Buffer containing the points for a circle */
    private static DoubleBuffer tmpVertexBufCircle = Buffers.newDirectDoubleBuffer(2 * SEGMENTS + 6);

    /**
     * Initializer block to load up the temporary buffers with the points of a
     * unit circle
     */
    static {
        // The buffer holds 183 vertices, which is 2 * 180 + 6 = 366 doubles. Index 0 is the
        // center. Indices 1 to 181 walk the unit circle from 0 to 2 * PI in 2 degree steps, so
        // index 181 is back at (1, 0). Index 182 is (1, 0) again. Every draw call below relies on
        // this layout: starting at index 0 includes the center, starting at index 1 gives only the
        // rim.
        tmpVertexBufCircle.put(0.0);
        tmpVertexBufCircle.put(0.0);
        final double step = 2 * Math.PI / SEGMENTS;
        double theta = 0.0;

        /* Adding points with regular magnitude and incremental angle */
        for (int i = 0; i <= SEGMENTS; i++) {
            tmpVertexBufCircle.put(Math.cos(theta));
            tmpVertexBufCircle.put(Math.sin(theta));
            theta += step;
        }
        tmpVertexBufCircle.put(1.0);
        tmpVertexBufCircle.put(0.0);
        // JOGL reads vertex data from the buffer's current position. Without the rewind,
        // glVertexPointer would start after the last vertex that was put.
        tmpVertexBufCircle.rewind();
    }
    static GLUT glut = new GLUT();
    /**
     * Initializes whatever is required when the canvas is initialized
     * 
     * @param gl
     *            The OpenGL context
     */
    public static void initialize(GL2 gl) {
        defaultFont = new Font("default-normal");
    }

    /**
     * Updates the OpenGL environment whenever the canvas is resized
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The new width
     * @param y
     *            The new height
     */
    public static void resize(GL2 gl, int x, int y) {
        
    }

    /**
     * Call whenever the canvas is disposed
     * 
     * @param gl
     *            The OpenGL context
     */
    public static void dispose(GL2 gl) {
    	
    }

    /**
     * Push the current glMatrix onto the stack.
     * 
     * @param gl
     *            The OpenGL context
     */
    public static final void pushTransform(final GL2 gl) {
        gl.glPushMatrix();
    }

    /**
     * Pop the current glMatrix off the stack .This method must always be paired
     * up with a {@link #pushTransform(GL2)} method call .
     * 
     * @param gl
     *            The OpenGL context
     */
    public static final void popTransform(final GL2 gl) {
        gl.glPopMatrix();
    }

    /**
     * Apply transformation to the glMatrix stack used to move the current state
     * 
     * @param gl
     *            The OpenGL context
     * @param transform
     *            The {@link Transform} to be applied for the new orientation
     */
    public static final void applyTransform(final GL2 gl, final Transform transform) {
        // Translating before rotating means local points are rotated about their own origin first
        // and then moved. Swapping the two calls would rotate the translation as well.
        final Vector2 translation = transform.getTranslation();
        gl.glTranslated(translation.x, translation.y, 0.0);
        gl.glRotated(Math.toDegrees(transform.getRotationAngle()), 0.0, 0.0, 1.0);
    }

    /**
     * Set the pixel to meter scale ratio .This is used to account for the
     * conversion of units to pixels for viewing
     * 
     * @param scaleFactor
     *            the scale factor to be set
     */
    public static final void setScaleFactor(final double scaleFactor) {
        // scaleFactor is pixels per world unit. Pixel sizes throughout this class are divided by
        // it, so 10 pixels at scale 100 become 0.1 units.
        RenderUtilities.scaleFactor = scaleFactor;
    }

    /**
     * Get the current RGBA color settings
     * 
     * @param gl
     *            The OpenGL context
     * @return An array of 4 float values representing the current color
     */
    public static float[] getCurrentColor(final GL2 gl) {
        // The returned array is the shared TMP_COLOR, and the next call overwrites it. Copy it if
        // it has to outlive another call.
        gl.glGetFloatv(GL2.GL_CURRENT_COLOR, TMP_COLOR, 0);
        return TMP_COLOR;
    }

    /**
     * Get the current line width settings
     * 
     * @param gl
     *            The OpenGL context
     * @return The current line width
     */
    public static final float getLineWidth(final GL2 gl) {
        gl.glGetFloatv(GL2.GL_LINE_WIDTH, FLOAT_ARRAY_1, 0);
        // Dividing by PIXEL_SCALE_FACTOR reports the width in the same units setLineWidth takes,
        // so a get followed by a set restores the old width.
        return FLOAT_ARRAY_1[0] / PIXEL_SCALE_FACTOR;
    }

    /**
     * Set the RGBA color of OpenGL context .This is used to give cue while
     * filling a graphical content
     * 
     * @param gl
     *            the OpenGL context
     * @param color
     *            The new color to be set
     */
    public static final void setColor(final GL2 gl, final Color color) {
        gl.glColor4f(color.r, color.g, color.b, color.a);
    }

    /**
     * Set the new line width (and point size) for OpenGL communication.
     * 
     * @param gl
     *            The OpenGL context
     * @param lineWidth
     *            The line width value to be set
     * @return float The lineWidth last set value
     */
    public static final float setLineWidth(final GL2 gl, final float lineWidth) {
        // The old width is read before the change so the caller can restore it. The point size is
        // set to the same value, so after this call drawPoint and the corner points of the shape
        // methods follow the line width. Example: with PIXEL_SCALE_FACTOR 2, setLineWidth(1.5)
        // sends 3 to GL, and a later getLineWidth reports 1.5.
        float oldWidth = getLineWidth(gl);
        float newWidth = lineWidth * PIXEL_SCALE_FACTOR;
        gl.glLineWidth(newWidth);
        gl.glPointSize(newWidth);
        return oldWidth;
    }

    /**
     * Get the current point size
     * 
     * @param gl
     *            The OpenGL context
     * @return the current point size
     */
    public static final float getPointSize(final GL2 gl) {
        gl.glGetFloatv(GL2.GL_POINT_SIZE, FLOAT_ARRAY_1, 0);
        return FLOAT_ARRAY_1[0] / PIXEL_SCALE_FACTOR;
    }

    /**
     * Set point size for OpenGL communication to given value
     * 
     * @param gl
     *            the OpenGL context to set the point size to
     * @param pointSize
     *            the value of point size to set
     * @return the previous value of point size
     */
    public static final float setPointSize(final GL2 gl, final float pointSize) {
        // The size is multiplied by PIXEL_SCALE_FACTOR, while the returned old size is divided by
        // it, so both are in caller units.
        float newSize = pointSize * PIXEL_SCALE_FACTOR;
        float oldSize = getPointSize(gl);
        gl.glPointSize(newSize);
        return oldSize;
    }

    /**
     * Draw a string at a position (x,y) relative to the center of the viewport
     * 
     * @param gl
     *            The OpenGL context
     * @param s
     *            The string to draw
     * @param x
     *            The center aligned X
     * @param y
     *            The center aligned Y
     * @param halign
     *            The horizontal alignment (0 left, 1 center, 2 right)
     * @param valign
     *            The vertical alignment (0 top, 1 center)
     * @param color
     *            The color of the text to be printed
     * @param textRenderer
     *            An explicit text renderer to be used for drawing
     */
    public static void drawAlignedString(final GL2 gl, final String s, double x, double y, final int halign,
            final int valign, Color color, TextRenderer textRenderer) {
        // This method only draws. The caller must begin and end rendering on the text renderer,
        // unlike drawString, which does both itself.
        if (textRenderer == null)
            textRenderer = normalTextRenderer.textRenderer;

        // x and y are relative to the canvas center. Adding half the canvas size turns them into
        // window pixels with the origin at the bottom left. Integer division drops the half pixel
        // on odd sizes: an 801 pixel wide canvas adds 400.
        x = x + canvasWidth / 2;
        y = y + canvasHeight / 2;

        Rectangle2D bounds = textRenderer.getBounds(s);

        switch (halign) {
        case 0:
            // Left alignment keeps a 2 pixel gap from the anchor.
            x += 2;
            break;
        case 1:
            x -= bounds.getWidth() / 2.0;
            break;
        case 2:
            x -= bounds.getWidth();
            break;
        default:
            break;
        }

        switch (valign) {
        case 0:
            // Moving down by the full text height puts the top of the text near y.
            y -= bounds.getHeight();
            y -= 2.0; // Small offset
            break;
        case 1:
            y -= bounds.getHeight() / 2.0;
            y -= 1.0; // Small offset
            break;
        default:
            break;
        }

        if (color != null)
            textRenderer.setColor(color.r, color.g, color.b, color.a);

        // The coordinates are cast, not rounded, so 10.9 lands on pixel 10.
        textRenderer.draw(s, (int) x, (int) y);
    }

    /**
     * Draws a string in a 3D perspective location according to the viewport
     * position specified by (x,y) position relative to center of view port
     * 
     * @param gl
     *            The OpenGL context
     * @param s
     *            The string to be drawn
     * @param x
     *            The center aligned x position relative to the center of the
     *            viewport
     * @param y
     *            the center aligned y position relative to the center of the
     *            viewport
     * @param halign
     *            The horizontal alignment (0 left, 1 center, 2 right)
     * @param valign
     *            The verticle alignment (0 top, 1 center)
     * @param color
     *            The color of the text to be printed
     * @param textRenderer
     *            An explicit text renderer to be used for drawing
     */
    public static void drawAlignedString3D(final GL2 gl, final String s, double x, double y, final int halign,
            final int valign, Color color, TextRenderer textRenderer) {
        if (textRenderer == null)
            textRenderer = normalTextRenderer.textRenderer;

        Rectangle2D bounds = textRenderer.getBounds(s);

        switch (halign) {
        case 1:
            // Bounds are in pixels while x and y are world units, so the offsets are divided by
            // scaleFactor. Example: a 50 pixel wide string at scale 100 shifts left by 0.25 when
            // centered.
            x -= (bounds.getWidth() / 2.0) / scaleFactor;
            break;
        case 2:
            // Right alignment adds a 4 pixel margin.
            x -= (bounds.getWidth() + 4) / scaleFactor;
            break;
        default:
            break;
        }

        switch (valign) {
        case 0:
            y -= bounds.getHeight() / scaleFactor;
            break;
        case 1:
            y -= (bounds.getHeight() / 2.0) / scaleFactor;
            break;
        default:
            break;
        }

        if (color != null)
            textRenderer.setColor(color.r, color.g, color.b, color.a);

        textRenderer.begin3DRendering();
        // The scale 1 / scaleFactor turns one glyph pixel into one screen pixel at the current
        // zoom, so the text keeps its pixel size while sitting at a world position.
        textRenderer.draw3D(s, (float) x, (float) y, 0, (float) (1.0 / scaleFactor));
        textRenderer.end3DRendering();
    }

    /**
     * Draws the outline of a given circle
     * 
     * @param gl
     *            The OpenGL context
     * @param circle
     *            The circle to be drawn
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            , {@link Geometry} to which the circle refers to
     * @param closePath
     *            Indicator for connecting the final point with the starting
     *            point
     */
    public static final void drawCircle(final GL2 gl, final Circle circle, final boolean mouseOver,
            final boolean closePath) {
        double r = circle.getRadius();
        Vector2 c = circle.getCenter();

        drawCircleFromCenter(gl, r, c.x, c.y, mouseOver, closePath);
    }

    /**
     * Draws the outline of a ring as two concentric circles
     * 
     * @param gl
     *            The OpenGL context
     * @param ring
     *            The ring to be drawn
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            , {@link Geometry} to which the Ring refers to
     * @param closePath
     *            Indicator for drawing the spokes of the ring
     */
    public static final void drawRing(final GL2 gl, final Ring ring, final boolean mouseOver, final boolean closePath) {
        double r = ring.getRadius();
        Vector2 c = ring.getCenter();

        double cx = c.x;
        double cy = c.y;

        // Drawing two circles with same center at a regular difference
        drawCircleFromCenter(gl, r * 1.00, cx, cy, mouseOver, false);
        // The inner circle at 0.85 r is the same inner radius fillRing uses, so outline and fill
        // line up.
        drawCircleFromCenter(gl, r * 0.85, cx, cy, mouseOver, false);

        if (closePath) {
            // Drawing the spokes of a ring
            drawLineSegment(gl, cx, cy, cx + r * 0.85, cy, false);
            // 0.601 is 0.85 times cos 45 degrees (0.85 * 0.7071). The diagonal spokes therefore
            // also end on the inner circle, and the eight spokes sit at 45 degree steps.
            drawLineSegment(gl, cx, cy, cx + r * 0.601, cy + r * 0.601, false);
            drawLineSegment(gl, cx, cy, cx, cy + r * 0.85, false);
            drawLineSegment(gl, cx, cy, cx - r * 0.601, cy + r * 0.601, false);
            drawLineSegment(gl, cx, cy, cx - r * 0.85, cy, false);
            drawLineSegment(gl, cx, cy, cx - r * 0.601, cy - r * 0.601, false);
            drawLineSegment(gl, cx, cy, cx, cy - r * 0.85, false);
            drawLineSegment(gl, cx, cy, cx + r * 0.601, cy - r * 0.601, false);
        }
    }

    /**
     * Draws the outline of a given circle defining it by radius and a center
     * point
     * 
     * @param gl
     *            The OpenGL context
     * @param radius
     *            The radius of the circle
     * @param cx
     *            The center x coordinate
     * @param cy
     *            The center y coordinate
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            , {@link Geometry} to which the circle refers to
     * @param close
     *            Indicator for connecting the final point with the center
     */
    public static final void drawCircleFromCenter(final GL2 gl, final double radius, final double cx, final double cy,
            final boolean mouseOver, final boolean close) {
        // The vertex array state is enabled only for this draw and disabled again before
        // returning.
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);

        gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, tmpVertexBufCircle);

        gl.glPushMatrix();

        gl.glTranslated(cx, cy, 0.0);
        // The buffer holds a unit circle, so scaling by radius gives the circle its size. The push
        // and pop keep this translate and scale out of the caller's matrix.
        gl.glScaled(radius, radius, 0.0);

        if (close) {
            // Starting at index 0 includes the center vertex, so the strip draws a radius from the
            // center to angle 0 before going round the rim. The 182 vertices are the center plus
            // the 181 rim points.
            gl.glDrawArrays(GL2.GL_LINE_STRIP, 0, SEGMENTS + 2);

        } else {
            // Starting at index 1 draws only the 181 rim points. The last rim point repeats the
            // first, so the outline closes without a loop primitive.
            gl.glDrawArrays(GL2.GL_LINE_STRIP, 1, SEGMENTS + 1);
        }

        gl.glPopMatrix();
        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    }

    /**
     * Draw the rulers for a {@link Circle} with a {@link SimphyBody}
     * 
     * @param gl
     *            The OpenGL context
     * @param body
     *            SimphyBody to which the circle is attached
     * @param circle
     *            The circle for which the ruler is drawn
     */
    public static final void drawCircularRulerFromCenter(GL2 gl, SimphyBody body, Circle circle) {
        /* Draw the circular rulers for measuring the angle from 0 to 360 degrees */
        int numdivisions = 60;
        // 60 divisions give 6 degree steps. Each step rotates (x, y) by that angle instead of
        // evaluating cos and sin again.
        double cosstep = Math.cos(2 * Math.PI / numdivisions);
        double sinstep = Math.sin(2 * Math.PI / numdivisions);
        double cx = circle.getCenter().x;
        double cy = circle.getCenter().y;
        double r = circle.getRadius();
        double x = r;
        double y = 0;
        gl.glBegin(GL2.GL_LINE_LOOP);

        // Runs 61 times, so the first point is emitted again at the end.
        for (int i = 0; i <= numdivisions; i++) {
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosstep * x - sinstep * y;
            y = sinstep * t + cosstep * y;
        }
        gl.glEnd();
        x = r;
        y = 0;
        gl.glBegin(GL2.GL_LINES);
        double degrees180pos = 0.8;
        double degrees180neg = 0.00;
        Color center = Color.blendColors(body.getOutlineColor(), new Color(0.8f, 0.0f, 0.0f, 0.8f), 0.5f);
        for (int i = 0; i < numdivisions; i++) {
            // Tick length as a fraction of the radius: 0.2 at every 15th tick (each 90 degrees),
            // 0.16 at every 5th (each 30 degrees), 0.1 otherwise. Example: r = 1 gives ticks 0.2,
            // 0.16 and 0.1 long.
            double scale = 0.1;
            if (i % 15 == 0) {
                scale = 0.2;
            } else if (i % 5 == 0) {
                scale = 0.16;
            }

            // Every 15th tick is highlighted
            if (i % 15 == 0) {
                setColor(gl, center);
            } else {
                setColor(gl, body.getOutlineColor());
            }

            gl.glVertex2d(x + cx, y + cy);
            // This is the rim point p moved toward the center c by the fraction scale, that is p +
            // scale * (c - p).
            gl.glVertex2d(scale * cx + (1.0 - scale) * (x + cx), scale * cy + (1.0 - scale) * (y + cy));

            double t = x;
            x = cosstep * x - sinstep * y;
            y = sinstep * t + cosstep * y;
        }
        gl.glEnd();

        // Now paint the degree indicator text if zoomed enough
        if ((r * scaleFactor) < 35)
            return;

        // The camera offset, shifted by the negated world center of the camera body when one is
        // followed, turns world points into screen pixels below.
        Vector2 translation = SimphyFrame.instance.simulation.getCamera().getOffset();
        if (SimphyFrame.instance.cameraBody != null) {
            // A COMBody is updated first so that its world center is current before it is read.
            if (SimphyFrame.instance.cameraBody instanceof COMBody) {
                ((COMBody) SimphyFrame.instance.cameraBody).update();
            }
            translation = SimphyFrame.instance.simulation.getCamera().getOffset()
                    .sum(SimphyFrame.instance.cameraBody.getWorldCenter().multiply(-1));
        }

        TextRenderer tr = normalTextRenderer.textRenderer;
        // beginRendering sets up a window pixel projection of the canvas size. Until endRendering,
        // coordinates are pixels with the origin at the bottom left.
        tr.beginRendering(canvasWidth, canvasHeight);

        tr.setColor(AppSettings.getPanelColor().toAWTColor());
        setColor(gl, center);

        Vector2 point = body.getWorldPoint(circle.getCenter());

        x = point.x;
        y = point.y;
        // A world point becomes a window pixel as (world + translation) * scaleFactor + half the
        // canvas. Example: point (1, 0), zero offset, scale 100, canvas 800 by 600 gives (500,
        // 300).
        x = (int) ((x + translation.x) * scaleFactor + canvasWidth / 2);
        y = (int) ((y + translation.y) * scaleFactor + canvasHeight / 2);

        // Replace the glMatrix with only camera translation
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();

        gl.glTranslated(x, y, 0);
        // Rotating by the body angle keeps the 0 degree label on the body's own x axis as the body
        // turns.
        gl.glRotated(Math.toDegrees(body.getTransform().getRotationAngle()), 0.0, 0.0, 1.0);
        x = 0;
        y = 0;

        // position of the 0 degree label, rotated for the 90, 180, 270 degree labels
        Vector2 xy = new Vector2(r * 0.8 - 10.0 / scaleFactor, y);

        // Each pass rotates the label anchor by 90 degrees, giving labels at 0, 90, 180 and 270
        // degrees. Labels sit 10 pixels inside 0.8 r, centered on that point and shifted 2 pixels.
        for (int i = 0; i < 4; i++) {
            int vx = (int) (xy.x * scaleFactor);
            int vy = (int) (xy.y * scaleFactor);
            Rectangle2D bounds = tr.getBounds(String.valueOf(i * 90) + SymbolUtils.DEGREE_STRING);

            int fx = (int) (vx - bounds.getWidth() / 2.0);
            int fy = (int) (vy - bounds.getHeight() / 2.0);
            tr.draw(String.valueOf(i * 90) + SymbolUtils.DEGREE_STRING, fx + 2, fy + 2);

            xy.rotate(Math.PI / 2.0);
        }
        // TextRenderer batches glyphs, so flush must run while the rotated matrix is still
        // current. Popping first would let endRendering draw the batch with the restored matrix.
        // The pop also comes before endRendering, which keeps this push and pop nested inside the
        // renderer's own state changes.
        tr.flush();
        gl.glPopMatrix();
        tr.endRendering();
    }

    /**
     * Draws the outline of a circle with given x and y top coordinates of the
     * bounding rectangle box and the width and height of the bounding box
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The left top x coordinate of the bounding rectangle
     * @param y
     *            The left top y coordinate of the bounding rectangle
     * @param width
     *            The width of the bounding rectangle box
     * @param height
     *            The height of the bounding rectangle box
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            to which the circle refers to
     * @param closePath
     *            Indicator for connecting the final point with the starting
     *            point
     */
    public static final void drawCircleFromTopLeft(final GL2 gl, final double x, final double y, final double width,
            final double height, final boolean mouseOver, final boolean closePath) {
        double r = Math.min(width, height) * 0.5;
        // The circle's diameter is the shorter side of the box, and it touches the top and left
        // edges. y grows upward, so the center lies below y. Example: box at (0, 2), 4 wide and 2
        // high, gives r = 1 and center (1, 1).
        drawCircleFromCenter(gl, r, x + r, y - r, mouseOver, closePath);
    }

    /**
     * Draws a circle with a given start and end coordinates of the diameter
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     *            The x coordinate of the start of the diameter
     * @param y1
     *            The y coordinate of the start of the diameter
     * @param x2
     *            The x coordinate of the end of the diameter
     * @param y2
     *            The y coordinate of the end of the diameter
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            to which the circle refers to
     * @param closePath
     *            Indicator for connecting the final point with the starting
     *            point
     */
    public static final void drawCircleFromStartToEnd(final GL2 gl, final double x1, final double y1,
            final double x2, final double y2, final boolean mouseOver, final boolean closePath) {
        // (x1, y1) is taken as the top left corner. Only the absolute differences of the
        // coordinates set the box size.
        drawCircleFromTopLeft(gl, x1, y1, Math.abs(x1 - x2), Math.abs(y1 - y2), mouseOver, closePath);
    }

    /**
     * Fills the given circle .The boundary of the circle is not outlined
     * 
     * @param gl
     *            The OpenGL context
     * @param circle
     *            the circle to fill
     */
    public static final void fillCircle(final GL2 gl, final Circle circle) {
        double r = circle.getRadius();
        Vector2 c = circle.getCenter();
        fillCircleFromCenter(gl, r, c.x, c.y);
    }

    /**
     * Fills the band of a ring
     * 
     * @param gl
     *            The OpenGL context
     * @param ring
     *            the {@link Ring} to be filled
     */
    public static final void fillRing(final GL2 gl, final Ring ring) {
        double r = ring.getRadius();
        Vector2 c = ring.getCenter();

        double cx = c.x;
        double cy = c.y;

        double cosval = COS_STEP;
        double sinval = SIN_STEP;

        double x = r;
        double y = 0;
        double sx = r * 0.85;
        double sy = 0;

        gl.glVertex2d(r, 0);
        gl.glVertex2d(r * 0.9, 0);
        // The quad strip alternates an outer point at radius r with an inner point at 0.85 r. Each
        // inner point is taken one 2 degree step ahead of its outer partner, and 181 pairs walk
        // the full turn.
        gl.glBegin(GL2.GL_QUAD_STRIP);
        for (int i = 0; i <= SEGMENTS; i++) {
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;

            t = sx;
            sx = cosval * sx - sinval * sy;
            sy = sinval * t + cosval * sy;
            gl.glVertex2d(sx + cx, sy + cy);
        }
        gl.glEnd();
    }

    /**
     * Fills a circle given by positive radius value and a center coordinates of
     * the center point
     * 
     * @param gl
     *            The OpenGL context
     * @param radius
     *            The radius of the circle
     * @param cx
     *            The x coordinate of the center of the circle
     * @param cy
     *            The y coordinate of the center of the circle
     */
    public static final void fillCircleFromCenter(final GL2 gl, final double radius, final double cx, final double cy) {
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, tmpVertexBufCircle);
        gl.glPushMatrix();

        gl.glTranslated(cx, cy, 0.0);
        gl.glScaled(radius, radius, 0.0);

        // Index 0 is the center, so the fan spans the center plus 181 rim points; SEGMENTS + 2
        // covers indices 0 to 181.
        gl.glDrawArrays(GL2.GL_TRIANGLE_FAN, 0, SEGMENTS + 2);

        gl.glPopMatrix();
        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    }

    /**
     * Fills a circle given by positive dimensions width,height of the bounding
     * box and left-top coordinates of the bounding box
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the left top corner of bounding box
     * @param y
     *            The y coordinate of the left top corner of bounding box
     * @param width
     *            The width of the bounding box
     * @param height
     *            The height of the bounding box
     */
    public static final void fillCircleFromTopLeft(final GL2 gl, final double x, final double y, final double width,
            final double height) {
        double r = Math.min(width, height) * 0.5;
        fillCircleFromCenter(gl, r, x + r, y - r);
    }

    /**
     * Fills a circle given by two dimensional coordinates of the start and end
     * point of the diameter of the circle
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     *            The x coordinate of the start point of the diameter of the
     *            circle
     * @param y1
     *            the y coordinate of the start point of the diameter of the
     *            circle
     * @param x2
     *            The x coordinate of the end point of the diameter of the
     *            circle
     * @param y2
     *            The y coordinate of the end point of the diameter of the
     *            circle
     */
    public static final void fillCircleFromStartToEnd(final GL2 gl, final double x1, final double y1, final double x2,
            final double y2) {
        fillCircleFromTopLeft(gl, x1, y1, Math.abs(x1 - x2), Math.abs(y1 - y2));
    }

    /**
     * Draws the outline of an {@link Ellipse} having
     * center,width,height,rotation defining the ellipse
     * 
     * @param gl
     *            The OpenGL context
     * @param ellipse
     *            The {@link Ellipse} to be drawn
     */
    public static final void drawEllipse(final GL2 gl, final Ellipse ellipse) {
        double a = ellipse.getWidth();
        double b = ellipse.getHeight();
        Vector2 c = ellipse.getCenter();

        drawEllipseFromCenter(gl, c.x, c.y, a, b, ellipse.getRotationAngle());
    }

    /**
     * Fills an {@link Ellipse} having center,width,height,rotation defining
     * the ellipse
     * 
     * @param gl
     *            The OpenGL context
     * @param ellipse
     *            The {@link Ellipse} to be filled
     */
    public static final void fillEllipse(final GL2 gl, final Ellipse ellipse) {
        double a = ellipse.getWidth();
        double b = ellipse.getHeight();
        Vector2 c = ellipse.getCenter();

        fillEllipseFromCenter(gl, c.x, c.y, a, b, ellipse.getRotationAngle());
    }

    /**
     * Utility method for printing text directly to the screen using GLUT.
     * 
     * @param gl
     *            The OpenGL context
     * @param text
     *            The text to print
     * @param x
     *            The raster x position
     * @param y
     *            The raster y position
     */
    public static void drawStringGlut(GL2 gl, String text, int x, int y) {
        gl.glRasterPos2f(x, y);

        glut.glutBitmapString(3, text);

    }

    /**
     * Fills an {@link Ellipse} given width,height and coordinates of the
     * center
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the elliopse
     * @param cy
     *            The y coordinate of the center of the ellipse
     * @param a
     *            The width of the ellipse
     * @param b
     *            The height of the ellipse
     * @param theta
     *            The rotation angle in radians about z axis
     */
    public static final void fillEllipseFromCenter(final GL2 gl, final double cx, final double cy, final double a,
            final double b, final double theta) {
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, tmpVertexBufCircle);

        gl.glPushMatrix();

        gl.glTranslated(cx, cy, 0.0);
        gl.glRotated(Math.toDegrees(theta), 0.0, 0.0, 1.0);
        // a and b are the full width and height while the buffer has radius 1, hence the halving.
        // Example: a = 4, b = 2 gives half axes 2 and 1. The order translate, rotate, scale turns
        // the stretched circle about its own center.
        gl.glScaled(a / 2.0, b / 2.0, 0.0);
        gl.glDrawArrays(GL2.GL_TRIANGLE_FAN, 0, SEGMENTS + 2);
        gl.glPopMatrix();

        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    }

    /**
     * Draws the outline of an {@link Ellipse} given width,height and
     * coordinates of the center
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the ellipse
     * @param cy
     *            The y coordinate of the center of the ellipse
     * @param a
     *            The width of the ellipse
     * @param b
     *            The height of the ellipse
     * @param theta
     *            The rotation angle in radians about z axis
     */
    public static final void drawEllipseFromCenter(final GL2 gl, final double cx, final double cy, final double a,
            final double b, final double theta) {
        gl.glEnableClientState(GL2.GL_VERTEX_ARRAY);
        gl.glVertexPointer(2, GL2.GL_DOUBLE, 0, tmpVertexBufCircle);

        gl.glPushMatrix();

        gl.glTranslated(cx, cy, 0.0);
        gl.glRotated(Math.toDegrees(theta), 0.0, 0.0, 1.0);
        gl.glScaled(a / 2.0, b / 2.0, 0.0);
        // Starting at index 1 leaves out the center vertex, and the loop over the 181 rim points
        // closes the outline.
        gl.glDrawArrays(GL2.GL_LINE_LOOP, 1, SEGMENTS + 1);

        gl.glPopMatrix();
        gl.glDisableClientState(GL2.GL_VERTEX_ARRAY);
    }

    /**
     * Draws the outline of an {@link Parabola} having , width , height , focal
     * distance and rotation
     * 
     * @param gl
     *            The OpenGL context
     * @param parabola
     *            The {@link Parabola} to be drawn
     */
    public static final void drawParabola(final GL2 gl, final Parabola parabola) {
        double f = parabola.getFocalDistance();
        double xVal = parabola.getWidth();
        double maxY = parabola.getHalfHeight();
        double yVal = -maxY;
        final int numSegments = 20;
        // 20 steps cover the full height. Example: half height 1 gives steps of 0.1 from y = -1 to
        // y = 1.
        final double increaseStep = 2 * maxY / numSegments;

        double cx = parabola.getVertex().x;
        double cy = parabola.getVertex().y;

        gl.glBegin(GL2.GL_LINE_LOOP);

        double cosq = Math.cos(parabola.getRotation());
        double sinq = Math.sin(parabola.getRotation());

        // Each point is rotated by the parabola's rotation and then moved to its vertex.
        gl.glVertex2d(xVal * cosq - yVal * sinq + cx, xVal * sinq + yVal * cosq + cy);

        for (int i = 0; i <= numSegments; i++) {
            gl.glVertex2d(xVal * cosq - yVal * sinq + cx, xVal * sinq + yVal * cosq + cy);

            yVal += increaseStep;
            // Points follow x = y^2 / (4 f), measured from the vertex along the axis, so f must
            // not be 0. Example: f = 0.25 and y = 1 give x = 1.
            xVal = yVal * yVal / (4 * f);
        }

        // Returning to the first point closes the outline at y = -maxY.
        xVal = parabola.getWidth();
        yVal = -maxY;
        gl.glVertex2d(xVal * cosq - yVal * sinq + cx, xVal * sinq + yVal * cosq + cy);
        gl.glEnd();
    }

    /**
     * Fills an {@link Parabola} given , width , height , focal distance and
     * rotation
     * 
     * @param gl
     *            The OpenGL context
     * @param parabola
     *            The {@link Parabola} to be filled
     */
    public static final void fillParabola(final GL2 gl, final Parabola parabola) {
        double f = parabola.getFocalDistance();
        double xVal = parabola.getWidth();
        double maxY = parabola.getHalfHeight();

        double cx = parabola.getVertex().x;
        double cy = parabola.getVertex().y;
        double yVal = -maxY;

        final int numSegments = 20;
        final double increaseStep = 2 * maxY / numSegments;
        double cosq = Math.cos(parabola.getRotation());
        double sinq = Math.sin(parabola.getRotation());

        gl.glBegin(GL2.GL_POLYGON);
        gl.glVertex2d(xVal * cosq - yVal * sinq + cx, xVal * sinq + yVal * cosq + cy);

        for (int i = 0; i <= numSegments; i++) {

            gl.glVertex2d(xVal * cosq - yVal * sinq + cx, xVal * sinq + yVal * cosq + cy);

            yVal += increaseStep;
            xVal = yVal * yVal / (4 * f);
        }

        gl.glEnd();
    }

    /**
     * Draws an arc from the given center , radius , starting angle and the
     * sweep angle
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the circle
     * @param cy
     *            The y coordinate of the center of the circle
     * @param r
     *            the radius of the circle
     * @param sweep
     *            the sweep angle in radians
     * @param angle
     *            the starting angle in radians
     */
    public static final void drawArcFromCentre(final GL2 gl, final double cx, final double cy, final double r,
            final double sweep, final double angle) {
        // The segment count grows with the sweep, with at least 3. Example: a sweep of PI gives
        // (int)(180 * 3.1416 / 5) = 113.
        int numSegments = (int) (SEGMENTS * sweep / 5.0);
        if (numSegments < 3)
            numSegments = 3;

        double cosval = Math.cos(sweep / numSegments);
        double sinval = Math.sin(sweep / numSegments);

        double x = r * Math.cos(angle + sweep / 2);
        // The negated y mirrors the start angle. The first point is at angle -(angle + sweep / 2),
        // and counterclockwise steps end at -angle + sweep / 2, so the arc is centered on
        // direction -angle. drawCapsule passes -theta + PI and -theta so that its caps face theta
        // + PI and theta.
        double y = -r * Math.sin(angle + sweep / 2);

        gl.glBegin(GL2.GL_LINES);
        // GL_LINES needs both ends of every piece. The rotation between the two vertices advances
        // one step, so each piece starts where the previous one ended.
        for (int i = 0; i < numSegments; i++) {
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
            gl.glVertex2d(x + cx, y + cy);
        }

        gl.glEnd();
    }

    /**
     * Draws the outline of a {@link Capsule}
     * 
     * @param gl
     *            The OpenGL context
     * @param capsule
     *            The {@link Capsule} to be drawn
     */
    public static final void drawCapsule(final GL2 gl, final Capsule capsule) {
        double theta = capsule.getRotationAngle();
        double capsuleLength = capsule.getLength();
        double circularCapRadius = capsule.getCapRadius();
        // capsuleDepth is the distance between the two cap centers. Example: length 3 and cap
        // radius 0.5 give 2, so the caps sit at -1 and +1 along the rotated axis.
        double capsuleDepth = capsuleLength - 2 * circularCapRadius;

        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);

        double cx = capsule.getCenter().x;
        double cy = capsule.getCenter().y;

        // Two caps
        double x = -capsuleDepth / 2;
        double y = 0;
        // Points in the capsule's own frame are rotated by theta and moved to its center with the
        // standard 2D rotation.
        drawArcFromCentre(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + Math.PI);

        x = capsuleDepth / 2;
        y = 0;
        drawArcFromCentre(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + 0);

        // Two separate lines join the ends of the caps: the top edge at +r and the bottom edge at
        // -r.
        gl.glBegin(GL2.GL_LINES);

        // Draw the connecting lines on two sides
        x = -capsuleDepth / 2;
        y = circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = -capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        gl.glEnd();
    }

    /**
     * Fills a {@link Capsule} using two half slices and a middle quad
     * 
     * @param gl
     *            The OpenGL context
     * @param capsule
     *            The {@link Capsule} to be filled
     */
    public static final void fillCapsule(final GL2 gl, final Capsule capsule) {
        double theta = capsule.getRotationAngle();
        double capsuleLength = capsule.getLength();
        double circularCapRadius = capsule.getCapRadius();
        double capsuleDepth = capsuleLength - 2 * circularCapRadius;

        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);

        double cx = capsule.getCenter().x;
        double cy = capsule.getCenter().y;

        // Two caps
        double x = -capsuleDepth / 2;
        double y = 0;
        // Each cap is a half disk (sweep PI) centered on its outward direction. See
        // drawArcFromCentre for how the angle is mirrored.
        fillSliceFromCentre(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + Math.PI);

        x = capsuleDepth / 2;
        y = 0;
        fillSliceFromCentre(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + 0);

        // The middle rectangle
        gl.glBegin(GL2.GL_QUADS);

        x = -capsuleDepth / 2;
        y = circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = -capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        gl.glEnd();
    }

    /**
     * Fills a circular slice given the center of the circle wherefrom the
     * slice is cut, the radius, the apex angle and the starting angle of the
     * slice
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center wherefrom the slice is cut
     * @param cy
     *            The y coordinate of the center wherefrom the slice is cut
     * @param r
     *            the radius of the slice
     * @param theta
     *            the apex angle of the slice
     * @param angle
     *            the starting vertex angle of the slice in radians
     */
    public static final void fillSliceFromCentre(final GL2 gl, final double cx, final double cy, double r,
            final double theta, final double angle) {
        // A fixed 90 steps is used whatever the apex angle, unlike the outline methods, which
        // scale the count with the sweep.
        int numSegments = SEGMENTS / 2;

        double cosval = Math.cos(theta / numSegments);
        double sinval = Math.sin(theta / numSegments);

        // Same mirrored start as drawArcFromCentre: the slice is centered on direction -angle.
        double x = r * Math.cos(angle + theta / 2);
        double y = -r * Math.sin(angle + theta / 2);

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        // The fan pivot at the center makes this a pie slice rather than a circular segment.
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= numSegments; i++) {
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glEnd();
    }

    /**
     * Draws a {@link Slice} having an apex angle and a radius defining the
     * slice
     * 
     * @param gl
     *            The OpenGL context
     * @param slice
     *            The slice to be drawn
     */
    public static final void drawSlice(final GL2 gl, final Slice slice) {
        final double r = slice.getSliceRadius();
        double theta = slice.getTheta();
        Vector2 v = slice.getCircleCenter();
        final double cx = v.x;
        final double cy = v.y;
        double rotation = -slice.getRotationAngle();
        // Flip the Y Axis .Hence the angle has negative sign
        drawSliceFromCentre(gl, cx, cy, r, theta, rotation);
    }

    /**
     * Fills a {@link Slice} having an apex angle and a radius defining the
     * slice
     * 
     * @param gl
     *            The OpenGL context
     * @param slice
     *            The slice to be filled
     */
    public static final void fillSlice(final GL2 gl, final Slice slice) {
        final double r = slice.getSliceRadius();
        double theta = slice.getTheta();
        Vector2 v = slice.getCircleCenter();

        final double cx = v.x;
        final double cy = v.y;
        final double rotation = -slice.getRotationAngle();
        // Flip the Y Axis .Hence the angle has negative sign
        fillSliceFromCentre(gl, cx, cy, r, theta, rotation);
    }

    /**
     * Draws a slice outline given the center of the circle , the radius of
     * the slice , the apex angle of the slice and the starting angle of the
     * slice
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the circle wherefrom the
     *            slice is cut
     * @param cy
     *            The y coordinate of the center of the circle wherefrom the
     *            slice is cut
     * @param r
     *            the radius of the slice/circle
     * @param sweep
     *            the apex angle of the slice/circle
     * @param angle
     *            the starting angle of the slice/circle
     */
    public static final void drawSliceFromCentre(final GL2 gl, final double cx, final double cy, final double r,
            final double sweep, final double angle) {
        // Since sometimes the slice angle can be of negative value hence
        // giving negative segment value .Hence take the abs
        int numSegments = (int) Math.abs(SEGMENTS * sweep / 5.0);
        if (numSegments < 3)
            numSegments = 3;
        double cosval = Math.cos(sweep / numSegments);
        double sinval = Math.sin(sweep / numSegments);

        double x = r * Math.cos(angle + sweep / 2);
        double y = -r * Math.sin(angle + sweep / 2);

        gl.glBegin(GL2.GL_LINE_LOOP);
        // The loop starts and ends at the center, so both straight edges are drawn along with the
        // arc.
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= numSegments; i++) {
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glVertex2d(cx, cy);
        gl.glEnd();
    }

    /**
     * Fills a rectangular shape using the vertices of the rectangle
     * 
     * @param gl
     *            The OpenGL context
     * @param rect
     *            The {@link Rectangle} to be filled
     */
    public static final void fillRectangle(final GL2 gl, final Rectangle rect) {
        Vector2[] vertices = rect.getVertices();

        // GL_QUADS turns each group of four vertices into one quad, and a Rectangle has exactly
        // four.
        gl.glBegin(GL2.GL_QUADS);
        for (int i = 0; i < vertices.length; i++) {
            Vector2 v = vertices[i];
            gl.glVertex2d(v.x, v.y);
        }
        gl.glEnd();
    }

    /**
     * Fills a rectangle having center at (cx,cy) and a positive width and
     * height .
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            center x coordinate of the rectangle to be drawn
     * @param cy
     *            center y coordinate of the rectangle to be drawn
     * @param width
     *            The width of the shape
     * @param height
     *            The height of the shape
     */
    public static final void fillRectangleFromCenter(final GL2 gl, final double cx, final double cy,
            final double width, final double height) {
        double halfWidth = width * 0.5;
        double halfHeight = height * 0.5;
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(cx - halfWidth, cy + halfHeight);
        gl.glVertex2d(cx + halfWidth, cy + halfHeight);
        gl.glVertex2d(cx + halfWidth, cy - halfHeight);
        gl.glVertex2d(cx - halfWidth, cy - halfHeight);
        gl.glEnd();
    }

    /**
     * Fills a rectangle specified by coordinates of left top of rectangular box
     * and width and height of the rectangular box
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            left top x coordinate of the rectangular box
     * @param y
     *            left top y coordinate of the rectangular box
     * @param width
     *            width of rectangular box towards positive x axis
     * @param height
     *            height of rectangular box towards negative y axis
     */
    public static final void fillRectangleFromTopLeft(final GL2 gl, final double x, final double y,
            final double width, final double height) {
        // y is the top edge, and the rectangle extends downward to y - height.
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x + width, y);
        gl.glVertex2d(x + width, y - height);
        gl.glVertex2d(x, y - height);
        gl.glEnd();
    }

    /**
     * Fills a rectangle specified by start and end coordinates of the diagonal
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     *            The starting x coordinate of the diagonal
     * @param y1
     *            The starting y coordinate of the diagonal
     * @param x2
     *            The ending x coordinate of the diagonal
     * @param y2
     *            The ending y coordinate of the diagonal
     */
    public static final void fillRectangleFromStartToEnd(final GL2 gl, final double x1, final double y1,
            final double x2, final double y2) {
        // The corners go round the box for either direction of the diagonal.
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(x1, y1);
        gl.glVertex2d(x2, y1);
        gl.glVertex2d(x2, y2);
        gl.glVertex2d(x1, y2);
        gl.glEnd();
    }

    /**
     * Draw the outline of rect.
     * 
     * @param gl
     *            The OpenGL context
     * @param rect
     *            The {@link Rectangle} to be drawn
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            to which the {@link Rectangle} refers to
     */
    public static final void drawRectangle(final GL2 gl, final Rectangle rect, final boolean mouseOver) {
        drawPolygon(gl, rect.getVertices(), mouseOver);
    }

    /**
     * Draws a rectangle given center coordinates , rectangle width , rectangle
     * height. Both width , height are positive .
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the rectangle
     * @param cy
     *            The y coordinate of the center of the rectangle
     * @param width
     *            The width of the rectangle in the X direction
     * @param height
     *            The height of the rectangle in the Y direction
     * @param mouseOver
     *            Indicator for drawing the corner points as well
     */
    public static final void drawRectangleFromCenter(final GL2 gl, final double cx, final double cy,
            final double width, final double height, final boolean mouseOver) {
        double halfWidth = width * 0.5;
        double halfHeight = height * 0.5;
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(cx - halfWidth, cy + halfHeight);
        gl.glVertex2d(cx + halfWidth, cy + halfHeight);
        gl.glVertex2d(cx + halfWidth, cy - halfHeight);
        gl.glVertex2d(cx - halfWidth, cy - halfHeight);
        gl.glEnd();

        // The corner points use the current point size, which setLineWidth keeps equal to the line
        // width.
        if (mouseOver) {
            gl.glBegin(GL2.GL_POINTS);
            gl.glVertex2d(cx - halfWidth, cy + halfHeight);
            gl.glVertex2d(cx + halfWidth, cy + halfHeight);
            gl.glVertex2d(cx + halfWidth, cy - halfHeight);
            gl.glVertex2d(cx - halfWidth, cy - halfHeight);
            gl.glEnd();
        }
    }

    /**
     * Draw the rulers for a {@link Rectangle} with a {@link SimphyBody}
     * 
     * @param gl
     *            The OpenGL context
     * @param body
     *            SimphyBody to which the rectangle is attached
     * @param rectangle
     *            The rectangle for which the rulers are to be created
     */
    public static final void drawRectangularRulerFromCenter(final GL2 gl, final SimphyBody body,
            final Rectangle rectangle) {
        double cx = rectangle.getCenter().x;
        double cy = rectangle.getCenter().y;
        double width = rectangle.getWidth() * 0.5;
        double height = rectangle.getHeight() * 0.5;

        gl.glPushMatrix();

        // Translate so as to rotate around the center of the rectangle
        gl.glTranslated(rectangle.getCenter().x, rectangle.getCenter().y, 0);

        // Translate, rotate, translate back: this turns the border and ticks about the rectangle
        // center while the vertices keep using the rectangle's own center coordinates.
        gl.glRotated(Math.toDegrees(rectangle.getRotationAngle()), 0, 0, 1.0);

        gl.glTranslated(-rectangle.getCenter().x, -rectangle.getCenter().y, 0);

        // The rectangle border
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(cx - width, cy + height);
        gl.glVertex2d(cx + width, cy + height);
        gl.glVertex2d(cx + width, cy - height);
        gl.glVertex2d(cx - width, cy - height);
        gl.glEnd();

        // The rulers
        double scale = 0.1;
        double dt = 5.0 * scale;// Label every 5th tick

        // One tick for every 0.1 units of unscaled width. Example: width 1.0 at scaleX 1 gives 10
        // intervals (ticks 0 to 10), with labels every 0.5. Tick positions are multiplied by
        // scaleX again so they stay on the scaled border.
        int num = (int) ((rectangle.getWidth() / scale) / body.scaleX);
        // Below 5 intervals no ticks are drawn. The matrix pushed above is popped before returning
        // to keep the stack balanced.
        if (num < 5) {
            gl.glPopMatrix();

            return;
        }
        // Tick lengths are 12 and 18 pixels, capped at 12% and 18% of the full rectangle height so
        // they stay inside short rectangles. Note that height here holds half the height.
        double shift = Math.min((12.0 / scaleFactor), 0.12 * rectangle.getHeight());
        double big = Math.min((18.0 / scaleFactor), 0.18 * rectangle.getHeight());

        Color center = Color.blendColors(body.getOutlineColor(), new Color(0.8f, 0.0f, 0.0f, 0.8f), 0.5f);

        gl.glBegin(GL2.GL_LINES);
        for (int i = 0; i <= num; i++) {
            double c = i * scale * body.scaleX;
            // Every 5th tick is long and uses the outline color; the rest are short and use the
            // blended color.
            if (i % 5 == 0) {
                setColor(gl, body.getOutlineColor());
                gl.glVertex2d(cx - width + c, cy + height);
                gl.glVertex2d(cx - width + c, cy + height - big);
            } else {
                setColor(gl, center);
                gl.glVertex2d(cx - width + c, cy + height);
                gl.glVertex2d(cx - width + c, cy + height - shift);
            }
        }
        gl.glEnd();

        gl.glPopMatrix();

        // Now paint the length indicator text,if zoomed in the scene
        if ((height * scaleFactor) < 12)
            return;

        Vector2 translation = SimphyFrame.instance.simulation.getCamera().getOffset();
        if (SimphyFrame.instance.cameraBody != null) {
            if (SimphyFrame.instance.cameraBody instanceof COMBody) {
                ((COMBody) SimphyFrame.instance.cameraBody).update();
            }
            translation = SimphyFrame.instance.simulation.getCamera().getOffset()
                    .sum(SimphyFrame.instance.cameraBody.getWorldCenter().multiply(-1));
        }

        TextRenderer tr = normalTextRenderer.textRenderer;
        tr.beginRendering(canvasWidth, canvasHeight);

        tr.setColor(body.getOutlineColor().toAWTColor());

        Vector2 point = body.getWorldPoint(rectangle.getCenter());

        cx = point.x;
        cy = point.y;
        cx = (int) ((cx + translation.x) * scaleFactor + canvasWidth / 2);
        cy = (int) ((cy + translation.y) * scaleFactor + canvasHeight / 2);

        // Replace the glMatrix with only camera translation
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        gl.glTranslated(cx, cy, 0);

        // The text frame turns with both the body and the rectangle, so the labels run along the
        // top edge.
        gl.glRotated(Math.toDegrees(body.getTransform().getRotationAngle() + rectangle.getRotationAngle()), 0.0, 0.0,
                1.0);

        cx = 0;
        cy = 0;

        // position of the first label
        cx = -width;
        // Labels sit below the long ticks: half the height, minus the 18 pixel tick, minus 8
        // pixels.
        cy = height - big - 8.0 / scaleFactor;
        Vector2 xy = new Vector2(cx, cy);

        int d = 0;
        double lastLength = 0;

        // minimum spacing between two printed labels
        lastLength = tr.getBounds("0.00 ").getWidth();

        // number of divisions
        for (int i = 0; i <= (num / 5); i++) {
            int vx = (int) (xy.x * scaleFactor);
            int vy = (int) (xy.y * scaleFactor);

            // The label is i * 0.5 formatted by String.valueOf, so it reads 0.0, 0.5, 1.0 and so
            // on, in units of unscaled width.
            String length = new StringBuilder(String.valueOf(i * dt)).toString();

            Rectangle2D bounds = tr.getBounds(length);

            int fx = (int) (vx - bounds.getWidth() / 2.0);
            int fy = (int) (vy - bounds.getHeight() / 2.0);

            // the printable width of the text (from one tick to the next)
            double printWidth = dt * scaleFactor;

            // print only when enough space has passed since the last label
            if (d > lastLength) {
                tr.draw(length, fx, fy);
                d = 0;
            }
            // increment the length
            d += printWidth * 1.0;
            // Each label position advances 0.5 units times scaleX along the edge, matching every
            // 5th tick.
            xy.x += dt * body.scaleX;
        }
        // As in the circular ruler, flush runs before the pop so the batched labels use the
        // rotated matrix.
        tr.flush();
        gl.glPopMatrix();
        tr.endRendering();
    }

    /**
     * Draws the outline of a rectangle given the top-left coordinate and the
     * height and width of the rectangle
     * 
     * @param gl
     *            The OpenGL context
     * @param leftTopx
     *            the left top x coordinate of the rectangle
     * @param leftTopy
     *            the left top y coordinate of the rectangle
     * @param width
     *            the width of the rectangle in the X direction
     * @param height
     *            the height of the rectangle in the Y direction
     * @param mouseOver
     *            Indicator for drawing the corner points as well
     */
    public static final void drawRectangleFromTopLeft(final GL2 gl, final double leftTopx, final double leftTopy,
            final double width, final double height, final boolean mouseOver) {
        double x1 = leftTopx;
        double y1 = leftTopy;
        double x2 = leftTopx + width;
        double y2 = leftTopy;
        double x3 = leftTopx + width;
        double y3 = leftTopy - height;
        double x4 = leftTopx;
        double y4 = leftTopy - height;

        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(x1, y1);
        gl.glVertex2d(x2, y2);
        gl.glVertex2d(x3, y3);
        gl.glVertex2d(x4, y4);
        gl.glEnd();

        if (mouseOver) {
            gl.glBegin(GL2.GL_POINTS);
            gl.glVertex2d(x1, y1);
            gl.glVertex2d(x2, y2);
            gl.glVertex2d(x3, y3);
            gl.glVertex2d(x4, y4);
            gl.glEnd();
        }
    }

    /**
     * Draws a rectangle given the coordinate of the start and end point of the
     * diagonal of the rectangle
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     *            the top left x coordinate
     * @param y1
     *            the top left y coordinate
     * @param x2
     *            the bottom right x coordinate
     * @param y2
     *            the bottom right y coordinate
     * @param mouseOver
     *            Indicator for drawing the corner points as well
     */
    public static final void drawRectangleFromStartToEnd(final GL2 gl, final double x1, final double y1,
            final double x2, final double y2, final boolean mouseOver) {
        // Same corner order as fillRectangleFromStartToEnd, so any pair of opposite corners works.
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(x1, y1);
        gl.glVertex2d(x2, y1);
        gl.glVertex2d(x2, y2);
        gl.glVertex2d(x1, y2);
        gl.glEnd();

        // If the mouse is over the shape,then draw the vertices for user experience
        if (mouseOver) {
            gl.glBegin(GL2.GL_POINTS);
            gl.glVertex2d(x1, y1);
            gl.glVertex2d(x2, y1);
            gl.glVertex2d(x2, y2);
            gl.glVertex2d(x1, y2);
            gl.glEnd();
        }
    }

    /**
     * Draws the outline of a polygon
     * 
     * @param gl
     *            The OpenGL context
     * @param polygon
     *            The polygon to be drawn
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            to which the Polygon refers to
     */
    public static final void drawPolygon(final GL2 gl, final Polygon polygon, final boolean mouseOver) {
        drawPolygon(gl, polygon.getVertices(), mouseOver);
    }

    /**
     * Draws the lines of the polygon
     * 
     * @param gl
     *            The OpenGL context
     * @param vertices
     *            The array of vertices of the polygon to be drawn
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the {@link Body}
     *            to which the Polygon refers to
     */
    public static final void drawPolygon(final GL2 gl, final Vector2[] vertices, final boolean mouseOver) {
        // Drawing lines
        gl.glBegin(GL2.GL_LINE_LOOP);
        // LINE_LOOP joins the last vertex back to the first. An empty array draws nothing.
        for (int i = 0; i < vertices.length; i++) {
            Vector2 v = vertices[i];
            gl.glVertex2d(v.x, v.y);
        }
        gl.glEnd();

        // If the mouse is over the shape,then draw the vertices for user experience
        if (mouseOver) {
            gl.glBegin(GL2.GL_POINTS);
            for (int i = 0; i < vertices.length; i++) {
                Vector2 v = vertices[i];
                gl.glVertex2d(v.x, v.y);
            }
            gl.glEnd();
        }
    }

    /**
     * Fills the polygon with the current color.
     * 
     * @param gl
     *            The OpenGL context
     * @param polygon
     *            The polygon to be filled
     */
    public static final void fillPolygon(final GL2 gl, final Polygon polygon) {
        fillPolygon(gl, polygon.getVertices());
    }

    /**
     * xpoints and ypoints are paired by index, so ypoints must be at least as long as xpoints.
     * GL_POLYGON fills correctly only for convex outlines.
     */
    public static void fillPolygon(final GL2 gl, double[] xpoints, double[] ypoints) {
        gl.glBegin(GL2.GL_POLYGON);
        for (int i = 0; i < xpoints.length; i++) {
            gl.glVertex2d(xpoints[i], ypoints[i]);
        }
        gl.glEnd();
    }

    public static void drawPolygon(final GL2 gl, double[] xpoints, double[] ypoints) {
        gl.glBegin(GL2.GL_LINE_LOOP);
        for (int i = 0; i < xpoints.length; i++) {
            gl.glVertex2d(xpoints[i], ypoints[i]);
        }
        gl.glEnd();
    }

    /**
     * Fills the polygon formed by the array of vertices
     * 
     * @param gl
     *            The OpenGL context
     * @param vertices
     *            The array of vertices of the polygon to be filled
     */
    public static final void fillPolygon(final GL2 gl, final Vector2... vertices) {
        // GL_POLYGON is defined only for convex outlines; dyn4j Polygon vertices are convex.
        gl.glBegin(GL2.GL_POLYGON);
        for (int i = 0; i < vertices.length; i++) {
            Vector2 v = vertices[i];
            gl.glVertex2d(v.x, v.y);
        }
        gl.glEnd();
    }

    /**
     * Draws a {@link Segment} given the two vertices of the two ends of the
     * line segment
     * 
     * @param gl
     *            The OpenGL context
     * @param segment
     *            The {@link Segment} to be drawn
     * @param mouseOver
     *            Indicator for drawing the end points as well
     */
    public static final void drawLineSegment(final GL2 gl, final Segment segment, final boolean mouseOver) {
        Vector2 p1 = segment.getPoint1();
        Vector2 p2 = segment.getPoint2();

        drawLineSegment(gl, p1.x, p1.y, p2.x, p2.y, mouseOver);
    }

    /**
     * Draws a line segment given two 2D points of the two ends of line segments
     * 
     * @param gl
     *            The OpenGL context
     * @param vertex1
     *            vertex of the first end of the line segment
     * @param vertex2
     *            vertex of the other end of the line segment
     * @param mouseOver
     *            Indicator for drawing the end points as well
     */
    public static final void drawLineSegment(final GL2 gl, final Vector2 vertex1, final Vector2 vertex2,
            final boolean mouseOver) {
        drawLineSegment(gl, vertex1.x, vertex1.y, vertex2.x, vertex2.y, mouseOver);
    }

    /**
     * Draws a line segment
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     *            The x coordinate of starting vertex
     * @param y1
     *            The y coordinate of starting vertex
     * @param x2
     *            The x coordinate of the ending vertex
     * @param y2
     *            The y coordinate of the ending vertex
     * @param mouseOver
     *            Indicator for drawing the end points as well
     */
    public static final void drawLineSegment(final GL2 gl, final double x1, final double y1, final double x2,
            final double y2, final boolean mouseOver) {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x1, y1);
        gl.glVertex2d(x2, y2);
        gl.glEnd();

        // If the mouse is over the shape,then draw the vertices for user experience

        if (mouseOver) {
            // The end points use the current point size, which setLineWidth keeps equal to the
            // line width.
            gl.glBegin(GL2.GL_POINTS);
            gl.glVertex2d(x1, y1);
            gl.glVertex2d(x2, y2);
            gl.glEnd();
        }
    }

    /**
     * Draw the angle between two vectors
     * 
     * @param gl
     *            The OpenGL context
     * @param start
     *            The vertex of the angle
     * @param a
     *            The first arm direction
     * @param end
     *            The second arm direction
     * @param alpha
     *            The radius of the angle mark
     * @param mouseOver
     *            Indicator for whether the mouse is hovering over the angle
     * @param color
     *            The color used to fill the angle
     */
    public static final void drawAngle(final GL2 gl, final Vector2 start, Vector2 a, Vector2 end,
            final double alpha, final boolean mouseOver, final Color color) {
        // Order the arms counterclockwise
        boolean swapped = false;
        // A negative cross product means end lies clockwise of a. Swapping makes the sweep from a
        // to end counterclockwise, so the angle can be stepped upward from a's direction. swapped
        // records this for the outline below.
        if (a.cross(end) < 0) {
            Vector2 temp = a;
            a = end;
            end = temp;
            swapped = true;
        }

        double angle = a.getAngleBetween(end);
        double initialAngle = a.getDirection();

        // These are exact comparisons. A zero angle and an exact right angle return without
        // drawing; an angle that is a rounding error away from PI / 2 is still drawn.
        if (angle == 0)
            return;
        if (angle == Math.PI / 2)
            return;// Right angles are not drawn

        // The segment count is 180 * angle / 5, with at least 3. Example: a 60 degree angle (1.047
        // rad) gives 37 segments.
        int segments = (int) Math.abs(SEGMENTS * angle / 5.0);
        if (segments < 3)
            segments = 3;

        double a0 = initialAngle;
        double curAngle = a0;

        // Fill part
        color.a = 0.5f;
        // This changes the caller's Color object. Its alpha is 0.5 for the fill, doubled to 1.0
        // for the outline, and stays 1.0 after return.
        gl.glColor4f(color.r, color.g, color.b, color.a);
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glVertex2d(start.x, start.y);

        for (int i = 0; i <= segments; i++) {
            gl.glVertex2d(alpha * Math.cos(curAngle) + start.x, alpha * Math.sin(curAngle) + start.y);
            curAngle += angle / (segments * 1.0);
        }
        gl.glEnd();

        color.a *= 2;
        gl.glColor4f(color.r, color.g, color.b, color.a);

        // Draw part
        gl.glBegin(GL2.GL_LINE_STRIP);
        curAngle = a0;
        // The outline includes one radial edge. Without a swap it runs from the vertex out along a
        // and then round the arc. With a swap the arc is walked first and the edge returns to the
        // vertex. Either way the edge lies along the arm passed in as a.
        if (!swapped)
            gl.glVertex2d(start.x, start.y);

        for (int i = 0; i <= segments; i++) {
            gl.glVertex2d(alpha * Math.cos(curAngle) + start.x, alpha * Math.sin(curAngle) + start.y);
            curAngle += angle / (segments * 1.0);
        }
        if (swapped)
            gl.glVertex2d(start.x, start.y);

        gl.glEnd();
    }

    /**
     * Draws an arc from the given center , radius , starting angle and the
     * sweep angle; positive sweep goes counterclockwise and negative sweep
     * goes clockwise
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center of the circle
     * @param cy
     *            The y coordinate of the center of the circle
     * @param r
     *            the radius of the circle
     * @param start
     *            the starting angle in radians
     * @param sweep
     *            the sweep angle in radians
     * @param mouseOver
     *            Indicator for drawing an arrow head
     */
    public static final void drawArc(final GL2 gl, final double cx, final double cy, final double r,
            final double start, final double sweep, final boolean mouseOver) {
        if (sweep == 0)
            return;

        // Since angle can be negative also
        int numSegments = (int) Math.abs(SEGMENTS * sweep / 5.0);

        if (numSegments < 3)
            numSegments = 3;

        double curAngle = start;
        gl.glBegin(GL2.GL_LINE_STRIP);
        for (int i = 0; i <= numSegments; i++) {
            gl.glVertex2d(r * Math.cos(curAngle) + cx, r * Math.sin(curAngle) + cy);
            // The angle advances by sweep / count each step, so a negative sweep walks clockwise.
            curAngle += sweep / numSegments;
        }
        gl.glEnd();

        if (!mouseOver)
            return;
        // Draw a rotation arrow mark head
        gl.glBegin(GL2.GL_LINE_STRIP);
        // The arrow head is 6 pixels converted to world units. l turns 1.5 head sizes into an
        // angle at radius r, signed like sweep so the head points along the direction of travel.
        // Example: scale 100 and r = 0.5 give side 0.06 and l = 0.18 rad.
        double side = 6 * PIXEL_SCALE_FACTOR / scaleFactor;
        double l = Math.signum(sweep) * 1.5 * side / r; // Angular length of the arrow head
        double radius = r - side;
        double end = start + sweep;

        gl.glVertex2d(Math.cos(end - l) * radius + cx, Math.sin(end - l) * radius + cy);
        radius += side;
        gl.glVertex2d(Math.cos(end) * radius + cx, Math.sin(end) * radius + cy);
        radius += side;
        // l is recomputed at the outer radius so both barbs span the same arc length behind the
        // middle point.
        l = Math.signum(sweep) * 1.5 * side / radius;

        gl.glVertex2d(Math.cos(end - l) * radius + cx, Math.sin(end - l) * radius + cy);
        gl.glEnd();
    }

    /**
     * Draw the point
     * 
     * @param gl
     *            The OpenGL context
     * @param point
     *            The {@link Vector2} point to be plotted on a 2D plane
     */
    public static final void drawPoint(final GL2 gl, final Vector2 point) {
        drawPoint(gl, point.x, point.y);
    }

    /**
     * Draw the point
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate
     * @param y
     *            The y coordinate
     */
    public final static void drawPoint(final GL2 gl, final double x, final double y) {
        gl.glBegin(GL2.GL_POINTS);
        gl.glVertex2d(x, y);
        gl.glEnd();
    }

    /**
     * Draws a vector from start point to end point
     * 
     * @param gl
     *            The OpenGL context
     * @param start
     *            The vector corresponding to the starting of the drawing vector
     * @param end
     *            The vector corresponding to the end of the drawing vector
     */
    public static final void drawVector(final GL2 gl, final Vector2 start, final Vector2 end) {
        final Vector2 delta = end.difference(start);
        drawVector(gl, start, delta.getNormalized(), delta.getMagnitude());
    }

    /**
     * Draws a dot around the given point , and draws the point
     * 
     * @param gl
     *            The OpenGL context
     * @param point
     *            The point to be plotted
     * @param width
     *            The radius of the dot in pixels
     */
    public static final void drawDot(final GL2 gl, final Vector2 point, final float width) {
        // width is in pixels. Example: 4 pixels at scale 100 gives a radius of 0.04.
        drawCircleFromCenter(gl, width / scaleFactor, point.x, point.y, false, false);

        final float pointSize = 3;
        // setLineWidth also sets the point size, which is what drawPoint uses. Restoring the old
        // line width afterwards sets the point size to that old width as well.
        float size = setLineWidth(gl, pointSize);
        drawPoint(gl, point);
        setLineWidth(gl, size);
    }

    /**
     * Draws a cross X of a total side length
     * 
     * @param gl
     *            The OpenGL context
     * @param point
     *            The point around which the cross has(midpoint) to be drawn
     * @param side
     *            The total length of the sides of the cross
     */
    public static final void drawCross(final GL2 gl, final Vector2 point, final float side) {
        // side is in pixels, and this is half of it in world units. Example: 10 pixels at scale
        // 100 gives 0.05, so each arm spans 0.1.
        final double twoSides = side / scaleFactor / 2.0;
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(point.x - twoSides, point.y + twoSides);
        gl.glVertex2d(point.x + twoSides, point.y - twoSides);
        gl.glVertex2d(point.x - twoSides, point.y - twoSides);
        gl.glVertex2d(point.x + twoSides, point.y + twoSides);
        gl.glEnd();
    }

    /**
     * Draws a vector
     * 
     * @param gl
     *            The OpenGL context
     * @param point
     *            The starting point of the vector
     * @param vector
     *            The direction of the vector
     * @param length
     *            The length with which the vector is to be printed
     */
    public static final void drawVector(final GL2 gl, final Vector2 point, final Vector2 vector, final double length) {
        drawVector(gl, point.x, point.y, vector.x, vector.y, length);
    }

    /**
     * Draws a vector
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the starting point of the vector
     * @param y
     *            The y coordinate of the starting point of the vector
     * @param vx
     *            The x component of the vector
     * @param vy
     *            The y component of the vector
     * @param length
     *            The length with which the vector is to be printed
     */
    public static final void drawVector(final GL2 gl, final double x, final double y, final double vx,
            final double vy, final double length) {
        drawVector(gl, x, y, vx, vy, length, false);
    }

    public static final void drawDoubleVector(final GL2 gl, final double x, final double y, final double vx,
            final double vy, final double length, final boolean mouseOver, final boolean relativeSize) {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x + vx * length, y + vy * length);
        gl.glEnd();

        double side;
        // With relativeSize the head size is not divided by scaleFactor, so it is taken in world
        // units. Otherwise it is 10 pixels converted to world units.
        if (relativeSize)
            side = 7 * PIXEL_SCALE_FACTOR;
        else
            side = 10 * PIXEL_SCALE_FACTOR / scaleFactor;
        // The head can't be longer than the vector
        if (length < side)
            side = length;

        gl.glBegin(GL2.GL_LINES);

        // The back lines form a bar through (x, y), perpendicular to the vector, reaching side on
        // each side.
        if (mouseOver) {
            // Draw the back lines incase mouseover is true (selected by mouse)
            gl.glVertex2d(x - vy * side, y + vx * side);
            gl.glVertex2d(x + vy * side, y - vx * side);
        }

        // Forward direction
        gl.glVertex2d(x + vx * length, y + vy * length);
        gl.glVertex2d(x + vx * (length - side) + 0.4 * side * vy, y + vy * (length - side) - 0.5 * side * vx);

        gl.glVertex2d(x + vx * length, y + vy * length);
        gl.glVertex2d(x + vx * (length - side) - 0.4 * side * vy, y + vy * (length - side) + 0.5 * side * vx);
        gl.glEnd();

        // Draw the head at the other end
        double xNew = x + vx * length;
        // Walking back along the reversed direction from the far end puts the second head's tip at
        // (x, y).
        double yNew = y + vy * length;
        double vxNew = -vx;
        double vyNew = -vy;

        gl.glBegin(GL2.GL_LINES);
        if (mouseOver) {
            // Draw the back lines incase mouseover is true/selected
            gl.glVertex2d(xNew - vyNew * side, yNew + vxNew * side);
            gl.glVertex2d(xNew + vyNew * side, yNew - vxNew * side);
        }

        // Backward direction
        gl.glVertex2d(xNew + vxNew * length, yNew + vyNew * length);
        gl.glVertex2d(xNew + vxNew * (length - side) + 0.4 * side * vyNew,
                yNew + vyNew * (length - side) - 0.5 * side * vxNew);

        gl.glVertex2d(xNew + vxNew * length, yNew + vyNew * length);
        gl.glVertex2d(xNew + vxNew * (length - side) - 0.4 * side * vyNew,
                yNew + vyNew * (length - side) + 0.5 * side * vxNew);

        gl.glEnd();
    }

    /**
     * Draws a vector
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the starting point of the vector
     * @param y
     *            The y coordinate of the starting point of the vector
     * @param vx
     *            The x component of the vector
     * @param vy
     *            The y component of the vector
     * @param length
     *            The length with which the vector is to be printed
     * @param mouseOver
     *            Indicator for using a fixed head size
     */
    public static final void drawVector(final GL2 gl, final double x, final double y, final double vx,
            final double vy, final double length, final boolean mouseOver) {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x + vx * length, y + vy * length);
        gl.glEnd();

        // Make the size dependent of current line thickness
        double side = mouseOver ? 8 * PIXEL_SCALE_FACTOR
                : (10 * PIXEL_SCALE_FACTOR + getLineWidth(gl)) / scaleFactor;
        // With mouseOver the size is not divided by scaleFactor, so it is in world units (8 at
        // PIXEL_SCALE_FACTOR 1). Otherwise, at scale 100 and line width 1, it is (10 + 1) / 100 =
        // 0.11. The head is never longer than the vector.
        if (length < side)
            side = length;

        // The barbs end side back from the tip, half side to each side of the shaft.
        gl.glBegin(GL2.GL_LINE_STRIP);
        gl.glVertex2d(x + vx * (length - side) + 0.5 * side * vy, y + vy * (length - side) - 0.5 * side * vx);
        gl.glVertex2d(x + vx * length, y + vy * length);
        gl.glVertex2d(x + vx * (length - side) - 0.5 * side * vy, y + vy * (length - side) + 0.5 * side * vx);
        gl.glEnd();
    }

    /**
     * Draws an arrow with head size proportional to the current line width
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the starting point of the vector
     * @param y
     *            The y coordinate of the starting point of the vector
     * @param vec_x
     *            The x component of the direction
     * @param vec_y
     *            The y component of the direction
     * @param vlen
     *            The length of the arrow
     */
    public static final void drawArrow(final GL2 gl, final double x, final double y, final double vec_x,
            final double vec_y, final double vlen) {

        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x + vec_x * vlen, y + vec_y * vlen);
        gl.glEnd();

        // head size is dependent on the current line thickness
        double hsize = (5f * getLineWidth(gl)) / scaleFactor;

        // but the head size can't be greater than half the vector length
        if (vlen < 2 * hsize)
            hsize = vlen / 2.0;

        // the head is shifted back by a quarter of the length
        double center_x = x - vec_x * vlen / 4.0;
        // The head is placed relative to the start moved back by a quarter of the length, so its
        // tip sits at three quarters of the shaft. Example: vlen 2 puts the tip 1.5 from (x, y)
        // while the shaft reaches 2.
        double center_y = y - vec_y * vlen / 4.0;

        // draw the vector Head
        gl.glBegin(GL2.GL_LINES);
        // Two lines run from the barbs to the tip. hsize is 5 times the line width in pixels, for
        // example 5 pixels at width 1 and scale 100, which is 0.05 units.
        gl.glVertex2d(center_x + vec_x * (vlen - hsize) + 0.5 * hsize * vec_y,
                center_y + vec_y * (vlen - hsize) - 0.5 * hsize * vec_x);
        gl.glVertex2d(center_x + vec_x * vlen, center_y + vec_y * vlen);
        gl.glVertex2d(center_x + vec_x * vlen, center_y + vec_y * vlen);
        gl.glVertex2d(center_x + vec_x * (vlen - hsize) - 0.5 * hsize * vec_y,
                center_y + vec_y * (vlen - hsize) + 0.5 * hsize * vec_x);
        gl.glEnd();

    }

    /**
     * Draws a filled arrow
     * 
     * @param gl
     *            The OpenGL context
     * @param start
     *            The vector corresponding to the starting of the drawing vector
     * @param end
     *            The vector corresponding to the end of the drawing vector
     * @param color
     *            The outline color, or null for the current color
     */
    public static final void drawFilledArrow(final GL2 gl, final Vector2 start, final Vector2 end, final float[] color) {
        final Vector2 delta = end.difference(start);
        final double magnitude = delta.getMagnitude();
        final Vector2 direction = delta.getNormalized();
        // The shaft width is magnitude / 25, held between 2 and 6 pixels; the head size is
        // magnitude / 6, held between 8 and 18 pixels. Example at scale 100: magnitude 1 gives a
        // shaft of 0.04 and a head of 0.1667.
        final double lineWidth = Math.min(6 / scaleFactor, Math.max(2 / scaleFactor, magnitude / 25.0));
        final double side = Math.min(18 / scaleFactor, Math.max(8 / scaleFactor, magnitude / 6.0));

        // direction is normalized here because the long form expects a unit vector.
        drawFilledArrow(gl, start.x, start.y, direction.x, direction.y, magnitude, lineWidth, side, color);
    }

    /**
     * Draws a filled arrow
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the starting point of the vector
     * @param y
     *            The y coordinate of the starting point of the vector
     * @param vec_x
     *            The x component of the vector, as a unit vector
     * @param vec_y
     *            The y component of the vector, as a unit vector
     * @param vlen
     *            The complete length of the vector
     * @param lineWidth
     *            The line width of the shaft of the arrow
     * @param hsize
     *            The size of the arrow head
     * @param color
     *            The outline color, or null for the current color
     */
    public static final void drawFilledArrow(final GL2 gl, final double x, final double y, final double vec_x,
            final double vec_y, final double vlen, final double lineWidth, final double hsize, float[] color) {

        // Create an array of 7 vectors for an arrow
        final Vector2[] vector = new Vector2[7];

        // half head width perpendicular to the direction
        double headX = -vec_y * hsize / 2.0;
        double headY = vec_x * hsize / 2.0;

        // vector 0 is a head corner
        vector[0] = new Vector2(x + vec_x * (vlen - hsize) - headX, y + vec_y * (vlen - hsize) - headY);

        // vector 1 is the arrow vector head point (tip)
        vector[1] = new Vector2(x + vec_x * vlen, y + vec_y * vlen);

        // vector 2 is the other head corner
        vector[2] = new Vector2(x + vec_x * (vlen - hsize) + headX, y + vec_y * (vlen - hsize) + headY);

        // half shaft width perpendicular to the direction
        double shaftX = -vec_y * lineWidth / 2.0;
        double shaftY = vec_x * lineWidth / 2.0;

        // vectors 3 to 6 are the corners of the shaft
        vector[3] = new Vector2(x + vec_x * (vlen - hsize) + shaftX, y + vec_y * (vlen - hsize) + shaftY);
        vector[4] = new Vector2(x + shaftX, y + shaftY);
        vector[5] = new Vector2(x - shaftX, y - shaftY);
        vector[6] = new Vector2(x + vec_x * (vlen - hsize) - shaftX, y + vec_y * (vlen - hsize) - shaftY);

        // get current color if parameter null
        if (color == null)
            color = getCurrentColor(gl);

        // lighten the fill color
        gl.glColor4fv(ColorUtilities.brighten(color), 0);

        // draw the arrow head
        gl.glBegin(GL2.GL_POLYGON);
        // When color was null it is the shared TMP_COLOR array. It is still read for the outline
        // below, because nothing in between calls getCurrentColor again.
        for (int i = 0; i < 3; i++) {
            gl.glVertex2d(vector[i].x, vector[i].y);
        }
        gl.glEnd();

        // draw the arrow shaft
        gl.glBegin(GL2.GL_POLYGON);
        for (int i = 3; i < 7; i++) {
            gl.glVertex2d(vector[i].x, vector[i].y);
        }
        gl.glEnd();

        // set the outline color
        gl.glColor4fv(color, 0);

        // draw the outline of the arrow
        gl.glBegin(GL2.GL_LINE_LOOP);
        // Indices 0 to 6 in this order trace the arrow outline without crossings: head corner,
        // tip, other head corner, shaft corner at the head, the two base corners, and the last
        // shaft corner.
        for (int i = 0; i < 7; i++) {
            gl.glVertex2d(vector[i].x, vector[i].y);
        }
        gl.glEnd();

    }

    /**
     * Draw the given bounds
     * 
     * @param gl
     *            The OpenGL context
     * @param bounds
     *            The bounds to be drawn
     * @param color
     *            Color to fill the bounds
     */
    public static final void drawBounds(final GL2 gl, final Bounds bounds, final Color color) {
        // Bounds of any other type draw nothing.
        if (bounds instanceof AxisAlignedBounds) {
            AxisAlignedBounds b = (AxisAlignedBounds) bounds;
            double w = b.getWidth();
            double h = b.getHeight();

            Vector2 c = b.getTranslation();
            // The fill and the outline use the same color. Without a color only the outline is
            // drawn, in the current color.
            if (color != null) {
                setColor(gl, color);
                fillRectangleFromCenter(gl, c.x, c.y, w, h);
            }
            drawRectangleFromCenter(gl, c.x, c.y, w, h, false);
        } else if (bounds instanceof ConvexBounds) {
            ConvexBounds b = (ConvexBounds) bounds;
            drawShape(gl, b.getBounds(), false, true);
            if (color != null) {
                gl.glColor4fv(color.toFloatArray(), 0);
                fillShape(gl, b.getBounds());
            }
        }

    }

    /**
     * Draws the outline of a {@link Shape}
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            Geometry or shape to be drawn in the world environment
     * @param creating
     *            Indicator for drawing the vertices of rectangles and polygons
     * @param closed
     *            Indicator for closing circles and drawing ring spokes
     */
    public static final void drawShape(final GL2 gl, final Shape shape, final boolean creating, final boolean closed) {
        // NOTE : after changing here change the fill

        if (shape instanceof Ring) {
            // Ring is tested before Circle so that a Ring which is also a Circle takes the ring
            // path.
            drawRing(gl, (Ring) shape, false, closed);
        } else if (shape instanceof Circle) {
            drawCircle(gl, (Circle) shape, false, closed);
        } else if (shape instanceof Rectangle) {
            // dyn4j's Rectangle is a Polygon, so this test has to stay before the Polygon test.
            drawRectangle(gl, (Rectangle) shape, creating);
        } else if (shape instanceof Polygon) {
            drawPolygon(gl, (Polygon) shape, creating);
        } else if (shape instanceof Segment) {
            drawLineSegment(gl, (Segment) shape, false);
        } else if (shape instanceof Ellipse) {
            drawEllipse(gl, (Ellipse) shape);
        } else if (shape instanceof Slice) {
            drawSlice(gl, (Slice) shape);
        } else if (shape instanceof Parabola) {
            drawParabola(gl, (Parabola) shape);
        } else if (shape instanceof Capsule) {
            drawCapsule(gl, (Capsule) shape);
        } else if (shape instanceof Plane) {
            // A plane is shown as the segment between its first two vertices, with end points,
            // plus its vertex as a point.
            Plane plane = (Plane) shape;
            Vector2[] vertices = plane.getVertices();
            drawLineSegment(gl, new Segment(vertices[0], vertices[1]), true);
            drawPoint(gl, plane.getVertex());
        }
    }

    /**
     * Fills a {@link Shape}
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The {@link Shape} to be filled
     */
    public static final void fillShape(final GL2 gl, final Shape shape) {
        // NOTE : after changing here change the draw

        if (shape instanceof Ring) {
            fillRing(gl, (Ring) shape);
        } else if (shape instanceof Circle) {
            fillCircle(gl, (Circle) shape);
        } else if (shape instanceof Rectangle) {
            fillRectangle(gl, (Rectangle) shape);
        } else if (shape instanceof Polygon) {
            fillPolygon(gl, (Polygon) shape);
        } else if (shape instanceof Segment) {
            // segments are not filled
        } else if (shape instanceof Ellipse) {
            fillEllipse(gl, (Ellipse) shape);
        } else if (shape instanceof Slice) {
            fillSlice(gl, (Slice) shape);
        } else if (shape instanceof Parabola) {
            fillParabola(gl, (Parabola) shape);
        } else if (shape instanceof Capsule) {
            // Planes and any shape not listed here are not filled.
            fillCapsule(gl, (Capsule) shape);
        }
    }

    /**
     * Fill a particular {@link Shape} with a texture using the stencil buffer
     * as a mask
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            the shape to be filled
     * @param brush
     *            The brush to be used to fill the shape
     */
    public static final void fillShapeWithTextureRepeat(final GL2 gl, final Shape shape, final Brush brush) {
    	
        // A missing brush or texture returns before the stencil state is touched.
        if (brush == null || brush.getTexture() == null)
            return;

        // Create a mask out of the shape on the stencil buffer
        gl.glClear(GL2.GL_STENCIL_BUFFER_BIT); // Clear the stencil buffer
        gl.glClearStencil(0);
        gl.glEnable(GL2.GL_STENCIL_TEST);
        gl.glStencilFunc(GL2.GL_ALWAYS, 1, 1); // Set the stencil test always passing
        // The REPLACE operation writes stencil value 1 at every pixel the shape covers; pixels
        // outside keep the cleared value. fillShape below also paints the shape in the current
        // color. The texture is then drawn over it, limited to the marked pixels.
        gl.glStencilOp(GL2.GL_KEEP, GL2.GL_KEEP, GL2.GL_REPLACE); // Set the stencil mask

        // Draw the mask on stencil buffer
        fillShape(gl, shape);

        // Now draw only where the mask is set
        gl.glStencilFunc(GL2.GL_EQUAL, 1, 1);
        Texture t = brush.getTexture();

        brush.update();

        TextureRegion region = brush.getCurrentRegion();
        // Texture coordinates are world units, so 100 / texture width makes one repeat of the
        // image span texture width / 100 units at brush scale 1. Example: a 200 pixel wide texture
        // repeats every 2 units, and brush scale 2 stretches that to 4.
        double scaleX = (100.0F / t.getWidth()) / brush.getScaleX();
        double scaleY = (100.0F / t.getHeight()) / brush.getScaleY();

        gl.glEnable(GL2.GL_TEXTURE_2D);
        t.bind(gl);
        t.enable(gl);

        // Center the texture on the current region and scale it
        gl.glMatrixMode(GL2.GL_TEXTURE);
        gl.glPushMatrix();
        gl.glLoadIdentity();
        // The texture matrix first moves to the middle of the brush's current region, with v
        // flipped as 1 - v, and then applies the scale. It affects texture coordinates only, not
        // vertex positions.
        gl.glTranslated((region.getU1() + region.getU2()) / 2.0F, 1.0F - (region.getV1() + region.getV2()) / 2.0F,
                0.0);
        gl.glScaled(scaleX, scaleY, 0.0);

        AABB aabb = shape.createAABB(Transform.IDENTITY);
        Vector2 c = shape.getCenter();
        // Brush translation is in pixels and is divided by 100 to get world units. The textured
        // rectangle covers the shape's whole bounding box, and the stencil trims it to the shape.
        fillRectWithTextureRepeat(gl, c.sum(-brush.getTranslationX() / 100.0,
                -brush.getTranslationY() / 100.0), aabb.getWidth(), aabb.getHeight(), brush);

        // The pop must happen while GL_TEXTURE is still the matrix mode. Switching back to
        // MODELVIEW first would pop the modelview stack instead.
        gl.glPopMatrix();

        // GL_STENCIL_TEST is still enabled with the EQUAL test when this returns. Later drawing
        // stays clipped to this shape until the caller disables it.
        gl.glDisable(GL2.GL_TEXTURE_2D);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
    }

    /**
     * Outline a particular {@link Shape} found
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            the shape to be outlined
     * @param thickness
     *            The thickness of the outline
     * @param outline
     *            The color in which the shape is to be outlined
     * @param brush
     *            The brush of the shape
     */
    public static final void outlineShape(final GL2 gl, final Shape shape, final float thickness, final Color outline,
            final Brush brush) {
        float lt = getLineWidth(gl);
        setLineWidth(gl, thickness);

        if (outline != null)
            setColor(gl, outline);
        // closed is true only without a brush, so circles get their radius line and rings their
        // spokes only in that case.
        drawShape(gl, shape, false, brush == null);
        setLineWidth(gl, lt);
    }

    /**
     * Outline the shapes given in the body {@link SimphyBody} given the
     * backround scalefactor
     * 
     * @param gl
     *            The OpenGL context
     * @param body
     *            The body for which the shapes are to be outlined
     * @param thickness
     *            The thickness of the outline
     * @param color
     *            The color in which the shape is to be outlined
     * @param backgroundScaling
     *            The background scaling relative to the current viewer scale
     * @param scalable
     *            Indicator on whether the shape is to be scaled
     */
    public static final void outlineShapes(final GL2 gl, final SimphyBody body, final float thickness,
            final float[] color, final double backgroundScaling, final boolean scalable) {
        // The old width is kept so it can be restored at the end. The color's alpha comes from the
        // body opacity in percent, so 50 gives 0.5.
        float lt = setLineWidth(gl, thickness);

        // Set the outline color
        if (color != null)
            gl.glColor4f(color[0], color[1], color[2], body.getOpacity() / 100.0f);

        // Half the thickness in world units, divided by the background scaling. Example: thickness
        // 4 with backgroundScaling 100 gives 0.02.
        double dt = thickness * 0.5 / backgroundScaling;
        int n = body.getFixtureCount();
        for (int i = 0; i < n; i++) {
            Convex shape = body.getFixture(i).getShape();

            if (shape instanceof Ring) {
                Ring ring = (Ring) shape;
                Ring big = GeometryUtil.createRing(ring.getRadius() + dt);
                big.translate(ring.getCenter());
                fillRing(gl, big);

                Ring small = GeometryUtil.createRing(ring.getRadius() - dt);
                small.translate(ring.getCenter());
                fillRing(gl, small);
            } else if (shape instanceof Circle) {
                Circle c = (Circle) shape;
                Vector2 center = c.getCenter();
                drawCircleFromCenter(gl, c.getRadius() + dt, center.x, center.y, false, false);
            } else {
                // All remaining convex shapes are outlined through their vertices
                Wound poly = (Wound) shape;
                // Every fixture shape other than Ring and Circle must be a Wound, or the cast
                // above throws ClassCastException.
                Vector2[] scaledVertex = poly.getVertices();

                gl.glBegin(GL2.GL_LINE_LOOP);
                for (int j = 0; j < scaledVertex.length; j++) {
                    Vector2 v = scaledVertex[j];
                    gl.glVertex2d(v.x, v.y);
                }
                gl.glEnd();

                // Now fill the endpoints with circles
                for (int j = 0; j < scaledVertex.length; j++) {
                    Vector2 v = scaledVertex[j];
                    // Disks of radius dt at the vertices round off the corners of the outline.
                    fillCircleFromCenter(gl, dt, v.x, v.y);
                }
            }
        }

        setLineWidth(gl, lt);
    }

    /**
     * Draw a given {@link Joint} between two {@link SimphyBody}
     * 
     * @param gl
     *            The OpenGL context
     * @param joint
     *            The {@link Joint} to be drawn
     * @param jointScale
     *            The step passed on to the pin joint reaction force
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawJoint(final GL2 gl, final Joint joint, final double jointScale,
            boolean mouseOver) {
        // Fully transparent joints return before any GL state changes.
        if (joint.getOpacity() == 0)
            return;

        // Selected joints are drawn as hovered
        if (joint.selected)
            mouseOver = true;

        // Angle and friction joints are not drawn, and neither are joint types not listed here.
        if (joint instanceof AngleJoint) {
            return;
        } else if (joint instanceof DistanceJoint)
            drawDistanceJoint(gl, (DistanceJoint) joint, mouseOver);
        else if (joint instanceof FrictionJoint)
            return;
        else if (joint instanceof MotorJoint)
            drawMotorJoint(gl, (MotorJoint) joint, mouseOver);
        else if (joint instanceof PinJoint)
            drawPinJoint(gl, (PinJoint) joint, jointScale, mouseOver);
        else if (joint instanceof PrismaticJoint)
            drawPrismaticJoint(gl, (PrismaticJoint) joint, mouseOver);
        else if (joint instanceof PulleyJoint)
            drawPulleyJoint(gl, (PulleyJoint) joint, mouseOver);
        else if (joint instanceof RevoluteJoint)
            drawRevoluteJoint(gl, (RevoluteJoint) joint, mouseOver);
        else if (joint instanceof RopeJoint)
            drawRopeJoint(gl, (RopeJoint) joint, mouseOver);
        else if (joint instanceof SpindleJoint)
            drawSpindleJoint(gl, (SpindleJoint) joint, mouseOver);
        else if (joint instanceof WeldJoint)
            drawWeldJoint(gl, (WeldJoint) joint, mouseOver);
        else if (joint instanceof SpringJoint)
            drawSpringJoint(gl, (SpringJoint) joint, mouseOver);
        else if (joint instanceof WheelJoint)
            drawWheelJoint(gl, (WheelJoint) joint, mouseOver);
    }

    /**
     * Draws a given {@link DistanceJoint} between two {@link SimphyBody}
     * 
     * @param gl
     *            The OpenGL context
     * @param joint
     *            The {@link DistanceJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawDistanceJoint(final GL2 gl, final DistanceJoint joint, boolean mouseOver) {
        Vector2 p1 = joint.getAnchor1();
        Vector2 p2 = joint.getAnchor2();

        // A new Color is built for the alpha, so the joint's own color object is left as it is.
        // Opacity is a percentage: 50 gives alpha 0.4.
        Color jointColor = joint.getColor();

        if (mouseOver)
            jointColor = AppSettings.getSelectionColor();

        // Higher opacity level
        jointColor = new Color(jointColor.r, jointColor.g, jointColor.b, 0.8f * joint.getOpacity() / 100.0f);

        // d becomes the unit direction turned left and scaled to half the band width. Example:
        // size 1 gives a band 0.03 wide.
        Vector2 d = p1.to(p2);
        d.normalize();

        // Perpendicular to the connecting line
        d.left();

        // Scale the band perpendicular to the connecting line to a suitable
        // width
        d.multiply(0.015 * joint.getSize());

        // Render a rubber band between the two positions
        gl.glColor4f(jointColor.r, jointColor.g, jointColor.b, jointColor.a);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(p1.x - d.x, p1.y - d.y);
        gl.glVertex2d(p1.x + d.x, p1.y + d.y);
        gl.glVertex2d(p2.x + d.x, p2.y + d.y);
        gl.glVertex2d(p2.x - d.x, p2.y - d.y);
        gl.glEnd();

        // Render the anchor points for enhancing the joint appearance
        double r = Math.max(0.02, joint.getSize() * 0.03);
        // The anchor disks have radius 0.03 size, but at least 0.02. Example: size 1 gives 0.03,
        // size 0.5 gives 0.02.
        fillCircleFromCenter(gl, r, p1.x, p1.y);
        fillCircleFromCenter(gl, r, p2.x, p2.y);

        // Render the outline of the joint
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(p1.x - d.x, p1.y - d.y);
        gl.glVertex2d(p1.x + d.x, p1.y + d.y);
        gl.glVertex2d(p2.x + d.x, p2.y + d.y);
        gl.glVertex2d(p2.x - d.x, p2.y - d.y);
        gl.glEnd();

        // Render the anchor points for enhancing the joint appearance
        drawCircleFromCenter(gl, r, p1.x, p1.y, false, false);
        drawCircleFromCenter(gl, r, p2.x, p2.y, false, false);
    }

    /**
     * Draws a given {@link RevoluteJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param joint
     *            The {@link RevoluteJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawRevoluteJoint(final GL2 gl, final RevoluteJoint joint, final boolean mouseOver) {
        // Here outer is the smaller radius: with size 1, outer is 0.045 and inner is 0.14.
        float outer = 0.045f * joint.getSize(), inner = 0.14f * joint.getSize(), attach = 0.036f * joint
                .getSize();

        Color pinColor = joint.getColor();
        gl.glColor4f(pinColor.r, pinColor.g, pinColor.b, pinColor.a);

        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        pushTransform(gl);

        gl.glTranslated(joint.getAnchor1().x, joint.getAnchor1().y, 0);

        // The pin turns with the mean of the two body angles.
        gl.glRotated(Math.toDegrees(
                (joint.getBody2().getTransform().getRotationAngle() + joint.getBody1().getTransform().getRotationAngle()) / 2.0),
                0, 0, 1.0);

        fillCircleFromCenter(gl, inner, 0.0, 0.0);
        // The second filled circle uses body 2's fill color, or the foreground color when body 2
        // is the frame's fixed anchor body.
        if (joint.getBody2() != SimphyFrame.instance.anchorBody) {
            setColor(gl, ((SimphyBody) joint.getBody2()).getFillColor());
        } else {
            setColor(gl, AppSettings.getForegroundColor());
        }
        fillCircleFromCenter(gl, outer, 0.0, 0.0);

        setColor(gl, AppSettings.getForegroundColor());
        double ssize = 0.028 * joint.getSize();

        // The bolts sit halfway between the two radii. Example: size 1 gives 0.0925.
        float half = (outer + inner) * 0.5f;

        // cos and sin of 60 degrees
        double cosStep = 0.5;
        double sinStep = 0.866;

        // Six bolts around the pin
        double cx = half;
        double cy = 0;
        // Each pass rotates by 60 degrees before drawing, so the six bolts land at 60, 120 and so
        // on up to 360 degrees.
        for (int i = 0; i < 6; i++) {
            double ex = cx * cosStep - cy * sinStep;
            cy = cx * sinStep + cy * cosStep;
            cx = ex;
            fillCircleFromCenter(gl, ssize, cx, cy);
        }

        float old = setLineWidth(gl, 1.5f);

        setColor(gl, AppSettings.getAccentColor());
        drawCircleFromCenter(gl, outer, 0.0, 0.0, false, false);
        drawCircleFromCenter(gl, inner, 0.0, 0.0, false, false);

        popTransform(gl);

        setLineWidth(gl, old);
    }

    /**
     * Draws a given {@link MotorJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param motor
     *            The {@link MotorJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawMotorJoint(final GL2 gl, final MotorJoint motor, boolean mouseOver) {
        gl.glColor4f(1.0f, 0, 0, 1.0f * motor.getOpacity() / 100.0f);

        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        Vector2 wp = motor.getBody1().getWorldVector(motor.getLinearTarget());
        // A square of side 0.1 size is drawn at the linear target, rotated into world orientation
        // by body 1.
        fillRectangleFromCenter(gl, wp.x, wp.y, 0.1 * motor.getSize(), 0.1 * motor.getSize());
    }

    /**
     * Draws a given {@link PinJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param pin
     *            The {@link PinJoint} to be drawn
     * @param step
     *            The step used to compute the reaction force
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawPinJoint(final GL2 gl, final PinJoint pin, final double step, boolean mouseOver) {
        gl.glColor4f(0.0f, 0, 0, 0.8f * pin.getOpacity() / 100.0f);
        // The anchor and target markers are 6 pixel squares converted to world units.
        double side = 6 * PIXEL_SCALE_FACTOR / scaleFactor;

        Vector2 anchor = pin.getAnchor2();
        fillRectangleFromCenter(gl, anchor.x, anchor.y, side, side);

        Vector2 target = pin.getTarget();
        fillRectangleFromCenter(gl, target.x, target.y, side, side);

        double force = pin.getMaximumForce();
        double reaction = pin.getReactionForce(step).getMagnitude();
        // Maximum color =1.0 reached when 91 percent (not 100) of maximum
        // force is applied
        gl.glColor4f((float) Interval.clamp(reaction / force * 1.1, 0.0, 1.0), 0f, 0f, 0.8f);
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(anchor.x, anchor.y);
        gl.glVertex2d(target.x, target.y);
        gl.glEnd();
    }

    /**
     * Draws a given {@link WeldJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param weld
     *            The {@link WeldJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawWeldJoint(final GL2 gl, final WeldJoint weld, boolean mouseOver) {
        Vector2 v1;

        // Get the color of the welding joint
        Color pinColor = weld.getColor();
        gl.glColor4f(pinColor.r, pinColor.g, pinColor.b, 0.8f * pinColor.a);

        // Set the color to pick color during selection
        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        pushTransform(gl);
        gl.glTranslated(weld.getAnchor1().x, weld.getAnchor1().y, 0);

        gl.glRotated(Math.toDegrees(weld.getBody1().getTransform().getRotationAngle()), 0, 0, 1.0);

        // for simplicity, just draw it in the first body's coordinate system
        v1 = new Vector2();
        // With size 1 this is 0.06: the ring has radius 0.12, and the cross arms reach 0.06 along
        // each diagonal with a stroke of 0.012.
        double size = 0.06 * weld.getSize();

        // draw the surrounding point
        fillCircleFromCenter(gl, 2.0 * size, v1.x, v1.y);
        if (weld.getBody1() != SimphyFrame.instance.anchorBody) {
            setColor(gl, ((SimphyBody) weld.getBody1()).getOutlineColor());
        } else {
            setColor(gl, AppSettings.getAccentColor());
        }
        // The line width stays at 1.5 after return; it is not restored.
        setLineWidth(gl, 1.5f);

        drawCircleFromCenter(gl, 2.0 * size, v1.x, v1.y, false, false);

        // draw the cross
        setColor(gl, AppSettings.getForegroundColor());
        double stroke = size / 5.0;
        // Two quads form the cross. Each is a band about 2.8 strokes wide along one diagonal
        // through the center.
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(v1.x + size - stroke, v1.y + size + stroke);
        gl.glVertex2d(v1.x + size + stroke, v1.y + size - stroke);
        gl.glVertex2d(v1.x - size + stroke, v1.y - size - stroke);
        gl.glVertex2d(v1.x - size - stroke, v1.y - size + stroke);

        gl.glVertex2d(v1.x + size + stroke, v1.y - size + stroke);
        gl.glVertex2d(v1.x + size - stroke, v1.y - size - stroke);
        gl.glVertex2d(v1.x - size - stroke, v1.y + size - stroke);
        gl.glVertex2d(v1.x - size + stroke, v1.y + size + stroke);
        gl.glEnd();

        popTransform(gl);
    }

    /**
     * Draws a given {@link WheelJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param wheel
     *            The {@link WheelJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawWheelJoint(final GL2 gl, final WheelJoint wheel, boolean mouseOver) {
        // The line width is set to 1.8 and stays so after return.
        setLineWidth(gl, 1.8f);

        Vector2 p1 = wheel.getAnchor1();
        Vector2 p2 = wheel.getAnchor2();

        Color jointColor = wheel.getColor();

        if (mouseOver)
            jointColor = AppSettings.getSelectionColor();

        // Higher opacity level
        jointColor = new Color(jointColor.r, jointColor.g, jointColor.b, 0.8f * wheel.getOpacity() / 100.0f);

        Vector2 d = p1.to(p2);
        d.normalize();

        // Perpendicular to the connecting line
        d.left();

        // Scale the band perpendicular to the connecting line to a suitable
        // and proportional width
        d.multiply(0.015 * wheel.getSize());

        // Render a rubber band between the two positions
        gl.glColor4f(jointColor.r, jointColor.g, jointColor.b, jointColor.a);
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(p1.x - d.x, p1.y - d.y);
        gl.glVertex2d(p1.x + d.x, p1.y + d.y);
        gl.glVertex2d(p2.x + d.x, p2.y + d.y);
        gl.glVertex2d(p2.x - d.x, p2.y - d.y);
        gl.glEnd();

        // Render the anchor points for enhancing the joint appearance
        fillCircleFromCenter(gl, Math.max(0.02, 0.03 * wheel.getSize()), p1.x, p1.y);
        fillCircleFromCenter(gl, Math.max(0.02, 0.03 * wheel.getSize()), p2.x, p2.y);

        // Render the outline of the joint
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(p1.x - d.x, p1.y - d.y);
        gl.glVertex2d(p1.x + d.x, p1.y + d.y);
        gl.glVertex2d(p2.x + d.x, p2.y + d.y);
        gl.glVertex2d(p2.x - d.x, p2.y - d.y);
        gl.glEnd();

        // Render the anchor points for enhancing the joint appearance
        drawCircleFromCenter(gl, Math.max(0.02, 0.03 * wheel.getSize()), p1.x, p1.y, false, false);
        drawCircleFromCenter(gl, Math.max(0.02, 0.03 * wheel.getSize()), p2.x, p2.y, false, false);

        // Here inner (0.1 size) is larger than outer (0.05 size). The bolts sit at distance attach
        // = 0.024 size.
        float outer = 0.05f * wheel.getSize(), inner = 0.1f * wheel.getSize(), attach = 0.024f * wheel.getSize();

        Color pinColor = wheel.getColor();
        gl.glColor4f(pinColor.r, pinColor.g, pinColor.b, pinColor.a);

        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        pushTransform(gl);

        gl.glTranslated(wheel.getAnchor2().x, wheel.getAnchor2().y, 0);

        gl.glRotated(Math.toDegrees(wheel.getBody2().getTransform().getRotationAngle()), 0, 0, 1.0);

        fillCircleFromCenter(gl, inner, 0.0, 0.0);
        Color outerColor = new Color(1.0f, 1.0f, 1.0f, 0.35f * wheel.getOpacity() / 100.0f);

        gl.glColor4f(outerColor.r, outerColor.g, outerColor.b, outerColor.a);
        fillCircleFromCenter(gl, outer, 0.0, 0.0);

        gl.glColor4f(0.38f, 0.2f, 0.2f, 0.9f * wheel.getOpacity() / 100.0f);

        drawCircleFromCenter(gl, inner, 0.0, 0.0, false, false);
        drawCircleFromCenter(gl, outer, 0.0, 0.0, false, false);

        // Draw the wheel rim bolts

        gl.glColor4f(0.38f, 0.2f, 0.2f, 0.7f * wheel.getOpacity() / 100.0f);
        // Four bolts at 90 degree steps. Their radius of 0.012 does not scale with size.
        fillCircleFromCenter(gl, 0.012, 0.0f + attach, 0.0);
        fillCircleFromCenter(gl, 0.012, 0.0, 0.0f + attach);
        fillCircleFromCenter(gl, 0.012, 0.0f - attach, 0.0);
        fillCircleFromCenter(gl, 0.012, 0.0, 0.0f - attach);

        popTransform(gl);
    }

    /**
     * Draws a given {@link PrismaticJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param prismatic
     *            The {@link PrismaticJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawPrismaticJoint(final GL2 gl, final PrismaticJoint prismatic, boolean mouseOver) {
        double innerSide = 0.1 * prismatic.getSize();
        double halfSide = innerSide * 0.5;

        Body b1 = prismatic.getBody1();
        Body b2 = prismatic.getBody2();

        Vector2 p1 = prismatic.getAnchor1();
        Vector2 p2 = prismatic.getAnchor2();

        b1.getWorldCenter();
        b2.getWorldCenter();

        Color jointColor = prismatic.getColor();
        if (mouseOver)
            jointColor = AppSettings.getSelectionColor();

        gl.glColor4f(jointColor.r, jointColor.g, jointColor.b, 0.6f * prismatic.getOpacity() / 100.0f);

        Vector2 e = p1.to(p2);
        // normalize returns the previous length, here the anchor distance, and leaves e as a unit
        // vector.
        double totalDistance = e.normalize();

        // The slide length is the upper limit, but at most twice the anchor distance. Example:
        // anchors 1 apart and upper limit 0.6 at scale 100: the rod reaches 0.31 from anchor 1
        // (half of 0.6 plus 1 pixel), and the box covers the last 0.31 before anchor 2.
        double includedWallLength = prismatic.getUpperLimit();
        if (includedWallLength > 2.0 * totalDistance) {
            includedWallLength = 2.0 * totalDistance;
        }

        // The rod half width is innerSide / 4 = 0.025 size; the box half width below is halfSide =
        // 0.05 size.
        Vector2 left = e.product(innerSide * 0.25).left();
        Vector2 farAnchor = p1.sum(e.product(includedWallLength * 0.5 + 1.0 / scaleFactor));

        // The inner rod attached to the first anchor
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(p1.x - left.x, p1.y - left.y);
        gl.glVertex2d(p1.x + left.x, p1.y + left.y);
        gl.glVertex2d(farAnchor.x + left.x, farAnchor.y + left.y);
        gl.glVertex2d(farAnchor.x - left.x, farAnchor.y - left.y);
        gl.glEnd();

        fillCircleFromCenter(gl, innerSide / 3.0, p1.x, p1.y);

        // Sliding box
        gl.glColor4f(jointColor.r, jointColor.g, jointColor.b, 0.4f * prismatic.getOpacity() / 100.0f);
        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        farAnchor = p2.sum(e.product(-includedWallLength * 0.5 - 1.0 / scaleFactor));

        gl.glBegin(GL2.GL_QUADS);
        // e.cross(1.0) is a vector perpendicular to e, used to give the sliding box its width.
        Vector2 normal = e.cross(1.0);
        gl.glVertex2d(p2.x + normal.x * halfSide, p2.y + normal.y * halfSide);
        gl.glVertex2d(farAnchor.x + normal.x * halfSide, farAnchor.y + normal.y * halfSide);
        gl.glVertex2d(farAnchor.x - normal.x * halfSide, farAnchor.y - normal.y * halfSide);
        gl.glVertex2d(p2.x - normal.x * halfSide, p2.y - normal.y * halfSide);
        gl.glEnd();

        gl.glColor4f(jointColor.r, jointColor.g, jointColor.b, 0.7f * prismatic.getOpacity() / 100.0f);
        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        gl.glBegin(GL2.GL_LINE_LOOP);
        normal = e.cross(1.0);
        gl.glVertex2d(p2.x + normal.x * halfSide, p2.y + normal.y * halfSide);
        gl.glVertex2d(farAnchor.x + normal.x * halfSide, farAnchor.y + normal.y * halfSide);
        gl.glVertex2d(farAnchor.x - normal.x * halfSide, farAnchor.y - normal.y * halfSide);
        gl.glVertex2d(p2.x - normal.x * halfSide, p2.y - normal.y * halfSide);
        gl.glEnd();
    }

    /**
     * Draws a given {@link PulleyJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param pulley
     *            The {@link PulleyJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawPulleyJoint(final GL2 gl, final PulleyJoint pulley, boolean mouseOver) {
        float old = setLineWidth(gl, pulley.getSize() * 1.8f);
        Color c = pulley.getColor();
        if (mouseOver)
            c = AppSettings.getSelectionColor();
        gl.glColor4f(c.r, c.g, c.b, 0.6f * pulley.getOpacity() / 100.0f);

        Vector2 a = pulley.getAnchor1();
        Vector2 p1 = pulley.getPulleyAnchor1();
        Vector2 p2 = pulley.getPulleyAnchor2();
        Vector2 b = pulley.getAnchor2();

        double d1 = a.distance(p1), d2 = p2.distance(b);
        // slack is the rope length not taken up by the two straight parts. With slack enabled and
        // positive, half of it sags on each side. Example: length 3, d1 = 1 and d2 = 1.5 give
        // slack 0.5, and each side is drawn as a rope 0.25 longer than its span.
        double slack = pulley.getLength() - (d1 + d2);

        // The pulley wheels are fixed 0.07 by 0.04 ellipses turned by 1.57 rad, close to 90
        // degrees.
        drawEllipseFromCenter(gl, p1.x, p1.y, 0.07, 0.04, 1.57);
        drawEllipseFromCenter(gl, p2.x, p2.y, 0.07, 0.04, 1.57);

        if (pulley.isSlackEnabled() && slack > 0) {
            // Draw each side with half of the slack
            drawRope(gl, a, p1, d1 + slack / 2);

            gl.glBegin(GL2.GL_LINE_STRIP);
            gl.glVertex2d(p1.x, p1.y);
            gl.glVertex2d(p2.x, p2.y);
            gl.glEnd();

            drawRope(gl, p2, b, d2 + slack / 2);
        } else {
            gl.glBegin(GL2.GL_LINE_STRIP);
            gl.glVertex2d(a.x, a.y);
            gl.glVertex2d(p1.x, p1.y);
            gl.glVertex2d(p2.x, p2.y);
            gl.glVertex2d(b.x, b.y);
            gl.glEnd();
        }

        setLineWidth(gl, old);
    }

    /**
     * Draws a given {@link SpindleJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param spindle
     *            The {@link SpindleJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawSpindleJoint(final GL2 gl, final SpindleJoint spindle, boolean mouseOver) {
        float old = setLineWidth(gl, spindle.getSize() * 2.0f);
        double thicken = spindle.getSize() * 0.03;

        Vector2 p1 = spindle.getAnchor1();
        Vector2 p2 = spindle.getAnchor2();

        Color c = spindle.getColor();
        gl.glColor4f(c.r, c.g, c.b, spindle.getOpacity() / 100.0f);

        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        // A body with no radius, no world or no fixtures is shown as a small square at the anchor
        // instead of a circle.
        if (spindle.getRadius1() == 0.0 || BodyAccess.worldOf(spindle.getBody1()) == null
                || spindle.getBody1().getFixtureCount() == 0) {
            fillRectangleFromCenter(gl, p1.x, p1.y, thicken, thicken);
        } else
            drawCircleFromCenter(gl, spindle.getRadius1(), spindle.getBody1().getWorldCenter().x,
                    spindle.getBody1().getWorldCenter().y, true, false);

        if (spindle.getRadius2() == 0.0 || BodyAccess.worldOf(spindle.getBody2()) == null
                || spindle.getBody2().getFixtureCount() == 0) {
            fillRectangleFromCenter(gl, p2.x, p2.y, thicken, thicken);
        } else
            drawCircleFromCenter(gl, spindle.getRadius2(), spindle.getBody2().getWorldCenter().x,
                    spindle.getBody2().getWorldCenter().y, true, false);

        if (spindle.getSpringConstant() != 0.0) {
            // Draw a spring to show stiffness
            double coilRadius = 0.021 * spindle.getSize();
            double l1 = 0.14 * spindle.getSize();
            // Worked numbers for size 1 and natural length 1: coilRadius 0.021, l1 0.14, freeSpace
            // min(0.315, 0.2) = 0.2, numCoils ceil(5 * 0.6 / 0.14) = 22.
            double freeSpace = Math.min(coilRadius * 15, spindle.getNaturalLength() / 5);
            // 5 times the number of coils that fit in the natural length
            int numCoils = (int) Math.ceil(5 * (spindle.getNaturalLength() - freeSpace * 2.0) / l1);

            // At least 10 points, so even short springs show a zigzag. The count comes from the
            // natural length, so stretching spreads the same points further apart.
            if (numCoils < 10)
                numCoils = 10;

            Vector2 a = p1.to(p2);
            double len = a.normalize();

            Vector2 b = a.getRightHandOrthogonalVector();
            // The straight ends are freeSpace long at each anchor; the zigzag points share what is
            // left of the current length.
            double step = (len - freeSpace * 2) / (numCoils - 1);
            Vector2 start = a.product(freeSpace).add(p1);
            Vector2 s;

            gl.glColor4f(c.r, c.g, c.b, 0.6f * spindle.getOpacity() / 100.0f);
            fillRectangleFromCenter(gl, p1.x, p1.y, 0.03, 0.03);
            fillRectangleFromCenter(gl, p2.x, p2.y, 0.03, 0.03);
            gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(p1.x, p1.y);
            gl.glVertex2d(start.x, start.y);
            s = b.product(l1 * 0.4).sum(a.product(step * 0.4)).add(start);
            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(s.x, s.y);
            start = s;
            for (int i = 1; i < numCoils - 1; i++) {
                Vector2 side;
                // Points alternate l1 / 2 to either side of the axis, with odd steps drawn fainter
                // than even ones.
                if ((i + 1) % 2 == 1) {
                    side = b.product(l1 * 0.5 * 1);
                } else {
                    side = b.product(l1 * 0.5 * -1);
                }

                if ((i + 1) % 2 == 1) {
                    gl.glColor4f(c.r, c.g, c.b, 0.3f * spindle.getOpacity() / 100.0f);
                } else {
                    gl.glColor4f(c.r, c.g, c.b, 0.8f * spindle.getOpacity() / 100.0f);
                }
                if (mouseOver)
                    setColor(gl, AppSettings.getSelectionColor());

                s = side.sum(a.product(step * (i + 0.5) + freeSpace)).add(p1);
                gl.glVertex2d(start.x, start.y);
                gl.glVertex2d(s.x, s.y);
                start = s;
            }

            gl.glColor4f(c.r, c.g, c.b, 0.6f * spindle.getOpacity() / 100.0f);
            if (mouseOver)
                setColor(gl, AppSettings.getSelectionColor());

            s = a.product(-freeSpace).add(p2);
            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(s.x, s.y);
            gl.glVertex2d(s.x, s.y);
            gl.glVertex2d(p2.x, p2.y);
            gl.glEnd();
        } else {
            gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(p1.x, p1.y);
            gl.glVertex2d(p2.x, p2.y);
            gl.glEnd();
        }

        setLineWidth(gl, old);
    }

    /**
     * Draws a rope of the given length between two points, sagging as a wave
     * when the length exceeds their distance
     */
    private final static void drawRope(final GL2 gl, final Vector2 p1, final Vector2 p2, final double length) {
        double l1 = 0.03;

        double freeSpace = 0.09;
        // number of segments that fit in the rope length
        int numCoils = (int) Math.ceil((length - freeSpace * 2.0) / l1);
        // The sine argument reaches 12 PI at the far end, which is six full periods along the
        // rope. Segment count for a rope of length 1: ceil((1 - 0.18) / 0.03) = 28.
        int waves = 12;

        Vector2 a = p1.to(p2);
        double len = a.normalize();
        Vector2 b = a.getRightHandOrthogonalVector();

        double step = (len - freeSpace * 2) / (numCoils - 1);
        double slack = (length - len);

        // When the length is not above the anchor distance there is no slack, and the rope is
        // drawn as one straight line.
        if (slack <= 0) {
            // taut rope
            gl.glBegin(GL2.GL_LINES);

            gl.glVertex2d(p1.x, p1.y);
            gl.glVertex2d(p2.x, p2.y);

            gl.glEnd();
            return;
        }
        double d = slack * 0.8;
        // sqrt(d^2 + 2 d len) is the remaining leg of a right triangle whose hypotenuse is len + d
        // and whose other leg is len. It is the sideways reach of the extra rope, shared out over
        // the waves. Example: len 1, slack 0.25 gives d = 0.2, sqrt(0.44) = 0.663, and an
        // amplitude of 0.8 * 0.663 / 12 = 0.044.
        double amplitude = 0.8 * Math.sqrt(d * d + 2.0 * d * len) / waves;

        Vector2 s;

        Vector2 start = a.product(freeSpace).add(p1);

        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(p1.x, p1.y);
        gl.glVertex2d(start.x, start.y);
        s = b.product(0.0).sum(a.product(step * 0.5)).add(start);
        gl.glVertex2d(start.x, start.y);
        gl.glVertex2d(s.x, s.y);

        start = s;
        for (int i = 1; i < numCoils - 1; i++) {
            s = b.product(amplitude * Math.sin(waves * i * Math.PI / numCoils))
                    .sum(a.product(step * (i + 0.5) + freeSpace)).add(p1);

            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(s.x, s.y);

            start = s;
        }

        s = a.product(-freeSpace).add(p2);
        gl.glVertex2d(start.x, start.y);
        gl.glVertex2d(s.x, s.y);
        gl.glVertex2d(s.x, s.y);
        gl.glVertex2d(p2.x, p2.y);
        gl.glEnd();
    }

    /**
     * Draws a given {@link RopeJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param rope
     *            The {@link RopeJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawRopeJoint(final GL2 gl, final RopeJoint rope, boolean mouseOver) {
        float old = setLineWidth(gl, rope.getSize() * 1.8f);

        Vector2 p1 = rope.getAnchor1();
        Vector2 p2 = rope.getAnchor2();

        Color c = rope.getColor();
        gl.glColor4f(c.r, c.g, c.b, rope.getOpacity() / 100.0f);

        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        // The drawn length is the rope's upper limit, so the rope sags whenever the anchors are
        // closer than that.
        double length = rope.getUpperLimit();

        drawRope(gl, p1, p2, length);

        double thicken = rope.getSize() * 0.03;
        fillRectangleFromCenter(gl, p1.x, p1.y, thicken, thicken);
        fillRectangleFromCenter(gl, p2.x, p2.y, thicken, thicken);

        setLineWidth(gl, old);
    }

    /**
     * Draws a given {@link SpringJoint}
     * 
     * @param gl
     *            The OpenGL context
     * @param spring
     *            The {@link SpringJoint} to be drawn
     * @param mouseOver
     *            The indicator on whether the object mouse is hovering over the
     *            given joint
     */
    public final static void drawSpringJoint(final GL2 gl, final SpringJoint spring, boolean mouseOver) {
        float old = setLineWidth(gl, spring.getSize() * 2.5f);
        Vector2 p1 = spring.getAnchor1();
        Vector2 p2 = spring.getAnchor2();
        Color c = spring.getColor();

        if (mouseOver)
            c = AppSettings.getSelectionColor();

        double coilRadius = 0.025 * spring.getSize();
        double l1 = 0.18 * spring.getSize();
        // Worked numbers for size 1 and natural length 1: freeSpace 0.075, l1 0.18, numCoils
        // ceil(5 * 0.85 / 0.18) = 24. As with the spindle, the count follows the natural length,
        // not the current distance.
        double freeSpace = coilRadius * 3.0;
        // 5 times the number of coils that fit in the natural length
        int numCoils = (int) Math.ceil(5 * (spring.getNaturalLength() - freeSpace * 2.0) / l1);

        if (numCoils < 10)
            numCoils = 10;

        Vector2 a = p1.to(p2);

        double len = a.normalize();
        Vector2 b = a.getRightHandOrthogonalVector();
        double step = (len - freeSpace * 2) / (numCoils - 1);
        Vector2 start = a.product(freeSpace).add(p1);
        Vector2 s;

        // Opacity combines the color's alpha with the joint opacity in percent: alpha 1 and
        // opacity 50 give 0.5. The straight ends use 60% of it, and the zigzag alternates between
        // 40% and 100%.
        float opacity = c.a * spring.getOpacity() / 100.0f;
        gl.glColor4f(c.r, c.g, c.b, 0.6f * opacity);

        double thicken = spring.getSize() * 0.03;
        fillRectangleFromCenter(gl, p1.x, p1.y, thicken, thicken);
        fillRectangleFromCenter(gl, p2.x, p2.y, thicken, thicken);

        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(p1.x, p1.y);
        gl.glVertex2d(start.x, start.y);

        s = b.product(l1 * 0.4).sum(a.product(step * 0.4)).add(start);
        gl.glVertex2d(start.x, start.y);
        gl.glVertex2d(s.x, s.y);

        start = s;
        for (int i = 1; i < numCoils - 1; i++) {
            Vector2 side;
            if ((i + 1) % 2 == 1) {
                side = b.product(l1 * 0.5 * 1);
            } else {
                side = b.product(l1 * 0.5 * -1);
            }

            if ((i + 1) % 2 == 1) {
                gl.glColor4f(c.r, c.g, c.b, opacity * 0.4f);
            } else {
                gl.glColor4f(c.r, c.g, c.b, opacity);
            }

            s = side.sum(a.product(step * (i + 0.5) + freeSpace)).add(p1);
            gl.glVertex2d(start.x, start.y);
            gl.glVertex2d(s.x, s.y);

            start = s;
        }

        gl.glColor4f(c.r, c.g, c.b, opacity * 0.6f);
        if (mouseOver)
            setColor(gl, AppSettings.getSelectionColor());

        s = a.product(-freeSpace).add(p2);
        gl.glVertex2d(start.x, start.y);
        gl.glVertex2d(s.x, s.y);
        gl.glVertex2d(s.x, s.y);
        gl.glVertex2d(p2.x, p2.y);
        gl.glEnd();

        setLineWidth(gl, old);
    }

    public final static String formatVector2(Vector2 v) {
        // The message pattern receives x as argument 0 and y as argument 1. MessageFormat formats
        // the Doubles in the default locale.
        return MessageFormat.format(Messages.lookup("canvas.vector.format"), Double.valueOf(v.x),
                Double.valueOf(v.y));
    }

    public static Texture createTextureFromIcon(GL2 gl, ImageIcon icon) {
        // A null icon gives a null texture instead of an exception.
        if (icon == null)
            return null;

        BufferedImage img = ImageUtilities.toBufferedImage(icon.getImage());

        return createTexture(gl, img);
    }

    public static Texture createTextureFromImage(GL2 gl, Image image) {
        if (image == null)
            return null;

        BufferedImage img = ImageUtilities.toBufferedImage(image);

        return createTexture(gl, img);
    }

    public static Texture createTexture(GL2 gl, BufferedImage image) {
        if (image == null)
            return null;

        // No mipmaps are built, so only the linear filters set below apply.
        Texture tex = AWTTextureIO.newTexture(gl.getGLProfile(), image, false);
        if (tex == null)
            return null;

        // Repeat wrapping lets texture coordinates outside 0 to 1 tile the image. The texture
        // fills pass world coordinates as texture coordinates, and those run well outside that
        // range.
        tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
        tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
        tex.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
        tex.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);

        return tex;
    }

    public static Texture createTexture(GL2 gl, TextureData data, boolean repeat) {
        Texture tex = TextureIO.newTexture(gl, data);
        if (tex == null)
            return null;

        // repeat chooses tiling; otherwise the edge texels are clamped.
        if (repeat) {
            tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_S, GL2.GL_REPEAT);
            tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_T, GL2.GL_REPEAT);
        } else {
            tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_S, GL2.GL_CLAMP);
            tex.setTexParameteri(gl, GL2.GL_TEXTURE_WRAP_T, GL2.GL_CLAMP);
        }

        tex.setTexParameteri(gl, GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
        tex.setTexParameteri(gl, GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);

        return tex;
    }

    /**
     * Internal function to fill one textured rect
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x offset of the rect
     * @param y
     *            The y offset of the rect
     * @param translated
     *            The vertices of the rectangle relative to the offset
     */
    private static final void fillRectTex(final GL2 gl, final double x, final double y,
            final Vector2[] translated) {
        // Corners are emitted as 3, 2, 1, 0, the reverse of the counterclockwise order in which
        // they are built. The texture coordinates are the corner offsets without x and y added, so
        // every tile gets the same texture coordinates.
        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2d(translated[3].x, translated[3].y);
        gl.glVertex2d(x + translated[3].x, y + translated[3].y);

        gl.glTexCoord2d(translated[2].x, translated[2].y);
        gl.glVertex2d(x + translated[2].x, y + translated[2].y);

        gl.glTexCoord2d(translated[1].x, translated[1].y);
        gl.glVertex2d(x + translated[1].x, y + translated[1].y);

        gl.glTexCoord2d(translated[0].x, translated[0].y);
        gl.glVertex2d(x + translated[0].x, y + translated[0].y);

        gl.glEnd();
    }

    /**
     * Fills a rectangle with texture tiles of the brush size
     * 
     * @param gl
     *            The OpenGL context
     * @param origin
     *            The center of the rectangle
     * @param width
     *            The width of the rectangle
     * @param height
     *            The height of the rectangle
     * @param brush
     *            The brush supplying the texture
     */
    public final static void fillRectWithTextureRepeat(final GL2 gl, final Vector2 origin, final double width,
            final double height, final Brush brush) {
        // Brush sizes are in pixels, and dividing by METER_TO_PIXEL turns them into world units.
        // Example: a 200 by 100 pixel brush at 100 becomes 2 by 1.
        final double scale = 1.0F / METER_TO_PIXEL;

        // The tile size is the brush size, but not more than the rectangle
        double w = brush.getWidth() * scale;
        double h = brush.getHeight() * scale;

        double tx = 2 * brush.getTranslationX() * brush.getScaleX() * scale / 2.0;
        double ty = 2 * brush.getTranslationY() * brush.getScaleY() * scale / 2.0;

        // The tile size is the brush size limited to the rectangle, then made one pixel smaller.
        // Example: a 2 by 1 brush on a 5 by 0.5 rectangle gives tiles of 1.99 by 0.49.
        double halfWidth = Math.min(w, width);
        double halfHeight = Math.min(h, height);

        // To avoid gaps between the tiles
        double r = scale;
        halfWidth -= r;
        halfHeight -= r;

        // If no tile size is left, the rectangle falls back to a plain fill in the current color,
        // without texture coordinates.
        if (halfWidth <= 0 || halfHeight <= 0) {
            fillRectangleFromCenter(gl, origin.x, origin.y, width, height);
            return;
        }

        final Vector2[] vertices = new Vector2[4];
        vertices[0] = new Vector2(-halfWidth / 2.0, -halfHeight / 2.0);// Left Bottom anchor
        vertices[1] = new Vector2(halfWidth / 2.0, -halfHeight / 2.0);
        vertices[2] = new Vector2(halfWidth / 2.0, halfHeight / 2.0);
        vertices[3] = new Vector2(-halfWidth / 2.0, halfHeight / 2.0);

        // Without repeat, only the single tile at the origin is drawn.
        if (!brush.isRepeat()) {
            fillRectTex(gl, origin.x, origin.y, vertices);
            return;
        }

        // Tile counts on each side of the origin tile. Example: width 5, tile 1.99, tx 0 gives
        // ceil((5 - 1.99) / 3.98) = ceil(0.756) = 1.
        int leftTiles = (int) Math.ceil((width - halfWidth - tx) / (2.0 * halfWidth));
        int bottomTiles = (int) Math.ceil((height - halfHeight - ty) / (2.0 * halfHeight));

        int rightTiles = (int) Math.ceil((width - halfWidth + tx) / (2.0 * halfWidth));
        int topTiles = (int) Math.ceil((height - halfHeight + ty) / (2.0 * halfHeight));

        for (int i = 0; i <= leftTiles; i++) {
            for (int j = 0; j <= bottomTiles; j++) {
                // i and j count tile steps from the origin; the tile at i = 0, j = 0 sits at the
                // origin itself.
                if (i == 0 & j == 0) {
                    fillRectTex(gl, origin.x, origin.y, vertices);
                } else {
                    fillRectTex(gl, origin.x + i * halfWidth, origin.y + j * halfHeight, vertices);
                    fillRectTex(gl, origin.x + i * halfWidth, origin.y + j * halfHeight, vertices);
                }
            }

            for (int j = 1; j <= topTiles; j++) {
                fillRectTex(gl, origin.x + i * halfWidth, origin.y - j * halfHeight, vertices);
                fillRectTex(gl, origin.x + i * halfWidth, origin.y - j * halfHeight, vertices);
            }
        }

        for (int i = 1; i <= rightTiles; i++) {
            for (int j = 0; j <= bottomTiles; j++) {
                fillRectTex(gl, origin.x - i * halfWidth, origin.y + j * halfHeight, vertices);
                fillRectTex(gl, origin.x - i * halfWidth, origin.y + j * halfHeight, vertices);
            }

            for (int j = 1; j <= topTiles; j++) {
                fillRectTex(gl, origin.x - i * halfWidth, origin.y - j * halfHeight, vertices);
                fillRectTex(gl, origin.x - i * halfWidth, origin.y - j * halfHeight, vertices);
            }
        }
    }

    /**
     * Fills a {@link Shape} with a texture, using the shape coordinates as
     * texture coordinates
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The shape to be filled
     * @param brush
     *            The brush used to fill the shape
     */
    public final static void fillShapeWithTexture(final GL2 gl, final Shape shape, final Brush brush) {
        // Texture coordinates come from the shape's own coordinates, except for slices, which map
        // into 0 to 1 around 0.5. The result depends on the texture matrix the caller has set.
        if (brush == null || brush.getTexture() == null)
            return;

        if (shape instanceof Ring)
            fillRingWithTexture(gl, (Ring) shape);
        else if (shape instanceof Circle)
            fillCircleWithTexture(gl, (Circle) shape);
        else if (shape instanceof Rectangle)
            fillRectangleWithTexture(gl, (Rectangle) shape);
        else if (shape instanceof Polygon)
            fillPolygonWithTexture(gl, (Polygon) shape);
        else if (shape instanceof Segment) {
            // segments are not filled
        } else if (shape instanceof Ellipse) {
            fillEllipseFromLeftWithTexture(gl, (Ellipse) shape);
        } else if (shape instanceof Slice) {
            fillSliceFromCentreWithTexture(gl, (Slice) shape);
        } else if (shape instanceof Parabola) {
            fillParabolaWithTexture(gl, (Parabola) shape);
        } else if (shape instanceof Capsule) {
            fillCapsuleWithTexture(gl, (Capsule) shape);
        }
    }

    /**
     * Fills a circle with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param r
     *            Circle to be filled
     */
    private final static void fillCircleWithTexture(final GL2 gl, final Circle r) {
        double radius = r.getRadius();
        Vector2 d = r.getCenter();
        double cx = d.x;
        double cy = d.y;

        double cosval = COS_STEP;
        double sinval = SIN_STEP;

        double x = radius;
        double y = 0;

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        // Texture coordinates equal the vertex positions, so the texture matrix decides the
        // mapping.
        gl.glTexCoord2d(cx, cy);
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= SEGMENTS; i++) {
            gl.glTexCoord2d(x + cx, y + cy);
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glEnd();
    }

    /**
     * Fills a rectangle with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param rect
     *            The rectangle to be filled
     */
    private final static void fillRectangleWithTexture(final GL2 gl, final Rectangle rect) {
        Vector2[] vertices = rect.getVertices();

        gl.glBegin(GL2.GL_QUADS);
        gl.glTexCoord2d(vertices[3].x, vertices[3].y);
        gl.glVertex2d(vertices[3].x, vertices[3].y);

        gl.glTexCoord2d(vertices[2].x, vertices[2].y);
        gl.glVertex2d(vertices[2].x, vertices[2].y);

        gl.glTexCoord2d(vertices[1].x, vertices[1].y);
        gl.glVertex2d(vertices[1].x, vertices[1].y);

        gl.glTexCoord2d(vertices[0].x, vertices[0].y);
        gl.glVertex2d(vertices[0].x, vertices[0].y);

        gl.glEnd();
    }

    /**
     * Fills an ellipse with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The {@link Shape} to be filled
     */
    private final static void fillEllipseFromLeftWithTexture(final GL2 gl, final Ellipse shape) {
        double a = shape.getWidth();
        double b = shape.getHeight();
        Vector2 d = shape.getCenter();

        double cx = d.x;
        double cy = d.y;

        double r = shape.getRotationAngle();
        double cosval = COS_STEP;
        double sinval = SIN_STEP;

        double cosq = Math.cos(r);
        double sinq = Math.sin(r);

        double x = a / 2;
        double y = 0;

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glTexCoord2d(cx, cy);
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= SEGMENTS; i++) {
            // The unit step is applied to a circle of radius a / 2. Multiplying y by b / a
            // squashes it to half height b / 2 before the rotation. Example: a = 4 and b = 2 at 90
            // degrees give y = 2 * 2 / 4 = 1.
            double l = x * cosq - y * b / a * sinq;
            double k = x * sinq + y * b / a * cosq;
            gl.glTexCoord2d(l + cx, k + cy);
            gl.glVertex2d(l + cx, k + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glEnd();
    }

    /**
     * Fills a polygon with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The {@link Shape} to be filled
     */
    private final static void fillPolygonWithTexture(final GL2 gl, final Polygon shape) {
        Vector2[] vertices = shape.getVertices();

        gl.glBegin(GL2.GL_POLYGON);
        for (int i = 0; i < vertices.length; i++) {
            Vector2 d = vertices[i];
            gl.glTexCoord2d(d.x, d.y);
            gl.glVertex2d(d.x, d.y);
        }
        gl.glEnd();
    }

    /**
     * Fills a {@link Slice} mapping the center of the shape to the center of
     * the texture
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The {@link Shape} to be filled
     */
    private final static void fillSliceFromCentreWithTexture(final GL2 gl, final Slice shape) {
        double r = shape.getSliceRadius();
        double theta = shape.getTheta();
        Vector2 d = shape.getCircleCenter();

        double cx = d.x;
        double cy = d.y;

        double angle = -shape.getRotationAngle();

        int numSegments = SEGMENTS / 2;
        double cosval = Math.cos(theta / numSegments);
        double sinval = Math.sin(theta / numSegments);
        double x = r * Math.cos(angle + theta / 2);
        double y = -r * Math.sin(angle + theta / 2);

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glTexCoord2d(0.5, 0.5);
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= numSegments; i++) {
            // The texture's center sits at the slice's apex and the radius maps to 0.5, so a full
            // circle would just fill the 0 to 1 square.
            gl.glTexCoord2d(0.5 + 0.5 * x / r, 0.5 + 0.5 * y / r);
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glEnd();
    }

    /**
     * Fills a parabola with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param shape
     *            The {@link Shape} to be filled
     */
    private final static void fillParabolaWithTexture(final GL2 gl, final Parabola shape) {
        double f = shape.getFocalDistance();
        double xval = shape.getWidth();
        double maxY = shape.getHalfHeight();

        double cx = shape.getVertex().x;
        double cy = shape.getVertex().y;

        double yval = -maxY;

        final int numSegments = 20;

        final double increaseStep = 2 * maxY / numSegments;

        gl.glBegin(GL2.GL_POLYGON);

        gl.glTexCoord2d(cx + xval, cy + yval);
        gl.glVertex2d(cx + xval, cy + yval);

        for (int i = 0; i <= numSegments; i++) {
            gl.glTexCoord2d(cx + xval, cy + yval);
            gl.glVertex2d(cx + xval, cy + yval);

            yval += increaseStep;
            // f must not be 0.
            xval = yval * yval / (4 * f);
        }
        gl.glEnd();
    }

    /**
     * Fill the circular region with center (cx,cy),radius(r) spread over the
     * sweep angle with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            center x coordinate of the {@link Circle} which is drawn
     * @param cy
     *            center y coordinate of the {@link Circle} which is drawn
     * @param r
     *            radius of the {@link Circle} which is drawn
     * @param theta
     *            sweep angle of the {@link Circle} which is drawn
     * @param angle
     *            starting angle of the {@link Circle} which is drawn
     */
    private final static void fillSliceFromCentreWithTexture(final GL2 gl, final double cx, final double cy,
            final double r, final double theta, final double angle) {
        int numSegments = SEGMENTS / 2;

        double cosval = Math.cos(theta / numSegments);
        double sinval = Math.sin(theta / numSegments);

        double x = r * Math.cos(angle + theta / 2);
        double y = -r * Math.sin(angle + theta / 2);

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        gl.glTexCoord2d(cx, cy);
        gl.glVertex2d(cx, cy);
        for (int i = 0; i <= numSegments; i++) {
            gl.glTexCoord2d(x + cx, y + cy);
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;
        }
        gl.glEnd();
    }

    /**
     * Fills a {@link Capsule} with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param capsule
     *            The {@link Capsule} to be drawn
     */
    private final static void fillCapsuleWithTexture(final GL2 gl, final Capsule capsule) {
        double theta = capsule.getRotationAngle();
        double capsuleLength = capsule.getLength();
        double circularCapRadius = capsule.getCapRadius();
        double capsuleDepth = capsuleLength - 2 * circularCapRadius;

        double costheta = Math.cos(theta);
        double sintheta = Math.sin(theta);

        double cx = capsule.getCenter().x;
        double cy = capsule.getCenter().y;

        // Two caps
        double x = -capsuleDepth / 2;
        double y = 0;
        fillSliceFromCentreWithTexture(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + Math.PI);

        x = capsuleDepth / 2;
        y = 0;
        fillSliceFromCentreWithTexture(gl, cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta),
                circularCapRadius, Math.PI, -theta + 0);

        gl.glBegin(GL2.GL_QUADS);

        x = -capsuleDepth / 2;
        y = circularCapRadius;
        gl.glTexCoord2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = circularCapRadius;
        gl.glTexCoord2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glTexCoord2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        x = -capsuleDepth / 2;
        y = -circularCapRadius;
        gl.glTexCoord2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));
        gl.glVertex2d(cx + (x * costheta - y * sintheta), cy + (x * sintheta + y * costheta));

        gl.glEnd();
    }

    /**
     * Fills the band of a ring with texture
     * 
     * @param gl
     *            The OpenGL context
     * @param ring
     *            The {@link Ring} to be filled
     */
    public final static void fillRingWithTexture(final GL2 gl, final Ring ring) {
        double r = ring.getRadius();
        Vector2 d = ring.getCenter();

        double cx = d.x;
        double cy = d.y;

        double cosval = COS_STEP;
        double sinval = SIN_STEP;

        double x = r;
        double y = 0;
        double sx = r * 0.85;
        double sy = 0;

        gl.glTexCoord2d(r, 0);
        gl.glVertex2d(r, 0);
        gl.glTexCoord2d(r * 0.90, 0);
        gl.glVertex2d(r * 0.90, 0);
        // Get all the vertices for the outer circle and inner circle together
        gl.glBegin(GL2.GL_QUAD_STRIP);
        for (int i = 0; i <= SEGMENTS; i++) {
            gl.glTexCoord2d(x + cx, y + cy);
            gl.glVertex2d(x + cx, y + cy);
            double t = x;
            x = cosval * x - sinval * y;
            y = sinval * t + cosval * y;

            t = sx;
            sx = cosval * sx - sinval * sy;
            sy = sinval * t + cosval * sy;

            gl.glTexCoord2d(sx + cx, sy + cy);
            gl.glVertex2d(sx + cx, sy + cy);
        }

        gl.glEnd();
    }

    /**
     * Draws a rounded corner from start angle to endAngle around the center
     * 
     * @param gl
     *            The OpenGL context
     * @param cx
     *            The x coordinate of the center from where the corner is drawn
     * @param cy
     *            The y coordinate of the center from where the corner is drawn
     * @param startAngle
     *            The starting angle in radians
     * @param endAngle
     *            The ending angle in radians
     * @param r
     *            The radius of the rounded corner
     * @param steps
     *            The number of steps used to construct the corner
     */
    public static void drawRoundedCorner(final GL2 gl, final double cx, final double cy, double startAngle,
            double endAngle, final double r, final double steps) {
        // The angles are swapped so the loop always walks upward.
        if (endAngle < startAngle) {
            double t = startAngle;
            startAngle = endAngle;
            endAngle = t;
        }

        // A quarter turn in 5 steps gives 18 degrees per step.
        final double stepSize = (endAngle - startAngle) / steps;
        gl.glBegin(GL2.GL_LINES);
        for (double i = startAngle; i <= endAngle - stepSize; i += stepSize) {
            gl.glVertex2d(Math.cos(i) * r + cx, Math.sin(i) * r + cy);
            gl.glVertex2d(Math.cos(i + stepSize) * r + cx, Math.sin(i + stepSize) * r + cy);
        }
        gl.glEnd();
    }

    /**
     * Draws a rounded outline of rectangle given corner origin x,y
     * ,width,height
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the corner
     * @param y
     *            The y coordinate of the corner
     * @param width
     *            The width of the rectangle in the X axis
     * @param height
     *            The height of the rectangle in the Y axis
     * @param r
     *            The radius of the rounded rectangle
     */
    public static void drawRoundedRectangle(final GL2 gl, final double x, final double y, final double width,
            final double height, final double r) {
        double degree1 = 0;
        double degree2 = Math.PI / 2;
        double degree3 = 3 * Math.PI / 2;
        double degree4 = Math.PI;

        final int steps = 5;
        // x and y are the bottom left corner with y pointing up, so the top edge is at y + height.
        // Each straight edge is shortened by r at both ends to leave room for the corner arcs.
        drawLine(gl, x + r, y + height, x + width - r, y + height);
        drawLine(gl, x + width, y + height - r, x + width, y + r);
        drawLine(gl, x + width - r, y, x + r, y);
        drawLine(gl, x, y + r, x, y + height - r);

        // Corner arcs by quadrant: top left PI / 2 to PI, top right 0 to PI / 2, bottom right 3 PI
        // / 2 to 2 PI, bottom left PI to 3 PI / 2.
        drawRoundedCorner(gl, x + r, y + height - r, degree2, degree4, r, steps);
        drawRoundedCorner(gl, x + width - r, y + height - r, degree1, degree2, r, steps);
        drawRoundedCorner(gl, x + width - r, y + r, degree3, 2 * Math.PI, r, steps);
        drawRoundedCorner(gl, x + r, y + r, degree4, degree3, r, steps);
    }

    /**
     * Draws a filled rounded rectangle given origin x,y of a corner of the
     * rectangle with width and height with rounded radius
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the corner
     * @param y
     *            The y coordinate of the corner
     * @param width
     *            The width of the rectangle in the X axis
     * @param height
     *            The height of the rectangle in the Y axis
     * @param r
     *            The radius of the rounded rectangle
     */
    public static void drawFilledRoundedRectangle(final GL2 gl, final double x, final double y, final double width,
            final double height, final double r) {

        // angles in radian
        double degree1 = 0;
        double degree2 = Math.PI / 2;
        double degree3 = 3 * Math.PI / 2;
        double degree4 = Math.PI;

        // number of steps to draw a rounded corner 1/4 circle
        final int steps = 5;

        // A cross of three rectangles: a full width band leaving r free at top and bottom, and two
        // strips of height r inset by r. The corner fans fill the four squares left over. Example:
        // 100 by 40 with r = 5 gives a 100 by 30 band and two 90 by 5 strips.
        drawFilledRectangle(gl, x, y + r, width, height - 2 * r);
        drawFilledRectangle(gl, x + r, y, width - 2 * r, r);
        drawFilledRectangle(gl, x + r, y + height - r, width - 2 * r, r);

        // fill the four rounded corners
        drawFilledRoundedCorner(gl, x + r, y + height - r, degree2, degree4, r, steps);
        drawFilledRoundedCorner(gl, x + width - r, y + height - r, degree1, degree2, r, steps);
        drawFilledRoundedCorner(gl, x + width - r, y + r, degree3, 2 * Math.PI, r, steps);
        drawFilledRoundedCorner(gl, x + r, y + r, degree4, degree3, r, steps);
    }

    /**
     * Draws a tooltip with the given lines near the mouse position
     * 
     * @param gl
     *            The OpenGL context
     * @param lines
     *            The lines of text
     * @param mouseX
     *            The mouse x position in pixels
     * @param mouseY
     *            The mouse y position in pixels
     * @param shadowColor
     *            Unused
     * @param fillColor
     *            Unused
     */
    public static void drawToolTip(GL2 gl, String[] lines, int mouseX, int mouseY, Color shadowColor, Color fillColor) {
        // Mouse coordinates arrive with the origin at the top left and y pointing down. These
        // lines move them to the canvas center with y pointing up. Example: canvas 800 by 600 and
        // mouse (100, 100) give (-300, 200).
        mouseX = mouseX - canvasWidth / 2;
        mouseY = canvasHeight / 2 - mouseY;

        // background color
        Color background = new Color(AppSettings.themeIds[0]);

        // foreground color
        Color foreground = new Color(AppSettings.themeIds[3]);

        /* Get the alpha channel */
        float alpha = background.a;

        /* Limit the alpha channel */
        background.a = Math.min(background.a, 0.8f);

        TextRenderer textRenderer = normalTextRenderer.getTextRenderer();

        int p = 5; // corner radius of the tooltip
        final int a = 2 * p; // width of the arrow
        final int b = 5 * p; // height of arrow
        final int c = p; // translation of arrow from side

        // used to turn the background on or off
        boolean useBackground = (background != null);

        // temporary variables for string size
        int w = 0;
        int h = 0;

        // compute the string render size
        for (String str : lines) {
            if (str == null || str.isEmpty())
                continue;
            Rectangle2D bounds = textRenderer.getBounds(str);
            w = (int) Math.max(w, bounds.getWidth());
            // Each line adds its height plus 6 pixels of spacing. Null or empty lines take no
            // room.
            h += bounds.getHeight() + 6;
        }

        // pad the text area
        w = w + 12;
        h = h + 6;

        // determine which side to place the tooltip
        int direction = 0;
        // The box goes to the side with room. If it would pass the right edge it moves left of the
        // cursor; if it would pass the top it goes below. Direction 1 is left and above, 2 right
        // and above, 3 right and below, 4 left and below.
        if (mouseX + w > canvasWidth / 2) {
            if (mouseY + h > canvasHeight / 2) {
                direction = 4;
            } else {
                direction = 1;
            }

        } else {
            if (mouseY + h > canvasHeight / 2) {
                direction = 3;
            } else {
                direction = 2;
            }

        }

        // position the tooltip at the mouse cursor
        switch (direction) {
        case 1:
            // Each case shifts the box so that the tip of its arrow, p + c + a = 20 pixels in from
            // the near side and b away from the box edge, lands exactly on the cursor.
            mouseX = mouseX - w + (p + c + a);
            mouseY += b;
            break;
        case 2:
            mouseX = mouseX - (p + c + a);
            mouseY += b;
            break;
        case 3:
            mouseY -= (h + b);
            mouseX = mouseX - (p + c + a);
            break;
        case 4:
            mouseY -= (h + b);
            mouseX = mouseX - w + (p + c + a);
            break;
        default:
            break;
        }

        if (useBackground) {
            // The background and the following outline use square corners
            p = 0;

            // p was just set to 0, so the rounded pieces here and the corner outlines below have
            // zero radius, and the box gets square corners.
            setColor(gl, background);
            drawFilledRectangle(gl, mouseX, mouseY + p, w, h - 2 * p);
            drawFilledRectangle(gl, mouseX + p, mouseY, w - 2 * p, p);
            drawFilledRectangle(gl, mouseX + p, mouseY + h - p, w - 2 * p, p);
            drawFilledRoundedCorner(gl, mouseX + p, mouseY + h - p, Math.PI / 2, Math.PI, p, 5);
            drawFilledRoundedCorner(gl, mouseX + w - p, mouseY + h - p, 0, Math.PI / 2, p, 5);
            drawFilledRoundedCorner(gl, mouseX + w - p, mouseY + p, 3 * Math.PI / 2, 2 * Math.PI, p, 5);
            drawFilledRoundedCorner(gl, mouseX + p, mouseY + p, Math.PI, 3 * Math.PI / 2, p, 5);

            setColor(gl, foreground);
        }

        // drawing the corners of tooltip shape
        drawRoundedCorner(gl, mouseX + p, mouseY + h - p, Math.PI / 2, Math.PI, p, 5);
        drawRoundedCorner(gl, mouseX + w - p, mouseY + h - p, 0, Math.PI / 2, p, 5);
        drawRoundedCorner(gl, mouseX + w - p, mouseY + p, 3 * Math.PI / 2, 2 * Math.PI, p, 5);
        drawRoundedCorner(gl, mouseX + p, mouseY + p, Math.PI, 3 * Math.PI / 2, p, 5);

        switch (direction) {
        case 0:
            // four borders of tooltip
            drawLine(gl, mouseX + p, mouseY + h, mouseX + w - p, mouseY + h);
            drawLine(gl, mouseX + w, mouseY + h - p, mouseX + w, mouseY + p);
            drawLine(gl, mouseX, mouseY + p, mouseX, mouseY + h - p);
            drawLine(gl, mouseX + w - p, mouseY, mouseX + p, mouseY);
            break;
        case 1:
            // arrow below the tooltip, near the right side
            if (useBackground) {
                setColor(gl, background);
                // The arrow fill is a right triangle reaching from the box's bottom edge down to
                // the cursor.
                drawFilledTriangle(gl, mouseX + w - p - a - c, mouseY, mouseX + w - p - a - c, mouseY - b, mouseX + w - p - c, mouseY);

                setColor(gl, foreground);
            }

            drawLine(gl, mouseX + p, mouseY + h, mouseX + w - p, mouseY + h);
            drawLine(gl, mouseX + w, mouseY + h - p, mouseX + w, mouseY + p);
            drawLine(gl, mouseX, mouseY + p, mouseX, mouseY + h - p);
            // The bottom edge is drawn in two parts, leaving a gap where the arrow joins.
            drawLine(gl, mouseX + w - p - a - c, mouseY, mouseX + p, mouseY);
            drawLine(gl, mouseX + w - p - c, mouseY, mouseX + w - p, mouseY);

            // the border of the arrow
            drawLine(gl, mouseX + w - p - a - c, mouseY, mouseX + w - p - a - c, mouseY - b);
            drawLine(gl, mouseX + w - p - a - c, mouseY - b, mouseX + w - p - c, mouseY);
            break;
        case 2:
            // arrow below the tooltip, near the left side
            if (useBackground) {
                setColor(gl, background);
                drawFilledTriangle(gl, mouseX + p + a + c, mouseY, mouseX + p + a + c, mouseY - b, mouseX + p + c, mouseY);

                setColor(gl, foreground);
            }

            drawLine(gl, mouseX + p, mouseY + h, mouseX + w - p, mouseY + h);
            drawLine(gl, mouseX + w, mouseY + h - p, mouseX + w, mouseY + p);
            drawLine(gl, mouseX, mouseY + p, mouseX, mouseY + h - p);
            drawLine(gl, mouseX + w - p, mouseY, mouseX + p + a + c, mouseY);
            drawLine(gl, mouseX + p, mouseY, mouseX + p + c, mouseY);

            // the border of the arrow
            drawLine(gl, mouseX + p + a + c, mouseY, mouseX + p + a + c, mouseY - b);
            drawLine(gl, mouseX + p + a + c, mouseY - b, mouseX + p + c, mouseY);
            break;
        case 3:
            // arrow above the tooltip, near the left side
            if (useBackground) {
                setColor(gl, background);
                drawFilledTriangle(gl, mouseX + p + a + c, mouseY + h, mouseX + p + a + c, mouseY + h + b, mouseX + p + c, mouseY + h);

                setColor(gl, foreground);
            }

            drawLine(gl, mouseX + p, mouseY, mouseX + w - p, mouseY);
            drawLine(gl, mouseX + w, mouseY + h - p, mouseX + w, mouseY + p);
            drawLine(gl, mouseX, mouseY + p, mouseX, mouseY + h - p);
            drawLine(gl, mouseX + w - p, mouseY + h, mouseX + p + a + c, mouseY + h);
            drawLine(gl, mouseX + p, mouseY + h, mouseX + p + c, mouseY + h);

            // the border of the arrow
            drawLine(gl, mouseX + p + a + c, mouseY + h, mouseX + p + a + c, mouseY + h + b);
            drawLine(gl, mouseX + p + a + c, mouseY + h + b, mouseX + p + c, mouseY + h);
            break;

        case 4:
            // arrow above the tooltip, near the right side
            if (useBackground) {
                setColor(gl, background);
                drawFilledTriangle(gl, mouseX + w - p - a - c, mouseY + h, mouseX + w - p - a - c, mouseY + h + b, mouseX + w - p - c, mouseY + h);

                setColor(gl, foreground);
            }

            drawLine(gl, mouseX + p, mouseY, mouseX + w - p, mouseY);
            drawLine(gl, mouseX + w, mouseY + h - p, mouseX + w, mouseY + p);
            drawLine(gl, mouseX, mouseY + p, mouseX, mouseY + h - p);
            drawLine(gl, mouseX + w - p - a - c, mouseY + h, mouseX + p, mouseY + h);
            drawLine(gl, mouseX + w - p - c, mouseY + h, mouseX + w - p, mouseY + h);

            // the border of the arrow
            drawLine(gl, mouseX + w - p - a - c, mouseY + h, mouseX + w - p - a - c, mouseY + h + b);
            drawLine(gl, mouseX + w - p - a - c, mouseY + h + b, mouseX + w - p - c, mouseY + h);
            break;
        default:
            break;
        }

        // Text rendering in window coordinates
        int xoff = mouseX + (canvasWidth / 2 + 6);
        // These convert back to window pixels. yoff starts at the top of the box; each line moves
        // it down by its height plus 6 and is drawn 3 pixels above that.
        int yoff = mouseY + (canvasHeight / 2 + h);
        Color shadow = new Color(AppSettings.themeIds[1]);

        textRenderer.beginRendering(canvasWidth, canvasHeight);
        textRenderer.setColor(shadow.toAWTColor());

        for (String str : lines) {
            if (str == null || str.isEmpty())
                continue;
            Rectangle2D bounds = textRenderer.getBounds(str);

            yoff = (int) (yoff - (bounds.getHeight() + 6.0));
            textRenderer.draw(str, xoff, yoff + 3);
        }

        textRenderer.endRendering();
        background.a = alpha;
    }

    /**
     * Draws a filled rounded tooltip given a corner x,y of the tooltip with
     * width and height with rounded radius and side of the arrow
     * 
     * @param gl
     *            The OpenGL context
     * @param x
     *            The x coordinate of the corner
     * @param y
     *            The y coordinate of the corner
     * @param width
     *            The width of the rectangle in the X axis
     * @param height
     *            The height of the rectangle in the Y axis
     * @param r
     *            The radius of the rounded rectangle
     * @param side
     *            The side of the arrow
     */
    public static void drawFilledTooltip(final GL2 gl, final int x, final int y, final int width,
            final int height, final int r, final int side) {
        // angles in radian
        double degree1 = 0;
        double degree2 = Math.PI / 2;
        double degree3 = 3 * Math.PI / 2;
        double degree4 = Math.PI;

        // number of steps to draw a rounded corner 1/4 circle
        final int steps = 5;

        drawFilledRectangle(gl, x, y + r, width, height - 2 * r);
        drawFilledRectangle(gl, x + r, y, width - 2 * r, r);
        drawFilledRectangle(gl, x + r, y + height - r, width - 2 * r, r);
        // fill the four rounded corners
        drawFilledRoundedCorner(gl, x + r, y + height - r, degree2, degree4, r, steps);
        drawFilledRoundedCorner(gl, x + width - r, y + height - r, degree1, degree2, r, steps);
        drawFilledRoundedCorner(gl, x + width - r, y + r, degree3, 2 * Math.PI, r, steps);
        drawFilledRoundedCorner(gl, x + r, y + r, degree4, degree3, r, steps);

        // The arrow is 3r wide and 7r tall, inset r from the corner. Example: r = 4 gives 12, 28
        // and 4. side 0 and 1 put it near the right, 2 near the left, and other values draw no
        // arrow.
        int a = r * 3;
        int b = r * 7;
        int c = r * 1;

        switch (side) {
        case 0:
        case 1:
            drawFilledTriangle(gl, (x + width) - r - a - c, y, (x + width) - r - a - c, y - b, (x + width) - r
                    - c, y);
            break;
        case 2:
            drawFilledTriangle(gl, x + r + a + c, y, x + r + a + c, y - b, x + r + c, y);
            break;
        default:
        }
    }

    /**
     * Draw a simple line from point1 to point2
     * 
     * @param gl
     *            The OpenGL context
     */
    public static void drawLine(final GL2 gl, final double x1, final double y1, final double x2, final double y2) {
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x1, y1);
        gl.glVertex2d(x2, y2);
        gl.glEnd();
    }

    public static void drawLineStrip(final GL2 gl, Vector2[] path) {
        // Draw a series of lines connecting the given non-null points
        gl.glBegin(GL2.GL_LINE_STRIP);
        // Null points are skipped, so the strip joins the points on either side of a gap.
        for (Vector2 p : path) {
            if (p != null)
                gl.glVertex2d(p.x, p.y);
        }
        gl.glEnd();
    }

    /**
     * len must not exceed the length of either array.
     */
    public static void drawLineStrip(final GL2 gl, final double[] pathx, final double[] pathy, final int len) {
        gl.glBegin(GL2.GL_LINE_STRIP);
        for (int i = 0; i < len; i++) {
            gl.glVertex2d(pathx[i], pathy[i]);
        }
        gl.glEnd();
    }

    public static void drawLineStrip(final GL2 gl, Vector2[] path, int len, int width) {
        // len is capped at the array length. With fewer than 2 points there is no direction to
        // offset along.
        int length = Math.min(path.length, len);
        if (length < 2)
            return;
        // Half the width in world units. Example: 4 pixels at scale 100 gives 0.02.
        double newWidth = width / scaleFactor / 2.0;

        // the start segment normal
        Vector2 a = path[0].to(path[1]).right().getNormalized();
        Vector2 b = a;
        // dyn4j's add changes a in place and returns it. Here a and b are the same object, so the
        // sum is 2a and normalizing gives back a's direction.
        Vector2 bisector = (a.add(b)).getNormalized().multiply(newWidth);
        gl.glBegin(GL2.GL_QUAD_STRIP);
        gl.glVertex2d(path[0].x - bisector.x, path[0].y - bisector.y);
        gl.glVertex2d(path[0].x + bisector.x, path[0].y + bisector.y);
        for (int i = 1; i < length - 1; i++) {
            b = path[i].to(path[i + 1]).right().getNormalized();
            // At inner points the offset follows the bisector of the two neighboring segment
            // normals. add modifies a, and the next line replaces a with b, so the modified a is
            // not read again.
            bisector = (a.add(b)).getNormalized().multiply(newWidth);
            gl.glVertex2d(path[i].x - bisector.x, path[i].y - bisector.y);
            gl.glVertex2d(path[i].x + bisector.x, path[i].y + bisector.y);
            a = b;
        }
        // At the last point a and b are the same vector again, so the end uses the last segment's
        // normal.
        bisector = (a.add(b)).getNormalized().multiply(newWidth);
        gl.glVertex2d(path[length - 1].x - bisector.x, path[length - 1].y - bisector.y);
        gl.glVertex2d(path[length - 1].x + bisector.x, path[length - 1].y + bisector.y);
        gl.glEnd();
    }

    /**
     * Draw a simple Triangle given the three corner coordinates
     * 
     * @param gl
     *            The OpenGL context
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     * @param x3
     * @param y3
     */
    public static void drawTriangle(final GL2 gl, final double x1, final double y1, final double x2, final double y2,
            final double x3, final double y3) {
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(x3, y3);
        gl.glVertex2d(x2, y2);
        gl.glVertex2d(x1, y1);
        gl.glEnd();
    }

    public static void fillTriangle(final GL2 gl, final double x1, final double y1, final double x2, final double y2,
            final double x3, final double y3) {
        gl.glBegin(GL2.GL_POLYGON);
        gl.glVertex2d(x3, y3);
        gl.glVertex2d(x2, y2);
        gl.glVertex2d(x1, y1);
        gl.glEnd();
    }

    public static void drawRectangle(final GL2 gl, final double x, final double y, final double w, final double h) {
        drawLine(gl, x, y, x + w, y);
        drawLine(gl, x, y, x, y + h);
        drawLine(gl, x + w, y, x + w, y + h);
        drawLine(gl, x, y + h, x + w, y + h);
    }

    public static void drawBlendedFilledRect(final GL2 gl, final int x1, final int y1, final int x2, final int y2,
            final float c1[], final float c2[], final float c3[], final float c4[]) {
        // x2 and y2 are added to x1 and y1, so they act as width and height. Colors by corner: c1
        // at (x1, y1), c4 at (x1, y1 + y2), c3 at the far corner, c2 at (x1 + x2, y1). GL blends
        // between them across the quad.
        gl.glBegin(GL2.GL_QUADS);
        gl.glColor4fv(c1, 0);
        gl.glVertex2f(x1, y1);
        gl.glColor4fv(c4, 0);
        gl.glVertex2f(x1, y1 + y2);
        gl.glColor4fv(c3, 0);
        gl.glVertex2f(x1 + x2, y1 + y2);
        gl.glColor4fv(c2, 0);
        gl.glVertex2f(x1 + x2, y1);
        gl.glEnd();
    }

    public static void drawBevelRectangle(final GL2 gl, final double x, final double y, final double w, final double h,
            final float topColor[], final float bottomColor[]) {

        // topColor draws the edges at y and at x + w; bottomColor draws the edges at y + h and at
        // x.
        gl.glColor4fv(topColor, 0);
        gl.glBegin(GL2.GL_LINES);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x + w, y);

        gl.glVertex2d(x + w, y);
        gl.glVertex2d(x + w, y + h);

        gl.glColor4fv(bottomColor, 0);
        gl.glVertex2d(x + w + 1.0, y + h);
        gl.glVertex2d(x, y + h);

        gl.glVertex2d(x, y + h);
        gl.glVertex2d(x, y);

        gl.glEnd();

    }

    public static void drawBevelCircle(final GL2 gl, final int cx, final int cy, final double r, final float topColor[],
            final float bottomColor[]) {
        double start = 2 * Math.PI;
        // 18 steps of 20 degrees each.
        double incr = 2 * Math.PI / 18.0;

        if (topColor != null)
            gl.glColor4fv(topColor, 0);
        gl.glBegin(GL2.GL_LINE_LOOP);
        gl.glVertex2d(r + cx, 0 + cy);
        for (double i = 0; i <= start; i += incr) {
            gl.glVertex2d(Math.cos(i) * r + cx + 0.5, Math.sin(i) * r + cy + 0.5);
        }
        gl.glEnd();

    }

    public static void drawFilledTriangle(final GL2 gl, final int x1, final int y1, final int x2, final int y2,
            final int x3, final int y3) {

        gl.glBegin(GL2.GL_TRIANGLES);
        gl.glVertex2f(x3, y3);
        gl.glVertex2f(x2, y2);
        gl.glVertex2f(x1, y1);
        gl.glEnd();
    }

    public static void drawFilledRoundedCorner(final GL2 gl, final double cx, final double cy, double startAngle,
            double endAngle, final double r, final double steps) {
        if (endAngle < startAngle) {
            double t = startAngle;
            startAngle = endAngle;
            endAngle = t;
        }

        final double stepSize = (endAngle - startAngle) / steps;
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        // The fan runs from the center through the start point and each later step, giving a
        // filled sector between the two angles.
        gl.glVertex2d(cx, cy);
        gl.glVertex2d(Math.cos(startAngle) * r + cx, Math.sin(startAngle) * r + cy);

        for (double i = startAngle; i <= endAngle - stepSize; i += stepSize) {
            gl.glVertex2d(Math.cos(i + stepSize) * r + cx, Math.sin(i + stepSize) * r + cy);
        }
        gl.glEnd();
    }

    public static void drawFilledCircle(final GL2 gl, final double cx, final double cy, final double r,
            final float color[]) {
        double steps;

        double start = 2 * Math.PI;
        steps = 54;
        // 54 steps of about 6.7 degrees, each drawn as its own triangle from the center.
        double stepSize = 2 * Math.PI / 54.0;

        gl.glColor4fv(color, 0);
        gl.glBegin(GL2.GL_TRIANGLES);
        for (double i = 0; i <= start; i += stepSize) {
            gl.glVertex2d(cx, cy);
            gl.glVertex2d(Math.cos(i) * r + cx + 0.5, Math.sin(i) * r + cy + 0.5);
            gl.glVertex2d(Math.cos(i + stepSize) * r + cx + 0.5, Math.sin(i + stepSize) * r + cy + 0.5);
        }
        gl.glEnd();
    }

    public static void drawFilledBevelRectangle(final GL2 gl, final double x, final double y, final double w,
            final double h, final float topColor[], final float bottomColor[], final float fillColor[]) {
        gl.glColor4fv(fillColor, 0);
        // The fill and the bevel are inset by 1 on every side: x + 1 and w - 2.
        drawFilledRectangle(gl, x + 1, y + 1, w - 2, h - 2);
        drawBevelRectangle(gl, x + 1, y + 1, w - 2, h - 2, topColor, bottomColor);
    }

    public static void drawFilledRoundedRectangle(final GL2 gl, final double x, final double y, final double w,
            final double h, final double r, final float fillColor[], final float outColor[]) {
        gl.glColor4fv(fillColor, 0);
        drawFilledRectangle(gl, x + 1, y + 1, w - 2, h - 2);
        gl.glColor4fv(outColor, 0);

        drawRoundedRectangle(gl, x + 1, y + 1, w - 2, h - 2, r);

    }

    public static void drawFilledRectangle(final GL2 gl, final double x, final double y, final double w, final double h) {
        gl.glBegin(GL2.GL_QUADS);
        gl.glVertex2d(x, y);
        gl.glVertex2d(x, y + h);
        gl.glVertex2d(x + w, y + h);
        gl.glVertex2d(x + w, y);
        gl.glEnd();
    }

    public static void drawString(final GL2 gl, final String text, final int x, final int y, final int halign,
            final int valign, final float color[], TextRenderer textRenderer) {
        if (textRenderer == null)
            textRenderer = normalTextRenderer.textRenderer;

        // Unlike drawAlignedString, this begins and ends rendering itself.
        textRenderer.beginRendering(canvasWidth, canvasHeight);
        int cx = x + canvasWidth / 2;
        int cy = y + canvasHeight / 2;

        Rectangle2D bounds = textRenderer.getBounds(text);

        switch (halign) {
        case 1:
            // The compound assignment truncates the double result: 100 - 12.5 gives 87.
            cx -= bounds.getWidth() / 2.0;
            break;
        case 2:
            cx -= bounds.getWidth();
            break;
        default:
            break;
        }

        switch (valign) {
        case 0:
            // valign 0 puts the top of the text at y, 1 centers it, and any other value leaves the
            // text's origin at y.
            cy -= bounds.getHeight();
            break;
        case 1:
            cy -= bounds.getHeight() / 2;
            break;
        default:
            break;

        }

        if (color != null)
            textRenderer.setColor(ColorUtilities.toColor(color));

        textRenderer.draw(text, cx, cy);
        textRenderer.endRendering();
    }

    /**
     * Draw small string with the y axis pointing downwards from the top of the
     * canvas
     * 
     * @param gl
     *            The OpenGL context
     * @param text
     *            string to be displayed
     */
    public static void drawSmallString(final GL2 gl, final String text, int x, int y, final int halign,
            final int valign, final float color[], TextRenderer textRenderer) {
        if (textRenderer == null)
            textRenderer = smallTextRenderer.textRenderer;

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();
        // Scaling y by -1 and then translating by -canvasHeight maps a y value v to canvasHeight -
        // v. draw receives canvasHeight - y, so the two cancel and the text lands at y. Example:
        // height 600 and y = 50: drawn at 550, mapped back to 50.
        gl.glScalef(1, -1, 1);
        gl.glTranslatef(0, -canvasHeight, 0);// Invert the Y
        textRenderer.begin3DRendering();

        Rectangle2D bounds = textRenderer.getBounds(text);

        switch (halign) {
        case 1:
            x = (int) Math.round(x - bounds.getWidth() / 2.0);
            break;
        case 2:
            // Right alignment keeps a 10 pixel margin from x.
            x = (int) (x - bounds.getWidth() - 10);
            break;
        default:
            break;
        }
        switch (valign) {
        case 1:
            // Here y grows downward from the top, so middle and bottom alignment add the height
            // instead of subtracting it.
            y = (int) Math.round(y + bounds.getHeight() / 2.0);
            break;
        case 2:
            y = (int) (y + bounds.getHeight());
            break;
        default:
            break;
        }

        if (color != null)
            textRenderer.setColor(ColorUtilities.toColor(color));

        textRenderer.draw(text, x, canvasHeight - y);
        textRenderer.end3DRendering();
        gl.glPopMatrix();
    }

    /**
     * Draw the large string relative to the center of the canvas
     * 
     * @param gl
     *            The OpenGL context
     * @param text
     *            string to be displayed
     */
    public static void drawLargeString(final GL2 gl, final String text, final int x, final int y, final int halign,
            final int valign, final float color[], TextRenderer textRenderer) {
        if (textRenderer == null)
            textRenderer = largeTextRenderer.textRenderer;

        textRenderer.beginRendering(canvasWidth, canvasHeight);

        int cx = x + canvasWidth / 2;
        int cy = y + canvasHeight / 2;

        Rectangle2D bounds = textRenderer.getBounds(text);

        switch (halign) {
        case 1:
            cx -= bounds.getWidth() / 2.0;
            break;
        case 2:
            cx = (int) (cx - bounds.getWidth() - 10.0);
            break;
        default:
            break;
        }
        switch (valign) {
        case 0:
            cy -= bounds.getHeight();
            break;
        case 1:
            cy -= bounds.getHeight() / 2.0;
            break;
        default:
            break;
        }

        if (color != null)
            textRenderer.setColor(ColorUtilities.toColor(color));

        textRenderer.draw(text, cx, cy);
        textRenderer.endRendering();
    }

    /**
     * Draws a string with a shadow
     * 
     * @param gl
     *            The OpenGL context
     * @param text
     *            string to be displayed
     * @param color
     *            The text color
     * @param shadow
     *            The shadow color
     */
    public static void draw3DString(final GL2 gl, final String text, final int x, int y, final int halign,
            final int valign, final Color color, final Color shadow, TextRenderer textRenderer) {

        if (textRenderer == null)
            textRenderer = normalTextRenderer.textRenderer;

        textRenderer.beginRendering(canvasWidth, canvasHeight);

        int cx = x + canvasWidth / 2;
        int cy = y + canvasHeight / 2;

        Rectangle2D bounds = textRenderer.getBounds(text);

        switch (halign) {
        case 1:
            cx = (int) Math.round(cx - bounds.getWidth() / 2.0);
            break;
        case 2:
            cx -= bounds.getWidth();
            break;
        default:
            break;
        }
        switch (valign) {
        case 0:
            cy -= bounds.getHeight();
            break;
        case 1:
            cy = (int) Math.round(cy - bounds.getHeight() / 2.0);
            break;
        default:
            break;
        }

        // the shadow
        textRenderer.setColor(shadow.r, shadow.g, shadow.b, shadow.a);
        // The shadow is drawn first, 1 pixel right and 1 pixel down (y points up in window
        // coordinates), so the text drawn next covers all of it except the offset edge. color and
        // shadow must not be null.
        textRenderer.draw(text, cx + 1, cy - 1);

        // the text
        textRenderer.setColor(color.r, color.g, color.b, color.a);

        textRenderer.draw(text, cx, cy);

        textRenderer.endRendering();
    }

    /**
     * Render the scale and rotation handles around the axis-aligned bounds of
     * a body
     * 
     * @param gl
     *            The OpenGL context
     * @param body
     *            The body
     * @param bounds
     *            The bounds, or null to use the body's bounds
     * @param size
     *            The half size of the handles
     * @param scalable
     *            Indicator for drawing the mid edge handles
     * @param handleIndex
     *            The index of the highlighted handle
     */
    public static void renderScaleAABB(final GL2 gl, final SimphyBody body, AABB bounds, double size,
            final boolean scalable, final int handleIndex) {
        // Without bounds, the body's bounds at the identity transform are used, so the handles sit
        // in the body's local frame.
        if (bounds == null)
            bounds = body.createAABB(Transform.IDENTITY);
        if (bounds == null)
            return;

        Color gizmo = AppSettings.getSelectionColor();
        Color gizmoHoverColor = new Color(0.0f, 0.7f, 0.0f, 1.0f);

        setColor(gl, gizmo);

        // Handles are at least 2 pixels in half size, grown in 1 pixel steps. Example at scale
        // 100: 0.005 becomes 0.015 and then 0.025.
        while (size < 2 / scaleFactor)
            size += 1 / scaleFactor;

        double minX = bounds.getMinX();
        double maxY = bounds.getMaxY();

        double maxX = bounds.getMaxX();
        double minY = bounds.getMinY();

        double delta = Math.max(maxX - minX, minY - maxY) / 2;

        // Handle indices used for highlighting: 1 top left, 2 top middle, 3 top right, 4 right
        // middle, 5 bottom right, 6 bottom middle, 7 bottom left, 8 left middle, 9 the rotation
        // handle. Middle handles are drawn only when scalable, though their color is set either
        // way.
        drawRectangleFromStartToEnd(gl, minX, maxY, maxX, minY, false);

        // If the mouse is over the gizmo ,then highlight the color
        setColor(gl, handleIndex == 1 ? gizmoHoverColor : gizmo);
        drawRectangleFromCenter(gl, minX, maxY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 2 ? gizmoHoverColor : gizmo);
        // Draw top mid scale
        if (scalable)
            drawRectangleFromCenter(gl, (minX + maxX) / 2, maxY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 9 ? gizmoHoverColor : gizmo);

        // Draw rotation anchor
        drawLine(gl, (minX + maxX) / 2, maxY + (scalable ? size : 0), (minX + maxX) / 2, maxY + 9 * size);
        // The stem ends at 9 size and the circle of radius size is centered at 10 size, so they
        // meet at the circle's bottom. When scalable, the stem starts above the top middle handle.
        drawCircleFromCenter(gl, size, (minX + maxX) / 2, maxY + 10 * size, false, false);

        setColor(gl, handleIndex == 3 ? gizmoHoverColor : gizmo);

        drawRectangleFromCenter(gl, maxX, maxY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 4 ? gizmoHoverColor : gizmo);

        if (scalable)
            drawRectangleFromCenter(gl, maxX, (maxY + minY) / 2, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 5 ? gizmoHoverColor : gizmo);

        drawRectangleFromCenter(gl, maxX, minY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 6 ? gizmoHoverColor : gizmo);
        if (scalable)
            drawRectangleFromCenter(gl, (minX + maxX) / 2, minY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 7 ? gizmoHoverColor : gizmo);

        drawRectangleFromCenter(gl, minX, minY, 2 * size, 2 * size, false);

        setColor(gl, handleIndex == 8 ? gizmoHoverColor : gizmo);

        if (scalable)
            drawRectangleFromCenter(gl, minX, (maxY + minY) / 2, 2 * size, 2 * size, false);

    }

    /**
     * Renders the {@link AABB} of a body
     * 
     * @param gl
     *            The OpenGL context
     * @param body
     *            The {@link SimphyBody} for whose {@link AABB} is rendered
     */
    public static void renderAABB(final GL2 gl, final SimphyBody body) {
        setColor(gl, AppSettings.getMeasurementColor());

        AABB aabb = body.createAABB();
        // A null AABB draws nothing.
        if (aabb != null)
            drawRectangleFromStartToEnd(gl, aabb.getMinX(), aabb.getMinY(), aabb.getMaxX(), aabb.getMaxY(), false);
    }
}
