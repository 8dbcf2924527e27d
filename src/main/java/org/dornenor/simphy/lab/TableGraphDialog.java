/*
 * Lets the user edit an experiment table's column definitions and the way one SeriesPlot draws
 * them, in an application-modal dialog with a table tab and a graph tab. The constructor copies
 * the experiment's column list into columns, which ColumnTableModel shows with one Variable per
 * row. It also seeds the graph controls from the plot's selected indices, style, regression degree
 * and XYStyler flags. Cell edits write straight into the Variable objects, which the experiment's
 * list also holds, while added or removed rows reach it only when Apply calls setColumns. Apply
 * then maps the graph selections onto the edited list, pushes the styler settings and redraws;
 * Cancel only hides the dialog.
 */
package org.dornenor.simphy.lab;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.util.ArrayList;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import org.knowm.xchart.style.XYStyler;
import org.dornenor.simphy.controls.CheckBoxList;
import org.dornenor.simphy.controls.ColorSwatch;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.lab.regression.RegressionTypes;
import org.dornenor.simphy.resources.Messages;

/**
 * Listens to its own buttons and to the grids and ticks check boxes, and dispatches on the
 * action-command string in actionPerformed.
 */
public class TableGraphDialog extends JDialog implements ActionListener {

	protected JTable table;
	protected ColumnTableModel tableModel;
	/**
	 * The experiment model being edited; its columns list is read at construction and replaced on
	 * Apply.
	 */
	protected ExperimentTableModel tableSettings;
	protected SeriesPlot graphSettings;
	
	/**
	 * Working list behind the table rows; because it starts as a copy of the experiment's list,
	 * adding or removing rows leaves the experiment's list untouched until Apply.
	 */
	protected ArrayList<Variable> columns = new ArrayList<Variable>();
	

	/**
	 * Only Apply sets this to false, so Cancel and closing the window both leave it true.
	 */
	boolean cancelled = true;
	private JButton cancelButton;
	private JButton applyButton;

	final String[] columnNames = {
			Messages.lookup("lab.tabel.tooltip.columnname"), 
			Messages.lookup("lab.tabel.tooltip.columntext"), 
			Messages.lookup("lab.tabel.tooltip.formula"), 
			Messages.lookup("lab.tabel.tooltip.format")
	};

	/**
	 * Lists the column headers as they were when the dialog opened; Apply maps its index onto the
	 * edited list.
	 */
	protected JComboBox<String> domainCombo;
	/**
	 * Check list over the same opening headers, one box per column, used to pick the plotted
	 * series.
	 */
	protected CheckBoxList rangeList;
	protected JCheckBox gridsCheck;
	protected JCheckBox legendsCheck;

	protected JCheckBox ticksCheck;

	protected JCheckBox titleCheck;

	protected ColorSwatch backgroundColor;

	protected ColorSwatch foregroundColor;

	protected JComboBox<String> styleCombo;

	protected JComboBox<String> regressionCombo;
	
	
	
