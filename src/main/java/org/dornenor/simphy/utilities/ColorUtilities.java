package org.dornenor.simphy.utilities;

import java.awt.Color;
import java.util.StringTokenizer;

import org.dornenor.simphy.resources.Messages;

/**
 * Static methods for generating colors
 * 
 * 
 */

public class ColorUtilities {

	/**
	 * Private cache for a standard palette, initiated when getPalette is first
	 * run.
	 */
	private static Color[] palette;

	/**
	 * Private cache for a dark palette, initiated when getDarkPalette is first
	 * run.
	 */
	private static Color[] darkPalette;

	/**
	 * Selects a random color uniformly in the cube from a base RGB value up to
	 * (1,1,1).
	 * 
	 * @param base
	 *            The lower bound of a cube of selectable color.
	 * @param alpha
	 *            The alpha of the resulting color.
	 * @return A randomly selected color.
	 */

	public final static Color randomColor(float base, float alpha) {
		// Out-of-range bases on either side reset to 0, giving the full cube. A base of 0.6 gives
		// channels in [0.6, 1). The alpha is not checked, and Color rejects values outside 0..1.
		if (base > 1f)
			base = 0f;
		if (base < 0f)
			base = 0f;

		float range = 1f - base;
		float r = (float) Math.random() * range + base;
		float g = (float) Math.random() * range + base;
		float b = (float) Math.random() * range + base;

		return new Color(r, g, b, alpha);

	}

	/**
	 * Creates a standard palette of 13 colours:
	 * rgb(21,183,255); rgb(255,181,39); rgb(181,230,29); rgb(255,188,211);
	 * rgb(176,189,201); rgb(255,211,0); rgb(181,227,193); rgb(0,213,255);
	 * rgb(153,217,255); rgb(151,217,204); rgb(196,213,150); rgb
	 * (125,251,116);rgb(251,160,252);
	 * 
	 * @return a standard palette
	 */

	public static Color[] getPalette() {
		if (palette != null)
			return palette;

		// The cached array itself is returned, so a caller that writes into it changes the palette
		// for everyone.
		palette = new Color[13];

		palette[0] = new Color(21, 183, 255, 255);
		palette[1] = new Color(255, 181, 39, 255);
		palette[2] = new Color(181, 230, 29, 255);
		palette[3] = new Color(255, 188, 211, 255);
		palette[4] = new Color(176, 189, 201, 255);
		palette[5] = new Color(255, 211, 0, 255);
		palette[6] = new Color(181, 227, 193, 255);
		palette[7] = new Color(0, 213, 255, 255);
		palette[8] = new Color(153, 217, 255, 255);
		palette[9] = new Color(151, 217, 204, 255);
		palette[10] = new Color(196, 213, 150, 255);
		palette[11] = new Color(125, 251, 116, 255);
		palette[12] = new Color(251, 160, 252, 255);

		return palette;
	}

	/**
	 * @param index
	 *            position in the palette, taken modulo 12
	 * @return A color from thee standard palette
	 */
	public final static Color paletteColor(int index) {
		// Only entries 0..11 are reachable. A negative index keeps its sign (-1 % 12 == -1) and
		// throws ArrayIndexOutOfBoundsException.
		index = index % 12;
		Color[] palette = getPalette();
		return palette[index];
	}

	/**
	 * @return A color randomly selected in the interval 0..11 from the standard
	 *         palette.
	 */
	public final static Color randomPaletteColor() {
		Color[] palette = getPalette();
		// round(11 * random) gives 0..11. The end entries 0 and 11 each get half the probability
		// of the others.
		int index = (int) Math.round(((double) palette.length - 2)
				* Math.random());
		return palette[index];
	}

	/**
	 * Build the dark palette if not already built.
	 * 
	 * @return the palette itself
	 */
	public static Color[] getDarkPalette() {
		if (darkPalette != null)
			return darkPalette;

		/*
		 * Create the dark palette using java.awt.Color's built in darker
		 * function
		 */
		Color[] dPalette = getPalette().clone();
		for (int i = 0; i < dPalette.length; i++) {
			dPalette[i] = dPalette[i].darker();
		}
		darkPalette = dPalette;

		return darkPalette;
	}

	public final static Color darkPaletteColor(int index) {
		// Same index rules as paletteColor, including the exception on negative values.
		index = index % 12;
		/*
		 * Make sure that the palette exists, and if not build it
		 */
		Color[] dPalette = getDarkPalette();
		return dPalette[index];
	}

	public final static Color randomDarkPaletteColor() {
		return randomPaletteColor().darker();

	}

