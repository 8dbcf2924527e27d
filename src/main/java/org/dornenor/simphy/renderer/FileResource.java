/*
 * Keeps a text file's content as a loadable resource, moving its state from TO_BE_LOADED to LOADED
 * or ERR. The text is read either at construction or lazily on the first getFileContent, and
 * setFileContent writes new text back to the same file.
 */
package org.dornenor.simphy.renderer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.utilities.FileUtilities;

public class FileResource extends ResourceState {
	
	String text = null;
	
	public FileResource(File resource) {
		this(resource, false);
	}

	public FileResource(File resource, boolean load) {
		this.resourceFile = resource;
		
		// The name is the file name with extension taken from the path; a null file gives a null
		// name.
		this.name = (resource == null)?null:FileUtilities.fileNameWithExtension(resource.getPath());
		this.state = LoadState.TO_BE_LOADED;
		
		// Without the load flag the file stays TO_BE_LOADED and is read on first access.
		if(!load) return;
		
		try {
			text = FileUtilities.readFile(resource.getPath());
			state = LoadState.LOADED;
		} catch (Exception e) {
			e.printStackTrace();
			state = LoadState.ERR;
		}
	}
	
	public FileResource createCopy() {
		FileResource copy = new FileResource(resourceFile);
		// The copy shares the loaded text and state, so it does not read the file again.
		copy.text = this.text;
		copy.state = this.state;
		return copy;
	}
	
	@Override
	public boolean deleteResource(Object context, WorldSimulation env) {
		// Only the in-memory text is dropped and the state becomes ERR; the file on disk is
		// untouched.
		text = null;
		state = LoadState.ERR;
		return false;
	}

	@Override
	public void reload(Object context, WorldSimulation env) {
		// With no file the state is left as it was.
		if(resourceFile == null) return;
		
		try {
			text = FileUtilities.readFile(resourceFile.getPath());
			state = LoadState.LOADED;
		} catch (Exception e) {
			e.printStackTrace();
			state = LoadState.ERR;
		}
	}

	@Override
	public boolean loadResource(Object context, WorldSimulation env) {
		reload(context, env);
		if(state == LoadState.LOADED)
			return true;
		else return false;
	}
	
	@Override
	public String toString() {
		return "FileResource [Name:" + name + " State:" + state +
		 	" Path:" + ((resourceFile == null)?null:resourceFile.getPath()) + "]";
	}
	public String getFileContent() {
		// Only TO_BE_LOADED triggers a read; after an ERR the null text is returned without
		// retrying.
		if(state == LoadState.TO_BE_LOADED){
			reload(null,null);
		}
		return text;
	}
	
	public void setFileContent(String c) {
		text = c;
		// Write errors are only printed; the new text and LOADED state apply either way.
		try {
			FileUtilities.writeFile(resourceFile.getPath(), text);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		state = LoadState.LOADED;
	}

}
