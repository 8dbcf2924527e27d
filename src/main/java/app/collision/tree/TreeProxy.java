/*
 * Proxy used by the tree broad phase, linked to its tree leaf and flagged while its move waits in
 * the buffer.
 */
package app.collision.tree;

import app.collision.Proxy;

public class TreeProxy extends Proxy {
  public TreeNode node;
  public boolean moved;

  public TreeProxy(Object userData, int id) {
    super(userData, id);

    this.node = null;
    this.moved = false;
  }
}
