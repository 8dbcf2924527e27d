/*
 * Swing panel that shows the world's gravity in two formatted number fields and lists the
 * simulation's fields in a table with an enable checkbox, a colour swatch, and edit and delete
 * buttons per row. The constructor takes the gravity vector and the field list from the
 * WorldSimulation, fills the gravity inputs, and calls createTable, which fills the rows through
 * insertFieldRow and wires the button actions. A table model row index is used directly as an
 * index into the fields list, so every add, edit and delete changes the list and the model
 * together to keep them in the same order. Callers read the typed gravity back through getGravity2
 * and the edited list through getFields.
 */
package org.dornenor.simphy.panels;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.border.TitledBorder;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import org.dyn4j.collision.AxisAlignedBounds;
import org.dyn4j.geometry.AABB;
import org.dyn4j.geometry.Vector2;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.WorldSimulation;
import org.dornenor.simphy.listeners.FieldFocusCommitter;
import org.dornenor.simphy.dialogs.ColorChooserDialog;
import org.dornenor.simphy.dialogs.FieldDialog;
import org.dornenor.simphy.dynamics.ConvexBounds;
import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.icons.SwatchIcon;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

/**
 * Panel to edit gravity and add/remove fields
 */
public class FieldsPanel extends JPanel implements ActionListener {

	/**
	 * Assigned in createTable; insertFieldRow dereferences it, so no row can be inserted before
	 * createTable has run.
	 */
	private JTable table;
	
	private JFormattedTextField gravityXField, gravityYField;

	private ArrayList<Field> fields;
	private Vector2 gravity;
	
