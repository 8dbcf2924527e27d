/*
 * Maps a row number to a custom TableCellEditor. A later setEditor for the same row replaces the
 * earlier editor, and rows with no entry give null.
 */
package org.dornenor.simphy.panels.propertytable;

import java.util.Hashtable;

import javax.swing.table.TableCellEditor;

public class CellEditorRegistry
{
	private Hashtable editors;

public CellEditorRegistry()
{
	editors = new Hashtable();
}

public void setEditor(int row, TableCellEditor editor)
{
	editors.put(new Integer(row), editor);
}

public void removeEditor(int row)
{
	editors.remove(new Integer(row));
}

public TableCellEditor getEditor(int row)
{
	return (TableCellEditor) editors.get(new Integer(row));
}
}
