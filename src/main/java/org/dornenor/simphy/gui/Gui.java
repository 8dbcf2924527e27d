/*
 * Runs a widget toolkit inside the simulation's GL canvas: widgets are Object[] chains built with
 * create and add or from XML by build, and attribute reads go through value(), which falls back to
 * AttributeRegistry defaults. Setters flag layoutNeeded and the static repaintNeeded; render lays
 * out lazily, then paints the desktop's children in chain order, the open popups and the tooltip
 * through the GLPainter. Mouse, wheel, key and gesture input is hit-tested against the laid-out
 * bounds, so handleMouse and handleMouseWheel call doLayout first. Events run bound MethodCalls
 * through invoke, either as script functions or as reflective calls on a handler object.
 */
package org.dornenor.simphy.gui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.WorldCamera;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.input.GestureEvent;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.scripting.Widgets;
import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

import com.jogamp.opengl.GL2;
import com.jogamp.opengl.awt.GLCanvas;

/**
 * The in-canvas widget engine. Widgets are plain Object[] entry chains {key, value, next}; the
 * first entry holds ":class". Attribute values are stored under their attribute names (unset
 * ones read as the AttributeRegistry default); structural entries start with ':' (":parent",
 * ":comp" for the first child, ":next" for the next sibling). Widgets are laid out in pixels,
 * built in code or from XML, and painted on the GL canvas through a GLPainter.
 */
public class Gui {

	// Theme colours, in order: background, text, text background, border, disabled, hover,
	// pressed, focus, selection, icon tint (RGBA8888).
	public static final int[] DEFAULT_THEME = { 0x2b2f36e6, 0xe8e8e8ff, 0x1c1f24ff, 0x5a6170ff, 0x7d828aff,
			0x3c4450ff, 0x4a90d9ff, 0x4a90d9ff, 0x2f6fb4ff, 0xd0d4d8ff };
	/**
	 * Every theme lists the same ten slots in DEFAULT_THEME's order; setColors wraps each int in a
	 * Color, and a shorter array repeats its last entry for the missing slots.
	 */
	public static final int[] GRAY_THEME = { 0xe6e6e6f0, 0x000000ff, 0xffffffff, 0x909090ff, 0xa0a0a0ff,
			0xd0d0d0ff, 0xb0b0b0ff, 0x5080c0ff, 0xa0c0e8ff, 0x404040ff };
	public static final int[] SANDSTONE_THEME = { 0xeeeccdf0, 0x000000ff, 0xfffef0ff, 0x9c9a85ff, 0xa8a690ff,
			0xe0dcb0ff, 0xc8c49aff, 0x85826aff, 0xd6d2a4ff, 0x5a5846ff };
	public static final int[] SKY_THEME = { 0xebf4fff0, 0x000000ff, 0xffffffff, 0x7d9cc5ff, 0x94a3b8ff,
			0xd2e4faff, 0xa6c4eaff, 0x3d72b8ff, 0xb9d4f5ff, 0x34557fff };
	public static final int[] BLUE_THEME = { 0x274b7ae6, 0xffffffff, 0x1b3557ff, 0x6e8fbaff, 0x8ea2bcff,
			0x345f96ff, 0x4d7cc0ff, 0x9fc3f0ff, 0x3f6faeff, 0xdde8f5ff };
	public static final int[] GREEN_THEME = { 0xe6f2e1f0, 0x000000ff, 0xffffffff, 0x7fa873ff, 0x98ab92ff,
			0xcfe6c6ff, 0xa9d19bff, 0x4c8a3cff, 0xb8dcaaff, 0x3c5a34ff };
	public static final int[] BLACK_THEME = { 0x000000e6, 0xffffffff, 0x101010ff, 0x505050ff, 0x707070ff,
			0x282828ff, 0x404040ff, 0xa0a0a0ff, 0x303030ff, 0xe0e0e0ff };
	public static final int[] DARK_THEME = { 0x1e1e1ee6, 0xd4d4d4ff, 0x252526ff, 0x3f3f46ff, 0x6d6d6dff,
			0x2d2d30ff, 0x007accff, 0x007accff, 0x264f78ff, 0xc8c8c8ff };
	public static final int[] EMERALD_THEME = { 0x0f3b33e6, 0xe0f5efff, 0x0a2a24ff, 0x2f7a68ff, 0x6f8f88ff,
			0x17574aff, 0x21a07fff, 0x3ddfb3ff, 0x1d7a63ff, 0xc9efe4ff };

	/** Set by anything that changes what is on screen, and cleared after each render. */
	public static boolean repaintNeeded = true;

	/** The last Gui built for a canvas; custom widgets made without a Gui take it. */
	static Gui current;
	/** The bean widget the parser is creating, handed to the Widget constructor. */
	static Object pendingBeanComponent;

	/** The popup menu (or combobox list) now open, or null. */
	public Object popupowner;

	/**
	 * Null in a parse-only Gui; setFocus then skips asking the canvas for key focus.
	 */
	private final GLCanvas canvas;
	/**
	 * Null in a parse-only Gui, where render and dispose return at once.
	 */
	private final GLPainter painter;
	private final InputDispatcher dispatcher;
	private DefaultGuiEventsHandler defaultHandler;

	/**
	 * Root of the tree, created by the constructor; its bounds follow setViewPort and its direct
	 * children are the top-level widgets, which layout places at their own stored bounds.
	 */
	private Object desktop;
	private Object focus;
	/** The widget under the mouse, or null. */
	public Object mouseinside;
	/**
	 * The widget that took the last press; drags keep going to it even after the pointer leaves
	 * it, and release checks whether the pointer is still over it.
	 */
	private Object mousePressed;
	/**
	 * Desktop-pixel press point and the PART_* hit by press; drag moves or resizes by the offset
	 * from this point, and paint highlights spin box arrows from pressPart.
	 */
	private int pressX, pressY, pressPart;
	/**
	 * Last hover position for the tooltip, and milliseconds the mouse has rested; update adds
	 * frame time and mouse moves reset it to 0.
	 */
	private int mouseX, mouseY, hoverTime;
	/**
	 * Copy of the pressed widget's bounds at press time, so dragging moves from the original spot
	 * instead of adding up per-event offsets.
	 */
	private Rectangle pressBounds;
	/**
	 * Open popups from the first-opened menu to the deepest submenu; popupAt scans from the end so
	 * a submenu drawn over its parent gets the hit first.
	 */
	private final List<Object[]> openPopups = new ArrayList<>(); // {popup, Rectangle, parentItem}
	private int viewWidth, viewHeight;
	/**
	 * Starts true so the first render lays out; doLayout clears it.
	 */
	private boolean layoutNeeded = true;
	private Font font;
	/** Whether XML sizes being parsed are logical units to be scaled. */
	private boolean scaleSizes = true;

	/**
	 * Filled by setColors from a theme array, in the slot order listed above DEFAULT_THEME.
	 */
	private Color cBackground, cText, cTextBackground, cBorder, cDisabled, cHover, cPress, cFocus, cSelect,
			cIconTint;

	/**
	 * Which part of the pressed widget a press hit; press sets it, drag and release branch on it,
	 * and handleMouse resets it to PART_NONE after each release.
	 */
	private static final int PART_NONE = 0, PART_TITLE = 1, PART_RESIZE = 2, PART_CLOSE = 3, PART_ICONIFY = 4,
			PART_DIVIDER = 5, PART_KNOB = 6, PART_UP = 7, PART_DOWN = 8;

	public Gui(GLCanvas canvas, GLPainter painter, InputDispatcher dispatcher) {
		this.canvas = canvas;
		this.painter = painter;
		this.dispatcher = dispatcher;
		// Colours are set before anything can paint, and the desktop exists before add, find or
		// setViewPort use it.
		setColors(DEFAULT_THEME);
		desktop = create("desktop");
		// Only a Gui with a painter becomes current, so a parse-only Gui from the no-argument
		// constructor leaves the Widget constructor's default Gui untouched.
		if (painter != null)
			current = this;
	}

	/** A Gui that only parses (no canvas); XmlLoader uses it. */
	public Gui() {
		this(null, null, null);
	}

	// ---------------------------------------------------------------- data model

	/** A new widget of the given class; the class name is stored interned. */
	public static Object create(String classname) {
		if (classname == null)
			throw new IllegalArgumentException("null classname");
		// The head entry always holds :class; set inserts new keys right after it, so the array
		// passed around as the widget never changes identity.
		return new Object[] { ":class", classname.intern(), null };
	}

	/** The interned class name of a widget, so it may be compared with ==. */
	public static String getClass(Object component) {
		return (String) get(component, ":class");
	}

	public static Object get(Object component, Object key) {
		// Linear walk of the chain; == catches interned keys, equals covers other strings. A key
		// absent from the chain reads as null here, not as its registry default.
		for (Object[] e = (Object[]) component; e != null; e = (Object[]) e[2])
			if (e[0] == key || e[0].equals(key))
				return e[1];
		return null;
	}

	/** Stores a value; null removes the entry. Returns whether anything changed. */
	public static boolean set(Object component, Object key, Object value) {
		if (component == null)
			return false;
		Object[] prev = null;
		for (Object[] e = (Object[]) component; e != null; prev = e, e = (Object[]) e[2]) {
			if (e[0] == key || e[0].equals(key)) {
				// Removing unlinks the entry through its predecessor; the head has none, so
				// clearing :class only nulls its value.
				if (value == null && prev != null) {
					prev[2] = e[2];
					return true;
				}
				// Change is judged with equals, so storing an equal object returns false and
				// callers such as setString skip their follow-up work and the change flags.
				boolean changed = value == null ? e[1] != null : !value.equals(e[1]);
				e[1] = value;
				return changed;
			}
		}
		// Removing a key that is not there is no change.
		if (value == null)
			return false;
		Object[] first = (Object[]) component;
		// New entries go right after the head, keeping :class first.
		first[2] = new Object[] { key, value, first[2] };
		return true;
	}

	public static Object[] getItems(Object component) {
		// Returns a snapshot, so callers such as removeAll may unlink children while looping over
		// it.
		List<Object> list = new ArrayList<>();
		for (Object c = get(component, ":comp"); c != null; c = get(c, ":next"))
			list.add(c);
		return list.toArray();
	}

	public static String toString(Object component) {
		if (component == null)
			return "null";
		String name = (String) get(component, "name");
		return getClass(component) + (name != null ? " " + name : "");
	}

	private static Object getDefault(Object component, String key) {
		// Resolved through the class's cached attribute array each time; an unknown class or
		// attribute gives null.
		AttributeRegistry.Attribute at = AttributeRegistry.getAttribute(getClass(component), key);
		return at == null ? null : at.getDefaultValue();
	}

	private Object value(Object component, String key) {
		Object v = get(component, key);
		return v != null ? v : getDefault(component, key);
	}

	/**
	 * Marks the whole desktop for relayout and repaint; the argument does not narrow what is
	 * redone.
	 */
	private void changed(Object component) {
		layoutNeeded = true;
		repaintNeeded = true;
	}

	// ---------------------------------------------------------------- typed access

	public String getString(Object component, String key) {
		return (String) value(component, key);
	}

	public String getString(Object component, String key, String defaultValue) {
		String s = getString(component, key);
		return s != null ? s : defaultValue;
	}

	public void setString(Object component, String key, String value) {
		if (set(component, key, value)) {
			// Runs only when the text really changed, and key and class are compared with ==, so
			// the interned literal "text" is needed. Shortening the text pulls start and end back:
			// "hello" with end 5 set to "hi" leaves end 2.
			if ("text" == key && (getClass(component) == "textfield" || getClass(component) == "passwordfield"
					|| getClass(component) == "textarea" || getClass(component) == "spinbox"
					|| getClass(component) == "combobox")) {
				int length = value == null ? 0 : value.length();
				if (getInteger(component, "start") > length)
					set(component, "start", length);
				if (getInteger(component, "end") > length)
					set(component, "end", length);
			}
			changed(component);
		}
	}

	public int getInteger(Object component, String key) {
		Object v = value(component, key);
		// Missing or non-numeric values read as 0, as do attributes with no numeric default.
		return v instanceof Number ? ((Number) v).intValue() : 0;
	}

	public void setInteger(Object component, String key, int value) {
		if (set(component, key, value)) {
			// A combobox shows the text of the chosen child; an index outside its children clears
			// the text.
			if ("selected" == key && getClass(component) == "combobox") {
				Object choice = getItem(component, value);
				set(component, "text", choice == null ? null : getString(choice, "text"));
			}
			changed(component);
		}
	}

	public double getDouble(Object component, String key) {
		Object v = value(component, key);
		return v instanceof Number ? ((Number) v).doubleValue() : 0;
	}

	public void setDouble(Object component, String key, double value) {
		if (set(component, key, value)) {
			// A spin box's text mirrors its value through formatNumber, so 3.0 shows as 3 and 2.5
			// as 2.5.
			if ("value" == key && getClass(component) == "spinbox")
				set(component, "text", formatNumber(value));
			changed(component);
		}
	}

	public void setDouble(Object component, String key, int value) {
		setDouble(component, key, (double) value);
	}

	public boolean getBoolean(Object component, String key) {
		Object v = value(component, key);
		// Anything other than a stored or default Boolean reads as false.
		return v instanceof Boolean && (Boolean) v;
	}

	public void setBoolean(Object component, String key, boolean value) {
		if (set(component, key, value)) {
			// Only selecting clears the rest of the radio group; deselecting leaves the siblings
			// alone.
			if ("selected" == key && value)
				deselectGroup(component);
			changed(component);
		}
	}

	/** A selected grouped checkbox (radio button) clears the others of its group. */
	private void deselectGroup(Object component) {
		String group = (String) get(component, "group");
		Object parent = getParent(component);
		if (group == null || parent == null)
			return;
		// Groups are scoped to one parent, so same-named groups in other containers are untouched.
		// Removing the entry with set makes those siblings read their default again without
		// running setBoolean's group logic on them.
		for (Object c : getItems(parent))
			if (c != component && group.equals(get(c, "group")))
				set(c, "selected", null);
	}

	public String getChoice(Object component, String key) {
		return (String) value(component, key);
	}

	public void setChoice(Object component, String key, String value) {
		AttributeRegistry.Attribute at = AttributeRegistry.getAttribute(getClass(component), key);
		// Values outside the option list are stored as given; a match is swapped for the option
		// string, and intern makes either form comparable with == in paint and layout.
		if (at != null && at.getOptions() != null && value != null) {
			for (String option : at.getOptions())
				if (option.equals(value))
					value = option; // keep the interned option
		}
		if (set(component, key, value == null ? null : value.intern()))
			changed(component);
	}

	public static Color getColor(Object component, String key) {
		return (Color) get(component, key);
	}

	public void setColor(Object component, String key, Color color) {
		// Colours do not change sizes, so only a repaint is flagged.
		if (set(component, key, color))
			repaintNeeded = true;
	}

	public Image getIcon(Object component, String key) {
		return (Image) get(component, key);
	}

	public void setIcon(Object component, String key, Image icon) {
		if (set(component, key, icon))
			changed(component);
	}

	/** Sets the "icon" from an IconFont constant name, or else from an image name. */
	public void setIcon(Object component, String name) {
		Image image;
		try {
			// A name that IconFont.valueOf rejects with IllegalArgumentException is taken as an
			// image name instead.
			image = new Image(IconFont.valueOf(name));
		} catch (IllegalArgumentException e) {
			image = new Image(name);
		}
		setIcon(component, "icon", image);
	}

	public Font getFont() {
		// Lazily falls back to Font.DEFAULT_FONT, so setDefaultFont(null) restores it on the next
		// call.
		if (font == null)
			font = Font.DEFAULT_FONT;
		return font;
	}

	/** The widget's font, or the default font. */
	public Font getFont(Object component) {
		Font f = (Font) get(component, "font");
		return f != null ? f : getFont();
	}

	public void setFont(Object component, String key, Font value) {
		if (set(component, key, value))
			changed(component);
	}

	/** Sets the "font" by font name, e.g. "default-small". */
	public void setFont(Object component, String fontName) {
		setFont(component, "font", fontName == null ? null : new Font(fontName));
	}

	public void setDefaultFont(Font font) {
		this.font = font;
		layoutNeeded = true;
		repaintNeeded = true;
	}

	public Rectangle getRectangle(Object component, String key) {
		return (Rectangle) get(component, key);
	}

