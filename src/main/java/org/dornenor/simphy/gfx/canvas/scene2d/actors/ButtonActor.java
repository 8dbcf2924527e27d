/*
 * Text button actor that fills its box with a color chosen each frame from the click state,
 * outlines it, and then draws its text or its path. The click listener flips a pressed flag on
 * each click, and the focus listener records keyboard focus. Draw takes the visual-press and hover
 * state from the click listener, not from those flags. setColor derives the hover and pressed
 * shades from the base color.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import com.jogamp.opengl.GL2;

import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.canvas.scene2d.Actor;
import org.dornenor.simphy.gfx.canvas.scene2d.ClickListener;
import org.dornenor.simphy.gfx.canvas.scene2d.FocusListener;
import org.dornenor.simphy.gfx.canvas.scene2d.InputEvent;

/** A 2D button. */
public class ButtonActor extends TextActor {

	private ClickListener clickListener;
	boolean pending;
	boolean focused;
	boolean pressed;

	Vector2 touchPosition = new Vector2();
	Color overColor;

	Color baseColor;
	Color pressedColor;

	public ButtonActor (String text) {
		super(text);
		// Five units of padding on every side.
		setPadding(5, 5, 5, 5);

		// The listener is also kept in a field so draw can query its press and hover state.
		addListener(clickListener = new ClickListener() {
			public void clicked (InputEvent event, float x, float y) {
				setPressed(!pressed, true, x, y);
			}
		});
		addListener(new FocusListener() {
			public void keyboardFocusChanged (FocusEvent event, Actor actor, boolean focused) {
				ButtonActor.this.focused = focused;
			}
		});

		strokeStyle = new DrawStyle(Color.BLACK);
		fillStyle = new DrawStyle(Color.WHITE);
		setColor(new Color(Color.WHITE));
	}

	private void setPressed (boolean pressed, boolean animate, float x, float y) {
		// Returning early when the state does not change leaves touchPosition at the point of the
		// last real change.
		if (this.pressed == pressed) return;
		this.pressed = pressed;
		touchPosition.set(x, y);
	}

	/**
	 * Derives a brighter hover shade and a darker pressed shade. color must not be null; until
	 * it is set the button is white.
	 */
	public void setColor (Color color) {
		this.baseColor = color;
		overColor = color.brighter();
		pressedColor = color.darker();
	}

	@Override
	public void draw (GL2 gl, float parentAlpha) {
		Color color= this.baseColor;
		boolean pressedVisual = clickListener.isVisualPressed();
		// Pressed wins over hover; with neither, the base color is used.
		if (clickListener.isVisualPressed()) {
			color = pressedColor;
		} else if (clickListener.isOver()) {
			color = overColor;
		}

		// The chosen color is written into the shared fill style, which is then used to fill the
		// box.
		fillStyle.color = color;
		if (this.fillStyle != null) {
			Context2DRenderer.setFillStyle(this.fillStyle, parentAlpha * this.opacity);
			Context2DRenderer.fillRect(0, 0, super.width, height);
		}
		if (this.strokeStyle != null) {
			Context2DRenderer.setStrokeStyle(this.strokeStyle, this.strokeWidth, parentAlpha * this.opacity);
			Context2DRenderer.strokeRect(0, 0, super.width, height);
		}
		// When a text renderer exists, the text is drawn only if a stroke style is set; otherwise
		// the path, if any, is filled.
		if (super.font.getTextRenderer() != null) {
			if (this.strokeStyle != null) {
				Context2DRenderer.setStrokeStyle(this.strokeStyle, this.strokeWidth, parentAlpha * this.opacity);
				Context2DRenderer.drawBitmapFont(super.text, super.font, 0, 0, 0, 0, true, false);
			}
		} else if (this.path != null) {
			if (this.strokeStyle != null) {
				Context2DRenderer.setStrokeStyle(this.strokeStyle, this.strokeWidth, parentAlpha * this.opacity);
				Context2DRenderer.fillPath(this.path, true);
			}
		}

	}

}
