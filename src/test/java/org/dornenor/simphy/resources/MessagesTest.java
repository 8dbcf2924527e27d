/*
 * Checks the message bundle against the program's sources. Keys written as string literals are
 * pulled from the sources with regular expressions and each is looked up, and keys built at run
 * time are looked up from their known ranges. It also checks how many comma-separated parts list
 * values have, that format patterns take their argument and DecimalFormat patterns parse, that
 * English falls back to the base bundle when the default locale is Hindi, and that Hindi values
 * keep the placeholders, leading html and trailing space of the base ones. The language is a
 * global setting and is reset after every test.
 */
package org.dornenor.simphy.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Checks the bundle against the keys the program's sources look up. The sources are read from
 * src/main/java under the working directory (the project directory when Maven runs the tests).
 */
class MessagesTest {

	/**
	 * A lookup whose key is made only of string literals, such as "a" or "a" + ".b", called as
	 * Messages.lookup or as a statically imported lookup.
	 */
	private static final Pattern LITERAL_LOOKUP = Pattern
			.compile("(?<![\\w.])(?:Messages\\s*\\.\\s*)?lookup\\s*\\(\\s*(\"[^\"]*\"(?:\\s*\\+\\s*\"[^\"]*\")*)\\s*\\)");

	/**
	 * Captures each quoted piece of a key. For "a" + ".b" the pieces are joined into a.b.
	 */
	private static final Pattern STRING = Pattern.compile("\"([^\"]*)\"");

	@AfterEach
	void resetLanguage() {
		// Resets the global language after every test, so that a test which switches language
		// cannot change how the next one looks keys up.
		Messages.setLanguage("");
	}

	/** Sources that use this Messages class: dyn4j's own Messages class is left out. */
	private static List<String> sources() throws IOException {
		List<String> texts = new ArrayList<>();
		try (Stream<Path> files = Files.walk(Paths.get("src/main/java"))) {
			for (Path p : files.filter(f -> f.toString().endsWith(".java")).collect(Collectors.toList())) {
				String text = new String(Files.readAllBytes(p), StandardCharsets.UTF_8);
				// Keeps files that mention Messages, except those importing dyn4j's class of that
				// name.
				if (text.contains("Messages") && !text.contains("import org.dyn4j.resources.Messages;"))
					texts.add(text);
			}
		}
		return texts;
	}

	private static Set<String> keys(String before, String after) throws IOException {
		// The before and after patterns limit matches to lookups in a given context. The key stays
		// in group 1 only as long as before adds no capturing group.
		Pattern p = Pattern.compile(before + LITERAL_LOOKUP.pattern() + after);
		Set<String> keys = new TreeSet<>();
		for (String text : sources()) {
			Matcher m = p.matcher(text);
			while (m.find()) {
				Matcher s = STRING.matcher(m.group(1));
				StringBuilder key = new StringBuilder();
				while (s.find())
					key.append(s.group(1));
				// The TreeSet drops repeated keys and keeps them sorted, so the list of missing
				// keys comes out in order.
				keys.add(key.toString());
			}
		}
		return keys;
	}

	@Test
	void everyKeyLookedUpInTheSourcesResolves() throws IOException {
		Set<String> keys = keys("", "");
		// Requiring more than 1000 keys stops a broken pattern, which would find none, from
		// passing trivially.
		assertTrue(keys.size() > 1000, "found " + keys.size() + " keys");
		List<String> missing = new ArrayList<>();
		for (String key : keys) {
			try {
				Messages.lookup(key);
			} catch (MissingResourceException e) {
				missing.add(key);
			}
		}
		// Comparing with an empty list makes a failure print every missing key at once.
		assertEquals(List.of(), missing);
	}

	@Test
	void keysBuiltAtRunTimeResolve() {
		// Body properties 0 to 23, joint properties 0 to 12 inclusive, and shape properties 0 to
		// 20.
		for (int i = 0; i < 24; i++) {
			Messages.lookup("table.body_property" + i + ".name");
			Messages.lookup("table.body_property" + i + ".tooltip");
		}
		for (int i = 0; i <= 12; i++) {
			Messages.lookup("table.joint_property" + i + ".name");
			Messages.lookup("table.joint_property" + i + ".tooltip");
		}
		for (int i = 0; i < 21; i++)
			Messages.lookup("table.shape_property" + i + ".name");
		for (int i = 0; i < 4; i++)
			Messages.lookup("toolbar.simulation.toolbars" + i);
		for (int i = 0; i < 3; i++)
			Messages.lookup("toolbar.paint.button" + i);
		for (String flag : new String[] { "colormixing", "tensile", "viscous", "powder", "staticpressure",
				"temperature", "elastic", "spring", "repulsive", "nocollision" }) {
			Messages.lookup("dialog.particle." + flag);
			Messages.lookup("dialog.particle." + flag + ".tooltip");
		}
		// circuit tooltips are keyed by the row label, lowercased with spaces as underscores
		for (int i = 1; i < 8; i++) {
			String label = Messages.lookup("table.circuit_property" + i + ".name");
			Messages.lookup("propertytable.circuit." + label.toLowerCase().replace(" ", "_"));
		}
	}

