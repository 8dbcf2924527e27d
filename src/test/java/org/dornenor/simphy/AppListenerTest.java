/*
 * Checks that AppListener turns desktop events into calls on an ApplicationAdapter. A quit request
 * asks confirmExit and then performs or cancels the quit by its answer. Hiding and showing the app
 * report iconified true and false, and going to sleep reports a suspend.
 */
package org.dornenor.simphy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.desktop.QuitResponse;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.dornenor.simphy.utilities.ApplicationAdapter;
import org.junit.jupiter.api.Test;

class AppListenerTest {

	/**
	 * Logs each callback as a string, in call order, and answers confirmExit with exit.
	 */
	static class Recorder extends ApplicationAdapter {
		final List<String> calls = new ArrayList<String>();
		boolean exit;

		@Override public void onAbout() { calls.add("about"); }
		@Override public void onPreferences() { calls.add("preferences"); }
		@Override public boolean confirmExit() { calls.add("exit?"); return exit; }
		@Override public void onFilesDropped(List<File> files) { calls.add("files " + files.size()); }
		@Override public void onFocusChanged(boolean focused) { calls.add("focus " + focused); }
		@Override public void onIconified(boolean iconified) { calls.add("iconified " + iconified); }
		@Override public void onSuspendChanged(boolean suspended) { calls.add("suspended " + suspended); }
	}

	@Test
	void aQuitGoesAheadOnlyWhenConfirmedAndHidingCountsAsIconifying() {
		Recorder recorder = new Recorder();
		AppListener listener = new AppListener(recorder);
		final List<String> answers = new ArrayList<String>();
		QuitResponse response = new QuitResponse() {
			@Override public void performQuit() { answers.add("quit"); }
			@Override public void cancelQuit() { answers.add("cancel"); }
		};
		// The event argument is null here, so the outcome rests only on the response and on
		// confirmExit.
		listener.handleQuitRequestWith(null, response);
		recorder.exit = true;
		listener.handleQuitRequestWith(null, response);
		// exit starts false, so the first request cancels and the second, after it is set, quits.
		assertEquals(List.of("cancel", "quit"), answers);

		listener.appHidden(null);
		listener.appUnhidden(null);
		listener.systemAboutToSleep(null);
		// Both quit requests asked confirmExit once each before answering, ahead of the later
		// window events.
		assertEquals(List.of("exit?", "exit?", "iconified true", "iconified false", "suspended true"), recorder.calls);
	}
}
