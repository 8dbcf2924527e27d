package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gfx.Image;
import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * A panel widget contains child widgets that are arranged according to
 * certain layout parameters.
 * The arrangement depends on the number of columns, padding and gap values, child widget sizes, and alignments.
 */
public class Panel extends ContainerWidget {

  public Panel(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Sets the number of columns in the tabular layout.
   */
  public void setColumns(int columns) {
    // This sets the column count of the tabular layout.
    gui.setInteger(component, "columns", columns);
  }

  /**
   * Sets the spacing between child widgets and the surrounding panel border.
   *
   * @param top  top padding
   * @param left  left padding
   * @param bottom  bottom padding
   * @param right  right padding
   */
  public void setPadding(int top, int left, int bottom, int right) {
    // The parameter order is top, left, bottom, right, and each value is a separate integer
    // attribute.
    gui.setInteger(component, "top", top);
    gui.setInteger(component, "left", left);
    gui.setInteger(component, "bottom", bottom);
    gui.setInteger(component, "right", right);
  }

  /**
   * Sets the spacing between child widgets within the panel.
   *
   * @param horizontal  gap
   */
  public void setGaps(int horizontal) {
    // Only the single "gap" attribute is written.
    gui.setInteger(component, "gap", horizontal);
  }

  /**
   * Sets wether the panel should display a border or not.
   */
  public void setBorder(boolean border) {
    gui.setBoolean(component, "border", border);
  }

  /**
   * Sets whether the panel is scrollable.
   */
  public void setScrollable(boolean scrollable) {
    gui.setBoolean(component, "scrollable", scrollable);
  }

  /**
   * Sets the name of the background image for this panel.
   */
  @Override
  public void setBackgroundImage(String image) {
    // The name goes through PropertyHelper, and getBackgroundImage reads the result back as an
    // Image, not as this string.
    AttributeRegistry.Attribute attr = PropertyHelper.findProperty(component, "bgimage");
    PropertyHelper.setProperty(component, attr, image, true);
  }

  /**
   * Returns the name of the background image or null.
   */
  @Override
  public String getBackgroundImage() {
    Image img = gui.getIcon(component, "bgimage");
    // When no image is set, this returns null.
    if (img == null) return null;
    return img.getName();
  }

}
