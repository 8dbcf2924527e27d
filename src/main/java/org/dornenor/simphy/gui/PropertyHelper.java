/*
 * Reads and writes widget attributes of a Gui by name, converting between each attribute's
 * declared type and the strings edited in a property sheet. getProperty and setProperty both look
 * the attribute up in AttributeRegistry by the widget's class, then switch on its type. Most
 * methods go through the static gui field, so setGui must be called first. Writes may also update
 * GuiManager's global variables, fire a widget's action handler or refresh the side panel, and
 * they end with a repaint.
 */
package org.dornenor.simphy.gui;

import java.awt.AWTKeyStroke;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gfx.Color;
import org.dornenor.simphy.gfx.Font;
import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.renderer.RenderUtilities;
import org.dornenor.simphy.scripting.ScriptManager;
import org.dornenor.simphy.utilities.ColorUtilities;
import org.dornenor.simphy.utilities.TextUtils;

public class PropertyHelper {
	private static final Logger logger = Logger.getLogger("thing");
	private static final boolean isLogging() { return logger.isLoggable(Level.FINE); }

	/**
	 * Read by most methods here; while it is null they throw NullPointerException.
	 */
	public static Gui gui;

	/**
	 * When false, reading the text attribute of a list or combobox yields its items joined by
	 * commas instead of the stored text.
	 */
	static public boolean textMode = false;

	public static void setGui(Gui gui) {
		PropertyHelper.gui = gui;
	}

	public static Object getProperty(Object guiComp, AttributeRegistry.Attribute attribute) {
		String name = attribute.getName();
		switch (attribute.getType()) {
			case AttributeRegistry.STRING:
				// A missing text reads as an empty string rather than null.
				if(!textMode && "text" == attribute.getName()) {
					if(gui.getString(guiComp, "text") == null)
						return "";
					return getItemsText(guiComp);
				}else
					return gui.getString(guiComp, name);
			case AttributeRegistry.INTEGER:
				final float PIXEL_SCALE_FACTOR = RenderUtilities.PIXEL_SCALE_FACTOR;
				// Layout sizes are stored in scaled pixels and reported unscaled. A stored width
				// of 300 at factor 1.5 reads back as 200, and any fraction is truncated.
				if (name == "gap"
						|| name == "left"
						|| name == "right"
						|| name == "top"
						|| name == "bottom"
						|| name == "divider"
						|| name == "width"
						|| name == "height")
					return (int)(gui.getInteger(guiComp, name) / PIXEL_SCALE_FACTOR);
				else
					return gui.getInteger(guiComp, name);
			case AttributeRegistry.BOOLEAN:
				return gui.getBoolean(guiComp, name);
			case AttributeRegistry.CHOICE:
				return gui.getChoice(guiComp, name);
			case AttributeRegistry.COLOR:
				return WidgetUtils.getColor(guiComp, name);
			case AttributeRegistry.ICON:
				// An unset icon reads as an empty string; otherwise the icon's name is returned.
				return gui.getIcon(guiComp, name) == null ? "" : gui.getIcon(guiComp, name).getName();
			case AttributeRegistry.FONT: {
				Font font = gui.getFont(guiComp);
				// A font equal to the Gui's default reads as null, so only overrides are reported.
				return font == null || font == gui.getFont() ? null : font.getName();
			}
			case AttributeRegistry.KEYSTROKE: {
				AWTKeyStroke shortcut = WidgetUtils.getKeyStroke(guiComp, name);
				return shortcut != null ? WidgetUtils.keyStrokeToString(shortcut) : null;
			}
			case AttributeRegistry.METHOD: {
				String method = gui.getMethodText(guiComp, name);
				if (method == null) return "";
				return method;
			}
			case AttributeRegistry.BEAN: {
				Gui.Widget widget = gui.getComponent(guiComp, "bean");
				return widget != null ? widget.getBeanClassName() : null;
			}
			// Bindings are written as key=value pairs separated by semicolons. Drawstyle runs are
			// converted with stylesToString, and a drawstyle binding with no runs adds no pair.
			case AttributeRegistry.PROPERTY: {
				StringBuffer sb = new StringBuffer();
				Enumeration<String> keys = WidgetUtils.bindingKeys(guiComp);
				while (keys.hasMoreElements()) {
					String key = keys.nextElement();
					String value = null;
					if(key.equals("drawstyle") ) {
						Gui.TextRun[] runs = (Gui.TextRun[]) gui.getProperty(guiComp, "drawstyle");
						if(runs!=null) {
							value = gui.stylesToString(runs);
							sb.append(key).append('=').append(value);
						}
					}else {
						value = gui.getProperty(guiComp, key).toString();
						sb.append(key).append('=').append(value);
					}
					if (keys.hasMoreElements()) sb.append(';');
				}
				return sb.toString();
			}
			case AttributeRegistry.COMPONENT: {
				Object component = gui.getComponent(guiComp, name);
				return ""+component;
			}
			case AttributeRegistry.DOUBLE:
				return gui.getDouble(guiComp, name);
			case AttributeRegistry.ITEMS:
				return "";
			default:
		}
		throw new IllegalArgumentException("unknown property type: " + attribute.getType());
	}

