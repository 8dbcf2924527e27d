package org.dornenor.simphy.gfx.latex;

import java.awt.Color;
import java.awt.image.BufferedImage;

import org.scilab.forge.jlatexmath.TeXConstants;
import org.scilab.forge.jlatexmath.TeXFormula;

/**
 * Renders LaTeX formulas to images (through jlatexmath).
 */
public class FormulaParser {

	/** font size of the rendered formula, in points */
	public static float FORMULA_SIZE = 120f;

	/**
	 * @param latex      the formula
	 * @param background fill behind the formula, null for transparent
	 * @param foreground colour of the formula, null for black
	 * @return the formula drawn on an ARGB image
	 * @throws org.scilab.forge.jlatexmath.ParseException if the formula does not parse
	 */
	public static BufferedImage parseToImage(String latex, Color background, Color foreground) {
		return parseToImage(latex, background, foreground, FORMULA_SIZE);
	}

	public static BufferedImage parseToImage(String latex, Color background, Color foreground, float size) {
		return (BufferedImage) TeXFormula.createBufferedImage(latex, TeXConstants.STYLE_DISPLAY, size,
				foreground != null ? foreground : Color.BLACK, background);
	}
}
