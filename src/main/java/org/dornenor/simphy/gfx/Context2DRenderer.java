package org.dornenor.simphy.gfx;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;

import java.util.Stack;

import org.dornenor.simphy.gfx.canvas.Scene;
import org.dornenor.simphy.gfx.canvas.scene2d.Scene2D;
import org.dornenor.simphy.gfx.canvas.scene2d.ScissorStack;
import org.dornenor.simphy.gfx.canvas.scene3d.Scene3D;
import org.dornenor.simphy.gfx.math.Matrix4;
import org.dornenor.simphy.gfx.math.Rectangle;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.gfx.math.Vector2;
import org.dornenor.simphy.gfx.math.Vector3;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;

/**
 * Static 2D drawing context holding canvas-like state (transform, stroke and
 * fill styles, opacity) and drawing shapes, images, text and scenes with it.
 */
public class Context2DRenderer {

    public static final Shaders.SolidShader solidShader = new Shaders.SolidShader();
    public static final Shaders.LinearGradientShader lgShader = new Shaders.LinearGradientShader();
    public static final Shaders.RadialGradientShader rgShader = new Shaders.RadialGradientShader();
    public static final Shaders.ImagePatternShader ipShader = new Shaders.ImagePatternShader();
    public static final Shaders.ImageRepeatShader irShader = new Shaders.ImageRepeatShader();

    public static final Shaders.GaussianShader gauss15r = new Shaders.GaussianShader(0);
    public static final Shaders.GaussianShader gauss63r = new Shaders.GaussianShader(1);
    public static final Shaders.GaussianShader gauss127r = new Shaders.GaussianShader(2);

    private static boolean shadersLoaded = false;
    /**
     * Tracks the bound program so selectShader can skip rebinding. Any path that calls
     * glUseProgram(0) must set this back to null, as the drawing methods do.
     */
    private static ShaderProgram currentShader = null;

    private static DrawStyle strokeStyle = null;
    private static DrawStyle fillStyle = null;
    protected static Matrix4 vpmvMatrix = new Matrix4();
    protected static int contextWidth = 0;
    protected static int contextHeight = 0;
    protected static float opacity = 1f;
    protected static float strokeWidth = 1f;
    protected static GL2 gl = null;
    private static float pixelScale = 1f;

    private static Stack<Matrix4> matrixStack = new Stack<>();

    /**
     * Must run before any draw call, because gl stays null until here. It clears the transform
     * stack and resets the transform to identity.
     */
    public static void begin(final GL2 g, DrawStyle s, DrawStyle f, float o, float w, int cW, int cH) {

        // Programs are loaded only on the first begin and never reloaded. Later begin calls reuse
        // them with whatever GL they are given.
        if (!shadersLoaded) {
            solidShader.load(g);
            lgShader.load(g);
            rgShader.load(g);
            ipShader.load(g);
            irShader.load(g);
            shadersLoaded = true;
        }

        // The program left bound by earlier GL work is unknown, so the next selectShader must bind
        // its own.
        currentShader = null;
        matrixStack.clear();
        vpmvMatrix.setToIdentity();

        strokeStyle = s;
        fillStyle = f;

        pixelScale = RenderUtilities.PIXEL_SCALE_FACTOR;

        contextWidth = cW;
        contextHeight = cH;

        opacity = o;

        gl = g;

        strokeWidth = w;
    }

    /**
     * Restores defaults, setting stroke width to 1.5 rather than the initial 1. The transform
     * stack is not cleared here; begin clears it.
     */
    public static void end() {
        vpmvMatrix.setToIdentity();

        currentShader = null;
        strokeStyle = null;
        fillStyle = null;
        strokeWidth = 1.5f;
        opacity = 1f;

        //Disable any state.
        gl.glDisable(GL2.GL_TEXTURE_2D);

        //Unbind the shader.
        gl.glUseProgram(0);
    }

