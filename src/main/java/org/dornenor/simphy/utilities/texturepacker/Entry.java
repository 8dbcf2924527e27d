package org.dornenor.simphy.utilities.texturepacker;

import java.io.File;

/**
 * One input file or directory of a packing run, with the directory its output goes to.
 */
public class Entry {

	public File inputFile;

	public File outputDir;
}
