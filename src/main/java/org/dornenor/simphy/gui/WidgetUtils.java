package org.dornenor.simphy.gui;

import java.awt.AWTKeyStroke;
import java.awt.Font;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dornenor.simphy.gfx.Color;

/**
 * Static helpers for reading component property chains, keystrokes, fonts and item lists.
 */
public class WidgetUtils {

  /**
   * This logger both controls isDebug and receives warnings about unknown key codes.
   */
  private static final Logger LOGGER = Logger.getLogger("thinletcommons");

  /**
   * Returns true if debugging is enabled.
   */
  private static final boolean isDebug() {
    return LOGGER.isLoggable(Level.FINE);
  }

  /**
   * Maps java key event codes to their resp. description name.
   */
  private static HashMap keyNameMap = new HashMap();

  static {
    Field[] fields = KeyEvent.class.getDeclaredFields();
    for (int i = 0; i < fields.length; i++) {
      Field field = fields[i];
      // Adding PUBLIC and STATIC and testing for non-zero accepts a field with either modifier.
      // The VK_ prefix limits the scan to key code constants.
      if ((field.getModifiers() & (Modifier.PUBLIC + Modifier.STATIC)) != 0
              && field.getName().startsWith("VK_")) {
        try {
          int keyCode = field.getInt(null);
          // "VK_ENTER" is stored as "ENTER". When several constants share a code, the one
          // reflected last wins.
          String name = field.getName().substring(3);
          WidgetUtils.keyNameMap.put(new Integer(keyCode), name);
        } catch (IllegalAccessException e) {
          // ignore
        }
      }
    }
  }

  /**
   * Returns a Component property value by walking its property entries.
   *
   * @param component Component
   * @param property Property to return the value for.
   * @return Property value.
   */
  static Object getProperty(Object component, String property) {
    // A component is a chain of Object[3] entries: key, value, next entry. The first matching key
    // wins. Null means the key is absent or its value is null.
    Object[] entry = (Object[]) component;
    while (entry != null) {
      if (property.equals(entry[0])) {
        return entry[1];
      }
      entry = (Object[]) entry[2];
    }
    return null;
  }

  /**
   * Returns the color of a Component.
   */
  public static Color getColor(Object component, String key) {
    return (Color) getProperty(component, key);
  }

  /**
   * Returns the font to be used to draw the text of this Component. If the
   * <code>font</code> property is null, the component's GUI instance's
   * default font is returned.
   */
  public static Font getFontOrDefault(Gui gui, Object comp, String key) {
    Font font = getFont(comp, key);
    if (font == null) {
      font = gui.getFont().getTextRenderer().getFont();
    }
    return font;
  }

  /**
   * Returns the font stored under the given property, or null.
   */
  public static Font getFont(Object component, String key) {
    return (Font) getProperty(component, key);
  }

  /**
   * Returns an AWTKeyStroke associated with the given property.
   */
  public static AWTKeyStroke getKeyStroke(Object comp, String key) {
    Object keyStroke = getProperty(comp, key);
    if (keyStroke != null) {
      long value = ((Long) keyStroke).longValue();
      // The packed Long keeps the key code in the low 16 bits and the modifiers from bit 32 up.
      // Bits 16 to 31 are ignored. Modifiers 2 with key 65 is 0x0000000200000041.
      int keyCode = (int) (value & 0x0000FFFF);
      int modifiers = (int) (value >> 32);
      return AWTKeyStroke.getAWTKeyStroke(keyCode, modifiers);
    } else {
      return null;
    }
  }

  /**
   * Parses a font specification of the format:
   * <pre>
   *   spec ::= FontSpec*
   *   FontSpec ::= [BOLD | ITALIC | FontName | FontSize]
   *   BOLD ::= 'bold'
   *   ITALIC ::= 'italic'
   *   FontName ::= [a-zA-Z]+
   *   FontSize ::= INT
   *   </pre>
   *
   * <p>Tokens are used with default value if not specified.
   *
   * <p>Several name tokens are joined with single spaces.
   *
   * <p>Do not use any numbers in the font name. This will be interpreted
   * as a font size.
   */
  public static Font parseFont(Gui gui, String spec) {
    Font defaultFont = gui.getFont().getTextRenderer().getFont();
    boolean bold = false;
    boolean italic = false;
    String name = null;
    int size = 0;
    // "bold Dialog Input 14" gives name "Dialog Input", bold, size 14. A later number replaces an
    // earlier one. A missing name or a size of 0 falls back to the Gui default font, so an empty
    // spec yields that font in plain style.
    StringTokenizer tokenizer = new StringTokenizer(spec);
    while (tokenizer.hasMoreTokens()) {
      String token = tokenizer.nextToken();
      if ("bold".equalsIgnoreCase(token)) {
        bold = true;
      } else if ("italic".equalsIgnoreCase(token)) {
        italic = true;
      } else {
        try {
          size = Integer.parseInt(token);
        } catch (NumberFormatException e) {
          name = (name == null) ? token : (name + " " + token);
        }
      }
    }
    name = (name != null) ? name : defaultFont.getName();
    size = (size != 0) ? size : defaultFont.getSize();
    int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
    return new Font(name, style, size);
  }