	/**
	 * Blends colours represented as RGB values
	 * 
	 * @param a
	 *            Start colour
	 * @param b
	 *            End colour
	 * @param t
	 *            Proportion of colour b
	 * @return the blended components, with the smaller of the two alphas
	 */

	public static float[] blendComponents(float[] a, float[] b, float t) {
		// Outside (0, 1) the input array itself is returned, not a copy. Both arrays need at least
		// four elements.
		if (t <= 0)
			return a;
		if (t >= 1)
			return b;

		float[] c = new float[4];
		// With t = 0.25, a[0] = 0 and b[0] = 1, this gives 0.25.
		c[0] = b[0] * t + (a[0]) * (1 - t);
		c[1] = b[1] * t + (a[1]) * (1 - t);
		c[2] = b[2] * t + (a[2]) * (1 - t);
		c[3] = Math.min(a[3], b[3]);
		return c;
	}

	/**
	 * Brightens a color given as RGBA components, reducing its alpha to 75%.
	 * 
	 * @param color
	 *            The RGBA components of the color to brighten.
	 * @return The brightened color's components.
	 */
	public final static float[] brighten(float[] color) {
		// All components must lie in 0..1. An alpha of 1.0 becomes 0.75, and brighter() keeps that
		// alpha.
		return new Color(color[0], color[1], color[2], color[3] * 0.75f)
				.brighter().getComponents(null);
	}

	/**
	 * @return the RGB components of a Color as a float array.
	 */
	public final static float[] toComponents(Color color) {
		return color.getRGBComponents(null);
	}

	/**
	 * Converts a components array into java.awt.Color
	 * 
	 * @param components
	 *            RGB or RGBA components with values ranging from 0-1
	 * @return The resulting color
	 */
	public final static Color toColor(float[] components) {
		if (components.length == 3) {
			return new Color(components[0], components[1], components[2]);
		} else if (components.length == 4) {
			return new Color(components[0], components[1], components[2],
					components[3]);
		} else {
			throw new IllegalArgumentException(
					Messages.lookup("exception.color.notEnoughComponents"));
		}
	}

	/**
	 * @return An approximate measure of colour brightness on a scale 0..255
	 *         incorporating human colour sensitivity.
	 */
	public final static int brightness(Color color) {
		double BRIGHT_RED_FACTOR = 0.241;
		double BRIGHT_GREEN_FACTOR = 0.691;
		double BRIGHT_BLUE_FACTOR = 0.068;

		double r = (double) color.getRed();
		double g = (double) color.getGreen();
		double b = (double) color.getBlue();

		// The weights sum to 1, so white gives 255. Pure green gives sqrt(0.691) * 255 ≈ 211, and
		// pure red gives about 125.
		return (int) Math.sqrt(BRIGHT_RED_FACTOR * r * r
				+ BRIGHT_GREEN_FACTOR * g * g + BRIGHT_BLUE_FACTOR * b * b);
	}

	/**
	 * Finds a contrasting colour (black or white) for a given colour
	 * 
	 * @return Contrasting colour as java.awt.Color
	 */
	public final static Color contrastingColor(Color color) {
		// Pure green (211) therefore gets black, and pure red (125) gets white.
		if (brightness(color) < 180)
			return Color.WHITE;
		else
			return Color.BLACK;
	}

