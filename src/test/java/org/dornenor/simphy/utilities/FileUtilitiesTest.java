/*
 * Tests FileUtilities against real temporary files and plain path strings. Written text is read
 * back unchanged, and streams are copied. Names and extensions are cut from the last path element,
 * and file types follow the extension without regard to case. A missing save folder falls back to
 * one under user.dir, long paths are shortened in the middle, and missing resources raise
 * exceptions.
 */
package org.dornenor.simphy.utilities;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FileUtilitiesTest {

	@Test
	void writtenTextIsReadBackAndStreamsAreCopied(@TempDir Path dir) throws Exception {
		String path = dir.resolve("notes.txt").toString();
		// The text holds a non-ASCII character and a newline, so the round trip also checks the
		// encoding and that line breaks are kept.
		FileUtilities.writeFile(path, "v = 2 m/s\u00B2\nline 2");
		assertEquals("v = 2 m/s\u00B2\nline 2", FileUtilities.readFile(path));

		File copy = dir.resolve("copy.bin").toFile();
		// copyFile gets an open stream. Try-with-resources closes it, so all bytes are on disk
		// before readFile reads them.
		try (FileOutputStream out = new FileOutputStream(copy)) {
			FileUtilities.copyFile(new ByteArrayInputStream("abc".getBytes(StandardCharsets.UTF_8)), out);
		}
		assertEquals("abc", FileUtilities.readFile(copy.getPath()));
	}

	@Test
	void fileNamesAndExtensionsComeFromTheLastName() {
		// Both slash and backslash split the path, so dir/sub\\ball.ssim gives ball.ssim.
		assertEquals("ball.ssim", FileUtilities.fileNameWithExtension("dir/sub\\ball.ssim"));
		assertEquals("ball", FileUtilities.fileNameWithoutExtension("dir/ball.ssim"));
		// Only the last dot is cut, so a.b.js keeps a.b. A leading dot, as in .config, is not
		// taken as an extension.
		assertEquals("a.b", FileUtilities.fileNameWithoutExtension("a.b.js"));
		assertEquals(".config", FileUtilities.fileNameWithoutExtension("home/.config"));
		assertEquals("JS", FileUtilities.getExtension("x/Script.JS"));
		// The dot in the folder name dir.d is ignored, because the last element, README, has none.
		assertEquals("", FileUtilities.getExtension("dir.d/README"));
	}

	@Test
	void fileTypesFollowTheExtensionIgnoringCase() {
		assertTrue(FileUtilities.isSimulationFile("dir/ball.ssim"));
		assertFalse(FileUtilities.isSimulationFile("dir/ball.xml"));
		assertTrue(FileUtilities.isImageFile("Photo.JPG"));
		assertTrue(FileUtilities.isImageFile("icon.svg"));
		assertTrue(FileUtilities.isAudioFile("bell.wav"));
		// Only the final extension counts: bell.wav.txt is text, not audio. The bare name png has
		// no extension at all.
		assertFalse(FileUtilities.isAudioFile("bell.wav.txt"));
		assertTrue(FileUtilities.isTextFile("bell.wav.txt"));
		assertFalse(FileUtilities.isTextFile("png"));
	}

	@Test
	void saveDirFallsBackToTheDefaultForAMissingDirectory(@TempDir Path dir) {
		assertEquals(dir.toString(), FileUtilities.getSaveDir(dir.toString()));
		// The fallback is the save folder name joined to the working directory with the platform
		// separator.
		String fallback = System.getProperty("user.dir") + File.separatorChar + FileUtilities.SAVE_DIR_NAME;
		assertEquals(fallback, FileUtilities.getSaveDir(dir.resolve("gone").toString()));
		assertEquals(fallback, FileUtilities.getSaveDir(null));
	}

	@Test
	void pathEllipsisKeepsBothEndsWithinTheLimit() {
		String path = "/home/user/simulations/projectiles/ball_on_ramp.ssim";
		// With a limit of 20, eight characters from the start and nine from the end surround three
		// dots: /home/us (8) + ... (3) + ramp.ssim (9) = 20.
		assertEquals("/home/us...ramp.ssim", FileUtilities.getPathEllipsis(path, 20));
		// A path already within the limit comes back unchanged.
		assertEquals("short.ssim", FileUtilities.getPathEllipsis("short.ssim", 20));
	}

	@Test
	void missingResourcesAreReported() {
		// The two lookups fail in different ways: accessResource throws a checked
		// FileNotFoundException, while readFileFromResource throws an unchecked exception.
		assertThrows(FileNotFoundException.class, () -> FileUtilities.accessResource("no-such-file.png"));
		assertThrows(UncheckedIOException.class, () -> FileUtilities.readFileFromResource("/no/such/file.txt"));
	}
}
