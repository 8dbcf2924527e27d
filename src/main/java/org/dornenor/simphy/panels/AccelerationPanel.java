/*
 * Swing panel that edits the keyboard-driven acceleration controller of one simulation body: three
 * SliderWithField inputs hold the x, y and angular acceleration magnitudes, and six KeyChooser
 * fields hold the key that pushes each axis in its positive or negative direction. The constructor
 * calls buildLayout before applySettings, and that order matters because applySettings writes into
 * widgets that buildLayout creates. getSettings reads the widgets back into a fresh
 * BodyController, or returns null when no key is chosen. When the body is a PlaneBody, the whole
 * panel and all of its inputs are disabled.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;

import org.dornenor.simphy.SimphyFrame;
import org.dornenor.simphy.controls.KeyChooser;
import org.dornenor.simphy.controls.SliderWithField;
import org.dornenor.simphy.dynamics.PlaneBody;
import org.dornenor.simphy.dynamics.SimphyBody;
import org.dornenor.simphy.icons.Icons;
import org.dornenor.simphy.input.BodyController;
import org.dornenor.simphy.resources.Messages;

public class AccelerationPanel extends JPanel implements InputValidatable
{
    /**
     * Body being edited; buildLayout checks its type once to decide enablement, and getSettings
     * hands it to every BodyController it builds.
     */
    private SimphyBody body;
    
    /**
     * Slider order matches the speed array of BodyController: index 0 is x, 1 is y and 2 is alpha,
     * both when reading in applySettings and when writing in getSettings.
     */
    private SliderWithField xSlider;
    private SliderWithField ySlider;
    private SliderWithField alphaSlider;
    
    /**
     * Key choosers map to key-code slots 0 to 5 in this field order, and getSettings and
     * applySettings rely on the same order.
     */
    private KeyChooser plusXKey;
    private KeyChooser minusXKey;
    private KeyChooser plusYKey;
    private KeyChooser minusYKey;
    private KeyChooser plusAlphaKey;
    private KeyChooser minusAlphaKey;
    
    /**
     * Shared by all three sliders, so typed and displayed values use one decimal place, for
     * example 2.0.
     */
    DecimalFormat decimalFormat = new DecimalFormat("0.0");
    
    
    /**
     * settings may be null, in which case the widgets keep the values buildLayout gave them.
     */
    public AccelerationPanel(BodyController settings, SimphyBody body)
    {
        this.body = body;
        
        buildLayout();
        applySettings(settings);
    }
    
    
    public void buildLayout()
    {
        JPanel accValuesPanel = new JPanel();
        xSlider = new SliderWithField(0.1, 100, 100.0, 100);
        // Each slider gets the same formatter and the same setUnbounded(true, true) call, so the
        // three axes behave alike apart from their constructor arguments.
        xSlider.setNumberFormat(decimalFormat);
        xSlider.setUnbounded(true, true);
        ySlider = new SliderWithField(0.1, 100, 11.0, 100);
        ySlider.setNumberFormat(decimalFormat);
        ySlider.setUnbounded(true, true);
        alphaSlider = new SliderWithField(0.1, 100, 2.0, 100);
        alphaSlider.setNumberFormat(decimalFormat);
        alphaSlider.setUnbounded(true, true);
        
        plusXKey = new KeyChooser();
        minusXKey = new KeyChooser();
        plusYKey = new KeyChooser();
        minusYKey = new KeyChooser();
        plusAlphaKey = new KeyChooser();
        minusAlphaKey = new KeyChooser();
        
        // The unit suffix appends (char)0x00B2, the superscript two, so the label ends in
        // "(m/s²)"; the alpha label uses "(rad/s²)" after two spaces.
        JLabel xAccelerationLabel = new JLabel(Messages.lookup("panel.body.controllers.accelerationx")+" (m/s"+(char)0x00B2+")", Icons.aboutIcon, SwingConstants.LEFT);
        xAccelerationLabel.setToolTipText(Messages.lookup("panel.body.controllers.accelerationx.tooltip"));
        JLabel yAccelerationLabel = new JLabel(Messages.lookup("panel.body.controllers.accelerationy")+" (m/s"+(char)0x00B2+")", Icons.aboutIcon, SwingConstants.LEFT);
        yAccelerationLabel.setToolTipText(Messages.lookup("panel.body.controllers.accelerationy.tooltip"));
        JLabel alphaAccelerationLabel = new JLabel(Messages.lookup("panel.body.controllers.accelerationalpha")+"  (rad/s"+(char)0x00B2+")", Icons.aboutIcon, SwingConstants.LEFT);
        alphaAccelerationLabel.setToolTipText(Messages.lookup("panel.body.controllers.accelerationalpha.tooltip"));
        
        JLabel plusXKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration+x-key"), Icons.aboutIcon, SwingConstants.LEFT);
        plusXKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration+x-key.tooltip"));
        JLabel minusXKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration-x-key"), Icons.aboutIcon, SwingConstants.LEFT);
        minusXKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration-x-key.tooltip"));
        JLabel plusYKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration+y-key"), Icons.aboutIcon, SwingConstants.LEFT);
        plusYKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration+y-key.tooltip"));
        JLabel minusYKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration-y-key"), Icons.aboutIcon, SwingConstants.LEFT);
        minusYKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration-y-key.tooltip"));
        JLabel plusAlphaKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration+alpha-key"), Icons.aboutIcon, SwingConstants.LEFT);
        plusAlphaKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration+alpha-key.tooltip"));
        JLabel minusAlphaKeyLabel = new JLabel(Messages.lookup("panel.body.controllers.acceleration-alpha-key"), Icons.aboutIcon, SwingConstants.LEFT);
        minusAlphaKeyLabel.setToolTipText(Messages.lookup("panel.body.controllers.acceleration-alpha-key.tooltip"));
        
        JPanel valuesPanel = new JPanel();
        // Both section borders are etched, and their titles are centred on the top edge.
        TitledBorder valuesPanelBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("panel.section.accvalues"));
        valuesPanelBorder.setTitlePosition(TitledBorder.CENTER);
        valuesPanel.setBorder(valuesPanelBorder);
        
        GroupLayout valuesLayout = new GroupLayout(valuesPanel);
        valuesPanel.setLayout(valuesLayout);
        valuesLayout.setAutoCreateContainerGaps(true);
        valuesLayout.setAutoCreateGaps(true);
        
        // Horizontally the values section has two columns, one for the labels and one for the
        // sliders, and the widest member of each column sets that column's width.
        valuesLayout.setHorizontalGroup(valuesLayout.createSequentialGroup()
                                     .addGroup(valuesLayout.createParallelGroup().addComponent(xAccelerationLabel).addComponent(yAccelerationLabel)
                                                                              .addComponent(alphaAccelerationLabel))
                                     .addGroup(valuesLayout.createParallelGroup().addComponent(xSlider).addComponent(ySlider).addComponent(alphaSlider)));

        // Vertically each axis gets its own row that pairs a label with its slider; the y and
        // alpha sliders are held at their preferred height, so extra vertical space does not
        // stretch them.
        valuesLayout.setVerticalGroup(valuesLayout.createSequentialGroup()
                                   .addGroup(valuesLayout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(xAccelerationLabel)
                                                                                                        .addComponent(xSlider))
                                   .addGroup(valuesLayout.createParallelGroup(Alignment.CENTER).addComponent(yAccelerationLabel)
                                                                                            .addComponent(ySlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                   .addGroup(valuesLayout.createParallelGroup(Alignment.CENTER).addComponent(alphaAccelerationLabel)
                                                                                             .addComponent(alphaSlider, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));

        JPanel keysPanel = new JPanel();

        TitledBorder keysPanelBorder = BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), Messages.lookup("panel.section.controllerkeys"));
        keysPanelBorder.setTitlePosition(TitledBorder.CENTER);
        keysPanel.setBorder(keysPanelBorder);
        keysPanel.setFocusable(true);
        
        GroupLayout keysLayout = new GroupLayout(keysPanel);
        keysPanel.setLayout(keysLayout);
        keysLayout.setAutoCreateContainerGaps(true);
        keysLayout.setAutoCreateGaps(true);
        
        // Key section mirrors the values section: one column of six labels and one column of six
        // choosers, in the same order as the keyCodes slots.
        keysLayout.setHorizontalGroup(keysLayout.createSequentialGroup()
                                      .addGroup(keysLayout.createParallelGroup().addComponent(plusXKeyLabel).addComponent(minusXKeyLabel)
                                                                                .addComponent(plusYKeyLabel).addComponent(minusYKeyLabel)
                                                                                .addComponent(plusAlphaKeyLabel).addComponent(minusAlphaKeyLabel))
                                      .addGroup(keysLayout.createParallelGroup().addComponent(plusXKey).addComponent(minusXKey)
                                                                                .addComponent(plusYKey).addComponent(minusYKey)
                                                                                .addComponent(plusAlphaKey).addComponent(minusAlphaKey)));

        // Every key chooser is held at its preferred height, so the six rows stay compact.
        keysLayout.setVerticalGroup(keysLayout.createSequentialGroup()
                                    .addGroup(keysLayout.createParallelGroup(Alignment.LEADING).addComponent(plusXKeyLabel).addComponent(plusXKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(keysLayout.createParallelGroup(Alignment.CENTER).addComponent(minusXKeyLabel).addComponent(minusXKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(keysLayout.createParallelGroup(Alignment.CENTER).addComponent(plusYKeyLabel).addComponent(plusYKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(keysLayout.createParallelGroup(Alignment.CENTER).addComponent(minusYKeyLabel).addComponent(minusYKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(keysLayout.createParallelGroup(Alignment.CENTER).addComponent(plusAlphaKeyLabel).addComponent(plusAlphaKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                                    .addGroup(keysLayout.createParallelGroup(Alignment.CENTER).addComponent(minusAlphaKeyLabel).addComponent(minusAlphaKey, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)));
        
        GroupLayout layout = new GroupLayout(this);
        setLayout(layout);
        layout.setAutoCreateContainerGaps(true);
        layout.setAutoCreateGaps(true);

        // keysPanel may shrink to 0 or stretch to Short.MAX_VALUE, so it widens to the full panel
        // width; valuesPanel keeps its default sizing.
        layout.setHorizontalGroup(layout.createParallelGroup().addComponent(valuesPanel).addComponent(keysPanel, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE));
        layout.setVerticalGroup(layout.createSequentialGroup().addComponent(valuesPanel).addComponent(keysPanel));

        // Must run after every widget exists, because the overridden setEnabled touches all
        // sliders and key choosers.
        setEnabled(!(body instanceof PlaneBody));
    }
    
    /**
     * Input is always accepted: getSettings takes absolute values from the sliders, so even a
     * negative entry yields a usable magnitude.
     */
    @Override
    public boolean isValidInput()
    {
        return true;
    }
    
    /**
     * No message is needed because isValidInput never reports a failure.
     */
    @Override
    public void showInvalidInputMessage(Window parent)
    {
    }
    
    /**
     * Returns null when all six key codes are zero or below, meaning no key was chosen; otherwise
     * it builds a new controller bound to SimphyFrame.instance.keyboardHandler, so that frame
     * instance must already exist.
     */
    public BodyController getSettings()
    {
        int[] keyCodes = new int[6];
        keyCodes[0] = plusXKey.getKeyCode();
        keyCodes[1] = minusXKey.getKeyCode();
        keyCodes[2] = plusYKey.getKeyCode();
        keyCodes[3] = minusYKey.getKeyCode();
        keyCodes[4] = plusAlphaKey.getKeyCode();
        keyCodes[5] = minusAlphaKey.getKeyCode();
        
        boolean isAnyKeySet = false;
        // The loop stops at the first code above zero; for example codes {0, 0, 87, 0, 0, 0} set
        // the flag at index 2.
        for (int code : keyCodes)
        {
            if (code > 0)
            {
                isAnyKeySet = true;
                break;
            }
        }
        
        if (!isAnyKeySet)
        {
            return null;
        }
        
        // Only magnitudes are stored, so -3.5 entered on the x slider becomes 3.5; the direction
        // comes from which of the paired keys is pressed.
        double xAcc = Math.abs(xSlider.getValue());
        double yAcc = Math.abs(ySlider.getValue());
        double alphaAcc = Math.abs(alphaSlider.getValue());
        
        BodyController settings = new BodyController(body, SimphyFrame.instance.keyboardHandler);
        settings.setSpeeds(xAcc, yAcc, alphaAcc);
        // The six codes are passed in slot order, the same order applySettings later reads back
        // through getKeyCodes, and -1 is passed as the seventh argument.
        settings.setKeyCodes(keyCodes[0], keyCodes[1], keyCodes[2], keyCodes[3], keyCodes[4], keyCodes[5], -1);

        return settings;
    }
    
    /**
     * With null settings the widgets keep the values from buildLayout; otherwise it reads speeds
     * at indices 0 to 2 and key codes at indices 0 to 5.
     */
    private void applySettings(BodyController settings)
    {
        if (settings == null)
        {
            return;
        }
        
        double[] accelerations = settings.getSpeeds();
        xSlider.setValue(accelerations[0]);
        ySlider.setValue(accelerations[1]);
        alphaSlider.setValue(accelerations[2]);
        
        int[] keyCodes = settings.getKeyCodes();
        // Stored codes carry no key location, so each chooser receives KEY_LOCATION_UNKNOWN.
        plusXKey.setKeyCode(keyCodes[0], KeyEvent.KEY_LOCATION_UNKNOWN);
        minusXKey.setKeyCode(keyCodes[1], KeyEvent.KEY_LOCATION_UNKNOWN);
        plusYKey.setKeyCode(keyCodes[2], KeyEvent.KEY_LOCATION_UNKNOWN);
        minusYKey.setKeyCode(keyCodes[3], KeyEvent.KEY_LOCATION_UNKNOWN);
        plusAlphaKey.setKeyCode(keyCodes[4], KeyEvent.KEY_LOCATION_UNKNOWN);
        minusAlphaKey.setKeyCode(keyCodes[5], KeyEvent.KEY_LOCATION_UNKNOWN);
    }
    
    /**
     * JPanel.setEnabled does not pass the state on to child components, so this override forwards
     * it to every slider and key chooser; the labels stay enabled.
     */
    @Override
    public void setEnabled(boolean enable)
    {
        super.setEnabled(enable);
        xSlider.setEnabled(enable);
        ySlider.setEnabled(enable);
        alphaSlider.setEnabled(enable);
        plusXKey.setEnabled(enable);
        minusXKey.setEnabled(enable);
        plusYKey.setEnabled(enable);
        minusYKey.setEnabled(enable);
        plusAlphaKey.setEnabled(enable);
        minusAlphaKey.setEnabled(enable);
    }
}
