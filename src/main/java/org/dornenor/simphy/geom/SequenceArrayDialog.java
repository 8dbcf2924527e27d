/*
 * Shows a modal form for building a numbered array of shapes: the user picks an element type and a
 * count, types up to four expressions in the variable i, and presses OK. initComponents builds and
 * lays out the widgets once, from the constructor. actionPerformed, the only listener, reads those
 * widgets into a SequenceElementArray2D. When that shape reports itself defined, it is registered
 * with ShapesManager and the dialog is hidden. show opens the dialog on the event thread and
 * disposes it once the modal wait ends, while main runs it standalone under Nimbus.
 */
package org.dornenor.simphy.geom;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.UIManager.LookAndFeelInfo;
import javax.swing.UnsupportedLookAndFeelException;

import org.dornenor.simphy.resources.Messages;

/**
 * Acts as its own action listener, and actionPerformed tells events apart by their source, so only
 * the OK button leads to a shape being built.
 */
public class SequenceArrayDialog extends JDialog implements ActionListener {

    /**
     * Creates new dialog owned by a window which blocks input to other windows
     * of application
     *
     * @param parent parent window of this dialog
     */
    public SequenceArrayDialog(Window parent) {
        // APPLICATION_MODAL makes setVisible(true) block the caller until the dialog is hidden.
        // The parent may be null, as main passes, which gives an unowned dialog.
        super(parent, Messages.lookup("dialog.body.add.title"),
                Dialog.ModalityType.APPLICATION_MODAL);
        initComponents();
    }

