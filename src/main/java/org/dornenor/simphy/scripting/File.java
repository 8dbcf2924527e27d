/*
 * Wraps a FileResource for scripts, exposing its name, the path of its resource file and its text
 * content. Reads and writes go straight to the resource.
 */
package org.dornenor.simphy.scripting;

import org.dornenor.simphy.renderer.FileResource;

public class File {

	FileResource file;

	public File(FileResource file) {
		this.file = file;
	}

	public String getName() {
		return file.getName();
	}

	public String getPath() {
		return file.getResourceFile().getPath();
	}

	@Override
	public String toString() {
		// Combines the name, the resource's state and its path into one line.
		return "FileResource [Name:" + this.getName() + " State:"
				+ file.getState() + " Path:"
				+ file.getResourceFile().getPath() + "]";
	}

	public String getFileContent() {
		return file.getFileContent();
	}

	public void setFileContent(String s) {
		file.setFileContent(s);
	}

}
