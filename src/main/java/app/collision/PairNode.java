/*
 * Singly linked node holding one overlapping proxy pair, recycled through a free list.
 */
package app.collision;

public class PairNode {
  public PairNode next;
  public Proxy proxyA = null;
  public Proxy proxyB = null;

  public Proxy getProxyA() { return proxyA; }
  public Proxy getProxyB() { return proxyB; }
  public PairNode getNext() { return next; }
}
