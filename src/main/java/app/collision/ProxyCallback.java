/*
 * Visitor that a query calls once for each proxy that passes its test.
 */
package app.collision;

public abstract class ProxyCallback {
  public abstract void processProxy(Proxy proxy);
}
