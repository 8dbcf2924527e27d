/*
 * Wraps an AWT Font together with a JOGL TextRenderer built from it, and follows the ResourceState
 * lifecycle. Setters change the font, the smoothing or the style delegate and only mark the
 * resource INVALIDATED. reload then disposes the old renderer and builds a new one that uses the
 * TextStyleDelegate, while loadResource builds one without the delegate. The nested
 * TextStyleDelegate draws text with an optional shadow, a gradient or single-colour fill and an
 * outline, and widens the reported bounds by the shadow offset. fromXML and toXML convert to and
 * from a Font element, scaling the size by RenderUtilities.PIXEL_SCALE_FACTOR. A lazily created
 * static Canvas supplies font metrics to every instance.
 */
package org.dornenor.simphy.renderer;

import com.jogamp.opengl.util.awt.TextRenderer;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.xml.sax.Attributes;

/**
 * A Font resource used to render text in the world.
 *
 */
public class FontResource extends ResourceState {

    /**
     * Null until loadResource or reload runs, and null again after deleteResource.
     */
    protected TextRenderer textRenderer;
    protected Font font;
    protected boolean isSmooth = true;
    /**
     * Measured at construction and refreshed by loadResource and reload. setFont and set leave it
     * describing the previous font until one of those runs.
     */
    protected FontMetrics fontMetrics;
    protected TextStyleDelegate renderDelegate = null;
    protected boolean hasShadow = false;
    protected boolean hasOutline = false;
    /**
     * Shared by all instances and used only to obtain FontMetrics.
     */
    private static Canvas canvas;

    public FontResource(String fontName, Font font, boolean isSmooth, TextStyleDelegate renderDelegate) {
        // When fontName is null, the font's face name is used, so font must not be null in that
        // case.
        this.name = fontName != null ? fontName : font.getFontName();
        this.font = font;
        this.isSmooth = isSmooth;

        if (canvas == null) {
            canvas = new Canvas();
        }
        this.fontMetrics = canvas.getFontMetrics(font);

        //setting common values for the resource
        baseName = "font";
        // The resource starts INVALIDATED, which is the only state in which reload builds a
        // renderer.
        state = LoadState.INVALIDATED;

        this.renderDelegate = renderDelegate;
    }

    public FontResource(String fontName, Font font, boolean isSmooth) {
        // Without a delegate, reload hands a null delegate to the TextRenderer.
        this(fontName, font, isSmooth, null);
    }

    /**
     * Uses the same shared canvas as the instances and creates it if no instance has been built
     * yet.
     */
    public static FontMetrics getFontMetrics(Font f) {
        if (canvas == null) {
            canvas = new Canvas();
        }
        return canvas.getFontMetrics(f);
    }

    public void setRenderDelegate(TextStyleDelegate renderDelegate) {
        this.renderDelegate = renderDelegate;
        // The next reload picks up the new delegate because the state is reset here.
        state = LoadState.INVALIDATED;
    }

    public FontMetrics getFontMetrics() {
        return fontMetrics;
    }

    public TextStyleDelegate getRenderDelegate() {
        return renderDelegate;
    }

    public static FontResource fromXML(Attributes atts) {

        String name = atts.getValue("name");
        String face = atts.getValue("face");
        // "size" and "style" must be present and numeric. Double.parseDouble throws
        // NullPointerException on null, and Integer.parseInt throws NumberFormatException on null.
        // A missing "smooth" attribute parses as false.
        int size = (int) Double.parseDouble(atts.getValue("size"));
        int style = Integer.parseInt(atts.getValue("style"));
        boolean isSmooth = Boolean.parseBoolean(atts.getValue("smooth"));

        // Each call replaces the shared canvas that every FontResource reads metrics from.
        canvas = new Canvas();

        // The compound assignment casts back to int. The size was already truncated when parsed,
        // so "12.7" becomes 12 before scaling, and a fractional product is truncated again.
        size *= RenderUtilities.PIXEL_SCALE_FACTOR;

        Font font = new Font(face, style, size);

        FontResource fontResource = new FontResource(name, font, isSmooth);
        Color shadowColor = ColorUtilities.parseColor(atts.getValue("shadowColor"));
        Color outlineColor = ColorUtilities.parseColor(atts.getValue("outlineColor"));
        Color gradientColor1 = ColorUtilities.parseColor(atts.getValue("color1"));
        Color gradientColor2 = ColorUtilities.parseColor(atts.getValue("color2"));
        int scaledSize = font.getSize();

        // Without the attribute, the shadow depth defaults to the full scaled font size rather
        // than to a fraction of it.
        int shadowDepth = atts.getValue("shadowDepth") == null ? scaledSize
                : Integer.parseInt(atts.getValue("shadowDepth"));
        // scaledSize / 12 is integer division, so the rounding changes nothing. A size of 30 gives
        // 2, and any size under 24 gives 0 or 1, which is raised to 1.
        int gradientSize = atts.getValue("gradientSize") == null ? Math.max(1, Math.round(scaledSize / 12))
                : Integer.parseInt(atts.getValue("gradientSize"));

        // The delegate gets the same smoothing flag as the renderer.
        TextStyleDelegate delegate = new TextStyleDelegate(gradientSize, shadowDepth, gradientColor1, gradientColor2, outlineColor,
                shadowColor, isSmooth);

        // setRenderDelegate leaves the resource INVALIDATED, as the constructor already did.
        fontResource.setRenderDelegate(delegate);

        return fontResource;
    }

