/*
 * Represents an RGBA color as four float channels in the range 0 to 1, with named web colors and
 * conversions to and from packed RRGGBBAA ints, AWT colors, HSV/HSL and CSS color strings. The
 * arithmetic methods (mul, add, sub, lerp, set) change the instance in place and return it for
 * chaining, usually ending in clamp(), while brighter, darker, shadow, highlight and blendColors
 * build new instances. parseCSSColor picks a parser by matching the whole string against the hex,
 * rgb and hsl patterns, and falls back to looking up a named constant by reflection. toFloatArray
 * hands out one static array shared by every instance.
 */
package org.dornenor.simphy.gfx;

import java.util.regex.Pattern;

import org.dornenor.simphy.utilities.MathUtils;

public class Color {
	/**
	 * The named constants use the three-int constructor, so each gets alpha 1; lookups in
	 * parseCSSColor find them by their exact uppercase field name.
	 */
	public static Color ALICEBLUE = new Color(240, 248, 255);

	/**
	 * Uses the packed-int constructor, so alpha is 0 as well, unlike every constant built from
	 * three ints.
	 */
	public static Color TRANSPARENT = new Color(0x00000000);

	public static Color ANTIQUEWHITE = new Color(250, 235, 215);

	public static Color AQUA = new Color(0, 255, 255);

	public static Color AQUAMARINE = new Color(127, 255, 212);

	public static Color AZURE = new Color(240, 255, 255);

	public static Color BEIGE = new Color(245, 245, 220);

	public static Color BISQUE = new Color(255, 228, 196);

	public static Color BLACK = new Color(0, 0, 0);

	public static Color BLANCHEDALMOND = new Color(255, 235, 205);

	public static Color BLUE = new Color(0, 0, 255);

	public static Color BLUEVIOLET = new Color(138, 43, 226);

	public static Color BROWN = new Color(165, 42, 42);

	public static Color BURLYWOOD = new Color(222, 184, 135);

	public static Color CADETBLUE = new Color(95, 158, 160);

	public static Color CHARTREUSE = new Color(127, 255, 0);

	public static Color CHOCOLATE = new Color(210, 105, 30);

	public static Color CORAL = new Color(255, 127, 80);

	public static Color CORNFLOWERBLUE = new Color(100, 149, 237);

	public static Color CORNSILK = new Color(255, 248, 220);

	public static Color CRIMSON = new Color(220, 20, 60);

	public static Color CYAN = new Color(0, 255, 255);

	public static Color DARKBLUE = new Color(0, 0, 139);

	public static Color DARKCYAN = new Color(0, 139, 139);

	public static Color DARKGOLDENROD = new Color(184, 134, 11);

	/**
	 * Both GRAY and GREY spellings exist so that either spelling resolves through the reflective
	 * name lookup in parseCSSColor.
	 */
	public static Color DARKGRAY = new Color(169, 169, 169);

	public static Color DARKGREY = new Color(169, 169, 169);

	public static Color DARKGREEN = new Color(0, 100, 0);

	public static Color DARKKHAKI = new Color(189, 183, 107);

	public static Color DARKMAGENTA = new Color(139, 0, 139);

	public static Color DARKOLIVEGREEN = new Color(85, 107, 47);

	public static Color DARKORANGE = new Color(255, 140, 0);

	public static Color DARKORCHID = new Color(153, 50, 204);

	public static Color DARKRED = new Color(139, 0, 0);

	public static Color DARKSALMON = new Color(233, 150, 122);

	public static Color DARKSEAGREEN = new Color(143, 188, 143);

	public static Color DARKSLATEBLUE = new Color(72, 61, 139);

	public static Color DARKSLATEGRAY = new Color(47, 79, 79);

	public static Color DARKSLATEGREY = new Color(47, 79, 79);

	public static Color DARKTURQUOISE = new Color(0, 206, 209);

	public static Color DARKVIOLET = new Color(148, 0, 211);

	public static Color DEEPPINK = new Color(255, 20, 147);

