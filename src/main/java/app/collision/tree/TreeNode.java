/*
 * A node of the dynamic tree. A leaf has height 0 and carries a proxy; an inner node has two
 * children, and its box encloses theirs. setChild keeps the child's parent and childIndex in step
 * with the children array. refreshBox and refreshHeight recompute a node from both children, so
 * both children must be set before they run.
 */
package app.collision.tree;

import physics.math.Capsule2;
import physics.math.Vec3;

public class TreeNode {
  public TreeNode next;
  public TreeNode prev;
  public TreeNode spare;

  public TreeNode[] children;
  public int childIndex; // index of node in parent's children
  public TreeNode parent;
  public int height;

  public TreeProxy proxy;

  public Vec3 lower;
  public Vec3 upper;

  public Vec3 scratch = new Vec3();

  public TreeNode() {
    next = null;
    prev = null;
    spare = null;

    children = new TreeNode[2];
    childIndex = 0;
    parent = null;

    height = 0;
    proxy = null;

    lower = new Vec3();
    upper = new Vec3();
  }

  public void setChild(int index, TreeNode node) {
    children[index] = node;
    node.parent = this;
    node.childIndex = index;
  }

  /**
   * Clears tree links, height and proxy so the node can be reused. The box vectors are left as
   * they were.
   */
  public void reset() {
    next = null;

    childIndex = 0;

    children[0] = null;
    children[1] = null;

    childIndex = 0;

    parent = null;

    height = 0;
    proxy = null;
  }

  public void refreshBox() {
    TreeNode c1 = children[0];
    TreeNode c2 = children[1];

    // Takes the componentwise union of the two child boxes.
    Capsule2.min(lower, c1.lower, c2.lower);
    Capsule2.max(upper, c1.upper, c2.upper);
  }

  public void refreshHeight() {
    int h1 = children[0].height;
    int h2 = children[1].height;

    // One more than the taller child. Example: children of height 0 and 2 give 3.
    height = h1 > h2 ? h1 + 1 : h2 + 1;
  }

  /**
   * Returns half the surface area of the box. Example: a 1 by 2 by 3 box gives 1*(2+3)+2*3 = 11,
   * half of 22.
   */
  public double getSurfaceArea() {
    double dx = upper.x - lower.x;
    double dy = upper.y - lower.y;
    double dz = upper.z - lower.z;
    return (dx * (dy + dz)) + (dy * dz);
  }
}
