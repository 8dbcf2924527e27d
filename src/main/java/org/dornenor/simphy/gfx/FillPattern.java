/*
 * Fills that draw through an OpenGL 2D texture on texture unit 0: bind loads the texture data if
 * needed, binds it and enables texturing, and unbind resets the binding and disables it.
 * LinearGradient, and RadialGradient which only adds two radii, turns its colour stops into a 2048
 * by 1 RGBA strip. That strip is uploaded into one texture shared by every gradient, so binding a
 * gradient marks the one bound before it as unloaded, and that one is rebuilt on its next bind.
 * ImagePattern uses the texture object of its image's brush.
 */
package org.dornenor.simphy.gfx;

import com.jogamp.common.nio.Buffers;
import com.jogamp.opengl.GL2;

import java.util.ArrayList;
import java.util.Collections;

import org.dornenor.simphy.gfx.math.Vector2;

public abstract class FillPattern {

	public FillPattern() {

	}

	protected abstract boolean load(GL2 gl);

	public abstract boolean bind(GL2 gl);

	public abstract boolean dispose(GL2 gl);

	public void unbind(GL2 gl) {
		gl.glBindTexture(GL2.GL_TEXTURE_2D, 0);
		gl.glDisable(GL2.GL_TEXTURE_2D);
	}

	/**
	 * Only stores start and end radii; load and bind are inherited, so the texture is still built
	 * from colorAt over offsets 0 to 1.
	 */
	public static class RadialGradient extends LinearGradient {
		public float radFrom;
		public float radTo;

		public RadialGradient(float xFrom, float yFrom, float radFrom,
				float xTo, float yTo, float radTo) {
			super(xFrom, yFrom, xTo, yTo);
			this.radFrom = radFrom;
			this.radTo = radTo;
		}
	}

	public static class LinearGradient extends FillPattern {
		public Vector2 from, to;
		public Vector2 dir;
		public float len;

		ArrayList<ColorStop> colorStops = new ArrayList<ColorStop>();

		public LinearGradient(float xFrom, float yFrom, float xTo, float yTo) {
			this.from = new Vector2(xFrom, yFrom);
			this.to = new Vector2(xTo, yTo);
			// dir points from `from` to `to`; the value returned by normalize() is kept as len.
			this.dir = from.to(to);
			this.len = dir.normalize();
		}

		/**
		 * Stops are kept sorted, so the loop finds the last stop at or below offset (low) and the
		 * first stop above it (high). With stops red at 0.0 and blue at 0.5, offset 0.25 gives low
		 * 0, high 1 and rel 0.25 / 0.5 = 0.5, so the colour is half way. Offsets before the first
		 * stop or past the last take that end stop's colour. high.offset is strictly greater than
		 * low.offset, so the division never divides by zero. lerp runs on a copy, not on the
		 * stored stop colour.
		 */
		public org.dornenor.simphy.gfx.Color colorAt(float offset) {
			if (colorStops.size() == 0)
				return Color.BLACK;
			if (colorStops.size() == 1)
				return colorStops.get(0).color;
			ColorStop colorLow = null;
			ColorStop colorHigh = null;
			int low = -1;
			int high = -1;
			int cur = 0;

			for (ColorStop stop : colorStops) {
				if (stop.offset > offset) {
					high = cur;
					break;
				}
				low = cur;
				cur++;
			}
			if (low == -1) {
				return colorStops.get(0).color;
			}
			if (high == -1) {
				return colorStops.get(colorStops.size() - 1).color;
			}
			colorLow = colorStops.get(low);
			colorHigh = colorStops.get(high);
			float rel = (offset - colorLow.offset)
					/ (colorHigh.offset - colorLow.offset);
			return colorLow.color.copy().lerp(colorHigh.color, rel);
		}

		/**
		 * A string that parseCSSColor cannot read is ignored, and no stop is added.
		 */
		public void addColorStop(float offset, String color) {
			org.dornenor.simphy.gfx.Color tmp = org.dornenor.simphy.gfx.Color
					.parseCSSColor(color);
			if (tmp == null)
				return;
			addColorStop(offset, tmp.copy());
		}

		public void addColorStop(float offset,
				org.dornenor.simphy.gfx.Color color) {
			// Clearing loaded makes the next bind rebuild the texture with the new stop.
			loaded = false;
			colorStops.add(new ColorStop(offset, color));
			// Collections.sort is stable, so stops with equal offsets keep the order they were
			// added in.
			Collections.sort(colorStops);
		}

		/**
		 * sharedTextureId is one GL texture for all gradients, -1 until the first load;
		 * boundPattern is the gradient whose pixels it currently holds.
		 */
		private static int sharedTextureId = -1;
		private static FillPattern boundPattern = null;
		private boolean loaded = false;