	public static Color DEEPSKYBLUE = new Color(0, 191, 255);

	public static Color DIMGRAY = new Color(105, 105, 105);

	public static Color DIMGREY = new Color(105, 105, 105);

	public static Color DODGERBLUE = new Color(30, 144, 255);

	public static Color FIREBRICK = new Color(178, 34, 34);

	public static Color FLORALWHITE = new Color(255, 250, 240);

	public static Color FORESTGREEN = new Color(34, 139, 34);

	public static Color FUCHSIA = new Color(255, 0, 255);

	public static Color GAINSBORO = new Color(220, 220, 220);

	public static Color GHOSTWHITE = new Color(248, 248, 255);

	public static Color GOLD = new Color(255, 215, 0);

	public static Color GOLDENROD = new Color(218, 165, 32);

	public static Color GRAY = new Color(128, 128, 128);

	public static Color GREY = new Color(128, 128, 128);

	public static Color GREEN = new Color(0, 128, 0);

	public static Color GREENYELLOW = new Color(173, 255, 47);

	public static Color HONEYDEW = new Color(240, 255, 240);

	public static Color HOTPINK = new Color(255, 105, 180);

	public static Color INDIANRED = new Color(205, 92, 92);

	public static Color INDIGO = new Color(75, 0, 130);

	public static Color IVORY = new Color(255, 255, 240);

	public static Color KHAKI = new Color(240, 230, 140);

	public static Color LAVENDER = new Color(230, 230, 250);

	public static Color LAVENDERBLUSH = new Color(255, 240, 245);

	public static Color LAWNGREEN = new Color(124, 252, 0);

	public static Color LEMONCHIFFON = new Color(255, 250, 205);

	public static Color LIGHTBLUE = new Color(173, 216, 230);

	public static Color LIGHTCORAL = new Color(240, 128, 128);

	public static Color LIGHTCYAN = new Color(224, 255, 255);

	public static Color LIGHTGOLDENRODYELLOW = new Color(250, 250, 210);

	public static Color LIGHTGRAY = new Color(211, 211, 211);

	public static Color LIGHTGREY = new Color(211, 211, 211);

	public static Color LIGHTGREEN = new Color(144, 238, 144);

	public static Color LIGHTPINK = new Color(255, 182, 193);

	public static Color LIGHTSALMON = new Color(255, 160, 122);

	public static Color LIGHTSEAGREEN = new Color(32, 178, 170);

	public static Color LIGHTSKYBLUE = new Color(135, 206, 250);

	public static Color LIGHTSLATEGRAY = new Color(119, 136, 153);

	public static Color LIGHTSLATEGREY = new Color(119, 136, 153);

	public static Color LIGHTSTEELBLUE = new Color(176, 196, 222);

	public static Color LIGHTYELLOW = new Color(255, 255, 224);

	public static Color LIME = new Color(0, 255, 0);

	public static Color LIMEGREEN = new Color(50, 205, 50);

	public static Color LINEN = new Color(250, 240, 230);

	public static Color MAGENTA = new Color(255, 0, 255);

	public static Color MAROON = new Color(128, 0, 0);

	public static Color MEDIUMAQUAMARINE = new Color(102, 205, 170);

	public static Color MEDIUMBLUE = new Color(0, 0, 205);

	public static Color MEDIUMORCHID = new Color(186, 85, 211);

	public static Color MEDIUMPURPLE = new Color(147, 112, 219);

	public static Color MEDIUMSEAGREEN = new Color(60, 179, 113);

	public static Color MEDIUMSLATEBLUE = new Color(123, 104, 238);

	public static Color MEDIUMSPRINGGREEN = new Color(0, 250, 154);

	public static Color MEDIUMTURQUOISE = new Color(72, 209, 204);

	public static Color MEDIUMVIOLETRED = new Color(199, 21, 133);

	public static Color MIDNIGHTBLUE = new Color(25, 25, 112);

	public static Color MINTCREAM = new Color(245, 255, 250);

	public static Color MISTYROSE = new Color(255, 228, 225);

