package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

/**
 * A text field in which all characters are represented with mask characters.
 */
public class PasswordField extends TextField {

  /**
   * This adds nothing to TextField; all of its text methods are inherited.
   */
  public PasswordField(Gui gui, Object component) {
    super(gui, component);
  }

}