    /**
     * Convert the font resource to  xml
     */
    public String toXML() {

        StringBuilder s = new StringBuilder();

        // The size is divided by PIXEL_SCALE_FACTOR and truncated, which reverses the scaling done
        // in fromXML. Attribute values are inserted without escaping.
        s.append("<Font " + " name=\"" + name + "\" face=\"" + font.getFontName() + "\" size=\""
                + (int) (font.getSize() / RenderUtilities.PIXEL_SCALE_FACTOR) + "\" style=\""
                + font.getStyle() + "\"  smooth=\"" + isSmooth + "\"");

        if (renderDelegate != null) {
            if (renderDelegate.shadowColor != null) {
                s.append(" shadowColor=\"" + ColorUtilities.toHexString(renderDelegate.shadowColor) + "\"");
                // shadowDepth is written only together with shadowColor, so a font without a
                // shadow colour reads back with the default depth of its scaled size.
                s.append(" shadowDepth=\"" + (renderDelegate.shadowDepth) + "\"");
            }
            if (renderDelegate.outlineColor != null) {
                s.append(" outlineColor=\"" + ColorUtilities.toHexString(renderDelegate.outlineColor) + "\"");
            }
            if (renderDelegate.gradientColor1 != null) {
                s.append(" color1=\"" + ColorUtilities.toHexString(renderDelegate.gradientColor1) + "\"");
            }
            if (renderDelegate.gradientColor2 != null) {
                s.append(" color2=\"" + ColorUtilities.toHexString(renderDelegate.gradientColor2) + "\"");
            }

            // gradientSize is written only when both colours exist, which is the only case in
            // which drawGlyphVector uses it.
            if (renderDelegate.gradientColor1 != null && renderDelegate.gradientColor2 != null) {
                s.append(" gradientSize=\"" + (renderDelegate.gradientSize) + "\"");
            }
        }

        s.append(" />");



        return s.toString();
    }

    /**
     * Sets the Anti aliasing Property
     */
    public void setAntialiasingOn(boolean isSmooth) {
        // Like the other setters, this does not rebuild the renderer. It only marks the resource
        // for the next reload.
        this.isSmooth = isSmooth;
        state = LoadState.INVALIDATED;
    }

    public boolean isAntialiasingOn() {
        return isSmooth;
    }

    /**
     * Returns the Font set
     */
    public Font getFont() {
        return font;
    }

    /**
     * Sets the Font
     */
    public void setFont(Font font) {
        // fontMetrics is not refreshed here.
        this.font = font;
        state = LoadState.INVALIDATED;
    }

    public void set(Font font, boolean isSmooth) {
        this.isSmooth = isSmooth;
        this.font = font;
        state = LoadState.INVALIDATED;
    }

    public TextRenderer getTextRenderer() {
        return textRenderer;
    }

    /**
     * Loads the Font resource.
     */
    @Override
    public boolean loadResource(Object context, WorldSimulation simw) {
        // Unlike reload, this builds the renderer without renderDelegate and with fractional
        // metrics off, so shadows, gradients and outlines are not applied.
        if (textRenderer != null) {
            textRenderer.dispose();
        }
        textRenderer = new TextRenderer(font, isSmooth, false);
        this.fontMetrics = canvas.getFontMetrics(font);
        state = LoadState.LOADED;
        return true;
    }

    /**
     * Disposes the text renderer of the Font.
     */
    @Override
    public boolean deleteResource(Object context, WorldSimulation simw) {
        if (textRenderer != null) {
            textRenderer.dispose();
        }
        textRenderer = null;
        // After deletion the state is ERR, and because reload acts only on INVALIDATED, nothing
        // rebuilds the renderer until a setter invalidates the resource again.
        state = LoadState.ERR;
        return true;
    }

    /**
     * Reloads an invalidated resource with updated characterstics.
     */
    @Override
    public void reload(Object context, WorldSimulation simw) {
        // LOADED, ERR and every other state return unchanged.
        if (state != LoadState.INVALIDATED) {
            return;
        }

        if (textRenderer != null) {
            textRenderer.dispose();
        }

        textRenderer = new TextRenderer(font, isSmooth, false, renderDelegate);
        this.fontMetrics = canvas.getFontMetrics(font);
        state = LoadState.LOADED;
    }

    @Override
    public String toString() {
        // Once loaded, the renderer's font is shown instead of the font field.
        return "FontResource [Name:" + name + " State:" + state + " Font:" + (textRenderer == null ? font : textRenderer.getFont()) + "]";
    }