	public static Color MOCCASIN = new Color(255, 228, 181);

	public static Color NAVAJOWHITE = new Color(255, 222, 173);

	public static Color NAVY = new Color(0, 0, 128);

	public static Color OLDLACE = new Color(253, 245, 230);

	public static Color OLIVE = new Color(128, 128, 0);

	public static Color OLIVEDRAB = new Color(107, 142, 35);

	public static Color ORANGE = new Color(255, 165, 0);

	public static Color ORANGERED = new Color(255, 69, 0);

	public static Color ORCHID = new Color(218, 112, 214);

	public static Color PALEGOLDENROD = new Color(238, 232, 170);

	public static Color PALEGREEN = new Color(152, 251, 152);

	public static Color PALETURQUOISE = new Color(175, 238, 238);

	public static Color PALEVIOLETRED = new Color(219, 112, 147);

	public static Color PAPAYAWHIP = new Color(255, 239, 213);

	public static Color PEACHPUFF = new Color(255, 218, 185);

	public static Color PERU = new Color(205, 133, 63);

	public static Color PINK = new Color(255, 192, 203);

	public static Color PLUM = new Color(221, 160, 221);

	public static Color POWDERBLUE = new Color(176, 224, 230);

	public static Color PURPLE = new Color(128, 0, 128);

	public static Color RED = new Color(255, 0, 0);

	public static Color ROSYBROWN = new Color(188, 143, 143);

	public static Color ROYALBLUE = new Color(65, 105, 225);

	public static Color SADDLEBROWN = new Color(139, 69, 19);

	public static Color SALMON = new Color(250, 128, 114);

	public static Color SANDYBROWN = new Color(244, 164, 96);

	public static Color SEAGREEN = new Color(46, 139, 87);

	public static Color SEASHELL = new Color(255, 245, 238);

	public static Color SIENNA = new Color(160, 82, 45);

	public static Color SILVER = new Color(192, 192, 192);

	public static Color SKYBLUE = new Color(135, 206, 235);

	public static Color SLATEBLUE = new Color(106, 90, 205);

	public static Color SLATEGRAY = new Color(112, 128, 144);

	public static Color SLATEGREY = new Color(112, 128, 144);

	public static Color SNOW = new Color(255, 250, 250);

	public static Color SPRINGGREEN = new Color(0, 255, 127);

	public static Color STEELBLUE = new Color(70, 130, 180);

	public static Color TAN = new Color(210, 180, 140);

	public static Color TEAL = new Color(0, 128, 128);

	public static Color THISTLE = new Color(216, 191, 216);

	public static Color TOMATO = new Color(255, 99, 71);

	public static Color TURQUOISE = new Color(64, 224, 208);

	public static Color VIOLET = new Color(238, 130, 238);

	public static Color WHEAT = new Color(245, 222, 179);

	public static Color WHITE = new Color(255, 255, 255);

	public static Color WHITESMOKE = new Color(245, 245, 245);

	public static Color YELLOW = new Color(255, 255, 0);

	public static Color YELLOWGREEN = new Color(154, 205, 50);

	/**
	 * Shared buffer that toFloatArray returns; any later call on any instance overwrites its
	 * contents.
	 */
	private static float[] tmp_array = new float[4];

	/**
	 * Normally kept within 0 to 1 by clamp(); 8-bit conversions multiply by 255 and truncate.
	 */
	public float r, g, b, a;

	/**
	 * Used both to divide in brighter() and to multiply in darker().
	 */
	private static final float FACTOR = 0.7f;

	/**
	 * These patterns are used with matches(), so the whole string must be '#' followed by exactly
	 * that many hex digits.
	 */
	private static final Pattern hexRegex3 = Pattern.compile("#[\\dA-Fa-f]{3}");

	private static final Pattern hexRegex4 = Pattern.compile("#[\\dA-Fa-f]{4}");

	private static final Pattern hexRegex6 = Pattern.compile("#[\\dA-Fa-f]{6}");

	private static final Pattern hexRegex8 = Pattern.compile("#[\\dA-Fa-f]{8}");

