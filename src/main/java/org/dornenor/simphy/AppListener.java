/*
 * Forwards java.awt.Desktop application events to an ApplicationAdapter. install registers this
 * one object for each handler and listener the platform supports. Each callback then calls a
 * single adapter method. Paired events pass true on entering a state (foreground, hidden, sleep)
 * and false on leaving it. The public constructor wraps the main window in an Integrator, while
 * the package-private one accepts any adapter.
 */
package org.dornenor.simphy;

import java.awt.Desktop;
import java.awt.desktop.AboutEvent;
import java.awt.desktop.AboutHandler;
import java.awt.desktop.AppForegroundEvent;
import java.awt.desktop.AppForegroundListener;
import java.awt.desktop.AppHiddenEvent;
import java.awt.desktop.AppHiddenListener;
import java.awt.desktop.OpenFilesEvent;
import java.awt.desktop.OpenFilesHandler;
import java.awt.desktop.PreferencesEvent;
import java.awt.desktop.PreferencesHandler;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitHandler;
import java.awt.desktop.QuitResponse;
import java.awt.desktop.SystemSleepEvent;
import java.awt.desktop.SystemSleepListener;

import org.dornenor.simphy.utilities.ApplicationAdapter;

/**
 * Passes the desktop's application events (the application menu's about, preferences and quit,
 * files opened with the application, moving to the background, hiding and system sleep) to the
 * main window through an {@link Integrator}. Only the events the platform supports are wired.
 */
public class AppListener implements AboutHandler, PreferencesHandler, QuitHandler, OpenFilesHandler,
		AppForegroundListener, AppHiddenListener, SystemSleepListener {

	/**
	 * Receives every forwarded event; it is set once by a constructor and never replaced.
	 */
	private final ApplicationAdapter adapter;

	public AppListener(SimphyFrame frame) {
		this(new Integrator(frame));
	}

	AppListener(ApplicationAdapter adapter) {
		this.adapter = adapter;
	}

	/**
	 * Registers this listener with the desktop for every action the platform supports.
	 */
	public void install() {
		// Desktop.getDesktop throws when the desktop is unsupported, so on such platforms install
		// returns with nothing registered and none of the callbacks below run.
		if (!Desktop.isDesktopSupported()) {
			return;
		}
		Desktop desktop = Desktop.getDesktop();
		if (desktop.isSupported(Desktop.Action.APP_ABOUT)) {
			desktop.setAboutHandler(this);
		}
		if (desktop.isSupported(Desktop.Action.APP_PREFERENCES)) {
			desktop.setPreferencesHandler(this);
		}
		if (desktop.isSupported(Desktop.Action.APP_QUIT_HANDLER)) {
			desktop.setQuitHandler(this);
		}
		if (desktop.isSupported(Desktop.Action.APP_OPEN_FILE)) {
			desktop.setOpenFileHandler(this);
		}
		if (desktop.isSupported(Desktop.Action.APP_EVENT_FOREGROUND)) {
			desktop.addAppEventListener((AppForegroundListener) this);
		}
		if (desktop.isSupported(Desktop.Action.APP_EVENT_HIDDEN)) {
			desktop.addAppEventListener((AppHiddenListener) this);
		}
		if (desktop.isSupported(Desktop.Action.APP_EVENT_SYSTEM_SLEEP)) {
			desktop.addAppEventListener((SystemSleepListener) this);
		}
	}

	@Override
	public void handleAbout(AboutEvent e) {
		adapter.onAbout();
	}

	@Override
	public void handlePreferences(PreferencesEvent e) {
		adapter.onPreferences();
	}

	/**
	 * The quit goes ahead only when the adapter confirms it.
	 */
	@Override
	public void handleQuitRequestWith(QuitEvent e, QuitResponse response) {
		// QuitResponse expects exactly one of performQuit or cancelQuit, and the adapter's answer
		// picks which, so a false answer keeps the application running.
		if (adapter.confirmExit()) {
			response.performQuit();
		} else {
			response.cancelQuit();
		}
	}

	@Override
	public void openFiles(OpenFilesEvent e) {
		// An empty file list is dropped here, so onFilesDropped only ever receives at least one
		// file.
		if (!e.getFiles().isEmpty()) {
			adapter.onFilesDropped(e.getFiles());
		}
	}

	@Override
	public void appRaisedToForeground(AppForegroundEvent e) {
		adapter.onFocusChanged(true);
	}

	@Override
	public void appMovedToBackground(AppForegroundEvent e) {
		adapter.onFocusChanged(false);
	}

	@Override
	public void appHidden(AppHiddenEvent e) {
		// Hiding the application is reported as iconified, and unhiding as restored.
		adapter.onIconified(true);
	}

	@Override
	public void appUnhidden(AppHiddenEvent e) {
		adapter.onIconified(false);
	}

	@Override
	public void systemAboutToSleep(SystemSleepEvent e) {
		// True before sleep and false after waking, so the adapter sees both edges of a suspend.
		adapter.onSuspendChanged(true);
	}

	@Override
	public void systemAwoke(SystemSleepEvent e) {
		adapter.onSuspendChanged(false);
	}
}
