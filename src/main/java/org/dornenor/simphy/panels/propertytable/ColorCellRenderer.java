/*
 * Renders property values in lists and tables: a Color shows as a swatch icon without text, other
 * values as text, and null as a fully transparent swatch. Each renderer method lets a stock Swing
 * renderer apply the cell's selection and focus styling first, and configureLabel then replaces
 * the icon and text.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.dornenor.simphy.icons.SwatchIcon;

class ColorCellRenderer
  implements ListCellRenderer, TableCellRenderer
{
  DefaultListCellRenderer listRenderer = new DefaultListCellRenderer();
  DefaultTableCellRenderer tableRenderer = new DefaultTableCellRenderer();
  
  /**
   * The same label serves every cell, so each branch resets both icon and text to drop the
   * previous cell's content. A non-null value that is not a Color is cast to String, so it must be
   * one.
   */
  private void configureLabel(JLabel label, Object obj)
  {
    if ((obj != null) && ((obj instanceof Color)))
    {
      label.setIcon(new SwatchIcon((Color)obj));
      label.setText("");
    }
    else if (obj != null)
    {
      label.setIcon(null);
      label.setText((String)obj);
    }
    else
    {
      label.setIcon(new SwatchIcon(new Color(0, 0, 0, 0)));
      label.setText("");
    }
  }
  
  public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
  {
    listRenderer = ((DefaultListCellRenderer)listRenderer.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus));
    configureLabel(listRenderer, value);
    return listRenderer;
  }
  
  public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
  {
    tableRenderer = ((DefaultTableCellRenderer)tableRenderer.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column));
    // Alignment 4 is SwingConstants.RIGHT, so swatches and text sit at the right edge of the table
    // cell.
    tableRenderer.setHorizontalAlignment(4);
    configureLabel(tableRenderer, value);
    return tableRenderer;
  }
}
