/*
 * A Path node whose outline is built from text glyphs. Every text or font change rebuilds the
 * inherited path, wrapped by wrapWidth and wrapHeight and mirrored by flipY.
 */
package org.dornenor.simphy.gfx.canvas.scene3d.model;

import org.dornenor.simphy.gfx.AWTUtils;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Path2D;
import org.dornenor.simphy.gfx.math.Transform;
import org.dornenor.simphy.renderer.FontRegistry;

public class Text extends Path {

	private Font font;
	private String text;
	private int wrapWidth = 0;
	private int wrapHeight = 0;

	/**
	 * Mirrors the glyph outlines vertically; one instance is shared by all Text nodes.
	 */
	private static final Transform flipY = new Transform().scale(1, -1);

	public Text(String text) {
		this(text, null, 0, 0, true);
	}

	public Text(String text, String font, @SuppressWarnings("unused") int smoothness, int wrapWidth, boolean alwaysFacingCamera) {
		super(new Path2D(), alwaysFacingCamera);
		this.text = text;
		this.wrapWidth = wrapWidth;
		this.wrapHeight = wrapWidth;

		setFont(font);
		// setFont has already built the path, so this builds it a second time from the same text.
		setText(text);
	}

	public Path2D getPath() {
		return path;
	}

	/**
	 * Null gives the default font; otherwise a registered font name is tried first, then the name
	 * is parsed as a font description, and the default is the last fallback.
	 */
	public void setFont(String fontName) {
		if (fontName == null) {
			this.font = Font.DEFAULT_FONT;
		} else if (FontRegistry.findFont(fontName) != null) {
			this.font = new Font(fontName);
		} else {

			java.awt.Font awtFont = AWTUtils.parseFont(fontName);
			if (awtFont == null) {
				this.font = Font.DEFAULT_FONT;
			} else {
				this.font = new Font(fontName, awtFont);
			}
		}
		
		setText(text);
	}

	public void setText(String text) {
		this.text = text;
		path.setFromText(text, font.getAwtFont(), wrapWidth, wrapHeight, flipY);
	}

	public String getText() {
		return text;
	}

	public String getFont() {
		return font.getName();
	}
}