    /**
     * Resets the drawing state.
     * This method clears the transform stack, scales the current transform by 2,
     * and resets the current styles, line width and opacity.
     */
    public static void reset() {
        matrixStack.clear();
        vpmvMatrix.scale(2, 2, 2);

        currentShader = null;
        strokeStyle = null;
        fillStyle = null;
        strokeWidth = 1.5f;
        opacity = 1f;
    }

    /**
     * Pushes a copy of the current {@link #vpmvMatrix} onto the stack.
     */
    public static void pushTransform() {
        matrixStack.push(vpmvMatrix.clone(null));
    }

    /**
     * Removes the last saved transform from the stack and applies it to the current
     * {@link #vpmvMatrix}. If the stack is empty, the matrix is reset to identity.
     */
    public static void popTransform() {

        // An unmatched pop resets to identity instead of throwing.
        if(matrixStack.isEmpty()) {
            vpmvMatrix.setToIdentity();
        }else {
            // Copies into the existing instance, so the vpmvMatrix field itself is never
            // reassigned.
            vpmvMatrix.set(matrixStack.pop());
        }
    }

    /**
     * Sets the entire transformation matrix.
     * @param matrix The transformation matrix.
     */
    public static void setMatrix4(Matrix4 matrix) {
        vpmvMatrix.set(matrix);
    }

    /**
     * Replaces the current transformation with a new one.
     *
     * To clear the current transformation matrix, pass a value of null.
     * @param transform The transformation or null to clear the matrix.
     */
    public static void setTransform(Transform transform) {
        if(transform != null) {
            vpmvMatrix.set(transform);
        } else {
            vpmvMatrix.setToIdentity();
        }
    }

    /**
     * This method multiplies the current transformation matrix with another.
     * The result will combine the two matrices into a new transformation.
     * @param transform The separate transformation to multiply.
     */
    public static void transform(Transform transform) {
        vpmvMatrix.multiply(transform);
    }

    /**
     * This method translates the current transformation with the provided offset.
     * @param dx Offset in x
     * @param dy Offset in y
     */
    public static void translate(float dx, float dy) {
        vpmvMatrix.translate(dx, dy, 0);
    }

    /**
     * Scales the current transformation by the provided ratio on each axis.
     * @param x X axis scale ratio
     * @param y Y axis scale ratio
     */
    public static void scale(float x, float y) {
        vpmvMatrix.scale(x, y, 1);
    }

    /**
     * Scales the current transformation by the provided ratio on each axis.
     * The values are equal.
     * @param s Scale ratio
     */
    public static void scale(float s) {
        vpmvMatrix.scale(s, s, 1);
    }

    /**
     * Rotate the current transformation by an angle amount.
     * @param r Angle in radians.
     */
    public static void rotate(float r) {
        vpmvMatrix.rotateZ(r);
    }

    /**
     * Sets the current fill style
     * @param s Style to fill shapes with. Can be null to disable fill operation.
     * @param o Opacity
     */
    public static void setFillStyle(DrawStyle s, float o) {
        // Opacity is shared by fill and stroke, so whichever setter runs last decides it for both.
        fillStyle = s;
        opacity = o;
    }

    public static DrawStyle getFillStyle() {
        return fillStyle;
    }

    /**
     * Sets the current stroke style
     * @param s Style to stroke shapes with
     * @param w Stroke width
     * @param o Opacity
     */
    public static void setStrokeStyle(DrawStyle s, float w, float o) {
        // Also replaces the shared opacity used by fills.
        strokeStyle = s;
        strokeWidth = w;
        opacity = o;
    }

    public static DrawStyle getStrokeStyle() {
        return strokeStyle;
    }

    public static void setStrokeWidth(float s) {
        strokeWidth = s;
    }

    public static float getStrokeWidth() {
        return strokeWidth;
    }