	public void setRectangle(Object component, String key, int x, int y, int width, int height) {
		// An existing Rectangle is changed in place, so anything holding it sees the new bounds;
		// changed is flagged even when the values are the same.
		Rectangle r = getRectangle(component, key);
		if (r == null)
			set(component, key, new Rectangle(x, y, width, height));
		else
			r.setBounds(x, y, width, height);
		changed(component);
	}

	/**
	 * Sets a key stroke from text like "ctrl shift A", stored as one Long: the key code in the low
	 * 16 bits and the modifiers from bit 32 up.
	 */
	public void setKeystroke(Object component, String key, String value) {
		Long packed = null;
		if (value != null && !value.isEmpty()) {
			java.awt.AWTKeyStroke stroke = java.awt.AWTKeyStroke.getAWTKeyStroke(value);
			if (stroke == null)
				throw new IllegalArgumentException("not a key stroke: " + value);
			// Key code masked to 16 bits in the low word and the AWT modifier mask shifted into
			// the high word; "ctrl A" packs code 65 with the ctrl mask above bit 31.
			packed = (stroke.getKeyCode() & 0xFFFFL) | ((long) stroke.getModifiers() << 32);
		}
		set(component, key, packed);
		repaintNeeded = true;
	}

	@SuppressWarnings("unchecked")
	public <T> T getComponent(Object component, String key) {
		return (T) get(component, key);
	}

	/** Sets a component-valued attribute; a custom widget set as "bean" is bound to the widget. */
	public void setComponent(Object component, String key, Object value) {
		// The custom widget learns its host and Gui before it is stored, so Widget.setText and
		// anything using its gui work as soon as it is placed.
		if (value instanceof Widget) {
			Widget w = (Widget) value;
			w.component = component;
			w.setGui(this);
		}
		set(component, key, value);
		changed(component);
	}

	public Object getProperty(Object component, Object key) {
		// Script properties live in a separate Hashtable under :bind, created on the first put and
		// dropped again once it is empty.
		Hashtable<?, ?> bind = (Hashtable<?, ?>) get(component, ":bind");
		return bind == null ? null : bind.get(key);
	}

	@SuppressWarnings("unchecked")
	public void putProperty(Object component, Object key, Object value) {
		Hashtable<Object, Object> bind = (Hashtable<Object, Object>) get(component, ":bind");
		if (value != null) {
			// Hashtable takes no null values, so a null value removes the key instead of storing
			// it.
			if (bind == null)
				set(component, ":bind", bind = new Hashtable<>());
			bind.put(key, value);
		} else if (bind != null) {
			bind.remove(key);
			if (bind.isEmpty())
				set(component, ":bind", null);
		}
	}

	/** The widget's value: "selected" for checkboxes, "value" for sliders and spin boxes, else "text". */
	public Object getValue(Object component) {
		String cl = getClass(component);
		// Class names are interned, so == picks the kind of value; lists, comboboxes and tab panes
		// answer with an index.
		if (cl == "checkbox" || cl == "togglebutton" || cl == "checkboxmenuitem")
			return getBoolean(component, "selected");
		if (cl == "slider" || cl == "spinbox" || cl == "progressbar")
			return getDouble(component, "value");
		if (cl == "combobox" || cl == "list" || cl == "tabbedpane")
			return getSelectedIndex(component);
		return getString(component, "text");
	}

	public int getSelectedIndex(Object component) {
		if (getClass(component) == "combobox" || getClass(component) == "tabbedpane")
			return getInteger(component, "selected");
		// Lists count only direct children, so a selected node below a tree's top level is not
		// found; -1 when none is selected.
		Object[] items = getItems(component);
		for (int i = 0; i < items.length; i++)
			if (getBoolean(items[i], "selected"))
				return i;
		return -1;
	}

	public Object getSelectedItem(Object component) {
		int i = getSelectedIndex(component);
		return i < 0 ? null : getItem(component, i);
	}

	public void setModal(Object dialog, boolean modal) {
		setBoolean(dialog, "modal", modal);
	}

	/**
	 * Minimizes a dialog to its title bar, or restores it. The full height is kept under "height"
	 * while minimized.
	 */
	public void setDialogMinimized(Object dialog, boolean minimized) {
		Rectangle r = getRectangle(dialog, "bounds");
		// Collapsed height is the title bar plus scaled(4). Example: a title height of 20 at
		// factor 1 collapses a 200-pixel dialog to 24 and saves 200 under height; restoring uses
		// that 200, or computeSize when no usable height was saved.
		int collapsed = titleHeight(dialog) + scaled(4);
		if (r != null) {
			if (minimized) {
				if (r.height > collapsed)
					set(dialog, "height", r.height);
				r.height = collapsed;
			} else if (r.height <= collapsed) {
				Integer h = (Integer) get(dialog, "height");
				r.height = h != null && h > collapsed ? h : computeSize(dialog).height;
			}
		}
		set(dialog, "minimized", minimized ? Boolean.TRUE : null);
		changed(dialog);
	}

	/** Text style runs of a text area: colours and font style over [start, end). */
	public static class TextRun {
		public int start, end;
		public Font font;
		public Color color, background;
		public boolean underline;
		public int yOffset;
	}

	/**
	 * Applies a colour/style run to the whole text of a text widget. Null colours keep the
	 * current ones.
	 */
	public void updateDrawStyle(Object component, Color fg, Color bg, char style) {
		String text = getString(component, "text", "");
		updateDrawStyle(component, fg, bg, style, 0, text.length());
	}

	/**
	 * Adds a style run over [start, end) to the "drawstyle" property. Style 'b' is bold, 'i'
	 * italic, 'l' large, 'u' underlined; any other keeps the widget font.
	 */
	public void updateDrawStyle(Object component, Color fg, Color bg, char style, int start, int end) {
		TextRun[] old = (TextRun[]) getProperty(component, "drawstyle");
		// Old runs lying wholly before or after [start, end) survive; any that overlap are dropped
		// whole, not trimmed, and empty runs are discarded. Example: runs [0,5) and [5,10) with a
		// new run [3,7) leave only the new one.
		List<TextRun> runs = new ArrayList<>();
		if (old != null)
			for (TextRun r : old)
				if (r.end > r.start && (r.end <= start || r.start >= end))
					runs.add(r);
		TextRun run = new TextRun();
		run.start = start;
		run.end = end;
		run.color = fg;
		run.background = bg;
		run.underline = style == 'u';
		run.font = styleFont(component, style);
		runs.add(run);
		// Sorted by start; the filter above guarantees the kept runs do not overlap the new one.
		runs.sort((a, b) -> a.start - b.start);
		putProperty(component, "drawstyle", runs.toArray(new TextRun[0]));
		repaintNeeded = true;
	}

	private Font styleFont(Object component, char style) {
		switch (style) {
		case 'b':
			return new Font("default-bold");
		case 'i':
			return new Font("default-italic");
		case 'l':
			return new Font("default-large");
		default:
			return getFont(component);
		}
	}

	/** "start:end:color:background:style" runs joined with '|'. */
	public String stylesToString(TextRun[] runs) {
		StringBuilder sb = new StringBuilder();
		for (TextRun r : runs) {
			if (sb.length() > 0)
				sb.append('|');
			// A run 0..5 with no colours and no underline gives "0:5:::n"; a null colour becomes
			// an empty field.
			sb.append(r.start).append(':').append(r.end).append(':')
					.append(r.color == null ? "" : r.color.toString()).append(':')
					.append(r.background == null ? "" : r.background.toString()).append(':')
					.append(r.underline ? 'u' : 'n');
		}
		return sb.toString();
	}

	// ---------------------------------------------------------------- tree

	public Object getDesktop() {
		return desktop;
	}

	/** Adds to the desktop. */
	public void add(Object component) {
		add(desktop, component, -1);
	}

	public void add(Object component, int index) {
		add(desktop, component, index);
	}

	public void add(Object parent, Object component) {
		add(parent, component, -1);
	}

	/**
	 * Adds a child at index (-1 appends). A popup menu or header becomes the parent's
	 * "popupmenu"/"header" instead of an item.
	 */
	public void add(Object parent, Object component, int index) {
		// A custom widget stands for its host component; the tree links only Object[] chains.
		if (component instanceof Widget)
			component = ((Widget) component).component;
		String cl = getClass(component);
		set(component, ":parent", parent);
		// Popup menus and headers hang off the parent as an attribute named by their class, so
		// getItems never lists them but find and getWidget reach them; a second one replaces the
		// first.
		if (cl == "popupmenu" || cl == "header") {
			set(parent, cl, component);
		} else {
			Object first = get(parent, ":comp");
			// An empty parent or index 0 makes the child the new head.
			if (first == null || index == 0) {
				set(component, ":next", first);
				set(parent, ":comp", component);
			} else {
				Object prev = first;
				// Stops at the last child for index < 0, else at child index-1, or at the last
				// child when there are fewer. Example: children A, B, C with index 2 stop at B, so
				// the new child lands between B and C at position 2.
				for (int i = 1; get(prev, ":next") != null && (index < 0 || i < index); i++)
					prev = get(prev, ":next");
				set(component, ":next", get(prev, ":next"));
				set(prev, ":next", component);
			}
		}
		// In XML a combobox's selected attribute is set before its choices are added, so the text
		// is refreshed both when the combobox arrives and after each choice is added to it.
		if (cl == "combobox" || parent != null && getClass(parent) == "combobox")
			syncComboText(cl == "combobox" ? component : parent);
		changed(parent);
	}

	private void syncComboText(Object combo) {
		int sel = getInteger(combo, "selected");
		Object choice = sel < 0 ? null : getItem(combo, sel);
		if (choice != null)
			set(combo, "text", getString(choice, "text"));
	}

	/** Removes a widget from its parent. */
	public void remove(Object component) {
		if (component instanceof Widget)
			component = ((Widget) component).component;
		Object parent = getParent(component);
		if (parent == null)
			return;
		String cl = getClass(component);
		// Only detaches a popup or header that is still the one stored on the parent; otherwise
		// the widget is looked for in the child chain.
		if ((cl == "popupmenu" || cl == "header") && get(parent, cl) == component) {
			set(parent, cl, null);
		} else {
			Object first = get(parent, ":comp");
			if (first == component) {
				set(parent, ":comp", get(component, ":next"));
			} else {
				// Finds the predecessor to bypass; a widget not in the chain leaves the chain as
				// it is.
				for (Object c = first; c != null; c = get(c, ":next")) {
					if (get(c, ":next") == component) {
						set(c, ":next", get(component, ":next"));
						break;
					}
				}
			}
		}
		set(component, ":next", null);
		set(component, ":parent", null);
		// Argument order is (ancestor, widget): focus, hover and press state are dropped when they
		// point at the removed widget or anything inside it, so later events cannot reach a
		// detached widget.
		if (containedIn(component, focus))
			focus = null;
		if (containedIn(component, mouseinside))
			mouseinside = null;
		if (containedIn(component, mousePressed))
			mousePressed = null;
		changed(parent);
	}

	public void removeAll(Object component) {
		// getItems returns a snapshot, so removing each child while looping is allowed.
		for (Object c : getItems(component))
			remove(c);
	}

	public Object getParent(Object component) {
		return get(component, ":parent");
	}

	/** The dialog that holds the widget, or null. */
	public Object getParentDialog(Object component) {
		// Starts at the widget itself, so a dialog returns itself.
		for (Object c = component; c != null; c = getParent(c))
			if (getClass(c) == "dialog")
				return c;
		return null;
	}

	public int getCount(Object component) {
		int n = 0;
		for (Object c = get(component, ":comp"); c != null; c = get(c, ":next"))
			n++;
		return n;
	}

	public Object getItem(Object component, int index) {
		int i = 0;
		// Negative or too large indexes give null.
		for (Object c = get(component, ":comp"); c != null; c = get(c, ":next"), i++)
			if (i == index)
				return c;
		return null;
	}

	public int getIndex(Object component, Object item) {
		int i = 0;
		for (Object c = get(component, ":comp"); c != null; c = get(c, ":next"), i++)
			if (c == item)
				return i;
		return -1;
	}

	public int getIndexOfItem(Object component, Object item) {
		return getIndex(component, item);
	}

	/** The popup menu or header of a widget, by class name. */
	public Object getWidget(Object component, String classname) {
		return get(component, classname);
	}

	/** Whether component lies inside ancestor (or is it). */
	public boolean containedIn(Object ancestor, Object component) {
		for (Object c = component; c != null; c = getParent(c))
			if (c == ancestor)
				return true;
		return false;
	}

	/** The first widget called name on the desktop or in an open popup. */
	public Object find(String name) {
		// The desktop is searched first, then popups in the order they were opened; the first
		// match wins.
		Object found = find(desktop, name);
		for (int i = 0; found == null && i < openPopups.size(); i++)
			found = find(openPopups.get(i)[0], name);
		return found;
	}

	/** Depth-first search from component (itself included) by "name". */
	public Object find(Object component, String name) {
		if (component == null || name == null)
			return null;
		if (name.equals(get(component, "name")))
			return component;
		for (Object c = get(component, ":comp"); c != null; c = get(c, ":next")) {
			Object found = find(c, name);
			if (found != null)
				return found;
		}
		// Popup menus and headers are attributes, not children, so they are searched separately
		// after the children.
		for (String key : new String[] { "popupmenu", "header" }) {
			Object found = find(get(component, key), name);
			if (found != null)
				return found;
		}
		return null;
	}

	/** Removes everything from the desktop and drops the focus and open popups. */
	public void reset() {
		// Popups close first so none stays open over widgets that are about to be removed.
		closeup();
		removeAll(desktop);
		set(desktop, "popupmenu", null);
		focus = mouseinside = mousePressed = null;
		changed(desktop);
	}

	/** Tells the custom widgets in the tree to release their GL resources. */
	public void disposeComponent(Object component) {
		if (component == null)
			return;
		// Walks only :comp children, depth first; each host's bean gets the painter for freeing
		// its resources.
		Object bean = get(component, "bean");
		if (bean instanceof Widget && painter != null)
			((Widget) bean).dispose(painter);
		for (Object c : getItems(component))
			disposeComponent(c);
	}

	/** Rebinds a canvas widget to this Gui after a script reset. */
	public void resetCanvasWidget(Object component) {
		// The bean is rebound to this Gui before its reset runs, so reset code sees the new Gui.
		Object bean = get(component, "bean");
		if (bean instanceof Widget) {
			((Widget) bean).setGui(this);
			((Widget) bean).reset();
		}
	}

	public Object getFocusedWidget() {
		return focus;
	}

	public void setFocus(Object component) {
		if (component instanceof Widget)
			component = ((Widget) component).component;
		// A no-op when focus is unchanged, so focuslost does not fire for a widget that keeps
		// focus.
		if (focus == component)
			return;
		Object old = focus;
		focus = component;
		if (component != null && canvas != null)
			canvas.requestFocusInWindow(); // keys reach the widgets through the canvas
		// The old widget's focuslost runs after focus has already moved, so its handler sees the
		// new focus.
		if (old != null)
			invoke(old, null, "focuslost");
		repaintNeeded = true;
	}

	public void requestFocus(Object component) {
		setFocus(component);
	}

	public void repaint(Object component) {
		changed(component);
	}

	public void reValidateGui() {
		layoutNeeded = true;
		repaintNeeded = true;
	}

	public void setDefaultHandler(DefaultGuiEventsHandler handler) {
		this.defaultHandler = handler;
	}

	public void setViewPort(int width, int height) {
		viewWidth = width;
		viewHeight = height;
		// The desktop fills the view; setRectangle also flags a relayout.
		setRectangle(desktop, "bounds", 0, 0, width, height);
	}

	public int getViewPortWidth() {
		return viewWidth;
	}

	public int getViewPortHeight() {
		return viewHeight;
	}

