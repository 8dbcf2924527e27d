package org.dornenor.simphy.filedialog;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filtered to the sound files AudioLoader reads; "All Files" stays selectable.
 */
public class SoundChooser extends JFileChooser {

	public SoundChooser() {
		setFileFilter(new FileNameExtensionFilter("Sound files (wav, ogg, mp3)", "wav", "ogg", "mp3"));
	}
}