	/**
	 * The '?' makes only the preceding letter optional, so this accepts "rg(" and "rgb(", and
	 * rgbaRegex accepts "rgb(" and "rgba(", in any case; the string must end at the first closing
	 * parenthesis.
	 */
	private static final Pattern rgbRegex = Pattern.compile(
			"rgb?\\([^)]*\\)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern hslRegex = Pattern.compile(
			"hsl?\\([^)]*\\)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern rgbaRegex = Pattern.compile(
			"rgba?\\([^)]*\\)",
			Pattern.CASE_INSENSITIVE);

	private static final Pattern hslaRegex = Pattern.compile(
			"hsla?\\([^)]*\\)",
			Pattern.CASE_INSENSITIVE);

	/**
	 * Leaves every channel at Java's default 0, giving transparent black.
	 */
	public Color() {
	}

	/**
	 * When the string cannot be parsed, parseCSSColor returns null and the channels stay 0. A
	 * named color comes back as the shared constant, so it is copied rather than kept.
	 */
	public Color(String webString) {
		Color temp = parseCSSColor(webString);
		if (temp != null) {
			set(temp);
		}
	}

	public Color(int rgba8888) {
		// The unsigned shift keeps the top byte from sign-extending: 0xFF000000 >> 24 would give
		// -1. For 0xFF8000FF the channels are r=1, g=128/255, b=0, a=1.
		this.r = ((rgba8888 & 0xff000000) >>> 24) / 255f;
		this.g = ((rgba8888 & 0x00ff0000) >>> 16) / 255f;
		this.b = ((rgba8888 & 0x0000ff00) >>> 8) / 255f;
		this.a = ((rgba8888 & 0x000000ff)) / 255f;
		clamp();
	}

	public Color(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		clamp();
	}

	public Color(int r, int g, int b) {
		this.r = r / 255f;
		this.g = g / 255f;
		this.b = b / 255f;
		// Alpha is fixed at fully opaque; inputs above 255 or below 0 are pulled back into range
		// by clamp().
		a = 1.0f;
		clamp();
	}

	public Color(Color color) {
		set(color);
	}

	/**
	 * Copies the channels as they are, without clamping.
	 */
	public Color set(Color color) {
		this.r = color.r;
		this.g = color.g;
		this.b = color.b;
		this.a = color.a;
		return this;
	}

	public static Color fromRgba8888(int rgba8888) {
		Color color = new Color();
		// Same unpacking as the packed-int constructor, applied to a fresh instance.
		color.r = ((rgba8888 & 0xff000000) >>> 24) / 255f;
		color.g = ((rgba8888 & 0x00ff0000) >>> 16) / 255f;
		color.b = ((rgba8888 & 0x0000ff00) >>> 8) / 255f;
		color.a = ((rgba8888 & 0x000000ff)) / 255f;
		color.clamp();
		return color;
	}

	public static Color fromInts(int r, int g, int b, int a) {
		// The float constructor clamps, so values outside 0 to 255 end up at 0 or 1.
		return new Color(r / 255f, g / 255f, b / 255f, a / 255f);
	}

	// HSL (degrees, percent, percent) is converted to HSB for java.awt.Color
	public static Color fromHsl(float h, float s, float l) {
		// c is the chroma-like term s * min(l, 100 - l) / 100; HSB brightness is l + c and HSB
		// saturation is 2c / (l + c), both rounded to hundredths. For s=100, l=50: c=50,
		// saturation 1 and brightness 1. For l=0, c is 0 and 0/0 gives NaN, which Math.round turns
		// into 0, so the result is black.
		float c = s * (l < 50 ? l : 100 - l) / 100;
		int color = java.awt.Color.HSBtoRGB(h / 360f, Math.round((2 * 100 * c) / (l + c)) / 100f,
				Math.round(c + l) / 100f);
		// HSBtoRGB packs as 0xAARRGGBB, so the shifts pull out red, green and blue; alpha is set
		// to 1.
		return new Color(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1f);
	}