    /**
     * Holds public, mutable style settings that the TextRenderer calls back into when it
     * rasterizes glyphs. update replaces all the settings at once, but it does not mark the owning
     * FontResource INVALIDATED, so the renderer keeps its current state until something else
     * triggers a reload.
     */
    public static class TextStyleDelegate implements TextRenderer.RenderDelegate {

        public int gradientSize;
        public int shadowDepth;
        public Color gradientColor1, gradientColor2, outlineColor, shadowColor;
        public boolean antialiased;

        public TextStyleDelegate(int gradientSize, int shadowDepth, Color gradientColor1, Color gradientColor2,
                Color outlineColor, Color shadowColor, boolean antialiased) {

            this.gradientSize = gradientSize;
            this.shadowDepth = shadowDepth;
            this.gradientColor1 = gradientColor1;
            this.gradientColor2 = gradientColor2;
            this.outlineColor = outlineColor;
            this.shadowColor = shadowColor;
            this.antialiased = antialiased;
        }

        public void update(int gradientSize, int shadowDepth, Color gradientColor1, Color gradientColor2,
                Color outlineColor, Color shadowColor, boolean antialiased) {

            this.gradientSize = gradientSize;
            this.shadowDepth = shadowDepth;
            this.gradientColor1 = gradientColor1;
            this.gradientColor2 = gradientColor2;
            this.outlineColor = outlineColor;
            this.shadowColor = shadowColor;
            this.antialiased = antialiased;
        }

        @Override
        public boolean intensityOnly() {
            // Returning false makes the renderer keep full colour, so the shadow, gradient and
            // outline colours survive.
            return false;
        }

        @Override
        public Rectangle2D getBounds(CharSequence str, Font font, FontRenderContext frc) {
            return getBounds(str.toString(), font, frc);
        }

        @Override
        public Rectangle2D getBounds(String str, Font font, FontRenderContext frc) {
            return getBounds(font.createGlyphVector(frc, str), frc);
        }

        @Override
        public Rectangle2D getBounds(GlyphVector vector, FontRenderContext frc) {

            // The pixel bounds are taken at the origin and then grown by the shadow offset in
            // width and height. For example, a shadowDepth of 2 adds 2 × PIXEL_SCALE_FACTOR pixels
            // to each, so the shifted copy is not clipped.
            Rectangle2D bounds = vector.getPixelBounds(frc, 0, 0);
            Rectangle2D.Double newBounds = new Rectangle2D.Double(bounds.getX(), bounds.getY(),
                    bounds.getWidth() + RenderUtilities.PIXEL_SCALE_FACTOR * shadowDepth,
                    bounds.getHeight() + RenderUtilities.PIXEL_SCALE_FACTOR * shadowDepth);
            return newBounds;
        }

        @Override
        public void drawGlyphVector(Graphics2D g2d, GlyphVector vector, int x, int y) {

            if (antialiased) {
                g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
                g2d.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
            }

            // The shadow is drawn first so that the fill covers it, offset down and right by
            // PIXEL_SCALE_FACTOR × shadowDepth.
            if (shadowColor != null) {
                g2d.setColor(shadowColor);
                g2d.drawGlyphVector(vector, x + RenderUtilities.PIXEL_SCALE_FACTOR * shadowDepth,
                        y + RenderUtilities.PIXEL_SCALE_FACTOR * shadowDepth);
            }

            if (gradientColor1 != null && gradientColor2 != null) {
                // The gradient is vertical and cyclic: it runs from gradientColor1 at y to
                // gradientColor2 at y + PIXEL_SCALE_FACTOR × gradientSize / 2, then repeats. The
                // 2f divisor keeps that end point fractional.
                g2d.setPaint(new GradientPaint(x, y, gradientColor1, x,
                        y + RenderUtilities.PIXEL_SCALE_FACTOR * gradientSize / 2f, gradientColor2, true));
                g2d.drawGlyphVector(vector, x, y);
            } else if (gradientColor1 != null || gradientColor2 != null) {
                // When exactly one gradient colour is set, the text is filled with that colour
                // alone.
                g2d.setColor(gradientColor1 != null ? gradientColor1
                        : (gradientColor2 != null ? gradientColor2 : Color.WHITE));
                g2d.drawGlyphVector(vector, x, y);
            }

            if (outlineColor != null) {
                Shape shape = vector.getOutline();
                g2d.setColor(outlineColor);
                // The outline shape is relative to the glyph origin, so the graphics are moved to
                // (x, y) and moved back afterwards to leave the transform as it was.
                g2d.translate(x, y);
                g2d.draw(shape);
                g2d.translate(-x, -y);
            }

            // White fill is the fallback only when there is no fill colour and no outline. With an
            // outline alone, the glyphs are outlined but not filled.
            if (gradientColor1 == null && gradientColor2 == null && outlineColor == null) {
                g2d.setColor(Color.WHITE);
                g2d.drawGlyphVector(vector, x, y);
            }
        }

        @Override
        public void draw(Graphics2D g2d, String str, int x, int y) {
            g2d.setColor(Color.WHITE);
            g2d.drawString(str, x, y);
        }
    }
}
