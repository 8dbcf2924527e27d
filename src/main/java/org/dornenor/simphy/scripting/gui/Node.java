package org.dornenor.simphy.scripting.gui;

import org.dornenor.simphy.gui.Gui;

/**
 * A node is a recursive tree widget.
 * Each node holds a data object and a boolean selection flag,
 * and can contain child nodes.
 */
public class Node extends SelectableItemWidget {

  public Node(Gui gui, Object component) {
    super(gui, component);
  }

  /**
   * Returns a node at a specific index.
   *
   * @param index  position index
   * @return the node at the specified index, null if empty
   */
  public Node getNodeAtIndex(int index) {
    // An index with no child gives null, and this returns null instead of wrapping it.
    Object child = gui.getItem(component, index);
    if (child == null) return null;
    return new Node(gui, child);
  }

  /**
   * Returns all child nodes.
   */
  public Node[] getAllNodes() {
    Object[] children = Gui.getItems(component);
    // With no children this returns an empty array, never null.
    if (children == null) return new Node[0];
    Node[] childNodes = new Node[children.length];
    int index = 0;
    for (Object child : children)
      childNodes[index++] = new Node(gui, child);
    return childNodes;
  }

  /**
   * Adds a node below this node.
   *
   * @param data  node value
   * @return the new node
   */
  public Node addNode(Object data) {
    return addNode(data, null);
  }

  /**
   * Adds a node below this node.
   *
   * @param data  node data
   * @param iconic  icon name, or null for no icon
   * @return the new node
   */
  public Node addNode(Object data, String iconic) {
    Object node = Gui.create("node");
    // The label is the data's string form: 42 shows "42", and null shows "null".
    gui.setString(node, "text", "" + data);
    // The original object is kept as well, so getValue returns it without converting it to a
    // string.
    gui.putProperty(node, "data", data);
    if (iconic != null) 
      gui.setString(node, "icon", iconic);
    gui.add(component, node);
    return new Node(gui, node);
  }

  /**
   * Removes one of the node's child nodes.
   *
   * @param index  position index
   */
  public void removeNode(int index) {
    Object child = gui.getItem(component, index);
    // An index with no child is ignored without error.
    if (child == null) return;
    gui.remove(child);
  }

  /**
   * Removes all child nodes.
   */
  public void removeAll() {
    gui.removeAll(component);
  }

  /**
   * Returns this node's user data object, or its text if no data is set.
   */
  @Override
  public Object getValue() {
    Object data = gui.getProperty(component, "data");
    // The text is used only when the data property is null.
    if (data == null) data = gui.getString(component, "text");
    return data;
  }

}
