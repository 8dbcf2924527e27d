/*
 * Lets a panel check its input and show an invalid-input message.
 */
package org.dornenor.simphy.panels;

import java.awt.Window;

public interface InputValidatable {
    boolean isValidInput();

    void showInvalidInputMessage(Window w);
}
