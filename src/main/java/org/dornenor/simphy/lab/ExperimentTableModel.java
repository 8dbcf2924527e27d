/*
 * Holds experiment data as a list of Variable columns, each with an id, a header, an optional
 * exp4j formula and per-row values, and serves it to a Swing JTable. Columns with a formula are
 * computed and read-only, and columns without one are typed in by hand. A change to the structure,
 * the rows or a cell re-runs evaluateRow on the affected rows and then fires the matching table
 * event. evaluateRow binds N, the global variables and every column's value for that row before it
 * evaluates each formula. toCsv exports the table, and loadCsv rebuilds it from that text.
 */
package org.dornenor.simphy.lab;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.table.AbstractTableModel;

import net.objecthunter.exp4j.Expression;
import net.objecthunter.exp4j.ExpressionBuilder;
import net.objecthunter.exp4j.function.Function;

import org.dornenor.simphy.gui.GuiManager;

public class ExperimentTableModel extends AbstractTableModel{


    /**
     * Position sets the default id: index 0 gets A, index 1 gets B, and so on.
     */
    protected CopyOnWriteArrayList<Variable> columns=new CopyOnWriteArrayList<>();
    protected int rowCount=0;

    public ExperimentTableModel(int rowCount,int columnCount){
        // Zero rows are allowed, but zero columns are not.
        if(rowCount<0 || columnCount<=0) throw new IllegalArgumentException("Size of Columns and rows can not be non positive");
        for(int i=0;i<columnCount;i++){
            // super is called because getColumnName here returns the header, while the inherited
            // one gives letter ids A, B, C that formulas use.
            columns.add(new Variable(super.getColumnName(i), rowCount));
        }
        this.rowCount=rowCount;
    }

    /**
     * Formulas here may use only the new columns' names, plus N and the globals. A formula that
     * fails to parse is printed and leaves that column's expression as it was.
     */
    public void setColumns(List<Variable> newCols){
        columns.clear();
        columns.addAll(newCols);
        String[] columnNames=new String[newCols.size()];
        for(int i=0;i<newCols.size();i++) columnNames[i]=newCols.get(i).name;
        
        for(int i=0;i<newCols.size();i++){
            Variable var=columns.get(i);
            // A blank header falls back to the name so the header is never empty.
            if(var.header==null || var.header.isBlank()){
                var.header=var.name;
            }
            try{
                Expression e=buildExpression(var.getFormula(),columnNames);
                var.expression=e;
            }catch(Exception e){
                e.printStackTrace();
            }
        }

        // The row count comes from the first column's value count, so the list needs at least one
        // column, and get(0) throws on an empty list.
        rowCount=newCols.get(0).values.size;

        // The structure event goes first, so the table rereads the column count and headers before
        // the data event from refreshAll.
        fireTableStructureChanged();
        refreshAll();
    }

    

