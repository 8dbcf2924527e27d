/*
 * Draws GUI primitives, images and styled text through immediate-mode OpenGL in a y-down
 * coordinate space with its origin at the top left. beginFrame must come first: it stores the GL
 * context and viewport size, resets the clip and origin, and pushes a modelview matrix that
 * translates by half the viewport and flips y; endFrame pops that matrix and turns the scissor
 * off. translate and moveTo move the GL matrix and the tracked origin together, so painter
 * coordinates can be converted into the clip rectangle, which is kept in bottom-up window
 * coordinates for glScissor. The color and font setters keep state that drawString and
 * drawStyledChars read later.
 */
package org.dornenor.simphy.gui;

import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL2;
import com.jogamp.opengl.glu.GLU;
import com.jogamp.opengl.util.awt.TextRenderer;
import com.jogamp.opengl.util.texture.Texture;

import java.awt.Point;
import java.awt.Rectangle;

import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.renderer.TextureRegion;

public class GLPainter {

	/**
	 * Context for the current frame, replaced on every beginFrame; every drawing call goes through
	 * it.
	 */
	public GL2 gl;

	/**
	 * Last color given to setColor2 or setColorWithAlpha; drawString colors text with it,
	 * including its own alpha, and drawStyledChars restores it.
	 */
	private Color color = Color.BLACK;
	/**
	 * Viewport size from beginFrame; height is used to flip y for clip rectangles and text.
	 */
	private int width, height;

	private Font font;
	/**
	 * Renderer used by drawString: the shared default after beginFrame, replaced by each non-null
	 * setFont.
	 */
	TextRenderer textRenderer = null;

	/**
	 * Clip in window coordinates with y measured from the bottom, as glScissor expects;
	 * applyScissor reads it directly.
	 */
	public Rectangle clip = new Rectangle();

	GLU glu = new GLU();

	// Origin is added to everything
	private Point origin = new Point(0, 0);

	/**
	 * Must be paired with one endFrame, which pops the matrix pushed here and resets the same clip
	 * and origin state.
	 */
	public void beginFrame(GL2 gl, int width, int height) {

		this.gl = gl;

		// The line width is reset on every frame, so a width set during the previous frame does
		// not carry over.
		gl.glLineWidth(RenderUtilities.PIXEL_SCALE_FACTOR);
		gl.glDisable(GL.GL_LINE_SMOOTH);
		gl.glDisable(GL2.GL_MULTISAMPLE);

		// Use the shared default text renderer
		textRenderer = RenderUtilities.normalTextRenderer.getTextRenderer();

		// Store vital parameters
		this.width = width;
		this.height = height;

		clip.setBounds(0, 0, width, height);
		origin.setLocation(1, 1);

		// Apply the global transform
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		{
			// Reset the drawing
			gl.glLoadIdentity();

			// Transform the origin
			gl.glTranslatef(-width / 2f + 1, height / 2f, 0);

			// Flip by negative y
			gl.glScalef(1, -1, 1);
		}

	}

	/**
	 * Restores the full-viewport clip and origin so no clip state from this frame reaches the next
	 * one.
	 */
	public void endFrame(GL2 gl) {
		gl.glPopMatrix();

		origin.setLocation(1, 1);
		clip.setBounds(0, 0, width, height);

		applyScissor(false);

		// When contacts are shown, the line width is left at 1.5 after the frame.
		if (AppSettings.isShowContacts())
			RenderUtilities.setLineWidth(gl, 1.5f);
	}

	/**
	 * A null color is ignored, so the previous GL color stays active.
	 */
	public void setColor2(Color color) {
		if (color == null)
			return;
		this.color = color;

		gl.glColor4f(color.r, color.g, color.b, color.a);
	}

	/**
	 * The field keeps the color object with its own alpha, while GL receives the separate alpha;
	 * text drawn later and colors restored later use the object's alpha.
	 */
	public void setColorWithAlpha(Color color, float alpha) {
		if (color == null)
			return;

		this.color = color;
		gl.glColor4f(color.r, color.g, color.b, alpha);
	}

	/**
	 * update() is called before the renderer is fetched, and a null font leaves both the font and
	 * the renderer unchanged.
	 */
	public void setFont(Font font) {
		if (font == null)
			return;
		font.update();

		this.font = font;
		textRenderer = font.getTextRenderer();
	}

	/**
	 * The GL matrix and origin must move together, because the clip conversions in getClipRect,
	 * intersectClip and setClip add origin instead of reading the matrix. From origin (1,1),
	 * translate(10,20) gives (11,21).
	 */
	public void translate(int x, int y) {
		gl.glTranslatef(x, y, 0);
		origin.translate(x, y);
	}

