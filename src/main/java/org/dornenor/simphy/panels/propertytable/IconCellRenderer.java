/*
 * Displays IconFont values as glyph text in both list and table cells. Each call reuses one Swing
 * default renderer of the matching kind and lets it apply selection and focus styling. It then
 * replaces the renderer's text with the icon's unicode glyph, or with a single space when there is
 * no icon. Table cells also get a 13-point font derived from IconFont.font, darker gray text and
 * centered vertical alignment.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.dornenor.simphy.icons.IconFont;

/**
 * A simple renderer to display icons of the {@link IconFont} classes.
 *
 */
class IconCellRenderer implements ListCellRenderer, TableCellRenderer {
	DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();
	JLabel label;
	DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();

	private Font font;

	IconCellRenderer() {
		font = IconFont.font.deriveFont(13f);
		listRenderer.setFont(font);

		tableRenderer.setFont(font);
		tableRenderer.setForeground(Color.GRAY.darker());
	}

	@Override
	public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
		listRenderer = (DefaultListCellRenderer) listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

		IconFont icon = null;
		
		// Null prints as "null", so it passes this check and casts to a null icon; a value that
		// prints as empty skips the cast; both cases show a space.
		if(!(value + "").isEmpty()) {
			 icon = (IconFont) value;
		}

		listRenderer.setText(icon != null ? icon.getUnicode() + "" : " ");

		return listRenderer;

	}

	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
		IconFont icon = null;

		if(!(value + "").isEmpty()) {
			icon = (IconFont) value;
		}

		tableRenderer = (DefaultTableCellRenderer) tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		tableRenderer.setText(icon != null ? icon.getUnicode() + "" : " ");

		// The delegate call above applies the table's font, so the icon font is set again after
		// it.
		tableRenderer.setFont(font);
		tableRenderer.setVerticalAlignment(DefaultTableCellRenderer.CENTER);

		return tableRenderer;
	}
}
