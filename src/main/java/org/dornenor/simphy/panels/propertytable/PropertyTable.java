package org.dornenor.simphy.panels.propertytable;

import java.awt.Color;
import java.awt.Component;

import javax.swing.Action;
import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.table.TableRowSorter;

import org.dornenor.simphy.icons.IconFont;
import org.dornenor.simphy.icons.Icons;

/**
 * Two-column property table. Editors and renderers are picked per cell from the runtime type of
 * the value, unless the editor registry holds one for the model row.
 */
public class PropertyTable extends JTable {
	private static final long serialVersionUID = 4287730699845772998L;
	
	protected CellEditorRegistry editorRegistry;
	private Color gridColor = new Color(190,190,190,190);
	private Color textColor = Color.black;

	TableRowSorter<TableModel> rowSorter;

	public PropertyTable() {
		// Scales the JTable default row height. With a 16-pixel default this gives 22 under Nimbus
		// (16*1.4=22.4) and 19 otherwise (16*1.2=19.2).
		setRowHeight(UIManager.getLookAndFeel().getName().equals("Nimbus")?(int)(rowHeight*1.4):(int)(rowHeight*1.2));
		setGridColor(gridColor);
		setShowGrid(true);
		setShowVerticalLines(true);
		getTableHeader().setReorderingAllowed(false);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		getTableHeader().setResizingAllowed(true);
		// Makes JTable stop editing when focus leaves the table.
		putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);
		editorRegistry = null;
	}

	public void setPropertyModel(PropertyTableModel pModel) {
		// The old sorter is dropped first so it is not applied while the new model, with a
		// different row count, is being installed.
		setRowSorter(null);
		setModel(pModel);
		getColumnModel().getColumn(0).sizeWidthToFit();
		setAlignmentX(Component.LEFT_ALIGNMENT);
		setFillsViewportHeight(true);
		setAutoResizeMode(JTable.AUTO_RESIZE_ALL_COLUMNS);
		getTableHeader().setResizingAllowed(true);

		// The model's filter hides rows listed by collapsed rules. Sorting is off on both columns,
		// so view order matches model order apart from hidden rows.
		rowSorter = new TableRowSorter<>(pModel);
		rowSorter.setRowFilter(pModel.rowFilter);
		rowSorter.setSortable(0, false);
		rowSorter.setSortable(1, false);
		setRowSorter(rowSorter);
	}

	public PropertyTableModel getPropertyModel() {
		return (PropertyTableModel) getModel();
	}

	/**
	 * 
	 * @param registry
	 *                     registry with custom row cell editors
	 */
	public void setEditorRegistry(CellEditorRegistry registry) {
		editorRegistry = registry;
	}

	/**
	 * 
	 * @return current cell editor registry
	 */
	public CellEditorRegistry getEditorRegistry() {
		return editorRegistry;
	}

	public TableCellEditor getCellEditor(int row, int column) {
		// rowSorter exists only after setPropertyModel. Registry editors are keyed by model row,
		// so hidden rows do not shift them.
		int modelRow = this.rowSorter.convertRowIndexToModel(row);
		TableCellEditor registeredEditor = null;
		if (editorRegistry != null) {
			registeredEditor = editorRegistry.getEditor(modelRow);
		}
		if (registeredEditor != null) {
			return registeredEditor;
		} else if (getValueAt(row, column) instanceof Boolean) {
			// A new checkbox editor is built on every call, initialised from the current value.
			JCheckBox checkBox = new JCheckBox();
			checkBox.setSelected(((Boolean) getValueAt(row, column)).booleanValue());
			checkBox.setHorizontalAlignment(SwingConstants.LEFT);
			return new DefaultCellEditor(checkBox);
		} else if (getValueAt(row, column).getClass().isArray()) {
			// Array values become a combo of their elements. The cast needs an object array.
			// Without a registry editor the value must be non-null by this point.
			return createComboEditor((Object[]) getValueAt(row, column));
		} else {
			// Fallback order: the column's editor, then the default editor for the value's class,
			// then the one for the column class.
			TableCellEditor editor = getColumnModel().getColumn(column).getCellEditor();
			if (editor == null && getValueAt(row, column) != null) {
				editor = getDefaultEditor(getValueAt(row, column).getClass());
			}
			if (editor == null) {
				editor = getDefaultEditor(getColumnClass(column));
			}
			return editor;
		}
	}

	public TableCellRenderer getCellRenderer(int row, int column) {
		TableCellRenderer thisRenderer = null;
		// Column 1 holds the SectionHeader, so both cells of that row use the section renderer.
		if (getValueAt(row, 1) instanceof SectionHeader) {
			SectionCellRenderer renderer = new SectionCellRenderer(gridColor, textColor);
			return renderer;
		}
		// Default renderers are shared instances, so icon and tooltip set here carry over to later
		// cells. The block near the end resets them for value cells.
		if (column == 0) {
			// This condition is met only when the name of the property
			// is rendered in the first column 0 (and NOT when the value
			// of the property is rendered by getCellRenderer in column 1)
			TableCellRenderer renderer = getDefaultRenderer(getColumnClass(column));
			((JLabel) renderer).setIcon(Icons.emptyIcon);

			// get model's row
			int mrow = this.rowSorter.convertRowIndexToModel(row);

			// set tooltip if such exists for this row
			((JLabel) renderer).setToolTipText(getPropertyModel().getRowTooltip(mrow));
			return renderer;
		} else if (getValueAt(row, column) != null) {
			if (getValueAt(row, column) instanceof Color) {
				return new ColorCellRenderer();
			} else if (getValueAt(row, column) instanceof Boolean) {
				TableCellRenderer renderer = getDefaultRenderer(getValueAt(row, column).getClass());
				// Some looks render booleans with a label rather than a check box.
				if (renderer instanceof JCheckBox)
					((JCheckBox) renderer).setHorizontalAlignment(SwingConstants.LEFT);
				else if (renderer instanceof JLabel)
					((JLabel) renderer).setHorizontalAlignment(SwingConstants.LEFT);
				return renderer;
			} else if (getValueAt(row, column) instanceof Action) {
				// Actions fall through to the default renderer.
			} else if (getValueAt(row, column) instanceof IconFont) {
				return new IconCellRenderer();
			}
		}
		if (thisRenderer == null) {
			thisRenderer = getDefaultRenderer(getColumnClass(column));
		}
		// Clears the state that column 0 put on the shared label.
		if (thisRenderer instanceof JLabel) {
			((JLabel) thisRenderer).setHorizontalAlignment(SwingConstants.LEFT);
			((JLabel) thisRenderer).setToolTipText(null);
			((JLabel) thisRenderer).setIcon(null);
		}
		return thisRenderer;
	}

	/**
	 * 
	 * @return a multi-line text cell editor
	 */
	public static MultilineTextCellEditor createTextEditor() {
		return new MultilineTextCellEditor();
	}

	/**
	 * 
	 * @return a vector cell editor
	 */
	public static DefaultCellEditor createVectorEditor() {
		return new VectorCellEditor();
	}

	/**
	 * @param minValue
	 * @param maxValue
	 * @return a cell editor for row property that is {@code DoubleRange} type
	 */
	public static DefaultCellEditor createDoubleRangeEditor(double minValue, double maxValue) {
		return new DoubleCellEditor(minValue, maxValue);
	}

	/**
	 * @param minValue
	 * @param maxValue
	 * @return a cell editor for row property that is {@code IntRange} type
	 */
	public static DefaultCellEditor createIntRangeEditor(int minValue, int maxValue) {
		return new IntRangeCellEditor(minValue, maxValue);
	}

	/**
	 * @param options
	 * @return a cell editor for row property that is {@code Choice} type
	 */
	@SuppressWarnings("unchecked")
	public static DefaultCellEditor createComboEditor(Object[] options) {
		final JComboBox<Object> comboBox = new JComboBox<>(options);
		return new FullRowSelectComboBoxEditor(comboBox);
	}

	/**
	 * @return a color cell editor
	 */
	public static DefaultCellEditor createColorEditor() {
		return new ColorCellEditor();
	}

	/**
	 * @return a cell editor for row property that is {@code IconFont} type
	 */
	public static DefaultCellEditor createIconEditor() {
		return new IconCellEditor();
	}

	/**
	 * A spinner cell editor for numeric values.
	 * 
	 * @return created editor widget
	 */
	public static DefaultCellEditor createSpinnerEditor() {
		return new SpinnerCellEditor();
	}

	/**
	 * @return a {@code Double} range cell editor widget
	 */
	public static DefaultCellEditor createDoubleSpinnerEditor(double min, double max, double step) {
		return new SpinnerCellEditor(min, max, step);
	}

	/**
	 * @return an {@code Integer} range cell editor widget
	 */
	public static DefaultCellEditor createIntSpinnerEditor(int min, int max, int step) {
		// Goes to the int constructor, so the spinner model holds Integer bounds.
		return new SpinnerCellEditor(min, max, step);
	}

	//////////////////////// Getter and Setter /////////////////////////////

	public Color getTextColor() {
		return textColor;
	}

	public void setTextColor(Color textColor) {
		this.textColor = textColor;
	}

	public Color getGridColor() {
		return gridColor;
	}

	public void setGridColor(Color grid) {
		this.gridColor = grid;
	}
}
