/*
 * A two-column property model in which column 0 holds names and column 1 holds values, kept in
 * parallel arrays indexed by model row. Row rules let one row collapse other rows. A rule keyed by
 * a row lists the model rows it hides while its visible flag is false. The rowFilter applies those
 * rules, and toggleRule flips a rule and fires a data change so that a sorter using the filter
 * runs it again.
 */
package org.dornenor.simphy.panels.propertytable;

import java.util.HashMap;

import javax.swing.RowFilter;
import javax.swing.table.AbstractTableModel;

import org.dornenor.simphy.resources.Messages;

public class PropertyTableModel extends AbstractTableModel
{
    private Object [] names;
    private Object [] values;
    private String [] rowTooltips;
    private boolean[] editable;
    /**
     * Keyed by the row that owns the rule, such as a section row whose rule hides the rows under
     * it.
     */
    protected HashMap<Integer, RowRule> rowRules = new HashMap<Integer, RowRule>();
    protected int rowCount;
    protected RowFilter rowFilter;
    
    class RowRule{
    	protected int row;
    	protected boolean visible = true;
    	/**
    	 * The filter compares these entries with model row indices, so they name the rows this
    	 * rule hides, not table columns.
    	 */
    	int[] columns;
    	
    	protected RowRule(int row, boolean visible, int... columns) {
			this.row = row;
			this.visible = visible;
			this.columns  = columns;
		}
    	
    	protected boolean containsColumn(int col) {
    		for(int c : columns) {
    			if(c == col) return true;
    		}
    		return false;
    	}
    }
    
    /**
     * Creates a visible rule if the row has none; otherwise it grows the array by one. For
     * example, {3,4} plus 5 becomes {3,4,5}. Duplicates are kept.
     */
    public void addRuleColumn(int r, int col){
    	if(rowRules.get(r) ==null) {
    		rowRules.put(r, new RowRule(r,true,col));
    	} else {
    		int newCols[] = new int[rowRules.get(r).columns.length+1];
    		System.arraycopy(rowRules.get(r).columns, 0, newCols, 0, rowRules.get(r).columns.length);
    		newCols[newCols.length -1 ] = col;
    		rowRules.get(r).columns = newCols;
    	}
    }
    
    /**
     * Replaces any existing rule for the row, which also resets it to visible.
     */
    public void setRuleColumns(int r, int... col){
    	RowRule rr = new RowRule(r,true,col);
    	rowRules.put(r, rr);
    }
    
    public void toggleRule(int r){
    	if(rowRules.get(r) == null) return;
    	rowRules.get(r).visible = !rowRules.get(r).visible;
    	fireTableDataChanged();
    }
    
    public PropertyTableModel (Object [] names, Object [] values)
    {
    	rowCount = names.length;
       this.names = names;
       this.values = values;
       // values must have at least names.length entries; a row whose value is null starts out
       // read-only.
       this.editable = new boolean[rowCount];
       this.rowTooltips = new String[rowCount];
       for(int i=0;i<rowCount;i++){
    	   this.editable[i] = values[i]!=null;
       }
       
       // hide rows listed by collapsed rules
       rowFilter = new RowFilter() {
		
		@Override
		public boolean include(Entry entry) {
			// A row sorter passes the model row index as the identifier. If a rule for row 2 lists
			// {3,4} and is not visible, rows 3 and 4 are excluded while row 2 itself stays shown.
			int r = (int) entry.getIdentifier();
			for(RowRule rule : rowRules.values()) {
				if(rule.visible) continue;
				if(rule.containsColumn(r)) return false;
				}
			
			return true;
		}
	};
       
    }
    
    public void setRowTooltip(int row, String tool){
    	// Out-of-range rows are ignored silently here and in the other range-checked accessors.
    	if(row<0||row>=rowCount) return;
    	this.rowTooltips[row] = tool;
    }
    
    public String getRowTooltip(int row){
    	if(row < 0 || row >= rowCount) return null;
    	return rowTooltips[row];
    }
    
    public void setRowEditable(int row, boolean edit){
    	if(row<0||row>=rowCount) return;
    	this.editable[row] = edit;
    }
    
    public boolean isRowEditable(int row){
    	return this.editable[row];
    }
    
    public int getRowCount ()
    {
       return rowCount;
    }
    
    public int getColumnCount ()
    {
       return 2;
    }
    
    public Object getValueAt (int row, int column)
    {
       if (column == 0)
         return names[row];
       else
         return values[row];
    }
    
    public String getColumnName(int column)
    {
        if (column == 0)
          return "    (" + Messages.lookup("table.property.header.left") + ")    ";
        else
          return "  (" + Messages.lookup("table.property.header.right") + ")  ";
     }
    
    public boolean isCellEditable (int row, int column)
    {
    	if(column == 0) return false;
    	return editable[row];
    }
    
    public void setValueAt (Object value, int row, int column)
    {
       // Column 0 accepts only String values; columns other than 0 and 1 are ignored.
       if (column == 0)
         names[row] = (String)value;
       
       if (column == 1){
         values [row] = value;
       }
    }
}
