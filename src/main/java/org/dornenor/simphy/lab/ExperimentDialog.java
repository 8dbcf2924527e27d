/*
 * Shows an editable table of experiment readings beside a plot, with a toolbar that adds or
 * removes rows and toggles the plot. The constructor defines four columns on an
 * ExperimentTableModel, registers the dialog as that model's listener, and lays out the table and
 * PlotterPanel in a horizontal split. Every model event goes to tableChanged, which replots the
 * first column against the second. Toolbar clicks arrive in actionPerformed, told apart by their
 * action command. One dialog is kept in the static instance so showDialog can reopen it after it
 * is hidden.
 */
package org.dornenor.simphy.lab;

import com.formdev.flatlaf.extras.components.FlatButton;
import com.formdev.flatlaf.extras.components.FlatToolBar;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.gui.PlotterBean;
import org.dornenor.simphy.icons.Icons;

public class ExperimentDialog extends JDialog implements ActionListener,TableModelListener{
    
    /**
     * Each constructor call sets this, so showDialog reuses the most recently built dialog.
     */
    protected static ExperimentDialog instance;

    JTable table;
    ExperimentTableModel model;
    PlotterPanel plotPanel;
    PlotterBean plotter;

    public ExperimentDialog(){
        super(SimphyFrame.instance,"Experiment Table");

        instance=this;
        // Hiding instead of disposing keeps the instance usable by showDialog.
        setDefaultCloseOperation(JDialog.HIDE_ON_CLOSE);

        plotPanel=new PlotterPanel();
        plotter=plotPanel.plotter;

        // ids are what formulas refer to, and headers are the display names. L has no
        // expression, so it is entered by hand, and g depends on it.
        String[] ids={"A","T","L","g"};
        String[] headers={"S.N.","Time Period (T)","Length (L)","g (Sum)"};
        // S.N. is N, the 1-based row number, so row 3 gives A=3 and T=sin(3/4)≈0.6816. The null
        // formula for L leaves that column editable.
        String[] exprs={
            "N",
            "sin(A/4)",
            null,
            "A+T+L",
        };
        String[] formats={
            null,
            "0.00#",
            "#.#",
            "0.###",
        };

        // The five starting rows are built here. The column count equals ids.length, so
        // defineColumns reuses these Variables instead of rebuilding them.
        model=new ExperimentTableModel(5,ids.length);
        model.defineColumns(ids,headers,exprs,formats);
        table=new JTable(model);
        table.setPreferredScrollableViewportSize(new Dimension(320,200));
        table.setShowVerticalLines(true);
        table.setColumnSelectionAllowed(false);
        table.setRowSelectionAllowed(true);

        model.addTableModelListener(this);

        JScrollPane tableViewer=new JScrollPane(table);
        JSplitPane leftRight=new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        leftRight.add(tableViewer,JSplitPane.LEFT);
        leftRight.add(plotPanel,JSplitPane.RIGHT);
        getContentPane().add(leftRight);

        FlatToolBar toolbar=new FlatToolBar();
        addToolButton(toolbar,Icons.addIcon,"add-row");
        addToolButton(toolbar,Icons.deleteSmallIcon,"remove-row");
        toolbar.addSeparator();
        addToolButton(toolbar,Icons.toolsGraphSvgIcon,"graph");
        addToolButton(toolbar,Icons.consoleSmallIcon,"console");
        addToolButton(toolbar,Icons.settingsGearSmallIcon,"table-settings");
        getContentPane().add(toolbar,BorderLayout.SOUTH);


        pack();

        // The constructor shows the dialog itself, so the setVisible call in showDialog matters
        // only when reopening.
        setVisible(true);
    }

    /**
     * The button sends its click to actionPerformed with the given command string.
     */
    private FlatButton addToolButton(Container c,Icon icon,String command){
        FlatButton b=new FlatButton();
        b.setIcon(icon);
        b.setActionCommand(command);
        b.addActionListener(this);
        c.add(b);
        return b;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        switch(e.getActionCommand()){
            case "add-row":{
                model.addRow();
            }break;
            case "remove-row":{
                // getSelectedRow gives -1 when nothing is selected, and removeRow ignores that
                // index. Only the first selected row is removed, even when several are selected.
                model.removeRow(table.getSelectedRow());
            }break;
            case "table-settings":{

            }break;
            case "console":{

            }break;
            case "graph":{
                plotPanel.setVisible(!plotPanel.isVisible());
            }break;
        }
    }
    
    public static void showDialog(){
        // The dialog is built on the first call and reused after that.
        if(instance==null) instance=new ExperimentDialog();
        instance.setVisible(true);
    }

    @Override
    public void tableChanged(TableModelEvent e) {
        // Column 0 (A) gives the x values and column 1 (T) the y values.
        Variable vx=model.columns.get(0),vy=model.columns.get(1);
        if(vx!=null && vy!=null){
            // Series 0 is refilled from every row on each model event, including single-cell
            // edits.
            plotter.resetPlot(0);
            for(int i=0;i<vx.values.size;i++){
                plotter.addDataPoint(vx.getValue(i), vy.getValue(i),0);
            }
        }
        plotPanel.repaint();
    }

}
