package org.dornenor.simphy.utilities;

import java.io.File;
import java.util.List;

/**
 * Receives application level events: the about and preferences commands, a request to quit,
 * files dropped on the application, and changes of focus, iconified state and suspension.
 */
public abstract class ApplicationAdapter {

	public abstract void onAbout();

	public abstract void onPreferences();

	/**
	 * Asks whether the application may exit.
	 *
	 * @return true if the application exits
	 */
	public abstract boolean confirmExit();

	public abstract void onFilesDropped(List<File> files);

	public abstract void onFocusChanged(boolean focused);

	public abstract void onIconified(boolean iconified);

	public abstract void onSuspendChanged(boolean suspended);
}
