/*
 * A modal dialog for creating a new text FileResource or editing one already registered in
 * FilesManager, using a syntax-highlighting editor, a name field and a Browse button. A null
 * resource puts the dialog in add mode; otherwise it edits that resource. The resource currently
 * shown in the editor can be replaced by a file picked from disk. The "add" action checks the name
 * for being empty, reserved or already taken, and in add mode with nothing loaded it writes the
 * editor text to a new temp file and registers it. showFileDialog waits for the dialog to close,
 * then on success writes the name and content back and updates FilesManager, returning the
 * resource, or null on cancel.
 */
package org.dornenor.simphy.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.text.MessageFormat;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rsyntaxtextarea.SyntaxConstants;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.filedialog.TextChooser;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.renderer.FileResource;
import org.dornenor.simphy.renderer.FilesManager;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.FileUtilities;

/**
 * Dialog for adding a new text file resource or editing an existing one.
 */
public class FileEditDialog extends JDialog implements ActionListener {
  /**
   * Starts true, so closing the window without pressing a button counts as a cancel.
   */
  private boolean cancelled = true;
  /**
   * originalResource is the resource passed in, or the temp resource created in add mode. resource
   * is the working one currently shown, which Browse can replace.
   */
  private FileResource originalResource, resource;
  /**
   * Set when a resource was passed in; it only changes the window title and the label of the add
   * button.
   */
  private boolean editing = false;

  private JButton addButton, browseButton, cancelButton;
  private JLabel pathLabel, statusLabel, nameLabel;
  private JPanel contentPanel;
  private RSyntaxTextArea contentArea;
  private JTextField nameField;

  public FileEditDialog(Window owner, FileResource resource) {
    super(owner, Messages.lookup("dialog.add-file.title"), Dialog.ModalityType.APPLICATION_MODAL);

    if (resource == null) editing = false;
    else {
      editing = true;
      setTitle(Messages.lookup("dialog.edit-file.title") + " : " + resource.getName());
    }

    originalResource = resource;
    this.resource = originalResource;

    // Order matters: buildLayout creates the components that setupActions configures and that
    // loadResource fills. A null resource leaves the editor and name field empty.
    buildLayout();
    setupActions();
    loadResource(resource);

    this.pack();
  }

  private void setupActions() {
    pathLabel.setEnabled(false);
    browseButton.setText("Browse");
    browseButton.setActionCommand("browse");
    browseButton.addActionListener(this);

    // The single "add" command serves both modes; only the label differs.
    addButton.setText(editing ? "Update" : "Add");
    addButton.setActionCommand("add");
    addButton.addActionListener(this);
    cancelButton.setActionCommand("cancel");
    cancelButton.addActionListener(this);
  }