    public void defineColumns(
        String[] ids,
        String[] headers,
        String[] expressions,
        String[] formats
    ){
        if(ids==null || ids.length==0) throw new IllegalArgumentException("Ids can not be null or empty");
        int size=ids.length;
        // Existing Variables are reused when the count matches. headers, expressions and formats
        // must be at least as long as ids.
        if(size!=columns.size()){
            columns.clear();
            for(int i=0;i<size;i++) columns.add(new Variable(super.getColumnName(i), rowCount));
        }
        for(int i=0;i<size;i++){
            Variable var=columns.get(i);
            var.reset(ids[i],headers[i],expressions[i],formats[i]);
            try{
                // Formulas are built against the new ids, so "A+T+L" resolves once A, T and L are
                // ids. A null or blank formula yields null, which makes the column editable.
                Expression e=buildExpression(expressions[i],ids);
                var.expression=e;
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        refreshAll();
    }

    public void addRow(){
        rowCount++;
        // New cells start as NaN. A formula that uses a hand-entered column gives NaN in the new
        // row until that value is typed in.
        for(int i=0;i<columns.size();i++) columns.get(i).values.add(Double.NaN);
        evaluateRow(rowCount-1);
        fireTableRowsInserted(rowCount-1, rowCount-1);
    }

    public void addRows(int n){
        for(int i=0;i<n;i++){
            rowCount++;
            for(int j=0;j<columns.size();j++) columns.get(j).values.add(Double.NaN);
            evaluateRow(rowCount-1);
        }
        // One insert event covers the whole batch, from the first new row to the last.
        fireTableRowsInserted(rowCount-n, rowCount-1);
    }

    public void removeRow(int row){
        // Negative indices, including -1 from an empty selection, and indices past the end are
        // ignored.
        if(row<0 || row>rowCount-1 || rowCount==0) return;
        rowCount--;

        for(int i=0;i<columns.size();i++){
            columns.get(i).values.removeAt(row);
        }
        fireTableRowsDeleted(row,row);
        // Every row is re-evaluated because N, the row number, shifts for each row below the
        // removed one.
        refreshAll();
    }

    public void removeRows(int ...rows){
        // Rows are sorted ascending and removed from the highest index down, so the lower indices
        // stay valid as later rows shift. The caller's array is sorted in place.
        Arrays.sort(rows);
        for(int i=rows.length-1;i>=0;i--){
            //from bottom
            int row=rows[i];
            if(row<0 || row>rowCount-1 || rowCount==0) continue;
            for(int j=0;j<columns.size();j++){
                columns.get(j).values.removeAt(row);
            }
            rowCount--;
        }
        // No delete event is fired. The data-changed event from refreshAll makes the table reread
        // the row count.
        refreshAll();
    }

    /**
     * Declares N, the given column names, every global variable and every global function to
     * exp4j, so a formula may use any of them. Any other name fails at build time and is rethrown
     * with the formula text.
     */
    private Expression buildExpression(String expression,String ...variableNames) throws Exception{
        if(expression==null || expression.isBlank()) return null;
        ExpressionBuilder builder=new ExpressionBuilder(expression);
        builder.variable("N");
        if(variableNames!=null) builder.variables(variableNames);

        for(String name:GuiManager.globalVariables.keySet()) builder.variable(name);
        for(Function f:GuiManager.globalFunctions.values()) builder.function(f);

        Expression expr=null;
        try{
            expr=builder.build();
        }catch(Exception e){
            throw new Exception("parsing error in expr: "+expression+" "+e.getMessage());
        }
        return expr;
    }

    protected void refreshAll(){
        for(int i=0;i<rowCount;i++) evaluateRow(i);
        fireTableDataChanged();
    }

    /**
     * Columns are evaluated left to right, and each formula reads the current value of every
     * column in the row. A formula that uses a column to its right therefore sees that column's
     * value from before this pass. With the dialog's columns, row 0 gives A=1, T=sin(0.25)≈0.2474,
     * and g=NaN while L is still empty.
     */
    private void evaluateRow(int row){
        for(int col=0;col<columns.size();col++){
            Variable var=columns.get(col);
            Expression expr=var.expression;
            if(expr==null) continue;
            // N is 1-based: row index 0 gives N=1.
            expr.setVariable("N",(double)(row+1));
            for(String varName:GuiManager.globalVariables.keySet()) expr.setVariable(varName,GuiManager.globalVariables.get(varName).doubleValue());
            for(Variable v:columns){
                expr.setVariable(v.name,v.getValue(row));
            }
            // The result overwrites the stored value, so later formulas and getValueAt see the new
            // value.
            var.values.set(row,expr.evaluate());
        }
    }


    @Override
    public String getColumnName(int columnIndex) {
        return columns.get(columnIndex).header;
    }

    @Override
    public Class<?> getColumnClass(int columnIndex) {
        return Double.class;
    }

    @Override
    public boolean isCellEditable(int rowIndex, int columnIndex) {
        // Only columns without a formula accept edits.
        if(columns.get(columnIndex).expression==null) return true;
        return false;
    }


    public Variable getColumn(int columnIndex){
        if(columnIndex<0 || columnIndex>columns.size()-1) return null;
        return columns.get(columnIndex);
    }

    public List<Variable> getColumns(){
        return columns;
    }


    @Override
    public int getRowCount() {
        return rowCount;
    }

    @Override
    public int getColumnCount() {
        return columns.size();
    }

    @Override
    public Object getValueAt(int rowIndex, int columnIndex) {
        // A request outside the table gives null instead of throwing.
        if(columnIndex>=columns.size() || rowIndex>=columns.get(0).values.size) return null;
        return columns.get(columnIndex).getFormattedValue(rowIndex);
    }

    @Override
    public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
        if(aValue==null) return;
        // getColumnClass reports Double, so the JTable editor passes a Double here, which the cast
        // unboxes.
        double val=(double)aValue;
        Variable var=columns.get(columnIndex);
        var.values.set(rowIndex,val);
        // Re-evaluating the row updates the formula columns that depend on the edited cell.
        evaluateRow(rowIndex);
        fireTableCellUpdated(rowIndex, columnIndex);
    }


    public String toCsv(){
        int rows=rowCount;
        int cols=columns.size();
        StringBuilder sb=new StringBuilder();
        String splitter=",";

        // The header row holds header texts, not ids. Every field, including the last, is followed
        // by a comma, and values are written unformatted.
        for(Variable col:columns) sb.append(col.getHeader()+splitter);
        for(int i=0;i<rows;i++){
            sb.append("\n");
            for(Variable col:columns) sb.append(col.values.get(i)+splitter);
        }

        return sb.toString();
    }

    public void loadCsv(String csvData) throws Exception{
        StringReader sr=new StringReader(csvData);
        BufferedReader br=new BufferedReader(sr);
        String splitter=",";

        String headerLine=br.readLine();
        // String.split drops trailing empty strings, so toCsv's trailing comma adds no column:
        // "a,b," gives two headers.
        String[] headers = headerLine.split(splitter);
        // A line of only commas splits to zero headers. An empty line still gives one empty
        // header.
        if(headers.length==0){
            br.close();
            throw new Exception("Can't load CSV, Invalid CSV Format !");
        }

        //create n cols
        //read row by row, adding each field to corresponding var

        columns.clear();
        rowCount=0;
        for(int i=0;i<headers.length;i++){
            String id = super.getColumnName(i);
            // Loaded columns get ids A, B, C and so on by position, with no formulas. Every loaded
            // column is therefore editable, and refreshAll computes nothing. The cleared values
            // list means rows come only from the file.
            Variable var=new Variable(id,5);
            var.reset(id,headers[i],null,null); // header taken from the first row
            var.values.clear();
            columns.add(var);
        }

        String line=null;
        while( (line=br.readLine())!=null){
            // A blank line splits to one empty field, which fails to parse, so it becomes a row of
            // NaN.
            String[] data=line.split(splitter);
            //add a row
            for(int i=0;i<data.length;i++){
                // Extra fields are ignored. A short line gives later columns NaN.
                if(i<=columns.size()-1){
                    try{
                        double v=Double.parseDouble(data[i]);
                        columns.get(i).values.add(v);
                    }catch(Exception e){
                        e.printStackTrace();
                        columns.get(i).values.add(Double.NaN);
                    }
                }
            }
            // For example, a line with two fields in a four-column table gives columns 2 and 3
            // NaN.
            for(int i=data.length;i<columns.size();i++) columns.get(i).values.add(Double.NaN);
            rowCount++;
        }

        br.close();

        // The structure event makes the table pick up the new column count and headers.
        fireTableStructureChanged();
        refreshAll();
    }

    /**
     * sout table using System.out
     */
    public void printTable(){
        int rows=getRowCount();
        int cols=getColumnCount();
        for(int i=0;i<rows;i++){
            System.out.print("    row "+i+":");
            for(int j=0;j<cols;j++){
                // Prints raw getValue results, not the getFormattedValue text that getValueAt
                // returns.
                System.out.print("  "+columns.get(j).getValue(i));
            }
            System.out.println();
        }
        System.out.println("--------------------------");
    }

    
}