  public static String keyStrokeToString(AWTKeyStroke keyStroke) {
    StringBuffer sbuf = new StringBuffer();
    int modifiers = keyStroke.getModifiers();
    // Both the extended *_DOWN_MASK and the old *_MASK bits are checked, so either style prints
    // the same. The order is alt, altGraph, meta, ctrl, shift.
    if ((modifiers & InputEvent.ALT_DOWN_MASK) != 0
            || (modifiers & KeyEvent.ALT_MASK) != 0) {
      sbuf.append("alt ");
    }
    if ((modifiers & InputEvent.ALT_GRAPH_DOWN_MASK) != 0
            || (modifiers & KeyEvent.ALT_GRAPH_MASK) != 0) {
      sbuf.append("altGraph ");
    }
    if ((modifiers & InputEvent.META_DOWN_MASK) != 0
            || (modifiers & KeyEvent.META_MASK) != 0) {
      sbuf.append("meta ");
    }
    if ((modifiers & InputEvent.CTRL_DOWN_MASK) != 0
            || (modifiers & KeyEvent.CTRL_MASK) != 0) {
      sbuf.append("ctrl ");
    }
    if ((modifiers & InputEvent.SHIFT_DOWN_MASK) != 0
            || (modifiers & KeyEvent.SHIFT_MASK) != 0) {
      sbuf.append("shift ");
    }
    sbuf.append(keyCodeName(keyStroke.getKeyCode()));
    return sbuf.toString();
  }

  public static String keyCodeName(int keyCode) {
    String name = (String) keyNameMap.get(new Integer(keyCode));
    if (name == null) {
      /* should never happen if KeyEvent fields follow specification */
      LOGGER.warning("KeyEvent field for keyCode " + keyCode + " not found!" +
              " Returning default description.");
      // Falls back to AWT's display text for the code.
      return KeyEvent.getKeyText(keyCode);
    }
    return name;
  }

  public static Enumeration bindingKeys(Object component) {

    Object bindings = getProperty(component, ":bind");
    // Without a ":bind" table an empty enumeration is returned, never null.
    return (bindings != null) ? ((Hashtable) bindings).keys()
            : new Enumeration() {
              @Override
              public boolean hasMoreElements() {
                return false;
              }

              @Override
              public Object nextElement() {
                throw new NoSuchElementException("empty enumeration");
              }
            };
  }

  public static Object[] getAllItems(Gui gui, Object comp) {
    // For a tree, items at every depth are gathered into a set, so their order is lost. Other
    // components return only their direct items.
    if (Gui.getClass(comp).equals("tree")) {
      Set allNodes = new HashSet();
      collectTreeNodes(gui, comp, allNodes);
      return allNodes.toArray(new Object[allNodes.size()]);
    }
    return Gui.getItems(comp);
  }

  public static int indexOf(Gui gui, Object comp, Object obj) {
    Object[] objs = Gui.getItems(comp);
    for (int i = 0; i < objs.length; ++i) {
      if (obj == objs[i]) {
        return i;
      }
    }
    return -1;
  }

  /**
   * Selects obj and deselects every other item. If obj is not among them, everything ends
   * deselected.
   */
  public static void selectOnly(Gui gui, Object comp, Object obj) {
    Object[] nodes = WidgetUtils.getAllItems(gui, comp);
    if (nodes != null) {
      for (int i = 0; i < nodes.length; ++i) {
        gui.setBoolean(nodes[i], "selected", (nodes[i] == obj));
      }
    }
  }

  public static int countComponents(Gui gui, Object root) {
    class CountVisitor implements ComponentTraverser.Visitor {
      int count = 0;

      @Override
      public boolean enter(Object component, int depth) {
        ++count;
        return true;
      }

      @Override
      public void exit(Object component, int depth) {
        // nothing
      }
    }
    CountVisitor visitor = new CountVisitor();
    ComponentTraverser traverser = new ComponentTraverser();
    // The count includes the root, headers and popup menus, but not items marked "skip_traversing"
    // or their children.
    traverser.traverse(gui, root, visitor);
    return visitor.count;
  }

  public static String describe(Object component) {
    if (component == null) {
      return "null component";
    }
    StringBuffer sbuf = new StringBuffer("[");
    String clazz = Gui.getClass(component);
    if (clazz == null) {
      sbuf.append("not a component: ").append(component.toString());
    } else {
      sbuf.append(clazz);
      String name = (String) getProperty(component, "name");
      if (name != null) {
        sbuf.append(':').append(name);
      }
    }
    sbuf.append(']');
    return sbuf.toString();
  }

  private static void collectTreeNodes(Gui gui, Object node, Set nodes) {
    Object[] items = Gui.getItems(node);
    nodes.addAll(Arrays.asList(items));
    for (int i = 0; i < items.length; ++i) {
      // Only "node" children are descended into.
      if (Gui.getClass(items[i]).equals("node")) {
        collectTreeNodes(gui, items[i], nodes);
      }
    }
  }
}
