package org.dornenor.simphy.panels.propertytable;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;

/**
 * Listens for JTable "tableCellEditor" changes. When editing starts it records the model row and
 * the old value in column 1. When editing ends it reads the new value and passes the Action an
 * ActionEvent whose source is a CellEditAction holding row, old and new value.
 */
public class CellEditAction implements PropertyChangeListener, Runnable
{
   private JTable table;
   private Action action;

   private int row;
   private Object oldValue;
   private Object newValue;
   
   public CellEditAction(PropertyTable table, Action action) {
      this.table = table;
      this.action = action;

      // Registers itself with the table, so one instance per table and Action is enough.
      this.table.addPropertyChangeListener(this);
   }
   
   /**
    * Builds the snapshot handed to the Action. It has no Action and is not registered as a
    * listener.
    */
   private CellEditAction(PropertyTable table, int row, Object oldValue, Object newValue) {
		this.table = table;
		this.row = row;
	   this.oldValue = oldValue;
	   this.newValue = newValue;
	}
   public Object getNewValue() {
	   return newValue;
   }
   public Object getOldValue() {
	   return oldValue;
   }
   
   public int getRow() {
	   return this.row;
   }
   
   public PropertyTable getTable() {
		return (PropertyTable)table;
	}

  
	/*
	 * Called by the table when a property change event occurs.
	 */
	public void propertyChange( PropertyChangeEvent e )
	{

		//  Cell editor has started or finished to edit a cell.

		if ("tableCellEditor".equals( e.getPropertyName() ))
		{
			//	cannot query editingRow at this point so we don't know which
			//	cell is being edited. The saved row is set to -1 and will be
			//	used later to get cell coordinates.

			//  Edit start: invoke later to give table time to update its state correctly.
			//  Edit end: the model already holds the new value, so fire right away.

			if (table.isEditing())
			{
				row = -1;
				SwingUtilities.invokeLater( this );
			}
			else
				fireEdit();
		}
	}

	/*
	 * Cell editing has started. Save the cell coordinates so we can query the
	 * cell value when it is actually changed.
	 */
	private void captureEditingCell()
	{
		//	use editingRow to get the row, or the selected row instead
		
		int rowIndex = table.getEditingRow();
		if (rowIndex < 0)
			rowIndex = table.getSelectedRow();
	
		// With neither an editing nor a selected row, nothing is captured and row stays -1.
		if (rowIndex < 0) return;
		
		//	the column index is always 1. This is the
		//	column with editable cell values.

		this.row = table.convertRowIndexToModel(rowIndex);

		TableModel model = table.getModel();
		// Values always live in model column 1.
		oldValue = model.getValueAt( row, 1 );
		newValue = null;
	}
	

	/*
	 * Captures the edited cell once editing has started; propertyChange posts
	 * this only then, and fires the action itself when editing ends.
	 */
	public void run()
	{
		captureEditingCell();
	}
	
	/*
	 * Cell editing has ended. Get the new value and invoke the Action.
	 */
	private void fireEdit()
	{
		if (this.row < 0)
			return;
		
		TableModel model = table.getModel();
		newValue = model.getValueAt( row, 1 );
		
		//	Create an ActionEvent carrying the edit and pass it to the Action.
		CellEditAction edit = new CellEditAction( getTable(), row, oldValue, newValue );
		ActionEvent ae = new ActionEvent(edit,ActionEvent.ACTION_PERFORMED,"");
		action.actionPerformed( ae );
	}
}
