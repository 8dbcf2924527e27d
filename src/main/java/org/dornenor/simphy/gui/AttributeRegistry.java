/*
 * Holds a fixed table of widget classes, filled once by the static initializer and then only read.
 * Each define looks up its parent among the classes already stored, and a class that gives no
 * accepted children takes its parent's. getAttributes flattens the parent chain root first, lets a
 * subclass attribute replace an inherited one of the same name, sorts the result by group and
 * caches it on the ClassInfo. forType and AttributeSet.accepts decide whether a child class may
 * sit in a container by testing the child's ancestry against the accepted class names.
 */
package org.dornenor.simphy.gui;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The table of widget classes known to the Gui: each class names its parent class, the child
 * classes it accepts and the attributes it adds. Class and attribute names are interned literals,
 * so callers may compare them with ==.
 */
public class AttributeRegistry {

	/**
	 * Type codes stored in Attribute.type; Gui.setAttribute switches on them to turn XML text into
	 * values, and its default case ignores codes without a case, such as COMPONENT and ITEMS.
	 */
	public static final int STRING = 0, INTEGER = 1, BOOLEAN = 2, CHOICE = 3, COLOR = 4, ICON = 5, FONT = 6,
			KEYSTROKE = 7, METHOD = 8, BEAN = 9, PROPERTY = 10, COMPONENT = 11, DOUBLE = 12, ITEMS = 13;

	/**
	 * Display names indexed by Attribute.group; the table below only uses groups 0 to 3.
	 */
	private static final String[] GROUPS = { "General", "Layout", "Appearance", "Events" };

	/**
	 * Keyed by interned class name; HashMap lookups use equals, so a non-interned name still finds
	 * its class.
	 */
	private static final Map<String, ClassInfo> classes = new HashMap<>();

	/** One attribute of a widget class. */
	public static class Attribute {
		private final String name;
		private final int type;
		private final Object defaultValue;
		private final int group;
		private final String[] options;

		Attribute(String name, int type, Object defaultValue, int group, String[] options) {
			// Interned so getAttributes and Gui can compare attribute names with ==.
			this.name = name.intern();
			this.type = type;
			this.defaultValue = defaultValue;
			this.group = group;
			// Null for free-form attributes; a() turns an empty options list into null.
			this.options = options;
		}

		public String getName() {
			return name;
		}

		public int getType() {
			return type;
		}

		public Object getDefaultValue() {
			return defaultValue;
		}

		public int getGroup() {
			return group;
		}

		public String[] getOptions() {
			return options;
		}

		@Override
		public String toString() {
			return name;
		}
	}

	/** A widget class: its parent, the attributes it adds and the classes it takes as children. */
	public static class ClassInfo {
		final String name;
		final ClassInfo parent;
		final Attribute[] own;
		final String[] accepts;
		/**
		 * Own plus inherited attributes, built and cached by getAttributes on first request; null
		 * until then.
		 */
		Attribute[] all;

		ClassInfo(String name, ClassInfo parent, Attribute[] own, String[] accepts) {
			this.name = name;
			this.parent = parent;
			this.own = own;
			this.accepts = accepts;
		}

		public String getName() {
			return name;
		}

		public ClassInfo getParent() {
			return parent;
		}

		/** Whether this class is cls or inherits from it. */
		public boolean isA(String cls) {
			// Walks from this class up through its parents; equals lets callers pass any string.
			for (ClassInfo c = this; c != null; c = c.parent)
				if (c.name.equals(cls))
					return true;
			return false;
		}
	}

	/** The child classes a container class takes. */
	public static class AttributeSet {
		private final String[] accepts;

		AttributeSet(String[] accepts) {
			this.accepts = accepts;
		}

		public boolean accepts(String childClass) {
			// An unknown child is never accepted. A listed name admits that class and all its
			// descendants, so "component" admits button or panel but not choice, item or
			// popupmenu, which do not descend from component.
			ClassInfo child = findClassInfo(childClass);
			if (child == null)
				return false;
			for (String a : accepts)
				if (child.isA(a))
					return true;
			return false;
		}
	}

	private static final String[] HALIGN = { "fill", "center", "left", "right" };
	private static final String[] ORIENTATION = { "horizontal", "vertical" };
	private static final String[] ALIGNMENT = { "left", "center", "right" };
	private static final String[] SELECTION = { "single", "interval", "multiple" };