    /**
     * Picks the stroke style when outline is true, otherwise the fill style. A null style, or one
     * without a pattern, uses the solid shader. The line width is set on every call, even for
     * fills.
     */
    private static ShaderProgram selectShader(boolean outline) {

        DrawStyle style = outline ? strokeStyle : fillStyle;

        //Because of the scale we apply must also apply line thicknesses.
        gl.glLineWidth(strokeWidth * RenderUtilities.PIXEL_SCALE_FACTOR);

        //Pattern draw operations.
        if(style != null && style.pattern != null) {

            if(style.pattern instanceof FillPattern.RadialGradient) {

                if(currentShader != rgShader) rgShader.useShader(gl);
                currentShader = rgShader;

                FillPattern.RadialGradient pattern = (FillPattern.RadialGradient)style.pattern;
                pattern.bind(gl);

                //Apply matrix
                gl.glUniformMatrix4fv(rgShader.vpmvMatrix, 1, false, vpmvMatrix.toGLArray(), 0);
                gl.glUniform1f(rgShader.dpiFactor, RenderUtilities.PIXEL_SCALE_FACTOR);

                /*
                Apply current two point coordinates from current transform. We calculate radius
                by finding the difference between the center and one of the edge points.
                 */
                Vector3 f = vpmvMatrix.transform(pattern.from.x, pattern.from.y, 0f).clone(null);
                Vector3 t = vpmvMatrix.transform(pattern.to.x, pattern.to.y, 0f).clone(null);

                // The radius is the distance from the transformed center to the transformed point
                // one radius away along x. Under scale(2) a radFrom of 10 gives 20. Under scale(3,
                // 1) it gives 30, because only the x-axis scale counts. Rotation leaves it
                // unchanged.
                Vector3 fromEdge = vpmvMatrix.transform(pattern.from.x+pattern.radFrom, pattern.from.y, 0f).clone(null);
                Vector3 toEdge = vpmvMatrix.transform(pattern.to.x+pattern.radTo, pattern.to.y, 0f).clone(null);
                float fromRadius = fromEdge.difference(f).getMagnitude();
                float toRadius = toEdge.difference(t).getMagnitude();

                gl.glUniform2f(rgShader.canvasSize, contextWidth, contextHeight);
                gl.glUniform2f(rgShader.from, f.x, f.y);
                gl.glUniform2f(rgShader.to, t.x, t.y);
                gl.glUniform1f(rgShader.radFrom, fromRadius);
                gl.glUniform1f(rgShader.radTo, toRadius);

                //Apply texture Coordinates
                gl.glUniform1i(rgShader.gradient, 0);
                gl.glUniform1f(rgShader.globalAlpha, opacity);
                gl.glVertexAttribPointer(rgShader.vertex, 2, GL2.GL_FLOAT, false, 0, null);

                return rgShader;

            } else if(style.pattern instanceof FillPattern.LinearGradient) {

                if(currentShader != lgShader) lgShader.useShader(gl);
                currentShader = lgShader;

                FillPattern.LinearGradient pattern = (FillPattern.LinearGradient)style.pattern;
                pattern.bind(gl);

                //Apply matrix
                gl.glUniformMatrix4fv(lgShader.vpmvMatrix, 1, false, vpmvMatrix.toGLArray(), 0);
                gl.glUniform1f(lgShader.dpiFactor, RenderUtilities.PIXEL_SCALE_FACTOR);

                //Apply current two point coordinates from current transform
                //as from point, direction and length.
                Vector3 f = vpmvMatrix.transform(pattern.from.x, pattern.from.y, 0f).clone(null);
                Vector3 t = vpmvMatrix.transform(pattern.to.x, pattern.to.y, 0f).clone(null);
                // dir becomes unit length and len keeps the distance from f to t. From (0,0) to
                // (30,40) this gives dir (0.6, 0.8) and len 50.
                Vector3 dir = f.to(t);
                float len = dir.normalize();

                gl.glUniform2f(lgShader.canvasSize, contextWidth, contextHeight);
                gl.glUniform2f(lgShader.from, f.x, f.y);
                gl.glUniform2f(lgShader.dir, dir.x, dir.y);
                gl.glUniform1f(lgShader.len, len);

                //Apply texture Coordinates
                gl.glUniform1i(lgShader.gradient, 0);
                gl.glUniform1f(lgShader.globalAlpha, opacity);
                gl.glVertexAttribPointer(lgShader.vertex, 2, GL2.GL_FLOAT, false, 0, null);

                return lgShader;

            } else if(style.pattern instanceof FillPattern.ImagePattern) {

                if(currentShader != ipShader) ipShader.useShader(gl);
                currentShader = ipShader;

                FillPattern.ImagePattern pattern = (FillPattern.ImagePattern)style.pattern;
                Image image = pattern.image;

                // When the image has no brush, nothing is bound and uv/uv2 keep the values from
                // the last upload.
                if(pattern.image.getBrush() != null) {
                    TextureRegion region = image.getBrush().getCurrentRegion();

                    pattern.bind(gl);
                    gl.glUniform2f(ipShader.uv, region.getU(), region.getV());
                    gl.glUniform2f(ipShader.uv2, region.getU2(), region.getV2());
                }

                gl.glUniform1f(ipShader.dpiFactor, RenderUtilities.PIXEL_SCALE_FACTOR);

                //Apply matrix
                gl.glUniformMatrix4fv(ipShader.vpmvMatrix, 1, false, vpmvMatrix.toGLArray(), 0);
                gl.glUniform2f(ipShader.canvasSize, contextWidth, contextHeight);
                gl.glUniform2f(ipShader.imageSize, image.getWidth(), image.getHeight());
                gl.glUniform1i(ipShader.image, 0);
                gl.glUniform1f(ipShader.globalAlpha, opacity);
                // The inverse of the current transform is uploaded, so canvas positions can be
                // mapped back to untransformed coordinates for the image lookup.
                float[] inverseMatrix = vpmvMatrix.getInverse().toGLArray();
                gl.glUniformMatrix4fv(ipShader.imageTransform, 1, false, inverseMatrix, 0);
                // A 1 enables tiling on that axis. A repeat value outside these cases leaves the
                // uniform as last set.
                switch(pattern.repeat) {
                    case REPEAT:
                        gl.glUniform2f(ipShader.repeat, 1, 1);
                        break;
                    case REPEAT_X:
                        gl.glUniform2f(ipShader.repeat, 1, 0);
                        break;
                    case REPEAT_Y:
                        gl.glUniform2f(ipShader.repeat, 0, 1);
                        break;
                    case NO_REPEAT:
                        gl.glUniform2f(ipShader.repeat, 0, 0);
                        break;
                }

                //Apply texture Coordinates
                gl.glUniform1f(ipShader.globalAlpha, opacity);
                gl.glVertexAttribPointer(ipShader.vertex, 2, GL2.GL_FLOAT, false, 0, null);

                return ipShader;

            } else {
                // With currentShader null, the next selection rebinds a program.
                currentShader = null;
                return null;
            }
        }
        else {

            //Solid color draw operation.
            if(solidShader != currentShader) solidShader.useShader(gl);
            solidShader.useShader(gl);
            currentShader = solidShader;

            //Apply matrix
            gl.glUniformMatrix4fv(solidShader.vpmvMatrix, 1, false, vpmvMatrix.toGLArray(), 0);

            //Apply canvas vars.
            gl.glUniform2f(solidShader.canvasSize, contextWidth, contextHeight);
            gl.glUniform1f(solidShader.globalAlpha, opacity);
            gl.glUniform1f(solidShader.dpiFactor, RenderUtilities.PIXEL_SCALE_FACTOR);

            //Apply vertex coordinates
            gl.glVertexAttribPointer(solidShader.vertex, 2, GL2.GL_FLOAT, false, 0, null);

            //Apply style color.
            if(style != null) {
                // Only a null style skips this. The color uniform then keeps the value from the
                // previous solid draw.
                final Color color = style.color;
                gl.glUniform4f(solidShader.color, color.r, color.g, color.b, color.a);
            }

            return solidShader;
        }
    }

