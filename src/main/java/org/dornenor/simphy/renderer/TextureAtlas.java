package org.dornenor.simphy.renderer;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.dornenor.simphy.utilities.FileUtilities;

/**
 * Reads a texture atlas description (the plain .atlas text format): a page line naming the image,
 * page settings such as "size: w, h", then for each region its name followed by indented
 * "xy: x, y", "size: w, h" and "index: i" lines. Other settings are ignored. All regions of a page
 * share one TextureResource whose GL texture is set by the caller.
 */
public class TextureAtlas {

	private final List<AtlasEntry> regions = new ArrayList<>();

	/**
	 * Reads the atlas resource with the given name (found through FileUtilities.accessResource).
	 */
	public TextureAtlas(String atlasFile) throws IOException {
		try (InputStream stream = FileUtilities.accessResource(atlasFile)) {
			read(new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)));
		}
	}

	private void read(BufferedReader reader) throws IOException {
		String pageName = null;
		TextureResource page = null;
		String regionName = null;
		int[] xy = null, size = null;
		int index = -1;
		String line;
		do {
			line = reader.readLine();
			String trimmed = line == null ? "" : line.trim();
			int colon = trimmed.indexOf(':');
			// A region ends at the next name line, a blank line or the end of the file.
			if (regionName != null && colon < 0) {
				if (page == null || xy == null || size == null) throw new IOException("Incomplete atlas region: " + regionName);
				regions.add(new AtlasEntry(page, regionName, index, xy[0], xy[1], size[0], size[1]));
				regionName = null;
			}
			if (trimmed.isEmpty()) {
				pageName = null;
				page = null;
			} else if (colon < 0) {
				if (pageName == null) {
					pageName = trimmed;
				} else {
					regionName = trimmed;
					xy = null;
					size = null;
					index = -1;
				}
			} else {
				String key = trimmed.substring(0, colon).trim();
				String value = trimmed.substring(colon + 1).trim();
				if (regionName == null) {
					if ("size".equals(key)) {
						int[] pageSize = parseInts(value);
						page = new TextureResource((File) null, pageSize[0], pageSize[1]);
						page.setName(pageName);
					}
				} else if ("xy".equals(key)) {
					xy = parseInts(value);
				} else if ("size".equals(key)) {
					size = parseInts(value);
				} else if ("index".equals(key)) {
					index = Integer.parseInt(value);
				}
			}
		} while (line != null);
	}

	private static int[] parseInts(String value) {
		String[] parts = value.split(",");
		int[] result = new int[parts.length];
		for (int i = 0; i < parts.length; i++) {
			result[i] = Integer.parseInt(parts[i].trim());
		}
		return result;
	}

	/**
	 * All regions in file order.
	 */
	public List<AtlasEntry> getRegions() {
		return regions;
	}

	/**
	 * The regions with the given name, ordered by index.
	 */
	public List<AtlasEntry> findRegions(String name) {
		List<AtlasEntry> found = new ArrayList<>();
		for (AtlasEntry entry : regions) {
			if (entry.name.equals(name)) found.add(entry);
		}
		found.sort(Comparator.comparingInt(e -> e.index));
		return found;
	}

	/**
	 * A named region of an atlas page. index is -1 for a single image and 0, 1, ... for the frames
	 * of a sequence sharing one name.
	 */
	public static class AtlasEntry extends TextureRegion {
		public final String name;
		public final int index;

		public AtlasEntry(TextureResource page, String name, int index, int x, int y, int width, int height) {
			super(page, x, y, width, height);
			this.name = name;
			this.index = index;
		}

		@Override
		public String toString() {
			return "AtlasEntry[name=" + name + ", index=" + index + ", " + super.toString() + "]";
		}
	}
}