	public TableGraphDialog(Dialog frame, ExperimentTableModel tableModel, SeriesPlot gs) {
		super(frame, Messages.lookup("lab.table.title"), Dialog.ModalityType.APPLICATION_MODAL);
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		
		this.tableSettings = tableModel;
		this.graphSettings = gs;
		// Copies references only, so the list can grow or shrink on its own while each Variable
		// stays shared with the experiment.
		columns.addAll(tableModel.columns);
		
		// Create the table
		this.tableModel = new ColumnTableModel();
		// Inside this constructor the bare name tableModel is the ExperimentTableModel parameter,
		// while this.tableModel is the dialog's ColumnTableModel field.
		table = new JTable( this.tableModel ) {
			
			protected void createDefaultEditors() {
				super.createDefaultEditors();
				// Replaces the default Object editor with an Editor wrapping the stock one, so
				// cells edited through the default path also go through it.
				setDefaultEditor(Object.class, new Editor(super.getDefaultEditor(Object.class)));
			}

			@Override
		    public TableCellEditor getCellEditor(int row, int column) {
				// Coordinates of -1 are passed straight to JTable, because getValueAt would call
				// columns.get(-1) and throw.
				if(row == -1 || column == -1) {
					return super.getCellEditor(row, column);
				}
				// Keeps the current editor during an edit instead of building a new wrapper.
				if(isEditing())
					return super.getCellEditor(row, column);
				// getValueAt returns null for empty or blank properties, so those cells get the
				// plain editor and only cells holding text get an Editor wrapper.
				Object value = getModel().getValueAt(row, column);
				if(!(value instanceof String))
					return super.getCellEditor(row, column);
				return new Editor(super.getCellEditor(row, column));
			}

			@Override
			public TableCellRenderer getCellRenderer(int row, int column) {
				// Both branches return the stock renderer, so every cell renders the same way
				// whatever its value.
				Object value = getModel().getValueAt(row, column);
				if(!(value instanceof String))
					return super.getCellRenderer(row, column);
					
					return super.getCellRenderer(row, column);
			}
			
		};
		
		table.getTableHeader().setBackground(table.getTableHeader().getBackground().darker());
		table.getTableHeader().setFont(new Font("Arial", Font.BOLD, 14));
		table.setPreferredScrollableViewportSize(new Dimension(400, 150));
		table.setShowVerticalLines(true);
		table.setShowHorizontalLines(true);

		
		// Setup the selection
		table.setRowSelectionAllowed(true);
		// Swing client property that stops a cell edit in progress when the table loses focus, for
		// example to Apply, so the typed value reaches setValueAt before the settings are read.
		table.putClientProperty( "terminateEditOnFocusLost", Boolean.TRUE );
		
		JScrollPane scrollPane = new JScrollPane(table);
		
		
		JButton addButton = new JButton();
		addButton.setText(Messages.lookup("lab.table.button1"));
		addButton.setActionCommand("add-row");
		addButton.addActionListener(this);
		
		JButton deleteButton = new JButton();
		deleteButton.setText(Messages.lookup("lab.table.button2"));
		deleteButton.setActionCommand("delete-row");
		deleteButton.addActionListener(this);
		
		
		JPanel buttonPanel = new JPanel();
		buttonPanel.add(addButton);
		buttonPanel.add(deleteButton);
		
		JLabel structure = new JLabel("Table Structure ");
		
		cancelButton = new JButton(Messages.lookup("button.cancel"));
		cancelButton.setActionCommand("cancel");
		cancelButton.addActionListener(this);
		
		applyButton = new JButton(Messages.lookup("button.apply"));
		applyButton.setActionCommand("apply");
		applyButton.addActionListener(this);
		
		final JPanel tablePanel = new JPanel();
		tablePanel.setLayout(new BorderLayout());
		tablePanel.add(scrollPane, BorderLayout.CENTER);
		tablePanel.add(buttonPanel, BorderLayout.NORTH);
		
		final JPanel panelButtons = new TintedPanel();
		panelButtons.setLayout(new FlowLayout(FlowLayout.LEFT));
		panelButtons.add(cancelButton);
		panelButtons.add(applyButton);
		
		
		JPanel panelGraph = new JPanel();
		final JLabel domainLabel = new JLabel();
		 domainCombo = new JComboBox<String>();
		 

		 styleCombo = new JComboBox<String>();
		 
		 regressionCombo = new JComboBox<String>();
		
		final JLabel rangeLabel = new JLabel();
		final JLabel bgLabel = new JLabel(Messages.lookup("lab.graph.bg"));
		final JLabel fgLabel = new JLabel(Messages.lookup("lab.graph.fg"));
		final JLabel styleLabel = new JLabel();
		 final JLabel regressionLabel = new JLabel(Messages.lookup("lab.graph.regression"));
		
		 
		final JScrollPane rangeListScrollpane = new JScrollPane();
		final JLabel optionsLabel = new JLabel();
		gridsCheck = new JCheckBox();
		legendsCheck = new JCheckBox();
		ticksCheck = new JCheckBox();
		titleCheck = new JCheckBox();


		domainLabel.setText(Messages.lookup("lab.graph.domain"));

		
		// Headers are read once here, so the combo and check list keep these titles and this order
		// even after rows are added, removed or renamed.
		String[] columnTitles = new String[columns.size()]; 
		for(int i=0; i<columns.size(); i++) {
			columnTitles[i] = columns.get(i).header;
		}
		
		domainCombo.setModel(new DefaultComboBoxModel<String>(columnTitles));
		// JComboBox accepts -1 for no selection but throws IllegalArgumentException for an index
		// at or beyond the number of columns.
		domainCombo.setSelectedIndex(gs.selectedIndex);

		
		rangeLabel.setText(Messages.lookup("lab.graph.range"));
		
		// Create Options
		boolean[] range = new boolean[columnTitles.length];
		int[] selectedSeries = gs.selectedSeries;
		// Each stored series index must be below the column count; with 3 columns, an index of 3
		// throws ArrayIndexOutOfBoundsException here.
		for (int i : selectedSeries)
			range[i] = true;
		rangeList = new CheckBoxList(columnTitles, range);
		rangeList.setName("listRange");
		
		rangeListScrollpane.setViewportView(rangeList);

		optionsLabel.setText(Messages.lookup("lab.graph.option"));

		
		styleLabel.setText(Messages.lookup("lab.graph.style"));
		// The plot's style is an index into this array, so getStyle must return 0 to 4.
		String[] styles = new String[] {
				Messages.lookup("lab.graph.style.markers"),
				Messages.lookup("lab.graph.style.solidline"),
				Messages.lookup("lab.graph.style.dottedline"),
				Messages.lookup("lab.graph.style.dottedmarker"),
				Messages.lookup("lab.graph.style.solidmarker")
		};
		styleCombo.setModel(new DefaultComboBoxModel<String>(styles));
		styleCombo.setSelectedIndex(gs.getStyle());
		
		
		
		// One entry per degree the plot offers, in the same order, so the selected combo index can
		// go straight to setDegreeIndex.
		String[] degreeNames = new String[graphSettings.degrees.length];
		for(int i=0; i<degreeNames.length; i++) {
			int degree = graphSettings.degrees[i];
			
			degreeNames[i] = RegressionTypes.getName(degree) + " "
					+ RegressionTypes.getDescription(degree )+ " ";
		}
		regressionCombo.setModel(new DefaultComboBoxModel<String>(degreeNames));
		regressionCombo.setSelectedIndex(gs.getDegreeIndex());
		
		// actionPerformed has no case for any of the four option commands, so clicking a box has
		// no immediate effect; Apply reads their state.
		gridsCheck.setText(Messages.lookup("lab.graph.option.grids"));
		gridsCheck.setBorder(null);
		gridsCheck.setActionCommand("showGrids");
		gridsCheck.addActionListener(this);
		

		legendsCheck.setText(Messages.lookup("lab.graph.option.legends"));
		legendsCheck.setBorder(null);
		legendsCheck.setActionCommand("showLegends");
		
		
		
		ticksCheck.setText(Messages.lookup("lab.graph.option.ticks"));
		ticksCheck.setBorder(null);
		ticksCheck.setActionCommand("showTicks");
		ticksCheck.addActionListener(this);
		
		
		titleCheck.setText(Messages.lookup("lab.graph.option.title"));
		titleCheck.setBorder(null);
		titleCheck.setActionCommand("showXLabels");

		// Initial states come from the chart's current styler; the ticks and title boxes reflect
		// only the X axis.
		XYStyler styler = gs.getChart().getStyler();
		
		gridsCheck.setSelected(styler.isPlotGridLinesVisible());
		legendsCheck.setSelected(styler.isLegendVisible());
		
		ticksCheck.setSelected(styler.isXAxisTicksVisible());
		titleCheck.setSelected(styler.isXAxisTitleVisible());
		
		
		backgroundColor = new ColorSwatch(styler.getPlotBackgroundColor(),13, 13);
		foregroundColor = new ColorSwatch(styler.getPlotGridLinesColor());

		
	      //======== panelGraph ========
	      {
	        panelGraph.setLayout(new GridBagLayout());

			// One constraints object is reused for every component, so each field stays in force
			// for later adds until reset; that is why gridwidth, fill, weights and insets are
			// reassigned below.
			GridBagConstraints constraints = new GridBagConstraints();
			constraints.anchor = GridBagConstraints.FIRST_LINE_START;
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.ipady = 6;


	        //---- domainLabel ----
	        constraints.gridx = 0;
	        constraints.gridy = 0;
			constraints.insets = new Insets(2, 5,2,5);
	        panelGraph.add(domainLabel, constraints);

	        //---- domainCombo ----
	        constraints.gridx = 1;
	        constraints.gridy = 0;
	        constraints.gridwidth = 3;
	        panelGraph.add(domainCombo, constraints);

	        //---- rangeLabel ----
	        constraints.gridx = 0;
	        constraints.gridy = 1;
	        constraints.gridwidth = 1;
	        panelGraph.add(rangeLabel, constraints);

	        //---- rangeList ----
	        constraints.gridx = 1;
	        constraints.gridy = 1;
	        constraints.gridwidth = 3;
	        // Only the range list gets weight, so it alone takes up extra width and height when
	        // the dialog grows.
	        constraints.weightx = 1;
	        constraints.weighty = 1;
	        constraints.fill = GridBagConstraints.BOTH;
	        panelGraph.add(rangeList, constraints);

			constraints.fill = GridBagConstraints.HORIZONTAL;

	        //---- optionsLabel ----
	        constraints.gridx = 0;
	        constraints.gridy = 2;
	        constraints.gridwidth = 1;
	        constraints.weightx = 0;
	        constraints.weighty = 0;
	        constraints.insets = new Insets(1, 5,1,5);
	        panelGraph.add(optionsLabel, constraints);

	        //---- gridsCheck ----
	        constraints.gridx = 1;
	        constraints.gridy = 2;
	        panelGraph.add(gridsCheck, constraints);

	        //---- legendsCheck ----
	        constraints.gridx = 2;
	        constraints.gridy = 2;
	        panelGraph.add(legendsCheck, constraints);

			constraints.gridx = 3;
			constraints.gridy = 2;
			panelGraph.add(ticksCheck, constraints);

	        //---- styleLabel ----
	        constraints.gridx = 0;
	        constraints.gridy = 3;
	        // From this row on, components get 8 pixels of extra internal height instead of 6.
	        constraints.ipady = 8;
	        panelGraph.add(styleLabel, constraints);

	        constraints.gridx = 1;
	        constraints.gridwidth = 3;
	        panelGraph.add(styleCombo, constraints);

	        //---- bgLabel ----
			constraints.gridwidth = 1;
	        constraints.gridx = 0;
	        constraints.gridy = 4;
	        panelGraph.add(bgLabel, constraints);

	        constraints.gridx = 1;
	        constraints.gridy = 4;
	        // NONE keeps the swatch at its preferred size instead of stretching it across the
	        // cell.
	        constraints.fill = GridBagConstraints.NONE;
	        panelGraph.add(backgroundColor, constraints);

			//---- regressionLabel ----
			constraints.gridwidth = 1;
			constraints.gridx = 0;
			constraints.gridy = 5;
			panelGraph.add(regressionLabel, constraints);

			//---- regressionCombo ----
			constraints.gridx = 1;
			constraints.gridy = 5;
			// fill goes back to HORIZONTAL after the swatch set NONE; otherwise the combo would
			// stay at its preferred width.
			constraints.fill = GridBagConstraints.HORIZONTAL;
			constraints.gridwidth = 3;
			panelGraph.add(regressionCombo, constraints);



		}
		

		JTabbedPane tabPane = new JTabbedPane();
		
		tabPane.addTab( Messages.lookup("lab.table"), tablePanel);		
		tabPane.addTab( Messages.lookup("lab.graph"), panelGraph);
		
		final Container panel = getContentPane();
		panel.setLayout(new BorderLayout());
		
		panel.add(tabPane, BorderLayout.CENTER);
		panel.add(panelButtons, BorderLayout.PAGE_END);
	
		
		
		// Sizes the dialog from the preferred sizes, including the 400 by 150 table viewport set
		// above.
		pack();
	}
	
