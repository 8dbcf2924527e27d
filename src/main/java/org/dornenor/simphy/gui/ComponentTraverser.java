package org.dornenor.simphy.gui;

/**
 * Traverses a component tree and calls a <code>Visitor</code> for each
 * component found.
 *
 * <p>The traversing algorithm calls <code>visitor.enter()</code> for each
 * component before recursing deeper. The
 * <code>visitor.exit()</code> method is called after all nested components
 * have been traversed. Recursion is terminated once
 * <code>visitor.enter</code> has returned <code>false</code>.
 *
 * <p>The Visitor can stop the traversing at any time (for example if a
 * component of interest has been found). In this case traversing returns
 * <code>false</code> and does not continue visiting unprocessed components.
 */
public class ComponentTraverser {

  public interface Visitor {
    boolean enter(Object parent, int depth);
    void exit(Object parent, int depth);
  }

  /**
   * Traverses the component tree starting with <code>parent</code>
   * including the <code>parent</code> component itself.
   *
   * @return true if the visitor has processed all components.
   */
  public boolean traverse(Gui gui, Object parent, Visitor visitor) {
    return traverseAt(gui, parent, visitor, 0);
  }

  private boolean traverseAt(Gui gui, Object parent, Visitor visitor, int depth) {
    // exit is called even when enter cancels, so every enter is paired with an exit.
    boolean cancelled = !visitor.enter(parent, depth);
    if (cancelled) {
      visitor.exit(parent, depth);
      return false;
    }
    // Children are visited in this order: header, then items, then popup menu, all at depth+1.
    Object header = gui.getWidget(parent, "header");
    if (header != null) {
      if (!traverseAt(gui, header, visitor, depth+1)) {
        // On cancellation every ancestor still gets exit as the recursion unwinds, and false
        // propagates to the root.
        visitor.exit(parent, depth);
        return false;
      }
    }
    Object[] items = Gui.getItems(parent);
    for (int i = 0; i < items.length; i++) {
      // do not process items which want to do it on their own behalf
      boolean ownTraverse = gui.getProperty(items[i], "skip_traversing") != null;
      // Any non-null "skip_traversing" value skips the item, whatever its text.
      if (!ownTraverse) {
        if (!traverseAt(gui, items[i], visitor, depth+1)) {
          visitor.exit(parent, depth);
          return false;
        }
      }
    }
    // popup menu is traversed unless it is marked to skip traversing
    Object popup = gui.getWidget(parent, "popupmenu");
    boolean ownTraverse = (popup!=null) && gui.getProperty(popup, "skip_traversing") != null;
    if (popup != null && !ownTraverse) {
      if (!traverseAt(gui, popup, visitor, depth+1)) {
        visitor.exit(parent, depth);
        return false;
      }
    }
    visitor.exit(parent, depth);
    return true;
  }
}
