/*
 * Stand-in for the host SDK: console loggers. The level is set by rebel.log_level (trace, debug,
 * info, warn, error; default info).
 */
package org.zeroturnaround.javarebel;

import java.io.PrintStream;

public class LoggerFactory {

  private static final String[] LEVELS = { "TRACE", "DEBUG", "INFO", "WARN", "ERROR" };

  private static final Logger instance = getLogger("Rebel");

  public static Logger getLogger(String name) {
    return new ConsoleLogger("[" + name + "] ");
  }

  public static Logger getInstance() {
    return instance;
  }

  private static int threshold() {
    String level = System.getProperty("rebel.log_level", "info");
    for (int i = 0; i < LEVELS.length; i++) {
      if (LEVELS[i].equalsIgnoreCase(level)) {
        return i;
      }
    }
    return 2;
  }

  static String format(String message, Object[] args) {
    StringBuilder sb = new StringBuilder();
    int from = 0;
    int arg = 0;
    int at;
    while (args != null && arg < args.length && (at = message.indexOf("{}", from)) != -1) {
      sb.append(message, from, at).append(args[arg++]);
      from = at + 2;
    }
    return sb.append(message.substring(from)).toString();
  }

  private static final class ConsoleLogger implements Logger {
    private final String prefix;

    ConsoleLogger(String prefix) {
      this.prefix = prefix;
    }

    private void write(int level, String message, Object[] args) {
      if (level < threshold()) {
        return;
      }
      PrintStream out = System.out;
      synchronized (out) {
        out.println(LEVELS[level] + " " + prefix + format(String.valueOf(message), args));
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable
            && countPlaceholders(message) < args.length) {
          ((Throwable) args[args.length - 1]).printStackTrace(out);
        }
      }
    }

    private static int countPlaceholders(String message) {
      int count = 0;
      for (int at = 0; message != null && (at = message.indexOf("{}", at)) != -1; at += 2) {
        count++;
      }
      return count;
    }

    public void trace(String message, Object... args) {
      write(0, message, args);
    }

    public void debug(String message, Object... args) {
      write(1, message, args);
    }

    public void info(String message, Object... args) {
      write(2, message, args);
    }

    public void warn(String message, Object... args) {
      write(3, message, args);
    }

    public void error(String message, Object... args) {
      write(4, message, args);
    }

    public void error(Throwable t) {
      write(4, String.valueOf(t), new Object[] { t });
    }

    public boolean isTraceEnabled() {
      return threshold() <= 0;
    }

    public boolean isDebugEnabled() {
      return threshold() <= 1;
    }

    public boolean isInfoEnabled() {
      return threshold() <= 2;
    }

    public boolean isEnabled() {
      return threshold() < LEVELS.length;
    }

    public void log(String message) {
      write(2, message, null);
    }

    public void echo(String message) {
      System.out.println(prefix + message);
    }

    public void infoEcho(String message) {
      if (isInfoEnabled()) {
        log(message);
      }
      else {
        echo(message);
      }
    }

    public Logger productPrefix(String productPrefix) {
      return new ConsoleLogger(prefix + productPrefix + ": ");
    }

    public StopWatch createStopWatch(final String name) {
      final long start = System.nanoTime();
      return new StopWatch() {
        public void stop() {
          trace("{} took {} ms", name, (System.nanoTime() - start) / 1000000);
        }
      };
    }
  }
}
