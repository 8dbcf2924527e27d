/*
 * Builds the experiment-table dialog. The dialog holds an ExperimentTableModel, shown in a JTable
 * on the left of a split pane and plotted by a SeriesPlot on the right, with a toolbar under the
 * table and a popup menu of statistics. One dialog at a time is kept in the static current field,
 * which the constructor sets and getInstance, showWithData and close read or reset; showWithData,
 * close and the window listener keep SimphyFrame's table toggle in step. Toolbar buttons and popup
 * items all send action commands to actionPerformed, which edits the model, imports or exports
 * CSV, opens the settings dialog, or writes statistics of the selected cells to the scripting
 * console. Every model change reaches tableChanged, which redraws the chart, and exportSettings
 * and importSettings turn the chart settings into a semicolon-separated string and back.
 */
package org.dornenor.simphy.lab;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToolBar;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.RowSorterEvent;
import javax.swing.event.RowSorterListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.knowm.xchart.XYChart;
import org.knowm.xchart.XYChartBuilder;
import org.knowm.xchart.style.Styler;
import org.knowm.xchart.style.XYStyler;
import org.knowm.xchart.style.theme.XChartTheme;
import org.dornenor.simphy.AppSettings;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.scripting.console.SimphyConsole;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * Acts as its own listener for toolbar buttons, popup items, model events and sorter events.
 */
public class LabTable extends JDialog implements ActionListener,  RowSorterListener, TableModelListener {
	
	/**
	 * The one live dialog: created on demand by getInstance and showWithData, and reset to null by
	 * close so that the next request builds a new dialog with a new model.
	 */
	protected static LabTable current;
	
	JTable table; 
	ExperimentTableModel model;
	SeriesPlot chartPanel;	
	XYChart chart;
	
	/**
	 * Split-pane divider position saved when the graph command hides the chart and restored when
	 * the chart is shown again; starts at 0.
	 */
	int dividerLocation=0;
	JSplitPane splitPane;
	JEditorPane editor;
	
    JPopupMenu popupMenu = null;

	
	public LabTable() {
		super(SimphyFrame.instance, "Experiment Table");
		// Assigning here makes any dialog built with new LabTable(), as main does, the shared
		// instance too.
		current=this;
		// Closing only hides the dialog, so the instance and its data stay in current until close
		// disposes it.
		setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);
        
		// Localized column titles; the four arrays below are parallel, with one entry per column
		// in the same order.
		String[] headerNames = {
			Messages.lookup("lab.header.sn"), 
			Messages.lookup("lab.header.c1"), 
			Messages.lookup("lab.header.c2"), 
			Messages.lookup("lab.header.c3")
		};
		
		String[] headers = {"A", "B", "C", "D"};
		String[] formulas = {Messages.lookup("lab.formula.no"), Messages.lookup("lab.formula.c1"), null, Messages.lookup("lab.formula.c3")};
		String[] formatters = {null, "#.0#", "#.0#", "0.##"};
		
		
		// The model is sized from headers.length, and defineColumns takes each array by position,
		// so all four arrays must keep the same column order.
		model = new ExperimentTableModel(5, headers.length);
		model.defineColumns(headers,headerNames,formulas, formatters );
		
		// The dark setting uses the ChartTheme class; otherwise the built-in XChart theme is
		// chosen in the builder and set again on the styler.
		if(AppSettings.darkTheme) {
			chart = new XYChartBuilder()
					.width(300)
					.height(200)
					.build();
			chart.getStyler().setTheme(new ChartTheme());
		}else {
			chart = new XYChartBuilder()
			.width(300)
			.height(200)
			.theme(Styler.ChartTheme.XChart)
			.build();
			
			chart.getStyler().setTheme(new XChartTheme());
		}
		chart.getStyler().setToolTipsEnabled(true);
		chart.getStyler().setZoomEnabled(true);
		chart.getStyler().setZoomResetByDoubleClick(true);
		chart.getStyler().setZoomResetByButton(true);
		chart.getStyler().setLegendPosition(Styler.LegendPosition.InsideNE);

		// The plot reads its series from the same model that the table edits, and updateChart
		// draws the initial data before the dialog is shown.
		chartPanel = new SeriesPlot(chart, model);
		chartPanel.setPreferredSize(new Dimension(200,200));
		chartPanel.updateChart();

		
        table = new JTable(model);
        
