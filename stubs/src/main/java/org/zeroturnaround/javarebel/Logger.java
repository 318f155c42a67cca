/*
 * Stand-in for the host SDK: a logger with SLF4J-style "{}" placeholders; a Throwable left after
 * the placeholders are filled is printed with its stack trace. The fixed-arity forms serve the
 * Javassist compiler, which has no varargs.
 */
package org.zeroturnaround.javarebel;

public interface Logger {

  void trace(String message, Object... args);

  default void trace(String message) {
    trace(message, new Object[0]);
  }

  default void trace(String message, Object arg) {
    trace(message, new Object[] { arg });
  }

  default void trace(String message, Object arg1, Object arg2) {
    trace(message, new Object[] { arg1, arg2 });
  }

  void debug(String message, Object... args);

  default void debug(String message) {
    debug(message, new Object[0]);
  }

  default void debug(String message, Object arg) {
    debug(message, new Object[] { arg });
  }

  default void debug(String message, Object arg1, Object arg2) {
    debug(message, new Object[] { arg1, arg2 });
  }

  void info(String message, Object... args);

  default void info(String message) {
    info(message, new Object[0]);
  }

  default void info(String message, Object arg) {
    info(message, new Object[] { arg });
  }

  default void info(String message, Object arg1, Object arg2) {
    info(message, new Object[] { arg1, arg2 });
  }

  void warn(String message, Object... args);

  default void warn(String message) {
    warn(message, new Object[0]);
  }

  default void warn(String message, Object arg) {
    warn(message, new Object[] { arg });
  }

  default void warn(String message, Object arg1, Object arg2) {
    warn(message, new Object[] { arg1, arg2 });
  }

  void error(String message, Object... args);

  default void error(String message) {
    error(message, new Object[0]);
  }

  default void error(String message, Object arg) {
    error(message, new Object[] { arg });
  }

  default void error(String message, Object arg1, Object arg2) {
    error(message, new Object[] { arg1, arg2 });
  }

  void error(Throwable t);

  boolean isTraceEnabled();

  boolean isDebugEnabled();

  boolean isInfoEnabled();

  /** True when the logger writes at all. */
  boolean isEnabled();

  /** Writes a message as it is, at info level. */
  void log(String message);

  /** Writes a message to the console whatever the level. */
  void echo(String message);

  /** Writes a message at info level and to the console. */
  void infoEcho(String message);

  /** A logger whose messages start with the given prefix. */
  Logger productPrefix(String prefix);

  StopWatch createStopWatch(String name);
}
