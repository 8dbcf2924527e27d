package org.dornenor.simphy.filedialog;

import javax.swing.JFileChooser;

/**
 * A file chooser that picks directories only.
 */
public class DirectoryChooser extends JFileChooser {

	public DirectoryChooser() {
		setFileSelectionMode(DIRECTORIES_ONLY);
	}
}