    /**
     * Draws the outline of a rectangle using the stroke style.
     */
    public static void strokeRect(float x, float y, float width, float height) {

        selectShader(true);

        //Draw shape outline.
        gl.glBegin(GL2.GL_LINE_LOOP);
            gl.glVertex2d(x, y);
            gl.glVertex2d(x+width,   y);
            gl.glVertex2d(x+width, y+height);
            gl.glVertex2d(x,   y+height);
        gl.glEnd();
    }

    /**
     * Draws a filled rectangle
     */
    public static void fillRect(float x, float y, float width, float height) {

        // A fan over the four corners gives triangles (0,1,2) and (0,2,3). The corners must follow
        // the perimeter.
        selectShader(false);

        //Draw filled shape.
        gl.glBegin(GL2.GL_TRIANGLE_FAN);
            gl.glVertex2d(x, y);
            gl.glVertex2d(x+width,   y);
            gl.glVertex2d(x+width, y+height);
            gl.glVertex2d(x,   y+height);
        gl.glEnd();
    }

    public static void strokeLine(Vector2 from, Vector2 to) {

        selectShader(true);

        gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(from.x, from.y);
            gl.glVertex2d(to.x, to.y);
        gl.glEnd();
    }

    /**
     * This draws with the fill style but still as lines, at the width set from strokeWidth in
     * selectShader.
     */
    public static void fillLine(Vector2 from, Vector2 to) {

        selectShader(false);

        gl.glBegin(GL2.GL_LINES);
            gl.glVertex2d(from.x, from.y);
            gl.glVertex2d(to.x, to.y);
        gl.glEnd();
    }

