/*
 * Integer constants naming whether a tree node is allocated or unallocated.
 */
package app.collision.tree;

public class NodeState {
  public static final int unallocated = 0;
  public static final int allocated = 1;
}