	// HSV (degrees, percent, percent) is converted through java.awt.Color. Alpha is always 1.
	private static Color fromHsv(float h, float s, float v) {
		// Value is capped at 1 because callers such as setBrightness and highlight can pass more
		// than 100.
		int color = java.awt.Color.HSBtoRGB(h / 360f, s / 100f, Math.min(1f, v / 100f));
		return new Color(((color >> 16) & 0xff) / 255f, ((color >> 8) & 0xff) / 255f, (color & 0xff) / 255f, 1f);
	}

	/**
	 * Returns hue in degrees and saturation and value as percentages, the scales fromHsv expects.
	 * For r=1, g=0.5, b=0: c=1, hue 30, saturation 100, value 100.
	 */
	public float[] toHsv() {
		float[] hsv = new float[3];
		float max = Math.max(Math.max(r, g), b);
		float min = Math.min(Math.min(r, g), b);
		float c = max - min;

		// Grays have no defined hue; they get 0 so the later divisions by c never run with c zero.
		if (c == 0) {
			hsv[0] = 0;
		} else if (max == r) {
			// Adding 360 before the modulo turns a negative angle, when b exceeds g, into the 0 to
			// 360 range.
			hsv[0] = (60 * (g - b) / c + 360) % 360;
		} else if (max == g) {
			hsv[0] = 60 * (b - r) / c + 120;
		} else {
			hsv[0] = 60 * (r - g) / c + 240;
		}

		// Black would divide by zero, so its saturation is set to 0.
		if (max > 0) {
			hsv[1] = 1 - (min / max);
		} else {
			hsv[1] = 0;
		}

		hsv[2] = max;

		hsv[1] *= 100;
		hsv[2] *= 100;
		return hsv;
	}

	public static Color fromAWTColor(java.awt.Color color) {
		if (color == null) {
			return null;
		}

		// AWT channels are 0 to 255 including alpha, matching fromInts.
		return fromInts(color.getRed(), color.getGreen(), color.getBlue(), color.getAlpha());
	}

	public java.awt.Color toAWTColor() {
		// java.awt.Color's float constructor throws IllegalArgumentException for values outside 0
		// to 1, so the channels are clamped first.
		clamp();
		return new java.awt.Color(r, g, b, a);
	}

	public static Color fromFloatArray(float[] array) {
		// The array needs at least four elements, read as r, g, b, a.
		return new Color(array[0], array[1], array[2], array[3]);
	}

	/**
	 * Returns the shared static array, so callers that keep the values must copy them before the
	 * next call.
	 */
	public float[] toFloatArray() {
		tmp_array[0] = r;
		tmp_array[1] = g;
		tmp_array[2] = b;
		tmp_array[3] = a;
		return tmp_array;
	}

	public int toRGBA8888() {
		// Each channel is truncated, so 0.999 becomes 254 rather than 255.
		return ((int) (r * 255) << 24) | ((int) (g * 255) << 16) | ((int) (b * 255) << 8) | ((int) (a * 255));
	}

	/**
	 * Scales the HSV value and rebuilds the color through fromHsv, which caps value at 100 and
	 * sets alpha to 1, so any transparency is replaced.
	 */
	public Color setBrightness(float brightnessFactor) {
		float[] hsv = this.toHsv();
		return this.set(Color.fromHsv(hsv[0], hsv[1], hsv[2] * brightnessFactor));
	}

	public Color setTransparency(float alpha) {
		// Goes through set, so an alpha outside 0 to 1 is clamped.
		return this.set(r, g, b, alpha);
	}

