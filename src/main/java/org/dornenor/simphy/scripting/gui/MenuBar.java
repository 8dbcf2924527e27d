package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

/**
 * A menu bar holds menus.
 *
 * @see Menu
 * @see Menu#addMenu(String)
 */
public class MenuBar extends Widget {

  /**
   * The bar only wraps a component that already exists; creating it is the caller's job.
   */
  public MenuBar(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Adds a menu to this menu bar.
   *
   * @param title  menu title
   * @return the new menu
   */
  public Menu addMenu(String title) {
    return addMenu(title, null);
  }

  /**
   * Adds a menu to this menu bar.
   *
   * @param title  menu title
   * @param iconic  icon name, or null for no icon
   * @return the new menu
   */
  public Menu addMenu(String title, String iconic) {
    // Entries are "menu" components, the same type Menu.addMenu creates, so they can be nested
    // further.
    Object menu = Gui.create("menu");
    gui.setString(menu, "text", title);
    if (iconic != null) 
      gui.setString(menu, "icon", iconic);
    gui.add(component, menu);
    return new Menu(gui, menu);
  }

  /**
   * Sets the placement of this menu bar.
   *
   * @param place  placement choice
   */
  public void setPlacement(String place) {
    // This is stored as a choice attribute and read back by getPlacement.
    gui.setChoice(component, "placement", place);
  }

  /**
   * Returns the placement of this menu bar.
   *
   * @return the placement choice
   */
  public String getPlacement() {
    return gui.getChoice(component, "placement");
  }

}
