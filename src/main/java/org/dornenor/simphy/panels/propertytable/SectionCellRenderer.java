/*
 * Renders the cells of a section row. It lets a DefaultTableCellRenderer fill in text and
 * selection colours, then restyles that same label. A SectionHeader value becomes a blank cell in
 * the given colours. Any other value is shown in bold next to a tree icon only when its model row
 * owns a row rule: the minus icon while the rule is visible (expanded) and the plus icon while it
 * is collapsed. Rows without a rule keep the default look.
 */
package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import org.dornenor.simphy.icons.Icons;

public class SectionCellRenderer implements TableCellRenderer
{
	DefaultTableCellRenderer delegate;
	ImageIcon normalIcon;
	ImageIcon selectedIcon;
	private Color background;
	private Color foreground;

	public SectionCellRenderer(Color background, Color foreground){
		delegate = new DefaultTableCellRenderer();
		this.background = background;
		this.foreground = foreground;

		normalIcon = Icons.treePlusIcon;
		selectedIcon = Icons.treeMinusIcon;
	}

	private void styleLabel(JLabel l, Object v, boolean selected){
		l.setForeground(foreground);
		l.setBackground(background);
		l.setOpaque(true);
		l.setHorizontalTextPosition(SwingConstants.LEFT);
		l.setHorizontalAlignment(SwingConstants.LEFT);
		// Blank text is used for SectionHeader cells.
		if(v == null){
			l.setText("");
		} else{
			// The cast requires a String here, such as the row's name.
			l.setText((String)v);
			// selected carries the rule's visible flag, so an expanded section shows the minus
			// icon.
			l.setIcon(selected?selectedIcon:normalIcon);
			l.setHorizontalTextPosition(SwingConstants.RIGHT);
			l.setFont(l.getFont().deriveFont(Font.BOLD));
		}
		
	}
	public Component getTableCellRendererComponent(JTable table, 
			Object value, 
			boolean isSelected, 
			boolean hasFocus, 
			int row, int column)
	{
		// DefaultTableCellRenderer returns itself, so this keeps the same label, now holding the
		// cell's value and selection colours.
		delegate = (DefaultTableCellRenderer)delegate.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, column);
		delegate.setHorizontalAlignment(SwingConstants.RIGHT);
		if (value instanceof SectionHeader)
		{
			styleLabel(delegate,null,false);
		}
		else
		{
			PropertyTableModel model = (PropertyTableModel) table.getModel();
			// Rules are keyed by model row, so the view row is converted first; this needs the
			// table to have a row sorter.
			int mrow = table.getRowSorter().convertRowIndexToModel(row);
			
			if(model.rowRules.get(mrow) != null) styleLabel(delegate, value, model.rowRules.get(mrow).visible);
		}

		return delegate;
	}
	public Color getBackground() {
		return background;
	}
	public void setBackground(Color background) {
		this.background = background;
	}
	public Color getForeground() {
		return foreground;
	}
	public void setForeground(Color foreground) {
		this.foreground = foreground;
	}
}