        table.setPreferredScrollableViewportSize(new Dimension(400, 200));
        table.setShowVerticalLines(true);
        table.getTableHeader().setFont(new Font("Arial", Font.BOLD, 12));
        table.getTableHeader().setBackground(table.getTableHeader().getBackground().darker());
        
        // Cell selection is enabled a few lines below, which allows row and column selection
        // again, so single cells and blocks can be picked for the popup statistics.
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(false);
        
        
        // From here on, every edit, insert or removal in the model runs tableChanged and redraws
        // the chart.
        model.addTableModelListener(this);
        
        //Create the popup menu.
        table.setCellSelectionEnabled(true);
        // Each item's command starts with pop, which is how actionPerformed routes it to the
        // statistics code instead of the switch.
        popupMenu = new JPopupMenu();
        
        popupMenu.add(createMenuItem(Messages.lookup("lab.popup.mean"), "pop-mean"));
        popupMenu.add(createMenuItem(Messages.lookup("lab.popup.median"), "pop-median"));
        
        popupMenu.addSeparator();
        
        popupMenu.add(createMenuItem(Messages.lookup("lab.popup.meandev"), "pop-md"));
        popupMenu.add(createMenuItem(Messages.lookup("lab.popup.standdev"), "pop-sd"));
        
        popupMenu.addSeparator();
        
        popupMenu.add(createMenuItem(Messages.lookup("lab.popup.error"), "pop-error"));

        table.setComponentPopupMenu(popupMenu);
        // Commits an open cell edit when the table loses focus, for example to a toolbar button,
        // so actions read the typed value.
        table.putClientProperty("terminateEditOnFocusLost", Boolean.TRUE);

        
        JScrollPane scrollPane = new JScrollPane(table);
        
        // Creating the buttons with actions
        FlatToolBar toolBar = new FlatToolBar();
        
        // Each toolbar command string must match a case in actionPerformed's switch.
        addToolButton(toolBar, Icons.addIcon, "add-row", Messages.lookup("lab.tooltip.addrow"));
        addToolButton(toolBar, Icons.deleteSmallIcon, "remove-row", Messages.lookup("lab.tooltip.removerow"));
                
        toolBar.addSeparator();
        
        addToolButton(toolBar, Icons.importIcon, "import", Messages.lookup("lab.tooltip.import"));
        addToolButton(toolBar, Icons.exportIcon, "export", Messages.lookup("lab.tooltip.export"));
        
        addToolButton(toolBar, Icons.settingsGearSmallIcon, "table-settings", Messages.lookup("lab.tooltip.tablesettings"));
        
        
        JScrollPane editorScroll = new JScrollPane();
        editor = new JEditorPane();
        editorScroll.setViewportView(editor);
        
        JPanel panel = new JPanel();
        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.add(toolBar, BorderLayout.SOUTH);
        
        // Table and toolbar go on the left, the chart on the right; the one-touch arrows let
        // either side be collapsed.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        splitPane.add(panel, "left");
        splitPane.add(chartPanel, "right");
        splitPane.setOneTouchExpandable(true);

        
        getContentPane().add(splitPane);
        // pack sizes the dialog from the preferred sizes set above (table viewport 400x200, chart
        // 200x200), and the null argument centers it on screen.
        pack();
        setLocationRelativeTo(null);
        
