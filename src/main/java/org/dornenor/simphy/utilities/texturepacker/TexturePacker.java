package org.dornenor.simphy.utilities.texturepacker;

/**
 * Packs images into texture pages. {@link TexturePackerFileProcessor} is the only user; it names
 * the packer's settings and its progress listener.
 */
public class TexturePacker {

	/**
	 * Settings of one packing run, kept per input directory.
	 */
	public static class Settings {
	}

	/**
	 * Receives the progress of a packing run.
	 */
	public interface Listener {
	}
}