  private void buildLayout() {
    contentPanel = new JPanel();
    nameLabel = new JLabel();
    nameField = new JTextField();
    browseButton = new JButton();
    pathLabel = new JLabel();
    addButton = new JButton();
    cancelButton = new JButton();
    nameLabel.setText("Name:");
    statusLabel = new JLabel();
    statusLabel.setText("");

    JPanel nameWrapper = new JPanel();
    nameWrapper.setLayout(new BorderLayout());
    nameWrapper.add(nameLabel, BorderLayout.WEST);
    nameWrapper.add(nameField, BorderLayout.CENTER);

    contentPanel.setLayout(new BorderLayout());
    // The editor asks for 20 rows by 60 columns, which sets the dialog's initial size after pack.
    contentArea = new RSyntaxTextArea(20, 60);
    contentArea.setCodeFoldingEnabled(true);

    RTextScrollPane sp = new RTextScrollPane(contentArea);
    contentPanel.add(sp);

    addButton.setText("Add");
    cancelButton.setText("Cancel");
    browseButton.setText("Browse");
    pathLabel.setText("..");

    getContentPane().setLayout(null);
    GroupLayout layout = new GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setAutoCreateContainerGaps(true);
    layout.setAutoCreateGaps(true);
    // Horizontally, the editor panel stretches to the full width, with the Browse button beside
    // the name row above it. An elastic gap pushes Add and Cancel to the right edge.
    layout.setHorizontalGroup(
        layout
            .createParallelGroup(Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(Alignment.LEADING)
                            .addGroup(
                                layout
                                    .createSequentialGroup()
                                    .addComponent(
                                        contentPanel,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE)
                                    .addContainerGap())
                            .addGroup(
                                layout
                                    .createSequentialGroup()
                                    .addComponent(browseButton)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(
                                        nameWrapper,
                                        GroupLayout.DEFAULT_SIZE,
                                        GroupLayout.DEFAULT_SIZE,
                                        Short.MAX_VALUE))
                            .addGroup(
                                Alignment.TRAILING,
                                layout
                                    .createSequentialGroup()
                                    .addGap(0, 0, Short.MAX_VALUE)
                                    .addComponent(addButton)
                                    .addPreferredGap(ComponentPlacement.RELATED)
                                    .addComponent(cancelButton)))));
    // Vertically, the Browse and name row comes first, then the editor, which may grow to fill the
    // extra height, then the button row.
    layout.setVerticalGroup(
        layout
            .createParallelGroup(Alignment.LEADING)
            .addGroup(
                layout
                    .createSequentialGroup()
                    .addContainerGap()
                    .addGroup(
                        layout
                            .createParallelGroup(Alignment.BASELINE)
                            .addComponent(browseButton)
                            .addComponent(nameWrapper))
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(
                        contentPanel,
                        GroupLayout.PREFERRED_SIZE,
                        GroupLayout.DEFAULT_SIZE,
                        Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addGroup(
                        layout
                            .createParallelGroup(Alignment.BASELINE)
                            .addComponent(addButton)
                            .addComponent(cancelButton))));
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    if ("cancel".equals(e.getActionCommand())) {
      setVisible(false);
      cancelled = true;
    } else if ("add".equals(e.getActionCommand())) {
      // Name checks run in order: empty, reserved, then taken. Each failure shows an error,
      // returns the focus to the name field and keeps the dialog open.
      String name = nameField.getText();
      if (name.isEmpty()) {
        JOptionPane.showMessageDialog(
            SimphyFrame.instance,
            Messages.lookup("dialog.openfile.emptyName"),
            Messages.lookup("dialog.openfile.conflictName.title"),
            JOptionPane.ERROR_MESSAGE);
        nameField.requestFocus();
        return;
      } else if (name.equals("simulation.xml") || name.equals("screenshot.png")) {
        JOptionPane.showMessageDialog(
            SimphyFrame.instance,
            "The name chosen is reserved for apps defaults,  kindly change to another name.",
            Messages.lookup("dialog.openfile.conflictName.title"),
            JOptionPane.ERROR_MESSAGE);
        nameField.requestFocus();
        return;
      } else {
        // In edit mode, keeping the original name always passes. For example, while editing
        // "a.js", entering "b.js" fails only if FilesManager already holds a file named "b.js".
        if (originalResource != null) {
          if (!name.equals(originalResource.getName())
              && FilesManager.getFile(name) != null) { // Conflict conditions!
            JOptionPane.showMessageDialog(
                SimphyFrame.instance,
                Messages.lookup("dialog.openfile.conflictName"),
                Messages.lookup("dialog.openfile.conflictName.title"),
                JOptionPane.ERROR_MESSAGE);
            nameField.requestFocus();
            return;
          }
        } else {
          // In add mode, any name already registered is refused.
          if (FilesManager.getFile(name) != null) {
            JOptionPane.showMessageDialog(
                SimphyFrame.instance,
                Messages.lookup("dialog.openfile.conflictName"),
                Messages.lookup("dialog.openfile.conflictName.title"),
                JOptionPane.ERROR_MESSAGE);
            nameField.requestFocus();
            return;
          } else {
            // A null working resource means nothing was browsed, so a backing file is created from
            // the editor text. A browsed resource is kept as it is here and registered later by
            // showFileDialog.
            if (resource == null) { // Create a new empty file in temp dir and if this
              // fails, then retry the dialog.
              FileUtilities.getExtension(name);
              try {
                File dir = new File(FileUtilities.getTempDir());
                File temp = new File(dir, name);

                // createNewFile returns false if a file with this name already exists in the temp
                // directory, and that is reported as a failure.
                if (!temp.createNewFile() || !temp.exists())
                  throw new Exception("Access to creating temp files is not allowed.");
                FileUtilities.writeFile(temp.getPath(), contentArea.getText());
                // The new resource becomes both original and working and is registered right away,
                // so the later check in showFileDialog has no old entry to remove.
                resource = new FileResource(temp);
                originalResource = resource;
                FilesManager.addFile(resource);
              } catch (Exception ex) {
                ex.printStackTrace();
                JOptionPane.showMessageDialog(
                    SimphyFrame.instance,
                    ex.getMessage(),
                    "Error creating File",
                    JOptionPane.ERROR_MESSAGE);
                nameField.requestFocus();
                return;
              }
            }
          }
        }
      }
      // Reached only when every check passed; hiding the dialog releases showFileDialog.
      cancelled = false;
      setVisible(false);
    } else if ("browse".equals(e.getActionCommand())) {
      browseFile();
      // Re-packs because loading a file changes the name field and the editor contents.
      this.pack();
    }
  }