	/**
	 * Throws IllegalArgumentException naming the widget class when the registry has no such
	 * attribute.
	 */
	public static Object getProperty(Object guiComp, String propName) {
		if (findProperty(guiComp, propName) == null)
			throw new IllegalArgumentException("invalid property '" + propName + "' for component "
					+ gui.getClass(guiComp));

		return getProperty(guiComp, findProperty(guiComp, propName));
	}

	public static String getPropertyText(Object guiComp, AttributeRegistry.Attribute attribute) {
		return toStringValue(getProperty(guiComp, attribute));
	}

	/**
	 * There is no existence check here, so an unknown name reaches the attribute overload as null.
	 */
	public static String getPropertyText(Object guiComp, String propName) {
		return getPropertyText(guiComp, findProperty(guiComp, propName));
	}

	/**
	 * Writes without strict checking, so a bad colour, icon, font or function value is not
	 * rejected.
	 */
	public static void setProperty(Object guiComp, String key, String value) {
		AttributeRegistry.Attribute prop = findProperty(guiComp, key);
		setProperty(guiComp, prop, value, false);
	}

	/**
	 * strictCheck decides whether an unparseable colour, icon or font, or an undefined script
	 * function, throws IllegalArgumentException or is accepted.
	 */
	public static void setProperty(
			Object guiComp, 
			AttributeRegistry.Attribute prop, 
			String newValue, 
			boolean strictCheck
			) 
	{

		String name = prop.getName();

		switch (prop.getType()) {
			case AttributeRegistry.STRING:
				// Checkboxes, sliders and spinboxes are mirrored as global variables under their
				// name. A rename therefore drops the old entry here, and the new name is
				// registered after the write below.
				if("name" == prop.getName() && ("checkbox" == gui.getClass(guiComp)
						|| "slider" == gui.getClass(guiComp) 
						|| "spinbox" == gui.getClass(guiComp))) {
					String oldName = gui.getString(guiComp, "name");
					if(oldName != null) {
						GuiManager.globalVariables.remove(oldName);
						GuiManager.revalidateState = true;
					}
					GuiManager.createNewVariableName(oldName);

				}
				// Null or empty input restores the registry default instead of storing an empty
				// string.
				if ( newValue == null || newValue.isEmpty() ) {
					gui.setString(guiComp, name, (String)prop.getDefaultValue());
				}else {
					if("text" == prop.getName()) {
						setTextProperty( guiComp, newValue, true );
					}else if("name" == prop.getName()) {
						// Runs of whitespace become underscores, and a numeric suffix is added if
						// another widget holds the name: "my box" becomes "my_box", or "my_box1"
						// when that is taken.
						String clean = newValue.replaceAll("\\s+","_");
						gui.setString( guiComp, name, uniqueName(guiComp, clean) );
					}else
						gui.setString( guiComp, name, newValue );
				}	

				if("name" == prop.getName() && ("checkbox" == gui.getClass(guiComp)
						|| "slider" == gui.getClass(guiComp) 
						|| "spinbox" == gui.getClass(guiComp))) {
					String varName = gui.getString(guiComp, "name");
					if(varName != null) {
						// A checkbox boolean is stored as 1.0 or 0.0; slider and spinbox values
						// are cast to Double directly.
						Object value = gui.getValue(guiComp);
						if(value instanceof Boolean)
							value = (Boolean) value ? 1.0:0.0;
						GuiManager.globalVariables.put(varName, (Double)value );
						GuiManager.revalidateState = true;
					}
				}

				break;
			case AttributeRegistry.INTEGER:
				final float PIXEL_SCALE_FACTOR = RenderUtilities.PIXEL_SCALE_FACTOR;
				// Inverse of the read scaling: an edited width of 200 at factor 1.5 is stored as
				// 300. Integer.parseInt throws NumberFormatException on non-numeric input.
				if (name == "gap"
						|| name == "left"
						|| name == "right"
						|| name == "top"
						|| name == "bottom"
						|| name == "divider"
						|| name == "width"
						|| name == "height")

					gui.setInteger(guiComp, name, (int)(PIXEL_SCALE_FACTOR * Integer.parseInt(newValue)));
				else
					gui.setInteger(guiComp, name, Integer.parseInt(newValue));
				break;
			case AttributeRegistry.BOOLEAN:
				gui.setBoolean(guiComp, name, Boolean.parseBoolean(newValue));
				
				// Setting selected on a checkbox runs its action handler, as a click would.
				if("selected" == prop.getName() && "checkbox" == gui.getClass(guiComp)) {
							GuiManager.guiHandler.onAction(guiComp, "action");
				}
				break;
			case AttributeRegistry.CHOICE:
				gui.setChoice(guiComp, name, newValue);
				break;
			case AttributeRegistry.COLOR: {
				// Empty input becomes null, which clears the colour. A value that fails to parse
				// is ignored unless strictCheck is set.
				if (newValue == null || newValue.isEmpty()) newValue = null;
				Color newColor = Color.parseCSSColor(newValue);
				if (newColor != null || newValue == null) {
					// A textarea's colours go into its draw style, with null passed for the colour
					// not being set.
					if("textarea" == gui.getClass(guiComp)) {
						gui.updateDrawStyle(guiComp, 
								name.equals("foreground") ? newColor : null, 
										name.equals("background") ? newColor : null, 
												(char) 0);
					}else {
						gui.setColor(guiComp, name, newColor);
					}
				} else {
					if (strictCheck) throw new IllegalArgumentException("value not allowed for " + "color"
							+ " property " + name + ": " + newValue);
				}

				break;
			}
			case AttributeRegistry.ICON: {
				if (newValue == null || newValue.isEmpty()) {
					gui.setIcon(guiComp, name, (Image) null);
				} else {
					// The value is first tried as an IconFont constant; valueOf throws for any
					// other string, and the value is then loaded as an image.
					try {
						IconFont iconFont = IconFont.valueOf(newValue);
						gui.setIcon(guiComp, name, new Image(iconFont));
					} catch (Exception e) {
						Image image = new Image(newValue);
						if (image.getBrush() == null && strictCheck) {
							throw new IllegalArgumentException("value not allowed for icon"
									+ " property " + name + ": " + newValue);
						}
						gui.setIcon(guiComp, name, image);
						break;
					}
				}
				break;
			}
			case AttributeRegistry.FONT:
				// Null, or the name of the Gui's default font, clears the font override.
				if (newValue == null || newValue.equals(gui.getFont().getName())) {
					gui.setFont(guiComp, name, (Font)null);
				} else {
					Font font = new Font( newValue );
					if (strictCheck && font.getTextRenderer() == null) {
						throw new IllegalArgumentException("value not allowed for " + "font"
								+ " property " + name + ": " + newValue);
					}
					gui.setFont( guiComp, name, new Font( newValue ) );
				}
				break;
			case AttributeRegistry.KEYSTROKE:
				gui.setKeystroke(guiComp, name, newValue);
				break;
			case AttributeRegistry.METHOD: {
				if (newValue == null || newValue.isEmpty()) {
					gui.setMethod(guiComp, name, null, null, null);
				} else {

					// A trailing semicolon is removed. The first token before a parenthesis, comma
					// or whitespace is the function name, so "onClick(this)" checks onClick.
					if (newValue.endsWith(";")) {
						newValue = newValue.substring(0, newValue.length() - 1);
					}

					StringTokenizer tokenizer = new StringTokenizer(newValue, "(, \r\n\t)");
					String function = tokenizer.nextToken();

					if (strictCheck && !ScriptManager.checkFunctionExists(function)) {
						throw new IllegalArgumentException("Function " + function
								+ " is not defined in script for " + name + "  Event ." + name
								+ ": " + newValue);
					}
					gui.setMethod(guiComp, name, newValue, gui.getDesktop(), null);
				}
				break;
			}
			case AttributeRegistry.BEAN: {
				//Do Nothing
				break;
			}
			case AttributeRegistry.PROPERTY: {
				// Each semicolon-separated entry must contain '='. The text before the first '='
				// is the key and the rest is the value, so "a=b=c" sets a to "b=c". A null value
				// makes StringTokenizer throw NullPointerException.
				StringTokenizer tokenizer = new StringTokenizer(newValue, ";");
				while (tokenizer.hasMoreTokens()) {
					String propVal = tokenizer.nextToken();
					int eqIdx = propVal.indexOf('=');
					if (eqIdx == -1)
						throw new IllegalArgumentException("property " + propVal + ": no '=' char");

					gui.putProperty(guiComp, propVal.substring(0, eqIdx),
							propVal.substring(eqIdx + 1));
				}
				break;
			}
			case AttributeRegistry.ITEMS: {
				//Do nothing
				break;
			}
			case AttributeRegistry.COMPONENT: {
				//Do Nothing
				break;
			}
			case AttributeRegistry.DOUBLE: {
				gui.setDouble(guiComp, name, Double.parseDouble(newValue));
				
				// Setting value on a slider or spinbox fires its action handler.
				if("value" == prop.getName() 
						&& ("slider" == gui.getClass(guiComp) || "spinbox" == gui.getClass(guiComp))) {
							GuiManager.guiHandler.onAction(guiComp, "action");
				}

				break;
			}
			default:
				throw new IllegalArgumentException("unknown property type: " + prop.getType());
		}
		// Runs after every case that completes, including the ones that change nothing.
		gui.repaint(guiComp);
	}