	/**
	 * Row i is columns.get(i), and the four columns are its name, header, formula and
	 * number-format pattern.
	 */
	private class ColumnTableModel extends AbstractTableModel {

		String[] headers = {
			Messages.lookup("lab.table.id"), 
			Messages.lookup("lab.table.header"),
			Messages.lookup("lab.table.formula"),
			Messages.lookup("lab.table.format")
		};

		@Override
		public int getRowCount() {
			return columns.size();
		}

		@Override
		public int getColumnCount() {
			return headers.length;
		}

		public void addRow() {
			// With 3 existing columns n is 3 and the new name is "D"; when the list is empty the
			// new Variable gets a length of 5.
			int n = TableGraphDialog.this.columns.size();
			// new column gets a spreadsheet-style default name and the length of the first column
			TableGraphDialog.this.columns.add(new Variable(super.getColumnName(n), columns.size() > 0 ? columns.get(0).values.size : 5));

			fireTableRowsInserted(n, n);
		}

		public void removeRow(int row) {
			// Indices outside the list are ignored rather than thrown on.
			if(row < 0)
				return;
			if(row > columns.size() - 1)
				return;
			
			columns.remove(row);
			
			fireTableRowsDeleted(row, row );
		}

		@Override
		public String getColumnName(int column) {
			return headers[column];
		}