	/**
	 * Called when the view or a widget's pinning changed. Top-level widgets with the "pintoworld"
	 * property get the world point under their top-left corner as anchor (update keeps them on
	 * it); the others are brought back into the viewport if the view change left them outside.
	 */
	public void handleWorldCamera() {
		WorldCamera camera = camera();
		for (Object c : getItems(desktop)) {
			Rectangle r = getRectangle(c, "bounds");
			// Skipped until the view size is known and the widget has bounds.
			if (r == null || viewWidth <= 0 || viewHeight <= 0)
				continue;
			// Pinned widgets keep an existing anchor; only an unanchored one, such as one just
			// dropped after a title drag, gets a new anchor from where it stands.
			if (getProperty(c, "pintoworld") != null && camera != null) {
				if (get(c, ":anchor") == null) {
					// Pixels per world unit. The anchor is the pixel offset from the view centre
					// divided by this, minus the camera offset, with y negated because screen y
					// grows down. Example: view 800x600, scale 50, offset (0,0) and corner
					// (500,200) give anchor (2,2).
					double scale = camera.getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;
					set(c, ":anchor", new double[] { (r.x - viewWidth / 2.0) / scale - camera.getOffset().x,
							-(r.y - viewHeight / 2.0) / scale - camera.getOffset().y });
				}
				continue;
			}
			set(c, ":anchor", null);
			// Keeps the top-left corner where the widget fits the view, or at 0 when it is larger.
			// Example: view width 800 and a 300-wide widget at x 700 move it to x 500.
			r.x = Math.max(0, Math.min(r.x, viewWidth - Math.min(r.width, viewWidth)));
			r.y = Math.max(0, Math.min(r.y, viewHeight - Math.min(r.height, viewHeight)));
		}
		layoutNeeded = true;
		repaintNeeded = true;
	}

	private static WorldCamera camera() {
		SimphyFrame frame = SimphyFrame.instance;
		// Null when the application frame or its simulation is absent, so world pinning is
		// skipped.
		return frame == null || frame.simulation == null ? null : frame.simulation.getCamera();
	}

	/** Moves widgets pinned to the world onto the screen point of their world anchor. */
	private void followWorldCamera() {
		WorldCamera camera = camera();
		if (camera == null)
			return;
		double scale = camera.getScale() * RenderUtilities.PIXEL_SCALE_FACTOR;
		for (Object c : getItems(desktop)) {
			double[] anchor = (double[]) get(c, ":anchor");
			Rectangle r = getRectangle(c, "bounds");
			if (anchor == null || r == null)
				continue;
			// Inverse of the anchor formula in handleWorldCamera: anchor (2,2) with scale 50 and
			// offset (0,0) in an 800x600 view lands at (500,200).
			int x = (int) Math.round(viewWidth / 2.0 + (anchor[0] + camera.getOffset().x) * scale);
			int y = (int) Math.round(viewHeight / 2.0 - (anchor[1] + camera.getOffset().y) * scale);
			// Relayout only when a widget really moved, so a still camera costs no layout.
			if (x != r.x || y != r.y) {
				r.setLocation(x, y);
				layoutNeeded = true;
				repaintNeeded = true;
			}
		}
	}

	/** Releases the GL resources of every custom widget; called when the GL context goes away. */
	public void dispose(GL2 gl) {
		if (painter == null)
			return;
		// Widgets receive only the painter, so the closing GL context is handed to it first.
		painter.gl = gl;
		disposeComponent(desktop);
	}

	public void setColors(int[] theme) {
		Color[] c = new Color[10];
		// Indexes past the end of a short theme reuse its last colour.
		for (int i = 0; i < c.length; i++)
			c[i] = new Color(theme[Math.min(i, theme.length - 1)]);
		cBackground = c[0];
		cText = c[1];
		cTextBackground = c[2];
		cBorder = c[3];
		cDisabled = c[4];
		cHover = c[5];
		cPress = c[6];
		cFocus = c[7];
		cSelect = c[8];
		cIconTint = c[9];
		repaintNeeded = true;
	}

	public Color getDefaultBGColor() {
		return cBackground;
	}

	public Color getDefaultFGColor() {
		return cText;
	}

	public Color getDefaultDisabledColor() {
		return cDisabled;
	}

	public Color getDefaultBorderColor() {
		return cBorder;
	}

	// ---------------------------------------------------------------- methods

	/** A handler call bound to an event: the source text, the parsed call, the search root and handler. */
	private static final class MethodCall {
		final String text, name;
		final String[] args;
		final Object root, handler;

		MethodCall(String text, Object root, Object handler) {
			this.text = text;
			this.root = root;
			this.handler = handler;
			// The name is the text before '(' trimmed; arguments lie between '(' and the last ')',
			// or the end when ')' is missing, split at commas outside single quotes. Quotes stay
			// in the argument for argument() to strip. Example: "f(this, 'a,b', 3)" gives f with
			// this, 'a,b' and 3; "f()" gives no arguments.
			int open = text.indexOf('(');
			name = (open < 0 ? text : text.substring(0, open)).trim();
			List<String> list = new ArrayList<>();
			if (open >= 0) {
				String inner = text.substring(open + 1, text.lastIndexOf(')') > open ? text.lastIndexOf(')') : text.length());
				StringBuilder cur = new StringBuilder();
				boolean quoted = false;
				for (char ch : inner.toCharArray()) {
					if (ch == '\'')
						quoted = !quoted;
					if (ch == ',' && !quoted) {
						list.add(cur.toString().trim());
						cur.setLength(0);
					} else
						cur.append(ch);
				}
				if (cur.toString().trim().length() > 0)
					list.add(cur.toString().trim());
			}
			args = list.toArray(new String[0]);
		}
	}

	/**
	 * Binds a method call like "name(this, 'text', 3, other.value)" to an event of a widget.
	 * Arguments: quoted strings, numbers, true/false/null, "this" (the widget), "item" (the list or
	 * menu item concerned) or a widget name, each optionally followed by .attribute (or .index,
	 * the position in its parent). With a null handler the call goes to the script function of
	 * that name. A null method unbinds.
	 */
	public void setMethod(Object component, String event, String method, Object root, Object handler) {
		set(component, event, method == null ? null : new MethodCall(method, root, handler));
	}

	public String getMethodText(Object component, String event) {
		Object m = get(component, event);
		// Null when nothing, or something other than a MethodCall, is stored under that event.
		return m instanceof MethodCall ? ((MethodCall) m).text : null;
	}

	/**
	 * Runs the method bound to an event. Without one, "action" and "perform" events go to the
	 * default handler. Returns whether a bound method ran.
	 */
	private boolean invoke(Object component, Object part, String event) {
		Object m = get(component, event);
		boolean ran = false;
		if (m instanceof MethodCall) {
			MethodCall call = (MethodCall) m;
			// Arguments are evaluated when the event fires, so widget values and names are looked
			// up as they are now.
			Object[] values = new Object[call.args.length];
			for (int i = 0; i < values.length; i++)
				values[i] = argument(component, part, call.root, call.args[i]);
			// Without a handler the call goes to ScriptManager by name; widget arguments, being
			// Object[] chains, are swapped for their script wrappers first.
			if (call.handler == null) {
				// scripts get widgets in their script wrappers
				for (int i = 0; i < values.length; i++)
					if (values[i] instanceof Object[])
						values[i] = Widgets.getWrappedWidget(values[i]);
				ScriptManager.runEventFunction(call.name, values);
				ran = true;
			} else {
				callHandler(call.handler, call.name, values);
				ran = true;
			}
		}
		// The default handler only hears events with no bound method; the event name is compared
		// with ==, so it must be the interned literal.
		if (!ran && defaultHandler != null) {
			if ("action" == event)
				defaultHandler.onAction(component, event);
			else if ("perform" == event)
				defaultHandler.onPerform(component, event, getValue(component));
		}
		// Repaint is flagged even when nothing ran.
		repaintNeeded = true;
		return ran;
	}

	private Object argument(Object component, Object part, Object root, String arg) {
		// Quoted text, booleans and null are literals.
		if (arg.length() > 1 && arg.startsWith("'") && arg.endsWith("'"))
			return arg.substring(1, arg.length() - 1);
		if ("true".equals(arg) || "false".equals(arg))
			return Boolean.valueOf(arg);
		if ("null".equals(arg))
			return null;
		try {
			// Double only when the token has a dot, ends with a digit and does not start with a
			// letter; otherwise Integer is tried. So "2.5" and ".5" are doubles, "-3" an integer,
			// and "slider.value" fails both and falls through as a reference.
			return arg.contains(".") && Character.isDigit(arg.charAt(arg.length() - 1))
					&& !Character.isLetter(arg.charAt(0)) ? (Object) Double.valueOf(arg) : (Object) Integer.valueOf(arg);
		} catch (NumberFormatException e) {
			// a reference
		}
		String target = arg, property = null;
		int dot = arg.indexOf('.');
		// The first dot splits widget and attribute: "speed.value" reads attribute value of the
		// widget named speed.
		if (dot > 0) {
			target = arg.substring(0, dot);
			property = arg.substring(dot + 1);
		}
		// "item" is the part passed to invoke and may be null, which then fails below like an
		// unknown name; other names are searched from the MethodCall's root, or from the desktop
		// without one.
		Object c = "this".equals(target) ? component : "item".equals(target) ? part
				: find(root != null ? root : desktop, target);
		if (c == null)
			throw new IllegalArgumentException("unknown argument " + arg);
		if (property == null)
			return c;
		// The position among its parent's children, or -1 for a widget without a parent.
		if ("index".equals(property))
			return getIndex(getParent(c), c);
		// Unset attributes give their registry default, as the getters do.
		return value(c, property);
	}

	/** Calls the handler's public method with that name and argument count, converting numbers. */
	private static void callHandler(Object handler, String name, Object[] values) {
		// getMethods includes inherited public methods; among overloads with the same name and
		// count, the first in its order whose parameters fit wins, and that order is not
		// specified.
		for (Method method : handler.getClass().getMethods()) {
			if (!method.getName().equals(name) || method.getParameterCount() != values.length)
				continue;
			Class<?>[] types = method.getParameterTypes();
			Object[] args = new Object[values.length];
			boolean fits = true;
			for (int i = 0; i < args.length && fits; i++) {
				Object v = values[i];
				Class<?> t = types[i];
				// Numbers convert to int, double or float parameters, boxed or not, with int
				// truncating: 2.7 becomes 2. Null fits only reference types; other values must be
				// instances of the type, primitives mapped by wrap.
				if (v instanceof Number && (t == int.class || t == Integer.class))
					args[i] = ((Number) v).intValue();
				else if (v instanceof Number && (t == double.class || t == Double.class))
					args[i] = ((Number) v).doubleValue();
				else if (v instanceof Number && (t == float.class || t == Float.class))
					args[i] = ((Number) v).floatValue();
				else if (v == null ? !t.isPrimitive() : wrap(t).isInstance(v))
					args[i] = v;
				else
					fits = false;
			}
			if (!fits)
				continue;
			try {
				method.invoke(handler, args);
			} catch (ReflectiveOperationException e) {
				// The handler's own exception is unwrapped from InvocationTargetException and kept
				// as the cause.
				throw new IllegalStateException("calling " + name + " failed", e.getCause() != null ? e.getCause() : e);
			}
			// Only the first method that fits runs.
			return;
		}
		throw new IllegalArgumentException("no method " + name + " with " + values.length + " arguments in "
				+ handler.getClass().getName());
	}

	private static Class<?> wrap(Class<?> t) {
		if (!t.isPrimitive())
			return t;
		if (t == boolean.class)
			return Boolean.class;
		if (t == char.class)
			return Character.class;
		if (t == long.class)
			return Long.class;
		// int, double and float were handled by the caller; other numeric primitives map to
		// Number.
		return Number.class;
	}

	// ---------------------------------------------------------------- XML

	/** Builds widgets from an XML resource found next to the handler's class (or this class). */
	public Object parse(String path, Object handler) throws IOException {
		// Looked up next to the handler's class first, so a relative path resolves in its package,
		// then next to Gui.
		InputStream in = (handler != null ? handler.getClass() : Gui.class).getResourceAsStream(path);
		if (in == null)
			in = Gui.class.getResourceAsStream(path);
		if (in == null)
			throw new IOException("resource not found: " + path);
		// The stream is closed after building, also on failure.
		try (InputStream input = in) {
			return parse(input, handler);
		}
	}

	public Object parse(InputStream in) throws IOException {
		return parse(in, this);
	}

	/** Builds widgets from XML; methods bind to handler. Returns the root widget. */
	public Object parse(InputStream in, Object handler) throws IOException {
		return build(in, handler, false);
	}

