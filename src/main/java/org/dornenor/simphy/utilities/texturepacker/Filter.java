package org.dornenor.simphy.utilities.texturepacker;

import java.io.FileFilter;

/**
 * Picks the input files a packing run takes.
 */
public interface Filter extends FileFilter {
}