	public Color brighter() {
		// 1 / (1 - 0.7) is about 3.33, truncated to 3. Pure black becomes (3, 3, 3) because
		// scaling zero would leave it black.
		int i = (int) (1.0 / (1.0 - FACTOR));
		if (r == 0 && g == 0 && b == 0) {
			return fromInts(i, i, i, (int) (a * 255));
		}
		int ir = (int) (r * 255);
		int ig = (int) (g * 255);
		int ib = (int) (b * 255);
		int ia = (int) (a * 255);
		// Nonzero channels below 3 are raised to 3 so dividing by 0.7 moves them by at least one
		// step; for example 100 becomes 142, and results are capped at 255.
		if (ir > 0 && ir < i)
			ir = i;
		if (ig > 0 && ig < i)
			ig = i;
		if (ib > 0 && ib < i)
			ib = i;
		return fromInts(Math.min((int) (ir / FACTOR), 255), Math.min((int) (ig / FACTOR), 255),
				Math.min((int) (ib / FACTOR), 255), ia);
	}

	public Color darker() {
		// Returns a new color; alpha is kept, so r=1 becomes 0.7 with the same transparency.
		return new Color(r * FACTOR, g * FACTOR, b * FACTOR, a);
	}

	public Color shadow() {
		float[] hsv = this.toHsv();
		// Halves the HSV value; the result is opaque whatever this color's alpha is.
		return fromHsv(hsv[0], hsv[1], 0.5f * hsv[2]);
	}

	public Color foreground() {
		float[] hsv = this.toHsv();
		// Returns the shared WHITE or BLACK instance itself, so callers must copy() before
		// mutating it; the cut-off is an HSV value of 60 percent.
		return hsv[2] < 60 ? WHITE : BLACK;
	}

	// 0.5 * (100 + v)
	public Color highlight() {
		// Moves value halfway toward 100, so v=40 gives 70; alpha becomes 1.
		float[] hsv = this.toHsv();
		return fromHsv(hsv[0], hsv[1], 0.5f * (100 + hsv[2]));
	}

	/**
	 * Componentwise product in place, then clamped; multiplying by WHITE leaves the color
	 * unchanged.
	 */
	public Color mul(Color other) {
		this.r *= other.r;
		this.g *= other.g;
		this.b *= other.b;
		this.a *= other.a;
		return clamp();
	}

	public Color mul(float value) {
		this.r *= value;
		this.g *= value;
		this.b *= value;
		this.a *= value;
		return clamp();
	}

	public Color add(Color add) {
		this.r += add.r;
		this.g += add.g;
		this.b += add.b;
		this.a += add.a;
		return clamp();
	}

	public Color sub(Color other) {
		this.r -= other.r;
		this.g -= other.g;
		this.b -= other.b;
		this.a -= other.a;
		return clamp();
	}

	/**
	 * Pulls each channel into 0 to 1; NaN fails both comparisons and is left as it is.
	 */
	public Color clamp() {
		if (r < 0) {
			r = 0;
		} else if (r > 1) {
			r = 1;
		}

		if (g < 0) {
			g = 0;
		} else if (g > 1) {
			g = 1;
		}

		if (b < 0) {
			b = 0;
		} else if (b > 1) {
			b = 1;
		}

		if (a < 0) {
			a = 0;
		} else if (a > 1) {
			a = 1;
		}
		return this;
	}

	/**
	 * Unlike set(Color), this clamps the new values.
	 */
	public Color set(float r, float g, float b, float a) {
		this.r = r;
		this.g = g;
		this.b = b;
		this.a = a;
		return clamp();
	}

	public Color add(float red, float green, float blue, float alpha) {
		r += red;
		g += green;
		b += blue;
		a += alpha;
		return clamp();
	}

	public Color sub(float red, float green, float blue, float alpha) {
		r -= red;
		g -= green;
		b -= blue;
		a -= alpha;
		return clamp();
	}

	public Color mul(float red, float green, float blue, float alpha) {
		r *= red;
		g *= green;
		b *= blue;
		a *= alpha;
		return clamp();
	}

	public static Color blendColors(Color color1, Color color2, float ratio) {
		// ratio 0 returns color1 and ratio 1 returns color2; for black to white at 0.25 each
		// channel is 0.25. Ratios outside 0 to 1 extrapolate and are then clamped by the
		// constructor.
		float ratio1 = ratio;
		float ratio2 = 1.0f - ratio;
		return new Color(ratio1 * color2.r + ratio2 * color1.r, ratio1 * color2.g + ratio2 * color1.g,
				ratio1 * color2.b + ratio2 * color1.b, ratio1 * color2.a + ratio2 * color1.a);
	}

