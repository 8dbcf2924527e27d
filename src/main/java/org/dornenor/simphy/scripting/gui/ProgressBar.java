package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.AttributeRegistry;
import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * A progress bar is a linear progress indicator, spin box, or slider
 * with a minumum, maximum and current value.
 * A method can be called when the value has changed.
 */
public class ProgressBar extends Widget implements Actionable {

  /**
   * This one class wraps progress bars, spin boxes and sliders, and some methods branch on the
   * component class.
   */
  public ProgressBar(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Sets the minimum value.
   */
  public void setMinimum(double min) {
    // Minimum, maximum and value are stored independently and are not checked against each other.
    gui.setDouble(component, "minimum", min);
  }

  /**
   * Returns the minimum value.
   */
  public double getMinimum() {
    return gui.getDouble(component, "minimum");
  }

  /**
   * Sets the maximum value.
   */
  public void setMaximum(double max) {
    gui.setDouble(component, "maximum", max);
  }

  /**
   * Returns the maximum value.
   */
  public double getMaximum() {
    return gui.getDouble(component, "maximum");
  }

  /**
   * Sets the current value.
   */
  public void setValue(double value) {
    gui.setDouble(component, "value", value);
  }

  /**
   * Returns the current value.
   */
  public double getValue() {
    return gui.getDouble(component, "value");
  }

  /**
   * Sets the increment/step value for a spin box or the unit for a slider.
   */
  public void setStep(double step) {
    String type = Gui.getClass(component);
    // Spin boxes keep the step in "step" and sliders keep it in "unit". For any other component
    // class, this call does nothing.
    if (type == "spinbox") gui.setDouble(component, "step", step);
    else if (type == "slider") gui.setDouble(component, "unit", step);
  }

  /**
   * Returns the increment/step value for a spin box or the unit for a slider.
   */
  public double getStep() {
    String type = Gui.getClass(component);
    if (type == "spinbox") return gui.getDouble(component, "step");
    else if (type == "slider") return gui.getDouble(component, "unit");
    // Components that are neither spin boxes nor sliders report a step of 1.
    return 1;
  }

  /**
   * Sets the text of this widget.
   */
  public void setText(String text) {
    gui.setString(component, "text", text);
  }

  /**
   * Returns the text of this widget.
   */
  public String getText() {
    return gui.getString(component, "text");
  }

  /**
   * Sets the orientation; ignored for a spin box.
   *
   * @param orientation  orientation choice
   */
  public void setOrientation(String orientation) {
    // For a spin box the orientation is not stored and the call returns quietly.
    if (Gui.getClass(component) == "spinbox") return;
    gui.setChoice(component, "orientation", orientation);
  }

  /**
   * Returns the orientation; always "horizontal" for a spin box.
   */
  public String getOrientation() {
    // A spin box always reports "horizontal", whatever is stored.
    if (Gui.getClass(component) == "spinbox") return "horizontal";
    return gui.getChoice(component, "orientation");
  }

  /**
   * Sets the name of the action method that is executed when the value has changed or null.
   */
  @Override
  public void setAction(String action) {
    // The method name is stored through PropertyHelper, and null is accepted.
    AttributeRegistry.Attribute attr = PropertyHelper.findProperty(component, "action");
    PropertyHelper.setProperty(component, attr, action, true);
  }

  /**
   * Returns the name of the action method that is executed when the value has changed or null.
   */
  @Override
  public String getAction() {
    AttributeRegistry.Attribute attr = PropertyHelper.findProperty(component, "action");
    // This returns the stored method name as text.
    return gui.getMethodText(component, "action");
  }

}
