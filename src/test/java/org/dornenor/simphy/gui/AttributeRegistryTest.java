/*
 * Checks the registry of widget attributes: a class's list gathers its own attributes and those of
 * its ancestors, names are interned strings, a subclass attribute replaces an inherited one of the
 * same name, containers accept only their allowed child classes, and each listed class's
 * attributes have a tooltip in the message bundle. An unknown class name gives null attribute
 * lists and a set that accepts no child.
 */
package org.dornenor.simphy.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class AttributeRegistryTest {

	@Test
	void classInheritsAttributesInGroupOrderWithInternedNames() {
		AttributeRegistry.Attribute[] attrs = AttributeRegistry.getAttributes("button");
		// own (action), from label (text) and from component (enabled)
		assertSame("action", AttributeRegistry.getAttribute("button", "action").getName());
		assertEquals(AttributeRegistry.METHOD, AttributeRegistry.getAttribute("button", "action").getType());
		assertEquals("left", AttributeRegistry.getAttribute("button", "alignment").getDefaultValue());
		assertNotNull(AttributeRegistry.getAttribute("button", "text"));
		assertEquals(Boolean.TRUE, AttributeRegistry.getAttribute("button", "enabled").getDefaultValue());
		// Group numbers never fall along the array, so the attributes of one group sit next to
		// each other.
		for (int i = 1; i < attrs.length; i++)
			assertTrue(attrs[i - 1].getGroup() <= attrs[i].getGroup(), "groups form runs");
		// a subclass attribute of the same name replaces the inherited one
		assertEquals(80, AttributeRegistry.getAttribute("column", "width").getDefaultValue());
		assertNull(AttributeRegistry.getAttributes("nosuchwidget"));
		assertNull(AttributeRegistry.findClassInfo("nosuchwidget"));
	}

	@Test
	void containersAcceptTheirChildClassesOnly() {
		// forType gives the attribute set of a class, and accepts tells whether a class may be its
		// child.
		AttributeRegistry.AttributeSet panel = AttributeRegistry.forType("panel");
		assertTrue(panel.accepts("button"));
		assertTrue(panel.accepts("dialog"));
		assertTrue(panel.accepts("popupmenu"));
		// choice items belong in a combobox, not in a panel.
		assertFalse(panel.accepts("choice"));
		assertTrue(AttributeRegistry.forType("combobox").accepts("choice"));
		assertFalse(AttributeRegistry.forType("combobox").accepts("button"));
		assertTrue(AttributeRegistry.forType("menu").accepts("checkboxmenuitem"));
		// A button takes no child widget, not even another button.
		assertFalse(AttributeRegistry.forType("button").accepts("button"));
		// An unknown container still yields a set, one that accepts nothing.
		assertFalse(AttributeRegistry.forType("nosuchwidget").accepts("button"));
		assertFalse(AttributeRegistry.forType("desktop").accepts("nosuchwidget"));
	}

	@Test
	void everyAttributeHasATooltipInTheBundle() throws IOException {
		Properties bundle = new Properties();
		// The bundle is read from the classpath; each key is "propertytable.widget." plus the
		// attribute name, so classes sharing an attribute share one tooltip.
		try (InputStream in = AttributeRegistry.class
				.getResourceAsStream("/org/dornenor/simphy/resources/messages.properties")) {
			bundle.load(in);
		}
		// Only the classes named here are checked; a new widget class must be added to this list
		// to be covered.
		for (String cls : new String[] { "component", "label", "button", "togglebutton", "checkbox", "textfield",
				"passwordfield", "textarea", "spinbox", "combobox", "choice", "slider", "progressbar", "separator",
				"bean", "list", "item", "tree", "node", "table", "header", "column", "row", "cell", "panel", "dialog",
				"desktop", "tabbedpane", "tab", "splitpane", "menubar", "menu", "menuitem", "checkboxmenuitem",
				"popupmenu" })
			for (AttributeRegistry.Attribute at : AttributeRegistry.getAttributes(cls))
				assertNotNull(bundle.getProperty("propertytable.widget." + at.getName()), cls + "." + at.getName());
	}
}