	/**
	 * Darken a colour by a given factor
	 * 
	 * @param color
	 *            The color to be darkened.
	 * @param factor
	 *            By what factor to darken it.
	 * @return The adjusted color.
	 */
	public final static Color darken(Color color, float factor) {
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(),
				color.getBlue(), null);
		hsb[2] = factor * hsb[2];
		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], hsb[2]));
	}

	/**
	 * 
	 * Lightens a color by a factor of 0.5.
	 * 
	 * @param color
	 *            The color to lighten.
	 * @return The lightened color.
	 */
	public final static Color lighten(Color color) {
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(),
				color.getBlue(), null);
		// Maps brightness b to 0.5b + 0.5, so black becomes mid-grey and full brightness stays at
		// 1.
		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], 0.5f * hsb[2] + 0.5f));
	}

	public final static Color dim(Color color) {
		float[] hsb = Color.RGBtoHSB(color.getRed(), color.getGreen(),
				color.getBlue(), null);
		return new Color(Color.HSBtoRGB(hsb[0], hsb[1], 0.5f * hsb[2]));
	}

	/**
	 * Returns a hex string representing the color, e.g. # aaRRGGBB.
	 * 
	 * @param color
	 * @return the hex string, or an empty string if color is null
	 */
	public static String toHexString(Color color) {
		if (color == null)
			return "";

		int red = color.getRed();
		int green = color.getGreen();
		int blue = color.getBlue();
		int alpha = color.getAlpha();

		StringBuffer sb = new StringBuffer("#");
		// alpha component
		if (alpha < 16)
			sb.append("0");
		// Integer.toHexString is lower case and unpadded, hence the leading "0" for values below
		// 16. Color(255, 0, 0, 128) gives "#80ff0000".
		sb.append(Integer.toHexString(alpha));
		if (red < 16)
			sb.append("0");
		sb.append(Integer.toHexString(red));
		if (green < 16)
			sb.append("0");
		sb.append(Integer.toHexString(green));
		if (blue < 16)
			sb.append("0");
		sb.append(Integer.toHexString(blue));

		return sb.toString();
	}

	/**
	 * Parses a color from a string. Accepted forms are #RRGGBB, #AARRGGBB,
	 * 0xRRGGBB and three decimal values separated by commas or whitespace,
	 * e.g. 240,0,0 (red).
	 * 
	 * @param colorStr
	 *            String in one of the formats above
	 * @return the parsed color, or null if colorStr is null or empty
	 * @throws NumberFormatException
	 *             If colorStr isn't parsable
	 */
	public static Color parseColor(String colorStr) {
		if (colorStr == null)
			return null;
		if (colorStr.length() == 0)
			return null;

		int a = 255;
		int rgb;

		if (colorStr.startsWith("#")) {
			// Longer strings take the first two digits as alpha, so "#80FF0000" gives a = 0x80 and
			// rgb = 0xFF0000. Only this form changes alpha; every other form stays opaque.
			if (colorStr.length() > 7) {
				a = Integer.parseInt(colorStr.substring(1, 3), 16);
				rgb = Integer.parseInt(colorStr.substring(3), 16);
			} else {
				rgb = Integer.parseInt(colorStr.substring(1), 16);
			}
		} else if (colorStr.startsWith("0x")) {
			rgb = Integer.parseInt(colorStr.substring(2), 16);
		} else {
			/* Handle decimal values such as "255,255,255" */
			StringTokenizer tk = new StringTokenizer(colorStr, " \r\n\t,");
			// Each value is masked to 8 bits, so 256 becomes 0 and -1 becomes 255. Extra tokens
			// are ignored. Fewer than three tokens throw NoSuchElementException.
			rgb = (0xff << 24) | (Integer.parseInt(tk.nextToken()) & 0xFF) << 16
					| (Integer.parseInt(tk.nextToken()) & 0xFF) << 8
					| Integer.parseInt(tk.nextToken()) & 0xFF;
		}
		Color color = new Color(rgb);
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), a);
	}

	/**
	 * Decodes a hex color string, with or without a leading #.
	 * 
	 * @param hexColor
	 * @return the decoded color
	 */
	public static Color decodeHexColor(String hexColor) {

		// This removes every '#', not only a leading one. The alpha of the result is always 255.
		hexColor = hexColor.replace("#", "");
		return Color.decode("0x" + hexColor);
	}

	/**
	 * Convert a Color type to a string in the form of #rrggbbaa
	 * 
	 * @param color
	 * @return the formatted string, or null if color is null
	 */
	public final static String toArgbString(Color color) {
		if (color == null)
			return null;

		// Alpha comes last here, unlike toHexString. Color(255, 0, 0, 128) gives "#ff000080".
		return String.format("#%02x%02x%02x%02x", color.getRed(),
				color.getGreen(), color.getBlue(), color.getAlpha());
	}

	/**
	 * Blends two colors according to a factor
	 * 
	 * @param c1
	 *            the first color
	 * @param c2
	 *            the second color
	 * @param ratio
	 *            a float between 0.0 and 1.0 weighted to the first color
	 * @return the blended color
	 */
	public static Color blendColors(Color c1, Color c2, double ratio) {
		float r = (float) ratio;
		float c2Weight = 1.0f - r;

		float rgb1[] = new float[3];
		float rgb2[] = new float[3];

		c1.getColorComponents(rgb1);
		c2.getColorComponents(rgb2);

		// With ratio 0.25 the result is 25% c1 and 75% c2. The result is always opaque. A ratio
		// outside 0..1 can push a component out of range and make Color throw.
		return new Color(rgb1[0] * r + rgb2[0] * c2Weight, rgb1[1] * r + rgb2[1] * c2Weight,
				rgb1[2] * r + rgb2[2] * c2Weight);
	}

}