	/**
	 * Absolute form of translate: with origin (11,21), moveTo(5,5) translates by (-6,-16).
	 */
	public void moveTo(int x, int y) {
		translate(x - origin.x, y - origin.y);
	}

	/**
	 * Reverses the conversion in setClip. With height 600, clip (11,500,100,50) and origin
	 * (11,21), the result is (0, 600-500-50-21=29, 100, 50).
	 */
	public Rectangle getClipRect() {
		return new Rectangle(clip.x - origin.x, (height - clip.y - clip.height)
				- origin.y, clip.width, clip.height);
	}

	/**
	 * Converts the rectangle to window coordinates, then intersects it with the clip. With height
	 * 600, origin (1,1) and a full 800x600 clip, (10,20,100,50) becomes bx=11, by=600-20-50-1=529,
	 * and the clip becomes (11,529,100,50).
	 */
	public boolean intersectClip(int ax, int ay, int aw, int ah) {
		int x = clip.x, y = clip.y;
		int w, h;

		int bx = ax + origin.x, by = (height - ay - ah) - origin.y; // Flip
																	// y-axis
		int bw = aw, bh = ah;

		// The far edges are computed in long so that adding the width or height cannot overflow
		// int.
		long x2 = (long) x + clip.width;
		long y2 = (long) y + clip.height;
		long bx2 = (long) bx + bw;
		long by2 = (long) by + bh;

		if (x < bx)
			x = bx;
		if (y < by)
			y = by;
		if (x2 > bx2)
			x2 = bx2;
		if (y2 > by2)
			y2 = by2;
		x2 -= x;
		y2 -= y;

		// Clamp before narrowing to int
		if (x2 < Integer.MIN_VALUE)
			x2 = Integer.MIN_VALUE;
		if (y2 < Integer.MIN_VALUE)
			y2 = Integer.MIN_VALUE;

		w = (int) x2;
		h = (int) y2;

		clip.setBounds(x, y, w, h);

		// Apply the scissor
		if (clip.isEmpty())
		{
			applyScissor(true);
			return false;
		}

		applyScissor(true);
		return true;
	}

	/**
	 * Replaces the clip instead of intersecting it.
	 */
	public void setClip(int x, int y, int w, int h) {
		clip.setBounds(x + origin.x, (height - y - h) - origin.y, w, h);

		applyScissor(true);
	}

	public void setScissorEnabled(boolean enabled) {
		applyScissor(enabled);
	}

	/**
	 * The scissor is one pixel wider on each side than the clip, and its size is clamped at zero
	 * because glScissor rejects negative sizes. Clip (11,529,100,50) gives scissor
	 * (10,528,102,52).
	 */
	private void applyScissor(boolean enabled) {
		// Apply the scissor
		if (enabled)
		{
			gl.glEnable(GL2.GL_SCISSOR_TEST);

			gl.glScissor(clip.x - 1, clip.y - 1, Math.max(clip.width + 2, 0),
					Math.max(clip.height + 2, 0));
		}

		else
			gl.glDisable(GL2.GL_SCISSOR_TEST);
	}

	/**
	 * Scratch rectangle reused by each clearRegion call to hold the clip while it is temporarily
	 * narrowed.
	 */
	Rectangle savedClip = new Rectangle();

	public void clearRegion(int x, int y, int w, int h) {
		savedClip.setBounds(clip);
		boolean scissorWasEnabled = gl.glIsEnabled(GL2.GL_SCISSOR_TEST);
		// glClear obeys the scissor test, so only the intersected area is cleared. The clip
		// rectangle and the scissor are both restored afterwards.
		intersectClip(x, y, w, h);

		// Clears the color buffer to transparent black and also clears the stencil buffer; the
		// clear color stays set to zero afterwards.
		gl.glClearColor(0, 0, 0, 0);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT | GL.GL_STENCIL_BUFFER_BIT);