	static {
		// Every parent must be defined before its subclasses, because define reads it from the
		// map. Group numbers index GROUPS: 0 General, 1 Layout, 2 Appearance, 3 Events.
		define("component", null, new String[] { "popupmenu" },
				a("name", STRING, null, 0), a("enabled", BOOLEAN, Boolean.TRUE, 0),
				a("visible", BOOLEAN, Boolean.TRUE, 0), a("tooltip", STRING, null, 0),
				a("property", PROPERTY, null, 0),
				a("width", INTEGER, 0, 1), a("height", INTEGER, 0, 1), a("colspan", INTEGER, 1, 1),
				a("rowspan", INTEGER, 1, 1), a("weightx", INTEGER, 0, 1), a("weighty", INTEGER, 0, 1),
				a("halign", CHOICE, "fill", 1, HALIGN), a("valign", CHOICE, "fill", 1, HALIGN),
				a("font", FONT, null, 2), a("foreground", COLOR, null, 2), a("background", COLOR, null, 2),
				a("init", METHOD, null, 3), a("focuslost", METHOD, null, 3));
		define("label", "component", null,
				a("text", STRING, null, 0), a("icon", ICON, null, 2),
				a("alignment", CHOICE, "left", 2, ALIGNMENT), a("mnemonic", INTEGER, -1, 0));
		define("button", "label", null,
				a("type", CHOICE, "normal", 0, new String[] { "normal", "default", "cancel", "link" }),
				a("action", METHOD, null, 3));
		define("togglebutton", "button", null,
				a("selected", BOOLEAN, Boolean.FALSE, 0), a("group", STRING, null, 0));
		define("checkbox", "label", null,
				a("selected", BOOLEAN, Boolean.FALSE, 0), a("group", STRING, null, 0),
				a("action", METHOD, null, 3));
		define("textfield", "component", null,
				a("text", STRING, null, 0), a("columns", INTEGER, 0, 1), a("editable", BOOLEAN, Boolean.TRUE, 0),
				a("start", INTEGER, 0, 0), a("end", INTEGER, 0, 0), a("alignment", CHOICE, "left", 2, ALIGNMENT),
				a("action", METHOD, null, 3), a("perform", METHOD, null, 3));
		// Passes null accepts, so it shares textfield's array, which textfield in turn took from
		// component: only popupmenu.
		define("passwordfield", "textfield", null);
		define("textarea", "textfield", null,
				a("rows", INTEGER, 0, 1), a("wrap", BOOLEAN, Boolean.FALSE, 2), a("border", BOOLEAN, Boolean.TRUE, 2));
		define("spinbox", "textfield", null,
				a("minimum", DOUBLE, 0.0, 0), a("maximum", DOUBLE, 100.0, 0), a("value", DOUBLE, 0.0, 0),
				a("step", DOUBLE, 1.0, 0));
		define("combobox", "textfield", new String[] { "choice", "popupmenu" },
				a("icon", ICON, null, 2), a("selected", INTEGER, -1, 0));
		// choice has no parent, so it lists the common attributes it needs itself and gets none of
		// component's layout attributes.
		define("choice", null, null,
				a("name", STRING, null, 0), a("enabled", BOOLEAN, Boolean.TRUE, 0),
				a("visible", BOOLEAN, Boolean.TRUE, 0), a("text", STRING, null, 0),
				a("icon", ICON, null, 2), a("alignment", CHOICE, "left", 2, ALIGNMENT), a("tooltip", STRING, null, 0),
				a("font", FONT, null, 2), a("foreground", COLOR, null, 2), a("background", COLOR, null, 2),
				a("property", PROPERTY, null, 0));
		define("slider", "component", null,
				a("text", STRING, null, 0), a("minimum", DOUBLE, 0.0, 0), a("maximum", DOUBLE, 100.0, 0),
				a("value", DOUBLE, 0.0, 0), a("unit", DOUBLE, 5.0, 0), a("block", DOUBLE, 25.0, 0),
				a("orientation", CHOICE, "horizontal", 1, ORIENTATION),
				a("animmode", CHOICE, "none", 0, new String[] { "none", "loop", "bounce" }),
				a("action", METHOD, null, 3));
		define("progressbar", "component", null,
				a("orientation", CHOICE, "horizontal", 1, ORIENTATION), a("minimum", DOUBLE, 0.0, 0),
				a("maximum", DOUBLE, 100.0, 0), a("value", DOUBLE, 0.0, 0));
		define("separator", "component", null);
		define("bean", "component", null,
				a("bean", BEAN, null, 0), a("text", STRING, null, 0), a("border", BOOLEAN, Boolean.FALSE, 2));
		define("list", "component", new String[] { "item", "popupmenu" },
				a("selection", CHOICE, "single", 0, SELECTION),
				a("action", METHOD, null, 3), a("perform", METHOD, null, 3));
		define("item", "choice", null, a("selected", BOOLEAN, Boolean.FALSE, 0));
		// A non-null accepts replaces list's, so trees take nodes instead of items.
		define("tree", "list", new String[] { "node", "popupmenu" });
		// Nodes accept nodes, so trees nest to any depth; Gui collects tree rows recursively
		// through expanded nodes.
		define("node", "item", new String[] { "node" }, a("expanded", BOOLEAN, Boolean.TRUE, 0));
		define("table", "list", new String[] { "header", "row", "popupmenu" });
		define("header", null, new String[] { "column" }, a("name", STRING, null, 0));
		define("column", "choice", null, a("width", INTEGER, 80, 1));
		define("row", "item", new String[] { "cell" });
		define("cell", "choice", null);
		// Accepting "component" admits every widget descending from it, including other panels.
		define("panel", "component", new String[] { "component", "popupmenu" },
				a("columns", INTEGER, 0, 1), a("top", INTEGER, 0, 1), a("left", INTEGER, 0, 1),
				a("bottom", INTEGER, 0, 1), a("right", INTEGER, 0, 1), a("gap", INTEGER, 0, 1),
				a("text", STRING, null, 0), a("icon", ICON, null, 2), a("border", BOOLEAN, Boolean.FALSE, 2),
				a("bgimage", ICON, null, 2), a("scrollable", BOOLEAN, Boolean.FALSE, 1));
		define("dialog", "panel", null,
				a("modal", BOOLEAN, Boolean.FALSE, 0), a("resizable", BOOLEAN, Boolean.FALSE, 0),
				a("closable", BOOLEAN, Boolean.FALSE, 0), a("maximizable", BOOLEAN, Boolean.FALSE, 0),
				a("iconifiable", BOOLEAN, Boolean.FALSE, 0), a("minimized", BOOLEAN, Boolean.FALSE, 0),
				a("close", METHOD, null, 3));
		define("desktop", "component", new String[] { "component", "popupmenu" }, a("bgimage", ICON, null, 2));
		define("tabbedpane", "component", new String[] { "tab", "popupmenu" },
				a("placement", CHOICE, "top", 1, new String[] { "top", "left", "bottom", "right" }),
				a("selected", INTEGER, 0, 0), a("action", METHOD, null, 3));
		define("tab", "choice", new String[] { "component" }, a("mnemonic", INTEGER, -1, 0));
		define("splitpane", "component", new String[] { "component" },
				a("orientation", CHOICE, "horizontal", 1, ORIENTATION), a("divider", INTEGER, -1, 1));
		define("menubar", "component", new String[] { "menu" },
				a("placement", CHOICE, "top", 1, new String[] { "top", "bottom" }));
		define("menu", "choice", new String[] { "menu", "menuitem", "separator" }, a("mnemonic", INTEGER, -1, 0),
				a("action", METHOD, null, 3));
		define("menuitem", "choice", null,
				a("keystroke", KEYSTROKE, null, 0), a("mnemonic", INTEGER, -1, 0), a("action", METHOD, null, 3));
		define("checkboxmenuitem", "menuitem", null,
				a("selected", BOOLEAN, Boolean.FALSE, 0), a("group", STRING, null, 0));
		define("popupmenu", null, new String[] { "menu", "menuitem", "separator" },
				a("name", STRING, null, 0), a("menushown", METHOD, null, 3));
	}

