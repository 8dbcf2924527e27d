/*
 * Actor that draws a Path2D with a cyan fill and a black outline, taking its size from the path's
 * bounds when it is built. Hit testing narrows the base box test to points that lie inside the
 * path itself.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import com.jogamp.opengl.GL2;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.math.Rectangle;

public class ShapeActor extends Actor {

    Path2D path;
    FloatBuffer vertexBuffer;
    ShortBuffer indexBuffer;

    public ShapeActor(Path2D path) {
        this.path = path;
        this.fillStyle = new DrawStyle(Color.CYAN);
        this.strokeStyle = new DrawStyle(Color.BLACK);
        // Only the width and height of the bounds are used, and only once, so later changes to the
        // path do not resize the actor.
        Rectangle bounds = this.path.getBounds();
        setSize(bounds.getWidth(), bounds.getHeight());
    }

    @Override
    public Actor hit(float x, float y, boolean touchable) {
        // The base check runs first; a point in the box but outside the path, such as a corner of
        // a circle's bounds, returns null.
        if (super.hit(x, y, touchable) == null) {
            return null;
        }
        if (this.path.contains(x, y)) {
            return this;
        }
        return null;
    }

    @Override
    public void draw(GL2 gl, float parentAlpha) {
        // Zero width or height skips all drawing.
        if (this.width == 0 || this.height == 0) {
            return;
        }

        if (this.path == null) {
            return;
        }

        if (super.fillStyle != null) {

            Context2DRenderer.setFillStyle(super.fillStyle, parentAlpha * super.opacity);
            Context2DRenderer.fillPath(this.path,false);
        }
        if (super.strokeStyle != null) {
            Context2DRenderer.setStrokeStyle(super.strokeStyle, super.strokeWidth, parentAlpha * super.opacity);
            Context2DRenderer.strokePath(this.path);
        }
    }

}
