package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

/**
 * A spin box is a progress bar that represents a numeric value
 * changed in steps.
 */
public class SpinBox extends ProgressBar {

  public SpinBox(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Sets the increment/step value.
   */
  @Override
  public void setStep(double step) {
    // Unlike ProgressBar.setStep, this always writes "step" without checking the component class.
    gui.setDouble(component, "step", step);
  }

  /**
   * Returns the increment/step value.
   */
  @Override
  public double getStep() {
    // This reads "step" directly, so the default of 1 from ProgressBar never applies here.
    return gui.getDouble(component, "step");
  }

}
