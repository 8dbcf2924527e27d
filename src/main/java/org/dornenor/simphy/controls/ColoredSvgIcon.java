package org.dornenor.simphy.controls;

import com.formdev.flatlaf.extras.FlatSVGIcon;

/**
 * An SVG icon from the class path. A name without a folder is looked up in the application's SVG
 * icon folder; a name with a folder is a class path resource path.
 */
public class ColoredSvgIcon extends FlatSVGIcon {

	/** Folder of the application's SVG icons on the class path. */
	private static final String SVG_FOLDER = "org/dornenor/simphy/icons/svg/";

	/**
	 * An icon at the size given in the SVG file.
	 */
	public ColoredSvgIcon(String name) {
		super(resolve(name));
	}

	public ColoredSvgIcon(String name, int width, int height) {
		super(resolve(name), width, height);
	}

	private static String resolve(String name) {
		return name.indexOf('/') < 0 ? SVG_FOLDER + name : name;
	}
}