        // windowClosing fires when the user closes the dialog and windowClosed only after dispose,
        // so both clear the frame's toggle.
        addWindowListener(new WindowAdapter() {
        	@Override
        	public void windowClosed(WindowEvent e) {
        		// keep the frame's table toggle in sync
        		SimphyFrame.instance.tableToggle.setSelected(false);
        	}
			@Override
			public void windowClosing(WindowEvent e) {
				// keep the frame's table toggle in sync
				SimphyFrame.instance.tableToggle.setSelected(false);
			}
        });
        // The dialog shows as soon as it is built, so the first getInstance call also makes it
        // visible.
        setVisible(true);
	}
	
	public ExperimentTableModel getModel() {
		return model;
	}
	
    /**
     * Menu items report to actionPerformed with the given command string.
     */
    private JMenuItem createMenuItem(final String menuItemName, final String command) {
        JMenuItem item = new JMenuItem(menuItemName);
        item.setActionCommand(command); // This command will be sent after click
        item.addActionListener(this);
        return item;
    }
	
	/**
	 * Creates an icon button whose clicks reach actionPerformed with the given command, adds it to
	 * carrier and returns it.
	 */
	private FlatButton  addToolButton(Container carrier, Icon icon, String command, String tooltip) {
		FlatButton btn = new FlatButton();
		btn.setIcon(icon);
		btn.setActionCommand(command);
		btn.addActionListener(this);
		btn.setToolTipText(tooltip);
		carrier.add(btn);
		return btn;
	}
	

	/**
	 * Toolbar commands are handled in the switch; commands starting with pop skip every case and
	 * go to the statistics block below.
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		// these actions are not for the popup menu items
		switch ( e.getActionCommand() ) {
		
			case "add-row" :
				model.addRow();
				break;
			case "remove-row" : 
				// Removes the rows in the table's row selection; with cell selection these are the
				// rows of the selected cells.
				model.removeRows(table.getSelectedRows());
				break;
			
			case "graph" :
				if(chartPanel.isVisible()) {
					// if graph is visible, save the divider,
					// hide the plot
					dividerLocation = splitPane.getDividerLocation();
					chartPanel.setVisible(false);
				} else {
					//if graph is hidden, show the plot panel
					chartPanel.setVisible(true);
					splitPane.setDividerLocation(dividerLocation);
				}
				break;
				
			case "console":
				// Shows the console only when it is hidden.
				if(!SimphyConsole.getInstance().isVisible()) {
					SimphyConsole.getInstance().show();
				}
				break;
				
			case "table-settings" :
				// A new settings dialog is built on each click and edits this same model and chart
				// panel.
				TableGraphDialog settingsDialog = new TableGraphDialog(this, model, chartPanel);
				settingsDialog.setLocationRelativeTo(null);
				settingsDialog.setVisible(true);
				break;		
				
			case "export" :
				JFileChooser fileChooser = new JFileChooser();
				// Nothing is written unless the user approves a file; any exception from building
				// or writing the CSV is reported in a message dialog.
				int returnValue = fileChooser.showSaveDialog(this);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
				  File selectedFile = fileChooser.getSelectedFile();
				  try {
					  String data = model.toCsv();
					  FileUtilities.writeFile(selectedFile.getPath(), data);
				  }catch(Exception ex) {
					  JOptionPane.showMessageDialog(this, ex.getMessage(), "Error exporting Data", JOptionPane.ERROR_MESSAGE);
				  }
				}			
				break;
				
			case "import" :
				fileChooser = new JFileChooser();
				returnValue = fileChooser.showOpenDialog(this);
				if (returnValue == JFileChooser.APPROVE_OPTION) {
				  File selectedFile = fileChooser.getSelectedFile();
				  try {
					  // Reads the whole file and hands the text to the model; a read or parse
					  // error is reported in a dialog.
					  String data = FileUtilities.readFile(selectedFile.getPath());
					  model.loadCsv(data);
				  }catch(Exception ex) {
					  JOptionPane.showMessageDialog(this, ex.getMessage(), "Error importing Data", JOptionPane.ERROR_MESSAGE);
				  }
				}
				
				break;
		}
         
      // actions for the popup menu items
      
      if(e.getActionCommand().startsWith("pop")) {
            
    	  	// Columns are scanned in the outer loop, so firstCell is the first selected cell in
    	  	// column-major order and lastCell the last. Dimension stores row in width and column in
    	  	// height. Selecting rows 1 to 3 in columns 1 and 2 gives firstCell [1,1] and lastCell
    	  	// [3,2].
    	  	int row, col;
            Dimension firstCell = null;
            Dimension lastCell = new Dimension(-1,-1);
            double cellValue;
            double avg, dev;
            
            ArrayList<Double> list = new ArrayList<Double>();
            
            // Model columns are converted to view indexes because isCellSelected works in view
            // coordinates, and dragging headers can reorder the columns.
            for(col=0; col<model.columns.size(); col++) {
            	for(row=0; row<model.rowCount; row++) {
            		if(table.isCellSelected(row, table.convertColumnIndexToView(col))) {
            			if(firstCell == null) firstCell = new Dimension(row,col);
            			lastCell.setSize(row, col);
            			cellValue = model.columns.get(col).getValue(row);
            			// NaN and infinite values are left out, so count can be smaller than the
            			// number of selected cells.
            			if(Double.isFinite(cellValue)) {
            				list.add(cellValue);
            			}
            		}
            	}
            }
            
            SimphyConsole console = SimphyConsole.getInstance();
            // A hidden console is cleared as it opens; a console that is already open keeps its
            // earlier output and the result is appended.
            if(!console.isVisible()) {
            	console.show();
            	console.clear();
            }
           
            int count=list.size();
                        
            // Returning here also means firstCell is set for the messages below, because a
            // non-empty list implies at least one selected cell.
            if(count<1) {
            	console.log("No selection to process !");
            	return;
            }
            
            // The mean is computed for every pop command because the deviation and error results
            // also use it.
            avg=0; dev=0;
            for(double val: list) avg+=val;
            avg=avg/list.size();

            if(e.getActionCommand()=="pop-mean") {
               console.log("Mean of cells from [" + firstCell.width + "," + firstCell.height + "] to [" + lastCell.width + "," + lastCell.height + "] is : " + avg);
            }
            else if(e.getActionCommand()=="pop-median") {
            	double median;
            	Collections.sort(list);
            	// For sorted 2,4,6,8 (count 4) this averages index 1 and index 2: (4+6)/2 = 5. For
            	// 2,4,6 (count 3) it takes index 1, giving 4.
            	if (count % 2 == 0) {
            		median = (list.get(count/2 - 1) + list.get(count/2))/2;
            	}else {
                    median = list.get(count/2);    				
            	}
                console.log("Median of cells from [" + firstCell.width + "," + firstCell.height + "] to [" + lastCell.width + "," + lastCell.height + "] is : " + median);
            }
            
            // Average absolute distance from the mean: for 2,4,6 the mean is 4, the distances sum
            // to 4, and 4/3 is about 1.33.
            if(e.getActionCommand()=="pop-md") {
            	dev=0;
            	for(double val: list) dev+=Math.abs(val-avg);
                console.log("Mean Deviation of cells from [" + firstCell.width + "," + firstCell.height + "] to [" + lastCell.width + "," + lastCell.height + "] is : " + dev/count);	
            }
            else if(e.getActionCommand()=="pop-sd") {
            	// Divides by count, not count-1. For 2,4,6 the squared distances sum to 8, 8/3 is
            	// about 2.67, and its square root is about 1.63.
            	dev=0;
            	for(double val: list) dev+=(val-avg)*(val-avg);
                console.log("Standard Deviation of cells from [" + firstCell.width + "," + firstCell.height + "] to [" + lastCell.width + "," + lastCell.height + "] is : " + Math.sqrt(dev/count));	
            }
            else if(e.getActionCommand()=="pop-error") {
            	// Logs the mean, then the mean deviation divided by the mean; for 2,4,6 that reads
            	// 4 ± 0.333.
            	dev=0;
            	for(double val: list) dev+=Math.abs(val-avg);
                console.log("Avergae  value pf Data with mean error for cells from [" + firstCell.width + "," + firstCell.height + "] to [" + lastCell.width + "," + lastCell.height + "] is : " + avg + "\u00b1" + ((dev/count)/avg));
            }
      }
            
		
	}
	
	/**
	 * Builds the dialog on the first call, which also shows it; later calls return the same
	 * instance, hidden or not.
	 */
	public static LabTable getInstance() {
		if(current==null) {
			current=new LabTable();
		}
		return current;
	}
	
	/***
	 * Shows the LabTable, creating it if needed,
	 * and loads the given CSV data if it is not null.
	 * @param data
	 * @return the shown table
	 */
	public static LabTable showWithData(String data) {
		// Unlike getInstance, this also shows an existing hidden dialog, ticks the frame toggle
		// and brings the dialog to the front before loading the data.
		if(current==null) {
			current=new LabTable();
		}
		current.setVisible(true);
		SimphyFrame.instance.tableToggle.setSelected(true);
		current.toFront();
		try {
			if(data!=null) {
				current.model.loadCsv(data);
			}
		} catch (Exception e) {
			JOptionPane.showMessageDialog(current, e.getMessage(), "Error impporting Data", JOptionPane.ERROR_MESSAGE);
		}
		return current;
		
	}
	
	
	public static boolean isTableShowing() {
		/* returns true if the current Instance of the table
		 * is showing
		 * else returns false
		 * 
		 */
		if(current!=null && current.isVisible()) {
			return true;
		}
		return false;
	}

	/**
	 * Every event type, insert, update or any other, ends in the same chart redraw.
	 */
	@Override
	public void tableChanged(TableModelEvent e) {
		if(e.getType()==TableModelEvent.INSERT) {
		}else if(e.getType()==TableModelEvent.UPDATE) {
		}
		chartPanel.updateChart();
	}
	
	/**
	 * Unlike the close box, which only hides the dialog, this disposes it and clears current, so
	 * the next getInstance or showWithData creates a fresh table.
	 */
	public static void close() {
		if(current!=null) {
			current.setVisible(false);
			current.dispose();
			current=null;
			SimphyFrame.instance.tableToggle.setSelected(false);
		}
	}
	
	
	/**
	 * Fields are joined with ';' and the series list with ','. importSettings reads each field at
	 * the same position. An empty selectedSeries gives an empty series field.
	 */
	@SuppressWarnings("rawtypes")
	public String exportSettings() {
		/* Returns the current chart settings as one string:
		 * selectedIndex;selectedSeries;style;plotBackgroundRGB;degreeIndex;
		 * followed by three boolean styler flags
		 */
		
		XYStyler styler = chart.getStyler();
		
		// With selectedSeries {1,2} this gives "1,2", so a full result could read
		// 0;1,2;0;-1;2;true;true;false.
		String seriesList = "";
		for(int i=0; i<chartPanel.selectedSeries.length; i++) seriesList += (i > 0 ? "," : "") + String.valueOf(chartPanel.selectedSeries[i]);
		
		String data = String.valueOf(chartPanel.selectedIndex);
		data += ";";
		data += seriesList;
		data += ";";
		data += String.valueOf(chartPanel.getStyle());
		data += ";";
		// getRGB packs alpha and RGB into one int, so opaque colors give negative numbers, such as
		// -1 for white.
		data += String.valueOf(styler.getPlotBackgroundColor().getRGB());
		data += ";";
		data += String.valueOf(chartPanel.getDegreeIndex());
		data += ";";
		data += String.valueOf(styler.isPlotGridLinesVisible());
		data += ";";
		data += String.valueOf(styler.isXAxisTicksVisible());
		data += ";";
		data += String.valueOf(styler.isLegendVisible());
		
		return data;
	}

	
	@SuppressWarnings("rawtypes")
	public void importSettings(String data) {
		// Null or blank input leaves the chart unchanged.
		if(data==null || data.isBlank()) return;
		// selectedIndex;selectedSeries;style;plotBackgroundRGB;degreeIndex;flag;flag;flag
		
		String[] split = data.split(";");
		// A string with fewer than eight fields is incomplete, and nothing is applied.
		if(split.length<8) return;
		
		// All numbers are parsed before any setting is applied, so a bad number leaves the chart
		// untouched; parseBoolean never throws and treats anything other than true (ignoring case)
		// as false.
		try {
			
			int selectedIndex = Integer.parseInt(split[0]);
			
			// An empty series field gives an empty array, which matches what exportSettings writes
			// when no series is selected.
			String[] seriesTexts = split[1].isEmpty() ? new String[0] : split[1].split(",");
			int[] selectedSeries = new int[seriesTexts.length];
			for(int i=0; i<seriesTexts.length; i++) selectedSeries[i]=Integer.parseInt(seriesTexts[i]);
					
			int style = Integer.parseInt(split[2]);
			// new Color(int) keeps only the red, green and blue bits, so the restored color is
			// always opaque.
			Color color = new Color(Integer.parseInt(split[3]));
			int degreeIndex = Integer.parseInt(split[4]);
			
			chartPanel.selectedIndex = selectedIndex;
			chartPanel.selectedSeries = selectedSeries;
			chartPanel.setStyle(style);
			// get the styler
			
			XYStyler styler = chart.getStyler();
			styler.setPlotBackgroundColor(color);
			
			chartPanel.setDegreeIndex(degreeIndex);
			
			styler.setPlotGridLinesVisible(Boolean.parseBoolean(split[5]));
			styler.setAxisTicksVisible(Boolean.parseBoolean(split[6]));
			styler.setLegendVisible(Boolean.parseBoolean(split[7]));
			
			chartPanel.updateChart();
			
		}catch(Exception e) {
			// A failure is only printed to standard output; the user sees no dialog.
			System.out.println("Can't load chart settings !" + e.getMessage());
		}
	}
	
	
    /**
     * Opens the table on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new LabTable();
            }
        });
    }

	/**
	 * Redraws the chart when the row order changes.
	 */
	@Override
	public void sorterChanged(RowSorterEvent e) {
		chartPanel.updateChart();
	}
}
