/*
 * Shows a two-tab dialog that activates the program either as a free trial from name, email and a
 * use category, or from a key the user already has. Either way it sends one query to a license
 * server through ServerClient.fetchJson and writes the reply into static fields of Version before
 * saving the configuration. The activate button calls onActivate, which picks the path by the
 * selected tab. Both paths first call validateInput, which copies the form values into the
 * instance fields that the query strings are built from. showDialog waits on the modal dialog and
 * then returns the activated flag, which dismiss sets.
 */
package org.dornenor.simphy.update;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Date;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.Version;
import org.dornenor.simphy.controls.FormTextField;
import org.dornenor.simphy.controls.TintedPanel;
import org.dornenor.simphy.download.ServerClient;
import org.dornenor.simphy.resources.Messages;
import org.dornenor.simphy.utilities.SystemUtilities;
import org.dornenor.simphy.utilities.TextUtils;
import com.eclipsesource.json.JsonObject;

public class LicenseActivationDialog extends javax.swing.JDialog {

    /**
     * Returned by showDialog once the dialog closes. Only dismiss sets it to true, and dismiss is
     * called by the cancel button and by both window events.
     */
    private boolean activated = false;

    private final String userAgent = "Mozilla/5.0";

    /**
     * The dialog is created modal, so setVisible(true) does not return until it is hidden. The
     * flag read on the next line therefore reflects how the dialog was closed.
     */
    public static final boolean showDialog(JFrame parent) {
        final boolean activated;
        LicenseActivationDialog dialog = new LicenseActivationDialog(parent, true);
        dialog.setLocationRelativeTo(parent);
        dialog.setVisible(true);
        activated = dialog.activated;
        return activated;
    }
    /**
     * Filled by validateInput from the form and then concatenated into the request query, so they
     * hold whatever the fields contained at the last activate click.
     */
    String firstName = "", lastName = "", email = "";
    /**
     * Recorded by validateInput, but the trial request sends the selected item's text, not this
     * index.
     */
    int useAsIndex = 0;
    String licenseKey = "";
    String notFoundText = "Not Found";
    /**
     * Set in the constructor from SystemUtilities.machineSerialNumber, shown in the read-only id
     * field and sent as registered_domain in both requests.
     */
    String machineId = "";
    boolean termsAccepted = false;

