/*
 * Resolves an image source name to either an icon-font glyph or a brush from BrushRegistry, with
 * an optional frame index written as "name[3]". setSrc first tries the name as an IconFont
 * constant. Otherwise it strips the index and copies the registry brush, which it then sets to
 * that frame, and it takes the size from the brush. getSrc and getName put the index suffix back.
 * updateBrush looks the brush up again and sets the size to 0 when no brush or texture exists.
 */
package org.dornenor.simphy.gfx;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.renderer.Brush;
import org.dornenor.simphy.renderer.BrushRegistry;
import org.dornenor.simphy.renderer.RenderUtilities;

public class Image {
	String src = "";

	public Brush brush = null;
	int index = -1;

	/**
	 * "walk[3]" gives group 1 "walk" and group 2 "3"; any text after the bracket goes into group 3
	 * and is dropped.
	 */
	private static final Pattern indexPattern = Pattern
			.compile("^(.+)\\[([0-9]+)\\](.*)");
	public int width = 0;
	public int height = 0;
	public IconFont iconFont = null;
	public Color tintColor = Color.WHITE;

	public Image() {
	}

	public Image(IconFont iconFont) {
		this.src = iconFont.name();
		this.iconFont = iconFont;
		this.height = iconFont.getHeight();
		this.width = iconFont.getWidth();
		this.brush = null;
	}

	public Image(String src, Brush brush) {
		this.src = src;
		setBrush(brush, -1);
	}

	/**
	 * The brush is stored as given, not copied, and must not be null because its size is read at
	 * once.
	 */
	public void setBrush(Brush brush, int index) {
		this.brush = brush;
		this.index = index;
		width = this.brush.getWidth();
		height = this.brush.getHeight();
	}

	public Image(String src) {
		setSrc(src);
	}

	public void setSrc(String src) {
		this.src = src;
		try {
			// valueOf throws IllegalArgumentException for a name that is not an icon constant,
			// which sends control to the brush lookup.
			iconFont = IconFont.valueOf(src);
			width = IconFont.ICON_WIDTH;
			height = IconFont.ICON_HEIGHT;
			this.brush = null;
		} catch (IllegalArgumentException iex) {
			iconFont = null;
			Matcher tmp = indexPattern.matcher(src);
			if (tmp.find()) {
				this.src = tmp.group(1);
				index = Integer.parseInt(tmp.group(2));
			} else {
				index = -1;
			}
			// When no brush is found, width and height keep their earlier values.
			brush = BrushRegistry.findBrush(this.src);
			if (brush != null) {
				// A copy is used so that setting the frame here leaves the registry's brush
				// unchanged.
				brush = brush.createCopy();
				brush.setCurrentFrame(index);
				width = brush.getWidth();
				height = brush.getHeight();
			}
		}
	}

	public String getSrc() {
		return index < 0 ? src : src + "[" + index + "]";
	}

	public Image(String src, int width, int height) {
		this(src);
		// A zero width or height is replaced by the brush's full size only when a brush was found;
		// otherwise the given values are stored as they are.
		if (brush != null) {
			if (width == 0 || height == 0) {
				width = brush.getWidth();
				height = brush.getHeight();
			}
		}
		this.width = width;
		this.height = height;
	}

	public int getWidth() {
		return iconFont != null ? iconFont.getWidth() : width;
	}

	public int getHeight() {
		return iconFont != null ? iconFont.getHeight() : height;
	}

	public int getScaledWidth() {
		return (int) (iconFont != null ? iconFont.getWidth() : width
				* RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	public int getScaledHeight() {
		return (int) (iconFont != null ? iconFont.getHeight() : height
				* RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	public String getTintColor() {
		return tintColor == null ? null : tintColor.toString();
	}

	/**
	 * null is ignored; any other non-Color value is turned into a string and parsed as CSS, and a
	 * failed parse throws.
	 */
	public void setTintColor(Object color) {
		if (color == null)
			return;
		Color tmp = null;
		if (color instanceof Color) {
			tmp = (Color) color;
		} else {
			tmp = Color.parseCSSColor("" + color);
			if (tmp == null) {
				throw new IllegalArgumentException("Invalid color !");
			}
		}
		this.tintColor = tmp;
	}

	public void updateBrush() {
		// Unlike setSrc, this uses the registry brush itself, not a copy, so setting its frame
		// affects that shared brush.
		this.brush = BrushRegistry.findBrush(src);

		if (brush == null) {
			this.width = 0;
			this.height = 0;
			return;
		}
		if (index >= 0) {
			brush.setCurrentFrame(index);

		} else {
			brush.update();
		}
		if (brush.getTexture() == null) {
			this.width = 0;
			this.height = 0;
			return;
		}
		// A size set earlier is kept; only a zero dimension is refilled from the brush.
		if (width == 0 || height == 0) {
			this.width = brush.getWidth();
			this.height = brush.getHeight();
		}
	}

	public String getName() {
		return this.src + (index == -1 ? "" : "[" + index + "]");
	}

	public String getAnimationName() {
		return this.src;
	}

	public Brush getBrush() {
		return brush;
	}

	public int getIndex() {
		return index;
	}

	public boolean isAnimating() {
		if (brush == null) {
			return false;
		}
		if (brush.getAnimMode() != 0) {
			return true;
		}
		return false;
	}

	public Image createCopy() {
		// The new image resolves its own name again; when a brush exists, it then gets a copy of
		// this image's brush, so the current brush state carries over.
		if (brush == null)
			return new Image(getSrc());
		Image copy = new Image(getSrc());
		copy.brush = brush.createCopy();
		return copy;
	}

	@Override
	public String toString() {
		return "Image [src:" + src + ", W:" + width + ", H:" + height
				+ ", brush:" + brush + "]";
	}

}
