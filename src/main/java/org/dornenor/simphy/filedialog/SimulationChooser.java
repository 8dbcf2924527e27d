package org.dornenor.simphy.filedialog;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileNameExtensionFilter;

/**
 * A file chooser filtered to saved simulations; "All Files" stays selectable.
 */
public class SimulationChooser extends JFileChooser {

	public SimulationChooser() {
		setFileFilter(new FileNameExtensionFilter("Simulations (ssim)", "ssim"));
	}
}
