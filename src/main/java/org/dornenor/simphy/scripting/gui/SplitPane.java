package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * A split pane contains two widgets. 
 * They are split horizontally or vertically.
 * A divider separates the widgets.
 */
public class SplitPane extends ContainerWidget {

  public SplitPane(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Sets the horizontal or vertical orientation.
   */
  public void setOrientation(String orientation) {
    // The orientation is set through a PropertyHelper lookup, while getOrientation reads it as a
    // choice.
    AttributeRegistry.Attribute attr = PropertyHelper.findProperty(component, "orientation");
    PropertyHelper.setProperty(component, attr, orientation, true);
  }

  /**
   * Returns the orientation.
   */
  public String getOrientation() {
    return gui.getChoice(component, "orientation");
  }

  /**
   * Sets the divider position.
   */
  public void setDivider(int divider) {
    // The divider position is stored as a plain integer with no range check.
    gui.setInteger(component, "divider", divider);
  }

  /**
   * Returns the divider position.
   */
  public int getDivider() {
    return gui.getInteger(component, "divider");
  }

}