  /**
   * Lets the user replace the editor contents with a file from disk. Only regular files are
   * loaded, and a resource whose content is null is ignored.
   */
  private void browseFile() {
    TextChooser fileDialog = new TextChooser();
    fileDialog.setDialogTitle(Messages.lookup("dialog.openfile.title"));
    fileDialog.setMultiSelectionEnabled(false);
    int ans = fileDialog.showOpenDialog(this);
    if (ans == JFileChooser.APPROVE_OPTION) {
      File file = fileDialog.getSelectedFile();
      if (file.isFile()) {
        try {
          FileResource newResource = new FileResource(file);
          if (newResource.getFileContent() != null) loadResource(newResource);
        } catch (Exception e) {
          // Errors while reading the file are reported with the exception message, and the
          // previous contents are kept.
          JOptionPane.showMessageDialog(
              this,
              MessageFormat.format(Messages.lookup("dialog.file.invald_file_msg"), e.getMessage()),
              "Error Loading File",
              JOptionPane.ERROR_MESSAGE);
        }
      }
    }
  }

  /**
   * Makes the given resource the working one and shows it in the editor and name field. A null
   * argument clears the working resource but leaves the fields as they are.
   */
  private void loadResource(FileResource resource) {
    // If the current resource is not the original one, remove it from the files manager
    if (this.resource != originalResource && this.resource != null
        && FilesManager.getFile(this.resource.getName()) == this.resource)
      FilesManager.removeFile(this.resource.getName());

    this.resource = resource;
    if (resource != null) {
      // The syntax style follows the file extension. For example, "notes.md" matches no branch and
      // gets plain text.
      String extension = FileUtilities.getExtension(this.resource.getResourceFile().getPath());
      if ("js".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
      } else if ("html".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_HTML);
      } else if ("xml".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_XML);
      } else if ("json".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JSON);
      } else if ("txt".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
      } else if ("properties".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_PROPERTIES_FILE);
      } else if ("ini".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_INI);
      } else if ("java".equals(extension)) {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_JAVA);
      } else {
        contentArea.setSyntaxEditingStyle(SyntaxConstants.SYNTAX_STYLE_NONE);
      }

      contentArea.setText(resource.getFileContent());
      nameField.setText(resource.getName());
      // The full path, shortened with getPathEllipsis to a length of 55, is shown as the tooltip
      // of the name label.
      nameLabel.setToolTipText(
          FileUtilities.getPathEllipsis(this.resource.getResourceFile().getPath(), 55));
    }
  }

  /**
   * Opens the dialog and waits for it to close. On success, the name field and editor text are
   * written into the working resource, which is then passed to FilesManager.updateFile and
   * returned. On cancel, it returns null.
   */
  public static final FileResource showFileDialog(Window window, FileResource resource) {
    FileEditDialog dialog = new FileEditDialog(window, resource);
    dialog.setLocationRelativeTo(window);
    dialog.setIconImage(Icons.fileIcon.getImage());
    dialog.setVisible(true);
    if (!dialog.cancelled) {
      // In edit mode, the old entry is dropped when Browse replaced the resource or the name
      // changed. For example, renaming "a.js" to "b.js" removes "a.js" before updateFile registers
      // the resource as "b.js".
      if (resource != null
          && (resource != dialog.resource || !resource.getName().equals(dialog.nameField.getText())))
        FilesManager.removeFile(resource.getName());
      dialog.resource.setName(dialog.nameField.getText());
      dialog.resource.setFileContent(dialog.contentArea.getText());
      FilesManager.updateFile(dialog.resource);
      dialog.dispose();
      return dialog.resource;
    } else {
      if (resource != null) { // Which means we were editing a previously existing file
        FileResource res = dialog.resource;
      }
      dialog.dispose();
    }
    return null;
  }

  /**
   * Opens the dialog in add mode with no owner and prints the result only when debug mode is on.
   */
  public static void main(String args[]) {
    FileResource resource = FileEditDialog.showFileDialog(null, null);
    if (resource != null) if (SimphyFrame.debugMode) System.out.println(resource);
  }
}