	/**
	 * Interpolates in place; the alpha parameter is the interpolation factor, not transparency.
	 */
	public Color lerp(Color target, float alpha) {
		r += alpha * (target.r - r);
		g += alpha * (target.g - g);
		b += alpha * (target.b - b);
		a += alpha * (target.a - a);
		return clamp();
	}

	public Color lerp(float targetR, float targetG, float targetB, float targetA, float alpha) {
		this.r += alpha * (targetR - this.r);
		this.g += alpha * (targetG - this.g);
		this.b += alpha * (targetB - this.b);
		this.a += alpha * (targetA - this.a);
		return clamp();
	}

	/**
	 * Alpha itself is unchanged, so each call multiplies the color channels by it again.
	 */
	public Color premultiplyAlpha() {
		r *= a;
		g *= a;
		b *= a;
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;

		Color color = (Color) o;
		// Equality uses the truncated 8-bit packing, so colors closer than one step of 1/255 can
		// compare equal. The exact class check means subclasses never equal a Color.
		return this.toIntBits() == color.toIntBits();
	}

	@Override
	public int hashCode() {
		// Hashes the same 8-bit truncated channels that equals compares.
		return toIntBits();
	}

	@Override
	public String toString() {
		// Uses the same RRGGBBAA layout that valueOf reads, so a color prints and parses back up
		// to truncation.
		String value = Integer.toHexString(((int) (255 * r) << 24) | ((int) (255 * g) << 16) | ((int) (255 * b) << 8)
				| ((int) (255 * a)));
		// toHexString drops leading zeros; r=0 with the rest at 1 gives "ffffff", padded to
		// "#00ffffff".
		while (value.length() < 8) {
			value = "0" + value;
		}
		return "#" + value;
	}

	public static Color valueOf(String hex) {
		// The leading '#' is optional. At least six hex digits are needed, otherwise substring
		// throws, and bad digits throw NumberFormatException.
		hex = hex.charAt(0) == '#' ? hex.substring(1) : hex;
		int r = Integer.valueOf(hex.substring(0, 2), 16);
		int g = Integer.valueOf(hex.substring(2, 4), 16);
		int b = Integer.valueOf(hex.substring(4, 6), 16);
		// Only a string of exactly eight digits supplies alpha; any other length gets 255, and
		// characters past the sixth are ignored.
		int a = hex.length() != 8 ? 255 : Integer.valueOf(hex.substring(6, 8), 16);
		return new Color(r / 255f, g / 255f, b / 255f, a / 255f);
	}

	public int toIntBits() {
		// Same packing as toRGBA8888.
		return ((int) (255 * r) << 24) | ((int) (255 * g) << 16) | ((int) (255 * b) << 8) | ((int) (255 * a));
	}

	public Color copy() {
		return new Color(this);
	}