	public static String getDefaultText(AttributeRegistry.Attribute prop) {
		return toStringValue(prop.getDefaultValue());
	}

	public static AttributeRegistry.Attribute findProperty(Object guiComp, String propName) {
		return AttributeRegistry.getAttribute(gui.getClass(guiComp), propName);
	}

	/**
	 * Turns each supported value type into the text shown in an editor. Null becomes an empty
	 * string, and any other type throws IllegalArgumentException.
	 */
	public static String toStringValue(Object o) {
		if (o == null)
			return "";
		else if (o instanceof String)
			return (String) o;
		else if (o instanceof Boolean) 
			return ((Boolean) o).toString();
		else if (o instanceof Integer) 
			return ((Integer) o).toString();
		else if (o instanceof Double) 
			return ((Double) o)+"";
		else if (o instanceof Color)
			return ((Color) o).toString();
		else if (o instanceof Image)
			return ((Image) o).getName();
		else if (o instanceof Font)
			return ((Font) o).getName();
		else if(o instanceof Gui.Widget)
			return ((Gui.Widget) o).getBeanClassName();
		else if(o instanceof IconFont)
			return ((IconFont) o).name();
		else if (o instanceof java.awt.Color) 
			return ColorUtilities.toArgbString((java.awt.Color) o);

		throw new IllegalArgumentException("unexpected property type class: " + o.getClass().getName());
	}

