/*
 * append drops colour codes and turns && into one &, as in a&r-b&00c&&d → abc&d.
 * appendWithoutProcessing keeps "&r-" as written.
 */
package org.dornenor.simphy.scripting.console;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class DragonConsoleTest {

	@Test
	void colourCodesAreTakenOutAndDoubledCodeCharIsKept() {
		DragonConsole console = new DragonConsole();
		console.append("a&r-b&00c&&d &zz");
		assertEquals("abc&d &zz", console.getText());
		console.appendWithoutProcessing("&r-");
		console.appendErrorMessage("e");
		assertEquals("abc&d &zz&r-e", console.getText());
		console.clearConsole();
		assertEquals("", console.getText());
	}
}