	public static Color parseCSSColor(String webString) {
		// Null or blank input gives null rather than an exception.
		if (webString == null || webString.trim().isEmpty()) {
			return null;
		}

		if (hexRegex3.matcher(webString).matches()) {
			// Doubles each digit, so "#f80" becomes "#ff8800" and is then handled by the six-digit
			// branch.
			return parseCSSColor("#" + webString.charAt(1) + webString.charAt(1) + webString.charAt(2)
					+ webString.charAt(2) + webString.charAt(3) + webString.charAt(3));
		}
		if (hexRegex4.matcher(webString).matches()) {
			// Same expansion with a fourth digit for alpha, producing eight digits.
			return parseCSSColor("#" + webString.charAt(1) + webString.charAt(1) + webString.charAt(2)
					+ webString.charAt(2) + webString.charAt(3) + webString.charAt(3) + webString.charAt(4)
					+ webString.charAt(4));
		}
		if (hexRegex6.matcher(webString).matches() || hexRegex8.matcher(webString).matches()) {
			return Color.valueOf(webString);
		}
		if (webString.startsWith("#")) {
			// Other '#' lengths are read as one packed RRGGBBAA int: "#12345" is 0x00012345,
			// giving r=0, g=0x01, b=0x23, a=0x45. Non-hex text or a value too large for int makes
			// parseInt throw, and that is not caught here.
			return new Color(Integer.parseInt(webString.substring(1), 16));
		}
		if (rgbRegex.matcher(webString).matches() || rgbaRegex.matcher(webString).matches()) {
			return getRgbFromRgb(webString);
		}
		if (hslRegex.matcher(webString).matches() || hslaRegex.matcher(webString).matches()) {
			return getRgbFromHsl(webString);
		}
		// named colors are looked up among the public static fields
		try {
			// Uppercasing lets "cornflowerBlue" find CORNFLOWERBLUE. The shared constant itself is
			// returned, not a copy, and any unknown name gives null.
			return (Color) Color.class.getField(webString.toUpperCase()).get(null);
		} catch (IllegalArgumentException | IllegalAccessException | NoSuchFieldException | SecurityException e) {
			return null;
		}

	}

	private static Color getRgbFromRgb(String s) {
		// Takes the text between the parentheses and splits it on commas; fewer than three parts
		// throw ArrayIndexOutOfBoundsException.
		String[] rgb = s.split("[()]")[1].split(",");
		String r = rgb[0];
		String g = rgb[1];
		String b = rgb[2];
		String a = "1.0";
		if (rgb.length >= 4) {
			a = rgb[3];
		}
		// "rgb(255, 50%, 0)" gives 255, 127 and 0, with alpha 255. "rgba(0,0,0,0.5)" gives alpha
		// 127, about 0.498 after fromInts.
		return Color.fromInts(parseValue(r, 255), parseValue(g, 255), parseValue(b, 255), parseAlpha(a));
	}

	private static Color getRgbFromHsl(String s) {
		String[] hsl = s.split("[()]")[1].split(",");
		String h = hsl[0];
		String sl = hsl[1];
		String l = hsl[2];
		String a = "1.0";
		if (hsl.length >= 4) {
			a = hsl[3];
		}
		// Hue uses 360 as its maximum, so a hue of "50%" means 180 degrees.
		Color rgb = Color.fromHsl(parseValue(h, 360), parseValue(sl, 100), parseValue(l, 100));
		// parseAlpha returns 0 to 255, so it is divided back to 0 to 1. The next line clamps
		// because assigning a directly skips clamp(); "1.5" gives 382/255 before clamping to 1.
		rgb.a = parseAlpha(a) / 255f;
		rgb.a = MathUtils.clamp(rgb.a, 0f, 1f);
		return rgb;
	}

	private static int parseValue(String value, int maxValue) {
		// Returns an int truncated toward zero, so "12.7" gives 12. Blank text gives 0, and text
		// that cannot be parsed gives maxValue, so "abc" in a red slot means 255.
		value = value.trim();
		if (value.isEmpty()) {
			return 0;
		}
		if (value.endsWith("%")) {
			// Percentages scale maxValue, so "50%" of 255 truncates to 127. Parse errors inside
			// parsePercent are outside the try below and propagate.
			return (int) (parsePercent(value) * maxValue);
		}
		try {
			return (int) Float.parseFloat(value);
		} catch (Exception ignored) {
			return maxValue;
		}
	}

	private static float parsePercent(String value) {
		value = value.trim();
		if (value.isEmpty()) {
			return 0;
		}

		// Drops the final character, the '%', so "50%" becomes 0.5.
		value = value.substring(0, value.length() - 1);
		return Float.parseFloat(value.trim()) / 100.0f;
	}

	private static int parseAlpha(String value) {
		value = value.trim();
		if (value.isEmpty()) {
			return 255;
		}

		// Reads a 0 to 1 fraction and scales it to 0 to 255 with truncation; blank text means
		// opaque. Only a plain number is accepted here.
		return (int) (Float.parseFloat(value) * 255);
	}
}