	public static void setTextProperty(Object guiComp, String newValue, boolean refresh) {
		newValue = TextUtils.unescapeJava(newValue);
		// Every branch below uses the unescaped text.
		String guiClass = gui.getClass(guiComp);
		if (guiClass == "bean") {
			// A bean widget holds a plotter: it is cleared and given the text as its expression,
			// and then the text is stored.
			PlotterBean plotter = (PlotterBean)gui.getComponent(guiComp, "bean");
			plotter.clearAll();
			plotter.setExpression(newValue, true);
			gui.setString( guiComp, "text", newValue );
		}else if(guiClass == "list") {
			gui.removeAll(guiComp);
			// Earlier items are removed first, and the new ones are split on commas without
			// trimming, so "a, b" gives "a" and " b". An empty string yields one empty item.
			String[] items = newValue.split(",");
			for(int i=0; i<items.length; i++) {
				Object item = gui.create("item");
				gui.setString( item, "text", items[i] );
				gui.add(guiComp, item);
			}
			// Passing refresh as false skips the side panel update.
			if(refresh) SimphyFrame.instance.sidePanel.refresh(guiComp);
		}else if(guiClass == "combobox") {
			gui.removeAll(guiComp);
			String[] items = newValue.split(",");
			for(int i=0; i<items.length; i++) {
				Object item = gui.create("choice");
				gui.setString( item, "text", items[i] );
				gui.add(guiComp, item);
			}
			if(refresh) SimphyFrame.instance.sidePanel.refresh(guiComp);
		}else if(guiClass == "textarea") {
			gui.setString( guiComp, "text", newValue );
		}else {
			gui.setString( guiComp, "text", newValue );
		}

	}

