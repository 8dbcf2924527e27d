/*
 * Shows a string as a widget in one of two ways. If the font has a text renderer, it fills a
 * background rectangle and then draws bitmap text. Otherwise it uses an outline path built from
 * the AWT font and fills it twice, first with the fill style and then with the stroke style.
 * Changing the text, the font or the padding always ends in pack(), so the bounds follow the
 * content.
 */
package org.dornenor.simphy.gfx.canvas.scene2d.actors;

import com.jogamp.opengl.GL2;

import org.dornenor.simphy.gfx.AWTUtils;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Context2DRenderer;
import org.dornenor.simphy.gfx.DrawStyle;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.TextMetrics;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.renderer.FontRegistry;

public class TextActor extends WidgetActor {

  public String text;
  public Font font;
  public Path2D path;

  protected float paddingLeft = 0;
  protected float paddingRight = 0;
  protected float paddingTop = 0;
  /**
   * Only the bottom padding is non-zero by default, so the text is drawn 5 units above the bottom
   * edge in both draw modes.
   */
  protected float paddingBottom = 5;

  public TextActor(String text) {
    this(text, "default-normal");
  }

  public TextActor(String text, String fontName) {
    this.text = text;

    // Names not found in the registry are parsed as AWT font descriptions
    if (FontRegistry.findFont(fontName) == null) {
      java.awt.Font font = AWTUtils.parseFont(fontName);
      this.font = new Font(fontName, font);
    } else {
      this.font = new Font(fontName);
    }

    this.fillStyle = new DrawStyle(Color.AQUAMARINE);
    this.strokeStyle = new DrawStyle(Color.WHEAT);

    setText(text);
    pack();
  }

  public void setText(String text) {
    this.text = text;

    // Without a text renderer the text is drawn as a y-flipped outline path
    if (font.getTextRenderer() == null) {
      // The path object is created on first use and reused when the text changes later.
      if (path == null) {
        path = new Path2D();
      }

      path.setFromText(text, font.getAwtFont(), 0, 0,
          new Transform().scale(1.0F, -1.0F));
    }

    pack();
  }

  public void setFont(String fontName) {
    // Unlike the constructor, this does not fall back to parsing an AWT font description when the
    // name is not registered.
    this.font = new Font(fontName);
    setText(text);
  }

  public void setPadding(float left, float right, float top, float bottom) {
    this.paddingLeft = left;
    this.paddingRight = right;
    this.paddingTop = top;
    this.paddingBottom = bottom;
    pack();
  }

  @Override
  public void pack() {
    TextMetrics textMetrics = font.measureText(text);
    // Bounds always start at the origin; for example, text measuring 40 by 12 with default padding
    // gives a 40 by 17 box.
    setBounds(0.0F, 0.0F, paddingLeft + paddingRight + textMetrics.width, paddingTop
        + paddingBottom + textMetrics.height);
    validate();
  }

  @Override
  public float getPrefWidth() {
    return font.measureText(text).width + paddingLeft + paddingRight;
  }

  @Override
  public float getPrefHeight() {
    return font.measureText(text).height + paddingTop + paddingBottom;
  }

  @Override
  public void draw(GL2 gl, float parentAlpha) {
    currentShader = null;

    if (font.getTextRenderer() != null) {
      if (fillStyle != null) {
        Context2DRenderer.setFillStyle(fillStyle, parentAlpha * opacity);
        Context2DRenderer.fillRect(0.0F, 0.0F, width, height);
      }

      if (strokeStyle != null) {
        Context2DRenderer.setStrokeStyle(strokeStyle, strokeWidth, parentAlpha
            * opacity);
        // The text starts at the left padding, and its vertical position is the bottom padding
        // plus the font descent.
        Context2DRenderer.drawBitmapFont(text, font, paddingLeft,
            paddingBottom + font.getDescent(), 0, 0, true, false);
      }
    } else if (path != null) {
      // Only the path mode calls the superclass draw, then shifts the origin by the left and
      // bottom padding before filling.
      super.draw(gl, parentAlpha);
      Context2DRenderer.translate(paddingLeft, paddingBottom);

      if (fillStyle != null) {
        Context2DRenderer.setFillStyle(fillStyle, parentAlpha * opacity);
        Context2DRenderer.fillPath(path, false);
      }

      if (strokeStyle != null) {
        Context2DRenderer.setStrokeStyle(strokeStyle, strokeWidth, parentAlpha
            * opacity);
        // The stroke style is applied through a second fillPath call with the flag set to true,
        // not through a separate stroke method.
        Context2DRenderer.fillPath(path, true);
      }
    }
  }
}
