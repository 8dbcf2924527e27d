/*
 * Marks a property row as a section heading; toString gives its text.
 */
package org.dornenor.simphy.panels.propertytable;

public class SectionHeader
{
	String text;

	SectionHeader(String text)
	{
		this.text = text;
	}

	public String toString()
	{
		return text;
	}
}
