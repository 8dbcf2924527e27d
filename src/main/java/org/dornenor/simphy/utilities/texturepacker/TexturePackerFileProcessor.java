package org.dornenor.simphy.utilities.texturepacker;

import java.io.File;
import java.util.ArrayList;

public class TexturePackerFileProcessor {
	private TexturePacker.Settings rootSettings;
	private TexturePacker.Listener listener;
	private ObjectMap<File, TexturePacker.Settings> settingsByDir;
	private Filter defaultFilter;
	private String outputName;
	private File outputDir;
	ArrayList<File> inputFiles;
	boolean combineSubdirectories;
	int count;

	public TexturePackerFileProcessor() {
		throw new Error("Unresolved compilation problems: \n\tFileProcessor cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tThe method setFlattenOutput(boolean) is undefined for the type TexturePackerFileProcessor\n\tThe method addInputSuffix(String, String, String) is undefined for the type TexturePackerFileProcessor\n\tThe method setComparator(new Comparator<File>(){}) is undefined for the type TexturePackerFileProcessor\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tGdxRuntimeException cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tThe type new Comparator<Entry>(){} must implement the inherited abstract method Comparator<Entry>.compare(Entry, Entry)\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n");
	}

	public TexturePackerFileProcessor(TexturePacker.Settings settings, String packFileName,
			TexturePacker.Listener listener) {
		throw new Error("Unresolved compilation problems: \n\tFileProcessor cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tThe method setFlattenOutput(boolean) is undefined for the type TexturePackerFileProcessor\n\tThe method addInputSuffix(String, String, String) is undefined for the type TexturePackerFileProcessor\n\tThe method setComparator(new Comparator<File>(){}) is undefined for the type TexturePackerFileProcessor\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tGdxRuntimeException cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tThe type new Comparator<Entry>(){} must implement the inherited abstract method Comparator<Entry>.compare(Entry, Entry)\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n");
	}

	public ArrayList<Entry> processFile(File inputFile, File packedImagesDir)
			throws Exception {
		throw new Error("Unresolved compilation problems: \n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n");
	}

	void processInput(TexturePacker.Settings settings, File inputFile) {
		throw new Error("Unresolved compilation problem: \n\tGdxRuntimeException cannot be resolved to a type\n");
	}

	public ArrayList<Entry> processFiles(File[] imageFiles, File packDir)
			throws Exception {
		throw new Error("Unresolved compilation problems: \n\tEntry cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n");
	}

	protected void processDir(File inputDir) throws Exception {
		throw new Error("Unresolved compilation problems: \n\tFileProcessor cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n");
	}

	protected void processDirectory(Entry inputDir, ArrayList<Entry> files)
			throws Exception {
		throw new Error("Unresolved compilation problems: \n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tObjectMap cannot be resolved to a type\n\tFileProcessor cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tThe type new Comparator<Entry>(){} must implement the inherited abstract method Comparator<Entry>.compare(Entry, Entry)\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n\tEntry cannot be resolved to a type\n");
	}

	protected void packEntry(TexturePacker packer, Entry entry) {
		throw new Error("Unresolved compilation problem: \n\tEntry cannot be resolved to a type\n");
	}

	protected TexturePacker createPacker(File outputDir, TexturePacker.Settings settings) {
		throw new Error("Unresolved compilation problem: \n");
	}
}
