/*
 * Horizontal slider actor whose knob position, value, follows the pointer that first touches it.
 * Touch-down claims that pointer and moves the knob, dragging moves it, and release frees the
 * pointer and moves the knob only when touch focus was not cancelled. Enter and exit events with
 * pointer -1 track hover. Draw paints and outlines the track, then draws a square knob at value,
 * colored for dragging, hover or rest.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.InputEvent;
import org.dornenor.simphy.gfx.canvas.scene2d.InputListener;
import org.dornenor.simphy.utilities.MathUtils;

public class SliderActor extends Actor {

    Color normalColor = Color.RED.copy();
    Color hoverColor = Color.ORANGE.copy();
    Color dragColor = Color.DARKRED.copy();
    Color fillColor = Color.GREEN.copy();

    private InputListener inputListener;
    boolean active;
    boolean enabled;
    boolean dragging;
    float length;
    float thickness;

    float value = 0;
    int pointer = -1;
    boolean hovered;

    /**
     * The first argument is the track length along x; the second is the thickness, which also sets
     * the knob size.
     */
    public SliderActor(float minAxisLength, float maxAxisLength) {
        this.length = minAxisLength;
        this.thickness = maxAxisLength;
        setSize(minAxisLength, maxAxisLength);

        addListener(inputListener = new InputListener() {
            public boolean touchDown(InputEvent event, float x, float y, int pointer, int button) {
                // Only one pointer at a time: touch-down is refused while pointer is not -1.
                if (SliderActor.this.pointer != -1) {
                    return false;
                }
                SliderActor.this.pointer = pointer;
                updateValue(x, y);
                return true;
            }

            public void touchUp(InputEvent event, float x, float y, int pointer, int button) {
                // Releases from other pointers are ignored, so they cannot free the knob.
                if (pointer != SliderActor.this.pointer) {
                    return;
                }
                SliderActor.this.pointer = -1;
                if (!event.isTouchFocusCancel()) {
                    updateValue(x, y);
                }
            }

            public void touchDragged(InputEvent event, float x, float y, int pointer) {
                // Dragging updates value without checking which pointer is dragging.
                updateValue(x, y);
            }

            public void enter(InputEvent event, float x, float y, int pointer, Actor fromActor) {
                if (pointer == -1) {
                    SliderActor.this.hovered = true;
                }
            }

            public void exit(InputEvent event, float x, float y, int pointer, Actor toActor) {
                if (pointer == -1) {
                    SliderActor.this.hovered = false;
                }
            }
        });

        this.fillStyle = new DrawStyle(fillColor);
        this.strokeStyle = new DrawStyle(dragColor.darker());
    }

    boolean updateValue(float x, float y) {
        float old = this.value;

        float min = 0;
        // Only x is used; value is clamped to 0 through length - 1.1 * thickness so the knob stays
        // within the track: length 100 and thickness 10 give 0 to 89.
        this.value = MathUtils.clamp(x, min, this.length - (this.thickness * 1.1f));
        return true;
    }

    private void setDragging(boolean dragging, boolean animate) {
        if (this.dragging == dragging) {
            return;
        }
        this.dragging = dragging;
    }

    @Override
    public void draw(GL2 gl, float parentAlpha) {
        fillStyle.color = normalColor;

        Context2DRenderer.setFillStyle(fillStyle, parentAlpha);
        Context2DRenderer.fillRect(0, 0, this.length, this.thickness);
        fillStyle.color = fillColor;
        Context2DRenderer.setFillStyle(fillStyle, parentAlpha);
        Context2DRenderer.fillRect(0, 0, this.length, this.thickness);

        // The track outline uses a fixed width of 1.5 and the darkened drag color set in the
        // constructor.
        Context2DRenderer.setStrokeStyle(strokeStyle, 1.5f, parentAlpha);
        Context2DRenderer.strokeRect(0, 0, this.length, this.thickness);

        // -1 means no pointer is holding the knob
        if(pointer != -1)
            fillStyle.color = dragColor;
        else if(hovered)
            fillStyle.color = hoverColor;
        else
            fillStyle.color = normalColor;

        Context2DRenderer.setFillStyle(fillStyle, parentAlpha);
        // The knob is a square 1.1 times the thickness drawn at x = value, so with thickness 10 it
        // spans 11 by 11 and overhangs the 10-unit track by 1.
        Context2DRenderer.fillRect(value, 0, this.thickness * 1.1f, this.thickness * 1.1f);
        Context2DRenderer.setStrokeStyle(strokeStyle, 1.5f, parentAlpha);
        Context2DRenderer.strokeRect(value, 0, this.thickness * 1.1f, this.thickness * 1.1f);
    }
}
