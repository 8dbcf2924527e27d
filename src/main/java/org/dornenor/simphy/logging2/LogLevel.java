package org.dornenor.simphy.logging2;

/**
 * Logging levels of {@link TaggedLogger}, from the least to the most severe.
 */
public enum LogLevel {
  TRACE(0),
  DEBUG(1),
  INFO(2),
  WARN(3),
  ERROR(4),
  FATAL(5);
  
  /** The severity; a higher value is more severe */
  private final int severity;
  
  private LogLevel(int severity) {
    this.severity = severity;
  }
  
  /**
   * Returns the severity of this level; a higher value is more severe.
   * @return int
   */
  public int severity() {
    return this.severity;
  }
}