    /**
     * Creates new form LicenseActivation
     */
    public LicenseActivationDialog(JFrame parent, boolean modal) {
        super(parent, modal);
        setTitle(Messages.lookup("license.activate.title"));
        // Both closing and closed events go through dismiss, so using the window's close button
        // has the same effect as pressing cancel.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                dismiss(null);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                dismiss(null);
            }
        });
        // Must run before the next two lines because idField is created here; setting its text
        // earlier would throw a NullPointerException.
        initComponents();
        // Replaces the "000000" placeholder that initComponents put in the id field.
        machineId = SystemUtilities.machineSerialNumber();
        idField.setText(machineId);
        // Packs again after the serial number is set, so the dialog is sized for the real id text
        // rather than the placeholder.
        pack();
    }

    /**
     * The event argument is not used, which lets the window listener pass null. The flag is set
     * before hiding because showDialog reads it only after the dialog is no longer visible.
     */
    protected void dismiss(ActionEvent event) {
        activated = true;
        setVisible(false);
        dispose();
    }

    /**
     * Message line under the tabs. setMessage shows neutral text in black. setStatusMessage shows
     * an outcome in red for an error or in dark green for success.
     */
    class StatusLabel extends JLabel {

        public void setMessage(String message) {
            super.setText(message);
            setForeground(Color.black);
        }

        public void setStatusMessage(String message, boolean error) {
            setForeground(error ? Color.red : Color.green.darker());
            super.setText(message);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        // Builds both tabs and the button bar. The free-trial tab is added first and so has index
        // 0; onActivate and validateInput both rely on that index to tell the two tabs apart.
        tabbedPane = new javax.swing.JTabbedPane();
        freeTrialPanel = new javax.swing.JPanel();
        firstNameLabel = new javax.swing.JLabel();
        lastNameLabel = new javax.swing.JLabel();
        firstNameField = new FormTextField();
        lastNameField = new FormTextField();
        emailLabel = new javax.swing.JLabel();
        emailField = new FormTextField();
        useAsLabel = new javax.swing.JLabel();
        useAsCombo = new javax.swing.JComboBox<>();
        termsCheckBox = new javax.swing.JCheckBox();
        getStartedLabel = new javax.swing.JLabel();
        alreadyHavePanel = new javax.swing.JPanel();
        keyLabel = new javax.swing.JLabel();
        statusLabel = new javax.swing.JLabel();
        keyField = new FormTextField();
        idLabel = new javax.swing.JLabel();
        idField = new FormTextField();
        enterKeyLabel = new javax.swing.JLabel();
        statusField = new FormTextField();
        activateButton = new javax.swing.JButton();
        cancelButton = new javax.swing.JButton();
        messageLabel = new StatusLabel();

        // With DISPOSE_ON_CLOSE, a close request first fires windowClosing and then windowClosed,
        // and both reach dismiss.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

        firstNameLabel.setText(Messages.lookup("license.freetrial.firstname")); // NOI18N

        lastNameLabel.setText(Messages.lookup("license.freetrial.lastname")); // NOI18N

        emailLabel.setText(Messages.lookup("license.freetrial.email")); // NOI18N

        useAsLabel.setText(Messages.lookup("license.freetrial.useas")); // NOI18N

        // The order of these entries sets the indices stored in useAsIndex. The visible text of
        // the chosen entry is what the trial request sends as company_name.
        useAsCombo.setModel(new DefaultComboBoxModel<>(new String[] {Messages.lookup("license.freetrial.useas.student"), Messages.lookup("license.freetrial.useas.teacher"), Messages.lookup("license.freetrial.useas.phyenthu"), Messages.lookup("license.freetrial.useas.gamedev"), Messages.lookup("license.freetrial.useas.others")}));

        termsCheckBox.setText(Messages.lookup("license.html.terms")); // NOI18N
        termsCheckBox.setBorder(javax.swing.BorderFactory.createEmptyBorder(0, 0, 0, 0));
        termsCheckBox.setMargin(new java.awt.Insets(0, 0, 0, 0));

        getStartedLabel.setFont(getStartedLabel.getFont());
        getStartedLabel.setText(Messages.lookup("license.html.getstarted")); // NOI18N

        javax.swing.GroupLayout freeTrialPanelLayout = new javax.swing.GroupLayout(freeTrialPanel);
        freeTrialPanel.setLayout(freeTrialPanelLayout);
        // Labels form one column aligned to the right and fields form a second column. The combo
        // box is fixed at 200 px, and a zero gap that can grow to Short.MAX_VALUE takes up any
        // extra width beside it and the check box.
        freeTrialPanelLayout.setHorizontalGroup(
            freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(freeTrialPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(freeTrialPanelLayout.createSequentialGroup()
                        .addComponent(getStartedLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 34, Short.MAX_VALUE))
                    .addGroup(freeTrialPanelLayout.createSequentialGroup()
                        .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
                            .addComponent(lastNameLabel)
                            .addComponent(useAsLabel)
                            .addComponent(emailLabel)
                            .addComponent(firstNameLabel))
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(lastNameField)
                            .addComponent(firstNameField)
                            .addComponent(emailField)
                            .addGroup(freeTrialPanelLayout.createSequentialGroup()
                                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                                    .addComponent(termsCheckBox)
                                    .addComponent(useAsCombo, javax.swing.GroupLayout.PREFERRED_SIZE, 200, javax.swing.GroupLayout.PREFERRED_SIZE))
                                .addGap(0, 0, Short.MAX_VALUE)))))
                .addContainerGap())
        );
        // Each label and its field sit in one row aligned on their text baseline. The intro label
        // is fixed at 16 px tall, and the final gap can grow so extra height collects below the
        // check box.
        freeTrialPanelLayout.setVerticalGroup(
            freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(freeTrialPanelLayout.createSequentialGroup()
                .addContainerGap()
                .addComponent(getStartedLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 16, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(firstNameLabel)
                    .addComponent(firstNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lastNameLabel)
                    .addComponent(lastNameField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(emailLabel)
                    .addComponent(emailField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(freeTrialPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(useAsLabel)
                    .addComponent(useAsCombo, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(termsCheckBox)
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        tabbedPane.addTab(Messages.lookup("license.activate.free"), freeTrialPanel); // NOI18N

        keyLabel.setText(Messages.lookup("license.alreadyhave.key")); // NOI18N

        statusLabel.setText(Messages.lookup("license.alreadyhave.status")); // NOI18N

        idLabel.setText(Messages.lookup("license.alreadyhave.id")); // NOI18N

        // Read-only, because the id comes from the machine. The placeholder set here is replaced
        // by the constructor.
        idField.setEditable(false);
        idField.setText("000000");

        enterKeyLabel.setText(Messages.lookup("license.html.enterkey")); // NOI18N

        // Read-only; it starts with the not-found text from Messages.
        statusField.setEditable(false);
        statusField.setText(Messages.lookup("license.alreadyhave.notfound")); // NOI18N

        javax.swing.GroupLayout alreadyHavePanelLayout = new javax.swing.GroupLayout(alreadyHavePanel);
        alreadyHavePanel.setLayout(alreadyHavePanelLayout);
        alreadyHavePanelLayout.setAutoCreateGaps(true);
        alreadyHavePanelLayout.setAutoCreateContainerGaps(true);
        // The intro label's minimum width of 0 and maximum of Short.MAX_VALUE let it follow the
        // panel width instead of forcing the panel to the label's preferred width.
        alreadyHavePanelLayout.setHorizontalGroup(
            alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(alreadyHavePanelLayout.createSequentialGroup()
                .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addGroup(alreadyHavePanelLayout.createSequentialGroup()
                        .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(statusLabel)
                            .addComponent(keyLabel)
                            .addComponent(idLabel))
                        .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                            .addComponent(keyField)
                            .addComponent(idField)
                            .addComponent(statusField)))
                    .addComponent(enterKeyLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)))
        );
        alreadyHavePanelLayout.setVerticalGroup(
            alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(alreadyHavePanelLayout.createSequentialGroup()
                .addComponent(enterKeyLabel, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(keyLabel)
                    .addComponent(keyField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(statusLabel)
                    .addComponent(statusField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addGroup(alreadyHavePanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(idLabel)
                    .addComponent(idField, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)))
        );

        // Second tab, index 1. Any selection other than index 0 takes the activate-key path.
        tabbedPane.addTab(Messages.lookup("license.activate.alreadyhave"), alreadyHavePanel); // NOI18N

        activateButton.setText(Messages.lookup("license.activate.activate")); // NOI18N
        activateButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                onActivate(evt);
            }
        });

        cancelButton.setText(Messages.lookup("license.activate.cancel")); // NOI18N
        cancelButton.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                dismiss(evt);
            }
        });

        // A two-line HTML placeholder, so the pack at the end of this method makes the message
        // area tall enough for two lines before any real message appears.
        messageLabel.setMessage("<html> . <br>  .</html>");

        javax.swing.JPanel tintedPanel = new TintedPanel();

        javax.swing.GroupLayout tintedPanelLayout = new javax.swing.GroupLayout(tintedPanel);
        tintedPanel.setLayout(tintedPanelLayout);
        tintedPanelLayout.setAutoCreateGaps(true);
        tintedPanelLayout.setAutoCreateContainerGaps(true);
        // The message label stretches to fill the width, and the two buttons sit at the trailing
        // edge.
        tintedPanelLayout.setHorizontalGroup(
            tintedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, tintedPanelLayout.createSequentialGroup()
                .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(activateButton)
                .addComponent(cancelButton))
        );
        tintedPanelLayout.setVerticalGroup(
            tintedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(tintedPanelLayout.createSequentialGroup()
                .addGroup(tintedPanelLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(cancelButton)
                    .addComponent(activateButton)
                    .addComponent(messageLabel, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE, Short.MAX_VALUE))
            )
        );

        // Tabs fill the centre of the dialog's default BorderLayout, and the button bar is placed
        // below them.
        add(tabbedPane, java.awt.BorderLayout.CENTER);
        add(tintedPanel, java.awt.BorderLayout.SOUTH);

        pack();
    }

    /**
     * Runs on the event thread and calls the blocking server request directly. The firing button
     * stays disabled until activateTrial or activateLicense returns; both catch their own
     * exceptions, so it is re-enabled on failure too. The cast relies on the source being a
     * JButton, and only activateButton is wired to this handler.
     */
    protected void onActivate(ActionEvent event) {
        ((JButton) event.getSource()).setEnabled(false);
        messageLabel.setMessage("");
        setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        // Index 0 is the free-trial tab; any other index uses the key the user entered.
        if (tabbedPane.getSelectedIndex() == 0)
            activateTrial();
        else activateLicense();
        setCursor(Cursor.getDefaultCursor());
        ((JButton) event.getSource()).setEnabled(true);
    }

    /**
     * Uses the Nimbus look and feel when it is installed. If setting it fails, the failure is
     * logged and the dialog opens with the current look and feel. The dialog is then created on
     * the event queue with no parent and without modality.
     */
    public static void launch(String[] args) {
        /* Set the Nimbus look and feel */
        try {
            for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
                if ("Nimbus".equals(info.getName())) {
                    javax.swing.UIManager.setLookAndFeel(info.getClassName());
                    break;
                }
            }
        } catch (ClassNotFoundException ex) {
            java.util.logging.Logger.getLogger(LicenseActivationDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (InstantiationException ex) {
            java.util.logging.Logger.getLogger(LicenseActivationDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            java.util.logging.Logger.getLogger(LicenseActivationDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        } catch (javax.swing.UnsupportedLookAndFeelException ex) {
            java.util.logging.Logger.getLogger(LicenseActivationDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
        }

        /* Create and display the dialog */
        java.awt.EventQueue.invokeLater(new Runnable() {
            public void run() {
                new LicenseActivationDialog(null, false).setVisible(true);
            }
        });
    }

    /**
     * Returns without any request if validation fails; validateInput has already shown the reason.
     * On success the server's reply replaces the licence state in Version, and the dialog closes
     * after the configuration is saved.
     */
    private void activateTrial() {
        messageLabel.setMessage("");
        if (!validateInput())
            return;
        messageLabel.setMessage(Messages.lookup("license.server.connect"));
        try {
            // Query values are appended as they were typed, and machineId is sent as
            // registered_domain.
            JsonObject response = ServerClient
                    .fetchJson("/?secret_key=YOUR_TRIAL_SECRET_KEY&slm_action=slm_create_trial&first_name="
                            + firstName
                            + "&last_name=" + lastName
                            + "&email=" + email
                            + "&company_name=" + useAsCombo.getSelectedItem()
                            + "&registered_domain=" + machineId
                    );
            // A reply without responsecode reads as -1, so it takes the no-connection branch.
            if (response.getInt("responsecode", -1) == 200) {
                // A missing result reads as null, which never equals "success", so the
                // not-activated branch shows the server's message.
                if ("success".equalsIgnoreCase(response.getString("result", null))) {
                    messageLabel.setStatusMessage(Messages.lookup("license.server.success"), false);
                    Version.license = Version.LicenseType.EVAULUATION;
                    Version.userName = response.getString("license_key", null);
                    Version.licenseKey = firstName;
                    // Without date_expiry the reply falls back to "2030-01-01". Version.startTime
                    // ends up holding the expiry date, not a start date.
                    Version.startTime = TextUtils.parseDate(response.getString("date_expiry", "2030-01-01"));
                    // The days left until expiry are found by integer division by 86,400,000 ms,
                    // which drops any fraction. Example: expiry 10.5 days ahead gives 10 days, so
                    // 15 - 10 = 5. An expiry already past gives a negative day count and a value
                    // above 15.
                    Version.launchCount = 15 - (int) ((Version.startTime.getTime() - (new Date()).getTime()) / (1000L * 60 * 60 * 24));
                    // Fills the first placeholder of the localized text with the expiry date.
                    JOptionPane.showMessageDialog(this, MessageFormat.format(Messages.lookup("license.html.trialactivated"), Version.startTime));
                    SimphyFrame.instance.saveConfig();
                    setVisible(false);
                    dispose();
                } else {
                    messageLabel.setStatusMessage(Messages.lookup("license.html.notactivated") + response.getString("message", ""), true);
                }
            } else {
                messageLabel.setStatusMessage(Messages.lookup("license.html.noconnection"), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            messageLabel.setStatusMessage(Messages.lookup("license.html.error") + e.getMessage(), true);
        }
    }

    /**
     * Sends the key together with the machine id. A successful reply is mapped onto a
     * Version.LicenseType by its ordinal, and the configuration is saved afterwards whatever the
     * outcome.
     */
    private void activateLicense() {
        messageLabel.setMessage("");
        if (!validateInput())
            return;
        messageLabel.setMessage(Messages.lookup("license.server.connect"));
        try {
            JsonObject response = ServerClient
                    .fetchJson("/?secret_key=YOUR_ACTIVATION_SECRET_KEY&slm_action=slm_activate&license_key=" + licenseKey
                            + "&registered_domain=" + machineId);
            if (response.getInt("responsecode", -1) == 200) {
                if ("success".equalsIgnoreCase(response.getString("result", null))) {
                    // product_ref selects the licence type. A missing value, the text "null" or a
                    // blank string all become "0". Any other non-numeric text makes parseInt
                    // throw, and the outer catch reports it.
                    String productRefStr = response.getString("product_ref", "0");
                    if (productRefStr == null || "null".equals(productRefStr) || productRefStr.trim().isEmpty()) {
                        productRefStr = "0";
                    }
                    int productRef = Integer.parseInt(productRefStr);
                    // A missing status counts as active. A ref of 0 or less is rejected, so the
                    // first LicenseType constant is never chosen here. A ref at or beyond the
                    // number of constants throws when indexing values(), and the catch below
                    // reports it as a server failure.
                    if ("active".equalsIgnoreCase(response.getString("status", "active")) && productRef > 0) {
                        Version.license = Version.LicenseType.values()[productRef];
                        // Falls back to this machine's serial number when the reply has no user.
                        Version.licenseKey = response.getString("user", SystemUtilities.machineSerialNumber());
                        Version.userName = licenseKey;
                        Version.startTime = TextUtils.parseDate(response.getString("date_expiry", null));
                        if (Version.license == Version.LicenseType.EVAULUATION) {
                            // An evaluation licence with no usable expiry gets one 15 days from
                            // now (15 × 86,400,000 ms).
                            if (Version.startTime == null) {
                                Version.startTime = new Date((new Date()).getTime() + 15 * 1000L * 60 * 60 * 24);
                            }
                            // Same day count as the trial path. Example: expiry 7.2 days ahead
                            // gives 7, so 15 - 7 = 8.
                            Version.launchCount = 15 - (int) ((Version.startTime.getTime() - (new Date()).getTime()) / (1000L * 60 * 60 * 24));
                        } else {
                            if (Version.startTime == null) {
                                // Other licence types with no expiry get a fixed offset from the
                                // current time.
                                Version.startTime = new Date((new Date()).getTime() + 1471228928L);
                            }
                        }
                        // Prefers the server's own message. Without one it shows the licence type
                        // name followed by the localized activated text.
                        messageLabel.setStatusMessage(response.getString("message", Version.license.toString() + Messages.lookup("license.html.keyactivated")), false);
                        // The debug mode flag is turned on only for a DEVELOPER licence and is
                        // cleared for every other type.
                        SimphyFrame.debugMode = (Version.license == Version.LicenseType.DEVELOPER);
                        JOptionPane.showMessageDialog(this, Messages.lookup("license.html.licenseactivated"));
                        setVisible(false);
                        dispose();
                    } else {
                        messageLabel.setStatusMessage(Messages.lookup("license.html.notactivated") + response.getString("message", Messages.lookup("license.html.keyinvalid")), true);
                    }
                } else {
                    // A result other than success resets the licence to FREE and clears the stored
                    // user name.
                    messageLabel.setStatusMessage(Messages.lookup("license.html.notactivated") + response.getString("message", Messages.lookup("license.html.keyinvalid")), true);
                    Version.license = Version.LicenseType.FREE;
                    Version.userName = null;
                }
                SimphyFrame.instance.saveConfig();
            } else {
                // A reply other than 200 and a thrown exception show the same cannot-connect text.
                // For an exception, the details go only to stderr.
                messageLabel.setStatusMessage(Messages.lookup("license.server.cant"), true);
            }
        } catch (Exception e) {
            e.printStackTrace();
            messageLabel.setStatusMessage(Messages.lookup("license.server.cant"), true);
        }
        // Runs after every outcome, including a failed connection or an exception, so the
        // configuration is written even when Version did not change.
        SimphyFrame.instance.saveConfig();
    }

    /**
     * Checks only the fields of the selected tab and copies their values into the instance fields
     * even when a check fails. Each failing check overwrites msg, so only the last failure is
     * shown. Example: an empty first name together with an unchecked terms box shows only the
     * accept-terms message. Returns false after showing that message.
     */
    private boolean validateInput() {
        String msg = null;
        if (tabbedPane.getSelectedIndex() == 0) {
            firstName = firstNameField.getText();
            if (firstName.isEmpty()) {
                msg = Messages.lookup("license.errmsg.name");
            }
            // The last name is stored but never checked, so it may be empty.
            lastName = lastNameField.getText();
            email = emailField.getText();
            if (!TextUtils.isEmailAddress(email)) {
                msg = Messages.lookup("license.errmsg.validmail");
            }
            useAsIndex = useAsCombo.getSelectedIndex();
            termsAccepted = termsCheckBox.isSelected();
            if (!termsAccepted)
                msg = Messages.lookup("license.errmsg.accept");
        } else {
            // Only emptiness is checked, so a key made only of spaces passes and is sent as typed.
            licenseKey = keyField.getText();
            if (licenseKey.isEmpty()) {
                msg = Messages.lookup("license.errmsg.notempty");
            }
        }
        if (msg != null) {
            JOptionPane.showMessageDialog(this, msg);
            return false;
        }
        return true;
    }

    /**
     * All these components are created in initComponents and are null until it has run.
     */
    private javax.swing.JButton activateButton;
    private javax.swing.JPanel alreadyHavePanel;
    private javax.swing.JButton cancelButton;
    private javax.swing.JLabel emailLabel;
    private javax.swing.JTextField emailField;
    private javax.swing.JLabel enterKeyLabel;
    private javax.swing.JLabel firstNameLabel;
    private javax.swing.JTextField firstNameField;
    private javax.swing.JPanel freeTrialPanel;
    private javax.swing.JLabel getStartedLabel;
    private javax.swing.JLabel idLabel;
    private javax.swing.JTextField idField;
    private javax.swing.JLabel keyLabel;
    private javax.swing.JTextField keyField;
    private javax.swing.JLabel lastNameLabel;
    private javax.swing.JTextField lastNameField;
    private javax.swing.JLabel statusLabel;
    private javax.swing.JTextField statusField;
    private javax.swing.JCheckBox termsCheckBox;
    private javax.swing.JTabbedPane tabbedPane;
    private javax.swing.JLabel useAsLabel;
    private javax.swing.JComboBox<String> useAsCombo;
    private StatusLabel messageLabel;
}
