package org.dornenor.simphy.dialogs;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.GraphicsEnvironment;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class ConfigDialogTest {

	@Test
	void withoutDisplayTheErrorGoesToStandardErrorWithItsCause() {
		assumeTrue(GraphicsEnvironment.isHeadless());
		PrintStream err = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true));
		try {
			ConfigDialog.showError(null, "Fatal error", "Error loading native library", new UnsatisfiedLinkError("no gluegen"));
		} finally {
			System.setErr(err);
		}
		String text = out.toString();
		assertTrue(text.contains("Fatal error: Error loading native library"), text);
		assertTrue(text.contains("java.lang.UnsatisfiedLinkError: no gluegen"), text);
		assertTrue(text.contains("ConfigDialogTest"), "the stack trace is printed");
	}
}
