package org.dornenor.simphy.controls;

/**
 * A value with the label a combo box shows for it.
 */
public class NamedValue {

	private final String name;

	private final Object value;

	public NamedValue(String name, Object value) {
		this.name = name;
		this.value = value;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return name;
	}
}
