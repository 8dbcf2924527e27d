/*
 * Runs the update path end to end against LocalServers, which serve one release feed and two files
 * for the whole class. One test lets UpdateDialog find the newer release and show it. Another
 * downloads the feed with FileDownloadTask, parses it with UpdateFeedReader and fetches the listed
 * files with MultiFileDownloadTask. A third checks how failed downloads, and a file name that
 * leads outside the target folder, are reported. The changelog text is built once before any test,
 * so the served feed and the expected release notes match.
 */
package org.dornenor.simphy.update;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.download.FileDownloadTask;
import org.dornenor.simphy.download.LocalServers;
import org.dornenor.simphy.download.LocalServers.Calls;
import org.dornenor.simphy.download.MultiFileDownloadTask;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Update check as UpdateDialog runs it: the feed comes from the FTP stand-in, is parsed, a newer
 * release is offered, and the files it lists are downloaded.
 */
class UpdateCheckTest {

	/**
	 * JUnit gives each test its own fresh temporary directory here, so files downloaded by one
	 * test never satisfy another test's checks.
	 */
	@TempDir
	Path local;

	/**
	 * Holds the plain changelog text of 400 items. The feed carries it escaped, and the parsed
	 * release notes must give it back unescaped.
	 */
	private static final StringBuilder changelog = new StringBuilder();

	@BeforeAll
	static void serveRelease() throws Exception {
		LocalServers.start();
		// The offer test looks for Fix 399, the last of these 400 items, so the whole changelog
		// must reach the dialog and not just its start.
		for (int i = 0; i < 400; i++) {
			changelog.append("<li>Fix ").append(i).append(": A & B < C</li>");
		}
		// Ampersands are escaped before less-than signs. In the other order, the ampersand of each
		// new &lt; would be escaped again into &amp;lt;.
		String escaped = changelog.toString().replace("&", "&amp;").replace("<", "&lt;");
		// Version 3.1 and release 2 appear in the dialog as 3.1.2, and the reader reports them
		// through getVersion and getLevel. The file names are fetched from the files folder beside
		// the feed.
		LocalServers.serve("release_post_3.0/release.xml", "<?xml version=\"1.0\"?><release><pubdate>2026-12-01</pubdate>"
				+ "<pkgver>3.1</pkgver><pkgrel>2</pkgrel><severity>Optional</severity><message>Faster &amp; smaller</message>"
				+ "<minVersionNeeded>2.0</minVersionNeeded><changelog>" + escaped + "</changelog>"
				+ "<files><file>simphy-3.1.jar</file><file>notes-3.1.txt</file></files><updateSizeKB>12</updateSizeKB></release>");
		LocalServers.serve("release_post_3.0/files/simphy-3.1.jar", "jar bytes");
		LocalServers.serve("release_post_3.0/files/notes-3.1.txt", "notes");
	}

	/**
	 * Collects every descendant of parent, depth first, so editor panes and buttons nested inside
	 * panels are found too.
	 */
	private static List<Component> components(Container parent) {
		List<Component> all = new ArrayList<>();
		for (Component child : parent.getComponents()) {
			all.add(child);
			if (child instanceof Container) {
				all.addAll(components((Container) child));
			}
		}
		return all;
	}

