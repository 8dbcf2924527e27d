package org.dornenor.simphy.filedialog;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filtered to the text files the file editor highlights; "All Files" stays selectable.
 */
public class TextChooser extends JFileChooser {

	public TextChooser() {
		setFileFilter(new FileNameExtensionFilter("Text files", "txt", "js", "html", "xml", "json", "properties", "ini", "java"));
	}
}