    public static void strokeRect(Vector2 tL, Vector2 tR, Vector2 bR, Vector2 bL) {

        selectShader(true);

        gl.glBegin(GL2.GL_LINE_LOOP);
            gl.glVertex2d(tL.x, tL.y);
            gl.glVertex2d(tR.x, tR.y);
            gl.glVertex2d(bR.x, bR.y);
            gl.glVertex2d(bL.x, bL.y);
        gl.glEnd();
    }

    /**
     * The corners must be given in order around the perimeter, and the quad must be convex for the
     * fan to cover it.
     */
    public static void fillRect(Vector2 tL, Vector2 tR, Vector2 bR, Vector2 bL) {

        selectShader(false);

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
            gl.glVertex2d(tL.x, tL.y);
            gl.glVertex2d(tR.x, tR.y);
            gl.glVertex2d(bR.x, bR.y);
            gl.glVertex2d(bL.x, bL.y);
        gl.glEnd();
    }

    /**
     * Draws the outline of a rotated ellipse around its center. The x radius is r/2,
     * the y radius is scaled by s/r.
     */
    public static void strokeOval(Vector2 center, float r, float s, float theta) {

        selectShader(true);

        // 180 segments of 2 degrees each. The x radius is r/2 and the y radius is s/2, so r = 10
        // and s = 4 give radii 5 and 2. r must be nonzero: with r = 0 the y term is 0/0 and every
        // vertex is NaN.
        int numSegments = 180;

        final double dTheta = 2.0 * Math.PI / numSegments;
        final double cosDTheta = Math.cos(dTheta);
        final double sinDTheta = Math.sin(dTheta);
        final double sinTheta = Math.sin(theta);
        final double cosTheta = Math.cos(theta);
        double x = r / 2f;
        double y = 0;

        gl.glBegin(GL2.GL_LINE_LOOP);
        for (int i = 0; i <= numSegments; i++) {
            gl.glVertex2d(
                x * cosTheta - y * s / r * sinTheta + center.x,
                x * sinTheta + y * s / r * cosTheta + center.y
            );
            // Rotates the point by dTheta using the precomputed cos and sin, avoiding trig per
            // vertex. After numSegments + 1 vertices the last one repeats the first.
            final double nX = cosDTheta * x - sinDTheta * y;
            final double nY = sinDTheta * x + cosDTheta * y;
            x = nX;
            y = nY;
        }
        gl.glEnd();
    }

