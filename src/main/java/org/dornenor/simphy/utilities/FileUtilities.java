package org.dornenor.simphy.utilities;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Locale;

/**
 * Static helpers for reading and writing text files and classpath resources, for the program's
 * directories, and for file names and types. Text is read and written as UTF-8.
 */
public final class FileUtilities {

	/**
	 * Classpath folder that resource names without a leading "/" are resolved against.
	 */
	public static final String RESOURCE_DIR = "/org/dornenor/simphy/resources/";

	/**
	 * Name of the folder, in the working directory, that simulations are saved to by default.
	 */
	public static final String SAVE_DIR_NAME = "simulations";

	private static final String[] SIMULATION_EXTENSIONS = { "ssim" };
	private static final String[] IMAGE_EXTENSIONS = { "png", "jpg", "jpeg", "gif", "bmp", "tga", "svg" };
	private static final String[] AUDIO_EXTENSIONS = { "wav", "mp3", "ogg" };
	private static final String[] TEXT_EXTENSIONS = { "txt", "js", "html", "xml", "json", "properties", "ini",
			"java", "csv" };

	private FileUtilities() {
	}

	/**
	 * Reads a text resource from the classpath, for example a shader source.
	 *
	 * @param path the absolute resource path, such as "/org/dornenor/simphy/resources/tipofday.txt"
	 * @throws UncheckedIOException if the resource is missing or cannot be read
	 */
	public static String readFileFromResource(String path) {
		try (InputStream in = FileUtilities.class.getResourceAsStream(path)) {
			if (in == null)
				throw new FileNotFoundException("Resource not found: " + path);
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Opens a classpath resource. A name without a leading "/" is taken from {@link #RESOURCE_DIR}.
	 *
	 * @throws FileNotFoundException if there is no such resource
	 */
	public static InputStream accessResource(String name) throws IOException {
		String path = name.startsWith("/") ? name : RESOURCE_DIR + name;
		InputStream in = FileUtilities.class.getResourceAsStream(path);
		if (in == null)
			throw new FileNotFoundException("Resource not found: " + path);
		return in;
	}

	/**
	 * Reads a text resource named as in {@link #accessResource(String)}.
	 *
	 * @throws UncheckedIOException if the resource is missing or cannot be read
	 */
	public static String loadResource(String name) {
		try (InputStream in = accessResource(name)) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Reads a whole text file.
	 */
	public static String readFile(String path) throws IOException {
		return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
	}

	/**
	 * Writes text to a file, replacing its contents.
	 */
	public static void writeFile(String path, String text) throws IOException {
		Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Copies everything left in the input to the output. Neither stream is closed.
	 */
	public static void copyFile(InputStream in, FileOutputStream out) throws IOException {
		IoUtil.copy(in, out);
		out.flush();
	}

	/**
	 * Returns the last name of a path, with its extension: "dir/ball.ssim" gives "ball.ssim". Both
	 * "/" and "\" separate names, so remote paths work too.
	 */
	public static String fileNameWithExtension(String path) {
		int sep = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
		return path.substring(sep + 1);
	}

	/**
	 * Returns the last name of a path without its extension: "dir/ball.ssim" gives "ball" and
	 * "a.b.js" gives "a.b". A name that only starts with a dot, such as ".config", is kept whole.
	 */
	public static String fileNameWithoutExtension(String path) {
		String name = fileNameWithExtension(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(0, dot) : name;
	}

	/**
	 * Returns the extension of the last name of a path, without the dot and in its own case, or
	 * "" when it has none: "dir/ball.ssim" gives "ssim".
	 */
	public static String getExtension(String path) {
		String name = fileNameWithExtension(path);
		int dot = name.lastIndexOf('.');
		return dot > 0 ? name.substring(dot + 1) : "";
	}

	public static boolean isSimulationFile(String path) {
		return hasExtension(path, SIMULATION_EXTENSIONS);
	}

	public static boolean isImageFile(String path) {
		return hasExtension(path, IMAGE_EXTENSIONS);
	}

	public static boolean isAudioFile(String path) {
		return hasExtension(path, AUDIO_EXTENSIONS);
	}

	public static boolean isTextFile(String path) {
		return hasExtension(path, TEXT_EXTENSIONS);
	}

	/** Extensions are compared ignoring case, so "BALL.PNG" is an image. */
	private static boolean hasExtension(String path, String[] extensions) {
		String extension = getExtension(path).toLowerCase(Locale.ROOT);
		for (String e : extensions) {
			if (e.equals(extension))
				return true;
		}
		return false;
	}

	/**
	 * Returns the directory for temporary files.
	 */
	public static String getTempDir() {
		return System.getProperty("java.io.tmpdir");
	}

	/**
	 * Returns dir when it names an existing directory, and otherwise the default save directory,
	 * {@link #SAVE_DIR_NAME} in the working directory. The default is returned whether or not it
	 * exists.
	 *
	 * @param dir a directory chosen before, or null
	 */
	public static String getSaveDir(String dir) {
		if (dir != null && new File(dir).isDirectory())
			return dir;
		return System.getProperty("user.dir") + File.separatorChar + SAVE_DIR_NAME;
	}

	/**
	 * Shortens a path to at most maxLength characters by putting "..." in place of its middle, so
	 * both the start and the file name stay readable. A path that fits is returned as it is.
	 * maxLength must be more than 3.
	 */
	public static String getPathEllipsis(String path, int maxLength) {
		if (path == null || path.length() <= maxLength)
			return path;
		int keep = maxLength - 3;
		int head = keep / 2;
		int tail = keep - head;
		return path.substring(0, head) + "..." + path.substring(path.length() - tail);
	}
}
