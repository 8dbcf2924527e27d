package org.dornenor.simphy.gfx;

import com.jogamp.opengl.util.awt.TextRenderer;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.renderer.FontRegistry;
import org.dornenor.simphy.renderer.FontResource;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.ResourceState;

public class Font {
	/**
	 * Built during class initialization. If no renderer is found yet, this reads metrics from
	 * SimphyFrame.instance.
	 */
	public static Font DEFAULT_FONT = new Font("default-normal");
	TextRenderer textRenderer = null;

	private String name = "";
	protected java.awt.FontMetrics fontMatrics;
	TextMetrics TMP_TEXTMATRICS = new TextMetrics(0, 0, 0);
	java.awt.Font awtFont = null;

	public Font(String name) {
		this.name = name;
		update();
		if (fontMatrics == null) {
			fontMatrics = SimphyFrame.instance
					.getFontMetrics(SimphyFrame.instance.getFont());
		}
	}

	/**
	 * A font backed by AWT never uses a TextRenderer, because update() returns early when awtFont
	 * is set.
	 */
	public Font(String name, java.awt.Font font) {
		this.name = name;
		this.textRenderer = null;
		this.awtFont = font;
		this.fontMatrics = FontResource.getFontMatrics(font);
	}

	public void update() {

		if (awtFont != null) {
			return;
		}
		FontResource fres = FontRegistry.findFont(name);
		// A missing or still-loading font falls back to the normal renderer. getTextRenderer
		// re-runs this, so the font switches over once it is loaded.
		if (fres == null || fres.getTextRenderer() == null
				|| fres.getState() != ResourceState.LoadState.LOADED) {
			fres = RenderUtilities.normalTextRenderer;
			if (fres == null)
				return;
		}
		TextRenderer tr = fres.getTextRenderer();
		// Metrics are replaced only when the renderer changes.
		if (tr != textRenderer || textRenderer == null) {
			textRenderer = tr;
			fontMatrics = fres.getFontMatrics();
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
		return fontMatrics.getLeading();
	}

	public int getAscent() {
		return fontMatrics.getAscent();
	}

	public int getDescent() {
		return fontMatrics.getDescent();
	}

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
		return fontMatrics.charWidth(ch);
	}

	public int stringWidth(String str) {
		return fontMatrics.stringWidth(str);
	}

	/**
	 * The same TMP_TEXTMATRICS object is returned every time and is overwritten by the next call.
	 * A null text gets a fresh zero result instead.
	 */
	public TextMetrics measureText(String text) {
		if (text == null)
			return new TextMetrics(0, 0, 0);
		java.awt.FontMetrics matrixes = this.fontMatrics;
		TMP_TEXTMATRICS.set(matrixes.stringWidth(text), matrixes.getAscent(),
				matrixes.getDescent());
		return TMP_TEXTMATRICS;
	}

	public int charsWidth(char[] data, int offset, int length) {
		return stringWidth(new String(data, offset, length));
	}

	public int charHeight(char ch) {
		return getHeight();
	}

	public java.awt.Font getAwtFont() {
		return textRenderer != null ? textRenderer.getFont() : awtFont;
	}

}
