/*
 * Exposes the public static accessors of AppSettings to scripts as properties, found through
 * reflection on every access with nothing cached. Reading or testing a name tries an is-getter,
 * then a get-getter, both without arguments. Writing calls the one-argument setter after narrowing
 * a script number to the setter's numeric type. One shared instance is created on first request.
 */
package org.dornenor.simphy.scripting;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import org.dornenor.simphy.AppSettings;
import org.openjdk.nashorn.api.scripting.AbstractJSObject;

/**
 * The script global "Preferences": the settings of AppSettings as script properties, e.g.
 * Preferences.showGrid reads isShowGrid() and Preferences.showGrid = false calls
 * setShowGrid(false).
 */
public class PreferencesWrapper extends AbstractJSObject {

	private static PreferencesWrapper instance;

	private PreferencesWrapper() {
	}

	public static PreferencesWrapper getInstance() {
		if (instance == null)
			instance = new PreferencesWrapper();
		return instance;
	}

	private static String capitalized(String name) {
		// Only the first character is raised, e.g. "showGrid" becomes "ShowGrid".
		return name.isEmpty() ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1);
	}

	/** The public static AppSettings method with that name and argument count, or null. */
	private static Method find(String methodName, int arguments) {
		// The first match in getMethods order is returned, so overloads with the same argument
		// count are not told apart.
		for (Method m : AppSettings.class.getMethods())
			if (m.getName().equals(methodName) && m.getParameterCount() == arguments
					&& Modifier.isStatic(m.getModifiers()))
				return m;
		return null;
	}

	private static Method getter(String name) {
		Method m = find("is" + capitalized(name), 0);
		return m != null ? m : find("get" + capitalized(name), 0);
	}

	@Override
	public boolean hasMember(String name) {
		return getter(name) != null;
	}

	@Override
	public Object getMember(String name) {
		Method m = getter(name);
		if (m == null)
			return null;
		try {
			return m.invoke(null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException("cannot read preference " + name, e);
		}
	}

	@Override
	public void setMember(String name, Object value) {
		Method m = find("set" + capitalized(name), 1);
		if (m == null)
			throw new IllegalArgumentException("no preference " + name);
		Class<?> type = m.getParameterTypes()[0];
		Object arg = value;
		// A number from a script need not match the setter's type; e.g. a Double 3.0 for an int
		// setter becomes Integer 3 through intValue, so reflection can unbox it. Other parameter
		// types get the value unchanged.
		if (value instanceof Number) {
			Number n = (Number) value;
			if (type == int.class || type == Integer.class)
				arg = n.intValue();
			else if (type == float.class || type == Float.class)
				arg = n.floatValue();
			else if (type == double.class || type == Double.class)
				arg = n.doubleValue();
			else if (type == long.class || type == Long.class)
				arg = n.longValue();
		}
		try {
			m.invoke(null, arg);
		} catch (ReflectiveOperationException | IllegalArgumentException e) {
			throw new IllegalArgumentException("cannot set preference " + name + " to " + value, e);
		}
	}
}
