package org.dornenor.simphy.logging2;

import java.io.PrintStream;

/**
 * A Log utility class which allows tagging of messages.
 */
public final class TaggedLogger {
  
  /** The current global logging level */
  private static LogLevel globalLevel = LogLevel.DEBUG;
  
  /** The prefix for this tagged logger */
  private String prefix = null;
  
  /**
   * Hidden constructor.
   * @param tag The tag for this logger
   */
  private TaggedLogger(String tag) {
    super();
    // The prefix is built once. For example, tag "Physics" gives " [Physics] ", which is placed
    // between the level and the message.
    this.prefix = new StringBuilder(" [").append(tag).append("] ").toString();
  }
  
  /**
   * Sets the global level of all loggers to the given level.  Any
   * messages posted at a logging level below this level will be ignored.
   * @param level The new level for logging
   */
  public static void setLevel(LogLevel level) {
    // The level is static, so changing it affects every TaggedLogger at once. Messages with lower
    // severity are dropped, and equal severity passes.
    TaggedLogger.globalLevel = level;
  }
  
  /**
   * Creates a new TaggedLogger with the given tag.
   * @param tag The tag to give this logger
   * @return TaggedLogger
   */
  public static TaggedLogger forTag(String tag) {
    // Each call makes a new instance; loggers with the same tag are not shared.
    return new TaggedLogger(tag);
  }
  
  /**
   * Logs the given object on the {@link LogLevel#TRACE} level.
   * @param message the object to log
   */
  public void trace(Object message) {
    // The Object overloads call toString, so a null message throws NullPointerException here. The
    // String overloads accept null instead.
    this.trace(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#TRACE} level.
   * @param message the message to log
   */
  public void trace(String message) {
    // With no throwable, no stack trace is printed.
    this.trace(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#TRACE} level.
   * @param t the exception to log
   */
  public void trace(Throwable t) {
    // A null message is replaced in log by t.toString().
    this.trace(null, t);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#TRACE} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void trace(String message, Throwable t) {
    this.log(message, t, LogLevel.TRACE);
  }

  /**
   * Logs the given object on the {@link LogLevel#DEBUG} level.
   * @param message the object to log
   */
  public void debug(Object message) {
    this.debug(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#DEBUG} level.
   * @param message the message to log
   */
  public void debug(String message) {
    this.debug(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#DEBUG} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void debug(String message, Throwable t) {
    this.log(message, t, LogLevel.DEBUG);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#DEBUG} level.
   * @param t the exception to log
   */
  public void debug(Throwable t) {
    this.debug(null, t);
  }

  /**
   * Logs the given object on the {@link LogLevel#INFO} level.
   * @param message the object to log
   */
  public void info(Object message) {
    this.info(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#INFO} level.
   * @param message the message to log
   */
  public void info(String message) {
    this.info(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#INFO} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void info(String message, Throwable t) {
    this.log(message, t, LogLevel.INFO);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#INFO} level.
   * @param t the exception to log
   */
  public void info(Throwable t) {
    this.info(null, t);
  }

  /**
   * Logs the given object on the {@link LogLevel#WARN} level.
   * @param message the object to log
   */
  public void warn(Object message) {
    this.warn(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#WARN} level.
   * @param message the message to log
   */
  public void warn(String message) {
    this.warn(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#WARN} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void warn(String message, Throwable t) {
    this.log(message, t, LogLevel.WARN);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#WARN} level.
   * @param t the exception to log
   */
  public void warn(Throwable t) {
    this.warn(null, t);
  }

  /**
   * Logs the given object on the {@link LogLevel#ERROR} level.
   * @param message the object to log
   */
  public void error(Object message) {
    this.error(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#ERROR} level.
   * @param message the message to log
   */
  public void error(String message) {
    this.error(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#ERROR} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void error(String message, Throwable t) {
    this.log(message, t, LogLevel.ERROR);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#ERROR} level.
   * @param t the exception to log
   */
  public void error(Throwable t) {
    this.error(null, t);
  }

  /**
   * Logs the given object on the {@link LogLevel#FATAL} level.
   * @param message the object to log
   */
  public void fatal(Object message) {
    this.fatal(message.toString());
  }
  
  /**
   * Logs the given message on the {@link LogLevel#FATAL} level.
   * @param message the message to log
   */
  public void fatal(String message) {
    this.fatal(message, null);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#FATAL} level.
   * @param message the message to log
   * @param t the exception to log
   */
  public void fatal(String message, Throwable t) {
    this.log(message, t, LogLevel.FATAL);
  }
  
  /**
   * Logs the given message on the {@link LogLevel#FATAL} level.
   * @param t the exception to log
   */
  public void fatal(Throwable t) {
    this.fatal(null, t);
  }
  
  /**
   * Writes out the given message and throwable with the given LogLevel.
   * @param message the message to write out
   * @param t the throwable to write out
   * @param level the logging level to write at
   */
  private void log(String message, Throwable t, LogLevel level) {
    // if the global level is greater
    if (level.severity() < TaggedLogger.globalLevel.severity()) {
      // then skip the log
      return;
    }
    // determine the print stream
    PrintStream stream = System.out;
    // if we are at an error level
    if (LogLevel.ERROR.severity() <= level.severity()) {
      // Any level whose severity is at least ERROR's goes to standard error; lower levels go to
      // standard out.
      stream = System.err;
    }
    // build the message
    if (message == null && t != null) {
      // if we only have a throwable then use the string of the throwable
      // as the message
      message = t.toString();
    }
    // write out the message
    StringBuilder sb = new StringBuilder();
    // One line holds level, prefix and message. If both message and t are null, the text "null" is
    // written.
    sb.append(level)
      .append(this.prefix)
      .append(message);
    stream.println(sb.toString());
    // write out a stack trace
    if (t != null) {
      // The stack trace goes to the same stream as its message line, so the two stay together.
      t.printStackTrace(stream);
    }
  }
}