	/**
	 * Joins item texts with commas, the inverse of the split in setTextProperty. The trailing
	 * comma is dropped, and a widget with no items gives "".
	 */
	public static String getItemsText(Object guiComp) {
		String guiClass = gui.getClass(guiComp);
		if (guiClass == "list" 
				|| guiClass == "combobox") {
			String out = "";
			Object[] items = gui.getItems(guiComp);
			for (Object item: items) {
				out+=gui.getString(item, "text")+",";
			}
			if(out == "") return "";
			return out.substring(0, out.length()-1);
		}else {
			return gui.getString(guiComp, "text");
		}
	}

	/**
	 * A name counts as available when no widget has it or the widget found is guiComp itself, so a
	 * widget can keep its own name.
	 */
	public static boolean isNameAvailable(Object guiComp, String name) {
		Object comp = gui.find(name);
		if (comp != null && guiComp != comp)
			return false;

		return true;
	}

	/**
	 * Tries the name, then name1, name2 and so on; with "btn" and "btn1" taken it returns "btn2".
	 */
	public static String uniqueName(Object guiComp, String name) {
		int n = 0;
		String result = name;
		while (!isNameAvailable(guiComp, result)) 
			result = name + (++n);
		return result;
	}

	/**
	 * Checks that the property can be used for this component.
	 * The checking doesn't depend on the panel, just component 
	 * and property name.
	 */
	public static boolean isAllowedProperty(String widgetClass, String prop) {
		// The for attribute is allowed only on labels. closable is barred on dialogs and bgimage
		// on checkboxes, and every other combination is allowed.
		if ("for".equals(prop)) {
			return widgetClass.equals("label");
		}

		if ("closable".equals(prop) && "dialog".equals(widgetClass)) {
			return false;
		}

		if ("bgimage".equals(prop) && "checkbox".equals(widgetClass)) {
			return false;
		}
		return true;
	}

}
