/*
 * A modal dialog that lets the user edit a Field through a FieldEditorPanel, with Cancel and OK
 * buttons underneath. showFieldDialog builds the dialog over the window that contains the given
 * component and shows it. That call blocks until actionPerformed hides the dialog, and then the
 * cancelled flag is read. Only when OK was pressed with valid input does it ask the panel to
 * applyChanges and return that Field; otherwise it returns null. The dialog is disposed in both
 * cases.
 */
package org.dornenor.simphy.dialogs;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;

import org.dornenor.simphy.dynamics.fields.Field;
import org.dornenor.simphy.panels.FieldEditorPanel;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.ComponentUtilities;

public class FieldDialog extends JDialog implements ActionListener {
  private static final long serialVersionUID = -848124582932087026L;

  private JButton okButton, cancelButton;
  private FieldEditorPanel fieldPanel;
  // field is only set if the field dialog is classified as ok
  private boolean cancelled = true;

  /**
   * Private, so instances are only built and shown through showFieldDialog.
   */
  private FieldDialog(Window window, Field field) {
    super(
        window,
        Messages.lookup("dialog.field.title"),
        Dialog.ModalityType.APPLICATION_MODAL);
    fieldPanel = new FieldEditorPanel(field);
    cancelButton = new JButton(Messages.lookup("button.cancel"));
    cancelButton.setActionCommand("cancel");
    cancelButton.addActionListener(this);

    okButton = new JButton("ok");
    okButton.setActionCommand("ok");
    okButton.addActionListener(this);

    Container contentPane = getContentPane();
    GroupLayout layout = new GroupLayout(contentPane);
    // JDialog forwards setLayout to its content pane, so the layout is installed on the same
    // container it was created for.
    this.setLayout(layout);
    layout.setAutoCreateContainerGaps(true);
    layout.setAutoCreateGaps(true);
    // The editor panel spans the width, and the Cancel and OK buttons sit side by side in one row
    // below it.
    layout.setHorizontalGroup(
        layout
            .createParallelGroup()
            .addComponent(fieldPanel)
            .addGroup(
                layout.createSequentialGroup().addComponent(cancelButton).addComponent(okButton)));
    layout.setVerticalGroup(
        layout
            .createSequentialGroup()
            .addComponent(fieldPanel)
            .addGroup(
                layout
                    .createParallelGroup()
                    .addComponent(cancelButton)
                    .addComponent(okButton)));
    // Sizes the dialog to the preferred sizes of the panel and buttons before it is shown.
    this.pack();
  }

  /**
   * Hiding the dialog ends the blocking setVisible call in showFieldDialog. When input is invalid,
   * the panel shows its error, the dialog stays open and cancelled stays true.
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    String command = e.getActionCommand();
    if ("cancel".equals(command)) {
      cancelled = true;
      setVisible(false);
    } else if ("ok".equals(command)) {
      if (fieldPanel.isInputValid()) {
        cancelled = false;
        setVisible(false);
      } else {
        fieldPanel.showError(this);
      }
    }
  }

  public static final Field showFieldDialog(Component parent, Field field) {
    Window window = ComponentUtilities.findParentWindow(parent);
    FieldDialog dialog = new FieldDialog(window, field);
    dialog.setLocationRelativeTo(window);
    // The dialog is application modal, so this call does not return until actionPerformed hides it
    // or the window is closed.
    dialog.setVisible(true);
    Field result = null;
    // The panel's edits are turned into a Field only after they passed validation in
    // actionPerformed.
    if (!dialog.cancelled) result = dialog.fieldPanel.applyChanges();
    dialog.dispose();
    return result;
  }
}
