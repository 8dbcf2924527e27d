package org.dornenor.simphy.renderer;

import java.io.File;

import org.dornenor.simphy.WorldSimulation;

/**
 * Base of the loadable resources (files, fonts, textures): a name, an optional source file and a
 * load state that the managers use to decide whether to load, reload or delete the resource.
 */
public abstract class ResourceState {

	public enum LoadState {
		TO_BE_LOADED, LOADED, ERR, INVALIDATED, TO_BE_DELETED
	}

	protected String name;
	/** Name prefix of the resource kind, for example "font". */
	protected String baseName;
	protected LoadState state = LoadState.TO_BE_LOADED;
	protected File resourceFile;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public LoadState getState() {
		return state;
	}

	public void setState(LoadState state) {
		this.state = state;
	}

	/**
	 * Returns the file the resource is read from, or null if it has none.
	 */
	public File getResourceFile() {
		return resourceFile;
	}

	/**
	 * Loads the resource; context is the GL context for GL resources.
	 */
	public abstract boolean loadResource(Object context, WorldSimulation env);

	public abstract boolean deleteResource(Object context, WorldSimulation env);

	public abstract void reload(Object context, WorldSimulation env);
}
