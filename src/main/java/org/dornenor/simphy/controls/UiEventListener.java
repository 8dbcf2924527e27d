package org.dornenor.simphy.controls;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.event.ChangeListener;

/**
 * A custom base interface for application-wide UI event listeners.
 * <p>
 * This interface combines the action, item and change listeners of Swing into one
 * super-interface. Classes implementing it receive {@code actionPerformed()},
 * {@code itemStateChanged()} and {@code stateChanged()} events.
 * </p>
 */
public interface UiEventListener extends ActionListener, ItemListener, ChangeListener {
}