    /**
     * Draws a filled rotated ellipse around its center. The x radius is r/2,
     * the y radius is scaled by s/r.
     */
    public static void fillOval(Vector2 center, float r, float s, float theta) {

        selectShader(false);

        double pi2 = Math.PI*2;
        int iterations = 180;

        final double dTheta = pi2 / (double)iterations;
        final double cosDTheta = Math.cos(dTheta);
        final double sinDTheta = Math.sin(dTheta);
        final double sinTheta = Math.sin(theta);
        final double cosTheta = Math.cos(theta);
        double x = r / 2f;
        double y = 0;

        gl.glBegin(GL2.GL_TRIANGLE_FAN);
        // The fan hub is the center. The 181 rim points end on the starting point, closing the
        // fill.
        gl.glVertex2d(center.x, center.y);
        for (int i = 0; i <= iterations; i++) {
            gl.glVertex2d(
                x * cosTheta - y * s / r * sinTheta + center.x,
                x * sinTheta + y * s / r * cosTheta + center.y
            );
            final double nX = cosDTheta * x - sinDTheta * y;
            final double nY = sinDTheta * x + cosDTheta * y;
            x = nX;
            y = nY;
        }

        gl.glEnd();
    }

    public static void strokePath(Path2D path) {

        if(path == null) return;

        selectShader(true);

        path.stroke(gl);
    }

    public static void fillPath(Path2D path, boolean overrideStroke) {

        // Paths with empty bounds are skipped for fill only. overrideStroke fills using the stroke
        // style.
        if(path == null || path.getBounds().isEmpty()) return;

        selectShader(overrideStroke);

        path.fill(gl);
    }

    public static void drawImage(Image image, float x, float y, float width, float height) {

        if(image==null || image.brush==null) return;

        //Disable shaders.
        gl.glUseProgram(0);
        currentShader = null;

        //Update animation frame.
        image.brush.update();

        //Get the region.
        TextureRegion region = image.brush.getCurrentRegion();

        //Set color.
        if(image.tintColor == null) {
            gl.glColor4f(1f,1f,1f, opacity);
        } else {
            // The tint's own alpha is replaced by the context opacity, and this writes into the
            // image's color object.
            image.tintColor.a = opacity;
            RenderUtilities.setColor(gl, image.tintColor);
        }

        //Acquire the texture by quick reference.
        final Texture texture = image.brush.getTexture();
        // Returns before glPushMatrix, so no push is left unmatched. The color set above remains.
        if(texture == null) return;

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();

            //Apply transform matrix for the rectangle
            gl.glMultMatrixf(vpmvMatrix.toGLArray(), 0);

            gl.glEnable(GL2.GL_TEXTURE_2D);
            texture.bind(gl);

            gl.glBegin(GL2.GL_QUADS);
            // Texture v is flipped with 1 - v. A region with v = 0.25 and v2 = 0.5 samples t = 0.5
            // at the top edge and 0.75 at the bottom.
            gl.glTexCoord2d(region.u, 1 - region.v2);  gl.glVertex2d(x, y); //TL
            gl.glTexCoord2d(region.u2, 1 - region.v2);  gl.glVertex2d(x+width, y); //TR
            gl.glTexCoord2d(region.u2, 1 - region.v);  gl.glVertex2d(x+width, y+height); //BR
            gl.glTexCoord2d(region.u, 1 - region.v);  gl.glVertex2d(x, y+height); //BL
            gl.glEnd();

            gl.glDisable(GL2.GL_TEXTURE_2D);

        gl.glPopMatrix();
    }