	/**
	 * Builds widgets from an XML string. With scaled, integer sizes are taken as logical units and
	 * multiplied by PIXEL_SCALE_FACTOR; with strict, unknown attributes fail.
	 */
	public Object parsefromString(String xml, boolean scaled, boolean strict, Object handler) throws IOException {
		// scaleSizes is read by setAttribute during parsing and restored to true in finally, also
		// when parsing throws.
		scaleSizes = scaled;
		try {
			return build(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), handler, strict);
		} finally {
			scaleSizes = true;
		}
	}

	/** Runs the XML parser, reporting elements to startElement/endElement. */
	protected void parseXML(InputStream in) throws IOException {
		runSax(in, new DefaultHandler() {
			@Override
			public void startElement(String uri, String local, String qName, Attributes atts) {
				// Null rather than empty when the tag has no attributes.
				Hashtable<String, String> table = null;
				if (atts.getLength() > 0) {
					table = new Hashtable<>();
					for (int i = 0; i < atts.getLength(); i++)
						table.put(atts.getQName(i), atts.getValue(i));
				}
				// Subclasses override startElement and endElement to build their own model; build
				// does not use this path.
				Gui.this.startElement(qName, table);
			}

			@Override
			public void endElement(String uri, String local, String qName) {
				Gui.this.endElement();
			}
		});
	}

	/** Called by parseXML for each opening tag; does nothing here. */
	protected void startElement(String name, Hashtable attributes) {
	}

	/** Called by parseXML for each closing tag; does nothing here. */
	protected void endElement() {
	}

	private static void runSax(InputStream in, DefaultHandler handler) throws IOException {
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(in, handler);
		} catch (org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
			// Only SAX and parser setup errors become IOException; runtime exceptions from the
			// handlers, such as an unknown widget class, pass through unchanged.
			throw new IOException(e.getMessage(), e);
		}
	}

	private Object build(InputStream in, Object handler, boolean strict) throws IOException {
		// One-element holder, since the anonymous handler cannot assign a local variable.
		final Object[] root = new Object[1];
		// Open elements; the last one is the parent of the next start tag.
		final List<Object> stack = new ArrayList<>();
		// Method bindings wait until the whole document is read, then are bound with the root as
		// the name search root for their arguments.
		final List<Object[]> methods = new ArrayList<>();
		runSax(in, new DefaultHandler() {
			@Override
			public void startElement(String uri, String local, String qName, Attributes atts) {
				// Interned so the class name matches the registry's and paint's == comparisons.
				String cl = qName.intern();
				if (AttributeRegistry.findClassInfo(cl) == null)
					throw new IllegalArgumentException("unknown widget class " + qName);
				Object component = create(cl);
				for (int i = 0; i < atts.getLength(); i++) {
					String key = atts.getQName(i).intern(), text = atts.getValue(i);
					// rectbounds is "x, y, width, height" in pixels, neither scaled nor in the
					// registry; for example "10, 20, 200, 100".
					if ("rectbounds" == key) {
						String[] v = text.split(",");
						set(component, "bounds", new Rectangle(Integer.parseInt(v[0].trim()), Integer.parseInt(v[1].trim()),
								Integer.parseInt(v[2].trim()), Integer.parseInt(v[3].trim())));
						continue;
					}
					AttributeRegistry.Attribute at = AttributeRegistry.getAttribute(cl, key);
					if (at == null) {
						// Unknown attributes are skipped unless strict.
						if (strict)
							throw new IllegalArgumentException("unknown attribute " + key + " of " + cl);
						continue;
					}
					if (at.getType() == AttributeRegistry.METHOD)
						methods.add(new Object[] { component, key, text });
					else
						setAttribute(component, at, text);
				}
				// Attributes are set before the widget joins its parent or gets children; add then
				// handles popup menus, headers and combobox text.
				if (stack.isEmpty())
					root[0] = component;
				else
					add(stack.get(stack.size() - 1), component);
				stack.add(component);
			}

			@Override
			public void endElement(String uri, String local, String qName) {
				// Pops the element that just closed; its children are already linked.
				stack.remove(stack.size() - 1);
			}
		});
		for (Object[] m : methods)
			setMethod(m[0], (String) m[1], (String) m[2], root[0], handler);
		return root[0];
	}

	/** Sets an attribute from its XML text; layout sizes are given in logical units. */
	private void setAttribute(Object component, AttributeRegistry.Attribute at, String text) {
		String key = at.getName();
		switch (at.getType()) {
		case AttributeRegistry.STRING:
			set(component, key, text);
			break;
		case AttributeRegistry.INTEGER: {
			int v = Integer.parseInt(text.trim());
			// Only these keys are logical sizes; counts such as columns, colspan and weightx stay
			// as given. At a factor of 1.5, gap 5 becomes 7 after the int cast.
			if (scaleSizes && (key == "gap" || key == "left" || key == "right" || key == "top" || key == "bottom"
					|| key == "divider" || key == "width" || key == "height"))
				v = (int) (v * RenderUtilities.PIXEL_SCALE_FACTOR);
			set(component, key, v);
			break;
		}
		// Boolean.valueOf gives true only for "true" in any case; anything else is false.
		case AttributeRegistry.BOOLEAN:
			set(component, key, Boolean.valueOf(text.trim()));
			break;
		case AttributeRegistry.CHOICE:
			setChoice(component, key, text.trim());
			break;
		case AttributeRegistry.COLOR:
			set(component, key, Color.parseCSSColor(text.trim()));
			break;
		case AttributeRegistry.ICON:
			setIcon(component, text.trim());
			// setIcon always writes "icon", so for other icon attributes such as bgimage the image
			// is moved to its own key and "icon" is removed.
			if (key != "icon") {
				set(component, key, get(component, "icon"));
				set(component, "icon", null);
			}
			break;
		case AttributeRegistry.FONT:
			set(component, key, new Font(text.trim()));
			break;
		case AttributeRegistry.KEYSTROKE:
			setKeystroke(component, key, text.trim());
			break;
		case AttributeRegistry.BEAN:
			try {
				// Published before the reflective constructor runs so the Widget constructor picks
				// up its host; cleared in finally whatever happens.
				pendingBeanComponent = component;
				Widget bean = (Widget) Class.forName(text.trim()).getDeclaredConstructor().newInstance();
				setComponent(component, key, bean);
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("cannot create bean " + text, e);
			} finally {
				pendingBeanComponent = null;
			}
			break;
		case AttributeRegistry.PROPERTY:
			// "a=1;b=two" stores two string properties; pairs with no '=' or an empty key are
			// skipped.
			for (String pair : text.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					putProperty(component, pair.substring(0, eq), pair.substring(eq + 1));
			}
			break;
		case AttributeRegistry.DOUBLE:
			// Goes through setDouble so a spin box's text follows its value.
			setDouble(component, key, Double.parseDouble(text.trim()));
			break;
		default:
			break; // component references and item lists are not given as text
		}
	}

	// ---------------------------------------------------------------- sizes and layout

	private static int scaled(int v) {
		// The cast truncates toward zero.
		return (int) (v * RenderUtilities.PIXEL_SCALE_FACTOR);
	}

	private int lineHeight(Object component) {
		return getFont(component).getHeight();
	}

	private int textWidth(Object component, String text) {
		return text == null || text.isEmpty() ? 0 : getFont(component).stringWidth(text);
	}

	private int titleHeight(Object dialog) {
		// One line plus scaled(6).
		return lineHeight(dialog) + scaled(6);
	}

	private Dimension labelSize(Object component) {
		String text = getString(component, "text");
		Image icon = getIcon(component, "icon");
		int w = textWidth(component, text), h = lineHeight(component);
		if (icon != null) {
			// The icon gap is added only when there is text. Example: text 40 wide, an icon 16
			// wide and scaled(3) of 3 give 59.
			w += icon.getScaledWidth() + (w > 0 ? scaled(3) : 0);
			h = Math.max(h, icon.getScaledHeight());
		}
		return new Dimension(w, h);
	}

	private int columnsWidth(Object component, int columns) {
		// Column count times the width of 'm'.
		return columns * getFont(component).charWidth('m');
	}

	/** The preferred size of a widget; a set "width"/"height" wins. */
	public Dimension getPreferredSize(Object component) {
		if (component instanceof Widget)
			component = ((Widget) component).component;
		Dimension d = computeSize(component);
		// A set width or height above 0 overrides the computed one, per axis.
		int w = getInteger(component, "width"), h = getInteger(component, "height");
		String cl = getClass(component);
		// While minimized the saved full height sits under height; zeroing it makes the computed
		// height apply instead.
		if (cl == "dialog" && getBoolean(component, "minimized"))
			h = 0;
		return new Dimension(w > 0 ? w : d.width, h > 0 ? h : d.height);
	}

	private Dimension computeSize(Object component) {
		String cl = getClass(component);
		// Basic padding unit for the sizes below.
		int p = scaled(4);
		if (cl == "label") {
			return labelSize(component);
		} else if (cl == "button" || cl == "togglebutton") {
			Dimension d = labelSize(component);
			// Buttons add 3p across and 1.5p down around the label.
			return new Dimension(d.width + 3 * p, d.height + p + p / 2);
		} else if (cl == "checkbox") {
			Dimension d = labelSize(component);
			int box = lineHeight(component) - scaled(2);
			// The check box square is a line high minus scaled(2), followed by a p gap.
			return new Dimension(d.width + box + p, Math.max(d.height, box) + scaled(2));
		} else if (cl == "textfield" || cl == "passwordfield" || cl == "combobox" || cl == "spinbox") {
			int columns = getInteger(component, "columns");
			// A column count fixes the width; otherwise the current text sets it, at least
			// scaled(40).
			int w = columns > 0 ? columnsWidth(component, columns) : Math.max(textWidth(component, getString(component, "text")), scaled(40));
			if (cl == "combobox") {
				for (Object choice : getItems(component))
					w = Math.max(w, labelSize(choice).width);
			}
			int h = lineHeight(component) + p;
			// Combo and spin boxes add a square button as wide as the field is high.
			return new Dimension(w + p + (cl == "combobox" || cl == "spinbox" ? h : 0), h);
		} else if (cl == "textarea") {
			// The -1 limit keeps trailing empty lines, so "a\n" counts two lines; without rows at
			// least two lines are reserved.
			String[] lines = getString(component, "text", "").split("\n", -1);
			int columns = getInteger(component, "columns"), rows = getInteger(component, "rows");
			int w = 0;
			for (String line : lines)
				w = Math.max(w, textWidth(component, line));
			if (columns > 0)
				w = columnsWidth(component, columns);
			return new Dimension(w + 2 * p, (rows > 0 ? rows : Math.max(lines.length, 2)) * lineHeight(component) + 2 * p);
		} else if (cl == "slider") {
			boolean vertical = getChoice(component, "orientation") == "vertical";
			int h = lineHeight(component) + scaled(14);
			return vertical ? new Dimension(scaled(20), scaled(100)) : new Dimension(Math.max(scaled(100), textWidth(component, sliderText(component))), h);
		} else if (cl == "progressbar") {
			return getChoice(component, "orientation") == "vertical" ? new Dimension(scaled(8), scaled(60)) : new Dimension(scaled(60), scaled(8));
		} else if (cl == "separator") {
			return new Dimension(scaled(1), scaled(1));
		} else if (cl == "bean") {
			Object bean = get(component, "bean");
			Dimension d = bean instanceof Widget ? ((Widget) bean).getPreferredSize() : null;
			return d != null ? new Dimension(d) : new Dimension(scaled(50), scaled(50));
		} else if (cl == "list" || cl == "tree" || cl == "table") {
			int w = scaled(60), h = 0;
			// Each row adds its label height plus scaled(2); the width covers the label, padding
			// and scaled(12) per nesting level.
			for (Object item : visibleRows(component)) {
				Dimension d = labelSize(item);
				w = Math.max(w, d.width + 2 * p + depth(component, item) * scaled(12));
				h += d.height + scaled(2);
			}
			return new Dimension(w, Math.max(h, lineHeight(component)) + 2 * p);
		} else if (cl == "menubar") {
			int w = 0, h = lineHeight(component) + p;
			for (Object menu : getItems(component))
				w += labelSize(menu).width + 2 * p;
			return new Dimension(w, h);
		} else if (cl == "tabbedpane") {
			int w = 0, h = 0, tabs = 0;
			for (Object tab : getItems(component)) {
				tabs += labelSize(tab).width + 2 * p;
				// A tab's content is its first child; the pane is as big as the largest content or
				// the tab strip, plus the strip's height and a 1-pixel border on each side.
				Object content = get(tab, ":comp");
				if (content != null) {
					Dimension d = getPreferredSize(content);
					w = Math.max(w, d.width);
					h = Math.max(h, d.height);
				}
			}
			return new Dimension(Math.max(w, tabs) + 2, h + lineHeight(component) + p + 2);
		} else if (cl == "splitpane") {
			boolean horizontal = getChoice(component, "orientation") == "horizontal";
			int w = 0, h = 0;
			for (Object c : getItems(component)) {
				Dimension d = getPreferredSize(c);
				// Horizontal panes add widths and take the tallest height, vertical ones the
				// reverse; p leaves room for the divider bar.
				w = horizontal ? w + d.width : Math.max(w, d.width);
				h = horizontal ? Math.max(h, d.height) : h + d.height;
			}
			return horizontal ? new Dimension(w + p, h) : new Dimension(w, h + p);
		} else if (cl == "panel" || cl == "dialog" || cl == "desktop") {
			int[][] grid = gridSizes(component);
			int gap = getInteger(component, "gap");
			int w = sum(grid[0], gap), h = sum(grid[1], gap);
			int[] in = insets(component);
			// A dialog is at least wide enough for its title text plus three title heights,
			// leaving room for its title buttons.
			return new Dimension(Math.max(w + in[1] + in[3], cl == "dialog" ? textWidth(component, getString(component, "text")) + titleHeight(component) * 3 : 0),
					h + in[0] + in[2]);
		}
		return labelSize(component);
	}

	private static int sum(int[] sizes, int gap) {
		int total = 0;
		for (int v : sizes)
			total += v;
		// Gaps go only between entries: sizes 10, 20, 30 with gap 5 sum to 70; no sizes give 0.
		return total + Math.max(0, sizes.length - 1) * gap;
	}

	/** top, left, bottom, right of a panel or dialog, title bar and border included. */
	private int[] insets(Object component) {
		int top = Math.max(0, getInteger(component, "top")), left = Math.max(0, getInteger(component, "left"));
		int bottom = Math.max(0, getInteger(component, "bottom")), right = Math.max(0, getInteger(component, "right"));
		String cl = getClass(component);
		// Dialogs add the title bar plus a scaled(2) frame on every side.
		if (cl == "dialog") {
			top += titleHeight(component) + scaled(2);
			left += scaled(2);
			right += scaled(2);
			bottom += scaled(2);
		} else if (getBoolean(component, "border") || getString(component, "text") != null && cl == "panel") {
			int b = getString(component, "text") != null ? lineHeight(component) : scaled(2);
			top += b;
			left += scaled(2);
			right += scaled(2);
			bottom += scaled(2);
		}
		return new int[] { top, left, bottom, right };
	}

	/** Grid cells: {x, y, colspan, rowspan} per visible child, row-major over "columns". */
	private List<int[]> gridCells(Object component, List<Object> children) {
		int columns = getInteger(component, "columns");
		List<int[]> cells = new ArrayList<>();
		List<int[]> taken = new ArrayList<>();
		int x = 0, y = 0;
		for (Object c : getItems(component)) {
			if (!getBoolean(c, "visible"))
				continue;
			int cs = Math.max(1, getInteger(c, "colspan")), rs = Math.max(1, getInteger(c, "rowspan"));
			if (columns > 0) {
				// Moves right past cells held by earlier spans, wrapping to the next row at the
				// column count or when the span cannot fit. Example with 3 columns: A colspan 2
				// takes (0,0), B rowspan 2 takes (2,0), C and D fill (0,1) and (1,1), and a fifth
				// child skips (2,1), still held by B, landing at (0,2). With columns 0 all
				// children share row 0.
				while (occupied(taken, x, y) || x > 0 && x + cs > columns) {
					x++;
					if (x >= columns || x + cs > columns && x > 0) {
						x = 0;
						y++;
					}
				}
			}
			int[] cell = { x, y, cs, rs };
			// cells and children are filled in step, so index i of one matches index i of the
			// other.
			cells.add(cell);
			taken.add(cell);
			children.add(c);
			x += cs;
			// Wraps as soon as a row is full.
			if (columns > 0 && x >= columns) {
				x = 0;
				y++;
			}
		}
		return cells;
	}

	private static boolean occupied(List<int[]> taken, int x, int y) {
		for (int[] t : taken)
			if (x >= t[0] && x < t[0] + t[2] && y >= t[1] && y < t[1] + t[3])
				return true;
		return false;
	}

	/** Preferred column widths and row heights of a grid container: {widths, heights}. */
	private int[][] gridSizes(Object component) {
		List<Object> children = new ArrayList<>();
		List<int[]> cells = gridCells(component, children);
		int cols = 0, rows = 0;
		for (int[] c : cells) {
			cols = Math.max(cols, c[0] + c[2]);
			rows = Math.max(rows, c[1] + c[3]);
		}
		int[] widths = new int[cols], heights = new int[rows];
		for (int i = 0; i < cells.size(); i++) {
			int[] c = cells.get(i);
			Dimension d = getPreferredSize(children.get(i));
			// Only single-span cells size their column or row; a spanning child never widens the
			// tracks it covers.
			if (c[2] == 1)
				widths[c[0]] = Math.max(widths[c[0]], d.width);
			if (c[3] == 1)
				heights[c[1]] = Math.max(heights[c[1]], d.height);
		}
		return new int[][] { widths, heights };
	}

	/** Lays out a grid container's children in its bounds. */
	private void layoutGrid(Object component, Rectangle bounds) {
		List<Object> children = new ArrayList<>();
		List<int[]> cells = gridCells(component, children);
		int[][] sizes = gridSizes(component);
		int[] widths = sizes[0], heights = sizes[1];
		int[] wx = new int[widths.length], wy = new int[heights.length];
		for (int i = 0; i < cells.size(); i++) {
			int[] c = cells.get(i);
			// A column's or row's weight is the largest weight among children starting in it.
			wx[c[0]] = Math.max(wx[c[0]], getInteger(children.get(i), "weightx"));
			wy[c[1]] = Math.max(wy[c[1]], getInteger(children.get(i), "weighty"));
		}
		int gap = getInteger(component, "gap");
		int[] in = insets(component);
		// Only positive leftover space is handed out; a grid larger than its bounds does not
		// shrink.
		distribute(widths, wx, bounds.width - in[1] - in[3] - sum(widths, gap));
		distribute(heights, wy, bounds.height - in[0] - in[2] - sum(heights, gap));
		for (int i = 0; i < cells.size(); i++) {
			int[] c = cells.get(i);
			Object child = children.get(i);
			int x = in[1], y = in[0];
			for (int k = 0; k < c[0]; k++)
				x += widths[k] + gap;
			for (int k = 0; k < c[1]; k++)
				y += heights[k] + gap;
			// Starting at -gap counts only the inner gaps: colspan 2 over widths 50 and 60 with
			// gap 5 gives 115.
			int w = -gap, h = -gap;
			for (int k = c[0]; k < c[0] + c[2]; k++)
				w += widths[k] + gap;
			for (int k = c[1]; k < c[1] + c[3]; k++)
				h += heights[k] + gap;
			Dimension d = getPreferredSize(child);
			String ha = getChoice(child, "halign"), va = getChoice(child, "valign");
			// fill takes the whole cell; other alignments use the preferred size, capped by the
			// cell.
			int cw = ha == "fill" ? w : Math.min(w, d.width), ch = va == "fill" ? h : Math.min(h, d.height);
			int cx = x + (ha == "center" ? (w - cw) / 2 : ha == "right" ? w - cw : 0);
			// valign uses the halign option list, so "right" is read as the bottom and "left" as
			// the top.
			int cy = y + (va == "center" ? (h - ch) / 2 : va == "right" || va == "bottom" ? h - ch : 0);
			place(child, cx, cy, cw, ch);
		}
	}

	/** Spreads extra space over the sizes by weight (or over the last one when none has weight). */
	private static void distribute(int[] sizes, int[] weights, int extra) {
		// Nothing to hand out when there is no space, no track or no weight at all.
		if (sizes.length == 0 || extra <= 0)
			return;
		int total = 0;
		for (int w : weights)
			total += w;
		if (total == 0)
			return;
		int given = 0;
		for (int i = 0; i < sizes.length; i++) {
			// Integer shares by weight, the rounding rest going to the last weighted entry.
			// Example: extra 10 and weights 1, 2 give 3 and 6, plus the rest 1 to the second, so 3
			// and 7.
			int add = extra * weights[i] / total;
			sizes[i] += add;
			given += add;
		}
		for (int i = sizes.length - 1; i >= 0; i--)
			if (weights[i] > 0) {
				sizes[i] += extra - given;
				break;
			}
	}

	private void place(Object component, int x, int y, int w, int h) {
		Rectangle r = getRectangle(component, "bounds");
		if (r == null)
			set(component, "bounds", r = new Rectangle());
		// Checked before setBounds overwrites the old size.
		boolean resized = r.width != w || r.height != h;
		r.setBounds(x, y, w, h);
		Object bean = get(component, "bean");
		// The bean hears new bounds when the size changed or its own width differs from the
		// host's.
		if (bean instanceof Widget && (resized || ((Widget) bean).width != w))
			((Widget) bean).setBounds(new Rectangle(x, y, w, h));
		// Recursion: each placed widget lays out its own children.
		layout(component);
	}

	/** Lays out the children of a widget within its bounds. */
	private void layout(Object component) {
		Rectangle b = getRectangle(component, "bounds");
		if (b == null)
			return;
		String cl = getClass(component);
		if (cl == "panel" || cl == "dialog") {
			layoutGrid(component, b);
		} else if (cl == "desktop") {
			for (Object c : getItems(component)) {
				Rectangle r = getRectangle(c, "bounds");
				// A top-level widget without bounds is placed at its preferred size at the origin;
				// place stores the new bounds.
				if (r == null) {
					Dimension d = getPreferredSize(c);
					r = new Rectangle(0, 0, d.width, d.height);
				}
				// A minimized dialog keeps only its title bar height.
				if (getClass(c) == "dialog" && getBoolean(c, "minimized"))
					r.height = titleHeight(c) + scaled(4);
				place(c, r.x, r.y, r.width, r.height);
			}
		} else if (cl == "tabbedpane") {
			int th = lineHeight(component) + scaled(4);
			Object tab = getItem(component, getInteger(component, "selected"));
			Object content = tab == null ? null : get(tab, ":comp");
			// Only the selected tab's content is placed, below the strip and inside a 1-pixel
			// border.
			if (content != null)
				place(content, 1, th + 1, b.width - 2, b.height - th - 2);
		} else if (cl == "splitpane") {
			Object first = getItem(component, 0), second = getItem(component, 1);
			boolean horizontal = getChoice(component, "orientation") == "horizontal";
			int size = horizontal ? b.width : b.height, bar = scaled(4);
			int divider = getInteger(component, "divider");
			// A negative divider follows the first child's preferred size; it is then clamped so
			// the bar stays inside.
			if (divider < 0 && first != null) {
				Dimension d = getPreferredSize(first);
				divider = horizontal ? d.width : d.height;
			}
			divider = Math.max(0, Math.min(divider, size - bar));
			if (first != null)
				place(first, 0, 0, horizontal ? divider : b.width, horizontal ? b.height : divider);
			if (second != null)
				place(second, horizontal ? divider + bar : 0, horizontal ? 0 : divider + bar,
						horizontal ? b.width - divider - bar : b.width, horizontal ? b.height : b.height - divider - bar);
		}
	}

	private void doLayout() {
		if (!layoutNeeded)
			return;
		// Cleared before laying out, so anything that sets it again during layout is redone next
		// time.
		layoutNeeded = false;
		Rectangle r = getRectangle(desktop, "bounds");
		if (r != null)
			layout(desktop);
	}

	// ---------------------------------------------------------------- rows of lists and trees

	private List<Object> visibleRows(Object component) {
		List<Object> rows = new ArrayList<>();
		// Only trees descend into expanded children; lists and tables show their direct children.
		addRows(rows, component, getClass(component) == "tree");
		return rows;
	}

	private void addRows(List<Object> rows, Object parent, boolean tree) {
		for (Object item : getItems(parent)) {
			rows.add(item);
			if (tree && getBoolean(item, "expanded"))
				addRows(rows, item, true);
		}
	}

	private int depth(Object list, Object item) {
		int d = 0;
		// 0 for direct children of the list.
		for (Object p = getParent(item); p != null && p != list; p = getParent(p))
			d++;
		return d;
	}

	private static String formatNumber(double v) {
		// Whole numbers below 1e15 print without a fraction, others as float: 3.0 gives "3", 0.1
		// gives "0.1".
		return v == Math.rint(v) && Math.abs(v) < 1e15 ? Long.toString((long) v) : String.valueOf((float) v);
	}

	/** The slider caption: the words "name" and "value" stand for the widget's name and value. */
	private String sliderText(Object component) {
		String text = getString(component, "text");
		if (text == null)
			return null;
		String name = getString(component, "name");
		// Whole words only: "value cm" at 12.5 shows "12.5 cm", while "values" stays.
		// quoteReplacement keeps $ and \ in the name literal.
		return text.replaceAll("\\bvalue\\b", formatNumber(getDouble(component, "value")))
				.replaceAll("\\bname\\b", name == null ? "" : java.util.regex.Matcher.quoteReplacement(name));
	}

	// ---------------------------------------------------------------- update and render

	/**
	 * Keeps world-pinned widgets on their world point and advances custom widgets and animated
	 * sliders by ms milliseconds.
	 */
	public void update(int ms, boolean revalidate) {
		followWorldCamera();
		// Flags one repaint when hover time first reaches the delay; hoverTime stops growing
		// there.
		if (mouseinside != null && hoverTime < TOOLTIP_DELAY && (hoverTime += ms) >= TOOLTIP_DELAY)
			repaintNeeded = true;
		updateTree(desktop, ms, revalidate);
	}

	private void updateTree(Object component, int ms, boolean revalidate) {
		Object bean = get(component, "bean");
		if (bean instanceof Widget)
			((Widget) bean).update(ms, revalidate);
		// animmode is interned by setChoice, so != compares identity with the literal.
		if (getClass(component) == "slider" && getChoice(component, "animmode") != "none")
			animateSlider(component, ms);
		for (Object c : getItems(component))
			updateTree(c, ms, revalidate);
	}

	/** Moves an animated slider by "unit" per second, wrapping ("loop") or turning ("bounce"). */
	private void animateSlider(Object slider, int ms) {
		double min = getDouble(slider, "minimum"), max = getDouble(slider, "maximum");
		double unit = getDouble(slider, "unit");
		// The direction lasts between frames in the :direction property; absent means upward.
		Object dirValue = getProperty(slider, ":direction");
		double dir = dirValue == null ? 1 : (Double) dirValue;
		// Moves unit per second: unit 5 over 100 ms adds 0.5.
		double v = getDouble(slider, "value") + dir * unit * ms / 1000.0;
		// loop jumps to the opposite end; bounce clamps at the end it passed and reverses.
		if (v > max || v < min) {
			if (getChoice(slider, "animmode") == "bounce") {
				dir = -dir;
				v = v > max ? max : min;
				putProperty(slider, ":direction", dir);
			} else
				v = v > max ? min : max;
		}
		setDouble(slider, "value", v);
		// action fires on every animation step, even when the value did not change.
		invoke(slider, null, "action");
	}

	/** Paints the desktop and any open popup on the GL canvas. */
	public void render(GL2 gl) {
		if (painter == null)
			return;
		// Lays out first so painting uses current bounds.
		doLayout();
		painter.beginFrame(gl, viewWidth, viewHeight);
		painter.setFont(getFont());
		paint(desktop, viewWidth, viewHeight);
		// Desktop children paint in chain order, so later ones, such as raised widgets, are on
		// top; popups and the tooltip come last.
		for (Object c : getItems(desktop))
			paintComponent(c);
		for (Object[] p : openPopups)
			paintPopup(p);
		paintTooltip();
		painter.endFrame(gl);
		// Cleared only after a full frame.
		repaintNeeded = false;
	}

	/** Milliseconds the mouse rests on a widget before its tooltip shows. */
	private static final int TOOLTIP_DELAY = 750;

	/** The tooltip of the widget under the resting mouse, in a box below the pointer. */
	private void paintTooltip() {
		// No tooltip while a popup is open or before the mouse has rested TOOLTIP_DELAY ms.
		String tip = mouseinside == null || hoverTime < TOOLTIP_DELAY || !openPopups.isEmpty() ? null
				: getString(mouseinside, "tooltip");
		if (tip == null || tip.isEmpty())
			return;
		Font f = getFont();
		painter.setFont(f);
		int w = f.stringWidth(tip) + scaled(8), h = f.getHeight() + scaled(4);
		// Clamped horizontally into the view; moved above the pointer when it would pass the
		// bottom.
		int x = Math.max(0, Math.min(mouseX, viewWidth - w)), y = mouseY + scaled(20);
		if (y + h > viewHeight)
			y = mouseY - h - scaled(4);
		frame(x, y, w, h, cTextBackground, cBorder);
		painter.setColor2(cText);
		painter.drawString(tip, x + scaled(4), y + scaled(2) + f.getAscent());
	}

	private void paintComponent(Object component) {
		if (!getBoolean(component, "visible"))
			return;
		Rectangle r = getRectangle(component, "bounds");
		if (r == null)
			return;
		// Painting happens in the widget's own coordinates; the clip is narrowed to its bounds,
		// and both clip and translation are restored afterwards.
		Rectangle savedClip = new Rectangle(painter.clip);
		painter.translate(r.x, r.y);
		// False when the widget lies wholly outside the clip, which skips it and its children.
		if (painter.intersectClip(0, 0, r.width, r.height)) {
			painter.setFont(getFont(component));
			paint(component, r.width, r.height);
			String cl = getClass(component);
			// Only containers recurse; a tab pane paints just the selected tab's content, and a
			// minimized dialog hides its children.
			if (cl == "tabbedpane") {
				Object tab = getItem(component, getInteger(component, "selected"));
				if (tab != null && get(tab, ":comp") != null)
					paintComponent(get(tab, ":comp"));
			} else if (cl == "panel" || cl == "dialog" || cl == "splitpane") {
				if (!(cl == "dialog" && getBoolean(component, "minimized")))
					for (Object c : getItems(component))
						paintComponent(c);
			}
		}
		painter.translate(-r.x, -r.y);
		painter.clip.setBounds(savedClip);
		painter.setScissorEnabled(true);
	}

	private Color foreground(Object component) {
		if (!getBoolean(component, "enabled"))
			return cDisabled;
		Color c = getColor(component, "foreground");
		return c != null ? c : cText;
	}

	private Color background(Object component, Color fallback) {
		Color c = getColor(component, "background");
		return c != null ? c : fallback;
	}

	private void frame(double x, double y, double w, double h, Color fill, Color border) {
		if (fill != null) {
			painter.setColor2(fill);
			painter.fillRect(x, y, w, h);
		}
		if (border != null) {
			painter.setColor2(border);
			// The border is drawn at w-1, h-1 so the 1-pixel line stays inside the box.
			painter.drawRect(x, y, w - 1, h - 1);
		}
	}

	/** Draws icon and text, aligned in a box; returns nothing. */
	private void paintLabel(Object component, int x, int y, int w, int h, Color fg) {
		String text = getString(component, "text");
		Image icon = getIcon(component, "icon");
		Dimension d = labelSize(component);
		String align = getChoice(component, "alignment");
		if (align == null)
			align = "left";
		// Aligns the whole icon-plus-text block by its labelSize width.
		int lx = align == "center" ? x + (w - d.width) / 2 : align == "right" ? x + w - d.width : x;
		if (icon != null) {
			painter.drawTintedImage(icon, lx, y + (h - icon.getScaledHeight()) / 2, cIconTint);
			lx += icon.getScaledWidth() + scaled(3);
		}
		if (text != null && !text.isEmpty()) {
			Font f = getFont(component);
			painter.setFont(f);
			painter.setColor2(fg);
			painter.drawString(text, lx, y + (h - f.getHeight()) / 2 + f.getAscent());
		}
	}

	private void paint(Object component, int w, int h) {
		String cl = getClass(component);
		boolean enabled = getBoolean(component, "enabled");
		// Hover only counts when enabled, and pressed needs hover, so dragging off a pressed
		// button drops the pressed look.
		boolean inside = component == mouseinside && enabled, pressed = component == mousePressed && inside;
		int p = scaled(4);
		if (cl == "label") {
			paintLabel(component, 0, 0, w, h, foreground(component));
		} else if (cl == "button" || cl == "togglebutton") {
			boolean link = getChoice(component, "type") == "link";
			// Pressed or selected wins over hover, which wins over the background.
			Color fill = pressed || getBoolean(component, "selected") ? cPress : inside ? cHover : background(component, cBackground);
			if (!link)
				frame(0, 0, w, h, fill, component == focus ? cFocus : cBorder);
			paintLabel(component, p, 0, w - 2 * p, h, foreground(component));
		} else if (cl == "checkbox") {
			int box = lineHeight(component) - scaled(2), by = (h - box) / 2;
			// A checkbox with a group is a radio button, drawn round instead of square.
			boolean radio = get(component, "group") != null;
			painter.setColor2(inside ? cHover : cTextBackground);
			if (radio)
				painter.fillEllipse(0, by, box, box);
			else
				painter.fillRect(0, by, box, box);
			painter.setColor2(cBorder);
			if (radio)
				painter.drawEllipse(0, by, box, box);
			else
				painter.drawRect(0, by, box, box);
			if (getBoolean(component, "selected")) {
				painter.setColor2(foreground(component));
				painter.fillRect(box / 4, by + box / 4, box - box / 2, box - box / 2);
			}
			paintLabel(component, box + p, 0, w - box - p, h, foreground(component));
		} else if (cl == "textfield" || cl == "passwordfield" || cl == "spinbox" || cl == "combobox") {
			// Combo and spin boxes reserve a square button on the right.
			int button = cl == "spinbox" || cl == "combobox" ? h : 0;
			frame(0, 0, w, h, background(component, cTextBackground), component == focus ? cFocus : cBorder);
			String text = getString(component, "text", "");
			// Masks every character of a password field with '*'.
			if (cl == "passwordfield")
				text = "*".repeat(text.length());
			paintText(component, text, p / 2, 0, w - button - p, h, component == focus && getBoolean(component, "editable"));
			if (cl == "spinbox") {
				frame(w - button, 0, button, h / 2, inside && pressPart == PART_UP ? cPress : cBackground, cBorder);
				frame(w - button, h / 2, button, h - h / 2, inside && pressPart == PART_DOWN ? cPress : cBackground, cBorder);
				arrow(w - button / 2, h / 4, button / 4, true);
				arrow(w - button / 2, h - h / 4, button / 4, false);
			} else if (cl == "combobox") {
				frame(w - button, 0, button, h, inside ? cHover : cBackground, cBorder);
				arrow(w - button / 2, h / 2, button / 4, false);
			}
		} else if (cl == "textarea") {
			frame(0, 0, w, h, background(component, cTextBackground), getBoolean(component, "border") ? (component == focus ? cFocus : cBorder) : null);
			// Text is shifted up by the scroll offset; the clip hides what falls outside.
			paintTextArea(component, p, p - scrollOffset(component, h), w - 2 * p);
		} else if (cl == "slider") {
			paintSlider(component, w, h, inside);
		} else if (cl == "progressbar") {
			double min = getDouble(component, "minimum"), max = getDouble(component, "maximum");
			// Fill fraction clamped to 0..1: min 0, max 200 and value 50 give 0.25; vertical bars
			// fill from the bottom.
			double f = max > min ? Math.max(0, Math.min(1, (getDouble(component, "value") - min) / (max - min))) : 0;
			frame(0, 0, w, h, background(component, cTextBackground), cBorder);
			painter.setColor2(getColor(component, "foreground") != null ? getColor(component, "foreground") : cSelect);
			if (getChoice(component, "orientation") == "vertical")
				painter.fillRect(1, h - 1 - (h - 2) * f, w - 2, (h - 2) * f);
			else
				painter.fillRect(1, 1, (w - 2) * f, h - 2);
		} else if (cl == "separator") {
			painter.setColor2(cBorder);
			// Drawn along the longer side.
			if (w >= h)
				painter.drawLine(0, h / 2, w, h / 2);
			else
				painter.drawLine(w / 2, 0, w / 2, h);
		} else if (cl == "bean") {
			Object bean = get(component, "bean");
			if (bean instanceof Widget)
				((Widget) bean).paint(painter);
			if (getBoolean(component, "border"))
				frame(0, 0, w, h, null, cBorder);
		} else if (cl == "panel" || cl == "dialog" || cl == "desktop") {
			paintContainer(component, w, h);
		} else if (cl == "list" || cl == "tree" || cl == "table") {
			frame(0, 0, w, h, background(component, cTextBackground), component == focus ? cFocus : cBorder);
			// Rows start p below the top, less the scroll offset, matching press's hit test.
			int y = p - scrollOffset(component, h);
			for (Object item : visibleRows(component)) {
				int rh = labelSize(item).height + scaled(2);
				if (getBoolean(item, "selected"))
					frame(1, y, w - 2, rh, cSelect, null);
				int indent = depth(component, item) * scaled(12);
				// Tree rows with children get an arrow pointing down when expanded and up when
				// collapsed.
				if (cl == "tree" && get(item, ":comp") != null)
					arrow(p + indent - scaled(6) + scaled(12), y + rh / 2, scaled(3), !getBoolean(item, "expanded"));
				paintLabel(item, p + indent + (cl == "tree" ? scaled(12) : 0), y, w - 2 * p, rh, foreground(item));
				y += rh;
			}
		} else if (cl == "tabbedpane") {
			int th = lineHeight(component) + scaled(4), x = 0, selected = getInteger(component, "selected");
			frame(0, th, w, h - th, background(component, cBackground), cBorder);
			Object[] tabs = getItems(component);
			for (int i = 0; i < tabs.length; i++) {
				int tw = labelSize(tabs[i]).width + 2 * p;
				// The selected tab is one pixel taller to cover the pane's top border.
				frame(x, 0, tw, th + (i == selected ? 1 : 0), i == selected ? background(component, cBackground) : cTextBackground, cBorder);
				paintLabel(tabs[i], x + p, 0, tw - 2 * p, th, foreground(tabs[i]));
				x += tw;
			}
		} else if (cl == "splitpane") {
			Object first = getItem(component, 0);
			// The bar is drawn where layout put it: right after the first child's width or height.
			Rectangle r = first == null ? null : getRectangle(first, "bounds");
			painter.setColor2(inside ? cHover : cBorder);
			if (r != null) {
				if (getChoice(component, "orientation") == "horizontal")
					painter.fillRect(r.width, 0, scaled(4), h);
				else
					painter.fillRect(0, r.height, w, scaled(4));
			}
		} else if (cl == "menubar") {
			frame(0, 0, w, h, background(component, cBackground), cBorder);
			int x = 0;
			for (Object menu : getItems(component)) {
				int mw = labelSize(menu).width + 2 * p;
				// The menu whose popup is open is highlighted.
				if (isOpen(menu))
					frame(x, 0, mw, h, cPress, null);
				paintLabel(menu, x + p, 0, mw - 2 * p, h, foreground(menu));
				x += mw;
			}
		}
	}

	private void arrow(int cx, int cy, int size, boolean up) {
		painter.setColor2(cText);
		// The apex sits at cy + d/2, so up=true points it up.
		int d = up ? -size : size;
		painter.fillPolygon(new double[] { cx - size, cx + size, cx }, new double[] { cy - d / 2.0, cy - d / 2.0, cy + d / 2.0 });
	}

	private void paintContainer(Object component, int w, int h) {
		String cl = getClass(component);
		Image bgImage = getIcon(component, "bgimage");
		if (cl == "desktop") {
			if (bgImage != null)
				painter.drawImageSized(bgImage, 0, 0, w, h);
			return;
		}
		Color bg = getColor(component, "background");
		if (cl == "dialog") {
			// A dialog holding the focus gets the focus colour on its frame.
			frame(0, 0, w, h, bg != null ? bg : cBackground, component == getParentDialog(focus) ? cFocus : cBorder);
			int th = titleHeight(component);
			frame(0, 0, w, th, cTextBackground, null);
			int x = scaled(4);
			Image icon = getIcon(component, "icon");
			if (icon != null) {
				painter.drawTintedImage(icon, x, (th - icon.getScaledHeight()) / 2, cIconTint);
				x += icon.getScaledWidth() + scaled(3);
			}
			String text = getString(component, "text");
			if (text != null) {
				painter.setColor2(cText);
				painter.drawString(text, x, (th - getFont(component).getHeight()) / 2 + getFont(component).getAscent());
			}
			// Title buttons are th-sized squares from the right, close first and iconify left of
			// it; press uses the same positions.
			int bx = w - th;
			if (getBoolean(component, "closable")) {
				painter.setColor2(cText);
				painter.drawLine(bx + th / 3, th / 3, bx + 2 * th / 3, 2 * th / 3);
				painter.drawLine(bx + th / 3, 2 * th / 3, bx + 2 * th / 3, th / 3);
				bx -= th;
			}
			if (getBoolean(component, "iconifiable")) {
				// Points up to minimize, down to restore.
				arrow(bx + th / 2, th / 2, th / 5, !getBoolean(component, "minimized"));
			}
			if (bgImage != null && !getBoolean(component, "minimized"))
				painter.drawImageSized(bgImage, 1, th, w - 2, h - th - 1);
		} else {
			if (bg != null)
				frame(0, 0, w, h, bg, null);
			if (bgImage != null)
				painter.drawImageSized(bgImage, 0, 0, w, h);
			String text = getString(component, "text");
			if (getBoolean(component, "border") || text != null) {
				// A titled panel's frame starts halfway down the caption line, and the caption is
				// painted over a background patch that hides the frame behind it.
				int top = text != null ? lineHeight(component) / 2 : 0;
				frame(0, top, w, h - top, null, cBorder);
				if (text != null) {
					int tw = textWidth(component, text);
					frame(scaled(6), 0, tw + scaled(4), lineHeight(component), bg != null ? bg : cBackground, null);
					painter.setColor2(foreground(component));
					painter.drawString(text, scaled(8), getFont(component).getAscent());
				}
			}
		}
	}

	/** One line of editable text with caret and selection (start..end). */
	private void paintText(Object component, String text, int x, int y, int w, int h, boolean caret) {
		Font f = getFont(component);
		painter.setFont(f);
		int baseline = y + (h - f.getHeight()) / 2 + f.getAscent();
		// start and end are clamped to the text, so stale positions after a text change cannot
		// throw.
		int start = Math.min(getInteger(component, "start"), text.length()), end = Math.min(getInteger(component, "end"), text.length());
		String align = getChoice(component, "alignment");
		int tw = f.stringWidth(text);
		int tx = align == "center" ? x + (w - tw) / 2 : align == "right" ? x + w - tw : x;
		if (caret) {
			int caretX = tx + f.stringWidth(text.substring(0, end));
			// Shifts the whole line left when the caret would pass the right edge.
			if (caretX > x + w)
				tx -= caretX - (x + w); // keep the caret visible
			if (start != end) {
				// min and max because start lies after end when a selection was extended
				// leftwards.
				int a = tx + f.stringWidth(text.substring(0, Math.min(start, end)));
				int b = tx + f.stringWidth(text.substring(0, Math.max(start, end)));
				frame(a, y + 2, b - a, h - 4, cSelect, null);
			}
		}
		painter.setColor2(foreground(component));
		painter.drawString(text, tx, baseline);
		if (caret) {
			int cx = tx + f.stringWidth(text.substring(0, end));
			painter.setColor2(cFocus);
			painter.drawLine(cx, y + 2, cx, y + h - 3);
		}
	}

	private void paintTextArea(Object component, int x, int y, int w) {
		Font f = getFont(component);
		painter.setFont(f);
		String text = getString(component, "text", "");
		TextRun[] runs = (TextRun[]) getProperty(component, "drawstyle");
		char[] chars = text.toCharArray();
		int lineStart = 0, line = 0;
		painter.setColor2(foreground(component));
		// Runs one past the end so the last line, with no trailing newline, is drawn too.
		for (int i = 0; i <= chars.length; i++) {
			if (i == chars.length || chars[i] == '\n') {
				int baseline = y + line * f.getHeight() + f.getAscent();
				painter.drawStyledChars(chars, lineStart, i - lineStart, x, baseline, runs, false, cText, cSelect);
				lineStart = i + 1;
				line++;
			}
		}
		if (component == focus && getBoolean(component, "editable")) {
			int end = Math.min(getInteger(component, "end"), text.length());
			// Caret line start and row: text "ab\ncd" with end 4 gives line start 3, row 1 and x
			// after "c"; at end 0 lastIndexOf returns -1, giving line start 0.
			int ls = text.lastIndexOf('\n', end - 1) + 1;
			int row = (int) text.substring(0, end).chars().filter(ch -> ch == '\n').count();
			int cx = x + f.stringWidth(text.substring(ls, end));
			painter.setColor2(cFocus);
			painter.drawLine(cx, y + row * f.getHeight(), cx, y + (row + 1) * f.getHeight());
		}
	}

	private void paintSlider(Object component, int w, int h, boolean inside) {
		boolean vertical = getChoice(component, "orientation") == "vertical";
		String text = sliderText(component);
		int top = 0;
		// Horizontal sliders show their caption on top and centre the track below it.
		if (text != null && !vertical) {
			Font f = getFont(component);
			painter.setColor2(foreground(component));
			painter.drawString(text, 0, f.getAscent());
			top = f.getHeight();
		}
		Rectangle knob = sliderKnob(component, w, h);
		Color track = background(component, cTextBackground);
		if (vertical)
			frame(w / 2 - scaled(2), 0, scaled(4), h, track, cBorder);
		else
			frame(0, top + (h - top) / 2 - scaled(2), w, scaled(4), track, cBorder);
		frame(knob.x, knob.y, knob.width, knob.height, inside ? cHover : foreground(component), cBorder);
	}

	private Rectangle sliderKnob(Object component, int w, int h) {
		boolean vertical = getChoice(component, "orientation") == "vertical";
		double min = getDouble(component, "minimum"), max = getDouble(component, "maximum");
		// Value position as 0..1; a range with max <= min shows the knob at the start.
		double f = max > min ? Math.max(0, Math.min(1, (getDouble(component, "value") - min) / (max - min))) : 0;
		int k = scaled(8);
		// Vertical: f = 1 puts the knob at the top.
		if (vertical)
			return new Rectangle(w / 2 - k, (int) ((h - k) * (1 - f)), 2 * k, k);
		int top = getString(component, "text") != null ? lineHeight(component) : 0;
		// Horizontal: the knob is k wide and 2k tall; width 108, k 8 and f 0.5 give x 50.
		return new Rectangle((int) ((w - k) * f), top + (h - top) / 2 - k, k, 2 * k);
	}

	// ---------------------------------------------------------------- popups

	private boolean isOpen(Object menu) {
		// Tests the parent item each popup was opened for.
		for (Object[] p : openPopups)
			if (p[2] == menu)
				return true;
		return false;
	}

	/** Opens a popup menu at x, y (desktop pixels), calling its "menushown" method first. */
	public void popupPopup(Object popupmenu, int x, int y) {
		// Any open popup closes first; menushown runs before sizing, so it may still change the
		// items.
		closeup();
		popupowner = popupmenu;
		invoke(popupmenu, null, "menushown");
		openPopup(popupmenu, x, y, null);
	}

	private void openPopup(Object menu, int x, int y, Object parentItem) {
		int w = 0, h = 0, p = scaled(4);
		// Invisible items take no space; menus reserve room for their submenu arrow.
		for (Object item : getItems(menu)) {
			if (!getBoolean(item, "visible"))
				continue;
			Dimension d = getClass(item) == "separator" ? new Dimension(0, scaled(5)) : labelSize(item);
			w = Math.max(w, d.width + 4 * p + (getClass(item) == "menu" ? scaled(10) : 0));
			h += getClass(item) == "separator" ? d.height : d.height + p;
		}
		// With no viewport size yet, the popup counts as fitting.
		int vw = viewWidth > 0 ? viewWidth : x + w, vh = viewHeight > 0 ? viewHeight : y + h;
		// a submenu that does not fit on the right of its parent opens on the parent's left
		if (x > vw - w && parentItem != null && !openPopups.isEmpty())
			x = ((Rectangle) openPopups.get(openPopups.size() - 1)[1]).x - w;
		// Clamped into the view, plus 2 pixels for the border.
		Rectangle r = new Rectangle(Math.max(0, Math.min(x, vw - w)), Math.max(0, Math.min(y, vh - h)), w + 2, h + 2);
		openPopups.add(new Object[] { menu, r, parentItem });
		repaintNeeded = true;
	}

	/** Closes every open popup. */
	public void closeup() {
		// Drops every level at once.
		openPopups.clear();
		popupowner = null;
		repaintNeeded = true;
	}

	private void paintPopup(Object[] open) {
		Object menu = open[0];
		Rectangle r = (Rectangle) open[1];
		Rectangle savedClip = new Rectangle(painter.clip);
		painter.translate(r.x, r.y);
		painter.intersectClip(0, 0, r.width, r.height);
		frame(0, 0, r.width, r.height, cBackground, cBorder);
		int y = 1, p = scaled(4);
		// Items advance by itemHeight, the same step popupAt uses for hit tests.
		for (Object item : popupItems(menu)) {
			int ih = itemHeight(item);
			if (getClass(item) == "separator") {
				painter.setColor2(cBorder);
				painter.drawLine(p, y + ih / 2, r.width - p, y + ih / 2);
			} else {
				// Hovered enabled items and menus with an open submenu are highlighted.
				if (item == mouseinside && getBoolean(item, "enabled") || isOpen(item))
					frame(1, y, r.width - 2, ih, cHover, null);
				if (getBoolean(item, "selected")) {
					painter.setColor2(foreground(item));
					painter.fillRect(p / 2, y + ih / 2 - p / 2, p, p);
				}
				paintLabel(item, 2 * p, y, r.width - 4 * p, ih, foreground(item));
				if (getClass(item) == "menu")
					arrow(r.width - p - scaled(3), y + ih / 2, scaled(3), true);
			}
			y += ih;
		}
		painter.translate(-r.x, -r.y);
		painter.clip.setBounds(savedClip);
		painter.setScissorEnabled(true);
	}

	private List<Object> popupItems(Object menu) {
		List<Object> items = new ArrayList<>();
		// A combobox popup lists all its choices; menus skip invisible items.
		if (getClass(menu) == "combobox") {
			for (Object c : getItems(menu))
				items.add(c);
			return items;
		}
		for (Object c : getItems(menu))
			if (getBoolean(c, "visible"))
				items.add(c);
		return items;
	}

	private int itemHeight(Object item) {
		// The same heights openPopup sums: label plus scaled(4), or scaled(5) for a separator.
		return getClass(item) == "separator" ? scaled(5) : labelSize(item).height + scaled(4);
	}

	/** The open popup item at x, y, or the popup itself; null when outside every popup. */
	private Object popupAt(int x, int y, Object[] hit) {
		// Topmost first; hit[0] returns the popup entry so the caller knows which level was hit.
		for (int i = openPopups.size() - 1; i >= 0; i--) {
			Object[] open = openPopups.get(i);
			Rectangle r = (Rectangle) open[1];
			if (!r.contains(x, y))
				continue;
			hit[0] = open;
			int iy = r.y + 1;
			for (Object item : popupItems(open[0])) {
				int ih = itemHeight(item);
				if (y >= iy && y < iy + ih)
					return item;
				iy += ih;
			}
			// Inside the popup but below every item, the popup itself is returned.
			return open[0];
		}
		return null;
	}

	/** Handles a press or hover over an open popup; returns whether the point was on one. */
	private boolean handlePopupMouse(int id, int x, int y) {
		Object[] hit = new Object[1];
		Object item = popupAt(x, y, hit);
		if (hit[0] == null)
			return false;
		Object[] open = (Object[]) hit[0];
		if (item != mouseinside) {
			mouseinside = item;
			repaintNeeded = true;
		}
		// Points on the frame, separators and disabled items are consumed without action.
		if (item == null || item == open[0] || getClass(item) == "separator" || !getBoolean(item, "enabled"))
			return true;
		if (getClass(item) == "menu" && (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_PRESSED)) {
			// Hovering a menu closes deeper submenus before opening its own.
			int level = openPopups.indexOf(open);
			while (openPopups.size() > level + 1)
				openPopups.remove(openPopups.size() - 1);
			Rectangle r = (Rectangle) open[1];
			int iy = r.y + 1;
			for (Object c : popupItems(open[0])) {
				if (c == item)
					break;
				iy += itemHeight(c);
			}
			// The submenu opens at the right edge, overlapping by 2, level with its item.
			openPopup(item, r.x + r.width - 2, iy, item);
		} else if (id == MouseEvent.MOUSE_RELEASED && getClass(item) != "menu") {
			Object owner = open[0];
			// All popups close before the action runs, so the handler may open a new one.
			closeup();
			if (getClass(owner) == "combobox") {
				int index = getIndex(owner, item);
				setInteger(owner, "selected", index);
				invoke(owner, item, "action");
			} else {
				// A check box menu item toggles; one with a group always ends selected, which
				// clears the rest of its group.
				if (getClass(item) == "checkboxmenuitem")
					setBoolean(item, "selected", get(item, "group") != null || !getBoolean(item, "selected"));
				// an item without its own method reports to its menu's method, as "item"
				Object menu = getParent(item);
				// The menu's method then receives the item as its item argument.
				invoke(get(item, "action") == null && menu != null && get(menu, "action") != null ? menu : item, item, "action");
			}
		}
		return true;
	}

	// ---------------------------------------------------------------- input

	/** Offers this frame's pending input to the widgets. */
	public boolean handleInput() {
		// False when there is no dispatcher, as in a parse-only Gui.
		return dispatcher != null && dispatcher.dispatch(this);
	}

	/** The desktop-pixel origin of a widget. */
	private Point2 origin(Object component) {
		Point2 o = new Point2();
		// Adds each ancestor's bounds except the desktop's, since children are laid out relative
		// to their parent.
		for (Object c = component; c != null; c = getParent(c)) {
			Rectangle r = getRectangle(c, "bounds");
			if (r != null && c != desktop) {
				o.x += r.x;
				o.y += r.y;
			}
		}
		return o;
	}

	private static final class Point2 {
		int x, y;
	}

	/** The deepest visible, laid out widget under x, y (desktop pixels), or null. */
	private Object widgetAt(Object component, int x, int y) {
		Object[] items = getItems(component);
		String cl = getClass(component);
		if (cl == "tabbedpane") {
			Object tab = getItem(component, getInteger(component, "selected"));
			// Only a tab pane's selected content and container children are hit-tested; other
			// widgets, and minimized dialogs, are leaves.
			items = tab == null || get(tab, ":comp") == null ? new Object[0] : new Object[] { get(tab, ":comp") };
		} else if (!(cl == "panel" || cl == "dialog" || cl == "desktop" || cl == "splitpane")
				|| cl == "dialog" && getBoolean(component, "minimized"))
			items = new Object[0];
		// Backwards, so the last-painted, topmost child wins; coordinates become the child's own.
		for (int i = items.length - 1; i >= 0; i--) {
			Object c = items[i];
			Rectangle r = getRectangle(c, "bounds");
			if (r != null && getBoolean(c, "visible") && r.contains(x, y)) {
				Object found = widgetAt(c, x - r.x, y - r.y);
				// A child with nothing deeper under the point is itself the hit.
				return found != null ? found : c;
			}
		}
		return null;
	}

	private Object modalDialog() {
		Object[] items = getItems(desktop);
		// The topmost visible modal dialog, by desktop order.
		for (int i = items.length - 1; i >= 0; i--)
			if (getClass(items[i]) == "dialog" && getBoolean(items[i], "modal") && getBoolean(items[i], "visible"))
				return items[i];
		return null;
	}

	/** Handles one mouse event (logical coordinates); returns whether a widget took it. */
	public boolean handleMouse(MouseEvent e) {
		// Event coordinates are scaled to pixels like everything else in the Gui.
		int x = (int) (e.getX() * RenderUtilities.PIXEL_SCALE_FACTOR), y = (int) (e.getY() * RenderUtilities.PIXEL_SCALE_FACTOR);
		int id = e.getID();
		// Hit testing needs current bounds.
		doLayout();
		if (!openPopups.isEmpty()) {
			if (handlePopupMouse(id, x, y))
				return true;
			// A press outside every popup closes them and is consumed.
			if (id == MouseEvent.MOUSE_PRESSED) {
				closeup();
				return true;
			}
		}
		// Drags go to the pressed widget even off its bounds.
		if (id == MouseEvent.MOUSE_DRAGGED && mousePressed != null) {
			drag(mousePressed, x, y, e);
			return true;
		}
		Object hit = widgetAt(desktop, x, y);
		Object modal = modalDialog();
		// Outside a modal dialog, presses and releases are swallowed and other events are reported
		// unhandled.
		if (modal != null && !containedIn(modal, hit))
			return id == MouseEvent.MOUSE_PRESSED || id == MouseEvent.MOUSE_RELEASED;
		if (id == MouseEvent.MOUSE_MOVED || id == MouseEvent.MOUSE_ENTERED || id == MouseEvent.MOUSE_EXITED) {
			mouseX = x;
			mouseY = y;
			if (hoverTime >= TOOLTIP_DELAY)
				repaintNeeded = true;
			// Any move resets hover time; a shown tooltip disappears with one repaint.
			hoverTime = 0;
			if (hit != mouseinside) {
				Object old = mouseinside;
				mouseinside = hit;
				repaintNeeded = true;
				// The bean the mouse left hears MOUSE_EXITED.
				forwardBeanMouse(old, MouseEvent.MOUSE_EXITED, x, y, e);
			}
			return forwardBeanMouse(hit, id, x, y, e) || hit != null;
		}
		if (id == MouseEvent.MOUSE_PRESSED) {
			mousePressed = hit;
			mouseinside = hit;
			if (hit == null) {
				setFocus(null);
				return false;
			}
			// A press raises the widget's top-level ancestor before it is handled.
			raise(hit);
			// The right button or a popup trigger opens a context menu; when none is found the
			// press is handled normally.
			if (e.isPopupTrigger() || e.getButton() == MouseEvent.BUTTON3) {
				if (openContextMenu(hit, x, y))
					return true;
			}
			press(hit, x, y, e);
			return true;
		}
		if (id == MouseEvent.MOUSE_RELEASED) {
			Object pressedWidget = mousePressed;
			mousePressed = null;
			if (pressedWidget == null)
				return false;
			// Release actions run only when released over the pressed widget.
			boolean over = pressedWidget == hit;
			release(pressedWidget, over, x, y, e);
			pressPart = PART_NONE;
			repaintNeeded = true;
			return true;
		}
		return hit != null;
	}

	/** Brings the top-level widget holding component to the front of the desktop. */
	private void raise(Object component) {
		Object top = component;
		// Climbs to the desktop's child holding the widget.
		while (getParent(top) != null && getParent(top) != desktop)
			top = getParent(top);
		// Nothing to do outside the desktop or when it is already last, and so topmost.
		if (getParent(top) != desktop || get(top, ":next") == null)
			return;
		Object first = get(desktop, ":comp");
		if (first == top) {
			set(desktop, ":comp", get(top, ":next"));
		} else {
			for (Object c = first; c != null; c = get(c, ":next"))
				if (get(c, ":next") == top) {
					set(c, ":next", get(top, ":next"));
					break;
				}
		}
		set(top, ":next", null);
		Object last = get(desktop, ":comp");
		// Appends at the end, so it paints last and wins hit tests.
		while (get(last, ":next") != null)
			last = get(last, ":next");
		set(last, ":next", top);
		repaintNeeded = true;
	}

	/** Opens the popup menu of the widget or its nearest ancestor. */
	private boolean openContextMenu(Object component, int x, int y) {
		for (Object c = component; c != null; c = getParent(c)) {
			Object bean = get(c, "bean");
			Point2 o = origin(c);
			// At each level a custom widget gets first chance, then that level's popup menu; the
			// nearest ancestor wins.
			if (bean instanceof Widget && ((Widget) bean).handlePopUp(x - o.x, y - o.y))
				return true;
			Object menu = get(c, "popupmenu");
			if (menu != null) {
				// The invoker property tells the menu's handlers which widget was clicked.
				putProperty(menu, "invoker", component);
				popupPopup(menu, x, y);
				return true;
			}
		}
		return false;
	}

	/** Passes a mouse event to a custom widget; only clicks carry a click count. */
	private boolean forwardBeanMouse(Object component, int id, int x, int y, MouseEvent e) {
		Object bean = component == null ? null : get(component, "bean");
		if (!(bean instanceof Widget))
			return false;
		Point2 o = origin(component);
		// Click count only for MOUSE_CLICKED, 0 otherwise.
		int clicks = id == MouseEvent.MOUSE_CLICKED ? e.getClickCount() : 0;
		return ((Widget) bean).handleMouseEvent(x - o.x, y - o.y, clicks, id, e.getButton(),
				e.isShiftDown(), e.isControlDown(), e.isAltDown());
	}

	private void press(Object component, int x, int y, MouseEvent e) {
		String cl = getClass(component);
		Point2 o = origin(component);
		Rectangle r = getRectangle(component, "bounds");
		int lx = x - o.x, ly = y - o.y;
		pressX = x;
		pressY = y;
		// A copy of the bounds, so later drags compute from the press state.
		pressBounds = new Rectangle(r);
		pressPart = PART_NONE;
		// Focus moves only to enabled focusable widgets; a press on anything else keeps the
		// current focus.
		if (getBoolean(component, "enabled") && isFocusable(cl))
			setFocus(component);
		if (!getBoolean(component, "enabled"))
			return;
		if (cl == "dialog") {
			int th = titleHeight(component);
			if (ly < th) {
				int bx = r.width - th;
				// Close is the rightmost title square; iconify is the square left of close, or the
				// rightmost one when the dialog is not closable.
				if (getBoolean(component, "closable") && lx >= bx) {
					pressPart = PART_CLOSE;
					return;
				}
				if (getBoolean(component, "closable"))
					bx -= th;
				if (getBoolean(component, "iconifiable") && lx >= bx && lx < bx + th) {
					pressPart = PART_ICONIFY;
					return;
				}
				// A lockobject property keeps the dialog from being dragged by its title.
				if (getProperty(component, "lockobject") == null)
					pressPart = PART_TITLE;
			} else if (getBoolean(component, "resizable") && lx > r.width - scaled(10) && ly > r.height - scaled(10))
				pressPart = PART_RESIZE;
		} else if (cl == "slider") {
			// A press on a slider jumps the knob to the pointer right away.
			pressPart = PART_KNOB;
			drag(component, x, y, e);
		} else if (cl == "spinbox") {
			// The rightmost square holds the spin buttons, top half up, bottom half down.
			if (lx >= r.width - r.height)
				pressPart = ly < r.height / 2 ? PART_UP : PART_DOWN;
			else
				setCaret(component, lx, false);
		} else if (cl == "splitpane") {
			pressPart = PART_DIVIDER;
		} else if (cl == "textfield" || cl == "passwordfield") {
			setCaret(component, lx, e.isShiftDown());
		} else if (cl == "combobox") {
			// The popup list opens right below the field, in desktop pixels.
			Rectangle b = new Rectangle(o.x, o.y + r.height, r.width, 0);
			openPopup(component, b.x, b.y, null);
			popupowner = component;
		} else if (cl == "tabbedpane") {
			int tx = 0, th = lineHeight(component) + scaled(4);
			Object[] tabs = getItems(component);
			for (int i = 0; i < tabs.length && ly < th; i++) {
				// Tab widths match paint: label width plus 2p.
				int tw = labelSize(tabs[i]).width + scaled(8);
				if (lx >= tx && lx < tx + tw) {
					setInteger(component, "selected", i);
					invoke(component, tabs[i], "action");
					break;
				}
				tx += tw;
			}
		} else if (cl == "list" || cl == "tree" || cl == "table") {
			int ry = scaled(4) - scrollOffset(component, r.height);
			for (Object item : visibleRows(component)) {
				int rh = labelSize(item).height + scaled(2);
				if (ly >= ry && ly < ry + rh) {
					// In trees the area left of the label, up to one indent step past the row's
					// depth, toggles expansion.
					if (cl == "tree" && get(item, ":comp") != null && lx < scaled(4) + (depth(component, item) + 1) * scaled(12)) {
						setBoolean(item, "expanded", !getBoolean(item, "expanded"));
					} else {
						// Ctrl adds or toggles only when selection is not single; otherwise every
						// row is cleared first.
						boolean multiple = getChoice(component, "selection") != "single" && e.isControlDown();
						if (!multiple)
							for (Object other : visibleRows(component))
								set(other, "selected", null);
						setBoolean(item, "selected", !multiple || !getBoolean(item, "selected"));
						// Double clicks fire perform, single ones action, with the row as item.
						invoke(component, item, e.getClickCount() > 1 ? "perform" : "action");
					}
					break;
				}
				ry += rh;
			}
		} else if (cl == "menubar") {
			int mx = 0;
			for (Object menu : getItems(component)) {
				// Menu widths match paint; the popup opens below the bar under its menu.
				int mw = labelSize(menu).width + scaled(8);
				if (lx >= mx && lx < mx + mw) {
					closeup();
					popupowner = menu;
					openPopup(menu, o.x + mx, o.y + r.height, menu);
					break;
				}
				mx += mw;
			}
		}
		// Beans hear the press after the built-in handling.
		forwardBeanMouse(component, MouseEvent.MOUSE_PRESSED, x, y, e);
		repaintNeeded = true;
	}

	private static boolean isFocusable(String cl) {
		return cl == "textfield" || cl == "passwordfield" || cl == "textarea" || cl == "spinbox" || cl == "list"
				|| cl == "tree" || cl == "table" || cl == "slider" || cl == "bean" || cl == "button"
				|| cl == "checkbox" || cl == "togglebutton" || cl == "combobox";
	}

	private void drag(Object component, int x, int y, MouseEvent e) {
		String cl = getClass(component);
		Rectangle r = getRectangle(component, "bounds");
		Point2 o = origin(component);
		if (pressPart == PART_TITLE) {
			set(component, ":anchor", null); // a pinned widget is anchored again where it is dropped
			// Moves from the bounds at press time by the pointer offset; clearing :anchor lets
			// release re-anchor a pinned dialog.
			r.setLocation(pressBounds.x + x - pressX, pressBounds.y + y - pressY);
			layoutNeeded = true;
		} else if (pressPart == PART_RESIZE) {
			Dimension min = computeSize(component);
			// Resizing keeps at least half the preferred width and two title heights.
			r.setSize(Math.max(min.width / 2, pressBounds.width + x - pressX), Math.max(titleHeight(component) * 2, pressBounds.height + y - pressY));
			layoutNeeded = true;
		} else if (pressPart == PART_KNOB && cl == "slider") {
			boolean vertical = getChoice(component, "orientation") == "vertical";
			int k = scaled(8);
			// Pointer position along the track as 0..1, centred on the knob: width 108, k 8 and
			// the pointer 54 pixels in give (54 - 4) / 100 = 0.5.
			double f = vertical ? 1 - (double) (y - o.y - k / 2) / Math.max(1, r.height - k) : (double) (x - o.x - k / 2) / Math.max(1, r.width - k);
			f = Math.max(0, Math.min(1, f));
			double min = getDouble(component, "minimum"), max = getDouble(component, "maximum");
			double unit = getDouble(component, "unit");
			double v = min + f * (max - min);
			// Snaps to unit steps from min: min 0, unit 5 and raw 52 become 50.
			if (unit > 0)
				v = Math.max(min, Math.min(max, min + Math.round((v - min) / unit) * unit));
			// action fires only when the value changed.
			if (v != getDouble(component, "value")) {
				setDouble(component, "value", v);
				invoke(component, null, "action");
			}
		} else if (pressPart == PART_DIVIDER) {
			boolean horizontal = getChoice(component, "orientation") == "horizontal";
			// The divider follows the pointer relative to the pane.
			setInteger(component, "divider", horizontal ? x - o.x : y - o.y);
		} else if (cl == "textfield" || cl == "passwordfield") {
			setCaret(component, x - o.x, true);
		} else {
			forwardBeanMouse(component, MouseEvent.MOUSE_DRAGGED, x, y, e);
		}
		repaintNeeded = true;
	}

	private void release(Object component, boolean over, int x, int y, MouseEvent e) {
		String cl = getClass(component);
		forwardBeanMouse(component, MouseEvent.MOUSE_RELEASED, x, y, e);
		// A pinned widget dropped after a title drag gets its new world anchor.
		if (pressPart == PART_TITLE && getProperty(component, "pintoworld") != null)
			handleWorldCamera();
		// The bean always hears the release; built-in actions need the pointer still over the
		// widget and the widget enabled.
		if (!over || !getBoolean(component, "enabled"))
			return;
		if (cl == "button") {
			invoke(component, null, "action");
		} else if (cl == "togglebutton" || cl == "checkbox") {
			// Grouped buttons always end selected, like radio buttons; ungrouped ones toggle.
			setBoolean(component, "selected", get(component, "group") != null || !getBoolean(component, "selected"));
			invoke(component, null, "action");
		} else if (cl == "dialog" && pressPart == PART_CLOSE) {
			// A bound close method wins; otherwise the default handler runs, or else the dialog is
			// removed.
			if (!invoke(component, null, "close")) {
				if (defaultHandler != null)
					defaultHandler.onDialogClose(component);
				else
					remove(component);
			}
		} else if (cl == "dialog" && pressPart == PART_ICONIFY) {
			setDialogMinimized(component, !getBoolean(component, "minimized"));
		} else if (cl == "spinbox" && (pressPart == PART_UP || pressPart == PART_DOWN)) {
			spin(component, pressPart == PART_UP ? 1 : -1);
		}
		if (e.getClickCount() > 0)
			forwardBeanMouse(component, MouseEvent.MOUSE_CLICKED, x, y, e);
	}

	private void spin(Object spinbox, int direction) {
		double v = getDouble(spinbox, "value") + direction * getDouble(spinbox, "step");
		// Clamped to the range; action fires only when the value changed.
		v = Math.max(getDouble(spinbox, "minimum"), Math.min(getDouble(spinbox, "maximum"), v));
		if (v != getDouble(spinbox, "value")) {
			setDouble(spinbox, "value", v);
			invoke(spinbox, null, "action");
		}
	}

	private void setCaret(Object component, int x, boolean extend) {
		String text = getString(component, "text", "");
		Font f = getFont(component);
		int i = 0;
		// The caret goes before the first character whose middle lies right of x less scaled(2).
		// Example with 10-pixel characters in "ab" and x - scaled(2) = 14: after a, 10 - 5 < 14,
		// so i becomes 1; after b, 20 - 5 is not, so the caret stops at 1.
		while (i < text.length() && f.stringWidth(text.substring(0, i + 1)) - f.charWidth(text.charAt(i)) / 2 < x - scaled(2))
			i++;
		set(component, "end", i);
		// Without extend the selection collapses to the caret.
		if (!extend)
			set(component, "start", i);
		repaintNeeded = true;
	}

	/** Wheel over a slider, spin box or custom widget; x, y are desktop pixels. */
	public boolean handleMouseWheel(int x, int y, int delta) {
		// Wheel events are eaten while a popup is open.
		if (!openPopups.isEmpty())
			return true;
		doLayout();
		Object hit = widgetAt(desktop, x, y);
		if (hit == null)
			return false;
		String cl = getClass(hit);
		if (cl == "slider" && getBoolean(hit, "enabled")) {
			double unit = getDouble(hit, "unit");
			// Wheel up, a negative delta, raises the value by unit per notch.
			double v = Math.max(getDouble(hit, "minimum"), Math.min(getDouble(hit, "maximum"), getDouble(hit, "value") - delta * unit));
			setDouble(hit, "value", v);
			invoke(hit, null, "action");
		} else if (cl == "spinbox" && getBoolean(hit, "enabled")) {
			spin(hit, delta < 0 ? 1 : -1);
		} else if (cl == "textarea" || cl == "list" || cl == "tree" || cl == "table") {
			int view = getRectangle(hit, "bounds").height;
			int max = Math.max(0, contentHeight(hit) - view);
			// Three lines per notch, clamped to the scrollable range.
			int v = Math.max(0, Math.min(max, scrollOffset(hit, view) + delta * 3 * lineHeight(hit)));
			// a text area scrolled to its end follows new text again
			set(hit, ":scroll", cl == "textarea" && v == max ? null : (Object) v);
			repaintNeeded = true;
		} else if (get(hit, "bean") instanceof Widget) {
			Point2 o = origin(hit);
			((Widget) get(hit, "bean")).handleMouseWheel(x - o.x, y - o.y, delta);
		}
		return true;
	}

	/** The full height of a text area's lines or a list's rows, padding included. */
	private int contentHeight(Object component) {
		// Includes 2p padding, matching the offset used in paint.
		if (getClass(component) == "textarea")
			return getString(component, "text", "").split("\n", -1).length * lineHeight(component) + scaled(8);
		int h = scaled(8);
		for (Object item : visibleRows(component))
			h += labelSize(item).height + scaled(2);
		return h;
	}

	/**
	 * How far a text area or list is scrolled, in pixels. Unscrolled text areas show their end,
	 * so appended text stays in view.
	 */
	private int scrollOffset(Object component, int view) {
		int max = Math.max(0, contentHeight(component) - view);
		Object v = get(component, ":scroll");
		// Without a stored offset a text area shows its end and a list its top; the result is
		// clamped to the current range.
		int offset = v == null ? (getClass(component) == "textarea" ? max : 0) : (Integer) v;
		return Math.max(0, Math.min(max, offset));
	}

	/** Offers a gesture to the focused custom widget. */
	public boolean handleGesture(GestureEvent gesture) {
		Object bean = focus == null ? null : get(focus, "bean");
		// Only the focused custom widget sees gestures.
		return bean instanceof Widget && ((Widget) bean).handleGesture(gesture);
	}

	/** A key press for the focused widget or the open popup. */
	public boolean handleKey(int keyCode, boolean shift, boolean control, boolean alt, boolean meta) {
		if (!openPopups.isEmpty()) {
			// While a popup is open every key is consumed; Escape closes it.
			if (keyCode == KeyEvent.VK_ESCAPE)
				closeup();
			return true;
		}
		if (focus == null || !getBoolean(focus, "enabled"))
			return false;
		String cl = getClass(focus);
		char ch = keyChar(keyCode, shift);
		Object bean = get(focus, "bean");
		// A focused custom widget gets every key, with alt and meta passed as AWT masks.
		if (bean instanceof Widget)
			return ((Widget) bean).handleKeyEvent(ch, keyCode, KeyEvent.KEY_PRESSED, shift, control,
					(alt ? KeyEvent.ALT_DOWN_MASK : 0) | (meta ? KeyEvent.META_DOWN_MASK : 0));
		if (cl == "textfield" || cl == "passwordfield" || cl == "textarea" || cl == "spinbox" || cl == "combobox") {
			if (cl == "spinbox" && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)) {
				spin(focus, keyCode == KeyEvent.VK_UP ? 1 : -1);
				return true;
			}
			// Combo and spin boxes are edited as text.
			return editText(focus, keyCode, ch, shift, control);
		}
		// Space or Enter acts like a click.
		if ((cl == "button" || cl == "checkbox" || cl == "togglebutton") && (keyCode == KeyEvent.VK_SPACE || keyCode == KeyEvent.VK_ENTER)) {
			if (cl != "button")
				setBoolean(focus, "selected", get(focus, "group") != null || !getBoolean(focus, "selected"));
			invoke(focus, null, "action");
			return true;
		}
		if (cl == "slider" && (keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_RIGHT || keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)) {
			// Left and down lower by unit, right and up raise, clamped to the range.
			int d = keyCode == KeyEvent.VK_LEFT || keyCode == KeyEvent.VK_DOWN ? -1 : 1;
			double v = Math.max(getDouble(focus, "minimum"), Math.min(getDouble(focus, "maximum"), getDouble(focus, "value") + d * getDouble(focus, "unit")));
			setDouble(focus, "value", v);
			invoke(focus, null, "action");
			return true;
		}
		if ((cl == "list" || cl == "tree" || cl == "table") && (keyCode == KeyEvent.VK_UP || keyCode == KeyEvent.VK_DOWN)) {
			List<Object> rows = visibleRows(focus);
			int index = -1;
			// index ends at the last selected row. With none selected both arrows select row 0,
			// since Up gives max(0, -2) = 0.
			for (int i = 0; i < rows.size(); i++)
				if (getBoolean(rows.get(i), "selected"))
					index = i;
			int next = Math.max(0, Math.min(rows.size() - 1, index + (keyCode == KeyEvent.VK_UP ? -1 : 1)));
			// No action when the selection would not move.
			if (!rows.isEmpty() && next != index) {
				for (Object row : rows)
					set(row, "selected", null);
				setBoolean(rows.get(next), "selected", true);
				invoke(focus, rows.get(next), "action");
			}
			return true;
		}
		return false;
	}

	/** The character a key code types, or 0. */
	private static char keyChar(int keyCode, boolean shift) {
		// A fixed US-style layout, not the system keyboard: VK_A..VK_Z equal 'A'..'Z' and
		// VK_0..VK_9 equal '0'..'9', so codes map straight to characters, and shifted digits index
		// the symbol row.
		if (keyCode >= KeyEvent.VK_A && keyCode <= KeyEvent.VK_Z)
			return (char) (shift ? keyCode : Character.toLowerCase(keyCode));
		if (keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)
			return shift ? ")!@#$%^&*(".charAt(keyCode - KeyEvent.VK_0) : (char) keyCode;
		if (keyCode >= KeyEvent.VK_NUMPAD0 && keyCode <= KeyEvent.VK_NUMPAD9)
			return (char) ('0' + keyCode - KeyEvent.VK_NUMPAD0);
		switch (keyCode) {
		case KeyEvent.VK_SPACE: return ' ';
		case KeyEvent.VK_COMMA: return shift ? '<' : ',';
		case KeyEvent.VK_PERIOD: return shift ? '>' : '.';
		case KeyEvent.VK_DECIMAL: return '.';
		case KeyEvent.VK_SLASH: return shift ? '?' : '/';
		case KeyEvent.VK_DIVIDE: return '/';
		case KeyEvent.VK_SEMICOLON: return shift ? ':' : ';';
		case KeyEvent.VK_QUOTE: return shift ? '"' : '\'';
		case KeyEvent.VK_OPEN_BRACKET: return shift ? '{' : '[';
		case KeyEvent.VK_CLOSE_BRACKET: return shift ? '}' : ']';
		case KeyEvent.VK_BACK_SLASH: return shift ? '|' : '\\';
		case KeyEvent.VK_MINUS: return shift ? '_' : '-';
		case KeyEvent.VK_SUBTRACT: return '-';
		case KeyEvent.VK_EQUALS: return shift ? '+' : '=';
		case KeyEvent.VK_ADD: return '+';
		case KeyEvent.VK_MULTIPLY: return '*';
		case KeyEvent.VK_BACK_QUOTE: return shift ? '~' : '`';
		default: return 0;
		}
	}

	/** Edits the focused text widget; Enter fires "action" (a new line in a text area). */
	private boolean editText(Object component, int keyCode, char ch, boolean shift, boolean control) {
		String text = getString(component, "text", "");
		int start = Math.min(getInteger(component, "start"), text.length()), end = Math.min(getInteger(component, "end"), text.length());
		// from and to order the selection, which may run backwards.
		int from = Math.min(start, end), to = Math.max(start, end);
		boolean editable = getBoolean(component, "editable");
		String cl = getClass(component);
		String insert = null;
		int caret = end;
		switch (keyCode) {
		case KeyEvent.VK_LEFT:
			// Arrow, Home and End move the caret end; start follows unless shift extends the
			// selection.
			caret = Math.max(0, end - 1);
			break;
		case KeyEvent.VK_RIGHT:
			caret = Math.min(text.length(), end + 1);
			break;
		case KeyEvent.VK_HOME:
			caret = 0;
			break;
		case KeyEvent.VK_END:
			caret = text.length();
			break;
		case KeyEvent.VK_BACK_SPACE:
			if (!editable)
				return true;
			// Backspace without a selection deletes the character before the caret; Delete removes
			// the one after.
			if (from == to && from > 0)
				from--;
			insert = "";
			break;
		case KeyEvent.VK_DELETE:
			if (!editable)
				return true;
			if (from == to && to < text.length())
				to++;
			insert = "";
			break;
		case KeyEvent.VK_ENTER:
			// Enter in an editable text area inserts a newline; elsewhere it commits a spin box's
			// text and fires action.
			if (cl == "textarea" && editable) {
				insert = "\n";
				break;
			}
			if (cl == "spinbox")
				commitSpinText(component);
			invoke(component, null, "action");
			return true;
		default:
			// Ctrl-A selects all; other control combinations and keys without a character are not
			// handled.
			if (control && keyCode == KeyEvent.VK_A) {
				set(component, "start", 0);
				set(component, "end", text.length());
				repaintNeeded = true;
				return true;
			}
			if (ch == 0 || !editable || control)
				return false;
			insert = String.valueOf(ch);
		}
		if (insert != null) {
			// Replaces the selection: "hello" with 1..3 selected and 'X' typed gives "hXlo" with
			// the caret at 2.
			text = text.substring(0, from) + insert + text.substring(to);
			caret = from + insert.length();
			set(component, "text", text);
			set(component, "start", caret);
			set(component, "end", caret);
			// Each edit fires perform, except in spin boxes, which commit on Enter.
			if (cl != "spinbox")
				invoke(component, null, "perform");
		} else {
			set(component, "end", caret);
			if (!shift)
				set(component, "start", caret);
		}
		// Flags relayout and repaint, since set alone does not.
		changed(component);
		return true;
	}

	private void commitSpinText(Object spinbox) {
		try {
			double v = Double.parseDouble(getString(spinbox, "text", "").trim());
			// Valid text is clamped and stored through setDouble, which rewrites the text; invalid
			// text reverts to the current value.
			v = Math.max(getDouble(spinbox, "minimum"), Math.min(getDouble(spinbox, "maximum"), v));
			setDouble(spinbox, "value", v);
		} catch (NumberFormatException e) {
			set(spinbox, "text", formatNumber(getDouble(spinbox, "value")));
		}
	}

	// ---------------------------------------------------------------- custom widgets

	/**
	 * Base of custom widgets hosted by a "bean" widget (canvases, plotters). The Gui calls
	 * update, paint and the handle methods with coordinates relative to the widget, in pixels.
	 */
	public static class Widget {
		/** The hosting "bean" widget. */
		public Object component;
		protected Gui gui;
		/**
		 * The host's size in pixels as last set by setBounds; 0 until the first layout.
		 */
		protected int width, height;
		/** The widget's bounds within its parent, in pixels. */
		protected final Rectangle bounds = new Rectangle();

		public Widget() {
			// Picks up the current Gui and, during XML bean creation, the host being built;
			// otherwise component stays null until setComponent binds it.
			gui = current;
			component = pendingBeanComponent;
		}

		public void setGui(Gui gui) {
			this.gui = gui;
		}

		public Gui getGui() {
			return gui;
		}

		/** Called after a script reset; does nothing unless overridden. */
		public void reset() {
		}

		public void update(float delta, boolean parentValid) {
		}

		public void paint(GLPainter painter) {
		}

		public void dispose(GLPainter painter) {
		}

		public String getBeanClassName() {
			// The runtime class name, so subclasses report themselves.
			return getClass().getName();
		}

		public boolean handleGesture(GestureEvent gesture) {
			return false;
		}

		public boolean handleMouseWheel(int x, int y, int wheel) {
			return false;
		}

		public boolean handleMouseEvent(int x, int y, int clickCount, int evtType, int button, boolean shift,
				boolean control, boolean alt) {
			return false;
		}

		public boolean handleKeyEvent(int key, int keyCode, int evtType, boolean shift, boolean control, int mod) {
			return false;
		}

		public boolean handlePopUp(int x, int y) {
			return false;
		}

		public void setBounds(Rectangle bounds) {
			// Copies the values, so the caller's Rectangle is not kept.
			this.bounds.setBounds(bounds);
			width = bounds.width;
			height = bounds.height;
		}

		public Dimension getPreferredSize() {
			// Defaults to the current size, so before the first setBounds it is 0 by 0.
			return new Dimension(width, height);
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/** Sets the hosting widget's text; custom widgets read it as their input. */
		public void setText(String text) {
			// Ignored until the widget has both a Gui and a host.
			if (gui != null && component != null)
				gui.setString(component, "text", text);
		}
	}
}
