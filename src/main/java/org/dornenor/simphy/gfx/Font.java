/*
 * Supplies a text renderer and AWT font metrics for drawing and measuring text. A font made from a
 * name looks it up in FontRegistry on every update. It falls back to
 * RenderUtilities.normalTextRenderer when the named resource is missing, not loaded or has no
 * renderer, and it takes its metrics from whichever resource it picked. A font made from an AWT
 * font skips this lookup. All size queries read the cached fontMetrics.
 */
package org.dornenor.simphy.gfx;

import com.jogamp.opengl.util.awt.TextRenderer;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.ResourceState;

public class Font {
	public static Font DEFAULT_FONT = new Font("default-normal");
	TextRenderer textRenderer = null;

	private String name = "";
	protected java.awt.FontMetrics fontMetrics;
	TextMetrics TMP_TEXT_METRICS = new TextMetrics(0, 0, 0);
	java.awt.Font awtFont = null;

	public Font(String name) {
		this.name = name;
		update();
		// If neither the named font nor the fallback is available, the frame's own font metrics
		// are used.
		if (fontMetrics == null) {
			fontMetrics = SimphyFrame.instance
					.getFontMetrics(SimphyFrame.instance.getFont());
		}
	}

	public Font(String name, java.awt.Font font) {
		this.name = name;
		this.textRenderer = null;
		this.awtFont = font;
		this.fontMetrics = FontResource.getFontMetrics(font);
	}

	public void update() {

		// A font given an explicit AWT font keeps it and never looks up a renderer.
		if (awtFont != null) {
			return;
		}
		FontResource fres = FontRegistry.findFont(name);
		if (fres == null || fres.getTextRenderer() == null
				|| fres.getState() != ResourceState.LoadState.LOADED) {
			fres = RenderUtilities.normalTextRenderer;
			if (fres == null)
				return;
		}
		TextRenderer tr = fres.getTextRenderer();
		// Metrics are replaced only when the renderer changes, so they stay matched to the
		// renderer in use.
		if (tr != textRenderer || textRenderer == null) {
			textRenderer = tr;
			fontMetrics = fres.getFontMetrics();
		}
	}

	public String getName() {
		return name;
	}

	public TextRenderer getTextRenderer() {
		update();
		return textRenderer;
	}

	public int getLeading() {
		return fontMetrics.getLeading();
	}

	public int getAscent() {
		return fontMetrics.getAscent();
	}

	public int getDescent() {
		return fontMetrics.getDescent();
	}

	/**
	 * Leading 2, ascent 12 and descent 3 give a line height of 17, while getHeight leaves out
	 * leading and gives 15.
	 */
	public int getLineHeight() {
		return getLeading() + getAscent() + getDescent();
	}

	public int getHeight() {
		return getAscent() + getDescent();
	}

	public int getMaxAscent() {
		return getAscent();
	}

	public int charWidth(char ch) {
		return fontMetrics.charWidth(ch);
	}

	public int stringWidth(String str) {
		return fontMetrics.stringWidth(str);
	}

	/**
	 * The same TMP_TEXT_METRICS object is returned every time and is overwritten by the next call.
	 * A null text gets a fresh zero result instead.
	 */
	public TextMetrics measureText(String text) {
		if (text == null)
			return new TextMetrics(0, 0, 0);
		java.awt.FontMetrics metrics = this.fontMetrics;
		TMP_TEXT_METRICS.set(metrics.stringWidth(text), metrics.getAscent(),
				metrics.getDescent());
		return TMP_TEXT_METRICS;
	}

	public int charsWidth(char[] data, int offset, int length) {
		return stringWidth(new String(data, offset, length));
	}

	public int charHeight(char ch) {
		return getHeight();
	}

	public java.awt.Font getAwtFont() {
		// The renderer's font wins over the stored AWT font.
		return textRenderer != null ? textRenderer.getFont() : awtFont;
	}

}