    /**
     * Draws the current region of an image onto a quadrilateral given by its four corners.
     * @param image The image to draw
     * @param tL Corner mapped to the last texture coordinate
     * @param bL Corner mapped to the first texture coordinate
     * @param bR Corner mapped to the second texture coordinate
     * @param tR Corner mapped to the third texture coordinate
     */
    public static void drawImage(Image image, Vector2 tL, Vector2 bL, Vector2 bR, Vector2 tR) {

        if(image==null || image.brush==null) return;

        //Disable shaders.
        gl.glUseProgram(0);
        currentShader = null;

        //Update animation frame.
        image.brush.update();

        //Get the region.
        TextureRegion region = image.brush.getCurrentRegion();

        //Set color.
        if(image.tintColor == null) {
            gl.glColor4f(1f,1f,1f,opacity);
        } else {
            image.tintColor.a = opacity;
            RenderUtilities.setColor(gl, image.tintColor);
        }

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();

            //Apply transform matrix for the rectangle
            gl.glScalef(RenderUtilities.PIXEL_SCALE_FACTOR, RenderUtilities.PIXEL_SCALE_FACTOR, 1);
            // The pixel scale is issued before the transform, so it acts on coordinates after
            // vpmvMatrix has mapped them.
            gl.glMultMatrixf(vpmvMatrix.toGLArray(), 0);

            gl.glEnable(GL2.GL_TEXTURE_2D);

            final Texture texture = image.brush.getTexture();
            // The push already happened, so this early exit must disable texturing and pop itself.
            if(texture == null) {
                gl.glDisable(GL2.GL_TEXTURE_2D);
                gl.glPopMatrix();
                return;
            }

            texture.bind(gl);

            gl.glBegin(GL2.GL_TRIANGLE_FAN);
            gl.glTexCoord2d(region.u,   1 - region.v2);  gl.glVertex2d(bL.x, bL.y); //TL
            gl.glTexCoord2d(region.u2,   1 - region.v2);  gl.glVertex2d(bR.x, bR.y); //TR
            gl.glTexCoord2d(region.u2,   1 - region.v);  gl.glVertex2d(tR.x, tR.y); //BR
            gl.glTexCoord2d(region.u,   1 - region.v);  gl.glVertex2d(tL.x, tL.y); //BL
            gl.glEnd();

            gl.glDisable(GL2.GL_TEXTURE_2D);

        gl.glPopMatrix();
    }

    /**
     * Draw text to this 2D canvas context.
     * @param text The text string to draw
     * @param x X coordinate, adjusted by the horizontal alignment
     * @param y Y coordinate, adjusted by the vertical alignment
     */
    public static void drawBitmapFont(String text, Font font, float x, float y, int hAlign, int vAlign, boolean overrideStroke, boolean flipY) {

        TextRenderer renderer = font.getTextRenderer();
        if(renderer == null || text == null) return;

        //If we're drawing a line instead of fill...
        DrawStyle style = overrideStroke ? strokeStyle : fillStyle;
        // With no style the text is black. The context opacity always replaces the color's alpha.
        final Color color = style!=null ? style.color : Color.BLACK;
        renderer.setColor(color.r, color.g, color.b, opacity);

        TextMetrics m = font.measureText(text);
        m.set(m, RenderUtilities.PIXEL_SCALE_FACTOR);

        // hAlign 1 centers the text, and 2 or 4 right-align it, so a width of 80 with hAlign 1
        // moves x by -40. Other values leave x as given.
        switch(hAlign) {
            case 1:
                x -= m.width/2f;
                break;

            case 2:
            case 4:
                x -= m.width;
                break;
        }

        // vAlign 0 lifts by the descent, 1 or 2 drops by the ascent, and 3 or 4 centers using
        // height/2 minus the descent. Other values leave y unchanged.
        switch(vAlign) {
            case 0:
                y -= m.actualBoundingBoxDescent;
            break;

            case 1:
            case 2:
                y += m.actualBoundingBoxAscent;
            break;

            case 3:
            case 4:
                y += m.height/2f - m.actualBoundingBoxDescent;
            break;
        }

        //Disable shaders.
        gl.glUseProgram(0);
        currentShader = null;

        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();

            gl.glScalef(RenderUtilities.PIXEL_SCALE_FACTOR, RenderUtilities.PIXEL_SCALE_FACTOR, 1);
            gl.glMultMatrixf(vpmvMatrix.toGLArray(), 0);

            //Flip the render to counteract text renderer inversion.
            if(flipY) {
                gl.glScalef(1, -1, 1);
            }
            // The translate and the y passed to draw3D cancel so the text lands at y. With flipY,
            // y = 30 and contextHeight = 600: draw3D gets 570, the translate makes it -30 and the
            // flip makes it 30. Without flipY the baseline ends at -y.
            gl.glTranslatef(0, -contextHeight, 0);
            renderer.begin3DRendering();
            // The 1/PIXEL_SCALE_FACTOR glyph scale offsets the glScalef above for glyph size.
            // Positions still pass through that scale.
            renderer.draw3D(text, x, contextHeight-y, 0, 1f/RenderUtilities.PIXEL_SCALE_FACTOR);
            renderer.end3DRendering();

        gl.glPopMatrix();
    }

