package org.dornenor.simphy.utilities.texturepacker;

import java.util.HashMap;

/**
 * Hash map used by {@link TexturePackerFileProcessor} for the settings of each directory.
 */
public class ObjectMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;
}