	@Test
	void listValuesHaveAsManyPartsAsTheirCallersIndex() {
		assertEquals(5, Messages.lookup("toolbar.names").split(",").length);
		assertEquals(9, Messages.lookup("panel.body.material.materials").split(",").length);
		assertEquals(4, Messages.lookup("dialog.world.fields.U.param").split(",").length);
		assertEquals(7, Messages.lookup("dialog.world.fields.table.columnnames").split(",").length);
		assertEquals(2, Messages.lookup("statusbar.update_prompt").split(",").length);
		for (String joint : new String[] { "distance", "spring", "revolute", "rope", "prismatic", "weld", "wheel",
				"pulley", "spindle" }) {
			assertEquals(3, Messages.lookup("table." + joint + "joint_params").split(",").length, joint);
		}
		for (String joint : new String[] { "distance", "spring", "revolute", "rope", "prismatic", "weld", "wheel",
				"pulley" }) {
			assertEquals(3, Messages.lookup("table." + joint + "joint_params.tooltip").split(",").length, joint);
		}
		assertEquals(3, Messages.lookup("table.spindleoint_params.tooltip").split(",").length);
	}

	@Test
	void patternValuesTakeTheirArguments() throws IOException {
		// Only lookups passed straight to MessageFormat.format are found here, so keys that are
		// formatted by other routes are added by hand.
		Set<String> formatted = keys("MessageFormat\\s*\\.\\s*format\\s*\\(\\s*", "");
		formatted.add("canvas.scale.conversion.whole");
		formatted.add("canvas.scale.conversion.fraction");
		formatted.add("dialog.save.warning.text");
		assertTrue(formatted.size() > 20);
		for (String key : formatted)
			assertTrue(MessageFormat.format(Messages.lookup(key), "ARG").contains("ARG"), key);
		// Under Locale.ROOT, 1.5 and 2 format as "(1.5, 2)".
		assertEquals("(1.5, 2)", new MessageFormat(Messages.lookup("canvas.vector.format"), Locale.ROOT)
				.format(new Object[] { 1.5, 2 }));

		Set<String> decimal = keys("new\\s+DecimalFormat\\s*\\(\\s*", "");
		assertTrue(decimal.size() > 15);
		for (String key : decimal)
			new DecimalFormat(Messages.lookup(key));
	}

	@Test
	void englishOnAHindiSystemFallsBackToTheBaseBundleAndUnknownKeysThrow() {
		// The base title is read before the default locale is changed.
		String title = Messages.lookup("menu.file");
		Locale system = Locale.getDefault();
		// With Hindi as the default locale and no bundle of its own for English, a plain
		// ResourceBundle lookup would fall back to the Hindi bundle. The test expects the base
		// value instead.
		Locale.setDefault(Locale.forLanguageTag("hi"));
		try {
			Messages.setLanguage("en");
			assertEquals(title, Messages.lookup("menu.file"));
		} finally {
			Locale.setDefault(system);
		}
		assertThrows(MissingResourceException.class, () -> Messages.lookup("no.such.key"));
	}

	@Test
	void hindiValuesKeepTheFormatsMarkupAndEndingsOfTheEnglishOnes() {
		// Locale.ROOT gives the base bundle, whose keys are each compared with the Hindi lookup.
		ResourceBundle en = ResourceBundle.getBundle("org.dornenor.simphy.resources.messages", Locale.ROOT);
		Messages.setLanguage("hi");
		for (String key : en.keySet())
			assertEquals(formats(en.getString(key)), formats(Messages.lookup(key)), key);
	}

	/** The {n} arguments, in any order, a leading <html> and a trailing space of a value. */
	private static List<String> formats(String value) {
		List<String> found = new ArrayList<>();
		// Sorting makes argument order irrelevant: "{1} of {0} " gives [" ", "{0}", "{1}"], since
		// a space sorts before a brace.
		Matcher m = Pattern.compile("\\{\\d[^}]*}|^<html>|\\s$").matcher(value);
		while (m.find())
			found.add(m.group());
		found.sort(null);
		return found;
	}
}
