/*
 * Draws text from images instead of a system font: loadGlyphs turns each brush from BrushRegistry
 * into a glyph image and keys it to consecutive characters starting at 'a'. The glyph map, tallest
 * glyph height and space width are static, so every instance shares them, and each constructor
 * call reloads the glyphs. The metrics come from the tallest glyph plus fixed leading and descent.
 * drawChars and the width methods walk the same map, so characters without a glyph take no width
 * and draw nothing.
 */
package org.dornenor.simphy.gui;

import java.util.HashMap;

import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;

public class ImageFont extends Font {
  static Font defaultFont;
  static HashMap<Character, Image> glyphImages;
  static int maxGlyphHeight = 0;
  static int spaceWidth  = 10;
  public ImageFont() {
    super("ImageFont");
    defaultFont = new Font("default-normal");
    loadGlyphs();
  }
  public static void loadGlyphs() {
    if (glyphImages!=null) glyphImages.clear();
    glyphImages = new HashMap<Character, Image>();
    char ch = 'a';
    maxGlyphHeight = 0;
    for (Brush glyph: BrushRegistry.getBrushes()) {
      Image charImage = new Image(glyph.getName(), glyph.getWidth(), glyph.getHeight());
      // Characters follow registry order, so the first brush maps to 'a' and the third to 'c'.
      glyphImages.put(ch++, charImage);
      // The ascent is the scaled height of the tallest glyph.
      maxGlyphHeight = Math.max(maxGlyphHeight, charImage.getScaledHeight());
    }
  }
  @Override
  public int getLeading() { return (int)(3 * RenderUtilities.PIXEL_SCALE_FACTOR); }
  @Override
  public int getAscent() { return maxGlyphHeight; }
  @Override
  public int getDescent() { return (int)(3 * RenderUtilities.PIXEL_SCALE_FACTOR); }
  @Override
  public int getHeight() {
      // Leading and descent are each 3 times PIXEL_SCALE_FACTOR, truncated; with a factor of 2
      // this gives 6 + tallest glyph + 6.
      return getLeading() + getAscent() + getDescent();
  }
  @Override
  public int charHeight(char ch) {
    if (ch == ' ') return spaceWidth;
    // A glyph's height includes leading and descent; unmapped characters return 0.
    if (glyphImages.get(ch)!=null) return glyphImages.get(ch).getScaledHeight() + getLeading() + getDescent();
    else return 0;
  }
  @Override
  public int charWidth(char ch) {
    if (ch == ' ') return spaceWidth;
    if (glyphImages.get(ch)!=null) return glyphImages.get(ch).getScaledWidth();
    else return 0;
  }
  @Override
  public int stringWidth(String s) {
    int width = 0;
    // Unmapped characters add 0 and spaces add spaceWidth.
    for(int i=0; i<s.length(); i++) width += charWidth(s.charAt(i));
    return width;
  }
  @Override
   public int charsWidth(char[] chars, int start, int length) {
      return stringWidth(new String(chars, start, length));
   }

  public void drawChars(GLPainter painter, int x, int y, char[] chars, int offset, int length) {
    // Glyphs are placed by subtracting their own height from this line, so they share a common
    // bottom edge.
    int yOffset = y + getDescent();
    for(int i = offset; i<offset+length; i++) {
      char ch = chars[i];
      if (ch == ' ') {
        x += spaceWidth;
        continue;
      }
      Image charImage = glyphImages.get(ch);
      if (charImage == null) continue;
      painter.drawTintedImage(charImage, x, yOffset - charImage.getScaledHeight(), null);
      x+= charImage.getScaledWidth();
    }
  }
}