		@Override
		protected boolean load(GL2 gl) {
			// The texture is created once. Linear filtering blends neighbouring pixels, and
			// clamping stops coordinates outside 0 to 1 from wrapping to the far end.
			if (sharedTextureId <= 0) {
				int[] ids = new int[1];
				gl.glGenTextures(1, ids, 0);
				sharedTextureId = ids[0];
				gl.glActiveTexture(GL2.GL_TEXTURE0);
				gl.glBindTexture(GL2.GL_TEXTURE_2D, sharedTextureId);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D,
						GL2.GL_TEXTURE_MIN_FILTER, GL2.GL_LINEAR);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D,
						GL2.GL_TEXTURE_MAG_FILTER, GL2.GL_LINEAR);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_S,
						GL2.GL_CLAMP_TO_EDGE);
				gl.glTexParameteri(GL2.GL_TEXTURE_2D, GL2.GL_TEXTURE_WRAP_T,
						GL2.GL_CLAMP_TO_EDGE);
			}
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, sharedTextureId);
			int w = 2048;
			int h = 1;
			int offset = 0;
			byte[] bytes = new byte[w * 4 * h];
			// i / (w - 1) maps pixel 0 to offset 0.0 and pixel 2047 to 1.0.
			for (int i = 0; i < w; i++) {
				org.dornenor.simphy.gfx.Color pixel = colorAt(((float) i)
						/ (w - 1));
				// A channel value of 1.0 is written as byte 255.
				bytes[offset++] = ((byte) (255 * pixel.r));
				bytes[offset++] = ((byte) (255 * pixel.g));
				bytes[offset++] = ((byte) (255 * pixel.b));
				bytes[offset++] = ((byte) (255 * pixel.a));
			}
			gl.glTexImage2D(GL2.GL_TEXTURE_2D, 0, GL2.GL_RGBA, w, h, 0,
					GL2.GL_RGBA, GL2.GL_UNSIGNED_BYTE,
					Buffers.newDirectByteBuffer(bytes));
			loaded = true;
			return true;
		}

		@Override
		public boolean bind(GL2 gl) {
			// Another gradient's pixels are about to be overwritten in the shared texture, so its
			// dispose clears its loaded flag.
			if (boundPattern != null && boundPattern != this)
				boundPattern.dispose(gl);
			if (!loaded)
				load(gl);
			// If no texture id was obtained, nothing is bound and false is returned.
			if (sharedTextureId <= 0) {
				return false;
			}
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, sharedTextureId);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			boundPattern = this;
			return true;
		}

		@Override
		public boolean dispose(GL2 gl) {
			if (sharedTextureId <= 0) {
				return false;
			}
			loaded = false;

			return true;
		}

		private static class ColorStop implements Comparable<ColorStop> {

			float offset;
			org.dornenor.simphy.gfx.Color color;

			ColorStop(float offset, org.dornenor.simphy.gfx.Color color) {
				this.offset = offset;
				this.color = color;
			}

			@Override
			public int compareTo(ColorStop o) {
				return (int) Math.signum(offset - o.offset);
			}

		}
	}

	public static class ImagePattern extends FillPattern {
		public static enum ImagePatternRepeat {
			REPEAT, REPEAT_X, REPEAT_Y, NO_REPEAT
		}

		public Image image;
		public ImagePatternRepeat repeat = ImagePatternRepeat.REPEAT;

		private int textureId = -1;
		boolean loaded = false;

		/**
		 * A repeat string such as "no-repeat" becomes NO_REPEAT; a name that is not a constant
		 * makes valueOf throw IllegalArgumentException, and null keeps REPEAT.
		 */
		public ImagePattern(Image image, String repeat) {
			this.image = image;
			if (repeat != null) {
				ImagePatternRepeat newrepeat = ImagePatternRepeat
						.valueOf(repeat.replace("-", "_").toUpperCase());
				if (newrepeat != null)
					this.repeat = newrepeat;
			}
		}

		@Override
		protected boolean load(GL2 gl) {
			// Until the brush has a texture, loaded stays false, so each bind tries again.
			if (image.brush.getTexture() == null) {
				return false;
			}
			loaded = true;
			textureId = image.brush.getTexture().getTextureObject();
			return true;
		}

		@Override
		public boolean bind(GL2 gl) {
			if (!loaded) {
				load(gl);
			}
			if (textureId <= 0) {
				return false;
			}
			gl.glActiveTexture(GL2.GL_TEXTURE0);
			gl.glBindTexture(GL2.GL_TEXTURE_2D, textureId);
			gl.glEnable(GL2.GL_TEXTURE_2D);
			return true;
		}

		/**
		 * Only forgets the id and issues no GL delete; the next bind reads the id from the brush
		 * again.
		 */
		@Override
		public boolean dispose(GL2 gl) {

			System.out.println("disposed image :" + textureId);
			textureId = -1;
			loaded = false;
			return true;
		}

	}
}