	@Test
	void newerReleaseIsOffered() throws Exception {
		// The offer can appear after this call returns, so the loop below polls the open windows
		// for up to 30 s: 300 tries of 100 ms each.
		UpdateDialog.checkForUpdates(false);
		JDialog offer = null;
		for (int i = 0; i < 300 && offer == null; i++) {
			Thread.sleep(100);
			for (Window window : Window.getWindows()) {
				// Only a showing dialog with this exact title counts; any other open window is
				// skipped.
				if (window.isShowing() && window instanceof JDialog && "Update SimPhy".equals(((JDialog) window).getTitle())) {
					offer = (JDialog) window;
				}
			}
		}
		assertNotNull(offer, "no update offered");
		String text = "";
		// The text of all editor panes is joined, so the version line and the changelog are found
		// in whichever pane holds them.
		for (Component c : components(offer.getContentPane())) {
			if (c instanceof JEditorPane) {
				text += ((JEditorPane) c).getText();
			}
		}
		assertTrue(text.contains("version 3.1.2 is now available"), text);
		assertTrue(text.contains("Fix 399"), text);
		for (Component c : components(offer.getContentPane())) {
			// The cancel button is found by its action command, not its label. It is clicked
			// through invokeAndWait, so the click has finished before isShowing is checked.
			if (c instanceof JButton && "cancel".equals(((JButton) c).getActionCommand())) {
				SwingUtilities.invokeAndWait(((JButton) c)::doClick);
			}
		}
		assertFalse(offer.isShowing());
	}

	@Test
	void newerReleaseIsReadFromTheFeedAndItsFilesDownloaded() throws Exception {
		// The feed is first downloaded into the temporary folder, and UpdateFeedReader then parses
		// that local copy at getTargetFilePath.
		FileDownloadTask feed = new FileDownloadTask("release_post_3.0/release.xml", local.toString());
		// Exactly one success means the single feed file arrived.
		assertEquals(1, new Calls().run(feed).successCount);
		ReleaseInfo release = new UpdateFeedReader().fetch(feed.getTargetFilePath(), false);

		assertEquals("3.1", release.getVersion());
		assertEquals("2", release.getLevel());
		assertEquals("2.0", release.getMinimumVersion());
		// An updateSizeKB of 12 is reported with its unit, as 12 KB.
		assertEquals("12 KB", release.getUpdateSize());
		// The release notes are the message, then a br tag, then the changelog, with the entities
		// decoded back to the text built in serveRelease.
		assertEquals("Faster & smaller<br>" + changelog, release.getReleaseNotes());
		assertArrayEquals(new String[] {"simphy-3.1.jar", "notes-3.1.txt"}, release.getFiles());

		// Both listed files form one task, so a single success covers both. Each file's contents
		// are then read, to prove it landed under its own name.
		Calls calls = new Calls().run(new MultiFileDownloadTask(release.getFiles(), "release_post_3.0/files", local.toString()));
		assertEquals(1, calls.successCount);
		assertEquals("jar bytes", Files.readString(local.resolve("simphy-3.1.jar")));
		assertEquals("notes", Files.readString(local.resolve("notes-3.1.txt")));
	}

	@Test
	void failedDownloadsAreReportedOnceWithTheirReason() throws Exception {
		// A path the server does not serve must give no success and exactly one error, naming the
		// missing file.
		Calls feed = new Calls().run(new FileDownloadTask("release_post_3.0/missing.xml", local.toString()));
		assertEquals(0, feed.successCount);
		assertEquals(1, feed.errorCount);
		assertTrue(feed.errors.toString().contains("missing.xml"), feed.errors.toString());

		// UpdateDialog ignores an empty error message, so the reason must come through
		Calls files = new Calls().run(new MultiFileDownloadTask(new String[] {"gone.jar"}, "release_post_3.0/files", local.toString()));
		assertEquals(0, files.successCount);
		assertEquals(1, files.errorCount);
		assertTrue(files.errors.toString().contains("gone.jar"), files.errors.toString());

		// a feed may not name a file outside the download folder
		LocalServers.serve("release_post_3.0/files/evil.jar", "x");
		Files.createDirectories(local.resolve("in"));
		// The target is the subfolder in, so ../evil.jar would resolve into the test's temporary
		// folder itself; the check below confirms nothing was written there.
		Calls outside = new Calls().run(new MultiFileDownloadTask(new String[] {"../evil.jar"}, "release_post_3.0/files", local.resolve("in").toString()));
		assertEquals(1, outside.errorCount);
		assertFalse(new File(local.toFile(), "evil.jar").exists());
	}
}
