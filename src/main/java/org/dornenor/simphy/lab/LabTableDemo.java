/*
 * Shows a standalone demo dialog: an editable experiment table beside an OpenGL PlotterPanel, with
 * an icon toolbar below. The LabTableDemo panel builds an ExperimentTableModel from four parallel
 * column arrays and wraps it in a scrollable JTable. showDemoDialog puts that panel and a new
 * PlotterPanel in a split pane and adds the toolbar underneath. main opens the dialog on the Swing
 * event thread.
 */
package org.dornenor.simphy.lab;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToolBar;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.icons.Icons;

public class LabTableDemo extends JPanel {
	
	private boolean modified = false;
	
	public LabTableDemo() {
		// A one-row grid lets the single scroll pane fill the whole panel.
		super(new GridLayout(1, 0));
		
		// Parallel per-column arrays of ids, titles, formulas and formats; all must have ids.length
		// entries.
		String ids[] = {"A", "T", "L", "g"};
		String headers[] = {"S.N.", "Time Period (T)", "Length (L)", "g (Sum)"};
		String formulas[] = {"N", "A^2", null, "A+T+L"};
		String formats[] = {null, "0.00#", "#.#", "0.###"};
		
		
		ExperimentTableModel model = new ExperimentTableModel(5, ids.length);
		model.defineColumns(ids,headers,formulas,formats );

        JTable table = new JTable(model);
        table.setPreferredScrollableViewportSize(new Dimension(400, 120));
        table.setShowVerticalLines(true);
        // Multiple intervals with column selection on and row selection off let the user select
        // whole columns, several at a time.
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        
        table.setColumnSelectionAllowed(true);
        table.setRowSelectionAllowed(false);

        JScrollPane scrollPane = new JScrollPane(table);
        this.add(scrollPane);

	}
	
	public static void showDemoDialog() {
		JDialog dialog = new JDialog(SimphyFrame.instance, "LabTableDemo");
		JPanel panel = new LabTableDemo();
		panel.setOpaque(true);
		// The table panel goes on the left and the plot on the right.
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
		splitPane.add(panel, "left");
		splitPane.add(new PlotterPanel(), "right");
		
		dialog.getContentPane().add(splitPane);
		FlatToolBar toolBar = new FlatToolBar();
		
		addToolButton(toolBar, Icons.addIcon, "add-row");
		addToolButton(toolBar, Icons.deleteSmallIcon, "delete-row");
		
		toolBar.addSeparator();
		
		addToolButton(toolBar, Icons.toolsGraphSvgIcon, "graph");
		addToolButton(toolBar, Icons.consoleSmallIcon, "console");
		addToolButton(toolBar, Icons.settingsGearSmallIcon, "table-settings");
		
		// The split pane was added without a constraint, so it fills the content pane's center and
		// the toolbar sits below it.
		dialog.getContentPane().add(toolBar, BorderLayout.SOUTH);
        dialog.pack();
        dialog.setVisible(true);
	}
	
	
	/**
	 * Adds an icon button with the given command to carrier and returns it; unlike the LabTable
	 * version, it takes no tooltip.
	 */
	private static FlatButton  addToolButton(Container carrier, Icon icon, String command) {
		FlatButton btn = new FlatButton();
		btn.setIcon(icon);
		btn.setActionCommand(command);
		carrier.add(btn);
		return btn;
	}
	
	
    /**
     * Opens the demo dialog on the event dispatch thread.
     */
    public static void main(String[] args) {
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                LabTableDemo.showDemoDialog();
            }
        });
    }
}
