/*
 * Actor that draws an image, sizing itself to the image when the image is set and again on every
 * draw, with an optional fill behind it and an outline around it.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;

public class SpriteActor extends Actor {
    Image image;

    public SpriteActor(Image image) {
        setImage(image);
    }

    public void setImage(Image image) {
        this.image = image;
        // The image must be non-null here, since its size is read at once.
        setSize(image.getWidth(), image.getHeight());
    }

    @Override
    public void draw(GL2 gl, float parentAlpha) {
        // While the image has no brush, draw returns early, so neither the fill nor the outline is
        // drawn.
        if (this.image == null || this.image.getBrush() == null) {
            return;
        }
        // Resizing on each draw keeps the box in step with the image's current size.
        setSize(this.image.getWidth(), this.image.getHeight());
        if (super.fillStyle != null) {
            Context2DRenderer.setFillStyle(super.fillStyle, parentAlpha * super.opacity);
            Context2DRenderer.fillRect(0, 0, super.width, height);
        }
        Context2DRenderer.drawImage(this.image, 0, 0, width, height);

        if (super.strokeStyle != null) {
            Context2DRenderer.setStrokeStyle(super.strokeStyle, super.strokeWidth, parentAlpha * super.opacity);
            Context2DRenderer.strokeRect(0, 0, super.width, height);
        }
    }

}