    /**
     * Creates every widget, wires the OK button, then lays everything out with GroupLayout and
     * packs the dialog; it must run before actionPerformed, which reads these fields.
     */
    private void initComponents() {

        elementLabel = new JLabel();
        elementCombo = new JComboBox<String>();
        param1Label = new JLabel();
        param1Field = new JTextField();
        param2Label = new JLabel();
        param2Field = new JTextField();
        countLabel = new JLabel();
        countSpinner = new JSpinner();
        scrollPane = new JScrollPane();
        descriptionArea = new JTextArea();
        parametersLabel = new JLabel();
        param3Label = new JLabel();
        param4Label = new JLabel();
        param3Field = new JTextField();
        param4Field = new JTextField();
        okButton = new JButton();

        elementLabel.setText("Element");

        // The order of this list matters because getSelectedIndex is passed on as the element
        // type. SequenceElementArray2D maps 0 to Point2D, 1 to Circle2D, 2 to Line2D, 3 to
        // Segment2D and 4 to Vector2D, so inserting or reordering entries changes which shape is
        // built.
        elementCombo.setModel(new DefaultComboBoxModel<String>(new String[]{"Point", "Circle", "Line", "Segment", "Vector"}));
        elementCombo.setName("cmbElement");

        param1Label.setText("Param1:");

        param1Field.setName("txtParam1");

        param2Label.setText("Param2:");

        param2Field.setName("txtParam2");

        countLabel.setText("Count");

        // Starts at 5 and is limited to 1 through 200 in steps of 1, so the count handed to the
        // shape is never zero or negative; with the default of 5 the children are built for i = 0
        // to 4.
        countSpinner.setModel(new SpinnerNumberModel(5, 1, 200, 1));
        countSpinner.setName("spnCount");

        descriptionArea.setColumns(20);
        descriptionArea.setRows(5);
        // This text is help only. Which fields are actually read for each element is decided in
        // SequenceElementArray2D.update, where a point uses two expressions, a circle or line
        // three, and a segment or vector four.
        descriptionArea.setText("Creates array of shapes controlled by variable i which ranges from 0 to count.\n"
                + "Point: \n     Param1=x coordinate, Paramter2: y coordinate\n"
                + "Circle: \n     Param1= x coord of center, param2= y coord of center, param3=radius\n"
                + "Segment & Vector:\n     Param1 and param2 control first point, while \n     Param3 and param4 control second point\n");
        scrollPane.setViewportView(descriptionArea);

        parametersLabel.setText("Parameters:");

        param3Label.setText("Param3:");

        param4Label.setText("Param4:");

        param3Field.setName("txtParam3");

        param4Field.setName("txtParam4");

        okButton.setText("OK");
        // The click is handled by this dialog's own actionPerformed.
        okButton.addActionListener(this);

        // The horizontal and vertical groups below must each contain every component once, because
        // GroupLayout rejects a component that appears in only one axis when it lays out.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Horizontally, labels and fields share one leading column. The help pane asks for 497
        // pixels of width and can grow, the count spinner is fixed at 58 pixels wide with an
        // elastic gap after it, and an elastic gap pushes the OK button to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                        .addComponent(parametersLabel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                        .addComponent(scrollPane, GroupLayout.DEFAULT_SIZE, 497, Short.MAX_VALUE)
                                        .addGroup(layout.createSequentialGroup()
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addComponent(elementLabel)
                                                        .addComponent(countLabel))
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                                                        .addGroup(layout.createSequentialGroup()
                                                                .addComponent(countSpinner, GroupLayout.PREFERRED_SIZE, 58, GroupLayout.PREFERRED_SIZE)
                                                                .addGap(0, 0, Short.MAX_VALUE))
                                                        .addComponent(elementCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(param4Label)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(param4Field))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(param1Label)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(param1Field))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(param2Label)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(param2Field))
                                        .addGroup(layout.createSequentialGroup()
                                                .addComponent(param3Label)
                                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                                .addComponent(param3Field))
                                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                                                .addGap(0, 0, Short.MAX_VALUE)
                                                .addComponent(okButton)))
                                .addContainerGap())
        );
        // Vertically, the help pane is fixed at 148 pixels high and is followed by the element and
        // count rows, the four parameter rows and the button. The closing container gap absorbs
        // any extra height.
        layout.setVerticalGroup(
                layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(scrollPane, GroupLayout.PREFERRED_SIZE, 148, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(elementLabel)
                                        .addComponent(elementCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(countLabel)
                                        .addComponent(countSpinner, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(18, 18, 18)
                                .addComponent(parametersLabel)
                                .addGap(11, 11, 11)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(param1Label)
                                        .addComponent(param1Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(param2Label)
                                        .addComponent(param2Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.RELATED)
                                .addGroup(layout.createParallelGroup(Alignment.TRAILING)
                                        .addComponent(param3Label)
                                        .addComponent(param3Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addGap(6, 6, 6)
                                .addGroup(layout.createParallelGroup(Alignment.BASELINE)
                                        .addComponent(param4Label)
                                        .addComponent(param4Field, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                .addPreferredGap(ComponentPlacement.UNRELATED)
                                .addComponent(okButton)
                                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        // Sizes the dialog to the preferred sizes the layout computes, so no explicit size is
        // needed.
        pack();
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) {
        // Switches to Nimbus only if it is installed. If it is not installed, or if setting it
        // fails, the default look and feel stays in place and any error is logged.
        try {
            for (LookAndFeelInfo info : UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            Logger.getLogger(SequenceArrayDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            Logger.getLogger(SequenceArrayDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(SequenceArrayDialog.class.getName()).log(Level.SEVERE, null, ex);
        } catch (UnsupportedLookAndFeelException ex) {
            Logger.getLogger(SequenceArrayDialog.class.getName()).log(Level.SEVERE, null, ex);
        }
        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // Created on the event dispatch thread, like the dialog in show; with no owner the
                // dialog stands alone.
                new SequenceArrayDialog(null).setVisible(true);
            }
        });
    }

    /**
     * Widgets created in initComponents; after construction only the combo, the spinner, the four
     * text fields and the OK button are read.
     */
    private JButton okButton;
    private JComboBox<String> elementCombo;
    private JLabel elementLabel;
    private JLabel param1Label;
    private JLabel param2Label;
    private JLabel countLabel;
    private JLabel parametersLabel;
    private JLabel param3Label;
    private JLabel param4Label;
    private JScrollPane scrollPane;
    private JSpinner countSpinner;
    private JTextArea descriptionArea;
    private JTextField param1Field;
    private JTextField param2Field;
    private JTextField param3Field;
    private JTextField param4Field;
    /**
     * Holds the last shape built by OK, and keeps it even when it was not defined and so was not
     * added.
     */
    SequenceElementArray2D shape;

    /**
     * Actions event listener for this dialog
     * @param event details of actions event that occurred
     */
    @Override
    public void actionPerformed(ActionEvent event) {
        if (event.getSource() == okButton) {
            // Passes the combo index as the type, the spinner value as the count and the raw text
            // of all four fields, empty ones included. The shape stops parsing at the first empty
            // field, so for a point only Param1 and Param2 need text.
            shape = new SequenceElementArray2D(elementCombo.getSelectedIndex(),
                    ((Number) countSpinner.getValue()).intValue(),
                    param1Field.getText(),
                    param2Field.getText(),
                    param3Field.getText(),
                    param4Field.getText());
            // Only a defined shape is added and closes the dialog; otherwise the dialog stays open
            // so the input can be changed and OK pressed again.
            if (shape.isDefined) {
                ShapesManager.addShape(shape);
                // Hiding ends the modal setVisible in show(), which then disposes the dialog.
                setVisible(false);
            }
        }

    }

    /**
     * Can be called from any thread: the dialog is created and shown later on the event dispatch
     * thread, and show itself returns at once without waiting for the user.
     */
    public static void show(final Window parent) {
        /* Create and display the dialog */
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                SequenceArrayDialog dialog = new SequenceArrayDialog(parent);
                // Modal: setVisible returns once the dialog is hidden, after which it is released.
                dialog.setVisible(true);
                dialog.dispose();
            }
        });
    }
}
