package app.collision;

/**
 * Identifies the type of broad phase.
 */
public class ProxyKind {
  /**
   * Values stored in BroadPhase.type.
   */
  public static final int bruteForce = 1;
  public static final int tree = 2;
}
