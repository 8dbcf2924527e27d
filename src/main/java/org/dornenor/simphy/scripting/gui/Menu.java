package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;
import org.dornenor.simphy.gui.PropertyHelper;

/**
 * A menu can be added to a {@link MenuBar} or to another {@link Menu} as a sub-menu.
 * Menus contain menu items and other menus.
 *
 * @see MenuBar
 * @see MenuBar#addMenu(String)
 * @see Menu
 * @see Menu#addMenu(String)
 * @see ActionItemWidget
 */
public class Menu extends Widget {

  /**
   * The Menu only wraps a component that already exists; creating it is the caller's job.
   */
  public Menu(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Adds a sub-menu to this menu. Sub-menus can be nested.
   *
   * @param title  menu title
   * @return the new sub-menu
   */
  public Menu addMenu(String title) {
    return addMenu(title, null);
  }

  /**
   * Adds a sub-menu to this menu. Sub-menus can be nested.
   *
   * @param title  menu title
   * @param iconic  icon name, or null for no icon
   * @return the new sub-menu
   */
  public Menu addMenu(String title, String iconic) {
    // A sub-menu is the same "menu" component type as a top-level menu, so the returned Menu can
    // take its own sub-menus.
    Object menu = Gui.create("menu");
    gui.setString(menu, "text", title);
    if (iconic != null) 
      PropertyHelper.setProperty(menu, PropertyHelper.findProperty(component, "icon"), iconic, true);
    // The sub-menu is attached before it is wrapped, and the wrapper shares the component, so later
    // changes through it show in this menu.
    gui.add(component, menu);
    return new Menu(gui, menu);
  }

  /**
   * Adds a menu item to this menu.
   *
   * @param text  menu item text
   * @return the new menu item
   */
  public ActionItemWidget addMenuItem(String text) {
    return addMenuItem(text, null);
  }

  /**
   * Adds a menu item to this menu.
   *
   * @param text  menu item text
   * @param iconic  icon name, or null for no icon
   * @return the new menu item
   */
  public ActionItemWidget addMenuItem(String text, String iconic) {
    Object menuitem = Gui.create("menuitem");
    gui.setString(menuitem, "text", text);
    if (iconic != null) 
      PropertyHelper.setProperty(menuitem, PropertyHelper.findProperty(component, "icon"), iconic, true);
    gui.add(component, menuitem);
    return new ActionItemWidget(gui, menuitem);
  }

  /**
   * Adds a check box menu item to this menu.
   *
   * @param text  menu item text
   * @return the new menu item
   */
  public CheckBox addCheckBoxMenuItem(String text) {
    return addCheckBoxMenuItem(text, null);
  }

  /**
   * Adds a check box menu item to this menu.
   *
   * @param text  menu item text
   * @param iconic  icon name, or null for no icon
   * @return the new menu item
   */
  public CheckBox addCheckBoxMenuItem(String text, String iconic) {
    Object menuitem = Gui.create("checkboxmenuitem");
    gui.setString(menuitem, "text", text);
    if (iconic != null) 
      gui.setString(menuitem, "icon", iconic);
    gui.add(component, menuitem);
    return new CheckBox(gui, menuitem);
  }

  /**
   * Adds a separator to this menu.
   *
   * @return the separator
   */
  public Widget addSeparator() {
    Object separator = Gui.create("separator");
    gui.add(component, separator);
    // The separator is wrapped as an ItemWidget but returned as a plain Widget.
    return new ItemWidget(gui, separator);
  }

  /**
   * Sets the mnemonic character of this menu.
   */
  public void setMnemonic(int mnemonic) {
    // The mnemonic is stored as an integer character code.
    gui.setInteger(component, "mnemonic", mnemonic);
  }

}
