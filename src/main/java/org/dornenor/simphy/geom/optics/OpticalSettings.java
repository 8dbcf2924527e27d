/*
 * Shared, mutable defaults for the optics classes: interaction limit, colours, focal lengths,
 * refractive index and beam ray count.
 */
package org.dornenor.simphy.geom.optics;

import org.dornenor.simphy.gfx.Color;

public class OpticalSettings {

	public static int	MAX_RAY_INTERACTIONS			= 10;

	public static Color	ImageColor						= Color.BLUE;
	public static Color	virtualRaysColor				= Color.ORANGE;
	public static Color	defaultStrokeColor				= Color.WHITE;
	public static Color	defaultFillColor				= Color.CYAN;

	public static int	MIN_INTERSECTIONS_FOR_IMAGE		= 2;

	public static double defaultFocalLength_Lens		= 3.0;
	public static double defaultFocalLength_Mirror		= 3.0;

	public static double	defaultRefractiveIndex		= 1.5;
	/**
	 * Because this is a double, OpticalSource2D receives the text "5.0" as its ray count and so
	 * parses it as an expression.
	 */
	public static double	defaultNumRays_Beam			= 5;

}