		@Override
		public boolean isCellEditable(int row, int col) {
			return true;
		}

		@Override
		public Object getValueAt(int row, int column) {
			String text = null;
			
			Variable var = columns.get(row);
			switch(column) {
			case 0: text = var.name; break;
			case 1: text = var.header; break;
			case 2: text = var.formula; break;
			// The format appears as its DecimalFormat pattern string, or null when none is set.
			case 3: text = (var.format == null)?null:var.format.toPattern(); break;
			}
			
			// Blank text becomes null, which makes getCellEditor pick the stock editor for that
			// cell.
			if(text != null && text.isBlank())
				return null;
			
			return text;
		}

		@Override
		public void setValueAt(Object value, int row, int column) {
			// The cast expects the editor to hand back a String.
			String text = (String) value;
			
			Variable var = columns.get(row);
			switch(column) {
			case 0: 
				var.name = text;
				break;
				
			case 1: 
				var.header = text; 
				break;
				
				
			case 2: 
				var.formula = text; 
				break;
				
				
			case 3: 
				// A malformed pattern makes DecimalFormat throw IllegalArgumentException, so the
				// Variable keeps its old format and no update event fires.
				var.format = new DecimalFormat(text); 
				break;
			}
			
			
			fireTableCellUpdated(row, column);
		}

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		switch (e.getActionCommand()) {
		case "add-row":
			tableModel.addRow();
			break;

		case "delete-row":
			// getSelectedRows gives indices in ascending order, which the backward loop relies on;
			// removal stops once one row is left, so selecting all of rows 0 to 2 removes 2 and 1
			// and keeps 0.
			int[] selected = table.getSelectedRows();
			if (selected == null)
				break;
			// remove from the highest index down so earlier removals do not shift later ones
			for (int idx = selected.length - 1; idx >= 0; idx--)
				if(tableModel.getRowCount() > 1)
					tableModel.removeRow(selected[idx]);

			break;

		case "apply":
			cancelled = false;
			// The combo and the check list show the columns the dialog opened with, so their
			// indices are turned into positions in the edited list, which is stored first so that
			// the graph checks them against it.
			ArrayList<Variable> shownColumns = new ArrayList<Variable>(tableSettings.columns);
			// shownColumns was copied just before, so it keeps the opening order whatever
			// setColumns does with the list it is given.
			tableSettings.setColumns(columns);
			
			
			int domainIndex = domainCombo.getSelectedIndex();
			int[] rangeIndices = rangeList.getCheckedIndices();
			// Opened with [t, x, v] and x deleted, columns is [t, v]; domain index 2 picks v and
			// indexOf gives 1. A deleted column maps to -1, and -1 from an empty selection is
			// kept.
			graphSettings.setSelectedIndex(domainIndex < 0 ? -1 : columns.indexOf(shownColumns.get(domainIndex)));
			// Range indices are rewritten in place with the same mapping; columns added in this
			// session never appear in either control.
			for (int i = 0; i < rangeIndices.length; i++)
				rangeIndices[i] = columns.indexOf(shownColumns.get(rangeIndices[i]));
			graphSettings.setSelectedSeries(rangeIndices);

			XYStyler styler = this.graphSettings.getChart().getStyler();
			
			styler.setPlotGridLinesVisible(gridsCheck.isSelected());
			styler.setLegendVisible(legendsCheck.isSelected());
			// Ticks and titles were read from the X axis only, but here they are set on both axes.
			styler.setAxisTicksVisible(ticksCheck.isSelected());
			styler.setAxisTitlesVisible(titleCheck.isSelected());
			styler.setPlotBackgroundColor(backgroundColor.getColor());
			
			graphSettings.setStyle(styleCombo.getSelectedIndex());
			graphSettings.setDegreeIndex(regressionCombo.getSelectedIndex());
			
			// Redraws once, after every setting has been stored.
			graphSettings.updateChart();
			// Hiding returns control to the code that showed this modal dialog; the dialog is not
			// disposed here.
			setVisible(false);
			break;
			
		case "cancel":
			cancelled = true;
			// Graph settings and the experiment's column list keep their earlier values, but cell
			// edits already made to the shared Variable objects stay in place.
			setVisible(false);
			break;
		}
	}

}