	private static Attribute a(String name, int type, Object def, int group, String... options) {
		return new Attribute(name, type, def, group, options.length == 0 ? null : options);
	}

	private static void define(String name, String parent, String[] accepts, Attribute... own) {
		// A parent name not yet in the map gives null, so the class silently becomes a root.
		ClassInfo parentInfo = parent == null ? null : classes.get(parent);
		// The accepts fallback reuses the parent's array object rather than a copy; a class with
		// neither gets an empty array.
		classes.put(name.intern(), new ClassInfo(name.intern(), parentInfo,
				own, accepts != null ? accepts : parentInfo != null ? parentInfo.accepts : new String[0]));
	}

	public static ClassInfo findClassInfo(String cls) {
		// Null for a null name as well as for an unknown one.
		return cls == null ? null : classes.get(cls);
	}

	/**
	 * All attributes of a class, inherited ones included; a subclass's attribute replaces the
	 * parent's one of the same name. Sorted by group, so each group is one run. Null for an
	 * unknown class.
	 */
	public static Attribute[] getAttributes(String cls) {
		ClassInfo info = findClassInfo(cls);
		if (info == null)
			return null;
		if (info.all == null) {
			List<Attribute> list = new ArrayList<>();
			List<ClassInfo> chain = new ArrayList<>();
			// Inserting at the front lists the chain root first, so subclass attributes are
			// processed last.
			for (ClassInfo c = info; c != null; c = c.parent)
				chain.add(0, c);
			for (ClassInfo c : chain)
				for (Attribute at : c.own) {
					// Both names are interned, so == matches; removing before appending moves an
					// overriding attribute to the subclass's place in the order.
					list.removeIf(old -> old.name == at.name);
					list.add(at);
				}
			Attribute[] all = list.toArray(new Attribute[0]);
			// Ties keep the order built above, so within a group inherited attributes come before
			// the subclass's own.
			Arrays.sort(all, Comparator.comparingInt(Attribute::getGroup)); // stable: keeps definition order
			info.all = all;
		}
		return info.all;
	}

	public static Attribute getAttribute(String cls, String name) {
		Attribute[] all = getAttributes(cls);
		if (all != null)
			for (Attribute at : all)
				if (at.name.equals(name))
					return at;
		return null;
	}

	/** The child classes a class takes; an unknown class takes none. */
	public static AttributeSet forType(String cls) {
		ClassInfo info = findClassInfo(cls);
		// Wraps the class's own accepts array; an unknown class gets an empty set that accepts
		// nothing.
		return new AttributeSet(info == null ? new String[0] : info.accepts);
	}

	public static String groupName(int group) {
		// Only 0 to 3 are valid; any other index throws ArrayIndexOutOfBoundsException.
		return GROUPS[group];
	}
}