    /**
     * Draws a region of a texture onto a quadrilateral given by its four corners.
     * @param texId Texture id
     * @param tL Corner mapped to the last texture coordinate
     * @param bL Corner mapped to the first texture coordinate
     * @param bR Corner mapped to the second texture coordinate
     * @param tR Corner mapped to the third texture coordinate
     * @param region Texture region to draw
     */
    public static void drawOffscreenCanvasTexture(int texId, Vector2 tL, Vector2 bL, Vector2 bR, Vector2 tR, Rectangle region) {

        //Disable shaders.
        gl.glUseProgram(0);
        currentShader = null;

        //Set color.
        gl.glColor4f(1f,1f,1f,opacity);

        //Bind the texture.
        gl.glActiveTexture(GL2.GL_TEXTURE0);
        gl.glEnable(GL2.GL_TEXTURE_2D);
        gl.glBindTexture(GL2.GL_TEXTURE_2D, texId);
        gl.glMatrixMode(GL2.GL_MODELVIEW);
        gl.glPushMatrix();

            gl.glMultMatrixf(vpmvMatrix.toGLArray(), 0);
            // Here the scale is issued after the transform, so it acts on the corner coordinates
            // before vpmvMatrix. This is the reverse of the image overload.
            gl.glScalef(RenderUtilities.PIXEL_SCALE_FACTOR, RenderUtilities.PIXEL_SCALE_FACTOR, 1);

            gl.glBegin(GL2.GL_TRIANGLE_FAN);
                // Region values are used directly as texture coordinates, so they are normalized
                // 0..1. Region (0, 0, 0.5, 0.5) samples t from 0.5 to 1.
                gl.glTexCoord2d(region.x, 1-(region.y+region.height)); gl.glVertex2d(bL.x, bL.y); //TL
                gl.glTexCoord2d(region.x+region.width, 1-(region.y+region.height)); gl.glVertex2d(bR.x, bR.y); //TR
                gl.glTexCoord2d(region.x+region.width, 1-region.y); gl.glVertex2d(tR.x, tR.y); //BR
                gl.glTexCoord2d(region.x, 1-region.y); gl.glVertex2d(tL.x, tL.y); //BL
            gl.glEnd();

        gl.glPopMatrix();
        gl.glDisable(GL2.GL_TEXTURE_2D);
        // Leaves texture unit 0 with no texture bound.
        gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
    }

    /**
     * Draws the full content of a scene to this context.
     * @param gl OpenGL pointer
     * @param scene The scene to render
     */
    public static void drawScene(GL2 gl, Scene scene) {

        //Disable shaders.
        gl.glUseProgram(0);
        // Drawing uses the gl argument, which shadows the static context.
        currentShader = null;

        //Update the scene before drawing it.
        scene.update(0);

        if(scene instanceof Scene2D) {

            // The scissor covers the whole context, and each push is matched by a pop after
            // rendering.
            ScissorStack.viewport.set(0, 0, contextWidth, contextHeight);
            ScissorStack.pushScissors(gl, ScissorStack.viewport);
            scene.render(gl);
            ScissorStack.popScissors(gl);
        }

        if(scene instanceof Scene3D) {

            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            // top = 0 and bottom = contextHeight put the origin at the top left with y growing
            // downward.
            gl.glOrthof(0, contextWidth, contextHeight, 0, 0, 1);

            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            gl.glLoadIdentity();
            gl.glEnable(GL2.GL_MULTISAMPLE);
            // The viewport and multisampling stay as set after this method returns.
            gl.glViewport(0, 0, contextWidth, contextHeight);
            scene.render(gl);

            // Both pushes are popped, ending in MODELVIEW mode.
            gl.glMatrixMode(GL2.GL_PROJECTION);
            gl.glPopMatrix();

            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPopMatrix();
        }
    }
}