	public FieldsPanel(WorldSimulation world) {
		super(new BorderLayout());
		
		gravity = world.getWorld().getGravity();
		// The panel keeps this list and changes it in place on every add, edit, delete, colour or
		// enable change.
		fields = world.getAllFields();
		
		JLabel gravityLabel = new JLabel(Messages.lookup("panel.world.gravity"), Icons.aboutIcon, JLabel.LEFT);
		gravityLabel.setToolTipText(Messages.lookup("panel.world.gravity.tooltip"));
		JLabel xLabel = new JLabel(Messages.lookup("x"));
		JLabel yLabel = new JLabel(Messages.lookup("y"));
		
		gravityXField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.world.gravity.format")));
		gravityYField = new JFormattedTextField(new DecimalFormat(Messages.lookup("panel.world.gravity.format")));

		gravityXField.addFocusListener(new FieldFocusCommitter(gravityXField));
		gravityYField.addFocusListener(new FieldFocusCommitter(gravityYField));
		
		gravityXField.setColumns(7);
		gravityYField.setColumns(7);
		
		// The inputs show the gravity after projectFromAxes, while getGravity2 returns the typed
		// numbers exactly as entered.
		Vector2 gravityInUnits = AppSettings.projectFromAxes(gravity);
		gravityXField.setValue(gravityInUnits.x);
		gravityYField.setValue(gravityInUnits.y);
		
		JPanel gravityPanel = new JPanel();
		TitledBorder gravityBorder = BorderFactory.createTitledBorder(
				BorderFactory.createEtchedBorder(),Messages.lookup("panel.world.section.world"));
		gravityBorder.setTitlePosition(TitledBorder.TOP);
		gravityPanel.setBorder(gravityBorder);
		
		GroupLayout gravityLayout = new GroupLayout(gravityPanel);
		gravityPanel.setLayout(gravityLayout);
		
		gravityLayout.setAutoCreateContainerGaps(true);
		gravityLayout.setAutoCreateGaps(true);
		
		gravityLayout.setHorizontalGroup(gravityLayout.createSequentialGroup()
			.addGroup(gravityLayout.createParallelGroup()
				.addComponent(gravityLabel))
			.addGroup(gravityLayout.createParallelGroup()
				.addGroup(gravityLayout.createSequentialGroup()
					.addComponent(gravityXField)
					.addComponent(xLabel)
					.addComponent(gravityYField)
					.addComponent(yLabel))));
		
		gravityLayout.setVerticalGroup(gravityLayout.createSequentialGroup()
			.addGroup(gravityLayout.createParallelGroup(GroupLayout.Alignment.CENTER)
				.addComponent(gravityLabel)
				.addComponent(gravityXField,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
				.addComponent(xLabel)
				.addComponent(gravityYField,
						GroupLayout.PREFERRED_SIZE,
						GroupLayout.DEFAULT_SIZE,
						GroupLayout.PREFERRED_SIZE)
				.addComponent(yLabel)
			));
		
		JButton addButton = new JButton(Messages.lookup("button.addfield"));
		addButton.setActionCommand("addField");
		addButton.addActionListener(this);
		
		// createTable assigns the table field and fills it, so it must run before any row helper
		// is used.
		JScrollPane tableScrollPane = new JScrollPane(createTable());
		
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		
		layout.setAutoCreateGaps(true);
		
		layout.setHorizontalGroup(layout.createParallelGroup()
				.addComponent(gravityPanel)
				.addComponent(addButton)
				.addComponent(tableScrollPane));
			
		layout.setVerticalGroup(layout.createSequentialGroup()
				.addComponent(gravityPanel)
				.addComponent(addButton)
				.addComponent(tableScrollPane));

		// Runs after createTable, so this size replaces the viewport-based preferred size set
		// inside createTable.
		this.setPreferredSize(new Dimension(460, 240));
	}

	/**
	 * Create the table to put stuff in
	 * @return the table
	 */
	private JTable createTable() {
		
		// Contents
		String[] columnNames = Messages.lookup("dialog.world.fields.table.columnnames").split(",");
		
		// Dummy
		final Object[][] initializingTable = 
				{{"Dummy",new Vector2(),"10<x<4 , 4<y<3",true,new SwatchIcon(Color.blue),
					Messages.lookup("button.edit"),Messages.lookup("button.delete")}};
		
		
		// The dummy row gives the model its column count and gives getColumnClass one value per
		// column when the table is empty, so column 3 reports Boolean and shows as a checkbox.
		DefaultTableModel tableModel = new DefaultTableModel(initializingTable,columnNames) {

			/*
			 * Changes how each column is sorted
			 * @see javax.swing.table.DefaultTableModel#getColumnClass(int)
			 */
			@Override
			public Class<?> getColumnClass(int c) {
	            // With real rows present, the class comes from the first row's current values
	            // rather than the dummy.
	            return (getRowCount() > 0 ? getValueAt(0, c) : initializingTable[0][c]).getClass();
	        }
			
			/* 
			 * Only the columns from the enabled checkbox onwards are editable
			 * @see javax.swing.table.DefaultTableModel#isCellEditable(int, int)
			 */
	        @Override
			public boolean isCellEditable(int row, int column) {
	        	// Columns 0 to 2 (symbol, expression, bounds) are display only; 3 to 6 are the
	        	// checkbox, swatch, edit and delete cells.
	        	if(column >= 3)
	        		return true;
	        	else
	        		return false;
	        }
		};
		
		table = new JTable(tableModel);
		
		for (Field f : fields) {
			// -1 appends, so rows follow the order of the fields list.
			insertFieldRow(f, -1);
		}
		
		// Delete the dummy row
		// The dummy row is removed only after the real rows are appended behind it. This shifts
		// them to indices 0..n-1, matching the fields list.
		tableModel.removeRow(0);
		
		// Making table look better by adjusting widths and heights
		table.setRowHeight((int)(table.getRowHeight()*1.5));
		// Sorting changes only the view order; the actions and the listener below work with model
		// rows, which stay aligned with the fields list.
		table.setAutoCreateRowSorter(true);
		table.getTableHeader().setReorderingAllowed(false);
		
		table.doLayout();

		table.setFillsViewportHeight(true);
		
		// Widths are fixed per column; after the row height is scaled by 1.5 (for example 16 to
		// 24), column 4 becomes a square cell of that height.
		table.getColumnModel().getColumn(0).setMaxWidth(40);
		table.getColumnModel().getColumn(0).setMinWidth(40);
		table.getColumnModel().getColumn(1).setMinWidth(80);
		table.getColumnModel().getColumn(2).setMinWidth(140);
		
		table.getColumnModel().getColumn(3).setMaxWidth(50);
		table.getColumnModel().getColumn(3).setMinWidth(50);
		
		table.getColumnModel().getColumn(3).setMaxWidth(table.getColumnModel().getColumn(3).getPreferredWidth());
		table.getColumnModel().getColumn(3).setMinWidth(table.getColumnModel().getColumn(3).getPreferredWidth());
		table.getColumnModel().getColumn(6).setMinWidth(table.getColumnModel().getColumn(6).getPreferredWidth());
		table.getColumnModel().getColumn(5).setMinWidth(table.getColumnModel().getColumn(5).getPreferredWidth());
		table.getColumnModel().getColumn(6).setMaxWidth(table.getColumnModel().getColumn(6).getPreferredWidth());
		table.getColumnModel().getColumn(5).setMaxWidth(table.getColumnModel().getColumn(5).getPreferredWidth());
		table.getColumnModel().getColumn(4).setMaxWidth(table.getRowHeight());
		table.getColumnModel().getColumn(4).setMinWidth(table.getRowHeight());

		table.sizeColumnsToFit(0);
		table.getColumnModel().getColumn(4);
		
		AbstractAction changeColorAction, editAction, deleteAction;
		
		changeColorAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable)e.getSource();
				// The action command carries the model row as a decimal string, so this index is
				// the same one used for the fields list.
				int modelRow = Integer.valueOf( e.getActionCommand() );
				
				Color color = ColorChooserDialog.showDialog(FieldsPanel.this,
						((SwatchIcon)table.getModel().getValueAt(modelRow, 4)).getColor(),true);
				
				// A null colour means the chooser was dismissed, and nothing changes.
				if(color != null) {
					((DefaultTableModel)table.getModel()).setValueAt(new SwatchIcon(color), modelRow, 4);
					// Model cell and field are both updated so the swatch and the simulation
					// agree.
					fields.get(modelRow).setColor(color);
				}
			
			}
		};
		
		@SuppressWarnings("unused")
	    ButtonColumn changeColorButton = 
			new ButtonColumn(table, changeColorAction, 4);
		
		editAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable)e.getSource();
				int modelRow = Integer.valueOf( e.getActionCommand() );
				
				Field editedField;
				// The dialog gets the current field and returns a replacement, or null when
				// nothing should change.
				editedField = FieldDialog.showFieldDialog(
						FieldsPanel.this.getParent(), fields.get(modelRow));

				if(editedField != null) {
					// The list entry is replaced at the same index before the row is rebuilt.
					fields.set(modelRow, editedField);
					
					DefaultTableModel tableModel = (DefaultTableModel) table.getModel();
					// Removing and reinserting at modelRow regenerates the row text while keeping
					// its position aligned with the list.
					tableModel.removeRow(modelRow);
					insertFieldRow(editedField, modelRow);
				}
			}
		};
		
		@SuppressWarnings("unused")
	    ButtonColumn editButton = 
			new ButtonColumn(table, editAction, 5);
		
		deleteAction = new AbstractAction() {

			@Override
			public void actionPerformed(ActionEvent e) {
				JTable table = (JTable)e.getSource();
				int modelRow = Integer.valueOf( e.getActionCommand() );
				
				((DefaultTableModel)table.getModel()).removeRow(modelRow);
				// The model row is removed first; that event covers all columns, so the checkbox
				// listener ignores it, and then the list entry at the same index goes.
				fields.remove(modelRow);
			}

		};
		
		@SuppressWarnings("unused")
	    ButtonColumn deleteButton = 
			new ButtonColumn(table, deleteAction, 6);

		// Overwritten by the fixed size set at the end of the constructor.
		this.setPreferredSize(table.getPreferredScrollableViewportSize());
		
		tableModel.addTableModelListener(new TableModelListener() {
			
			@Override
			public void tableChanged(TableModelEvent e) {
				int row = e.getFirstRow();
				int column = e.getColumn();

				// Only checkbox edits reach the fields; row insertions and removals report all
				// columns and colour changes report column 4, so they return here.
				if( column != 3)
					return;

				switch(column) {
				case 3 : 
					TableModel model = (TableModel)e.getSource();
					Boolean checked = (Boolean )model.getValueAt(row, column);
					// row is a model index, which matches the position in the fields list.
					fields.get(row).setEnabled(checked);
					break;

				default: 
					return;

				}
			}
		});
		
		return table;
	}

	/**
	 * Insert rows into the table
	 * @param field - the field to insert
	 * @param i - the row index, or -1 to append
	 */
	private void insertFieldRow(Field field, final int i) {
		
		String symbol = field.getSymbol();
		String bounds = "";
		// For axis-aligned bounds the interval is centre plus or minus half the size; width 10
		// with translation x 3 gives "-2.0<x<8.0".
		if(field.getBounds() instanceof AxisAlignedBounds) {
			AxisAlignedBounds aabb =((AxisAlignedBounds)field.getBounds());
			bounds += (-aabb.getWidth()/2 + aabb.getTranslation().x) + "<x<"
					 +(aabb.getWidth()/2 + aabb.getTranslation().x)+" ; ";
			bounds += (-aabb.getHeight()/2 + aabb.getTranslation().y) + "<y<"
					 +(aabb.getHeight()/2 + aabb.getTranslation().y); 
		}
		else if(field.getBounds() instanceof ConvexBounds) {
			// Convex bounds use the shape's bounding box; minX 1 and maxX 5 give width 4 and
			// centre 3, so "1.0<x<5.0" results.
			AABB aabb =((ConvexBounds)field.getBounds()).getBounds().createAABB();
			double x1 = aabb.getWidth();
			double y1 = aabb.getHeight();
			double x2 = (aabb.getMinX() / 2 + aabb.getMaxX() / 2);
			double y2 = (aabb.getMinY() / 2 + aabb.getMaxY() / 2);
			
			bounds += (-x1/2 + x2) + "<x<" + (x1/2 + x2)+" ; ";
			bounds += (-y1/2 + y2) + "<y<" + (y1/2 + y2); 
		}
		else
			bounds = "no bounds";

		
		// Later checks win: name "Electric Field" gives a vector in N/C, any other name gives the
		// x expression in T, symbol "G" then overrides with a vector in the field's own unit, and
		// name "Buoyancy Field" overrides last with Kg/m3.
		String expression;
		if(field.getName().equalsIgnoreCase("Electric Field")) {
			expression = field.getxExpr()+"i + "+field.getyExpr()+"j N/C";
		}
		else {
			expression = field.getxExpr() + " T";
		}
		
		if(field.getSymbol().equals("G")) {
			expression = field.getxExpr()+"i + "+field.getyExpr()+"j "+field.getUnit();
		}
		
		if(field.getName().equalsIgnoreCase("Buoyancy Field")) {
			expression = field.getxExpr()+" Kg/m3";
		}
		
		// Values follow the column order that getColumnClass and isCellEditable rely on, with a
		// Boolean at index 3 for the checkbox.
		Object[] rowToBeInserted = {symbol,expression,bounds,
				field.isEnabled(),new SwatchIcon(field.getColor()),Messages.lookup("button.edit"),Messages.lookup("button.delete")};
		
		// -1 appends at the end, while any other value inserts at that model index and shifts
		// later rows down.
		if(i==-1)
			((DefaultTableModel) table.getModel()).addRow(rowToBeInserted);
		else
			((DefaultTableModel) table.getModel()).insertRow(i, rowToBeInserted);
	}
	
	/**
	 * Replaces the row at the given index with the field's raw values
	 * @param field - the field to update into the table
	 * @param i - the row index
	 */
	private void updateFieldRow(Field field, final int i) {
		
		String symbol = field.getSymbol();
		
		// Unlike insertFieldRow, this row holds the raw x expression and the bounds object itself
		// rather than formatted text.
		Object[] rowToBeEdited = {symbol,field.getxExpr(),field.getBounds(),
				field.isEnabled(),new SwatchIcon(field.getColor()),Messages.lookup("button.edit"),Messages.lookup("button.delete")};
		
		((DefaultTableModel) table.getModel()).removeRow(i);
		((DefaultTableModel) table.getModel()).insertRow(i, rowToBeEdited);
	}
	
	/**
	 * Appends a row for the field to the table
	 * @param field - the field to be added
	 */
	private void addFieldRow(Field field) {

		insertFieldRow(field, -1);

	}
	
	/**
	 * Get the gravity values
	 * @return values of gravity entered in the fields
	 */
	public Vector2 getGravity2() {
		// Builds a new vector from the two inputs each time it is called, so it reflects whatever
		// is currently typed.
		return new Vector2(ComponentUtilities.getDoubleValue(gravityXField),ComponentUtilities.getDoubleValue(gravityYField));
	}
	
	/**
	 * Return the fields
	 * @return the array list of fields
	 */
	public ArrayList<Field> getFields() {
		// The same list instance the panel edits, including all table changes made so far.
		return fields;
	}

	@Override
	public void actionPerformed(ActionEvent e) {
		// The command is compared case-insensitively; the add button is the only source set up
		// with "addField".
		if(e.getActionCommand().equalsIgnoreCase("addField")) {
			// Passing null asks the dialog for a new field; a null result means no field was
			// created.
			Field f = FieldDialog.showFieldDialog(this,null);
			if(f != null) {
				// Appending to both the list and the model keeps the new field at matching
				// indices.
				fields.add(f);
				addFieldRow(f);
			}
		}
	}
}