		clip.setBounds(savedClip);
		applyScissor(scissorWasEnabled);
	}

	/**
	 * Drawn in painter coordinates with the current GL color.
	 */
	public void drawLine(double x1, double y1, double x2, double y2) {
		gl.glBegin(GL.GL_LINES);
		gl.glVertex2d(x1, y1);
		gl.glVertex2d(x2, y2);
		gl.glEnd();
	}

	public void drawPolygon(double[] xPoints, double[] yPoints) {
		RenderUtilities.drawPolygon(gl, xPoints, yPoints);
	}

	public void fillPolygon(double[] xPoints, double[] yPoints) {
		RenderUtilities.fillPolygon(gl, xPoints, yPoints);
	}

	public void drawLineStrip(double[] xPoints, double[] yPoints) {
		// The vertex count comes from xPoints, so yPoints must be at least as long.
		RenderUtilities.drawLineStrip(gl, xPoints, yPoints, xPoints.length);
	}

	/**
	 * A width or height of zero or less draws nothing; drawRect has no such check.
	 */
	public void fillRect(double x, double y, double w, double h) {
		if (w <= 0 || h <= 0)
			return;

		gl.glBegin(GL2.GL_QUADS);
		gl.glVertex2d(x, y);
		gl.glVertex2d(x, y + h);
		gl.glVertex2d(x + w, y + h);
		gl.glVertex2d(x + w, y);
		gl.glEnd();

	}

	public void drawRect(double x, double y, double w, double h) {
		gl.glBegin(GL.GL_LINE_LOOP);
		gl.glVertex2d(x, y);
		gl.glVertex2d(x, y + h);
		gl.glVertex2d(x + w, y + h);
		gl.glVertex2d(x + w, y);
		gl.glEnd();
	}

	/**
	 * Equal sides take the circle helper, which is passed x and y + h; other shapes are drawn from
	 * their center.
	 */
	public void drawEllipse(double x, double y, double w, double h) {
		if (w == h)
			RenderUtilities.drawCircleFromTopLeft(gl, x, y + h, w, h, false,
					false);
		else
			RenderUtilities.drawEllipseFromCenter(gl, x + w / 2, y + h / 2, w,
					h, 0);
	}

	public void fillEllipse(double x, double y, double w, double h) {
		if (w == h)
			RenderUtilities.fillCircleFromTopLeft(gl, x, y + h, w, h);
		else
			RenderUtilities.fillEllipseFromCenter(gl, x + w / 2, y + h / 2, w,
					h, 0);
	}

	public void drawRoundedRect(double x, double y, double w, double h,
			double radius) {
		RenderUtilities.drawRoundedRectangle(gl, x, y, w, h, radius);
	}

	public void fillRoundedRect(double x, double y, double w, double h,
			double radius) {
		RenderUtilities.drawFilledRoundedRectangle(gl, x, y, w, h, radius);
	}

	/**
	 * Passes no tint, so drawTintedImage falls back to the image's tintColor.
	 */
	public boolean drawImage(Image image, int x, int y) {
		return drawTintedImage(image, x, y, null);
	}

	public boolean drawTintedImage(Image image, int x, int y, Color tint) {

		if (image == null)
			return false;

		// Icon-font images are drawn as a glyph, with the y flip undone around the draw so the
		// text comes out upright.
		if (image.iconFont != null)
		{
			gl.glScalef(1, -1, 1);

			TextRenderer textRenderer = RenderUtilities.iconFontRenderer
					.getTextRenderer();

			textRenderer.getBounds(image.iconFont.getUnicode() + "");

			textRenderer.begin3DRendering();

			if (tint != null)
			{
				textRenderer.setColor(tint.r, tint.g, tint.b, tint.a);
			}

			x--;

			// With y pointing up here, the row is mirrored and moved down by the image height:
			// y=10 with a 16-pixel image gives 3-10-16=-23.
			y = 3 - y - image.getHeight();

			textRenderer.draw(image.iconFont.getUnicode() + "", x, y);

			textRenderer.end3DRendering();

			// Undoes the flip made above, leaving the matrix as it was before the call.
			gl.glScalef(1, -1, 1);
			return true;
		}

		// The brush is refreshed before it is read, so getBrush returns the brush for the current
		// image state.
		image.updateBrush();
		Brush brush = image.getBrush();

		if (brush == null)
			return false;
		Texture texture = brush.getTexture();

		if (texture == null)
			return false;

		int w = image.getScaledWidth();
		int h = image.getScaledHeight();

		// Texture coordinates of the current region
		TextureRegion coords = brush.getCurrentRegion();

		// Tint (multiply colors)
		if (tint == null)
		{
			tint = image.tintColor;
		}

		if (tint != null)
		{
			gl.glColor4f(tint.r, tint.g, tint.b, tint.a);
		}

		else
		{
			gl.glColor4f(1, 1, 1, 1);
		}

		gl.glEnable(GL.GL_TEXTURE_2D);
		texture.bind(gl);
		gl.glBegin(GL2.GL_QUADS);

		// v is mirrored as 1 - v, so the y + h edge takes v2. A region with v=0 and v2=0.25 maps y
		// + h to t=0.75 and y to t=1.
		gl.glTexCoord2d(coords.u, 1 - coords.v2);
		gl.glVertex2d(x, y + h);

		gl.glTexCoord2d(coords.u2, 1 - coords.v2);
		gl.glVertex2d(x + w, y + h);

		gl.glTexCoord2d(coords.u2, 1 - coords.v);
		gl.glVertex2d(x + w, y);

		gl.glTexCoord2d(coords.u, 1 - coords.v);
		gl.glVertex2d(x, y);

		gl.glEnd();
		// Texturing is disabled again so later untextured primitives are not sampled from this
		// texture.
		gl.glDisable(GL.GL_TEXTURE_2D);

		return true;
	}

	/**
	 * Stretches the texture region to w by h with no tint; icon-font images draw nothing here.
	 */
	public void drawImageSized(Image image, int x, int y, int w, int h) {

		if (image == null)
			return;

		if (image.iconFont != null)
			return;

		image.updateBrush();

		Brush brush = image.getBrush();

		if (brush == null)
			return;

		Texture texture = brush.getTexture();

		if (texture == null)
			return;

		// Texture coordinates of the current region
		TextureRegion coords = brush.getCurrentRegion();

		// No tint
		gl.glColor4f(1, 1, 1, 1);

		gl.glEnable(GL.GL_TEXTURE_2D);
		texture.bind(gl);
		gl.glBegin(GL2.GL_QUADS);

		gl.glTexCoord2d(coords.u, 1 - coords.v2);
		gl.glVertex2d(x, y + h);

		gl.glTexCoord2d(coords.u2, 1 - coords.v2);
		gl.glVertex2d(x + w, y + h);

		gl.glTexCoord2d(coords.u2, 1 - coords.v);
		gl.glVertex2d(x + w, y);

		gl.glTexCoord2d(coords.u, 1 - coords.v);
		gl.glVertex2d(x, y);

		gl.glEnd();
		gl.glDisable(GL.GL_TEXTURE_2D);

	}

	/**
	 * The start color is on the two vertices at y and the end color on those at y + h. The GL
	 * color is left at endColor while the color field is not updated.
	 */
	public void fillHorizontalGradient(Color startColor, Color endColor,
			double x, double y, double w, double h) {

		gl.glBegin(GL2.GL_QUADS);

		gl.glColor4f(startColor.r, startColor.g, startColor.b, startColor.a);
		gl.glVertex2d(x, y);
		gl.glVertex2d(x + w, y);
		gl.glColor4f(endColor.r, endColor.g, endColor.b, endColor.a);
		gl.glVertex2d(x + w, y + h);
		gl.glVertex2d(x, y + h);

		gl.glEnd();

	}

	/**
	 * The start color is on the vertices at x and the end color on those at x + w, so the color
	 * varies along x.
	 */
	public void fillVerticalGradient(Color startColor, Color endColor,
			double x, double y, double w, double h) {

		gl.glBegin(GL2.GL_QUADS);

		gl.glColor4f(startColor.r, startColor.g, startColor.b, startColor.a);
		gl.glVertex2d(x, y);
		gl.glVertex2d(x, y + h);
		gl.glColor4f(endColor.r, endColor.g, endColor.b, endColor.a);
		gl.glVertex2d(x + w, y + h);
		gl.glVertex2d(x + w, y);

		gl.glEnd();

	}

	/**
	 * An ImageFont draws its own glyphs; every other font goes through drawString.
	 */
	public void drawChars(char[] chars, int offset, int length, int x, int y) {
		if (font instanceof ImageFont)
			((ImageFont) font).drawChars(this, x, y, chars, offset, length);

		else
			drawString(new String(chars, offset, length), x, y);
	}

	/**
	 * Returns the tallest font height used. The first style that covers offset, or starts inside
	 * the range, draws its part, and the method recurses on the rest. For offset 0, length 10 and
	 * one style 3..6: 0-3 is drawn plain, 3-6 styled, and the recursion at offset 6 skips the
	 * style because firstLength is 0, then draws 6-10 plain.
	 */
	public int drawStyledChars(char[] chars, int offset, int length, int x,
			int y, Gui.TextRun[] styles, boolean selected, Color fgColor,
			Color stippleColor) {
		if (styles == null)
		{
			drawString(new String(chars, offset, length), x, y);

			return font.getHeight();
		}

		// Save old color and font
		Color savedColor = color;
		Font savedFont = font;

		int height = font.getHeight();
		int baseline = font.getAscent();
		int maxHeight = font.getHeight();

		// Find out if any current style encloses specified range
		for (Gui.TextRun style : styles)
		{
			// The end bound is inclusive here, so a style ending exactly at offset gives
			// firstLength 0 and is skipped.
			if (style.start <= offset && (style.end >= offset))
			{

				int firstLength = Math.min((style.end - offset), length);

				if (firstLength == 0)
					continue;

				// Switch to the style's font
				setFont(style.font);

				// Background
				int width = font.charsWidth(chars, offset, firstLength);

				if (!selected && style.background != null)
				{
					setColor2(style.background);

					fillRect(x, y - baseline, width, height);
				}

				// Selected text uses stippleColor for an ImageFont and fgColor otherwise;
				// unselected text uses the style color, or the saved color when the style has
				// none.
				setColor2(selected ? (font instanceof ImageFont ? stippleColor
						: fgColor) : style.color == null ? savedColor : style.color);

				// Draw text
				maxHeight = Math.max(maxHeight, font.getHeight());

				drawChars(chars, offset, firstLength, x, y + style.yOffset);

				if (style.underline)
				{

					drawLine(x, y + font.getDescent(), x + width, y
							+ font.getDescent());
				}

				int newX = x + width;
				int newOffset = offset + firstLength;

				// Draw the remaining text
				int remainingLength = length - firstLength;

				// The caller's color and font are restored before recursing, so the rest starts
				// from the unstyled state.
				if (remainingLength > 0)
				{
					setColor2(savedColor);
					setFont(savedFont);

					int lineHeight = drawStyledChars(chars, newOffset,
							remainingLength, newX, y, styles, selected, fgColor,
							stippleColor);

					maxHeight = Math.max(maxHeight, lineHeight);
				}

				setColor2(savedColor);
				setFont(savedFont);

				return maxHeight;
			}

			else if (offset <= style.start && style.start < offset + length)
			{
				// Text before the style's start is drawn plain in the current font before the
				// styled part.
				int firstLength = Math.min((style.start - offset), length);

				drawChars(chars, offset, firstLength, x, y);

				int width = font.charsWidth(chars, offset, firstLength);

				// Increase x position
				int newX = x + width;
				int newOffset = offset + firstLength;
				int newLength = length - firstLength;

				// Draw styled text
				int secondLength = Math.min((style.end - style.start), newLength);

				setFont(style.font);

				// Background
				width = font.charsWidth(chars, newOffset, secondLength);

				if (!selected && style.background != null)
				{
					setColor2(style.background);

					fillRect(newX, y - baseline, width, height);
				}

				setColor2(selected ? (font instanceof ImageFont ? stippleColor
						: fgColor) : style.color == null ? savedColor : style.color);

				drawChars(chars, newOffset, secondLength, newX, y + style.yOffset);

				if (style.underline)
				{
					drawLine(newX, y + font.getDescent(), newX + width, y
							+ font.getDescent());
				}

				// Increase baseline height if necessary
				maxHeight = Math.max(maxHeight, font.getHeight());

				setColor2(savedColor);

				// Draw text after the styled run
				newOffset = newOffset + secondLength;
				newLength = newLength - secondLength;

				if (newLength > 0)
				{
					newX = newX + width;

					setColor2(savedColor);
					setFont(savedFont);

					int lineHeight = drawStyledChars(chars, newOffset,
							newLength, newX, y, styles, selected, fgColor,
							stippleColor);

					maxHeight = Math.max(maxHeight, lineHeight);
				}

				setColor2(savedColor);
				setFont(savedFont);

				return maxHeight;
			}
		}

		// No styled text in this range
		maxHeight = Math.max(maxHeight, font.getHeight());

		// Draw text
		drawChars(chars, offset, length, x, y);

		return maxHeight;
	}

	/**
	 * The matrix is flipped back to y-up and shifted by -height, and the text is drawn at height -
	 * y, so it lands on row y of the painter space. The guard checks the shared default renderer,
	 * not the current one.
	 */
	public void drawString(String text, int x, int y) {
		if (RenderUtilities.normalTextRenderer == null || text == null)
			return;

		// Draw text
		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glPushMatrix();
		{
			gl.glScalef(1, -1, 1);

			gl.glTranslatef(0, -height, 0);

			textRenderer.setColor(color.r, color.g, color.b, color.a);

			textRenderer.begin3DRendering();
			textRenderer.draw(text, x, height - y);
			textRenderer.end3DRendering();
		}
		gl.glPopMatrix();

	}

	public Font getFont() {
		return font;
	}

	/**
	 * Returns the live Point; changing it without translating puts the clip conversions out of
	 * step with the matrix.
	 */
	public Point getOrigin() {
		return origin;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Returns whatever RenderUtilities.setLineWidth returns for this context.
	 */
	public float setLineWidth(float w) {
		return RenderUtilities.setLineWidth(gl, w);
	}

	public float getLineWidth() {
		return RenderUtilities.getLineWidth(gl);
	}

}
