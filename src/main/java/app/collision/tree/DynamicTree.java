package app.collision.tree;

import physics.math.Capsule2;

/**
 * Bounding volume tree over the proxies of a TreeBroadPhase. Each leaf holds one proxy and a copy
 * of its box; inner nodes cover their two children. Free nodes are kept in a pool linked by next.
 */
public class DynamicTree {
  public TreeNode root;

  TreeNode freeNodes;
  // Holds the union boxes that insertLeaf measures.
  TreeNode box = new TreeNode();

  private TreeNode allocate() {
    TreeNode node = freeNodes;
    if (node == null) {
      return new TreeNode();
    }
    freeNodes = node.next;
    node.next = null;
    return node;
  }

  private void release(TreeNode node) {
    node.reset();
    node.next = freeNodes;
    freeNodes = node;
  }

  // Refits boxes and heights from node up to the root.
  private void refitFrom(TreeNode node) {
    while (node != null) {
      node.refreshBox();
      node.refreshHeight();
      node = node.parent;
    }
  }

  // Half surface area of the box around both nodes.
  private double unionArea(TreeNode a, TreeNode b, TreeNode scratchNode) {
    Capsule2.min(scratchNode.lower, a.lower, b.lower);
    Capsule2.max(scratchNode.upper, a.upper, b.upper);
    return scratchNode.getSurfaceArea();
  }

  /**
   * Adds a leaf with a copy of the proxy's box and sets proxy.node. The leaf goes next to the node
   * that the surface area heuristic finds cheapest.
   */
  public void insertLeaf(TreeProxy proxy) {
    TreeNode leaf = allocate();
    leaf.proxy = proxy;
    leaf.height = 0;
    Capsule2.copy(leaf.lower, proxy.lower);
    Capsule2.copy(leaf.upper, proxy.upper);
    proxy.node = leaf;

    if (root == null) {
      root = leaf;
      return;
    }

    TreeNode sibling = root;
    while (sibling.height > 0) {
      double area = sibling.getSurfaceArea();
      double combined = unionArea(sibling, leaf, box);
      // Pairing with this node makes a parent of the combined area; moving down passes the growth
      // of this node to every level below.
      double stayCost = 2 * combined;
      double inherited = 2 * (combined - area);

      double[] costs = new double[2];
      for (int i = 0; i < 2; i++) {
        TreeNode child = sibling.children[i];
        double childCombined = unionArea(child, leaf, box);
        costs[i] = child.height == 0 ? childCombined + inherited
            : childCombined - child.getSurfaceArea() + inherited;
      }

      if (stayCost < costs[0] && stayCost < costs[1]) {
        break;
      }
      sibling = costs[0] <= costs[1] ? sibling.children[0] : sibling.children[1];
    }

    TreeNode oldParent = sibling.parent;
    int index = sibling.childIndex;
    TreeNode parent = allocate();
    parent.setChild(0, sibling);
    parent.setChild(1, leaf);

    if (oldParent == null) {
      root = parent;
      parent.parent = null;
    } else {
      oldParent.setChild(index, parent);
    }
    refitFrom(parent);
  }

  /**
   * Removes the proxy's leaf; its sibling takes the parent's place. proxy.node becomes null.
   */
  public void removeLeaf(TreeProxy proxy) {
    TreeNode leaf = proxy.node;
    proxy.node = null;

    if (leaf == root) {
      root = null;
      release(leaf);
      return;
    }

    TreeNode parent = leaf.parent;
    TreeNode sibling = parent.children[1 - leaf.childIndex];
    TreeNode grandParent = parent.parent;

    if (grandParent == null) {
      root = sibling;
      sibling.parent = null;
      sibling.childIndex = 0;
    } else {
      grandParent.setChild(parent.childIndex, sibling);
      refitFrom(grandParent);
    }

    release(parent);
    release(leaf);
  }

  /** 0 for an empty tree or a single leaf. */
  public int getHeight() {
    return root == null ? 0 : root.height;
  }
}
